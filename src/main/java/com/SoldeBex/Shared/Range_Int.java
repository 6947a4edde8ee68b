package com.SoldeBex.Shared;

/** Integer range object used to find and store the largest and smallest integer values in a list */
public class Range_Int {


  protected boolean   m_rangeValid = false;
  protected int     m_rangeMin = 0;
  protected int     m_rangeMax = 0;

  /** Check if an input value is within the range  */
  public boolean insideRange( int v ) {
    // Both ends are inclusive. An invalid range contains no value.
    if ( ! m_rangeValid ) return false;
    if ( v >= m_rangeMin && v <= m_rangeMax) return true;
    else return false;
  }

  /** Clear the current range  */
  public void clearRange() {
    m_rangeValid = false;
  }

  /** Check if the range is valid - e.g. has had a value assigned  */
  public boolean rangeValid() {
    return m_rangeValid;
  }

  /** Get the range difference */
  public int range() throws Exception {
    if ( ! m_rangeValid ) throw new Exception("Range not valid");
    // int subtraction can overflow for very wide ranges. Example: min -2147483648 and max
    // 2147483647 give -1.
    return m_rangeMax - m_rangeMin;
  }

  /** Get minimum value in range.  If invalid throws exeception  */
  public int rangeMin() throws Exception {
    if ( ! m_rangeValid ) throw new Exception("Range not valid");
    return m_rangeMin;
  }

  /** Get maximum value in range.   If invalid throws exeception  */
  public int rangeMax() throws Exception {
    if ( ! m_rangeValid ) throw new Exception("Range not valid");
    return m_rangeMax;
  }

  /** Input range may expand existing range. */
  public void expandRange( Range_Int r ) {
    try {
      if ( r == null ) return;
      if ( ! r.rangeValid() ) return;
      expandRange( r.rangeMax() );
      expandRange( r.rangeMin() );
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** Values in input array may expand current range */
  public void expandRange( int[] v ) {
    try {
      if ( v == null ) return;
      if ( v.length < 1 ) return;
      // Seeding with the first element makes the range valid before the loop, so stale 0 bounds of
      // an invalid range are not included.
      expandRange(v[0]);
      for ( int n=0 ; n<v.length ; n++  ) {
        m_rangeMin = Math.min(m_rangeMin, v[n]);
        m_rangeMax = Math.max(m_rangeMax, v[n]);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /** Input value may expand current range */
  public void expandRange( int v ) {
    // The first value after construction or clearRange() sets both bounds. Later values only widen
    // them.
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
