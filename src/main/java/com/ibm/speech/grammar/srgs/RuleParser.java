/*
 * Matches an array of tokens against a grammar rule by depth-first backtracking and records what
 * matched in a LogicalParseStructure. Each expansion type gets a small parser from
 * createRuleExpansionParser. That parser matches its own part and then hands the rest of the work
 * to parseNext, which follows a linked list of continuation Nodes. A parser appends its match to
 * its parent only after that continuation has reached the end with every token consumed, so
 * results are pushed while a successful parse unwinds and failed branches record nothing. The
 * structure and the resolver are instance fields that every inner parser uses, and each
 * parseInternal call replaces them.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;

/**

 *  Parses a sequence of tokens against the rules of a grammar.

 */
public class RuleParser {

	private final static String THIS$CLASS = "srgs.RuleParser.class";

	static final ITracer tracer = Grammar.tracer;

	static final ILogger logger = Grammar.logger;

	private String[] _tokens;

	/**
	 * Tokens are compared with equalsIgnoreCase unless this is set to false before parsing.
	 */
	private boolean _ignoreCase = true;

	private LogicalParseStructure _lps;

	private RuleResolver _resolver;

	static boolean _traceParse = false;

	static
	{
		// Parse tracing needs this system property to be present with any value, and also needs
		// the tracer at level 3.
		_traceParse = System.getProperty("com.ibm.speech.grammar.srgs.RuleParser.trace") != null;
	}

	public RuleParser(String[] tokens)
	{
		_tokens = tokens;
	}

	public void ignoreCase(boolean ignoreCase)
	{
		_ignoreCase = ignoreCase;
	}

	public boolean isIgnoreCase()
	{
		return _ignoreCase;
	}

	/**
	 * With a null rulename, each rule from g.listRules(true) is tried in order and the first
	 * successful structure is returned, or null if none matches; the resolver is created once here
	 * so every attempt shares it.
	 */
	public LogicalParseStructure parse(Grammar g, String rulename, RuleResolver resolver)
	{
		if(null != rulename)
			return parseInternal(g, rulename, resolver);
		// find a match for any rule in the grammar
		String[] rules = g.listRules(true);
		if(null == resolver)
			resolver = new RuleResolver();
		LogicalParseStructure lps = null;
		for(int i = 0; i < rules.length && null == lps; i++)
		{
			lps = parseInternal(g, rules[i], resolver);
		}
		return lps;
	}

	LogicalParseStructure parseInternal(Grammar g, String rulename, RuleResolver resolver)
	{
		if(tracer.isLevel3()) 
			tracer.trace(null, 16L, THIS$CLASS, "parseInternal", "Started parsing $" + rulename + " ...");
		RuleExpansion rex = g.getRuleExpansion(rulename);
		if(null == rex)
			return null;
		// This replaces, together with _lps below, the state left by any earlier call on this
		// instance.
		if(null == resolver)
			_resolver = new RuleResolver();
		else
			_resolver = resolver;
		_lps = new LogicalParseStructure();
		ruleParser rp = new ruleParser();
		// The parse starts at token 0 with no continuation, so success means the rule consumed
		// every token.
		boolean b = rp.parse(g, 0, null, rulename, rex);
		if(b)
		{
			// The structure is filled as a stack while the parse unwinds; pushing the rule
			// reference and then the SI tags in reverse leaves tags[0] on top, then the other
			// tags, the reference, and the rule's contents.
			pushRule(new RuleRef(rulename));
			Tag[] tags = g.getSITags();
			for(int i = tags.length-1; i >= 0; i--)
			{
				pushRule(tags[i]);
			}						
		}
		if(tracer.isLevel3()) 
			tracer.trace(null, 16L, THIS$CLASS, "parseInternal", "... Finished parsing " + (b ? "successfully" : "failed") + ".");
		return b ? _lps : null;
	}

	/**
	 * One link of a continuation list: the expansion still to match, the link after it, and the
	 * parent that receives its match, which need not be the parser walking it.
	 */
	private class Node
	{
		RuleExpansion rule;

		Node next;

		parent parent;

		Node(RuleExpansion rex, parent p, Node next)
		{
			rule = rex;
			parent = p;
			this.next = next;
		}

		public String toString()
		{
			String t = "";
			if(null != rule)
			{
				t = rule.getClass().getName();
				int len = t.lastIndexOf('.');
				if(len > 0)
					t = t.substring(len+1);
				t = "." + t;
			}
			return "Node" + t + toNodeString();
		}
		
		private String toNodeString()
		{
			String t = "[" + rule + "]";
			if(null != rule && null != next)
				t += next.toNodeString();
			return t;
		}
	}

	interface parent
	{
		void append(RuleExpansion rule);
	}

	/**
	 * Parent for a rule body, whether top-level or referenced: anything the body appends goes
	 * straight into the structure.
	 */
	class ruleParser implements parent
	{
		boolean parse(Grammar g, int cntToken, Node next, String rulename, RuleExpansion rex)
		{
			ruleExpansionParser rep = createRuleExpansionParser(rex);
			boolean b = rep.parse(g, cntToken, next, this);
			return b;
		}

		// called (indirectly - through parseNext) by final rep.parse
		public void append(RuleExpansion rex)
		{
			pushRule(rex);
		}
	}

	/**
	 * The parser is picked by runtime type; any other expansion type gets the base parser, whose
	 * parse always returns false, so that branch fails.
	 */
	ruleExpansionParser createRuleExpansionParser(RuleExpansion rex)
	{
		traceParse("createRuleExpansionParser (" + rex.getClass().getName() + ") : " + rex);
		if(rex instanceof Token)
			return new tokenParser((Token)rex);
		if(rex instanceof Tag)
			return new tagParser((Tag)rex);
		if(rex instanceof RuleRef)
			return new ruleRefParser((RuleRef)rex);
		if(rex instanceof OneOf)
			return new oneOfParser((OneOf)rex);
		if(rex instanceof Item)
			return createItemParser((Item)rex);
		return new ruleExpansionParser(rex);
	}

	interface child
	{
		boolean parse(Grammar g, int cntToken, Node next, parent parent);
	}

	class ruleExpansionParser implements child
	{
		RuleExpansion original;

		ruleExpansionParser(RuleExpansion original)
		{
			this.original = original;
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			return false;
		}
	}

	class tokenParser extends ruleExpansionParser
	{
		tokenParser(Token original)
		{
			super(original);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			// Running out of tokens fails; a match consumes one token and the continuation starts
			// at the next index.
			if(cntToken < _tokens.length)
			{
				String l = ((Token)original).getText();
				boolean b = _ignoreCase ? _tokens[cntToken].equalsIgnoreCase(l) : _tokens[cntToken].equals(l);
				if(b)
				{
					traceParse("Matched @ " + cntToken + " : " + l);
					traceParse("Continuing to : " + next);
					if(parseNext(next, g, cntToken+1))
					{
						parent.append(original);
						return true;
					}
				} else
				{
					traceParse("Mismatch [" + cntToken + "] '" + _tokens[cntToken] + "' : " + l);
				}
			} 
			return false;
		}
	}

	class tagParser extends ruleExpansionParser
	{
		tagParser(Tag original)
		{
			super(original);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			// A tag consumes no token, so the continuation starts at the same index.
			if(parseNext(next, g, cntToken))
			{
				parent.append(original);
				return true;
			}
			return false;
		}
	}

	class ruleRefParser extends ruleExpansionParser
	{
		ruleRefParser(RuleRef original)
		{
			super(original);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			RuleRef rr = (RuleRef)original;
			if(rr instanceof SpecialRuleRef)
			{
				traceParse("SpecialRuleRef : " + rr);
				// VOID never matches; any other special reference consumes no token and only needs
				// the continuation to succeed.
				if(rr == SpecialRuleRef.VOID)
				{
					traceParse("Encountered " + SpecialRuleRef.VOID + " failing.");
					return false;
				}
				if(parseNext(next, g, cntToken))
				{
					parent.append(original);
					return true;
				}
				return false;
			}
			traceParse("RuleRef : " + rr);
			// An unresolved grammar or rule fails this branch instead of raising an error.
			Grammar refGrammar = _resolver.resolveGrammar(g, rr);
			if(null == refGrammar)
				return false;
			RuleExpansion rex = _resolver.resolveRule(refGrammar, rr);
			traceParse("Resolved : " + rr + " to : " + rex);
			if(null == rex)
				return false;
			ruleParser rp = new ruleParser();
			// The referenced rule is parsed in its own grammar but keeps this continuation, so
			// tokens after the reference are matched once the body is done; the reference is
			// appended after its contents.
			if(rp.parse(refGrammar, cntToken, next, rr.getName(), rex))
			{
				parent.append(rr);
				return true;
			}
			return false;
		}
	}

	class ruleExpansionParserParent extends ruleExpansionParser implements parent
	{
		ruleExpansionParserParent(RuleExpansion original)
		{
			super(original);
		}

		// called (indirectly - through parseNext) by final rep.parse
		public void append(RuleExpansion rex)
		{
			pushRule(rex);
		}
	}

	class oneOfParser extends ruleExpansionParserParent
	{
		Item item;

		oneOfParser(OneOf original)
		{
			super(original);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			OneOf oo = (OneOf)original;
			int cnt = 0;
			Enumeration e = oo.getSRGSObjects();
			// Alternatives are tried in enumeration order, and the first whose continuation
			// succeeds ends the loop.
			while(e.hasMoreElements())
			{
				Item i = (Item)e.nextElement();
				traceParse("OneOf[" + (cnt++) + "] : " + i);
				itemParser ip = createItemParser(i);
				if(ip.parse(g, cntToken, next, this))
				{
					// The recorded result is a copy of the one-of narrowed to the single Item kept
					// by append.
					oo = (OneOf)original.copy();
					oo.setItems(new Item[] { item });
					parent.append(oo);
					return true;
				}
			}
			return false;
		}

		// called (indirectly - through parseNext) by the final ip.parse
		public void append(RuleExpansion rex)
		{
			if(null != item)
				traceParse("OneOf : Replacing " + item + " with " + rex);
			// The last Item appended through this parser is kept, while every expansion is still
			// pushed into the structure.
			if(rex instanceof Item)
				item = (Item)rex;
			super.append(rex);
		}
	}

	/**
	 * Counter is checked first because it also extends Item.
	 */
	itemParser createItemParser(Item item)
	{
		traceParse("createItemParser : " + item);
		if(item instanceof Counter)
			return new counterParser((Counter)item);
		if(item.isOptional())
			return new optionalItemParser(item);
		if(item.isSingleRepeat())
			return new itemParser(item);
		return new repeatedItemParser(item);
	}

	class itemParser extends ruleExpansionParserParent
	{
		Stack sRuleExpansions = new Stack();

		itemParser(Item original)
		{
			super(original);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			Item item = (Item)original;
			traceParse("Sequence : " + item);
			RuleExpansion[] rex = item.getRuleExpansions();
			// An empty sequence consumes nothing and just continues.
			if(rex.length == 0)
				return parseNext(next, g, cntToken);
			// create linked list of the remaining elements, so that parsing element 0
			// continues with element 1, 2, ...
			for(int i = rex.length-1; i > 0; i--)
			{
				// For A B C with continuation K, this builds B→C→K with this parser as the parent
				// of B and C, and A is then parsed in front of it.
				next = new Node(rex[i], this, next);
			}
			traceParse("Sequence[0]: " + rex[0]);
			traceParse("       Next: " + next);
			ruleExpansionParser rep = createRuleExpansionParser(rex[0]);
			// parsing element 0 continues through parseNext along the linked nodes;
			// each matched element is appended to sRuleExpansions
			if(rep.parse(g, cntToken, next, this))
			{
				// Matches arrive last-first as the parse unwinds (C, then B, then A), so popping
				// the stack rebuilds A, B, C in order.
				item = new Item();
				item.setSILiteral(original.getSILiteral());
				while(!sRuleExpansions.empty())
				{
					try
					{
						item.append((RuleExpansion)sRuleExpansions.pop());
					} catch(EmptyStackException ese) { }
				}
				parent.append(item);
				return true;
			}
			return false;
		}

		public void append(RuleExpansion rex)
		{
			sRuleExpansions.push(rex);
			super.append(rex);
		}
	}

	class optionalItemParser extends itemParser
	{
		optionalItemParser(Item original)
		{
			super(original);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			Item item = (Item)original;
			traceParse("Optional : " + item);
			// The item is skipped first and matched only if the rest fails without it, so the
			// shorter reading wins; a skipped item appends nothing.
			boolean b = parseNext(next, g, cntToken);
			if(!b)
				b = super.parse(g, cntToken, next, parent);
			return b;
		}
	}

	class repeatedItemParser extends itemParser
	{
		repeatedItemParser(Item i)
		{
			super(i);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			Item item = (Item)original;
			traceParse("Repeat : " + item);
			int cntStart = item.getMinRepeat();
			// need to clone item with only one repeat ...
			item = (Item)item.copy();
			item.setRepeats(1, 1);
			// The list becomes Counter, then minRepeat single-repeat copies, then the old
			// continuation; with a minimum of 2 this is Counter→copy→copy→K.
			for(int i = 0; i < cntStart; i++)
			{
				next = new Node(item, this, next);
			}
			Counter c = new Counter((Item)original);
			Node last = new Node(c, this, next);
			boolean b = parseNext(last, g, cntToken);
			if(b)
			{
				if(!sRuleExpansions.empty())
				{
					// The copies append last-first, so the popped top is the first repetition;
					// three matches leave three entries, one is popped, and repeats becomes 2 + 1
					// = 3.
					item = (Item)sRuleExpansions.pop();
					// set the repeat to be the number of appended expansions
					item.setRepeats(sRuleExpansions.size() + 1, sRuleExpansions.size() + 1);
				} else
				{
					// When nothing repeated, as with a zero minimum, an empty Item keeps the
					// original SI literal.
					item = new Item();
					item.setSILiteral(original.getSILiteral());
				}
				parent.append(item);
			}
			return b;
		}

		/**
		 * Unlike the base itemParser, appends here only collect repetitions and are not pushed
		 * into the structure.
		 */
		public void append(RuleExpansion rex)
		{
			sRuleExpansions.push(rex);
			traceParse("Repeat Append : " + rex);
		}
	}

	/**
	 * Continuation marker for a repeated item; count is the number of repetitions planned so far,
	 * starts at the minimum, and changes in place as branches are tried.
	 */
	class Counter extends Item
	{
		int count = 0;

		Counter(Item original)
		{
			super(original);
			count = original.getMinRepeat();
		}

		public String toString()
		{
			return super.toString() + "[" + count + "]";
		}
	}

	class counterParser extends itemParser
	{
		counterParser(Counter original)
		{
			super(original);
		}

		public boolean parse(Grammar g, int cntToken, Node next, parent parent)
		{
			Counter item = (Counter)original;
			traceParse("Counter : " + item);
			// first try to continue without another repetition
			boolean b = parseNext(next, g, cntToken);
			if(b)
				return b;
			// count starts at minRepeat, so at most maxRepeat minus minRepeat extra copies are
			// added.
			if(item.count == item.getMaxRepeat())
			{
				traceParse("Counter : reached maximum : " + item.count + " of " + item);
				return false;
			}
			item.count++;
			Item i = (Item)original.copy();
			i.setRepeats(1, 1);
			// One more copy goes in front of this same Counter, so the next attempt again prefers
			// stopping over another repetition; the repeated item's parser is the parent that
			// collects it.
			next = new Node(item, parent, next);
			next = new Node(i, parent, next);
			b = parseNext(next, g, cntToken);
			// A failed branch gives its repetition back, so a later alternative may take it.
			if(!b)
				item.count--;
			return b;
		}
	}

	void pushRule(RuleExpansion rule)
	{
		_lps.push(rule);
	}

	RuleExpansion popRule()
	{
		return _lps.pop();
	}

	static void traceParse(String trace)
	{
		if(_traceParse && tracer.isLevel3())
		{
			tracer.trace(null, 16L, THIS$CLASS, "parse", trace);
		}
	}

	/**
	 * The end of the continuation succeeds only if all tokens are consumed: with 3 tokens,
	 * cntToken 3 succeeds and 2 fails. A node without a rule counts as the end.
	 */
	boolean parseNext(Node node, Grammar g, int cntToken)
	{
		RuleExpansion rex;
		traceParse("Parse Next : " + node);
		if(null == node)
		{
			if(cntToken >= _tokens.length)
			{
				traceParse("Successful Parsing");
				return true;
			}
			return false;
		}
		rex = node.rule;
		if(null == rex)
			return parseNext(null, g, cntToken);
		ruleExpansionParser rep = createRuleExpansionParser(rex);
		// The node's own parent, not the caller, receives the match.
		return rep.parse(g, cntToken, node.next, node.parent);
	}
}
