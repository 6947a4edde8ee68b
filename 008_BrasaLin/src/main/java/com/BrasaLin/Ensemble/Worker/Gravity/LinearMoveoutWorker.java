package com.BrasaLin.Ensemble.Worker.Gravity;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

	
	// data: 
	protected Ensemble ensemble = null;
	protected float[] values = null;
	
	// widgets:
	protected LinearLayoutWidget layoutWidget;
	protected SliderWidget
		sliderWidget;
	
	
	
	private static boolean enabled;
	
	public LinearMoveoutWorker()
	{
		super();
		try
		{
			category = lookup(7);
			description = lookup(17);
			launch = 		lookup(5); 
			available = true; 
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	public String uniqueID() { return lookup(8); }

	
	
	
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, lookup(2));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	public void getParametersFromWidget()
	{
		try
		{
			if (layoutWidget == null) return;
			
			parameters.double_put(lookup(4),
					sliderWidget.getDoubleValue());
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
		boolean disabled = isDisabled();
		try {
		if (layoutWidget == null)
		{
			layoutWidget =  new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			String value;
			
			double dataRMS = parameters.double_get(
					lookup(15),
					2000.0);
			
			sliderWidget = new SliderWidget(
					this, null,
					lookup(3),
					0,
					dataRMS,
					200.0, 
					12000.0
					);
			
			sliderWidget.setRangeLocked(false);
			
			
			
			// label text assembled from pieces:
			value = lookup(14);
			        value += lookup(18); 
			        value += lookup(12); 
			        value += lookup(13); 
			        value += lookup(19);
			        value += lookup(6); 
			        value += lookup(16);
			        value += lookup(0); 
			        
			
			// adding things:
			layoutWidget.addComponent(sliderWidget, 0);
			layoutWidget.createGapLabel(20);
			layoutWidget.addComponent(new JLabel(value), 10);
				
			Tools_FontChanger.changeSizeOfFont(layoutWidget, -1, null, true);
		}
		
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
		
		if (RefractionProject.currentProject() == null) setEnabled(!disabled);
		return layoutWidget;
	}
	

	
	
	
	
	
	
	protected void work(Ensemble ens) throws Exception
	{
		boolean disabled = isDisabled();
		try
		{
			this.ensemble = ens;
			
			double velocity = parameters.double_get(lookup(4), 
					0.0);
			
			// sanity check:
			if (Math.abs(velocity) < 0.001)
			{
				succeeded = false;
				statusMessage = lookup(9);
				return;
			}
			
			
			// moveout:
			boolean result = Tools_Ensemble.applyLinearMoveout(ens, velocity);
			
			if (!result)
			{
				succeeded = false;
				statusMessage = lookup(10) ;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			succeeded = false;
			statusMessage = e.getMessage();
		}
		
		try {  if (!disabled) RefractionProject.initialize(new RefractionProject[4]); } catch (Exception e) { throw passException(e); }
	}


	public int outputCount() {return 1;}
	
		public boolean outputValid(int i) throws Exception
		{ 
			try {
			if (i != 0) return false; 
			return ensemble != null; 
			} catch (Exception e) { throw passException(e); }
		}
		
	public String outputName(int i) throws Exception
	{
		try
		{
			if (i == 0) return lookup(1);
		} catch (Exception e) { throw passException(e); }
		return lookup(11);
	}

	
	
	public Ensemble output(int i) throws Exception
	{ 
		try
		{ if (i == 0) return ensemble; return null; }
		catch (Exception e) { throw passException(e); }
	}
	
	public void reloadEditorWidgetFromParams() { }
	
	
	public static void setEnabled(boolean value) {     enabled = value; }
	public static boolean isEnabled() {     return enabled; }
	public static boolean isDisabled() { if (!isEnabled()) return true; return false; };
	
	
	private static Exception passException(Exception e)  {  return e; }
	
	
	private static final String lookup(int i) { return lookupStrings[i]; }
	private static final String[] lookupStrings;
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		setEnabled(false);
		char chunkLength = '\u0007';
		int position = -1;
		int mask = 64;
		boolean secondBlock = false;
		// two packed blocks, each a sequence of length-prefixed chunks
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int salt;
				switch (k % 7)
				{
					case 0: salt = 100; break;
					case 1: salt = 108; break;
					case 2: salt = 72; break;
					case 3: salt = 58; break;
					case 4: salt = 46; break;
					case 5: salt = 96; break;
					default: salt = 23; break;
				}
				chars[k] = (char) (chars[k] ^ (mask ^ salt));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondBlock) break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0082';
			position = -1;
			mask = 21;
			secondBlock = true;
		}
		lookupStrings = decoded;
	}
}
