package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;

public class RecordDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {
	protected RecordPanel content;
	protected JButton closeButton;
	protected JButton applyButton;
	protected JLabel messageLabel;
	
	private static final String[] STRINGS;
	
	static {
		String[] strings= new String[8];
		int count= decodeStrings(strings, 0, "", '\u001f', 36);
		decodeStrings(strings, count, "", '\u0006', 17);
		STRINGS= strings;
	}
	
	public RecordDialog() {
		this.closeButton= new JButton(STRINGS[3]);
		this.applyButton= new JButton(STRINGS[1]);
		this.messageLabel= new JLabel(STRINGS[7]);

		try {
			this.getContentPane().setLayout(new BorderLayout());
			
			this.content= new RecordPanel();
			
			LinearLayoutWidget layout= new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			layout.addStretch(10);
			layout.addComponent(this.applyButton, 0);
			layout.addComponent(this.closeButton, 0);
			layout.addStretch(10);

			this.applyButton.addActionListener(this);
			this.closeButton.addActionListener(this);

			this.getContentPane().add(this.content, STRINGS[6]);
			this.getContentPane().add(layout, STRINGS[2]);
			
			this.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
			
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.setSize(1050, 850);
			this.setTitle(STRINGS[4]);
			this.setLocationRelativeTo(null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void showItem(int itemId) {
		try {
			RefractionContext.getContext().shotTable();
			
			HashMap_Integer records= RefractionContext.getContext().getRecordMap();
			
			if(records.containsKey(itemId) == false) {
				JOptionPane.showMessageDialog(null, STRINGS[0], STRINGS[5], JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			this.content.showRecord(itemId);
			
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object data) {
	}
	
	protected Database getConnection() {
		try {
			return RefractionContext.getContext().getDatabase();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		return null;
	}
	
	@Override 
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == this.applyButton) {
				this.content.applyChanges();
				
				this.setVisible(false);
			}
			else if(event.getSource() == this.closeButton) {
				this.setVisible(false);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}
	
	// Each chunk of the encoded text is followed by a char holding the length of the next chunk.
	private static int decodeStrings(String[] out, int count, String encoded, int length, int key)
	{
		int pos= 0;
		while(true) {
			char[] chars= encoded.substring(pos, pos + length).toCharArray();
			for(int i= 0; i < chars.length; i++) {
				chars[i]^= key ^ mask(i % 7);
			}
			out[count++]= new String(chars).intern();
			
			pos+= length;
			if(pos >= encoded.length())
				return count;
			
			length= encoded.charAt(pos);
			pos++;
		}
	}
	
	private static int mask(int index)
	{
		switch(index) {
		case 0:
			return 61;
		case 1:
			return 28;
		case 2:
			return 94;
		case 3:
			return 126;
		case 4:
			return 46;
		case 5:
			return 124;
		default:
			return 106;
		}
	}

}
