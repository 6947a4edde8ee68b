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

/**
 * Use an {@link com.SoldeBex.Math.AzimuthSelector azimuth selector} to remove traces whose azimuths are outside the selection limits.
 */
public class AzimuthRangeFilter extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	//-------------------------------------------------------------------------------------------------------
	protected Ensemble ensemble = null;
	
	
	//-------------------------------------------------------------------------------------------------------
	/// The main editor layout widget.
	protected LinearLayoutWidget editorLayout;
	/// The azimuth slider.
	protected SliderWidget azimuthSlider;
	/// The elevation slider.
	protected SliderWidget elevationSlider;
	
	
	
	//-------------------------------------------------------------------------------------------------------
	/// The current selector.
	protected AzimuthSelector selector = new AzimuthSelector();
	
	/// Decoded string table.
	private static final String[] STRINGS;

	static
	{
		String[] table = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u000f';
		int offset = -1;
		outer: while (true)
		{
			int key = 24;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int pos = 0;
				while (true)
				{
					if (charCount <= pos)
					{
						String decoded = new String(chars).intern();
						switch (stage)
						{
							case 0:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(offset);
									break;
								}
								STRINGS = table;
								break outer;
							default:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(offset);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\u000e';
								offset = -1;
								break;
						}
						key = 117;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (pos % 7)
					{
						case 0:
							mask = 53;
							break;
						case 1:
							mask = 49;
							break;
						case 2:
							mask = 58;
							break;
						case 3:
							mask = 58;
							break;
						case 4:
							mask = 54;
							break;
						case 5:
							mask = 5;
							break;
						default:
							mask = 74;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
					pos++;
				}
			}
		}
	}
	
	
	
	//-------------------------------------------------------------------------------------------------------
    public AzimuthRangeFilter ()
    {
		try
		{
			displayName = STRINGS[8];
			caption = STRINGS[11];
			description = STRINGS[0];
			ready = true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
    }
	
	/// Get the "unique id" string of the worker.
	@Override public String uniqueID () { return(STRINGS[12]); }
	
	/// Generic interface for widget changed.
	public void handleParameterWidgetChanged (Object src)
	{
		try
		{
			applyParameters(true);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	/// Iterate over GUI components to pack parameters back into storage.
	protected void applyParameters (boolean broadcast)
	{
		try
		{
			params.double_put(STRINGS[7], azimuthSlider.getDoubleValue());
			params.double_put(STRINGS[3], elevationSlider.getDoubleValue());
			if (broadcast)
				broadcast(this, STRINGS[6]);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	/// Generic interface for generic listeners.
	public void handleGenericObjectListener (Object src, Object data)
	{
	}

	/// Item state changed listener interface.
	@Override public void itemStateChanged(ItemEvent e)
	{
		try
		{
			applyParameters(true);
		}
		catch (Exception ee) { ExceptionMonitor.add(ee); }
	}
	/// Action listener interface.
	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			applyParameters(true);
		}
		catch (Exception ee) { ExceptionMonitor.add(ee); }
	}
	
	/// Pack the widget values into the parameters if the editor exists.
	@Override public void getParametersFromWidget ()
	{
		try
		{
			// It's ok if the editor is null, but don't update parameters.
			if ((editorLayout == null))
				return;
			
			applyParameters(false);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	/// Something has changed inside this worker that would change the params...refresh the GUI.
	public void reloadEditorWidgetFromParams ()
	{
	}

	/// This worker has an editor.
	@Override public boolean hasEditorWidget () { return(true); }
	/// Get a pointer to the editor component.
	@Override public JComponent editorWidget () throws Exception
	{
		try
		{
			if (editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				double az = params.double_get(STRINGS[10], 0.0);
				double el = params.double_get(STRINGS[4], 45.0);
				azimuthSlider = new SliderWidget(this, null, STRINGS[9], 0, az, 0.0, 360.0); azimuthSlider.setRangeLocked(false);
				elevationSlider = new SliderWidget(this, null, STRINGS[2], 0, el, 0.0, 180.0); elevationSlider.setRangeLocked(true);
				editorLayout.addComponent(azimuthSlider, 0);
				editorLayout.addComponent(elevationSlider, 0);
				editorLayout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
			}
			return(editorLayout);
		}
		catch (Exception e) { ExceptionMonitor.add(e); throw(e); }
	}
	
	
	
	//-------------------------------------------------------------------------------------------------------
	/// Do the regular processing on the input ensemble.
	protected void work (Ensemble ensem) throws Exception
	{
		try
		{
			ensemble = ensem;
			double aMin = Math.PI * (params.double_get(STRINGS[10], 0.0)) / 180.0;
			double eAmp = Math.PI * (params.double_get(STRINGS[4], 45.0)) / 180.0;
			selector.setLimits(aMin, eAmp, true);
			ensemble.filterAzimuth(selector);
		}
		catch (Exception e) { ExceptionMonitor.add(e); workSucceeded = false; errorMessage = e.getMessage(); }
	}

	/// How many output ensembles are there?
	public int outputCount() { return(1); }
	/// Is the output ensemble at a given index valid?
	public boolean outputValid(int which) throws Exception
	{
		try
		{
			switch (which)
			{
			case 0: return((ensemble != null));
			}
		}
		catch (Exception e) { throw(e); }
		return(false);
	}
	/// What is the name of the output ensemble at a given index?
	public String outputName(int which) throws Exception
	{
		try
		{
			switch (which)
			{
			case 0: return(STRINGS[5]);
			}
		}
		catch (Exception e) { throw(e); }
		return(STRINGS[1]);
	}
	/// Get a pointer to an output ensemble at a given index.
	@Override public Ensemble output (int which) throws Exception
	{
		try
		{
			switch (which)
			{
			case 0: return(ensemble);
			}
		}
		catch (Exception e) { throw(e); }
		return(null);
	}
	
}
