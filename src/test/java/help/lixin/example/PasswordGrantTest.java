/*
 * Requests tokens with the password grant and checks them by verifying the JWT signature with the
 * public key from the example keystore on the classpath. The static helpers are shared by the
 * other test classes: the client Basic header, the key loader, the claim verifier and the grant
 * call. Each caller passes its own MockMvc.
 */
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
		String accessToken = JsonPath.read(passwordGrant(mvc), "$.access_token");

		assertThat(verifiedClaims(accessToken)).containsEntry("user_name", "user")
				.containsEntry("client_id", "example-client");
	}

	/** 示例密钥库的公钥 */
	static RSAPublicKey examplePublicKey() throws Exception {
		// Loads example.jks with its store password and takes the public key from the certificate
		// under alias "example"; the cast succeeds only for an RSA key.
		KeyStore keyStore = KeyStore.getInstance("jks");
		keyStore.load(new ClassPathResource("example.jks").getInputStream(), "example-storepass".toCharArray());
		return (RSAPublicKey) keyStore.getCertificate("example").getPublicKey();
	}

	/** 用示例公钥校验JWT的签名, 返回其载荷 */
	static Map<String, Object> verifiedClaims(String jwt) throws Exception {
		// decodeAndVerify throws when the signature does not match, so a returned map means the
		// token was signed with the matching private key.
		String claims = JwtHelper.decodeAndVerify(jwt, new RsaVerifier(examplePublicKey())).getClaims();
		return JsonParserFactory.create().parseMap(claims);
	}

	/**
	 * 示例用户以密码模式换取Token, 返回响应的JSON;
	 */
	static String passwordGrant(MockMvc mvc) throws Exception {
		// The client authenticates with the Basic header and the user with form parameters. The
		// call expects 200 and returns the raw JSON body for callers to read with JsonPath.
		return mvc.perform(post("/oauth/token").header("Authorization", CLIENT_BASIC)
				.param("grant_type", "password").param("username", "user").param("password", "password"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	@Test
	void wrongUserPasswordIsRefused() throws Exception {
		// A wrong user password yields 400 with error invalid_grant, even though the client's own
		// credentials are valid.
		mvc.perform(post("/oauth/token").header("Authorization", CLIENT_BASIC)
				.param("grant_type", "password").param("username", "user").param("password", "wrong"))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("invalid_grant"));
	}
}
