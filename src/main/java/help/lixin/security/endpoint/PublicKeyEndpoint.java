/*
 * Serves the Base64 text of the public half of the authorization key pair, but only to callers
 * that present HTTP Basic credentials of a registered client. The handler first takes the Basic
 * value from the Authorization header and decodes it into an id and a secret. It then looks up the
 * client and compares the secret with the stored one, which it decrypts with the shared
 * StringEncryptor. Each rejection returns 401 with a text message.
 */
package help.lixin.security.endpoint;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.endpoint.FrameworkEndpoint;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@FrameworkEndpoint
public class PublicKeyEndpoint {
    private static final String BASIC_TYPE = "Basic";
    @Autowired
    @Qualifier("authorizationKeyPair")
    private KeyPair authorizationKeyPair;

    @Autowired
    private ClientDetailsService clientDetailsService;
    @Autowired
    private StringEncryptor encryptor;

    @RequestMapping("/oauth/publicKey")
    @ResponseBody
    public ResponseEntity<String> publicKey(HttpServletRequest request) {
        String authorization = extractHeaderAuthorization(request);
        // A request with no Basic header gets the same message as one whose credentials lack a
        // secret.
        if (null == authorization) {
            return new ResponseEntity("clientId和clientSecret不允许为空", HttpStatus.UNAUTHORIZED);
        }
        String authorizationDecode =
            new String(Base64.decode(authorization.getBytes(StandardCharsets.UTF_8)));
        // The limit of 2 keeps later colons in the secret; for example "app:a:b" gives id app and
        // secret a:b. A value with no colon yields one element and is rejected.
        String[] authorizationDecodeArray = authorizationDecode.split(":", 2);
        if (authorizationDecodeArray.length < 2) {
            return new ResponseEntity("clientId和clientSecret不允许为空", HttpStatus.UNAUTHORIZED);
        }
        String clientId = authorizationDecodeArray[0];
        String clientSecret = authorizationDecodeArray[1];

        // A null result is answered with 401. Exceptions thrown by the lookup are not caught here
        // and propagate.
        ClientDetails clientDetails = clientDetailsService.loadClientByClientId(clientId);
        if (null == clientDetails) {
            return new ResponseEntity("clientId不存在", HttpStatus.UNAUTHORIZED);
        }
        String storeClientSecret = clientDetails.getClientSecret();
        // Stored client secrets are kept encrypted, so the stored value is decrypted and compared
        // as plain text with the header secret.
        if (!clientSecret.equals(encryptor.decrypt(storeClientSecret))) {
            return new ResponseEntity("clientSecret错误", HttpStatus.UNAUTHORIZED);
        }

        String publicKey = getPublicKey();
        return new ResponseEntity(publicKey, HttpStatus.OK);

    }

    protected String getPublicKey() {
        PublicKey publicKey = authorizationKeyPair.getPublic();
        // The key's encoded byte form is Base64 encoded so it can travel as a plain string body.
        return new String(Base64.encode(publicKey.getEncoded()));
    }

    protected String extractHeaderAuthorization(HttpServletRequest request) {
        Enumeration<String> headers = request.getHeaders(HttpHeaders.AUTHORIZATION);
        while (headers.hasMoreElements()) {
            String value = headers.nextElement();
            // The scheme is matched case-insensitively and the first Basic header wins. Cutting
            // off the scheme's length and trimming leaves only the credential, so "Basic YTpi"
            // gives "YTpi".
            if (value.toLowerCase().startsWith(BASIC_TYPE.toLowerCase())) {
                return value.substring(BASIC_TYPE.length()).trim();
            }
        }
        return null;
    }

}
