package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class ButtonEditor extends DefaultCellEditor
{
	public ButtonEditor(JCheckBox component)
	{
		super(component);

		button.setOpaque(true);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				fireEditingStopped();
			}
		});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		if (isSelected)
		{
			button.setForeground(table.getSelectionForeground());
			button.setBackground(table.getSelectionBackground());
		}
		else
		{
			button.setForeground(table.getForeground());
			button.setBackground(table.getBackground());
		}

		text = (value == null) ? "" : value.toString();
		button.setText(text);

		editing = true;
		cellValue = value;

		return button;
	}

	private static final String[] messages;

	static
	{
		String[] decoded = new String[2];
		int count = 0;
		String source = "";
		int length = source.length();
		char chunk = '\u000f';
		int position = -1;

		// XOR-decodes length-prefixed chunks from the source
		while (length > 0)
		{
			position++;
			char[] chars = source.substring(position, position + chunk).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0:
						mask = 116;
						break;
					case 1:
						mask = 54;
						break;
					case 2:
						mask = 19;
						break;
					case 3:
						mask = 114;
						break;
					case 4:
						mask = 66;
						break;
					case 5:
						mask = 124;
						break;
					default:
						mask = 69;
						break;
				}
				chars[j] = (char)(chars[j] ^ (117 ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			position += chunk;
			if (position < length)
			{
				chunk = source.charAt(position);
				continue;
			}

			break;
		}

		messages = decoded;
	}

	@Override
	public Object getCellEditorValue()
	{
		if (editing)
		{
			if (cellValue instanceof ModelLayer)
			{
				ModelLayer item = (ModelLayer)cellValue;
				LoadDataDialog editor = new LoadDataDialog(item);
				editor.showDialog();

				item.sendPropertyChangedEvent(messages[1]);

				editing = false;
				return new String(text);
			}

			if (cellValue instanceof ModelData)
			{
				ModelData group = (ModelData)cellValue;
				ModelLayer item = group.getLayer();

				InteractiveModel model = item.getModel();

				model.calculateThickness();

				editing = false;
				return new String(text);
			}

			JOptionPane.showMessageDialog(this.button, text + messages[0]);
		}

		editing = false;
		return new String(text);
	}

	@Override
	public boolean stopCellEditing()
	{
		editing = false;
		return super.stopCellEditing();
	}

	@Override
	protected void fireEditingStopped()
	{
		super.fireEditingStopped();
	}

	protected JButton button;

	private String text;
	private boolean editing;
	private Object cellValue;

	{
		button = new JButton();
	}
}
