/*
 * Holds per-point values for a fixed number of points, plus per-point tables indexed by order, and
 * places incoming rows by their external index instead of by position. The constructors or
 * allocate create the one-value-per-point arrays (three doubles, weight, flag, index and two
 * extras), either zero-filled or read row by row from a table. loadRows creates the order tables
 * (primary, secondary, phases, amplitudes, tempA, tempB), and only when the requested order
 * differs from the stored one. The per-point data must therefore exist first, and loadRows must
 * run before valueAt, the copy methods, addToSecondary, enforceMonotonic or the clear methods read
 * those tables. indexOf lazily builds a map from index values to positions, and loadRows and both
 * copy methods use it to find where each incoming row belongs.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Per-point grid data with order-indexed value arrays and an inverse index lookup.
 *
 */
public class GridData {
  /**
   * Number of points; allocate gives every one-value-per-point array this length, and loadRows and
   * the copy methods require input of exactly this length.
   */
  int     count = 0;
  /**
   * In the table constructor dataA is read from the column named by messages[22], dataB from
   * messages[7] and dataC from messages[14]; the copy methods compare callers' coordinates against
   * dataA and dataB.
   */
  double  dataA[] = null;
  double  dataB[] = null;
  double  dataC[] = null;
  float   weights[] = null;
  boolean flags[] = null;
  int     indexes[] = null;
  /**
   * Order tables are laid out [point][order], with order+1 columns so that orders 0 to order
   * inclusive fit.
   */
  float   primary[][] = null;
  float   secondary[][] = null;
  float   phases[][] = null;
  float   amplitudes[][] = null;
  public float   tempA[][] = null;
  public float   tempB[][] = null;
  float   extraA[] = null;
  float   extraB[] = null;
  /**
   * Highest order held; starts at 0, and loadRows recreates all order tables whenever a different
   * order is requested.
   */
  int order = 0;
  /**
   * Lazy map from an index value to its position, with -1 for values not present. Only allocate
   * resets it to null, so the map built by the first indexOf call stays in use until then.
   */
  transient int inverseIndex[] = null;

  /**
   * Leaves every array null; allocate must run before any per-point accessor is used.
   */
  public GridData() { }

  public GridData( int count_p ) {
    allocate( count_p );
  } // End of constructor


  public int getOrder() {
    return this.order;
  }

  public float[][] getPrimary() {
    return this.primary;
  }

  public float[][] getSecondary() {
    return this.secondary;
  }

  public float[] getWeights() {
    return this.weights;
  }

  public float[] getExtraA() {
    return this.extraA;
  }

  public float[] getExtraB() {
    return this.extraB;
  }

  public double[] getDataA() {
    return this.dataA;
  }

  public double[] getDataB() {
    return this.dataB;
  }

  public boolean[] getFlags() {
    return this.flags;
  }

  public int[] getIndexes() {
    return this.indexes;
  }

  /**
   * Creates zero-filled one-value-per-point arrays and drops the cached inverse map; order and the
   * order tables are not touched. It is final, so constructors calling it cannot reach an
   * override.
   */
  final void allocate( int count_p ) {
    this.count = count_p;
    this.dataA = new double[count_p];
    this.dataB = new double[count_p];
    this.dataC = new double[count_p];
    this.weights = new float[count_p];
    this.indexes = new int[count_p];
    this.flags = new boolean[count_p];
    this.inverseIndex = null;

    this.extraA = new float[count_p];
    this.extraB = new float[count_p];
  }

  /**
   * Fills one point per table row, in row order. The four columns found without an existence check
   * are required. The flag, weight and two extra columns are optional: each is checked under one
   * messages entry and looked up under another, and a missing one leaves 0 or false for every
   * point.
   */
  public GridData( Table_Abstract table_p ) throws Exception {
    int index = 0;
    double dbl = 0;
    float flt = 0;
    boolean bool = false;

    try {
      // The index column's name is the table's own name followed by a fixed suffix.
      int indexC = table_p.column_indexOfColumn( table_p.name() + messages[2] );
      int cdpC = table_p.column_indexOfColumn( messages[7] );
      int cdpXC = table_p.column_indexOfColumn( messages[22] );
      int cdpYC = table_p.column_indexOfColumn( messages[14] );

      // -1 marks an optional column as absent; the row loop tests >= 0 before reading it.
      int flagC = -1;
      if( table_p.column_exists( messages[27] ) )  flagC = table_p.column_indexOfColumn( messages[15] );

      int weightC = -1;
      if( table_p.column_exists( messages[23] ) )  weightC = table_p.column_indexOfColumn( messages[12] );

      int extraAC = -1;
      if( table_p.column_exists( messages[30] ) )  extraAC = table_p.column_indexOfColumn( messages[25] );

      int extraBC = -1;
      if( table_p.column_exists( messages[3] ) )  extraBC = table_p.column_indexOfColumn( messages[1] );

      int rowCount = table_p.row_count();
      allocate( rowCount );
      for( int i = 0; i < rowCount; i++ ) {
        index    = table_p.getInt( i, indexC );
        dbl      = table_p.getDouble( i, cdpXC );
        double dbl2     = table_p.getDouble( i, cdpYC );
        double dbl3     = table_p.getDouble( i, cdpC );
        flt      = 0;
        float extraA_val    = 0;
        float extraB_val    = 0;

        bool     = false;
        if( weightC >= 0 ) flt      = table_p.getFloat( i, weightC );
        if( flagC >= 0 ) bool     = table_p.getBool( i, flagC );
        if( extraAC >= 0 ) extraA_val = table_p.getFloat( i, extraAC );
        if( extraBC >= 0 ) extraB_val = table_p.getFloat( i, extraBC );
        dataA[i]    = dbl;
        dataB[i]    = dbl3;
        dataC[i]    = dbl2;
        weights[i]  = flt;
        extraA[i]   = extraA_val;
        extraB[i]   = extraB_val;
        flags[i]    = bool;
        indexes[i]  = index;
      }
    }
    catch( Exception eErr ) {
      ExceptionMonitor.add( eErr );
      throw eErr;
    }

  } // End of constructor from table


  /**
   * Builds the map on first use: find the largest stored index, size an array one larger, fill it
   * with -1, then write each position under its index value. With duplicate values the later
   * position wins. For example, indexes {5,2,5} give length 6, entry 2 = 1 and entry 5 = 2, so
   * indexOf(5) is 2 and indexOf(3) is -1. A negative stored index makes the build throw.
   */
  public int indexOf( int index_p ) {
    if( inverseIndex == null ) {
      // Starting at 0 means an empty set of points still yields a one-entry map holding -1.
      int maxIndex = 0;
      for( int i = 0; i < count; i++ ) {
        int ival = indexes[i];
        if( ival >= maxIndex ) maxIndex = ival;
      }
      inverseIndex = new int[maxIndex + 1];
      for( int i = 0; i < inverseIndex.length; i++ ) inverseIndex[i] = -1;
      for( int i = 0; i < count; i++ ) {
        int ival = indexes[i];
        inverseIndex[ival] = i;
      }
    }
    // Values outside the map return -1 instead of throwing, just like values that are missing
    // inside it.
    if( index_p < 0 || index_p >= inverseIndex.length ) return -1;
    else return inverseIndex[index_p];
  }

  public double getDataA( int index_p ) {
    return this.dataA[index_p];
  }

  public void setDataA( int index_p, double val_p ) {
    this.dataA[index_p] = val_p;
  }

  public double getDataB( int index_p ) {
    return this.dataB[index_p];
  }

  public void setDataB( int index_p, double val_p ) {
    this.dataB[index_p] = val_p;
  }

  public double getDataC( int index_p ) {
    return this.dataC[index_p];
  }

  public void setDataC( int index_p, double val_p ) {
    this.dataC[index_p] = val_p;
  }

  public float getWeight( int index_p ) {
    return this.weights[index_p];
  }

  public void setWeight( int index_p, float val_p ) {
    this.weights[index_p] = val_p;
  }

  public float getExtraB( int index_p ) {
    return this.extraB[index_p];
  }

  public void setExtraB( int index_p, float val_p ) {
    this.extraB[index_p] = val_p;
  }

  public float getExtraA( int index_p ) {
    return this.extraA[index_p];
  }

  public void setExtraA( int index_p, float val_p ) {
    this.extraA[index_p] = val_p;
  }

  public int getIndex( int index_p ) {
    return this.indexes[index_p];
  }

  public void setIndex( int index_p, int val_p ) {
    this.indexes[index_p] = val_p;
  }

  public boolean getFlag( int index_p ) {
    return this.flags[index_p];
  }

  public void setFlag( int index_p, boolean val_p ) {
    this.flags[index_p] = val_p;
  }

  public int getCount() {
    return this.count;
  }

  /**
   * Arguments come as (order, point) but the storage is [point][order].
   */
  public float getPrimary( int order_p, int index_p ) {
    return primary[index_p][order_p];
  }

  public void setPrimary( int order_p, int index_p, float val_p ) {
    this.primary[index_p][order_p] = val_p;
  }


  public float getSecondary( int order_p, int index_p ) {
    return secondary[index_p][order_p];
  }

  public void setSecondary( int order_p, int index_p, float val_p ) {
    this.secondary[index_p][order_p] = val_p;
  }

  /**
   * Without apply_p this returns the stored secondary value. With apply_p it adds
   * amp*cos(2*(angle-phase)), in radians as Math.cos expects. For example, value 10, amplitude 2
   * and phase 0 give 12 at angle 0 and 8 at angle pi/2, because cos(pi) is -1.
   */
  public float valueAt( int order_p, int index_p, double angle, boolean apply_p, boolean angle360_p ) {
    if( !apply_p ) return secondary[index_p][order_p];

    float val  = secondary[index_p][order_p];
    float phas = phases[index_p][order_p];
    float amp  = amplitudes[index_p][order_p];
    double darg = 2 * (angle - phas);
    return val + (float)(amp * Math.cos( darg ));
  }

  /**
   * Each input row i is stored at the position indexOf(indexes_p[i]), so callers may pass rows in
   * any order. Every input row needs at least order_p+1 columns. If the order is unchanged, the
   * existing tables are overwritten in place, and positions no input row maps to keep their old
   * values.
   */
  public void loadRows( int order_p, int indexes_p[], float primary_p[][], float secondary_p[][],
      float phase_p[][], float amp_p[][], float tmpA_p[][], float tmpB_p[][] ) throws Exception {
    try {
      if( indexes_p == null ) throw new Exception( messages[28] );
      if( primary_p == null ) throw new Exception( messages[17] );
      if( secondary_p == null ) throw new Exception( messages[19] );
      if( phase_p == null ) throw new Exception( messages[4] );
      if( amp_p == null ) throw new Exception( messages[21] );
      if( tmpA_p == null ) throw new Exception( messages[18] );
      if( tmpB_p == null ) throw new Exception( messages[16] );

      int cnt       = indexes_p.length;
      if( cnt != this.count ) throw new Exception( messages[6] + Integer.toString( this.count ) + messages[9] + Integer.toString( cnt ) );

      // A new order discards all earlier order-table contents, tempA and tempB included.
      if( this.order != order_p ) {
        this.order    = order_p;
        this.primary  = new float[this.count][order_p+1];
        this.secondary= new float[this.count][order_p+1];
        this.phases   = new float[this.count][order_p+1];
        this.amplitudes = new float[this.count][order_p+1];
        this.tempA    = new float[this.count][order_p+1];
        this.tempB    = new float[this.count][order_p+1];
      }
      for( int i = 0; i < cnt; i++ ) {
        int index = indexes_p[i];
        int ix    = indexOf( index );
        // An unknown index stops the load, but rows placed before it stay written.
        if( ix < 0 ) throw new Exception( messages[20] + Integer.toString( index ) );
        for( int j = 0; j <= order_p; j++ ) {
          float primary_val   = primary_p[i][j];
          float secondary_val = secondary_p[i][j];
          float tempA_val     = tmpA_p[i][j];
          float tempB_val     = tmpB_p[i][j];
          float phase_val     = phase_p[i][j];
          float amp_val       = amp_p[i][j];
          this.primary[ix][j] = primary_val;
          this.secondary[ix][j] = secondary_val;
          this.phases[ix][j]    = phase_val;
          this.amplitudes[ix][j]= amp_val;
          this.tempA[ix][j]     = tempA_val;
          this.tempB[ix][j]     = tempB_val;
        }
      }
    }
    catch( Exception eErr ) {
      ExceptionMonitor.add( eErr ); throw eErr;
    }
  }

  /**
   * Reverses the placement done by loadRows for the secondary table: the row for indexes_p[i] is
   * copied into dest_p[i]. dest_p must already have count rows, each with at least order+1
   * columns. The requested order must equal the stored one.
   */
  public void copySecondary( int order_p, int indexes_p[], float dest_p[][], double cdpX_p[], double cdpY_p[] ) throws Exception {
    int index;
    int cnt = indexes_p.length;
    if( cnt != this.count ) throw new Exception( messages[24] + Integer.toString( cnt ) + messages[13]  + Integer.toString( this.count ) );
    if( this.order != order_p ) throw new Exception( messages[29] );
    for( int i = 0; i < cnt; i++ ) {
      index = indexes_p[i];
      int ix = indexOf( index );
      if( ix < 0 ) throw new Exception( messages[0] + Integer.toString( index ) );
      double cdp_x = cdpX_p[i];
      double cdp_y = cdpY_p[i];
      double cdp2_x = this.dataA[ix];
      double cdp2_y = this.dataB[ix];
      // The comparison is exact double equality, so any rounding difference in the caller's
      // coordinates throws.
      if( cdp_x != cdp2_x || cdp_y != cdp2_y ) throw new Exception( messages[26] );

      for( int j = 0; j <= order_p; j++ ) {
        float secondary_val = this.secondary[ix][j];
        dest_p[i][j] = secondary_val;
      }
    }
  } // End of copySecondary( order, index, dest )

  /**
   * Same placement and checks as copySecondary, but copies the primary table.
   */
  public void copyPrimary( int order_p, int indexes_p[], float dest_p[][], double cdpX_p[], double cdpY_p[]) throws Exception {
    int index;
    int cnt = indexes_p.length;
    if( cnt != this.count ) throw new Exception( messages[11] + Integer.toString( cnt ) + messages[10]  + Integer.toString( this.count ) );
    if( this.order != order_p ) throw new Exception( messages[8] );
    for( int i = 0; i < cnt; i++ ) {
      index = indexes_p[i];
      int ix = indexOf( index );
      if( ix < 0 ) throw new Exception( messages[20] + Integer.toString( index ) );

      double cdp_x = cdpX_p[i];
      double cdp_y = cdpY_p[i];
      double cdp2_x = this.dataA[ix];
      double cdp2_y = this.dataB[ix];
      if( cdp_x != cdp2_x || cdp_y != cdp2_y ) throw new Exception( messages[5] );

      for( int j = 0; j <= order_p; j++ ) {
        float primary_val = this.primary[ix][j];
        dest_p[i][j] = primary_val;
      }
    }
  } // End of copyPrimary( order, index, dest )


  /**
   * Adds one constant, cast to float, to a single order column of every point. For example, 0.5
   * added at order 3 turns secondary[i][3] = 4.0 into 4.5 for each i.
   */
  public void addToSecondary( int order_p, double val_p ) throws Exception {
    try {
      for( int i = 0; i < this.count; i++ ) {
        this.secondary[i][order_p] += (float)val_p;
      }
    }
    catch( Exception eErr ) {
      ExceptionMonitor.add( eErr ); throw eErr;
    }
  } // End of addToSecondary( )


  /**
   * For each point, from order 2 upward, raises any secondary value that is less than the one
   * before it plus 1. Orders 0 and 1 are left alone. Because each step uses the value already
   * corrected, a change cascades: [_, 5, 5.5, 9] becomes [_, 5, 6, 9], since 5.5 < 6 while 9 >= 7.
   * Returns true if any value was raised.
   */
  public boolean enforceMonotonic() throws Exception {
    boolean changed_b = false;
    try {
      for( int i = 0; i < this.count; i++ ) {
        for( int os = 2; os <= order; os++ ) {
          double prevVal, val;
          // The comparison is done in double while the stored result is float; only a negative cmp
          // triggers a change.
          int cmp = ((val  = this.secondary[i][os])
            < (prevVal = this.secondary[i][os-1] + 1D))?-1:((val == (prevVal)) ? 0 : 1);
          if( cmp < 0 ) {
            this.secondary[i][os] = this.secondary[i][os-1] + 1F;
            changed_b = true;
          }
        }
      }
    }
    catch( Exception eErr ) {
      ExceptionMonitor.add( eErr ); throw eErr;
    }
    return changed_b;
  }


  /**
   * Zeroes orders 0 to order for every point; tempB must already exist from loadRows.
   */
  public void clearTempB() throws Exception {
    try {
      for( int os = 0; os <= order; os++ ) {
        for( int i = 0; i < this.count; i++ ) {
          this.tempB[i][os] = 0F;
        }
      }
    }
    catch( Exception eErr ) {
      ExceptionMonitor.add( eErr ); throw eErr;
    }
  }


  /**
   * Zeroes orders 0 to order for every point; tempA must already exist from loadRows.
   */
  public void clearTempA() throws Exception {
    try {
      for( int os = 0; os <= order; os++ ) {
        for( int i = 0; i < this.count; i++ ) {
          this.tempA[i][os] = 0F;
        }
      }
    }
    catch( Exception eErr ) {
      ExceptionMonitor.add( eErr ); throw eErr;
    }
  }


  /**
   * Column names and exception texts, taken by position throughout the class; the static block
   * below fills all 31 entries.
   */
  private static final String[] messages;

  // Decodes the message table: length-prefixed segments, each character XOR-masked by a key and its position
  static {
    String[] decoded = new String[31];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char segmentLength = ' ';
    int pos = -1;
    int key = 79;
    boolean secondBlock = false;
    while( true ) {
      pos++;
      char[] chars = encoded.substring( pos, pos + segmentLength ).toCharArray();
      for( int k = 0; k < chars.length; k++ ) {
        int mask;
        switch( k % 7 ) {
          case 0:  mask = 108; break;
          case 1:  mask = 7;   break;
          case 2:  mask = 4;   break;
          case 3:  mask = 121; break;
          case 4:  mask = 2;   break;
          case 5:  mask = 15;  break;
          default: mask = 88;  break;
        }
        chars[k] = (char)(chars[k] ^ (key ^ mask));
      }
      decoded[count++] = new String( chars ).intern();
      if( (pos += segmentLength) < encodedLength ) {
        segmentLength = encoded.charAt( pos );
        continue;
      }
      if( secondBlock ) break;
      encoded = "";
      encodedLength = encoded.length();
      segmentLength = 16;
      pos = -1;
      key = 59;
      secondBlock = true;
    }
    messages = decoded;
  } // End of static block
} // End of GridData class definition
