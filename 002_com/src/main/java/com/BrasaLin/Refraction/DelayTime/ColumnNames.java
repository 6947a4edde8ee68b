/*
 * Provides a lazily created singleton of 20 slots, each holding key, label, tag and code names
 * formed by appending the column number to one of four prefixes. The static block decodes 15
 * message strings from two packed texts with different keys and publishes eleven of them as
 * constants. The static accessors go through getInstance, so the first call builds the slots.
 * Column numbers outside 0 to 19 raise ArrayIndexOutOfBoundsException.
 */
package com.BrasaLin.Refraction.DelayTime;

public class ColumnNames 
{
    public static final String labelPrefix;
    public static final String keyPrefix;
    public static final String tagPrefix;
    public static final String codeName;
    public static final String eventPrefix;
    public static final String filePrefix;
    public static final String groupPrefix;
    public static final String headerPrefix;
    public static final String infoPrefix;
    public static final String jsonPrefix;
    public static final String keyName;
    private static final String[] messages;
    /**
     * The first unpack fills from index 0 and returns the next free index, where the second
     * continues; together they must yield no more than the 15 entries the array holds.
     */
    static 
    {
        String[] strings = new String[15];
        int count = unpack( strings, 0, "", 35 );
        unpack( strings, count, "", 108 );
        messages = strings;
        groupPrefix = strings[8];
        tagPrefix = strings[12];
        keyPrefix = strings[9];
        infoPrefix = strings[13];
        eventPrefix = strings[4];
        codeName = strings[10];
        labelPrefix = strings[7];
        jsonPrefix = strings[1];
        keyName = strings[11];
        headerPrefix = strings[2];
        filePrefix = strings[5];
    }

  public Slot[] slots;
  
  protected static ColumnNames instance;

  //
  // Protected constructor for the singleton class.
  //

  protected ColumnNames() 
  {
    slots = new Slot[ 20 ];

    for ( int i = 0; i < slots.length; i++ ) 
    {
      slots[ i ] = new Slot();
      
      // Column 3, for example, gets each prefix followed by "3". The four prefixes come from
      // entries 6, 3, 0 and 14, none of which is a public constant.
      slots[ i ].key = messages[ 6 ] + Integer.toString( i );
      slots[ i ].label = messages[ 3 ] + Integer.toString( i );
      slots[ i ].tag = messages[ 0 ] + Integer.toString( i );
      slots[ i ].code = messages[ 14 ] + Integer.toString( i );
    }
    
  }

  //
  // Return the singleton instance. Initialise if necessary.
  //

  public static ColumnNames getInstance() 
  {
    try 
    {
      // Built on the first call and reused afterwards.
      if ( instance == null ) 
      {
        instance = new ColumnNames();
      }
      
      return instance;
    }
    catch ( Exception exception ) 
    {
      // On failure null is returned, so the static accessors would then throw
      // NullPointerException.
      exception.printStackTrace();
    }
    
    return null;
  }

  //
  // Class in which the names are stored.
  //

  protected class Slot 
  {
    String key;
    String label;
    String tag;
    String code;
  }

  //
  // Data available from column names.
  //

  public String getLabel( int column ) { return slots[ column ].label; }
  public String getTag( int column ) { return slots[ column ].tag; }
  public String getCode( int column ) { return slots[ column ].code; }
  public String getKey( int column ) { return slots[ column ].key; }
  
  //
  // Static (global) methods for accessing the names.
  //

  public static String labelOf( int colno ) { return getInstance().getLabel( colno ); }
  public static String tagOf( int colno ) { return getInstance().getTag( colno ); }
  public static String codeOf( int colno ) { return getInstance().getCode( colno ); }
  public static String keyOf( int colno ) { return getInstance().getKey( colno ); }
  
  //
  // Splits the packed text into its length-prefixed segments and decodes each one.
  //

  private static int unpack( String[] strings, int count, String packed, int key )
  {
    // The first segment is 13 characters long. Position starts at -1 and becomes 0, characters 0
    // to 12 are decoded, and position moves to 13. If text remains, the character at 13 gives the
    // next length and is skipped by the next increment.
    char segmentLength = '\r';
    int position = -1;
    while ( true )
    {
      position++;
      strings[ count++ ] = decode( packed.substring( position, position + segmentLength ), key );
      if ( ( position += segmentLength ) >= packed.length() )
      {
        return count;
      }
      segmentLength = packed.charAt( position );
    }
  }
  
  /**
   * Same XOR scheme as in the other classes, but with its own per-index table.
   */
  private static String decode( String cipherText, int key )
  {
    char[] chars = cipherText.toCharArray();
    for ( int idx = 0; idx < chars.length; idx++ )
    {
      chars[ idx ] ^= ( key ^ ( idx % 7 == 0 ? 110 :
                                idx % 7 == 1 ? 110 : 
                                idx % 7 == 2 ?  80 : 
                                idx % 7 == 3 ?  49 :
                                idx % 7 == 4 ?  28 :
                                idx % 7 == 5 ?  99 : 53 ) );
    }
    
    return ( new String( chars ) ).intern();
  }
  
} // ColumnNames
