/*
 * Registers the captcha filter as a servlet Filter bean, but only when no bean named captchaFilter
 * already exists. Both collaborators are optional injections, so either may be absent, and in that
 * case null is handed to the filter's constructor.
 */
package help.lixin.security.config;

import help.lixin.security.captcha.ICaptchaService;
import help.lixin.security.filter.CaptchaFilter;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

@Configuration
public class CaptchaFilterConfig {

    @Bean
    @ConditionalOnMissingBean(name = "captchaFilter")
    public Filter captchaFilter(@Autowired(required = false) ICaptchaService captchaService,
                                @Autowired(required = false) AuthenticationFailureHandler authenticationFailureHandlerCallback) {
        // The same service and failure handler instances are shared by every request this filter
        // handles.
        return new CaptchaFilter(captchaService, authenticationFailureHandlerCallback);
    }
}
