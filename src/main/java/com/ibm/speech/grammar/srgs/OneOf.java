/*
 * Represents a choice among alternative items, kept in order in a vector, with the language and
 * semantic literal inherited from RuleExpansion. It renders in two ways: toString gives a compact
 * form with the alternatives joined by " | " and the base class's suffix, and print gives indented
 * <one-of> XML lines. compareTo orders first by the inherited fields, then by item count, then
 * item by item. equals and hashCode cover the inherited fields and the item vector.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Vector;

public class OneOf extends RuleExpansion implements SRGSObjectCollection {

    private Vector _vItems = new Vector();

    /**
     * Returns a new array on each call, so changing the array does not change the one-of, though
     * the Item objects themselves are shared.
     */
    public Item[] getItems() {
        Item[] items = new Item[_vItems.size()];
        _vItems.copyInto(items);
        return items;
    }

    public void setItems(Item[] items) {
        _vItems = new Vector(items.length);
        for (int i = 0; i < items.length; i++) {
            _vItems.addElement(items[i]);
        }
    }

    /**
     * Rejects null with a NullPointerException before adding the item.
     */
    public void append(Item item) throws NullPointerException {
        if (item == null) {
            throw new NullPointerException("cannot append null Item");
        }
        _vItems.addElement(item);
    }

    public OneOf() {
        _vItems = new Vector();
    }

    public OneOf(Item[] items) {
        setItems(items);
    }

    public OneOf(Item[] items, String langId) {
        super(langId);
        setItems(items);
    }

    public OneOf(OneOf oneOf) {
        super(oneOf);
        setItems(Item.arrayCopy(oneOf.getItems()));
    }

    public RuleExpansion copy() {
        return new OneOf(this);
    }

    /**
     * The argument must be a OneOf; any other expansion type fails with ClassCastException.
     */
    public int compareTo(RuleExpansion exp) {
        return compareTo((OneOf) exp);
    }

    public int compareTo(OneOf oneOf) {
        int comp = super.compareTo(oneOf);
        if (0 != comp) {
            return comp;
        }

        Item[] itemsThis = getItems();
        Item[] itemsOther = oneOf.getItems();

        // Item counts decide first, so 2 items against 3 gives -1; only equal counts go on to
        // item-by-item comparison, which stops at the first difference.
        comp = itemsThis.length - itemsOther.length;
        int index = 0;
        while (index < itemsThis.length && 0 == comp) {
            comp = itemsThis[index].compareTo(itemsOther[index]);
            index++;
        }

        return comp;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        Class cToken = Token.class;

        boolean bAppended = false;

        Enumeration e = _vItems.elements();
        while (e.hasMoreElements()) {
            if (bAppended) {
                buf.append(" | ");
            }
            Item item = (Item) e.nextElement();
            String sItem = item.toString();

            // add parenthesis for one-of unless it's a single token
            if (item.size() > 0 && !item.isAbsoluteItem(cToken)) {
                sItem = "(" + sItem + ")";
            }

            buf.append(sItem);
            bAppended = true;
        }

        // add parenthesis around one-of unless one item
        if (this.size() > 1) {
            buf.insert(0, "(");
            buf.append(")");
        }

        // reString adds the !lang and :literal suffixes, so alternatives rendering as a and b,
        // neither needing its own parentheses, with language en give (a | b)!en.
        return buf.toString() + reString();
    }

    /**
     * Produces one string per output line: the opening tag with optional xml:lang and tag
     * attributes, each item's lines indented by the grammar's indent value, then the closing tag.
     */
    public Vector print() {
        Vector v = new Vector();
        String tag = "<one-of";
        if (getLangId() != null) {
            tag += " xml:lang=\"" + getLangId() + "\"";
        }
        if (getSILiteral() != null) {
            tag += " tag=" + getQuotedSILiteral();
        }
        tag += ">";
        v.addElement(tag);
        Enumeration e = _vItems.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            Vector vPrint = item.print();
            Grammar.addIndents(vPrint, Grammar.getIndentValue());
            v.addAll(vPrint);
        }
        tag = "</one-of>";
        v.addElement(tag);
        return v;
    }

    public int size() {
        return _vItems.size();
    }

    public SRGSObject[] getSRGSObjectsArray() {
        return getItems();
    }

    /**
     * Enumerates the live item vector, unlike getSRGSObjectsArray, which returns a fresh array.
     */
    public Enumeration getSRGSObjects() {
        return _vItems.elements();
    }


public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_vItems == null) ? 0 : _vItems.hashCode());
    return result;
}

/**
 * Combines the base-class check with the item vector, so two one-ofs are equal only when their
 * items are equal in the same order; hashCode uses the same fields.
 */
public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!super.equals(obj)) return false;
    if (getClass() != obj.getClass()) return false;
      OneOf other = (OneOf) obj;
    if (_vItems == null) {
      if (other._vItems != null) return false;
    } else if (!_vItems.equals(other._vItems)) return false;
    return true;
}

}
