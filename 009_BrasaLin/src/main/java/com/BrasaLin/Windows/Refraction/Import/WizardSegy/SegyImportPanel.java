package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyImportPanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
	protected SegyImportSettings settings;

	protected JCheckBox enableCheck;

	protected JTextField firstField;
	protected JTextField secondField;
	protected JCheckBox normalizeCheck;
	protected JTextField thirdField;
	protected JTextField fourthField;
	protected JCheckBox activeCheck;
	protected JTextField firstTraceField;
	protected JTextField traceLimitField;
	protected JCheckBox validCheck;
	protected JCheckBox reversedCheck;
	protected JTextField intervalField;

	protected JCheckBox preStackCheck;
	protected JTextField maxVelocityField;
	protected JTextField minVelocityField;

	protected JCheckBox useHeadersCheck;
	protected JTextField gapSizeField;
	protected JTextField stepSizeField;

	protected JCheckBox[] rowChecks;
	protected JComboBox[] rowCombos;
	protected JTextField[] rowPositionFields;
	protected JTextField[] rowLowerFields;
	protected JTextField[] rowUpperFields;

	protected GridLayoutWidget rowGrid;
	protected int rowCount;

	private static final String[] TEXTS;

	// Decodes the packed string table: two blocks of length-prefixed chunks, each with its own key
	static
	{
		String[] texts = new String[40];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0002';
		int pos = -1;
		int key = 116;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 50;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 13;
						break;
					case 3:
						mask = 91;
						break;
					case 4:
						mask = 28;
						break;
					case 5:
						mask = 64;
						break;
					default:
						mask = 69;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			texts[count++] = new String(chars).intern();
			if ((pos += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock)
			{
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0012';
			pos = -1;
			key = 36;
			lastBlock = true;
		}
		TEXTS = texts;
	}

	public SegyImportPanel(SegyImportSettings s)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		enableCheck = new JCheckBox(TEXTS[12]);
		firstField = new JTextField(TEXTS[27]);
		secondField = new JTextField("");
		normalizeCheck = new JCheckBox(TEXTS[36]);
		thirdField = new JTextField("");
		fourthField = new JTextField(TEXTS[15]);
		activeCheck = new JCheckBox(TEXTS[32]);
		firstTraceField = new JTextField("");
		traceLimitField = new JTextField("");
		validCheck = new JCheckBox(TEXTS[6]);
		reversedCheck = new JCheckBox(TEXTS[19]);
		intervalField = new JTextField("");
		preStackCheck = new JCheckBox(TEXTS[38]);
		maxVelocityField = new JTextField(TEXTS[23]);
		minVelocityField = new JTextField(TEXTS[39]);
		useHeadersCheck = new JCheckBox(TEXTS[18]);
		gapSizeField = new JTextField(TEXTS[25]);
		stepSizeField = new JTextField(TEXTS[0]);
		rowCount = 3;

		try
		{
			settings = s;
			addComponent(createMainPanel(), 0);
			addComponent(createOffsetPanel(), 0);
			addComponent(createLimitsPanel(), 0);
			addStretch(10);
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object obj)
	{
		try
		{
			updateEnabledStates();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void updateEnabledStates()
	{
		try
		{
			boolean unitsMatch = settings.yUnits.equalsIgnoreCase(TEXTS[4]);
			boolean enableChecked = enableCheck.isSelected();
			for (int i = 0; i < rowCount; i++)
			{
				rowChecks[i].setEnabled(enableCheck.isSelected());
				rowCombos[i].setEnabled(enableCheck.isSelected());
				rowPositionFields[i].setEnabled(enableCheck.isSelected());
				rowLowerFields[i].setEnabled(enableCheck.isSelected());
				rowUpperFields[i].setEnabled(enableCheck.isSelected());
			}
			firstField.setEnabled(enableCheck.isSelected());
			secondField.setEnabled(enableCheck.isSelected());
			intervalField.setEnabled(validCheck.isSelected());
			reversedCheck.setEnabled(validCheck.isSelected());
			firstTraceField.setEnabled(activeCheck.isSelected() && enableCheck.isSelected());
			traceLimitField.setEnabled(activeCheck.isSelected() && enableCheck.isSelected());
			thirdField.setEnabled(normalizeCheck.isSelected() && enableCheck.isSelected());
			fourthField.setEnabled(normalizeCheck.isSelected() && enableCheck.isSelected());
			if (unitsMatch && enableChecked)
			{
				preStackCheck.setEnabled(true);
			} else
			{
				preStackCheck.setSelected(false);
				preStackCheck.setEnabled(false);
			}
			maxVelocityField.setEnabled(unitsMatch && preStackCheck.isSelected());
			minVelocityField.setEnabled(unitsMatch && preStackCheck.isSelected());
			useHeadersCheck.setEnabled(enableChecked);
			if (!enableChecked)
			{
				useHeadersCheck.setSelected(false);
			}
			gapSizeField.setEnabled(useHeadersCheck.isSelected());
			stepSizeField.setEnabled(useHeadersCheck.isSelected());
			ArrayList<float[]> items = new ArrayList<>();
			for (int i = 0; i < items.size(); i++)
			{
				float[] item = items.get(i);
			}
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			handleGenericObjectListener(null, null);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createLimitsPanel()
	{
		try
		{
			JLabel warnLabel = new JLabel(TEXTS[2]);
			warnLabel.setForeground(Color.red);
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, TEXTS[21]);
			panel.addComponent(warnLabel, 0);
			panel.addComponent(useHeadersCheck, 0);
			panel.addHorzPair(new JLabel(TEXTS[9]), 0, gapSizeField, 10);
			panel.addHorzPair(new JLabel(TEXTS[29]), 0, stepSizeField, 10);
			gapSizeField.setEnabled(false);
			stepSizeField.setEnabled(false);
			useHeadersCheck.addActionListener(this);
			useHeadersCheck.setEnabled(false);
			return panel;
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createOffsetPanel()
	{
		try
		{
			JLabel warnLabel = new JLabel(TEXTS[34]);
			warnLabel.setForeground(Color.red);
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, TEXTS[13]);
			String infoStr = TEXTS[10];
			panel.addComponent(warnLabel, 0);
			panel.addComponent(new JLabel(infoStr), 0);
			panel.addComponent(preStackCheck, 0);
			panel.addHorzPair(new JLabel(TEXTS[35]), 0, maxVelocityField, 10);
			panel.addHorzPair(new JLabel(TEXTS[30]), 0, minVelocityField, 10);
			maxVelocityField.setEnabled(false);
			minVelocityField.setEnabled(false);
			preStackCheck.addActionListener(this);
			preStackCheck.setEnabled(false);
			return panel;
		} catch (Exception ne)
		{
			ExceptionMonitor.add(ne);
			return null;
		}
	}

	protected JComponent createMainPanel()
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(3, TEXTS[11]);
			panel.addComponent(new JLabel(TEXTS[3]), 0);
			panel.addComponent(enableCheck, 0);
			GridLayoutWidget ffGrid = panel.createGridLayoutWidget(0, 0);
			int index = 0;
			ffGrid.addSimple(index++, new JLabel(TEXTS[31]), firstField);
			ffGrid.addSimple(index++, new JLabel(TEXTS[26]), secondField);
			ffGrid.addSimple(index++, new JLabel(" "), normalizeCheck);
			ffGrid.addSimple(index++, new JLabel(TEXTS[7]), thirdField);
			ffGrid.addSimple(index++, new JLabel(TEXTS[8]), fourthField);
			ffGrid.addSimple(index++, new JLabel(" "), activeCheck);
			ffGrid.addSimple(index++, new JLabel(TEXTS[5]), firstTraceField);
			ffGrid.addSimple(index++, new JLabel(TEXTS[22]), traceLimitField);
			ffGrid.addSimple(index++, new JLabel(" "), validCheck);
			ffGrid.addSimple(index++, new JLabel(TEXTS[17]), intervalField);
			ffGrid.addSimple(index++, new JLabel(" "), reversedCheck);
			reversedCheck.setSelected(true);
			intervalField.setEnabled(validCheck.isSelected());
			reversedCheck.setEnabled(validCheck.isSelected());
			firstField.setEnabled(false);
			secondField.setEnabled(false);
			thirdField.setEnabled(false);
			fourthField.setEnabled(false);
			validCheck.addActionListener(this);
			enableCheck.addActionListener(this);
			normalizeCheck.addActionListener(this);
			activeCheck.addActionListener(this);
			rowChecks = new JCheckBox[rowCount];
			rowCombos = new JComboBox[rowCount];
			rowPositionFields = new JTextField[rowCount];
			rowLowerFields = new JTextField[rowCount];
			rowUpperFields = new JTextField[rowCount];
			rowGrid = panel.createGridLayoutWidget(0, TEXTS[24], 0);
			index = 0;
			rowGrid.addSimple(
					index++,
					new JLabel(""),
					new JLabel(TEXTS[1]),
					new JLabel(TEXTS[20]),
					new JLabel(TEXTS[33]),
					new JLabel(TEXTS[16]),
					0, 1, 2, 2, 2
			);
			for (int i = 0; i < rowCount; i++)
			{
				rowChecks[i] = new JCheckBox(TEXTS[37]);
				rowCombos[i] = new JComboBox();
				rowCombos[i].addItem(TEXTS[14]);
				rowCombos[i].addItem(TEXTS[28]);
				rowPositionFields[i] = new JTextField("");
				rowLowerFields[i] = new JTextField("");
				rowUpperFields[i] = new JTextField("");
				rowGrid.addSimple(
						index++,
						rowChecks[i],
						rowPositionFields[i],
						rowCombos[i],
						rowLowerFields[i],
						rowUpperFields[i],
						0, 1, 2, 2, 2
				);
			}
			for (int i = 0; i < rowCount; i++)
			{
				rowChecks[i].setEnabled(enableCheck.isSelected());
				rowCombos[i].setEnabled(enableCheck.isSelected());
				rowPositionFields[i].setEnabled(enableCheck.isSelected());
				rowLowerFields[i].setEnabled(enableCheck.isSelected());
				rowUpperFields[i].setEnabled(enableCheck.isSelected());
			}
			return panel;
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void onShow()
	{

	}

	@Override
	public GenericObjectListener getListener()
	{
		return null;
	}

	@Override
	public boolean validatePage()
	{
		return true;
	}

	@Override
	public void onHide()
	{
		try
		{
			try
			{
				settings.entries.clear();
				if (enableCheck.isSelected())
				{
					for (int i = 0; i < rowCount; i++)
					{
						if (rowChecks[i].isSelected())
						{
							SegyImportSettings.HeaderEntry entry = new SegyImportSettings.HeaderEntry();
							entry.typeIndex = rowCombos[i].getSelectedIndex();
							entry.position = Tools_Widget.extractInteger(rowPositionFields[i], 1, 1, 237);
							entry.lowerBound = Tools_Widget.extractInteger(rowLowerFields[i], 1, -999999999, 999999999);
							entry.upperBound = Tools_Widget.extractInteger(rowUpperFields[i], 1, -999999999, 999999999);
							settings.entries.add(entry);
						}
					}
				}
			} catch (Exception ne)
			{
				ne.printStackTrace();
			}
			settings.valid = validCheck.isSelected();
			settings.reversed = reversedCheck.isSelected();
			settings.interval = Tools_Widget.extractInteger(intervalField, 2, 2, 50);
			settings.autoScale = enableCheck.isSelected();
			settings.maxOffset = (float) Tools_Widget.extractDouble(firstField, 2000.0, 200.0, 10000.0);
			settings.tolerance = (float) Tools_Widget.extractDouble(secondField, 4.0, 2.0, 8.0);
			settings.active = activeCheck.isSelected();
			settings.firstTrace = Tools_Widget.extractInteger(firstTraceField, 0, 0, 50000);
			settings.traceLimit = Tools_Widget.extractInteger(traceLimitField, 0, 0, 510000);
			settings.normalize = normalizeCheck.isSelected();
			settings.startTime = (float) Tools_Widget.extractDouble(thirdField, 0.0, 0.0, 50000.0);
			settings.maxTime = (float) Tools_Widget.extractDouble(fourthField, 20000.0, 0.0, 510000.0);
			settings.preStack = preStackCheck.isSelected();
			settings.minVelocity = 0.5F * (float) Tools_Widget.extractDouble(minVelocityField, 200.0, 40.0, 1000.0);
			settings.maxVelocity = (float) Tools_Widget.extractDouble(maxVelocityField, 5000.0, 800.0, 10000.0);
			settings.useHeaders = useHeadersCheck.isSelected();
			settings.gapSize = (float) Tools_Widget.extractDouble(gapSizeField, 100.0, 40.0, 1000.0);
			settings.stepSize = (float) Tools_Widget.extractDouble(stepSizeField, 10.0, 1.0, 99.0);
		} catch (Exception ne)
		{
			ExceptionMonitor.add(ne);
		}
	}

	@Override
	public void refreshStatus()
	{
		try
		{
			updateEnabledStates();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

}
