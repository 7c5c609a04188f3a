/*
 * On logout, gathers the access token and refresh token carried by the request. It publishes them
 * as a TokenEvent wrapped in a TokenWrapperEvent through the Spring ApplicationEventPublisher, for
 * listeners elsewhere in the context to act on. The handler writes nothing to the response itself.
 * Either token may be null when the request did not carry it.
 */
package help.lixin.security.callback;

import help.lixin.security.event.TokenEvent;
import help.lixin.security.event.TokenWrapperEvent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/**
 * <p>
 * 退出成功响应LogoutFilter回调处理;取出请求中的access token与refresh token, 并发布Token事件;
 * </p>
 */
public class LogoutSuccessCallback implements LogoutSuccessHandler {

	private Logger logger = LoggerFactory.getLogger(LogoutSuccessCallback.class);

	protected ApplicationEventPublisher applicationEventPublisher;

	public LogoutSuccessCallback(
			ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	@Override
	public void onLogoutSuccess(HttpServletRequest request,
			HttpServletResponse response, Authentication authentication)
			throws IOException, ServletException {
		String accessToken = getAccessToken(request);
		String refreshToken = getRefreshToken(request);
		// The event is published even when both tokens are null, so listeners have to accept null
		// values.
		TokenWrapperEvent tokenWrapperEvent = new TokenWrapperEvent(
				new TokenEvent(accessToken, refreshToken));
		applicationEventPublisher.publishEvent(tokenWrapperEvent);
	}

	/**
	 * 获取当前请求的accessToken;这里有规则定义:<br>
	 * <p>
	 * 优先从Request.Header.Authorization获取, 如果没有, 则从access-token参数获取;
	 * 如果以bearer开头(不区分大小写), 则去掉, 并且后面的内容去掉左右空格;<br>
	 * </p>
	 * 
	 * @param request
	 * @return
	 */
	protected String getAccessToken(HttpServletRequest request) {
		String accessToken = request.getHeader("Authorization");
		// The Authorization header takes precedence; the access-token parameter is read only when
		// the header is absent entirely.
		if (null == accessToken) {
			accessToken = request.getParameter("access-token");
		}
		// The length check guards substring(0, 6). For example, "Bearer  abc " becomes "abc",
		// while a value shorter than six characters, such as "abc", is returned unchanged.
		if (null != accessToken && accessToken.length() >= 6) {
			String bearer = accessToken.substring(0, 6);
			if (bearer.equalsIgnoreCase("bearer")) {
				accessToken = accessToken.substring(6).trim();
			}
		}
		return accessToken;
	}

	/**
	 * 从refresh-token参数获取refresh token;
	 * 
	 * @param request
	 * @return
	 */
	protected String getRefreshToken(HttpServletRequest request) {
		// Returns null when the refresh-token parameter is absent.
		return request.getParameter("refresh-token");
	}
}
