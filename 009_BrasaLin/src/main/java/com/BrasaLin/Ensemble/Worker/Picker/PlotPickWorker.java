/*
 * Runs a pick detector over an ensemble and registers the resulting pick for plotting, with a
 * two-tab Swing editor for its settings. editorWidget builds the tabs once. Slider, combo and
 * button events return through handleParameterWidgetChanged and actionPerformed, which call
 * applyParameters to copy widget state into the inherited parameters tree and broadcast a change.
 * work later reads the rate, detector and pick name from those parameters, calls
 * EnsembleEvents.detectPicks, and keeps the ensemble as the single output. All labels and
 * parameter keys come from the strings table, which the static initializer fills at class load,
 * before any instance exists.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleEvents;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/*
 * PlotPickWorker: computes picks on the input ensemble and registers them in the ensemble's pick plot data.
 */

public class PlotPickWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
	
	/**
	 * Set by work before detection runs, so it is non-null even when detection then fails;
	 * outputValid and output report it for index 0.
	 */
	protected Ensemble ensemble = null;
	protected float[] values = null;
	
	protected JTabbedPane tabs;
	protected SliderWidget 	rateSlider;
	protected JTextField inputField;
	protected JComboBox<String> modeCombo;
	protected JComboBox<String> outputCombo;
	protected JButton runButton;
	protected JCheckBox enabledCheck;
	
	protected JTextField 	minField;
	protected JTextField 	maxField;

	/**
	 * Public mirrors of the stored enable flag and bounds, refreshed only by applyParameters after
	 * it writes the parameters, so they stay at these defaults until the editor has been built and
	 * applied once.
	 */
	public boolean checked = false;
	public double minValue = 0.0;
	public double maxValue = 0.0;
	
	protected String name;

	/*
	 * Creates plot pick worker and initializes shared pick-plot marker settings.
	 */
	public PlotPickWorker() {
		
		// Table lookups happen here, so the static initializer must already have filled strings;
		// class loading guarantees that order.
		name = strings[18];
		
		try {
			
			// These inherited fields mark the worker as able to produce a pick; a failure is
			// logged rather than thrown, so construction always completes.
			initialized = true;
			pickTitle 	= strings[47];
			pickable 	= true;
			pickLabel 	= strings[30];
			pickX 		= strings[6];
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/*
	 * Returns stable pipeline id for this worker implementation.
	 */
	@Override
	public String uniqueID() { return strings[9]; }
	
	/*
	 * Stores the widget values and broadcasts the change.
	 */
	public void handleParameterWidgetChanged(Object o) {
		
		try {
			applyParameters(true);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/*
	 * Stores the widget values without broadcasting.
	 */
	@Override
	public void getParametersFromWidget() {
		
		try {
			
			// tabs is the marker that the editor was built; without it every widget field is still
			// null.
			if (tabs == null) return;
			
			// we set parameters directly in handleParameterWidgetChanged and itemStateChanged
	
			applyParameters(false);
			
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}	
	/*
	 * This worker provides an editor widget.
	 */
	@Override
	public boolean hasEditorWidget() { return true; }
	
	/*
	 * Builds the editor tabs on first use.
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		// Fetched before the build so the run-button label can depend on whether the peak picker
		// cache exists.
		String peakStrings[] = PeakPickerWorker.getStringsCache();
		try {
			
			// Builds the widgets only on the first call; later calls return the same tabs, so
			// current widget state and listeners are kept.
			if (tabs == null) {
				
				RefractionProject rp = RefractionProject.getInstance();
				
				boolean mapViewer = rp.isMapViewer();

				tabs = new JTabbedPane();

				LinearLayoutWidget llw = LinearLayoutWidget.vert(3, null);

				tabs.addTab(PlotPickWorker.strings[8],llw);
				
				String labelText = PlotPickWorker.strings[15];

				JLabel lbl = new JLabel(labelText);
				lbl.setBorder( BorderFactory.createRaisedBevelBorder() );
				llw.addComponent(lbl, 0);


				// create rate slider
				double r = parameters.double_get(PlotPickWorker.strings[43], 20.0);
				// Slider starts from the stored value, or 20.0 when absent, and its range is
				// locked to 0.1..100.0, the same bounds work clamps to.
				rateSlider = new SliderWidget(this, null, PlotPickWorker.strings[44], 0, r, 0.1, 100.0);
				rateSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(rateSlider, -1, null, true);
				llw.addComponent(rateSlider, 0);
				
				modeCombo = new JComboBox<String>();
				outputCombo = new JComboBox<String>();
				
				modeCombo.addItem(PlotPickWorker.strings[10]);
				modeCombo.addItem(PlotPickWorker.strings[26]);
				modeCombo.addItem(PlotPickWorker.strings[20]);
				modeCombo.addItem(PlotPickWorker.strings[0]);
				modeCombo.addItem(PlotPickWorker.strings[19]);
				modeCombo.addItem(PlotPickWorker.strings[38]);
				
				outputCombo.addItem(PlotPickWorker.strings[10]);
				outputCombo.addItem(PlotPickWorker.strings[4]);
				outputCombo.addItem(PlotPickWorker.strings[21]);
				outputCombo.addItem(PlotPickWorker.strings[1]);
				outputCombo.addItem(PlotPickWorker.strings[23]);
				outputCombo.addItem(PlotPickWorker.strings[33]);
				
				String m = parameters.string_get(PlotPickWorker.strings[16], PlotPickWorker.strings[21]);
				String o = parameters.string_get(PlotPickWorker.strings[11], PlotPickWorker.strings[10]);
	
				// setSelectedItem is called before the listeners are attached, so restoring the
				// stored selections does not trigger applyParameters or a broadcast.
				modeCombo.setSelectedItem(m);
				outputCombo.setSelectedItem(o);
				
				modeCombo.addActionListener(this);
				outputCombo.addActionListener(this);
				
				LinearLayoutWidget llw2 = llw.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, PlotPickWorker.strings[22], 0);
				
				LinearLayoutWidget llw3 = llw2.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				llw3.addComponent(new JLabel(PlotPickWorker.strings[14]), 0);
				llw3.addComponent(modeCombo, 10);
				
				llw3 = llw2.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				llw3.addComponent(new JLabel(PlotPickWorker.strings[5]), 0);
				llw3.addComponent(outputCombo, 10);
				
				
				String runText = "";
				// In the map viewer the label switches to strings[27] when the peak picker cache
				// is null; outside the map viewer strings[27] is always used.
				if (mapViewer) {
					runText = PlotPickWorker.strings[45];
					if (peakStrings == null) runText = PlotPickWorker.strings[27];
				}
				else runText = PlotPickWorker.strings[27];
				
				// The worker itself is the button listener; actionPerformed tells this button
				// apart by its source.
				runButton = llw.createButton(runText, this, 0);
				
				
				llw = LinearLayoutWidget.vert(3, null);

				tabs.addTab(PlotPickWorker.strings[39],llw);
				
				
				GridLayoutWidget glw = llw.createGridLayoutWidget(0, PlotPickWorker.strings[2], 0);
				int row = 0;
				enabledCheck = new JCheckBox(PlotPickWorker.strings[31]);
				boolean e = parameters.bool_get(PlotPickWorker.strings[25], false);
				enabledCheck.setSelected(e);
				glw.addComponent(enabledCheck, row++, 1, 1.0, 10.0);
				
				
				// The text fields get no listener here, so edits to them are stored only on the
				// next applyParameters or getParametersFromWidget call.
				minField = new JTextField(parameters.string_get(PlotPickWorker.strings[40], ""));
				maxField = new JTextField(parameters.string_get(PlotPickWorker.strings[29], PlotPickWorker.strings[46]));

				
				glw.addSimple(row++, new JLabel(PlotPickWorker.strings[34]), minField);
				
				glw.addSimple(row++, new JLabel(PlotPickWorker.strings[12]), maxField);				

				llw.addStretch(10);
				
				
				// Shrinks the font of the whole tab tree after every child has been added, so each
				// component is affected.
				Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
			}
			
			return tabs;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	/*
	 * Requests refresh for this component.
	 */
	public void requestRefresh() {
		
		try {
			// Only sets a flag in the parameters; no broadcast is sent from here.
			parameters.bool_put(PlotPickWorker.strings[36], true);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/*
	 * Stores the widget values in the parameters, updates the fields and broadcasts when force is set.
	 */
	protected void applyParameters(boolean force) {
		
		try {
			
			// Returns silently before the editor exists, because every value below is read from a
			// widget.
			if (tabs == null) return;
			
			parameters.double_put(PlotPickWorker.strings[42], rateSlider.getDoubleValue());
			parameters.string_put(PlotPickWorker.strings[32], modeCombo.getSelectedItem().toString());
			parameters.string_put(PlotPickWorker.strings[11], outputCombo.getSelectedItem().toString());
			parameters.bool_put(PlotPickWorker.strings[35], enabledCheck.isSelected());
			
			// Both bounds go through Tools_Widget.extractDouble with the same numeric arguments,
			// so the two fields are parsed identically.
			parameters.double_put(PlotPickWorker.strings[7], Tools_Widget.extractDouble(minField,0.0,0.0,1000000.0));
			parameters.double_put(PlotPickWorker.strings[37], Tools_Widget.extractDouble(maxField,0.0,0.0,1000000.0));

			// Re-reads the values just written, so the public mirrors equal what the parameters
			// now hold.
			checked = parameters.bool_get(PlotPickWorker.strings[35], false);
			minValue = parameters.double_get(PlotPickWorker.strings[7], 0.0);
			maxValue = parameters.double_get(PlotPickWorker.strings[37], 1000000.0);
			
			// Listeners are told of the change only when force is true; getParametersFromWidget
			// passes false and stores quietly.
			if (force) broadcast(this, PlotPickWorker.strings[48]);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/*
	 * Reads column name source from worker parameters.
	 */
	@Override
	public String getColumnName() {
		
		// Returns the stored name or the table default; on any failure it logs and returns an
		// empty string instead of throwing.
		try { return parameters.string_get(PlotPickWorker.strings[41], PlotPickWorker.strings[13]); }
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return ""; 
		}
		
	}

	/*
	 * Applies the parameters when an item state changes.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {	
			applyParameters(true);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	/*
	 * Broadcasts a run request for the button, otherwise applies the parameters.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
	
			// The run button broadcasts its own request and returns, so pressing it does not store
			// or re-broadcast the settings.
			if (runButton == e.getSource()) {
				broadcast(this, PlotPickWorker.strings[3]);
				return;
			}
			
			// Any other action source, namely the two combos, stores the settings and broadcasts.
			applyParameters(true);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/*
	 * Runs the picker on the ensemble and registers the pick for plotting.
	 */
	protected void work(Ensemble e) throws Exception {
		
		try {

			RefractionProject rp = RefractionProject.getInstance();
			
			boolean mapViewer = rp.isMapViewer();

			ensemble = e;
		
			// Clamps the stored rate into 0.1..100 and then scales it by 0.01, so the default 20.0
			// reaches the detector as 0.2 and an out-of-range 250 becomes 1.0.
			double r = parameters.double_get(PlotPickWorker.strings[42], 20.0);

			r = Math.max(r, 0.1);
			r = Math.min(r, 100);
			
			String detector = parameters.string_get(PlotPickWorker.strings[32], PlotPickWorker.strings[4]);
			String name = parameters.string_get(PlotPickWorker.strings[11], PlotPickWorker.strings[10]);

			parameters.bool_get(PlotPickWorker.strings[28], false);
			r = 0.01f * r;
			
			try {
				
				EnsembleEvents.detectPicks(e, detector, name, (float) r);

				// The pick is always marked as required; the red filled-oval plot entry is added
				// only outside the map viewer.
				e.pickPlotData().addRequiredPick(name);
				
				if (!mapViewer) e.pickPlotData().add(name, Color.RED, 9, Java2D_PointSymbol.FilledOval);

			}
			catch(Exception err) {
				throw passThrough(err);
			}
			
			// Reached only when detection succeeded, so after a failure the output label keeps its
			// previous value.
			outputLabelSet 	= true;
			outputLabel 	= name;
		}
		catch(Exception err) {
			// Failures are recorded on the worker through valid and errorMessage instead of
			// propagating to the caller.
			ExceptionMonitor.add(err);
			valid = false;
			errorMessage = err.getMessage();
		}	
	}
	
	/*
	 * Returns number outputs that this worker exposes to ensemble pipeline.
	 */
	public int outputCount() { return 1; }
	
	/*
	 * An output is valid once an ensemble has been processed.
	 */
	public boolean outputValid(int index) throws Exception {
		try {
			// Only index 0 exists, matching outputCount.
			if (index != 0) return false;
			return (ensemble != null);	
		}
		catch(Exception e) { throw passThrough(e); }
	}
	/*
	 * Returns output name at the requested output index.
	 */
	public String outputName(int index) throws Exception {
		try {
			if (index == 0) return PlotPickWorker.strings[17];
		}
		catch(Exception e) { throw passThrough(e); }
				
		// Any index other than 0 gets the strings[24] name instead of an exception.
		return PlotPickWorker.strings[24];
	}
	
	/*
	 * Returns the ensemble instance for the requested output index.
	 */
	@Override
	public Ensemble output(int index) throws Exception {
		try {
			
			if (index == 0) return ensemble;
			return null;
		}
		catch(Exception e) { throw passThrough(e); }
	}
	/*
	 * No-op.
	 */
	public void reloadEditorWidgetFromParams() {	}

	// string table, decoded from two encoded segments at class load
	private static final String[] strings;
	
	static {
		// Each segment is a run of chunks, each chunk preceded by a length character; the first
		// chunk length starts at 9.
		String table[] = new String[49];
		int index = 0;
		String encoded = "";
		int length = encoded.length();
		char chunk = 9;
		int key = 111;
		int pos = -1;
		boolean secondSegment = false;
		while (true) {
			pos++;
			char []chars = encoded.substring(pos, pos + chunk).toCharArray();
			for (int g = 0; g < chars.length; g++) {
				int mask;
				switch(g % 7) {
					case 0:mask=46;break;
					case 1:mask=47;break;
					case 2:mask=117;break;
					case 3:mask=109;break;
					case 4:mask=8;break;
					case 5:mask=110;break;
					default:mask=3;break;
				}
				// Each character is XORed with the segment key combined with a mask that cycles
				// through seven values by position within the chunk.
				chars[g] = (char) (chars[g] ^ (key ^ mask));
			}
			table[index++] = new String(chars).intern();
			pos += chunk;
			// If text remains, the character at pos gives the next chunk length and the loop
			// continues from there.
			if (pos < length) {
				chunk = encoded.charAt(pos);
				continue;
			}
			// When the first segment runs out, the loop switches to the second segment with a new
			// key and chunk length; it ends when the second segment runs out.
			if (secondSegment) break;
			secondSegment = true;
			encoded = "";
			length = encoded.length();
			chunk = '-';
			pos = -1;
			key = 57;
		}
		strings = table;
	}
	
	/**
	 * Returns its argument unchanged, so throw passThrough(e) rethrows the original exception.
	 */
	private static Exception passThrough(Exception e) { return e; }

}
