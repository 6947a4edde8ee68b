package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

public class RmsWorker extends EnsembleWorker_Base  implements IParameterWidgetListener {

	// Helpers
	protected ArrayRenormalization normalizer = new ArrayRenormalization();
	
	// Output data
	protected Ensemble input = null;
	
	// Scratch arrays
	protected float[] samples = null;
	
	private static final String[] strings;private static String currentTag=null;
	public RmsWorker() {
		try {
			 workerName = strings[0];
			 workerGroup = strings[4];
			 workerDescription = strings[5];
			 resetButton = true;
			
			
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	// Unique ID of this worker
	@Override
	public String uniqueID() {
		return strings[1];
	}
	

	public void handleParameterWidgetChanged(Object sender) {
	}

		



	@Override
	public void getParametersFromWidget() {
	}


	@Override
	public boolean hasEditorWidget() {
		return false;
	}


	@Override
	public JComponent editorWidget() throws Exception {
		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}


	protected void work(Ensemble inputEnsemble) throws Exception {
		String tag = getCurrentTag();
		try {
			input = inputEnsemble;
			
			for (int i=0; i<inputEnsemble.traceCount(); i++) {
				EnsembleTrace t = inputEnsemble.trace(i);
			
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
				normalizer.rms(samples);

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

	public boolean outputValid(int i) throws Exception {
		try {
			if (i == 0)
				return (input != null);
		}
		catch (Exception e) {
			throw e;
		}

		return false;
	}

	public String outputName(int i) throws Exception {
		try {
			if (i == 0)
				return strings[3];
		}
		catch (Exception e) {
			throw e;
		}

		return strings[2];
	}

	@Override
	public Ensemble output(int i) throws Exception {
		try {
			if (i == 0)
				return input;
		}
		catch (Exception e) {
			throw e;
		}

		return null;
	}

	public static void setCurrentTag(String currentTag1) {
		currentTag = currentTag1;
	}

	public static String getCurrentTag() {
		return currentTag;
	}

	// Decodes one segment of length-prefixed, XOR-masked strings into the table
	private static int decodeSegment(String[] table, int index, String encoded, int length, int key) {
		final int[] masks = {59, 49, 48, 121, 67, 47, 115};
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
		String[] decoded = new String[6];
		int decodedIndex = 0;
		setCurrentTag(null);
		decodedIndex = decodeSegment(decoded, decodedIndex, "", '\u0003', 95);
		decodeSegment(decoded, decodedIndex, "", '\u0011', 127);
		strings = decoded;
	}

}
