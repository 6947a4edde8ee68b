package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class DelayTimeDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ItemListener
{
	protected JButton cancelButton = new JButton(STRINGS[2]);
	protected JButton runButton = new JButton(STRINGS[5]);
	protected ComboStringListWrapper projectCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper dataCombo = new ComboStringListWrapper();
	protected ButtonGroup methodGroup = new ButtonGroup();
	protected JRadioButton correctionRadio = new JRadioButton(STRINGS[43]);
	protected JRadioButton fixedRadioButton = new JRadioButton(STRINGS[16]);
	protected JRadioButton inverseSquareRadio = new JRadioButton(STRINGS[3]);
	protected JRadioButton inverseQuarticRadio = new JRadioButton(STRINGS[20]);
	protected JTextField radiusField = new JTextField(STRINGS[11]);
	protected JLabel resultLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel progressLabel = new JLabel(STRINGS[26], SwingConstants.CENTER);
	protected boolean advancedMode = false;
	protected JCheckBox filterCheckBox = new JCheckBox(STRINGS[27]);
	protected JCheckBox verboseCheckBox = new JCheckBox(STRINGS[7]);
	
	public DelayTimeDialog(boolean advanced)
	{
		try
		{
			advancedMode = advanced;
			if (advancedMode) setTitle(STRINGS[45]); else setTitle(STRINGS[10]);
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			GridLayoutWidget grid = layout.createGridLayoutWidget(0, STRINGS[24], 0);
			int row = 0;
			grid.addSimple(row++, new JLabel(STRINGS[29]), projectCombo);
			grid.addSimple(row++, new JLabel(STRINGS[6]), dataCombo);
			grid.addSimple(row++, new JLabel(STRINGS[38]), resultLabel);
			projectCombo.listener().addListener(this);
			dataCombo.listener().addListener(this);
			LinearLayoutWidget methodLayout = layout.createVertical(row, STRINGS[49], 0);
			methodLayout.addComponent(correctionRadio, 0);
			methodLayout.addComponent(fixedRadioButton, 0);
			methodLayout.addComponent(inverseSquareRadio, 0);
			methodLayout.addComponent(inverseQuarticRadio, 0);
			methodLayout.addHorzPair(new JLabel(STRINGS[18]), 0, radiusField, 5);
			methodGroup.add(correctionRadio);
			methodGroup.add(fixedRadioButton);
			methodGroup.add(inverseSquareRadio);
			methodGroup.add(inverseQuarticRadio);
			correctionRadio.addActionListener(this);
			fixedRadioButton.addActionListener(this);
			inverseSquareRadio.addActionListener(this);
			inverseQuarticRadio.addActionListener(this);
			fixedRadioButton.setSelected(true);
			radiusField.setEnabled(!fixedRadioButton.isSelected());
			filterCheckBox.setEnabled(correctionRadio.isSelected());
			layout.addComponent(filterCheckBox, 0);
			layout.addComponent(progressLabel, 0);
			if (advancedMode) { verboseCheckBox.setSelected(true); layout.addComponent(verboseCheckBox, 0); }
			LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			buttons.addStretch(10);
			buttons.addComponent(runButton, 0);
			buttons.addComponent(cancelButton, 0);
			buttons.addStretch(10);
			runButton.addActionListener(this);
			cancelButton.addActionListener(this);
			getContentPane().add(layout, STRINGS[44]);
			getContentPane().add(buttons, STRINGS[14]);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 200, getSize().height);
			setLocationRelativeTo(null);
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}
	
	protected DatabaseConnection getDatabase()
	{
		try { return RefractionContext.getInstance().getDatabase(); } catch (Exception caught) { ExceptionMonitor.add(caught); return null; }
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, Object param)
	{
		try
		{
			if (sender == projectCombo) { refreshDataList(); return; }
			if (sender == dataCombo) { updateRunStatus(); return; }
			return;
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	
	protected void refreshDataList()
	{
		try
		{
			String projectRoot = SharedApplicationData.staticsProjectPath();
			String project = projectCombo.getSelectedString();
			String projectDir = projectRoot + "" + project;
			String dataDir = projectDir + STRINGS[22];
			ArrayList<String> dataDirs = Tools_FileSystem.subdirectories(dataDir, false);
			dataCombo.setStringArray(dataDirs);
			updateRunStatus();
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}

	protected void refreshProjectList()
	{
		try
		{
			String activeProject = RefractionContext.getInstance().getProjectName();
			String projectRoot = SharedApplicationData.staticsProjectPath();
			ArrayList<String> projects = new ArrayList<String>();
			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(projectRoot, false);
			for (String project : subdirs)
			{
				boolean isActive = project.equalsIgnoreCase(activeProject);
				String projectDir = projectRoot + "" + project;
				String markerPath = projectDir + STRINGS[28];
				if (!isActive)
					if (Tools_FileSystem.exists_file(markerPath))
						projects.add(project);
			}
			projectCombo.setStringArray(projects);
			refreshDataList();
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}

	public void showDialog()
	{
		try
		{
			try { refreshProjectList(); } catch (Exception ignore) {}
			setVisible(true);
			requestFocus();
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}
	
	protected void updateRunStatus()
	{
		try
		{
			boolean ok = false;
			DatabaseConnection connection = getSelectedDatabase();
			if (connection == null)
				resultLabel.setText(STRINGS[8]);
			else
			{
				String dataPath = getDataPath();
				DelayTimeModel model = new DelayTimeModel();
				String modelPath = dataPath + STRINGS[17];
				model.load(modelPath);
				if (model.getLayerCount() < 1)
					resultLabel.setText(STRINGS[36]);
				else
				{
					resultLabel.setText(Integer.toString(model.getLayerCount()) + STRINGS[46]);
					ok = true;
				}
			}
			if (ok) resultLabel.setForeground(Color.blue); else resultLabel.setForeground(Color.red);
			runButton.setEnabled(ok);
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}
		
	protected String getDataPath()
	{
		try { return getSelectedPath() + STRINGS[23]; } catch (Exception caught) { ExceptionMonitor.add(caught); return ""; }
	}
	
	protected String getSelectedPath()
	{
		try
		{
			String root = SharedApplicationData.staticsProjectPath();
			String project = projectCombo.getSelectedString();
			String projectDir = root + "" + project;
			String dataDir = projectDir + STRINGS[4];
			String dataName = dataCombo.getSelectedString();
			String selectedPath = dataDir + "" + dataName;
			return selectedPath;
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); return ""; }
	}
	
	protected DatabaseConnection getSelectedDatabase()
	{
		try
		{
			String path = getSelectedPath();
			String dbPath = path + STRINGS[40];
			DatabaseConnection database = DriverAdapterFactory.createConfiguredAdapter(false, dbPath);
			return database;
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); return null; }
	}

	protected void interpolateColumn(Table_Abstract target, Table_Abstract reference, String columnName)
	{
		try
		{
			progressLabel.setForeground(Color.blue);
			progressLabel.setText(target.name() + STRINGS[47] + columnName);
			progressLabel.paintImmediately(0, 0, getSize().width, 33);
			if (!reference.column_exists(columnName)) return;
			if (!target.column_exists(columnName))
			{
				getDatabase().addColumn(target.name(), columnName, DataType.Double);
				target.column_append(columnName, DataType.Double);
			}
			int targetX = target.column_indexOfColumn(STRINGS[48]);
			int targetY = target.column_indexOfColumn(STRINGS[13]);
			int targetValue = target.column_indexOfColumn(columnName);
			int refX = reference.column_indexOfColumn(STRINGS[48]);
			int refY = reference.column_indexOfColumn(STRINGS[13]);
			int refValue = reference.column_indexOfColumn(columnName);
			int refFlag = reference.column_indexOfColumn(STRINGS[21]);
			boolean nearest = fixedRadioButton.isSelected();
			boolean inverseSquare = inverseSquareRadio.isSelected();
			boolean inverseQuartic = inverseQuarticRadio.isSelected();
			double radius = Tools_Widget.extractDouble(radiusField, 1000.0, 10.0, 100000.0);
			double radiusSquared = radius * radius;
			double radiusQuarted = radiusSquared * radiusSquared;
			for (int targetRow = 0; targetRow < target.row_count(); ++targetRow)
			{
				double nearestDistanceSquared = Double.MAX_VALUE;
				double nearestValue = 0;
				double sum = 0;
				double totalWeight = 1e-60;
	            double x = target.getDouble(targetRow, targetX);
	            double y = target.getDouble(targetRow, targetY);
	            for (int refRow = 0; refRow < reference.row_count(); ++refRow)
				{
					if (reference.getBool(refRow, refFlag)) continue;
		            double dx = x - reference.getDouble(refRow, refX);
		            double dy = y - reference.getDouble(refRow, refY);
		            double distanceSquared = (dx * dx) + (dy * dy);
		            double value = reference.getDouble(refRow, refValue);
		            if (distanceSquared < nearestDistanceSquared) { nearestDistanceSquared = distanceSquared; nearestValue = value; }
		            double weight = 1;
		            if (inverseSquare) weight = radiusSquared / (radiusSquared + distanceSquared);
		            if (inverseQuartic) weight = radiusQuarted / (radiusQuarted + (distanceSquared * distanceSquared));
		      		sum += weight * value;
		      		totalWeight += weight;
		      	}
	            // The nearest reference value is used unless a weighted method is selected
	            double value = nearestValue;
	            if (inverseSquare) value = sum / totalWeight;
	            if (inverseQuartic) value = sum / totalWeight;
	            target.putDouble(targetRow, targetValue, value);
			}
			getDatabase().writeColumn(target, columnName);
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}

	protected void copyMatchedColumn(Table_Abstract target, Table_Abstract reference, String columnName)
	{
		try
		{
			progressLabel.setForeground(Color.blue);
			progressLabel.setText(target.name() + STRINGS[32] + columnName);
			progressLabel.paintImmediately(0, 0, getSize().width, 33);
			if (!reference.column_exists(columnName)) return;
			if (!target.column_exists(columnName))
			{
				getDatabase().addColumn(target.name(), columnName, DataType.Double);
				target.column_append(columnName, DataType.Double);
			}
			int targetX = target.column_indexOfColumn(STRINGS[33]);
			int targetY = target.column_indexOfColumn(STRINGS[31]);
			int targetZ = target.column_indexOfColumn(STRINGS[9]);
			int targetValue = target.column_indexOfColumn(columnName);
			int refX = reference.column_indexOfColumn(STRINGS[25]);
			int refY = reference.column_indexOfColumn(STRINGS[12]);
			int refZ = reference.column_indexOfColumn(STRINGS[39]);
			int refValue = reference.column_indexOfColumn(columnName);
			int mismatches = 0;
			HashMap_Integers<Double> lookup = new HashMap_Integers<Double>();
			for (int refRow = 0; refRow < reference.row_count(); ++refRow)
			{
				int x = reference.getInt(refRow, refX);
				int y = reference.getInt(refRow, refY);
				int z = reference.getInt(refRow, refZ);
				double value = reference.getDouble(refRow, refValue);
				lookup.put(value, x, y, z);
			}
			for (int targetRow = 0; targetRow < target.row_count(); ++targetRow)
			{
	            int x = target.getInt(targetRow, targetX);
	            int y = target.getInt(targetRow, targetY);
	            int z = target.getInt(targetRow, targetZ);
	            // Rows without a matching reference entry keep the null marker
	            target.putDouble(targetRow, targetValue, -999999.0);
	            if (lookup.containsKey(x, y, z))
	            {
	            	double copiedValue = lookup.get(x, y, z);
	            	target.putDouble(targetRow, targetValue, copiedValue);
	            }
	            else ++mismatches;
	        }
			if (mismatches > 0) System.out.println(STRINGS[15] + mismatches);
			getDatabase().writeColumn(target, columnName);
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}
	
	protected void applyDelayTimes()
	{
		try
		{
			DatabaseConnection connection = getSelectedDatabase();
			String dataPath = getDataPath();
			DelayTimeModel model = new DelayTimeModel();
			String modelPath = dataPath + STRINGS[30];
			model.load(modelPath);
			RefractionContext context = RefractionContext.getInstance();
			context.getDelayTimeSettings().setModel(model);
			Table_Abstract shotTable = context.shotTable();
			Table_Abstract receiverTable = context.receiverTable();
			Table_Abstract shotOut = connection.readTable(STRINGS[41], STRINGS[0], 999999);
			Table_Abstract receiverOut = connection.readTable(STRINGS[35], STRINGS[37], 999999);
			if (correctionRadio.isSelected())
			{
				if (filterCheckBox.isSelected())
				{
					copyMatchedColumn(shotTable, shotOut, STRINGS[19]);
					copyMatchedColumn(receiverTable, receiverOut, STRINGS[42]);
				}
				copyMatchedColumn(shotTable, shotOut, Pecos.getColNameVel(0));
				copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameVel(0));
				for (int layer = 1; layer <= model.getLayerCount(); ++layer)
				{
					copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameVel(layer));
					copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameDT(layer));
					copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameElev(layer));
					copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameDtAnisAz(layer));
					copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameDtAnisMag(layer));
					copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameError(layer));
					copyMatchedColumn(receiverTable, receiverOut, Pecos.getColNameCount(layer));
					copyMatchedColumn(shotTable, shotOut, Pecos.getColNameVel(layer));
					copyMatchedColumn(shotTable, shotOut, Pecos.getColNameDT(layer));
					copyMatchedColumn(shotTable, shotOut, Pecos.getColNameElev(layer));
					copyMatchedColumn(shotTable, shotOut, Pecos.getColNameDtAnisAz(layer));
					copyMatchedColumn(shotTable, shotOut, Pecos.getColNameDtAnisMag(layer));
					copyMatchedColumn(shotTable, shotOut, Pecos.getColNameError(layer));
					copyMatchedColumn(shotTable, shotOut, Pecos.getColNameCount(layer));
				}
			}
			else
			{
				interpolateColumn(shotTable, shotOut, Pecos.getColNameVel(0));
				interpolateColumn(receiverTable, receiverOut, Pecos.getColNameVel(0));
				for (int layer = 1; layer <= model.getLayerCount(); ++layer)
				{
					interpolateColumn(receiverTable, receiverOut, Pecos.getColNameVel(layer));
					interpolateColumn(receiverTable, receiverOut, Pecos.getColNameDT(layer));
					interpolateColumn(receiverTable, receiverOut, Pecos.getColNameElev(layer));
					interpolateColumn(receiverTable, receiverOut, Pecos.getColNameDtAnisAz(layer));
					interpolateColumn(receiverTable, receiverOut, Pecos.getColNameDtAnisMag(layer));
					interpolateColumn(receiverTable, receiverOut, Pecos.getColNameError(layer));
					interpolateColumn(receiverTable, receiverOut, Pecos.getColNameCount(layer));
					interpolateColumn(shotTable, shotOut, Pecos.getColNameVel(layer));
					interpolateColumn(shotTable, shotOut, Pecos.getColNameDT(layer));
					interpolateColumn(shotTable, shotOut, Pecos.getColNameElev(layer));
					interpolateColumn(shotTable, shotOut, Pecos.getColNameDtAnisAz(layer));
					interpolateColumn(shotTable, shotOut, Pecos.getColNameDtAnisMag(layer));
					interpolateColumn(shotTable, shotOut, Pecos.getColNameError(layer));
					interpolateColumn(shotTable, shotOut, Pecos.getColNameCount(layer));
				}
			}
			// Remove the columns of layers the model does not have
			for (int layer = model.getLayerCount() + 1; layer < 6; ++layer)
			{
				context.getDatabase().dropColumn(STRINGS[1], Pecos.getColNameVel(layer));
				context.getDatabase().dropColumn(STRINGS[1], Pecos.getColNameDT(layer));
				context.getDatabase().dropColumn(STRINGS[1], Pecos.getColNameElev(layer));
				context.getDatabase().dropColumn(STRINGS[1], Pecos.getColNameDtAnisAz(layer));
				context.getDatabase().dropColumn(STRINGS[1], Pecos.getColNameDtAnisMag(layer));
				context.getDatabase().dropColumn(STRINGS[1], Pecos.getColNameError(layer));
				context.getDatabase().dropColumn(STRINGS[1], Pecos.getColNameCount(layer));
				context.getDatabase().dropColumn(STRINGS[34], Pecos.getColNameVel(layer));
				context.getDatabase().dropColumn(STRINGS[34], Pecos.getColNameDT(layer));
				context.getDatabase().dropColumn(STRINGS[34], Pecos.getColNameElev(layer));
				context.getDatabase().dropColumn(STRINGS[34], Pecos.getColNameDtAnisAz(layer));
				context.getDatabase().dropColumn(STRINGS[34], Pecos.getColNameDtAnisMag(layer));
				context.getDatabase().dropColumn(STRINGS[34], Pecos.getColNameError(layer));
				context.getDatabase().dropColumn(STRINGS[34], Pecos.getColNameCount(layer));
			}
			context.refresh();
			Messenger.broadcastReloadAllGathers(this);
			Messenger.broadcast(Messenger.Message.ColumnsModified, connection, model);
			if (advancedMode && verboseCheckBox.isSelected())
			{
			}
			this.dispose();
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			updateRunStatus();
			radiusField.setEnabled(!fixedRadioButton.isSelected());
			filterCheckBox.setEnabled(correctionRadio.isSelected());
			if (e.getSource() == runButton) { applyDelayTimes(); return; }
			if (e.getSource() == cancelButton) { this.dispose(); return; }
			return;
		}
		catch (Exception caught) { ExceptionMonitor.add(caught); }
	}

	static private final String[] STRINGS;
	// Decodes the string table from two encoded segments
	static
	{
		final String[] strings = new String[50];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0012';
		int position = -1;
		int key = 109;
		boolean secondSegment = false;
		while (true)
		{
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
				case 0: mask = 72; break;
				case 1: mask = 60; break;
				case 2: mask = 122; break;
				case 3: mask = 94; break;
				case 4: mask = 105; break;
				case 5: mask = 36; break;
				default: mask = 20; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondSegment) break;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0007';
			position = -1;
			key = 107;
			secondSegment = true;
		}
		STRINGS = strings;
	}
}
