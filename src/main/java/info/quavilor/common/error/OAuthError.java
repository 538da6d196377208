package info.quavilor.common.error;

import info.quavilor.rest.error.BadRequest;

/**
 * An error reported by an OAuth provider, with the provider's optional error page.
 */
public class OAuthError extends BadRequest {

    private final String errorUri;

    public OAuthError(String description, String errorUri) {
        super(description);
        this.errorUri = errorUri;
    }

    /**
     * The provider's error_uri; empty when the provider gave none.
     */
    public String getErrorUri() {
        return errorUri == null ? "" : errorUri;
    }
}
