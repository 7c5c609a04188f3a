/*
 * Builds signed JWT access tokens and lets an optional customizer edit the claims before signing.
 * encode has the inherited access-token converter turn the token and authentication into a claims
 * map. If a customizer is set, it edits that map in place. The map is then written as JSON and
 * signed with the signer read by reflection from the parent class's field.
 */
package help.lixin.security.token;

import help.lixin.security.token.customizer.ITokenCustomizer;

import java.lang.reflect.Field;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.Signer;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.util.JsonParser;
import org.springframework.security.oauth2.common.util.JsonParserFactory;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

public class JwtAccessTokenConverter extends org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter {

    private Logger logger = LoggerFactory.getLogger(JwtAccessTokenConverter.class);

    /**
     * Optional; when null, encode signs the converter's claims unchanged.
     */
    private ITokenCustomizer tokenCustomizer;

    private JsonParser jsonParser = JsonParserFactory.create();

    public void setTokenCustomizer(ITokenCustomizer tokenCustomizer) {
        this.tokenCustomizer = tokenCustomizer;
    }

    public ITokenCustomizer getTokenCustomizer() {
        return tokenCustomizer;
    }

    @Override
    protected String encode(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
        String content;
        try {
            Map<String, ?> contentMap = getAccessTokenConverter().convertAccessToken(accessToken, authentication);
            if (null != getTokenCustomizer()) {
                // The cast relies on the converter's map being mutable with Object values, because
                // the customizer's in-place edits must reach the JSON.
                getTokenCustomizer().customizer((Map<String, Object>) contentMap, authentication);
            }
            content = jsonParser.formatMap(contentMap);
        } catch (Exception e) {
            // A failure in conversion, customization or formatting surfaces as
            // IllegalStateException.
            throw new IllegalStateException("Cannot convert access token to JSON", e);
        }
        return JwtHelper.encode(content, getSigner()).getEncoded();
    }

    public Signer getSigner() {
        try {
            // The field is looked up on the parent class, because this subclass declares no field
            // named signer.
            Field signerField = org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter.class.getDeclaredField("signer");
            signerField.setAccessible(true);
            Signer signer = (Signer) signerField.get(this);
            // Resets the accessibility flag after the read.
            signerField.setAccessible(false);
            return signer;
        } catch (Exception e) {
            // On any reflection failure, only the message is logged and null is returned.
            logger.error("获取Signer错误,异常信息如下:\n[{}]\n", e.getMessage());
        }
        return null;
    }

}
