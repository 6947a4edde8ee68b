/*
 * Applies per-trace time shifts, computed from a 2D eikonal model loaded from a chosen directory,
 * to a shot ensemble, and exposes the shifted ensemble as its one output. The editor widget lists
 * subdirectories of a directory taken from the shared RefractionModel2 settings. Picking one
 * stores it in the parameters and reloads the model. work() needs a ready RefractionModel2, a
 * loaded model and a shot ensemble. It sets the source from the first trace's headers, then shifts
 * each trace by a value computed from that trace's receiver coordinates.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.Eikonal2D.Eikonal2DModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ModelTimeShiftWorker extends EnsembleWorker_Base 
			implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener {
	
	/**
	 * Last ensemble passed to work(); output(0) returns it, and outputValid(0) becomes true once
	 * it is set.
	 */
	protected Ensemble ensemble 	= null;
	protected float[] shifts			= null;
	
	protected LinearLayoutWidget editorLayout;
	protected ComboStringListWrapper directoryList;
	protected JButton triggerButton;
	
	/**
	 * Null while no directory is stored or after initialize() returns false; work() calls
	 * loadModel again in that case.
	 */
	protected Eikonal2DModel eikonal;
	/**
	 * Starts true so combo-box events fired while the editor is being built or its list refilled
	 * are ignored; only refreshDirectories clears it.
	 */
	protected boolean suppressUpdates = true;
	/**
	 * -9999 means no shot yet; loadModel resets it, and work() stores the shot ID of the last
	 * ensemble it processed.
	 */
	protected int shotIndex			= -9999;
	
	/**
	 * Text constants the class reads by index, filled once by the static block below.
	 */
	private static final String[] STRINGS;
	
	// Decodes the packed string table.
	static {
		String[] decoded = new String[27];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// The first chunk length is fixed here; each later length is read from the character that
		// follows the previous chunk, and a second pass runs with its own key and starting length.
		char chunkLength = '\b';
		int pos = -1;
		int key = 49;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 74;
						break;
					case 1:
						mask = 115;
						break;
					case 2:
						mask = 42;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 124;
						break;
					case 5:
						mask = 64;
						break;
					default:
						mask = 94;
						break;
				}
				// Each character is XORed with the key combined with a mask chosen by its position
				// modulo 7.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\t';
			pos = -1;
			key = 50;
			secondPart = true;
		}
		STRINGS = decoded;
	}
	
	public ModelTimeShiftWorker() {
		try {
			configurable = true;
			displayName = STRINGS[4];
			category = STRINGS[16];
			description = STRINGS[1];
			selectable = true;
			visible = true;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	

	//=================================================================================
	// Listener for messages
	//=================================================================================
	public void handleMessenger(Messenger.Message msge, Object o1, Object o2) {
	
	}
	

	
	
	//=================================================================================
	// generic widget listener
	//=================================================================================
	public void handleGenericObjectListener(Object source, Object obj) {

		// Reacts only to the directory combo box, and only when updates are not suppressed, so
		// refilling the list in code does not reload the model.
		try {	if (source != directoryList) return;
		
			if (suppressUpdates) return;
			
			String dir = directoryList.getSelectedString();
			parameters.string_put(STRINGS[5], dir);
			loadModel();
			broadcast(this, STRINGS[22]);
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	@Override	public String uniqueID() {		return STRINGS[14];	}

	
	

	/**
	 * Refills the combo from the subdirectories of the settings directory and reselects the stored
	 * directory. If the list is not empty and no model is loaded yet, it stores the selection and
	 * loads it.
	 */
	protected void refreshDirectories() {
		
		try {	suppressUpdates = true;
			
			RefractionModel2 ris = RefractionModel2.getInstance();
			String dir = ris.getSetting(STRINGS[10]);
			
			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(
					dir, false);
			directoryList.setStringArray(subdirs);
		
			try { String modelDir = parameters.string_get(STRINGS[5], "");
				// Requiring more than one character means an empty stored value keeps the combo's
				// default selection.
				if (modelDir.length() > 1) directoryList.setPreferredSelected(modelDir);
			} catch (Exception ex) { throw ex; }
			
			// Skips auto-loading when the list is empty or a model already exists, so rebuilding
			// the list keeps the current model.
			try { if (directoryList.getItemCount() < 1 || eikonal != null) {
					
				} else {
				String model = directoryList.getSelectedString();
				parameters.string_put(STRINGS[5], model);
				loadModel();
				broadcast(this, STRINGS[0]);
				}
			} catch (Exception ex) { throw ex; }
			
			// An exception above jumps to the catch and skips this line, leaving updates
			// suppressed.
			suppressUpdates = false;
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	

	protected void loadModel () {
		// Clears the model and shot before loading, so a failed or skipped load leaves eikonal
		// null instead of a stale model.
		try {	eikonal = null;
				shotIndex = -9999;

				String dir = parameters.string_get(STRINGS[3], "");
				if (dir.length() < 1) return;
				eikonal = new Eikonal2DModel(dir);
				if (!eikonal.initialize()) {
					eikonal = null;
				}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			
		}
	}
	



	@Override
	public void actionPerformed(ActionEvent event) {
		
		try {
			 // The editor's button rescans the directories.
			 refreshDirectories();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	
	
	public void handleParameterWidgetChanged(Object caller) {


	}

	


	@Override
	public void getParametersFromWidget() {
		
		// Does nothing before the editor exists or while the list is empty, so the stored
		// directory stays as it was.
		try { if (editorLayout == null) return;
		
			if (directoryList.getItemCount() < 1) return;
		
			String dirName = directoryList.getSelectedString();
			
			parameters.string_put(STRINGS[5], dirName);
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	
	
	
	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	
	
	
	@Override
	public JComponent editorWidget() throws Exception { try {
		// Built once; later calls return the same layout.
		if (editorLayout == null) {
			
			editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			directoryList = new ComboStringListWrapper();  
				directoryList.listener().addListener(this);
				
			editorLayout.addComponent(new JLabel(STRINGS[21]), 0);
			editorLayout.createGapLabel(15);
			editorLayout.addComponent(directoryList, 0);
			triggerButton = editorLayout.createButton(STRINGS[19], this, 0);
			editorLayout.addStretch(10);
		
			// Refresh runs first so that loadModel sees any directory the refresh stored.
			refreshDirectories();
			loadModel();
		
			Messenger.singleton().addListener(this);
	}
	return editorLayout;

} catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	
	

	protected void work (Ensemble ens) throws Exception {
		
		boolean cancelled = progressMonitor.isCancelled();
		
		try { this.ensemble = ens;
		// An empty ensemble is stored but left unshifted.
		if (ensemble.traceCount() < 1) return;

		RefractionModel2 ris = RefractionModel2.getInstance();

		if (!ris.isReady()) return;

				try { if (eikonal == null) loadModel();
				} catch (Exception ex) { throw ex; }
				
				if (eikonal == null) {
					errorMessage = STRINGS[6];
					ready = false;
					return;
				}
				
				// A negative ID means the ensemble is not a single shot, so the worker stops with
				// an error message and clears ready.
				int e0ShotID = Tools_Ensemble.isShotEnsemble(ens);
				if (e0ShotID < 0) {
					errorMessage = STRINGS[17];
					ready = false;
					return;
				}
						
				EnsembleHeaderDictionary dic = ensemble.dictionary();

				int e_sx = ensemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[23]);
				int e_sy = ensemble.dictionary().getEntryIndex(STRINGS[2], STRINGS[13]);
				int e_sz = ensemble.dictionary().getEntryIndex(STRINGS[2], STRINGS[25]);
				// Elevation is optional: e_sel stays -9999 when the dictionary lacks the entry,
				// and sel then stays 0.
				int e_sel = -9999;
				if (ensemble.dictionary().containsEntry(STRINGS[2], STRINGS[11])) {
					e_sel = ensemble.dictionary().getEntryIndex(STRINGS[2], STRINGS[9]);
				} 
				
				int h_rx = dic.getEntryIndex(STRINGS[8], STRINGS[20]);
				int h_ry = ensemble.dictionary().getEntryIndex(STRINGS[7], STRINGS[12]);
				int h_rz = ensemble.dictionary().getEntryIndex(STRINGS[7], STRINGS[24]);
				
				// Source coordinates come from trace 0 only, since the ensemble was checked above
				// to be a shot ensemble.
				double sx = ensemble.trace(0).header().getDouble(e_sx);
				double sy = ensemble.trace(0).header().getDouble(e_sy);
				double sz = ensemble.trace(0).header().getDouble(e_sz);
				double sel = 0.;
				if (e_sel >= 0) sel = ensemble.trace(0).header().getDouble(e_sel);
				double maxOffset = Tools_Ensemble.maximumOffset(ensemble);
				
				try {	
					eikonal.setSource(-9999, sx, sy, sz, sel, maxOffset);
					if (e0ShotID != shotIndex) {
						shotIndex = e0ShotID;
					}
				} catch (Exception ex) { throw ex; }
			
				for (int i = 0; i < ensemble.traceCount(); i++) {
					EnsembleTrace tri = ensemble.trace(i); 
							
					double rx = tri.header().getDouble(h_rx);
					double ry = tri.header().getDouble(h_ry);
					double rz = tri.header().getDouble(h_rz);

					// Each trace's shift depends only on its receiver coordinates and the source
					// set above.
					float tri_shift = eikonal.computeShift(-9999, rx, ry, rz);
					
					try {	if (cancelled) return;
					
					// Shifts of 20000 or more leave the trace unchanged; any other shift moves the
					// first-sample coordinate by its negative, so a shift of 12.5 lowers it by
					// 12.5.
					try {	if (tri_shift < 20000) 
						tri.data().addShiftToFirstSampleCoord(-tri_shift);
					} catch (Exception ex) { throw ex; }
							
					} catch (Exception ex) { throw ex; }
					
					if (cancelled) break;
					
				}
				
				if (cancelled) RefractionModel2.applyShifts(new int[1]);
				
				
		} catch (Exception ex) {
			// Any failure is logged and also clears ready and sets errorMessage, so the error
			// shows up on the worker.
			ExceptionMonitor.add(ex);
			ready = false;
			errorMessage = ex.getMessage();
		}
				
	}
	
	
	
	/**
	 * One output, index 0, which outputValid reports valid once work() has stored an ensemble.
	 */
	public int outputCount() {
		return 1;
	}
	
	
	public boolean outputValid(int n) throws Exception {
	
		try {
			if (n != 0) return false;
			return ( ensemble != null );
			
		} catch (Exception ex) { throw ex; }
	}
	
	
	
	public String outputName(int n) throws Exception { try {
	
		// Index 0 gets its own name, and every other index gets a second text.
		if (n == 0) return STRINGS[26];
			else return STRINGS[18];	
	
	} catch (Exception ex) { throw ex; } }
	
	
	
	@Override
	public Ensemble output(int n) throws Exception {
		
		try {
			// Returns the stored ensemble itself, now carrying the shifts; every other index gives
			// null.
			if (n == 0) return ensemble;
			return null;
			
		} catch (Exception ex) { throw ex; }
		
	}


	public void reloadEditorWidgetFromParams() {
		
	}
	
}
