/*
 * Supplies an ITokenCustomizer that leaves the result map unchanged for every authentication.
 */
package help.lixin.security.token.customizer.impl;

import help.lixin.security.token.customizer.ITokenCustomizer;

import java.util.Map;

import org.springframework.security.oauth2.provider.OAuth2Authentication;

public class TokenCustomizer implements ITokenCustomizer {

    /**
     * Neither argument is read, so resultMap goes on exactly as the caller passed it.
     */
    @Override
    public void customizer(Map<String, Object> resultMap, OAuth2Authentication authentication) {
        // Nothing to do...
    }

}
