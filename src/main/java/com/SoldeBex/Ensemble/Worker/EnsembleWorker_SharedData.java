package com.SoldeBex.Ensemble.Worker;

import com.SoldeBex.Ensemble.Ensemble;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One instance is shared by a sequence and all of its workers, and each run sets Type.
 */
public class EnsembleWorker_SharedData implements Serializable 
{
	public EnsembleWorker_Sequence.SequenceType Type = EnsembleWorker_Sequence.SequenceType.Interactive;

	public Ensemble InputEnsemble = null; // the ensemble the sequence was run on
	public Ensemble OutputEnsemble = null; // the final output of the sequence

	public boolean Batch = false; // If we run batch, set to true

	/**
	 * Transient, so this map is null after deserialization.
	 */
	public transient HashMap<String, Object> Extra = new HashMap<String, Object>();  // to be used by 
																			// algorithms to share
																			// data during the work run
	
}
