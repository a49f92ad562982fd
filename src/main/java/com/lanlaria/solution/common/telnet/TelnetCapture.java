package com.lanlaria.solution.common.telnet;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * TelnetListener that writes IO data to a supplied Writer
 */
public class TelnetCapture implements TelnetListener{

    /** if this flag is set input should be captured */
    private boolean captureInput = false;
    /** if this flag is set output should be captured */
    private boolean captureOutput = false;
    /** if this flag is set prompts etc should be captured */
    private boolean captureResponse = false;
    /** writer to put captured IO data on */
    private Writer captureWriter;    

    /**
     * Set the Writer to put IO data on.
     *
     * @param writer the Writer to put IO data on
     */
    public void setCaptureWriter(Writer writer){
        captureWriter = writer;
    }

    /**
     * Return the Writer to put IO data on.
     *
     * @return the Writer to put IO data on
     */
    public Writer getCaptureWriter(){
        return captureWriter;
    }

    /**
     * Set a flag that controls whether input should be sent to the Writer
     *
     * @param capture if true then input should be sent to the Writer
     */
    public void setCaptureInput(boolean capture){
        captureInput = capture;
        // Enabling capture with no writer set creates a StringWriter, so input never writes to a
        // null writer while the flag is on.
        if(captureInput && captureWriter == null)
            captureWriter = new StringWriter();
    }

    /**
     * Get a flag indicating whether input should be sent to the Writer
     *
     * @return the state of the capture input flag
     */
    public boolean getCaptureInput(){
        return captureInput;
    }

    /**
     * Set a flag that controls whether output should be sent to the Writer
     *
     * @param capture if true then output should be sent to the Writer
     */
    public void setCaptureOutput(boolean capture){
        captureOutput = capture;
        // As with input, a StringWriter is created on enable if none was set.
        if(captureOutput && captureWriter == null)
            captureWriter = new StringWriter();
    }

    /**
     * Get a flag indicating whether output should be sent to the Writer
     *
     * @return the state of the capture output flag
     */
    public boolean getCaptureOutput(){
        return captureOutput;
    }

    /**
     * Set a flag that controls whether device responses to commands should be sent to the Writer
     *
     * @param capture if true then device resonses should be sent to the Writer
     */
    public void setCaptureResponse(boolean capture){
        captureResponse = capture;
        // As with input, a StringWriter is created on enable if none was set.
        if(captureResponse && captureWriter == null)
            captureWriter = new StringWriter();
    }

    /**
     * Get a flag indicating whether device responses to commands should be sent to the Writer
     *
     * @return the state of the capture response flag
     */
    public boolean getCaptureResponse(){
        return captureResponse;
    }

    /**
     * Capture input IO data.
     *
     * @param input the input IO data
     */
    public void input(String input) throws IOException{
        // Data is dropped, not buffered, while the flag is off.
        if(captureInput)
            captureWriter.write(input);
    }

    /**
     * Capture output IO data.
     *
     * @param output the output IO data
     */
    public void output(String output) throws IOException{
        if(captureOutput)
            captureWriter.write(output);
    }

    /**
     * Capture prompts and other feedback from the device.
     *
     * @param response the prompts and other feedback from the device
     */
    public void response(String response) throws IOException{
        if(captureResponse)
            captureWriter.write(response);
    }

    /**
     * Flush the writer.
     */
    public void close() throws IOException{
        // Only flushes; the writer belongs to whoever supplied it and is not closed. With no
        // writer set and no flag ever enabled this throws NullPointerException.
        captureWriter.flush();
    }
}
