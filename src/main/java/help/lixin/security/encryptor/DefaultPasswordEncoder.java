/*
 * Adapts a Jasypt StringEncryptor to Spring Security's PasswordEncoder, so passwords are stored in
 * reversible encrypted form and checked by decrypting the stored value and comparing it with the
 * raw input.
 */
package help.lixin.security.encryptor;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.security.crypto.password.PasswordEncoder;

public class DefaultPasswordEncoder implements PasswordEncoder {

    private StringEncryptor stringEncryptor;

    public void setStringEncryptor(StringEncryptor stringEncryptor) {
        this.stringEncryptor = stringEncryptor;
    }

    public StringEncryptor getStringEncryptor() {
        return stringEncryptor;
    }

    @Override
    public String encode(CharSequence rawPassword) {
        // The encryptor must be set through the setter before use, and the raw password is cast,
        // so callers must pass a String.
        return stringEncryptor.encrypt((String) rawPassword);
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        String decodedPassword = stringEncryptor.decrypt(encodedPassword);
        return rawPassword.equals(decodedPassword);
    }
}
