/*
 * Keeps a stack of rule expansions and renders it as a flat string of rule references, quoted
 * tokens and {!...!} tags. Callers build the stack with push and can rewind it with getPosition
 * and setPosition. Rendering pops from the top, and each expansion type pops the entries beneath
 * it that make up its contents: one for a rule reference, size times minimum repeat count for an
 * item, and one for a one-of. toString works on the live stack and then puts back a cloned copy,
 * while getTags only reads the stack. Popping an empty stack gives null, which renders as an empty
 * string and ends the loops.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class LogicalParseStructure {

    private static final String CLASS_NAME = "srgs.LogicalParseStructure.class";

    // tracing
    static final ITracer tracer = Grammar.tracer;
    static final ILogger logger = Grammar.logger;

    /**
     * Raw stack of RuleExpansion entries; the top is the most recently pushed expansion and is the
     * first one rendered.
     */
    Stack _stack = null;

    LogicalParseStructure() {
        _stack = new Stack();
    }

    public String toString() {
        // save a copy of the stack

        Stack stack = (Stack) _stack.clone();
        String out = "";

        // Each leading Tag on top is rendered and followed by a comma; the first non-Tag then
        // renders recursively and pops whatever it contains, so out ends with that expansion's
        // text, or nothing if the stack ran out.
        RuleExpansion exp = next();
        while (exp instanceof Tag) {

            out += toString((Tag) exp);

            // Tag means another one follows at list
            out += ',';
            exp = next();
        }

        out += toString(exp);
        // restore stack for other functions that may be called
        // but don't touch the list of Tags
        _stack = stack;

        return out;
    }

    /**
     * Collects the tags and semantic tags of the expansions on the stack,
     * topmost first.
     *
     * @return String[]
     */
    public String[] getTags() {

        // Walks the stack from bottom to top without popping; a Tag contributes its getTag value,
        // any other expansion its $= tag when it has a literal, and expansions without one are
        // skipped.
        Vector slice = new Vector();
        RuleExpansion exp;
        for (Enumeration elements = _stack.elements(); elements
                .hasMoreElements(); ) {

            exp = (RuleExpansion) elements.nextElement();

            if (exp instanceof Tag) {
                slice.addElement(((Tag) exp).getTag());
                continue;
            }

            String si = exp.getSITag();

            if (null != si) {
                slice.addElement(si);
            }
        }

        // The enumeration runs bottom first, so reversing puts the topmost entry's tag at index 0.
        Collections.reverse(slice);
        String[] out = new String[slice.size()];
        slice.copyInto(out);

        return out;
    }

    /**
     * Every renderer consumes the stack through this method; since it is pop, an empty stack
     * yields null.
     */
    private RuleExpansion next() {
        return pop();
    }

    private String toString(RuleExpansion exp) {
        // Null comes from popping an empty stack, and rendering it as empty text is what stops the
        // loops that keep popping.
        if (null == exp) {
            return "";
        }

        if (exp instanceof RuleRef) {
            return toString((RuleRef) exp);
        } else if (exp instanceof Token) {
            return toString((Token) exp);
        } else if (exp instanceof Tag) {
            return toString((Tag) exp);
        } else if (exp instanceof Item) {
            return toString((Item) exp);
        } else if (exp instanceof OneOf) {
            return toString((OneOf) exp);
        }

        String out = "";

        if (tracer.isLevel3()) {
            tracer.trace(null, 16L, CLASS_NAME, "toString",
                    "Unknown");
        }

        // Any other expansion type keeps popping and rendering entries, separated by commas, until
        // one renders as empty text, for example when the stack is exhausted.
        boolean bComma = false;
        String fragment;            
        while (true) {
            fragment = toString(next());
            if (fragment.length() == 0) {
                break;
            }
            if (bComma) {
                fragment = new StringBuffer().append(",").append(fragment)
                        .toString();
            }
            out = out.concat(fragment);
            bComma = true;
        }

        return out;
    }

    private String toString(RuleRef rule) {

        // A special rule reference renders as nothing and, unlike other references, pops no entry
        // for its contents.
        if (rule instanceof SpecialRuleRef) {
            return "";
        }

        String stringResult = new StringBuffer().append("$")
                .append(rule.getName()).toString();

        // A URI reference is written as $<name>, plus ~<type> when a media type is set; for
        // example, name g with type t gives $<g>~<t>.
        if (rule instanceof URIRuleRef) {
            stringResult = new StringBuffer().append("$<")
                    .append(rule.getName()).append(">").toString();
            String mediaType = ((URIRuleRef) rule).getMediaType();
            if (null != mediaType) {
                stringResult = stringResult.concat("~")
                        .concat(new StringBuffer().append("<").append(mediaType)
                                .append(">").toString());
            }
        }

        // The entry just below the reference is its content, so a Token a under RuleRef r renders
        // as $r["a"], followed by the reference's own semantic tag if it has one.
        return new StringBuffer().append(stringResult).append("[")
                .append(toString(next())).append("]").append(siTag(rule))
                .toString();
    }

    private String toString(Token token) {

        String stringResult = new StringBuffer().append("\"")
                .append(token.getText()).append("\"").toString();

        return new StringBuffer().append(stringResult).append(siTag(token))
                .toString();
    }

    private String toString(Tag tag) {
        String out = tag.toString();
        // Text that already starts with {! is kept as it is, so the wrapping is added at most
        // once.
        if (!out.startsWith("{!")) {
            out = new StringBuffer().append("{!").append(out).append("!}")
                    .toString();
        }
        return out;
    }

    private String toString(Item item) {

        int length = item.size();

        Vector vExpansions = new Vector();
        RuleExpansion exp;

        String out = "";

        boolean bComma = false;

        int minRepeat = item.getMinRepeat();
        if (tracer.isLevel3()) {
            tracer.trace(
                    null,
                    16L,
                    CLASS_NAME,
                    "toString(Item)",
                    new StringBuffer().append("Item : ").append(item)
                            .toString());
        }

        // Pops minRepeat times the item's size entries: two children with minRepeat 1 pop two
        // entries, and minRepeat 0 pops none; empty renderings are dropped.
        for (int i = 0; i < minRepeat; i++) {
            for (int j = 0; j < length; j++) {
                String strResult = toString(next());

                if (null != strResult && strResult.length() > 0) {
                    vExpansions.addElement(strResult);
                }
            }
        }

        for (int j = 0; j < vExpansions.size(); j++) {
            String strResult = (String) vExpansions.elementAt(j);
            if (bComma && 0 != strResult.length()) {
                strResult = new StringBuffer().append(",").append(strResult)
                        .toString();
            }
            out = out.concat(strResult);
            bComma = true;
        }

        // The item's own semantic tag follows its children, and siTag supplies the separating
        // comma itself.
        return new StringBuffer().append(out).append(siTag(item)).toString();
    }

    private String toString(OneOf one) {
        // A one-of contributes only the single entry below it, plus its own semantic tag.
        return new StringBuffer().append(toString(next())).append(siTag(one))
                .toString();
    }

    /**
     * Gives a comma followed by the $= tag from getSITag, passed through toString(Tag) for its {!
     * !} wrapping; gives empty text when there is no literal.
     */
    private String siTag(RuleExpansion expansion) {
        String tag = expansion.getSITag();

        if (null == tag) {
            return "";
        }

        return new StringBuffer().append(",").append(toString(new Tag(tag)))
                .toString();
    }

    /**
     * Adds the expansion on top; the rest only traces the short class name (com.x.Token becomes
     * Token) and the new depth, which is the entry's 1-based position.
     */
    void push(RuleExpansion exp) {

        _stack.push(exp);

        String classname = exp.getClass().getName();
        int index = classname.lastIndexOf('.');
        if (index >= 0) {
            classname = classname.substring(index + 1);
        }

        if (tracer.isLevel3()) {
            tracer.trace(null, 16L, CLASS_NAME, "push",
                    new StringBuffer().append("Pushed `").append(classname)
                            .append("` - '").append(exp).append("' @ ")
                            .append(getPosition()).append("#")
                            .append(exp.hashCode()).toString());
        }
    }

    /**
     * Removes the top entry, or returns null instead of throwing when the stack is empty; the
     * traced position adds one to show the depth the entry had before it was removed.
     */
    RuleExpansion pop() {
        try {
            RuleExpansion exp = (RuleExpansion) _stack.pop();

            String classname = exp.getClass().getName();
            int index = classname.lastIndexOf('.');
            if (index >= 0) {
                classname = classname.substring(index + 1);
            }

            if (tracer.isLevel3()) {
                tracer.trace(null, 16L, CLASS_NAME, "pop",
                        new StringBuffer().append("Popped `").append(classname)
                                .append("` - '").append(exp).append("' @ ")
                                .append(getPosition() + 1).append("#")
                                .append(exp.hashCode()).toString());
            }

            return exp;
        } catch (EmptyStackException e) {
            return null;
        }
    }

    int getPosition() {
        return _stack.size();
    }

    /**
     * Vector.setSize truncates to n entries, dropping everything pushed since a depth saved with
     * getPosition; a larger n pads the stack with null entries.
     */
    void setPosition(int n) {
        _stack.setSize(n);
    }
}
