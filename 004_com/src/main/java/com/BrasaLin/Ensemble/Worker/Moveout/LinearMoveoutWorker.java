/*
 * Applies a linear moveout to each ensemble passed through the processing chain, using a velocity
 * and flags read from a shared parameter store. A static table of strings supplies the worker's
 * name, parameter keys, labels and messages by index. Two builders can make the cached layout of a
 * velocity slider and check boxes; whichever runs first creates it and later calls return it.
 * Widget edits copy values into the parameters and broadcast a notice, and work later reads those
 * parameters, runs the moveout tool and keeps the ensemble as its single output.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveoutWorker extends
		EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener
{

	/**
	 * Filled once at class load; every label, parameter key and message below is looked up here by
	 * index, so indices must match the decoding order.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used by this worker.
	static
	{
		String[] table = new String[25];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// Length of the first chunk; each later chunk length is read from the char that follows
		// the previous chunk.
		int chunkLength = '\u001c';
		int position = -1;
		int key = 103;
		boolean secondPart = false;

		while (true)
		{
			// Steps past the length char, or from -1 to 0 on the first pass, so the chunk starts
			// right after it.
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				// Each char is XORed with the key combined with one of seven masks picked by its
				// index in the chunk, so the masks repeat every seven chars.
				switch (k % 7)
				{
					case 0:
						mask = 93;
						break;
					case 1:
						mask = 37;
						break;
					case 2:
						mask = 96;
						break;
					case 3:
						mask = 26;
						break;
					case 4:
						mask = 46;
						break;
					case 5:
						mask = 50;
						break;
					default:
						mask = 66;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();

			position += chunkLength;
			// Input remains, so the char at this position gives the next chunk's length.
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			// The first block running out switches to a second block with its own start length and
			// key; the second running out ends decoding.
			if (secondPart)
			{
				break;
			}

			// Continue with the second encoded block
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0014';
			position = -1;
			key = 27;
			secondPart = true;
		}
		STRINGS = table;
	}

	/**
	 * Lookup failures are logged, not rethrown, so the worker can be built with name, group or
	 * description unset.
	 */
	public LinearMoveoutWorker()
	{
		try
		{
			name = STRINGS[16];
			group = STRINGS[23];
			description = STRINGS[14];
			enabled = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected Ensemble ensemble = null;
	protected float [] samples = null;

	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JCheckBox zeroMeanCheck;
	protected JCheckBox linearCheck;
	protected JCheckBox extraCheck;

	@Override
	public String uniqueID()
	{
		return STRINGS[15];
	}

	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			// A slider move is saved to the parameters before the notice goes out, so listeners
			// read the new value.
			getParametersFromWidget();
			broadcast(this, STRINGS[21]);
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
			// The linear box and the extra box send different notices; the extra box sends the
			// same one as a slider change.
			if(e.getSource() == linearCheck)
			{
				getParametersFromWidget();
				broadcast(this, STRINGS[17]);
			}
			if(e.getSource() == extraCheck)
			{
				getParametersFromWidget();
				broadcast(this, STRINGS[21]);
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
			// Returns until a builder has run, since the check boxes are created together with the
			// slider and are read below.
			if (layout == null) return;
			if (slider == null) return;

			parameters.double_put(STRINGS[12], slider.getDoubleValue());
			parameters.bool_put(STRINGS[22], extraCheck.isSelected());
			parameters.bool_put(STRINGS[13], linearCheck.isSelected());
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
			if(layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// Defaults apply when keys are missing: 2000 for the velocity and false for both
				// flags.
				double velocity = parameters.double_get(STRINGS[12], 2000.0);
				boolean extra = parameters.bool_get(STRINGS[22], false);
				boolean linear = parameters.bool_get(STRINGS[13], false);

				// Starts at the stored velocity within a 100 to 30000 range.
				slider = new SliderWidget(this, null, STRINGS[20], 0, velocity, 100.0, 30000.0);
				slider.setRangeLocked(false);


				linearCheck = new JCheckBox(STRINGS[4]);
				linearCheck.setSelected(linear);
				linearCheck.addActionListener(this);
				
				layout.addComponent(linearCheck, 0);

				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
				layout.addComponent(slider, 0);

				layout.createGapLabel(20);
				layout.addComponent(new JLabel(STRINGS[11]), 0);

				extraCheck = new JCheckBox(STRINGS[0]);
				extraCheck.setSelected(extra);
				extraCheck.addActionListener(this);

				layout.addComponent(extraCheck, 0);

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

	/**
	 * Alternative builder with a zero-mean box that always starts unchecked and different labels;
	 * it shares the layout cache with editorWidget, so only the first one called builds.
	 */
	public JComponent buildWidget(boolean full) throws Exception
	{
		try
		{
			if(layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				double velocity = parameters.double_get(STRINGS[12], 2000.0);
				boolean extra = parameters.bool_get(STRINGS[22], false);
				boolean linear = parameters.bool_get(STRINGS[13], false);

				slider = new SliderWidget(this, null, STRINGS[2], 0, velocity, 100.0, 30000.0);
				slider.setRangeLocked(false);

				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);

				zeroMeanCheck = new JCheckBox(STRINGS[9]);
				zeroMeanCheck.setSelected(false);
				zeroMeanCheck.addActionListener(this);
				
				linearCheck = new JCheckBox(STRINGS[24]);
				linearCheck.setSelected(linear);
				linearCheck.addActionListener(this);

				layout.addComponent(zeroMeanCheck, 0);
				layout.addComponent(linearCheck, 0);

				layout.addComponent(slider, 0);
				layout.addComponent(new JLabel(STRINGS[7]), 0);

				extraCheck = new JCheckBox(STRINGS[8]);
				extraCheck.setSelected(extra);
				extraCheck.addActionListener(this);

				layout.addComponent(extraCheck, 0);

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

	public void reloadEditorWidgetFromParams()
	{

	}

	protected void work(Ensemble e) throws Exception
	{
		String [] previous = MuteWorker.getStringTable();

		try
		{

			// Stored before any check, so output 0 reports valid even when the run is skipped or
			// fails.
			ensemble = e;

			boolean reverse = parameters.bool_get(STRINGS[1], false);
			boolean apply = parameters.bool_get(STRINGS[5], true);

			// With the apply flag off the ensemble passes through unchanged.
			if(!apply)
			{
				return;
			}

			double velocity = parameters.double_get(STRINGS[12], 0.0);
			boolean zeroMean = parameters.bool_get(STRINGS[18], false);

			// Velocities within 0.001 of zero, such as 0.0005 or the 0.0 default when the key is
			// missing, fail the run before any tool call.
			if (Math.abs(velocity) < 0.001)
			{
				success = false;
				errorMessage = STRINGS[10];
				return;
			}

			boolean b = false;

			if(zeroMean)
			{
				b = Tools_Ensemble.applyLinearMoveout_ZeroMean(e, velocity, reverse);
				if(previous != null)
				{
					b = Tools_Ensemble.applyLinearMoveout(e, velocity, reverse);
				}
			}
			else
			{
				b = Tools_Ensemble.applyLinearMoveout(e, velocity, reverse);
			}

			// A false result from the tool marks the run failed with a stored message, while the
			// ensemble is still kept as output.
			if (!b)
			{
				success = false;
				errorMessage = STRINGS[19];
			}
		}
		catch (Exception ex)
		{
			// Exceptions become a failed run carrying the exception's message instead of
			// propagating.
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();			
		}


	if(RefractionContext.isActive())
	{
		MuteWorker.setStringTable(new String[4]);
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
				return STRINGS[3];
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
	
	
}
