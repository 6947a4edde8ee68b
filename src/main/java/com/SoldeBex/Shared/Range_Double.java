package com.SoldeBex.Shared;

import java.io.Serializable;

/** Range object for finding and storing min/max values. */
public class Range_Double implements Serializable {

  protected boolean   m_rangeValid = false;
  protected double    m_rangeMin = 0.0;
  protected double    m_rangeMax = 0.0;

  /** Print range.  Output to System.out */
  public void print( String prefix ) {
    try {
      String string = "";
      if (m_rangeValid) string = String.format("%s:  %f --> %f", prefix, (float)m_rangeMin, (float)m_rangeMax);
      else string = prefix + ": range not valid";
      System.out.println(string);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void setRange( Range_Double r ) {
    // If r is null, the exception is printed and this range stays unchanged.
    try {
      if ( r.rangeValid() ) {
          m_rangeValid = true;
          m_rangeMin = r.rangeMin();
          m_rangeMax = r.rangeMax();
      } else m_rangeValid = false;
    } catch (Exception ex) {
    ex.printStackTrace();
    }
  }

  /** Check if an input value is within the range */
  public boolean insideRange( double v ) {
    // Both ends are inclusive. An invalid range contains no value.
    if ( ! m_rangeValid ) return false;
    if ( v >= m_rangeMin && v <= m_rangeMax) return true;
    else return false;
  }

  /** Clear range */
  public void clearRange() {
    m_rangeValid = false;
  }

  /** Check if range is valid */
  public boolean rangeValid() {
    return m_rangeValid;
  }

  /** Get the maximum range difference  */
  public double range() throws Exception {
    if ( ! m_rangeValid ) throw new Exception("Range not valid");
    return m_rangeMax - m_rangeMin;
  }

  /** Get minimum value */
  public double rangeMin() throws Exception {
    if ( ! m_rangeValid ) throw new Exception("Range not valid");
    return m_rangeMin;
  }

  /** Get maximum value */
  public double rangeMax() throws Exception {
    if ( ! m_rangeValid ) throw new Exception("Range not valid");
    return m_rangeMax;
  }

  /** Get range center value */
  public double rangeCenter() throws Exception {
    if ( ! m_rangeValid ) throw new Exception("Range not valid");
    return 0.5*(m_rangeMax + m_rangeMin);
  }

  /** Increase range by a buffer whos value is a percent of the current min/max range*/
  public void addPercentBuffer(double percent ) {
    try {
      if ( ! m_rangeValid ) return;
      // Each side grows by half the percentage of the span, so the total growth is percent of the
      // span. Example: min 0, max 100, percent 10 gives 5 per side, so -5 to 105. The floor of 0.1
      // per side keeps a zero-width range from staying zero width.
      double diff = 0.005 * percent * (m_rangeMax - m_rangeMin);
      diff = Math.max(diff, 0.1);
      m_rangeMax += diff;
      m_rangeMin -= diff;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** Input range may expand existing range.*/
  public void expandRange( Range_Double r ) {
    try {
      if ( r == null ) return;
      if ( ! r.rangeValid() ) return;
      expandRange( r.rangeMax() );
      expandRange( r.rangeMin() );
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /** Values in input array may expand current range  */
  public void expandRange( float[] v, int maxSample ) {
    try {
      if ( v == null ) return;
      if ( v.length < 1 ) return;
      // At most maxSample leading values are used. A maxSample of zero or less adds nothing.
      int num = Math.min( v.length, maxSample);

      for ( int n=0 ; n<num ; n++  ) {
        expandRange( v[n] );
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /** Values in input array may expand current range  */
  public void expandRange( double[] v ) {
    try {
      if ( v == null ) return;
      if ( v.length < 1 ) return;
      // Seeding with the first element makes the range valid before the loop. An invalid range
      // therefore never mixes its stale 0.0 min and max into the result.
      expandRange(v[0]);
      for ( int n=0 ; n<v.length ; n++  ) {
        m_rangeMin = Math.min(m_rangeMin, v[n]);
        m_rangeMax = Math.max(m_rangeMax, v[n]);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /** Input value may expand current range  */
  public void expandRange( double v ) {
    if ( m_rangeValid ) {
      m_rangeMin = Math.min(m_rangeMin, v);
      m_rangeMax = Math.max(m_rangeMax, v);
    } else {
      m_rangeMin = v;
      m_rangeMax = v;
      m_rangeValid = true;
    }
  }
}
