package info.quavilor.predefined;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A mail to send, built by {@link MailBuilder}. The recipients are copied, so later changes to the
 * builder do not affect the mail.
 */
public class Mail {

    private final String from;
    private final String fromName;
    private final Set<String> to;
    private final String subject;
    private final String htmlBody;
    private final String textBody;

    public Mail(MailBuilder builder) {
        this.from = builder.from();
        this.fromName = builder.fromName();
        this.to = Collections.unmodifiableSet(new HashSet<>(builder.to()));
        this.subject = builder.subject();
        this.htmlBody = builder.htmlBody();
        this.textBody = builder.textBody();
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return fromName;
    }

    public Set<String> getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getTextBody() {
        return textBody;
    }
}
