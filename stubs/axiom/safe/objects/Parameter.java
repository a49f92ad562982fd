/*
 * Stand-in for the service-activation host's call parameter (the host, "SAFE", can't be had here).
 * A named, typed value as the host hands it to a user function; called members only.
 */
package axiom.safe.objects;

public class Parameter {

    private String name;
    private String type;
    private Object data;

    public Parameter(String name, String type, Object data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String toString() {
        return name + "(" + type + ")=" + data;
    }
}
