package info.quavilor.mail;

import info.quavilor.config.ConfigurationSection;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.predefined.Mail;
import info.quavilor.server.Quavilor;
import info.quavilor.server.mail.MailManager;
import info.quavilor.util.QuavilorRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the mail API behind the {@code mail} binding ({@code --with-mail}), which is not
 * reachable from here. Instead of sending, it writes each mail into the local folder
 * {@code data/mail} under the working directory, one file per mail named
 * {@code <epoch-millis>-<n>.txt}: the sender, recipients and subject as header lines, then the text
 * body (the HTML body when there is no text), so a person can open the file and follow its link.
 */
public class Mailjet implements Quavilor, MailManager {
    private static final Logger LOG = LoggerFactory.getLogger(Mailjet.class);

    public static final Path FOLDER = ConfigurationSection.BASE_PATH.resolve("data/mail");

    private static final AtomicLong COUNT = new AtomicLong();

    @Override
    public void configure(QuavilorRegistry registry, QuavilorConfiguration configuration) {
        registry.getModule().bindInstance(MailManager.class, this);
    }

    @Override
    public CompletableFuture<Void> send(Mail mail) {
        String text = "From: " + mail.getFromName() + " <" + mail.getFrom() + ">\n"
                + "To: " + String.join(", ", mail.getTo()) + "\n"
                + "Subject: " + mail.getSubject() + "\n\n"
                + (mail.getTextBody() != null ? mail.getTextBody() : mail.getHtmlBody()) + "\n";
        try {
            Files.createDirectories(FOLDER);
            Path file = FOLDER.resolve(System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ".txt");
            Files.writeString(file, text, StandardCharsets.UTF_8);
            LOG.info("Mail to {} written to {}", mail.getTo(), file);
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
