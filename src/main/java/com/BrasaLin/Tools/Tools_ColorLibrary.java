/*
 * Shared AWT colour constants for plot and image backgrounds, drag overlays, kill zones and
 * histograms.
 */
package com.BrasaLin.Tools;

import java.awt.Color;

public class Tools_ColorLibrary
{
	public static final Color BufferedImage_Background = new Color(255,255,255);
	public static final Color AxisImage_Background = new Color(222,222,222);
	/**
	 * An alpha of 100 out of 255 makes this black overlay translucent. ColorPlot_DragKill uses the
	 * same value.
	 */
	public static final Color ColorPlot_DragColor = new Color(0,0,0,100);
	public static final Color ColorPlot_DragKill = new Color(0,0,0,100);
	public static final Color ColorPlot_Background = new Color(222,222,222);
	public static final Color ColorPlot_KillZone = new Color(255,128,128);
	public static final Color ColorPlot_Histogram = new Color(188,188,188);
}
