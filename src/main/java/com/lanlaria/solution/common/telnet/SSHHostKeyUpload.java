/*
 * Stores a newly seen SSH host key for a device in the database. addKnownHostsListener attaches an
 * instance to a telnet resource as a parameter. hostAdded runs when a host-added event arrives: it
 * opens a connection with auto-commit off, stores the key text as a clob through ClobUtils, then
 * runs a PL/SQL block that ties that clob to a host key object for the device, and commits. Each
 * path through hostAdded ends with a rollback and close of the connection.
 */
package com.lanlaria.solution.common.telnet;

import axiom.net.oracle.Oracle;
import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunctionTemplate;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.net.telnet.KnownHostsEvent;
import com.lanlaria.net.telnet.KnownHostsListener;
import com.lanlaria.net.telnet.Telnet;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class SSHHostKeyUpload implements KnownHostsListener {

    /**
     * PL/SQL block with two binds: the first is the device object id and the second is the id of
     * the clob that holds the key text.
     */
    private static final String CREATE_SSH_HOST_KEY = 
    "DECLARE\n" +
    "  ln_host_key       NUMBER;\n" +
    "  ls_dummy          VARCHAR2(32);\n" +
    "BEGIN\n" +
    "  ims_api.ims_objects_api.create_object_if_not_found(?, 'SAFE SSH HOST KEY', 'SSH HOST KEY', NULL, ls_dummy, ln_host_key);\n" +
    "  -- Create as white listed and non geographic\n" +
    "  ims_api.ims_objects_api.update_ims_object(ln_host_key, NULL, NULL, NULL, 'Y', NULL, 'Y', SYSDATE);\n" +
    "  ims_api.ims_objects_api.set_attribute_value(ln_host_key, 'CLOB_(SAFE) SSH HOST KEY', ?);" +
    "END;";


    private UserFunctionTemplate callingFunction;
    private Parameter[]functionParam;
    private int deviceObjectID;

    /**
     * The device object id and the function context are kept so a later host-added event can find
     * both the database and the owning device.
     */
    public SSHHostKeyUpload(UserFunctionTemplate callingFunction, Parameter[]functionParam, int deviceObjectID) {
        this.callingFunction = callingFunction;
        this.functionParam = functionParam;
        this.deviceObjectID = deviceObjectID;
    }

    /* (non-Javadoc)
     * @see com.lanlaria.net.telnet.KnownHostsListener#hostAdded(com.lanlaria.net.telnet.KnownHostsEvent)
     */
    public void hostAdded(KnownHostsEvent event) throws SafeException {
        Connection connection = null;
        PreparedStatement ps = null;
        
        try {
            Resource databaseResource = null;
            // Any failure to look up the DATABASE resource is swallowed, and so is a null
            // callingFunction. The code then falls through to the JDBC_URL path.
            try {
                databaseResource = callingFunction.getResource("DATABASE");
            }catch(Exception ex){}
            
            if(databaseResource != null){
                // The following will attempt to use the SAFE configured database.
                Oracle o = new Oracle(databaseResource);
                connection = o.getConnection();
                connection.setAutoCommit(false);
            }else{
                Parameter jdbcParam = null;
                if(callingFunction != null){
                    jdbcParam = callingFunction.getParameterByName("JDBC_URL", functionParam);
                }
                // Without a DATABASE resource or a JDBC_URL parameter there is nowhere to write
                // the key. This raises error 669.
                if(jdbcParam == null)
                    throw new SafeException(669, "No DATABASE resource found to upload SSH HOST KEY clob", null);

                Class.forName("oracle.jdbc.driver.OracleDriver");
                connection = DriverManager.getConnection((String)jdbcParam.getData(), "ems", "<DB_PASSWORD>");
                connection.setAutoCommit(false);
            }
            
            // The clob is created on the same non-auto-commit connection as the PL/SQL call, so
            // both are committed together by the commit below.
            ClobUtils clobUtils = new ClobUtils(connection);
            String hostKey;
            try {
                hostKey = new String(event.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                hostKey = new String(event.getBytes());
            }
            long clobID = clobUtils.createAxiomClob(hostKey);
            
            ps = connection.prepareStatement(CREATE_SSH_HOST_KEY);
            ps.setLong(1, deviceObjectID);
            ps.setLong(2, clobID);
            
            ps.execute();
            connection.commit();
        }catch(SafeException ex){
            throw ex;
        }catch(Exception ex){
            throw new SafeException(668, "Unable to create SSH HOST KEY clob", ex);
        }finally{
            if(ps != null){
                try{
                    ps.close();
                }catch(Exception ex){
                    Logger.log(ex);
                }
            }
            if(connection != null){
                // Close failures are only logged, so they never hide the result or exception from
                // the try block.
                try{
                    // The rollback should not do anything but it is
                    // possible that the SSH clob creation method
                    // left it's transaction open.
                    connection.rollback();
                    connection.close();
                }catch(Exception ex){
                    Logger.log(ex);
                }
            }
        }
    }
    
    /**
     * Add a listener for hosts that the SSH stuff has not seen before.
     * 
     * @param callingFunction The calling UserFunction that has a DB connection.
     * @param functionParam The parameters to the UserFunction.
     * @param telnetResource The resource used for creating the Telnet connection
     */
    public static void addKnownHostsListener(UserFunctionTemplate callingFunction, Parameter[]functionParam, Resource telnetResource){
        String connectionMethod = (String)Telnet.getResourceParameter(telnetResource, "CONNECTION_METHOD", null);
        Integer deviceObjectID = (Integer)Telnet.getResourceParameter(telnetResource, "DEVICE_OBJECT_ID", null);
        // A listener is registered only when CONNECTION_METHOD equals "SSH" (ignoring case) and
        // DEVICE_OBJECT_ID is present. For example, a resource with method "ssh" and id 42 gets a
        // listener bound to object 42.
        if("SSH".equalsIgnoreCase(connectionMethod) && deviceObjectID != null){
            KnownHostsListener khListener = new SSHHostKeyUpload(callingFunction, functionParam, deviceObjectID);
            telnetResource.addParameter(new Parameter("SSH_KNOWN_HOSTS_LISTENER", KnownHostsListener.class.getName(), khListener));
        }
    }
}
