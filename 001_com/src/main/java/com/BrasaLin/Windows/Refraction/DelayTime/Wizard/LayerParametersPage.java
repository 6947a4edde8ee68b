package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Refraction.ColumnCatalog;
import com.BrasaLin.Refraction.RefractionTools;
import com.BrasaLin.Refraction.DelayTime.DelayTimeParameters;
import com.BrasaLin.Refraction.DelayTime.DelayTimeParameters.DepthSource;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class LayerParametersPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
	protected DelayTimeParameters settings;
	protected JComboBox<String> layerTypeCombo;
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cardLayout = new CardLayout();
	protected JTextField thicknessField = new JTextField("");
	protected JTextField velocityField;
	protected LinearLayoutWidget fixedDepthPanel;
	protected LinearLayoutWidget elevationPanel;
	protected JTextField offsetField = new JTextField(textTable[10]);
	protected JTextField elevationField = new JTextField(textTable[2]);
	protected JComboBox<String> columnCombo = new JComboBox<String>();
	protected JButton refreshButton = new JButton(textTable[0]);
	protected GridLayoutWidget databasePanel;
	protected JTable intermediateTable = new JTable();
	protected JTable deepestTable = new JTable();

	public LayerParametersPage(DelayTimeParameters settings)
	{
		super(Direction.Vertical, 0, null);

		try
		{
			//Store settings.
			this.settings = settings;

			//Add label.
			this.addComponent(new JLabel(textTable[8]), 0);

			//Configure the table for intermediate refractor data.
			this.intermediateTable.setShowGrid(true);
			this.intermediateTable.setGridColor(Color.LIGHT_GRAY);
			this.intermediateTable.setModel(new DataTableModel(this.settings.intermediateData));
			this.addComponent(new JScrollPane(this.intermediateTable), 11);

			//Add label.
			this.addComponent(new JLabel(textTable[9]), 0);

			//Configure the table for deepest refractor data.
			this.deepestTable.setShowGrid(true);
			this.deepestTable.setGridColor(Color.LIGHT_GRAY);
			this.deepestTable.setModel(new DataTableModel(this.settings.deepestData));
			this.addComponent(new JScrollPane(this.deepestTable), 11);

			//We will add panels to this.
			cardPanel.setLayout(this.cardLayout);

			//Create the panel where we will place the database column options.
			int index = 0;
			this.databasePanel = new GridLayoutWidget(0, null);
			this.databasePanel.addSimple(index++, new JLabel(textTable[1]), this.columnCombo);
			this.refreshButton.addActionListener(this);
			this.databasePanel.addComponent(this.refreshButton, index++, 1);
			this.databasePanel.addComponent(new JLabel(""), index, 0, 5.0, 5.0);

			//Populate the combo box.
			ColumnCatalog catalog = ColumnCatalog.getInstance();
			for (String name : catalog.getNamesFor(catalog.getCurrentKey(), true))
			{
				this.columnCombo.addItem(name);
			}

			//Create the panel where we will place the depth options.
			this.fixedDepthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

			//Create the panel where we will place the elevation options.
			this.elevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

			//Add rows to the fixed depth panel.
			this.elevationField = this.fixedDepthPanel.createSubTextField(textTable[6], textTable[13], null);
			this.thicknessField = this.fixedDepthPanel.createSubTextField(textTable[4], "", null);
			this.fixedDepthPanel.addStretch(10);

			//Add rows to the elevation panel.
			this.offsetField = this.elevationPanel.createSubTextField(textTable[12], "", null);
			this.elevationPanel.addStretch(10);

			//Add a gap.
			this.createGapLabel(14);

			//Create the drop-down box for presenting layer source options.
			this.layerTypeCombo = this.createSubComboBox(textTable[5], this);

			//Populate the layer type combo box.
			for (DepthSource source : DepthSource.values())
			{
				this.layerTypeCombo.addItem(source.Description);
			}

			//Manually make this combo box's selection 0.
			this.layerTypeCombo.setSelectedIndex(0);

			//Add the panels to the card panel.
			this.cardPanel.add(this.elevationPanel, DepthSource.FixedElevation.Description);
			this.cardPanel.add(this.fixedDepthPanel, DepthSource.FixedDepth.Description);
			this.cardPanel.add(this.databasePanel, DepthSource.DatabaseColumn.Description);

			//Add the card panel.
			this.addComponent(this.cardPanel, 10);

			//Add the velocity field.
			this.velocityField = this.createSubTextField(textTable[7], textTable[3], null);

			//Add a gap.
			this.createGapLabel(14);

			//Show the first panel.
			this.cardLayout.show(this.cardPanel, (String) this.layerTypeCombo.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Refresh the intermediate refractor table.
	 */
	@Override public void refreshView()
	{
		try
		{
			//Configure the intermediate refractor table.
			this.intermediateTable.setModel(new DataTableModel(this.settings.intermediateData));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Handle button clicks.
	 *
	 * @param ae The action to be handled.
	 */
	@Override public void actionPerformed(ActionEvent ae)
	{
		try
		{
			//Check the sender.
			if (ae.getSource() == this.refreshButton)
			{
				//Remove all items from combo box.
				this.columnCombo.removeAllItems();

				//Populate the combo box.
				ColumnCatalog catalog = ColumnCatalog.getInstance();
				for (String name : catalog.getNamesFor(catalog.getCurrentKey(), true))
				{
					this.columnCombo.addItem(name);
				}

				return;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add((ex));
		}
	}

	/**
	 * Commits the settings in the current step.
	 */
	protected void commitSettings()
	{
		try
		{
			//Persist the current values.
			this.saveSettings();

			//Check the range of the delay time.
			RefractionTools.checkRange(this.settings.delayTime, -888.0, 888.0);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Handle combobox selection.
	 *
	 * @param ie The selection to be handled.
	 */
	@Override public void itemStateChanged(ItemEvent ie)
	{
		try
		{
			this.cardLayout.show(this.cardPanel, (String) this.layerTypeCombo.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Not used.
	 */
	@Override public GenericObjectListener getListener()
	{
		return null;
	}

	/**
	 * These settings are always valid.
	 */
	@Override public boolean isPageValid()
	{
		return true;
	}

	/**
	 * Saves the settings for the current component.
	 */
	@Override public void saveSettings()
	{
		try
		{
			//Persist layer parameters.
			int index = this.layerTypeCombo.getSelectedIndex();
			this.settings.depthSource = DepthSource.values()[index];
			this.settings.databaseColumn = this.columnCombo.getSelectedItem().toString();
			this.settings.velocity = Tools_Widget.extractDouble(this.velocityField, 200.0, 10, 999999);
			this.settings.elevation = Tools_Widget.extractDouble(this.elevationField, 200.0, -999999, 999999);
			this.settings.thickness = Tools_Widget.extractDouble(this.thicknessField, 0.0, 0, 999999);
			this.settings.offset = Tools_Widget.extractDouble(this.offsetField, 0.0, -999999, 999999);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Loads the settings into the current component.
	 */
	@Override public void loadSettings()
	{
		try
		{
			//Configure the tables.
			this.intermediateTable.setModel(new DataTableModel(this.settings.intermediateData));
			this.deepestTable.setModel(new DataTableModel(this.settings.deepestData));

			//Read and sort the list.
			ArrayList<String> temp = RefractionTools.readList(textTable[11]);
			Collections.sort(temp);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] textTable;

	//Decodes the text table from the packed buffers.
	static
	{
		String[] result = new String[14];
		int index = 0;
		String buffer = "";
		int len = buffer.length();
		int chunkLength = 6;
		int key = 15;
		int pos = -1;
		boolean secondBuffer = false;
		while (true)
		{
			pos++;
			char[] chars = buffer.substring(pos, pos + chunkLength).toCharArray();
			for (int counter = 0; counter < chars.length; counter++)
			{
				int combiner;
				switch (counter % 7)
				{
					case 0:
						combiner = 12;
						break;
					case 1:
						combiner = 51;
						break;
					case 2:
						combiner = 73;
						break;
					case 3:
						combiner = 79;
						break;
					case 4:
						combiner = 78;
						break;
					case 5:
						combiner = 83;
						break;
					default:
						combiner = 59;
						break;
				}
				chars[counter] = (char) (chars[counter] ^ (key ^ combiner));
			}
			result[index++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < len)
			{
				chunkLength = buffer.charAt(pos);
				continue;
			}
			if (secondBuffer)
			{
				break;
			}
			buffer = "";
			len = buffer.length();
			chunkLength = 22;
			pos = -1;
			key = 27;
			secondBuffer = true;
		}
		textTable = result;
	}
}
