/*
 * Boots the example app with an application-supplied failure handler and captcha callback, then
 * posts logins to /login to check that the captcha is validated before the credentials. The
 * failure handler appends each exception message to the shared static failures list and answers
 * 401, so each test can assert both the status and the recorded messages in order. The nested test
 * starts its own context, swapping the callback for an ICaptchaService bean while reusing the same
 * handler and list.
 */
package help.lixin.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.test.context.NestedTestConfiguration;
import org.springframework.test.context.NestedTestConfiguration.EnclosingConfiguration;
import org.springframework.test.web.servlet.MockMvc;

import help.lixin.security.captcha.ICaptchaService;
import help.lixin.security.captcha.ICaptchaValidateCallback;

/**
 * 应用提供验证码回调与失败回调时, 登录先校验captcha参数(正确的验证码为"1234");
 */
@SpringBootTest(classes = { ExampleApplication.class, CaptchaLoginTest.FailureHandlerConfig.class,
		CaptchaLoginTest.CallbackConfig.class })
@AutoConfigureMockMvc
class CaptchaLoginTest {

	// Static so the handler bean created by Spring and the test instances share one list. clear()
	// runs before every test, including the nested one, so messages from earlier tests never leak
	// in.
	static final List<String> failures = new ArrayList<>();

	// 不加@Configuration: 示例应用的组件扫描(mvn spring-boot:run)不应加载测试的配置;
	static class FailureHandlerConfig {
		@Bean
		AuthenticationFailureHandler authenticationFailureHandlerCallback() {
			// Records the message before sending 401, because an empty captcha and a wrong captcha
			// both end in the same status and only the message tells them apart.
			return (request, response, exception) -> {
				failures.add(exception.getMessage());
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			};
		}
	}

	static class CallbackConfig {
		@Bean
		ICaptchaValidateCallback captchaValidateCallback() {
			// Method reference on the literal: only the exact string "1234" is accepted, and a
			// null argument returns false rather than throwing.
			return "1234"::equals;
		}
	}

	@Autowired
	private MockMvc mvc;

	@BeforeEach
	void clear() {
		failures.clear();
	}

	@Test
	void captchaIsChecked() throws Exception {
		// A missing captcha and then a wrong one must each be refused, in that order, each with
		// its own message.
		mvc.perform(post("/login").param("username", "user").param("password", "password"))
				.andExpect(status().isUnauthorized());
		mvc.perform(post("/login").param("username", "user").param("password", "password").param("captcha", "0000"))
				.andExpect(status().isUnauthorized());
		assertThat(failures).containsExactly("验证码不能为空", "验证码错误");

		// The right captcha with valid credentials reaches a redirect, and a list size still at 2
		// shows no further failure was recorded.
		mvc.perform(post("/login").param("username", "user").param("password", "password").param("captcha", "1234"))
				.andExpect(status().is3xxRedirection());
		assertThat(failures).hasSize(2);
	}

	/**
	 * 旧版本的ICaptchaService同样由登录的验证码过滤器校验;
	 */
	@Nested
	@NestedTestConfiguration(EnclosingConfiguration.OVERRIDE)
	@SpringBootTest(classes = { ExampleApplication.class, FailureHandlerConfig.class, CaptchaServiceTest.ServiceConfig.class })
	@AutoConfigureMockMvc
	class CaptchaServiceTest {

		static class ServiceConfig {
			@Bean
			ICaptchaService captchaService() {
				// Same literal check as the callback, so the only difference between the two
				// contexts is the bean type.
				return "1234"::equals;
			}
		}

		@Autowired
		private MockMvc serviceMvc;

		@Test
		void wrongCaptchaIsRefused() throws Exception {
			// Only the wrong-captcha case is checked here, so the list holds just that one
			// message.
			serviceMvc.perform(post("/login").param("username", "user").param("password", "password")
					.param("captcha", "0000")).andExpect(status().isUnauthorized());
			assertThat(failures).containsExactly("验证码错误");
		}
	}
}
