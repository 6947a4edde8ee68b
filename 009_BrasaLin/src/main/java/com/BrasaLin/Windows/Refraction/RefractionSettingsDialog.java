package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RefractionSettingsDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
	protected RefractionProject refraction;
	protected JButton cancelButton = new JButton(stringTable[24]);
	protected JButton okButton = new JButton(stringTable[14]);
	protected JTextField nameField = new JTextField(stringTable[37]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField velocityField = new JTextField(stringTable[31]);
	protected JTextField depthField = new JTextField(stringTable[39]);
	protected JCheckBox staticCorrectionCheckBox = new JCheckBox(stringTable[30]);
	
	protected String filePath;
	protected ParameterTree parameters = new ParameterTree();
	
	protected ModeSelectorWidget modeSelector;
	
	protected double weightedSum = 0.0;
	protected double weightSum = 1.e-40;
	protected double meanCorrection = 0.0;
	
	public RefractionSettingsDialog()
	{
		try
		{
			refraction = RefractionProject.getInstance();
			filePath = refraction.getProjectDirectory() + stringTable[27];
			parameters.read(filePath);
			
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget vlo = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget grid = vlo.createGridLayoutWidget(3, 0);
			int row = 0;
			grid.addSimple(row++, new JLabel(stringTable[16]), nameField);
			grid.addSimple(row++, new JLabel(stringTable[4]), statusLabel);
			grid.addSimple(row++, new JLabel(stringTable[5]), velocityField);
			grid.addSimple(row++, new JLabel(stringTable[25]), depthField);
			grid.addSimple(row++, new JLabel(" "), staticCorrectionCheckBox);
			
			nameField.setText(parameters.string_get(stringTable[13], stringTable[38]));
			velocityField.setText(Double.toString(parameters.double_get(stringTable[7], 1000.0)));
			depthField.setText(Double.toString(parameters.double_get(stringTable[10], 1000.0)));
			staticCorrectionCheckBox.setSelected(false);
			nameField.getDocument().addDocumentListener(this);
			
			modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Horizontal, stringTable[11], stringTable[33], stringTable[29], stringTable[18]);
			modeSelector.setMode(1);
			vlo.addComponent(modeSelector, 0);
			
			LinearLayoutWidget hlo = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			hlo.addStretch(10);
			hlo.addComponent(okButton, 0);
			hlo.addComponent(cancelButton, 0);
			hlo.addStretch(10);
			
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			getContentPane().add(vlo, stringTable[12]);
			getContentPane().add(hlo, stringTable[36]);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			setSize(getSize().width + 200, getSize().height);
			setTitle(stringTable[0]);
			setLocationRelativeTo(null);
			validateName();
			setVisible(true);
			requestFocus();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected void validateName()
	{
		try
		{
			okButton.setEnabled(false);
			String name = nameField.getText();
			statusLabel.setText("");
			if (name.length() < 3)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(stringTable[28]);
				return;
			}
			else if (!Tools_Strings.isAlphaNumeric(name, true, false))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(stringTable[32]);
				return;
			}
			else if (Tools_Strings.startsWithNumber(name))
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(stringTable[35]);
				return;
			}
			
			String sample = stringTable[23] + name;
			okButton.setEnabled(true);
			statusLabel.setForeground(Color.blue);
			statusLabel.setText(sample);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void insertUpdate(DocumentEvent e)
	{ try { validateName(); } catch(Exception ex){ com.SoldeBex.Shared.ExceptionMonitor.add(ex); }}
	public void removeUpdate(DocumentEvent e)
	{ try { validateName(); } catch(Exception ex){ com.SoldeBex.Shared.ExceptionMonitor.add(ex); }}
	public void changedUpdate(DocumentEvent e)
	{ try { validateName(); } catch(Exception ex){ com.SoldeBex.Shared.ExceptionMonitor.add(ex); }}
	
	protected DatabaseConnection getDatabase()
	{
		try
		{
			return RefractionProject.getInstance().getConnection();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object o)
	{
		
	}
	
	protected boolean applyCorrections(String prefix, double velocity, double depth, Table_Abstract table)
	{
		int[] flags = ControlFlags.instance.getFlags();
		
		try
		{
			boolean computeReceiverElevationCorrection = modeSelector.getMode() == 0 && table.column_exists(stringTable[8]);
			boolean computeShotElevationCorrection = modeSelector.getMode() == 1 && table.column_exists(stringTable[20]);
			
			int firstBreakTimeColumn = table.column_indexOfColumn(stringTable[1]);
			int correctionColumn = table.column_append(prefix, DataType.Double);
			int elevationColumn = -9999;
			if (table.column_exists(stringTable[15]))
				elevationColumn = table.column_indexOfColumn(stringTable[15]);
			int staticCorrectionColumn = -9999;
			if (table.column_exists(stringTable[34]))
				staticCorrectionColumn = table.column_indexOfColumn(stringTable[34]);
			
			for (int row = 0; row < table.row_count(); row++)
			{
				double time = table.getDouble(row, firstBreakTimeColumn);
				if (flags != null) return computeShotElevationCorrection;
				if (computeShotElevationCorrection)
				{
					double timeCorrection = table.getDouble(row, staticCorrectionColumn);
					if (timeCorrection > 0)
						time -= timeCorrection;
				}
				double correction = 1000 * (velocity - time) / depth;
				if (computeReceiverElevationCorrection)
					correction += table.getDouble(row, elevationColumn);
				
				table.putDouble(row, correctionColumn, correction);
				weightSum += 1.0;
				weightedSum += correction;
				
				if (flags != null) break;
			}
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	protected boolean applyMeanCorrection(String prefix, Table_Abstract table)
	{
		int[] flags = ControlFlags.instance.getFlags();
		
		try
		{
			int correctionColumn = table.column_append(prefix, DataType.Double);
			for (int row = 0; row < table.row_count(); row++)
			{
				double time = table.getDouble(row, correctionColumn);
				table.putDouble(row, correctionColumn, time - meanCorrection);
				
				if (flags != null) break;
			}
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	protected boolean applyAndSave()
	{
		try
		{
			String prefix = stringTable[3] + nameField.getText();
			
			double velocity = Tools_Widget.extractDouble(velocityField, 5000.0, -20000, 20000);
			double depth = Tools_Widget.extractDouble(depthField, 3000.0, 10, 20000);
			parameters.string_put(stringTable[6], nameField.getText());
			parameters.double_put(stringTable[2], velocity);
			parameters.double_put(stringTable[40], depth);
			parameters.bool_put(stringTable[22], staticCorrectionCheckBox.isSelected());
			parameters.save(filePath);
			
			weightedSum = 0.0;
			weightSum = 1.e-40;
			applyCorrections(prefix, velocity, depth, refraction.receiverTable());
			applyCorrections(prefix, velocity, depth, refraction.shotTable());
			meanCorrection = weightedSum / weightSum;
			if (staticCorrectionCheckBox.isSelected())
			{
				applyMeanCorrection(prefix, refraction.receiverTable());
				applyMeanCorrection(prefix, refraction.shotTable());
			}
			
			getDatabase().saveColumn(refraction.receiverTable(), prefix);
			getDatabase().saveColumn(refraction.shotTable(), prefix);
			
			History history = RefractionProject.getHistoryManager().getHistory();
			history.addWithTime(stringTable[17]);
			history.add(stringTable[9] + prefix.toUpperCase());
			history.add( String.format(stringTable[19], (float) velocity));
			history.add(String.format(stringTable[26], (float) depth));
			if (staticCorrectionCheckBox.isSelected()) history.add(stringTable[21]);
			history.save();
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == okButton)
			{
				if (!applyAndSave()) return;
				dispose();
			}
			else if (e.getSource() == cancelButton)
			{
				dispose();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	private static final String[] stringTable;

	// Decodes the packed string table chunk by chunk.
	static
	{
		String[] decoded = new String[41];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0019';
		int position = -1;
		int key = 76;
		boolean secondPart = false;
		while (true)
		{
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 111;
						break;
					case 1:
						mask = 62;
						break;
					case 2:
						mask = 77;
						break;
					case 3:
						mask = 13;
						break;
					case 4:
						mask = 31;
						break;
					case 5:
						mask = 28;
						break;
					default:
						mask = 19;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0004';
			position = -1;
			key = 60;
			secondPart = true;
		}
		stringTable = decoded;
	}
}
