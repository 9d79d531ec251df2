// Stand-in for jep.SharedInterpreter of the jep library: jep's native library can't be
// had, so this interpreter is a python3 process of this machine (see Jep); its output goes to this
// program's own stdout / stderr.
package jep;

/**
 * Unlike jep's shared interpreters, which share imported modules, each process here imports its
 * own.
 */
public class SharedInterpreter extends Jep {

    public SharedInterpreter() throws JepException {
        super(new JepConfig());
    }
}
