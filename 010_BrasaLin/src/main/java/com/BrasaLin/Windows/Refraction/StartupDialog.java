package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.LabeledSelectorPanel;
import com.BrasaLin.Windows.Shared.ListEditorPanel;
import com.BrasaLin.Windows.Shared.OptionsPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class StartupDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected JButton cancelButton = new JButton(strings[5]);
	protected JButton confirmButton = new JButton(strings[0]);
	protected ControlFlags statusPanel = new ControlFlags(3, ControlFlags.Counter.Statics);
	protected ListEditorPanel selectionPanel = new ListEditorPanel(strings[2]);
	protected LabeledSelectorPanel textField = new LabeledSelectorPanel(3, strings[6]);
	protected OptionsPanel optionsField = new OptionsPanel(3);
	protected FileChooserWidget directoryField;
	
	public StartupDialog() {
		super();
		
		
		try {
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			mainLayout.addComponent(statusPanel, 0);
			
			String homeDirectory = SharedApplicationData.singleton().homeSubDirectory(strings[7]);
			directoryField = new FileChooserWidget(true, 3, strings[3], this);
			directoryField.setPath(homeDirectory);
			mainLayout.addComponent(directoryField, 0);
			
			LinearLayoutWidget buttonRow = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			buttonRow.addComponent(textField, 10);
			buttonRow.addComponent(optionsField, 10);
			mainLayout.addComponent(selectionPanel, 10);
							
			LinearLayoutWidget footerLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			footerLayout.addComponent(cancelButton, 0);
			footerLayout.addComponent(confirmButton, 0);
			
			cancelButton.addActionListener(this);
			confirmButton.addActionListener(this);
			
			footerLayout.addStretch(10);
						
			getContentPane().add(mainLayout, strings[1]);
			getContentPane().add(footerLayout, strings[8]);
					
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(650, 700);
			
			setTitle(strings[4]);
			setLocationRelativeTo(null);
			
			setVisible(true);
			requestFocus();				
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
		
	
	protected boolean canProceed() {
		try {
			if (statusPanel.isComplete() == false)
				return false;
			
			// Must be at least one item on the list
			
			if (selectionPanel.getItems().size() < 1)
				return false;		
			
			
			return true; 
			
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == cancelButton) {
				dispose();
				return;
			}
			
			if (event.getSource() == confirmButton) {
				
				dispose();
				return;
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object value) {
	}

	private static final String[] strings;

	// XOR-decodes the string table at class load
	static {
		String[] decoded = new String[9];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0006';
		int offset = -1;
		int key = 19;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ (key ^
					((pos % 7) == 0 ? 103 :
					(pos % 7) == 1 ? 126 :
					(pos % 7) == 2 ? 21 :
					(pos % 7) == 3 ? 96 :
					(pos % 7) == 4 ? 90 :
					(pos % 7) == 5 ? 15 :
					8)));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\u0012';
			offset = -1;
			key = 26;
		}
		strings = decoded;
	}
}
