package exceptions;

/**
 * Checked exception for a server reply that ApiClient maps to this error; the message is the
 * server's.
 */
public class UnexpectedResponseException extends Exception {

    public UnexpectedResponseException(String message) {
        super(message);
    }
}
