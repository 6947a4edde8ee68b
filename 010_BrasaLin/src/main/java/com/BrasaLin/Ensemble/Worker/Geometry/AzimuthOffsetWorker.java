/*
 * Computes azimuth and offset for an incoming Ensemble through Tools_Ensemble and passes that same
 * ensemble on as its single output. The worker has no parameters and no editor: the listener and
 * parameter hooks do nothing, and editorWidget can only throw. work first calls
 * GeometryFitWorker.check, then records a failure message if the computation returns false.
 * Finally it may replace GeometryFitWorker's models, depending on RefractionModel.flags.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionModel;

import javax.swing.JComponent;

public class AzimuthOffsetWorker extends EnsembleWorker_Base implements IParameterWidgetListener {
	
	/**
	 * Set by work to its input; it stays null until then, which keeps outputValid false.
	 */
	protected Ensemble ensemble = null;

	public AzimuthOffsetWorker() {
		try {
			l_2 = SS[0];
			m = SS[2];
			n_2 = SS[3];
			s = true;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/*===========================================================================================
	 * EnsembleWorker_Base implemented properties
	 *==========================================================================================*/
	
	@Override
	public String uniqueID() {
		return SS[1];
	}
	
	/*===========================================================================================
	 * IParameterWidgetListener implementation
	 *==========================================================================================*/
	
	@Override
	public void handleParameterWidgetChanged(Object object) {
		// nothing to do
	}
	
	/*===========================================================================================
	 * EnsembleWorker_Base implementation
	 *==========================================================================================*/
	
	@Override
	public void getParametersFromWidget() {
		// nothing to do
	}
	
	@Override
	public boolean hasEditorWidget() {
		return false;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			// Agrees with hasEditorWidget returning false: every call logs the exception and then
			// throws it.
			throw new Exception(SS[6]);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	@Override
	protected void work(Ensemble input) throws Exception {
		// This call sits outside the try, so an exception from check propagates before ensemble is
		// set and is not logged here.
		GeometryFitWorker.check();
		try {
			boolean result;
		
			ensemble = input;
			
			result = Tools_Ensemble.computeAzimuthAndOffset(input);
			// A false result marks the run as failed with a fixed message from SS, but ensemble
			// stays set, so outputValid still returns true.
			if(!result) {
				D = false;
				E = SS[5];
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			D = false;
			E = ex.getMessage();
		}
		
		// Runs whether or not the computation succeeded; the array passed holds one element, left
		// null.
		if(RefractionModel.flags() != 0) {
			GeometryFitWorker.setModels(new RefractionModel[1]);
		}
	}
	
	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception {
		try {
			if(index != 0) {
				return false;
			}
			return ensemble != null;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	@Override
	public String outputName(int index) throws Exception {
		try {
			if(index == 0) {
				return SS[7];
			}
		} catch(Exception ex) {
			throw ex;
		}
		return SS[4];
	}
	
	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if(index == 0) {
				return ensemble;
			}
			return null;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
/*--------------------------*
 * Overwritings             *
 *--------------------------*/
	
	@Override
	public void reloadEditorWidgetFromParams() {

	}
	
private static final String[] SS;

static {
	// Eight slots, filled by two decodeStrings calls; the second continues at the index the first
	// one returns.
	String[] strings = new String[8];
	int count;
	
	count = decodeStrings("", 5, 123, strings, 0);
	decodeStrings("", 23, 108, strings, count);
	SS = strings;
}

	// each packed segment is followed by the length of the next one
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int count) {
		// The scheme matches FilterWorker's decoder, but with different masks: each char is XORed
		// with key ^ mask, with mask cycling every 7 positions within a segment, and the returned
		// count is the next free slot.
		int length = packed.length();
		int segmentLength = firstLength;
		int position = 0;
		
		while(true) {
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			
			for(int index=0; index<chars.length; index++) {
				int mask;
				
				switch(index % 7) {
					case 0:
						mask = 116;
						break;
					case 1:
						mask = 77;
						break;
					case 2:
						mask = 110;
						break;
					case 3:
						mask = 107;
						break;
					case 4:
						mask = 102;
						break;
					case 5:
						mask = 110;
						break;
					default:
						mask = 79;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			target[count++] = new String(chars).intern();
			position += segmentLength;
			if(position >= length) {
				return count;
			}
			segmentLength = packed.charAt(position);
			position++;
		}
	}
}
