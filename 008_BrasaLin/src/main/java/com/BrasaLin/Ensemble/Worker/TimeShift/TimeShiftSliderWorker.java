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
import com.BrasaLin.Windows.Ensemble.EnsembleParameterWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class TimeShiftSliderWorker
	extends EnsembleWorker_Base
	implements
		GenericObjectListener.Listener,
		ActionListener,
		Messenger.Listener,
		IParameterWidgetListener
{
	private static boolean suppressed;

	
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget editorPanel;
	protected SliderWidget shiftSlider;
	
	protected EnsembleParameterWidget tabOne;
	protected EnsembleParameterWidget tabTwo;
	protected EnsembleParameterWidget tabThree;
	
	private static final String[] strings;
	
	// decodes the packed string table; the first block uses key 108, the second key 49
	static
	{
		String[] decoded = new String[28];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\r';
		setSuppressed(true);
		int position = -1;
		nextChunk: while (true)
		{
			int key = 108;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			boolean secondBlock = false;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++)
				{
					int mask;
					switch (j % 7)
					{
						case 0:
							mask = 99;
							break;
						case 1:
							mask = 71;
							break;
						case 2:
							mask = 63;
							break;
						case 3:
							mask = 75;
							break;
						case 4:
							mask = 104;
							break;
						case 5:
							mask = 126;
							break;
						default:
							mask = 12;
							break;
					}
					chars[j] = (char)(chars[j] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (secondBlock)
				{
					if (position >= packedLength)
					{
						strings = decoded;
						break nextChunk;
					}
					chunkLength = packed.charAt(position);
				}
				else
				{
					if (position < packedLength)
					{
						chunkLength = packed.charAt(position);
						continue nextChunk;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\u0007';
					position = -1;
				}
				key = 49;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				secondBlock = true;
			}
		}
	}
	
	public TimeShiftSliderWorker()
	{
		super();
		super.title = strings[12];
		super.category = strings[25];
		super.launch = strings[19];
		super.enabled = true;	
	}

	@Override public String uniqueID()
	{	return strings[8];	}
	
	@Override public void handleParameterWidgetChanged(Object object)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this,strings[15]);	
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override public void handleMessenger (com.SoldeBex.Shared.Messenger.Message message, Object source, Object source_o)
	{
	}
	
	@Override public void handleGenericObjectListener(Object source, Object source_O)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this,strings[21]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override public void actionPerformed(ActionEvent event)
	{
		try
		{
			broadcast(this,strings[21]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override public void getParametersFromWidget()
	{
		try
		{
			if (editorPanel == null)
			{	return;	}
			
			parameters.double_put(strings[14], shiftSlider.getDoubleValue());
			
			if (tabOne != null)
			{	tabOne.saveSettings();	}
			
			if (tabTwo != null)
			{	tabTwo.saveSettings();	}
			
			if (tabThree != null)
			{	tabThree.saveSettings();	}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override public boolean hasEditorWidget()
	{	return true;	}
	
	@Override public JComponent editorWidget()
		throws Exception
	{
		try
		{
			if (editorPanel == null)
			{
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double start = parameters.double_get(strings[13], 0);
				shiftSlider = new SliderWidget(this, null, strings[22], 0, start, -2000, 2000);
				shiftSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(shiftSlider, -1, null, true);
				editorPanel.addComponent(shiftSlider, 0);
				
				if (advancedMode)
				{
					editorPanel.createGapLabel(20);
					
					editorPanel.addComponent(new JLabel(strings[4]), 0);
					
					JTabbedPane tabs = new JTabbedPane();
					
					tabOne = new EnsembleParameterWidget(0, null, parameters.ParameterTree_get(strings[24]));
					tabs.addTab(strings[20], tabOne);
					
					tabTwo = new EnsembleParameterWidget(0, null, parameters.ParameterTree_get(strings[10]));
					tabs.addTab(strings[17], tabTwo);
					
					tabThree = new EnsembleParameterWidget(0, null, parameters.ParameterTree_get(strings[6]));
					tabs.addTab(strings[16], tabThree);
					
					editorPanel.addComponent(tabs, 0);
				
				}
				
				editorPanel.addStretch(10);

			}
			
			return editorPanel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	@Override public boolean requiresTraceTableColumns()
	{	return false;	}
	
	protected boolean flagTracesFromParams(Ensemble ensemble, ParameterTree pTree)
	{
		try
		{
			if (!pTree.bool_get(strings[2],false))
			{	return false;	}
			
			String valueIn = pTree.string_get(strings[11], strings[3]);
			String columnName = pTree.string_get(strings[5], strings[9]);
			double valueMin = pTree.double_get(strings[26], -1e20);
			double valueMax = pTree.double_get(strings[1], -1e20);
			
			Tools_Ensemble.flagTracesForInputEnsemble(ensemble, valueIn, columnName, valueMin, valueMax);
			
			return true;
			
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	protected void work(Ensemble input)
			throws Exception
	{
		boolean suppressed = TimeShiftSliderWorker.isNotSuppressed();
		
		try
		{
			ensemble = input;
			
			boolean flaggedOne = false;
			boolean flaggedTwo = false;
			boolean flaggedThree = false;
		
			Tools_Ensemble.clearFlagTracesForInputEnsemble(ensemble);
			
			ParameterTree p;
			if (advancedMode)
			{
				p = parameters.ParameterTree_get(strings[27]);
				flaggedOne = flagTracesFromParams(ensemble, p);
				p = parameters.ParameterTree_get(strings[7]);
				flaggedTwo = flagTracesFromParams(ensemble, p);
				p = parameters.ParameterTree_get(strings[0]);
				flaggedThree = flagTracesFromParams(ensemble, p);
			}
			
			boolean getFlag = flaggedOne || flaggedTwo || flaggedThree;
			
			double shift = parameters.double_get(strings[14], 0);
			for (int i = 0; i < input.traceCount(); i++)
			{
				EnsembleTrace trace = input.trace(i);
				
				boolean doTrace = true;
				
				if (suppressed)
				{	return;	}
				
				if (getFlag)
				{	doTrace = trace.flagged;	}
				
				if (doTrace && trace.hasData())
				{
					FloatArrayWrapper data = trace.data();
					data.addShiftToFirstSampleCoord((float)shift);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded = false;
			errorMessage = e.getMessage();
		}
	}
	
	@Override public int outputCount()
	{	return 1;	}
	
	@Override public boolean outputValid(int index)
		throws Exception
	{
		if (index == 0)
		{	return ensemble != null;	}
		
		return false;	
		
	}
	
	@Override
	public String outputName(int index)
		throws Exception
	{	return index == 0 ? strings[18] : strings[23];	}
	
	@Override public Ensemble output(int index)
		throws Exception
	{	return index == 0 ? ensemble : null;	}
	
	public void reloadEditorWidgetFromParams()
	{	}
	
	public static void setSuppressed(boolean suppress)
	{	suppressed = suppress;	}
	
	public static boolean isSuppressed()
	{	return suppressed;	}
	
	public static boolean isNotSuppressed()
	{	return !isSuppressed();	}
	
}
