package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.MarkerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class TimeShiftHeaderWorker
	extends EnsembleWorker_Base
	implements
		GenericObjectListener.Listener,
		ActionListener,
		Messenger.Listener
{
	
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget editorPanel;
	protected ComboStringListWrapper stringCombo;
	
	private static final String[] strings;
	
	// decodes the packed string table; the first block uses key 123, the second key 53
	static
	{
		String[] decoded = new String[18];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0016';
		int position = -1;
		nextChunk: while (true)
		{
			int key = 123;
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
							mask = 86;
							break;
						case 1:
							mask = 92;
							break;
						case 2:
							mask = 93;
							break;
						case 3:
							mask = 2;
							break;
						case 4:
							mask = 67;
							break;
						case 5:
							mask = 27;
							break;
						default:
							mask = 70;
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
					chunkLength = '\u0004';
					position = -1;
				}
				key = 53;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				secondBlock = true;
			}
		}
	}
	
	public TimeShiftHeaderWorker()
	{
		super();
		super.title = strings[1];
		super.category = strings[3];
		super.launch = strings[11];
		super.enabled = true;	
	}

	@Override public String uniqueID()
	{	return strings[5];	}
	
	@Override public void handleMessenger (com.SoldeBex.Shared.Messenger.Message message, Object source, Object source_o)
	{
		if (message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
		{	populateStringCombo();	}
	}
	
	@Override public void handleGenericObjectListener(Object source, Object source_O)
	{
		try
		{
			String selected = stringCombo.getSelectedString();
			parameters.string_put(strings[17], selected);
			broadcast(this,strings[14]);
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
			broadcast(this,strings[12]);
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
			
			String name = stringCombo.getSelectedString();
			parameters.string_put(strings[7], name);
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
				String prevName = parameters.string_get(strings[7], strings[8]);
				stringCombo = new ComboStringListWrapper();
				stringCombo.listener().addListener(this);
				stringCombo.setPreferredSelected(prevName);
				
				editorPanel.addComponent(new JLabel(strings[0]), 0);
				editorPanel.addComponent(stringCombo, 0);
				
				populateStringCombo();
				
				editorPanel.addStretch(10);

				Messenger.singleton().addListener(this);
			}
			
			return editorPanel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	protected void populateStringCombo()
	{
		try
		{
			RefractionProject.refresh();
			if (editorPanel == null)
			{	return;	}
			
			ArrayList<String> strings = new ArrayList<String>();
			
			if (AppType.isRefraction())
			{	strings = MarkerFactory.listNames(TimeShiftHeaderWorker.strings[6]);	}
			
			if (AppType.isVelocity())
			{	}
			
			Collections.sort(strings);

			stringCombo.setStringArray(strings);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void work(Ensemble input)
			throws Exception
	{
		boolean suppressed = TimeShiftSliderWorker.isNotSuppressed();
		
		try
		{
			ensemble = input;
			
			if (editorPanel != null)
			{
				String selected = stringCombo.getSelectedString();
				parameters.string_put(strings[7], selected);
			}
			
			String headerName = parameters.string_get(strings[7], strings[9]);
			
			if (ensemble.dictionary().containsEntry(strings[2], headerName))
			{
				int column = ensemble.dictionary().getEntryIndex(strings[15], headerName);
				
				for (int i = 0; i < ensemble.traceCount(); i++)
				{
					EnsembleTrace trace = ensemble.trace(i);
					double shift = trace.header().getDouble(column);
					trace.data().addShiftToFirstSampleCoord((float)shift);
					if (suppressed)
					{	return;	}
				}
				
			}	
			
			if (ensemble.dictionary().containsEntry(strings[4], headerName))
			{
				int column = ensemble.dictionary().getEntryIndex(strings[16], headerName);
				
				for (int i = 0; i < ensemble.traceCount(); i++)
				{
					EnsembleTrace trace = ensemble.trace(i);
					double shift = trace.header().getDouble(column);
					trace.data().addShiftToFirstSampleCoord((float)shift);
					if (suppressed)
					{	return;	}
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
	{	return index == 0 ? strings[10] : strings[13];	}
	
	@Override public Ensemble output(int index)
		throws Exception
	{	return index == 0 ? ensemble : null;	}
	
	public void reloadEditorWidgetFromParams()
	{	}

}
