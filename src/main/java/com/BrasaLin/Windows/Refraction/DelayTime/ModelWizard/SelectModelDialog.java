/*
 * Modal list dialog that lets the user pick one interactive model by name and hands the choice
 * back through the shared application string. The dialog is modal and the constructor itself calls
 * setVisible, so constructing it blocks until a list click or the Close button disposes it. The
 * caller then reads SharedString, which holds the picked name, or null after Close.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectModelDialog extends JDialog implements ActionListener, ListSelectionListener
{
	protected LinearLayoutWidget m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

	protected JButton m_btnCancel = new JButton("Close");

	protected JList<Object> m_tableList = new JList<Object>();
	protected ArrayList<String> m_models = new ArrayList<>();

	public SelectModelDialog(Frame parent, String title) {
		super(parent, title, true);
		try {
			getContentPane().setLayout(new BorderLayout());

			getContentPane().add( new JScrollPane(m_tableList), BorderLayout.CENTER );

			m_tableList.addListSelectionListener(this);
			m_tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// m_models is kept because the selected index maps back into it to recover the name.
			m_models = InteractiveModel.getModelNames();

			m_tableList.setListData( m_models.toArray() );

			m_buttonPanel.addStretch(12);
			m_buttonPanel.addComponent(m_btnCancel, 0);
			m_buttonPanel.addStretch(12);

			m_btnCancel.addActionListener(this);

			getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);

			// Closing with the window frame disposes without touching SharedString, so it keeps
			// whatever value it had before.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(300, 380);
			setLocationRelativeTo(null);
			// On a modal dialog this call does not return until the dialog is disposed.
			setVisible(true);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			// A single click is enough: the first selection stores the name and closes the dialog.
			// The index is checked because -1 is reported when nothing is selected.
			int index = m_tableList.getSelectedIndex();
			if (index >= 0) {
				SharedApplicationData.singleton().SharedString = m_models.get(index);
				dispose();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if ( e.getSource() == m_btnCancel ) {
				SharedApplicationData.singleton().SharedString = null;
				dispose();
				return;
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

}
