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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Math.VelocityInterpolator;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Volume.ProjectVolume;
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

public class StackingVelocityWidget
	extends LinearLayoutWidget
	implements
		ListSelectionListener,
		ActionListener,
		GenericObjectListener.Listener,
		IParameterWidgetListener
		{

	protected GenericObjectListener listener = new GenericObjectListener();
	
	public GenericObjectListener getListener() { return listener; }
	
	protected JCheckBox enabledBox;
	
	protected ComboStringListWrapper surveyCombo;
	protected JButton refreshButton;
	protected ComboStringListWrapper lineCombo;
	protected ComboStringListWrapper receiverCombo;
	protected ComboStringListWrapper columnCombo;
	
	protected SliderWidget minSlider;
	protected SliderWidget maxSlider;
	protected ChoiceWidget2 modeSelector;
	
	protected JButton applyButton;
	
	protected Table_Abstract table;
	protected String columnName;
	protected VelocityInterpolator interpolator;
	
//=================================================================	
	public StackingVelocityWidget()
		{
		super(Direction.Vertical, 3, null);
				
		enabledBox = new JCheckBox(strings[16]);
		
		surveyCombo = new ComboStringListWrapper();
		refreshButton = new JButton(strings[9]);
	
		lineCombo = new ComboStringListWrapper();
		receiverCombo = new ComboStringListWrapper();
		columnCombo = new ComboStringListWrapper();
		
		try
			{
			String title = strings[24];
			JLabel titleLabel = new JLabel(title);
			titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(titleLabel, 0);
			
			createGapLabel(12);
			
			addComponent(enabledBox, 0);
			enabledBox.addActionListener(this);
			
			GridLayoutWidget grid = createGridLayoutWidget(0, strings[22], 0);
			
			int i = 0;
			grid.addSimple(i++, new JLabel(strings[20]), surveyCombo);
			grid.addSimple(i++, new JLabel(" "),refreshButton);
			refreshButton.addActionListener(this);
			
			grid.addSimple(i++, new JLabel(strings[14]), lineCombo);
			grid.addSimple(i++, new JLabel(strings[25]), receiverCombo);
			grid.addSimple(i++, new JLabel(strings[8]), columnCombo);
			
			surveyCombo.listener().addListener(this);
			lineCombo.listener().addListener(this);
			receiverCombo.listener().addListener(this);
			columnCombo.listener().addListener(this);
			
			lineCombo.setPreferredSelected(strings[17]);
			receiverCombo.setPreferredSelected(strings[19]);
			columnCombo.setPreferredSelected(strings[6]);
			
			minSlider = new SliderWidget(this, null, strings[5], 0, 500, 0, 4000);
			addComponent(minSlider, 0);
			
			modeSelector = new ChoiceWidget2(Direction.Vertical,
				strings[10],
				strings[15],
				strings[12],
				strings[3]);
			
				modeSelector.setMode(1);
				addComponent(modeSelector,0);
				modeSelector.getListener().addListener(this);
			
			maxSlider = new SliderWidget(this, null, strings[4], 0, 10000, 100, 15000);
			addComponent(maxSlider,0);
			
			applyButton = createButton(strings[11], this, 0);
			
			addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
			
			loadSurveyNames();
			} catch (Exception e) {ExceptionMonitor.add(e);}
		
		}
	
	protected DatabaseAccess getDatabase()
		{
		ProjectVolume prj = ProjectVolume.getInstance();
		DatabaseAccess d = prj.getDatabase();
		return d;
		}
	
	public void pickVelocities(Ensemble gather, String attribute)
	/**
	 * Picks trace-by-trace velocity or stack time
	 */
		{
		try
			{
			if(!enabledBox.isSelected()) return;
			if(gather == null) return;
			if(interpolator == null) rebuildInterpolator();
			if(interpolator == null) return;
			
			boolean useStack = false;
			Interpolator stack = RefractionSession.getModel().getStackSource().getStack();
			if(modeSelector.getMode() == 1) { if(stack != null) { if( stack.count() > 0) useStack = true; } }
			
			boolean additive = (modeSelector.getMode() == 2) ? true : false;
			
			EnsembleFirstBreakPickPlotData pickData = gather.pickPlotData();
			pickData.clear();
			pickData.add(attribute, Color.black, 3, Java2D_PointSymbol.FilledSquare);
			
			int pickIndex = gather.dictionary().addEntry(strings[2], attribute, DataType.Float);
			int velocityIndex = gather.dictionary().addEntry(strings[21], strings[0], DataType.Float);
			
			for(int i = 0; i < gather.traceCount(); i++)
				{
				gather.trace(i).header().putFloat(pickIndex, -9999);
				gather.trace(i).header().putFloat(velocityIndex, -9999);
				}
			
			table.column_indexOfColumn("");
			table.column_indexOfColumn("");
			table.column_indexOfColumn("");
			
			if(!gather.dictionary().containsEntry(strings[21], strings[18])) return;
			if(!gather.dictionary().containsEntry(strings[21], strings[13])) return;
			
			int xIndex = gather.dictionary().getEntryIndex(strings[21], strings[23]);
			int yIndex = gather.dictionary().getEntryIndex(strings[21], strings[1]);
			
			double min = minSlider.getDoubleValue();
			double max = maxSlider.getDoubleValue();
			
			
			for(int i=0; i<gather.traceCount(); i++)
				{
				Column_Abstract header = gather.trace(i).header();
				double x = header.getDouble(xIndex);
				double y = header.getDouble(yIndex);
				
				if(useStack) max = stack.interpolate(x, y, min);
				
				float vel = interpolator.getVelocity(x,y);
				double pick = min - 2000.0 * (double)vel / max;
				if(additive) pick = min + (double)vel;
				
				header.putDouble(velocityIndex, vel);
				header.putDouble(pickIndex, pick);
				}
			
		} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	public void computeWeightedVelocities(Ensemble gather, String attribute)
	/**
	 * Calculates average non-picked attribute based on surrounding average velocity picks
	 * @param attribute - name of velocity pick attribute in gather header
	 */
		{
		try
			{
			if(gather == null) return;
			
			EnsembleFirstBreakPickPlotData pickData = gather.pickPlotData();
			pickData.clear();
			pickData.add(attribute, Color.black, 3, Java2D_PointSymbol.FilledSquare);
			
			int pickIndex = gather.dictionary().addEntry(strings[21], attribute, DataType.Float);
			int weightIndex = gather.dictionary().addEntry(strings[21], strings[7], DataType.Float);
			int fillIndex = gather.dictionary().addEntry(strings[21], columnName, DataType.Float);
			
			for(int i = 0; i < gather.traceCount(); i++)
				{
				gather.trace(i).header().putFloat(pickIndex, -9999);
				gather.trace(i).header().putFloat(weightIndex, -9999);
				gather.trace(i).header().putFloat(fillIndex, -9999);
				}
			
			if(!enabledBox.isSelected()) return;
			if(table == null) return;
			if(table.row_count() < 1) return;
			int tableXindex = table.column_indexOfColumn("");
			int tableYindex = table.column_indexOfColumn("");
			int tableVindex = table.column_indexOfColumn("");
			int tableNindex = table.column_indexOfColumn(columnName);
			
			if(!gather.dictionary().containsEntry(strings[21], strings[23])) return;
			if(!gather.dictionary().containsEntry(strings[21], strings[1])) return;
			
			int xIndex = gather.dictionary().getEntryIndex(strings[21], strings[23]);
			int yIndex = gather.dictionary().getEntryIndex(strings[21], strings[1]);
			
			double min = minSlider.getDoubleValue();
			double max = maxSlider.getDoubleValue();
			
			for(int i=0; i<gather.traceCount(); i++)
				{
				Column_Abstract header = gather.trace(i).header();
				double x = header.getDouble(xIndex);
				double y = header.getDouble(yIndex);
				
				double infillVelocitySum = 0.0;
				double weightedVelocity = 0.0;
				double totalWeight = 1e-60;
				
				for(int j=0; j<table.row_count(); j++)
					{
					double dx = x - table.getDouble(j, tableXindex);
					double dy = y - table.getDouble(j, tableYindex);
					double vel = table.getDouble(j, tableVindex);
					double infill = table.getDouble(j, tableNindex);
					
					double w = 1/(1 + dx*dx + dy*dy); w *= w;
		
					infillVelocitySum += infill * w;
					weightedVelocity += vel * w;
					totalWeight += w;
					}
				
				double infillValue = infillVelocitySum / totalWeight;
				double velocityValue = weightedVelocity / totalWeight;
				double pickValue = min - 2000.0 * velocityValue / max;
				
				header.putDouble(fillIndex, infillValue);
				header.putDouble(weightIndex, velocityValue);
				header.putDouble(pickIndex, pickValue);
				}
		} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	protected void rebuildInterpolator()
		{
		try
			{
			interpolator = null;
			table = null;
			
			String survey = surveyCombo.getSelectedString();
			String line = lineCombo.getSelectedString();
			String receiver = receiverCombo.getSelectedString();
			columnName = columnCombo.getSelectedString();
			
			table = WellTableLoader.load(survey, line, receiver, columnName);
			if(table == null) return;
			
			int nRows = table.row_count();
			if(nRows < 1) return;
			
			int columnX = table.column_indexOfColumn("");
			int columnY = table.column_indexOfColumn("");
			int columnV = table.column_indexOfColumn("");
			
			double x[] = new double[nRows];
			double y[] = new double[nRows];
			double v[] = new double[nRows];
			
			for(int row=0; row<nRows; row++)
				{
				x[row] = table.getDouble(row, columnX);
				y[row] = table.getDouble(row, columnY);
				v[row] = table.getDouble(row, columnV);
				}
			
			interpolator = new VelocityInterpolator();
			interpolator.load(x, y, v);
			
			double bin = 200;
			if(RefractionSession.getModel().units_feet()) bin = 500;
			
			interpolator.extrapolate = true;
			interpolator.configure(2000.0, bin, true);

		} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	public void loadSurveyNames()
		{
		try
			{
			interpolator = null;
			ArrayList<String> names = getDatabase().getSurveyNames();
			surveyCombo.setStringArray(names);
			loadLines();
			} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	public void loadLines()
		{
		try
			{
			String survey = surveyCombo.getSelectedString();
			if(survey == null) return;
			if(survey.length() < 1) return;
			
			ArrayList<String> names = getDatabase().getLineNames(survey);
			
			lineCombo.setStringArray(names);
			receiverCombo.setStringArray(names);
			columnCombo.setStringArray(names);
			
			interpolator = null;
			} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	@Override public void handleParameterWidgetChanged(Object source)
		{
		try
			{
			listener.broadcast(this, null);
			} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	@Override public void valueChanged(ListSelectionEvent evt) {}
	
	@Override public void actionPerformed(ActionEvent evt)
		{
		try
			{
			if(evt.getSource() == refreshButton)
				{
				loadSurveyNames();
				return;
				}
			
			if(evt.getSource() == enabledBox)
				{
				listener.broadcast(this, null);
				return;
				}
			
			if(evt.getSource() != applyButton) return;
			listener.broadcast(this, null);
			} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	@Override public void handleGenericObjectListener(Object source, Object variable)
		{
		try
			{
			if(source == surveyCombo)
				{
				loadLines();
				interpolator = null;
				
				return;
				}
			if(source == lineCombo || source == receiverCombo || source == columnCombo)
				{
				interpolator = null;
				
				return;
				}
			} catch (Exception e) {ExceptionMonitor.add(e);}
		}
	
	private static final String [] strings;
	
	// decodes the packed string table, held in two parts with different keys
	static
		{
		String[] decoded = new String[26];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u000f';
		int position = -1;
		int key = 35;
		boolean secondPart = false;
		while (true)
			{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
				{
				int mask;
				switch (k % 7)
					{
					case 0: mask = 39; break;
					case 1: mask = 22; break;
					case 2: mask = 68; break;
					case 3: mask = 55; break;
					case 4: mask = 123; break;
					case 5: mask = 97; break;
					default: mask = 109; break;
					}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength)
				{
				chunkLength = packed.charAt(position);
				continue;
				}
			if (secondPart) break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0092';
			position = -1;
			key = 118;
			secondPart = true;
			}
		strings = decoded;
		}

}
