package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.FilterDesigner;
import com.BrasaLin.Math.Filter.SignalFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
* Filters seismic trace data.
*
*/

public class BandpassFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/** Filter. */
	protected SignalFilter filter = new SignalFilter();
	protected FilterDesigner bandpassDesigner = new FilterDesigner();

	/** Most recent ensemble. */
	protected Ensemble outputEnsemble = null;
	protected float[] sampleBuffer = null;

	/** Window. */
	protected LinearLayoutWidget editorPanel;
	protected JTextField lowStopField;
	protected JTextField lowPassField;
	protected JTextField highPassField;
	protected JTextField highStopField;
	protected JTextField filterLengthField;

	/** Decoded string table. */
	private static final String[] STRINGS;

	static
	{
		String[] table = new String[22];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0007';
		int position = -1;
		outer: while (true)
		{
			int key = 6;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				int currentMode = mode;
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int index = 0;
				while (true)
				{
					int limit = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = limit;
					if (limit <= index)
					{
						String decoded = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentMode)
						{
							case 0:
								table[count++] = decoded;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = table;
								break outer;
							default:
								table[count++] = decoded;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0007';
								position = -1;
								break;
						}
						key = 74;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int at = index;
					char original = target[at];
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 37;
							break;
						case 1:
							mask = 22;
							break;
						case 2:
							mask = 117;
							break;
						case 3:
							mask = 76;
							break;
						case 4:
							mask = 95;
							break;
						case 5:
							mask = 75;
							break;
						default:
							mask = 75;
							break;
					}
					target[at] = (char) (original ^ (xorKey ^ mask));
					index++;
				}
			}
		}
	}

	/** Constructor. */
	public BandpassFilterWorker()
	{
		try
		{
			/* Set parameters */
			typeName = STRINGS[6];
			preferenceKey = STRINGS[4];
			displayName = STRINGS[5];

			/* Settings */
			filter.setDesigner(bandpassDesigner);
			modifiesInput = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	* Return the unique identifier for this worker used to reference it in
	* preferences.
	*
	* @return The unique identification string.
	*/
	@Override public String uniqueID()
	{
		return STRINGS[16];
	}

	/**
	* Parameter changed.
	*
	* @param source The source.
	*/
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

	/**
	* Notifications from the worker's editor widget.
	*
	* @param e Event.
	*/
	@Override public void actionPerformed(ActionEvent e)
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

	/**
	* Pushes information from the editor widget to the preference variables.
	*
	* @param notify Set to true to broadcast a notification to any listeners.
	*/
	protected void pushParameters(boolean notify)
	{
		try
		{
			/* Check */
			if (editorPanel == null) return;

			/* Extract */
			float p_freq_low_stop_hzLocal = (float)Tools_Widget.extractDouble(lowStopField,5.0,0.0,100.0);
			float p_freq_low_pass_hzLocal = (float)Tools_Widget.extractDouble(lowPassField,10.0,p_freq_low_stop_hzLocal,120.0);
			float p_freq_high_pass_hzLocal = (float)Tools_Widget.extractDouble(highPassField,35.0,p_freq_low_pass_hzLocal,140.0);
			float p_freq_high_stop_hzLocal = (float)Tools_Widget.extractDouble(highStopField,45.0,p_freq_high_pass_hzLocal,200.0);

			/* Update */
			parameters.double_put(STRINGS[1],p_freq_low_stop_hzLocal);
			parameters.double_put(STRINGS[11],p_freq_low_pass_hzLocal);
			parameters.double_put(STRINGS[0],p_freq_high_pass_hzLocal);
			parameters.double_put(STRINGS[3],p_freq_high_stop_hzLocal);
			try
			{
				int p_filterLengthLocal = Tools_Widget.extractInteger(filterLengthField,21,11,121);
				parameters.int_put(STRINGS[19],p_filterLengthLocal);

				/* Broadcast */
				if (notify) broadcast(this,STRINGS[12]);
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	* Get the parameters that were set (changed) in the preference editor
	* widget.
	*/
	@Override public void getParametersFromWidget()
	{
		try
		{
			/* Check */
			if (editorPanel == null) return;

			/* Push to the preferences */
			pushParameters(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	* @return True because there is a preference editor widget available for
	* this worker.
	*/
	@Override public boolean hasEditorWidget()
	{
		return true;
	}

	/**
	* Retrieves a window for editing the workers preferences.
	*
	* @return A reference to a window object.
	*/
	@Override public JComponent editorWidget() throws Exception
	{
		try
		{
			/* Create */
			if (editorPanel == null)
			{
				editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
				GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3,0);
				{
					/* Update */
					int p_filterLengthLocal = parameters.int_get(STRINGS[8],21);
					float p_freq_low_stop_hzLocal = (float)parameters.double_get(STRINGS[15],5.0);
					float p_freq_low_pass_hzLocal = (float)parameters.double_get(STRINGS[20],10.0);
					float p_freq_high_pass_hzLocal = (float)parameters.double_get(STRINGS[7],35.0);
					float p_freq_high_stop_hzLocal = (float)parameters.double_get(STRINGS[21],45.0);

					/* Create */
					filterLengthField = new JTextField(Integer.toString(p_filterLengthLocal));
					lowStopField = new JTextField(Float.toString(p_freq_low_stop_hzLocal));
					lowPassField = new JTextField(Float.toString(p_freq_low_pass_hzLocal));
					highPassField = new JTextField(Float.toString(p_freq_high_pass_hzLocal));
					highStopField = new JTextField(Float.toString(p_freq_high_stop_hzLocal));

					filterLengthField.addActionListener(this);
					lowStopField.addActionListener(this);
					lowPassField.addActionListener(this);
					highPassField.addActionListener(this);
					highStopField.addActionListener(this);

					int n = 0;
					grid.addSimple(n++,new JLabel(STRINGS[2]),filterLengthField);
					grid.addSimple(n++,new JLabel(STRINGS[13]),lowStopField);
					grid.addSimple(n++,new JLabel(STRINGS[10]),lowPassField);
					grid.addSimple(n++,new JLabel(STRINGS[14]),highPassField);
					grid.addSimple(n++,new JLabel(STRINGS[18]),highStopField);

					editorPanel.addStretch(10);
				}
			}

			/* Return */
			return editorPanel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/**
	* Process the input ensemble.
	*
	* @param ens Input ensemble.
	*/
	protected void work(Ensemble ens) throws Exception
	{
		boolean iAmAlive = AbortState.isAlive();
		try
		{
			/* Set */
			outputEnsemble = ens;

			/* Filter the input traces */
			{
				/* Set the filter */
				int p_filterLengthLocal = parameters.int_get(STRINGS[19],21);
				float p_freq_low_stop_hzLocal = (float)parameters.double_get(STRINGS[1],5.0);
				float p_freq_low_pass_hzLocal = (float)parameters.double_get(STRINGS[11],10.0);
				float p_freq_high_pass_hzLocal = (float)parameters.double_get(STRINGS[0],35.0);
				float p_freq_high_stop_hzLocal = (float) parameters.double_get(STRINGS[3],45.0);
				bandpassDesigner.setCorners(p_freq_low_stop_hzLocal,p_freq_low_pass_hzLocal,p_freq_high_pass_hzLocal,p_freq_high_stop_hzLocal);
				filter.setLength(p_filterLengthLocal);

				/* Loop on traces */
				for (int k = 0; iAmAlive && k < ens.traceCount(); k++)
				{
					/* Get the kth trace */
					EnsembleTrace x = ens.trace(k);

					/* Check */
					if (!x.hasData()) continue;

					/* Filter */
					{
						FloatArrayWrapper data = x.data();

						/* Swap in the array */
						if (sampleBuffer == null)
						{
							sampleBuffer = new float[data.length()];
						}
						if (sampleBuffer.length != data.length())
						{
							sampleBuffer = new float[data.length()];
						}

						/* Get real array */
						data.copyToArray(sampleBuffer);
						{
							/* Set filter sample interval */
							this.filter.setSampleInterval(data.getSampleInterval());

							/* Transform */
							this.filter.apply(sampleBuffer, sampleBuffer.length);

						}
						data.insertArray(sampleBuffer, sampleBuffer.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			statusOk = false;
			statusMessage = e.getMessage();
		}
	}

	/**
	* Return the number of outputs.
	*
	* @return The number of outputs.
	*/
	public int outputCount()
	{
		return 1;
	}

	/**
	* Return if an output is valid.
	*
	* @param outputIndex Output index.
	*
	* @return True if valid.
	*/
	public boolean outputValid(int outputIndex) throws Exception
	{
		try
		{
			/* Check */
			if (outputIndex != 0) return false;

			/* Return */
			return this.outputEnsemble != null;
		}
		catch (Exception e) { throw e; }
	}

	/**
	* Return the output name.
	*
	* @param outputIndex Output index.
	*
	* @return The name.
	*/
	public String outputName(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0) return STRINGS[17];
		}
		catch (Exception e) { throw e; }
		return STRINGS[9];
	}

	/**
	* Return an output.
	*
	* @param outputIndex Output index.
	*
	* @return The requested output.
	*/
	@Override public Ensemble output(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0) return this.outputEnsemble;
		}
		catch (Exception e) { throw e; }
		return null;
	}

	public void reloadEditorWidgetFromParams() {}
}
