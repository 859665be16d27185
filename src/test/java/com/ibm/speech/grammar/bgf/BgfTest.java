/*
 * Checks the BGF layer: the in-memory string pool's ids, offsets and bytes, that BGFData's header
 * agrees with the arrays it builds, that a Grammar writes exactly the tokens it counts, and that a
 * token's value array equals the words it writes.
 */
package com.ibm.speech.grammar.bgf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Test;

public class BgfTest
{
    @Test
    public void memoryStringPoolPoolsEachTextOnce() throws Exception
    {
        MemoryStringPool pool = new MemoryStringPool();
        // Ids start at 1 and a repeated text gets its first id back, so adding "yes" twice leaves
        // two entries plus the slot before id 1, hence a count of 3.
        assertEquals(1, pool.add(new Text("yes")));
        assertEquals(2, pool.add(new Text("no")));
        assertEquals(1, pool.add(new Text("yes")));
        assertEquals(3, pool.getCount());
        // Offsets index into the pooled bytes: "yes" starts at byte 1, after the leading zero
        // byte, and "no" starts at byte 5, after the three letters of "yes" and their terminator.
        assertEquals(1, pool.getoffset()[1]);
        assertEquals(5, pool.getoffset()[2]);
        assertArrayEquals("\0yes\0no\0".getBytes("UTF-8"), pool.getBytes("UTF-8"));
        try {
            // A null string is rejected with a checked exception, not a NullPointerException.
            pool.add(new Text(null));
            fail("null string pooled");
        } catch (StringPoolException e) {
            assertEquals("cannot add null string to the StringPool", e.getMessage());
        }
    }

    @Test
    public void bgfDataHeaderMatchesItsArrays() throws Exception
    {
        BGFData data = new BGFData(Locale.US);
        // Builds main with two weighted alternatives, a word and a reference to other, then builds
        // other with one word. Each AddRule and AddAlt is closed in order before setRoot and
        // getData.
        data.AddRule("main");
        data.AddAlt(1.0f);
        data.AddTerminal("yes");
        data.EndAlt();
        data.AddAlt(0.5f);
        data.AddInternNonTerminal("other", 0, 3);
        data.EndAlt();
        data.EndRule();
        data.AddRule("other");
        data.AddAlt(1.0f);
        data.AddTerminal("no");
        data.EndAlt();
        data.EndRule();
        data.setRoot("main");
        BGFData.trio trio = data.getData();

        assertEquals(trio.tokens.length, trio.header[BGFData.trio.NTOKENS]);
        assertEquals(2, trio.header[BGFData.trio.NRULES]);
        assertEquals(trio.pool.length, trio.header[BGFData.trio.LWORDS]);
        assertEquals(trio.SpellingOffsets.length, trio.header[BGFData.trio.NWORDS]);
        // LHEAD counts bytes, four for each header int.
        assertEquals(trio.header.length * 4, trio.header[BGFData.trio.LHEAD]);
        // each rule body starts right after its rule name token
        int main = data.getStringPool().getId(new Text("main"));
        int other = data.getStringPool().getId(new Text("other"));
        // Rules2 is indexed by pool id and gives where a rule's body starts in the token array;
        // main's name token is token 0, so its body starts at 1.
        assertEquals(1, trio.Rules2[main]);
        // For other, the token just before its body must be its rule name token in raw form.
        assertEquals(Token.RuleNameToken.createRaw(other), trio.tokens[trio.Rules2[other] - 1]);
    }

    @Test
    public void grammarWritesTheTokensItCounts() throws Exception
    {
        Grammar g = new Grammar(new RuleName("main"));
        g.setLocale(Locale.US);
        g.addTag("global");
        Rule main = new Rule(g.getRootRuleIdentifier());
        Alt alt = new Alt();
        Terminal yes = new Terminal("yes");
        // The terminal carries repeats, a weight and a tag together, so the count has to cover
        // every decoration.
        yes.setRepeats(2, 5);
        yes.setWeight(0.5f);
        yes.addTag("answer");
        alt.append(yes);
        TempNonTerminal tmp = g.createTempNonTerminal();
        // Gives the temporary reference an unbounded repeat.
        tmp.setRepeats(0, Symbol.INFINITE_REPEAT);
        alt.append(tmp);
        alt.append(new InternNonTerminal("other.gram", "no"));
        alt.setTranslation("out");
        main.append(alt);
        g.add(main);
        // The temporary rule is keyed by the identifier taken from its reference, so the reference
        // and the rule share one number.
        Rule group = new Rule(tmp.getRuleIdentifier());
        Alt garbage = new Alt();
        garbage.append(SpecialSymbol.GARBAGE.create());
        group.append(garbage);
        // An empty alternative still counts and writes its end token.
        group.append(new Alt());
        g.add(group);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryStringPool pool = new MemoryStringPool();
        int lData = g.write(out, pool, false);
        assertEquals(out.size(), lData);
        int headerLength = 56;
        // Removes the 56-byte header and the pooled strings from the output; what remains must be
        // exactly tokenCount four-byte tokens.
        assertEquals(g.tokenCount(), (out.size() - headerLength - pool.getBytes("UTF-8").length) / 4);

        // a terminal's values are the words it writes: symbol, weight, repeats, annotation
        Token.TerminalToken terminal = new Token.TerminalToken(5);
        // Weight 0.5 is converted by Symbol.W2I into the integer form that the weight token holds.
        terminal.setWeight(new Token.WeightToken(Symbol.W2I(0.5f)));
        terminal.setRepeats(new Token.IntegerToken(2), new Token.IntegerToken(5));
        terminal.setAnnotation(new Token.AnnotationToken(7));
        ByteArrayOutputStream words = new ByteArrayOutputStream();
        terminal.write(new Token.BigEndianTokenDataOutputStream(words));
        int[] values = terminal.getTokenValues();
        assertEquals(words.size() / 4, values.length);
        java.nio.IntBuffer written = java.nio.ByteBuffer.wrap(words.toByteArray()).asIntBuffer();
        // Hex strings make a mismatch readable word by word; the written stream is big-endian,
        // which matches ByteBuffer's default order.
        for (int i = 0; i < values.length; i++)
            assertEquals(Token.toHexString(written.get(i)), Token.toHexString(values[i]));
    }
}
