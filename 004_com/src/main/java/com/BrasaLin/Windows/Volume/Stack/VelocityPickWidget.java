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
import com.BrasaLin.Math.GridInterpolator;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackVelocityField;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Well.WellTableLoader;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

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

public class VelocityPickWidget extends LinearLayoutWidget
implements ListSelectionListener, ActionListener, GenericObjectListener.Listener, IParameterWidgetListener {

	protected GenericObjectListener broadcaster = new GenericObjectListener();

	protected JCheckBox enabledCheckBox;
	protected ComboStringListWrapper dataSetCombo;
	protected JButton refreshButton;
	protected ComboStringListWrapper xColumnCombo;
	protected ComboStringListWrapper yColumnCombo;
	protected ComboStringListWrapper valueColumnCombo;
	protected SliderWidget offsetSlider;
	protected SliderWidget velocitySlider;
	protected ModeSelectorWidget thresholdWidget;
	protected JButton applyButton;
	protected Table_Abstract table;
	protected String valueColumnName;
	protected GridInterpolator velocityModel;

	private static final String[] strings;

	// Decodes the encoded string table.
	static {
		String[] decoded = new String[26];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\u000f';
		int position = -1;
		outer: while (true) {
			int key = 115;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\u0011';
								position = -1;
								break;
						}
						key = 49;
						position++;
						chunk = source.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 53;
							break;
						case 1:
							mask = 6;
							break;
						case 2:
							mask = 68;
							break;
						case 3:
							mask = 10;
							break;
						case 4:
							mask = 25;
							break;
						case 5:
							mask = 93;
							break;
						default:
							mask = 6;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public GenericObjectListener getBroadcaster() {
		return broadcaster;
	}

	public VelocityPickWidget() {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		enabledCheckBox = new JCheckBox(strings[19]);
		dataSetCombo = new ComboStringListWrapper();
		refreshButton = new JButton(strings[16]);
		xColumnCombo = new ComboStringListWrapper();
		yColumnCombo = new ComboStringListWrapper();
		valueColumnCombo = new ComboStringListWrapper();

		try {
	        String text = strings[18];
	        JLabel root0 = new JLabel(text);
	        root0.setBorder(BorderFactory.createRaisedBevelBorder());
	        addComponent(root0, 0);

	        createGapLabel(12);

	        addComponent(enabledCheckBox, 0);
	        enabledCheckBox.addActionListener(this);

	        GridLayoutWidget gridLayoutWidget = createGridLayoutWidget(0, strings[12], 0);
	        int row0 = 0;
	        gridLayoutWidget.addSimple(row0++, new JLabel(strings[23]), dataSetCombo);
	        gridLayoutWidget.addSimple(row0++, new JLabel(" "), refreshButton);
	        refreshButton.addActionListener(this);
	        gridLayoutWidget.addSimple(row0++, new JLabel(strings[8]), xColumnCombo);
	        gridLayoutWidget.addSimple(row0++, new JLabel(strings[15]), yColumnCombo);
	        gridLayoutWidget.addSimple(row0++, new JLabel(strings[25]), valueColumnCombo);

	        dataSetCombo.listener().addListener(this);
	        xColumnCombo.listener().addListener(this);
	        yColumnCombo.listener().addListener(this);
	        valueColumnCombo.listener().addListener(this);
	        xColumnCombo.setPreferredSelected(strings[6]);
	        yColumnCombo.setPreferredSelected(strings[9]);
	        valueColumnCombo.setPreferredSelected(strings[7]);

	        String text2 = strings[10];
	        offsetSlider = new SliderWidget(this, null, text2, 0, 500., 0., 4000.);
	        addComponent(offsetSlider, 0);

	        thresholdWidget = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical,
	                strings[11],
	                strings[20],
	                strings[14],
	                strings[4]
	        );
	        thresholdWidget.setSelectedMode(1);
	        addComponent(thresholdWidget, 0);
	        thresholdWidget.listener().addListener(this);

	        String text3 = strings[24];
	        velocitySlider = new SliderWidget(this, null, text3, 0, 1e+04, 100., 15000.);
	        addComponent(velocitySlider, 0);

	        applyButton = this.createButton(strings[22], this, 0);

	        addStretch(10);

	        Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

	        refreshDataSets();

		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected DatabaseConnection getDataAccess() {
		return VolumeManager.getInstance().getDatabase();
	}

	public void computePickedVelocities(Ensemble ensemble, String firstBreakPickName) {
		int loopToken = LoopToken.primary();

		try {
			if( ! this.enabledCheckBox.isSelected() )
				return;

			if( ensemble == null )
				return;

			try {
				if( velocityModel == null )
					this.loadVelocityModel();
			}
			catch(Exception ex) {
				throw wrapError(ex);
			}

			if( velocityModel == null )
				return;

			// Use the active stack velocity field instead of the slider velocity when that mode is selected.
			boolean blockError = false;
			StackVelocityField activeStack = RefractionContext.getInstance()
			    .getStackModels().getActive();
			if( this.thresholdWidget.getSelectedMode() == 1 && activeStack != null && activeStack.count() > 0 )
				blockError = true;

			boolean addModelledVelocity = this.thresholdWidget.getSelectedMode() == 2;

			EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();

			pickPlotData.clear();
			pickPlotData.add(firstBreakPickName, Color.black, 3, Java2D_PointSymbol.FilledSquare);

			EnsembleHeaderDictionary ensembleHeaderDictionary = ensemble.dictionary();
			int pickColumn = ensembleHeaderDictionary.addEntry(strings[17], firstBreakPickName, DataType.Float);
			int modelledOldPickDataColumn = ensemble.dictionary().addEntry(strings[17], strings[1], DataType.Float);
			int traceIndex = 0;
			while (true) {
				if (traceIndex < ensemble.traceCount()) {
					Column_Abstract headers = ensemble.trace(traceIndex).header();
					headers.putFloat(pickColumn, -9999.f);
					headers.putFloat(modelledOldPickDataColumn, -9999.f);
					traceIndex++;
					if (loopToken == 0)
						break;
					continue;
				}
				this.table.column_indexOfColumn("");
				break;
			}

			this.table.column_indexOfColumn("");
			this.table.column_indexOfColumn("");

			EnsembleHeaderDictionary ensembleHeaderDictionary1 = ensemble.dictionary();
			if( ! ensembleHeaderDictionary1.containsEntry(strings[17], strings[2]) )
				return;
			EnsembleHeaderDictionary ensembleHeaderDictionary2 = ensemble.dictionary();
			if( ! ensembleHeaderDictionary2.containsEntry(strings[17], strings[3]) )
				return;

			int getEntryIndex = ensemble.dictionary().getEntryIndex(strings[17], strings[2]);
			int getEntryIndex1 = ensemble.dictionary().getEntryIndex(strings[17], strings[3]);

			double sliderOffsetValue = this.offsetSlider.getDoubleValue();
			double sliderVelocityValue = this.velocitySlider.getDoubleValue();

			int i = 0;
			do {
				if( i >= ensemble.traceCount() )
					return;

				Column_Abstract headers0 = ensemble.trace(i).header();

				double traceMidpointX = headers0.getDouble(getEntryIndex);
				double traceMidpointY = headers0.getDouble(getEntryIndex1);

				if (loopToken == 0)
					return;

				double stackVelocity;

				if( blockError ) {
					stackVelocity = activeStack.velocityAt(traceMidpointX, traceMidpointY, sliderOffsetValue);
				}
				else {
					stackVelocity = sliderVelocityValue;
				}

				float modelledVelocity = this.velocityModel.interpolate(traceMidpointX, traceMidpointY);

				double pickTime = sliderOffsetValue - 2000.0 * modelledVelocity / stackVelocity;
				if( addModelledVelocity )
					pickTime = sliderOffsetValue + modelledVelocity;

				headers0.putDouble(modelledOldPickDataColumn, modelledVelocity);

				headers0.putDouble(pickColumn, pickTime);
				i++;
			} while (loopToken != 0);
			return;
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void computeWeightedVelocities(Ensemble ensemble, String firstBreakPickName) {
		int loopToken = LoopToken.primary();

		try {
			if( ensemble == null )
				return;

			EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
			pickPlotData.clear();
	       pickPlotData.add(firstBreakPickName, Color.black, 3, Java2D_PointSymbol.FilledSquare);

			EnsembleHeaderDictionary ensembleHeaderDictionary = ensemble.dictionary();
			int pickColumn = ensembleHeaderDictionary.addEntry(strings[5], firstBreakPickName, DataType.Float);
			int modelledOldPickDataColumn = ensemble.dictionary().addEntry(strings[17], strings[0], DataType.Float);
			int weightedOldPickDataColumn = ensemble.dictionary().addEntry(strings[17], valueColumnName, DataType.Float);

			int traceIndex = 0;
			while (true) {
				if (traceIndex < ensemble.traceCount()) {
					Column_Abstract headers = ensemble.trace(traceIndex).header();

					headers.putFloat(pickColumn, -9999.f);
					headers.putFloat(modelledOldPickDataColumn, -9999.f);
					headers.putFloat(weightedOldPickDataColumn, -9999.f);
					traceIndex++;
					if (loopToken == 0)
						break;
					continue;
				}
				if( ! this.enabledCheckBox.isSelected() )
					return;
				break;
			}

			if( this.table == null )
				return;

			if( this.table.row_count() < 1 )
				return;

			int getXColumnIndex = this.table.column_indexOfColumn("");
			int getYColumnIndex = this.table.column_indexOfColumn("");
			int getValueColumnIndex = this.table.column_indexOfColumn("");
			int getWeightedValueColumnIndex = this.table.column_indexOfColumn(valueColumnName);

			EnsembleHeaderDictionary ensembleHeaderDictionary1 = ensemble.dictionary();
			if( ! ensembleHeaderDictionary1.containsEntry(strings[17], strings[13]) )
				return;
			EnsembleHeaderDictionary ensembleHeaderDictionary2 = ensemble.dictionary();
			if( ! ensembleHeaderDictionary2.containsEntry(strings[17], strings[21]) )
				return;

			int getEntryIndex = ensemble.dictionary().getEntryIndex(strings[17], strings[2]);
			int getEntryIndex1 = ensemble.dictionary().getEntryIndex(strings[17], strings[3]);

	      double sliderOffsetValue = this.offsetSlider.getDoubleValue();
	      double sliderVelocityValue = this.velocitySlider.getDoubleValue();

			for(int i = 0; i < ensemble.traceCount(); i++) {
				Column_Abstract headers0 = ensemble.trace(i).header();

				double traceMidpointX = headers0.getDouble(getEntryIndex);
				double traceMidpointY = headers0.getDouble(getEntryIndex1);

				double valueSum = 0.0;
				double weightedSum = 0.0;
				double weightSum = 1e-60;

				if (loopToken == 0)
					return;

				// Inverse-distance weighting of the table rows around the trace midpoint.
				for(int j = 0; j < this.table.row_count(); j++) {
					double distX = traceMidpointX - this.table.getDouble(j,getXColumnIndex);
	                double distY = traceMidpointY - this.table.getDouble(j,getYColumnIndex);

	                double wellVelocity = this.table.getDouble(j,getValueColumnIndex);
					double weightedValue = this.table.getDouble(j,getWeightedValueColumnIndex);

	                double weight = 1.0 / (1.0 + distX*distX + distY*distY);
	                weight *= weight;

					weightedSum += weightedValue * weight;
					valueSum += wellVelocity * weight;
	                weightSum += weight;
				}

	            double weightedValue = weightedSum / weightSum;
	            double wellVelocity = valueSum / weightSum;

	            double pickTime = sliderOffsetValue - 2000.0 * wellVelocity / sliderVelocityValue;

	            headers0.putDouble(weightedOldPickDataColumn, weightedValue);

	             headers0.putDouble(modelledOldPickDataColumn, wellVelocity);

	             headers0.putDouble(pickColumn, pickTime);

				if (loopToken == 0)
					return;
			}
			return;
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void loadVelocityModel() {
		int loopToken = LoopToken.secondary();

		try {

			velocityModel = null;
			table = null;

			String getSelectedDataSetName = this.dataSetCombo.getSelectedString();
			String selectedXColumnName = this.xColumnCombo.getSelectedString();
			String selectedYColumnName = this.yColumnCombo.getSelectedString();
			valueColumnName = this.valueColumnCombo.getSelectedString();

			table = WellTableLoader.loadTable(getSelectedDataSetName, selectedXColumnName, selectedYColumnName, valueColumnName);

			if( table == null )
				return;

			int row_count = table.row_count();
			if( row_count < 1 )
				return;

			int getXColumnIndex = table.column_indexOfColumn("");
			int getYColumnIndex = table.column_indexOfColumn("");
			int getValueColumnIndex = table.column_indexOfColumn("");

			double [] xLocationArray = new double[row_count];
			double [] yLocationArray = new double[row_count];
			double [] valueArray = new double[row_count];

			int j = 0;
			while (true) {
				if (j < row_count) {
					xLocationArray[j] = table.getDouble(j,getXColumnIndex);
					yLocationArray[j] = table.getDouble(j,getYColumnIndex);
					valueArray[j] = table.getDouble(j,getValueColumnIndex);
					j++;
					if (loopToken != 0)
						break;
					continue;
				}
				velocityModel = new GridInterpolator();
				velocityModel.setPoints(xLocationArray, yLocationArray, valueArray);
				break;
			}

			double gridSize = 200.0;
			if( RefractionContext.getInstance().units_feet() )
				gridSize = 500.0;

	     velocityModel.extrapolate = true;
	     velocityModel.createGrid(2000.0, gridSize, true);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void refreshDataSets() {

		try {

			velocityModel = null;

			ArrayList<String> a1 = getDataAccess().getTableNames();
			this.dataSetCombo.setStringArray(a1);

			this.refreshColumnLists();
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void refreshColumnLists() {

		try {

			String getSelectedDataSetName = this.dataSetCombo.getSelectedString();
			if( getSelectedDataSetName == null )
				return;
			if( getSelectedDataSetName.length() < 1 )
				return;

			ArrayList<String> c = getDataAccess().getColumnNames(getSelectedDataSetName);

			this.xColumnCombo.setStringArray(c);
			this.yColumnCombo.setStringArray(c);
			this.valueColumnCombo.setStringArray(c);

			velocityModel = null;

		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void handleParameterWidgetChanged(Object identifier) {

	    try
	    {
	    	this.broadcaster.broadcast(this, null);
	    }
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {

				if( e.getSource() == this.refreshButton ) {
					this.refreshDataSets();
					return;
				}

				if( e.getSource() == this.enabledCheckBox ) {
					this.broadcaster.broadcast(this, null);
					return;
				}

				if( e.getSource() != this.applyButton )
					return;

				this.broadcaster.broadcast(this, null);

		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void handleGenericObjectListener(Object sender, Object identifier) {

		try {

	        if( sender == dataSetCombo ) {
	    		this.refreshColumnLists();
	    		velocityModel = null;
	        }
	        else if( sender == xColumnCombo )
	        	velocityModel = null;
	        else if( sender == yColumnCombo ||
	                 sender == valueColumnCombo )
	        	velocityModel = null;

		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

    private static Exception wrapError(Exception e) {
        return e;
    }

}
