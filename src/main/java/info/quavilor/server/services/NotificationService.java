/*
 * Sends error, warning and info notices through a Slack client built from the runtime
 * configuration's Slack setting, with the configured app name prefixed to each title. A
 * configuration commit replaces the client when that setting changes, and the service's start and
 * stop are passed on to whichever client is current.
 */
package info.quavilor.server.services;

import com.google.common.base.Strings;

import info.quavilor.common.notification.SlackClient;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.util.Inject;

import java.util.Objects;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

    private final QueuedThreadPool pool;
    private RuntimeConfiguration.Notification config;
    private SlackClient slackClient;
    private String appName;

    @Inject
    public NotificationService(QueuedThreadPool pool) {

        this.pool = pool;
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();

        startSlackClient();
    }

    private void startSlackClient() throws Exception {
        if (slackClient != null) {
            slackClient.start();
        }
    }

    @Override
    protected void doStop() throws Exception {
        super.doStop();

        stopSlackClient();
    }

    private void stopSlackClient() throws Exception {
        if (slackClient != null) {
            slackClient.stop();
        }
    }

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfig) throws Exception {
        RuntimeConfiguration.Notification currentConfig = config;
        boolean needsUpdate = (currentConfig == null);

        if (needsUpdate || !Objects.equals(currentConfig.getSlack(), newConfig.notification().getSlack())) {
            configureSlackClient(newConfig.notification().getSlack());
        }

        config = newConfig.notification();
    }

    @Override
    public void configure(QuavilorConfiguration configuration) throws Exception {
        appName = configuration.app();
    }

    /**
     * Stops the current client, then creates and starts a new one only for a non-empty setting; a
     * null or empty setting stops the old client without creating another.
     */
    private void configureSlackClient(String slack) throws Exception {
        stopSlackClient();
        if (!Strings.isNullOrEmpty(slack)) {
            // The new client is started right away, whether or not doStart has already run.
            slackClient = new SlackClient(slack, pool);
            startSlackClient();
        }
    }

    public void error(String title, String message) {
        notifySlack(title, message, Type.ERROR);
    }

    public void warn(String title, String message) {
        notifySlack(title, message, Type.WARN);
    }

    public void info(String title, String message) {
        notifySlack(title, message, Type.INFO);
    }

    /**
     * Does nothing without a client; exceptions from building or sending the message are logged,
     * not thrown to the caller.
     */
    private void notifySlack(String title, String message, Type type) {
        if (slackClient != null) {
            try {
                SlackClient.SlackMessage slackMessage = new SlackClient.SlackMessage()
                        .withText(appName + ": " + title)
                        .withAttachments(new SlackClient.SlackAttachment()
                                .withText(message)
                                .withColor(type.getColor()));

                slackClient.sendMessage(slackMessage);
            } catch (Exception e) {
                LOG.warn("Unable to notify slack", e);
            }
        }
    }

    /**
     * Each severity carries the color string given to the Slack attachment.
     */
    private enum Type {
        ERROR("danger"),
        INFO("good"),
        WARN("warn");

        private final String color;

        Type(String color) {

            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }
}
