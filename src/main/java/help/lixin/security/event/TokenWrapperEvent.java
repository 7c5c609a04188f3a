/*
 * Wraps a TokenEvent in a Spring ApplicationEvent; getSource casts the stored source back to
 * TokenEvent.
 */
package help.lixin.security.event;

import org.springframework.context.ApplicationEvent;

public class TokenWrapperEvent extends ApplicationEvent {
    public TokenWrapperEvent(TokenEvent source) {
        super(source);
    }

    @Override
    public TokenEvent getSource() {
        return (TokenEvent)super.getSource();
    }
}
