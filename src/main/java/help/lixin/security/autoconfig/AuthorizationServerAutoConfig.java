/*
 * Pulls the whole authorization-server setup into a Spring Boot context in one step: it imports
 * the common, endpoint, key-pair, token and web-security configuration classes, binds
 * KeyPairProperties and AuthorizedProperties from the environment, and scans the
 * help.lixin.security package for further components. The constructor only receives the bound
 * KeyPairProperties and writes a debug line confirming the module was enabled.
 */
package help.lixin.security.autoconfig;

import help.lixin.security.config.AuthorizationServerCommonConfig;
import help.lixin.security.config.AuthorizationServerConfig;
import help.lixin.security.config.AuthorizationServerKeyPairConfig;
import help.lixin.security.config.AuthorizationServerTokenConfig;
import help.lixin.security.config.WebSecurityConfig;
import help.lixin.security.properties.AuthorizedProperties;
import help.lixin.security.properties.KeyPairProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * 关于Spring Security完整的自动配置模块, 导入授权中心相关的全部配置;<br>
 * </p>
 */

@Configuration
@ImportAutoConfiguration({ AuthorizationServerCommonConfig.class, 
	AuthorizationServerConfig.class, AuthorizationServerKeyPairConfig.class, AuthorizationServerTokenConfig.class, WebSecurityConfig.class })
@EnableConfigurationProperties(value = { KeyPairProperties.class, AuthorizedProperties.class })
@ComponentScan("help.lixin.security")
public class AuthorizationServerAutoConfig {
	private Logger logger = LoggerFactory.getLogger(AuthorizationServerAutoConfig.class);

	private KeyPairProperties keyPairProperties;

	// Spring calls this single constructor with the KeyPairProperties bean registered by
	// @EnableConfigurationProperties above, so that binding must exist before this class is
	// created.
	public AuthorizationServerAutoConfig(KeyPairProperties keyPairProperties) {
		if (logger.isDebugEnabled()) {
			logger.debug("enabled Module [{}] SUCCESS.",
					AuthorizationServerAutoConfig.class.getSimpleName());
		}
		this.keyPairProperties = keyPairProperties;
	}
}
