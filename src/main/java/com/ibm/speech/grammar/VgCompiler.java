/*
 * Connects Java grammar data to a native compiler library through JNI. It either compiles a
 * grammar straight into an output channel, or compiles it and then packages it with a native
 * builder. Each public call works on integer native handles that it creates and must release on
 * its failure and exception paths. Builder creation and release in packageNIO are serialized on
 * the shared compileSync lock. The library must be loaded and version-checked through make or
 * loadLibraries before any instance's native method runs. Caller messages collect in a
 * per-instance Vector that each compile resets, and tracing is tagged with the client session.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.Token;
import com.ibm.speech.grammar.util.PKGWriter;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.util.StringTokenizer;
import java.util.Vector;

//------------------------------------------------------------------------------
//                        Interface to VG Grammar Compiler
//------------------------------------------------------------------------------

final class VgCompiler
    extends Compiler
    implements CommDefs
{
    /**
     * Class name reported in every trace entry, exit, trace line and exception from this class.
     */
    private static final String THIS$CLASS = "VgCompiler.class";
    /**
     * Shared with IBMCompilerService, so the levels enabled there decide every isLevel check here
     * and the level number handed to native calls.
     */
    static final ITracer tracer = IBMCompilerService.tracer;
    static final ILogger logger = IBMCompilerService.logger;

    //
    //  Session object passed along to the tracer
    //
    private Object _clientSession = null;
    
    /**
     * Base library name for System.loadLibrary, which the JVM maps to the platform's file name,
     * for example libibmgram.so on Linux or ibmgram.dll on Windows.
     */
    private final static String NATIVE_COMPILER = "ibmgram";

    /**
     * Process-wide builder record; packageNIO creates it on the first call only, under
     * compileSync, and only then sends a speech root to the native side.
     */
    public static VgBuilder vgb = null;

    //
    //  This object retains the builder parameters so that a builder
    //  can be checked for reuse against a taskid/speech root/language.
    //

    class VgBuilder {
        /**
         * The three keys start null and are filled by setValues; builder holds the native handle,
         * with 0 meaning none or already released.
         */
        String  taskId      = null;
        String  speech_root = null;
        String  language    = null;
        int     builder     = 0;

        public void setValues( String taskid, String speechroot, String lang )
        {
            this.taskId      = taskid;
            this.speech_root = speechroot;
            this.language    = lang;
        }

        public void setBuilder( int builder )
        {
            this.builder = builder;
        }

        public int getBuilder()
        {
            return builder;
        }

        /**
         * True only for a live handle whose three stored keys equal the arguments under
         * String.equals, so a builder made for one task, speech root or language never matches
         * another; with a nonzero handle the stored keys must be non-null or equals throws
         * NullPointerException.
         */
        public boolean isReusable( String taskid, String speechroot, String lang )
        {
            return ( ( 0 != builder                ) &&
                     (   taskId.equals( taskid     ) ) &&
                     (   speech_root.equals( speechroot ) ) &&
                     (   language.equals( lang     ) ) );
        }

        //------------------------------------------------------------
        //
        //  FUNCTION:   toString
        //
        //  CONTEXT:    VgBuilder
        //
        //  DESCRIPTION:    Return a string that describes the data.
        //
        //------------------------------------------------------------
        public String toString()
        {
            // Used in level-3 traces, giving for example
            // [taskid:t1][speech_root:/r][language:en][builder:42].
            return ( (new StringBuffer())
                     .append("[taskid:").append(taskId).append("]")
                     .append("[speech_root:").append(speech_root).append("]")
                     .append("[language:").append(language).append("]")
                     .append("[builder:").append(builder).append("]")
                    ).toString();
        }


        //------------------------------------------------------------
        //
        //  FUNCTION:   release / finalize
        //
        //  CONTEXT:    VgBuilder
        //
        //  DESCRIPTION:    Release the native builder, if any.  In case
        //                  the garbage collector chooses to finalize
        //                  this builder object, release() is called.
        //
        //------------------------------------------------------------
        public synchronized void release()
        {
            // A zero handle means there is nothing to release, so repeat calls, and finalize after
            // an explicit release, do nothing.
            if( 0 == builder ){
                return;
            }
            
            // Any exception from the native release is swallowed, so release can run inside catch
            // blocks and from finalize without throwing.
            try {
                nioreleaseBuilder( builder );
            }
            catch( Exception e ){
            }

            // The handle is zeroed even when the native call threw, so the same handle is never
            // passed to the native release twice.
            setBuilder( 0 );
        }

        /**
         * Calls release if the collector finalizes a builder; packageNIO releases its builders
         * itself once they are used, and in those cases this finds a zero handle.
         */
        public void finalize() throws Throwable
        {
            release();
        }
    }

    //------------------------------------------------------------------------------
    //                    One-time native initialization
    //------------------------------------------------------------------------------

    public static native String version();
    /**
     * One-time native setup, called by loadLibraries only after the version check passes.
     */
    public static native void   init();
    /**
     * loadLibraries turns native debug output on exactly when level-3 tracing is enabled at load
     * time.
     */
    public static native void   setDebug( boolean debug );

    
    //------------------------------------------------------------------------------
    //                  Compile grammar data and write to stream
    //------------------------------------------------------------------------------

    private native int  niocreateCompiler();
    /**
     * Nonzero results are treated as failure statuses; outChannel is null when packageNIO keeps
     * the compiled result inside the compiler handle, and the caller's channel when compileNIO
     * writes output.
     */
    private native int  niocompile3( int compiler, BGFData.trio grammar, int options, WritableByteChannel outChannel, int zOffset );
    private native void nioreleaseCompiler( int compiler );
    private native int  niosetBuilderSpchRoot( String speechRoot );

    /**
     * The int result is a status tested against 0, not the handle itself.
     */
    private native int  niocreateBuilder( String taskid, String speech_root, String language, int traceLevel, String sessionName,
                                          VgBuilder writable );
    /**
     * store_script is true only for the leafgraph data type; buffer is the caller's byte array,
     * passed along as given.
     */
    private native int  niowritePKG( int builder, int compiler, BGFData.trio grammar, boolean store_script, PKGWriter writer,
                                     byte[] buffer, int traceLevel, String sessionName );
    /**
     * Called only through VgBuilder.release, which skips zero handles and zeroes the handle
     * afterwards.
     */
    static native void   nioreleaseBuilder( int builder );
    
    //============================================================================

    void setClientSession( Object clientSession ){
        // Its toString becomes the session name handed to native builder calls; null means no
        // session name is sent.
        _clientSession = clientSession;
    }

    /**
     * Returns 0 when the package was written, the nonzero native status when compiling or creating
     * the builder failed, and -1 when no compiler could be made or anything threw. The grammar's
     * tokens are changed in place before packaging. Example: typeOfData "LeafGraph" asks the
     * native side to store the script, any other value does not, and a null typeOfData throws
     * inside the try and yields -1.
     */
    public int packageNIO( BGFData.trio         grammar,
                           int                  options,
                           String               taskId,
                           String               speechRoot,
                           String               typeOfData,
                           WritableByteChannel  outChannel,
                           byte[]               buf,
                           int                  zOffset )
    {
        // Level-2 entry tracing lists every argument except zOffset.
        if( tracer.isLevel2() ){
            tracer.entry( _clientSession,
                          THIS$CLASS,
                          "packageNIO",
                          new Object[] { grammar,
                                         new Integer( options ),
                                         taskId,
                                         speechRoot,
                                         typeOfData,
                                         outChannel,
                                         buf } );
        }
        
        //---------------------------------------------
        //  Clear messages from the Vector of message
        //  strings
        //---------------------------------------------
        clearMessages();

        // s carries the status that is finally returned, through every later step.
        int s = 0;
        synchronized( compileSync )
        {
            // Only the first call in the process creates vgb and sends its speechRoot to the
            // native side; every later call skips both, whatever speechRoot it brings.
            if( null == vgb ){
                vgb = new VgBuilder();

                s = niosetBuilderSpchRoot( speechRoot );
            }
        }
        
        int compiler = 0;
        VgBuilder newbuilder = null;

        try
        {
            String sessionName = null;
            // Without a client session, null is passed as the native session name.
            if( null != _clientSession ){
                sessionName = _clientSession.toString();
            }
            
            //---------------------------------------------
            //  Create a new compiler
            //---------------------------------------------
            compiler = niocreateCompiler();
            // A zero handle means no compiler was created; nothing is held yet, so the method
            // returns without releasing anything.
            if( 0 == compiler ){
                s = -1;
                if( tracer.isLevel2() ){
                    tracer.exit( _clientSession,
                                 THIS$CLASS,
                                 "packageNIO",
                                 s );
                }
                return s;
            }
            
            //---------------------------------------------
            //  Compile the grammar into the compiler
            //---------------------------------------------
            s = niocompile3( compiler,
                             grammar,
                             options,
                             null,
                             zOffset );

            // The null channel above keeps the compiled grammar inside the compiler handle for
            // niowritePKG; on failure the compiler is the only live handle, so it alone is
            // released.
            if( 0 != s ){
                nioreleaseCompiler( compiler );
                
                if( tracer.isLevel2() ){
                    tracer.exit( _clientSession,
                                 THIS$CLASS,
                                 "packageNIO",
                                 s );
                }
                return s;
            }

            //---------------------------------------------
            //  Clear messages from the Vector of message
            //  strings
            //---------------------------------------------
            clearMessages();

            // A fresh builder is made for each package, separate from the shared vgb record.
            newbuilder = new VgBuilder();
            
            //---------------------------------------------
            //  The native side stores the builder handle
            //  into newbuilder.
            //---------------------------------------------
            synchronized( compileSync )
            {
                // Creation holds compileSync, the same lock taken around each builder release in
                // this method and around the first-call speech root setup.
                s = niocreateBuilder( taskId,
                                      speechRoot,
                                      grammar.engLang,
                                      getTraceLevel(),
                                      sessionName,
                                      newbuilder );
            }

            // If the builder was not created, the compiler is released before the native status is
            // returned.
            if( 0 != s ){
                nioreleaseCompiler( compiler );
                
                if( tracer.isLevel2() ){
                    tracer.exit( _clientSession,
                                 THIS$CLASS,
                                 "packageNIO",
                                 s );
                }
                return s;
            }
            // Keys are stored only after creation succeeds, so they describe a live handle for
            // isReusable and the trace below.
            newbuilder.setValues( taskId, speechRoot, grammar.engLang );

            if( tracer.isLevel3() ){
                tracer.trace( _clientSession,
                              16L,
                              THIS$CLASS,
                              "packageNIO",
                              "Created PkgBuilder: " + newbuilder );
            }

            //---------------------------------------------
            //  Create the PKGWriter for the buildPkg
            //  content and metadata.
            //---------------------------------------------
            PKGWriter writer = new PKGWriter( outChannel );

            //---------------------------------------------
            //  Remove $GARBAGE spelling tokens from the BGF.
            //---------------------------------------------
            removeGarbageFromBGF(grammar);
           
            //---------------------------------------------
            //  Build the .pkg and write it to the writer
            //---------------------------------------------
            s = niowritePKG( newbuilder.getBuilder(),
                             compiler,
                             grammar,
                             0 == typeOfData.compareToIgnoreCase( "leafgraph" ),
                             writer,
                             buf,
                             getTraceLevel(),
                             sessionName );

            //---------------------------------------------
            //  Release local resources
            //---------------------------------------------
            synchronized( compileSync )
            {
                // The status from niowritePKG is kept while both handles are released, the builder
                // first under compileSync, then the compiler.
                newbuilder.release();
            }
            
            nioreleaseCompiler( compiler );
        }
        catch( Exception e )
        {
            // Anything thrown after a handle was created skips the releases above, so they are
            // made here, and the package counts as not written.
            s = -1;
            if( null != newbuilder ){
                synchronized( compileSync )
                {
                    newbuilder.release();
                }
            }
            if( 0 != compiler )
                nioreleaseCompiler( compiler );

            if( tracer.isLevel3() ){
                tracer.trace( _clientSession,
                              16L,
                              THIS$CLASS,
                              "packageNIO",
                              "Caught exception from native code: " + e );
            }

            if( tracer.isLevel1() )
            {
                tracer.exception( _clientSession,
                                  THIS$CLASS,
                                  "packageNIO",
                                  e );
            }
        }
                      
        // Reached after the full package path or after the catch block; the early failure returns
        // trace their own exit.
        if( tracer.isLevel2() ){
            tracer.exit( _clientSession,
                         THIS$CLASS,
                         "packageNIO",
                         s );
        }
        return s;
    }


    /* Remove Token for $Garbage in BGF */
    private void removeGarbageFromBGF(BGFData.trio grammar) throws UnsupportedEncodingException{
       
        // A UTF-16 grammar only produces a level-3 trace here; the scan below still runs for it.
        if (grammar.encoding.compareToIgnoreCase("UTF-16") == 0 
            && tracer.isLevel3()){
            tracer.trace( _clientSession,
                          16L,
                          THIS$CLASS,
                          "removeGarbageFromBGF",
                          "The encoding don't support "+grammar.encoding );
        }
        // Walks every token; only terminal tokens are decoded, and all others are left as they
        // are.
        for (int i = 0; i < grammar.tokens.length; ++i){
            //if there is a spelling token,and spelling is $Garbage
            if ((grammar.tokens[i]& Token.typeMask) == Token.typeTerminal){
                // Terminal tokens are spelling tokens whose low 24 bits index SpellingOffsets. For
                // example, 0x40000005 gives offset 5.
                int offset = grammar.tokens[i] & Token.intMask;
                int begin = grammar.SpellingOffsets[offset];
                int length = 0;
                // Spellings in the pool end at a 0 byte, so the length is the count of bytes
                // before it from the spelling's start offset; bytes 'a', 'b', 0 give length 2.
                while (grammar.pool[begin] != 0){
                    length +=1; begin+=1;
                }
                byte[] b = new byte[length];
                System.arraycopy(grammar.pool,  grammar.SpellingOffsets[offset], b,0,length );
                // Decodes with the grammar's own charset name; an unknown name throws
                // UnsupportedEncodingException, which packageNIO's catch turns into -1.
                String word = new String(b,grammar.encoding);
                //check if the word is $Garbage
                if (word.compareToIgnoreCase("$GARBAGE") ==0 ){
                    // The token is overwritten in place by a NULL special token rather than
                    // removed, so the array length and every other token's position stay the same.
                    // The match is case-insensitive.
                    grammar.tokens[i]= Token.typeSpecial;
                    if (tracer.isLevel3()){
                        tracer.trace( _clientSession,
                                      16L,
                                      THIS$CLASS,
                                      "removeGarbageFromBGF",
                                      ": Deleted a $Garbage Token in BGF" );
                    }
                }
            }
        }

    }
    /**
     * Maps the highest enabled tracer level to 3, 2, 1 or 0 for the native calls; checks run from
     * 3 down, so with level 3 on the result is 3 whatever the lower levels say.
     */
    private int getTraceLevel()
    {
        if( tracer.isLevel3() )
        {
            return 3;
        }

        if( tracer.isLevel2() )
        {
            return 2;
        }

        if( tracer.isLevel1() )
        {
            return 1;
        }

        return 0;
    }

    //============================================================================

    static Object compileSync = new Object();

    /**
     * Compiles straight into outChannel and returns the native status, or -1 when no compiler
     * could be made or anything threw; a created compiler is released on every path.
     */
    public int compileNIO( BGFData.trio         grammar,
                           int                  options,
                           WritableByteChannel  outChannel,
                           int                  zOffset )
    {
        //---------------------------------------------
        //  Clear messages from the Vector of message
        //  strings
        //---------------------------------------------
        clearMessages();

        int s = 0;
        int compiler = 0;
        try
        {
            
            //---------------------------------------------
            //  Create a new compiler
            //---------------------------------------------
            compiler = niocreateCompiler();
            if( 0 == compiler ){
                s = -1;
                if( tracer.isLevel2() ){
                    tracer.exit( _clientSession,
                                 THIS$CLASS,
                                 "compileNIO",
                                 s );
                }
                return s;
            }
            
            //---------------------------------------------
            //  Compile the grammar into the compiler
            //---------------------------------------------
            s = niocompile3( compiler,
                             grammar,
                             options,
                             outChannel,
                             zOffset );

            // Released right after compiling, whatever the status, so no handle outlives the call.
            nioreleaseCompiler( compiler );
        }
        catch( Exception e )
        {
            // The compiler is released and the stream counts as not written.
            s = -1;
            if( 0 != compiler )
                nioreleaseCompiler( compiler );

            if( tracer.isLevel3() )
                tracer.trace( _clientSession,
                              16L,
                              THIS$CLASS,
                              "compileNIO",
                              "Caught exception from native code: " + e );

            if( tracer.isLevel1() )
            {
                tracer.exception( _clientSession,
                                  THIS$CLASS,
                                  "compileNIO",
                                  e );
            }
            return s;
        }
        
        // A nonzero status gets a level-2 exit trace; success returns without one, and no entry
        // trace is written.
        if( 0 != s )
        {
            if( tracer.isLevel2() ){
                tracer.exit( _clientSession,
                             THIS$CLASS,
                             "compileNIO",
                             s );
            }
            return s;
        }
        
        return s;
    }

    //============================================================================

    public int writeToChannel( WritableByteChannel outChannel, ByteBuffer buf )
    {
        // Sets the byte order for any later multi-byte get or put on buf; the bytes already in the
        // buffer are written as they are.
        buf.order( ByteOrder.nativeOrder() );

        int nWritten = 0;

        try
        {
            // A channel may accept fewer bytes than remain, so the loop repeats until the buffer's
            // position reaches its limit, adding up each write's count.
            while( buf.hasRemaining() )
                nWritten += outChannel.write( buf );
        }
        catch( IOException e )
        {
            if( tracer.isLevel3() )
                tracer.trace( _clientSession,
                              16L,
                              THIS$CLASS,
                              "writeToChannel",
                              "Error writing compiled binary data: " + e.getMessage() );

            if( tracer.isLevel1() )
            {
                tracer.exception( _clientSession,
                                  THIS$CLASS,
                                  "writeToChannel",
                                  e);
            }

            // On an IOException the loop stops, the error joins the list for getMessages, and the
            // count written before the failure is still returned.
            addMessage( "Error writing compiled binary data: " + e.getMessage() );
        }

        if( tracer.isLevel3() )
        {
            tracer.trace( _clientSession,
                          16L,
                          THIS$CLASS,
                          "writeToChannel",
                          "Wrote " + nWritten + " bytes using NIO into " + outChannel );
        }
        
        return nWritten;
    }

    //---------------------------------------------
    //  Messages that may be displayed as warnings
    //  or errors to the user after a compile or
    //  packageNIO call.
    //---------------------------------------------
    Vector _vMessages = new Vector();
      
    /**
     * Returns a new array copy, or null rather than an empty array when there are no messages, so
     * callers must check for null.
     */
    public String[] getMessages()
    {
        int nMessages = _vMessages.size();

        if( 0 == nMessages )
        {
            return null;
        }

        String[] messages = new String[ nMessages ];

        _vMessages.copyInto( messages );

        return messages;
    }

    private void clearMessages()
    {
        if( tracer.isLevel3() ){
            tracer.trace( _clientSession,
                          16L,
                          THIS$CLASS,
                          "clearMessages",
                          "Messages cleared." );
        }
        // Replaces the Vector instead of emptying it; packageNIO and compileNIO call this before
        // any native work, so each compile starts with an empty list.
        _vMessages = new Vector();
    }

    private void addMessage( String message )
    {
        _vMessages.addElement( message );
    }

    private void setMessages( String messages )
    {
        //---------------------------------------------
        //  Assume that messages are separated by
        //  newlines
        //---------------------------------------------
        StringTokenizer st = new StringTokenizer( messages, "\n" );

        while( st.hasMoreTokens() )
        {
            String message = st.nextToken();

            addMessage( message );
        }
    }

    //------------------------------------------------------------------------------
    //
    //          Initialization - Load native library
    //
    //------------------------------------------------------------------------------

    static Compiler make()
    {
        // The library must be loaded and version-checked before the new instance's native methods
        // can be called.
        loadLibraries();

        return new VgCompiler();
    }

    /**
     * Once true, later loadLibraries calls skip loading, the version check and init.
     */
    private static boolean fLoaded = false;

    static void loadLibraries()
    {
        if( !fLoaded )
        {
            // Throws UnsatisfiedLinkError if the library cannot be found, which leaves fLoaded
            // false.
            System.loadLibrary( NATIVE_COMPILER );

            fLoaded = true;

            if( tracer.isLevel3() )
                tracer.trace( null,
                              16L,
                              THIS$CLASS,
                              "loadLibraries",
                              "Java version [" + Version.version + "]" );
            
            if( tracer.isLevel3() )
                tracer.trace( null,
                              16L,
                              THIS$CLASS,
                              "loadLibraries",
                              "C++  version [" + version() + "]" );

            // The native version string must equal Version.version exactly; any difference is
            // traced at level 1 and ends in a RuntimeException before init runs.
            if( !version().equals(Version.version) )
            {
                if( tracer.isLevel1() )
                    tracer.trace( null,
                                  8L,
                                  THIS$CLASS,
                                  "loadLibraries",
                                  "Java version [" + Version.version + "] != DLL version [" + version() + "]" );

                throw new RuntimeException("Java version " + Version.version + " != DLL version " + version());
            }

            init();
            setDebug( tracer.isLevel3() );
        }
    }

    /**
     * Traces with no session and only at level 3; itraceC below does the same with this instance's
     * session.
     */
    static void traceC(String strClass, String strMethod, String text)
    {
        if( tracer.isLevel3() )
            tracer.trace( null,
                          16L,
                          strClass,
                          strMethod,
                          text );
    }
    
    void itraceC( String strClass, String strMethod, String text )
    {
        if( tracer.isLevel3() )
            tracer.trace( _clientSession,
                          16L,
                          strClass,
                          strMethod,
                          text );
    }
}
