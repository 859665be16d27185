/*
 * Stores pooled strings in one StringBuffer, each followed by '\0', and hands out ids that index
 * _idx2Offset, the start offset of each string. Id 0 is reserved for the empty string at offset 0,
 * so the first added string gets id 1. add first calls getId, which finds candidate ids through
 * _hash2Idx and confirms each one against the stored characters. forceAdd skips that check, so one
 * string can hold several ids, kept as an int array per key. getBytes encodes the whole buffer,
 * terminators included, for Grammar.write.
 */
package com.ibm.speech.grammar.bgf;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * StringPool implementation that keeps the pool in memory.
 * Strings are stored '\0' terminated in a single buffer, with an
 * index table giving the offset of each string.
 */
public class MemoryStringPool implements StringPool
{
  StringBuffer _pool;//initially kepts in memory
  int _chunkSize;

  // index 2 offset
  int[] _idx2Offset;

  // table of (String,int[])
  Hashtable _hash2Idx;

  /**
   * Number of ids issued, counting reserved id 0; it is also the next id to assign.
   */
  int _count=1;


  MemoryStringPool()
  {
    this(256);
  }

  public int[] getoffset() throws StringPoolException
  {
    return _idx2Offset;
  }

  /**
   * Constructs the object with initial chunkSize
   */
  MemoryStringPool(int chunkSize)
  {
    _pool = new StringBuffer(chunkSize);
    _pool.append('\000');
    _chunkSize = chunkSize;
    _idx2Offset = new int[16];
    _idx2Offset[0]=0;
    _count = 1;
    _hash2Idx = new Hashtable();
  }

  public int add(Text t) throws StringPoolException
  {
    if(null ==  t || null == t.getString() )
    {
      throw new StringPoolException("cannot add null string to the StringPool");
    }
    int id;
    if((id = getId(t)) < 0)
    {
      id = forceAdd(t);
    }
    return id;
  }

  public int forceAdd(Text t) throws StringPoolException
  {
    int id = addToPool(t.getString());
    addToTable(t, id);
    // Also indexed under a plain Text with the same characters, unless one is already there, so a
    // lookup by plain Text finds this id.
    if(t instanceof NamespaceText)
    {
      Text t2 = new Text(t.getString());
      if(!_hash2Idx.containsKey(t2))
      {
        addToTable(t2,id);
      }
    }
    return id;
  }

  int addToPool(String string) throws StringPoolException
  {
    if(null == string)
    {
      throw new StringPoolException("cannot add null string to the StringPool");
    }

    int offset = _pool.length();
    int capacity = _pool.capacity();
    int newsize = offset + string.length() + 1;
    // Grows by one chunk; e.g. capacity 256, offset 250, a 10-char string gives newsize 261, so
    // capacity becomes 512. A longer string makes append grow the buffer further.
    if(newsize > capacity)
    {
      _pool.ensureCapacity(capacity+_chunkSize);
    }

    _pool.append(string);
    _pool.append('\000');

    // grow the index table when it is full
    if(_idx2Offset.length <= _count)
    {
      int iIdx2OffsetSize = _idx2Offset.length;
      int[] nidx2Offset = new int[iIdx2OffsetSize+iIdx2OffsetSize];
      System.arraycopy(_idx2Offset,0,nidx2Offset,0,iIdx2OffsetSize);
      Arrays.fill(nidx2Offset,iIdx2OffsetSize,iIdx2OffsetSize+iIdx2OffsetSize-1,-1);
      _idx2Offset = nidx2Offset;
    }

    _idx2Offset[_count]= offset;
    _count++;
    // Returns the id just assigned; the first add stores offset 1, moves _count from 1 to 2 and
    // returns 1.
    return (_count-1);
  }

  void addToTable(Text text, int i)
  {
    int ids[] = (int[])_hash2Idx.get(text);
    int newIds[];
    if(null == ids)
    {
      newIds = new int[1];
    }
    else
    {
      int s = ids.length;
      newIds = new int[s+1];
      System.arraycopy(ids,0,newIds,0,s);
    }
    newIds[newIds.length-1] = i;
    _hash2Idx.put(text,newIds);
  }

  /**
   * Returns the id of this string within the pool.
   * @param text the string to be looked for
   * @return the id in the pool, 0 for an unknown empty string, -1 if not found
   */
  public int getId(Text text) throws StringPoolException
  {
    int iIdx[] = (int[])_hash2Idx.get(text);
    if(null == iIdx)
    {
      // An empty string that was never added maps to reserved id 0.
      if(text.getString().length() == 0)
      {
        return 0;
      }
      return -1;
    }

    // The appended '\0' makes a longer stored string fail to match, e.g. lookup "ab" against
    // stored "abc\0" compares "abc" with "ab\0".
    String szLookup = text.getString()+'\000';
    int lCheck = szLookup.length();

    for(int i=0;i<iIdx.length;i++)
    {
      if(iIdx[i] < _count)
      {
        int ibegin = _idx2Offset[iIdx[i]];

        String szSub = _pool.substring(ibegin,ibegin+lCheck);
        if(szSub.compareTo(szLookup) == 0)
        {
          return iIdx[i];
        }
      }
    }
    return -1;
  }

  public String getString(int i) throws StringPoolException
  {
    if(i >= _count)
    {
      return null;
    }
    int begin = _idx2Offset[i];
    int end;
    // Each string ends one char before the next offset, which skips its terminator; e.g. pool
    // "\0ab\0c\0" has offsets [0,1,4], so getString(1) is substring(1,3) = "ab".
    if(i == (_count-1))
    {
      end = _pool.length()-1;
    }
    else
    {
      end = _idx2Offset[i+1]-1;
    }
    return _pool.substring(begin,end);
  }

  public int getCount()
  {
      return _count;
  }

  public int getLength()
  {
      return _pool.length();
  }

  public byte[] getBytes(String scp) throws UnsupportedEncodingException
  {
    return _pool.toString().getBytes(scp);
  }

  public Enumeration strings()
  {
    // StringTokenizer drops empty tokens, so reserved id 0 and empty strings are not returned, and
    // positions do not line up with ids.
    return new StringTokenizer(_pool.toString(),"\000");
  }

  public String[] getStrings()
  {
    StringTokenizer st = new StringTokenizer(_pool.toString(),"\000");
    String ss[] = new String[_count];

    // Slot i gets the i-th non-empty string, so ss[0] holds id 1's string; at most _count-1 tokens
    // exist, so at least the last slot stays null.
    for(int i=0;i<_count && st.hasMoreTokens();i++)
    {
      ss[i] = st.nextToken();
    }
    return ss;
  }
}
