package exceptions;

/**
 * Checked exception for a server reply that ApiClient maps to this error; the message is the
 * server's.
 */
public class BadRequestException extends Exception {

    public BadRequestException(String message) {
        super(message);
    }
}
