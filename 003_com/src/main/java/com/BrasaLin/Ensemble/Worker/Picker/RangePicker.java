/*
 * Runs a configurable range pick on an ensemble and provides a Swing editor for its settings.
 * editorWidget builds the fields once, fills them from the stored parameters and registers this
 * object as their listener. Edits flow through updateParameters, which writes the two numbers and
 * the name back to the parameters and can broadcast a change. work reads those same values, checks
 * the name and passes the input ensemble to EnsemblePicker.pickRange. The input ensemble is then
 * exposed as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicker;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RangePicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	/**
	 * The ID comes from the static string table, so every instance reports the same one.
	 */
	@Override
	public String uniqueID()					{return strings[0];}
	
	/**
	 * Holds the last input given to work; output and outputValid read it, and null means work has
	 * not stored one yet.
	 */
	protected Ensemble ensemble = null;
	protected float sampleValues[] = null;

	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JTextField firstField;
	protected JTextField secondField;
	protected JTextField nameField;
	protected JButton button;
	protected String title;
	
	public void handleParameterWidgetChanged(Object source)
	{
		try {updateParameters(true);} catch (Exception errr) {ExceptionMonitor.add(errr);}
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// Before editorWidget has run there are no fields to read, so this does nothing;
			// afterwards it saves without broadcasting.
			if (layout == null) return;
			updateParameters(false);
		}
		catch (Exception errr)
		{
			ExceptionMonitor.add(errr);
		}
	}
	
	@Override
	public boolean hasEditorWidget() {return true;}
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Widgets are built only on the first call, and later calls return the same layout, so
			// fields and listeners are never duplicated.
			if (layout == null)
			{
				RefractionContext context = RefractionContext.instance();
				context.check();

				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				GridLayoutWidget gridLayoutWidget = layout.createGridLayoutWidget(3, 0);
				
				firstField = new JTextField("");
				secondField = new JTextField(strings[5]);
				nameField = new JTextField(strings[15]);
				
				int index = 0;
				gridLayoutWidget.addSimple(index++, new JLabel(strings[13]), firstField);
				gridLayoutWidget.addSimple(index++, new JLabel(strings[7]), secondField);
				gridLayoutWidget.addSimple(index++, new JLabel(strings[2]), nameField);
				
				firstField.setText(parameters.string_get(strings[9], ""));
				secondField.setText(parameters.string_get(strings[4], strings[3]));
				nameField.setText(parameters.string_get(strings[18], strings[11]));

				// Only the two numeric fields fire actions when Enter is pressed; the name field
				// is saved only when parameters are next read from the widget.
				firstField.addActionListener(this);
				secondField.addActionListener(this);

				layout.createGapLabel(20);
				button = layout.createButton(strings[12], this, 0);
				layout.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}

			return layout;
		}
		catch (Exception errr)
		{
			ExceptionMonitor.add(errr);
			throw errr;
		}
	}
	
	//--------------------------------------------------------------------------------
	
	protected void updateParameters(boolean notify)
	{
		try
		{
			// The fields stay null until editorWidget runs, so this guard keeps the reads below
			// from failing.
			if (layout == null) return;
			// Both numbers are read with a fallback of 0.0 and bounds of 0.0 and 5000.0.
			parameters.double_put(strings[20], Tools_Widget.extractDouble(firstField, 0.0, 0.0, 5000.0));
			parameters.double_put(strings[16], Tools_Widget.extractDouble(secondField, 0.0, 0.0, 5000.0));
			parameters.string_put(strings[18], nameField.getText());
			if (notify) broadcast(this, strings[17]);
		}
		catch (Exception errr)
		{
			ExceptionMonitor.add(errr);
		}
	}
		
	@Override
	public void itemStateChanged(ItemEvent e)				{try {updateParameters(true);} catch (Exception errr) {ExceptionMonitor.add(errr);}}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The button sends its own broadcast without saving the fields, while Enter in a field
			// saves them and broadcasts a change.
			if (button == e.getSource())
			{
				broadcast(this, strings[6]);
				return;
			}
			
			updateParameters(true);
		}
		catch (Exception errr)
		{
			ExceptionMonitor.add(errr);
		}
	}

	@Override
	public String getColumnName()
	{
		// If the lookup throws, the default name is used, so a column name is always returned.
		try {return parameters.string_get(strings[18], strings[11]);}
		catch (Exception e) {ExceptionMonitor.add(e);}
		return strings[11];
	}
	
	protected void work(Ensemble input) throws Exception
	{
		try
		{
			RefractionContext context = RefractionContext.instance();
			context.check();

			ensemble = input;
			
			// Missing values default to 0.0 and 50.0; both are narrowed to float for pickRange.
			double p0 = parameters.double_get(strings[20], 0.0);
			double p1 = parameters.double_get(strings[16], 50.0);
			
			String name = parameters.string_get(strings[18], strings[11]);
			// ensemble is already stored at this point, so output 0 still returns the input when a
			// name is rejected. A name of one character such as "A" fails here, before the
			// alphanumeric check.
			if (name.length() < 2) {success = false; errorMessage = strings[23]; return;}
			if (!Tools_Strings.isAlphaNumeric(name, true, false)) {success = false; errorMessage = strings[14]; return;}

			// The call's result is not kept; output(0) hands back the same input object.
			EnsemblePicker.pickRange(input, name, (float) p0, (float) p1);
		}
		catch (Exception e)
		{
			// Failures are recorded in success and errorMessage rather than rethrown, so the
			// caller reads the outcome from those fields.
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	}
	
	public int outputCount() {return 1;}
	
	/**
	 * Index 0 is the only output, and it is valid only after work has stored an ensemble.
	 */
	public boolean outputValid(int index) throws Exception {if (index != 0) return false; return ensemble != null;}
	public String outputName(int index) throws Exception {if (index == 0) return strings[19]; return strings[1];}
	@Override
	public Ensemble output(int index) throws Exception {if (index == 0) return ensemble; return null;}
	
	public void reloadEditorWidgetFromParams() {}

	public RangePicker()
	{
		title = strings[21];
		
		try
		{
			labelText = strings[8];
			groupText = strings[22];
			detailText = strings[10];
			enabled = true;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	private static final String[] strings;

	// Decodes the packed string table.
	static
	{
		// Holds 24 entries; count advances by one for each chunk read.
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 29;
		int position = -1;
		int salt = 113;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0: mask = 75; break;
					case 1: mask = 54; break;
					case 2: mask = 70; break;
					case 3: mask = 95; break;
					case 4: mask = 21; break;
					case 5: mask = 45; break;
					default: mask = 23; break;
				}
				// Each character is XORed with salt combined with a mask that repeats every seven
				// characters.
				chars[i] = (char) (chars[i] ^ (salt ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				// The character right after a chunk gives the next chunk's length, and the
				// increment at the top of the loop steps past it.
				chunkLength = packed.charAt(position);
				continue;
			}
			// Once the second part is used up the loop ends; otherwise it restarts with a new
			// chunk length and salt.
			if (secondPart) break;
			packed = "";
			packedLength = packed.length();
			chunkLength = 21;
			position = -1;
			salt = 7;
			secondPart = true;
		}
		strings = decoded;
	}

	private static Exception passException(Exception e) { return e; }
}
