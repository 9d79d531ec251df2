// Stand-in for jep.SubInterpreter of the jep library: jep's native library can't be had,
// so this interpreter is a python3 process of this machine with its own globals (see Jep).
package jep;

public class SubInterpreter extends Jep {

    public SubInterpreter(JepConfig config) throws JepException {
        super(config);
    }
}
