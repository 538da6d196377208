package info.quavilor.server.resource;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;

import java.io.IOException;

/**
 * Answers the server version, which is the Implementation-Version of the jar manifest.
 */
public class Version extends BaseResource {

    /**
     * Used when running from classes without a jar manifest.
     */
    private static final String DEVELOPMENT_VERSION = "development";

    public static String getVersion() {
        String version = Version.class.getPackage().getImplementationVersion();
        return version != null ? version : DEVELOPMENT_VERSION;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        response.sendEntity(getVersion());
    }
}
