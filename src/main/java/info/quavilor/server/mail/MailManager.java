/*
 * Contract for sending one mail, returning a future with no result.
 */
package info.quavilor.server.mail;

import info.quavilor.predefined.Mail;

import java.util.concurrent.CompletableFuture;

public interface MailManager {

    CompletableFuture<Void> send(Mail mail);
}
