/*
 * Hands each ensemble to the shared refraction trend manager and passes it on as the worker's
 * single output. A moveout-trend-modified message from the messenger is turned into a broadcast
 * notice, and a trend check box can save its state into the parameters. The editor built here
 * holds only a stretch, so the check box and slider fields are not created by this code.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker extends
		EnsembleWorker_Base implements
		IParameterWidgetListener, Messenger.Listener,
		ActionListener
{

	/**
	 * Decoded once at class load with the same chunked XOR scheme as the linear moveout worker,
	 * but with its own start lengths, keys and masks; members read it by index.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used by this worker.
	static
	{
		String[] table = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = '\u0013';
		int position = -1;
		int key = 91;
		boolean secondPart = false;

		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 106;
						break;
					case 2:
						mask = 63;
						break;
					case 3:
						mask = 27;
						break;
					case 4:
						mask = 3;
						break;
					case 5:
						mask = 51;
						break;
					default:
						mask = 73;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart)
			{
				break;
			}

			// Continue with the second encoded block
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0020';
			position = -1;
			key = 29;
			secondPart = true;
		}
		STRINGS = table;
	}

	public MoveoutTrendWorker()
	{
		try
		{
			name = STRINGS[3];
			group = STRINGS[0];
			description = STRINGS[5];
			enabled = true;
			// Unlike the linear moveout worker, this one also sets listening.
			listening = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected Ensemble ensemble = null;
	protected float [] samples = null;
	protected LinearLayoutWidget layout;
	protected JCheckBox trendCheck;
	protected SliderWidget slider;

	// Methods
	@Override
	public String uniqueID()
	{
		return STRINGS[8];
	}

	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try
		{
			// Only the trend-modified message is acted on; every other message is ignored.
			if(message == Messenger.Message.MoveoutTrendModified)
			{
				broadcast(this, STRINGS[1]);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{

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
			// A trend box toggle saves its state first, then broadcasts a notice.
			if(e.getSource() == trendCheck)
			{
				getParametersFromWidget();
				broadcast(this, STRINGS[4]);

			}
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
			// Returns until a layout exists; the second check also covers a layout without the
			// trend box, such as the one editorWidget builds.
			if (layout == null) return;
			if (trendCheck != null) parameters.bool_put(STRINGS[9], trendCheck.isSelected());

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
			// Built once and cached, so later calls return the same empty layout.
			if(layout == null)
			{
				//Create and populate layout, cache in layout object.
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				layout.addStretch(10);
			}
			return layout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}


	protected void work(Ensemble e) throws Exception
	{
		try
		{
			// Stored before the update, so output 0 is valid even if the trend update throws.
			ensemble = e;

			parameters.bool_get(STRINGS[2], false);
			// Updates the shared trend manager from this ensemble, passing false as its second
			// argument.
			RefractionContext.getInstance().getTrendManager().update(ensemble, false);
		}
		catch (Exception ex)
		{
			// Failures are logged and reported through success and errorMessage instead of
			// propagating.
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
		}

	}

	public int outputCount()
	{
		return 1;
	}

	/**
	 * Only index 0 exists; it is valid once work has stored an ensemble.
	 */
	public boolean outputValid(int index) throws Exception
	{
		switch (index)
		{
			case 0:
				return ensemble != null;
		}
		return false;
	}

	public String outputName(int index) throws Exception
	{
		switch (index)
		{
			case 0:
				return STRINGS[7];
		}
		// Any other index gets a fallback name instead of an error.
		return STRINGS[6];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		switch (index)
		{
			case 0:
				return ensemble;
		}
		return null;
	}


	public void reloadEditorWidgetFromParams()
	{

	}
}
