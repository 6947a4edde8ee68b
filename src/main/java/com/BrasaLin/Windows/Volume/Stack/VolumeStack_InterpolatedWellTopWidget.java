/*
 * Panel that loads well-top values from a database table, interpolates them over x and y, and
 * writes per-trace values into an ensemble's headers. Combos pick the table and its line, group
 * and value columns. Changing any of them, or reloading the table list, sets interpolator to null,
 * and applyPickHeaders rebuilds it from the table on next use. The datum and velocity sliders, the
 * mode selector and the enable box are read only when headers are written. The enable box, the
 * apply button and slider changes are passed on as broadcasts from listener. interpolateFromTable
 * offers a direct distance-weighted estimate from the table rows, without the grid.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.AxisGrid_Interpolator;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Well.Tools_WellTop;
import com.BrasaLin.Windows.Shared.RadioPanel;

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

public class VolumeStack_InterpolatedWellTopWidget extends LinearLayoutWidget implements ListSelectionListener, ActionListener, GenericObjectListener.Listener, IParameterWidgetListener
{

	/**
	 * Outgoing notifications: the enable box, apply and parameter-widget changes all broadcast
	 * through it with null data.
	 */
	protected GenericObjectListener listener = new GenericObjectListener();
	public GenericObjectListener listener() {return listener;}

	protected JCheckBox enableCheckBox;
	protected ComboStringListWrapper projectCombo;
	protected JButton reloadButton;
	protected ComboStringListWrapper lineCombo;
	protected ComboStringListWrapper groupCombo;
	protected ComboStringListWrapper columnCombo;
	protected SliderWidget datumSlider;
	protected SliderWidget velocitySlider;
	protected RadioPanel modeSelector;
	protected JButton applyButton;
	/**
	 * Set only by rebuildInterpolator, so interpolateFromTable finds it null until the
	 * interpolator has been rebuilt at least once.
	 */
	protected Table_Abstract table;
	protected String selectedColumn;
	/**
	 * Built lazily; null means the current combo choices have not yet been turned into a grid.
	 */
	protected AxisGrid_Interpolator interpolator;

	public VolumeStack_InterpolatedWellTopWidget()
	{
		super(Direction.Vertical, 3, null);
		
		enableCheckBox = new JCheckBox(labels[3]);
		projectCombo = new ComboStringListWrapper();
		reloadButton = new JButton(labels[23]);
		lineCombo = new ComboStringListWrapper();
		groupCombo = new ComboStringListWrapper();
		columnCombo = new ComboStringListWrapper();
		
		try {
			JLabel titleLabel = new JLabel(labels[22]);
			titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(titleLabel,0);
			createGapLabel(12);
			
			addComponent(enableCheckBox,0);
			enableCheckBox.addActionListener(this);
			
			GridLayoutWidget gridWidget = createGridLayoutWidget(0,labels[25],0);
				
				int i=0;
				
				gridWidget.addSimple(i++, new JLabel(labels[5]), projectCombo);
				gridWidget.addSimple(i++, new JLabel(" "), reloadButton);
				reloadButton.addActionListener(this);
				
				gridWidget.addSimple(i++, new JLabel(labels[9]), lineCombo);
				gridWidget.addSimple(i++, new JLabel(labels[18]), groupCombo);
				gridWidget.addSimple(i++, new JLabel(labels[10]), columnCombo);
				projectCombo.listener().addListener(this);
				lineCombo.listener().addListener(this);
				groupCombo.listener().addListener(this);
				columnCombo.listener().addListener(this);
	
				// Preferred selections are given before loadProjectList fills the lists at the end
				// of the constructor.
				lineCombo.setPreferredSelected(labels[8]);
				groupCombo.setPreferredSelected(labels[13]);
				columnCombo.setPreferredSelected(labels[15]);
				
			datumSlider = new SliderWidget(this,null,labels[6],0,500.0,0.0,4000.0);
			addComponent(datumSlider,0);
			
			modeSelector = new RadioPanel(Direction.Vertical,labels[14],labels[4],labels[0],labels[1]);
			// Index 1 is the default. applyPickHeaders treats index 1 as using refraction
			// velocities when they are available, and index 2 as adding the time straight to the
			// datum.
			modeSelector.setSelectedIndex(1);
			addComponent(modeSelector,0);
			// Mode changes reach handleGenericObjectListener and match none of its cases; the mode
			// is read only when headers are written.
			modeSelector.listener().addListener(this);
			
			velocitySlider = new SliderWidget(this,null,labels[24],0,10000.0,100.0,15000.0);
			addComponent(velocitySlider,0);
				
			applyButton = createButton(labels[16],this,0);
			
			addStretch(10);
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			// Fills the project combo and from it the three column combos.
			loadProjectList();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
	protected IDatabaseConnection getVolumeSource() {
		return VolumeProject.singleton().getWellTopDatabase();
	}
		
	public void applyPickHeaders(Ensemble ensemble, String valueHeader)
	{
		try {
			
			// Nothing is written while the panel is disabled, so headers keep any earlier values.
			if(!enableCheckBox.isSelected()) {
				return;
			}
			if(ensemble == null) {
				return;
			}
			
			// Rebuilds after a combo change. The second null check covers a table that failed to
			// load or had no rows.
			if(interpolator == null) {
				rebuildInterpolator();
			}
			if(interpolator == null) {
				return;
			}
			
			boolean usesRefraction = false;
			// Refraction velocities apply only in mode 1 and only when the collection has at least
			// one valid location; otherwise the constant velocity slider is used.
			VelocityLocationCollection refractionStack = RefractionStaticsProject.singleton().getVelocityManager().getVelocityLocationCollection();
			if(modeSelector.getSelectedIndex()==1) {
				if(refractionStack != null) {
					if(refractionStack.numValid() > 0) {
						usesRefraction = true;
					}
				}
			}

			boolean enforceAboveAverage = (modeSelector.getSelectedIndex()==2);

			EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
			// The pick display is reset to show only the value header, drawn as black filled
			// squares.
			pickPlotData.clear();
			pickPlotData.add(valueHeader, Color.black, 3, Java2D_PointSymbol.FilledSquare);
			
			// addEntry returns the header index, which both the fill pass and the per-trace writes
			// use.
			int valueHeaderIndex = ensemble.dictionary().addEntry(labels[17], valueHeader, DataType.Float);
			int timeHeaderIndex = ensemble.dictionary().addEntry(labels[17], labels[12], DataType.Float);
			
			// Every trace is set to -9999 first, and traces keep that value if a position entry is
			// missing and the method returns early.
			for(int i=0; i<ensemble.traceCount(); i++) {
				ensemble.trace(i).header().putFloat(valueHeaderIndex, -9999.0F);
				ensemble.trace(i).header().putFloat(timeHeaderIndex, -9999.0F);
			}
			
			table.column_indexOfColumn("");
			table.column_indexOfColumn("");
			table.column_indexOfColumn("");

			// Both position entries must exist in the dictionary; without them no trace gets a
			// computed value.
			if(!ensemble.dictionary().containsEntry(labels[17], labels[11])) {
				return;
			}
			if(!ensemble.dictionary().containsEntry(labels[17], labels[7])) {
				return;
			}
			int ensembleXIndex = ensemble.dictionary().getEntryIndex(labels[17], labels[11]);
			int ensembleYIndex = ensemble.dictionary().getEntryIndex(labels[17], labels[7]);
			
			double datumZ = datumSlider.getDoubleValue();
			double constV = velocitySlider.getDoubleValue();
			for(int i=0; i<ensemble.traceCount(); i++) {
				Column_Abstract header = ensemble.trace(i).header();
				double sourceX = header.getDouble(ensembleXIndex);
				double sourceY = header.getDouble(ensembleYIndex);
				double v = constV;
				if(usesRefraction) {
					// In refraction mode the velocity comes from the collection at the trace's x
					// and y, with the datum value as the third argument.
					v = refractionStack.getVelocityAtTime(sourceX,sourceY,datumZ);
				}
				
				float averageTime = interpolator.getValue(sourceX, sourceY);
				// Example: datum 500, interpolated value 100 and velocity 2000 give 500 -
				// 2*1000*100/2000 = 400. In mode 2 the result is instead 500 + 100 = 600.
				double predictedTime = datumZ - 2.0*1000.0*averageTime/v;
				if(enforceAboveAverage) {
					predictedTime = datumZ + averageTime;
				}
				
				// The raw interpolated value goes in the time header and the derived value in the
				// value header.
				header.putDouble(timeHeaderIndex, averageTime);
				header.putDouble(valueHeaderIndex, predictedTime);
			}

		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
			
	public void interpolateFromTable(Ensemble ensemble, String valueHeader)
	{
		try {
			
			if(ensemble == null) {
				return;
			}
			
			EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
			pickPlotData.clear();
			pickPlotData.add(valueHeader, Color.black, 3, Java2D_PointSymbol.FilledSquare);
			
			int valueHeaderIndex = ensemble.dictionary().addEntry(labels[20], valueHeader, DataType.Float);
			int timeHeaderIndex = ensemble.dictionary().addEntry(labels[17], labels[19], DataType.Float);
			int Vheader = ensemble.dictionary().addEntry(labels[17], selectedColumn, DataType.Float);
			
			// Unlike applyPickHeaders, all three headers are reset before the enable check, so
			// running this while disabled sets every trace back to -9999.
			for(int i=0; i<ensemble.traceCount(); i++) {
				ensemble.trace(i).header().putFloat(valueHeaderIndex, -9999.0F);
				ensemble.trace(i).header().putFloat(timeHeaderIndex, -9999.0F);
				ensemble.trace(i).header().putFloat(Vheader, -9999.0F);
			}
					
			if(!enableCheckBox.isSelected()) {
				return;
			}
			if(table == null) {
				return;
			}
			if(table.row_count() < 1) {
				return;
			}
					
			// Only rows of the table loaded by the last rebuildInterpolator take part.
			int dataXIndex = table.column_indexOfColumn("");
			int dataYIndex = table.column_indexOfColumn("");
			int dataTimeIndex = table.column_indexOfColumn("");
			int dataVIndex = table.column_indexOfColumn(selectedColumn);
			if(!ensemble.dictionary().containsEntry(labels[17], labels[21])) {
				return;
			}
			if(!ensemble.dictionary().containsEntry(labels[17], labels[2])) {
				return;
			}
			int ensembleXIndex = ensemble.dictionary().getEntryIndex(labels[17], labels[11]);
			int ensembleYIndex = ensemble.dictionary().getEntryIndex(labels[17], labels[7]);
			
			double datumZ = datumSlider.getDoubleValue();
			double constV = velocitySlider.getDoubleValue();
			for(int i=0; i<ensemble.traceCount(); i++) {
				Column_Abstract header = ensemble.trace(i).header();
				double sourceX = header.getDouble(ensembleXIndex);
				double sourceY = header.getDouble(ensembleYIndex);
						
				// Starting the weight sum at 1e-60 keeps the final divisions defined.
				double sum = 1e-60;
				double averageTime = 0;
				double averageV = 0;
				for(int j=0; j<table.row_count(); j++) {
					double dx = (sourceX - table.getDouble(j,dataXIndex));
					double dy = (sourceY - table.getDouble(j,dataYIndex));
					double dt = table.getDouble(j,dataTimeIndex);
					double v = table.getDouble(j,dataVIndex);
					// inverse squared-distance weighting
					double wt = 1.0/(1.0+dx*dx+dy*dy);
					wt *= wt;
					averageV += v*wt;
					averageTime += dt*wt;
					sum += wt;
				}
				averageV /= sum;
				averageTime /= sum;
				
				// Only the constant slider velocity is used here; the mode selector plays no part.
				double predictedTime = datumZ - 2.0*1000.0*averageTime/constV;
						
				// averageV is the weighted mean of the selected column, stored under that column's
				// own name.
				header.putDouble(Vheader, averageV);
				header.putDouble(timeHeaderIndex, averageTime);
				header.putDouble(valueHeaderIndex, predictedTime);
			}

		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
	protected void rebuildInterpolator()
	{
		try {
			
			// Both are cleared first, so a failed load leaves no interpolator and applyPickHeaders
			// writes nothing past its fill pass.
			interpolator = null;
			table = null;
			String databaseName = projectCombo.getSelectedString();
			String lineColumn = lineCombo.getSelectedString();
			String groupColumn = groupCombo.getSelectedString();
			// Also kept for interpolateFromTable, which uses it as the averaged column.
			selectedColumn = columnCombo.getSelectedString();
			table = Tools_WellTop.loadSurfaceTable(databaseName, lineColumn, groupColumn, selectedColumn);
			if(table == null) {
				return;
			}

			int n = table.row_count();
			if(n < 1) {
				return;
			}
			int xi = table.column_indexOfColumn("");
			int yi = table.column_indexOfColumn("");
			int fi = table.column_indexOfColumn("");
			// Copies the three table columns into parallel arrays, one entry per row, as the
			// interpolator's input.
			double[] x = new double[n];
			double[] y = new double[n];
			double[] f = new double[n];
			for(int j=0; j<n; j++) {
				x[j] = table.getDouble(j, xi);
				y[j] = table.getDouble(j, yi);
				f[j] = table.getDouble(j, fi);
			}
			
			interpolator = new AxisGrid_Interpolator();
			interpolator.setInputData(x, y, f);
			
			// Spacing is 200, or 500 when the project uses feet.
			double gridSpacing = 200.0;
			if(RefractionStaticsProject.singleton().units_feet()) {
				gridSpacing = 500.0;
			}
			interpolator.ApplyPlane = true;
			// The grid is built here once per rebuild, and applyPickHeaders only samples it per
			// trace.
			interpolator.createGrid(1.0*2000.0, gridSpacing, true);
			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
	public void loadProjectList()
	{
		try {
			interpolator = null;
			// Table names from the volume project's well-top database become the project choices.
			ArrayList<String> databaseNameList = getVolumeSource().getTableNames();
			projectCombo.setStringArray(databaseNameList);
			refreshColumnLists();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
	public void refreshColumnLists()
	{
		try {
			String databaseName = projectCombo.getSelectedString();
			// With no table selected, the column combos keep their previous contents.
			if(databaseName == null) {
				return;
			}
			if(databaseName.length() < 1) {
				return;
			}
			ArrayList<String> columnList = getVolumeSource().listOfColumnNames(databaseName);
			// All three combos get the same list; their preferred selections from the constructor
			// pick different entries.
			lineCombo.setStringArray(columnList);
			groupCombo.setStringArray(columnList);
			columnCombo.setStringArray(columnList);
			// The columns may have changed, so the grid is rebuilt on next use.
			interpolator = null;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
				
	public void handleParameterWidgetChanged(Object sourceWidget)
	{
		try {
			// Slider moves are broadcast at once, so listeners hear of a new datum or velocity
			// straight away.
			listener.broadcast(this, null);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) 
	{
	}

	@Override
	public void actionPerformed(ActionEvent event) 
	{
		try {
			// Reload refreshes table names and columns. The enable box and apply only broadcast;
			// this class writes headers only when applyPickHeaders or interpolateFromTable is
			// called.
			if(event.getSource() == reloadButton) {
				loadProjectList();
				return;
			}
			if(event.getSource() == enableCheckBox) {
				listener.broadcast(this, null);
				return;
			}
			if(event.getSource() != applyButton) {
				return;
			}
			listener.broadcast(this, null);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
				
	public void handleGenericObjectListener(Object sourceObject, Object data)
	{
		try {
			// A new project refreshes its columns. Any column change just drops the grid, so the
			// next applyPickHeaders rebuilds it.
			if(sourceObject==projectCombo) {
				refreshColumnLists();
				interpolator = null;
				return;
			}
			if(sourceObject==lineCombo || sourceObject==groupCombo || sourceObject==columnCombo) {
				interpolator = null;
				return;
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private static final String[] labels;
	// Decodes the string table from two packed blocks of length-prefixed chunks.
	static
	{
		// Within each block the first part's length is set beforehand, and pos++ steps over each
		// following length character. Each character is XORed with the block's key combined with a
		// mask chosen by position modulo 7. When the first block runs out, packed, chunkLength,
		// pos and key are reset for the second block, and the loop ends when that one runs out.
		String[] decoded = new String[26];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '6';
		int pos = -1;
		int key = 118;
		boolean secondBlock = false;
		while(packedLength > 0)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int k=0; k<chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 54;
					break;
				case 3:
					mask = 28;
					break;
				case 4:
					mask = 72;
					break;
				case 5:
					mask = 67;
					break;
				default:
					mask = 31;
					break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if((pos += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(secondBlock)
			{
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0011';
			pos = -1;
			key = 98;
			secondBlock = true;
		}
		labels = decoded;
	}
}
