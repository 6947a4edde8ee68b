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

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class AzimuthFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	static
	{
		// decode the string table: two encoded parts, each a sequence of length-prefixed chunks
		String[] table = new String[16];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u0007';
		int position = -1;
		int key = 9;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0: mask = 71; break;
					case 1: mask = 25; break;
					case 2: mask = 78; break;
					case 3: mask = 4; break;
					case 4: mask = 16; break;
					case 5: mask = 98; break;
					default: mask = 99; break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((position += chunkLength) < length)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) break;
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0017';
			position = -1;
			key = 70;
			secondPart = true;
		}
		keys = table;
	}

	static private final String keys[];

	protected Ensemble result = null;
	
	protected LinearLayoutWidget editorPanel;
	protected SliderWidget azimuthSlider;
	protected SliderWidget elevationSlider;
	protected JCheckBox enabledCheckBox;

	protected AzimuthSelector azimuthSelector = new AzimuthSelector();
	
	public AzimuthFilterWorker()
	{
		try
		{
			description_ = keys[ 15 ];
			uniqueName_ = keys[ 7 ];
			shortName_ = keys[ 8 ];
			preservesInput = true;
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return keys[ 9 ];
	}

	public void handleParameterWidgetChanged( Object PECOS_sender)
	{
		try
		{
			applySettings(true);
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
		}
	}
	
	protected void applySettings(boolean signal)
	{
		try
		{
			parameters.double_put(keys [ 2 ], azimuthSlider.getDoubleValue());
			parameters.double_put(keys [ 13 ], elevationSlider.getDoubleValue());
			parameters.bool_put(keys [ 3 ], enabledCheckBox.isSelected());
			if (signal) broadcast(this, keys [ 1 ] );
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleGenericObjectListener( Object PECOS_sender, Object PECOS_dispatcher)
	{
	}

	@Override
	public void itemStateChanged( ItemEvent arg0)
	{
		try
		{
			applySettings(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed( ActionEvent arg0)
	{
		try
		{
			applySettings(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/* Writes the current widget values into the parameter tree without broadcasting.
	   Does nothing while no editor widget has been created.
	*/
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if ( editorPanel == null ) return;
			applySettings(false);
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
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
			if ( editorPanel == null )
			{
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double vAz = parameters.double_get( keys[2], 0.0 );
				double vEl = parameters.double_get( keys[13], 45.0 );
				boolean vInvert = parameters.bool_get( keys[3], true );
	    		
	    		azimuthSlider = new SliderWidget(this, null, keys[14], 0, vAz, 0.0, 360.0);
	    		azimuthSlider.setRangeLocked(false);
	    		
	    		enabledCheckBox = new JCheckBox(keys[5]);
	    		enabledCheckBox.addActionListener(this);
	    		enabledCheckBox.setSelected(vInvert);
	    		
	    		elevationSlider = new SliderWidget(this, null, keys[4], 0, vEl, 0.0, 180.0);
	    		elevationSlider.setRangeLocked(true);
	    		
	    		editorPanel.addComponent(azimuthSlider,0);
	    		editorPanel.addComponent(enabledCheckBox,0);
	    		editorPanel.addComponent(elevationSlider,0);
	    		
	    		editorPanel.addStretch(10);
	    		
	    		Tools_FontChanger.changeSizeOfFont(editorPanel, -2,null,true);
			}
			return editorPanel;
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
			throw e_;
		}
	}

	protected void work(Ensemble input_ensemble) throws Exception
	{
		try
		{
			result = input_ensemble.clone();
			
			// get the parameters
			double az1 = (Math.PI * parameters.double_get(keys[11], 0.0) ) / 180.0;
			double az2 = (Math.PI * parameters.double_get(keys[12], 45.0) ) / 180.0;
			boolean rev = parameters.bool_get(keys[10], true);
			
			azimuthSelector.setLimits(az1, az2, rev);
			
			// apply the azimuth filter to the copy
			result.filterAzimuth(azimuthSelector);
			
		}
		catch (Exception e_)
		{
			ExceptionMonitor.add(e_);
			success = false;
			errorMessage = e_.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int index_f)  throws Exception
	{
		try
		{
			if(index_f != 0) return false;
			return result != null;
		}
		catch (Exception e_)
		{
			throw passThrough(e_);
		}
	}

	public String outputName(int index_f) throws Exception
	{
		try
		{

			if (index_f == 0) return keys[0];
		}
		catch (Exception e_)
		{
			throw passThrough(e_);
		}
		return keys[6];
	}

	@Override
	public Ensemble output(int index_f) throws Exception
	{
		try
		{
			if(index_f == 0) return result;
			return null;
		}
		catch (Exception e_)
		{
			throw passThrough(e_);
		}
	}
	
	public void reloadEditorWidgetFromParams()
	{
	}

	private static Exception passThrough(Exception e_)
	{
		return e_;
	}
}
