package info.quavilor.rest.client;

/**
 * A completed response of a {@link RestRequest} with its converted entity.
 */
public class RestResponse<T> {

    private final T entity;

    RestResponse(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }
}
