/*
 * Holds fixed text labels as public string constants, with no behavior.
 */
package com.SoldeBex.Ensemble.Worker;

public class EnsembleWorker_Types {
	public static final String Decon = "Decon";
	public static final String AVO = "AVO";
	public static final String Noise = "Trace noise measurement";
	public static final String ModelTimeShifts= "Model/analysis time shifts";
	public static final String Input = "Input";
	public static final String Output = "Output";
	public static final String Moveout= "Moveout";
	/**
	 * Stacks and Amplitude hold the same text, so a comparison by value cannot tell them apart.
	 */
	public static final String Stacks = "Amplitude";
	public static final String Amplitude = "Amplitude";
	public static final String Filter = "Filter";
	public static final String TimeShift = "Shift T0";
	public static final String FirstBreakPick = "First break picking";
	public static final String Geometry = "Geometry";
	public static final String Gravity = "Gravity";
	public static final String Attributes = "Attributes";
	public static final String Selector = "Trace selection";
	public static final String Synthetic = "Synthetic";
	public static final String Omega = "Omega";
}
