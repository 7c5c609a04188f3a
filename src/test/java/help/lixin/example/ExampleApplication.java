/*
 * Host Spring Boot application for the tests: it supplies the single in-memory user and takes the
 * password encoder from the context.
 */
package help.lixin.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * 示例宿主应用: 引入本模块即成为授权中心;宿主只提供用户、客户端数据、密钥库与配置;
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * 一个用户: user / password, 密码由模块的PasswordEncoder加密;
	 */
	@Bean
	public UserDetailsService userDetailsService(PasswordEncoder passwordEncoder) {
		// Encoding through the injected encoder stores the hash in the form the login check
		// compares against, so "password" matches at login.
		return new InMemoryUserDetailsManager(
				User.withUsername("user").password(passwordEncoder.encode("password")).roles("USER").build());
	}
}
