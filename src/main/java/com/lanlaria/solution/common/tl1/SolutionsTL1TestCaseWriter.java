package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1CommandSpec;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.testing.TestCaseConversationGenerator;
import com.lanlaria.solution.common.testing.TestCaseGenerator;

import java.io.IOException;

/**
 * Writes the TL1 conversation with a device into the test case capture, as
 * "tl1-capture-N/000-response.txt" (the initial response, empty) and a
 * "NNN-request.txt" and "NNN-response.txt" for each command, which replay
 * serves to the device through a reply maker.
 */
public class SolutionsTL1TestCaseWriter implements SolutionsTL1Listener
{
    /**
     * The reply maker name of the capture.
     */
    public static final String TL1_CAPTURE = "tl1-capture";

    private TestCaseConversationGenerator conversationGenerator;
    private SolutionsTL1Device device;
    private Debug db;

    /**
     * Constructs the writer.
     *
     * @param testCaseGenerator The capture to write to.
     * @param parentDebug Parent debug (may be null).
     */
    public SolutionsTL1TestCaseWriter(TestCaseGenerator testCaseGenerator, Debug parentDebug)
    {
        // The writer cannot work without a capture, so this fails at construction.
        if (testCaseGenerator == null) {
            throw new IllegalArgumentException("Missing TestCaseGenerator");
        }
        this.db = DebugFactory.getDebug(parentDebug, getClass());
        this.conversationGenerator = new TestCaseConversationGenerator(testCaseGenerator, TL1_CAPTURE);
    }

    /**
     * Writes the initial response; the device sends nothing before the first command.
     */
    @Override
    public void open(SolutionsTL1Device device)
        throws IOException
    {
        this.device = device;
        // The capture opens with a response, here empty, so each later request is paired with the
        // response that follows it.
        conversationGenerator.response("");
    }

    /**
     * Writes the command as it was sent and the text received in response.
     */
    @Override
    public void command(TL1CommandSpec command)
        throws IOException
    {
        // The request is recorded as the connection formats it, which is the text the device
        // received. This relies on open having already set the device.
        String request = device.getTL1Connection().formatCommand(command);
        db.out("Capturing TL1 request: " + request, 5);
        conversationGenerator.request(request);
        // A command with no response text still gets its response, empty, which keeps requests and
        // responses in pairs.
        conversationGenerator.response(command.getResponseText() != null ? command.getResponseText() : "");
    }

    /**
     * Nothing to do: each command is written as it goes.
     */
    @Override
    public void close()
        throws IOException
    {
    }
}
