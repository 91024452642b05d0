package exceptions;

/**
 * Checked exception for a server reply that ApiClient maps to this error; the message is the
 * server's.
 */
public class UnauthorizedException extends Exception {

    public UnauthorizedException(String message) {
        super(message);
    }
}
