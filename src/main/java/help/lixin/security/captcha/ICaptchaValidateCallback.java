package help.lixin.security.captcha;

/**
 * <p>
 *                         验证码回调函数;如果未提供此接口的话, 则默认在用户登陆时不校验验证码;<br>
 *                         如果提供此接口, 则用户登陆时, 将触发此接口;<br>
 *                         由用户自行编码校验登陆验证码;
 *                         </p>
 * 
 */
public interface ICaptchaValidateCallback {

	/**
	 * 校验验证码 false: 失败;则回调回去响应错误提示;<br>
	 * true: 成功, 则走正常的登陆流程;
	 * 
	 * @param captcha
	 * @return
	 */
	boolean validate(String captcha);
}
