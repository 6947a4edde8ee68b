package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DataLayout;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class DelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	public boolean isFilterSelected()
	{
		return filterCheckBox.isSelected();
	}

	public double getSmoothingLength()
	{
		return Tools_Widget.extractDouble(smoothingLengthField, 2, 1, 100);
	}

	public boolean isLayerEnabled(int layerNumber)
	{
		int index = layerNumber - 1;
		index = Math.max(0, index);
		index = Math.min(layerCount - 1, index);
		return layerCheckBoxes.get(index).isSelected();
	}

	public double getLayerDelay(int layerNumber)
	{
		int index = layerNumber - 1;
		index = Math.max(0, index);
		index = Math.min(layerCount - 1, index);
		return Tools_Widget.extractDouble(layerDelayFields.get(index), 1000, 10, 30000);
	}

	public double getLayerTime(int layerNumber)
	{
		int index = layerNumber - 1;
		index = Math.max(0, index);
		index = Math.min(layerCount - 1, index);
		return Tools_Widget.extractDouble(layerTimeFields.get(index), 1000, 10, 30000);
	}

	public Hashtable<Integer,Boolean> getLayerEnabledMap()
	{
		Hashtable<Integer,Boolean> map = new Hashtable<Integer,Boolean>();

		for(int i = 0; i < layerCount; i++)
			map.put(i + 1, layerCheckBoxes.get(i).isSelected());

		return map;
	}

	public Hashtable<Integer,Double> getLayerDelayMap()
	{
		Hashtable<Integer,Double> map = new Hashtable<Integer,Double>();

		for(int i = 0; i < layerCount; i++)
			map.put(i + 1, getLayerDelay(i + 1));

		return map;
	}

	public Hashtable<Integer,Double> getLayerTimeMap()
	{
		Hashtable<Integer,Double> map = new Hashtable<Integer,Double>();

		for(int i = 0; i < layerCount; i++)
			map.put(i + 1, getLayerTime(i + 1));

		return map;
	}

	public boolean isUseFirstArrival()
	{
		return firstArrivalCheckBox.isSelected();
	}

	public boolean isUseSurfaceCorrection()
	{
		return surfaceCheckBox.isSelected();
	}

	public boolean isUseElevation()
	{
		return elevationCheckBox.isSelected();
	}

	public boolean isUseFixedVelocity()
	{
		return fixedVelocityRadio.isSelected();
	}

	public double getMinOffset()
	{
		return Tools_Widget.extractDouble(minOffsetField, 20, 1, 1000);
	}

	public boolean isUseStaticCorrection()
	{
		return staticCheckBox.isSelected();
	}

	public double getMaxStep()
	{
		return Tools_Widget.extractDouble(maxStepField, 30, 5, 1000);
	}

	public boolean isUseWeathering()
	{
		return weatheringCheckBox.isSelected();
	}

	public double getMaxDelay()
	{
		return Tools_Widget.extractDouble(maxDelayField, 1000, 1, 20000);
	}

	public double getSmoothingRadius()
	{
		return Tools_Widget.extractDouble(smoothingField, 30, 1, 100);
	}

	public double getBaseVelocity()
	{
		return Tools_Widget.extractDouble(baseVelocityField, 1000, 100, 8000);
	}

	public double getDatumDepth()
	{
		return Tools_Widget.extractDouble(datumDepthField, 0, 0, 500);
	}

	public boolean isUseDatum()
	{
		return datumCheckBox.isSelected();
	}

	public DelayTimeModes.Mode getDelayTimeMode()
	{
		if(modeSelector.getSelectedIndex() == 1)
			return DelayTimeModes.Mode.JustUseUpholeTime;
		else if(modeSelector.getSelectedIndex() == 2)
			return DelayTimeModes.Mode.None;

		return DelayTimeModes.Mode.SoftwareDeterminesBest;
	}

	public boolean isUseFixedOffset()
	{
		try
		{
			return upholeSelector.getSelectedIndex() == 1;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	protected RefractionContext project;
	protected DelayTimeModel delayTimeModel;
	protected DataLayout delayTimeSettings;

	private static final String[] labelTexts;

	static
	{
		String[] texts = new String[48];
		int count = decodeTexts(texts, 0, "", '\u001b', 26);
		decodeTexts(texts, count, "", '\u0006', 101);
		labelTexts = texts;
	}

	// Decodes consecutive segments: the first has the given length, each later one is preceded by a char holding its length
	private static int decodeTexts(String[] target, int count, String packed, int firstLength, int key)
	{
		int pos = 0;
		int length = firstLength;

		while(true)
		{
			char[] chars = packed.substring(pos, pos + length).toCharArray();

			for(int k = 0; k < chars.length; k++)
			{
				int mask;
				switch(k % 7)
				{
					case 0:
						mask = 79;
						break;
					case 1:
						mask = 100;
						break;
					case 2:
						mask = 3;
						break;
					case 3:
						mask = 91;
						break;
					case 4:
						mask = 1;
						break;
					case 5:
						mask = 87;
						break;
					default:
						mask = 84;
						break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}

			target[count++] = new String(chars).intern();

			pos += length;
			if(pos >= packed.length())
				return count;

			length = packed.charAt(pos);
			pos++;
		}
	}

	protected JTextField maxDelayField = new JTextField(labelTexts[22]);

	protected JTextField smoothingField = new JTextField(labelTexts[9]);

	protected int layerCount = 6;
	protected ArrayList<JCheckBox> layerCheckBoxes = new ArrayList<JCheckBox>();
	protected ArrayList<JTextField> layerDelayFields = new ArrayList<JTextField>();
	protected ArrayList<JTextField> layerTimeFields = new ArrayList<JTextField>();

	protected JCheckBox datumCheckBox = new JCheckBox(labelTexts[26]);
	protected JTextField datumDepthField = new JTextField(labelTexts[18]);
	protected JTextField baseVelocityField = new JTextField(labelTexts[20]);

	protected JTextField smoothingLengthField = new JTextField(labelTexts[45]);
	protected JCheckBox filterCheckBox = new JCheckBox(labelTexts[24]);

	protected JCheckBox weatheringCheckBox = new JCheckBox(labelTexts[34]);

	protected JTextField offsetField = new JTextField(""); 

	protected JCheckBox staticCheckBox = new JCheckBox(labelTexts[27]);
	protected JTextField maxStepField = new JTextField(labelTexts[19]);

	protected RadioGroupWidget modeSelector;
	protected RadioGroupWidget upholeSelector;

	protected JRadioButton fixedVelocityRadio = new JRadioButton(labelTexts[31]);
	protected JRadioButton otherRadio = new JRadioButton(labelTexts[1]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField minOffsetField = new JTextField(labelTexts[32]);

	protected JCheckBox firstArrivalCheckBox = new JCheckBox(labelTexts[28]);
	protected JCheckBox elevationCheckBox = new JCheckBox(labelTexts[0]);
	protected JCheckBox surfaceCheckBox = new JCheckBox(labelTexts[14]);

	protected JButton okButton = new JButton(labelTexts[37]);
	protected JButton cancelButton = new JButton(labelTexts[46]);

	public boolean confirmed = false;

	public DelayTimeDialog(boolean staticCorrection, boolean surfaceConsistentResiduals, boolean wrr)
	{
		try
		{
			JTabbedPane tabbedPane = new JTabbedPane();

			// Initialize common fields
			this.project = RefractionContext.getInstance();
			this.delayTimeModel = project.getDelayTimeModel();
			this.delayTimeSettings = delayTimeModel.getDataLayout(); 

			// Create layout
			this.getContentPane().setLayout(new BorderLayout());

			// =================================== TAB 1 ==================================
			LinearLayoutWidget tab1 = new LinearLayoutWidget(Direction.Vertical, 0, null);

			GridLayoutWidget gridLayout = tab1.createGridLayoutWidget(0, labelTexts[10], 0);
			int row = 0;

			gridLayout.addSimple(row++, new JLabel(labelTexts[35]), maxDelayField);

			gridLayout.addSimple(row++, new JLabel(labelTexts[7]), smoothingField);

			gridLayout.addSimple(row++, new JLabel(""), filterCheckBox);

			gridLayout.addSimple(row++, new JLabel(labelTexts[5]), smoothingLengthField);

			// One row per layer ----------------------------------------
			gridLayout = tab1.createGridLayoutWidget(0, labelTexts[29], 0);
			gridLayout.createLabel(labelTexts[30], 0, 1);
			gridLayout.createLabel(labelTexts[8], 0, 2);

			row = 1;
			for(int i = 0; i < layerCount; i++)
			{
				String layerLabel = labelTexts[2] + String.valueOf(i + 1);
				JCheckBox layerCheckBox = new JCheckBox(layerLabel);
				JTextField delayField = new JTextField(labelTexts[20]);
				JTextField timeField = new JTextField(labelTexts[23]);

				layerCheckBoxes.add(layerCheckBox);
				layerDelayFields.add(delayField);
				layerTimeFields.add(timeField);

				gridLayout.addComponent(layerCheckBox, row, 0);
				gridLayout.addComponent(delayField, row, 1);
				gridLayout.addComponent(timeField, row, 2);

				row++;
			}

			tab1.addStretch(10);

			tabbedPane.addTab(labelTexts[4], tab1);

			// =================================== TAB 2 ===================================
			LinearLayoutWidget tab2 = new LinearLayoutWidget(Direction.Vertical, 0, null);

			LinearLayoutWidget groupPanel = tab2.createVertical(0, labelTexts[44], 0);
			groupPanel.addComponent(firstArrivalCheckBox, 0);
			groupPanel.addComponent(elevationCheckBox, 0);
			groupPanel.addComponent(surfaceCheckBox, 0);

			firstArrivalCheckBox.setSelected(true);
			elevationCheckBox.setSelected(true);
			surfaceCheckBox.setSelected(true);

			gridLayout = tab2.createGridLayoutWidget(0, labelTexts[36], 0);
			gridLayout.addSimple(0, new JLabel(""), datumCheckBox);
			gridLayout.addSimple(1, new JLabel(labelTexts[17]), datumDepthField);
			gridLayout.addSimple(2, new JLabel(labelTexts[47]), baseVelocityField);

			tab2.addComponent(weatheringCheckBox, 0);
			weatheringCheckBox.setSelected(true);

			modeSelector = new RadioGroupWidget(Direction.Vertical,
					labelTexts[42],
					DelayTimeModes.Mode.values()[0].Description,
					DelayTimeModes.Mode.values()[1].Description,
					DelayTimeModes.Mode.values()[2].Description);
			tab2.addComponent(modeSelector, 0);

			String header1 = labelTexts[3];
			String header2 = labelTexts[25];
			String header3 = labelTexts[39];
			upholeSelector = new RadioGroupWidget(Direction.Vertical, header1, header2, header3);
			tab2.addComponent(upholeSelector, 0);

			JLabel textXX = new JLabel(labelTexts[11]);
			groupPanel = tab2.createVertical(0, labelTexts[13], 0);
			groupPanel.addComponent(textXX, 0);
			groupPanel.addHorzPair(new JLabel(labelTexts[6]), 0, offsetField, 8);

			textXX = new JLabel(labelTexts[40]);
			groupPanel = tab2.createVertical(0, labelTexts[16], 0);
			groupPanel.addComponent(staticCheckBox, 0);
			groupPanel.addComponent(textXX, 0);
			groupPanel.addHorzPair(new JLabel(labelTexts[15]), 0, maxStepField, 8);

			groupPanel = tab2.createVertical(0, labelTexts[43], 0);
			groupPanel.addComponent(otherRadio, 0);
			groupPanel.addComponent(fixedVelocityRadio, 0);
			groupPanel.addHorzPair(new JLabel(labelTexts[38]), 0, minOffsetField, 5);

			radioGroup.add(fixedVelocityRadio);
			radioGroup.add(otherRadio);
			otherRadio.setSelected(true);
			otherRadio.addActionListener(this);
			fixedVelocityRadio.addActionListener(this);
			minOffsetField.setEnabled(fixedVelocityRadio.isSelected());

			tab2.addStretch(10);

			tabbedPane.addTab(labelTexts[12], tab2);

			// Add OK and Cancel buttons
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(Direction.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			buttonPanel.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			this.getContentPane().add(tabbedPane, labelTexts[21]);
			this.getContentPane().add(buttonPanel, labelTexts[33]);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			this.pack();
			this.setTitle(labelTexts[41]);
			this.setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void showDialog()
	{
		try
		{
			this.confirmed = false;

			// Refresh
			DelayTimeModes.Mode delaytime_mode = project.getDelayTimeMode();
			int mode_index = DelayTimeModes.toInt(delaytime_mode);

			modeSelector.setSelectedIndex(mode_index);

			this.offsetField.setText(Integer.toString(project.getFarOffset()));

			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object args)
	{}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			minOffsetField.setEnabled(fixedVelocityRadio.isSelected());

			if(e.getSource() == this.okButton)
			{
				int index = modeSelector.getSelectedIndex();
				DelayTimeModes.Mode delayTimeMode = DelayTimeModes.fromInt(index);

				project.setDelayTimeMode(delayTimeMode);

				int far_offset = Tools_Widget.extractInteger(this.offsetField, 4, 1, 11);
				project.setFarOffset(far_offset);

				this.confirmed = true;
				dispose();
			}

			if(e.getSource() == this.cancelButton)
			{
				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

}
