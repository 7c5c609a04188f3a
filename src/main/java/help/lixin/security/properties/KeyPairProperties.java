/*
 * Spring Boot binds four keystore settings into this bean through its setters: the keystore
 * location, its password, the key alias and the key password. All are held as plain strings and
 * returned exactly as set.
 */
package help.lixin.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * JWT签名所用的密钥库配置(oauth.keypair.*);
 * </p>
 */
@ConfigurationProperties(prefix = "oauth.keypair")
public class KeyPairProperties {

	// 密钥库文件, 例如: classpath:keystore.jks
	private String keyStoreFile;
	// 密钥库密码
	private String keyStorePassword;
	// 密钥别名
	private String keyAlias;
	// 密钥密码
	private String keyPassword;

	/**
	 * Returned as the raw configured string, so this class does not resolve a prefix such as
	 * classpath:.
	 */
	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
}
