package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FrequencySpikeFilter
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener
{
	protected Ensemble ensemble;
	protected float [] buffer;
	protected FFT_1D_Wrapper fft;

	protected LinearLayoutWidget editorLayout;

	protected JTextField valueField;

	public FrequencySpikeFilter()
	{
		ensemble = null;
		buffer = null;
		fft = new FFT_1D_Wrapper(32);

		editorLayout = null;
		valueField = null;

		try
		{
			shortName		= strings[5];
			fullName		= strings[9];
			description	= strings[4];

			ready			= true;	
		}
		catch	(Exception ex) { ExceptionMonitor.add(ex); }	
	}

	public String uniqueID()
	{
		return strings[2];
	}

	// begin IParameterWidgetListener

	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			updateParameter(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void actionPerformed(ActionEvent evt)
	{
		try
		{
			updateParameter(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected void updateParameter(boolean broadcast)
	{
		try
		{
			if	(editorLayout == null)
				return;

			double randomizeValue = Tools_Widget.extractDouble(valueField, 20.0, 10.0, 200.0);

			parameters.double_put(strings[8], (float) randomizeValue);
			if (broadcast)
				broadcast(this, strings[3]);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	// end IParameterWidgetListener

	// begin EnsembleWorker_Base

	public void getParametersFromWidget()
	{
		try
		{
			if (editorLayout == null)
				return;

			updateParameter(false);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public boolean hasEditorWidget()
	{
		return true;
	}

	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				float val = (float) parameters.double_get(strings[8], 20.0);

				valueField = new JTextField(Float.toString(val));
				valueField.addActionListener(this);

				editorLayout.addComponent(new JLabel(strings[7]), 0);
				editorLayout.addComponent(valueField, 0);
				editorLayout.addStretch(10);
			}

			return editorLayout;
		}
		catch (Exception ex)
		{	
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void work(Ensemble dataEnsemble) throws Exception
	{
		boolean halted = FilterState.isHalted();
		try
		{
			ensemble = dataEnsemble;
			float spikeLevel = (float) parameters.double_get(strings[1], 20.0);
			for	(int i_ensembleTrace = 0; i_ensembleTrace < dataEnsemble.traceCount(); ++i_ensembleTrace)
			{
				EnsembleTrace trace = dataEnsemble.trace(i_ensembleTrace);

				if	(halted)
					return;

				if	(trace.hasData())
				{
					FloatArrayWrapper waveletArray = trace.data();

					if	(buffer == null)
						buffer = new float [waveletArray.length()];

					if	(buffer.length != waveletArray.length())
						buffer = new float [waveletArray.length()];

					waveletArray.copyToArray(buffer);

					fft.removeFrequencySpikes(buffer, spikeLevel);

					waveletArray.insertArray(buffer, buffer.length);
				}

				if	(halted)
				{
					RefractionContext.setFlag(!RefractionContext.isFlagSet());
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			succeeded = false;
			errorMessage = ex.getMessage();
		}
	}

	public int outputCount()
	{ 
		return 1;
	}

	public boolean outputValid(int outputIndex) throws Exception
	{
		try
		{
			if	(outputIndex != 0)
				return false;
		}
		catch (Exception ex) { throw passThrough(ex); }

		try
		{
			return ensemble != null;
		}
		catch (Exception ex) { throw passThrough(ex); }
	}

	public String outputName(int outputIndex) throws Exception
	{
		try
		{
			if	(outputIndex == 0)
				return strings[6];
		}
		catch (Exception ex) { throw passThrough(ex); }

		return strings[0];
	}

	public Ensemble output(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0)
				return ensemble;
			else
				return null;
		}
		catch (Exception ex) { throw passThrough(ex); }
	}

	// end EnsembleWorker_Base

	private static Exception passThrough(Exception ex)
	{
		return ex;
	}

	// begin Rich Strings
	// <editor-fold defaultstate="collapsed">
	private static final String[] strings;
	static
	{
		// decodes the packed string table: each part is preceded by its length
		String[] table = new String[10];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char partLength = '\u0005';
		int offset = -1;
		int xorBase = 87;
		boolean secondBlock = false;

		while (true)
		{
			offset++;
			String part = packed.substring(offset, offset + partLength);
			char[] chars = part.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 7)
				{
					case 0:
						key = 12;
						break;
					case 1:
						key = 58;
						break;
					case 2:
						key = 124;
						break;
					case 3:
						key = 21;
						break;
					case 4:
						key = 103;
						break;
					case 5:
						key = 55;
						break;
					default:
						key = 63;
						break;
				}
				chars[i] = (char) (chars[i] ^ (xorBase ^ key));
			}
			table[count++] = new String(chars).intern();

			if ((offset += partLength) < packedLength)
			{
				partLength = packed.charAt(offset);
				continue;
			}
			if (secondBlock)
				break;

			packed = "";
			packedLength = ""
					.length();
			partLength = '\t';
			offset = -1;
			xorBase = 80;
			secondBlock = true;
		}
		strings = table;
	}
	// </editor-fold>
	// end Rich Strings

}
