/*
 * Gathers string keys, each equal to its own field name, so callers can use named constants
 * instead of repeating the literals.
 */
package com.SoldeBex.Shared;

public class Aram
{
	/**
	 * As compile-time constants these values are copied into the calling classes when they
	 * compile, so changing one needs those classes recompiled as well.
	 */
	public final static String PAT = "PAT";
	public final static String PATDEF = "PATDEF";
	
	public final static String USEPAT = "USEPAT";
	
	public final static String SP = "SP";
	public final static String RxAlloc = "RxAlloc";
	public final static String SxAlloc = "SxAlloc";
	
	public final static String Line = "Line";
	public final static String FromFlag = "FromFlag";
	public final static String ToFlag = "ToFlag";
	public final static String ByFlag = "ByFlag";
	
	public final static String Type = "Type";
	public final static String CableType = "CableType";
	
	public final static String RXY = "RXY";
	public final static String SXY = "SXY";
	
	public final static String EastingFrom = "EastingFrom";
	public final static String EastingTo = "EastingTo";
	public final static String NorthingFrom = "NorthingFrom";
	public final static String NorthingTo = "NorthingTo";
	public final static String SurveyCoord = "SurveyCoord";
}
