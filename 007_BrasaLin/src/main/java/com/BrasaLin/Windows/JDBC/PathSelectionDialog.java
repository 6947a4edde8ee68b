package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PathSelectionDialog extends JDialog
	implements
		ActionListener,
		ListSelectionListener,
		ItemListener,
		DocumentListener,
		EventSource.SelectionCallback
{

	protected LinearLayoutWidget buttonBar = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );

	protected JButton closeButton = new JButton(STRINGS[34]);

	protected JList leftList = new JList();
	protected ArrayList<String> leftItems = new ArrayList<String>();

	protected JList rightList = new JList();
	protected ArrayList<String> rightItems = new ArrayList<String>();

	protected JTextField queryField = new JTextField("");
	protected JTextField primaryPathField = new JTextField("");
	protected JTextField secondaryPathField = new JTextField("");

	protected JTextField customPathField = new JTextField("");
	protected JButton applyPrimaryButton = new JButton(STRINGS[37]);
	protected JButton applySecondaryButton = new JButton(STRINGS[36]);

	protected JCheckBox confirmCheckBox = new JCheckBox(STRINGS[12]);

	protected JButton applyCustomButton = new JButton(STRINGS[11]);

	protected JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);
	protected GridLayoutWidget fieldGrid = new GridLayoutWidget(3, null);

	protected LinearLayoutWidget mainPanel = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, null );

	protected Database database;
	protected String appMode;
	protected boolean refractionEnabled = false;

	protected JButton addQueryButton;

	protected boolean isRefractionVariant = false;
	protected boolean isRefractionAlt = false;
	protected boolean selectionBusy = false;

	public boolean accepted = false;
	public String result = "";

	public PathSelectionDialog(String appMode, Frame parentFrame, String title, Database db)
	{
		super(parentFrame, title, true);

		try
		{
			if (AppType.isRefraction())
			{
				RefractionProject project = RefractionProject.getInstance();
				if (db == project.getDatabase())
				{
					isRefractionVariant = appMode.equalsIgnoreCase(STRINGS[17]);
					isRefractionAlt = appMode.equalsIgnoreCase(STRINGS[3]);
					refractionEnabled = isRefractionVariant || isRefractionAlt;
				}
			}

			if (AppType.isVelocity())
			{
				isRefractionVariant = appMode.equalsIgnoreCase(STRINGS[4]);
				isRefractionAlt = appMode.equalsIgnoreCase(STRINGS[32]);
				refractionEnabled = isRefractionVariant || isRefractionAlt;
			}

			database = db;
			this.appMode = appMode;

			getContentPane().setLayout(new BorderLayout());

			getContentPane().add( this.mainPanel, STRINGS[26] );

			leftItems.add(STRINGS[16]);
			leftItems.add(STRINGS[20]);
			leftItems.add(STRINGS[31]);
			leftItems.add(STRINGS[29]);

			mainPanel.createLabel(STRINGS[10], 2, 0 );
			mainPanel.addComponent( new JScrollPane(leftList), 10 );
			leftList.setListData(leftItems.toArray());
			leftList.addListSelectionListener(this);
			leftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			mainPanel.createLabel(STRINGS[15], 2, 0 );
			mainPanel.addComponent( new JScrollPane(rightList), 20 );
			rightList.setListData(rightItems.toArray());
			rightList.addListSelectionListener(this);
			rightList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


			mainPanel.createLabel(STRINGS[38], 2, 0 );
			mainPanel.addComponent( queryField, 0 );
			queryField.getDocument().addDocumentListener(this);

			mainPanel.addComponent( fieldGrid, 0 );

			if (refractionEnabled)
			{
				fieldGrid.addComponent( primaryPathField, 0, 0, 1.0, 10.0 );
				fieldGrid.addComponent(applyPrimaryButton, 0, 1, 1.0, 0.0);
				fieldGrid.addComponent(secondaryPathField, 1, 0, 1.0, 10.0);
				fieldGrid.addComponent(applySecondaryButton, 1, 1, 1.0, 0.0);
				fieldGrid.addComponent(confirmCheckBox, 2, 1, 1.0, 0.0);
				confirmCheckBox.setSelected(true);
				fieldGrid.addComponent( statusLabel, 2, 0, 1.0, 10.0 );
				applyPrimaryButton.addActionListener(this);
				applySecondaryButton.addActionListener(this);
				primaryPathField.setEditable(false);
				secondaryPathField.setEditable(false);
			}
			else
			{
				fieldGrid.addComponent(customPathField, 0, 0, 1.0, 10.0);
				fieldGrid.addComponent(applyCustomButton, 0, 1, 1.0, 0.0);
				fieldGrid.addComponent(statusLabel, 1, 0, 1.0, 10.0);
				applyCustomButton.addActionListener(this);
				customPathField.setEditable(false);
			}
			
			buttonBar.addComponent(closeButton, 0 );
			buttonBar.addStretch( 12 );
			
			addQueryButton = buttonBar.createButton(STRINGS[28], this, 0 );

			closeButton.addActionListener(this);

			loadSqlList();

			getContentPane().add(buttonBar, STRINGS[1]);

			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(950, 780);
			setLocationRelativeTo(null);
			setVisible(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void loadSqlList()
	{
		try
		{
			rightItems = SharedApplicationData.singleton().getListSQL(STRINGS[27]);
			rightList.setListData(rightItems.toArray());
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			if (selectionBusy)
				return;

			selectionBusy = true;

			if (e.getSource() == leftList)
			{
				int idx = leftList.getSelectedIndex();
				if (idx >= 0)
					queryField.setText(leftItems.get(idx));
				rightList.clearSelection();
			}

			if (e.getSource() == rightList)
			{
				int idx = rightList.getSelectedIndex();
				if (idx >= 0)
					queryField.setText(rightItems.get(idx));
				leftList.clearSelection();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}


		selectionBusy = false;
	}

	protected void applyPrimary()
	{
		String msg = "";

		try
		{
			if (confirmCheckBox.isSelected())
			{
				int n = JOptionPane.showConfirmDialog(this, STRINGS[5], STRINGS[21], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (n != JOptionPane.YES_OPTION)
					return;
			}

			try
			{
				String path = primaryPathField.getText();
				database.execute(path);

				if (AppType.isRefraction())
					RefractionProject.getInstance().onPrimaryStatementExecuted();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			msg = e.getMessage();
			ExceptionMonitor.add(e);

			try
			{
				JOptionPane.showMessageDialog(null, STRINGS[6], STRINGS[2], JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}

	protected void applySecondary()
	{
		String msg = "";

		try
		{
			if (confirmCheckBox.isSelected())
			{
				int n = JOptionPane.showConfirmDialog(this, STRINGS[9], STRINGS[0], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (n != JOptionPane.YES_OPTION)
					return;
			}

			try
			{
				String path = secondaryPathField.getText();
				database.execute(path);
				if (AppType.isRefraction())
					RefractionProject.getInstance().onSecondaryStatementExecuted();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			msg = e.getMessage();
			ExceptionMonitor.add(e);

			try
			{
				JOptionPane.showMessageDialog(null, STRINGS[6], STRINGS[7], JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}

	protected void applyCustom()
	{
		String msg = "";

		try
		{
			try
			{
				String path = customPathField.getText();
				database.execute(path);
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			msg = e.getMessage();
			ExceptionMonitor.add(e);

			try
			{
				JOptionPane.showMessageDialog(null, STRINGS[30], STRINGS[23], JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}

	@Override
	public void setQueryText(EventSource source, String newQuery)
	{
		try
		{
			queryField.setText(newQuery);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void acceptSelection()
	{
		try
		{
			accepted = true;
			result = queryField.getText();
			dispose();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == applyPrimaryButton)
			{
				applyPrimary();
				return;
			}

			if (e.getSource() == applySecondaryButton)
			{
				applySecondary();
				return;
			}

			if (e.getSource() == applyCustomButton)
			{
				if (appMode.equalsIgnoreCase(STRINGS[25]))
				{
					acceptSelection();
					return;
				}
				applyCustom();
				return;
			}


			if (e.getSource() == addQueryButton)
			{
				String q = queryField.getText();
				if (q == null)
					return;
				if (q.length() < 1)
					return;
				SharedApplicationData.singleton().appendSQL(STRINGS[13], q);
				loadSqlList();
			}
			if (e.getSource() == closeButton)
			{
				dispose();
				return;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void updateButtonStates()
	{
		try
		{
			String sql = queryField.getText();

			primaryPathField.setText(STRINGS[24] + sql);
			secondaryPathField.setText(STRINGS[22] + sql);

			boolean isRefractionQuery = Tools_Strings.startsWithIgnoreCase(sql, STRINGS[19]) || Tools_Strings.startsWithIgnoreCase(sql, STRINGS[14]);

			applySecondaryButton.setEnabled(!isRefractionQuery);
			applyPrimaryButton.setEnabled(!isRefractionQuery);

			if (isRefractionQuery)
			{
				statusLabel.setText(STRINGS[33]);
				statusLabel.setForeground(Color.red);
			}
			else
			{
				statusLabel.setText(STRINGS[8]);
				statusLabel.setForeground(Color.blue);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void updatePathText()
	{
		try
		{
			String sql = queryField.getText();
			customPathField.setText(STRINGS[18] + appMode + STRINGS[35] + sql);
			applyCustomButton.setEnabled(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent event)
	{

		try
		{
			if (refractionEnabled)
				updateButtonStates();
			else
				updatePathText();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}

	@Override
	public void removeUpdate(DocumentEvent event)
	{
		try
		{
			if (refractionEnabled)
				updateButtonStates();
			else
				updatePathText();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent event)
	{
		try
		{
			if (refractionEnabled)
				updateButtonStates();
			else
				updatePathText();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	private static final String[] STRINGS;

	// Decodes the XOR-encoded string table
	static
	{
		String[] table = new String[39];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u001b';
		int pos = -1;
		outer:
		while (true)
		{
			int key = 4;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int phase = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++)
				{
					int mask;
					switch (idx % 7)
					{
						case 0:
							mask = 3;
							break;
						case 1:
							mask = 89;
							break;
						case 2:
							mask = 14;
							break;
						case 3:
							mask = 67;
							break;
						case 4:
							mask = 1;
							break;
						case 5:
							mask = 16;
							break;
						default:
							mask = 29;
							break;
					}
					chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (phase)
				{
					case 0:
						table[count++] = decoded;
						if ((pos += chunkLength) < dataLength)
						{
							chunkLength = data.charAt(pos);
							break;
						}
						STRINGS = table;
						break outer;
					default:
						table[count++] = decoded;
						if ((pos += chunkLength) < dataLength)
						{
							chunkLength = data.charAt(pos);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '\u000b';
						pos = -1;
						break;
				}
				key = 22;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				phase = 0;
			}
		}
	}

}
