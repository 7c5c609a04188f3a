/*
 * Declares the default beans for the OAuth2 authorization server: a cookie-backed request cache,
 * the login success and logout handlers, a jasypt-based password encoder, a token customizer,
 * JWT-enhanced token services, the captcha filter and in-memory authorization code storage. Every
 * bean is conditional on no matching bean already existing, so an application can replace any of
 * them by defining its own. The token services are assembled from the injected TokenStore, the
 * ClientDetailsService and the converter named authorizationAccessTokenConverter, all of which
 * must exist in the context. The success handler receives whichever RequestCache bean is present,
 * by default the cookie one declared here.
 */
package help.lixin.security.config;

import help.lixin.security.callback.AuthenticationSuccessHandlerCallback;
import help.lixin.security.callback.LogoutSuccessCallback;
import help.lixin.security.captcha.ICaptchaValidateCallback;
import help.lixin.security.encryptor.DefaultPasswordEncoder;
import help.lixin.security.filter.CaptchaValidateFilter;
import help.lixin.security.token.customizer.ITokenCustomizer;
import help.lixin.security.token.customizer.impl.TokenCustomizer;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.code.InMemoryAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.savedrequest.CookieRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;

/**
 *
 * 关于Authorization Server的通用配置; 所有配置统一放在相应的配置文件里面,<br>
 * 方便组件整合及不同配置相互不影响;
 * 
 */

@Configuration
public class AuthorizationServerCommonConfig {

	@Autowired
	private DataSource dataSource;
	@Autowired
	private TokenStore authorizationTokenStore;
	/**
	 * Lets the token services look up each client, so a client's own positive validity settings
	 * take precedence over the defaults configured below.
	 */
	@Autowired
	private ClientDetailsService clientDetailsService;
	/**
	 * The qualifier selects this converter by bean name. It becomes the token enhancer, so issued
	 * access tokens are encoded as JWTs.
	 */
	@Autowired
	@Qualifier("authorizationAccessTokenConverter")
	private JwtAccessTokenConverter authorizationAccessTokenConverter;

	// Access_Token有效时间, 12小时;
	@Value("${oauth.access.token.validity.seconds:43200}")
	private int accessTokenValiditySeconds;
	// Refresh_Token有效时间, 30天;
	@Value("${oauth.refresh.token.validity.seconds:2592000}")
	private int refreshTokenValiditySeconds;

	/**
	 * 使用Cookie来保存SavedRequest;
	 * 
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean
	public RequestCache cookieRequestCache() {
		// Unlike the session-based cache, CookieRequestCache keeps the pre-login request in a
		// cookie, so it survives the login redirect without an HTTP session.
		return new CookieRequestCache();
	}

	/**
	 * 登录成功回调, 使用Cookie存储的SavedRequest;
	 * 
	 * @param defaultClientAuthorizeUrl
	 *            默认客户端回调地址; 直接重定向到某个地址上去;
	 * @param cookieRequestCache
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean
	public AuthenticationSuccessHandler authenticationSuccessHandlerCallback(
			@Value("${oauth.default.client.authorize.url:/}") String defaultClientAuthorizeUrl,
			RequestCache cookieRequestCache) {
		// When oauth.default.client.authorize.url is unset the fallback is /, so logins whose
		// saved request lacks client_id land on the site root.
		AuthenticationSuccessHandlerCallback authenticationSuccessHandlerCallback = new AuthenticationSuccessHandlerCallback();
		authenticationSuccessHandlerCallback
				.setCookieRequestCache(cookieRequestCache);
		authenticationSuccessHandlerCallback
				.setDefaultClientAuthorizeUrl(defaultClientAuthorizeUrl);
		return authenticationSuccessHandlerCallback;
	}

	/**
	 * 基于jasypt StringEncryptor的密码编码器;
	 * 
	 * @param stringEncryptor
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean
	public PasswordEncoder passwordEncoder(
			@Autowired(required = true) StringEncryptor stringEncryptor) {
		// required = true means context startup fails when no StringEncryptor bean is available.
		DefaultPasswordEncoder defaultPasswordEncoder = new DefaultPasswordEncoder();
		defaultPasswordEncoder.setStringEncryptor(stringEncryptor);
		return defaultPasswordEncoder;
	}

	/**
	 * 自定义Token配置类;
	 * 
	 * @return
	 */

	@Bean
	@ConditionalOnMissingBean
	public static ITokenCustomizer tokenCustomizer() {
		// Declared static, so the container can create this bean without first instantiating this
		// configuration class and its autowired fields.
		return new TokenCustomizer();
	}

	/**
	 * Token服务, 支持刷新Token, 使用JWT转换器增强Token;
	 * 
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean(name = "tokenServices")
	public AuthorizationServerTokenServices tokenServices() {
		// The validity defaults work out as 43200 s = 12 × 3600 (12 hours) and 2592000 s = 30 ×
		// 86400 (30 days). Both can be changed through the oauth.*.token.validity.seconds
		// properties.
		DefaultTokenServices services = new DefaultTokenServices();
		services.setClientDetailsService(clientDetailsService);
		// With refresh support on, a refresh token is issued alongside each access token and can
		// later be exchanged for a new access token.
		services.setSupportRefreshToken(true);
		services.setTokenStore(authorizationTokenStore);
		services.setTokenEnhancer(authorizationAccessTokenConverter);
		services.setAccessTokenValiditySeconds(accessTokenValiditySeconds);
		services.setRefreshTokenValiditySeconds(refreshTokenValiditySeconds);
		return services;
	}

	/**
	 * 验证码校验过滤器;
	 * 
	 * @param captchaService
	 * @param authenticationFailureHandlerCallback
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean(name = "captchaValidateFilter")
	public Filter captchaValidateFilter(
			@Autowired(required = false) ICaptchaValidateCallback captchaService,
			@Autowired(required = false) AuthenticationFailureHandler authenticationFailureHandlerCallback) {

		// Both arguments may be null, because their injection is optional here; the filter
		// receives whichever of these beans exist.
		return new CaptchaValidateFilter(captchaService,
				authenticationFailureHandlerCallback);
	}

	/**
	 * 退出时回调;发布Token事件;
	 * 
	 * @param applicationEventPublisher
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean
	public LogoutSuccessHandler logoutSuccessCallback(
			ApplicationEventPublisher applicationEventPublisher) {
		// The publisher is the application context's own, so TokenWrapperEvent listeners
		// registered anywhere in the context receive the tokens from each logout.
		return new LogoutSuccessCallback(applicationEventPublisher);
	}

	/**
	 * 授权码使用内存存储;
	 * 
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean
	public AuthorizationCodeServices authorizationCodeServices() {
		// Authorization codes live only in this process's memory. They are lost on restart and not
		// shared between server instances, so a code can only be redeemed on the instance that
		// issued it.
		return new InMemoryAuthorizationCodeServices();
	}
}
