package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GLI.GliModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class ModelTimeShiftWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	protected Ensemble ensemble = null;
	protected float[] floats = null;
	protected LinearLayoutWidget layoutWidget;
	protected int noValue = -9999;
	
	public ModelTimeShiftWorker2()
	{
			try
			{
				super.listening = true;
				super.title = strings[3];
				super.category = strings[7];
				super.description = strings[8];
				
				super.editable = true;
				
				super.enabled = true;

			}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	

	@Override
	public void handleMessenger(Messenger.Message type, Object sender, Object content) 
	{

		
	}
	@Override
	public void handleGenericObjectListener(Object sender, Object content) 
	{
		
	}




	
	@Override
	public String uniqueID()
	{
		return strings[11];
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, strings[17]);
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
		
	}
	
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		
	}

	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			if(this.layoutWidget == null)
				return;

		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setBoolParameter(boolean b)
	{
		try
		{
			parameters.bool_put(strings[22], b);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public boolean hasEditorWidget() { return true; }
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(this.layoutWidget == null)
			{
				this.layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				Messenger.singleton().addListener(this);
				
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
		
		return this.layoutWidget;
	}
	
	@Override
	protected void work(Ensemble e) throws Exception
	{
		// when the flow state is null the layer and trace loops stop early
		int[] flowState = ModelTimeShiftsFlow.state();
		try
		{
			ensemble = e;
			
			if(ensemble.traceCount() < 1)
				return;

				
				if(!RefractionContext.instance().isValid())
					return;
			
				
				GliModel gliModel = RefractionContext.instance().gliModel();
				
				if(!gliModel.isLoaded())
					gliModel.load();
				
				layers:
				{
					for(int i=1; i<=gliModel.layerCount();i++)
					{
						gliModel.enableLayer(i);
						if (flowState == null)
							break layers;
					}
					
					parameters.bool_get(strings[18], true);
				}
				
			

			if(gliModel == null)
			{
				super.errorMessage = strings[9];
				super.succeeded = false;

				return;
			}
			
			int isLiveCol = ensemble.dictionary().getEntryIndex(strings[1],strings[12]);
			int isDeadCol = -9999;
			if(ensemble.dictionary().containsEntry(strings[6], strings[5]))
				isDeadCol = ensemble.dictionary().getEntryIndex(strings[6], strings[4]);
			
			int aboveHere = ensemble.dictionary().getEntryIndex(strings[2],strings[19]);
			int belowHere = -9999;
			if(ensemble.dictionary().containsEntry(strings[14], strings[16]))
				belowHere = ensemble.dictionary().getEntryIndex(strings[14], strings[20]);
			
			

			
			ensemble.dictionary().addEntry(strings[10], strings[21], DataType.Double);
			ensemble.dictionary().addEntry(strings[23], strings[15], DataType.Double);
			
			EnsembleTrace trace;
			boolean b;
			
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				
				
				trace = ensemble.trace(i);
				
				if (flowState == null)
					return;
				b = trace.header().getBool(isLiveCol) || trace.header().getBool(aboveHere);
				
				int aboveIndex = trace.header().getInt(isDeadCol);
				int belowIndex = trace.header().getInt(belowHere);
				
				float timeShift = 0;
				if (b != true)
				{
					try
					{
						timeShift = (float)gliModel.getDelayTime(aboveIndex, belowIndex) * 1000;
						trace.data().addShiftToFirstSampleCoord(-timeShift);
					}
					catch(Exception err)
					{
						timeShift = 0;
					}
				}
				
			}

		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			super.succeeded = false;
			super.errorMessage = ex.getMessage();
		}
	}
	
	@Override
	public int outputCount()
	{
		return 1;
	}

	@Override
	public boolean outputValid(int i) throws Exception
	{
		switch(i)
		{
		case 0:
			if(this.ensemble != null)
				return true;
			else return false;
		default:
			return false;
		}
	}
	
	@Override
	public String outputName(int i) throws Exception
	{
		switch(i)
		{
		case 0:
			return strings[0];
		default:
			return strings[13];
		}
	}
	
	@Override
	public Ensemble output(int i) throws Exception
	{
		switch(i)
		{
		case 0:
			return this.ensemble;
		default:
			return null;
		}
	}

	
	

	@Override
	public void reloadEditorWidgetFromParams() 
	{

	}
	
	private static final String[] strings;
	
	
	// decodes two packed blocks of length-prefixed parts, each with its own key
	static 
	{
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0007';
		int pos = -1;
		int key = 113;
		boolean lastBlock = false;
		int[] mask = {21, 61, 124, 24, 31, 50, 82};
		
		while(true)
		{
			pos++;
			char[] arr = packed.substring(pos, pos + partLength).toCharArray();
			
			for(int j=0; j<arr.length; j++)
				arr[j] = (char)(arr[j] ^ (key ^ mask[j % 7]));
			
			decoded[count++] = (new String(arr)).intern();
			
			pos += partLength;
			
			if(pos < packedLength)
			{
				partLength = packed.charAt(pos);
				continue;
			}
			
			if(lastBlock)
				break;
			
			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			partLength = '\b';
			pos = -1;
			key = 85;
		}
		
		strings = decoded;
	}
}
