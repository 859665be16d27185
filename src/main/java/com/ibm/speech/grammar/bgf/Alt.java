/*
 * Holds one alternative of a production: an ordered list of symbols, a fixed-point weight and an
 * optional translation, and turns it into tokens. poolText puts the symbols' and translation's
 * text into a StringPool. writeTokens then emits, in order, a weight token when the weight differs
 * from the default, the symbols or the NULL special symbol for an empty list, and a translation
 * token. tokenCount counts the same tokens in the same cases, so the two must change together.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

//------------------------------------------------------------------------------
//                      .Alt symbol, part of production list
//------------------------------------------------------------------------------

public class Alt
    implements TokenWritable
{
    public Alt()
    {}

    //------------------------------------------------------------------------------
    //                    Weight converter float -> int
    //------------------------------------------------------------------------------

    static public int W2I( float w )
    {
        // Zero or negative weights become 1.0, the default, before scaling.
        if( w<=0 )
            w = 1;

        // Scales to fixed point with 20 fractional bits: 1.0f gives 1048576 and 0.5f gives 524288;
        // a float too large for int, such as 4096f giving 2^32, saturates at Integer.MAX_VALUE
        // under Java's cast rules.
        int n = (int) (w * (1 << 20));

        // A tiny positive weight such as 1e-7f scales to about 0.1, casts to 0 and is raised to 1,
        // so the result is never below 1.
        if( n<1 )
            n = 1;
            
        return n;
    }

    //------------------------------------------------------------------------------
    //                            Symbols and weight
    //------------------------------------------------------------------------------

    Vector _vSymbols    = new Vector();
    /**
     * Starts at the default, which writeTokens and tokenCount treat as needing no weight token.
     */
    int    _weight      = DEFAULT_WEIGHT;

    /**
     * Equals 1048576, the scaled form of 1.0.
     */
    static public final int DEFAULT_WEIGHT = W2I( 1.0f );

    public int getWeight()
    {
        return _weight;
    }

    public void setWeight( int weight )
    {
        // A negative value is ignored and the old weight kept, while 0 is stored as is, unlike the
        // float overload, which maps 0 to the default.
        if( weight >= 0 )
            _weight = weight;
    }

    public void setWeight( float weight )
    {
        _weight = W2I(weight);
    }

    //------------------------------------------------------------------------------
    //                         Translation configuration
    //------------------------------------------------------------------------------

    Text    _translation = null;

    /** @return Translation text, or null if no translation */
    public String getTranslation()
    {
        if( null != _translation )
            return _translation.getString();

        return null;
    }

    public void setTranslation( String translation )
    {
        _translation = new Text( translation );
    }

    //------------------------------------------------------------------------------
    //                         Methods to access symbols
    //------------------------------------------------------------------------------

    public Symbol[] getSymbols()
    {
        // Returns a new array each call, so changing it does not change this Alt's list.
        Symbol[] st = new Symbol[size()];

        _vSymbols.copyInto( st );

        return st;
    }

    public void setSymbols( Symbol[] symbols )
    {
        // Copies the references into a new Vector, so later changes to the array do not reach this
        // Alt; a null array throws NullPointerException.
        _vSymbols = new Vector();

        for( int x=0; x<symbols.length; x++ )
            _vSymbols.addElement(symbols[x]);
    }
    
    public void append( Symbol symbol )
        throws NullPointerException
    {
        if( symbol == null )
            throw new NullPointerException("cannot append null Symbol");

        _vSymbols.addElement(symbol);
    }

    public int size()
    {
        return _vSymbols.size();
    }

    public Enumeration symbols()
    {
        return _vSymbols.elements();
    }

    //------------------------------------------------------------------------------
    //                              TokenWritable
    //------------------------------------------------------------------------------

    public int tokenCount()
    {
        // One token for a non-default weight, each symbol's own count (the NULL symbol's for an
        // empty Alt, as writeTokens writes it), and one for a translation.
        int cnt = 0;

        if( DEFAULT_WEIGHT != getWeight() )
            ++cnt;

        if( size() == 0 )
            cnt += SpecialSymbol.NULL.tokenCount();
        
        Enumeration ee = symbols();
        while( ee.hasMoreElements() )
            cnt += ((Symbol) ee.nextElement()).tokenCount();

        if( null != getTranslation() )
            ++cnt;

        return cnt;
    }

    public void poolText( StringPool pool )
        throws StringPoolException
    {
        Enumeration ee = symbols();
        while( ee.hasMoreElements() )
            ((Symbol) ee.nextElement()).poolText(pool);

        if( null != _translation )
            _translation.poolText(pool);
    }

    public void writeTokens( Token.TokenDataOutputStream out )
        throws IOException
    {
        int weight = getWeight();

        if( DEFAULT_WEIGHT != weight )
            (new Token.WeightToken( weight )).write(out);

        if( size() == 0 )
            SpecialSymbol.NULL.writeTokens(out);
        else
        {
            Enumeration ee = symbols();
            while( ee.hasMoreElements() )
                ((Symbol) ee.nextElement()).writeTokens(out);
        }

        // The translation token carries the Text's id rather than its characters.
        if( null != _translation )
            (new Token.TranslationToken(_translation.getId())).write(out);
    }

    //------------------------------------------------------------------------------
    //                                 toString()
    //------------------------------------------------------------------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        if( size() == 0 )
            sb.append( SpecialSymbol.NULL.toString() );
        else
        {
            // bFirst becomes true after the first symbol, so spaces go only between symbols.
            boolean bFirst = false;
            Enumeration ee = symbols();
            while( ee.hasMoreElements() )
            {
                if( bFirst /* not first */ )
                    sb.append(" ");
                sb.append(((Symbol) ee.nextElement()).toString());
                bFirst = true;
            }
        }

        // Example: weight 524288, symbols printing as a and b, and translation x give "+524288 a b
        // -> x"; the default weight adds no prefix.
        if( DEFAULT_WEIGHT != getWeight() )
            sb.insert(0, "+" + getWeight() + " " );

        if( getTranslation() != null )
        {
            sb.append(" -> ");
            sb.append(getTranslation());
        }

        return sb.toString();
    }
}

// End of Alt.java --------------------------------------------------------------
