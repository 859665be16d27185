/*
 * Tests the grammar readers end to end. Each test builds a Grammar or Lexicon from inline text
 * through the shared helpers, which pick a parser by media type. It then checks the rules, printed
 * forms and errors that result. The XML fixture is reused with string edits to make variant
 * inputs. One test turns XML validation off through a system property and restores it in a finally
 * block, because the DTD check in reportsGrammarFaults needs validation on.
 */
package com.ibm.speech.grammar.srgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.speech.grammar.lexicon.Lexeme;
import com.ibm.speech.grammar.lexicon.Lexicon;
import com.ibm.speech.grammar.lexicon.XMLLexiconSAXParser;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

public class SrgsTest
{
    /**
     * SRGS XML fixture: root main repeats the reference to drink one or two times, and the second
     * alternative of drink ends in the special NULL rule. Later tests edit it by plain string
     * replacement, so each replaced text must occur where those tests expect; for example, coffee
     * appears only once.
     */
    static final String XML =
        "<?xml version=\"1.0\"?>\n"
        + "<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" xml:lang=\"en-US\" root=\"main\">\n"
        + "<lexicon uri=\"words.pls\"/>\n"
        + "<rule id=\"main\" scope=\"public\">I want <item repeat=\"1-2\"><ruleref uri=\"#drink\"/></item></rule>\n"
        + "<rule id=\"drink\"><one-of><item>coffee</item><item>tea<ruleref special=\"NULL\"/></item></one-of></rule>\n"
        + "</grammar>\n";

    static Grammar parse(String mediaType, String text) throws Exception
    {
        // An empty anonymous subclass gives a Grammar instance that the parser fills in place.
        // Each call gets its own MetaData and MessageLogger, so anything they collect is dropped.
        Grammar g = new Grammar() {};
        GrammarParserFactory.createParser(mediaType).parse(g, new StringReader(text), new MetaData(), new MessageLogger());
        return g;
    }

    static void assertRules(Grammar g, String... rules)
    {
        // With false, every rule is listed, public or not. Both arrays are sorted so the order of
        // definition does not matter, which also reorders the caller's varargs array.
        String[] listed = g.listRules(false);
        Arrays.sort(listed);
        Arrays.sort(rules);
        assertEquals(Arrays.asList(rules), Arrays.asList(listed));
    }

    @Test
    public void parsesEachFormat() throws Exception
    {
        Grammar xml = parse("application/srgs+xml", XML);
        assertRules(xml, "main", "drink");
        assertEquals("main", xml.getRoot());
        // The printed form is ABNF-like: the 1-2 repeat becomes a <1-2> suffix and the special
        // NULL reference prints as $NULL.
        assertTrue(xml.toString().contains("public $main = (I want $drink <1-2>);"));
        assertTrue(xml.toString().contains("$drink = (coffee | ((tea $NULL)));"));

        // the XML form printed from a grammar parses back to the same rules
        StringBuffer printed = new StringBuffer();
        // print() yields the XML text as elements, one per line. They are joined with newlines and
        // parsed again, and the two grammars are compared by their toString forms.
        for (Enumeration e = xml.print().elements(); e.hasMoreElements();)
            printed.append(e.nextElement()).append('\n');
        assertEquals(xml.toString(), parse("application/srgs+xml", printed.toString()).toString());

        Grammar abnf = parse("application/srgs",
            "#ABNF 1.0 UTF-8;\nlanguage en-US;\nroot $main;\npublic $main = I want $drink [please];\n$drink = coffee | tea;\n");
        assertRules(abnf, "main", "drink");
        assertEquals("(coffee | tea)", abnf.getRuleExpansion("drink").toString());

        Grammar jsgf = parse("application/x-jsgf",
            "#JSGF V1.0;\ngrammar drinks;\npublic <main> = I want <drink>;\n<drink> = coffee | tea;\n");
        assertRules(jsgf, "main", "drink");
        // With true, only the public rule is listed.
        assertEquals(Arrays.asList("main"), Arrays.asList(jsgf.listRules(true)));

        // element names in another case, read without validation
        System.setProperty("com.ibm.speech.grammar.validate", "none");
        try {
            assertRules(parse("application/srgs+xml", XML.replace("<rule", "<RULE").replace("</rule>", "</RULE>")), "main", "drink");
        } finally {
            System.clearProperty("com.ibm.speech.grammar.validate");
        }

        // In this BNF form, doubled angle brackets mark the root rule, ? marks an optional word
        // and each rule ends with a period. validate must then accept main without throwing.
        Grammar bnf = parse("application/x-ibmbnf", "<<main>> = I want <drink> please? .\n<drink> = coffee | tea .\n");
        assertRules(bnf, "main", "drink");
        assertEquals("main", bnf.getRoot());
        bnf.validate("main", null);
    }

    static Lexicon parseLexicon(String text, MetaData meta) throws Exception
    {
        Lexicon lexicon = new Lexicon(null);
        new XMLLexiconSAXParser().parse(lexicon, new StringReader(text), meta, new MessageLogger());
        return lexicon;
    }

    @Test
    public void parsesLexicon() throws Exception
    {
        MetaData meta = new MetaData();
        Lexicon lexicon = parseLexicon(
            "<?xml version=\"1.0\"?>\n<lexicon version=\"1.0\" xml:lang=\"en-US\" alphabet=\"x-ibmasr\">\n"
            + "<meta name=\"author\" content=\"Jo\"/>\n"
            + "<lexeme id=\"t\"><spelling>tomato</spelling>"
            + "<phoneme priority=\"2\">T AX M AA T OW</phoneme><phoneme priority=\"1\">T AX M EY T OW</phoneme>"
            + "<phoneme priority=\"3\">T AX M EY T OW</phoneme></lexeme>\n"
            + "<lexeme info=\"a &amp; &quot;b&quot;\"><spelling>AT&amp;T</spelling><sounds-like>A T and T</sounds-like></lexeme>\n"
            + "</lexicon>\n", meta);
        assertEquals(2, lexicon.size());
        assertEquals("Jo", meta.getMetaValue("meta", "author"));

        // the last phoneme given for a pronunciation replaces the earlier ones
        Lexeme tomato = lexicon.getLexeme("t");
        assertTrue(tomato.hasSpelling("tomato"));
        // The pronunciation T AX M EY T OW is given with priority 1 and then 3. It keeps 3 and
        // counts once, which leaves two phonemes, and the printed form lists them from priority 3
        // down to 2.
        assertEquals(3, tomato.getPhoneme("T AX M EY T OW").getPriority());
        int phonemes = 0;
        for (java.util.Iterator i = tomato.phonemes(); i.hasNext(); i.next())
            phonemes++;
        assertEquals(2, phonemes);
        assertTrue(lexicon.toString(), lexicon.toString().contains("[t] 'tomato' = /T AX M EY T OW/<3> /T AX M AA T OW/<2>;"));

        // the XML form reads back to the same lexemes
        java.io.StringWriter xml = new java.io.StringWriter();
        lexicon.toXML(new java.io.PrintWriter(xml));
        Lexicon again = parseLexicon(xml.toString(), new MetaData());
        for (Enumeration e = again.lexemes(); e.hasMoreElements();) {
            Lexeme lexeme = (Lexeme) e.nextElement();
            if (null == lexeme.getId()) {
                assertTrue(xml.toString(), lexeme.hasSpelling("AT&T"));
                assertEquals("a & \"b\"", lexeme.getInfo());
            }
        }
        assertEquals(lexicon.toString(), again.toString());
    }

    @Test
    public void parsesTokensAgainstRules() throws Exception
    {
        // a repeat that a failed alternative tried is still free for the next one
        Grammar g = parse("application/srgs", "#ABNF 1.0;\nroot $r;\npublic $r = (a | a b) <0-2>;\n");
        // For the tokens a b a b, the first pass takes a, then b fails both alternatives. The
        // match backs up and uses a b twice, within the limit of 2. The tokens a a a need three
        // repeats and fail.
        assertNotNull(g.parse(new String[] { "a", "b", "a", "b" }, "r", null));
        assertNull(g.parse(new String[] { "a", "a", "a" }, "r", null));

        // references that no grammar holds compare equal both ways
        URIRuleRef one = new URIRuleRef("other.gram#r", null, null);
        URIRuleRef two = new URIRuleRef("other.gram#r", null, null);
        assertEquals(0, one.compareTo(two));
        assertEquals(0, two.compareTo(one));
    }

    @Test
    public void reportsGrammarFaults() throws Exception
    {
        try {
            // Two spaces separate the version from the encoding. The exact message text is
            // compared, so rewording it breaks this test.
            parse("application/srgs", "#ABNF 1.0  UTF-8;\npublic $a = hi;\n");
            fail("header with two spaces accepted");
        } catch (GrammarParseException e) {
            assertEquals("parse ABNF header error: there shouldn't be more than one space char after version.", e.getMessage());
        }

        // Parsing accepts a reference to an undefined rule; only validate reports it, naming the
        // rule.
        Grammar g = parse("application/srgs", "#ABNF 1.0;\nroot $a;\npublic $a = hi $missing;\n");
        try {
            g.validate(null);
            fail("undefined rule accepted");
        } catch (InvalidRuleException e) {
            assertEquals("missing", e.ruleName);
        }

        try {
            // Validation is on by default here, so an element outside the grammar DTD is rejected
            // at parse time and the message names it.
            parse("application/srgs+xml", XML.replace("coffee", "<bogus/>"));
            fail("grammar that breaks the DTD accepted");
        } catch (GrammarParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("bogus"));
        }
    }
}
