package info.quavilor.predefined;

/**
 * A file attached to a mail
 */
public class MailAttachment {

    private final String filename;
    private final String contentType;
    private final byte[] content;

    public MailAttachment(String filename, String contentType, byte[] content) {
        this.filename = filename;
        this.contentType = contentType;
        this.content = content;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
