package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class ClipAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
	protected ArrayRenormalization renormalization= new ArrayRenormalization();
	protected Ensemble ensemble=null;
	protected float[] samples=null;
	protected LinearLayoutWidget layout;
	protected SliderWidget thresholdSlider;
	private static final String[] STRINGS;

	// decodes the packed string table, stored as length-prefixed parts in two blocks
	static
	{
		String[] table = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0005';
		int position = -1;
		int key = 21;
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
						mask = 64;
						break;
					case 1:
						mask = 125;
						break;
					case 2:
						mask = 102;
						break;
					case 3:
						mask = 116;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 54;
						break;
					default:
						mask = 47;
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
			partLength = '\u000e';
			position = -1;
			key = 61;
			secondBlock = true;
		}
		STRINGS = table;
	}

	public ClipAmplitudeWorker()
	{
		try
		{
			name_long=STRINGS[6];
			pictureFilename=STRINGS[7];
			toolTip=STRINGS[1];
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
		return STRINGS[8];
	}

	public void setFactor(double x)
	{
		try
		{
			x=Math.max(1,x);
			parameters.double_put(STRINGS[3], x);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, STRINGS[2]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(layout==null) return;

			parameters.double_put(STRINGS[4], thresholdSlider.getDoubleValue());
		}
		catch (Exception e)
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
			if(layout==null )
			{
				layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,null);

				double factor=parameters.double_get(STRINGS[4], 3.0);

				thresholdSlider = new SliderWidget(this, null, STRINGS[4], 0, factor, 1.0, 10.0);
				thresholdSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(thresholdSlider, -1, null, true);
				layout.addComponent(thresholdSlider, 0);			
				layout.addStretch(10);
			}
			return layout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	// clips every sample to +/- factor times the mean absolute amplitude of its trace
	protected void work(Ensemble ensemble) throws Exception
	{
		final int[] flagsClone=RmsWorker.getSharedFlags();
		
		try
		{
			this.ensemble = ensemble;

			double factor=parameters.double_get(STRINGS[4], 3.0);
			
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


					double mean=0;
					for(int n=0; n<samples.length; n++)
					{
						mean=mean+Math.abs(samples[n]);

						if(flagsClone == null) { break;}
					}
					
					mean=mean/(samples.length+0.01);
					
					double upperLimit=+factor*mean;
					double lowerLimit=-factor*mean;

				
					for(int n=0; n<samples.length; n++)
					{
						if(flagsClone == null) { break;}
						
						if(samples[n]>(float) upperLimit)
						{				
							samples[n]=(float) upperLimit;		
						}
					
						if(samples[n]<(float) lowerLimit)
						{				
							samples[n]=(float) lowerLimit;		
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


	//ENSEMBLE outputs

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
			return STRINGS[0];	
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

	public void reloadEditorWidgetFromParams() {}
}
