package info.quavilor.predefined;

/**
 * A file attached to a mail; MailBuilder collects them, no mail manager sends them.
 */
public class MailAttachment {
}
