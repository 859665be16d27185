/*
 * Keeps grammars under unique string keys, with lookup, removal, reverse lookup by identity, and
 * SRGSObjectCollection views over the stored grammars.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  This class can be used to manage a collection of grammars by key.
 */

public class GrammarCollection implements SRGSObjectCollection {

    private Hashtable _tGrammars = new Hashtable();

    public Grammar getGrammar(String key){
	if(null == key) 
	    return null;
	return (Grammar) _tGrammars.get(key);
    }

    /**
     * Rejects an existing key instead of replacing its grammar; a null key or grammar makes the
     * Hashtable throw NullPointerException.
     */
    public void addGrammar(String key, Grammar grammar) throws IllegalArgumentException {
	if(_tGrammars.containsKey(key))
	  throw new IllegalArgumentException("A grammar for the name '" + key + "' already exists");
	_tGrammars.put(key, grammar);
    }

    public void removeGrammar(String key) throws IllegalArgumentException {
	if(null == _tGrammars.remove(key))
	  throw new IllegalArgumentException("No grammar found for the name '" + key + "'");
    }

    /**
     * Linear scan comparing by identity, not equals; if one grammar sits under two keys, which key
     * comes back depends on enumeration order. Returns null when absent.
     */
    public String getName(Grammar grammar){
      Enumeration e = _tGrammars.keys();
      while(e.hasMoreElements()){
	  String key = (String) e.nextElement();
	  if(grammar == _tGrammars.get(key))
	      return key;
      }	
      return null;
    }

    public Enumeration enumerateNames() {
      return _tGrammars.keys();
    }

    public int size() {
      return _tGrammars.size();
    }

    public SRGSObject[] getSRGSObjectsArray(){
	SRGSObject sroArray[] = new SRGSObject[_tGrammars.size()];
	int i = 0;
	Enumeration e = _tGrammars.elements();
	while(e.hasMoreElements()) {
	    SRGSObject g = (SRGSObject) e.nextElement();
	    sroArray[i] = g;
	    i++;
	}
	return sroArray;
    }

    public Enumeration getSRGSObjects(){
	return _tGrammars.elements();
    }
}
