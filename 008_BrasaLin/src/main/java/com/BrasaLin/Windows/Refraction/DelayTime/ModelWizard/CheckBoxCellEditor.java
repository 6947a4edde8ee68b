package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class CheckBoxCellEditor extends DefaultCellEditor{
	
	public CheckBoxCellEditor(JCheckBox checkBox) {
		super(checkBox); 
		button.setOpaque(true); 
		button.addActionListener( new ActionListener(){ @Override public void actionPerformed( ActionEvent evt ){ fireEditingStopped(); }});
	}

	protected JButton button = new JButton();
	private String text;
	private boolean editing;
	private Object value;
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
		int flag = DelayTimeModel.getBranchFlag();
		if( isSelected ){
			button.setForeground(table.getSelectionForeground());
			button.setBackground(table.getSelectionBackground());
			if( flag == 0 ){
				button.setForeground(table.getForeground());
				button.setBackground(table.getBackground());
			}
		}else{
			button.setForeground(table.getForeground());
			button.setBackground(table.getBackground());
		}
		text = value == null ? "" : value.toString();
		button.setText(text);
		editing = true;
		this.value = value;
		return button;
	}
	
	@Override
	public Object getCellEditorValue(){
		int flag = DelayTimeModel.getBranchFlag();
		if( editing ){
			done: {
				if( value instanceof DelayTimeValue ){
					DelayTimeValue node = (DelayTimeValue) value;
					ValueEditor editor = new ValueEditor(node);
					editor.edit();
					node.setLabel(strings[1]);
					if( flag != 0 )
						break done;
				}
				if( value instanceof ValueEntry ){
					ValueEntry entry = (ValueEntry) value;
					DelayTimeValue node = entry.getValue();
					DelayTimeModel model = node.getModel();
					model.update();
					if( flag != 0 )
						break done;
				}
				JOptionPane.showMessageDialog(button, text + strings[0]);
			}
		}
		editing = false;
		return new String(text);
	}
	
	@Override
	public boolean stopCellEditing() {
		editing = false;
		return super.stopCellEditing();
	}

	@Override
	protected void fireEditingStopped() {
		super.fireEditingStopped();
	} 
	
	private static final String[] strings;

	// Decodes the string table.
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000f';
		int position = -1;
		outer: while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int key = 27;
			int index = 0;
			while (true) {
				if (chars.length <= index) {
					String value = new String(chars).intern();
					decoded[count++] = value;
					if ((position += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				}
				int mask;
				switch (index % 7) {
					case 0:
						mask = 35;
						break;
					case 1:
						mask = 45;
						break;
					case 2:
						mask = 32;
						break;
					case 3:
						mask = 79;
						break;
					case 4:
						mask = 60;
						break;
					case 5:
						mask = 16;
						break;
					default:
						mask = 83;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
		}
	}
}
