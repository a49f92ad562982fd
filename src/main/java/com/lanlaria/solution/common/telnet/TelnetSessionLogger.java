package com.lanlaria.solution.common.telnet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * TelnetListener that writes IO data to a file
 */
public class TelnetSessionLogger implements TelnetListener{

    /**
     * This constant is not applied by the FileWriter below, which uses the platform default
     * charset.
     */
    public final static String ENCODING = "UTF-8";
    
    private String fileName;

    /** writer for the session log file */
    private PrintWriter writer;
    
    private boolean inInput = false;
    private boolean inOutput = false;
    
    
    /**
     * An existing file is never overwritten; a numbered suffix goes before the extension, e.g.
     * "s.log" then "s-001.log", "s-002.log".
     */
    public TelnetSessionLogger(String sessionLogFile) throws IOException{
        fileName = sessionLogFile;
        File file = new File(sessionLogFile);
        int suffix = 0;
        int dotIndex = sessionLogFile.lastIndexOf('.');
        if(dotIndex < 0)
            dotIndex = sessionLogFile.length();
        while(file.exists()){
            suffix++;
            String num = String.valueOf(suffix);
            // The number is padded to three digits; from 1000 on, substring of a negative start
            // throws.
            num = "000".substring(num.length()) + num;
            fileName = sessionLogFile.substring(0,dotIndex) + "-" + num + sessionLogFile.substring(dotIndex);
            file = new File(fileName);
        }
        File parent = file.getParentFile();
        if(parent != null)
            parent.mkdirs();
        Writer fw = new FileWriter(file);
        writer = new PrintWriter(fw);
    }

    /**
     * Get the name of the file IO is being sent to.
     *
     * @return the file name
     */
    public String getFileName(){
        return fileName;
    }

    /**
     * Store input IO data.
     * @param input the input IO data
     */
    public void input(String input) throws IOException{
        // Switching direction closes the other block first, so a header is written only when the
        // direction changes.
        resetOutput();
        if(!inInput){
            writer.println("=============================");
            writer.println("Send to device:");
            writer.println("=============================");
            inInput = true;
        }
        writer.write(input);
    }

    /**
     * Store output IO data.
     *
     * @param output the output IO data
     */
    public void output(String output) throws IOException{
        resetInput();
        if(!inOutput){
            writer.println("=============================");
            writer.println("Receive from device:");
            writer.println("=============================");
            inOutput = true;
        }
        writer.write(output);
    }

    /**
     * (not used).
     *
     * @param response the prompts and other feedback from the device
     */
    public void response(String response){
    }

    /**
     * End the current output block, if one is open.
     */
    private void resetOutput(){
        if(inOutput){
            writer.println();
            inOutput = false;
        }
    }

    private void resetInput(){
        if(inInput){
            writer.println();
            inInput = false;
        }
    }
    
    /**
     * Close the IO file.
     */
    public void close() throws IOException{
        // Any open block is ended before the trailer so the end marker starts on its own line.
        resetOutput();
        resetInput();
        writer.println("=============================");
        writer.println("END OF CONNECTION");
        writer.println("=============================");
        writer.close();
    }
}
