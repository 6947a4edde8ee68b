package com.SoldeBex.Ensemble.Worker;

// this class is used to pull into a central place the names of worker items so changes need not ripple thru multiple classes
public class EnsembleWorker_CommonNames {

	/**
	 * Each value equals its constant's name. Keep the two identical when renaming, since the value
	 * is the shared identifier and not the Java symbol.
	 */
	public static final String EnsembleWorker_ApplyInteractiveTrend  = "EnsembleWorker_ApplyInteractiveTrend";
	
	public static final String EnsembleWorker_DelayTimeShifts  = "EnsembleWorker_DelayTimeShifts";
	
	public static final String EnsembleWorker_ButterworthLowPass  = "EnsembleWorker_ButterworthLowPass";	

	public static final String EnsembleWorker_ApplyLinearMoveout  = "EnsembleWorker_ApplyLinearMoveout";	

	public static final String EnsembleWorker_ApplyMoveoutTrend  = "EnsembleWorker_ApplyMoveoutTrend";	
 
	public static final String EnsembleWorker_NearestTimePicker  = "EnsembleWorker_NearestTimePicker";	
	
	public static final String EnsembleWorker_ThresholdPicker  = "EnsembleWorker_ThresholdPicker";	
	
}
