package info.quavilor.server.services;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.predefined.Mail;
import info.quavilor.rest.Request;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Nullable;
import info.quavilor.server.mail.MailManager;
import info.quavilor.util.CIDRUtils;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mails through the bound mail binding. Without one, mails are disabled. Requests that
 * trigger a mail are limited per client IP to the configured number per hour.
 */
public class MailService {
    private static final Logger LOG = LoggerFactory.getLogger(MailService.class);
    private static final Duration RATE_LIMIT_WINDOW = Duration.ofHours(1);

    private final MailManager mailManager;
    private final int rateLimit;
    private final CIDRUtils[] trustedProxies;
    /**
     * Counts per client IP; an entry expires one window after its first request.
     */
    private final Cache<String, AtomicInteger> requestsByIp = Caffeine.newBuilder()
            .expireAfterWrite(RATE_LIMIT_WINDOW)
            .build();

    @Inject
    public MailService(@Nullable MailManager mailManager, QuavilorConfiguration configuration) {
        this.mailManager = mailManager;
        this.rateLimit = configuration.mail().rateLimit();
        this.trustedProxies = configuration.trustedProxies();
        if (mailManager == null && configuration.mail().enabled()) {
            LOG.warn("Mail is enabled, but no mail binding is loaded. Mails are disabled.");
        }
    }

    /**
     * Counts this request for its client IP, so rejected requests count too.
     *
     * @throws BadRequest if mails are disabled
     * @throws PermissionDenied if the IP has reached the limit
     */
    public void checkRateLimit(Request request) throws BadRequest, PermissionDenied {
        if (mailManager == null) {
            throw new BadRequest("Sending mails is not enabled.");
        }
        String ip = RateLimitingService.getClientIPElseProxy(request, trustedProxies);
        int count = requestsByIp.get(ip, key -> new AtomicInteger()).incrementAndGet();
        if (count > rateLimit) {
            throw new PermissionDenied("Too many mail requests. Please try again later.");
        }
    }

    public CompletableFuture<Void> send(Mail mail) {
        if (mailManager == null) {
            return CompletableFuture.failedFuture(new ServiceUnavailable("Sending mails is not enabled."));
        }
        return mailManager.send(mail).whenComplete((v, e) -> {
            if (e != null) {
                LOG.warn("Unable to send mail", e);
            }
        });
    }
}
