/*
 * Drives the JGCompile command line end to end against files in a temporary folder. It covers
 * format conversion, BGF and FSG output in either byte order, packages for DTMF and voice
 * grammars, error packages, other input formats, cross-grammar and lexicon references, option
 * handling and parameterised builtin grammars. Each test writes its grammar with write and runs
 * main through run to capture what it printed. It then inspects output files whose names derive
 * from the input's name.
 */
package com.ibm.speech.grammar.jgcompile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JGCompileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared grammar: a public root that references a private rule, with an optional word and a
     * tag on one alternative.
     */
    static final String ABNF = "#ABNF 1.0;\nlanguage en-US;\nroot $main;\npublic $main = I want $drink [please];\n"
        + "$drink = coffee | tea {out=\"tea\"};\n";

    /**
     * DTMF grammar in XML form: two presses, each 1 or 2.
     */
    static final String DTMF = "<?xml version=\"1.0\"?>\n<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\""
        + " mode=\"dtmf\" root=\"pin\">\n<rule id=\"pin\" scope=\"public\"><item repeat=\"2\">"
        + "<one-of><item>1</item><item>2</item></one-of></item></rule>\n</grammar>\n";

    String write(String name, String text) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        // Creates the parent folders so that nested names such as "D/sub/cities.gram" can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    byte[] read(String name) throws Exception
    {
        return Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
    }

    String text(String name) throws Exception
    {
        return new String(read(name), StandardCharsets.UTF_8);
    }

    /** Runs JGCompile as the command line does and returns what it printed. */
    static String run(String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush ensures that everything printed is already in the buffer when it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            JGCompile.main(args);
        } finally {
            // Restored in finally so that a failing main does not leave later tests printing into
            // this buffer.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void convertsBetweenAbnfAndXml() throws Exception
    {
        // The ampersand must survive the XML step and come back as plain "AT&T" in the ABNF.
        // Output names take the target format as their extension, giving g.XML and then g.ABNF.
        run("-convert", "XML", write("g.gram", ABNF.replace("coffee", "AT&T")));
        assertTrue(text("g.XML").contains("<rule id=\"main\" scope=\"public\">"));
        run("-convert", "ABNF", new File(tmp.getRoot(), "g.XML").getPath());
        String abnf = text("g.ABNF");
        assertTrue(abnf, abnf.contains("public $main = (I want $drink [please]);"));
        assertTrue(abnf, abnf.contains("$drink = (AT&T | "));
        assertTrue(abnf, abnf.contains("language en-US;"));
    }

    @Test
    public void writesBgfInTheByteOrderAndFlagsAsked() throws Exception
    {
        String g = write("g.gram", ABNF);
        run("-bgf", g);
        // Without byte-order options the file is big-endian, which is ByteBuffer's default.
        ByteBuffer bgf = ByteBuffer.wrap(read("g.bgf"));
        // The four bytes at offset 8 read "HBG2" here and "LBG2" in the little-endian file below.
        assertEquals("HBG2", new String(read("g.bgf"), 8, 4, StandardCharsets.US_ASCII));
        // The first int holds the whole file's length.
        assertEquals(read("g.bgf").length, bgf.getInt(0));
        // The int at byte 40 is 0 without -writeflags and nonzero with it.
        assertEquals(0, bgf.getInt(10 * 4));

        run("-bgf", "-littleendian", "-writeflags", "-out", new File(tmp.getRoot(), "l.bgf").getPath(), g);
        bgf = ByteBuffer.wrap(read("l.bgf")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("LBG2", new String(read("l.bgf"), 8, 4, StandardCharsets.US_ASCII));
        assertEquals(read("l.bgf").length, bgf.getInt(0));
        int flags = bgf.getInt(10 * 4);
        assertTrue(flags != 0);

        run("-bgf", "-littleendian", "-writeflags", "-ignoretags", "-out", new File(tmp.getRoot(), "i.bgf").getPath(), g);
        // Ignoring tags must change that flags word.
        assertTrue(flags != ByteBuffer.wrap(read("i.bgf")).order(ByteOrder.LITTLE_ENDIAN).getInt(10 * 4));

        // "Aa" and "BB" share a hash code: their groups still become two temporary rules
        String group = "#ABNF 1.0;\nlanguage en-US;\nroot $main;\npublic $main = (Aa x) <0-2> (%s x) <0-2>;\n";
        // String.hashCode gives 65*31+97 = 2112 for "Aa" and 66*31+66 = 2112 for "BB", but 2113
        // for "Ab", so only same.gram has colliding groups; equal file lengths show that both of
        // its groups were kept.
        run("-bgf", write("same.gram", String.format(group, "BB")));
        run("-bgf", write("other.gram", String.format(group, "Ab")));
        assertEquals(read("other.bgf").length, read("same.bgf").length);
    }

    @Test
    public void packagesDtmfAndReadsThePackageBack() throws Exception
    {
        // With no output option a grammar is packaged into a .pkg named after the input.
        run(write("pin.grxml", DTMF));
        byte[] pkg = read("pin.pkg");
        assertEquals("PKG1", new String(pkg, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("bgf\0", new String(pkg, 8, 4, StandardCharsets.US_ASCII));
        // The int at byte 4 is read in native byte order and must be 16.
        assertEquals(16, ByteBuffer.wrap(pkg).order(ByteOrder.nativeOrder()).getInt(4));

        int files = tmp.getRoot().list().length;
        // -v on a .pkg reads the package back and prints what it finds.
        String printed = run("-v", new File(tmp.getRoot(), "pin.pkg").getPath());
        assertTrue(printed, printed.contains("Grammar is pre-compiled of type: application/x-ibmpkg"));
        assertTrue(printed, printed.contains("GrammarDocumentService.releaseDocument('<"));
        assertTrue(printed, printed.contains("Grammar.mode: dtmf"));
        // Reading a package back creates no files.
        assertEquals(files, tmp.getRoot().list().length);
    }

    @Test
    public void grammarErrorsGoToTheErrorPackage() throws Exception
    {
        String printed = run("-pkgFormat", "all", "-bgf",
            write("undef.gram", "#ABNF 1.0;\nlanguage en-US;\nroot $a;\npublic $a = hello $missing;\n"));
        // The printed text is RuleResolver's message for an unresolved reference.
        assertTrue(printed, printed.contains("rule 'missing' not found"));
        // File.length is also 0 for a file that does not exist, so this holds whether the .bgf was
        // left empty or never made.
        assertFalse(new File(tmp.getRoot(), "undef.bgf").length() > 0);
        // Errors go to a package named after the input with -err added.
        String pkg = text("undef-err.pkg");
        assertTrue(pkg, pkg.startsWith("PKG1") && pkg.contains("msg\0"));
        // The entry ends with the rule suffix in the same form that
        // CompilerServiceGrammarException.toString appends.
        assertTrue(pkg, pkg.contains("error: rule 'missing' not found in the grammar rule:'missing'"));

        // Two spaces between the version and the encoding produce a header message, and the error
        // package still appears.
        printed = run("-v", write("hdr.gram", "#ABNF 1.0  UTF-8;\npublic $a = hi;\n"));
        assertTrue(printed, printed.contains("there shouldn't be more than one space char after version"));
        assertTrue(printed, printed.contains("GrammarDocumentService.releaseDocument('<"));
        assertTrue(new File(tmp.getRoot(), "hdr-err.pkg").exists());
    }

    @Test
    public void readsJsgfAndBnf() throws Exception
    {
        write("drinks.jsgf", "#JSGF V1.0;\ngrammar drinks;\npublic <main> = I want <drink>;\n<drink> = coffee | tea;\n");
        // -mediatype picks the JSGF parser, and -dir names the folder in which the bare name
        // drinks is found as drinks.jsgf.
        run("-mediatype", "application/x-jsgf", "-dir", tmp.getRoot().getPath(), "-convert", "ABNF",
            "-out", new File(tmp.getRoot(), "jsgf.ABNF").getPath(), "drinks");
        assertTrue(text("jsgf.ABNF"), text("jsgf.ABNF").contains("public $main = (I want $drink);"));

        // In BNF the doubled angle brackets mark the root rule and a period ends each rule.
        run("-bnf", "-convert", "ABNF", write("b.bnf", "<<main>> = I want <drink> .\n<drink> = coffee | tea .\n"));
        assertTrue(text("b.ABNF"), text("b.ABNF").contains("$drink = (coffee | tea);"));
    }

    @Test
    public void resolvesGrammarAndLexiconReferences() throws Exception
    {
        write("D/main.gram", "#ABNF 1.0;\nlanguage en-US;\nroot $trip;\nlexicon <words.xml>;\n"
            + "public $trip = fly to $<sub/cities.gram#city>;\n");
        write("D/sub/cities.gram", "#ABNF 1.0;\nlanguage en-US;\npublic $city = boston | tomato;\n");
        write("D/words.xml", "<?xml version=\"1.0\"?>\n<lexicon version=\"1.0\" xml:lang=\"en-US\" alphabet=\"x-ibmasr\">\n"
            + "<lexeme><spelling>tomato</spelling><phoneme>T AX M EY T OW</phoneme></lexeme>\n</lexicon>\n");
        String out = new File(tmp.getRoot(), "trip.bgf").getPath();
        // The relative references sub/cities.gram and words.xml resolve against the folder of
        // main.gram.
        run("-dir", new File(tmp.getRoot(), "D").getPath(), "-bgf", "-out", out, "main.gram");
        String bgf = text("trip.bgf");
        // The referenced rule's name is pooled in its namespace-qualified form, followed by its
        // words.
        assertTrue(bgf, bgf.contains("sub/cities.gram#city\0boston\0tomato\0"));
        // The lexicon pronunciation of tomato is carried into the BGF.
        assertTrue(bgf, bgf.contains("T AX M EY T OW"));
    }

    @Test
    public void optionsChangeTheOutput() throws Exception
    {
        String g = write("two.gram", "#ABNF 1.0;\nmeta \"author\" is \"Jo\";\npublic $a = yes;\npublic $b = no;\n");
        String printed = run("-bgf", g);
        // The grammar has two public rules and no root declaration, so compiling fails without
        // -all.
        assertTrue(printed, printed.contains("A root rule required for compilation cannot be found."));

        // -all compiles every public rule, -language overrides the locale and -prop sets a service
        // property. With -v and -measure the run also prints the property, the meta declaration
        // and a timing line.
        printed = run("-v", "-measure", "-all", "-language", "fr-CA", "-prop", "IBMCompilerService.checkPkgMode=true",
            "-bgf", "-out", new File(tmp.getRoot(), "all.bgf").getPath(), g);
        assertTrue(printed, printed.contains(": V IBMCompilerService.checkPkgMode = true"));
        assertTrue(printed, printed.contains("', 'author', 'Jo', 'meta')"));
        assertTrue(printed, printed.contains("] M Finished Measure"));
        String bgf = text("all.bgf");
        // The locale is pooled in underscore form, fr_CA, and both rules appear in the pool.
        assertTrue(bgf, bgf.contains("fr_CA\0") && bgf.contains("#a\0") && bgf.contains("#b\0"));
    }

    @Test
    public void packagesVoiceGrammarThroughTheNativeCompiler() throws Exception
    {
        String root = tmp.newFolder("speech").getPath();
        // -taskid with -SPCH_ROOT sends a voice grammar through the native compiler into a
        // package.
        run("-taskid", "T", "-SPCH_ROOT", root, "-pkgFormat", "all", write("v.gram", ABNF));
        byte[] pkg = read("v.pkg");
        // The section tag at byte 8 is "fsg\0" here, where the DTMF package had "bgf\0".
        assertEquals("PKG1fsg\0", new String(pkg, 0, 4, StandardCharsets.US_ASCII) + new String(pkg, 8, 4, StandardCharsets.US_ASCII));
        // -pkgFormat all adds the language and message sections.
        assertTrue(text("v.pkg").contains("lang") && text("v.pkg").contains("msg\0"));

        String printed = run("-v", new File(tmp.getRoot(), "v.pkg").getPath());
        assertTrue(printed, printed.contains("Grammar is pre-compiled"));
        assertTrue(printed, printed.contains("Grammar.mode: voice"));
        assertTrue(printed, printed.contains("Grammar.language: en_US"));
    }

    @Test
    public void writesFsg() throws Exception
    {
        run("-fsg", write("f.gram", ABNF));
        ByteBuffer fsg = ByteBuffer.wrap(read("f.fsg")).order(ByteOrder.nativeOrder());
        // An FSG file also starts with its own length, read in native byte order.
        assertEquals(read("f.fsg").length, fsg.getInt(0));
        // The words are stored as consecutive zero-terminated strings.
        assertTrue(text("f.fsg").contains("coffee\0tea"));
    }

    @Test
    public void packagingWithoutSpeechRootFails() throws Exception
    {
        String g = write("s.gram", ABNF);
        // -taskid asks for a package, and a package needs the speech root.
        String printed = run("-taskid", "T", g);
        assertTrue(printed, printed.contains("IBMCompilerService.SPCH_ROOT property must be set to build package."));
        assertTrue(new File(tmp.getRoot(), "s-err.pkg").exists());

        // write makes a regular file, so the speech root exists but is not a folder.
        printed = run("-taskid", "T", "-SPCH_ROOT", write("notadir", ""), g);
        assertTrue(printed, printed.contains("is not a directory"));
    }

    /**
     * DTMF digit string: one or more digits, each 0, 1 or 2.
     */
    static final String DIGITS = "#ABNF 1.0;\nmode dtmf;\nroot $digits;\npublic $digits = $digit <1->;\n$digit = 0 | 1 | 2;\n";

    @Test
    public void parameterizesBuiltinGrammars() throws Exception
    {
        // The builtin: prefix takes a grammar path followed by query parameters, and the output is
        // named after the file without the query.
        String digits = "builtin:" + write("digits.gram", DIGITS);
        run(digits + "?length=5");
        assertEquals("PKG1", new String(read("digits.pkg"), 0, 4, StandardCharsets.US_ASCII));
        // minlength and maxlength replace the open repeat <1-> with <2-4>.
        run("-convert", "ABNF", digits + "?minlength=2&maxlength=4");
        assertTrue(text("digits.ABNF"), text("digits.ABNF").contains("public $digits = $digit <2-4>;"));

        // y and n replace the digits in the yes and no rules.
        run("-convert", "ABNF", "builtin:" + write("boolean.gram",
            "#ABNF 1.0;\nmode dtmf;\nroot $answer;\npublic $answer = $yes | $no;\n$yes = 1;\n$no = 2;\n") + "?y=7&n=9");
        assertTrue(text("boolean.ABNF"), text("boolean.ABNF").contains("$yes = 7;") && text("boolean.ABNF").contains("$no = 9;"));
    }

    @Test
    public void badBuiltinParameterIsReported() throws Exception
    {
        // A non-numeric length is rejected and still produces the error package.
        String printed = run("builtin:" + write("digits.gram", DIGITS) + "?length=x");
        assertTrue(printed, printed.contains("The parameter 'length=x' is invalid"));
        assertTrue(new File(tmp.getRoot(), "digits-err.pkg").exists());

        // A parameter with no '=' is reported with an empty value.
        printed = run("builtin:" + new File(tmp.getRoot(), "digits.gram").getPath() + "?length");
        assertTrue(printed, printed.contains("The parameter 'length=' is invalid"));
    }
}
