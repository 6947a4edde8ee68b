/*
 * Shifts the first-sample coordinate of an ensemble's traces by one slider-set amount, optionally
 * only for traces picked by up to three sequencer settings trees. The editor widget is built
 * lazily and copies its slider and sequencer state into the parameters, then broadcasts so the
 * workspace reruns. work reads those parameters, clears and re-flags traces, shifts the chosen
 * ones, and exposes the same ensemble as its one output. A static current label is shared by every
 * instance and is also read by TimeShiftByHeader; when it is null, work shifts nothing.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.SequenceSettingsWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class TimeShiftBySlider extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {
	/**
	 * Static, so one value is shared by all workers in the process; it starts as an empty string,
	 * not null, so shifting runs until setCurrentLabel(null) is called.
	 */
	private static String currentLabel = "";
	private static final String[] STRINGS;

	//Decodes the string table used by this worker
	static {
		// Each chunk's characters are XORed with the key and a mask that cycles every seven
		// positions. The character after a chunk gives the next chunk's length. A second pass with
		// a new key fills the rest of the 28 slots.
		String[] decoded = new String[28];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\r';
		int key = 33;
		boolean secondPart = false;
		int position = -1;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0: mask = 6; break;
				case 1: mask = 125; break;
				case 2: mask = 44; break;
				case 3: mask = 110; break;
				case 4: mask = 33; break;
				case 5: mask = 38; break;
				default: mask = 67; break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\r';
			position = -1;
			key = 87;
		}
		STRINGS = decoded;
	}

	public TimeShiftBySlider() {
		try {
			m_strLabel = STRINGS[15];
			m_strLocationMF = STRINGS[7];
			m_strDescription = STRINGS[23];
			flagValid = true;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	public String uniqueID() { return STRINGS[1]; }
	protected Ensemble ensemble = null;
	//Widget stuff
	protected LinearLayoutWidget editorLayout = null;
	protected SliderWidget shiftSlider;
	protected SequenceSettingsWidget tabPanelOne;
	protected SequenceSettingsWidget tabPanelTwo;
	protected SequenceSettingsWidget tabPanelThree;
	
	/**
	 * Called when the slider changes; it saves the widget state before broadcasting so listeners
	 * see the new values.
	 */
	public void handleParameterWidgetChanged(Object sender) {
		try {
			getParametersFromWidget();
			broadcast(this, STRINGS[3]);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	public void handleMessenger(Messenger.Message eCommand, Object oSender, Object oParams) {
	}

	public void handleGenericObjectListener(Object oSender, Object oParams) {
		try {
			getParametersFromWidget();
			broadcast(this, STRINGS[3]);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}


	public void actionPerformed(ActionEvent e) {
		try {
			broadcast(this, STRINGS[18]);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}


	/**
	 * Does nothing until editorWidget has built the layout, since the slider and panels are null
	 * before then.
	 */
	public void getParametersFromWidget() {
		try {
			if (this.editorLayout == null) return;
			//Grab the slider value
			parameters.double_put(STRINGS[25], this.shiftSlider.getDoubleValue());
			
			//If the sequencers are enabled, store their state.
			if(tabPanelOne != null)
				tabPanelOne.saveParameters();
			if(tabPanelTwo != null)
				tabPanelTwo.saveParameters();
			if(tabPanelThree != null)
				tabPanelThree.saveParameters();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	public boolean hasEditorWidget() {
		return true;
	}
	public JComponent editorWidget() throws Exception {
		try {
			// The layout is built once and reused, so later calls return the same component and
			// its state.
			if (this.editorLayout == null) {
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				//Grab the config by its string
				double initialShift = parameters.double_get(STRINGS[14], 0.0);
				//Create the slider
				shiftSlider = new SliderWidget(this, null, STRINGS[4], 0, initialShift, -2000.0, 2000.0);
				// The range is held at -2000 to 2000, so a stored shift outside that range is not
				// widened into the slider.
				shiftSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(shiftSlider, -1, null, true);
				//Add the slider to the layout
				editorLayout.addComponent(shiftSlider, 0);
				
				
				//Add the sequencers if they are enabled.
				if(sequencerEnabled) {
					// The tabs exist only when sequencing is enabled; otherwise the panels stay
					// null, and getParametersFromWidget skips them.
					editorLayout.createGapLabel(20);
					editorLayout.addComponent(new JLabel(STRINGS[8]), 0);
					
					JTabbedPane tabs = new JTabbedPane();
					// Each panel edits its own sub-tree of the parameters, and saveParameters
					// writes its state back there.
					tabPanelOne = new SequenceSettingsWidget(0, null, parameters.ParameterTree_get(STRINGS[26]));
					tabs.addTab(STRINGS[27], tabPanelOne);
					tabPanelTwo = new SequenceSettingsWidget(0, null, parameters.ParameterTree_get(STRINGS[19]));
					tabs.addTab(STRINGS[21], tabPanelTwo);
					tabPanelThree = new SequenceSettingsWidget(0, null, parameters.ParameterTree_get(STRINGS[11]));
					tabs.addTab(STRINGS[2], tabPanelThree);
					editorLayout.addComponent(tabs, 0);
				}
				editorLayout.addStretch(10);
			}
			return this.editorLayout;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	public boolean requiresTraceTableColumns() {
		return false;
	}
	
	/**
	 * Returns true only when the tree's enable flag is set and flagging finishes without an
	 * exception. A disabled tree or a failure returns false, so that tree limits nothing.
	 */
	protected boolean flagTraces(Ensemble ensembleIn, ParameterTree params) {
		try {
			if(!params.bool_get(STRINGS[22], false))
				return false;
		
			String headerFriendlyName = params.string_get(STRINGS[13], STRINGS[6]);
			String sequencerList = params.string_get(STRINGS[12], STRINGS[20]);
			// Both window bounds default to -1E20 when unset.
			double minWindow = params.double_get(STRINGS[10], -1E20);
			double maxWindow = params.double_get(STRINGS[16], -1E20);
			Tools_Ensemble.flagTracesForInputEnsemble(ensembleIn, headerFriendlyName, sequencerList, minWindow, maxWindow);
			return true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	protected void work(Ensemble ensembleIn) throws Exception {
		String label = getCurrentLabel();
		try {
			//Establish state with the given input/output
			this.ensemble = ensembleIn;
			
			boolean afterWorkFlagged = false;
			boolean add = false;
			boolean add2 = false;
			boolean add3 = false;
			
			// Clearing first stops flags from an earlier run deciding which traces are shifted in
			// this one.
			Tools_Ensemble.clearFlagTracesForInputEnsemble(ensembleIn);
			
			if(sequencerEnabled) {
				//Flag the traces selected in each sequencer
				ParameterTree params = parameters.ParameterTree_get(STRINGS[0]);
				add = flagTraces(ensembleIn, params);
				
				params = parameters.ParameterTree_get(STRINGS[9]);
				add2 = flagTraces(ensembleIn, params);
				
				params = parameters.ParameterTree_get(STRINGS[5]);
				add3 = flagTraces(ensembleIn, params);
			}
			// If any sequencer flagged traces, only flagged traces are shifted; if none did, every
			// trace with data is shifted.
			afterWorkFlagged = add || add2 || add3;

			//Grab the shift
			double dTimeShift = parameters.double_get(STRINGS[14], 0.0);
			//Time shift all the traces
			for (int i=0;i<this.ensemble.traceCount();i++) {
				// When the label is null, the loop returns on its first pass, before any trace is
				// shifted, leaving the ensemble unchanged but still set as output.
				EnsembleTrace tr = this.ensemble.trace(i);
				
				//Without a current label no trace is shifted
				if(label == null)
					return;
				
				//If the trace should be time shifted and there is data, time shift... Otherwise there's nothing to time shift!
				if((!afterWorkFlagged || tr.flagged) && tr.hasData()) {
					// Only the first-sample coordinate moves; with a shift of 12.5, a trace
					// starting at 100.0 starts at 112.5, and its samples are not resampled.
					FloatArrayWrapper arr = tr.data();
					arr.addShiftToFirstSampleCoord((float)dTimeShift);
				}
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); workSucceeded=false; workError=ex.getMessage(); }

	}


	public int outputCount() {
		return(1);
	}
	/**
	 * Output 0 becomes valid only after work has assigned the ensemble.
	 */
	public boolean outputValid(int i) throws Exception {
		if (i != 0) return false;
		return (this.ensemble != null);
	}
	public String outputName(int i) throws Exception {
		if (i == 0) return(STRINGS[17]);
		return STRINGS[24];
	}
	public Ensemble output(int i) throws Exception {
		if (i == 0) return(this.ensemble);
		return null;
	}

	public void reloadEditorWidgetFromParams() {
		
	}
	/**
	 * This sets the label for every instance and for TimeShiftByHeader, which reads it through
	 * getCurrentLabel.
	 */
	public static void setCurrentLabel(String string) {
		currentLabel = string;		
	}
	public static String getCurrentLabel() {
		return currentLabel;
	}

}
