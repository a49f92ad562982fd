package com.lanlaria.solution.common.plsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Mains;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PlsqlExample and PlsqlCall need Oracle to describe and call; a credential without its slash is
 * refused before any connection.
 */
public class PlsqlExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void credentialWithoutSlashIsRefused() throws Exception {
        // "IMS_API" has no slash, so both mains stop before connecting. No Oracle needs to run for
        // this test.
        Mains example = Mains.run(tmp.getRoot(), PlsqlExample.class,
                                  "jdbc:oracle:thin:@localhost:1521:XE", "IMS_API", "ims_api.ims_objects_api.find_object");
        Mains call = Mains.run(tmp.getRoot(), PlsqlCall.class, "jdbc:oracle:thin:@localhost:1521:XE", "IMS_API");

        assertEquals(1, example.exitCode);
        // PlsqlExample prints the message and then its usage. PlsqlCall shows the exception text,
        // so it is only checked with contains.
        assertTrue(example.out, example.out.startsWith("Expecting a / in USER/PASSWORD\n\nUsage: java " + PlsqlExample.class.getName()));
        assertEquals(1, call.exitCode);
        assertTrue(call.out, call.out.contains("IllegalArgumentException: Expecting a / in USER/PASSWORD"));
    }
}
