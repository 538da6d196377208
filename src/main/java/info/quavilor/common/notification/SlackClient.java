/*
 * Sends JSON messages to a Slack incoming webhook through a Jetty HTTP client that runs on a
 * shared thread pool. The client is registered as a bean, so starting and stopping this component
 * starts and stops the client, and after start the client stops managing the pool. sendMessage
 * posts asynchronously and only logs a failure or a non-200 reply. SlackMessage and
 * SlackAttachment are builders whose toJson output forms the request body.
 */
package info.quavilor.common.notification;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.component.ContainerLifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts messages to a Slack incoming webhook. Sending is asynchronous; failures are only logged.
 * The HTTP client runs on the given pool, which this client never stops.
 */
public class SlackClient extends ContainerLifeCycle {

    private static final Logger LOG = LoggerFactory.getLogger(SlackClient.class);

    private final String webhookUrl;
    private final QueuedThreadPool pool;
    private final HttpClient httpClient;

    public SlackClient(String webhookUrl, QueuedThreadPool pool) {
        this.webhookUrl = webhookUrl;
        this.pool = pool;
        // The SSL factory lets the client reach an https webhook; the executor is set before start
        // so that the client runs on the shared pool and does not create its own.
        this.httpClient = new HttpClient(new SslContextFactory.Client());
        this.httpClient.setExecutor(pool);
        // As a bean, the client is started and stopped together with this component.
        addBean(httpClient);
    }

    @Override
    protected void doStart() throws Exception {
        // This must run first: the client registers the pool as a managed bean during its own
        // start, and unmanaging it only afterwards keeps a stop of the client from stopping the
        // pool.
        super.doStart();
        // The client manages the pool when it was not running yet; the pool belongs to the server.
        httpClient.unmanage(pool);
    }

    public void sendMessage(SlackMessage message) {
        // Returns at once; the listener later runs on a pool thread, and the caller never learns
        // whether delivery succeeded.
        httpClient.POST(webhookUrl)
                .content(new StringContentProvider("application/json", message.toJson().toString(), StandardCharsets.UTF_8))
                .send(new BufferingResponseListener() {
                    @Override
                    public void onComplete(Result result) {
                        // A failed result may have no usable response, so the failure is checked
                        // and logged before the status is read.
                        if (result.isFailed()) {
                            LOG.warn("Unable to send slack message", result.getFailure());
                        } else if (result.getResponse().getStatus() != 200) {
                            // The buffered response body is logged together with the status to
                            // show why the message was refused.
                            LOG.warn("Slack rejected the message with {}: {}", result.getResponse().getStatus(), getContentAsString());
                        }
                    }
                });
    }

    /**
     * {"text": .., "attachments": [..]}
     */
    public static class SlackMessage {
        private String text;
        /**
         * Starts as an empty array, so toJson writes an attachments array even when
         * withAttachments is never called.
         */
        private SlackAttachment[] attachments = new SlackAttachment[0];

        public SlackMessage withText(String text) {
            this.text = text;
            return this;
        }

        public SlackMessage withAttachments(SlackAttachment... attachments) {
            this.attachments = attachments;
            return this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("text", text);
            JsonArray array = new JsonArray();
            // The attachments keep the order in which they were given.
            for (SlackAttachment attachment : attachments) {
                array.add(attachment.toJson());
            }
            json.add("attachments", array);
            return json;
        }
    }

    /**
     * {"text": .., "color": ..}; color is "good", "warning", "danger" or a hex color.
     */
    public static class SlackAttachment {
        private String text;
        private String color;

        public SlackAttachment withText(String text) {
            this.text = text;
            return this;
        }

        public SlackAttachment withColor(String color) {
            this.color = color;
            return this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("text", text);
            json.addProperty("color", color);
            return json;
        }
    }
}
