/*
 * Publishes each split file by running a Publisher function with the parameters given at
 * construction, followed by four message parameters: content, type, id and call id.
 */
package com.lanlaria.solution.common.xsl;

import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunction;
import axiom.safe.objects.Parameter;

import com.lanlaria.solution.functions.Publisher;

/**
 * A listener for split-file elements that publishes each file
 */
public class SplitFilePublisher implements SplitListener {

    private int callID;
    private Parameter[] param;

    public SplitFilePublisher(int callID, Parameter[] param) {
        this.callID = callID;
        this.param = param;
    }

    public void splitFile(String fileName, String content) throws SafeException {
        UserFunction f = new Publisher();
        // The four extra slots go at the end after the copied parameters; for example, two given
        // parameters produce an array of six, with the extras at indexes 2 to 5.
        Parameter[] p = new Parameter[param.length + 4];

        // The parameters this publisher was created with
        System.arraycopy(param, 0, p, 0, param.length);

        // Our setup parameters
        p[p.length - 4] = new Parameter("MESSAGE_DATA", String.class.getName(), content);
        p[p.length - 3] = new Parameter("MESSAGE_TYPE", String.class.getName(), "IMSUpload");
        // The id is the file name, a dash and the current milliseconds, so the same name published
        // twice in one millisecond gets the same id.
        p[p.length - 2] = new Parameter("MESSAGE_ID", String.class.getName(), fileName + "-" + System.currentTimeMillis());
        p[p.length - 1] = new Parameter("CALL_ID", String.class.getName(), Integer.toString(callID));

        f.execute(p);
    }
}
