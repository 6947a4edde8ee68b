/*
 * Filters an ensemble by whether the source, group and midpoint positions of each trace fall
 * within a boundary curve taken from the shared RefractionModel2 instance. Three check boxes,
 * built lazily in editorWidget, choose which positions are tested; toggling one calls
 * storeParameters, which writes the box states into the worker parameters and broadcasts a change.
 * work reads the filter flags, looks up coordinate header indices in the ensemble dictionary,
 * removes traces in place, keeps a reference to the ensemble for output 0, and then clears the
 * status message when an active model exists. Worker name, labels and keys come from a string
 * table built in the static initializer.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class HeaderBoundsSelector extends EnsembleWorker_Base implements 
	GenericObjectListener.Listener, 
	ActionListener,
	IParameterWidgetListener,
	ItemListener
{
	//--------------------------------------------------------------------------
	// class members

	protected Ensemble ensemble = null;

	/**
	 * Null until editorWidget runs; getParametersFromWidget checks it before reading the boxes.
	 */
	protected LinearLayoutWidget layout;

	/**
	 * Created together with the layout; storeParameters reads all three, so it must not run before
	 * editorWidget.
	 */
	protected JCheckBox firstOptionBox, secondOptionBox, thirdOptionBox;

	//--------------------------------------------------------------------------

	public HeaderBoundsSelector()
	{
		try {
			// Name, category and description come from the string table filled by the static
			// initializer.
			workerName = decodedStrings[0];
			workerCategory = decodedStrings[8];
			workerDescription = decodedStrings[10];
			defaultEnabled = false; 
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	//--------------------------------------------------------------------------

	public String uniqueID() { return decodedStrings[19]; }

	//--------------------------------------------------------------------------

	// changes made outside the widget itself
	public void handleParameterWidgetChanged(Object broadcaster) { try {
		this.storeParameters(true);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//--------------------------------------------------------------------------

	protected void storeParameters(boolean emit) { try {
		// Each box state is written under its own table key, and editorWidget seeds the boxes from
		// those same keys.
		this.parameters.bool_put(decodedStrings[2], this.firstOptionBox.isSelected());
		this.parameters.bool_put(decodedStrings[9], this.secondOptionBox.isSelected());
		this.parameters.bool_put(decodedStrings[16], this.thirdOptionBox.isSelected());

		// Only user toggles and outside changes broadcast; the system pull in
		// getParametersFromWidget passes false.
		if(emit)this.broadcast(this, decodedStrings[18]);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }
	
	//--------------------------------------------------------------------------

	public void handleGenericObjectListener(Object broadcaster, Object obj) { }

	//--------------------------------------------------------------------------

	public void itemStateChanged(ItemEvent evt) { }

	//--------------------------------------------------------------------------
	// called when the user toggles one of the check boxes

	public void actionPerformed(ActionEvent evt) { try {
		// Toggles arrive here because the boxes register action listeners, not item listeners, so
		// itemStateChanged stays empty.
		this.storeParameters(true);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//--------------------------------------------------------------------------
	// called from the system

	public void getParametersFromWidget() { try {
		// With no editor built there are no boxes to read, so the stored flags are left unchanged.
		if(this.layout == null)return;
		this.storeParameters(false);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//--------------------------------------------------------------------------

	public boolean hasEditorWidget() { return true; }

	//--------------------------------------------------------------------------

	public JComponent editorWidget() throws Exception { try {
		// The layout is built once and reused, so listeners are attached only on the first call.
		if(this.layout == null) {
			this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			{
				this.firstOptionBox = new JCheckBox(decodedStrings[12]);
				this.secondOptionBox = new JCheckBox(decodedStrings[15]);
				this.thirdOptionBox = new JCheckBox(decodedStrings[17]);
				// Each box starts from its stored flag, or unchecked when none is stored.
				this.firstOptionBox.setSelected(this.parameters.bool_get(decodedStrings[2], false));
				this.secondOptionBox.setSelected(this.parameters.bool_get(decodedStrings[9], false));
				this.thirdOptionBox.setSelected(this.parameters.bool_get(decodedStrings[16], false));
				
				this.firstOptionBox.addActionListener(this);
				this.secondOptionBox.addActionListener(this);
				this.thirdOptionBox.addActionListener(this);

				this.layout.addComponent(firstOptionBox, 0);
				this.layout.addComponent(secondOptionBox, 0);
				this.layout.addComponent(thirdOptionBox, 0);

				// The stretch keeps the three boxes packed at the top of the vertical layout.
				this.layout.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(this.layout, -2, null, true);
			}
		}		
		return this.layout;

	} catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//--------------------------------------------------------------------------

	protected void work(Ensemble ensemble) throws Exception {
		// The error state is read only once, so a pending error makes the loop below stop at its
		// first trace.
		String err = WorkerStatus.currentError();
		try {
			// store local
			this.ensemble = ensemble;
			
			// get value
			boolean filterSources = this.parameters.bool_get(decodedStrings[7], false);
			// Each flag defaults to false when nothing is stored; with all three false, no trace
			// is removed.
			boolean filterReceivers = this.parameters.bool_get(decodedStrings[14], false);
			boolean filterMidpoints = this.parameters.bool_get(decodedStrings[4], false);

			// get the bounding curve
			CurvePaintable depth2d = RefractionModel2.instance().boundaryCurve();
			// Without a boundary curve the method returns at once, leaving the ensemble untouched
			// but stored for output and skipping the status clear at the end.
			if(depth2d == null)return;

			EnsembleHeaderDictionary d = ensemble.dictionary();
			// Source and group x and y header indices are looked up once, and each trace header is
			// then read by index.
			int xSourceNdx = d.getEntryIndex(decodedStrings[2], decodedStrings[6]);
			int ySourceNdx = ensemble.dictionary().getEntryIndex(decodedStrings[2], decodedStrings[11]);
			int xGroupNdx = ensemble.dictionary().getEntryIndex(decodedStrings[9], decodedStrings[5]);
			int yGroupNdx = ensemble.dictionary().getEntryIndex(decodedStrings[9], decodedStrings[3]);
			// loop over traces
			for(int i = ensemble.traceCount() - 1; i >= 0; i--) {
				double xs = ensemble.trace(i).header().getDouble(xSourceNdx);
				double ys = ensemble.trace(i).header().getDouble(ySourceNdx);
				double xg = ensemble.trace(i).header().getDouble(xGroupNdx);
				double yg = ensemble.trace(i).header().getDouble(yGroupNdx);
				// The midpoint is the average of the source and group positions; for example,
				// source x 100 and group x 300 give midpoint x 200.
				double  xm = 0.5d * (xs + xg);
				double  ym = 0.5d * (ys + yg);

				boolean remove;
				
				// Containment is computed for all three points on every trace, whether or not its
				// flag is on.
				boolean xsv = depth2d.contains(xs, ys);
				boolean xgv = depth2d.contains(xg, yg);
				boolean xmv = depth2d.contains(xm, ym);
				
				// remove starts true and is ANDed with the test of each enabled point, so a false
				// result means at least one enabled point failed contains and the trace is
				// dropped.
				remove = true;
				if(err != null)break;
				if(filterSources) { remove = remove && xsv; }
				if(filterReceivers) { remove = remove && xgv;  }
				if(filterMidpoints) { remove = remove && xmv; }				
				
				// Walking from the last index means removing trace i never shifts traces not yet
				// visited. With only sources filtered, a trace whose source lies outside the curve
				// is removed, while one whose group point alone lies outside stays.
				if(!remove)ensemble.removeTrace(i);

			}
		} 
		catch (Exception ex) { ExceptionMonitor.add(ex); this.workSucceeded = false; this.errorMessage = ex.getMessage(); }

		// clear the status message
		if(RefractionModel2.activeModel() != null)WorkerStatus.setMessage("");
	}

	//--------------------------------------------------------------------------

	public int outputCount() { return 1; }

	//--------------------------------------------------------------------------
	// called from the system

	public boolean outputValid(int ndx) throws Exception { 
		// There is a single output, valid once work has stored an ensemble.
		if(ndx != 0)return false;
		return this.ensemble != null;
	}

	//--------------------------------------------------------------------------
	// called from the system
	
	public String outputName(int ndx) throws Exception { 
		return ndx == 0 ? decodedStrings[13] : decodedStrings[1];
	}

	//--------------------------------------------------------------------------
	// called from the system
	
	public Ensemble output(int ndx) throws Exception { 
		// Hands on the ensemble passed to work, filtered in place.
		if(ndx == 0) return this.ensemble; return null;
	}

	//--------------------------------------------------------------------------
	// called from the system

	public void reloadEditorWidgetFromParams() { }
	
	//--------------------------------------------------------------------------
	// encoded string table, decoded when the class is loaded

	private static final String[] decodedStrings;

	static {
		// Twenty slots are filled from two encoded blocks, each with its own first chunk length
		// and key.
		String[] strings = new String[20];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 4;
		int key = 80;
		int position = -1;
		boolean secondPart = false;
		while(true) {
			position++;
			strings[count++] = decodeChunk(encoded.substring(position, position + chunkLength), key);
			position += chunkLength;
			if(position < encodedLength) {
				// The character right after a chunk gives the length of the next chunk in the same
				// block.
				chunkLength = encoded.charAt(position);
				continue;
			}
			// After the second block the loop ends; otherwise it moves to the second block and
			// starts again from its beginning.
			if(secondPart)break;
			// switch to the second encoded block
			secondPart = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 8;
			position = -1;
			key = 61;
		}
		decodedStrings = strings;
	}

	/**
	 * XORs each character with the key combined with a mask that cycles through seven values by
	 * position, then interns the result.
	 */
	private static String decodeChunk(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for(int k = 0; k < chars.length; k++) {
			int mask;
			switch(k % 7) {
				case 0: mask = 39; break;
				case 1: mask = 83; break;
				case 2: mask = 7; break;
				case 3: mask = 126; break;
				case 4: mask = 62; break;
				case 5: mask = 109; break;
				default: mask = 53; break;
			}
			chars[k] = (char)(chars[k] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
