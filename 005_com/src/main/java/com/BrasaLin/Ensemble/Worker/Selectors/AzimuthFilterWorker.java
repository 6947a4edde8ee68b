package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class AzimuthFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{	
	private static final String[] strings;
	
	static
	{
		// decodes the string table
		String[] array = new String[13];
		int n = 0;
		String string = "";
		int length = "".length();
		char c = '\u0005';
		int i = -1;
		label_fallthrough:while (true) {
			int key = 20;
			i++;
			String chunk = string.substring(i, i + c);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0: {
							mask = 7;
							break;
						}
						case 1: {
							mask = 52;
							break;
						}
						case 2: {
							mask = 4;
							break;
						}
						case 3: {
							mask = 30;
							break;
						}
						case 4: {
							mask = 51;
							break;
						}
						case 5: {
							mask = 45;
							break;
						}
						default: {
							mask = 17;
							break;
						}
					}
					chars[j] = (char)(chars[j] ^ (key ^ mask));
				}
				final String intern = new String(chars).intern();
				switch (pass) {
					case 0: {
						array[n++] = intern;
						if ((i += c) < length) {
							c = string.charAt(i);
							break;
						}
						break label_fallthrough;
					}
					default: {
						array[n++] = intern;
						if ((i += c) < length) {
							c = string.charAt(i);
							continue label_fallthrough;
						}
						string = "";
						length = "".length();
						c = '\u0017';
						i = -1;
						break;
					}
				}
				key = 15;
				i++;
				chunk = string.substring(i, i + c);
				pass = 0;
			}
		}
		strings = array;
	}
	
		
	protected Ensemble ensemble=null;
	protected LinearLayoutWidget layout;
	protected SliderWidget azimuthSlider;
	protected SliderWidget elevationSlider;
	
	protected AzimuthSelector azimuthLimits=new AzimuthSelector();

	
	{
		try {
			workerName = AzimuthFilterWorker.strings[7];
			workerCategory = AzimuthFilterWorker.strings[1];
			workerDescription = AzimuthFilterWorker.strings[6];
			stable = (true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public String uniqueID(){return AzimuthFilterWorker.strings[10];}	
	@Override
	public void handleParameterWidgetChanged(Object widget)
	{
		try
		{
			writeParameters(true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected void writeParameters(boolean bAndBroadcast)
	{
		try
		{
			parameters.double_put(AzimuthFilterWorker.strings[0], this.azimuthSlider.getDoubleValue());
			parameters.double_put(AzimuthFilterWorker.strings[2], this.elevationSlider.getDoubleValue());
			
			if(bAndBroadcast)
				broadcast(this, AzimuthFilterWorker.strings[12]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, Object args)
	{

	}
	@Override
	public void itemStateChanged(ItemEvent i){
		try {	
				writeParameters(true);
		} 
		catch(Exception e) { ExceptionMonitor.add(e); }
	}	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {	
			writeParameters(true);
		} 
		catch(Exception e2) { ExceptionMonitor.add(e2); }
	}
	@Override
	public void getParametersFromWidget() {
		try {	
			if(this.layout==null) return;
			writeParameters(false);
		} catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	
		
	@Override
	public boolean hasEditorWidget() {return true;}

	@Override
	public JComponent editorWidget() throws Exception {
		
		try
		{
			if(this.layout==null)
			{
				this.layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0, null);
				
				double azimuth = parameters.double_get(AzimuthFilterWorker.strings[3], 0);		
				double elevation = parameters.double_get(AzimuthFilterWorker.strings[4], 45);
				
				azimuthSlider = new SliderWidget(this,null, AzimuthFilterWorker.strings[11],0,azimuth,0,360);
				azimuthSlider.setRangeLocked(false);

				elevationSlider = new SliderWidget(this,null,AzimuthFilterWorker.strings[9],0,elevation,0,180);
				elevationSlider.setRangeLocked(true);
				
				
				this.layout.addComponent(azimuthSlider,0);
				this.layout.addComponent(this.elevationSlider, 0);

				this.layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(this.layout,-2,null,true);
			}
			return this.layout;	
		}
		catch(Exception e) { ExceptionMonitor.add(e); throw e; }
	}
	
	
	@Override
	protected void work(Ensemble ens)throws Exception 
	{
		try
		{
			ensemble = ens;
	
			// degrees to radians
			double azimuth=Math.PI*parameters.double_get(AzimuthFilterWorker.strings[3], 0)/180;			
			double azimuthInc=Math.PI*parameters.double_get(AzimuthFilterWorker.strings[4], 45)/180;
			azimuthLimits.setLimits(azimuth, azimuthInc, true);
			
			ensemble.filterAzimuth(azimuthLimits);
		} 
		catch(Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }	
	}
	
	
	//--generic outputs API---------------------------------------------------
	//for getting the outputs from the item
	
	@Override public int outputCount() {return 1;}
	@Override
	public boolean outputValid(int i) throws Exception {
		try	{
			switch(i) {
				case 0:	return ensemble!=null;
				default:return false;
			}	
		}
		catch(Exception e) { throw e; }
	}
		
	@Override
	public String outputName(int i) throws Exception
	{
		try
		{
			switch(i)
			{
				case 0: 	return AzimuthFilterWorker.strings[8];
				default:	return AzimuthFilterWorker.strings[5];
			}	
		}
		catch(Exception e) { throw e; }
	}
	
	@Override
	public Ensemble output(int i) throws Exception {
		try {
			switch(i) {
				case 0:		return this.ensemble;
				default:	return null;
			}	
		}
		catch(Exception e) { throw e; }
	}
	
				
	
	@Override	public void reloadEditorWidgetFromParams() {}
}
