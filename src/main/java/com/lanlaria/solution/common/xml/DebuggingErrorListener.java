package com.lanlaria.solution.common.xml;

import axiom.safe.objects.Parameter;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.safe.CallUtils;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error listener that sends error messages to a Debug handling object and
 * optionally to the log.  Also keeps track of the worst message level.
 *
 */
public class DebuggingErrorListener
	implements ErrorListener, ErrorHandler {

	/**
    * DEBUG_LEVEL_NO_ACTION, used to indicate not to log the response.
    */
   public final static int DEBUG_LEVEL_NO_ACTION = 99;

   /**
    * Constant used to indicate that no messages have been received
    */
   private static final int NONE = 0;

   /**
    * Constant used to indicate that a warning message has been received
    */
   private static final int WARNING = 1;

   /**
    * Constant used to indicate that an error has occurred
    */
   private static final int ERROR = 2;

   /**
    * Constant used to indicate that a fatal error has occurred
    */
   private static final int FATAL = 3;

   /**
    * Failure exception to be rethrown, if any
    */
   private Exception failure;

   /**
    * Worst message level that has been received
    */
   private int worstLevel = NONE;

   /**
    * Set to true to log messages in addition to debug
    */
   private boolean logging = false;

   /**
    * Debug level for warning messages
    */
   private int warningDebugLevel = 5;

   /**
    * Debug level for error messages
    */
   private int errorDebugLevel = -1;

   /**
    * Debug level for fatal error messages
    */
   private int fatalErrorDebugLevel = -1;

	/**
    * Warning reported before transformer exception (to get reason for stylesheet termination)
    */
   private TransformerException _lastWarning = null;

   /**
    * Debug handling object
    */
   private Debug db;

   /**
    * Creates an error listener
    *
    * @param debug debug handling object (required)
    */
   public DebuggingErrorListener(Debug debug) {
      if (debug == null) {
         throw new NullPointerException("Missing debug");
      }
      this.db = debug;
   }

   /**
    * Sets the logging flag to true to log messages in addition to the debug
    * handling object
    * @param logging logging flag (true to log messages)
    */
   public void setLogging(boolean logging) {
      this.logging = logging;
   }

   /**
    * Sets the warning debug level.  Defaults to 5.
    *
    * @param warningDebugLevel debug level to use (-1 for no debugging)
    */
   public void setWarningDebugLevel(int warningDebugLevel) {
      this.warningDebugLevel = warningDebugLevel;
   }

   /**
    * Sets the error debug level.  Defaults to -1 (don't log)
    *
    * @param errorDebugLevel debug level to use (-1 for no debugging)
    */
   public void setErrorDebugLevel(int errorDebugLevel) {
      this.errorDebugLevel = errorDebugLevel;
   }

   /**
    * Sets the fatal debug level.  Defaults to -1 (don't log)
    *
    * @param fatalErrorDebugLevel debug level to use (-1 for no debugging)
    */
   public void setFatalErrorDebugLevel(int fatalErrorDebugLevel) {
      this.fatalErrorDebugLevel = fatalErrorDebugLevel;
   }

   // --- ErrorListener implementation ---

   /**
    * Warning callback
    *
    * @param saxParseException warning exception
    *
    * @throws org.xml.sax.SAXException if warning debug level is negative
    */
   @Override
   public void warning(SAXParseException saxParseException)
      throws SAXException {
      saxMessage(saxParseException, WARNING, warningDebugLevel);
   }

   /**
    * Warning callback
    *
    * @param transformerException warning exception
    *
    * @throws javax.xml.transform.TransformerException if warning debug level is negative
    */
   @Override
   public void warning(TransformerException transformerException)
      throws TransformerException {
		// The last transformer warning is kept because an xsl:message terminate reports its text
		// as a warning. The fatal error that follows carries only a generic message.
		_lastWarning = transformerException;
      transformerMessage(transformerException, WARNING, warningDebugLevel);
   }

   /**
    * Error callback
    *
    * @param saxParseException error exception
    *
    * @throws org.xml.sax.SAXException if error debug level is negative
    */
   @Override
   public void error(SAXParseException saxParseException)
      throws SAXException {
      saxMessage(saxParseException, ERROR, errorDebugLevel);
   }

   /**
    * Error callback
    *
    * @param transformerException error exception
    *
    * @throws javax.xml.transform.TransformerException if error debug level is negative
    */
   @Override
   public void error(TransformerException transformerException)
      throws TransformerException {
		// A real error comes between the warning and any termination, so the stored warning is
		// dropped and is not mistaken for the termination reason.
		_lastWarning = null;
      transformerMessage(transformerException, ERROR, errorDebugLevel);
   }

   /**
    * Fatal error callback
    *
    * @param saxParseException fatal error exception
    *
    * @throws org.xml.sax.SAXException if fatal error debug level is negative
    */
   @Override
   public void fatalError(SAXParseException saxParseException)
      throws SAXException {
      saxMessage(saxParseException, FATAL, fatalErrorDebugLevel);
   }

   /**
    * Fatal error callback
    *
    * @param transformerException fatal error exception
    *
    * @throws javax.xml.transform.TransformerException if fatal error debug
    *         level is negative
    */
   @Override
   public void fatalError(TransformerException transformerException)
      throws TransformerException {

		// Use the previous warning as the reason for a stylesheet directed termination
		TransformerException transEx;
		// The warning is used only for a stylesheet-directed termination. If the warning has text,
		// it replaces the fatal exception. Otherwise the generic message is kept and the warning
		// is attached as the cause.
		if (_lastWarning != null && "Stylesheet directed termination".equalsIgnoreCase(transformerException.getMessage())) {
			if (_lastWarning.getMessage() != null && _lastWarning.getMessage().trim().length() > 0) {
				transEx = _lastWarning;
			} else {
				transEx = new TransformerException(transformerException.getMessage(), _lastWarning);
			}
		} else {
			transEx = transformerException;
		}
		// The warning is cleared after each fatal error so it cannot be reused for a later
		// termination.
		_lastWarning = null;

		transformerMessage(transEx, FATAL, fatalErrorDebugLevel);
   }

   // --- Common callback code ---

   /**
    * Logs message if logging is on or debug level is between 0 and
    * DEBUG_LEVEL_NO_ACTION and throws exception if debug level is negative.
    *
    * @param saxParseException problem exception
    *
    * @param level severity level
    * @param debugLevel debug level
    * @throws org.xml.sax.SAXException if debug level is negative
    */
   public void saxMessage(SAXParseException saxParseException,
      int level, int debugLevel) throws SAXException {

      StringBuffer message = null;
      // The message is built only when it will be logged or debugged. Debug levels from 0 to 98 go
      // to the debug handler, and DEBUG_LEVEL_NO_ACTION (99) or above suppresses debug output. The
      // message can therefore be null when it is handed on.
      if (logging || (debugLevel >= 0 && debugLevel < DEBUG_LEVEL_NO_ACTION)) {
         message = new StringBuffer();
         if (saxParseException.getSystemId() != null) {
            message.append(saxParseException.getSystemId());
            message.append(" line ");
         } else {
            message.append("Line ");
         }
         message.append(saxParseException.getLineNumber());
         message.append(',');
         message.append(saxParseException.getColumnNumber());
         message.append(": ");
         message.append(saxParseException.getMessage());
      }

      message(message != null ? message.toString() : null, saxParseException,
         level, debugLevel);

      // Only throw the exception if debug level < 0
      if (debugLevel < 0) {
         throw saxParseException;
      }
   }

   /**
    * Logs message if logging is on or debug level is between 0 and
    * DEBUG_LEVEL_NO_ACTION and throws transformer exception if debug level is
    * negative.
    *
    * @param transformerException problem exception
    * @param level severity level
    * @param debugLevel debug level
    * @throws TransformerException if debug level is negative
    */
   private void transformerMessage(TransformerException transformerException,
      int level, int debugLevel) throws TransformerException {

      message(transformerException.getMessage(), transformerException, level,
         debugLevel);
      if (debugLevel < 0) {
         throw transformerException;
      }
   }

   /**
    * Logs message if logging is on or debug level is between 0 and
    * DEBUG_LEVEL_NO_ACTION
    *
    * @param message message to log
    * @param exception related exception
    * @param level severity level
    * @param debugLevel debug level
    */
   private void message(String message, final Exception exception, int level,
      int debugLevel) {

      // The worst level only rises, from NONE through WARNING and ERROR to FATAL. reset() is the
      // only way to lower it.
      if (worstLevel < level) {
         worstLevel = level;
      }

      if (logging) {
         Logger.log(message);
      }
      // This uses the same 0 to 98 window as saxMessage, so level 99 or above is never sent to the
      // debug handler.
      if (debugLevel >= 0 && debugLevel < DEBUG_LEVEL_NO_ACTION && db
         != null) {
         db.out(message, debugLevel);
      }
   }

   // --- Function failure ---

   /**
    * Rethrows the failure exception, if any.
    *
    * @throws Exception the stored failure
    */
   public void rethrowFailure() throws Exception {
      if (failure != null) {
         throw failure;
      }
   }

   /**
    * Resets the previous failure and worst level.  This allows the handler to
    * be reused.
    */
   public void reset() {
      failure = null;
      worstLevel = NONE;
   }

   // --- Utility methods ---

   /**
    * Creates an error handler that sends messages to the debug handler.
    * Warnings are debugged at level 5 and fatal errors are thrown.  Errors are
    * debugged at the XML_VALIDATION_DEBUG_LEVEL parameter level, or at level 3
    * if XML_VALIDATION_LOGGING is on and no level is given; otherwise errors
    * are thrown.
    *
    * @param debug debug handling object (required)
    * @param parameters parameters
    *
    * @return error handler
    */
   public static ErrorHandler createXmlValidationErrorHandler(Debug debug,
      Parameter[] parameters) {

      DebuggingErrorListener errorListener = new DebuggingErrorListener(debug);

      boolean logging = CallUtils.getYesNoParameter(parameters,
         "XML_VALIDATION_LOGGING", false);
      errorListener.setLogging(logging);

      int debugLevel = CallUtils.getIntParameter(parameters,
         "XML_VALIDATION_DEBUG_LEVEL", -1);
      // Turning on logging without a debug level makes errors non-fatal at level 3 instead of
      // thrown. An explicit level of 0 or more is kept as given.
      if (debugLevel < 0 && logging) {
         debugLevel = 3;
      }
      errorListener.setErrorDebugLevel(debugLevel);

      return errorListener;
   }
}
