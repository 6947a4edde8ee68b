/*
 * Names the seismic file formats and maps each one to a fixed integer code from 0 to 5 for
 * storage. fromInt turns a stored code back into a constant, and toString gives the constant's
 * name.
 */
package com.SoldeBex.Seismic;

public enum SeismicFileType {
	Unknown(0), Segy(1), Compressed(2), Echos(3), DIO(4), Promax(5);

	  private int value;
	  SeismicFileType(int value) {
	    this.value = value;
	  }
	  
	  public int toInt(){
		  return value;
	  }


	  /**
	   * Any code outside 0 to 5, negatives included, maps to Unknown instead of throwing.
	   */
	  public static SeismicFileType fromInt(int value) {
		if(value == 0) return SeismicFileType.Unknown;
		if(value == 1) return SeismicFileType.Segy;
		if(value == 2) return SeismicFileType.Compressed;
		if(value == 3) return SeismicFileType.Echos;
		if(value == 4) return SeismicFileType.DIO;
		if(value == 5) return SeismicFileType.Promax;

		return SeismicFileType.Unknown;
	  }
	  
	  @Override
	  public String toString(){
		  if(value == 0) return "Unknown";
		  if(value == 1) return "Segy";
		  if(value == 2) return "Compressed";
		  if(value == 3) return "Echos";
		  if(value == 4) return "DIO";
		  if(value == 5) return "Promax";
		  return "Unknown";
	  }
}
