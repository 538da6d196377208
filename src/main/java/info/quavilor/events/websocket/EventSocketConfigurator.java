/*
 * Makes the WebSocket container get endpoint instances from the given Module's inject method
 * instead of constructing them itself.
 */
package info.quavilor.events.websocket;

import info.quavilor.rest.util.Module;

import javax.websocket.server.ServerEndpointConfig;

public class EventSocketConfigurator extends ServerEndpointConfig.Configurator {
    private Module module;

    public EventSocketConfigurator(Module module) {
        this.module = module;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        // The unchecked cast relies on inject returning an instance of endpointClass.
        return (T) module.inject(endpointClass);
    }
}
