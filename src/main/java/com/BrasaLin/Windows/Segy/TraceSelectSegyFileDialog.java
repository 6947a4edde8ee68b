/*
 * Dialog that writes a header-filtered copy of a SEG-Y file. The user picks input and output
 * files, a one-based header byte offset and minimum and maximum accepted values. Pressing OK runs
 * work, which checks the files and then passes the zero-based offset and the limits to
 * outputHeaderFilteredVersion. The constructor shows the dialog as application-modal, so it does
 * not return until the dialog is closed.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceSelectSegyFileDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected FileWidget m_inputWidget, m_outputWidget;
	/**
	 * Default offset 97, with both limits 300.
	 */
	protected JTextField m_textOffset = new JTextField("97");
	protected JTextField m_textMinValid = new JTextField("300");
	protected JTextField m_textMaxValid = new JTextField("300");
	protected JLabel m_label=new JLabel("");
	protected JButton m_btnOK;
	protected JButton m_btnCancel;

	public TraceSelectSegyFileDialog()
	{
		try
		{
			m_inputWidget=new FileWidget(false, 3, "Input file name", this);
			m_outputWidget = new FileWidget(false, 3, "Output file name", this);
			m_outputWidget.setEditable();

			LinearLayoutWidget main=LinearLayoutWidget.vert(0,null);
			main.addComponent(m_inputWidget,0);
			main.addComponent(m_outputWidget,0);


			GridLayoutWidget grid;
			grid=main.createGridLayoutWidget(3,"Selection options",0);
			grid.addSimple(0,new JLabel("Header offset"),m_textOffset);
			grid.addSimple(1, new JLabel("Minimum acceptable"), m_textMinValid);
			grid.addSimple(2, new JLabel("Maximum acceptable"), m_textMaxValid);


			LinearLayoutWidget bottom;
			bottom=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			m_btnOK=bottom.createButton("Create output file",this,0);
			m_btnCancel=bottom.createButton("Cancel",this,0);
			bottom.addComponent(m_label,10);

			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			//other
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			// Width is fixed after pack, and the packed height is kept.
			this.setSize(850,this.getSize().height);
			this.setTitle("segy file header filter utility");
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}


	/**
	 * Does nothing; file names are read from the widgets only when work runs.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		
	}


	/**
	 * Checks, in order, that the input exists and is valid SEG-Y, that the output does not exist,
	 * and that the two names differ ignoring case. Each failure shows red text and returns false,
	 * which keeps the dialog open.
	 */
	public boolean work()
	{
		try
		{
			String inputFile= m_inputWidget.getText();
			String outputFile = m_outputWidget.getText();

			m_label.setForeground(Color.RED);

			if (!Tools_FileSystem.exists_file(inputFile))
			{
				m_label.setText("Input file does not exist");
				return false;
			}

			Segy segy = new Segy();
			segy.setFileName(inputFile);

			if (!segy.isFileOK())
			{
				m_label.setText("Input file is not a valid segy file");
				return false;
			}

			if (Tools_FileSystem.exists_file(outputFile))
			{
				m_label.setText("Output file already exists");
				return false;
			}

			if (inputFile.equalsIgnoreCase(outputFile))
			{
				m_label.setText("Same files");
				return false;
			}

			m_label.setForeground(Color.BLUE);
			m_label.setText("");
			// Repaints the cleared label at once, since the write below runs on the event thread.
			m_label.paintImmediately(0,0,1000,30);

			//run it
			int header;
			// The upper bound 237 matches the last four-byte start in a 240-byte header.
			header=Tools_Widget.extractInteger(m_textOffset,1, 1,237);
			int min, max;
			min=Tools_Widget.extractInteger(m_textMinValid, 1,-9999999,999999999);
			max = Tools_Widget.extractInteger(m_textMaxValid, 1, -9999999, 999999999);

			// The offset is passed zero-based, e.g. the default 97 becomes 96.
			segy.outputHeaderFilteredVersion(outputFile,header-1,min,max);

			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_btnOK)
			{
				// The dialog closes only after a successful write.
				if (!work())
					return;

				dispose();
			}

			if (e.getSource() == m_btnCancel)
				dispose();

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
