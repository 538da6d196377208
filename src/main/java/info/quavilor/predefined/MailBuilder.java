/*
 * Collects the parts of a mail through chained setters that each return the builder, then hands
 * itself to the Mail constructor in build. The no-argument methods of the same names read the
 * collected values back.
 */
package info.quavilor.predefined;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MailBuilder {

  private String from;
  private String fromName;
  /**
   * Held in sets, so adding the same recipient twice keeps one entry; attachments likewise dedupe
   * by their equals.
   */
  private Set<String> to = new HashSet<>();
  private String subject;
  private String htmlBody;
  private String textBody;
  private Set<MailAttachment> attachments = new HashSet<>();

  public MailBuilder to(String to) {
    this.to.add(to);
    return this;
  }

  public MailBuilder to(Collection<String> to) {
    this.to.addAll(to);
    return this;
  }

  public MailBuilder from(String from) {
    this.from = from;
    return this;
  }

  public MailBuilder fromName(String fromName) {
    this.fromName = fromName;
    return this;
  }

  public MailBuilder subject(String subject) {
    this.subject = subject;
    return this;
  }

  public MailBuilder htmlBody(String body) {
    this.htmlBody = body;
    return this;
  }

  public MailBuilder textBody(String body) {
    this.textBody = body;
    return this;
  }

  public MailBuilder attachment(MailAttachment attachment) {
    this.attachments.add(attachment);
    return this;
  }

  public MailBuilder attachment(Collection<MailAttachment> attachments) {
    this.attachments.addAll(attachments);
    return this;
  }


  /**
   * Passes this builder itself rather than copied values. Fields never set arrive as null, and the
   * recipient and attachment sets may be empty.
   */
  public Mail build() {
    return new Mail(this);
  }

  public String htmlBody() {
    return htmlBody;
  }

  public String textBody() {
    return textBody;
  }

  public String subject() {
    return subject;
  }

  /**
   * Returns the builder's own set, so changes to it alter the recipients.
   */
  public Set<String> to() {
    return to;
  }

  public String fromName() {
    return fromName;
  }

  public String from() {
    return from;
  }

  public Set<MailAttachment> mailAttachment() {
    return attachments;
  }
}
