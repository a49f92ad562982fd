/*
 * Stand-in for the service-activation host's plug-in function interface (the host, "SAFE", can't
 * be had here). Called members only.
 */
package axiom.safe.functionTemplates;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;

public interface UserFunction {

    Object execute(Parameter[] parameters) throws SafeException;

    void stop();

    String getStatus();

    int progress();
}
