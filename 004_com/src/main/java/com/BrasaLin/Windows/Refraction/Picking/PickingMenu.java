package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Export.DataExporter;
import com.BrasaLin.Action.Export.EnsembleExporter;
import com.BrasaLin.Action.Export.ShotTableExporter;
import com.BrasaLin.Action.Export.SubdirectoryExporter;
import com.BrasaLin.Action.Export.SyntheticExportAction;
import com.BrasaLin.Action.Export.TraceExporter;
import com.BrasaLin.Action.Export.TraceTextExporter;
import com.BrasaLin.Action.Import.TraceValueImport;
import com.BrasaLin.Action.QC.ResetColumnAction;
import com.BrasaLin.Action.TraceTable.TraceTableFoldAnalyzer;
import com.BrasaLin.Data.TraceTable.AttenuationColumn;
import com.BrasaLin.Data.TraceTable.LayeredVelocityColumn;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.RefractionViewer;
import com.BrasaLin.Windows.Refraction.ScreenshotDialog;
import com.BrasaLin.Windows.Segy.SegyFolderPickerDialog;
import com.BrasaLin.Windows.Shared.OffsetDialog;
import com.BrasaLin.Windows.Synthetic.SettingsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class PickingMenu implements ActionListener {

    protected JMenu pickMenu;
    protected JMenuItem refreshItem;
    protected JMenuItem stackItem;
    protected JMenuItem gatherItem;
    protected JMenuItem gridItem;
    protected JMenuItem gridTraceItem;
    protected JMenuItem aboutItem;
    protected JMenuItem helpItem;
    protected JMenuItem componentItem;
    protected JMenuItem toolItem;
    protected JMenuItem screenshotItem;
    protected JMenuItem viewerItem;
    protected JMenuItem importItem;
    protected JMenuItem qcSettingsItem;

    protected JMenuItem resetItem;
    protected JMenuItem foldItem;
    protected JMenuItem exportShotTableItem;
    protected JMenuItem exportTraceItem;
    protected JMenuItem exportDirItem;
    protected JMenuItem subdirItem;
    protected JMenuItem synthItem;
    protected JMenuItem segyItem;
    protected JMenuItem traceTextItem;
    protected JMenuItem valueImportItem;

    protected JMenu traceMenu;
    protected JMenuItem ffidItem;
    protected JMenuItem coordsItem;
    protected JMenuItem coordsSaveItem;
    protected JMenuItem ffidSaveItem;
    protected JMenuItem ffidDialogItem;
    protected JMenuItem ffidPointItem;
    protected JMenuItem pointItem;
    protected JMenuItem combinedItem;
    protected JMenuItem combinedPointItem;
    protected JMenuItem linePointItem;
    protected JMenuItem linePointSaveItem;

    protected JMenu tableMenu;
    protected JMenuItem resetColumnsItem;
    protected JMenuItem picksItem;
    protected JMenuItem quickItem;
    protected JMenuItem scanItem;
    protected JMenuItem scanAllItem;
    protected JMenuItem doubleValuesItem;
    protected JMenuItem offsetCalcItem;
    protected JMenuItem shotCalcItem;

    protected AddColumnDialog addColumnDialog;
    protected ResetTool resetTool;
    protected ScanDialog columnScanDialog;
    protected ScanDialog fullScanDialog;
    protected SettingsDialog settingsDialog;
    protected SegyFolderPickerDialog folderPickerDialog;
    protected ImportDialog importDialog;

    OffsetDialog distanceDialog;
    OffsetDialog sourceDialog;
    protected QcSettingsDialog qcSettingsDialog;

    private static final String[] strings;

    // unpack the string table
    static {
        String[] decoded = new String[119];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u000b';
        int position = -1;
        int salt = 108;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 26;
                        break;
                    case 1:
                        key = 31;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 80;
                        break;
                    case 4:
                        key = 116;
                        break;
                    case 5:
                        key = 63;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (salt ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '2';
            position = -1;
            salt = 82;
            lastPart = true;
        }
        strings = decoded;
    }

    public PickingMenu(JMenuBar menuBar) {
        pickMenu = new JMenu(strings[113]);
        traceMenu = new JMenu(strings[53]);
        tableMenu = new JMenu(strings[68]);

        addColumnDialog = new AddColumnDialog();
        resetTool = new ResetTool();
        columnScanDialog = new ScanDialog(false);
        fullScanDialog = new ScanDialog(true);

        try {
            final RefractionContext df = RefractionContext.getInstance();
            final ParameterTree parameters = df.getParameters();
            final String appSize = parameters.string_get(strings[56], strings[104]);
            boolean enableComponents = appSize.equalsIgnoreCase(strings[66]);
            final boolean extendedApp = df.isExtended();

            try {
                menuBar.add(pickMenu);

                refreshItem = addItem(pickMenu, strings[32]);
                pickMenu.addSeparator();
                stackItem = addItem(pickMenu, strings[42]);
                gatherItem = addItem(pickMenu, strings[67]);
                if (extendedApp) {
                    gridItem = addItem(pickMenu, strings[33]);
                    gridTraceItem = addItem(pickMenu, strings[15]);
                }
            } catch (Exception e) {
                throw e;
            }

            try {
                pickMenu.addSeparator();
                aboutItem = addItem(pickMenu, strings[36]);
                helpItem = addItem(pickMenu, strings[3]);
                pickMenu.addSeparator();
                screenshotItem = addItem(pickMenu, strings[62]);
                viewerItem = addItem(pickMenu, strings[90]);
                pickMenu.addSeparator();
                toolItem = addItem(pickMenu, strings[109]);
                pickMenu.addSeparator();

                // build trace menu
                pickMenu.add(traceMenu);
                ffidItem = addItem(traceMenu, strings[116]);
                coordsItem = addItem(traceMenu, strings[1]);
                coordsSaveItem = addItem(traceMenu, strings[4]);
                traceMenu.addSeparator();
                ffidSaveItem = addItem(traceMenu, strings[12]);
                ffidDialogItem = addItem(traceMenu, strings[84]);
                traceMenu.addSeparator();
                ffidPointItem = addItem(traceMenu, strings[8]);
                pointItem = addItem(traceMenu, strings[40]);
                traceMenu.addSeparator();
                combinedItem = addItem(traceMenu, strings[43]);
                traceMenu.addSeparator();
                linePointItem = addItem(traceMenu, strings[117]);
                linePointSaveItem = addItem(traceMenu, strings[52]);

                // build table menu
                pickMenu.add(tableMenu);
                resetColumnsItem = addItem(tableMenu, strings[72]);
                picksItem = addItem(tableMenu, strings[22]);
                quickItem = addItem(tableMenu, strings[108]);
                scanItem = addItem(tableMenu, strings[73]);
                scanAllItem = addItem(tableMenu, strings[25]);
                tableMenu.addSeparator();
                offsetCalcItem = addItem(tableMenu, strings[21]);
                shotCalcItem = addItem(tableMenu, strings[13]);
                pickMenu.addSeparator();

                // build action items
                foldItem = addItem(pickMenu, strings[114]);
                qcSettingsItem = addItem(pickMenu, strings[46]);
                resetItem = addItem(pickMenu, strings[48]);
                exportShotTableItem = addItem(pickMenu, strings[23]);
                exportTraceItem = addItem(pickMenu, strings[39]);
                exportDirItem = addItem(pickMenu, strings[41]);
                subdirItem = addItem(pickMenu, strings[57]);
                synthItem = addItem(pickMenu, strings[89]);

                pickMenu.addSeparator();
                segyItem = addItem(pickMenu, strings[77]);
                if (enableComponents) {
                    pickMenu.addSeparator();
                    traceTextItem = addItem(pickMenu, strings[17]);
                    valueImportItem = addItem(pickMenu, strings[88]);
                }
            } catch (Exception e) {
                throw e;
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    protected JMenuItem addItem(JMenu menu, String s) {
        try {
            JMenuItem menuItem = new JMenuItem(s);
            menu.add(menuItem);
            menuItem.addActionListener(this);
            return menuItem;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected void doubleColumnValues() {
        final String[] guard = Guard.state();
        try {
            RefractionContext context = RefractionContext.getInstance();
            ITraceTable refractionTable = context.getData().traceTable();

            if (!refractionTable.column_exists(strings[86])) {
                return;
            }
            int column = refractionTable.column_indexOfColumn(strings[86]);

            for (long i = 0; i < refractionTable.rowCount(); i++) {
                float value = refractionTable.getFloat(i, column);
                try {
                    if (guard != null) {
                        return;
                    }
                    try {
                        if (value >= 0) {
                            refractionTable.putFloat(i, column, 2 * value);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    try {
                        if (i % 200000 == 0) {
                            System.out.println(strings[81] + i);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                } catch (Exception e) {
                    throw e;
                }
                if (guard != null) {
                    break;
                }
            }

            refractionTable.saveCurrentSection();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void runRangeCalc() {
        try {
            int response = JOptionPane.showConfirmDialog(
                    null,
                    strings[9],
                    strings[102],
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null);
            if (response != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                if (distanceDialog == null) {
                    distanceDialog = new OffsetDialog(null,
                            strings[29],
                            strings[49],
                            strings[58],
                            strings[71]);
                }
            } catch (Exception e) {
                throw e;
            }

            distanceDialog.showDialog();
            if (!distanceDialog.confirmed) {
                return;
            }

            double velocity = distanceDialog.getValue(0, 3000, 500, 10000);
            double refractor = distanceDialog.getValue(1, 500, 100, 2000);
            double farOffset = distanceDialog.getValue(2, velocity + 100, velocity + 50, 30000);

            double alpha = (farOffset - velocity) / refractor;

            AttenuationColumn calc2 = new AttenuationColumn();
            calc2.gradient = alpha;
            calc2.velocity = velocity;
            ITraceTable xRefractionTbl = RefractionContext.getInstance().getData().traceTable();
            calc2.apply(xRefractionTbl, null);

            JOptionPane.showMessageDialog(null,
                    strings[82],
                    strings[82],
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void runSettingsCalc() {
        try {
            int response = JOptionPane.showConfirmDialog(
                    null,
                    strings[106],
                    strings[26],
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null);
            if (response != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                if (sourceDialog == null) {
                    sourceDialog = new OffsetDialog(null,
                            strings[98],
                            strings[74],
                            strings[85],
                            strings[97],
                            strings[2],
                            strings[78]
                    );
                }
            } catch (Exception e) {
                throw e;
            }

            sourceDialog.setValue(0, strings[101]);
            sourceDialog.setValue(1, strings[37]);
            sourceDialog.setValue(2, strings[112]);
            sourceDialog.setValue(3, "");
            sourceDialog.setValue(4, strings[7]);
            sourceDialog.showDialog();

            if (!sourceDialog.confirmed) {
                return;
            }

            double velocity = sourceDialog.getValue(0, 3000, 500, 10000);
            double nearShot = sourceDialog.getValue(1, 100, -100, 100000);
            double nearFar = sourceDialog.getValue(2, velocity + 100, velocity + 50, 30000);
            double farShot = sourceDialog.getValue(3, nearShot - 400, nearShot - 5000, nearShot - 50);
            double farFar = sourceDialog.getValue(4, nearFar + 100, nearFar + 50, 30000);

            LayeredVelocityColumn calc = new LayeredVelocityColumn();
            calc.velocities[0] = velocity;
            calc.velocities[1] = nearFar;
            calc.velocities[2] = farFar;
            calc.intercepts[1] = nearShot;
            calc.intercepts[2] = farShot;

            ITraceTable xRefractionTbl = RefractionContext.getInstance().getData().traceTable();
            calc.apply(xRefractionTbl, null);

            JOptionPane.showMessageDialog(null,
                    strings[44],
                    strings[82],
                    JOptionPane.INFORMATION_MESSAGE
            );
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            RefractionContext context = RefractionContext.getInstance();
            ParameterTree parameters = context.getParameters();
            String size = parameters.string_get(strings[79], strings[64]);
            boolean advanced = size.equalsIgnoreCase(strings[54]);
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

            if (e.getSource() == shotCalcItem) {
                runSettingsCalc();
                return;
            } else if (e.getSource() == offsetCalcItem) {
                runRangeCalc();
                return;
            } else if (e.getSource() == refreshItem) {
                context.refresh();
                return;
            } else if (e.getSource() == ffidPointItem) {
                GeometryManager manager = new GeometryManager(false, GeometryManager.Mode.FFIDPointNumber, true);
                manager.run();
                return;
            } else if (e.getSource() == ffidSaveItem) {
                GeometryManager manager = new GeometryManager(false, GeometryManager.Mode.FFID, true);
                manager.run();
                return;
            } else if (e.getSource() == ffidItem) {
                GeometryManager manager = new GeometryManager(false, GeometryManager.Mode.Coords, true);
                manager.run();
                return;
            } else if (e.getSource() == combinedItem) {
                GeometryManager manager = new GeometryManager(false, GeometryManager.Mode.CombinedLinePoint, true);
                manager.run();
                return;
            } else if (e.getSource() == linePointItem) {
                GeometryManager manager = new GeometryManager(false, GeometryManager.Mode.LinePoint, true);
                manager.run();
                return;
            } else if (e.getSource() == valueImportItem) {
                if (!context.shotTable().column_exists(strings[63])) {
                    JOptionPane.showMessageDialog(null,
                            strings[87],
                            strings[5],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                ITraceTable refractionTable = context.getData().traceTable();
                if (!refractionTable.column_exists(strings[16])) {
                    JOptionPane.showMessageDialog(null,
                            strings[91],
                            strings[27],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String file = Tools_Chooser.getFileName();
                if (file == null) {
                    return;
                }
                OffsetDialog dialog = new OffsetDialog(null, strings[6], strings[59]);
                dialog.setValue(0, "");
                dialog.showDialog(strings[47]);
                if (!dialog.confirmed) {
                    return;
                }

                TraceValueImport importAction = new TraceValueImport();
                importAction.fileName = file;
                importAction.offset = dialog.getValue(0, 0, -10000, 10000);
                context.runAction(importAction);
                return;
            } else if (e.getSource() == traceTextItem) {
                if (!context.shotTable().column_exists(strings[19])) {
                    JOptionPane.showMessageDialog(null,
                            strings[96],
                            strings[75],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String file = Tools_Chooser.getSaveFileName(strings[118]);
                if (file == null) {
                    return;
                }
                TraceTextExporter segyExporter = new TraceTextExporter();
                segyExporter.fileName = file;
                segyExporter.format = strings[110];
                context.runAction(segyExporter);
            } else if (e.getSource() == coordsSaveItem) {
                GeometryManager manager = new GeometryManager(true, GeometryManager.Mode.Coords, false);
                manager.run();
            } else if (e.getSource() == coordsItem) {
                GeometryManager manager = new GeometryManager(true, GeometryManager.Mode.Coords, true);
                manager.run();
            } else if (e.getSource() == pointItem) {
                if (!context.shotTable().column_exists(strings[111])) {
                    JOptionPane.showMessageDialog(null,
                            strings[80],
                            strings[14],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                GeometryManager manager = new GeometryManager(true, GeometryManager.Mode.FFIDPointNumber, true);
                manager.run();
            } else if (e.getSource() == ffidDialogItem) {
                if (!context.shotTable().column_exists(strings[28])) {
                    JOptionPane.showMessageDialog(null,
                            strings[10],
                            strings[14],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                ITraceTable refractionTable = context.getData().traceTable();
                if (!refractionTable.column_exists(strings[105])) {
                    JOptionPane.showMessageDialog(null,
                            strings[69],
                            strings[14],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                GeometryManager manager = new GeometryManager(true, GeometryManager.Mode.FFID, true);
                manager.run();
            } else if (e.getSource() == combinedPointItem) {
                GeometryManager manager = new GeometryManager(true, GeometryManager.Mode.CombinedLinePoint, true);
                manager.run();
            } else if (e.getSource() == linePointSaveItem) {
                GeometryManager manager = new GeometryManager(true, GeometryManager.Mode.LinePoint, true);
                manager.run();
            } else if (e.getSource() == doubleValuesItem) {
                doubleColumnValues();
                return;
            } else if (e.getSource() == importItem) {
                if (importDialog == null) {
                    importDialog = new ImportDialog();
                }
                importDialog.showDialog();
                if (importDialog.confirmed)
                    importDialog.runImport();
                return;
            } else if (e.getSource() == viewerItem) {
                new RefractionViewer();
                return;
            } else if (e.getSource() == screenshotItem) {
                new ScreenshotDialog(false);
                return;
            } else if (e.getSource() == toolItem) {
                componentManager.showComponent(
                        ToolPanel.class.getName(),
                        strings[83],
                        strings[109],
                        true);
                return;
            } else if (e.getSource() == componentItem) {
                componentManager.showComponent(
                        ComponentPanel.class.getName(),
                        strings[55],
                        strings[76],
                        false);
                return;
            } else if (e.getSource() == gridTraceItem) {
                SharedApplicationData.singleton().viewMode = strings[30];
                componentManager.showComponent(
                        DataViewPanel.class.getName(),
                        strings[115],
                        strings[92],
                        false);
                return;
            } else if (e.getSource() == gridItem) {
                SharedApplicationData.singleton().viewMode = strings[107];
                componentManager.showComponent(
                        DataViewPanel.class.getName(),
                        strings[34],
                        strings[94],
                        false);
                return;
            } else if (e.getSource() == gatherItem) {
                SharedApplicationData.singleton().viewMode = strings[99];
                componentManager.showComponent(
                        DataViewPanel.class.getName(),
                        strings[60],
                        strings[70],
                        false);
                return;
            } else if (e.getSource() == stackItem) {
                SharedApplicationData.singleton().viewMode = strings[95];
                componentManager.showComponent(
                        DataViewPanel.class.getName(),
                        strings[61],
                        strings[103],
                        false);
                return;
            } else if (e.getSource() == aboutItem) {
                componentManager.showComponent(
                        AboutPanel.class.getName(),
                        strings[0],
                        strings[18],
                        false);
                return;
            } else if (e.getSource() == helpItem) {
                componentManager.showComponent(
                        HelpPanel.class.getName(),
                        strings[24],
                        strings[20],
                        false);
                return;
            } else if (e.getSource() == resetColumnsItem) {
                if (context.getData().traceTable().needToExpandTableMemory(DataType.Float)) {
                    JOptionPane.showMessageDialog(null,
                            strings[93],
                            strings[38],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                addColumnDialog.showDialog();
                if (addColumnDialog.confirmed) {
                    Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
                }
                return;
            } else if (e.getSource() == scanAllItem) {
                fullScanDialog.showDialog();
                if (fullScanDialog.changed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            } else if (e.getSource() == scanItem) {
                columnScanDialog.showDialog();
                if (columnScanDialog.changed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            } else if (e.getSource() == picksItem) {
                PickDialog.getInstance().showDialog(null);
                if (PickDialog.getInstance().completed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            } else if (e.getSource() == quickItem) {
                if (!advanced) {
                    JOptionPane.showMessageDialog(null,
                            strings[31],
                            strings[45],
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                resetTool.run();
            } else if (e.getSource() == foldItem) {
                TraceTableFoldAnalyzer action = new TraceTableFoldAnalyzer();
                context.runAction(action);
                return;
            } else if (e.getSource() == resetItem) {
                ResetColumnAction resetColumnsAction = new ResetColumnAction();
                context.runAction(resetColumnsAction);
                return;
            } else if (e.getSource() == qcSettingsItem) {
                if (qcSettingsDialog == null)
                    qcSettingsDialog = new QcSettingsDialog();

                qcSettingsDialog.showDialog();
                if (qcSettingsDialog.confirmed)
                    qcSettingsDialog.apply();
            } else if (e.getSource() == subdirItem) {
                String dir = Tools_Chooser.getDirectory(strings[50]);
                if (dir == null) {
                    return;
                }

                final SubdirectoryExporter subdirectoryExporter = new SubdirectoryExporter();
                subdirectoryExporter.directory = dir;
                context.runAction(subdirectoryExporter);
            }

            if (e.getSource() == exportDirItem) {
                String dir = Tools_Chooser.getDirectory(strings[100]);
                if (dir == null) {
                    return;
                }

                final int answer;
                final DataExporter dataExporter = new DataExporter();
                if (context.getFilter() != null) {
                    answer = JOptionPane.showConfirmDialog(null, strings[51], "", JOptionPane.YES_NO_OPTION);
                    dataExporter.useFilter = answer == JOptionPane.YES_OPTION;
                    dataExporter.filter = context.getFilter();
                }
                dataExporter.directory = dir;
                context.runAction(dataExporter);
            }

            if (e.getSource() == synthItem) {
                if (settingsDialog == null) {
                    settingsDialog = new SettingsDialog();
                }
                settingsDialog.showDialog();
                if (!settingsDialog.confirmed)
                    return;

                final SyntheticExportAction syntheticExporter = new SyntheticExportAction();
                syntheticExporter.model = settingsDialog.getModel();
                syntheticExporter.target = settingsDialog.getTarget();
                context.runAction(syntheticExporter);
            }
            if (e.getSource() == segyItem) {
                if (folderPickerDialog == null) {
                    folderPickerDialog = new SegyFolderPickerDialog();
                }
                folderPickerDialog.showDialog();
                if (!folderPickerDialog.confirmed)
                    return;

                final EnsembleExporter ensembleExporter = new EnsembleExporter();
                ensembleExporter.folder = folderPickerDialog.folder;
                context.runAction(ensembleExporter);
            }

            if (e.getSource() == exportTraceItem) {

                String file = Tools_Chooser.getSaveFileName(strings[35]);
                if (file == null) {
                    return;
                }
                final int answer;
                TraceExporter traceExporter = new TraceExporter();
                if (context.getFilter() != null) {
                    answer = JOptionPane.showConfirmDialog(null, strings[65], "", JOptionPane.YES_NO_OPTION);
                    traceExporter.useFilter = answer == JOptionPane.YES_OPTION;
                    traceExporter.filter = context.getFilter();
                }
                traceExporter.fileName = file;
                context.runAction(traceExporter);
            }

            if (e.getSource() == exportShotTableItem) {
                String file = Tools_Chooser.getSaveFileName(strings[11]);
                if (file == null) {
                    return;
                }

                final int answer;
                final ShotTableExporter shotTableExporter = new ShotTableExporter();
                if (context.getFilter() != null) {
                    answer = JOptionPane.showConfirmDialog(null, strings[65], "", JOptionPane.YES_NO_OPTION);
                    shotTableExporter.useFilter = answer == JOptionPane.YES_OPTION;
                    shotTableExporter.filter = context.getFilter();
                }
                shotTableExporter.fileName = file;
                context.runAction(shotTableExporter);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
