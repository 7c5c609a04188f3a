package help.lixin.security.token.customizer;

import java.util.Map;

import org.springframework.security.oauth2.provider.OAuth2Authentication;

public interface ITokenCustomizer {

    /**
     * 进行自定义处理
     *
     * @param resultMap      资源Map
     * @param authentication {@link OAuth2Authentication}
     */
    void customizer(Map<String, Object> resultMap, OAuth2Authentication authentication);

}
