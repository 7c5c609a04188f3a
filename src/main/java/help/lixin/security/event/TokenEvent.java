/*
 * Immutable pair of an access token and a refresh token, fixed at construction and exposed only
 * through getters.
 */
package help.lixin.security.event;

/**
 * 退出时携带的access token与refresh token;
 */
public class TokenEvent {
    private String accessToken;
    private String refreshToken;

    /**
     * Neither argument is checked, so either may be null.
     */
    public TokenEvent(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
