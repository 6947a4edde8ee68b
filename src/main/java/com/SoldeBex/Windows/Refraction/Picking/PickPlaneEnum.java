/*
 * Lists the picking planes, each with a display label; Sparse is shown as "Sparse CMP".
 */
package com.SoldeBex.Windows.Refraction.Picking;

public enum PickPlaneEnum
{
  Shot("Shot"),
  Receiver("Receiver"),
  Bin("Bin"),
  Sparse("Sparse CMP"),
  Offset("Offset") ;

  public final String Description ;

  PickPlaneEnum( String desc )
  {
    Description = desc ;
  }
  
}
