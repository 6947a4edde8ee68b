package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Uphole.SelectionState;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TableSelectionPanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener, DocumentListener, ItemListener
{
	protected SelectionState state;
	
	protected boolean inputValid;

	protected LinearLayoutWidget contentPanel;
	protected LinearLayoutWidget tableRow;

	protected LinearLayoutWidget nameBox;
	protected JTextField nameField;

	protected LinearLayoutWidget sourceBox;
	protected ComboStringListWrapper sourceCombo;

	protected JComboBox<String> modeCombo;

	protected JLabel statusLabel;
	protected JLabel headerLabel;

	protected GridLayoutWidget columnGrid;
	protected int rowIndex;

	public TableSelectionPanel(SelectionState s)
	{
		super(Direction.Vertical, 3, null);
		
		inputValid = false;
		
		contentPanel = new LinearLayoutWidget(Direction.Vertical, 3, null);
		tableRow = new LinearLayoutWidget(Direction.Horizontal, 3, null);

		nameBox = new LinearLayoutWidget(Direction.Vertical, 3, messages[3]);
		nameField = new JTextField("");

		sourceBox = new LinearLayoutWidget(Direction.Vertical, 3, messages[9]);
		sourceCombo = new ComboStringListWrapper();
		modeCombo = new JComboBox<String>();

		statusLabel = new JLabel(" ", JLabel.CENTER);

		headerLabel = new JLabel(messages[5]);

		columnGrid = new GridLayoutWidget(3, messages[0]);

		try
		{
			this.state = s;
			
			addComponent(contentPanel, 0);

			contentPanel.addComponent(headerLabel, 0);
			headerLabel.setForeground(Color.blue);
			
			contentPanel.addComponent(new JLabel(" ", JLabel.CENTER), 10);

			contentPanel.addComponent(nameBox, 0);
			nameBox.addComponent(nameField, 0);
			nameField.getDocument().addDocumentListener(this);

			contentPanel.addComponent(sourceBox, 0);
			sourceBox.addComponent(sourceCombo, 0);
			
			sourceCombo.setStringArray(RefractionProject.getInstance().getTableManager().getTableNames());
			sourceCombo.addActionListener(this);

			contentPanel.addComponent(statusLabel, 0);
			statusLabel.setForeground(Color.red);
			
			contentPanel.addComponent(columnGrid, 0);
			for(int i = 0; i < 10; ++i)
			{
				columnGrid.addComponent(new JLabel(" "), i, 1);
			}

			refreshColumns();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void refreshColumns()
	{
		try
		{
			String name = sourceCombo.getSelectedString();

			if( name.length() > 0 && RefractionProject.getInstance().getTableManager().hasTable(name) )
			{
				name = messages[8] + name;

				Table_Abstract table = RefractionProject.getInstance().getTableManager().getTable(sourceCombo.getSelectedString(), name, 1);

				ArrayList<String> columns = table.column_listOfNames();

				//clear old info
				int j = 0;

				columnGrid.removeAll();

				if(columns.size() < 2)
				{
					statusLabel.setText(messages[7]);
					statusLabel.setForeground(Color.red);
					inputValid = false;
				}
				else
				{
					inputValid = true;
				}

				//parse new info
				for( String n : columns )
				{
					JLabel l = new JLabel(n);
					columnGrid.addComponent(l, j++, 1);

					if( inputValid )
					{
						l.setForeground(Color.blue);
					}
					else
					{
						l.setForeground(Color.red);
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void validateInput()
	{
		try
		{
			inputValid = false;

			String name = nameField.getText();

			if( name.length() < 1 )
			{
				statusLabel.setText( messages[2] );
				statusLabel.setForeground( Color.red );

				return;
			}

			if( ! Tools_Strings.isAlphaNumeric(name, true, false) )
			{
				statusLabel.setText( messages[4] );
				statusLabel.setForeground( Color.red );

				return;
			}

			if( Tools_Strings.startsWithNumber(name) )
			{
				statusLabel.setText( messages[1] );
				statusLabel.setForeground( Color.red );

				return;
			}

			name = sourceCombo.getSelectedString();

			if( name.length() < 1 )
			{
				statusLabel.setText( messages[10] );
				statusLabel.setForeground( Color.red );

				return;
			}

			statusLabel.setText( messages[6] );
			statusLabel.setForeground( Color.blue );

			inputValid = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void saveChoices()
	{
		try
		{
			this.state.source = sourceCombo.getSelectedString();
			this.state.name = nameField.getText();
			this.state.flag = modeCombo.getSelectedIndex() == 0;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onEnter()
	{
		
	}

	@Override
	public void onLeave()
	{
		
	}

	@Override
	public GenericObjectListener getListener() 
	{
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			validateInput();
			
			if( e.getSource() == sourceCombo )
				refreshColumns();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean isInputValid() 
	{
		return inputValid;
	}

	@Override
	public void handleGenericObjectListener(Object arg0, Object arg1) 
	{
		try
		{
			validateInput();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent arg0) 
	{
		try
		{
			validateInput();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) 
	{
		try
		{
			validateInput();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent arg0) 
	{
		try
		{
			validateInput();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) 
	{
		try
		{
			validateInput();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	private static final String[] messages;

	// decodes the message table from two packed, length-prefixed sections
	static 
	{
		String[] decoded = new String[11];
		int count = 0;

		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u000f';
		int pos = -1;
		int key = 6;
		boolean secondPart = false;

		while( true )
		{
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);

			char[] cs = chunk.toCharArray();
			for(int i = 0; i < cs.length; ++i)
			{
				int mask;
				switch( i % 7 )
				{
					case 0:
						mask = 51;
						break;
					case 1:
						mask = 105;
						break;
					case 2:
						mask = 123;
						break;
					case 3:
						mask = 112;
						break;
					case 4:
						mask = 16;
						break;
					case 5:
						mask = 37;
						break;
					default:
						mask = 106;
						break;
				}
				cs[i] = (char) (cs[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(cs).intern();

			if( (pos += chunkLength) < packedLength )
			{
				chunkLength = packed.charAt(pos);
				continue;
			}

			if( secondPart )
				break;

			secondPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0015';
			pos = -1;
			key = 80;
		}

		messages = decoded;
	}
}
