package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class EnvelopeFilter
extends EnsembleWorker_Base
implements IParameterWidgetListener
{
	protected Ensemble ensemble;
	protected FFT_1D_Wrapper fft;
	protected float [] envelopeBuffer;

	protected LinearLayoutWidget editorLayout;

	public EnvelopeFilter()
	{
		ensemble = null;
		fft = new FFT_1D_Wrapper(512);
		envelopeBuffer = null;

		editorLayout = null;

		try
		{
			shortName		= strings[2];
			fullName		= strings[1];
			description	= strings[0];

			ready			= true;	
		}
		catch	(Exception ex) { ExceptionMonitor.add(ex); }	
	}

	public String uniqueID()
	{
		return strings[3];
	}

	// begin IParameterWidgetListener

	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{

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
			{
				// there is nothing to do.  Do not assume that an update should happen if the editor was not available
				return;
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public boolean hasEditorWidget()
	{
		// no parameters so no gui
		return false;
	}

	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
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
		boolean active = FilterState.isActive();
		try
		{
			ensemble = dataEnsemble;
			for	(int i_ensembleTrace = 0; i_ensembleTrace < dataEnsemble.traceCount(); ++i_ensembleTrace)
			{
				EnsembleTrace trace = dataEnsemble.trace(i_ensembleTrace);

				if	(!active)
					return;

				if	(trace.hasData())
				{
					FloatArrayWrapper waveletArray = trace.data();

					if	(envelopeBuffer == null)
						envelopeBuffer = new float [waveletArray.length()];

					if	(envelopeBuffer.length != waveletArray.length())
						envelopeBuffer = new float [waveletArray.length()];

					waveletArray.copyToArray(envelopeBuffer);

					fft.envelope(envelopeBuffer);

					waveletArray.insertArray(envelopeBuffer, envelopeBuffer.length);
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
				return strings[5];
		}
		catch (Exception ex) { throw passThrough(ex); }

		return strings[4];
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
		String[] table = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char partLength = '\u0006';
		int offset = -1;
		int xorBase = 57;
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
						key = 42;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 2;
						break;
					case 3:
						key = 31;
						break;
					case 4:
						key = 65;
						break;
					case 5:
						key = 77;
						break;
					default:
						key = 74;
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
			packedLength = "".length();
			partLength = '\u0005';
			offset = -1;
			xorBase = 81;
			secondBlock = true;
		}
		strings = table;
	}
	// </editor-fold>
	// end Rich Strings

}
