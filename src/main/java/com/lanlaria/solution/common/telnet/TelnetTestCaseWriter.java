/*
 * Turns a telnet session into Java source lines that build a CodedReplyMaker. Each output is
 * queued as a response, and each input first publishes the queued responses as one line: with no
 * earlier input it becomes the constructor call, otherwise an addRequest call that pairs the
 * earlier input with what followed it. With a TestCaseGenerator the lines collect in memory, and
 * close saves them as a capture text file while a conversation generator also gets every request
 * and response; with a PrintWriter they go straight to it.
 */
package com.lanlaria.solution.common.telnet;

import axiom.utils.Debug;

import com.lanlaria.solution.common.testing.TestCaseConversationGenerator;
import com.lanlaria.solution.common.testing.TestCaseGenerator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to generate a test case for the CodedReplyMaker from the telnet session.
 *
 */
public class TelnetTestCaseWriter implements TelnetListener {
   public static final String TELNET_CAPTURE = "telnet-capture";

   private TestCaseGenerator testCaseGenerator;
   private List<String> responses = new ArrayList<String>();
   private String lastInput;
   private StringWriter testCaseString = null;
   private PrintWriter writer;
   private TestCaseConversationGenerator conversationGenerator;
   
   /**
    * This constructor leaves the generator fields null, so input and output skip the conversation
    * generator and close only publishes the last batch.
    */
   public TelnetTestCaseWriter(PrintWriter writer, Debug parentDebug) {
      this.writer = writer;
   }
   
   public TelnetTestCaseWriter(TestCaseGenerator testCaseGenerator, Debug parentDebug) {
      if (testCaseGenerator == null) {
         throw new IllegalArgumentException("Missing TestCaseGenerator");
      }
      this.testCaseGenerator = testCaseGenerator;
      testCaseString = new StringWriter();
      writer = new PrintWriter(testCaseString);      
      conversationGenerator = new TestCaseConversationGenerator(
            testCaseGenerator, TELNET_CAPTURE);
   }
   
   public void input(String input) {
      if (conversationGenerator != null) {
         conversationGenerator.request(input);
      }
      // Publishing before lastInput is replaced makes the line pair the previous input with the
      // responses that came after it.
      publish();
      // Only one trailing line ending is removed, so "show run\r\n" is stored as "show run".
      if (input.endsWith("\r\n")) {
         input = input.substring(0, input.length() - 2);
      } else if (input.endsWith("\n")) {
         input = input.substring(0, input.length() - 1);
      }
      lastInput = input;
   }   
   public void output(String output) {
      if (conversationGenerator != null) {
         conversationGenerator.response(output);
      }
      responses.add(output);
   }
   public void response(String response) {
   }
   /**
    * Must be called to write the responses after the last input; the buffer is only flushed and
    * saved in generator mode.
    */
   public void close() {
      publish();
      if (testCaseGenerator != null && testCaseString != null) {
         writer.flush();
         conversationGenerator.saveCaptureText(
               TELNET_CAPTURE + ".txt", testCaseString.toString());
      }
   }
   
   private void publish() {
      String[] responseArray = new String[responses.size()];
      responses.toArray(responseArray);
      // Output that arrives before any input, such as a login prompt, becomes the replies passed
      // to the constructor.
      if (lastInput == null) {
         writer.println("CodedReplyMaker replyMaker = new CodedReplyMaker(" 
               + TestCaseGenerator.escapeAndQuote(responseArray) + ");");
      } else {
         writer.println("replyMaker.addRequest(" + TestCaseGenerator.escapeAndQuote(lastInput) + ", " 
               + TestCaseGenerator.escapeAndQuote(responseArray) + ");");
      }
      responses.clear();
   }
}
