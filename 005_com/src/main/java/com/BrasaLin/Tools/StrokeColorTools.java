/*
 * Supplies static drawing helpers: a color lightener, a settable string table shared through
 * static state, and ready-made solid and dashed strokes. Icon button creation reads this table and
 * sets text beside an icon only when it is null.
 */
package com.BrasaLin.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class StrokeColorTools 
{
	// Returns a lighted (lightened) version of the color specified.
	public static Color lighten(Color color)
	{
	   try {
	      // Averages each channel with 255, moving halfway to white; e.g. red 100 becomes
	      // (100+255)/2 = 177.
	      int r = (color.getRed() + 255) / 2;
	      int g = (color.getGreen() + 255) / 2;
	      int b = (color.getBlue() + 255) / 2;
	      return new Color(r, g, b);
	   } catch(Exception ex) {
		   ExceptionMonitor.add(ex);
	   }
	   // Reached only on failure, returning the input unchanged.
	   return color;
	}

	private static String[] names = new String[1];

	public static void setStrings(String strings[]) {
	   names = strings;
	}

	public static String[] getStrings() {
	   return names;
   }

	/**
	 * Width 0 draws the thinnest line the device allows.
	 */
	public static Stroke hairline = new BasicStroke(0.0f);
	public static Stroke stroke1 = new BasicStroke(1.0f);
	public static Stroke stroke2 = new BasicStroke(2.0f);
	public static Stroke stroke3 = new BasicStroke(3.0f);
	public static Stroke stroke4 = new BasicStroke(4.0f);
	public static Stroke dashed1 = new BasicStroke(1, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_MITER, 10, new float[]{10}, 0);
	public static Stroke dashed2 = new BasicStroke(2, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_MITER, 10, new float[]{10}, 0);
	/**
	 * Dashes run 10 on, 10 off, starting 5 units into the pattern.
	 */
	public static Stroke dashed3 = new BasicStroke(3, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_MITER, 15, new float[]{10,10}, 5);
	public static Stroke dashed5 = new BasicStroke(5, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_MITER, 15, new float[]{10,10}, 5);
}
