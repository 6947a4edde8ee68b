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

public class LogAmpWorker extends EnsembleWorker_Base  implements IParameterWidgetListener {

	// Helpers
	protected ArrayRenormalization normalizer = new ArrayRenormalization();
	
	// Output data
	protected Ensemble ensemble = null;
	
	// Scratch arrays
	protected float[] samples = null;
	
	protected LinearLayoutWidget	editorLayout;
	protected SliderWidget 			offsetSlider;
	protected SliderWidget 			gainSlider;
		
	private static final String[] strings;
	public LogAmpWorker() {
		try {
			 workerName = strings[0];
			 workerGroup = strings[11];
			 workerDescription = strings[6];
			 resetButton = true;
			
			
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	// Unique ID of this worker
	@Override
	public String uniqueID() {
		return strings[2];
	}
	

	public void handleParameterWidgetChanged(Object sender) {
		try {
			getParametersFromWidget();
			broadcast(this, strings[10]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public void getParametersFromWidget() {
		try {
			if (editorLayout == null)
				return;
			
			topStatusPanel.double_put(strings[4], gainSlider.getDoubleValue());
			topStatusPanel.double_put(strings[7], offsetSlider.getDoubleValue());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public boolean hasEditorWidget() {
		return true;
	}


	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (editorLayout == null) {
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double v = topStatusPanel.double_get(strings[12], 200.);
				offsetSlider = new SliderWidget(this, null, strings[5], 0, v, 12., 2000.);
				offsetSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(offsetSlider, -1, null, true);
				
				v = topStatusPanel.double_get(strings[8], 10.);
				gainSlider = new SliderWidget(this, null, strings[13], 0, v, 0., 100.);
				gainSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);
				
				editorLayout.addComponent(offsetSlider, 0);
				editorLayout.addComponent(gainSlider, 0);
				editorLayout.addStretch(10);
			}
			return editorLayout;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void reloadEditorWidgetFromParams() {
	}


	protected void work(Ensemble input) throws Exception {
		String tag = RmsWorker.getCurrentTag();
		try {
			ensemble = input;
			
			double offset = topStatusPanel.double_get(strings[7], 200.);
			float gain = (float) topStatusPanel.double_get(strings[4], 1.);
			
			double multiplier = 0.01*gain;
			
			// Reject very small offsets
			if (Math.abs(offset) < 4.) {
				bottomStatusPanel = false;
				sectionPlot = strings[9];
				return;
			}

			
			for (int i=0; i<input.traceCount(); i++) {
				EnsembleTrace t = input.trace(i);
			
				if (tag != null)
					return;
				if (!t.hasData())
					continue;
				
				FloatArrayWrapper w = t.data();
				
				if (samples == null)
					samples = new float[w.length()];
				if (samples.length != w.length())
					samples = new float[w.length()];
				
				// Get the trace data
				w.copyToArray(samples);
				
				// Processing
				int lag = (int) (offset / w.getSampleInterval());
				normalizer.applyLogAmp(samples, multiplier, lag);

				// Back to the wrapper
				w.insertArray(samples, samples.length);

				
				if (tag != null)
					return;
			}
			
			
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			bottomStatusPanel = false;
			sectionPlot = e.getMessage();
		}

	}
	

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index) throws Exception {
		try {
			if (index == 0)
				return (ensemble != null);
		}
		catch (Exception e) {
			throw e;
		}

		return false;
	}

	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return strings[3];
		}
		catch (Exception e) {
			throw e;
		}

		return strings[1];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index == 0)
				return ensemble;
		}
		catch (Exception e) {
			throw e;
		}

		return null;
	}


	// Decodes one segment of length-prefixed, XOR-masked strings into the table
	private static int decodeSegment(String[] table, int index, String encoded, int length, int key) {
		final int[] masks = {31, 127, 24, 30, 34, 48, 61};
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			table[index++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length())
				return index;
			length = encoded.charAt(position);
			position++;
		}
	}

	static {
		String[] decoded = new String[14];
		int decodedIndex = 0;
		decodedIndex = decodeSegment(decoded, decodedIndex, "", '\u0005', 89);
		decodeSegment(decoded, decodedIndex, "", '\u0006', 7);
		strings = decoded;
	}

}
