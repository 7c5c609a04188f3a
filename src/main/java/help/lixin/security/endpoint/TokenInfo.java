/*
 * Mutable bean holding one issued token set (type, access token, refresh token and lifetime),
 * filled through setters and read back through getters with no checks or conversion.
 */
package help.lixin.security.endpoint;

/**
 * /authorized与/refresh/token响应中的Token信息;
 */
public class TokenInfo {
    private String tokenType;
    private String accessToken;
    private String refreshToken;
    /**
     * Stored as a primitive int, so a lifetime that was never set reads as 0 rather than null.
     */
    private int expiresIn;

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
