/*
 * Lists the states a worker can show, each with a fixed background color used to display that
 * state.
 */
package com.SoldeBex.Ensemble.Worker;

import java.awt.Color;

public enum EnsembleWorker_Status  
{
	TurnedOff(new Color(255, 255, 233)), 
	Pending(Color.lightGray),
	Success(new Color(222, 255, 222)),
	Failure(new Color(255, 222, 222));

	private EnsembleWorker_Status(final Color color) {
		BackColor = color;
	}

	public final Color BackColor;

	
}
