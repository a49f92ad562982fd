package com.lanlaria.solution.common.telnet;

import java.io.IOException;

/**
 * Interface for objects wishing to be notified of IO going to and from TelnetSession objects.
 */
public interface TelnetListener{

    /**
     * Capture input IO data.
     *
     * @param input the input IO data
     */
    public void input(String input) throws IOException;

    /**
     * Capture output IO data.
     *
     * @param output the output IO data
     */
    public void output(String output) throws IOException;

    /**
     * Capture prompts and other feedback from the device.
     *
     * @param response the prompts and other feedback from the device
     */
    public void response(String response) throws IOException;

    /**
     * Release resources.
     */
    public void close() throws IOException;
}
