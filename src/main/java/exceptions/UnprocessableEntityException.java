package exceptions;

/**
 * Checked exception for a server reply that ApiClient maps to this error; the message is the
 * server's.
 */
public class UnprocessableEntityException extends Exception {

    public UnprocessableEntityException(String message) {
        super(message);
    }
}
