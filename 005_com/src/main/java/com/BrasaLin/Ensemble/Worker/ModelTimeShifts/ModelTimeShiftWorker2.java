package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GLI.GLI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class ModelTimeShiftWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener,
        Messenger.Listener
{
	protected Ensemble ensemble = null;
	protected float[] timeShifts = null;
	private static final String[] STRINGS;

	/* Decodes the packed string table. */
	static {
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0012';
		int position = -1;
		outer: while (true) {
			int key = 72;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				int savedMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int charIndex = 0;
				while (true) {
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= charIndex) {
						String value = new String(buffer).intern();
						int finalCount = charCount;
						switch (currentMode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0006';
								position = -1;
								break;
						}
						key = 92;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int slot = charIndex;
					char original = target[slot];
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 57;
							break;
						case 1:
							mask = 10;
							break;
						case 2:
							mask = 6;
							break;
						case 3:
							mask = 50;
							break;
						case 4:
							mask = 110;
							break;
						case 5:
							mask = 68;
							break;
						default:
							mask = 58;
							break;
					}
					target[slot] = (char) (original ^ (xorKey ^ mask));
					charIndex++;
				}
			}
		}
	}

	@Override public String uniqueID() {
		return STRINGS[0];
	}

	@Override public void actionPerformed(ActionEvent arg0) {
		try
		{
			getParametersFromWidget();
			broadcast(this, STRINGS[2]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override public void handleParameterWidgetChanged(Object obj) {
		
	}
	
	@Override public void handleGenericObjectListener(Object obj, Object prm) {
		
	}

	@Override public void handleMessenger(Messenger.Message msg, Object from, Object prm) {
		
	}

	@Override public void getParametersFromWidget() {
		try
		{
			if(editorLayout != null)
			{
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected LinearLayoutWidget editorLayout;
	
	public ModelTimeShiftWorker2() {
		try
		{
			usesMessenger = true;
			category = STRINGS[20];
			group = STRINGS[14];
			title = STRINGS[8];
			enabled = true;
			visible = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setFlag(boolean flag) {
		try
		{
			parameters.bool_put(STRINGS[11], flag);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override public boolean hasEditorWidget(){
		return true;
	}

	@Override public JComponent editorWidget() throws Exception {
		try
		{
			if(editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
				Messenger.singleton().addListener(this);
			}
			return editorLayout;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	
	protected int defaultIndex = -9999;
	@Override protected void work(Ensemble ens) throws Exception
	{
		try
		{
			ensemble = ens;
			if(ensemble.traceCount() < 1)
				return;
			
			if(!RefractionContext.instance().isEnabled())
				return;

			GLI gli = RefractionContext.instance().gli();
			
			/* Make sure the model has been loaded in. */
			if(!gli.isLoaded())
				gli.load();
			
			/* Just get every model in there. */
			for(int i = 1 ; i <= gli.modelCount() ; ++i)
			{
				gli.loadModel(i);
			}
			parameters.bool_get(STRINGS[13], true);
			
			if(gli == null)
			{
				/* Without a model set, report the error and mark as failed. */
				errorMessage = STRINGS[17];
				success = false;
				return;
			}
			
			EnsembleHeaderDictionary dic = ensemble.dictionary();
			int flSourceIndex = dic.getEntryIndex(STRINGS[23], STRINGS[9]);
			
			int flModelIndex = -9999;
			if(ensemble.dictionary().containsEntry(STRINGS[6], STRINGS[3]))
				flModelIndex = ensemble.dictionary().getEntryIndex(STRINGS[6], STRINGS[7]);
			
			int flRcvSourceIndex = dic.getEntryIndex(STRINGS[12], STRINGS[22]);
			
			int flRcvModelIndex = -9999;
			if(ensemble.dictionary().containsEntry(STRINGS[16], STRINGS[18]))
				flRcvModelIndex = ensemble.dictionary().getEntryIndex(STRINGS[16], STRINGS[15]);
			
			ensemble.dictionary().addEntry(STRINGS[1], STRINGS[4], DataType.Double);
			ensemble.dictionary().addEntry(STRINGS[19], STRINGS[10], DataType.Double);
			
			for(int i = 0 ; i < ensemble.traceCount() ; ++i)
			{
				EnsembleTrace trace = ensemble.trace(i);
				
				/* Only traces with neither source index flag set get a correction. */
				boolean tDoCorrection;
				if(!trace.header().getBool(flSourceIndex) && !trace.header().getBool(flRcvSourceIndex))
					tDoCorrection = true;
				else
					tDoCorrection = false;
				
				int modelIndex = trace.header().getInt(flModelIndex);
				int rcvModelIndex = trace.header().getInt(flRcvModelIndex);
				
				float txCorrection = 0f;
				float rcvCorrection = 0f;
				
				if(tDoCorrection)
				{
					try
					{
						txCorrection = 1000f * (float)gli.timeShift(modelIndex, rcvModelIndex);
						
						/* Apply the correction. */
						trace.data().addShiftToFirstSampleCoord(-txCorrection);
					}
					catch(Exception ex)
					{
						txCorrection = 0f;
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
	}
	
	@Override public int outputCount()
	{
		return 1;
	}

	@Override public boolean outputValid(int i) throws Exception
	{
		try
		{
			if(i != 0) return false;
			else return ensemble != null;
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	@Override public String outputName(int i) throws Exception
	{
		try
		{
			switch(i)
			{
				case 0:			return STRINGS[21];
				default:		return STRINGS[5];
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	@Override public Ensemble output(int i) throws Exception
	{
		try
		{
			switch(i)
			{
				case 0:		return ensemble;
				default:	return null;
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	@Override public void reloadEditorWidgetFromParams() {}
}
