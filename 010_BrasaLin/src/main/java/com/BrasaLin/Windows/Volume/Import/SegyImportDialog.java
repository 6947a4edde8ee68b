package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.ImportAction;
import com.BrasaLin.Tools.ComponentKind;
import com.BrasaLin.Tools.ToolButtonFactory;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.LabeledSelectorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SegyImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	public SegyImportDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			// name and type
			main.addComponent(nameWidget, 0);
			main.addComponent(stackTypeWidget, 0);
			stackTypeWidget.getChangeListener().addListener(this);

			// file
			main.addComponent(buildFilePanel(), 0);

			// segy file
			fileWidget = new FileChooserWidget(false, 3, strings[12], this);
			main.addComponent(fileWidget, 10);

			nameWidget.getChangeListener().addListener(this);

			// import cancel buttons
			LinearLayoutWidget lower = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			lower.addComponent(importButton, 0);
			lower.addComponent(cancelButton, 0);
			importButton.addActionListener(this);
			cancelButton.addActionListener(this);
			lower.addStretch(10);

			getContentPane().add(main, strings[17]);
			getContentPane().add(lower, strings[9]);

			updateImportButton();

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			pack();
			setSize(650, getSize().height);
			setTitle(strings[13]);
			setLocationRelativeTo(null);
			updateImportButton();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent buildFilePanel()
	{
		try
		{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[7]);

			LinearLayoutWidget line = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

			filePathField = line.createTextField("", null, 10);
			filePathField.setEditable(false);
			browseButton = ToolButtonFactory.createButton(line, ComponentKind.FileOpen, "", this);

			line = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			line.addComponent(statusLabel, 10);

			return panel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected boolean validateInput()
	{
		try
		{
			String fName = filePathField.getText();

			statusLabel.setText(" ");
			if (fName.isEmpty()) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[11]);
				return false;
			}

			if (!Tools_FileSystem.exists_file(fName))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[19]);
				return false;
			}

			Segy_Dictionary segy = new Segy_Dictionary();
			segy.setOpenFileName(fName);
			if (!segy.isFileNameValid())
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[16]);
				return false;
			}

			boolean isPost = stackTypeWidget.getSelectedValue().equalsIgnoreCase(strings[15]);
			if (!segy.isValidPostStack(isPost))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(segy.errorMessage);
				return false;
			}

			statusLabel.setForeground(Color.blue);
			statusLabel.setText(strings[14]);
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}


	public void showDialog()
	{
		try
		{
			setVisible(true);
			requestFocus();
			updateImportButton();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected boolean updateImportButton()
	{
		try
		{
			statusLabel.setText(" ");
			importButton.setEnabled(false);
			boolean isOK = true;

			if (!nameWidget.validateName())
				isOK = false;

			if (!validateInput())
				isOK = false;

			Segy segy = new Segy();
			String fName = fileWidget.getFileName();
			segy.setFileName(fName);
			if (!segy.isFileOK())
				isOK = false;

			importButton.setEnabled(isOK);
			return isOK;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return false;
	}

	public void handleGenericObjectListener(Object sender, Object parameters)
	{
		try
		{
			updateImportButton();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == browseButton)
			{
				FileNameExtensionFilter fFilter = new FileNameExtensionFilter(strings[2], Segy_Dictionary.fileExtensions);
				String fName = Tools_Chooser.getFileName(strings[4], fFilter);
				if (fName == null)
					return;
				else
				{
					filePathField.setText(fName);
					updateImportButton();
				}
			}

			if (e.getSource() == importButton)
			{
				if (!updateImportButton())
					return;

				ImportAction action = new ImportAction();
				String path = VolumeProject.getInstance().getDataDirectory();

				action.parameters.string_put(strings[0], stackTypeWidget.getSelectedValue());
				action.parameters.string_put(strings[6], path);
				action.parameters.string_put(strings[8], nameWidget.getVolumeName());
				action.parameters.string_put(strings[5], filePathField.getText());
				action.parameters.string_put(strings[10], fileWidget.getFileName());

				VolumeProject.getInstance().performAction(action);
				dispose();
			}

			if (e.getSource() == cancelButton) {
				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected JButton importButton = new JButton(strings[1]);
	protected JButton cancelButton = new JButton(strings[18]);
	protected VolumeNameWidget nameWidget = new VolumeNameWidget(3);
	protected FileChooserWidget fileWidget;
	protected LabeledSelectorPanel stackTypeWidget = new LabeledSelectorPanel(3, strings[3]);
	protected JTextField filePathField;
	protected JButton browseButton;
	protected JLabel statusLabel = new JLabel(" ");

	private static final String[] strings;

	// decodes the packed string table
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\t';
		int pos = -1;
		outer:
		while (true)
		{
			int key = 106;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int ix = 0; ix < chars.length; ix++)
				{
					int mask;
					switch (ix % 7)
					{
						case 0:
							mask = 66;
							break;
						case 1:
							mask = 17;
							break;
						case 2:
							mask = 109;
							break;
						case 3:
							mask = 32;
							break;
						case 4:
							mask = 12;
							break;
						case 5:
							mask = 23;
							break;
						default:
							mask = 73;
							break;
					}
					chars[ix] = (char) (chars[ix] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage)
				{
					case 0:
						decoded[count++] = value;
						if ((pos += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(pos);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(pos);
							continue outer;
						}
						packed = "";
						packedLength = ""
								.length();
						chunkLength = '\u0006';
						pos = -1;
						break;
				}
				key = 106;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}

}
