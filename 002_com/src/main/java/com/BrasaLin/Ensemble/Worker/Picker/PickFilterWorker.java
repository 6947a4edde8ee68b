package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.AppContext;
import com.BrasaLin.Refraction.PickType;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.Picking.PickSelector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickFilterWorker
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{

public PickFilterWorker()
{
	try
	{
		visible = true;

		// Set the name and description.
		workerName = strings[27];
		workerDescription = strings[11];

		// Add a category.
		workerCategory = strings[10];

		active = true;
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}


@Override
public String uniqueID()
{
	return strings[33];
}


protected void work(Ensemble ensemble)
	throws Exception
{
	try
	{
		boolean filterOn = false;
		double filterLow = 0, filterHigh = 100000;

		// Apply the range filter when filtering is enabled.
		if (SettingsComponent.filterEnabled)
		{
			filterOn = params.bool_get(strings[26], false);
			filterLow = params.double_get(strings[5], 0);
			filterHigh = params.double_get(strings[31], 0);

			if (filterOn)
				ensemble.filter(strings[41], strings[20], filterLow, filterHigh);
		}

		RefractionSession rs = RefractionSession.getInstance();
		boolean designMode = rs.isDesignMode();

		outputEnsemble = ensemble;

		// Get parameters
		double offset = params.double_get(strings[14], 0.0);
		String newPickName = strings[6];
		params.bool_get(strings[8], false);
		boolean isChoicePick = params.bool_get(strings[23], false);
		int choiceCount = params.int_get(strings[36], 0);
		boolean pickEnabled = params.bool_get(strings[44], true);

		PickType selectedPickValueType = AppContext.getInstance().selectedPickType();

		// Add the new pick into the ensemble.
		EnsemblePicks.addPick(ensemble, newPickName, selectedPickValueType, (float) offset, isChoicePick, choiceCount, pickEnabled);

		boolean filterClipped = params.bool_get(strings[48], false);
		if (filterClipped)
		{
			double filterClippedRadius = params.double_get(strings[35], 100.0);
			EnsemblePicks.applyLimit(ensemble, newPickName, (float) offset, (float) filterClippedRadius);
		}

		try
		{
			ensemble.pickPlotData().addRequiredPick(newPickName);

			if (!designMode)
				ensemble.pickPlotData().add(newPickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
		}
		catch (Exception e)
		{
			throw e;
		}

		hasOutputLabel = true;
		outputLabel = newPickName;
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		workSucceeded = false;
		workError = e.getMessage();
	}
}


protected Ensemble outputEnsemble = null;

protected float[] floatBuffer = null;


// Widgets
protected LinearLayoutWidget layoutWidget;
protected JTextField offsetField;
protected JTextField pickNameField;
protected PickSelector pickWidget;
protected JCheckBox choiceCheck;
protected JComboBox<String> choiceCombo;
protected JCheckBox limitCheck;
protected JTextField limitField;
protected JButton actionButton;
protected JCheckBox enableCheck;
protected JCheckBox flagCheck;
protected JTextField labelField;
protected JTextField unitField;


@Override
public boolean hasEditorWidget() {
	return true;
}


protected String pickType = strings[45];


@Override
public JComponent editorWidget()
	throws Exception
{
	String editorKey = PickerWorker3.getEditorKey();

	try
	{
		// Cache the editor
		if (layoutWidget == null)
		{
			RefractionSession rs = RefractionSession.getInstance();
			boolean designMode = rs.isDesignMode();

			layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			JLabel label;
			label = new JLabel(strings[21]);
			label.setBorder(BorderFactory.createRaisedBevelBorder());

			double defaultOffset = params.double_get(strings[14], 0.0);

			pickNameField = new JTextField(strings[6]);
			pickNameField.addActionListener(this);
			pickNameField.setEnabled(false);

			offsetField = new JTextField(Double.toString(defaultOffset));
			offsetField.addActionListener(this);

			pickWidget = new PickSelector();
			pickWidget.changeListener().addListener(this);

			choiceCheck = new JCheckBox(strings[42]);
			choiceCheck.addActionListener(this);

			choiceCombo = new JComboBox<String>();
			choiceCombo.addItem(strings[17]);
			boolean comboComplete = true;
			for (int i = 1; i < 10; i++)
			{
				choiceCombo.addItem(String.format(strings[15], i));
				// With an editor key set, only the first entry is added and the selection is skipped.
				if (editorKey != null)
				{
					comboComplete = false;
					break;
				}
			}
			if (comboComplete)
			{
				int defaultChoiceCombo = params.int_get(strings[36], 0);
				defaultChoiceCombo = Math.max(defaultChoiceCombo, 0); // Range check, value might be corrupted.
				defaultChoiceCombo = Math.min(defaultChoiceCombo, choiceCombo.getItemCount() - 1);
				choiceCombo.setSelectedIndex(defaultChoiceCombo);
				choiceCombo.addItemListener(this);
			}
			boolean defaultChoiceCheck = params.bool_get(strings[23], false);
			choiceCheck.setSelected(defaultChoiceCheck);

			// Limit checkbox and value.
			limitCheck = new JCheckBox(strings[32]);
			limitCheck.addActionListener(this);

			boolean defaultLimitCheck = params.bool_get(strings[48], false);
			limitCheck.setSelected(defaultLimitCheck);

			limitField = new JTextField();
			limitField.addActionListener(this);
			limitField.setText(strings[49]);

			if (params.double_exists(strings[35]))
			{
				double defaultLimit = params.double_get(strings[35], 100.0);
				limitField.setText(Double.toString(defaultLimit));
			}

			GridLayoutWidget inputGrid = layoutWidget.createGridLayoutWidget(3, 0);

			// Place the widgets in a paired layout.
			int inputGridRow = 0;
			inputGrid.addSimple(inputGridRow++, new JLabel(strings[24]), pickNameField);
			inputGrid.addSimple(inputGridRow++, new JLabel(strings[19]), pickWidget);
			inputGrid.addSimple(inputGridRow++, new JLabel(strings[2]), offsetField);

			// Set the enabled checkbox
			boolean defaultPickEnabled = params.bool_get(strings[44], true);
			enableCheck = new JCheckBox(strings[22]);
			layoutWidget.addComponent(enableCheck, 0);
			enableCheck.setSelected(defaultPickEnabled);

			enableCheck.addActionListener(this);

			layoutWidget.addHorzPair(choiceCheck, 0, choiceCombo, 10);
			choiceCombo.setEnabled(choiceCheck.isSelected());
			layoutWidget.addHorzPair(limitCheck, 0, limitField, 10);
			limitField.setEditable(limitCheck.isSelected());
			limitField.setEnabled(limitCheck.isSelected());

			layoutWidget.createGapLabel(20);

			// Filter range controls.
			boolean flagValue;

			GridLayoutWidget flagGrid;
			int flagGridRow;
			flagGrid = layoutWidget.createGridLayoutWidget(0, strings[13], 0);
			flagGridRow = 0;

			flagCheck = new JCheckBox(strings[18]);
			flagValue = params.bool_get(strings[26], false);
			flagCheck.setSelected(flagValue);
			flagGrid.addComponent(flagCheck, flagGridRow++, 1, 1.0, 10.0);

			labelField = new JTextField(params.string_get(strings[5], ""));
			unitField = new JTextField(params.string_get(strings[31], strings[46]));

			flagGrid.addSimple(flagGridRow++, new JLabel(strings[16]), labelField);
			flagGrid.addSimple(flagGridRow++, new JLabel(strings[38]), unitField);

			String action = "";
			if (designMode)
			{
				action = strings[37];

				// Optionally override this.
				if (editorKey != null)
					action = strings[28];
			}
			else
				action = strings[28];

			actionButton = layoutWidget.createButton(action, this, 0);

			layoutWidget.addStretch(10);

			// Reduce the font a bit.
			Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
		}

		return layoutWidget;
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		throw e;
	}
}


public void handleParameterWidgetChanged(Object o) {
	try
	{
		saveWidgetsToParams(true);
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}


public void reloadEditorWidgetFromParams()
{

}


@Override
public void getParametersFromWidget()
{
	try
	{
		// Guard against bizarre cases.
		if (layoutWidget == null)
			return;

		saveWidgetsToParams(false);
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}

public void handleGenericObjectListener(Object source, Object payload) {
	try
	{
		final Object w = source;
		if (w != pickWidget)
			return;

		if (AppContext.getInstance().broadcastPickChanges)
			broadcast(this, strings[34]);
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}

public void markDirty()
{
	try
	{
		params.bool_put(strings[43], true);
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}


protected void saveWidgetsToParams(boolean markDirty)
{
	try
	{
		// Guard against bizarre cases.
		if (layoutWidget == null)
			return;

		double offset = Tools_Widget.extractDouble(offsetField, 0.0, -200000.0, 200000.0);
		params.double_put(strings[1], offset);
		params.string_put(strings[30], pickNameField.getText());
		params.bool_put(strings[47], enableCheck.isSelected());
		params.bool_put(strings[39], choiceCheck.isSelected());
		params.int_put(strings[4], choiceCombo.getSelectedIndex());

		choiceCombo.setEnabled(choiceCheck.isSelected());

		double limit;

		limit = Tools_Widget.extractDouble(limitField, 100.0, 0.0, 200000.0);

		params.bool_put(strings[40], limitCheck.isSelected());
		params.double_put(strings[12], limit);

		limitField.setEditable(limitCheck.isSelected());
		limitField.setEnabled(limitCheck.isSelected());

		// Save the flag
		params.bool_put(strings[25], flagCheck.isSelected());
		params.double_put(strings[9], Tools_Widget.extractDouble(labelField, 0.0, 0.0, 1000000.0));
		params.double_put(strings[51], Tools_Widget.extractDouble(unitField, 0.0, 0.0, 1000000.0));

		if (markDirty)
			broadcast(this, strings[7]);
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}

@Override
public String getColumnName()
{
	try
	{
		return strings[29];
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		return "";
	}
}


@Override
public void itemStateChanged(ItemEvent e)
{
	try
	{
		saveWidgetsToParams(true);
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}

@Override
public void actionPerformed(ActionEvent e) {
	try
	{
		// Was it the action button?
		if (actionButton == e.getSource())
		{
			broadcast(this, strings[50]);
			return;
		}

		saveWidgetsToParams(true);
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
}


public int outputCount()
{
	return 1;
}


public boolean outputValid(int which)
	throws Exception
{
	try
	{
		if (which != 0)
			return false;

		return (outputEnsemble != null);
	}
	catch (Exception e)
	{
		throw passException(e);
	}
}


public String outputName(int which)
	throws Exception
{
	try
	{
		if (which == 0)
			return strings[3];
	}
	catch (Exception e)
	{
		throw passException(e);
	}

	return strings[0];
}


@Override
public Ensemble output(int which)
	throws Exception
{
	try
	{
		if (which == 0)
			return outputEnsemble;
	}
	catch (Exception e)
	{
		throw passException(e);
	}

	return null;
}

private static final String[] strings;
static
{
	String[] decoded = new String[52];
	int count = 0;
	String packed = "";
	int packedLength = packed.length();
	char chunkLength = '\u0005';
	int position = -1;
	outer:
	while (true)
	{
		int key = 58;
		position++;
		String chunk = packed.substring(position, position + chunkLength);
		int pass = -1;
		while (true)
		{
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
				case 0:
					mask = 123;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 11;
					break;
				case 3:
					mask = 38;
					break;
				case 4:
					mask = 27;
					break;
				case 5:
					mask = 77;
					break;
				default:
					mask = 45;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (pass == 0)
			{
				if (position < packedLength)
					chunkLength = packed.charAt(position);
				else
					break outer;
			}
			else
			{
				if (position < packedLength)
				{
					chunkLength = packed.charAt(position);
					continue outer;
				}
				// Switch to the second block.
				packed = "";
				packedLength = packed.length();
				chunkLength = '\u0012';
				position = -1;
			}
			key = 88;
			position++;
			chunk = packed.substring(position, position + chunkLength);
			pass = 0;
		}
	}
	strings = decoded;
}

private static Exception passException(Exception toThrow)
{
	return toThrow;
}

}
