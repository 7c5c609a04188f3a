/*
 * Builds the JWT token beans on top of the authorizationKeyPair bean: a converter that signs
 * tokens with that key pair and can hand token contents to an ITokenCustomizer, and a
 * JwtTokenStore that reads tokens through that converter. The store depends on the converter and
 * the converter on the key pair, which fixes the creation order. Both beans are conditional, so an
 * application replaces the converter by defining a bean with the same name and the store by
 * defining any TokenStore bean.
 */
package help.lixin.security.config;

import help.lixin.security.token.JwtAccessTokenConverter;
import help.lixin.security.token.customizer.ITokenCustomizer;

import java.security.KeyPair;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

/**
 * <p>
 *                         集成Token配置到一个配置模块里面;<br>
 *                         如果需要实现自己的Token方案, 则需要外部提供同名的Bean;
 *                         </p>
 * 
 */
@Configuration
public class AuthorizationServerTokenConfig {

	/**
	 * JWT Token转换器;使用密钥对签名, 并通过ITokenCustomizer自定义Token内容;
	 * 
	 * @param tokenCustomizer
	 * @param authorizationKeyPair
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean(name = "authorizationAccessTokenConverter")
	public JwtAccessTokenConverter authorizationAccessTokenConverter(
			@Autowired(required = false) ITokenCustomizer tokenCustomizer,
			@Autowired @Qualifier("authorizationKeyPair") KeyPair authorizationKeyPair) {

		// This is the project's own converter class from help.lixin.security.token, used here as
		// the JwtTokenStore converter.
		JwtAccessTokenConverter accessTokenConverter = new JwtAccessTokenConverter();
		// The private key signs new tokens and the public key verifies incoming ones.
		accessTokenConverter.setKeyPair(authorizationKeyPair);
		// Injection of the customizer is optional, so this is null when no ITokenCustomizer bean
		// exists.
		accessTokenConverter.setTokenCustomizer(tokenCustomizer);
		return accessTokenConverter;
	}

	/**
	 * TokenStore 使用JWT的JwtTokenStore;
	 * 
	 * @param authorizationAccessTokenConverter
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean
	public TokenStore authorizationTokenStore(
			@Autowired @Qualifier("authorizationAccessTokenConverter") JwtAccessTokenConverter authorizationAccessTokenConverter) {
		// JwtTokenStore keeps no token data itself; reading a token means decoding and verifying
		// the JWT with the converter.
		return new JwtTokenStore(authorizationAccessTokenConverter);
	}
}
