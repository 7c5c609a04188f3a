package help.lixin.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;
import org.springframework.security.oauth2.common.util.JsonParserFactory;
import org.springframework.test.web.servlet.MockMvc;

import com.jayway.jsonpath.JsonPath;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class PasswordGrantTest {

	/** 示例客户端 example-client:example-secret 的Basic凭证 */
	static final String CLIENT_BASIC = "Basic ZXhhbXBsZS1jbGllbnQ6ZXhhbXBsZS1zZWNyZXQ=";

	@Autowired
	private MockMvc mvc;

	/**
	 * 密码模式换取的Token是用密钥库的私钥签名的JWT;
	 */
	@Test
	void passwordGrantIssuesSignedJwt() throws Exception {
		String body = mvc.perform(post("/oauth/token").header("Authorization", CLIENT_BASIC)
				.param("grant_type", "password").param("username", "user").param("password", "password"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		String accessToken = JsonPath.read(body, "$.access_token");

		KeyStore keyStore = KeyStore.getInstance("jks");
		keyStore.load(new ClassPathResource("example.jks").getInputStream(), "example-storepass".toCharArray());
		RSAPublicKey publicKey = (RSAPublicKey) keyStore.getCertificate("example").getPublicKey();
		String claims = JwtHelper.decodeAndVerify(accessToken, new RsaVerifier(publicKey)).getClaims();
		Map<String, Object> payload = JsonParserFactory.create().parseMap(claims);
		assertThat(payload).containsEntry("user_name", "user").containsEntry("client_id", "example-client");
	}

	@Test
	void wrongUserPasswordIsRefused() throws Exception {
		mvc.perform(post("/oauth/token").header("Authorization", CLIENT_BASIC)
				.param("grant_type", "password").param("username", "user").param("password", "wrong"))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("invalid_grant"));
	}
}
