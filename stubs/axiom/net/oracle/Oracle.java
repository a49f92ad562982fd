/*
 * Small replacement of the host's database access: a JDBC connection to the resource's target URL,
 * as the resource's USERNAME and PASSWORD parameters give it. No database is stood in for.
 */
package axiom.net.oracle;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Oracle {

    private Resource resource;

    public Oracle(Resource resource) {
        this.resource = resource;
    }

    public Connection getConnection() throws SQLException {
        String user = null;
        String password = null;
        for (Parameter p : resource.getParameters()) {
            if ("USERNAME".equals(p.getName()))
                user = (String) p.getData();
            else if ("PASSWORD".equals(p.getName()))
                password = (String) p.getData();
        }
        return DriverManager.getConnection(resource.getResourceName(), user, password);
    }
}
