/*
 * Writes indented XML to a Writer, closing start tags lazily. An element stays open until a child
 * or text arrives; one with no content ends as "/>" and one with content ends with "</name>".
 * startDocument must run first because it creates the stack. attribute calls must follow
 * startElement directly, before any child or text.
 */
package com.ibm.speech.grammar.util;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Element depth equals the stack size, so each level of nesting adds one copy of the indent
 * string.
 */
public class XMLWriter
{
    protected PrintWriter _pw;
    protected Stack _elementStack;
    protected String _indent = "\t";

    class Element {
	Element(String name) {
	    this.name = name;
	    open = true;
	}

	String name;
	/**
	 * True while the start tag still lacks its closing '>', so attributes may still be added.
	 */
	boolean open;
    }

    public XMLWriter(Writer writer) {
	_pw = new PrintWriter(writer);
    }

    public void setIndent(String s) {
	_indent = s;
    }

    /**
     * Creates the stack; calling startElement, characters or endElement before this would fail on
     * a null stack.
     */
    public void startDocument() {
	_elementStack = new Stack();
	_pw.println("<?xml version=\"1.0\"?>");
    }

    /**
     * Closes every element still open, innermost first.
     */
    public void endDocument() {
	while (!_elementStack.empty()) {
	    endElement();
	}
	_elementStack = null;
    }

    public void comment(String comment) {
	_pw.println("<!--");
	_pw.println(comment);
	_pw.println("-->");
    }

    public void startElement(String elementName) {
	finishStartElement();

	_elementStack.push(new Element(elementName));
	indent(_elementStack.size() - 1);
	_pw.print("<");
	_pw.print(elementName);
    }

    public void attribute(String attrName, String value) {
	_pw.print(" ");
	_pw.print(attrName);
	_pw.print("=\"");
	// The text is escaped first, so for example 'a<"b' becomes 'a&lt;&quot;b'.
	_pw.print(escape(value).replace("\"", "&quot;"));
	_pw.print('"');
    }

    public void attribute(String attrName, int value) {
	_pw.print(" ");
	_pw.print(attrName);
	_pw.print("=\"");
	_pw.print(value);
	_pw.print('"');
    }

    public void attribute(String attrName, boolean value) {
	_pw.print(" ");
	_pw.print(attrName);
	_pw.print("=\"");
	_pw.print(value);
	_pw.print('"');
    }

    public void characters(String characters) {
	finishStartElement();
	indent(_elementStack.size());
	_pw.println(escape(characters));
    }

    /** Escapes the characters that would end or break the markup: '&' and '<'. */
    public static String escape(String text) {
	// '&' is replaced first so the '&' inside "&lt;" is not escaped again; for example "a<b&c"
	// becomes "a&lt;b&amp;c".
	return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    public void endElement() {
	try {
	    Element e = (Element)_elementStack.pop();
	    // An element that never received content is written as self-closing.
	    if (e.open) {
		_pw.println("/>");
	    } else {
		// The indent is taken after the pop, so the end tag lines up with its start tag.
		indent(_elementStack.size());
		_pw.print("</");
		_pw.print(e.name);
		_pw.println('>');
	    }
	} catch (EmptyStackException e) {
	} 
    }

    private void finishStartElement() {
	try {
	    Element e = (Element)_elementStack.peek();
	    if ((null != e) && (e.open)) {
		_pw.println('>');
		e.open = false;
	    }
	} catch (EmptyStackException es) {
	}
    }

    /**
     * A null indent string turns indentation off.
     */
    protected void indent(int indentAmount) {
	if (null == _indent)
	    return;
	for (int i = 0; i < indentAmount; i++)
	    _pw.print(_indent);
    }
}
