package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Export.DirectoryExportAction;
import com.BrasaLin.Action.Export.ShotDirectoryExportAction;
import com.BrasaLin.Action.Export.ShotExportAction;
import com.BrasaLin.Action.Export.SyntheticDataExport;
import com.BrasaLin.Action.Export.TableExportAction;
import com.BrasaLin.Action.Export.TraceExportAction;
import com.BrasaLin.Action.QC.QcPicksAction;
import com.BrasaLin.Action.TraceTable.TraceOffsetAction;
import com.BrasaLin.Action.TraceTable.TraceTableBuildAction;
import com.BrasaLin.Data.TraceTable.LogDecayTraceColumn;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Refraction.RefractionView;
import com.BrasaLin.Windows.Refraction.RefractionWindow;
import com.BrasaLin.Windows.Shared.RangeInputDialog;
import com.BrasaLin.Windows.Synthetic.SyntheticSettingsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class PickingMenu implements ActionListener
{
	protected JMenu pickMenu;
	protected JMenuItem resetItem;
	protected JMenuItem openItem;
	protected JMenuItem saveItem;
	protected JMenuItem editItem;
	protected JMenuItem undoItem;
	protected JMenuItem sourceItem;
	protected JMenuItem receiverItem;
	protected JMenuItem geometryItem;
	protected JMenuItem layoutItem;
	
	protected JMenuItem refractionWindowItem;
	protected JMenuItem refractionItem;
	protected JMenuItem stripItem;
	protected JMenuItem checkItem;
	protected JMenuItem qcItem;
	
	protected JMenuItem pickLineItem;
	protected JMenuItem traceTableItem;
	protected JMenuItem exportCsvItem;
	protected JMenuItem exportTableItem;
	protected JMenuItem exportTraceItem;
	protected JMenuItem exportDirItem;
	protected JMenuItem syntheticItem;
	protected JMenuItem segyItem;
	
	protected JMenuItem exportShotsItem;
	protected JMenuItem importItem;
	
	protected JMenu viewMenu;
	protected JMenuItem coordsItem;
	protected JMenuItem coordsReceiverItem;
	protected JMenuItem coordsNoAutoItem;
	protected JMenuItem ffidItem;
	protected JMenuItem ffidReceiverItem;
	protected JMenuItem ffidPointItem;
	protected JMenuItem ffidPointReceiverItem;
	protected JMenuItem combinedItem;
	protected JMenuItem combinedReceiverItem;
	protected JMenuItem linePointItem;
	protected JMenuItem linePointReceiverItem;

	protected JMenu editMenu;
	protected JMenuItem addColumnItem;
	protected JMenuItem clearGridItem;
	protected JMenuItem clearPickItem;
	protected JMenuItem autoPickItem;
	protected JMenuItem pickColumnItem;
	protected JMenuItem pickGridItem;
	protected JMenuItem scaleItem;
	protected JMenuItem traceItem;
	protected JMenuItem layerItem;
	
	protected MemoryExpander traceHelper;
	protected AutoPickHelper autoPickHelper;
	protected ScanDialog pickTableHelper;
	protected ScanDialog pickGridHelper;
	protected SyntheticSettingsDialog syntheticHelper;
	protected com.BrasaLin.Windows.Segy.SegyDialog segyHelper;
	protected StripDialog stripHelper;
	
	RangeInputDialog traceDialog;
	RangeInputDialog layerDialog;
	
	protected QcPickingDialog checkHelper;
	
	private static final String[] strings;
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionModel2 model = RefractionModel2.getInstance();
			
			ParameterTree tree = model.getParameters();
			boolean showExtraItems = tree.string_get(strings[73], strings[113])
				.equalsIgnoreCase(strings[58]);
			
			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			
			if (e.getSource() == pickLineItem)
			{
				RangeInputDialog dialog = new RangeInputDialog(null, strings[33], strings[15], strings[67], strings[46]);
				double defaultTtolerance = 5000;
				double tToleranceMin = 500;
				double tToleranceMax = 20000;
				dialog.setValue(0, strings[3]);
				double defaultOlerance = 1000;
				double oToleranceMin = 100;
				double oToleranceMax = 10000;
				dialog.setValue(1, strings[9]);
				double defaultAmountToPick = 30000;
				double amountToPickMin = 2e3;
				double amountToPickMax = 100000;
				dialog.setValue(2, strings[125]);
				dialog.display(strings[89]);
				if (!dialog.applied) //selection was not apply
					return;
				double tTolerance = dialog.getValue(0, defaultTtolerance, tToleranceMin, tToleranceMax);
				double oTolerance = dialog.getValue(1, defaultOlerance, oToleranceMin, oToleranceMax);
				double amountToPick = dialog.getValue(2, defaultAmountToPick, amountToPickMin, amountToPickMax);
				model.setPickParameters(tTolerance, amountToPick, oTolerance);
				model.execute(new TraceOffsetAction());
			}
			else if (e.getSource() == layerItem)
			{
				applyLayerSettings();
			}
			else if (e.getSource() == traceItem)
			{
				applyTraceSettings();
			}
			else if (e.getSource() == resetItem)
				model.reset();
			else if (e.getSource() == ffidPointItem)
			{
				GatherView dialog = new GatherView(false, GatherView.Mode.FFIDPointNumber, true);
				dialog.open();
			}
			else if (e.getSource() == ffidItem)
			{
				GatherView dialog = new GatherView(false, GatherView.Mode.FFID, true);
				dialog.open();
			}
			else if (e.getSource() == coordsItem)
			{
				GatherView dialog = new GatherView(false, GatherView.Mode.Coords, true);
				dialog.open();
			}
			else if (e.getSource() == combinedItem)
			{
				GatherView dialog = new GatherView(false, GatherView.Mode.CombinedLinePoint, true);
				dialog.open();
			}
			else if (e.getSource() == linePointItem)
			{
				GatherView dialog = new GatherView(false, GatherView.Mode.LinePoint, true);
				dialog.open();
			}
			else if (e.getSource() == importItem)
			{
				if (!model.shotTable().column_exists(strings[32]))
				{
					JOptionPane.showMessageDialog(null, strings[122], strings[35], JOptionPane.ERROR_MESSAGE);
					return;
				}
				ITraceTable traceTable = model.getTraceData().traceTable();
				if (!traceTable.column_exists(strings[0]))
				{
					JOptionPane.showMessageDialog(null, strings[101], strings[1], JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				String fileName = Tools_Chooser.getFileName();
				if (fileName == null)
					return;
				
				RangeInputDialog dialog = new RangeInputDialog(null, strings[80], strings[88]);
				double defaultMinOffset = 0;
				double minOffsetAbsMin = -10000;
				double minOffsetAbsMax = 10000;
				dialog.setValue(0, "");
				dialog.display(strings[21]);
				if (!dialog.applied) // is cancel button
					return;
				
				com.BrasaLin.Action.Import.PickImportAction action = new com.BrasaLin.Action.Import.PickImportAction();
				action.fileName = fileName;
				action.offset = dialog.getValue(0, defaultMinOffset, minOffsetAbsMin, minOffsetAbsMax);
				
				model.execute(action);
			}
			else if (e.getSource() == exportShotsItem)
			{
				if (!model.shotTable().column_exists(strings[93]))
				{
					JOptionPane.showMessageDialog(null, strings[71], strings[34], JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				String fileName = Tools_Chooser.getSaveFileName(strings[61]);
				if (fileName == null)
					return;
				
				TraceExportAction action = new TraceExportAction();
				action.fileName = fileName;
				action.columnName = strings[31];
				
				model.execute(action);
			}
			else if (e.getSource() == coordsNoAutoItem)
			{
				GatherView dialog = new GatherView(true, GatherView.Mode.Coords, false);
				dialog.open();
			}
			else if (e.getSource() == coordsReceiverItem)
			{
				GatherView dialog = new GatherView(true, GatherView.Mode.Coords, true);
				dialog.open();
			}
			else if (e.getSource() == ffidPointReceiverItem)
			{
				if (!model.shotTable().column_exists(strings[85]))
				{
					JOptionPane.showMessageDialog(null, strings[2], strings[22], JOptionPane.ERROR_MESSAGE);
					return;
				}
				GatherView dialog = new GatherView(true, GatherView.Mode.FFIDPointNumber, true);
				dialog.open();
			}
			else if (e.getSource() == ffidReceiverItem)
			{
				if (!model.shotTable().column_exists(strings[8]))
				{
					JOptionPane.showMessageDialog(null, strings[82], strings[22], JOptionPane.ERROR_MESSAGE);
					return;
				}
				ITraceTable traceTable = model.getTraceData().traceTable();
				if (!traceTable.column_exists(strings[42]))
				{
					JOptionPane.showMessageDialog(null, strings[105], strings[22], JOptionPane.ERROR_MESSAGE);
					return;
				}
				GatherView dialog = new GatherView(true, GatherView.Mode.FFID, true);
				dialog.open();
			}
			else if (e.getSource() == combinedReceiverItem)
			{
				GatherView dialog = new GatherView(true, GatherView.Mode.CombinedLinePoint, true);
				dialog.open();
			}
			else if (e.getSource() == linePointReceiverItem)
			{
				GatherView dialog = new GatherView(true, GatherView.Mode.LinePoint, true);
				dialog.open();
			}
			else if (e.getSource() == scaleItem)
			{
				scaleColumnValues();
			}
			else if (e.getSource() == stripItem)
			{
				if (stripHelper == null)
					stripHelper = new StripDialog();
				stripHelper.showDialog();
				
				if (stripHelper.confirmed)
					stripHelper.apply();
			}
			else if (e.getSource() == refractionItem)
			{
				new RefractionView();
			}
			else if (e.getSource() == refractionWindowItem)
			{
				new RefractionWindow(false);
			}
			else if (e.getSource() == layoutItem)
			{
				String name = LayoutPanel.class.getName();
				componentManager.showComponent(name, strings[110], strings[95], true);
			}
			else if (e.getSource() == geometryItem)
			{
				String name = GeometryPanel.class.getName();
				componentManager.showComponent(name, strings[60], strings[107], false);
			}
			else if (e.getSource() == undoItem)
			{
				SharedApplicationData.singleton().v = strings[62];
				String name = TableEditorPanel.class.getName();
				componentManager.showComponent(name, strings[66], strings[78], false);
			}
			else if (e.getSource() == editItem)
			{
				SharedApplicationData.singleton().v = strings[92];
				String name = TableEditorPanel.class.getName();
				componentManager.showComponent(name, strings[98], strings[75], false);
			}
			else if (e.getSource() == saveItem)
			{
				SharedApplicationData.singleton().v = strings[86];
				String name = TableEditorPanel.class.getName();
				componentManager.showComponent(name, strings[40], strings[56], false);
			}
			else if (e.getSource() == openItem)
			{
				SharedApplicationData.singleton().v = strings[87];
				String name = TableEditorPanel.class.getName();
				componentManager.showComponent(name, strings[27], strings[120], false);
			}
			else if (e.getSource() == sourceItem)
			{
				String name = SourcePanel.class.getName();
				componentManager.showComponent(name, strings[117], strings[11], false);
			}
			else if (e.getSource() == receiverItem)
			{
				String name = ReceiverPanel.class.getName();
				componentManager.showComponent(name, strings[14], strings[25], false);
			}
			else if (e.getSource() == addColumnItem)
			{
				if (model.getTraceData().traceTable().needToExpandTableMemory(DataType.Float))
				{
					JOptionPane.showMessageDialog(null, strings[123], strings[7], JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				traceHelper.showDialog();
				
				if (traceHelper.added)
					Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
			}
			else if (e.getSource() == pickGridItem)
			{
				pickGridHelper.open();
				if (pickGridHelper.done)
					Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
			}
			else if (e.getSource() == pickColumnItem)
			{
				pickTableHelper.open();
				if (pickTableHelper.done)
					Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
			}
			else if (e.getSource() == clearGridItem)
			{
				RefractionPickDialog.getInstance().showDialog(null);
				if (RefractionPickDialog.getInstance().finished)
					Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
			}
			else if (e.getSource() == clearPickItem)
			{
				PickAdjustDialog.getInstance().showDialog(null);
				if (PickAdjustDialog.getInstance().finished)
					Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
			}
			else if (e.getSource() == autoPickItem)
			{
				if (!showExtraItems)
				{
					JOptionPane.showMessageDialog(null, strings[38], strings[64], JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				autoPickHelper.execute();
			}
			else if (e.getSource() == traceTableItem)
			{
				model.execute(new TraceTableBuildAction());
			}
			else if (e.getSource() == qcItem)
				model.execute(new QcPicksAction());
			else if (e.getSource() == checkItem)
			{
				if (checkHelper == null)
					checkHelper = new QcPickingDialog();
				checkHelper.showDialog();
				if (checkHelper.confirmed)
					checkHelper.submit();
			}
			else if (e.getSource() == exportDirItem)
			{
				String directory = Tools_Chooser.getDirectory(strings[59]);
				if (directory == null)
					return;

				DirectoryExportAction exportAction = new DirectoryExportAction();
				
				exportAction.directory = directory;
				model.execute(exportAction);
			}
			else if (e.getSource() == exportTraceItem)
			{
				String directory = Tools_Chooser.getDirectory(strings[72]);
				if (directory == null)
					return;

				ShotDirectoryExportAction exportAction = new ShotDirectoryExportAction();
				if (model.getFilter() != null)
				{
					int response = JOptionPane.showConfirmDialog(null, strings[84], "", JOptionPane.YES_NO_OPTION);
					exportAction.useFilter = (response == JOptionPane.YES_OPTION); 
					exportAction.filter = model.getFilter();
				}
				
				exportAction.directory = directory;
				model.execute(exportAction);
			}
			else if (e.getSource() == syntheticItem)
			{
				if (syntheticHelper == null)
					syntheticHelper = new SyntheticSettingsDialog();
				syntheticHelper.showDialog();
				if (!syntheticHelper.confirmed)
					return;

				SyntheticDataExport exportAction = new SyntheticDataExport();
				
				exportAction.directory = syntheticHelper.getDirectory();
				exportAction.parameters = syntheticHelper.getParameters();
				model.execute(exportAction);
			}
			else if (e.getSource() == segyItem)
			{
				if (segyHelper == null)
					segyHelper = new com.BrasaLin.Windows.Segy.SegyDialog();
				
				segyHelper.showDialog();
				if (!segyHelper.confirmed)
					return;
			}
			else if (e.getSource() == exportTableItem)
			{
				String fileName = Tools_Chooser.getSaveFileName(strings[30]);
				if (fileName == null)
					return;

				TableExportAction exportAction = new TableExportAction();
				if (model.getFilter() != null)
				{
					int response = JOptionPane.showConfirmDialog(null, strings[29], "", JOptionPane.YES_NO_OPTION);
					exportAction.useFilter = (response == JOptionPane.YES_OPTION); 
					exportAction.filter = model.getFilter();
				}
				
				exportAction.fileName = fileName;
				model.execute(exportAction);
			}
			else if (e.getSource() == exportCsvItem)
			{
				String fileName = Tools_Chooser.getSaveFileName(strings[127]);
				if (fileName == null)
					return;

				ShotExportAction exportAction = new ShotExportAction();
				if (model.getFilter() != null)
				{
					int response = JOptionPane.showConfirmDialog(null, strings[29], "", JOptionPane.YES_NO_OPTION);
					exportAction.useFilter = (response == JOptionPane.YES_OPTION); 
					exportAction.filter = model.getFilter();
				}
				
				exportAction.fileName = fileName;
				model.execute(exportAction);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected JMenuItem addMenuItem(JMenu parentMenu, String title)
	{
		try
		{
			JMenuItem item = new JMenuItem(title);
			parentMenu.add(item);
			item.addActionListener(this);
			return item;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	public PickingMenu(JMenuBar menuBar)
	{
		pickMenu = new JMenu(strings[96]);
		viewMenu = new JMenu(strings[114]);
		editMenu = new JMenu(strings[124]);
		traceHelper = new MemoryExpander();
		autoPickHelper = new AutoPickHelper();
		
		pickTableHelper = new ScanDialog(false);
		pickGridHelper = new ScanDialog(true);
		
		try
		{
			RefractionModel2 model = RefractionModel2.getInstance();
			
			ParameterTree tree = model.getParameters();
			String value = tree.string_get(strings[51], strings[55]);
			boolean showExtraItems = value.equalsIgnoreCase(strings[43]);
			boolean showUndoRedo = model.isUndoRedoEnabled();
			
			try
			{
				menuBar.add(pickMenu);

				resetItem = addMenuItem(pickMenu, strings[116]);
				pickMenu.addSeparator();
				openItem = addMenuItem(pickMenu, strings[36]);
				saveItem = addMenuItem(pickMenu, strings[41]);
				
				if (showUndoRedo)
				{
					editItem = addMenuItem(pickMenu, strings[109]);
					undoItem = addMenuItem(pickMenu, strings[112]);
				}
			}
			catch (Exception err) { throw wrapException(err); }
			
			try
			{
				pickMenu.addSeparator();
		
				sourceItem = addMenuItem(pickMenu, strings[57]);
				receiverItem = addMenuItem(pickMenu, strings[4]);
		
				pickMenu.addSeparator();
		
				pickLineItem = addMenuItem(pickMenu, strings[52]);
		
				pickMenu.addSeparator();
		
				refractionWindowItem = addMenuItem(pickMenu, strings[28]);
				refractionItem = addMenuItem(pickMenu, strings[20]);
		
				pickMenu.addSeparator();
		
				layoutItem = addMenuItem(pickMenu, strings[95]);
		
				pickMenu.addSeparator();
				pickMenu.add(viewMenu);
				
				coordsItem = addMenuItem(viewMenu, strings[63]);
				coordsReceiverItem = addMenuItem(viewMenu, strings[68]);
				coordsNoAutoItem = addMenuItem(viewMenu, strings[74]);
				viewMenu.addSeparator();
				ffidItem = addMenuItem(viewMenu, strings[108]);
				ffidReceiverItem = addMenuItem(viewMenu, strings[79]);
				viewMenu.addSeparator();
				ffidPointItem = addMenuItem(viewMenu, strings[12]);
				ffidPointReceiverItem = addMenuItem(viewMenu, strings[37]);
				viewMenu.addSeparator();
				combinedItem = addMenuItem(viewMenu, strings[13]);
				viewMenu.addSeparator();
				linePointItem = addMenuItem(viewMenu, strings[69]);
				linePointReceiverItem = addMenuItem(viewMenu, strings[54]);
				
				pickMenu.add(editMenu);
				
				addColumnItem = addMenuItem(editMenu, strings[53]);
				clearGridItem = addMenuItem(editMenu, strings[118]);
				clearPickItem = addMenuItem(editMenu, strings[10]);
				autoPickItem = addMenuItem(editMenu, strings[47]);
				pickColumnItem = addMenuItem(editMenu, strings[126]);
				pickGridItem = addMenuItem(editMenu, strings[99]);
				editMenu.addSeparator();
				traceItem = addMenuItem(editMenu, strings[81]);
				layerItem = addMenuItem(editMenu, strings[90]);
				
				pickMenu.addSeparator();
		
				traceTableItem = addMenuItem(pickMenu, strings[48]);
				checkItem = addMenuItem(pickMenu, strings[26]);
				qcItem = addMenuItem(pickMenu, strings[19]);
				exportCsvItem  = addMenuItem(pickMenu, strings[49]);
				exportTableItem  = addMenuItem(pickMenu, strings[44]);
				exportTraceItem = addMenuItem(pickMenu, strings[83]);
				exportDirItem = addMenuItem(pickMenu, strings[24]);
				syntheticItem = addMenuItem(pickMenu, strings[100]);
		
				pickMenu.addSeparator();
		
				segyItem = addMenuItem(pickMenu, strings[103]);
				
				if (showExtraItems)
				{
					pickMenu.addSeparator();
		
					exportShotsItem = addMenuItem(pickMenu, strings[76]);
					importItem = addMenuItem(pickMenu, strings[111]);
				}
			}
			catch (Exception err) { throw wrapException(err); }
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void scaleColumnValues()
	{
		RefractionModel2[] instances = PickingRegistry.getModels();
		
		try
		{
			ITraceTable table = RefractionModel2.getInstance().getTraceData().traceTable();
			if (!table.column_exists(strings[5]))
				return;
			
			int fcIndex = table.column_indexOfColumn(strings[31]);
			
			// doubles every non-negative value of the column
			for (long r = 0; r < table.rowCount(); ++r)
			{
				float fc = table.getFloat(r, fcIndex);
				
				try
				{
					if (instances == null)
						return;
					
					if (fc >= 0)
					{
						float fc2 = 2 * fc;
						table.putFloat(r, fcIndex, fc2);
					}
					
					if (r % 200000 == 0)
					{
						System.out.println(strings[77] + r);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			
			table.saveCurrentSection();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void applyTraceSettings()
	{
		try
		{
			int choice = JOptionPane.showConfirmDialog(null, strings[70], strings[115], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			if (choice != JOptionPane.OK_OPTION)
				return;
			
			if (traceDialog == null)
				traceDialog = new RangeInputDialog(null, strings[121], strings[50], strings[91], strings[18]);
			traceDialog.showDialog();
			if (!traceDialog.applied)
			{
				return;
			}
			
			double frequency = traceDialog.getValue(0, 3000, 500, 10000);
			double frequencyOffsetPct = traceDialog.getValue(1, 500, 100, 2000);
			double target1000 = traceDialog.getValue(2, frequency + 100, frequency + 50, 30000);
			double exponent = (target1000 - frequency) / frequencyOffsetPct;
			
			LogDecayTraceColumn column = new LogDecayTraceColumn();
			column.exponent = exponent;
			column.frequency = frequency;
			ITraceTable table = RefractionModel2.getInstance().getTraceData().traceTable();
			column.apply(table, null);
			JOptionPane.showMessageDialog(null, strings[6], strings[128], JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void applyLayerSettings()
	{
		try
		{
			int response = JOptionPane.showConfirmDialog(null, strings[102], strings[104], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			if (response != JOptionPane.OK_OPTION)
				return;
			
			if (layerDialog == null)
				layerDialog = new RangeInputDialog(null, strings[65], strings[16], strings[106], strings[39], strings[119], strings[97]);
			
			layerDialog.setValue(0, strings[17]);
			layerDialog.setValue(1, strings[94]);
			layerDialog.setValue(2, strings[23]);
			layerDialog.setValue(3, "");
			layerDialog.setValue(4, strings[45]);
		
			layerDialog.showDialog();
			
			if (!layerDialog.applied)
				return;
			
			double L0a = layerDialog.getValue(0, 3000, 500, 10000);
			double xL0 = layerDialog.getValue(1, 100, -100, 100000);
			double L0b = layerDialog.getValue(2, L0a + 100, L0a + 50, 30000);
			double xL1 = layerDialog.getValue(3, xL0 - 400, xL0 - 5000, xL0 - 50);
			double L1 = layerDialog.getValue(4, L0b + 100, L0b + 50, 30000);
			
			com.BrasaLin.Data.TraceTable.LayerTraceColumn column = new com.BrasaLin.Data.TraceTable.LayerTraceColumn();
			column.velocities[0] = L0a;
			column.velocities[1] = L0b;
			column.velocities[2] = L1;
			column.offsets[1] = xL0;
			column.offsets[2] = xL1;
			
			ITraceTable table = RefractionModel2.getInstance().getTraceData().traceTable();
			column.apply(table, null);
			JOptionPane.showMessageDialog(null, strings[128], strings[128], JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	} 

	// decodes the menu and message texts
	static
	{
		String[] decoded = new String[129];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		outer: while (true)
		{
			int key = 18;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int chunkKey = key;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (currentStage)
						{
						case 0:
						{
							decoded[count++] = value;
							if ((position += chunkLength) < encodedLength)
							{
								chunkLength = encoded.charAt(position);
								break;
							}
							strings = decoded;
							break outer;
						}
						default:
						{
							decoded[count++] = value;
							if ((position += chunkLength) < encodedLength)
							{
								chunkLength = encoded.charAt(position);
								continue outer;
							}
							encoded = "";
							encodedLength = "".length();
							chunkLength = '\u0003';
							position = -1;
							break;
						}
						}
						key = 15;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					char current = chars[index];
					int mask;
					switch (index % 7)
					{
					case 0:
					{
						mask = 67;
						break;
					}
					case 1:
					{
						mask = 31;
						break;
					}
					case 2:
					{
						mask = 36;
						break;
					}
					case 3:
					{
						mask = 31;
						break;
					}
					case 4:
					{
						mask = 116;
						break;
					}
					case 5:
					{
						mask = 71;
						break;
					}
					default:
					{
						mask = 70;
					}
					}
					chars[index] = (char)(current ^ (chunkKey ^ mask));
					++index;
				}
			}
		}
	}
	private static Exception wrapException(Exception exception)
	{
		return exception;
	}
}
