package json;

/**
 * Unchecked: raised when a reply body cannot be read as the requested type.
 */
public class RequestException extends RuntimeException {

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
