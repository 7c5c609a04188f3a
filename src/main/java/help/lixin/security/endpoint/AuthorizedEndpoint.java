/*
 * Exposes a GET handler that completes the authorization-code flow for one configured client. It
 * reads the code from the request and builds a client authentication from the configured client
 * id. It then calls Spring's TokenEndpoint directly rather than over HTTP. The issued token is
 * flattened into a TokenInfo and placed in a map with code, msg and data keys, and errors use the
 * same map. The static conversion is shared with the refresh-token handler.
 */
package help.lixin.security.endpoint;

import help.lixin.security.properties.AuthorizedProperties;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.endpoint.TokenEndpoint;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AuthorizedEndpoint {
    private Logger logger = LoggerFactory.getLogger(AuthorizedEndpoint.class);
    private AuthorizedProperties authorizedProperties;
    private TokenEndpoint tokenEndpoint;

    public AuthorizedEndpoint(AuthorizedProperties authorizedProperties, TokenEndpoint tokenEndpoint) {
        this.authorizedProperties = authorizedProperties;
        this.tokenEndpoint = tokenEndpoint;
    }

    @GetMapping("/authorized")
    public ResponseEntity authorized(Principal principal, HttpServletRequest request, HttpServletResponse response)
            throws HttpRequestMethodNotSupportedException {
        Map<String, Object> res = new HashMap<>();
        Set<String> all = new HashSet<>();
        all.add("all");

        // The request is marked approved with scope all, so the token endpoint treats it as an
        // authenticated client whose id matches the client_id parameter built below.
        OAuth2Request oauth2Request =
            new OAuth2Request(null, authorizedProperties.getClientId(), null, true, all, null, null, null, null);
        OAuth2Authentication oAuth2Authentication =
            new OAuth2Authentication(oauth2Request, (Authentication)principal);
        String code = request.getParameter("code");
        // A missing code is answered with status 500 in the same envelope, and no token call is
        // made.
        if (null == code) {
            res.put("code", HttpStatus.INTERNAL_SERVER_ERROR.value());
            res.put("msg", "请求参数不存在:code");
            return new ResponseEntity(res, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("grant_type", "authorization_code");
        parameters.put("client_id", authorizedProperties.getClientId());
        parameters.put("client_secret", authorizedProperties.getClientSecret());
        parameters.put("code", code);

        // Any failure from the token endpoint, such as an invalid or already used code, is logged
        // and its message returned with status 500.
        try {
            ResponseEntity<OAuth2AccessToken> oAuth2AccessTokenResponseEntity =
                tokenEndpoint.postAccessToken(oAuth2Authentication, parameters);
            // The cast assumes the token services return DefaultOAuth2AccessToken; any other type
            // throws here and is handled by the catch below.
            DefaultOAuth2AccessToken token = (DefaultOAuth2AccessToken)oAuth2AccessTokenResponseEntity.getBody();

            TokenInfo data = toTokenInfo(token);

            res.put("code", HttpStatus.OK.value());
            res.put("msg", "获取token成功");
            res.put("data", data);
        }
        catch (Exception e) {
            logger.error("获取token失败", e);
            res.put("code", HttpStatus.INTERNAL_SERVER_ERROR.value());
            res.put("msg", e.getMessage());

            return new ResponseEntity(res, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity(res, HttpStatus.OK);
    }

    /**
     * Copies the type, access value and seconds until expiry. The refresh token is optional, so
     * its value is null when none was issued.
     */
    public static TokenInfo toTokenInfo(DefaultOAuth2AccessToken token) {
        TokenInfo data = new TokenInfo();
        data.setTokenType(token.getTokenType());
        data.setRefreshToken(null != token.getRefreshToken() ? token.getRefreshToken().getValue() : null);
        data.setAccessToken(token.getValue());
        data.setExpiresIn(token.getExpiresIn());
        return data;
    }

}
