/*
 * Sets up browser-facing security for the authorization server: form login and logout with
 * optional callback handlers, a captcha filter placed ahead of username and password
 * authentication, a cookie-based request cache, and access rules that leave the login, authorize,
 * public-key and captcha paths open while requiring authentication elsewhere. It also exposes the
 * AuthenticationManager as a bean, which AuthorizationServerConfig injects for its token
 * endpoints. GET requests for favicon, error and a few static file patterns skip the security
 * filter chain entirely.
 */
package help.lixin.security.config;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.savedrequest.RequestCache;

/**
 * <p>
 * Web安全配置: 登录、退出、验证码过滤器及请求授权规则;<br>
 * </p>
 */
@Configuration
// 开启Spring Security功能
@EnableWebSecurity
@EnableGlobalMethodSecurity(proxyTargetClass = true, securedEnabled = true)
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

	@Autowired
	private UserDetailsService userDetailsService;
	@Autowired
	private RequestCache cookieRequestCache;
	// 所有的回调接口必须可以没配置;
	@Autowired(required = false)
	private AuthenticationSuccessHandler authenticationSuccessHandlerCallback;
	@Autowired(required = false)
	private AuthenticationFailureHandler authenticationFailureHandlerCallback;
	@Autowired(required = false)
	private LogoutSuccessHandler logoutSuccessHandler;
	/**
	 * 这里增加@Qualifier限定注入captchaValidateFilter;<br>
	 */
	@Autowired(required = false)
	@Qualifier("captchaValidateFilter")
	private Filter captchaValidateFilter;

	/**
	 * 这个是向容器暴露认证管理器Bean;<br>
	 * 因为后续授权中心和登陆需要使用;
	 * 
	 * @return
	 * @throws Exception
	 */
	@Override
	@Bean
	public AuthenticationManager authenticationManagerBean() throws Exception {
		// The manager is built by the adapter from this class's configuration; the @Bean
		// annotation makes that same instance injectable elsewhere.
		return super.authenticationManagerBean();
	}

	/**
	 * Overrides the adapter's protected lookup with a public method that returns the injected
	 * UserDetailsService.
	 */
	public UserDetailsService userDetailsService() {
		return userDetailsService;
	}

	/**
	 * Sessions are always created so the signed-in user survives the redirects between login and
	 * /oauth/authorize, and the saved request comes from the cookie cache so the user returns to
	 * the page first asked for. Access rules are matched in declaration order, so the open paths
	 * must stay listed before anyRequest, or the catch-all would require login for them too.
	 */
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// 默认禁用CSRF, HttpMethod.POST的时候注意;
		http.csrf().disable().rememberMe().
				and()
				.sessionManagement()
				.sessionCreationPolicy(SessionCreationPolicy.ALWAYS)
				.and().requestCache()
				.requestCache(cookieRequestCache)
				.and()
				// 授权登录验证码拦截;
				.addFilterBefore(captchaValidateFilter, UsernamePasswordAuthenticationFilter.class)
				.formLogin()
				.successHandler(authenticationSuccessHandlerCallback).failureHandler(authenticationFailureHandlerCallback)
				.permitAll()
				.and().logout().logoutSuccessHandler(logoutSuccessHandler).
				permitAll()/** 放过这些地址 */
				.and().authorizeRequests().antMatchers("/login", "/oauth/authorize", "/oauth/publicKey", "/captcha")
				.permitAll().anyRequest()
				// 其余所有请求必须认证;
				.authenticated();

	}

	/**
	 * 放过一些静态资源;
	 * 
	 * @param web
	 * @throws Exception
	 */
	@Override
	public void configure(WebSecurity web) throws Exception {
		// Ignored requests bypass Spring Security completely, so they get no authentication,
		// session or captcha processing and only GET requests are covered.
		web.ignoring().antMatchers(HttpMethod.GET, "/favicon.ico", "/error",
				"*.html", "*.css", "*.js");
	}

}
