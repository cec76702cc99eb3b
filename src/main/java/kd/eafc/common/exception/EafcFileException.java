package kd.eafc.common.exception;

/**
 * A file could not be generated, read or uploaded. Its message is shown to the user as is.
 */
public class EafcFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public EafcFileException(String message) {
        super(message);
    }

    public EafcFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
