/*
 * Drives browser-style login plus the code-exchange and refresh endpoints through MockMvc,
 * carrying the session from one request to the next where a flow needs it. The authorization-code
 * test follows each redirect by hand: the unauthenticated authorize request, the login that
 * returns to the saved request, the issued code, then /authorized exchanging it. Other tests cover
 * missing, malformed and reused values and wrong passwords. The nested test strips the default
 * authorize URL from the environment with an ApplicationContextInitializer to observe the fallback
 * redirect.
 */
package help.lixin.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.notNullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.NestedTestConfiguration;
import org.springframework.test.context.NestedTestConfiguration.EnclosingConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import com.jayway.jsonpath.JsonPath;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class LoginFlowTest {

	/**
	 * Absolute form, because the redirect back to a saved request uses the full URL, whereas the
	 * no-saved-request redirect in loginRedirects is relative.
	 */
	static final String AUTHORIZE_URL = "http://localhost/oauth/authorize?response_type=code&client_id=example-client";

	@Autowired
	private MockMvc mvc;

	/**
	 * 授权码流程: 未登录 -> /login -> 回到保存的授权请求 -> 携带code重定向 -> /authorized换取Token;
	 */
	@Test
	void authorizationCodeFlowThroughAuthorized() throws Exception {
		// The unauthenticated request is saved in the session. Its cookies and session must
		// accompany the login so the post-login redirect can return to it.
		MvcResult unauthenticated = mvc.perform(get(AUTHORIZE_URL))
				.andExpect(redirectedUrl("http://localhost/login")).andReturn();

		MvcResult login = mvc.perform(post("/login").param("username", "user").param("password", "password")
				.cookie(unauthenticated.getResponse().getCookies())
				.session((MockHttpSession) unauthenticated.getRequest().getSession()))
				.andExpect(redirectedUrl(AUTHORIZE_URL)).andReturn();
		// This session now holds the authenticated user, so repeating the authorize request yields
		// a code instead of a login redirect.
		MockHttpSession session = (MockHttpSession) login.getRequest().getSession();

		String location = mvc.perform(get(AUTHORIZE_URL).session(session))
				.andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
		assertThat(location).startsWith("http://localhost:8080/authorized?code=");
		String code = location.substring(location.indexOf("code=") + 5);

		// A successful exchange returns the token inside a code/data envelope with camel-case
		// field names.
		mvc.perform(get("/authorized").param("code", code).session(session)).andExpect(status().isOk())
				.andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.accessToken", notNullValue()))
				.andExpect(jsonPath("$.data.refreshToken", notNullValue()))
				.andExpect(jsonPath("$.data.tokenType").value("bearer"))
				.andExpect(jsonPath("$.data.expiresIn", notNullValue()));
		// A missing code is reported as 500, with the parameter name in msg.
		mvc.perform(get("/authorized").session(session)).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.msg").value("请求参数不存在:code"));
		// 授权码只能用一次; 错误信息不带堆栈;
		mvc.perform(get("/authorized").param("code", code).session(session))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.msg").value("Invalid authorization code"));
	}

	@Test
	void refreshToken() throws Exception {
		// Login provides the authenticated session /refresh/token is called with; the refresh
		// token itself comes from a separate password grant.
		MockHttpSession session = login();
		String refreshToken = JsonPath.read(PasswordGrantTest.passwordGrant(mvc), "$.refresh_token");

		mvc.perform(get("/refresh/token").param("refresh_token", refreshToken).session(session))
				.andExpect(status().isOk()).andExpect(jsonPath("$.data.accessToken", notNullValue()));
		mvc.perform(get("/refresh/token").session(session)).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.msg").value("请求参数不存在:refresh_token"));
		// A value that is not a JWT fails when it is converted, and that exception's message is
		// returned in msg.
		mvc.perform(get("/refresh/token").param("refresh_token", "not-a-jwt").session(session))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.msg").value("Cannot convert access token to JSON"));
	}

	/**
	 * 没有保存OAuth请求时重定向到默认授权地址; 密码错误回到/login?error;
	 */
	@Test
	void loginRedirects() throws Exception {
		// With no saved request, the target is the configured default authorize URL in relative
		// form; a wrong password leads to /login?error.
		mvc.perform(post("/login").param("username", "user").param("password", "password"))
				.andExpect(redirectedUrl("/oauth/authorize?response_type=code&client_id=example-client"));
		mvc.perform(post("/login").param("username", "user").param("password", "wrong"))
				.andExpect(redirectedUrl("/login?error"));
	}

	/**
	 * 未配置oauth.default.client.authorize.url时, 登录后重定向到根路径;
	 */
	@Nested
	@NestedTestConfiguration(EnclosingConfiguration.OVERRIDE)
	@SpringBootTest(classes = ExampleApplication.class)
	@ContextConfiguration(initializers = WithoutDefaultAuthorizeUrl.class)
	@AutoConfigureMockMvc
	class DefaultAuthorizeUrlTest {
		@Autowired
		private MockMvc mvc;

		@Test
		void loginRedirectsToRoot() throws Exception {
			// This context is built with the initializer below, so the property is absent and
			// login falls back to "/".
			mvc.perform(post("/login").param("username", "user").param("password", "password"))
					.andExpect(redirectedUrl("/"));
		}
	}

	/**
	 * 从示例配置中去掉oauth.default.client.authorize.url;
	 */
	static class WithoutDefaultAuthorizeUrl implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		private static final String KEY = "oauth.default.client.authorize.url";

		@Override
		public void initialize(ConfigurableApplicationContext context) {
			// Each map-backed source defining the key is copied without it and replaced under the
			// same name, which keeps its position and therefore its precedence.
			MutablePropertySources sources = context.getEnvironment().getPropertySources();
			for (PropertySource<?> source : sources) {
				if (source instanceof MapPropertySource && source.containsProperty(KEY)) {
					// Copied into a new map so the removal leaves the original source's map
					// untouched.
					Map<String, Object> properties = new HashMap<>(((MapPropertySource) source).getSource());
					properties.remove(KEY);
					sources.replace(source.getName(), new MapPropertySource(source.getName(), properties));
				}
			}
		}
	}

	/**
	 * Logs in without any saved request and returns the session the request ran with; only a 3xx
	 * is required, not a particular target.
	 */
	private MockHttpSession login() throws Exception {
		return (MockHttpSession) mvc.perform(post("/login").param("username", "user").param("password", "password"))
				.andExpect(status().is3xxRedirection()).andReturn().getRequest().getSession();
	}
}
