/*
 * Supplies the logout success handler, built around the application event publisher, unless the
 * context already defines a LogoutSuccessHandler bean.
 */
package help.lixin.security.config;

import help.lixin.security.callback.LogoutSuccessCallback;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

@Configuration
public class LogoutConfig {

    /**
     * With no arguments, the condition checks for any existing bean of the method's return type.
     */
    @Bean
    @ConditionalOnMissingBean
    public LogoutSuccessHandler logoutSuccessCallback(ApplicationEventPublisher applicationEventPublisher) {
        return new LogoutSuccessCallback(applicationEventPublisher);
    }

}
