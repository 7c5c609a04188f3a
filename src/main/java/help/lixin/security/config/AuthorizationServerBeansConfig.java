/*
 * Registers the Spring beans an OAuth2 authorization server needs: the saved-request cache, the
 * login success handler, the password encoder, the token customizer, the token services and the
 * authorization code store. Every bean here is conditional on a missing bean, so an application
 * can replace any of them with its own definition. The token services bean joins the injected
 * token store, client details service and JWT converter with the two configured validity periods.
 */
package help.lixin.security.config;

import help.lixin.security.callback.AuthenticationSuccessHandlerCallback;
import help.lixin.security.encryptor.DefaultPasswordEncoder;
import help.lixin.security.token.customizer.ITokenCustomizer;
import help.lixin.security.token.customizer.impl.TokenCustomizer;

import javax.sql.DataSource;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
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
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.CookieRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;

@Configuration
public class AuthorizationServerBeansConfig {

    @Autowired
    private DataSource dataSource;

    /**
     * 认证服务token存储
     */
    @Autowired
    private TokenStore authorizationTokenStore;

    /**
     * 客户端信息加载器
     */
    @Autowired
    private ClientDetailsService clientDetailsService;

    /**
     * JWT token认证信息加强处理器
     */
    @Autowired
    @Qualifier("authorizationAccessTokenConverter")
    private JwtAccessTokenConverter authorizationAccessTokenConverter;

    /**
     * token有效时间 默认12小时(3600 * 12 = 43200)
     */
    @Value("${oauth.access.token.validity.seconds:43200}")
    private int accessTokenValiditySeconds;

    /**
     * refresh token有效时间 默认30天(3600 * 24 * 30 = 2592000)
     */
    @Value("${oauth.refresh.token.validity.seconds:2592000}")
    private int refreshTokenValiditySeconds;

    /**
     * CookieRequestCache keeps the saved request in a cookie instead of the HTTP session; the
     * success handler below receives whichever RequestCache bean ends up in the context, this one
     * or a user-defined one.
     */
    @Bean
    @ConditionalOnMissingBean
    public RequestCache cookieRequestCache() {
        return new CookieRequestCache();
    }

    /**
     * The fallback authorize URL comes from oauth.default.client.authorize.url and is "/" when
     * that property is absent.
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthenticationSuccessHandler authenticationSuccessHandlerCallback(
            @Value("${oauth.default.client.authorize.url:/}") String defaultClientAuthorizeUrl,
            RequestCache cookieRequestCache) {
        AuthenticationSuccessHandlerCallback authenticationSuccessHandlerCallback =
                new AuthenticationSuccessHandlerCallback();
        authenticationSuccessHandlerCallback.setCookieRequestCache(cookieRequestCache);
        authenticationSuccessHandlerCallback.setDefaultClientAuthorizeUrl(defaultClientAuthorizeUrl);
        return authenticationSuccessHandlerCallback;
    }

    /**
     * 密码处理机
     */
    @Bean
    @ConditionalOnMissingBean
    public PasswordEncoder passwordEncoder(@Autowired(required = true) StringEncryptor stringEncryptor) {
        // Startup fails if no StringEncryptor bean exists, because the parameter is required,
        // unless another PasswordEncoder bean is defined and this method is skipped.
        DefaultPasswordEncoder defaultPasswordEncoder = new DefaultPasswordEncoder();
        defaultPasswordEncoder.setStringEncryptor(stringEncryptor);
        return defaultPasswordEncoder;
    }

    /**
     * 认证信息自定义处理器
     */
    @Bean
    @ConditionalOnMissingBean
    public static ITokenCustomizer tokenCustomizer() {
        // Being static, this bean can be created without first building this configuration
        // instance and resolving its autowired fields.
        return new TokenCustomizer();
    }

    /**
     * 生成token services
     */
    @Bean
    @ConditionalOnMissingBean(name = "tokenServices")
    public AuthorizationServerTokenServices tokenServices() {
        // The condition checks only the bean name "tokenServices", so an
        // AuthorizationServerTokenServices bean registered under another name does not stop this
        // one from being created.
        DefaultTokenServices defaultTokenServices = new DefaultTokenServices();
        defaultTokenServices.setClientDetailsService(this.clientDetailsService);
        defaultTokenServices.setSupportRefreshToken(true);
        defaultTokenServices.setTokenStore(this.authorizationTokenStore);
        // With the JWT converter as enhancer, each token created by these services is turned into
        // a signed JWT before it is stored and returned.
        defaultTokenServices.setTokenEnhancer(this.authorizationAccessTokenConverter);

        // token 有效时间
        defaultTokenServices.setAccessTokenValiditySeconds(accessTokenValiditySeconds);
        // DefaultTokenServices prefers a validity set on the client's details from the
        // ClientDetailsService and falls back to these values only when the client has none.
        defaultTokenServices.setRefreshTokenValiditySeconds(refreshTokenValiditySeconds);

        return defaultTokenServices;
    }

    /**
     * 授权码服务
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthorizationCodeServices authorizationCodeServices() {
        // Codes live only in this process's memory, so they are lost on restart and a code issued
        // by one server instance cannot be redeemed at another.
        return new InMemoryAuthorizationCodeServices();
    }
}
