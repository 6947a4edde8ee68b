package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class NoiseQualityWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected ArrayRenormalization normalizer = new ArrayRenormalization();
	protected Ensemble ensemble = null;
	protected float[] traceSamples = null;
	
	// Editor Widget
	protected LinearLayoutWidget editorLayout;
	
	protected SliderWidget cutoffSlider;
	protected JCheckBox primaryCheckBox;
	protected JTextField windowLengthTextField;
	protected JCheckBox secondaryCheckBox;
	protected JTextField rangeTextField;
	
	protected Tools_Ensemble ensembleTools = new Tools_Ensemble();

	private static RefractionSession[] cachedRefractions;
	private static final String[] STRINGS;

	// Decodes the string table: two encoded strings, each a run of length-prefixed chunks
	static
	{
		String[] table = new String[30];
		int count = 0;
		setCachedRefractions(new RefractionSession[1]);
		String encoded = "";
		int encodedLength = "".length();
		int key = 5;
		char chunkLength = '\u0005';
		int position = -1;
		while(true)
		{
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for(int index = 0; index < chars.length; index++)
			{
				int mask;
				switch(index % 7)
				{
					case 0:
						mask = 61;
						break;
					case 1:
						mask = 6;
						break;
					case 2:
						mask = 120;
						break;
					case 3:
						mask = 118;
						break;
					case 4:
						mask = 88;
						break;
					case 5:
						mask = 87;
						break;
					default:
						mask = 123;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			position += chunkLength;
			if(position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if(key == 12) break;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0005';
			position = -1;
			key = 12;
		}
		STRINGS = table;
	}

	public NoiseQualityWorker()
	{
		super();
		try
		{
			groupName = STRINGS[28];
			displayName = STRINGS[20];
			category = STRINGS[3];
			enabled = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() 
	{
		return STRINGS[10];
	}

	
	
	protected void storeParameters(boolean valueChanged)
	{
		try
		{
			parameters.double_put(STRINGS[25], cutoffSlider.getDoubleValue());
			double windowLength = Tools_Widget.extractDouble(windowLengthTextField, 10.0, 0.01, 100);
			parameters.double_put(STRINGS[23], windowLength);
			parameters.bool_put(STRINGS[1], primaryCheckBox.isSelected());
			parameters.bool_put(STRINGS[29], secondaryCheckBox.isSelected());
			double range = Tools_Widget.extractDouble(rangeTextField, 100, 10.0, 3000.0);
			parameters.double_put(STRINGS[15], range);
			if(valueChanged) broadcast(this, STRINGS[18]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			storeParameters(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleParameterWidgetChanged(Object w)
	{
		try
		{
			storeParameters(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}

	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			if(editorLayout == null) return; // editor widget was never created
			storeParameters(false);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() 
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				
				double cutoffFrequency = parameters.double_get(STRINGS[25], 100.0);
				cutoffSlider = new SliderWidget(this, null, STRINGS[2], 0, cutoffFrequency, 12.0, 2000.0);
				cutoffSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(cutoffSlider, -1, null, true);
				editorLayout.addComponent(cutoffSlider, 0);

				// Primary measurement
				LinearLayoutWidget primaryLayout = editorLayout.createVertical(0, STRINGS[12], 0);
				boolean primaryMeasurement = parameters.bool_get(STRINGS[1], true);
				primaryCheckBox = new JCheckBox(STRINGS[5]);
				primaryCheckBox.setSelected(primaryMeasurement);
				primaryCheckBox.addActionListener(this);
				primaryLayout.addComponent(primaryCheckBox, 0);
				
				double windowLength = parameters.double_get(STRINGS[23], 20.0);
				windowLengthTextField = primaryLayout.createSubTextField(STRINGS[13], Double.toString(windowLength), this);
 
				//  Secondary measurement
				LinearLayoutWidget secondaryLayout = editorLayout.createVertical(0, STRINGS[26], 0);
				boolean secondaryMeasurement = parameters.bool_get(STRINGS[29], true);
				secondaryCheckBox = new JCheckBox(STRINGS[24]);
				secondaryCheckBox.setSelected(secondaryMeasurement);
				secondaryCheckBox.addActionListener(this);
				secondaryLayout.addComponent(secondaryCheckBox, 0);
				
				double range = parameters.double_get(STRINGS[15], 150.0);
				rangeTextField = secondaryLayout.createSubTextField(STRINGS[8], Double.toString(range), this);
				rangeTextField.addActionListener(this);				
				
				editorLayout.addStretch(10);
			}
			return editorLayout;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	protected void work(Ensemble ensemble) throws Exception
	{
		RefractionSession[] refractions = getCachedRefractions();
		try
		{
			this.ensemble = ensemble;
			
			double cutoffFrequency = parameters.double_get(STRINGS[21], 100.0);
			double noiseLevelLimit = parameters.double_get(STRINGS[6], 10.0);
			boolean applySecondaryLimit = parameters.bool_get(STRINGS[27], true);
	
			if(Math.abs(cutoffFrequency) < 4)
			{
				success = false;
				errorMessage = STRINGS[22];
				return;
			}
			
			// Create a header entry to save the noise level
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int entry = dictionary.addEntry(STRINGS[11], STRINGS[14], DataType.Double);
			
			processing:
			{
				for(int chanIndex = 0; chanIndex < ensemble.traceCount(); chanIndex++)
				{
					EnsembleTrace trace = ensemble.trace(chanIndex);
					if(refractions == null) break processing;
			
					// Calculate noise level for this trace
					if(trace.hasData())
					{
						FloatArrayWrapper data = trace.data();
				
						// Copy to float array
						if(traceSamples == null) traceSamples = new float[data.length()];
						if(traceSamples.length != data.length()) traceSamples = new float[data.length()];
						data.copyToArray(traceSamples);
						
						// Calculate noiseLevel in %
						int cutoffIndex = (int)(cutoffFrequency / data.getSampleInterval());
						float noiseLevel = 100.0F * normalizer.computeNoiseLevel(traceSamples, cutoffIndex);
						
						// Save noise level
						trace.header().putDouble(entry, noiseLevel);
						trace.noiseFlag = false;
						if(applySecondaryLimit && (noiseLevel > noiseLevelLimit)) trace.noiseFlag = true;
					}
					
				}
		
		
				// Compute the DC bias of all traces
				double dcBiasWindow = parameters.double_get(STRINGS[16], 150.0);
				boolean deleteDCBiasWindow = parameters.bool_get(STRINGS[7], true);
			
				ensembleTools.computeDCBias(ensemble, deleteDCBiasWindow, dcBiasWindow);
				
				// Calculate rejections
				if(ensemble.dictionary().containsEntry(STRINGS[19], STRINGS[17]))
				{
					entry = ensemble.dictionary().getEntryIndex(STRINGS[19], STRINGS[9]);
					for(int chanIndex = 0; chanIndex < ensemble.traceCount(); chanIndex++)
					{
						EnsembleTrace trace = ensemble.trace(chanIndex);
						boolean rejectment = trace.header().getBool(entry);
						if(refractions == null) break;
						
						if(applySecondaryLimit) rejectment = rejectment || trace.noiseFlag;
						if(deleteDCBiasWindow) rejectment = rejectment || trace.dcBiasFlag;
						
						trace.header().putBool(entry, rejectment);
					}								
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
		if(RefractionSession.stateCode() != 0) setCachedRefractions(new RefractionSession[5]);
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid(int index) throws Exception
	{
		if(index == 0) return ensemble != null;
		return false;
	}

	public String outputName(int index) throws Exception
	{
		if(index == 0) return STRINGS[4];
		return STRINGS[0];
	}
	
	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		if(outputIndex == 0) return ensemble;
		return null;
	}

	@Override
	public void reloadEditorWidgetFromParams() 
	{
	}
	
	public void setCutoffFrequency(double value)
	{
		try
		{
			parameters.double_put(STRINGS[25], value);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}	
	}
	
	public void setWindowLength(double value)
	{
		try
		{
			parameters.double_put(STRINGS[23], value);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
	}
	
	public void setPrimaryFlag(boolean flag)
	{
		try
		{
			parameters.bool_put(STRINGS[1], flag);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}		
	}
	
	public void setSecondaryFlag(boolean flag)
	{
		try
		{
			parameters.bool_put(STRINGS[29], flag);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}		
	}

	public static void setCachedRefractions(RefractionSession[] refractions){cachedRefractions = refractions;}
	public static RefractionSession[] getCachedRefractions(){return cachedRefractions;}
}
