/*
 * Records one conversation of requests and responses as numbered text files through a
 * TestCaseGenerator. Each instance takes a capture number from the generator and writes under a
 * directory named from the reply maker name and that number; request starts a new numbered file
 * stem and response writes successive response files under it. After the first save failure,
 * request and response stop saving for this instance, while saveCaptureText still tries every
 * time.
 */
package com.lanlaria.solution.common.testing;

import axiom.safe.utils.Logger;

public class TestCaseConversationGenerator {
    
    private TestCaseGenerator testCaseGenerator;
    private int replyMakerNumber;
    private int requestNumber = 0;
    private int responseIndex = 1;
    private String directory;
    private String fileStem;
    private boolean compromised = false;
    
    
    public TestCaseConversationGenerator(TestCaseGenerator testCaseGenerator, String replyMakerName) {
        this.testCaseGenerator = testCaseGenerator;
        this.replyMakerNumber = testCaseGenerator.nextReplyCaptureNumber();
        // E.g. name "maker" with number 3 gives the directory "maker-3/".
        this.directory = replyMakerName + "-" + replyMakerNumber + "/";
        setFileStem();
    }
    
    
    public int getReplyMakerNumber() {
        return replyMakerNumber;
    }
    
    
    public void request(String request) {
        requestNumber++;
        // Resetting the index makes the first response to each request use the plain response.txt
        // name.
        responseIndex = 1;
        setFileStem();
        if (testCaseGenerator != null && !compromised) {
            try {
                testCaseGenerator.save(fileStem + "request.txt", request, false);
            } catch (Exception ex) {
                Logger.log(ex);
                compromised = true;
            }
        }
    }
    
    
    public void response(String response) {
        if (testCaseGenerator != null && !compromised) {
            try {
                String responseFileName;
                if (responseIndex == 1) {
                    responseFileName = fileStem + "response.txt";
                } else {
                    // E.g. the second response to request 1 is saved as "001-response-2.txt" under
                    // the directory.
                    responseFileName = fileStem + "response-" + responseIndex + ".txt";
                }
                testCaseGenerator.save(responseFileName, response, false);
                responseIndex++;
            } catch (Exception ex) {
                Logger.log(ex);
                compromised = true;
            }
        }
    }

    
    public void saveCaptureText(String fileName, String captureText) {
        if (getReplyMakerNumber() > 1) {
            String num = String.valueOf(getReplyMakerNumber());
            // Pads to three digits and inserts the number before the extension, e.g. "capture.txt"
            // for number 2 becomes "capture-002.txt"; instance number 1 keeps the plain name.
            num = "000".substring(num.length()) + num;
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex < 0) {
                throw new IllegalArgumentException("No file extension in capture text file name: " + fileName);
            }
            fileName = fileName.substring(0, dotIndex) + "-" + num + fileName.substring(dotIndex);
        }
        try {
            testCaseGenerator.save(fileName, captureText);
        } catch (Exception ex) {
            Logger.log(ex);
            Logger.log("Failed to save test case capture data: ");
            Logger.log(captureText);
        }
    }
    

    private void setFileStem() {
        String num = String.valueOf(requestNumber);
        // Pads to at least three digits: 7 gives "007", while 1234 is used unchanged; before any
        // request the stem uses "000".
        if (num.length() < 3) {
            num = "000".substring(num.length()) + num;
        } 
        fileStem = directory + num + "-";
    }

}
