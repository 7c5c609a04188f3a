/*
 * Handles a successful login by deciding where to send the browser. It reads the request that the
 * cookie-backed RequestCache saved before login, clears it, and redirects either back to that
 * saved request or to a configured fallback URL. The saved request is used only when it is a
 * DefaultSavedRequest whose query string contains client_id. Every other case, including no saved
 * request at all, goes to the fallback. Both fields must be set before onAuthenticationSuccess
 * runs, because it dereferences the cache and redirects to the fallback directly.
 */
package help.lixin.security.callback;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * <p>
 * 登录成功后的回调;<br>
 * 如果保存的原始请求中携带client_id, 则重定向回原始请求;否则重定向到默认的授权地址;
 * </p>
 */
public class AuthenticationSuccessHandlerCallback implements AuthenticationSuccessHandler {

	private RequestCache cookieRequestCache;
	private String defaultClientAuthorizeUrl;

	public RequestCache getCookieRequestCache() {
		return cookieRequestCache;
	}

	public void setCookieRequestCache(RequestCache cookieRequestCache) {
		this.cookieRequestCache = cookieRequestCache;
	}

	public String getDefaultClientAuthorizeUrl() {
		return defaultClientAuthorizeUrl;
	}

	public void setDefaultClientAuthorizeUrl(String defaultClientAuthorizeUrl) {
		this.defaultClientAuthorizeUrl = defaultClientAuthorizeUrl;
	}

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request,
			HttpServletResponse response, Authentication authentication)
			throws IOException, ServletException {
		// The cache returns null when nothing was saved. Null fails the instanceof check below, so
		// that case falls through to the fallback URL.
		SavedRequest savedRequest = getCookieRequestCache().getRequest(request,
				response);
		boolean isContainClientId = false;
		if (savedRequest instanceof DefaultSavedRequest) {
			DefaultSavedRequest defaultSavedRequest = (DefaultSavedRequest) savedRequest;
			String queryString = defaultSavedRequest.getQueryString();
			if (null == queryString) {
				isContainClientId = false;
			} else {
				// This is a plain substring test on the raw query string. For example,
				// response_type=code&client_id=web counts, while a null query string was already
				// handled above as having no client id.
				isContainClientId = queryString.contains("client_id");
			}
		}

		// 将保存在Cookie中的原始请求移除掉;
		getCookieRequestCache().removeRequest(request, response);
		// The saved request was removed before either redirect, so a later login does not pick up
		// a stale one. The local savedRequest variable is still available for the client_id
		// branch.
		if (!isContainClientId) {
			// 如果不包含client_id, 说明不是OAuth授权登录;我们将默认重定向到某个页面;
			String redirectUrl = getDefaultClientAuthorizeUrl();
			redirect(request, response, redirectUrl);
		} else {
			// savedRequest is non-null here, because isContainClientId can only become true after
			// the instanceof check succeeded.
			redirect(request, response, savedRequest.getRedirectUrl());
		}
	}

	/**
	 * 页面重定向;
	 * 
	 * @param request
	 * @param response
	 * @param redirectUrl
	 * @throws IOException
	 * @throws ServletException
	 */

	protected void redirect(HttpServletRequest request,
			HttpServletResponse response, String redirectUrl)
			throws IOException, ServletException {
		// sendRedirect resolves a relative URL such as the default / against the current request
		// before sending the Location header.
		response.sendRedirect(redirectUrl);
	}

	/**
	 * 这个是直接返回JSon数据响应值;<br>
	 * JSON数据中code为200, url为重定向地址;<br>
	 * 
	 * @param request
	 * @param response
	 * @param redirectUrl
	 * @throws IOException
	 * @throws ServletException
	 */

	protected void toJson(HttpServletRequest request,
			HttpServletResponse response, String redirectUrl)
			throws IOException, ServletException {
		// Builds the JSON by string concatenation, and the builder grows past its initial capacity
		// of 10 as needed. For a redirectUrl of /home the result is {"code":200,"url":"/home"}.
		String json = new StringBuilder(10).append("{").append("\"code\":")
				.append(HttpServletResponse.SC_OK).append(",").append("\"url\":").append("\"")
				.append(redirectUrl).append("\"").append("}").toString();
		PrintWriter writer = response.getWriter();
		writer.write(json);
	}
}
