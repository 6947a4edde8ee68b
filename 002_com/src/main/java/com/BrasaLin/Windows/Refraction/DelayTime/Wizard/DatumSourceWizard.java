package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.DelayTime.DelayConfig;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DatumSourceWizard extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage 
{
	//region constructor
	/**
	 * Constructor 
	 * 
	 * @param settings
	 *            Data object
	 */
	public DatumSourceWizard(DelayConfig settings)
	{
		super(Direction.Vertical, 0, null);

		refreshButton = new JButton(labels[10]);
		String methodText = WizardState.getText();
		depthField = new JTextField(labels[11]);
		offsetField = new JTextField("");
		elevationField = new JTextField(labels[7]);
		firstTable = new JTable();
		secondTable = new JTable();
		try
		{
			this.settings = settings;

			addComponent(new JLabel(labels[1]), 0);

			firstTable.setShowGrid(true);
			firstTable.setGridColor(Color.LIGHT_GRAY);
			TableModelAdapter firstTableModel = new TableModelAdapter(this.settings.firstRecords);
			firstTable.setModel(firstTableModel);
			JScrollPane firstScroller = new JScrollPane(firstTable);
			addComponent(firstScroller, 11);

			addComponent(new JLabel(labels[2]), 0);

			secondTable.setShowGrid(true);
			secondTable.setGridColor(Color.LIGHT_GRAY);
			TableModelAdapter secondTableModel = new TableModelAdapter(this.settings.secondRecords);
			secondTable.setModel(secondTableModel);
			JScrollPane secondScroller = new JScrollPane(secondTable);
			addComponent(secondScroller, 11);

			cardPanel.setLayout(cardLayout);

			databaseGrid = new GridLayoutWidget(0, null);
			int rowFactor = 0;
			databaseGrid.addSimple(rowFactor++, new JLabel(labels[8]), columnCombo);
			refreshButton.addActionListener(this);
			databaseGrid.addComponent(refreshButton, rowFactor++, 1);
			databaseGrid.addComponent(new JLabel(""), rowFactor, 0, 5.0, 5.0);

			String columnName;
			RefractionSession session = RefractionSession.getInstance();
			ArrayList<String> columnNames = session.getNames(session.getCurrentSet(), true);
			Iterator<String> iterator = columnNames.iterator();
			// without a state text only the first column is listed and the panels are not built
			while (true)
			{
				if (iterator.hasNext())
				{
					columnName = iterator.next();
					try
					{
						columnCombo.addItem(columnName);
						if (methodText == null)
						{
							break;
						}
						continue;
					}
					catch (Exception ex)
					{
						throw ex;
					}
				}
				depthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
				elevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

				depthField = depthPanel.createSubTextField(labels[4], labels[0], null);
				offsetField = depthPanel.createSubTextField(labels[12], "", null);
				depthPanel.addStretch(10);

				elevationField = elevationPanel.createSubTextField(labels[5], "", null);
				elevationPanel.addStretch(10);

				createGapLabel(14);

				methodCombo = createSubComboBox(labels[9], this);
				break;
			}

			String description;
			for (DelayConfig.ElevationMethod method : DelayConfig.ElevationMethod.values())
			{
				description = method.Description;
				methodCombo.addItem(description);
				if (methodText == null)
				{
					return;
				}
			}
			methodCombo.setSelectedIndex(0);

			cardPanel.add(elevationPanel, DelayConfig.ElevationMethod.FixedElevation.Description);
			cardPanel.add(depthPanel, DelayConfig.ElevationMethod.FixedDepth.Description);
			cardPanel.add(databaseGrid, DelayConfig.ElevationMethod.DatabaseColumn.Description);
			addComponent(cardPanel, 10);

			extraField = createSubTextField(labels[13], labels[6], null);
			this.createGapLabel(14);

			cardLayout.show(this.cardPanel, (String)methodCombo.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//endregion

	//region FIELDS
	
	protected DelayConfig settings;

	protected JComboBox<String> methodCombo;
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cardLayout = new CardLayout();
	protected JTextField extraField;
	protected GridLayoutWidget databaseGrid;
	protected JComboBox<String> columnCombo = new JComboBox<String>();
	protected JButton refreshButton;
	protected LinearLayoutWidget depthPanel;
	protected JTextField depthField;
	protected JTextField offsetField;
	protected LinearLayoutWidget elevationPanel;
	protected JTextField elevationField;
	protected JTable firstTable;
	protected JTable secondTable;
	
	//endregion

	//region interfaces
	@Override
	public void reset()
	{
		try
		{
			firstTable.setModel(new TableModelAdapter(settings.firstRecords));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		String columnName;
		String methodText = WizardState.getText();

		try
		{
			Object source = arg0.getSource();
			if (source == refreshButton)
			{
				columnCombo.removeAllItems();
				RefractionSession session = RefractionSession.getInstance();
				ArrayList<String> values = session.getNames(session.getCurrentSet(), true);
				for (Iterator<String> iterator = values.iterator(); iterator.hasNext(); )
				{
					columnName = iterator.next();
					columnCombo.addItem(columnName);
					// without a state text only the first column is listed
					if (methodText == null)
					{
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Applies the page values, then checks the ranged value against its limits
	 * 
	 * @see #apply()
	 */
	protected void applyChanges()
	{
		try
		{
			apply();
			LoopControl.clamp(settings.rangedValue, -888.0, 888.0);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		try
		{
			cardLayout.show(cardPanel, (String)methodCombo.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public GenericObjectListener getListener()
	{
		return null;
	}

	@Override
	public boolean canProceed()
	{
		return true;
	}

	@Override
	public void apply()
	{
		try
		{
			int m = methodCombo.getSelectedIndex();
			settings.elevationMethod = DelayConfig.ElevationMethod.values()[m];
			Object selectedColumn = columnCombo.getSelectedItem();
			if (selectedColumn != null)
			{
				settings.databaseColumn = selectedColumn.toString();
			}
			settings.extraValue = Tools_Widget.extractDouble(extraField, 200.0, 10.0, 999999.0);
			settings.depth = Tools_Widget.extractDouble(depthField, 200.0, -999999.0, 999999.0);
			settings.offset = Tools_Widget.extractDouble(offsetField, 0.0, 0.0, 999999.0);
			settings.elevation = Tools_Widget.extractDouble(elevationField, 0.0, -999999.0, 999999.0);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void refreshView()
	{
		try
		{
			firstTable.setModel(new TableModelAdapter(settings.firstRecords));
			secondTable.setModel(new TableModelAdapter(settings.secondRecords));
			ArrayList<String> columnNames = LoopControl.loadNames(labels[3]);
			Collections.sort(columnNames);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//endregion

    private final static String[] labels;

    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char partLength = '\u0003';
        int pos = -1;
        outer:
        while (true) {
            int seed = 55;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int key;
                    switch (index % 7) {
                        case 0: key = 6; break;
                        case 1: key = 96; break;
                        case 2: key = 87; break;
                        case 3: key = 36; break;
                        case 4: key = 89; break;
                        case 5: key = 123; break;
                        default: key = 64; break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                }
                String text = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = text;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            break;
                        }
                        labels = decoded;
                        break outer;
                    default:
                        decoded[count++] = text;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        partLength = ')';
                        pos = -1;
                        break;
                }
                seed = 82;
                pos++;
                part = packed.substring(pos, pos + partLength);
                stage = 0;
            }
        }
    }

}
