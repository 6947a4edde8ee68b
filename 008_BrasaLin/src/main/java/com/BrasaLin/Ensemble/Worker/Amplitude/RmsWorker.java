/*
 * Reshapes every trace of an incoming ensemble in place with the normalizer's RMS routine and
 * hands the same ensemble out on its single output port. A static disabled flag, shared by every
 * instance and also read by LogAmplitudeWorker.work, decides whether work touches any trace at
 * all. The static block fills the string table that supplies the labels, ID and port names, and
 * sets the flag to enabled.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

public class RmsWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

	/**
	 * Set to true to disable the function, back to false to enable it.
	 */
	private static boolean disabled;

	/** Use this to disable or enable the function.
	 * @param disabled true = disable, false = enable */
	public static void setDisabled(boolean disabled) {
		
		// Static, so this setting takes effect for every RmsWorker and every LogAmplitudeWorker at
		// their next call to work.
		RmsWorker.disabled = disabled;
	}
	
	/** Call this to get whether this function is disabled or not.
	 * @return the disabled */
	public static boolean isDisabled() {
		return RmsWorker.disabled;
	}
	
	/** Same as {@link #isDisabled()} but returns the opposite value.
	 * @return the enabled */
	public static boolean isEnabled() {
		
		// Just the negation of isDisabled().
		if (!isDisabled())
			return true;
		else
			return false;
	}

	
	// Constructor
		public RmsWorker() {
			super();
			
			try {
				// The labels are read from the decoded string table, which class initialisation
				// fills before any constructor runs. A failure is logged, and the object is still
				// constructed.
				this.subGroup = strings[2];
				this.name = strings[4];
				this.topGroup = strings[0];
				this.enabled = true;
			}
			catch (Exception ex){
				ExceptionMonitor.add(ex);
			}
		}

	   	@Override
	   	public String uniqueID(){
	   		String id = strings[5];
	   		return id;
	   	}
		
		@Override
		public void handleParameterWidgetChanged(Object source){
			
		}
		
		@Override
		public void getParametersFromWidget(){
		}
		
		@Override
		public boolean hasEditorWidget(){
			// No editor exists, so editorWidget() returns null.
			return false;
		}
		
		@Override
		public JComponent editorWidget() throws Exception {
			return null;
		}
		
		protected ArrayRenormalization normalizer = new ArrayRenormalization();

		protected Ensemble outputEnsemble = null;
		protected float[] samples = null;

		protected void work(Ensemble input) throws Exception {
			try {
				
				/*~~~~~~~~~~~~~~~~~~~~~~~~
				Prepare Worker
				~~~~~~~~~~~~~~~~~~~~~~~~*/
				
				// Processing stops when this worker is disabled.
				boolean runCondition = RmsWorker.isEnabled();

				//Output Ensemble
				outputEnsemble = input;
				
				/*~~~~~~~~~~~~~~~~~~~~~~~~
				Iterate through traces
				~~~~~~~~~~~~~~~~~~~~~~~~*/

				for(int i = 0; i < input.traceCount(); i++) {
					//Get trace
					EnsembleTrace tr = input.trace(i);
					
					// runCondition is read once per call, so either every trace is processed or
					// the loop stops at the first trace. When disabled, outputEnsemble is still
					// set, and the ensemble passes through unchanged.
					if (!runCondition) break;
					
					//Check trace has data
					if (!tr.hasData())
						continue;
					
					//Get float array from trace
					FloatArrayWrapper data = tr.data();
					
					//reuse the sample buffer when the length matches
					if (samples == null)
						samples = new float[data.length()];
					// The buffer is reallocated only when the length changes. Traces of 1000, 1000
					// and 500 samples allocate twice.
					if (samples.length != data.length())
						samples = new float[data.length()];
					
					//get data
					data.copyToArray(samples);

					//process
					normalizer.rms(samples);
					
					//re-set data
					data.insertArray(samples, samples.length);
					
				}
			}
			catch (Exception ex){
				// Errors are recorded, not rethrown. Traces processed before the failure keep
				// their new data.
				ExceptionMonitor.add(ex);
				success = false;
				errorMsg = ex.getMessage();
			}
			
		}
		
		public int outputCount() { return 1; }
		
		public boolean outputValid(int portIndex) throws Exception {
			try {
				switch(portIndex){
					case 0: {
						// Valid only for port 0, and only after work has set outputEnsemble.
						return (outputEnsemble != null) ? true : false;
					}
				}
			}
			catch(Exception ex){			
				{
					throw ex;
				}
			}
			return false;
		}

		public String outputName(int portIndex) throws Exception {
			try {
				switch(portIndex){
					case 0: return strings[3];
				}
			}
			catch (Exception ex){
				throw ex;
			}
			// Any port other than 0 gets the fallback name.
			return strings[1];
		}

		@Override
		public Ensemble output(int portIndex) throws Exception {
			try {
				switch (portIndex){
					// The object returned is the input ensemble itself, already modified in place.
					case 0: return outputEnsemble;
				}
			}
			catch (Exception ex){
				throw ex;
			}
			return (Ensemble) null;
		}

		public void reloadEditorWidgetFromParams() {
	    }

			private static final String[] strings;

			// Decodes the packed string table.
			static {
				// Runs once at class load, so the flag starts out enabled.
				setDisabled(false);
				String[] decoded = new String[6];
				int count = 0;
				String packed = "";
				int packedLength = packed.length();
				char segmentLength = '\t';
				int position = -1;
				int key = 28;
				boolean lastPart = false;
				while (true) {
					position++;
					// Each segment is XORed char by char with key ^ mask, where mask cycles with
					// period 7 over the position within the segment.
					char[] chars = packed.substring(position, position + segmentLength).toCharArray();
					for (int j = 0; j < chars.length; j++) {
						int mask;
						switch (j % 7) {
							case 0:
								mask = 61;
								break;
							case 1:
								mask = 21;
								break;
							case 2:
								mask = 77;
								break;
							case 3:
								mask = 11;
								break;
							case 4:
								mask = 55;
								break;
							case 5:
								mask = 1;
								break;
							default:
								mask = 117;
								break;
						}
						chars[j] = (char) (chars[j] ^ (key ^ mask));
					}
					decoded[count++] = new String(chars).intern();
					// The char after a segment gives the next segment's length. At the end of the
					// source, the loop makes one more pass with a new source, key and first
					// length, and lastPart ends it.
					if ((position += segmentLength) < packedLength) {
						segmentLength = packed.charAt(position);
						continue;
					}
					if (lastPart) {
						break;
					}
					packed = "";
					packedLength = packed.length();
					segmentLength = '\u0011';
					position = -1;
					key = 115;
					lastPart = true;
				}
				strings = decoded;
			}
	
}
