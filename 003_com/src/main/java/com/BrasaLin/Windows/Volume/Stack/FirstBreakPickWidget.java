/*
 * Builds a Swing panel that turns point values loaded for a chosen well and layers into per-trace
 * pick times written into an Ensemble's trace headers. The well, line, cable and source combos
 * choose what buildInterpolator loads through WellTableLoader into `table`, and it builds a
 * gridded Interpolator from that table's rows. applyFirstBreakPicks samples that interpolator at
 * each trace midpoint. interpolatePicks instead weights every table row by distance. Changing a
 * combo clears `interpolator`, so it is rebuilt on the next apply. Toggling the enable box,
 * pressing run or moving a slider notifies outside observers through `listener`.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Interpolator;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.RuntimeFlags;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Well.WellTableLoader;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FirstBreakPickWidget extends LinearLayoutWidget 
	implements ListSelectionListener, ActionListener, GenericObjectListener.Listener, IParameterWidgetListener {

	/**
	 * Observers get this widget as source and a null argument; combo changes do not notify them,
	 * they only invalidate the interpolator.
	 */
	protected GenericObjectListener listener = new GenericObjectListener();
	public GenericObjectListener getListener() { return listener; }
	
	protected JCheckBox enableCheckBox;
	
	protected ComboStringListWrapper  wellCombo;
	protected JButton refreshButton;
	protected ComboStringListWrapper  lineCombo;
	protected ComboStringListWrapper  cableCombo;
	protected ComboStringListWrapper  sourceCombo;
	
	protected SliderWidget velocitySlider;
	protected SliderWidget scaleSlider;
	
	protected ChoiceWidget2 rangeWidget;
	protected JButton runButton;
	
	/**
	 * These three are set together by buildInterpolator; a null interpolator means the selections
	 * changed and the data must be reloaded before use.
	 */
	protected Table_Abstract table;
	protected String valueColumnName;
	protected Interpolator interpolator;
	
	/**
	 * The checkbox, refresh button and combos are created before the try block, so they exist even
	 * if layout fails; the sliders, rangeWidget and runButton may stay null if an exception is
	 * caught.
	 */
	public FirstBreakPickWidget() {
		super(Direction.Vertical, 3, null);
		enableCheckBox = new JCheckBox(labels[17]);
		wellCombo = new ComboStringListWrapper();
		refreshButton = new JButton(labels[1]);
		lineCombo = new ComboStringListWrapper();
		cableCombo = new ComboStringListWrapper();
		sourceCombo = new ComboStringListWrapper();
		try {
			
			JLabel titleLabel = new JLabel(labels[11]); 						
			titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(titleLabel,0);
			createGapLabel(12);
			
			addComponent(enableCheckBox,0); 
			enableCheckBox.addActionListener(this);
			
			GridLayoutWidget grid = createGridLayoutWidget(0, labels[4],0);
			int row=0;
			grid.addSimple(row++,new JLabel(labels[25]), wellCombo);
			grid.addSimple(row++,new JLabel(" "), refreshButton);
			refreshButton.addActionListener(this);
			grid.addSimple(row++,new JLabel(labels[3]), lineCombo);
			grid.addSimple(row++,new JLabel(labels[0]), cableCombo);
			grid.addSimple(row++,new JLabel(labels[10]), sourceCombo);
			wellCombo.listener().addListener(this);
			lineCombo.listener().addListener(this);
			cableCombo.listener().addListener(this);
			sourceCombo.listener().addListener(this);
			
			// Preferred selections are registered before reloadWellList fills the combos with
			// layer names.
			lineCombo.setPreferredSelected(labels[18]);
			cableCombo.setPreferredSelected(labels[14]);
			sourceCombo.setPreferredSelected(labels[6]);
			
			velocitySlider = new SliderWidget(this,null, labels[9], 0, 500.0, 0.0, 4000.0);
			addComponent(velocitySlider, 0); 
			
			rangeWidget = new ChoiceWidget2(
					LinearLayoutWidget.Direction.Vertical,
					labels[2], labels[19],labels[24],labels[12]); 
					
			// Index 1 selects the velocity-model mode tested in applyFirstBreakPicks.
			rangeWidget.setSelectedIndex(1);
			addComponent(rangeWidget,0);
			rangeWidget.listener().addListener(this);
			
			scaleSlider = new SliderWidget(this,null, labels[7], 0, 10000.0, 100.0, 15000.0);
			addComponent(scaleSlider, 0); 
					
			runButton = this.createButton(labels[16],this,0);
					
			addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			reloadWellList();
	
			
		} catch (Exception e){
			ExceptionMonitor.add(e);
		}
	}
	
	protected DatabaseConnection getDataSource() {
		return VolumeManager.getInstance().getDatabase();
	}
	
	/**
	 * Does nothing while the enable box is clear, so the headers keep their old values; otherwise
	 * builds the interpolator lazily and gives up if the build still leaves it null.
	 */
	public void applyFirstBreakPicks(Ensemble ensemble, String pickName)  { try {
		if (!enableCheckBox.isSelected()) return;
		if (ensemble == null) return;
		if (interpolator == null) { buildInterpolator(); }
		if (interpolator == null) return;
		
		boolean useVelocityModel = false;
		RuntimeFlags velocityModel = RefractionContext.getInstance().getStackSettings().getVelocityModel();
		// Index 1 uses the velocity model only when one exists and is non-empty, otherwise the
		// scaleSlider value; index 2 adds the time to the datum instead.
		if (rangeWidget.getSelectedIndex() == 1 && velocityModel != null && velocityModel.size() > 0) useVelocityModel = true;
		boolean addOffset = (rangeWidget.getSelectedIndex() == 2);

		EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
		pickPlotData.clear();
		pickPlotData.add(pickName, Color.black, 3, Java2D_PointSymbol.FilledSquare);
		int pickIndex = ensemble.dictionary().addEntry(
				labels[23], pickName, DataType.Float);

		
		int	targetIndex = ensemble.dictionary().addEntry(
				labels[22], labels[8], DataType.Float);
		
		// Every trace is first filled with -9999, so traces left unset after an early return are
		// marked rather than keeping stale values.
		for (int i = 0; i < ensemble.traceCount(); i++) {
			ensemble.trace(i).header().putFloat(pickIndex, -9999);
			ensemble.trace(i).header().putFloat(targetIndex, -9999);
		}
		table.column_indexOfColumn("");
		table.column_indexOfColumn("");
		table.column_indexOfColumn("");
		
		if (!ensemble.dictionary().containsEntry(labels[22], labels[20])) return;
		if (!ensemble.dictionary().containsEntry(labels[22], labels[21])) return;
		int midpointX = ensemble.dictionary().getEntryIndex(labels[22], labels[13]);
		int midpointY = ensemble.dictionary().getEntryIndex(labels[22], labels[15]);
		
		// The velocitySlider value is used as the datum and the scaleSlider value as the default
		// velocity.
		double datum = velocitySlider.getDoubleValue();
		double velocity = scaleSlider.getDoubleValue();
		for (int i=0; i < ensemble.traceCount(); i++) {
			Column_Abstract header = ensemble.trace(i).header();
			double x = header.getDouble(midpointX);
			double y = header.getDouble(midpointY);
			if (useVelocityModel) {
				velocity = velocityModel.velocityAt(x, y, datum);
			}
			float  t = interpolator.valueAt(x,y);
			// Example: datum 500, t 100, velocity 2000 gives 500 - 2000*100/2000 = 400.
			double offset = datum - 2000.0 * (double) t / velocity;
			// In mode 2 the velocity is ignored, so datum 500 and t 100 give 600.
			if (addOffset) { offset = (double) datum + (double) t; }
			header.putDouble(targetIndex, t);  
			header.putDouble(pickIndex, offset);  
		}
	} catch (Exception e){
		ExceptionMonitor.add(e);
	}}
	
	/**
	 * Uses the table from the last buildInterpolator call directly, not the interpolator; the
	 * headers are reset to -9999 before the enable and table checks, so a disabled widget still
	 * clears them.
	 */
	public void interpolatePicks(Ensemble ensemble, String pickName)  { try {
		if (ensemble == null) return;
		
		EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
		pickPlotData.clear();
		pickPlotData.add(pickName, Color.black, 3, Java2D_PointSymbol.FilledSquare);
		int pickIndex = ensemble.dictionary().addEntry(
				labels[22], pickName, DataType.Float);

		int	offsetIndex = ensemble.dictionary().addEntry(
				labels[22], labels[5], DataType.Float);
		int	targetIndex = ensemble.dictionary().addEntry(
				labels[22], valueColumnName, DataType.Float);
		
		for (int i = 0; i < ensemble.traceCount(); i++) {
			ensemble.trace(i).header().putFloat(pickIndex, -9999);
			ensemble.trace(i).header().putFloat(offsetIndex, -9999);
			ensemble.trace(i).header().putFloat(targetIndex, -9999);
		}
				
		if (!enableCheckBox.isSelected()) return;
		if (table == null) return;
		if (table.row_count() < 1)  return;
		
		int midpointX = table.column_indexOfColumn("");
		int midpointY = table.column_indexOfColumn("");
		int  fb       = table.column_indexOfColumn("");
		int  target   = table.column_indexOfColumn(valueColumnName);
		
		
		if (!ensemble.dictionary().containsEntry(labels[22], labels[13])) return;
		if (!ensemble.dictionary().containsEntry(labels[22], labels[15])) return;
		int midpointXindex = ensemble.dictionary().getEntryIndex(labels[22], labels[13]);
		int midpointYindex = ensemble.dictionary().getEntryIndex(labels[22], labels[15]);
		
		double datum = velocitySlider.getDoubleValue();
		double velocity = scaleSlider.getDoubleValue();
		for (int i=0; i < ensemble.traceCount(); i++) {
			Column_Abstract header = ensemble.trace(i).header();
			double x = header.getDouble(midpointXindex);
			double y = header.getDouble(midpointYindex);
			double  fbSum = 0.0;
			double  targetSum = 0.0;
			// Starting just above zero keeps the divisions below defined even if every weight
			// underflows to zero.
			double  weightSum = 1.0e-60;
			// inverse-distance weighting over all table rows
			for (int j=0; j < table.row_count(); j++) {
				double xx = x - table.getDouble(j,midpointX);
				double yy = y - table.getDouble(j,midpointY);
				double fbValue = table.getDouble(j, fb);
				double targetValue = table.getDouble(j, target);
				// The weight is the square of 1/(1+d²): a row at distance 1 weighs 0.25, one at
				// distance 3 weighs 0.01, so nearby rows dominate.
				double weight = 1.0 / (1.0 + xx*xx + yy*yy);
				weight *= weight;
				targetSum += targetValue * weight;
				fbSum += fbValue * weight;
				weightSum += weight;
			}
			double value = targetSum / weightSum;
			double fbMean = fbSum / weightSum;
			// The weighted mean time is converted with the same datum and velocity formula as in
			// applyFirstBreakPicks, but this method never uses the velocity model.
			double offset = datum - 2000.0 * fbMean / velocity;
			header.putDouble(targetIndex, value);  
			header.putDouble(offsetIndex, fbMean);  
			header.putDouble(pickIndex, offset);  
		}
	} catch (Exception e){
		ExceptionMonitor.add(e);
	}}
	
	/**
	 * Clears the interpolator and table first, so a failed load leaves both null and
	 * applyFirstBreakPicks then returns without writing picks.
	 */
	protected void buildInterpolator() { try {
		interpolator = null;
		table = null;
		String wellName   = wellCombo.getSelectedString();
		String lineName   = lineCombo.getSelectedString();
		String cableName  = cableCombo.getSelectedString();
		valueColumnName = sourceCombo.getSelectedString();
		
		table = WellTableLoader.loadTable(wellName,lineName,cableName,valueColumnName);	 
		if (table == null) return;
		int n=table.row_count();
		if (n < 1) return;
		
		int midpointX = table.column_indexOfColumn("");
		int midpointY = table.column_indexOfColumn("");
		int  value   = table.column_indexOfColumn("");
		
		double[] x = new double[n];
		double[] y = new double[n];
		double[] v = new double[n];
		for (int i=0; i < n; i++) {
			x[i] = table.getDouble(i,midpointX);
			y[i] = table.getDouble(i,midpointY);
			v[i] = table.getDouble(i,value);
		}
		interpolator = new Interpolator();
		interpolator.setPoints(x,y,v);
		// The grid cell is 200 units in metric projects and 500 when the project uses feet.
		double cellSize = 200.0; 
		if (RefractionContext.getInstance().units_feet()) cellSize = 500.0;
		interpolator.smoothing = true;
		interpolator.buildGrid(2000.0, cellSize, true); 
			
	} catch (Exception e){
		ExceptionMonitor.add(e);
	}}
	
	/**
	 * Refills the well list from the volume database, then the layer lists for whatever well is
	 * now selected.
	 */
	public void reloadWellList()  { try {
		interpolator = null;
		DatabaseConnection ds = getDataSource();
		ArrayList<String> wells = ds.getWellNames();
		wellCombo.setStringArray(wells);
		reloadLayerLists();
	} catch (Exception e){
		ExceptionMonitor.add(e);
	}}
	
	public void reloadLayerLists() { try {
		String wellName = wellCombo.getSelectedString();
		// With no well selected the layer combos keep their old entries and the interpolator is
		// not cleared here.
		if (wellName == null) return;
		if (wellName.length() < 1) return;
		DatabaseConnection ds = getDataSource();
		ArrayList<String> layers = ds.getLayerNames(wellName);
		// All three combos receive the same layer list.
		lineCombo.setStringArray(layers);
		cableCombo.setStringArray(layers);
		sourceCombo.setStringArray(layers);
		interpolator = null;
	} catch (Exception e){
		ExceptionMonitor.add(e);
	}}
	
	/**
	 * Slider changes notify observers but do not clear the interpolator, since slider values are
	 * read fresh on each apply.
	 */
	public void handleParameterWidgetChanged(Object parameter){ try {
		listener.broadcast(this, null);
	} catch (Exception e){
		ExceptionMonitor.add(e);
	}}
	
	@Override
	public void valueChanged(ListSelectionEvent e) { 
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) { try {
		// Refresh reloads the lists without notifying observers; the enable box and run button
		// notify them, and any other source is ignored.
		if (e.getSource() == refreshButton) {
			reloadWellList();
			return;
		}
		
		if (e.getSource() == enableCheckBox) {
			listener.broadcast(this, null);
			return;
		}
		
		if (e.getSource() != runButton) return;
		
		listener.broadcast(this, null); 
		
	} catch (Exception ex){
		ExceptionMonitor.add(ex);
	}}
	
	
	
	public void handleGenericObjectListener(Object source, Object arg) { try {
		// A well change reloads the layer lists before the interpolator is cleared, so the next
		// build reads the new selections.
		if (source == wellCombo) {
			reloadLayerLists();
			interpolator = null;
			
			return;
		}
		if (source == lineCombo) {
			interpolator = null;
			return;
		}
		if (source == cableCombo) {
			interpolator = null;
		}
		if (source == sourceCombo) {
			interpolator = null;
			return;
		}
	} catch (Exception e){
		ExceptionMonitor.add(e);
	}}
	
	 // ------ static data --------------------------------------------------------------------------------    
	 	private static final String[] labels = class_labels();
	 	// decodes the encoded label strings; they come in two parts, each with its own key
	 	private static final String[] class_labels() {
	 		// Exactly 26 strings are produced, matching the highest index used in labels.
	 		String[] result = new String[26];
	 		int i=0;
	 		String s = "";
	 		int p=-1;
	 		int n = s.length();
	 		// The first chunk is 8 characters long; each later chunk's length is the value of the
	 		// character that follows the previous chunk.
	 		int limit=8; int key=33;
	 		boolean secondPart=false;
	 		cloop: for(;;) { p++;
	 			char[] c = s.substring(p,p+limit).toCharArray();
	 			for(int r=0;r<c.length;r++) {
	 				int mask;
	 				// The mask cycles through seven values by character position and is XORed with
	 				// the part's key.
	 				switch (r % 7) {
	 					case 0: mask = 39; break;
	 					case 1: mask = 3; break;
	 					case 2: mask = 5; break;
	 					case 3: mask = 41; break;
	 					case 4: mask = 45; break;
	 					case 5: mask = 16; break;
	 					default: mask = 10; break;
	 				}
	 				c[r]^=key^mask;
	 			}
	 			result[i++]=new String(c).intern();
	 			// When a part is used up, the loop moves to the second part with key 75 and a
	 			// first length given by the character '6', and stops after that part.
	 			if((p+=limit)<n) { limit=s.charAt(p); }
	 			else if (!secondPart) { secondPart=true; s=""; n=s.length(); limit='6'; p=-1; key=75; }
	 			else break cloop;
	 		}
	 		return result;
	 	}

	 	
}
