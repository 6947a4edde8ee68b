/*
 * Shows the SEG-Y text header as 40 lines of 80 characters, decoded with the character set picked
 * in the combo box. It listens to the Segy object and rebuilds the list whenever that object
 * notifies, and again whenever the selection changes. Both paths go through reload, which builds a
 * fresh list model each time.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class Segy_EbcdicWidget extends LinearLayoutWidget implements ItemListener,GenericObjectListener.Listener
{
	protected Segy m_segy;
	
	protected JComboBox<String> m_combo = new JComboBox<String>();
	protected JList<String> m_list = new JList<String>();

	public Segy_EbcdicWidget(Segy segy)
	{
		super(Direction.Vertical,3,null);

		try
		{
			m_segy = segy;
			m_segy.getListenerController().addListener(this);

			LinearLayoutWidget top = createLinearLayoutWidget(Direction.Horizontal,3,null,0);
			top.addComponent(new JLabel("Select encoding"),0);
			top.addComponent(m_combo,10);

			m_combo.addItem("ASCII (no encoding)");
			m_combo.addItem("EBCDIC - Microsoft version");
			m_combo.addItem("EBCDIC - IBM PC version");
			m_combo.addItem("EBCDIC - IBM System 390");
			// The default is chosen before the item listener is added, so it triggers no reload,
			// and the list stays empty until the Segy object first notifies.
			m_combo.setSelectedIndex(3);
			m_combo.addItemListener(this);

			m_list.setFont(new Font("Monospaced",Font.PLAIN,12));
			addComponent(new JScrollPane(m_list),10);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void reload()
	{
		try
		{
			DefaultListModel<String> model = new DefaultListModel<String>();
			if (!m_segy.isFileOK())
			{
				m_list.setModel(model);
				return;
			}

			byte[] ebcdic = m_segy.ebcdicBytes();

			if (m_combo.getSelectedIndex() == 0)
			{
				// 40 lines of 80 bytes cover the 3200-byte text header; index 0 decodes the bytes
				// with the platform's default charset.
				for (int n = 0;n < 40;++n)
					model.addElement(new String(ebcdic,n*80,80));
			}
			else
			{
				String characters = "";
				// Indices 1 to 3 map to Java charset names; an unsupported name throws before
				// setModel runs, so the previous list stays on show.
				if (m_combo.getSelectedIndex() == 1)
					characters = "Cp037";
				else if (m_combo.getSelectedIndex() == 2)
					characters = "Cp437";
				else if (m_combo.getSelectedIndex() == 3)
					characters = "Cp1047";

				for (int n = 0;n < 40;++n)
				{
					String s = new String(ebcdic,n*80,80,characters);
					model.addElement(s);
				}
			}
			m_list.setModel(model);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object sender,Object data)
	{
		try
		{
			if (sender != m_segy)
				return;
			reload();
			return;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return;
		}
	}

	/**
	 * Swing fires this for both the deselected and the selected item, so one change runs reload
	 * twice, and each run rebuilds the list from scratch.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			reload();		
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
