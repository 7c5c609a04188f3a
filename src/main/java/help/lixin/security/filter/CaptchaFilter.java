/*
 * Servlet filter that puts a captcha check in front of login submissions. For a POST to /login, it
 * reads the captcha request parameter and asks ICaptchaService to validate it, and only a passing
 * check lets the request continue down the chain. Every failure is turned into an
 * AuthenticationServiceException, passed to the configured AuthenticationFailureHandler, and the
 * chain stops there. All other requests pass through untouched.
 */
package help.lixin.security.filter;

import help.lixin.security.captcha.ICaptchaService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.log.LogMessage;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 验证码过滤器
 */
public class CaptchaFilter extends OncePerRequestFilter implements InitializingBean {


    /**
     * Matches only the path /login with method POST, so GET /login or POST /login/x are not
     * matched.
     */
    private static final AntPathRequestMatcher DEFAULT_ANT_PATH_REQUEST_MATCHER = new AntPathRequestMatcher("/login",
            "POST");

    /**
     * Receives every rejection; it is set by the constructor or replaced through its setter.
     */
    private AuthenticationFailureHandler authenticationFailureHandlerCallback;

    private ICaptchaService captchaService;

    public CaptchaFilter(ICaptchaService captchaService, AuthenticationFailureHandler authenticationFailureHandlerCallback) {
        this.captchaService = captchaService;
        this.authenticationFailureHandlerCallback = authenticationFailureHandlerCallback;
    }

    public void setCaptchaService(ICaptchaService captchaService) {
        this.captchaService = captchaService;
    }

    public void setAuthenticationFailureHandlerCallback(AuthenticationFailureHandler authenticationFailureHandlerCallback) {
        this.authenticationFailureHandlerCallback = authenticationFailureHandlerCallback;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        // Requests that are not login submissions skip the captcha entirely.
        if (!requiresAuthentication(request, response)) {
            chain.doFilter(request, response);
            return;
        }
        // A false result ends processing here, so the response is whatever the failure handler
        // produced.
        boolean result = checkCaptcha(request, response);
        if (result) {
            chain.doFilter(request, response);
        }
    }

    /**
     * Runs three checks in order: method, presence, then validity. Each failing step calls the
     * failure handler once and returns false. For example, a POST without a captcha parameter
     * yields the 验证码不能为空 error and never reaches the service.
     */
    public boolean checkCaptcha(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        boolean checkResult = false;
        // When called from doFilterInternal the matcher has already required POST, so this branch
        // matters only when the method is called directly.
        if (!request.getMethod().equals("POST")) {
            AuthenticationServiceException authenticationServiceException = new AuthenticationServiceException(
                    "Authentication method not supported: " + request.getMethod());
            authenticationFailureHandlerCallback.onAuthenticationFailure(request, response, authenticationServiceException);
            return false;
        }
        String requestCaptcha = obtainCaptcha(request);
        // An empty parameter is not null, so it goes on to the service for validation.
        if (null == requestCaptcha) {
            AuthenticationServiceException captchaIsNull = new AuthenticationServiceException("验证码不能为空");
            authenticationFailureHandlerCallback.onAuthenticationFailure(request, response, captchaIsNull);
            return false;
        }
        // The service's verdict is the method's result, and a false verdict additionally reports
        // 验证码错误.
        checkResult = captchaService.validate(requestCaptcha);
        if (!checkResult) {
            AuthenticationServiceException captchaError = new AuthenticationServiceException("验证码错误");
            authenticationFailureHandlerCallback.onAuthenticationFailure(request, response, captchaError);
        }
        return checkResult;
    }


    /**
     * 获取前台传递的验证码参数
     */
    protected String obtainCaptcha(HttpServletRequest request) {
        // Reads the parameter from either the query string or a form-encoded body.
        return request.getParameter("captcha");
    }

    /**
     * 识别login的url
     */
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        if (DEFAULT_ANT_PATH_REQUEST_MATCHER.matches(request)) {
            return true;
        }
        // Skipped lines are logged only at trace level, to avoid building the message on every
        // request.
        if (logger.isTraceEnabled()) {
            logger.trace(LogMessage.format("Did not match request to %s", DEFAULT_ANT_PATH_REQUEST_MATCHER));
        }
        return false;
    }
}
