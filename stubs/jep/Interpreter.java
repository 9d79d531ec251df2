// Stand-in for jep.Interpreter of the jep library: jep's native library can't be had,
// so the stand-in interpreters run scripts with this machine's python3 (see Jep).
package jep;

public interface Interpreter extends AutoCloseable {

    // Runs Python statements in this interpreter's globals; a Python error throws JepException.
    void exec(String str) throws JepException;

    // Evaluates a Python expression (usually a variable name) and converts the result to clazz.
    <T> T getValue(String str, Class<T> clazz) throws JepException;

    @Override
    void close() throws JepException;
}
