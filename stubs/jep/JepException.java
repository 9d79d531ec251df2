// Stand-in for jep.JepException of the jep library: jep's native library can't be had,
// so the stand-in runs scripts with this machine's python3; a Python error becomes this exception
// carrying Python's message.
package jep;

/**
 * This exception is unchecked here. In jep, JepException is a checked exception.
 */
public class JepException extends RuntimeException {

    public JepException(String message) {
        super(message);
    }

    public JepException(String message, Throwable cause) {
        super(message, cause);
    }
}
