package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered sequence of rule expansions with a repeat range, an optional repeat probability and a
 * weight.
 */
public class Item extends RuleExpansion implements SRGSObjectCollection {

	/* Repeat support */
	private int _minRepeat = 1;
	private int _maxRepeat = 1;

	/**
	 * Constant value used to indicate
	 * a repeat value of infinity
	 */
	public static final int INFINITE_REPEAT = Integer.MAX_VALUE;

	/**
	 * 20 * 60 = 1200 caps both bounds. Only INFINITE_REPEAT may exceed it, and only as the
	 * maximum.
	 */
	private final static int _HugeMaxRepeat = 20 * 60;

	/**
	 * Returns the minimum repeat value which determines
	 * the minimum number of times this item must be repeated
	 * @return int minimum repeat value
	 */
	public int getMinRepeat() {
		return _minRepeat;
	}

	/**
	 * Returns the maximum repeat value which determines
	 * the maximum number of times this item may be repeated
	 * @return int maximum repeat value
	 */
	public int getMaxRepeat() {
		return _maxRepeat;
	}

	/**
	 * Sets minimum and maximum repeat values which are used to specify
	 * the number of times this item must be repeated during recognition.
	 * A min repeat equal to zero is used to enable an optional item i.e
	 * an item which may or may not be included in recognition.
	 *
	 * A <em>repeatMax</em> value of {@link Item#INFINITE_REPEAT repeatMax}
	 * ({@link Integer#MAX_VALUE Integer.MAX_VALUE}) indicates no maximum.
	 *
	 *
	 * @param repeatMin integer which is used to set minimum repeat value
	 * @param repeatMax integer which is used to set maximum repeat value
	 * @throws IllegalArgumentException if <em>repeatMax</em> < <em>repeatMin</em>
	 * 				OR <em>minRepeat</em> is {@link Item#INFINITE_REPEAT INFINITE_REPEAT}
	 * 				OR <em>repeatMin</em> or <em>repeatMax</em> is negative or greater
	 * 				than 1200 (an infinite <em>repeatMax</em> is allowed).
	 */
	public void setRepeats(int repeatMin, int repeatMax) throws IllegalArgumentException {

		if (0 > repeatMin || 0 > repeatMax)
			throw new IllegalArgumentException("Negative repeats are not allowed");
		if (repeatMax < repeatMin)
			throw new IllegalArgumentException("Minimum repeat should be less than or equal to the maximum repeat");
		if (INFINITE_REPEAT == repeatMin)
			throw new IllegalArgumentException("Minimum repeat cannot be set to Item.INFINITE_REPEAT");
		if ((_HugeMaxRepeat < repeatMin) || (INFINITE_REPEAT != repeatMax && _HugeMaxRepeat < repeatMax))
			throw new IllegalArgumentException("Item repeat exceeds the maximum value allowed");

		// Fields are assigned only after every check passes, so a rejected call leaves the old
		// range unchanged.
		_minRepeat = repeatMin;
		_maxRepeat = repeatMax;
	}

	/**
	 * Returns true if the repeat values of this Item are equal to 1.
	 *
	 * @return boolean value indicating true if repeat values = 1
	 */

	public boolean isSingleRepeat() {
		return (1 == getMinRepeat()) && (1 == getMaxRepeat());
	}

	/**
	 * Returns true if the this item has single repeat values
	 * and the default weight.
	 * @return boolean true if simple
	 */
	public boolean isSimpleItem() {
		// Compares against exactly 1.0f.
		return (isSingleRepeat() && DEFAULT_WEIGHT == _weight);
	}

	/**
	 * Returns true if this item is marked as optional. An item is marked
	 * optional through a min repeat of zero and a max repeat of one.
	 *
	 * @return boolean true if this item is optional
	 */
	public boolean isOptional() {
		return (0 == getMinRepeat()) && (1 == getMaxRepeat());
	}

    /**
     * Repeat probability of this item; NaN when not set.
     */
	private float _repeatProb = Float.NaN;

    /**
     * Tells you whether repeat probability has been set.
     *
     * @return true if a repeat probability is set
     */
	public boolean hasRepeatProbability() {
    	// NaN marks "not set". It needs Float.isNaN because NaN compares unequal to everything.
    	return ! Float.isNaN(_repeatProb);
    }

    /**
     * Returns repeat probability value specified.
     *
     * @return float probability
     * @see #hasRepeatProbability hasRepeatProbability
     */
    public float getRepeatProbability() {
    	return _repeatProb;
    }

    /**
     * Sets the repeat probability.
     *
     * @param probabilityValue probability of the Item being repeated
     * @see #setNoRepeatProbability
     * @throws IllegalArgumentException if <em>probabilityValue</em> < 0
     * 						OR <em>probabilityValue</em> > 1
     */
    public void setRepeatProbability(float probabilityValue) throws IllegalArgumentException {
    	// A NaN argument fails both comparisons, is stored, and then reads as no probability set.
    	if ((0 > probabilityValue) || (1 < probabilityValue))
    		throw new IllegalArgumentException("probability value should be in the range of 0.0 to 1.0");

    	_repeatProb = probabilityValue;
    }

    /**
     * Revokes repeat probability.
     * @see #setRepeatProbability
     */
    public void setNoRepeatProbability() {
    	_repeatProb = Float.NaN;
    }

    private float _weight = 1.0f;
    /**
     * Indicates non-participation of weight
     */
    public static final float DEFAULT_WEIGHT = 1.0f;

    /**
     * Returns weight value which is used to bias probability of
     * selection relative to other expansions in some context
     * (typically but not necessarily limited to the containing parent)
     * @return float weight value
     */
    public float getWeight() {
    	return _weight;
    }

    /**
     * Sets weight value which is used to bias probability of
     * selection relative to other expansions in some context
     * (typically but not necessarily limited to the containing parent)
     * Values of weight must be greater than zero.
     *
     * @param weightValue value of applied weight
     * @throws IllegalArgumentException if <em>weightValue</em> <= 0
     */
    public void setWeight(float weightValue) throws IllegalArgumentException {
    	if (0.0f >= weightValue)
    		throw new IllegalArgumentException("Weights should be greater than 0.0");

    	_weight = weightValue;
    }


   private Vector _vRuleExpansions = new Vector();

   /**
    * Returns an array of RuleExpansions in order of expansion
    * @return array of rule expansions
    */
   public RuleExpansion[] getRuleExpansions() {

	   	// A fresh array on each call. Changing it does not change the item, but the elements are
	   	// the same objects.
	   	RuleExpansion expansions [] = new RuleExpansion[_vRuleExpansions.size()];
	   	_vRuleExpansions.copyInto(expansions);
	   	return expansions;
   }

   public void setRuleExpansions(RuleExpansion expansions []) {
	   	// The old vector is replaced. A null array throws here, and null elements are not rejected
	   	// as append rejects them.
	   	_vRuleExpansions = new Vector(expansions.length);
	   	for (int i = 0; i < expansions.length; i++)
	    	_vRuleExpansions.addElement(expansions[i]);
   }

   /**
    * Appends the given expansion to the set of Rule expansions.
    *
    * @param expansion RuleExpansion to append.
    * @exception NullPointerException if <em>expansion</em> is null
	*/
   public void append(RuleExpansion expansion) throws NullPointerException {
	   if (null == expansion)
		   throw new NullPointerException("cannot append null RuleExpansion");
	   _vRuleExpansions.addElement(expansion);
   }

   public Item() {
   }

   public Item(RuleExpansion expansions[]) {
	   setRuleExpansions(expansions);
   }

  	public Item(RuleExpansion expansions[], String silLiteral) {
		super(silLiteral);
		setRuleExpansions(expansions);
	}


	/* Copy constructor */
  	public Item(Item item) {
      	super(item);
      	// The copy gets its own vector, so appending to either item leaves the other unchanged.
      	setRuleExpansions(RuleExpansion.arrayCopy(item.getRuleExpansions()));
      	// Fields are copied directly because the source already passed the setter checks.
      	_minRepeat = item._minRepeat;
      	_maxRepeat = item._maxRepeat;
      	_repeatProb = item._repeatProb;
      	_weight = item._weight;
   	}

   	public RuleExpansion copy() {
   		return new Item(this);
   	}


	static Item[] arrayCopy(Item item[]) {
		// A null element throws NullPointerException.
		Item newItem[] = new Item[item.length];
      		for (int i = 0; i < item.length; i++)
        		newItem[i] = (Item)item[i].copy();

      	return newItem;
	}

	/**
	 * An item with no children returns true.
	 */
	boolean isAbsoluteItem(Class type) {
		/* iterate over children to see if they are all of the given type */
		for (Enumeration en = _vRuleExpansions.elements(); en.hasMoreElements(); )
			if  (!type.isInstance(en.nextElement()))
				return false;
		return true;
	}


	/* create isolated item for each sub expansion */
	Item expand() {

		int minRepeat = getMinRepeat();
		int maxRepeat = getMaxRepeat();

		/* non optional cases */
		if (minRepeat == maxRepeat) {
			// Both zero and both one are returned unchanged, not copied.
			if (maxRepeat == 0)
				return this;
			else if (maxRepeat == 1)
				return this;
			else {
				// Each repeat is a copy reset to 1-1, so it keeps its weight and repeat
				// probability but not the range. The new wrapper keeps the default 1-1 and weight
				// 1.
				Item itm = (Item) copy();
				itm.setRepeats(1, 1);
				Item newItem = new Item();
				for (int i = 0; i < maxRepeat; i++ )
					newItem.append(itm.copy());
				return newItem;
			}
		}

		if (maxRepeat == Item.INFINITE_REPEAT) {
			if (minRepeat == 0)
				return this;
			else {
				Item itm = (Item) copy();
				itm.setRepeats(1, 1);
				Item newItem = new Item();
				for (int i = 0; i < minRepeat; i++ )
					newItem.append(itm.copy());
				// itm itself becomes the last element, after its copies were taken. The 0-INF tail
				// therefore shares no object with the required repeats. For 2-INF this gives x x
				// x<0->.
				itm.setRepeats(0, Item.INFINITE_REPEAT);
				newItem.append(itm);
				return newItem;
			}
		}
		else {
			/* optional case */
			if (minRepeat == 0 && maxRepeat == 1)
				return this;

			else {
				Item itm = (Item) copy();
				itm.setRepeats(1, 1);
				Item newItem = new Item();
				/* required repeats first */
				for (int i = 0; i < minRepeat; i++ )
					newItem.append(itm.copy());
				/* the remaining repeats are nested optional items */
				Item tail = (Item) itm.copy();
				tail.setRepeats(0, 1);

				newItem.append(tail);
				// The loop runs maxRepeat - minRepeat - 1 times and each pass nests a new optional
				// inside the previous tail. So later repeats can only match after earlier ones.
				// For 1-3 the result is x [x [x]].
				for (int i = minRepeat; i < maxRepeat - 1; i++) {
					Item optItem  = new Item();
					optItem.setRepeats(0, 1);
					optItem.append(itm.copy());
					tail.append(optItem);
					tail = optItem;
				}
				return newItem;
			}
		}
	}

	public int compareTo(RuleExpansion re) {
		// Casts without a check, so a non-Item argument throws ClassCastException.
		return compareTo((Item) re);
	}

	public int compareTo(Item item) {

		int c = super.compareTo(item);

		if (0 != c)
			return c;

		// Any mismatch here returns 1 whichever side is larger. A zero result means equal, but the
		// sign is not an order.
		if (getMinRepeat() != item.getMinRepeat() ||
			getMaxRepeat() != item.getMaxRepeat() ||
			getWeight() != item.getWeight()) {
			return 1;
		}

		// Probability is compared only when set. An unset value is NaN, and NaN never equals
		// itself.
		if (hasRepeatProbability()) {
			if (getRepeatProbability() != item.getRepeatProbability())
				return 1;
		}
		else if (item.hasRepeatProbability())
			return 1;

		RuleExpansion res[] = getRuleExpansions();
		RuleExpansion itres[] = item.getRuleExpansions();
		// The length difference decides unless the lengths match. Children are compared only then,
		// and only until the first nonzero result.
		c = res.length  - itres.length;

		for (int i = 0; i < res.length && 0 == c; i++) {
			c = res[i].compareTo(itres[i]);
		}
		return c;
	}

	public String toString() {

		boolean in = false;
		StringBuffer sb = new StringBuffer();

		boolean first = false;
		for (Enumeration e = _vRuleExpansions.elements(); e.hasMoreElements();) {
			if (first)
				sb.append(' ');
			first = true;
			RuleExpansion re = (RuleExpansion) e.nextElement();
			sb.append(re.toString());
		}

		// bracket optional items
		if (isOptional() && !hasRepeatProbability()) {
			// An optional item without a probability renders as [a b] with no repeat suffix. With
			// a probability it falls through to the <0-1 /p/> form.
			sb.insert(0, "[");
			sb.append("]");
			in = true;
		}
		else {

			if (_vRuleExpansions.size() > 1) {
				sb.insert(0, "(");
				sb.append(")");
				in = true;
			}

			if (!isSingleRepeat()) {
				String repeat = "";
				/* exact repeat? */
				if (_minRepeat == _maxRepeat) {
					// An exact 3-3 renders as " <3>". A 2-INF range renders as " <2->", and 1-3
					// with probability 0.5 as " <1-3 /0.5/>".
					repeat += " <" + _maxRepeat;
				}
				else {
					repeat += " <" + _minRepeat + "-";
					if (_maxRepeat != Item.INFINITE_REPEAT)
						repeat += _maxRepeat;
					if (hasRepeatProbability()) {
						repeat += " /" + getRepeatProbability() + "/";
	        		}
				}
				sb.append(repeat + ">");
			}
		}

		// A non-default weight is prefixed as "/2.0/ ". Several children are parenthesised first
		// unless already bracketed, so the weight covers the whole sequence.
		if (DEFAULT_WEIGHT != _weight) {
			if (!in && _vRuleExpansions.size() > 1) {
				sb.insert(0, "(");
				sb.append(")");
			}
			// prepend weight
			String w = "/" + _weight + "/ ";

			sb.insert(0, w);
		}

		// add semantic interpretation literal if not empty
		String langAndTag = reString() ;
		// The whole text is wrapped in parentheses before a non-empty semantic literal is
		// appended.
		if (null != langAndTag && langAndTag.length()>0) {
			sb.insert(0, "(");
			sb.append(")");
		}
		sb.append(langAndTag);

		return sb.toString();
	}



	public Vector print() {

		Vector v = new Vector();

		String res = "<item";
		if (!isSingleRepeat()) {
			res += " repeat=\"";
			String repeat = "";
			/* exact repeat? */
			if (_minRepeat == _maxRepeat) {
				repeat += "" + _maxRepeat;
			}
			else {
				repeat += "" + _minRepeat + "-";
				// An infinite maximum prints as an open range, for example repeat="2-".
				if (_maxRepeat != Item.INFINITE_REPEAT)
					repeat += _maxRepeat;
			}
			res += repeat + "\"";
		}

		if (hasRepeatProbability()) {
			res += " repeat-prob=\"" + getRepeatProbability() + "\"";
		}

		if (getWeight() != Item.DEFAULT_WEIGHT) {
			res += " weight=\"" + getWeight() + "\"";
		}

        if (null != getLangId()) {
            res += " xml:lang=\"" + getLangId() + "\"";
        }

        if (null != getSILiteral()) {
            res += " tag=" + getQuotedSILiteral();
        }

		res += ">";

		v.addElement(res);
		Vector expansions = printRuleExpansions();
        Grammar.addIndents(expansions, Grammar.getIndentValue());
		v.addAll(expansions);
		v.addElement("</item>");

		return v;
	}

	public Vector printRuleExpansions() {
		Vector v = new Vector();
		for (Enumeration e = _vRuleExpansions.elements(); e.hasMoreElements();) {
		RuleExpansion re = (RuleExpansion) e.nextElement();
			v.addAll(re.print());
		}

		return v;
	}

	public int size() {
		return _vRuleExpansions.size();
	}

	public SRGSObject[] getSRGSObjectsArray() {
		return getRuleExpansions();
	}

    public Enumeration getSRGSObjects() {
        return _vRuleExpansions.elements();
    }

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + _maxRepeat;
		result = prime * result + _minRepeat;
		// floatToIntBits makes all unset (NaN) probabilities hash and compare alike, matching
		// equals.
		result = prime * result + Float.floatToIntBits(_repeatProb);
		result = prime * result + ((_vRuleExpansions == null) ? 0 : _vRuleExpansions.hashCode());
		result = prime * result + Float.floatToIntBits(_weight);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Item other = (Item) obj;
		if (_maxRepeat != other._maxRepeat)
			return false;
		if (_minRepeat != other._minRepeat)
			return false;
		if (Float.floatToIntBits(_repeatProb) != Float.floatToIntBits(other._repeatProb))
			return false;
		if (_vRuleExpansions == null) {
			if (other._vRuleExpansions != null)
				return false;
		}
		else if (!_vRuleExpansions.equals(other._vRuleExpansions))
			return false;
		if (Float.floatToIntBits(_weight) != Float.floatToIntBits(other._weight))
			return false;
		return true;
	}
}
