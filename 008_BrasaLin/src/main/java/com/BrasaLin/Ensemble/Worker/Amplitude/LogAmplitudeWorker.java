package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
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

public class LogAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener {
	
	public LogAmplitudeWorker() {
		super();
		try {
			this.subGroup = strings[2];
			this.name = strings[11];
			this.topGroup = strings[0];
			this.enabled = true;
		}
		catch (Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID(){
		return strings[7];
	}
	
	// Implements IParameterWidgetListener.
	@Override
	public void handleParameterWidgetChanged(Object source){
		try {
			this.getParametersFromWidget();
			broadcast(this, strings[5]);
		}
		catch (Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void getParametersFromWidget(){
		try {
			//nothing to read if the editor widget was never created.
			if (editorLayout == null)
				return;
			
			//pull the parameters from each widget, save in the parameter tree.
			parameters.double_put(strings[3], levelSlider.getDoubleValue());
			parameters.double_put(strings[8], windowSlider.getDoubleValue());
		}
		catch (Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public boolean hasEditorWidget(){
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception {
		
		try {
			if (editorLayout == null) {
				
				//Instantiate Widget
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				//Instantiate Window Sliders
				double windowTime = parameters.double_get(strings[8], 200.0);
				windowSlider = new SliderWidget(this, null, strings[9], 0, windowTime, 12.0, 2000.0);
				windowSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);
				
				//Instantiate Level Sliders
				double level = parameters.double_get(strings[3], 10.0);
				levelSlider = new SliderWidget(this, null, strings[10],0, level, 0.0, 100.0);
				levelSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(levelSlider, -1, null, true);
			
				//add to custom layout
				editorLayout.addComponent(windowSlider, 0);
				editorLayout.addComponent(levelSlider, 0);
				editorLayout.addStretch(10);
			}
			
			return editorLayout;
		}
		catch (Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	protected ArrayRenormalization normalizer = new ArrayRenormalization();

	protected Ensemble outputEnsemble = null;
	protected float[] samples = null;
	
	protected LinearLayoutWidget editorLayout; //created lazily by editorWidget().
	protected SliderWidget windowSlider;
	protected SliderWidget levelSlider;
	
	protected void work(Ensemble input) throws Exception {
		try {
			
			/*~~~~~~~~~~~~~~~~~~~~~~~~
			Prepare Worker
			~~~~~~~~~~~~~~~~~~~~~~~~*/
			
			// Processing stops when the RMS worker is disabled.
			boolean runCondition = RmsWorker.isEnabled();

			//Output Ensemble
			outputEnsemble = input;
			
			//set up
			double window = parameters.double_get(strings[12], 200.0);
			float  level  = (float) (new Float( parameters.double_get(strings[4], 1.0) ));
			double levelFraction = 0.01 * level;
						
			//test for too small window
			if (Math.abs(window) < 4) {
				success = false;
				errorMsg = strings[13];
				return;
			}
			
			/*~~~~~~~~~~~~~~~~~~~~~~~~
			Iterate through traces
			~~~~~~~~~~~~~~~~~~~~~~~~*/

			for(int i = 0; i < input.traceCount(); i++) {
				//Get trace
				EnsembleTrace tr = input.trace(i);
				
				if (!runCondition) break;
				
				//Check trace has data
				if (!tr.hasData())
					continue;
				
				//Get float array from trace
				FloatArrayWrapper data = tr.data();
				
				//reuse the sample buffer when the length matches
				if (samples == null)
					samples = new float[data.length()];
				if (samples.length != data.length())
					samples = new float[data.length()];
				
				//get data
				data.copyToArray(samples);

				//process
				int  length = (int) (window/data.getSampleInterval());
				normalizer.applyLogAmp(samples, levelFraction, length);
				
				//re-set data
				data.insertArray(samples, samples.length);
				
			}
		}
		catch (Exception ex){
			ExceptionMonitor.add(ex);
			success = false;
			errorMsg = ex.getMessage();
		}
		
	}
	
	public int outputCount() { return 1; }
	
	public boolean outputValid(int portIndex) throws Exception {
		try {
			if (portIndex != 0) return false;
			return (outputEnsemble != null) ? true : false;
		}
		catch(Exception ex){			
			{
				throw ex;
			}
		}
	}
	
	public String outputName(int portIndex) throws Exception {
		try {
			if (portIndex == 0) return strings[6];
		}
		catch (Exception ex){
			throw ex;
		}
		return strings[1];
	}
	
	// Overrides EnsembleWorker_Base.
	@Override
	public Ensemble output(int portIndex) throws Exception {
		try {
			if (portIndex == 0) return outputEnsemble;
			return (Ensemble) null;
		}
		catch (Exception ex){
			throw ex;
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	private static final String[] strings;

	// Decodes the packed string table.
	static {
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\t';
		int position = -1;
		int key = 16;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 72;
						break;
					case 1:
						mask = 56;
						break;
					case 2:
						mask = 115;
						break;
					case 3:
						mask = 34;
						break;
					case 4:
						mask = 76;
						break;
					case 5:
						mask = 69;
						break;
					default:
						mask = 88;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u0006';
			position = -1;
			key = 32;
			lastPart = true;
		}
		strings = decoded;
	}
}
