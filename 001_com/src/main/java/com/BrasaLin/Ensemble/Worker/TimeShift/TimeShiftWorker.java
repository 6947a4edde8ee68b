package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

// [formatter:off]
public class TimeShiftWorker extends EnsembleWorker_Base
	implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener
	{
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget editorWidget;
			
	public TimeShiftWorker() { super(); try { title=lookupStrings[2]; category=lookupStrings[0]; description=lookupStrings[4]; enabled=true; } catch(Exception ex) { ExceptionMonitor.add(ex); } }
	
	@Override public String uniqueID() { return lookupStrings[5]; }
			
	@Override public void handleParameterWidgetChanged(Object sender)
		{
		try
			{
			getParametersFromWidget();
			broadcast(this, lookupStrings[13]);
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	public void handleMessenger(Messenger.Message message, Object oA, Object oB) {}
	
	@Override public void handleGenericObjectListener(Object sender, Object object)
		{
		try
			{
			getParametersFromWidget();
			broadcast(this, lookupStrings[13]);
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
		
	@Override public void actionPerformed(ActionEvent event)
		{
		try
			{
			broadcast(this, lookupStrings[1]);
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
		
	@Override public void getParametersFromWidget() 
		{
		try
			{
			if (editorWidget == null) return;
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
			
	@Override public boolean hasEditorWidget() { return true; }
	@Override public JComponent editorWidget() throws Exception
		{
		try
			{
			if (editorWidget == null)
				{
				editorWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				editorWidget.addStretch(10);
				}
			return editorWidget;
			}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		}
		
	@Override public boolean requiresTraceTableColumns() { return false; }
	@Override protected void work(Ensemble ensemble) throws Exception
		{
		RefractionModel2[] shothole = null;
		shothole = RefractionArrays.getSavedRefractionArrays();
		try
			{
			this.ensemble = ensemble;
			if (!ensemble.dictionary().containsEntry(lookupStrings[10], lookupStrings[3])) return;
			if (!ensemble.dictionary().containsEntry(lookupStrings[6], lookupStrings[11])) return;
			int shForAdjust = ensemble.dictionary().getEntryIndex(lookupStrings[12], lookupStrings[11]);
			int ghForAdjust = ensemble.dictionary().getEntryIndex(lookupStrings[8], lookupStrings[11]);
			for (int i=0; i<ensemble.traceCount(); i++)
				{
				// add time adjustments to the data.
				EnsembleTrace trace = ensemble.trace(i);
				float shose = trace.header().getFloat(shForAdjust);
				float chose = trace.header().getFloat(ghForAdjust);
				float adjust = 0;

				try
					{
					if( shothole == null ) {
						return; 
					}
					if(Math.abs(chose) < 2000)
						adjust -= chose;
				}
				catch(Exception e) { throw passThrough(e); }
                                
				if(Math.abs(shose) < 2000)
					adjust -= shose;

				if(trace.hasData()) {
					FloatArrayWrapper data = trace.data();
					data.addShiftToFirstSampleCoord(adjust);
				}
			}
			}
		catch(Exception ex) 
			{ 
			ExceptionMonitor.add(ex); 
			succeeded=false; 
			errorMessage=ex.getMessage(); 
			}
		}

	@Override public int outputCount() { return 1; }
	@Override public boolean outputValid(int n) throws Exception
		{
		try
			{
			switch(n)
				{
				case 0: return ensemble != null;
				}
			return false;
			}
		catch(Exception ex) { throw passThrough(ex); }
		}

	@Override public String outputName(int n) throws Exception
		{
		try
			{
			switch(n)
				{
				case 0: return lookupStrings[9];
				}
			}
		catch(Exception ex) { throw passThrough(ex); }
		return lookupStrings[7];
		}

	@Override public Ensemble output(int n) throws Exception
		{
		try
			{
			switch(n)
				{
				case 0: return ensemble;
				}
			return null;
			}
		catch(Exception ex) { throw passThrough(ex); }
		}
	@Override public void reloadEditorWidgetFromParams() {}

	private static Exception passThrough(Exception ex) { return ex; }

	private static final String[] lookupStrings;

	// decodes the worker's strings
	static
		{
		String[] strings = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = ',';
		int position = -1;
		decode: while (true)
			{
			int key = 27;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
				{
				char[] chars = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++)
					{
					int mask;
					switch (j % 7)
						{
						case 0: mask = 18; break;
						case 1: mask = 93; break;
						case 2: mask = 74; break;
						case 3: mask = 47; break;
						case 4: mask = 27; break;
						case 5: mask = 60; break;
						default: mask = 40; break;
						}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
					}
				String decoded = new String(chars).intern();
				switch (mode)
					{
					case 0:
						strings[count++] = decoded;
						if ((position += chunkLength) < encodedLength)
							{
							chunkLength = encoded.charAt(position);
							break;
							}
						lookupStrings = strings;
						break decode;
					default:
						strings[count++] = decoded;
						if ((position += chunkLength) < encodedLength)
							{
							chunkLength = encoded.charAt(position);
							continue decode;
							}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\u0004';
						position = -1;
						break;
					}
				key = 108;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
				}
			}
		}
	}
