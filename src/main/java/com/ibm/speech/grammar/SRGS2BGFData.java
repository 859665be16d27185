package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.NamespaceText;
import com.ibm.speech.grammar.bgf.StringPoolException;
import com.ibm.speech.grammar.bgf.Text;
import com.ibm.speech.grammar.lexicon.Lexeme;
import com.ibm.speech.grammar.lexicon.Lexicon;
import com.ibm.speech.grammar.lexicon.Phoneme;
import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.InvalidRuleException;
import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.OneOf;
import com.ibm.speech.grammar.srgs.RuleExpansion;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.RuleResolver;
import com.ibm.speech.grammar.srgs.SRGSObjectCollection;
import com.ibm.speech.grammar.srgs.SpecialRuleRef;
import com.ibm.speech.grammar.srgs.Tag;
import com.ibm.speech.grammar.srgs.Token;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Builds in memory BGF data directly from an SRGS grammar
 */

//
// No exception catching - we pass along all exceptions
//
class SRGS2BGFData {
	
  private static final String CLASS_FILE_NAME = "SRGS2BGFData.class";
  
  /** Tracer */
  static final ITracer tracer = IBMCompilerService.tracer;

  /** Logger */
  static final ILogger logger = IBMCompilerService.logger;

  RuleResolver _resolver = null;
  BGFData _bgf = null;
  Hashtable _ruleTable = null;
  Vector _deferredRules = null;
  TempRuleManager _trm = null;
  int _idxAlt = -1;
  IBMCompilerConfig _cfg = null;

  public SRGS2BGFData(RuleResolver resolver, IBMCompilerConfig cfg)
  {
    if (null == resolver) {
      _resolver = new RuleResolver();
    } else {
      _resolver = resolver;
    }
    _cfg = cfg;
  }

  public static BGFData toBGF(Grammar grammar, String root, RuleResolver resolver, Hashtable lexicons, Locale locale, IBMCompilerConfig cfg)
    throws InvalidRuleException, StringPoolException
  {
    SRGS2BGFData bgf_data = new SRGS2BGFData(resolver,cfg);
    return bgf_data.toBGF(grammar, root, lexicons, locale);
  }

  public BGFData toBGF(Grammar grammar, String root, Hashtable lexicons, Locale locale)
    throws InvalidRuleException, StringPoolException
  {
    _bgf = new BGFData(locale);
    _ruleTable = new Hashtable();
    _deferredRules = new Vector();
    // A null configuration also selects the duplicate-checking manager.
    if (null==_cfg || _cfg.getBoolean("IBMCompilerService.checkDuplicateTempRules", true))
      _trm = new TempRuleVector(); // slower, does hashing + comparison
    else
      _trm = new TempRuleManagerImpl(); // is faster, but creates duplicates
    _bgf.setTagFormat(grammar.getTagFormat());
    if (null != _cfg)
      _bgf.setPkgFormat(_cfg.getString("IBMCompilerService.Save-Grammar-PKG", "standard"));
    RuleExpansion re = null;

    if (null != root) {
      // public rule - root is the public rule id
      re = grammar.getRuleExpansion(root);
      _bgf.setRoot(root);
      if (tracer.isLevel3())
        tracer.trace(null, 16L, CLASS_FILE_NAME, "toBGF", "Creating BGFData for rule: ["+root+"]");
      deferRule(null, root, grammar, re);
    }
    else{
      // no public rule - build one root which is the alternation of all public rules
      String[] rule_ids=grammar.listRules(true);
      // With no public rules, the loop below leaves an empty alternation as the root.
      if(1==rule_ids.length){
         //... except when there is only one public rule
         re=grammar.getRuleExpansion(rule_ids[0]);
      } else{
        OneOf oo=new OneOf();
        for (int n=0; n<rule_ids.length; n++){
          Item item=new Item();
          item.append(new RuleRef(rule_ids[n]));
          oo.append(item);
        }
        re = oo;
      }
      // defer the temporary root rule
      int hash = _trm.addTempRule(re);
      _bgf.setRoot(hash);
      if (tracer.isLevel3())
        tracer.trace(null, 16L, CLASS_FILE_NAME, "toBGF", "Creating BGFData for all public rules");
      deferRule(null, hash, grammar, re);
    }

    //no content?
    if(null==re)
      return null;

    // add grammar rules, lexicons and finalize the BGF
    Tag[] sitags = grammar.getSITags();
    for (int i= 0; i < sitags.length ; i++)
      _bgf.AddAnnotation(sitags[i].getTag());
    // Annotations from the grammar's SI tags are added before any rule is written.
    addDeferredRules();
    addLexicons(lexicons);
    if (tracer.isLevel3())
      tracer.trace(null, 16L, CLASS_FILE_NAME, "toBGF", "Finished SRGS2BGFData conversion");
    return _bgf;
  }

  void addLexicons(Hashtable lexicons)
    throws StringPoolException
  {
    // lexicons must not be null.
    Enumeration lex_enum = lexicons.elements();
    while (lex_enum.hasMoreElements()) {
      Lexicon lexicon = (Lexicon) lex_enum.nextElement();
      // An alphabet is taken only while the alphabet id is 0. Hashtable enumeration order decides
      // which lexicon's non-null alphabet is used.
      if (0 == _bgf.getAlphabetId()) {
        String alphabet = lexicon.getAlphabet();
        if (null != alphabet)
          _bgf.setAlphabet(alphabet);
      }
      Enumeration lexeme_enum = lexicon.lexemes();
      while (lexeme_enum.hasMoreElements()) {
        Lexeme lexeme = (Lexeme) lexeme_enum.nextElement();
        Iterator spelling_iter = lexeme.spellings();
        while (spelling_iter.hasNext()) {
          String spelling = (String) spelling_iter.next();
          int spid = _bgf.getSpellingId(spelling);
          // only spellings with a valid id get pronunciations
          if (0 <= spid) {
            Iterator phoneme_iter = lexeme.phonemes();
            while (phoneme_iter.hasNext()) {
              Phoneme phoneme = (Phoneme) phoneme_iter.next();
              // Surrounding whitespace is trimmed from each pronunciation before it is stored.
              String pron = phoneme.getPronunciation().trim();
              _bgf.AddBSF(spid, pron);
            }
            Iterator soundslike_iter = lexeme.soundsLikes();
            while (soundslike_iter.hasNext()) {
              String slspelling = (String) soundslike_iter.next();
              _bgf.AddSoundslike(spid, slspelling);
            }
          }
        }
      }
    }
  }

  void addDeferredRules()
    throws InvalidRuleException, StringPoolException
  {
    // Rules referenced while a rule is written are appended to the queue and handled later. Each
    // rule is therefore closed with EndRule before the next one starts.
    while (!_deferredRules.isEmpty()) {
      // Removing from the front keeps the queue first in, first out.
      RuleInfo info = (RuleInfo) _deferredRules.remove(0);
      // A named entry becomes a named rule; an entry without a name is a temp rule keyed by its
      // id.
      if (null != info.name)
        addRule(info.namespace, info.name, info.grammar, info.rule);
      else
        addRule(info.namespace, info.id, info.grammar, info.rule);
    }
  }

  //
  // Manages temporary rules. The addTempRule() method returns the id
  // of the temporary rule.
  //
  interface TempRuleManager
  {
    public int addTempRule(RuleExpansion re);
    public int count();
  }

  //
  //  TempRuleExpansion - hashable RuleExpansion for temp rules
  //
  class TempRuleExpansion implements Comparable
  {

    protected RuleExpansion _re;
    protected int _code;
    public int _index;
    
    public TempRuleExpansion(RuleExpansion re)
    {
      _re = re;
      // The hash is computed once from the string form. Later changes to _re are not reflected in
      // _code or in the sort order.
      _code = _re.toString().hashCode();
    }
    
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj instanceof TempRuleExpansion) {
        TempRuleExpansion tre = (TempRuleExpansion) obj;
        // The hash codes are compared first, so unequal codes skip the full expansion comparison.
        return (_code == tre._code) && _re.equals(tre._re);
      }
      return false;
    }
    
    public int compareTo(Object obj)
    {
      TempRuleExpansion tre = (TempRuleExpansion) obj;
      // Orders by hash code, the key the vector is sorted and searched on, and expansions whose
      // codes are equal by their string forms, so that only the same expansion is shared.
      int result = Integer.compare(_code, tre._code);
      return (0 != result) ? result : _re.toString().compareTo(tre._re.toString());
    }
    
    public String toString()
    {
      return "#"+_code+" - "+_re.toString();
    }
    
  }

  //
  //  A TempRuleManager that adds temp rules without checking for existing ones.
  //
  class TempRuleManagerImpl implements TempRuleManager
  {
    int _id = 0;
    public TempRuleManagerImpl() {}

    public int count()
    {
      return _id;
    }

    public int addTempRule(RuleExpansion re)
    {
      // Ids are handed out sequentially and never reused; the expansion is ignored.
      _id++;
      return _id-1;
    }
    
  }

  // A TempRuleManager that tries find pre-existing temp rules for new ones
  // being added.
  class TempRuleVector extends Vector implements TempRuleManager
  {
    public TempRuleVector() {}

    protected int bSearch(TempRuleExpansion tre)
    {
      int low = 0;
      int high = elementCount - 1;
      
      while (low <= high) {
        int mid = (low + high) / 2;
        int comparison = ((Comparable) elementData[mid]).compareTo(tre);
        if (comparison < 0)
          low = mid + 1;
        else if (comparison > 0)
          high = mid - 1;
        else
          return mid;
      }

      // Same convention as Arrays.binarySearch: a miss returns -(insertion point + 1). On an empty
      // vector this is -1, giving insertion at 0.
      return -(low+1);
    }

    public int addTempRule(RuleExpansion re)
    {
      TempRuleExpansion tre = new TempRuleExpansion(re);
      int index = bSearch(tre);
      if (0 <= index) {
        // found existing temporary rule - return its id instead
        tre = (TempRuleExpansion)elementData[index];
        return tre._index;
      }
      else {
        // insert new temporary rule into the sorted vector
        // its id is the number of temporary rules so far
        tre._index = size();
        insertElementAt(tre, -index-1);
        return tre._index;
      }
    }

    public int count()
    {
      return size();
    }
    
  }


  private void addTempRule(String uri, Grammar grammar, RuleExpansion re, int min, int max, float prob)
  {
    int tsize = _trm.count();
    // if this is a new temp rule
    int hash = _trm.addTempRule(re);
    // The manager's count is read before adding. An id at or above the old count is a new temp
    // rule and needs its body deferred. For example, with count 3, a new rule gets id 3 and is
    // queued, while a reused id 1 is not.
    if (hash >= tsize) {
      deferRule(uri, hash, grammar, re);
    }
    // add the BGF temp rule
    _bgf.AddTempNonTerminal(hash, min, max, prob);
  }

  void addRule(String namespace, String rule_id, Grammar grammar, RuleExpansion re)
    throws InvalidRuleException, StringPoolException
  {
    _bgf.AddRule(namespace, rule_id);
    continueRule(namespace, grammar, re);
    _bgf.EndRule();
  }

  void addRule(String namespace, int hash, Grammar grammar, RuleExpansion re)
    throws InvalidRuleException, StringPoolException
  {
    _bgf.AddRule(hash);
    continueRule(namespace, grammar, re);
    _bgf.EndRule();
  }

  void continueRule(String namespace, Grammar grammar, RuleExpansion re)
    throws InvalidRuleException, StringPoolException
  {
    String sil = re.getSITag();
    // A top-level alternation without an SI is split into alternatives of this rule instead of
    // becoming a temp rule.
    if (re instanceof OneOf && null == sil) {
      // each alternative is normalized and weighted according to its
      // relative proportion in the alternation (if weighted)
      OneOf oo = (OneOf) re;
      Item[] items = oo.getItems();
      boolean weighted = false;
      float wsum = 0f;
      for (int i= 0; i < items.length ; i++) {
        float weight = items[i].getWeight();
        // Any weight other than 1.0 turns on normalization. For example, weights 1 and 3 give
        // probabilities 0.25 and 0.75. If every weight is 1.0, no probabilities are written.
        if (weight != Item.DEFAULT_WEIGHT)
          weighted = true;
        wsum += weight;
      }
      for (int i= 0; i < items.length ; i++) {
        if (weighted)
          addAlt(namespace, grammar, items[i], items[i].getWeight()/wsum);
        else
          addAlt(namespace, grammar, items[i]);
      }
    }
    // a single-repeat Item with one child continues with that child
    else if (re instanceof Item && ((Item)re).isSingleRepeat() && 1 == ((Item)re).size() && null == sil) {
      continueRule(namespace, grammar, ((Item)re).getRuleExpansions()[0]);
    }
    else
      addAlt(namespace, grammar, re);
  }
  void addAlt(String namespace, Grammar grammar, RuleExpansion re, float prob)
    throws InvalidRuleException, StringPoolException
  {
    // weighted alternative
    _bgf.AddAlt(prob);
    addAlt(namespace, grammar, re);
  }

  void addAlt(String namespace, Grammar grammar, RuleExpansion re)
    throws InvalidRuleException, StringPoolException
  {
    // The token count at the start of the alternative lets a Tag detect that it comes first.
    _idxAlt = _bgf.getTokensCount();
    addSymbol(namespace, grammar, re);
    _bgf.EndAlt();
  }

  void addSymbol(String namespace, Grammar grammar, RuleExpansion re)
    throws InvalidRuleException, StringPoolException
  {
    // A prob of -1 means no probability, as with items lacking a repeat probability.
    addSymbol(namespace, grammar, re, 1, 1, -1f);
  }

  void addSymbol(String namespace, Grammar grammar, RuleExpansion re, int min, int max, float prob)
    throws InvalidRuleException, StringPoolException
  {
    String sit = re.getSITag();
    if (re instanceof SpecialRuleRef) {
      // A repeated special rule is wrapped in a temp rule instead of being added in place.
      if (1==min && 1==max) {
        SpecialRuleRef sre = (SpecialRuleRef) re;
        if (sre == SpecialRuleRef.NULL) {
          _bgf.AddNULL();
        }
        else if (sre == SpecialRuleRef.VOID) {
          _bgf.AddVOID();
        }
        else if (sre == SpecialRuleRef.GARBAGE) {
           // The $GARBAGE terminal is used only in leafgraph mode, with GARBAGE_SUPPORT exactly
           // "true" (case-sensitive). Otherwise AddGARBAGE is used.
           if(null != _cfg && _cfg.getString("IBMCompilerService.PKG-Mode", "stack").compareToIgnoreCase("leafgraph")==0) {
              if(_cfg.getString("IBMCompilerService.GARBAGE_SUPPORT", "true").compareTo("true")==0)
                 _bgf.AddTerminal("$GARBAGE", min, max, prob);
              else
                 _bgf.AddGARBAGE();
           }
           else
              _bgf.AddGARBAGE();
        }
        if (null != sit)
          _bgf.AddAnnotation(sit);
      }
      else {
        // A repeated GARBAGE is turned into an optional 0..1 repeat, whatever repeat was asked
        // for.
        if (re == SpecialRuleRef.GARBAGE) {
          min = 0;
          max = 1;
        }
        addTempRule(namespace, grammar, re, min, max, prob);
      }
    }
    else if (re instanceof URIRuleRef && DocumentMedia.isPreCompiled(((URIRuleRef) re).getMediaType())) {
      String rule_id = ((RuleRef)re).getName();
      if (null == namespace)
        _bgf.AddExternNonTerminal(rule_id, min,max,prob);
      else
        _bgf.AddExternNonTerminal(namespace, rule_id, min, max, prob);
      if (null != sit)
        _bgf.AddAnnotation(sit);
    }
    else if (re instanceof RuleRef) {
      RuleRef rre = (RuleRef) re;
      String rule_id = rre.getName();
      Grammar refGrammar = _resolver.resolveGrammar(grammar, rre);
      if (null == refGrammar)
        throw new InvalidRuleException("Cannot resolve rule: " + rule_id, rule_id);
      RuleExpansion rule = _resolver.resolveRule(refGrammar, rre);
      String ns;
      if (rre instanceof URIRuleRef) {
        ns = ((URIRuleRef)rre).getURIFragment();
        rule_id = ((URIRuleRef)rre).getNameFragment();
        // A URI reference without a name fragment points at the referenced grammar's root rule.
        if (null==rule_id) {
          rule_id = refGrammar.getRoot();
        }
      }
      else {
        ns = namespace;
        // A local reference keeps the current namespace, falling back to the grammar URI.
        if (null==ns) ns = grammar.getURI();
      }
      if (null==ns)
        _bgf.AddInternNonTerminal(rule_id, min,max,prob);
      else
        _bgf.AddInternNonTerminal(ns, rule_id, min,max,prob);
      if (null != sit)
        _bgf.AddAnnotation(sit);

      // deferRule skips names already queued, so recursive or repeated references are written
      // once.
      deferRule(ns, rule_id, refGrammar, rule);
    }
    else if (re instanceof Token) {
      String token = ((Token) re).getText();
      _bgf.AddTerminal(token, min,max,prob);
      if (null != sit)
        _bgf.AddAnnotation(sit);
    }
    else if(re instanceof Tag){
      if(_bgf.getTokensCount()==_idxAlt)
        _bgf.AddNULL(); // a tag at the start of an alternative gets a NULL symbol first
      _bgf.AddAnnotation(((Tag)re).getTag());
    }
    else if (re instanceof OneOf) {
      // a OneOf becomes a temporary rule without its SI
      // The expansion is copied so that removing the SI leaves the grammar's own object untouched.
      // The SI is then annotated on the non-terminal.
      OneOf oo = (OneOf)re.copy();
      oo.setSILiteral(null);
      addTempRule(namespace, grammar, oo, min, max, prob);
      if (null != sit)
        _bgf.AddAnnotation(sit);
    }
    else if (re instanceof Item) {
      Item item = (Item)re;
      RuleExpansion[] res = item.getRuleExpansions();
      // An empty item returns at once, ignoring its SI and repeats.
      if (0==res.length) {
        _bgf.AddNULL(); // empty item
        return;
      }
      // if there's an SI or repeats on an Item, we don't mess with simplification
      if (null != sit || 1 != min || 1 != max) {
        if (null != sit) {
          // The item is copied before its SI is removed, for the same reason as the OneOf copy.
          item = (Item)re.copy();
          item.setSILiteral(null);
        }
        addTempRule(namespace, grammar, item, min, max, prob);
        if (null != sit)
          _bgf.AddAnnotation(sit);
      }
      // a single repeat Item adds its children in place
      else if (item.isSingleRepeat()) {
        for (int i= 0; i < res.length ; i++)
          addSymbol(namespace, grammar, res[i]);
      }
      else if (1 == res.length && !(res[0] instanceof SRGSObjectCollection)) {
        // here we do simplification based on the one child of the item
        float item_prob = -1f;
        if (item.hasRepeatProbability()) {
          item_prob = item.getRepeatProbability();
        }
        addSymbol(namespace, grammar, res[0], item.getMinRepeat(), item.getMaxRepeat(), item_prob);
      }
      else { // multiple children with repeat
        // cannot simplify, create new rule and preserve weight and probability
        float item_prob = -1f;
        if (item.hasRepeatProbability()) {
          item_prob = item.getRepeatProbability();
        }
        // Repeats, repeat probability and weight are reset on the copy. The temp rule body then
        // keeps only the content, and the repeats are carried by the non-terminal.
        Item wrapped = (Item)item.copy();
        wrapped.setRepeats(1, 1);
        wrapped.setNoRepeatProbability();
        wrapped.setWeight(Item.DEFAULT_WEIGHT);
        addTempRule(namespace, grammar, wrapped, item.getMinRepeat(), item.getMaxRepeat(), item_prob);
        if (null != sit)
          _bgf.AddAnnotation(sit);
      }
    }
  }
  
  //
  // Helper class for deferring rule compilation to post-order
  //
  class RuleInfo
  {
    String namespace;
    String name;
    int id;
    Grammar grammar;
    RuleExpansion rule;
    RuleInfo(String namespace, String name, Grammar grammar, RuleExpansion rule) {
      this.namespace = namespace;
      this.name = name;
      this.id = 0;
      this.grammar = grammar;
      this.rule = rule;
    }
    RuleInfo(String namespace, int id, Grammar grammar, RuleExpansion rule) {
      this.namespace = namespace;
      this.name = null;
      this.id = id;
      this.grammar = grammar;
      this.rule = rule;
    }
  }

  // defer identifier fragment
  void deferRule(String namespace, String name, Grammar grammar, RuleExpansion re)
  {
    Text rule_text;
    // The key includes the namespace when one is present, so equal names in different namespaces
    // are kept apart.
    if (null == namespace) {
      rule_text = new Text(name);
    }
    else {
      rule_text = new NamespaceText(namespace, name);
    }
    // simply ignore already deferred rules
    if (_ruleTable.containsKey(rule_text))
      return;
    RuleInfo info = new RuleInfo(namespace, name, grammar, re);
    // The table is used as a set, with each key stored as its own value.
    _ruleTable.put(rule_text, rule_text);
    deferRule(info);
  }

  // defer fragment
  void deferRule(String namespace, int id, Grammar grammar, RuleExpansion re)
  {
    RuleInfo info = new RuleInfo(namespace, id, grammar, re);
    deferRule(info);
  }

  synchronized void deferRule(RuleInfo info)
  {
    _deferredRules.addElement(info);
  }

}
