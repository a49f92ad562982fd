/*
 * Holds a test-result list and a writer that are handed from one environment to the next; the copy
 * constructor reuses the same list and writer objects, so results added through any copy land in
 * one shared list.
 */
package com.lanlaria.solution.common.telnet;

import java.io.Writer;
import java.util.List;

/**
 * Contains state to be passed down through nested CliProcessors.
 */
public class CliProcessorEnvironment {
   private List<TestResult> testResults = null;
   private Writer percentCaptureWriter = null;

   public CliProcessorEnvironment(List<TestResult> testResults, Writer percentCaptureWriter) {
      this.testResults = testResults;
      this.percentCaptureWriter = percentCaptureWriter;
   }

   /**
    * A null base leaves both fields null, so results are discarded and the writer is null.
    */
   public CliProcessorEnvironment(CliProcessorEnvironment base) {
      super();
      if (base != null){
         this.testResults = base.testResults;
         this.percentCaptureWriter = base.percentCaptureWriter;
      }
   }

   public void addTestResult(TestResult testResult) {
      // With no list, results are silently dropped.
      if (testResults != null)
         testResults.add(testResult);
   }


   public Writer getPercentCaptureWriter () {
      return percentCaptureWriter;
   }

   /**
    * Affects only this instance; copies made earlier keep their own writer reference.
    */
   public void setPercentCaptureWriter (Writer percentCaptureWriter) {
      this.percentCaptureWriter = percentCaptureWriter;
   }
}
