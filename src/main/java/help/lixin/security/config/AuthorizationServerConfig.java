/*
 * Configures the OAuth2 authorization server: who may call the token-check and public-key
 * endpoints, where client registrations come from, and which collaborators authenticate users and
 * issue codes and tokens. @EnableAuthorizationServer makes Spring call the three configure
 * overloads while it builds the server, and each reads only fields injected beforehand. None of
 * the injections is optional, so every one of these beans must exist or the context fails to
 * start.
 */
package help.lixin.security.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

	@Autowired
	private AuthorizationCodeServices authorizationCodeServices;
	@Autowired
	private AuthenticationManager authenticationManager;
	@Autowired
	private UserDetailsService userDetailsService;
	@Autowired
	private TokenStore authorizationTokenStore;
	@Autowired
	private ClientDetailsService clientDetailsService;
	@Autowired
	@Qualifier("authorizationAccessTokenConverter")
	private JwtAccessTokenConverter authorizationAccessTokenConverter;
	/**
	 * Picked by the bean name tokenServices; handed to the endpoints below, it decides how tokens
	 * are created, refreshed and stored.
	 */
	@Autowired
	@Qualifier("tokenServices")
	private AuthorizationServerTokenServices tokenServices;
	@Autowired
	private PasswordEncoder passwordEncoder;
	@Autowired
	private DataSource dataSource;

	@Override
	public void configure(AuthorizationServerSecurityConfigurer security) throws Exception {
		// allowFormAuthenticationForClients lets clients send client_id and client_secret as
		// request parameters, not only as HTTP Basic credentials; /oauth/check_token needs an
		// authenticated caller, while /oauth/token_key is open to anyone so resource servers can
		// fetch the verification key.
		security.allowFormAuthenticationForClients().checkTokenAccess("isAuthenticated()").tokenKeyAccess("permitAll()");
	}

	@Override
	public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
		// Client registrations are read through the framework's JDBC client store on this
		// DataSource, and submitted client secrets are checked with the shared PasswordEncoder, so
		// secrets stored there must be encoded with the same scheme.
		clients.jdbc(dataSource).passwordEncoder(passwordEncoder);
	}

	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
		// The authentication manager is what enables the password grant, and the user details
		// service is used to reload the user when a refresh token is redeemed.
		endpoints.authenticationManager(authenticationManager).
			userDetailsService(userDetailsService)
			// 配置授权码流程的AuthorizationCodeService;
			.authorizationCodeServices(authorizationCodeServices)
			// 设置AuthorizationServerTokenService才能实现Token的自由管理与存储;
			.tokenServices(tokenServices)
			// 允许GET请求, 有的时候想用GET访问;<br>
			.allowedTokenEndpointRequestMethods(HttpMethod.POST, HttpMethod.GET);
	}
}
