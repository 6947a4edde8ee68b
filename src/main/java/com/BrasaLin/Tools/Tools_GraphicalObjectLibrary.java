/*
 * Shared AWT strokes for plots: solid strokes of width 0 to 4 and dashed strokes of width 1, 2, 3
 * and 5. A helper lightens colours toward white.
 */
package com.BrasaLin.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class Tools_GraphicalObjectLibrary
{
	/**
	 * These fields are public static but not final, so reassigning one changes it for every
	 * caller.
	 */
	public static Stroke Stroke_0 = new BasicStroke(0.0f);
	public static Stroke Stroke_1 = new BasicStroke(1.0f);
	public static Stroke Stroke_2 = new BasicStroke(2.0f);
	public static Stroke Stroke_3 = new BasicStroke(3.0f);
	public static Stroke Stroke_4 = new BasicStroke(4.0f);
	/**
	 * The dash array {10} draws 10 units, leaves a 10-unit gap and starts at phase 0. DashStroke_3
	 * and DashStroke_5 use {10,10} with phase 5, so they begin halfway into the first dash.
	 */
	public static Stroke DashStroke_1 = new BasicStroke(1.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_MITER,10.0f,new float[] 
			{10.0f},0.0f);
	public static Stroke DashStroke_2 = new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_MITER,10.0f,new float[] 
			{10.0f},0.0f);
	public static Stroke DashStroke_3 = new BasicStroke(3.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_MITER,15.0f,new float[] 
			{10.0f,10.0f},5.0f);
	public static Stroke DashStroke_5 = new BasicStroke(5.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_MITER,15.0f,new float[] 
			{10.0f,10.0f},5.0f);
	
	// Blends the color halfway toward white
	public static Color lighten(Color c)
	{
		try
		{
			// For example, a red of 200 becomes (255+200)/2 = 227. Alpha is dropped, so the result
			// is opaque. A null colour throws inside the try, and the catch returns the null.
			int r = (255 + c.getRed()) / 2;
			int g = (255 + c.getGreen()) / 2;
			int b = (255 + c.getBlue()) / 2;
			return new Color(r,g,b);
		}
		catch(Exception error) {ExceptionMonitor.add(error); return c;}
	}
}
