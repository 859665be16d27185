package com.ibm.speech.grammar.util;

/**
 * This is a general exception that indicates an error during
 * parsing.  The parser itself may or may not throw this.
 */
public class ParseException extends Exception
{
    /**
     * Creates a ParseException, all data will default to
     * indicate unknown location within document
     */
   public ParseException()
   {
	  super();
      this.name = null;
      this.lineNumber = 0;
      this.charNumber = 0;
   }

    /**
     * Creates a ParseException
     * @param message message (documents cause of exception)
     */
   public ParseException(String message)
   {
	  super(message);
      this.name = null;
      this.lineNumber = 0;
      this.charNumber = 0;
   }

    /**
     * Creates a ParseException
     * @param name entity name where exception occurred (may be null)
     * @param lineNumber line number within document
     * @param charNumber character within line
     * @param message message (documents cause of exception)
     */
   public ParseException(String name, int lineNumber, int charNumber, String message)
   {
	  super(message);
      this.name = name;
      this.lineNumber = lineNumber;
      this.charNumber = charNumber;
   }

    /** printable version of error */
   public String toString()
   {
      // The location appears only when lineNumber is positive, with charNumber only when it too is
      // positive. Zero, the default in the shorter constructors, means unknown. Output looks like
      // "...ParseException: bad token name:'g' @ [3, 7]".
      String retVal = super.toString();
      if (name != null)
         retVal = retVal.concat(" name:'"+name+"'");
      if (lineNumber > 0)
      {
         retVal = retVal.concat(" @ [" + lineNumber);
         if (charNumber > 0)
             retVal = retVal.concat(", " + charNumber);
         retVal = retVal.concat("]");
      }
      return retVal;
   }

    /** name of entity where exception occurred */
   public String name;
    /** line number within document */
   public int lineNumber;
    /** character number within line */
   public int charNumber;

}
