package com.SoldeBex.Shared;

import java.util.ArrayList;

/** List of range objects for determining if a location is within a range.*/
public class Range_Double_List {

  /** Return true if input falls within any region defined by any element in the list */
  public boolean insideList( double v ) {
    // An empty list contains no value and returns false.
    try {
      for (Range_Double r : m_list ) {
        if (r.insideRange(v)) return true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /** Get number of ranges in the list */
  public int size() {
    return m_list.size();
  }

  /** Get element from the specified index */
  public Range_Double get( int index ) {
    try {
      return m_list.get( index );
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /** Remove all elements from list */
  public void clear() {
    m_list.clear();
  }

  /** Add a range to the list */
  public void add( double min, double max ) {
    Range_Double r = new Range_Double();
    // Adding through expandRange orders the bounds, so add(5, 2) stores the range 2 to 5.
    r.expandRange( max );
    r.expandRange( min );
    m_list.add( r );
  }

  protected ArrayList<Range_Double> m_list = new ArrayList<Range_Double>();
}
