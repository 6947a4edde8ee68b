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
import com.BrasaLin.JDBC.JdbcAdapterFactory;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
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

public class DelayTimeDialog2 extends JDialog implements GenericObjectListener.Listener, ActionListener, ItemListener
{
	/* Decodes the label strings from two length-prefixed blocks. */
	static
	{
		String[] decoded = new String[50];
		int count = 0;
		String data = "";
		int length = "".length();
		char size = '\u0016';
		int index = -1;
		int key = 72;
		boolean secondBlock = false;
		while (true)
		{
			index++;
			char[] chars = data.substring(index, index + size).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:  mask = 12;  break;
					case 1:  mask = 89;  break;
					case 2:  mask = 65;  break;
					case 3:  mask = 87;  break;
					case 4:  mask = 61;  break;
					case 5:  mask = 65;  break;
					default: mask = 115; break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			index += size;
			if (index < length)
			{
				size = data.charAt(index);
				continue;
			}
			if (secondBlock) break;
			data = "";
			length = "".length();
			size = '\u0006';
			index = -1;
			key = 113;
			secondBlock = true;
		}
		labels = decoded;
	}

	public DelayTimeDialog2(boolean advanced)
	{
		super();

		closeButton						= new JButton(labels[47]);
		applyButton						= new JButton(labels[6]);
		projectCombo					= new ComboStringListWrapper();
		variantCombo					= new ComboStringListWrapper();
		methodGroup						= new ButtonGroup();
		nearestRadio					= new JRadioButton(labels[22]);
		uniformRadio					= new JRadioButton(labels[25]);
		inverseDistanceRadio			= new JRadioButton(labels[28]);
		inverseSquareRadio				= new JRadioButton(labels[16]);
		radiusField						= new JTextField(labels[44]);
		statusLabel						= new JLabel("", JLabel.CENTER);
		messageLabel					= new JLabel(labels[9], JLabel.CENTER);
		this.advanced					= false;
		extendCheck						= new JCheckBox(labels[2]);
		advancedCheck					= new JCheckBox(labels[45]);

		try
		{
			this.advanced = advanced;
			if (this.advanced) setTitle(labels[10]);
			else setTitle(labels[39]);
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			GridLayoutWidget grid = widget.createGridLayoutWidget(0, labels[13], 0);
			int row = 0;
			grid.addSimple(row++, new JLabel(labels[46]), projectCombo);
			grid.addSimple(row++, new JLabel(labels[29]), variantCombo);
			grid.addSimple(row++, new JLabel(labels[43]), statusLabel);

			projectCombo.listener().addListener(this);
			variantCombo.listener().addListener(this);

			LinearLayoutWidget vGroup = widget.createVertical(row, labels[40], 0);

			vGroup.addComponent(nearestRadio, 0);
			vGroup.addComponent(uniformRadio, 0);
			vGroup.addComponent(inverseDistanceRadio, 0);
			vGroup.addComponent(inverseSquareRadio, 0);
			vGroup.addHorzPair(new JLabel(labels[32]), 0, radiusField, 5);

			methodGroup.add(nearestRadio);
			methodGroup.add(uniformRadio);
			methodGroup.add(inverseDistanceRadio);
			methodGroup.add(inverseSquareRadio);
			nearestRadio.addActionListener(this);
			uniformRadio.addActionListener(this);
			inverseDistanceRadio.addActionListener(this);
			inverseSquareRadio.addActionListener(this);

			uniformRadio.setSelected(true);
			radiusField.setEnabled(!uniformRadio.isSelected());
			extendCheck.setEnabled(nearestRadio.isSelected());
			widget.addComponent(extendCheck, 0);
			widget.addComponent(messageLabel, 0);
			if (this.advanced)
			{
				advancedCheck.setSelected(true);
				widget.addComponent(advancedCheck, 0);
			}

			LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			buttonWidget.addStretch(10);
			buttonWidget.addComponent(applyButton, 0);
			buttonWidget.addComponent(closeButton, 0);
			buttonWidget.addStretch(10);

			applyButton.addActionListener(this);
			closeButton.addActionListener(this);

			getContentPane().add(widget, labels[48]);
			getContentPane().add(buttonWidget, labels[41]);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			pack();
			setSize(getSize().width+200, getSize().height);
			setLocationRelativeTo(null);
		}
		catch (Exception e){ ExceptionMonitor.add(e); }
	}

	protected DatabaseConnection getDatabase()
	{
		try { return RefractionProject.getCurrent().getDatabase(); } catch (Exception e) { ExceptionMonitor.add(e); }
		return null;
	}

	@Override public void handleGenericObjectListener(Object source, Object item)
	{
		try
		{
			if 		(source == projectCombo) loadVariants();
			else if	(source == variantCombo) updateStatus();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override public void itemStateChanged(ItemEvent event)
	{
	}

	protected void loadVariants()
	{
		try
		{
			String dir  = SharedApplicationData.staticsProjectPath() + projectCombo.getSelectedString();
				   dir += labels[33];
			ArrayList<String> variants = Tools_FileSystem.subdirectories(dir, false);
			variantCombo.setStringArray(variants);
			updateStatus();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected void loadProjects()
	{
		try
		{
			String currentProject = RefractionProject.getCurrent().getProjectName();
			String dir	= SharedApplicationData.staticsProjectPath();
			ArrayList<String> projects = new ArrayList<String>();
			ArrayList<String> staticsDirectories = Tools_FileSystem.subdirectories(dir, false);
			for (String item : staticsDirectories)
			{
				boolean current = item.equalsIgnoreCase(currentProject);
				String file  = dir + item;
				file += labels[21];
				if (!current && Tools_FileSystem.exists_file(file)) projects.add(item);
			}
			projectCombo.setStringArray(projects);
			loadVariants();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	public void showDialog()
	{
		try
		{
			try { loadProjects(); } catch (Exception e) { }
			setVisible(true);
			requestFocus();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected void updateStatus()
	{
		try
		{
			boolean ok = false;
			DatabaseConnection database = openDatabase();
			if (database == null)
			{
				statusLabel.setText(labels[8]);
			}
			else
			{
				String settingsFile  = getDataFilePath();
				DelayTimeSettings settings = new DelayTimeSettings();
				settings.load(settingsFile + labels[38]);
				if (settings.getCount() < 1) statusLabel.setText(labels[23]);
				else
				{
					statusLabel.setText(Integer.toString(settings.getCount()) + labels[24]);
					ok = true;
				}
			}
			if (ok) statusLabel.setForeground(Color.blue);
			else statusLabel.setForeground(Color.red);
			applyButton.setEnabled(ok);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected String getDataFilePath()
	{
		try
		{
			return (getSelectionPath() + labels[3]);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		return ("");
	}

	protected String getSelectionPath()
	{
		try
		{
			     String path  = SharedApplicationData.staticsProjectPath();
			     path += projectCombo.getSelectedString();
			     path += labels[30];
			     path += variantCombo.getSelectedString();
			     return (path);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		return ("");
	}

	protected DatabaseConnection openDatabase()
	{
		try
		{
		     String path  = getSelectionPath();
		     	    path += labels[35];
		     return JdbcAdapterFactory.createAdapterFromSettings(false, path);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		return (null);
	}

	protected void interpolateColumn(Table_Abstract template, Table_Abstract source, String columnName)
	{
		try
		{
			messageLabel.setForeground(Color.blue);
			messageLabel.setText(template.name() + labels[12] + columnName);
			messageLabel.paintImmediately(0, 0, getSize().width, 33);

			if (!source.column_exists(columnName)) return;
			if (!template.column_exists(columnName))
			{
				getDatabase().addColumn(template.name(), columnName, DataType.Double);
				template.column_append(columnName, DataType.Double);
			}

			int ti0 = template.column_indexOfColumn(labels[20]);
			int tj0 = template.column_indexOfColumn(labels[36]);
			int tk0 = template.column_indexOfColumn(columnName);

			int ti1 = source.column_indexOfColumn(labels[20]);
			int tj1 = source.column_indexOfColumn(labels[36]);
			int th1 = source.column_indexOfColumn(columnName);
			int th2 = source.column_indexOfColumn(labels[31]);

			uniformRadio.isSelected();
			boolean inversedistance = inverseDistanceRadio.isSelected();
			boolean inversesquare = inverseSquareRadio.isSelected();
			double R = Tools_Widget.extractDouble(radiusField, 1000, 10, 1e5);
			double R2 = R*R;
			double R4 = R2*R2;
			double normalize = 1e-60;

			for (int i=0; i<template.row_count(); i++)
			{
				double smallestDist = Double.MAX_VALUE;
				double nearestValue = 0;
				double interVal = 0;
				double totalWeight = normalize;
				double i0 = template.getDouble(i, ti0);
				double j0 = template.getDouble(i, tj0);

				for (int j=0; j<source.row_count(); j++)
				{
					boolean exclude = source.getBool(j, th2);
					if (exclude) continue;
					double i1 = source.getDouble(j, ti1);
					double j1 = source.getDouble(j, tj1);
					double dx = (i0-i1);
					double dy = (j0-j1);
					double dist = dx*dx + dy*dy;
					double value = source.getDouble(j, th1);

					/* Nearest value. */
					if (dist < smallestDist)
					{
						smallestDist = dist;
						nearestValue = value;
					}

					/* Inverse distance. */
					double weight = 1;
					if (inversedistance) weight = R2/(R2+dist);

					/* Inverse square. */
					if (inversesquare) weight = R4/(R4+dist*dist);

					/* Weight and sum it up. */
					interVal += weight*value;
					totalWeight += weight;
				}
				if (inversedistance) nearestValue = interVal / totalWeight;
				if (inversesquare) nearestValue = interVal / totalWeight;

				template.putDouble(i, tk0, nearestValue);
			}

			getDatabase().saveTable(template, columnName);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected void copyMatchingValues(Table_Abstract template, Table_Abstract source, String columnName)
	{
		try
		{
			messageLabel.setForeground(Color.blue);
			messageLabel.setText(template.name() + labels[19] + columnName);
			messageLabel.paintImmediately(0, 0, getSize().width, 33);

			if (!source.column_exists(columnName)) return;
			if (!template.column_exists(columnName))
			{
				getDatabase().addColumn(template.name(), columnName, DataType.Double);
				template.column_append(columnName, DataType.Double);
			}

			int ti0 = template.column_indexOfColumn(labels[14]);
			int tj0 = template.column_indexOfColumn(labels[49]);
			int th0 = template.column_indexOfColumn(labels[26]);
			int tk0 = template.column_indexOfColumn(columnName);

			int ti1 = source.column_indexOfColumn(labels[37]);
			int tj1 = source.column_indexOfColumn(labels[1]);
			int th1 = source.column_indexOfColumn(labels[7]);
			int tk1 = source.column_indexOfColumn(columnName);

			HashMap_Integers<Double> map = new HashMap_Integers<Double>();

			int missing = 0;
			for (int i=0; i<source.row_count(); i++)
			{
				int sourcei = source.getInt(i, ti1);
				int sourcej = source.getInt(i, tj1);
				int sourceh = source.getInt(i, th1);
				double sourceValue = source.getDouble(i, tk1);
				map.put(sourceValue, sourcei, sourcej, sourceh);
			}

			for (int i=0; i<template.row_count(); i++)
			{
				int i0 = template.getInt(i, ti0);
				int j0 = template.getInt(i, tj0);
				int h0 = template.getInt(i, th0);
				template.putDouble(i, tk0, -999999);
				boolean hasKey = map.containsKey(i0, j0, h0);
				if (hasKey)
				{
					double value = map.get(i0, j0, h0);
					template.putDouble(i, tk0, value);
				}
				else missing++;
			}
			if (missing > 0) System.out.println(labels[4] + missing);
			getDatabase().saveTable(template, columnName);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected void runCalculation()
	{
		try
		{
			DatabaseConnection database = openDatabase();
			String settingsFile  = getDataFilePath();
			DelayTimeSettings settings = new DelayTimeSettings();
			settings.load(settingsFile + labels[5]);
			RefractionProject project = RefractionProject.getCurrent();
			project.getDelayTime().apply(settings);

			Table_Abstract shotTableDst 	= project.shotTable();
			Table_Abstract receiverTableDst = project.receiverTable();
			Table_Abstract shotTableSrc 	= database.openTable(labels[18], labels[27], 999999);
			Table_Abstract receiverTableSrc = database.openTable(labels[42], labels[0], 999999);

			int n = 1;
			if (nearestRadio.isSelected())
			{
				if (extendCheck.isSelected())
				{
					copyMatchingValues(shotTableDst, shotTableSrc, labels[17]);
					copyMatchingValues(receiverTableDst, receiverTableSrc, labels[34]);
				}

				copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameVel(0));
				copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameVel(0));

				for (int i=1; i<=settings.getCount(); i++)
				{
					copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameVel(i));
					copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameDT(i));
					copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameElev(i));
					copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameDtAnisAz(i));
					copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameDtAnisMag(i));
					copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameError(i));
					copyMatchingValues(receiverTableDst, receiverTableSrc, Pecos.getColNameCount(i));

					copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameVel(i));
					copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameDT(i));
					copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameElev(i));
					copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameDtAnisAz(i));
					copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameDtAnisMag(i));
					copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameError(i));
					copyMatchingValues(shotTableDst, shotTableSrc, Pecos.getColNameCount(i));
				}
			}
			else
			{
				interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameVel(0));
				interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameVel(0));

				for (n=1; n<=settings.getCount(); n++)
				{
					interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameVel(n));
					interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameDT(n));
					interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameElev(n));
					interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameDtAnisAz(n));
					interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameDtAnisMag(n));
					interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameError(n));
					interpolateColumn(receiverTableDst, receiverTableSrc, Pecos.getColNameCount(n));

					interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameVel(n));
					interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameDT(n));
					interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameElev(n));
					interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameDtAnisAz(n));
					interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameDtAnisMag(n));
					interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameError(n));
					interpolateColumn(shotTableDst, shotTableSrc, Pecos.getColNameCount(n));
				}
			}
			n = settings.getCount() + 1;

			/* Get rid of extra columns. */
			for (int i=n; i<6; i++)
			{
				project.getDatabase().removeColumn(labels[15], Pecos.getColNameVel(i));
				project.getDatabase().removeColumn(labels[15], Pecos.getColNameDT(i));
				project.getDatabase().removeColumn(labels[15], Pecos.getColNameElev(i));
				project.getDatabase().removeColumn(labels[15], Pecos.getColNameDtAnisAz(i));
				project.getDatabase().removeColumn(labels[15], Pecos.getColNameDtAnisMag(i));
				project.getDatabase().removeColumn(labels[15], Pecos.getColNameError(i));
				project.getDatabase().removeColumn(labels[15], Pecos.getColNameCount(i));

				project.getDatabase().removeColumn(labels[11], Pecos.getColNameVel(i));
				project.getDatabase().removeColumn(labels[11], Pecos.getColNameDT(i));
				project.getDatabase().removeColumn(labels[11], Pecos.getColNameElev(i));
				project.getDatabase().removeColumn(labels[11], Pecos.getColNameDtAnisAz(i));
				project.getDatabase().removeColumn(labels[11], Pecos.getColNameDtAnisMag(i));
				project.getDatabase().removeColumn(labels[11], Pecos.getColNameError(i));
				project.getDatabase().removeColumn(labels[11], Pecos.getColNameCount(i));
			}

			project.save();
			Messenger.broadcastReloadAllGathers(this);
			Messenger.broadcast(Messenger.Message.ColumnsModified, database, settings);

			if (advanced)
				if (advancedCheck.isSelected())
				{ }

			dispose();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override public void actionPerformed(ActionEvent event)
	{
		try
		{
			updateStatus();
			radiusField.setEnabled(!uniformRadio.isSelected());
			extendCheck.setEnabled(nearestRadio.isSelected());

			if 		(event.getSource() == applyButton) runCalculation();
			else if (event.getSource() == closeButton) dispose();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	protected JButton closeButton;
	protected JButton applyButton;

	protected ComboStringListWrapper projectCombo;
	protected ComboStringListWrapper variantCombo;

	protected ButtonGroup methodGroup;
	protected JRadioButton nearestRadio;
	protected JRadioButton uniformRadio;
	protected JRadioButton inverseDistanceRadio;
	protected JRadioButton inverseSquareRadio;
	protected JTextField radiusField;

	protected JLabel statusLabel;
	protected JLabel messageLabel;
	protected boolean advanced;

	protected JCheckBox extendCheck;
	protected JCheckBox advancedCheck;

	private static final String[] labels;
}
