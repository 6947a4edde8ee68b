package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class PanelDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, RefractionPanel2.Callback {

	
	protected RefractionPanel2 panel;
	
	protected int resultCode = 0;
	
	public PanelDialog(boolean reboot, boolean acceptButton) {
		super();
		
		try {
			panel = new RefractionPanel2(reboot, this, acceptButton);
			
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(panel, strings[0]);
							
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(650, 750);
			
			setTitle(strings[2]);
			setLocationRelativeTo(null);
			
			setVisible(true);
			requestFocus();				
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onAccepted(RefractionPanel2 sender) {
		try {
			dispose();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onRebinned(RefractionPanel2 sender) {
		try {
			System.out.println(strings[1]);
			
			dispose();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
	}

	@Override
	public void handleGenericObjectListener(Object source, Object value) {
	}

	private static final String[] strings;

	// XOR-decodes the string table at class load
	static {
		String[] decoded = new String[3];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0006';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ (81 ^
					((pos % 7) == 0 ? 56 :
					(pos % 7) == 1 ? 11 :
					(pos % 7) == 2 ? 23 :
					(pos % 7) == 3 ? 77 :
					(pos % 7) == 4 ? 60 :
					(pos % 7) == 5 ? 19 :
					26)));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
	}
}
