package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class IndexPickerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener,
	IParameterWidgetListener, ItemListener {
	protected	JButton				okButton, cancelButton;
	protected	JComboBox<String>	valueCombo;

	protected	boolean	confirmed;
	//================================================================================


	
	
	//================================================================================
	public IndexPickerDialog() {
		confirmed		= false;
		okButton		= new JButton(strings[5]);
		cancelButton	= new JButton(strings[1]);
		valueCombo		= new JComboBox<String>();

		try {
			getContentPane().setLayout(new BorderLayout());

			for (int i = 1; i <= 10; i++)
				valueCombo.addItem(Integer.toString(i));
			valueCombo.setSelectedIndex(RefractionContext.getInstance().getIndex() - 1);

			LinearLayoutWidget baseGroup = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget group = baseGroup.createVertical(3, strings[0], 0);
			group.add(valueCombo);

			LinearLayoutWidget buttonGroup = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonGroup.addComponent(okButton, 0);
			buttonGroup.addComponent(cancelButton, 0);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonGroup.addStretch(10);

			getContentPane().add(baseGroup, strings[2]);
			getContentPane().add(buttonGroup, strings[4]);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setSize(350, 150);
			setTitle(strings[3]);
			setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//================================================================================
	
	
	//================================================================================
	public void display() {
		try {
			confirmed	= false;
			setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//================================================================================
	
	
	//================================================================================
	@Override
	public void actionPerformed(ActionEvent e) {
		int				value;

		try {
			if (e.getSource() == okButton) {
				value	= valueCombo.getSelectedIndex() + 1;

				try {
					if (RefractionContext.getInstance().getIndex() != value)
						RefractionContext.getInstance().getCache().reset();
				} catch (Exception ex) {
					throw(ex);
				}

				RefractionContext.getInstance().setIndex(value);

				confirmed	= true;
				dispose();
			} 

			try {
				if (e.getSource() == cancelButton)
					dispose();
			} catch (Exception ex) {
				throw(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} 
	}
	//================================================================================
	
	
	//================================================================================
	@Override
	public void itemStateChanged(ItemEvent ev) {
	}
	//================================================================================
	@Override
	public void handleGenericObjectListener(Object source, Object data) {
		try {
			if (source == valueCombo) {
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//================================================================================
	@Override
	public void handleParameterWidgetChanged(Object source) {
	}
	//================================================================================

	
	private static final String[] strings = decodeStrings();

	private static String[] decodeStrings() {
		final String[]		t	= new String[6];
		int					j	= 0;

		j	= decodeSegment(t, j, "", '8', 34);
		decodeSegment(t, j, "", '\u0005', 119);

		return t;
	}
	//================================================================================
	// Each chunk of the segment is followed by a char holding the next chunk's length.
	private static int decodeSegment(String[] t, int j, String s, char c, int d) {
		int		p	= -1, l = s.length();

		do {
			p++;
			t[j++]	= new String(decode(s.substring(p, p + c).toCharArray(), d)).intern();

			p	+= c;
			if (p < l)
				c	= s.charAt(p);
		} while (p < l);

		return j;
	}
	//================================================================================
	private static char[] decode(char[] b, int d) {
		int		q;

		for (int b0 = b.length, i = 0; b0 > i; i++)
			b[i]	^= d ^ ((q = i % 7) == 0 ? '-' : q == 1 ? '\007' : q == 2 ? 
					'\001' : q == 3 ? '3' : q == 4 ? '>' : q == 5 ? 'H' : 'c');
		return b;
	}
	//================================================================================
	//================================================================================
	//================================================================================
}
