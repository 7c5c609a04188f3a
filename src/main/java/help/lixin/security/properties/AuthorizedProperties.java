/*
 * Spring Boot binds the client id and secret from configuration into this bean through its
 * setters, and callers read them back unchanged.
 */
package help.lixin.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * /authorized与/refresh/token换取Token时使用的客户端(oauth.authorized.*);
 * </p>
 */
@ConfigurationProperties(prefix = "oauth.authorized")
public class AuthorizedProperties {

	/**
	 * Both fields stay null when the matching property is absent.
	 */
	private String clientId;
	private String clientSecret;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
}
