package info.quavilor.server.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;

import java.io.IOException;

public class EventsUrl extends BaseResource {
	private QuavilorConfiguration configuration;

	@Inject
	public EventsUrl(QuavilorConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Handle a GET call
	 *
	 * @param request The current request
	 * @param response The current response
	 * @throws RestException On invalid requests
	 * @throws IOException If the request could not be handled
	 */
	public void doGet(Request request, Response response) throws RestException, IOException {
		// The URLs use the host name from this request.
		String host = request.getServerName();

		JsonArray urls = new JsonArray();

		// A non-positive HTTP port omits the ws entry. The wss entry depends only on the SSL flag.
		if (configuration.http().port() > 0) {
			urls.add("ws://" + host + ':' + configuration.http().port());
		}
		if (configuration.ssl().enabled()) {
			urls.add("wss://" + host + ':' + configuration.ssl().port());
		}

		JsonObject body = new JsonObject();
		body.add("urls", urls);
		response.sendEntity(body);
	}
}
