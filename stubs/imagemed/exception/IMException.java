// Stand-in for the archive server that hosts the tasks: its checked exception.
package imagemed.exception;

public class IMException extends Exception {

    public IMException(String message) {
        super(message);
    }
}
