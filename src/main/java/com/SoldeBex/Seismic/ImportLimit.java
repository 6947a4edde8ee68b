package com.SoldeBex.Seismic;

/**
 * Holder for one header limit. Fields are set directly; HeaderWordIndex starts at -1 and the other
 * ints at 1.
 */
public class ImportLimit
{
	public int    Header = 1; // SeismicHeader or MetaHeader
	public int    Min    = 1; // Limit Value Minimum
	public int    Max    = 1; // Limit Value Maximum
	public int    Type   = 1; // Header Value Data type
	public String Table;      // "Shot","Receiver", etc
	public String Column;     // Dictionary column name
	public String HeaderName; // ie. SEGY word name
	public int    HeaderWordIndex = -1;
}
