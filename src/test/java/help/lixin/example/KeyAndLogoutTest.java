/*
 * Exercises the key endpoints, token introspection and logout, reusing PasswordGrantTest's client
 * header, keystore loader and password-grant helper. @RecordApplicationEvents captures the events
 * published during each test, so logout is checked through the TokenWrapperEvent it emits. The
 * nested test starts a separate context with an extra ITokenCustomizer bean and verifies that its
 * claim appears in a JWT whose signature checks out.
 */
package help.lixin.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.NestedTestConfiguration;
import org.springframework.test.context.NestedTestConfiguration.EnclosingConfiguration;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.web.servlet.MockMvc;

import com.jayway.jsonpath.JsonPath;

import help.lixin.security.event.TokenEvent;
import help.lixin.security.event.TokenWrapperEvent;
import help.lixin.security.token.customizer.ITokenCustomizer;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
@RecordApplicationEvents
class KeyAndLogoutTest {

	@Autowired
	private MockMvc mvc;
	@Autowired
	private ApplicationEvents events;

	/**
	 * Base64 of the key's X.509 encoding as read from the keystore; /oauth/publicKey must return
	 * exactly this string.
	 */
	private static String publicKey() throws Exception {
		return Base64.getEncoder().encodeToString(PasswordGrantTest.examplePublicKey().getEncoded());
	}

	@Test
	void publicKeyForClientCredentials() throws Exception {
		String publicKey = publicKey();
		// Requires client authentication: valid Basic credentials return the key, while a missing
		// header and a wrong secret both give 401 with different plain-text messages.
		mvc.perform(get("/oauth/publicKey").header("Authorization", PasswordGrantTest.CLIENT_BASIC))
				.andExpect(status().isOk()).andExpect(content().string(publicKey));
		mvc.perform(get("/oauth/publicKey")).andExpect(status().isUnauthorized())
				.andExpect(content().string("clientId和clientSecret不允许为空"));
		// Keeps the correct client id with a bad secret, so the request passes the
		// empty-credentials check and fails at the secret check.
		String wrongSecret = Base64.getEncoder().encodeToString("example-client:wrong".getBytes());
		mvc.perform(get("/oauth/publicKey").header("Authorization", "Basic " + wrongSecret))
				.andExpect(status().isUnauthorized()).andExpect(content().string("clientSecret错误"));
	}

	@Test
	void tokenKeyAndCheckToken() throws Exception {
		// /oauth/token_key is called without credentials and wraps the same Base64 key between PEM
		// header and footer lines.
		mvc.perform(get("/oauth/token_key")).andExpect(status().isOk())
				.andExpect(jsonPath("$.value")
						.value("-----BEGIN PUBLIC KEY-----\n" + publicKey() + "\n-----END PUBLIC KEY-----"));

		// A real token is issued first so check_token has a valid token to introspect. The
		// response must report it active and echo the user and client it was issued to.
		String accessToken = JsonPath.read(PasswordGrantTest.passwordGrant(mvc), "$.access_token");
		mvc.perform(post("/oauth/check_token").header("Authorization", PasswordGrantTest.CLIENT_BASIC)
				.param("token", accessToken)).andExpect(status().isOk()).andExpect(jsonPath("$.active").value(true))
				.andExpect(jsonPath("$.user_name").value("user"))
				.andExpect(jsonPath("$.client_id").value("example-client"));
	}

	/**
	 * 退出时发布TokenWrapperEvent: access token取自Authorization头(去掉Bearer)或access-token参数;
	 */
	@Test
	void logoutPublishesTokenEvent() throws Exception {
		// The first call sends the access token in a Bearer header and the second as the
		// access-token parameter. Both carry the refresh token as a parameter and must return 200.
		mvc.perform(post("/logout").header("Authorization", "Bearer the-access-token")
				.param("refresh-token", "the-refresh-token")).andExpect(status().isOk());
		mvc.perform(post("/logout").param("access-token", "param-access-token")
				.param("refresh-token", "the-refresh-token")).andExpect(status().isOk());

		// Recorded events keep publish order, so containsExactly also proves each logout produced
		// exactly one event. In the first, "Bearer the-access-token" arrives as
		// "the-access-token".
		assertThat(events.stream(TokenWrapperEvent.class).map(TokenWrapperEvent::getSource))
				.extracting(TokenEvent::getAccessToken, TokenEvent::getRefreshToken)
				.containsExactly(tuple("the-access-token", "the-refresh-token"),
						tuple("param-access-token", "the-refresh-token"));
	}

	/**
	 * 应用提供的ITokenCustomizer取代默认的TokenCustomizer, 其声明进入JWT;
	 */
	@Nested
	@NestedTestConfiguration(EnclosingConfiguration.OVERRIDE)
	@SpringBootTest(classes = { ExampleApplication.class, TokenCustomizerTest.CustomizerConfig.class })
	@AutoConfigureMockMvc
	class TokenCustomizerTest {

		static class CustomizerConfig {
			@Bean
			ITokenCustomizer tenantCustomizer() {
				// Puts one fixed entry into the claim map the customizer receives; the test looks
				// for it after signature verification.
				return (resultMap, authentication) -> resultMap.put("tenant", "example-tenant");
			}
		}

		@Autowired
		private MockMvc customizedMvc;

		@Test
		void customClaimIsInTheJwt() throws Exception {
			// Verifying with the keystore's public key shows the claim was present when the token
			// was signed.
			String accessToken = JsonPath.read(PasswordGrantTest.passwordGrant(customizedMvc), "$.access_token");
			Map<String, Object> claims = PasswordGrantTest.verifiedClaims(accessToken);
			assertThat(claims).containsEntry("tenant", "example-tenant");
		}
	}
}
