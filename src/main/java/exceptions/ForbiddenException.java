package exceptions;

/**
 * Checked exception for a server reply that ApiClient maps to this error; the message is the
 * server's.
 */
public class ForbiddenException extends Exception {

    public ForbiddenException(String message) {
        super(message);
    }
}
