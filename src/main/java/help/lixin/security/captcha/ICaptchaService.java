package help.lixin.security.captcha;

public interface ICaptchaService {
    /**
     * 校验验证码
     */
    boolean validate(String captcha);
}
