package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethods;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethods.DelayTimeMethod;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayOptionsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected RefractionSession project;

	protected DelayModel delayModel;

	protected DelayTimeConfig delaySettings;

	protected JTextField replacementVelocityField = new JTextField(labels[5]);

	protected JTextField gridSpacingField = new JTextField(labels[2]);

	protected JCheckBox optionCheckBox = new JCheckBox(labels[9]);

	protected JTextField smoothingField = new JTextField(labels[14]);

	protected JCheckBox applyCheckBox = new JCheckBox(labels[19]);

	protected ChoiceWidget2 upholeGroup;

	protected ChoiceWidget2 secondaryGroup;

	protected JButton okButton = new JButton(labels[18]);

	protected JButton cancelButton = new JButton(labels[6]);

	public boolean confirmed = false;

	public DelayOptionsDialog()
	{
		try
		{
			this.project = RefractionSession.getInstance();

			this.delayModel = this.project.getDelayModel();

			this.delaySettings = this.delayModel.getConfig();

			this.getContentPane().setLayout(new BorderLayout());
			
			{
				LinearLayoutWidget vertBox = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 0, null);

				{
                    JLabel warnLabel = new JLabel(labels[4]);

					vertBox.addComponent(warnLabel, 0);
                    warnLabel.setForeground(Color.red);
				}

                {
                    JLabel infoLabel = new JLabel(labels[3]);

                    vertBox.addComponent (infoLabel, 0);
                }

				{
					GridLayoutWidget gridLayoutWidget = vertBox.createGridLayoutWidget (0, labels[16], 0);

					int count = 0;
					
					gridLayoutWidget.addSimple (count++, new JLabel(labels[8]), this.replacementVelocityField);
			        gridLayoutWidget.addSimple (count++, new JLabel(labels[1]), this.gridSpacingField);
					gridLayoutWidget.addSimple (count++, new JLabel (""), this.applyCheckBox);
			        gridLayoutWidget.addSimple (count++, new JLabel(labels[10]), this.smoothingField);

					this.applyCheckBox.setSelected(true);

					this.upholeGroup = new ChoiceWidget2 (LinearLayoutWidget.Direction.Vertical, labels[15],
														  DelayTimeMethod.values()[0].Description,
														  DelayTimeMethod.values()[1].Description,
														  DelayTimeMethod.values()[2].Description);

				    vertBox.addComponent (this.upholeGroup, 0);
				}

				{
					this.secondaryGroup = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, labels[12], labels[11], labels[0]);

					vertBox.addComponent(this.secondaryGroup, 0);
				}

		        LinearLayoutWidget horzBox = new LinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 3, null);

		        horzBox.addComponent (this.okButton, 0);
		        horzBox.addComponent (this.cancelButton, 0);
		        horzBox.addStretch(10);

		        this.okButton.addActionListener(this);
		        this.cancelButton.addActionListener(this);

		        this.getContentPane().add (vertBox, labels[17]);
		        this.getContentPane().add (horzBox, labels[13]);
			}
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation (JDialog.HIDE_ON_CLOSE);
			this.pack();
			this.setTitle(labels[7]);
			this.setLocationRelativeTo(null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean isApplySelected()
	{
		return this.applyCheckBox.isSelected();
	}

	public double getSmoothing()
	{
		return Tools_Widget.extractDouble (this.smoothingField, 2.0, 1.0, 100.0);
	}

	public double getReplacementVelocity()
	{
        return Tools_Widget.extractDouble (this.replacementVelocityField, 1000.0, 1.0, 20000.0);
    }

	public double getGridSpacing()
	{
        return Tools_Widget.extractDouble (this.gridSpacingField, 30.0, 1.0, 100.0);
	}

	public DelayTimeMethod getUpholeMode()
	{
		if (this.upholeGroup.getSelectedIndex() == 1)
		{
			return DelayTimeMethod.JustUseUpholeTime;
		}

		if (this.upholeGroup.getSelectedIndex() == 2)
		{
			return DelayTimeMethod.None;
		}

		return DelayTimeMethod.SoftwareDeterminesBest; // default
	}

	public boolean isSecondaryFirst()
	{
		try
		{
			return this.secondaryGroup.getSelectedIndex() == 1;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return false;
	}

	public void showDialog()
	{
		try
		{
			this.confirmed = false;

			DelayTimeMethod mode = this.project.getDelayTimeMethod();

			int choice = DelayTimeMethods.toIndex (mode);

			this.upholeGroup.setSelectedIndex (choice);

			this.setVisible(true);

			this.requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleGenericObjectListener (Object sourceObject, Object data)
	{

	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == this.okButton)
			{
				int choice = this.upholeGroup.getSelectedIndex();

				DelayTimeMethod mode = DelayTimeMethods.fromIndex (choice);

				this.project.setDelayTimeMethod (mode);

				this.confirmed = true;

				this.dispose();
			}

			if (e.getSource() == this.cancelButton)
			{
				this.dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] labels;

	// Decodes the label strings.
	static {
		String[] decoded = new String[20];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '.';
		int position = -1;
		decoding:
		while (true) {
			int seed = 10;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int key;
					switch (index % 7) {
						case 0:
							key = 82;
							break;
						case 1:
							key = 72;
							break;
						case 2:
							key = 86;
							break;
						case 3:
							key = 109;
							break;
						case 4:
							key = 1;
							break;
						case 5:
							key = 95;
							break;
						default:
							key = 106;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				if (stage == 0) {
					decoded[count++] = value;
					position += chunkLength;
					if (position >= encodedLength) {
						labels = decoded;
						break decoding;
					}
					chunkLength = encoded.charAt(position);
				} else {
					decoded[count++] = value;
					position += chunkLength;
					if (position < encodedLength) {
						chunkLength = encoded.charAt(position);
						continue decoding;
					}
					encoded = "";
					encodedLength = encoded.length();
					chunkLength = '\u0004';
					position = -1;
				}
				seed = 125;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
}
