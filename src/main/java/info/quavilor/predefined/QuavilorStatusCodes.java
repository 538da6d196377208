/*
 * Numeric HTTP status codes used by this package: one in the 2xx range, a block of custom 4xx
 * codes from 460 to 477, and the standard 429.
 */
package info.quavilor.predefined;

public class QuavilorStatusCodes {

    public static final int SW_REDIRECT = 231;

    public static final int BAD_CREDENTIALS = 460;
    public static final int BUCKET_NOT_FOUND = 461;
    public static final int INVALID_PERMISSION_MODIFICATION = 462;
    public static final int INVALID_TYPE_VALUE = 463;
    public static final int PERMISSION_DENIED = 466;
    public static final int QUERY_DISPOSED = 467;
    public static final int QUERY_NOT_SUPPORTED = 468;
    public static final int SCHEMA_NOT_COMPATIBLE = 469;
    public static final int SCHEMA_STILL_EXISTS = 470;
    public static final int SYNTAX_ERROR = 471;
    public static final int TRANSACTION_INACTIVE = 472;
    public static final int TYPE_ALREADY_EXISTS = 473;
    public static final int TYPE_STILL_REFERENCED = 474;
    public static final int SCRIPT_ABORTION = 475;
    public static final int UNSUPPORTED_DEVICE_TYPE = 476;
    public static final int UNIQUE_INDEX = 477;

    /**
     * 429 is the standard HTTP Too Many Requests status.
     */
    public static final int TOO_MANY_REQUESTS = 429;
}
