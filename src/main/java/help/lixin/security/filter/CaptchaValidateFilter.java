/*
 * Checks a captcha value on login requests before letting them continue down the filter chain.
 * doFilterInternal passes the request straight on when no validation callback was supplied or the
 * login matcher does not match. Otherwise checkCaptcha rejects a non-POST method, a missing
 * parameter, or a value the callback refuses, and hands each rejection to the failure handler.
 * After any rejection the chain is not continued, so the failure handler's response is the one the
 * client gets.
 */
package help.lixin.security.filter;

import help.lixin.security.captcha.ICaptchaValidateCallback;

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
 * 1. 判断是否是登录请求，如果不是不验证
 * 2. 判断验证码是否有效
 */
public class CaptchaValidateFilter extends OncePerRequestFilter implements InitializingBean {

    private static final String DEFAULT_CAPTCHA = "captcha";

    /**
     * Name of the request parameter that obtainCaptcha reads; it can be replaced through
     * setCaptcha.
     */
    private String captcha = DEFAULT_CAPTCHA;

    /**
     * By default only POST requests to /login are checked.
     */
    private static final AntPathRequestMatcher DEFAULT_ANT_PATH_REQUEST_MATCHER = new AntPathRequestMatcher(
        "/login",
        "POST"
    );

    /**
     * A matcher set through setLoginMatcher that accepts other methods still leads to a rejection
     * in checkCaptcha for anything but POST.
     */
    private AntPathRequestMatcher loginMatcher = DEFAULT_ANT_PATH_REQUEST_MATCHER;

    /**
     * Receives every rejection as an AuthenticationServiceException whose message names the
     * reason.
     */
    private final AuthenticationFailureHandler authenticationFailureHandlerCallback;

    /**
     * When null, every request passes through unchecked.
     */
    private final ICaptchaValidateCallback captchaValidateCallback;

    public CaptchaValidateFilter(
        ICaptchaValidateCallback captchaValidateCallback,
        AuthenticationFailureHandler authenticationFailureHandlerCallback
    ) {
        this.captchaValidateCallback = captchaValidateCallback;
        this.authenticationFailureHandlerCallback = authenticationFailureHandlerCallback;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setLoginMatcher(AntPathRequestMatcher loginMatcher) {
        this.loginMatcher = loginMatcher;
    }

    public AntPathRequestMatcher getLoginMatcher() {
        return loginMatcher;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        // 未提供ICaptchaValidateCallback时不校验验证码;
        if (null == captchaValidateCallback || !requiresAuthentication(request, response)) {
            chain.doFilter(request, response);
            return;
        }
        // A false result means the failure handler has already run, so the chain is skipped.
        boolean result = checkCaptcha(request,response);
        //校验通过
        if(result){
            chain.doFilter(request, response);
        }
    }

    protected boolean checkCaptcha(
        HttpServletRequest request,
        HttpServletResponse response
    ) throws IOException, ServletException {
        // The default matcher already requires POST, so this branch is reached only with a custom
        // matcher.
        if (!request.getMethod().equals("POST")) {
            AuthenticationServiceException authenticationServiceException = new AuthenticationServiceException(
                "Authentication method not supported: " + request.getMethod()
            );
            authenticationFailureHandlerCallback.onAuthenticationFailure(
                request,
                response,
                authenticationServiceException
            );
            return false;
        }
        String requestCaptcha = obtainCaptcha(request);
        // getParameter returns null only when the parameter is absent; an empty value is not null
        // and is passed to the callback.
        if(null == requestCaptcha){
            AuthenticationServiceException captchaIsNull = new AuthenticationServiceException("验证码不能为空");
            authenticationFailureHandlerCallback.onAuthenticationFailure(
                request,
                response,
                captchaIsNull
            );
            return false;
        }

        // The callback alone decides whether a present value is correct.
        boolean checkResult = captchaValidateCallback.validate(requestCaptcha);
        if(!checkResult){
            AuthenticationServiceException captchaError = new AuthenticationServiceException("验证码错误");
            authenticationFailureHandlerCallback.onAuthenticationFailure(
                request,
                response,
                captchaError
            );
            return false;
        }
        return checkResult;
    }

    protected String obtainCaptcha(HttpServletRequest request){
        // getParameter reads the value from either the query string or a form body.
        return request.getParameter(getCaptcha());
    }

    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        if (getLoginMatcher().matches(request)) {
            return true;
        }
        // A non-matching request is only logged at trace level and is not treated as a failure.
        if (this.logger.isTraceEnabled()) {
            this.logger.trace(LogMessage.format("Did not match request to %s", getLoginMatcher()));
        }
        return false;
    }
}
