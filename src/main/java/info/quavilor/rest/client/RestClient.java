/*
 * Makes every request of this Jetty client a RestRequest and holds the converter service those
 * requests use. Overriding the request factory newHttpRequest is what lets newRequest return the
 * narrower type.
 */
package info.quavilor.rest.client;

import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.util.Inject;

import java.net.URI;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpConversation;
import org.eclipse.jetty.client.HttpRequest;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * An HTTP client whose requests convert entities with the converter service.
 */
public class RestClient extends HttpClient {

    private final ConverterService converterService;

    @Inject
    public RestClient(ConverterService converterService) {
        // The client-side SslContextFactory lets this client open TLS connections.
        super(new SslContextFactory.Client());
        this.converterService = converterService;
    }

    /**
     * Package-private so RestRequest can reach the service through its client.
     */
    ConverterService getConverterService() {
        return converterService;
    }

    @Override
    public RestRequest newRequest(URI uri) {
        // The cast relies on newHttpRequest below producing every request that HttpClient creates.
        return (RestRequest) super.newRequest(uri);
    }

    @Override
    protected HttpRequest newHttpRequest(HttpConversation conversation, URI uri) {
        return new RestRequest(this, conversation, uri);
    }
}
