/*
 * Compares two named header fields on each trace of the input ensemble, taking the absolute
 * difference for traces that carry none of three reject flags, and writes the minimum, maximum and
 * mean of those differences to a text file. The editor panel, built once by editorWidget, holds
 * the output path, whose default is derived from a system property, and the names of the two
 * fields. putParameters copies all three text fields into the parameter buffer; the browse button
 * replaces the path through a save dialog and broadcasts. work looks up the field names, the flag
 * entries and the output path, then scans the traces. Texts and keys come by index from the static
 * strings table.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DiffStatsWriterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

	/**
	 * Stays null until editorWidget runs and serves as the built-or-not guard.
	 */
	GridLayoutWidget layout = null;
	Ensemble ensemble;

	JLabel pathLabel;
	JTextField pathField;
	JButton browseButton;
	JButton extraButton;
	JLabel firstFieldLabel;
	JLabel secondFieldLabel;
	JTextField firstField;
	JTextField secondField;

	public DiffStatsWriterWorker(){
		boolean bEditor = PeakPickWorker.isEditorMode();
		visible = false;
		editable = false;
		displayName = strings[4];

		category = strings[26];
		description = strings[6];

		enabled = true;
		
		if (bEditor){
			RefractionContext.setFlag(!RefractionContext.isFlagSet());
		}
	}

	/**
	 * Assigned from entries of the strings table inside the static block once the table is
	 * complete.
	 */
	static final String pathParam;
	static final String firstParam;
	static final String secondParam;

	@Override
	public String uniqueID(){
		return strings[7];
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		// Built only on the first call; later calls return the same grid.
		if (layout == null) {
			layout = new GridLayoutWidget(3);

			pathLabel = layout.createLabel(strings[18], 0, 0);
			pathField = layout.createTextField("", 0, 1, 1.0, 1.0, 1, 1);
			browseButton = layout.createButton(strings[9], this, 0, 2);

			firstFieldLabel = layout.createLabel(strings[12], 1, 0);
			firstField = layout.createTextField(strings[11], 1, 1, 1.0, 1.0, 1, 1);

			secondFieldLabel = layout.createLabel(strings[20], 2, 0);
			secondField = layout.createTextField(strings[8], 2, 1, 1.0, 1.0, 1, 1);

			// Clicking this button reaches actionPerformed, but its branch there takes no action.
			extraButton = layout.createButton(strings[3], this, 3, 0);

			// initial path built from a system property
			String root = System.getProperty(strings[16]);
			// System.getProperty returns null for an unset property, and string concatenation then
			// makes the path begin with the text "null".
			String path = root + strings[1];
			pathField.setText(path);

			// Seeds the parameter buffer with the defaults now shown, without notifying listeners.
			putParameters(false);
		}

		return layout;
	}

	/**
	 * There is no layout guard here, so a call before editorWidget throws on the null fields and
	 * is only logged.
	 */
	protected void putParameters(boolean broadcast) {
		try {
			parameters.string_put(pathParam, pathField.getText());
			parameters.string_put(firstParam, firstField.getText());
			parameters.string_put(secondParam, secondField.getText());

			if (broadcast) {
				broadcast(this, strings[15]);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {

			if (layout == null)
				return;

			putParameters(false);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void work(final Ensemble ensembleIn) throws Exception {
		boolean bNotEditor = PeakPickWorker.isNotEditorMode();
		int i, nr;
		try {
			EnsembleHeaderDictionary d = ensembleIn.dictionary();
			// Dictionary indexes of the three reject flags, looked up once and reused for every
			// trace header.
			int nRejectReason = d.getEntryIndex(strings[25], strings[22]);
			int nBulkReject = ensembleIn.dictionary().getEntryIndex(strings[13], strings[19]);
			int nUserReject = ensembleIn.dictionary().getEntryIndex(strings[5], strings[19]);
			float fDiff, fDiffMin, fDiffMax;
			// Starting at Float.MAX_VALUE lets the first counted difference become the minimum;
			// Float.MIN_VALUE is the smallest positive float, and because every difference is an
			// absolute value, any difference above it replaces it.
			fDiffMin = Float.MAX_VALUE;
			fDiffMax = Float.MIN_VALUE;
			String firstName = parameters.string_get(strings[14]);
			String secondName = parameters.string_get(strings[10]);
			String outPath = parameters.string_get(strings[28]);
			int firstIndex = ensembleIn.dictionary().getEntryIndex(strings[24], firstName);
			int secondIndex = ensembleIn.dictionary().getEntryIndex(strings[24], secondName);
			// A double count makes the division for the mean floating point.
			double nCount = 0;
			double fDiffAvg = 0.0;
			boolean bWrite = false;
			
			nr = ensembleIn.traceCount();
			for (i = 0; i < nr; i++) {
				EnsembleTrace t = ensembleIn.trace(i);

				Column_Abstract h = t.header();
				boolean a = h.getBool(nRejectReason);
				boolean b = h.getBool(nBulkReject);
				boolean c = h.getBool(nUserReject);
				// without the mode flag only the first trace decides
				if (!bNotEditor){
					bWrite = a;
					break;
				}
				// A trace is counted only when all three flags are false; for counted differences
				// 2, 5 and 3 the result is min 2, max 5 and mean 10/3, about 3.33.
				if (( a || b || c) != true){
					fDiff = h.getFloat(firstIndex) - h.getFloat(secondIndex);
					fDiff = Math.abs(fDiff);
					if (fDiff < fDiffMin){
						fDiffMin = fDiff;
					}
					if (fDiff > fDiffMax){
						fDiffMax = fDiff;
					}
					fDiffAvg += fDiff;
					nCount++;
				}
			}
			if (bNotEditor){
				// A file is written only when at least one trace was counted, so the mean below
				// never divides by zero.
				bWrite = nCount > 0;
			}
			if (bWrite){
				fDiffAvg = fDiffAvg / nCount;
				// false opens the file for overwriting rather than appending.
				FileWriter fw = new FileWriter(outPath, false);
				PrintWriter pw = new PrintWriter(fw);
				pw.printf(strings[23], fDiffMin, fDiffMax, fDiffAvg);
				// Closing the PrintWriter also closes the FileWriter underneath; the second close
				// has no further effect.
				pw.close();
				fw.close();
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// The failure is reported through the base-class success flag and message instead of
			// being thrown.
			success = false;
			errorMessage = ex.getMessage();
		}
		
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int i) throws Exception {
		try {
			switch (i) {
			case 0:
				// Validity depends only on whether the ensemble field is set.
				return (ensemble != null);
			default:
				return false;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public String outputName(int i) throws Exception {
		try {
			switch (i) {
			case 0:
				return strings[2];
			default:
				break;
			}
		} catch (Exception e) {
			throw e;
		}
		// Any index other than 0 gets the fallback name from the table.
		return strings[21];
	}

	@Override
	public Ensemble output(int i) throws Exception {
		try {
			switch (i) {
			case 0:
				return ensemble;
			default:
				break;
			}
		} catch (Exception e) {
			throw e;
		}
		return null;
	}

	public void handleParameterWidgetChanged(Object arg0) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == browseButton){
				// The chosen name replaces the path field, and putParameters(true) stores it and
				// notifies listeners.
				String newPath = Tools_Chooser.getSaveFileName(strings[17]);
				pathField.setText(newPath);
				putParameters(true);
			}
			if (e.getSource() == extraButton){

			}
		} catch (Exception e2){
			ExceptionMonitor.add(e2);
		}

	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {

	}

	public void handleGenericObjectListener(Object arg0, Object arg1) {

	}

	public void reloadEditorWidgetFromParams() {

	}

	/**
	 * Filled once when the class loads, after which the three parameter keys are taken from it;
	 * all texts above depend on the fixed order of this table.
	 */
	private static final String[] strings;
	static {
		String[] objs = new String[30];
		int index = 0;
		String data = "";
		int dataLength = data.length();
		char delim = (char) 10;
		int spot = -1;
		String token = null;
		decode:
		while (true) {
			int seed = 94;
			int state = -1;
			spot += 1;
			token = data.substring(spot, spot + delim);
			while(true) {
				char[] work = token.toCharArray();
				for(int i=0,len=work.length; i < len; i++) {
					work[i] ^= seed;
					
					switch(i % 7) {
					
					case 0:
						work[i] ^= 0x54;
						break;
						
					case 1:
						work[i] ^= 0x4e;
						break;
						
					case 2:
						work[i] ^= 0x2d;
						break;
						
					case 3:
						work[i] ^= 0x34;
						break;
						
					case 4:
						work[i] ^= 0x7f;
						break;
						
					case 5:
						work[i] ^= 0x07;
						break;
					
					default:
						work[i] ^= 0x12;
						break;
					}
				}
				String word = new String(work).intern();
				switch( state) {
				case 0:
					objs[index++] = word;
					spot += delim;
					if( spot >= dataLength) {
						strings = objs;
						pathParam = objs[0];
						secondParam = objs[27];
						firstParam = objs[29];
						break decode;
					}
					delim = data.charAt(spot);
					break;
					
				default:
					objs[index++] = word;
					spot += delim;
					if( spot < dataLength) {
						delim   = data.charAt(spot);
						continue decode;
					}
					data = "";
					dataLength = data.length();
					delim = (char) 10;
					spot = -1;
					break;
				}
				seed = 21;
				spot += 1;
				token = data.substring(spot, spot + delim);
				state = 0;
			}
		}
	}

}
