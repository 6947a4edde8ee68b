/*
 * Applies automatic gain control to every trace of an ensemble, modifying the ensemble's own trace
 * data rather than building a new one. work reads the window length, gain and method from the
 * parameter store, then for each trace copies samples into a reusable buffer, passes them to the
 * renormalizer's applyAGC with the window converted to samples, and writes the buffer back. The
 * editor panel is built once; slider and choice changes are copied into the parameters before a
 * change is broadcast. The single output is the ensemble last passed to work, so outputs are
 * meaningful only after work has run.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import javax.swing.JComponent;

public class AgcWorker extends EnsembleWorker_Base implements IParameterWidgetListener, GenericObjectListener.Listener {

	// -------------------------------------------------------------------------
	// ----------------- Processing Parameters --------------------------------

	protected ArrayRenormalization renormalizer=new ArrayRenormalization();
	/**
	 * Set at the start of work and returned as output 0; it stays null until work first runs,
	 * which is what outputValid tests.
	 */
	protected Ensemble inputEnsemble=null;
	/**
	 * Scratch copy of one trace, kept across traces and calls so equal-length traces share one
	 * allocation.
	 */
	protected float[] sampleBuffer=null;

	private static final String[] STRINGS;

	static {
		String[] table=new String[20];
		int count=unpackStrings(table, 0, "", 8, 19);
		unpackStrings(table, count, "", 5, 104);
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
	 * Called only with j%7, so index ranges over 0..6 and index 6 falls to the default branch.
	 */
	private static int mask(int index) {
		switch (index) {
		case 0:
			return 38;
		case 1:
			return 54;
		case 2:
			return 9;
		case 3:
			return 50;
		case 4:
			return 6;
		case 5:
			return 5;
		default:
			return 92;
		}
	}

	/**
	 * Sets the display strings from the table, marks the worker configurable and seeds two double
	 * parameters; any failure is reported to ExceptionMonitor instead of escaping the constructor.
	 */
	public AgcWorker() {
		try {
			title=STRINGS[13];
			category=STRINGS[6];
			description=STRINGS[16];
			configurable=true;
			parameters.double_put(STRINGS[9], 400.0);
			parameters.double_put(STRINGS[3], 0.0);
			parameters.double_get(STRINGS[9], 200.0);
			parameters.double_get(STRINGS[3], 0.0);
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	
	// -------------------------------------------------------------------------
	// ----------------- ID ---------------------------------------------------

	@Override
	public String uniqueID() {
		return STRINGS[7];
	}

	// -------------------------------------------------------------------------
	// ----------------- Parameters - Specific to This Worker -----------------

	public void setWindowSize(double windowSize) {
		// Clamps to a floor of 20.0 before storing: 5 becomes 20 while 300 is kept as 300.
		try {
			windowSize = Math.max(20.0, windowSize);
			parameters.double_put(STRINGS[11], windowSize);
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	// -------------------------------------------------------------------------
	// ----------------- Cached Info from Widget ------------------------------

	public void handleParameterWidgetChanged(Object widget) {
		// Slider callback; parameters are refreshed before the broadcast so listeners reading them
		// see the new slider values.
		try {
			getParametersFromWidget();
			broadcast(this, STRINGS[0]);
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

	public void handleGenericObjectListener(Object sourceOfChange,
			Object changeCode) {
		// Reached when the choice widget changes (registered in editorWidget) and follows the same
		// refresh-then-broadcast order as the slider callback.
		try {
			getParametersFromWidget();
			broadcast(this, STRINGS[5]);
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	/**
	 * Null until editorWidget first runs; since the sliders and choice are created in the same
	 * block, a non-null value means all of them exist.
	 */
	protected LinearLayoutWidget layoutWidget;
	protected SliderWidget windowSlider;
	protected SliderWidget gainSlider;
	protected ChoiceWidget2 choiceWidget;

	@Override
	public JComponent editorWidget() throws Exception {
		int flag=ControlFlags.secondary();
		try {

			// The panel is built only on the first call; later calls return the cached instance
			// without re-reading parameters.
			if (this.layoutWidget==null) {
				this.layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				{
					// The window slider starts from the stored value, defaulting to 200, over a 12
					// to 2000 range that is left unlocked.
					double sizeInMs=parameters.double_get(STRINGS[9], 200.);					
					this.windowSlider=new SliderWidget(this, null, STRINGS[1], 0, sizeInMs, 12., 2000.);
					this.windowSlider.setRangeLocked(false);
					Tools_FontChanger.changeSizeOfFont(this.windowSlider, -1, null, true);
				}
				{
					double gain=parameters.double_get(STRINGS[3], 0.);					
					this.gainSlider=new SliderWidget(this, null, STRINGS[2], 0, gain, 0.,100.);
					this.gainSlider.setRangeLocked(false);
					Tools_FontChanger.changeSizeOfFont(this.gainSlider, -1, null, true);
				}
				{
					// Three options are offered, but work maps only index 1 to Bottom; indices 0
					// and 2 both run Center.
					this.choiceWidget=new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical,STRINGS[12],STRINGS[17],STRINGS[4]);
									
					// The stored method index picks the initial selection before the listener is
					// attached, so these setSelectedIndex calls cannot trigger the callback.
					int methodIndex=parameters.int_get(STRINGS[8], 0);
					if(methodIndex==0)this.choiceWidget.setSelectedIndex(0);
					// The second choice is also applied unless the control flag is set
					if(methodIndex!=0||flag==0)this.choiceWidget.setSelectedIndex(1);
					
					this.choiceWidget.getListeners().addListener(this);
				}

				this.layoutWidget.addComponent(this.windowSlider, 0);
				this.layoutWidget.addComponent(this.gainSlider, 0);				
				this.layoutWidget.addComponent(this.choiceWidget,0);

				this.layoutWidget.addStretch(10);
			};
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
			// Returns before touching the widgets when the panel was never built, as the sliders
			// and choice would still be null.
			if (this.layoutWidget==null)
				return;

			parameters.double_put(STRINGS[19], this.gainSlider.getDoubleValue());
			parameters.double_put(STRINGS[9], this.windowSlider.getDoubleValue());			
			parameters.int_put(STRINGS[10],this.choiceWidget.getSelectedIndex());
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	// -------------------------------------------------------------------------
	// ----------------- Work -------------------------------------------------

	protected void work(Ensemble inputEnsemble) throws Exception {
		int flag=ControlFlags.primary();
		try {
			this.inputEnsemble=inputEnsemble;

			// Parameters are read on every call, so edits made between runs take effect on the
			// next run.
			double sizeInMs=parameters.double_get(STRINGS[9], 200.);
			float gain=(float)parameters.double_get(STRINGS[3],0.);
			
			// Windows with magnitude below 4 are rejected: work marks failure with a message and
			// leaves every trace untouched.
			if(Math.abs(sizeInMs)<4){
				this.success=false;
				this.errorMessage=STRINGS[15];
				return;
			}	
					
			// Any index other than 1 keeps the Center default.
			int agcMethodIndex=parameters.int_get(STRINGS[8],0);
			ArrayRenormalization.AgcMethod agcMethod=ArrayRenormalization.AgcMethod.Center;
			if(agcMethodIndex==1)agcMethod=ArrayRenormalization.AgcMethod.Bottom;
			
			//----------------------------------------------
			//----- Do Work
			for(int i=0;i<inputEnsemble.traceCount();i++){
				EnsembleTrace trace=inputEnsemble.trace(i);

				// Processing stops when the control flag is set
				if(flag!=0)
					return;
			
				if(!trace.hasData())
					continue;
			
				// faw supplies both the buffer length and the sample interval that converts the
				// window to samples, truncating: 200 / 4.0 gives 50, 200 / 3.0 gives 66.
				FloatArrayWrapper faw=trace.data();
				
				//--------------------------------------------------------
				//----- Ensure that sample buffer is allocated
				if(this.sampleBuffer==null)
					this.sampleBuffer=new float[faw.length()];
				// After the null check this reallocates only when a trace's length differs; a
				// 1000-sample trace following another 1000-sample trace reuses the buffer.
				if(this.sampleBuffer.length!=faw.length())
					this.sampleBuffer=new float[faw.length()];
				
				//--------------------------------------------------------
				//----- Store data in the sample buffer
				faw.copyToArray(sampleBuffer);
				
				//--------------------------------------------------------
				//----- Convert window size to samples
				int windowSizeInSamples=(int)(sizeInMs/faw.getSampleInterval());
						
				//--------------------------------------------------------
				//----- Apply AGC to the sample buffer
				this.renormalizer.applyAGC(sampleBuffer, gain, windowSizeInSamples, agcMethod);
				
				//--------------------------------------------------------
				//----- write data back from sample buffer into data object
				faw.insertArray(this.sampleBuffer, this.sampleBuffer.length);
			}
			
		} catch (Exception ee) {
			// Errors are logged and turned into a failed state with the exception message; traces
			// processed before the error keep their new values.
			ExceptionMonitor.add(ee);
			this.success=false;
			this.errorMessage=ee.getMessage();
		}
	}

	// -------------------------------------------------------------------------
	// ----------------- Outputs Reporting ------------------------------------

	public int outputCount() {
		// A single output, the processed input ensemble.
		return 1;
	}

	public boolean outputValid(int iOutput) throws Exception {
		try {
			switch (iOutput) {
			case 0:
				// False until work has stored an ensemble, and for any index other than 0.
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
				// Index 0 has its own name; every other index shares a fallback name.
				return STRINGS[14];
			}
			return STRINGS[18];
		} catch (Exception ee) {
			throw ee;
		}
	}

	@Override
	public Ensemble output(int iOutput) throws Exception {
		try {
			switch (iOutput) {
			case 0:
				// The same object given to work, whose traces now hold the scaled samples; other
				// indices give null.
				return this.inputEnsemble;
			}
			return null;
		} catch (Exception ee) {
			throw ee;
		}
	}
}
