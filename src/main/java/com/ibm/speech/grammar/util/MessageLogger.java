package com.ibm.speech.grammar.util;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
* Message logger class - primarily for holding warning messages and such for a
* document (e.g. syntax errors).
*/
public class MessageLogger
{
	static final String DISP_PROD = "IBM WVS";
	static final String DISP_COMP = "GramComp";
	static final String DISP_PROD_COMP = DISP_PROD + " " + DISP_COMP;
    /**
     * Shared by the other classes in this package for tracing and logging.
     */
    public static final ITracer tracer = LogFactory.createTracer(DISP_PROD, DISP_PROD_COMP);
    public static final ILogger logger = LogFactory.createLogger(DISP_PROD, DISP_PROD_COMP, DISP_COMP);
	
	private final static String CLASS_NAME = "util.MessageLogger.class";

    /**
     * Class LogMessage is a simple data holder for an error log message
     */
   public class LogMessage
   {
      LogMessage(int msgLevel, String msg, int lineNo, int charNo)
      {
         this.msgLevel = msgLevel;
         this.msg = msg;
         this.lineNo = lineNo;
         this.charNo = charNo;
      }

      public int msgLevel;
      public String msg;
      public int lineNo;
      public int charNo;
      
      /**
      * Write message to a writer with markup.
      */
      public void writeTo(PrintWriter writer)
      {
         // As an inner class, LogMessage uses the enclosing logger's MessageTypeString.
         writer.print(MessageTypeString(msgLevel));
         writer.print(": ");
         // Position is written only for a positive line number, e.g. "error: 3, 7: msg".
         if (lineNo > 0)
         {
            writer.print(lineNo);
            writer.print(", ");
            writer.print(charNo);
            writer.print(": ");
         }
         writer.print(msg);
      }
      
      /**
      * toString 'override'
      */
      public String toString()
      {
         StringWriter writer = new StringWriter();
         writeTo(new PrintWriter(writer));
         return writer.toString();
      }
   }

   private Vector _messages = new Vector();
   final static public int ML_WARNING = 300;
   final static public int ML_ERROR = 600;
   final static public int ML_FATALERROR = 1000;

   /**
   * Return the text equivalent of a particular message type
   *
   * @param type one of ML_WARNING, ML_ERROR, ML_FATALERROR
   *
   * @return a string representation
   */
   String MessageTypeString(int type)
   {
      // Levels map by upper bound: up to 300 is warning, up to 600 error, up to 1000 fatal error,
      // and anything higher is "mixed". For example, 450 gives "error".
      String strType = null;
      if(type <= ML_WARNING){
		  strType = "warning";
	  }
      else if (type <= ML_ERROR){
		  strType="error";
	  }
      else if (type <= ML_FATALERROR){
		  strType="fatal error";
	  }
      else {
         strType = "mixed";
      }
      return(strType);

   }

   /**
   * allow caller to determine if the log was empty
   *
   * @return true if empty, false if not
   */
   public boolean isEmpty()
   {
      return _messages.size() == 0;
   }

   /**
   * clear the contents of log
   */
   public void clear()
   {
      // Replaces the vector, so enumerations already handed out keep walking the old messages.
      _messages = new Vector();
   }

   /**
    * Filters messages to an inclusive level range and swaps reversed bounds. It looks one matching
    * message ahead, so hasMoreElements is exact.
    */
   static class MessageEnumerator implements Enumeration
   {
		private Enumeration source;
		private int lvlFrom;
		private int lvlTo;
		private LogMessage next;

		MessageEnumerator(Enumeration enumObj, int lvlFrom, int lvlTo)
		{
			source = enumObj;
			if (lvlFrom > lvlTo)
			{
				 this.lvlFrom = lvlTo;
				 this.lvlTo = lvlFrom;
			}
			else
			{
				this.lvlFrom = lvlFrom;
				this.lvlTo = lvlTo;
			}
			walkNext();
		}

		public boolean hasMoreElements()
		{
			return next != null;
		}

		public Object nextElement() throws NoSuchElementException
		{
			if (next == null)
			{
				throw new NoSuchElementException();
			}
			LogMessage ret = next;
			walkNext();
			return ret;
		}

		private void walkNext()
		{
			next = null;
			while (source.hasMoreElements())
			{
				LogMessage msg = (LogMessage)source.nextElement();
				if (msg.msgLevel < lvlFrom || msg.msgLevel > lvlTo)
					continue;
				next = msg;
				break;
			}
		}
   }


   /**
   * Return Enumeration of the log messages within the given level range
   *
   * @return instance of Enumeration.
   */
   public Enumeration messages(int levelFrom, int levelTo)
   {
      return new MessageEnumerator(_messages.elements(), levelFrom, levelTo);
   }

   /**
   * Return a string containing all log
   * messages.
   */
   public String toString()
   {
      // Messages above ML_FATALERROR are left out of this text.
      return toString(0, ML_FATALERROR);
   }

   /**
   * Return a string containing the log
   * messages within the given level range.
   */
   public String toString(int levelFrom, int levelTo)
   {
      StringWriter writer = new StringWriter();
      writeTo(new PrintWriter(writer), levelFrom, levelTo);
      return writer.toString();
   }

   /** write the contents of the log to the passed in writer */
   public void writeTo(PrintWriter writer, int levelFrom, int levelTo)
   {
      // Reversed bounds are swapped with XOR, so 600 and 300 become 300 and 600; the range is
      // inclusive.
      if (levelFrom > levelTo)
      {
		  // swap contents of levelFrom, levelTo
          int temp = levelFrom ^ levelTo;
          levelTo ^= temp;
          levelFrom = temp ^ levelTo;
      }
      Enumeration nEnum = _messages.elements();
      while (nEnum.hasMoreElements())
      {
         LogMessage msg = (LogMessage)nEnum.nextElement();
         if (msg.msgLevel < levelFrom || msg.msgLevel > levelTo)
            continue;
         msg.writeTo(writer);
         writer.println();
      }
   }

   /** log a message with some context info (e.g. a line number) */
   public void log(int msgLevel, String msg, int lineNo, int charNo)
   {
      _messages.addElement(new LogMessage(msgLevel, msg, lineNo, charNo));
   }

   /** log a warning with some context info (e.g. a line number) */
   public void logWarning(String msg, int lineNo, int charNo)
   {
      log(ML_WARNING, msg, lineNo, charNo);
   }

   /** log an error with some context info (e.g. a line number) */
   public void logError(String msg, int lineNo, int charNo)
   {
      log(ML_ERROR, msg, lineNo, charNo);
   }

   /** log a fatal error with some context info (e.g. a line number) */
   public void logFatalError(String msg, int lineNo, int charNo)
   {
      log(ML_FATALERROR, msg, lineNo, charNo);
   }
}
