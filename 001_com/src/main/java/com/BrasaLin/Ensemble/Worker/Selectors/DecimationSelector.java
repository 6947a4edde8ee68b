/*
 * Thins an ensemble by keeping every n-th trace, where n is an integer parameter edited in a
 * single text field. The editor widget is built lazily on first request, and later edits (return
 * in the field, an item change or an outside parameter change) go through storeParameters, which
 * writes the parsed integer into the worker parameters and broadcasts a change. When the system
 * runs work, it reads that parameter, deletes traces in place from the given ensemble and keeps a
 * reference to it, which output 0 then hands on. Worker name, labels and identifier come from a
 * string table built once in the static initializer.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DecimationSelector extends EnsembleWorker_Base implements 
	GenericObjectListener.Listener, 
	ActionListener,
	IParameterWidgetListener,
	ItemListener
{
	//--------------------------------------------------------------------------
	// class members

	protected Ensemble ensemble = null;

	/**
	 * Null until editorWidget first runs; getParametersFromWidget checks it to know whether a
	 * field exists to read from.
	 */
	protected LinearLayoutWidget layout;
	protected JTextField valueField;

	//--------------------------------------------------------------------------

	public DecimationSelector()
	{
		try {
			// Name, category and description come from the string table, which the static
			// initializer fills before any constructor can run.
			workerName = decodedStrings[8];
			workerCategory = decodedStrings[2];
			workerDescription = decodedStrings[1];
			defaultEnabled = false;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }		
	}

	//--------------------------------------------------------------------------

	// changes made outside the widget itself
	public void handleParameterWidgetChanged(Object broadcaster) { try {
		this.storeParameters(true);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//--------------------------------------------------------------------------

	protected void storeParameters(boolean emit) { try {
		// Reads the field through Tools_Widget.extractInteger with the further arguments 1, 1 and
		// 100, and stores the result under the same key that work reads as the step.
		this.parameters.int_put(decodedStrings[0], Tools_Widget.extractInteger(this.valueField, 1, 1, 100));
		// Only user or outside changes pass emit as true; the system pull in
		// getParametersFromWidget stores without broadcasting.
		if(emit)this.broadcast(this, decodedStrings[7]);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }
	
	//--------------------------------------------------------------------------

	public void handleGenericObjectListener(Object broadcaster, Object obj) { }

	//--------------------------------------------------------------------------
	// called when an item state in the user interface changes

	public void itemStateChanged(ItemEvent evt) { try {
		this.storeParameters(true);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//--------------------------------------------------------------------------
	// called when the user presses return in the value field

	public void actionPerformed(ActionEvent evt) { try {
		this.storeParameters(true);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//--------------------------------------------------------------------------
	// called from the system

	public void getParametersFromWidget() { try {
		// Before the editor is built, valueField is still null, so nothing is read and the stored
		// parameters stay as they are.
		if(this.layout == null)return;
		this.storeParameters(false);
	} catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//--------------------------------------------------------------------------

	public boolean hasEditorWidget() { return true; }

	//--------------------------------------------------------------------------

	public JComponent editorWidget() throws Exception { try {
		// The layout is built once and reused, so repeated calls return the same component and the
		// listener is attached only once.
		if(this.layout == null) {
			// the ultimate parent layout
			this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			{
				// The initial field text comes from the parameter store, with another table entry
				// as the fallback when nothing is stored.
				String t = this.parameters.string_get(decodedStrings[9], decodedStrings[4]);
				
				this.valueField = new JTextField(t);
				this.valueField.addActionListener(this);
				GridLayoutWidget grid = this.layout.createGridLayoutWidget(3, 0);
				{
					grid.addSimple(0, new JLabel(decodedStrings[0]), this.valueField);
				}
				
				// The stretch below the grid keeps the labelled row at the top of the vertical
				// layout.
				this.layout.addStretch(10);
				
				// Applies a font size change of -2 across the whole layout.
				Tools_FontChanger.changeSizeOfFont(this.layout, -2, null, true);
			}

		}		
		return this.layout;

	} catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//--------------------------------------------------------------------------

	protected void work(Ensemble ensemble) throws Exception {
		// The error state is read only once, so the loop below either runs to the end or, if an
		// error was already pending, does not run at all.
		String err = WorkerStatus.currentError();
		try {
			// store local
			this.ensemble = ensemble;

			// get value
			int mod = this.parameters.int_get(decodedStrings[0], 10);
			// loop over traces
			for(int i = ensemble.traceCount() - 1; i >= 0 && err == null; i--) {
				// Keeps traces whose index divides evenly by mod and removes the rest, with mod
				// defaulting to 10 when nothing is stored. Walking from the last index means
				// removing trace i never shifts the indices still to visit. With 10 traces and mod
				// 3, traces 0, 3, 6 and 9 remain; with mod 1 nothing is removed.
				if(i % mod != 0)ensemble.removeTrace(i);
			}

		} catch (Exception ex) { ExceptionMonitor.add(ex); this.workSucceeded = false; this.errorMessage = ex.getMessage(); }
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
		return ndx == 0 ? decodedStrings[5] : decodedStrings[6];
	}

	//--------------------------------------------------------------------------
	// called from the system
	
	public Ensemble output(int ndx) throws Exception { 
		// Hands on the same ensemble that was passed to work, now thinned in place.
		if(ndx == 0) return this.ensemble; return null;
	}

	//--------------------------------------------------------------------------
	// called from the system

	public void reloadEditorWidgetFromParams() { }

	public String uniqueID() { return decodedStrings[3]; }

	//--------------------------------------------------------------------------
	// encoded string table, decoded when the class is loaded

	private static final String[] decodedStrings;

	static {
		// Ten slots are filled from two encoded blocks, each with its own first chunk length and
		// key.
		String[] strings = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 10;
		int key = 62;
		int position = -1;
		boolean secondPart = false;
		while(true) {
			position++;
			// position starts at -1 and is incremented first, so the first chunk starts at 0 and
			// each later chunk starts just past the length character that precedes it.
			strings[count++] = decodeChunk(encoded.substring(position, position + chunkLength), key);
			position += chunkLength;
			if(position < encodedLength) {
				// When the block has more characters, the character right after the chunk gives
				// the length of the next chunk.
				chunkLength = encoded.charAt(position);
				continue;
			}
			// After the second block the loop ends; otherwise it restarts on the second block with
			// its own first length and key.
			if(secondPart)break;
			// switch to the second encoded block
			secondPart = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 5;
			position = -1;
			key = 95;
		}
		decodedStrings = strings;
	}

	/**
	 * XORs each character with the key combined with a mask that cycles through seven values by
	 * position, then interns the result so equal strings share one instance.
	 */
	private static String decodeChunk(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for(int k = 0; k < chars.length; k++) {
			int mask;
			switch(k % 7) {
				case 0: mask = 88; break;
				case 1: mask = 45; break;
				case 2: mask = 21; break;
				case 3: mask = 55; break;
				case 4: mask = 30; break;
				case 5: mask = 10; break;
				default: mask = 88; break;
			}
			chars[k] = (char)(chars[k] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
