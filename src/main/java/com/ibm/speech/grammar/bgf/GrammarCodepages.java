/*
 * Maps locale strings to a codepage number, a charset name and an engine locale, read once from a
 * properties file. The three static getters all route through getMe, which lazily builds one
 * instance whose constructor fills the static cpTable, so the file is read only on the first
 * lookup. CodepageEntry splits each property value into up to three fields. A null locale is
 * looked up under the key "NULL". An unknown locale gives -1 for the codepage and null for the
 * other two values, which Grammar.write turns into codepage 1 and a fallback encoding.
 */
package com.ibm.speech.grammar.bgf;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;


public class GrammarCodepages
{

  private static final String THIS$CLASS = "bgf.GrammarCodepages.class";

  static final ITracer tracer = Grammar.tracer;
  static final ILogger logger = Grammar.logger;

  //static constant
  public static final String defaultLocaleEncoding = "UTF-8";
  public static final String defaultEngineLocale = "En_US";

  public static int getCodepage(String locale)
  {
    return getMe().codepage(locale);
  }
  public static String getEncoding(String locale)
  {
    return getMe().encoding(locale);
  }
  public static String getEngineLocale(String locale)
  {
    return getMe().engineLocale(locale);
  }

  // Object fields

  private static GrammarCodepages singleton = null;
  /**
   * Synchronized so that concurrent first calls create only one instance and read the file once.
   */
  private static synchronized GrammarCodepages getMe()
  {
    if(null == singleton)
    {
      singleton = new GrammarCodepages();
    }
    return singleton;
  }

  // Object methods
  private GrammarCodepages()
  {
    //create the table
    cpTable = new Hashtable();

    //assign cpTable from a properties file
    String sFile = null;

      // If the file is missing or load fails, the error is only traced or logged and cpTable stays
      // empty, so every lookup falls back to the defaults.
      try
      {
        //load the codepage.properites
        String wvsClassPath = System.getProperty("WVS_ROOT", "/opt/WebSphere/VoiceServer");
        // The path is the WVS_ROOT system property (or its built-in default) plus
        // "/config/.codepage.properties"; note the leading dot in the file name.
        sFile = wvsClassPath + "/config/" + ".codepage.properties";
        FileInputStream fis = new FileInputStream(new File(sFile));
        Properties codepagesProperties = new Properties();
        // The stream is closed whether or not load succeeds; a load IOException still reaches the
        // outer catch.
        try { codepagesProperties.load(fis); } finally { fis.close(); }
        Enumeration en = codepagesProperties.keys();
        while(en.hasMoreElements())
        {
          String sLocale = (String)en.nextElement();
          String sEntry = codepagesProperties.getProperty(sLocale);
          // The key is the locale string exactly as written in the file, and it must equal
          // Locale.toString() to match; e.g. value "1252;Cp1252;En_US" gives codePage 1252,
          // encoding "Cp1252", engineLocale "En_US".
          CodepageEntry cpEntry = new CodepageEntry(sEntry);
          cpTable.put(sLocale, cpEntry);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        if(tracer.isLevel3())
        {
          tracer.trace(null, 16L, THIS$CLASS, "GrammarCodepages","Cannot load codepage properties resource - "+sFile+". Please check the file under directory $WVS_ROOT/config/");
        }
        logger.msg(null,2L,THIS$CLASS,"GrammarCodepages", "CWVGC4001W");
      }
      catch (IOException ioe)
      {
        if(tracer.isLevel3())
        {
          tracer.trace(null, 16L, THIS$CLASS, "GrammarCodepages","IO errors in loading codepage properties resource - "+sFile+". Please check the file under directory $WVS_ROOT/config/");
        }
      }
  }//end contructor

  static class CodepageEntry
  {
    int codePage;
    String encoding;
    String engineLocale;

    CodepageEntry(int codepage, String encoding, String engineLocale)
    {
      this.codePage = codepage;
      this.encoding = encoding;
      this.engineLocale = engineLocale;
    }

    CodepageEntry(String line)
    {
      codePage = 0x00000001;
      // Whitespace and ';' both delimit, and runs of delimiters yield no empty tokens, so a middle
      // field cannot be left blank to skip it.
      StringTokenizer st = new StringTokenizer(line," \t\n\r\f"+";");
      String tmpCP = st.nextToken();
      try
      {
        codePage = Integer.parseInt(tmpCP.trim());
      }
      catch(NumberFormatException nfe)
      {
        // A non-numeric first token gives -1, the same value codepage() returns for an unknown
        // locale.
        codePage = -1;
      }
      // Missing second or third fields leave encoding or engineLocale null, which callers treat
      // like an absent entry.
      if(st.hasMoreTokens())
      {
        encoding = st.nextToken().trim();
      }
      if(st.hasMoreTokens()) {
          engineLocale = st.nextToken().trim();
      }
    }
  }

  /**
   * Table of (String,CodepageEntry);
   */

  static Hashtable cpTable = null;

  /**
   * Name of the codepage properties resource.
   */

  static final String CODEPAGE_PROPERTIES =
  "com.ibm.speech.grammar.bgf.resources.codepage";

  private int codepage(String locale)
  {
    int cp = -1;
    CodepageEntry ce = getCodepageEntry(locale);
    if(null != ce)
    {
      cp = ce.codePage;
    }
    return cp;
  }

  private String encoding(String locale)
  {
    String encoding = null;
    CodepageEntry ce = getCodepageEntry(locale);
    if(null != ce)
    {
      encoding = ce.encoding;
    }
    return encoding;
  }

  private String engineLocale(String locale)
  {
    String eLocale = null;
    CodepageEntry ce = getCodepageEntry(locale);
    if(null != ce)
    {
      eLocale = ce.engineLocale;
    }
    return eLocale;
  }

  private CodepageEntry getCodepageEntry(String locale)
  {
    if(null == locale)
    {
      // Hashtable rejects null keys, so null is mapped to a literal key that the file may define.
      locale = "NULL";
    }
    return (CodepageEntry)cpTable.get(locale);
  }
}
