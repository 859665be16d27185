package com.ibm.speech.grammar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.speech.grammar.jgcompile.JGCompile;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Locale;

import org.junit.Test;

public class CompilerServiceTest
{
    static CompilerService createService() throws Exception
    {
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
        assertArrayEquals(new String[] { "answer" }, rules);
        assertEquals("answer", service.getGrammarProperty("root"));
        assertEquals("voice", service.getGrammarProperty("mode"));
    }

    @Test
    public void syntaxErrorIsReportedAndWritten() throws Exception
    {
        CompilerService service = createService();
        service.setProperty("IBMCompilerService.Save-Grammar-PKG", "all");
        String message = null;
        try {
            service.loadGrammar("bad", "bad.gram", new StringReader("#ABNF 1.0;\npublic $a = yes\n"), new JGCompile());
            fail("grammar with a syntax error loaded");
        } catch (CompilerServiceGrammarException e) {
            message = e.getMessage();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.writeMessages(out);
        String pkg = new String(out.toByteArray(), "UTF-8");
        assertTrue(pkg, pkg.startsWith("PKG1"));
        assertTrue(pkg, pkg.contains(message));
    }
}
