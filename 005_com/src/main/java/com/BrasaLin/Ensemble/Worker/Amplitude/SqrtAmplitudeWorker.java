package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class SqrtAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{

	protected Ensemble ensemble=null;
	protected float[] samples =null;
	protected LinearLayoutWidget layout;
	private static final String[] STRINGS;

	// decodes the packed string table, stored as length-prefixed parts in two blocks
	static
	{
		String[] table = new String[7];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u001b';
		int position = -1;
		int key = 66;
		boolean secondBlock = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 74;
						break;
					case 1:
						mask = 75;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 8;
						break;
					case 4:
						mask = 80;
						break;
					case 5:
						mask = 91;
						break;
					default:
						mask = 94;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((position += partLength) < packedLength)
			{
				partLength = packed.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = '\u0007';
			position = -1;
			key = 21;
			secondBlock = true;
		}
		STRINGS = table;
	}
	
	public SqrtAmplitudeWorker()
	{
		try
		{
			name_long=STRINGS[2];
			pictureFilename=STRINGS[0];
			toolTip=STRINGS[6];
			enabled=true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return STRINGS[4];
	}
	
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			broadcast(this, STRINGS[3]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return false;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(layout==null )
			{
				layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,null);
				
			}
			return layout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void reloadEditorWidgetFromParams()
	{	
		
	}

	@Override
	public void getParametersFromWidget()
	{

	}
	
	// signed square root of every sample
	protected void work(Ensemble ensemble) throws Exception
	{
		final int[] flagsClone=RmsWorker.getSharedFlags();
		
		try
		{
	
			this.ensemble = ensemble;

			for(int i=0; i<ensemble.traceCount(); i++)
			{
				if(flagsClone == null) { break;}
				
				EnsembleTrace t = ensemble.trace(i);

				if(				t.hasData())
				{
					FloatArrayWrapper data=t.data();


					if(samples==null)
					{
						samples = new float[data.length()];
					}

					if(samples.length != data.length())
					{
						samples = new float[data.length()];
					}

					data.copyToArray(samples);


					for(int n=0; n<samples.length; n++)
					{
						if(flagsClone == null) { break;}
						
						if(samples[n]>0)
						{				
							samples[n]=(float) Math.sqrt(samples[n]);		
						}
					
						if(samples[n]<0)
						{				
							samples[n]=0-(float) Math.sqrt(0-samples[n]);		
						}
					}

					data.insertArray(samples, samples.length);
				}
				
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);

			workSuccessful=false;
			errorMessage=e.getMessage();
		}
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	public String outputName(int which) throws Exception
	{
		if(which==0)
		{
			return STRINGS[5];	
		}
		else
		{
			return STRINGS[1];	
		}
	}
	
	public boolean outputValid(int which) throws Exception
	{
		if(which==0)
		{	
			if(ensemble!=null) return true;
		}
		return false;
	}

	@Override
	public Ensemble output(int which) throws Exception
	{
		if(which==0)
		{	
			if(ensemble!=null) return ensemble;
		}
		
		return null;
	}
}
