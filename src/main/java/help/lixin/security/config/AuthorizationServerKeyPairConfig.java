/*
 * Loads the key pair that signs and verifies JWTs from a keystore described by KeyPairProperties
 * and publishes it as the authorizationKeyPair bean, unless a bean of that name already exists.
 * The store location is resolved as a Spring resource, opened with the store password, and the
 * entry named by the key alias is read with its own key password. The token configuration then
 * injects this bean by name.
 */
package help.lixin.security.config;

import help.lixin.security.properties.KeyPairProperties;

import java.security.KeyPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.security.oauth2.provider.token.store.KeyStoreKeyFactory;

/**
 * 加载keystore文件;
 */
@Configuration
public class AuthorizationServerKeyPairConfig {

	private Logger logger = LoggerFactory.getLogger(AuthorizationServerKeyPairConfig.class);

	@Autowired
	private KeyPairProperties keyPairProperties;

	/**
	 * 加载JWT的公钥和私钥;
	 * 
	 * @return
	 */

	@Bean
	@ConditionalOnMissingBean(name = "authorizationKeyPair")
	public KeyPair authorizationKeyPair() {
		// The resolver understands prefixes such as classpath: and file:, so the configured
		// keystore path may point into the jar or at the file system.
		PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver = new PathMatchingResourcePatternResolver();
		Resource resource = pathMatchingResourcePatternResolver.getResource(keyPairProperties.getKeyStoreFile());
		// A missing store password is passed on as null instead of calling toCharArray, which
		// would throw a NullPointerException.
		KeyStoreKeyFactory keyStoreKeyFactory = new KeyStoreKeyFactory(resource,
				null != keyPairProperties.getKeyStorePassword() ? keyPairProperties.getKeyStorePassword().toCharArray()
						: null);
		if (logger.isDebugEnabled()) {
			logger.debug("开始加载密钥文件:[{}]", keyPairProperties.getKeyStoreFile());
		}
		// Same null handling for the key password; the keystore is only read when getKeyPair is
		// called, so a wrong path, password or alias fails here and aborts bean creation at
		// startup.
		KeyPair keyPair = keyStoreKeyFactory.getKeyPair(keyPairProperties.getKeyAlias(),
				null != keyPairProperties.getKeyPassword() ? keyPairProperties.getKeyPassword().toCharArray() : null);
		if (logger.isDebugEnabled()) {
			logger.debug("加载密钥文件:[{}]成功", keyPairProperties.getKeyStoreFile());
		}
		return keyPair;
	}
}
