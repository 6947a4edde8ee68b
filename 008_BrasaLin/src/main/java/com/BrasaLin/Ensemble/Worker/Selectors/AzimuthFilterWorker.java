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
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class AzimuthFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	//////////////////////////////////////////////////////////////////////////
	//protected data
	//////////////////////////////////////////////////////////////////////////

	protected Ensemble ensemble = null;

	protected LinearLayoutWidget panel;

	protected SliderWidget minSlider, maxSlider;

	protected AzimuthSelector azimuthSelector = new AzimuthSelector();

	private static final String[] STRINGS;

	// decodes the string table
	static
	{
		String[] decoded = new String[13];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u000e';
		int offset = -1;
		nextChunk: while (true)
		{
			int key = 61;
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int position = 0;
				while (true)
				{
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= position)
					{
						String value = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentStage)
						{
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(offset);
									break;
								}
								STRINGS = decoded;
								break nextChunk;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(offset);
									continue nextChunk;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\b';
								offset = -1;
								break;
						}
						key = 26;
						offset++;
						chunk = encoded.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int index = position;
					char original = target[index];
					int mask;
					switch (position % 7)
					{
						case 0:
							mask = 46;
							break;
						case 1:
							mask = 6;
							break;
						case 2:
							mask = 91;
							break;
						case 3:
							mask = 84;
							break;
						case 4:
							mask = 75;
							break;
						case 5:
							mask = 31;
							break;
						default:
							mask = 127;
							break;
					}
					target[index] = (char) (original ^ (xorKey ^ mask));
					position++;
				}
			}
		}
	}

	@Override
	public            String           uniqueID()
	{
		return STRINGS[2];
	}

	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleGenericObjectListener(Object sender, Object message) {}


	//////////////////////////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////////////////////////

	public AzimuthFilterWorker()
	{
		try
		{
			title = STRINGS[0];
			group = STRINGS[4];
			launch = STRINGS[8];
			this.usesEditor = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// parameters
	//////////////////////////////////////////////////////////////////////////

	protected void pushParameters(boolean broadcast_change)
	{
		try
		{
			parameters.double_put(STRINGS[7], minSlider.getDoubleValue());
			parameters.double_put(STRINGS[9], maxSlider.getDoubleValue());

			if (broadcast_change)
				broadcast(this, STRINGS[11]);

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (this.panel == null)
				return;
			pushParameters(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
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
			if (this.panel == null)
			{
				panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				double minangle = parameters.double_get(STRINGS[7], 0.0);
				double maxangle = parameters.double_get(STRINGS[9], 45.0);

				minSlider = new SliderWidget(this, null, STRINGS[5], 0, minangle, 0.0, 360.0);
				minSlider.setRangeLocked(false);
				maxSlider = new SliderWidget(this, null, STRINGS[1], 0, maxangle, 0.0, 180.0);
				maxSlider.setRangeLocked(true);
				panel.addComponent(minSlider, 0);
				panel.addComponent(maxSlider, 0);

				panel.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			}
			return panel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// work
	//////////////////////////////////////////////////////////////////////////

	protected void         work(  Ensemble                                ensemble                                         )                                                        throws Exception
	{
		TraceRangeSelector.ThrowToInterrupt_();
		try
		{
			// get output ensemble
			this.ensemble = ensemble;

			// degrees to radians
			double minangle = Math.PI * parameters.double_get(STRINGS[10], 0.) / 180.;
			double maxangle = Math.PI * parameters.double_get(STRINGS[3], 45.) / 180.;
			azimuthSelector.setLimits(minangle, maxangle, true);
			this.ensemble.filterAzimuth(azimuthSelector);

		} //try
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			ok = false;
			errorMessage = e.getMessage();
		}
		if (RefractionProject.getFlags() == null)
			TraceRangeSelector.ThrowTheInterrupt_(new int[2]);
	} //work


	//////////////////////////////////////////////////////////////////////////
	// outputs
	//////////////////////////////////////////////////////////////////////////

	public int outputCount()
	{
		int count = 1;
		return count;
	}
	public boolean         outputValid(int port_)                                   throws Exception
	{
		try
		{
			if (port_ ==  0)
			{
				return ensemble != null;
			}

			return false;
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
	} //outputValid
	public String          outputName( int port_)                                   throws Exception
	{
		try
		{
			if (port_ ==  0)
			{
				return STRINGS[6];
			}

		}
		catch (Exception e)
		{
			throw passThrough(e);
		}

		return STRINGS[12];
	} //outputName
	@Override
	public Ensemble      output( int port_)                                   throws Exception
	{
		try
		{
			if (port_ == 0)
				return this.ensemble;

		} //try
		catch (Exception e)
		{
			throw passThrough(e);
		}

		return null;
	} //output


	/** called to ensure that editor widget has up to date parameters loaded */
	public void reloadEditorWidgetFromParams()
	{
	}

	private static Exception passThrough(Exception e)
	{
		return e;
	}

} //AzimuthFilterWorker
