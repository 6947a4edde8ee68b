package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Math.PlaneFit;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TransformDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	// Parent project
	protected RefractionModel project;

	// User controls
	protected JButton cancelButton;
	protected JButton okButton;
	protected ComboStringListWrapper columnCombo;
	protected ArrayList<JTextField> xTextFields;
	protected ArrayList<JTextField> yTextFields;
	protected ArrayList<JTextField> zTextFields;

	private static final String []labels;

	// Decode the scrambled string table
	static
	{
		String[] decoded = new String[30];
		int count = decodeBlock("", '\n', 3, decoded, 0);
		decodeBlock("", '\u0002', 54, decoded, count);
		labels = decoded;
	}

	// Decode a block of length-prefixed scrambled strings into the table
	private static int decodeBlock(String block, char firstLength, int key, String[] out, int count)
	{
		int length = block.length();
		int chunkLength = firstLength;
		int pos = 0;

		while (true)
		{
			char[] chars = block.substring(pos, pos + chunkLength).toCharArray();

			for (int i = 0; i < chars.length; ++i)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 20;
						break;
					case 1:
						mask = 100;
						break;
					case 2:
						mask = 18;
						break;
					case 3:
						mask = 56;
						break;
					case 4:
						mask = 122;
						break;
					case 5:
						mask = 127;
						break;
					default:
						mask = 75;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}

			out[count++] = new String(chars).intern();

			pos += chunkLength;
			if (pos >= length)
				return count;

			chunkLength = block.charAt(pos);
			++pos;
		}
	}

	// Constructor
	public TransformDialog()
	{
		super();

		cancelButton = new JButton(labels[3]);
		okButton = new JButton(labels[21]);
		columnCombo = new ComboStringListWrapper();
		xTextFields = new ArrayList<JTextField>();
		yTextFields = new ArrayList<JTextField>();
		zTextFields = new ArrayList<JTextField>();

		try
		{
			project = RefractionModel.getInstance();
			ParameterTree tree = project.parameterTree().ParameterTree_get(labels[16]);

			// Create the layout
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget LVC = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget columnLayout = LVC.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[29], 0);
			columnLayout.addComponent(columnCombo, 0);
			columnCombo.listener().addListener(this);
			GridLayoutWidget GLW = LVC.createGridLayoutWidget(3, 0);

			for (int i = 0; i < 3; ++i)
			{
				String name = labels[20]+String.valueOf(i+1);
				JTextField xTextField = new JTextField("");
				JTextField yTextField = new JTextField("");
				JTextField zTextField = new JTextField("");

				GLW.addSimple(i, new JLabel(name), xTextField, yTextField, zTextField);

				xTextFields.add(xTextField);
				yTextFields.add(yTextField);
				zTextFields.add(zTextField);

				xTextField.setText(tree.string_get(labels[22]+String.valueOf(i), ""));
				yTextField.setText(tree.string_get(labels[10]+String.valueOf(i), ""));
				zTextField.setText(tree.string_get(labels[6]+String.valueOf(i), ""));
			}

			// Create the button row
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addStretch(10);
			buttonLayout.addComponent(okButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
			buttonLayout.addStretch(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			// Paint the dialog
			getContentPane().add(LVC, labels[1]);
			getContentPane().add(buttonLayout, labels[26]);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			pack();

			populateColumnCombo();

			setTitle(labels[19]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Populate the column combo
	protected void populateColumnCombo()
	{
		try
		{
			boolean includeShots = true;
			boolean includeReceivers = true;

			ArrayList<String> allColumns = null;

			if (!includeReceivers && includeShots)
				allColumns = getJdbcHelper().getColumnNames(labels[11]);
			if (includeReceivers && !includeShots)
				allColumns = getJdbcHelper().getColumnNames(labels[4]);
			if (includeReceivers && includeShots)
			{
				JdbcSession jdbcHelper = getJdbcHelper();
				allColumns = jdbcHelper.getSharedColumnNames(labels[14], labels[27]);
			}
			
			columnCombo.setEnabled(allColumns != null);

			ArrayList<String> usedColumns = new ArrayList<String>();

			usedColumns.add(labels[5]);
			usedColumns.add(labels[7]);
			usedColumns.add(labels[9]);
			usedColumns.add(labels[2]);
			usedColumns.add(labels[13]);
			usedColumns.add(labels[23]);
			usedColumns.add(labels[15]);
			usedColumns.add(labels[25]);
			usedColumns.add(labels[0]);

			if (allColumns != null)
			{
				for (String fieldName : usedColumns)
				{
					if (allColumns.contains(fieldName))
						allColumns.remove(fieldName);
				}

				columnCombo.setStringArray(allColumns);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Save the fields
	protected void saveFields()
	{
		try
		{
			ParameterTree tree = project.parameterTree().ParameterTree_get(labels[8]);

			for (int i = 0; i < 3; ++i)
			{
				tree.string_put(labels[18]+String.valueOf(i), xTextFields.get(i).getText());
				tree.string_put(labels[24]+String.valueOf(i), yTextFields.get(i).getText());
				tree.string_put(labels[28]+String.valueOf(i), zTextFields.get(i).getText());
			}

			project.saveParameters();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Apply the plane fit
	protected boolean applyPlaneFit()
	{
		try
		{
			// Build a PlaneFit from the points
			PlaneFit p = new PlaneFit();

			for (int i = 0; i < 3; ++i)
			{
				double x = Double.valueOf(xTextFields.get(i).getText());
				double y = Double.valueOf(yTextFields.get(i).getText());
				double z = Double.valueOf(zTextFields.get(i).getText());

				p.addPoint(x, y, z);
			}

			p.solve();

			// Write the fitted plane values into the selected column of both tables
			String newColName = columnCombo.getSelectedString();

			for (int pass = 0; pass <= 1; ++pass)
			{
				Table_Abstract table = project.shotTable();
				if (pass == 1)
					table = project.receiverTable();

				// Columns indices
				int ncol[] = new int[] { 0, 0, 0, 0 };
				ncol[0] = table.column_indexOfColumn(labels[17]);
				ncol[1] = table.column_indexOfColumn(labels[12]);
				ncol[2] = table.column_indexOfColumn(newColName);

				for (int ln = 0; ln < table.row_count(); ++ln)
				{
					double x = table.getDouble(ln, ncol[0]);
					double y = table.getDouble(ln, ncol[1]);
					double z = p.xCoefficient * x + p.yCoefficient * y + p.constant;

					table.putDouble(ln, ncol[2], z);
				}
			}

			// Save the tables
			JdbcSession jdbc = project.getJdbcSession();
			jdbc.saveColumn(project.shotTable(), newColName);
			jdbc.saveColumn(project.receiverTable(), newColName);

			project.invalidate();

			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			try {setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));} catch (Exception m) {ExceptionMonitor.add(m);}
			return false;
		}
	}

	// Get a JDBC helper
	protected JdbcSession getJdbcHelper()
	{
		try
		{
			return RefractionModel.getInstance().getJdbcSession();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object values)
	{
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == okButton)
			{
				saveFields();

				if (!applyPlaneFit())
					return;

				dispose();
			}
			else if (e.getSource() == cancelButton)
			{
				saveFields();

				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
