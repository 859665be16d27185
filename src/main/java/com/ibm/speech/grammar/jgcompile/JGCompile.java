/*
 * A command-line grammar compiler that turns each named grammar file into an output stream written
 * next to it. main has parseArgs record options in static fields; compileFiles then builds one
 * compiler service from those fields, compiles every grammar in turn and releases the service.
 * While loading, the compiler service calls back into this object, as a GrammarDocumentService, to
 * locate each referenced grammar document on disk. compileGrammar chooses the output format and
 * file name, and on compiler errors saveMessages writes the compiler's messages to a side file.
 * Because the option state is static, resetArgs restores the defaults once a run finishes.
 */
package com.ibm.speech.grammar.jgcompile;

import com.ibm.speech.grammar.CompilerService;
import com.ibm.speech.grammar.CompilerServiceCreationException;
import com.ibm.speech.grammar.CompilerServiceException;
import com.ibm.speech.grammar.CompilerServiceGrammarException;
import com.ibm.speech.grammar.CompilerServiceManager;
import com.ibm.speech.grammar.CompilerServiceNotSupportedException;
import com.ibm.speech.grammar.GrammarDocumentLocator;
import com.ibm.speech.grammar.GrammarDocumentService;
import com.ibm.speech.grammar.GrammarDocumentServiceException;
import com.ibm.speech.grammar.IBMCompilerService;
import com.ibm.speech.grammar.srgs.Grammar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class JGCompile
        implements GrammarDocumentService {

    /**
     * One shared formatter gives the wall-clock prefix used by trace and by Measure.trace.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Writes a timestamped progress line to standard output, and only when -v or -verbose was
     * given; otherwise the call does nothing.
     */
    static void trace(String message) {
        if (_fVerbose) {
            String time = formatter.format(new Date());
            System.out.println(time + ": V " + message);
        }
    }//static void trace(String message)

    // Prints the name and stack trace of the passed exception.
    // Only prints the stack trace if _fVerbose mode is set.
    // Otherwise just prints the exception's string form.
    static void stackTrace(Exception e) {
        if (_fVerbose) {
            String time = formatter.format(new Date());
            System.out.println(time + ": V " + e.getClass().getName() + "->");
            System.out.println(time + ": V " + e.toString());
            e.printStackTrace();
        } else {
            System.out.println(e.toString());
        }
    }//static void stackTrace(Exception e)

    /**
     * Timing helper used only when -measure is set: each checkpoint line reports the time since
     * the previous checkpoint and the time since start. start must run before trace or end,
     * because both read the two dates it sets.
     */
    static class Measure {

        /**
         * Time of start(); the second bracket of every checkpoint is measured from here.
         */
        Date _start;
        /**
         * Time of the last checkpoint; trace moves it forward, so the first bracket is a per-step
         * interval.
         */
        Date _recent;

        public void start() {
            _start = new Date();
            _recent = _start;
            trace("Started Measure");
        }

        /**
         * Splits a millisecond count by integer division and remainder into hours, minutes,
         * seconds and milliseconds, zero-padding each part. For example 3723004 ms gives 1 h, 2
         * min, 3 s and 4 ms, printed as "01:02:03:004". Hours are not wrapped, so 100 or more
         * hours print with three digits.
         */
        protected String format(long diffms) {
            StringBuffer result = new StringBuffer();
            long hh = diffms / (60 * 60 * 1000);
            long afterHours = diffms % (60 * 60 * 1000);
            long mm = afterHours / (60 * 1000);
            long afterMinutes = afterHours % (60 * 1000);
            long ss = afterMinutes / 1000;
            long mmm = afterMinutes % 1000;
            if (hh < 10) {
                result.append(0);
            }
            result.append(hh);
            result.append(":");
            if (mm < 10) {
                result.append(0);
            }
            result.append(mm);
            result.append(":");
            if (ss < 10) {
                result.append(0);
            }
            result.append(ss);
            result.append(":");
            // Milliseconds are padded to three digits: 4 becomes "004" and 45 becomes "045".
            if (mmm < 10) {
                result.append("00");
            } else if (mmm < 100) {
                result.append(0);
            }
            result.append(mmm);
            return result.toString();
        }//protected String format(long diffms)

        public void trace(String message) {
            Date cur = new Date();
            String time = formatter.format(cur);
            // The first bracket holds the time since the previous checkpoint and the second the
            // total since start, followed by the "M" marker and the message.
            System.out.println(time + ":[" + format((cur.getTime() - _recent.getTime())) + ']' + '[' + format((cur.getTime() - _start.getTime())) + "] M " + message);
            _recent = cur;
        }

        public void end() {
            trace("Finished Measure");
        }
    }//class Measure 
    static Measure measure = new Measure();

    /**
     * Locates a grammar document that the compiler service asks for and opens it as a file. The
     * path is resolved once in the constructor; the stream is opened on demand and closed through
     * releaseDocument.
     */
    class FileGrammarDocumentLocator
            implements GrammarDocumentLocator {

        File file;
        InputStream is;

        /**
         * Resolves the requested name to a file. With no base, the name is taken relative to -dir
         * if given, else to the working directory. With a base, an existing file named by str is
         * used as is; otherwise str is joined to the base's directory, or to its parent when the
         * base names a file.
         */
        public FileGrammarDocumentLocator(String base, String str, String mediaType, String properties) {
            trace("FileGrammarDocumentLocator.FileGrammarDocumentLocator('" + base + "', '" + str + "', '" + mediaType + "', '" + properties + "')");
            String newstr = str;
            // Only the builtin prefix is removed here; the compiler service has already stripped
            // any query after the name.
            if (newstr.startsWith("builtin:")) {
                newstr = newstr.substring(8); //"builtin:" length is 8
                trace("requested a builtin grammar :'" + newstr + "'");
            }
            // A null base means a top-level request, as compileGrammar makes with a null base.
            if (base == null) {
                if (_dir != null) {
                    newstr = _dir + File.separator + newstr;
                }
            } else {
                File fstr = new File(str);
                if (fstr != null && fstr.isFile()) {
                    // str could be an absolute path to a grammar file
                    newstr = str;
                } else {
                    fstr = new File(base);
                    if (fstr != null && !fstr.isDirectory()) {
                        // base specifies a file, not a directory name
                        fstr = fstr.getParentFile();
                    }
                    // If the base's directory can't be found, the name falls back to -dir, as in
                    // the no-base case.
                    if (fstr != null && fstr.isDirectory()) {
                        String fb = fstr.getAbsolutePath();
                        // Adds a separator only when missing, so "grammars" and "grammars/" both
                        // give "grammars/" plus the name.
                        if (!fb.endsWith("\\") && !fb.endsWith("/")) {
                            fb += File.separator;
                        }
                        newstr = fb + str;
                    } else if (_dir != null) {
                        newstr = _dir + File.separator + newstr;
                    }
                }
            }
            this.file = new File(newstr);
            // if grammar presented with no file - check for .jsgf
            if (this.file != null && !this.file.exists()) {
                // Only for the JSGF media type is a missing file retried with ".jsgf" appended,
                // e.g. "menu" becomes "menu.jsgf". For other types a missing file is kept, and the
                // open in getInputStream then fails.
                if (mediaType != null && 0 == mediaType.compareTo("application/x-jsgf")) {
                    //trying .jsgf
                    String jsgfName = newstr.concat(".jsgf");
                    this.file = new File(jsgfName);
                }
            }
            this.is = null;
        }//public FileGrammarDocumentLocator(base, str, mediaType, properties)

        /**
         * Opens a new stream on each call and keeps it for closeInputStream. It returns null when
         * the file can't be opened, leaving the compiler service to handle the absent document.
         */
        public InputStream getInputStream() {
            try {
                trace("getting document '" + this.file + "'");
                this.is = new FileInputStream(this.file);
            } catch (FileNotFoundException e)// a missing document is not reported here
            {
            }
            return this.is;
        }//public InputStream getInputStream()

        public String getAbsoluteURI() {
            return file.getAbsolutePath();
        }

        /**
         * Clears the field after closing, so a second release of the same locator doesn't close
         * the stream again.
         */
        public void closeInputStream() {
            try {
                if (this.is != null) {
                    this.is.close();
                    this.is = null;
                }
            } catch (IOException e) {
                stackTrace(e);
            }
        }//public void closeInputStream()

        public String toString() {
            return "<" + file + ">";
        }//public String toString()

    }//class FileGrammarDocumentLocator

    /**
     * Called back by the compiler service while it loads a grammar or a grammar it references;
     * each request gets its own locator.
     */
    public GrammarDocumentLocator getDocument(String base, String str, String mediaType, String properties)
            throws GrammarDocumentServiceException {
        return new FileGrammarDocumentLocator(base, str, mediaType, properties);
    }

    /**
     * The cast assumes the locator was made by getDocument above.
     */
    public void releaseDocument(GrammarDocumentLocator fgdl) {
        trace("GrammarDocumentService.releaseDocument('" + fgdl + "')");
        ((FileGrammarDocumentLocator) fgdl).closeInputStream();
    }

    /**
     * Metadata from the compiler service is only traced; nothing is stored.
     */
    public void setMetaData(GrammarDocumentLocator fgdl, String key, String value, String contentType) {
        trace("GrammarDocumentService.setMetaData('" + fgdl + "', '" + key + "', '" + value + "', '" + contentType + "')");
    }

    /**
     * Runs the whole compile in a fixed order: manager, then service, then each grammar, then
     * release. If the manager or the service can't be created, it returns at once and nothing is
     * compiled or released. Each grammar's errors are handled inside compileGrammar, so one
     * failing file doesn't stop the ones after it.
     */
    public void compileFiles(String[] grammarFiles) {
        if (_measure) {
            measure.start();
        }
        CompilerServiceManager compilerServiceManager = this.createCompilerServiceManager();
        if (compilerServiceManager == null) {
            return;
        }
        if (_measure) {
            measure.trace("Created CompilerServiceManager");
        }
        CompilerService compilerService = this.createCompilerService(compilerServiceManager);
        if (compilerService == null) {
            return;
        }
        if (_measure) {
            measure.trace("Finished Creating CompilerService");
        }
        for (int idx = 0; idx < grammarFiles.length; ++idx) {
            this.compileGrammar(compilerService, grammarFiles[idx]);
            if (_measure) {
                measure.trace("Finished Compiling file:" + grammarFiles[idx]);
            }
        }
        releaseCompilerService(compilerServiceManager, compilerService);
        if (_measure) {
            measure.trace("Released CompilerService");
        }
        if (_measure) {
            measure.end();
        }
    }//public void compileFiles(String grammarFiles[])

    /**
     * Loads the compiler service manager by class name. Any loading failure is printed and null is
     * returned, which ends compileFiles.
     */
    CompilerServiceManager createCompilerServiceManager() {
        trace("Creating CompilerServiceManager");
        CompilerServiceManager csm = null;
        try {
            csm = CompilerServiceManager.newInstance("com.ibm.speech.grammar.IBMCompilerServiceManager");
        } catch (ClassNotFoundException e) {
            stackTrace(e);
        } catch (IllegalAccessException e) {
            stackTrace(e);
        } catch (InstantiationException e) {
            stackTrace(e);
        } catch (ClassCastException e) {
            stackTrace(e);
        }
        return csm;
    }//CompilerServiceManager createCompilerServiceManager()

    /**
     * Creates the compiler service and applies every option from the command line. A -locale such
     * as "en-US" is split at the first hyphen into Locale("en", "US"), and "fr" gives Locale("fr",
     * ""). With no -locale, a null locale is passed. If creation throws, the error is printed and
     * null is returned.
     */
    CompilerService createCompilerService(CompilerServiceManager compilerServiceManager) {
        CompilerService compilerService = null;
        Locale locale = null;

        if (_locale != null) {
            String language = _locale;
            String country = "";
            int idx = _locale.indexOf("-");
            if (idx >= 0) {
                language = _locale.substring(0, idx);
                country = _locale.substring(idx + 1);
            }
            locale = new Locale(language, country);
            trace("Creating CompilerService with the locale: " + locale.toString());
        } else {
            trace("Creating CompilerService with the default locale");
        }

        try {
            compilerService = compilerServiceManager.createService(locale);
            if (_measure) {
                measure.trace("Created CompilerService");
            }
            // These two settings are made on every service, before any user property is applied.
            compilerService.setObjProperty("IBMCompilerService.Object.ClientSession", "JGCompile");
            compilerService.setProperty("IBMCompilerService.GC-ENV", "commandline");

            // Each queued "name=value" entry is split at its first '='. For example "a=b=c" sets
            // property "a" to "b=c", and an entry with no '=' is skipped. The flag-based
            // properties below are applied after these, so they win when both set the same name.
            Enumeration props = _props.elements();
            while (props.hasMoreElements()) {
                String pp = (String) props.nextElement();
                int idx = pp.indexOf("=");
                if (idx >= 0) {
                    String propName = pp.substring(0, idx);
                    String propVal = pp.substring(idx + 1);
                    trace("Setting CompilerService property:" + propName + '=' + propVal);
                    compilerService.setProperty(propName, propVal);
                }
            }
            if (null != _language) {
                trace("Setting CompilerService language property:" + _language);
                compilerService.setProperty("IBMCompilerService.Speech-Language", _language);
            }
            if (_fAll) {
                compilerService.setProperty("IBMCompilerService.activatePublicRules", "true");
            }
            if (_ignoreTags) {
                compilerService.setProperty("IBMCompilerService.autoUseTags", "false");
                compilerService.setProperty("compiler.keepTags", "false");
                compilerService.setProperty("compiler.addParseTags", "false");
            }
            if (_writeFlags) {
                compilerService.setProperty("IBMCompilerService.addOptionsToStream", "true");
            }
            // _stacklimit starts as "-1", so the stack limit property is sent even when
            // -stacklimit was not given.
            if (_stacklimit != null) {
                compilerService.setProperty("IBMCompilerService.StackLimit", _stacklimit);
            }
            if(_pkgModeCheck) {
            	compilerService.setProperty("IBMCompilerService.checkPkgMode", "true");
            }
            if(!_garbageSupport) {
            	compilerService.setProperty("IBMCompilerService.GARBAGE_SUPPORT", "false");
            }
            if (_measure) {
                measure.trace("Set CompilerService properties");
            }

            // The casts to the concrete service class assume the manager created that
            // implementation.
            trace("Compiler Version: " + compilerService.getVersion());
            trace("Compiler Build Version: " + ((IBMCompilerService) compilerService).getBuildVersion());

            // In verbose mode, lists every property of the service with its final value, after all
            // settings have been applied.
            Enumeration propertyNames = ((IBMCompilerService) compilerService).enumProperties();
            while (propertyNames.hasMoreElements()) {
                String key = (String) propertyNames.nextElement();
                trace(key + " = " + compilerService.getProperty(key));
            }//while (propertyNames.hasMoreElements())

        } catch (CompilerServiceCreationException e) {
            stackTrace(e);
        } catch (CompilerServiceNotSupportedException e) {
            stackTrace(e);
        }

        return compilerService;
    }//CompilerService createCompilerService(CompilerServiceManager compilerServiceManager)

    void releaseCompilerService(CompilerServiceManager compilerServiceManager, CompilerService compilerService) {
        compilerServiceManager.releaseService(compilerService);
    }//void releaseCompilerService(CompilerServiceManager compilerServiceManager, CompilerService compilerService)

    /**
     * Loads one grammar and writes its compiled or converted form. Compiler errors are caught
     * inside, printed, and the compiler's messages are saved to a side file. File and I/O errors,
     * including any from saveMessages, are caught by the outer handlers, so this method never
     * throws.
     */
    void compileGrammar(CompilerService compilerService, String name) {
        String[] rules;
        FileOutputStream fos = null;

        trace("Building grammar for `" + name + "`");
        try {
            try {
                // Only with -mediatype or -BNF is the media type passed; otherwise the compiler
                // service decides the type. Passing this object makes document lookups go through
                // getDocument.
                if (null != _mediaType) {
                    // Load the grammar from a locally accessible file
                    rules = compilerService.loadGrammar(null, name, _mediaType, this);
                } else {
                    rules = compilerService.loadGrammar(null, name, this);
                }
                if (_measure) {
                    measure.trace("Loaded grammar: " + name);
                }
                trace("Loaded grammar from `" + name + "`");

                trace("Grammar.URI: " + compilerService.getGrammarProperty("URI"));
                trace("Grammar.base: " + compilerService.getGrammarProperty("base"));
                trace("Grammar.language: " + compilerService.getGrammarProperty("language"));
                trace("Grammar.mode: " + compilerService.getGrammarProperty("mode"));
                trace("Grammar.tag-format: " + compilerService.getGrammarProperty("tag-format"));
                trace("Grammar.root: " + compilerService.getGrammarProperty("root"));
                trace("Grammar.mediaType: " + compilerService.getGrammarProperty("mediaType"));
                trace("Grammar.Rule: " + compilerService.getGrammarProperty("Rule"));

                // The pre-compiled marker is checked by reference, not by content. Such a grammar
                // is already in compiled form, so nothing is written for it.
                if (IBMCompilerService.PRECOMPILED_GRAMMAR == rules) {
                    trace("Grammar is pre-compiled of type: " + compilerService.getGrammarProperty("mediaType"));
                } else {
                    // The first entry is the rule that is compiled; any further entries are public
                    // rules and are only listed.
                    trace("Default compiling rulename:`" + rules[0] + '`');
                    if (rules.length > 1) {
                        trace("public rules ready for compilation:");
                        for (int idx = 1; idx < rules.length; ++idx) {
                            trace("\t" + idx + ") " + rules[idx]);
                        }
                    }
                    String out;
                    // -out applies only when exactly one grammar was given, since parseArgs clears
                    // it otherwise.
                    if (_out != null) {
                        out = _out;
                    } else {
                        out = name;
                        if (out.startsWith("builtin:")) {
                            out = out.substring(8); //"builtin:" length is 8
                        }
                        // The name is cut at its last dot, and the chosen extension is added. For
                        // "builtin:digits.gram?length=5" the prefix is removed, the cut gives
                        // "digits", and the default output is "digits.pkg".
                        int idx = out.lastIndexOf('.');
                        if (-1 != idx) {
                            out = out.substring(0, idx);
                        }
                        // Extension priority follows the write branch below: FSG, then BGF, then a
                        // conversion named after its format, then ".fsg" when tags are ignored,
                        // else ".pkg".
                        if (_fFSG) {
                            out = out + ".fsg";
                        } else if (_fBGF) {
                            out = out + ".bgf";
                        } else if (_convert != null) {
                            out = out + '.' + _convert;
                        } else if (_ignoreTags) {
                            out += ".fsg";
                        } else {
                            out += ".pkg";
                        }
                    }
                    // The output file is created before the grammar is written, so it exists even
                    // when compilation then throws; the handlers below close it then.
                    fos = new FileOutputStream(out);
                    // The write branch checks the same order as the file extension: -fsg beats
                    // -bgf, and both beat -convert. Only rules[0] is written.
                    if (_fFSG) {
                        trace("Writing FSG grammar to `" + out + '`');
                        ((IBMCompilerService) compilerService).compileFSG(rules[0], fos);
                    } else if (_fBGF) {
                        trace("Writing BGF grammar to `" + out + '`');
                        ((IBMCompilerService) compilerService).writeBGF(rules[0], fos, _littleEndian);
                    } else if (_convert != null) {
                        trace("Writing converted grammar to `" + out + '`');
                        Grammar grammar = (Grammar) ((IBMCompilerService) compilerService).getGrammarObject("grammar");
                        // Converted text is written as UTF-8, with auto-flush on line ends.
                        PrintStream printer = new PrintStream(fos, true, "UTF-8");
                        /*
                         Check _convert flag. If XML, print the grammar to xml format, else, print to a default ABNF format.
                         */
                        if (0 == _convert.compareToIgnoreCase("xml")) {
                            Vector serializedGrammar = grammar.print();
                            for (Enumeration strings = serializedGrammar.elements(); strings.hasMoreElements();) {
                                printer.println((String) strings.nextElement());
                            }
                        } else {
                            if (0 != _convert.compareToIgnoreCase("abnf")) {
                                trace("Invalid conversion format:'" + _convert + "'. Converting to ABNF.");
                            }
                            printer.print(grammar.toString());
                        }//else block
                        // Closing the PrintStream also closes the file stream under it.
                        printer.close();
                    } else {
                        trace("Compiling grammar to `" + out + '`');
                        compilerService.compileRule(rules[0], fos);
                    }
                    if (_measure) {
                        measure.trace("Compiled grammar: " + name);
                    }
                    fos.close();
                    trace("Done with `" + out + "`");
                }
            } catch (CompilerServiceGrammarException e) {
                // The grammar exception is the more specific type, so it is caught before the
                // general compiler exception. Both paths print the error and save the messages.
                stackTrace(e);
                saveMessages(compilerService, name);
            } catch (CompilerServiceException e) {
                stackTrace(e);
                saveMessages(compilerService, name);
            } finally {
                // Runs on success and on compiler errors alike, so the output file opened above is
                // not left open.
                if (null != fos)
                    fos.close();
            }
        } catch (FileNotFoundException e) {
            stackTrace(e);
        } catch (IOException e) {
            stackTrace(e);
        }
    }//void compileGrammar(CompilerService compilerService, String name)

    /**
     * Writes the compiler's messages to a file named after the grammar with "-err.pkg" added. For
     * example "menu.grxml" gives "menu-err.pkg" in the same directory. File errors pass to
     * compileGrammar's outer handlers.
     */
    void saveMessages(CompilerService compilerService, String name)
            throws FileNotFoundException, IOException {
        String out = name;
        if (out.startsWith("builtin:")) {
            out = out.substring(8); //"builtin:" length is 8
        }
        int idx = out.lastIndexOf('.');
        if (-1 != idx) {
            out = out.substring(0, idx);
        }
        out = out + "-err.pkg";
        FileOutputStream fos = new FileOutputStream(out);
        compilerService.writeMessages(fos);
        fos.close();
        trace("Wrote message as PKG to `" + out + '`');
    }//void saveMessages(CompilerService compilerService, String name)

    /**
     * Option state filled by parseArgs and read by the instance methods. Because it is static and
     * shared, only one run should use it at a time, and resetArgs returns it to these starting
     * values.
     */
    static boolean _fVerbose = false;
    static boolean _fDebug = false;
    static boolean _measure = false;
    /**
     * Only used when debugging is on; main maps 1 and 2 to their own trace levels and any other
     * value to the level for 3.
     */
    static int _dbgLevel = 3;
    static String _dir = null;
    static String _locale = null;
    static String _mediaType = null;
    static String _out = null;
    static boolean _fAll = false;
    static boolean _ignoreTags = false;
    static boolean _fFSG = false;
    static boolean _fBGF = false;
    static boolean _littleEndian = false;
    static boolean _writeFlags = false;
    static String _convert = null;
    static String _language = null;
    /**
     * Queued "name=value" compiler properties from -prop and the named shortcuts;
     * createCompilerService applies them in the order given.
     */
    static Vector _props = new Vector();
    static String _stacklimit = "-1";
    static boolean _pkgModeCheck = false;
    static boolean _garbageSupport = true;
    
    /**
     * Must restore exactly the starting values declared above, so a later call to main in the same
     * JVM doesn't see the previous run's options.
     */
    static void resetArgs() {
        _fVerbose = false;
        _fDebug = false;
        _measure = false;
        _dbgLevel = 3;
        _dir = null;
        _locale = null;
        _mediaType = null;
        _out = null;
        _fAll = false;
        _ignoreTags = false;
        _fFSG = false;
        _fBGF = false;
        _littleEndian = false;
        _writeFlags = false;
        _convert = null;
        _language = null;
        _props.removeAllElements();
        _stacklimit = "-1";
        _pkgModeCheck =false;
        _garbageSupport = true;
    }//static void resetArgs()
    
    /**
     * Turns command-line words into option settings and returns the grammar file names in their
     * given order. Options that take a value are ignored when no word follows them. An
     * unrecognized word starting with "-" is skipped, and every other word is taken as a grammar
     * file.
     */
    static String[] parseArgs(String[] args) {
        String[] sout;
        Vector grammars = new Vector();
        for (int idx = 0; idx < args.length; ++idx) {
            if (args[idx].equals("-v")) {
                JGCompile._fVerbose = true;
            } else if (args[idx].equals("-verbose")) {
                JGCompile._fVerbose = true;
            } else if (args[idx].equals("-d") || args[idx].equals("-debug")) {
                JGCompile._fDebug = true;
                // An optional level may follow -d. For "-d 2" the 2 is parsed and consumed. A next
                // word starting with "-" leaves the level at 3. Text that is not a number also
                // gives 3 and is left to be read as the next argument.
                if (idx + 1 < args.length) {
                    String t = args[idx + 1];
                    if (t.startsWith("-")) {
                        JGCompile._dbgLevel = 3;
                    } else {
                        try {
                            JGCompile._dbgLevel = Integer.parseInt(t);
                            if (JGCompile._dbgLevel >= 1 && JGCompile._dbgLevel <= 3) {
                                ++idx;
                            }
                        } catch (NumberFormatException ex) {
                            JGCompile._dbgLevel = 3;
                        }
                    }
                }
            } else if (args[idx].equals("-measure")) {
                _measure = true;
            } else if (args[idx].equals("-dir") && idx + 1 < args.length) {
                JGCompile._dir = args[++idx];
            } else if ((args[idx].equals("-Locale") || args[idx].equals("-locale")) && idx + 1 < args.length) {
                JGCompile._locale = args[++idx];
            } else if ((args[idx].equals("-MediaType") || args[idx].equals("-mediatype")) && idx + 1 < args.length) {
                JGCompile._mediaType = args[++idx];
            } else if (args[idx].equals("-BNF") || args[idx].equals("-bnf")) {
                // -BNF also sets a default language from the JVM locale, such as "en-US", unless
                // -language came earlier. A later -language still replaces it, because that branch
                // assigns unconditionally.
                JGCompile._mediaType = "application/x-ibmbnf";
                if (null == _language) {
                    _language = java.util.Locale.getDefault().getLanguage() + '-' + java.util.Locale.getDefault().getCountry();
                }
            } else if (args[idx].equals("-out") && idx + 1 < args.length) {
                JGCompile._out = args[++idx];
            } else if (args[idx].equals("-all")) {
                JGCompile._fAll = true;
            } else if (args[idx].equals("-ignoretags")) {
                JGCompile._ignoreTags = true;
            } else if ((args[idx].equals("-language") || args[idx].equals("-Language")) && idx + 1 < args.length) {
                _language = args[++idx];
            } else if ((args[idx].equals("-taskid") || args[idx].equals("-TaskId")) && idx + 1 < args.length) {
                // These shortcuts just queue named compiler properties, the same way -prop does.
                JGCompile._props.addElement("IBMCompilerService.TaskId=" + args[++idx]);
            } else if ((args[idx].equals("-SPCH_RO") || args[idx].equals("-spch_ro")
                    || args[idx].equals("-SPCH_ROOT") || args[idx].equals("-spch_root")) && idx + 1 < args.length) {
                JGCompile._props.addElement("IBMCompilerService.SPCH_ROOT=" + args[++idx]);
            } else if (args[idx].equals("-pkgFormat") && idx + 1 < args.length) {
                JGCompile._props.addElement("IBMCompilerService.Save-Grammar-PKG=" + args[++idx]);
            } else if (args[idx].equals("-pkgMode") && idx + 1 < args.length) {
            	JGCompile._props.addElement("IBMCompilerService.PKG-Mode=" + args[++idx]);
            } else if (args[idx].equals("-fsg") || args[idx].equals("-FSG")) {
                JGCompile._fFSG = true;
            } else if (args[idx].equals("-bgf") || args[idx].equals("-BGF")) {
                JGCompile._fBGF = true;
            } else if (args[idx].equals("-littleendian") || args[idx].equals("-LITTLEENDIAN")) {
                JGCompile._littleEndian = true;
            } else if (args[idx].equals("-writeflags")) {
                JGCompile._writeFlags = true;
            } else if (args[idx].equals("-convert")) {
                // -convert defaults to ABNF; a following word not starting with "-" names the
                // format instead.
                JGCompile._convert = "ABNF";
                if (idx + 1 < args.length - 1 && !args[idx + 1].startsWith("-")) {
                    _convert = args[++idx];
                }
            } else if (args[idx].equals("-stacklimit") && idx + 1 < args.length) {
                _stacklimit = args[++idx];
            } else if (args[idx].equals("-checkpkgMode")) {
            	_pkgModeCheck = true;
            } else if (args[idx].equals("-noGarbage")) {
            	_garbageSupport = false;
            } else if ((args[idx].equals("-prop") || args[idx].equals("-property")) && idx + 1 < args.length) {
                JGCompile._props.addElement(args[++idx]);
            } else if (!args[idx].startsWith("-")) {
                grammars.addElement(args[idx]);
            }
        }//for(idx)
        // Vector.copyInto keeps the command-line order of the grammar files.
        sout = new String[grammars.size()];
        grammars.copyInto(sout);
        // A single -out name can't serve several inputs, so it is dropped, and each grammar then
        // gets its own name derived from its file name.
        if (grammars.size() != 1) {
            JGCompile._out = null;
        }
        return sout;
    }//static String[] parseArgs(String[] args)

    /**
     ** static void main(String args[])
     **/
    static public void main(String[] args) {
        String[] grammarFiles;
        try {
            // Only a lone -experimental or -ex argument prints the full option list and exits
            // before any parsing.
            if (args.length == 1
                    && (args[0].equals("-experimental") || args[0].equals("-ex"))) {
                System.out.println("JGCompile <options> grammarFile [...]");
                System.out.println("");
                System.out.println("options:");
                System.out.println("    -v -verbose         print progress messages");
                System.out.println("    -d -debug\t        turn on grammar compiler debugging");
                System.out.println("    -locale locale      locale of the compiler");
                System.out.println("\t                    (deprecated. Use -language instead)");
                System.out.println("    -mediatype typename media type of the source grammar files");
                System.out.println("    -dir directory      directory name of the source grammar files");
                System.out.println("    -out outfile        output file name");
                System.out.println("                         (applicable only if a single input file is provided)");
                System.out.println("    -all                activate all public rules");
                System.out.println("                         (compiles all public rules if there is no root rule)");
                System.out.println("    -ignoretags         ignore tags while compiling");
                System.out.println("    -language ll-CC     language to be used if not specified in the grammar");
                System.out.println("    -taskid taskid      name of the task (e.g. vebus)");
                System.out.println("    -SPCH_ROOT path     full path of the root of the speech data tree");
                System.out.println("    -pkgFormat format   'standard' or 'all' format");
                System.out.println("    -pkgMode mode       'stack' or 'leafgraph' - default is 'stack'");
                System.out.println("    -out outfile        output file name");
                System.out.println("                         (applicable only if a single input file is provided)");
                System.out.println("    -fsg                generate FSG stream instead of PKG");
                System.out.println("    -bgf                generate BGF stream instead of PKG");
                System.out.println("    -littleendian       when generating BGF stream, use LITTLE ENDIAN format");
                System.out.println("    -writeflags         when generating BGF stream, write compiling flags into stream");
                System.out.println("    -convert [ABNF|XML]\tconverts the grammar to specified format. Default format is ABNF");
                System.out.println("    -stacklimit value   set the specified stack limit depth");
                System.out.println("    -checkpkgMode       check for pkg consistency between the pkgMode definition and the input pkg file");
                System.out.println("    -noGarbage       \tDon't use garbage model. Treat garbage tag as a NULL rule");
                System.out.println("    -prop name=value    set the specified compiler property");
                System.out.println("");
                System.out.println("To compile a parameterized grammar, use the prefix 'builtin:' for the file name");
                System.out.println("    eg: JGCompile \"builtin:digits.gram?length=5\"");
                System.exit(0);
            }
            grammarFiles = parseArgs(args);
            // The debug level is passed to the compiler through the "trace.level" system property
            // as a hex string; for example, level 2 gives "1000".
            if (JGCompile._fDebug) {
                long traceLevel = 0x2000;
                if (JGCompile._dbgLevel == 1) {
                    traceLevel = 0x800;
                } else if (JGCompile._dbgLevel == 2) {
                    traceLevel = 0x1000;
                } else {
                    traceLevel = 0x2000;
                }
                trace("Setting Debug Trace Level to " + JGCompile._dbgLevel);
                System.setProperty("trace.level", Long.toHexString(traceLevel));
            }
            // With no grammar files, a short usage text is printed and the JVM exits.
            if (grammarFiles.length == 0) {
                System.out.println("JGCompile <options> grammarFile [...]");
                System.out.println("");
                System.out.println("options:");
                System.out.println("    -pkgMode mode       'stack' or 'leafgraph' - default is 'stack'");
                System.out.println("    -out outfile        output file name");
                System.out.println("                         (applicable only if a single input file is provided)");
                System.exit(0);
            } else {
                // This system property is set before the compiler classes are created.
                System.setProperty("com.ibm.voice.server.common.log-factory", "com.ibm.voice.server.common.log.LogFactory");
                JGCompile jgc = new JGCompile();
                jgc.compileFiles(grammarFiles);
            }
            // Restores the static options, so another call to main in the same JVM starts from the
            // defaults.
            resetArgs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//static public void main(String args[])
}//public class JGCompile
