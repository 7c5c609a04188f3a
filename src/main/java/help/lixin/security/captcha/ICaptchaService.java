/*
 * Contract for checking a submitted captcha string, where true means it passed.
 */
package help.lixin.security.captcha;

public interface ICaptchaService extends ICaptchaValidateCallback {
    /**
     * 校验验证码
     */
    boolean validate(String captcha);
}
