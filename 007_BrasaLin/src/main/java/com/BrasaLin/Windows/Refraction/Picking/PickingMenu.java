package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Export.ExportAction2D;
import com.BrasaLin.Action.Export.ExportAction3D;
import com.BrasaLin.Action.Export.ExportNormalizedStatics;
import com.BrasaLin.Action.Export.ExportTraceTable;
import com.BrasaLin.Action.Export.SegyExportAction;
import com.BrasaLin.Action.Export.ShotExportTask;
import com.BrasaLin.Action.Export.SyntheticExportAction;
import com.BrasaLin.Action.Import.ImportTask;
import com.BrasaLin.Action.QC.QualityControlAction;
import com.BrasaLin.Action.TraceTable.FoldAction;
import com.BrasaLin.Action.TraceTable.TraceTableRebuildAction;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Data.TraceTable.TraceTableSpacingScanner;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.CompactScreenshotDialog;
import com.BrasaLin.Windows.Refraction.ScreenshotDialog;
import com.BrasaLin.Windows.Segy.SegyParameterDialog;
import com.BrasaLin.Windows.Shared.ParameterDialog;
import com.BrasaLin.Windows.Synthetic.SyntheticParameterDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class PickingMenu implements ActionListener
{
	protected JMenu mainMenu;
	protected JMenuItem firstItem, secondItem, thirdItem, fourthItem, fifthItem, shotItem, traceItem;
	protected JMenuItem headerItem, plotItem, compactScreenshotItem, screenshotItem, valueItem, runnerItem, qualityItem, rangeItem, foldItem;
	protected JMenuItem shotExportItem, staticsItem, sectionItem, subdirectoryItem, syntheticItem, segyItem, traceExportItem, importItem;
	protected JMenu tracesMenu;
	protected JMenuItem coordsItem, coordsExpandedItem, coordsUnexpandedItem;
	protected JMenuItem ffidItem, ffidExpandedItem, ffidPointItem, ffidPointExpandedItem;
	protected JMenuItem combinedItem, combinedExpandedItem;
	protected JMenuItem linePointItem, linePointExpandedItem;
	protected JMenu pickMenu;
	protected JMenuItem expandMemoryItem, pickDialogItem, headerCheckItem, scanPicksItem, fullScanPicksItem, doubleItem;
	protected JMenuItem traceScanItem, spacingScanItem;
	protected PickHelper pickHelper;
	protected PickSortHelper sortHelper;
	protected TraceTableScanDialog scanDialog, fullScanDialog;
	protected SyntheticParameterDialog syntheticDialog;
	protected SegyParameterDialog segyDialog;
	protected PickValueDialog valueDialog;
	ParameterDialog firstDialog, secondDialog;
	protected PickRunner runner;
	private static final String[] STRINGS;

	// Decodes the encoded string table.
	static
	{
		String[] decoded = new String[128];
		int count = 0;
		String data = "";
		int length = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		outer: while (true)
		{
			int key = 77;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (currentStage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < length)
								{
									chunkLength = data.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < length)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								length = "".length();
								chunkLength = '*';
								position = -1;
								break;
						}
						key = 122;
						position++;
						chunk = data.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 73;
							break;
						case 1:
							mask = 66;
							break;
						case 2:
							mask = 50;
							break;
						case 3:
							mask = 14;
							break;
						case 4:
							mask = 98;
							break;
						case 5:
							mask = 97;
							break;
						default:
							mask = 98;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public PickingMenu(JMenuBar menuBar)
	{
		mainMenu = new JMenu(STRINGS[124]);
		tracesMenu = new JMenu(STRINGS[56]);
		pickMenu = new JMenu(STRINGS[40]);

		pickHelper = new PickHelper();
		sortHelper = new PickSortHelper();

		scanDialog = new TraceTableScanDialog(false);
		fullScanDialog = new TraceTableScanDialog(true);

		try
		{
			RefractionProject project = RefractionProject.getInstance();

			String picking = project.getParameters().string_get(STRINGS[18], STRINGS[95]);
			boolean isPicking = picking.equalsIgnoreCase(STRINGS[10]);
			boolean extended = project.isExtended();

			menuBar.add(mainMenu);

			firstItem = createMenuItem(mainMenu, STRINGS[85]);
			mainMenu.addSeparator();

			secondItem = createMenuItem(mainMenu, STRINGS[119]);
			thirdItem = createMenuItem(mainMenu, STRINGS[92]);
			if (extended)
			{
				fourthItem = createMenuItem(mainMenu, STRINGS[25]);
				fifthItem = createMenuItem(mainMenu, STRINGS[79]);
			}
			mainMenu.addSeparator();

			shotItem = createMenuItem(mainMenu, STRINGS[7]);
			traceItem = createMenuItem(mainMenu, STRINGS[72]);
			mainMenu.addSeparator();

			rangeItem = createMenuItem(mainMenu, STRINGS[37]);
			mainMenu.addSeparator();

			compactScreenshotItem = createMenuItem(mainMenu, STRINGS[27]);
			screenshotItem = createMenuItem(mainMenu, STRINGS[71]);
			mainMenu.addSeparator();

			plotItem = createMenuItem(mainMenu, STRINGS[101]);
			mainMenu.addSeparator();

			mainMenu.add(tracesMenu);

			coordsItem = createMenuItem(tracesMenu, STRINGS[35]);
			coordsExpandedItem = createMenuItem(tracesMenu,
					STRINGS[28]);
			coordsUnexpandedItem = createMenuItem(tracesMenu,
					STRINGS[29]);
			tracesMenu.addSeparator();

			ffidItem = createMenuItem(tracesMenu, STRINGS[60]);
			ffidExpandedItem = createMenuItem(tracesMenu, STRINGS[67]);
			tracesMenu.addSeparator();

			ffidPointItem = createMenuItem(tracesMenu, STRINGS[43]);
			ffidPointExpandedItem = createMenuItem(tracesMenu,
					STRINGS[125]);
			tracesMenu.addSeparator();

			combinedItem = createMenuItem(tracesMenu, STRINGS[44]);
			tracesMenu.addSeparator();

			linePointItem = createMenuItem(tracesMenu, STRINGS[59]);
			linePointExpandedItem = createMenuItem(tracesMenu,
					STRINGS[114]);

			mainMenu.add(pickMenu);

			expandMemoryItem = createMenuItem(pickMenu, STRINGS[105]);
			pickDialogItem = createMenuItem(pickMenu, STRINGS[83]);
			headerCheckItem = createMenuItem(pickMenu, STRINGS[69]);
			scanPicksItem = createMenuItem(pickMenu, STRINGS[5]);
			fullScanPicksItem = createMenuItem(pickMenu, STRINGS[126]);

			pickMenu.addSeparator();
			traceScanItem = createMenuItem(pickMenu, STRINGS[99]);

			spacingScanItem = createMenuItem(pickMenu, STRINGS[94]);
			mainMenu.addSeparator();

			foldItem = createMenuItem(mainMenu, STRINGS[57]);
			runnerItem = createMenuItem(mainMenu, STRINGS[63]);
			qualityItem = createMenuItem(mainMenu, STRINGS[13]);
			shotExportItem = createMenuItem(mainMenu, STRINGS[86]);
			staticsItem = createMenuItem(mainMenu, STRINGS[61]);
			sectionItem = createMenuItem(mainMenu, STRINGS[115]);
			subdirectoryItem = createMenuItem(mainMenu, STRINGS[98]);
			syntheticItem = createMenuItem(mainMenu, STRINGS[100]);
			mainMenu.addSeparator();

			segyItem = createMenuItem(mainMenu, STRINGS[112]);
			if (isPicking)
			{
				mainMenu.addSeparator();

				traceExportItem = createMenuItem(mainMenu, STRINGS[96]);
				importItem = createMenuItem(mainMenu, STRINGS[53]);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}

	protected JMenuItem createMenuItem(JMenu menu, String text)
	{
		try
		{
			JMenuItem item = new JMenuItem(text);
			menu.add(item);
			item.addActionListener(this);
			return item;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected void doubleValues()
	{
		int[] selected = CallTracker.getRowSelection();
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			ITraceTable traceTable = project.getDatabase().traceTable();
			if (!traceTable.column_exists(STRINGS[14])) return;
			int column = traceTable.column_indexOfColumn(STRINGS[14]);
			for (long row = 0; row < traceTable.rowCount(); row++)
			{
				float value = traceTable.getFloat(row, column);
				if (selected == null) return;
				if (value >= 0)
					traceTable.putFloat(row, column, 2 * value);
				if (row % 200000 == 0) System.out.println(STRINGS[38] + row);
			}

			traceTable.saveCurrentSection();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void runTraceScanner()
	{
		try
		{
			int cancel = JOptionPane.showConfirmDialog(null, STRINGS[90],
					STRINGS[58], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			if (cancel != 0) return;

			try
			{
				if (firstDialog == null)
					firstDialog = new ParameterDialog(null, STRINGS[103], STRINGS[70], STRINGS[104], STRINGS[32]);
			}
			catch (Exception e)
			{
				throw e;
			}

			firstDialog.show();
			if (!firstDialog.accepted) return;
			double start = firstDialog.getValue(0, 3000, 500, 10000);
			double interval = firstDialog.getValue(1, 500, 100, 2000);
			double finish = firstDialog.getValue(2, start + 100, start + 50, 30000);
			double increment = (finish - start) / interval;

			TraceTableScanner scanner = new TraceTableScanner();

			scanner.interval = increment;
			scanner.origin = start;

			RefractionProject project = RefractionProject.getInstance();

			ITraceTable traceTable = project.getDatabase().traceTable();
			scanner.scan(traceTable, null);

			JOptionPane.showMessageDialog(null, STRINGS[41], STRINGS[122], JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void runSpacingScanner()
	{
		try
		{
			int cancel = JOptionPane.showConfirmDialog(null, STRINGS[48],
					STRINGS[118], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null);
			if (cancel != 0) return;

			try
			{
				if (secondDialog == null)
					secondDialog = new ParameterDialog(null, STRINGS[23], STRINGS[4], STRINGS[108], STRINGS[68], STRINGS[93], STRINGS[17]);
			}
			catch (Exception e)
			{
				throw e;
			}

			secondDialog.setLabel(0, STRINGS[33]);
			secondDialog.setLabel(1, STRINGS[97]);
			secondDialog.setLabel(2, STRINGS[9]);
			secondDialog.setLabel(3, "");
			secondDialog.setLabel(4, STRINGS[50]);

			secondDialog.show();
			if (!secondDialog.accepted) return;
			double interval = secondDialog.getValue(0, 3000, 500, 10000);
			double direction = secondDialog.getValue(1, 100, -100, 100000);
			double nearOffset = secondDialog.getValue(2, interval + 100, interval + 50, 30000);
			double farInterval = secondDialog.getValue(3, direction - 400, direction - 5000,
					direction - 50);
			double farOffset = secondDialog.getValue(4, nearOffset + 100, nearOffset + 50, 30000);

			TraceTableSpacingScanner scanner = new TraceTableSpacingScanner();
			scanner.offsets[0] = interval;
			scanner.offsets[1] = nearOffset;
			scanner.offsets[2] = farOffset;
			scanner.steps[1] = direction;
			scanner.steps[2] = farInterval;

			RefractionProject project = RefractionProject.getInstance();

			ITraceTable traceTable = project.getDatabase().traceTable();
			scanner.scan(traceTable, null);

			JOptionPane.showMessageDialog(null, STRINGS[122], STRINGS[122], JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			ParameterTree parameters = project.getParameters();
			String picking = parameters.string_get(STRINGS[1], STRINGS[113]);
			boolean isMini = picking.equalsIgnoreCase(STRINGS[15]);
			SharedApplicationData sharedAppData = SharedApplicationData.singleton();
			IComponentManager componentManager = sharedAppData.getComponentManager();

			if (event.getSource() == rangeItem)
			{

				ParameterDialog dialog = new ParameterDialog(null, STRINGS[64], STRINGS[24], STRINGS[22], STRINGS[116]);
				dialog.setLabel(0, STRINGS[106]);
				dialog.setLabel(1, STRINGS[107]);
				dialog.setLabel(2, STRINGS[74]);
				dialog.setDescription(STRINGS[73]);
				if (!dialog.accepted) return;

				double farOffset = dialog.getValue(0, 5000, 500, 20000);
				double incrementalOffset = dialog.getValue(1, 1000, 100, 10000);
				double closestOffset = dialog.getValue(2, 30000, 2000, 100000);
				project.setRanges(farOffset, closestOffset, incrementalOffset);
				project.runAction(new TraceTableRebuildAction());
			}
			else if (event.getSource() == spacingScanItem) runSpacingScanner();
			else if (event.getSource() == traceScanItem) runTraceScanner();
			else if (event.getSource() == firstItem) project.refreshPlot();
			else if (event.getSource() == ffidPointItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(false,
						HeaderPickDialog.Kind.FFIDPointNumber, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == ffidItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(false,
						HeaderPickDialog.Kind.FFID, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == coordsItem)
			{

				HeaderPickDialog headerPickDialog = new HeaderPickDialog(false,
						HeaderPickDialog.Kind.Coords, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == combinedItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(false,
						HeaderPickDialog.Kind.CombinedLinePoint, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == linePointItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(false,
						HeaderPickDialog.Kind.LinePoint, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == importItem)
			{
				if (!project.shotTable().column_exists(STRINGS[102]))
				{
					JOptionPane.showMessageDialog(null, STRINGS[30],
							STRINGS[3], JOptionPane.ERROR_MESSAGE);
					return;
				}
				ITraceTable traceTable = project.getDatabase().traceTable();
				if (!traceTable.column_exists(STRINGS[39]))
				{
					JOptionPane.showMessageDialog(null, STRINGS[76],
							STRINGS[81], JOptionPane.ERROR_MESSAGE);
					return;
				}
				String fileToImport = Tools_Chooser.getFileName();
				if (fileToImport == null) return;

				ParameterDialog parameterDialog = new ParameterDialog(null,
						STRINGS[110],
						STRINGS[11]);
				parameterDialog.setLabel(0, "");
				parameterDialog
						.setDescription(STRINGS[47]);
				if (!parameterDialog.accepted) return;

				ImportTask importTask = new ImportTask();
				importTask.fileName = fileToImport;
				importTask.shift = parameterDialog.getValue(0, 0, -10000, 10000);
				project.runAction(importTask);
			}
			else if (event.getSource() == traceExportItem)
			{
				if (!project.shotTable().column_exists(STRINGS[6]))
				{
					JOptionPane.showMessageDialog(null, STRINGS[2],
							STRINGS[109], JOptionPane.ERROR_MESSAGE);
					return;
				}
				String exportDirectory = Tools_Chooser.getSaveFileName(STRINGS[89]);
				if (exportDirectory == null) return;

				ExportTraceTable exportTask = new ExportTraceTable();
				exportTask.fileName = exportDirectory;
				exportTask.setting = STRINGS[51];
				project.runAction(exportTask);
			}
			else if (event.getSource() == coordsUnexpandedItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(true,
						HeaderPickDialog.Kind.Coords, false);
				headerPickDialog.show();
			}
			else if (event.getSource() == coordsExpandedItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(true,
						HeaderPickDialog.Kind.Coords, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == ffidPointExpandedItem)
			{
				if (!project.shotTable().column_exists(STRINGS[62]))
				{
					JOptionPane
							.showMessageDialog(
									null,
									STRINGS[123],
									STRINGS[88], JOptionPane.ERROR_MESSAGE);
					return;
				}
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(true,
						HeaderPickDialog.Kind.FFIDPointNumber, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == ffidExpandedItem)
			{
				if (!project.shotTable().column_exists(STRINGS[82]))
				{
					JOptionPane.showMessageDialog(null, STRINGS[26],
							STRINGS[88], JOptionPane.ERROR_MESSAGE);
					return;
				}
				ITraceTable traceTable = project.getDatabase().traceTable();
				if (!traceTable.column_exists(STRINGS[91]))
				{
					JOptionPane.showMessageDialog(null, STRINGS[127],
							STRINGS[88], JOptionPane.ERROR_MESSAGE);
					return;
				}
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(true,
						HeaderPickDialog.Kind.FFID, true);

				headerPickDialog.show();
			}
			else if (event.getSource() == combinedExpandedItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(true,
						HeaderPickDialog.Kind.CombinedLinePoint, true);
				headerPickDialog.show();
			}
			else if (event.getSource() == linePointExpandedItem)
			{
				HeaderPickDialog headerPickDialog = new HeaderPickDialog(true,
						HeaderPickDialog.Kind.LinePoint, true);

				headerPickDialog.show();
			}
			else if (event.getSource() == doubleItem) doubleValues();
			else if (event.getSource() == valueItem)
			{
				if (valueDialog == null) valueDialog = new PickValueDialog();
				valueDialog.show();
				if (valueDialog.confirmed) valueDialog.apply();
			}
			else if (event.getSource() == screenshotItem) new ScreenshotDialog();
			else if (event.getSource() == compactScreenshotItem)
				new CompactScreenshotDialog(false);
			else if (event.getSource() == plotItem)
				componentManager.showComponent(PlotComponent.class.getName(),
						STRINGS[8], STRINGS[101], true);
			else if (event.getSource() == headerItem)
				componentManager.showComponent(HeaderComponent.class.getName(),
						STRINGS[19], STRINGS[16], false);
			else if (event.getSource() == fifthItem)
			{
				sharedAppData.v = STRINGS[54];
				componentManager.showComponent(ParameterComponent.class.getName(),
						STRINGS[12], STRINGS[45], false);
			}
			else if (event.getSource() == fourthItem)
			{
				sharedAppData.v = STRINGS[77];
				componentManager.showComponent(ParameterComponent.class.getName(),
						STRINGS[117], STRINGS[66], false);
			}
			else if (event.getSource() == thirdItem)
			{
				sharedAppData.v = STRINGS[0];
				componentManager.showComponent(ParameterComponent.class.getName(),
						STRINGS[52], STRINGS[75], false);
			}
			else if (event.getSource() == secondItem)
			{
				sharedAppData.v = STRINGS[120];
				componentManager.showComponent(ParameterComponent.class.getName(),
						STRINGS[65], STRINGS[80], false);
			}
			else if (event.getSource() == shotItem)
				componentManager.showComponent(ShotComponent.class.getName(), STRINGS[34],
						STRINGS[55], false);
			else if (event.getSource() == traceItem)
				componentManager.showComponent(TraceComponent.class.getName(), STRINGS[42],
						STRINGS[78], false);
			else if (event.getSource() == expandMemoryItem)
			{
				if (project.getDatabase().traceTable()
						.needToExpandTableMemory(DataType.Float)) JOptionPane
						.showMessageDialog(null, STRINGS[21],
								STRINGS[121], JOptionPane.ERROR_MESSAGE);
				else
				{
					pickHelper.addColumn();

					if (pickHelper.columnAdded) Messenger.broadcast(Messenger.Message.PickColumnAdded, null,
							null);
				}
			}
			else if (event.getSource() == fullScanPicksItem)
			{
				fullScanDialog.showDialog();

				if (fullScanDialog.done) Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
			}
			else if (event.getSource() == scanPicksItem)
			{
				scanDialog.showDialog();

				if (scanDialog.done) Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
			}
			else if (event.getSource() == pickDialogItem)
			{
				PickDialog.getInstance().showWithSelection(null);
				if (PickDialog.getInstance().completed) Messenger.broadcast(Messenger.Message.PicksChanged,
						null, null);

			}
			else if (event.getSource() == headerCheckItem)
			{
				if (!isMini)
					JOptionPane
							.showMessageDialog(
									null,
									STRINGS[36],
									STRINGS[46], JOptionPane.WARNING_MESSAGE);
				else sortHelper.apply();
			}
			else if (event.getSource() == foldItem) project
					.runAction(new FoldAction());
			else if (event.getSource() == qualityItem)
				project.runAction(new QualityControlAction());
			else if (event.getSource() == runnerItem)
			{
				if (runner == null) runner = new PickRunner();
				runner.prepare();
				if (runner.ready) runner.execute();
			}
			else if (event.getSource() == subdirectoryItem)
			{
				String directory = Tools_Chooser.getDirectory(STRINGS[20]);
				if (directory == null) return;
				ExportAction2D action = new ExportAction2D();
				action.directory = directory;
				project.runAction(action);
			}
			else if (event.getSource() == sectionItem)
			{
				String directory = Tools_Chooser.getDirectory(STRINGS[49]);
				if (directory == null) return;
				ExportAction3D action = new ExportAction3D();
				if (project.getSelection() != null)
				{
					int response = JOptionPane.showConfirmDialog(null,
							STRINGS[111], "", JOptionPane.YES_NO_OPTION);
					action.selectedOnly = (response == JOptionPane.YES_OPTION);
					action.selection = project.getSelection();
				}
				action.directory = directory;
				project.runAction(action);
			}
			else if (event.getSource() == syntheticItem)
			{
				if (syntheticDialog == null) syntheticDialog = new SyntheticParameterDialog();
				syntheticDialog.show();
				if (!syntheticDialog.confirmed) return;
				SyntheticExportAction syntheticAction = new SyntheticExportAction();
				syntheticAction.directory = syntheticDialog.getDirectory();
				syntheticAction.parameters = syntheticDialog.getParameters();
				project.runAction(syntheticAction);
			}
			else if (event.getSource() == segyItem)
			{
				if (segyDialog == null) segyDialog = new SegyParameterDialog();
				segyDialog.show();
				if (!segyDialog.confirmed) return;
				SegyExportAction segyExport = new SegyExportAction();
				segyExport.directory = segyDialog.directory;
				project.runAction(segyExport);
			}
			else if (event.getSource() == staticsItem)
			{
				String fileName = Tools_Chooser.getSaveFileName(STRINGS[31]);
				if (fileName == null) return;

				ExportNormalizedStatics exporter = new ExportNormalizedStatics();

				if (project.getSelection() != null)
				{
					int response = JOptionPane.showConfirmDialog(null,
							STRINGS[84], "", JOptionPane.YES_NO_OPTION);
					exporter.selectedOnly = (response == JOptionPane.YES_OPTION);
					exporter.selection = project.getSelection();
				}
				exporter.fileName = fileName;

				project.runAction(exporter);
			}
			else if (event.getSource() == shotExportItem)
			{
				String statics = STRINGS[87];
				String fileName = Tools_Chooser.getSaveFileName(statics);
				if (fileName == null) return;

				ShotExportTask exporter = new ShotExportTask();

				if (project.getSelection() != null)
				{
					String export = STRINGS[84];
					int response = JOptionPane.showConfirmDialog(null, export, "",
							JOptionPane.YES_NO_OPTION);
					exporter.selectedOnly = response == JOptionPane.YES_OPTION;
					exporter.selection = project.getSelection();
				}
				exporter.fileName = fileName;
				project.runAction(exporter);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
