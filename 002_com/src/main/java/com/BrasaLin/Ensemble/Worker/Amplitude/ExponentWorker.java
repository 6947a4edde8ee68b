/*
 * Raises the magnitude of every sample in each trace of an ensemble to a configurable power while
 * keeping each sample's sign. work reads the exponent from the parameter store, copies each trace
 * into a reusable buffer, transforms the buffer and writes it back into the same trace. A single
 * locked-range slider edits the exponent, and changes are copied into the parameters before a
 * change is broadcast. The one output is the ensemble last passed to work, returned as the same
 * object.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class ExponentWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

	// -------------------------------------------------------------------------
	// ----------------- Processing Parameters --------------------------------
	
	protected Ensemble inputEnsemble=null;
	/**
	 * Scratch copy of one trace, reused across traces and calls until a trace of a different
	 * length arrives.
	 */
	protected float[] sampleBuffer=null;

	private static final String[] STRINGS;

	static {
		String[] table=new String[9];
		int count=unpackStrings(table, 0, "", 5, 43);
		unpackStrings(table, count, "", 7, 76);
		STRINGS=table;
	}

	// Decodes length-prefixed, XOR-masked segments of packed into table, starting at index count
	private static int unpackStrings(String[] table, int count, String packed, int firstLength, int key) {
		int segmentLength=firstLength;
		int position=0;
		while (true) {
			char[] chars=packed.substring(position, position+segmentLength).toCharArray();
			for (int j=0;j<chars.length;j++) {
				chars[j]=(char) (chars[j]^(key^mask(j%7)));
			}
			table[count++]=new String(chars).intern();
			position+=segmentLength;
			if (position>=packed.length()) {
				return count;
			}
			segmentLength=packed.charAt(position);
			position++;
		}
	}

	/**
	 * Used only with j%7, so index is 0..6 and 6 takes the default branch.
	 */
	private static int mask(int index) {
		switch (index) {
		case 0:
			return 11;
		case 1:
			return 40;
		case 2:
			return 3;
		case 3:
			return 57;
		case 4:
			return 37;
		case 5:
			return 41;
		default:
			return 107;
		}
	}

	/**
	 * Sets the display strings from the table and marks the worker configurable; failures go to
	 * ExceptionMonitor rather than being thrown.
	 */
	public ExponentWorker() {
		try {
			title=STRINGS[2];
			category=STRINGS[3];
			description=STRINGS[8];
			configurable=true;
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	
	// -------------------------------------------------------------------------
	// ----------------- ID ---------------------------------------------------

	@Override
	public String uniqueID() {
		return STRINGS[5];
	}
	
	// -------------------------------------------------------------------------
	// ----------------- Parameters - Specific to This Worker -----------------

	public void setExponent(double exponent) {
		// Clamps to a floor of 0.1, so 0 or a negative value is stored as 0.1 while 2.5 is kept.
		try {
			exponent = Math.max(0.1, exponent);
			parameters.double_put(STRINGS[4], exponent);
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	// -------------------------------------------------------------------------
	// ----------------- Cached Info from Widget ------------------------------

	public void handleParameterWidgetChanged(Object widget) {
		// Parameters are refreshed before broadcasting so listeners see the new slider value.
		try {
			getParametersFromWidget();
			broadcast(this, STRINGS[1]);
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	// -------------------------------------------------------------------------
	// ----------------- Widget Interfaces ------------------------------------

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	protected LinearLayoutWidget layoutWidget;
	protected SliderWidget exponentSlider;

	@Override
	public JComponent editorWidget() throws Exception {
		try {

			// Built once and cached; later calls return the same panel without re-reading the
			// stored exponent.
			if (this.layoutWidget==null) {
				this.layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				{
					double exponent=parameters.double_get(STRINGS[4], 1.);					
					// The slider starts from the stored exponent, default 1, and its 0.1 to 10
					// range is locked.
					this.exponentSlider=new SliderWidget(this, null, STRINGS[4], 0, exponent, 0.1, 10.);
					this.exponentSlider.setRangeLocked(true);
					Tools_FontChanger.changeSizeOfFont(this.exponentSlider, -1, null, true);
				}
				
				this.layoutWidget.addComponent(this.exponentSlider, 0);

				this.layoutWidget.addStretch(10);
			}
				
			return this.layoutWidget;
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
			throw ee;
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	@Override
	public void getParametersFromWidget() {
		try {
			// Without a built panel the slider is null, so nothing is copied.
			if (this.layoutWidget==null)
				return;

			parameters.double_put(STRINGS[0],this.exponentSlider.getDoubleValue());
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	// -------------------------------------------------------------------------
	// ----------------- Work -------------------------------------------------

	protected void work(Ensemble inputEnsemble) throws Exception {
		int flag=ControlFlags.primary();
		try {
			// Stored first so output 0 refers to this ensemble even if processing fails partway.
			this.inputEnsemble=inputEnsemble;
			
			// With the default of 1 each nonzero sample maps back to itself, apart from float
			// rounding through exp and log.
			double exponent=parameters.double_get(STRINGS[4], 1.);
						
			//----------------------------------------------
			//----- Do Work
			
			
			for(int i=0;i<inputEnsemble.traceCount();i++){
				EnsembleTrace trace=inputEnsemble.trace(i);

				// Processing stops when the control flag is set
				if(flag!=0)
					return;
			
				if(!trace.hasData())
					continue;
			
				FloatArrayWrapper faw=trace.data();
				
				//--------------------------------------------------------
				//----- Ensure that sample buffer is allocated
				if(this.sampleBuffer==null)
					this.sampleBuffer=new float[faw.length()];
				// Reallocated only when the trace length changes, so equal-length traces share one
				// buffer.
				if(this.sampleBuffer.length!=faw.length())
					this.sampleBuffer=new float[faw.length()];
				
				//--------------------------------------------------------
				//----- Store data in the sample buffer
				faw.copyToArray(sampleBuffer);
						
				//--------------------------------------------------------
				//----- Raise each sample's magnitude to the exponent, keeping its sign
				for(int j=0;j<sampleBuffer.length;j++){
					// Zero and NaN fail both sign tests and are written back unchanged whatever
					// the exponent.
					float sample=sampleBuffer[j];
					// exp(e*ln s) equals s to the power e: with s=4 and e=0.5 this gives 2, and
					// with e=2 it gives 16.
					if(sample>0) sample=(float)Math.exp(exponent*Math.log(sample));
					// A result from the positive branch stays positive, so this branch runs only
					// for originally negative samples: -4 with e=0.5 becomes -2.
					if(sample<0) sample=0.0F-(float)Math.exp(exponent*Math.log(0.0F-sample));
					sampleBuffer[j]=sample;
				}
					
				
				//--------------------------------------------------------
				//----- write data back from sample buffer into data object
				faw.insertArray(this.sampleBuffer, this.sampleBuffer.length);
			}
			

		} catch (Exception ee) {
			// Errors are logged and recorded as failure with the exception message; traces already
			// written keep their new values.
			ExceptionMonitor.add(ee);
			this.success=false;
			this.errorMessage=ee.getMessage();
		}
	}

	// -------------------------------------------------------------------------
	// ----------------- Outputs Reporting ------------------------------------

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int iOutput) throws Exception {
		try {
			switch (iOutput) {
			case 0:
				// True only after work has stored an ensemble, and only for index 0.
				return this.inputEnsemble!=null;
			default:
				return false;
			}
		} catch (Exception ee) {
			throw ee;
		}
	}

	public String outputName(int iOutput) throws Exception {
		try {
			switch (iOutput) {
			case 0:
				// Index 0 has its own name; any other index gets a shared fallback.
				return STRINGS[7];
			}
			return STRINGS[6];
		} catch (Exception ee) {
			throw ee;
		}
	}

	@Override
	public Ensemble output(int iOutput) throws Exception {
		try {
			switch (iOutput) {
			case 0:
				// The ensemble passed to work, now holding the transformed samples; other indices
				// return null.
				return this.inputEnsemble;
			}
			return null;
		} catch (Exception ee) {
			throw ee;
		}
	}
}
