/*
 * Exercises the compiler service end to end: loading an ABNF grammar through the public API,
 * converting an SRGS grammar to BGF text, and reporting a syntax error both as an exception and in
 * the message package.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.speech.grammar.jgcompile.JGCompile;

import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.GrammarParserFactory;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Locale;

import org.junit.Test;

public class CompilerServiceTest
{
    static CompilerService createService() throws Exception
    {
        // Gets the manager by class name and asks it for a US-English service.
        return CompilerServiceManager.newInstance("com.ibm.speech.grammar.IBMCompilerServiceManager")
            .createService(Locale.US);
    }

    @Test
    public void loadsGrammarThroughTheApi() throws Exception
    {
        CompilerService service = createService();
        String[] rules = service.loadGrammar("yesno", "yesno.gram", new StringReader(
            "#ABNF 1.0;\nlanguage en-US;\nroot $answer;\npublic $answer = $yes | no;\n$yes = yes | yeah;\n"),
            new JGCompile());
        // Only the public rule is returned; the private $yes is not.
        assertArrayEquals(new String[] { "answer" }, rules);
        assertEquals("answer", service.getGrammarProperty("root"));
        // The grammar declares no mode, so the service reports voice.
        assertEquals("voice", service.getGrammarProperty("mode"));

        // a stream that fails while the native compiler writes to it is an error, not success
        try {
            // The stream throws on every write, and that failure must reach the caller as a
            // CompilerServiceException.
            service.compileFSG(null, new OutputStream() {
                public void write(int b) { throw new IllegalStateException("stream closed"); }
            });
            fail("failed FSG write reported as success");
        } catch (CompilerServiceException e) {
        }
    }

    @Test
    public void tagOfAWrappedRepeatGoesOnlyOnItsNonterminal() throws Exception
    {
        // Grammar is instantiated through an empty anonymous subclass.
        Grammar g = new Grammar() {};
        GrammarParserFactory.createParser("application/srgs").parse(g,
            new StringReader("#ABNF 1.0;\nroot $main;\npublic $main = (a b) <0-2> :\"x\";\n"), new MetaData(), new MessageLogger());
        String bgf = SRGS2BGF.toBGF(g, "main", null).toString();
        // The group becomes temporary rule #0. Its repeat and tag decorate the reference in main,
        // and the body of #0 carries neither.
        assertTrue(bgf, bgf.contains("<<main>> = <#0><0-2> :$=\"x\" ."));
        assertTrue(bgf, bgf.contains("<#0> = a b ."));
    }

    @Test
    public void syntaxErrorIsReportedAndWritten() throws Exception
    {
        CompilerService service = createService();
        // Set to all so that writeMessages emits a package.
        service.setProperty("IBMCompilerService.Save-Grammar-PKG", "all");
        String message = null;
        try {
            // The rule lacks its closing semicolon.
            service.loadGrammar("bad", "bad.gram", new StringReader("#ABNF 1.0;\npublic $a = yes\n"), new JGCompile());
            fail("grammar with a syntax error loaded");
        } catch (CompilerServiceGrammarException e) {
            message = e.getMessage();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.writeMessages(out);
        String pkg = new String(out.toByteArray(), "UTF-8");
        assertTrue(pkg, pkg.startsWith("PKG1"));
        // The package must contain the same text as the thrown exception's message.
        assertTrue(pkg, pkg.contains(message));
    }
}
