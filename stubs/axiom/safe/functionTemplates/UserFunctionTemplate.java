/*
 * Stand-in for the service-activation host's base of plug-in functions (the host, "SAFE", can't be
 * had here). Inside the host, the call hands the function its id and resources; run locally no call
 * is attached, so there are none and the id is 0. Called members only.
 */
package axiom.safe.functionTemplates;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

public abstract class UserFunctionTemplate implements UserFunction {

    protected Object returnData;

    public int getCallID() {
        return 0;
    }

    public Resource getResource(String name) throws ResourceException {
        throw new ResourceException(2L, "Resource not found: " + name, null, null);
    }

    public Resource getResource(int index) throws ResourceException {
        throw new ResourceException(2L, "Resource not found: " + index, null, null);
    }

    public Parameter getParameterByName(String name, Parameter[] parameters) {
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            if (parameters[i] != null && name.equals(parameters[i].getName()))
                return parameters[i];
        }
        return null;
    }
}
