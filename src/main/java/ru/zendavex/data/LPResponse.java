/*
 * Carries the outcome of a server request: an error number from the constants below, an optional
 * error text, the raw response text and a parsed JSON body. Each constructor sets ok once as errno
 * == 0, and all fields are final, so a response cannot change after construction.
 */
package ru.zendavex.data;

import org.json.JSONObject;

public class LPResponse {

	public static final int OK = 0;
    public static final int AUTH_REQUIRED = 1;
    public static final int USER_NOTFOUND = 2;
    public static final int INCORRECT_PARAMS = 3;
    public static final int USER_EXISTS = 4;
    public static final int BAD_TEXT = 5;
    public static final int LIVE_REQUIRED = 6;
    public static final int MAPI_AUTH_BLOCKED = 7;
    public static final int ELITE_REQUIRED = 8;
    public static final int ALBUM_IS_FULL = 9;
    public static final int SERVER_ERROR = 10;
    public static final int BAD_DATA = 11;
    public static final int EPERM = 12;
    public static final int ALBUM_NOTFOUND = 13;
    public static final int BAD_PRODUCT = 14;
    public static final int REQUEST_TIMEOUT = 15;
    public static final int CAPTCHA_REQUIRED = 16;
    public static final int MAPI_LOW_BALANCE = 17;
    public static final int MAPI_PERMITION_DENIED = 18;
    public static final int MAPI_MODERATION_QUEUE = 19;
    public static final int MAPI_LEAKED_PASS = 20;
    public static final int MAPI_PASS_REQUIRED = 21;
    public static final int WARNING = 22;
    public static final int MAPI_REQUEST_IN_PROCESS = 23;
    public static final int MAPI_TOKEN_REQUIRED = 24;


	/**
	 * These values lie outside the range 0 to 24, so they cannot collide with the codes listed
	 * above.
	 */
	public static final int CUSTOM_ERR_ALBUM_IS_LOCKED = -10;
	public static final int UNKNOWN_ERROR = -1;
	public static final int CONNECTION_GONE = 100;
	public static final int WORKS_ON_SERVER = 1000;
    
    public final int errno;
    public final boolean ok;
    public final CharSequence strErr;
    public final String strServerResponse;
    public final JSONObject jsResponse;
    
    /**
     * Without a body, jsResponse is an empty JSONObject rather than null, so callers can read
     * optional keys from it directly.
     */
    public LPResponse(int errno, CharSequence strErr, String strServerResponse) {
        this.errno = errno;
        this.strErr = strErr;
        this.ok = errno == 0;
        this.strServerResponse = strServerResponse;
        this.jsResponse = new JSONObject();
    }
    
    /**
     * Stores jsResponse as passed. As in the other constructors, ok follows errno.
     */
    public LPResponse(int errno, CharSequence strErr, String strServerResponse, JSONObject jsResponse) {
        this.errno = errno;
        this.strErr = strErr;
        this.ok = errno == 0;
        this.strServerResponse = strServerResponse;
        this.jsResponse = jsResponse;
    }
    
    /**
     * Builds the success response: errno 0, ok true, no error text or raw response, and an empty
     * body.
     */
    public LPResponse() {
        this.errno = 0;
        this.strErr = null;
        this.ok = true;
        this.strServerResponse = null;
        this.jsResponse = new JSONObject();
    }
    
    /**
     * Combines only errno, ok and strErr, the same fields equals compares, so equal responses hash
     * alike. 1231 and 1237 are the values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + errno;
        result = prime * result + (ok ? 1231 : 1237);
        result = prime * result + ((strErr == null) ? 0 : strErr.hashCode());
        return result;
    }

    /**
     * Two responses are equal when their class, errno, ok and strErr match. strServerResponse and
     * jsResponse are ignored, so responses with different bodies can compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because exact classes are compared, an instance of a subclass never equals a plain
        // LPResponse.
        if (getClass() != obj.getClass())
            return false;
        LPResponse other = (LPResponse) obj;
        if (errno != other.errno)
            return false;
        if (ok != other.ok)
            return false;
        if (strErr == null) {
            if (other.strErr != null)
                return false;
        } else if (!strErr.equals(other.strErr))
            return false;
        return true;
    }
}
