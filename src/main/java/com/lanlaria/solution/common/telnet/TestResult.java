/*
 * Holds the name of a test, whether it passed and the output it produced, all fixed at
 * construction.
 */
package com.lanlaria.solution.common.telnet;

public class TestResult {
   private String test;
   private boolean passed;
   private String output;
   public TestResult(String test, boolean passed, String output) {
      this.test = test;
      this.passed = passed;
      this.output = output;
   }
   public String getTest() {
      return test;
   }
   public boolean isPassed() {
      return passed;
   }
   public String getOutput() {
      return output;
   }
}
