package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Export.BatchShotExport;
import com.BrasaLin.Action.Export.BinaryDirectoryExport;
import com.BrasaLin.Action.Export.ShotTableExport;
import com.BrasaLin.Action.Export.SyntheticDataExporter;
import com.BrasaLin.Action.Export.TraceExporter;
import com.BrasaLin.Action.Export.TraceMuteExport;
import com.BrasaLin.Action.Import.TraceValueImport;
import com.BrasaLin.Action.QC.QcCheckAction;
import com.BrasaLin.Action.TraceTable.TraceDistanceAction;
import com.BrasaLin.Action.TraceTable.TraceTableCreateAction;
import com.BrasaLin.Data.TraceTable.LinearTraceTableBuilder;
import com.BrasaLin.Data.TraceTable.MultiTraceTableBuilder;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Refraction.CaptureDialog;
import com.BrasaLin.Windows.Refraction.WideCaptureDialog;
import com.BrasaLin.Windows.Segy.PathInputDialog;
import com.BrasaLin.Windows.Shared.ParameterDialog;
import com.BrasaLin.Windows.Synthetic.SyntheticDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class PickMenu implements ActionListener
{
    protected JMenu pickMenu, pickDataMenu, timeMenu;
    protected JMenuItem synthItem, exportItem, qcItem, doubleValuesItem, wizardItem, wizardItemT, wizardItemU;
    protected JMenuItem addColumnItem, clearAllItem, segyItem;
    protected JMenuItem coordsPickItem, ffidPickItem, ffidPointPickItem, combinedPickItem;
    protected JMenuItem coordsPickItemB, coordsPickItemC, ffidPickItemB, ffidPointPickItemB, combinedPickItemB;
    protected JMenuItem linePickItemB, linePickItem, clearGatherItem, clearPicksItem, clearItemQ, clearItemR;
    protected JMenuItem importItem, importCheckItem, exportCsvItem, exportSegyItem, exportBinItem, exportDirItem;
    protected JMenuItem openPanelItem, openWindowItem, openRefractionItem, openComponentItem;
    protected JMenuItem openSecondComponentItem, openThirdComponentItem;
    protected JMenuItem pickFirstItem, pickSecondItem, pickThirdItem, pickExtraItemA, pickExtraItemB;
    protected JMenuItem createTraceTableItem, exportTraceItem;
    protected SyntheticDialog synthDialog;
    protected PathInputDialog segyDialog;
    protected PickingDialog pickDialog;
    ParameterDialog traceWizard, layerWizard;
    protected QcSettingsDialog exportDialog;
    protected ColumnAddDialog pickerDialog;
    protected ColumnExportDialog pickerState;
    protected TraceTableExportDialog pickFirstState, pickSecondState;
    private static final String[] strings;

    // Decodes the menu's text table.
    static {
        String[] decoded = new String[129];
        int count = 0;
        String[] blocks = { "", "" };
        char[] firstLengths = { '\u0004', ',' };
        int[] keys = { 35, 110 };
        int[] mask = { 83, 123, 5, 78, 80, 29, 67 };
        for (int block = 0; block < blocks.length; block++) {
            String data = blocks[block];
            int length = data.length();
            int segmentLength = firstLengths[block];
            int pos = -1;
            do {
                pos++;
                char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
                for (int i = 0; i < chars.length; i++)
                    chars[i] = (char) (chars[i] ^ (keys[block] ^ mask[i % 7]));
                decoded[count++] = new String(chars).intern();
                pos += segmentLength;
                if (pos < length)
                    segmentLength = data.charAt(pos);
            } while (pos < length);
        }
        strings = decoded;
    }


    public PickMenu(JMenuBar menuBar)
    {
        pickMenu = new JMenu(strings[85]);
        pickDataMenu = new JMenu(strings[8]);
        timeMenu = new JMenu(strings[98]);
        pickerDialog = new ColumnAddDialog();
        pickerState = new ColumnExportDialog();
        pickFirstState = new TraceTableExportDialog(false);
        pickSecondState = new TraceTableExportDialog(true);

      try {
        RefractionModel model = RefractionModel.getInstance();
        ParameterTree para = model.getParameters();
        String processMode = para.string_get(strings[15], strings[78]);
        boolean haveExspell_pick = processMode.equalsIgnoreCase(strings[93]);
        boolean canProcess = model.canProcess();


        menuBar.add(pickMenu);
        pickFirstItem = addMenuItem(pickMenu, strings[94]);
        pickMenu.addSeparator();
        pickSecondItem = addMenuItem(pickMenu, strings[24]);
        pickThirdItem = addMenuItem(pickMenu, strings[42]);


        if (canProcess) {
            pickExtraItemA = addMenuItem(pickMenu, strings[40]);
            pickExtraItemB = addMenuItem(pickMenu, strings[31]);
        }


        pickMenu.addSeparator();
        openComponentItem = addMenuItem(pickMenu, strings[125]);
        openSecondComponentItem = addMenuItem(pickMenu, strings[111]);


        pickMenu.addSeparator();
        createTraceTableItem = addMenuItem(pickMenu, strings[38]);


        pickMenu.addSeparator();
        openWindowItem = addMenuItem(pickMenu, strings[46]);
        openRefractionItem = addMenuItem(pickMenu, strings[74]);


        pickMenu.addSeparator();
        openPanelItem = addMenuItem(pickMenu, strings[34]);


        pickMenu.addSeparator();
        pickMenu.add(pickDataMenu);
        coordsPickItem = addMenuItem(pickDataMenu, strings[9]);
        coordsPickItemB = addMenuItem(pickDataMenu, strings[22]);
        coordsPickItemC = addMenuItem(pickDataMenu, strings[26]);
        pickDataMenu.addSeparator();
        ffidPickItem = addMenuItem(pickDataMenu, strings[66]);
        ffidPickItemB = addMenuItem(pickDataMenu, strings[61]);
        pickDataMenu.addSeparator();
        ffidPointPickItem = addMenuItem(pickDataMenu, strings[127]);
        ffidPointPickItemB = addMenuItem(pickDataMenu, strings[102]);
        pickDataMenu.addSeparator();
        combinedPickItem = addMenuItem(pickDataMenu, strings[50]);
        pickDataMenu.addSeparator();
        linePickItem = addMenuItem(pickDataMenu, strings[113]);
        linePickItemB = addMenuItem(pickDataMenu, strings[1]);


        pickMenu.add(timeMenu);
        addColumnItem = addMenuItem(timeMenu, strings[2]);
        clearGatherItem = addMenuItem(timeMenu, strings[63]);
        clearPicksItem = addMenuItem(timeMenu, strings[73]);
        clearAllItem = addMenuItem(timeMenu, strings[17]);
        clearItemQ = addMenuItem(timeMenu, strings[104]);
        clearItemR = addMenuItem(timeMenu, strings[70]);
        timeMenu.addSeparator();
        wizardItemT = addMenuItem(timeMenu, strings[92]);
        wizardItemU = addMenuItem(timeMenu, strings[87]);


        pickMenu.addSeparator();
        exportTraceItem = addMenuItem(pickMenu, strings[41]);
        exportItem = addMenuItem(pickMenu, strings[5]);
        qcItem = addMenuItem(pickMenu, strings[100]);


        exportCsvItem = addMenuItem(pickMenu, strings[82]);
        exportSegyItem = addMenuItem(pickMenu, strings[28]);
        exportBinItem = addMenuItem(pickMenu, strings[97]);
        exportDirItem = addMenuItem(pickMenu, strings[32]);
        synthItem = addMenuItem(pickMenu, strings[84]);


        pickMenu.addSeparator();
        segyItem = addMenuItem(pickMenu, strings[89]);


        if (haveExspell_pick) {
            pickMenu.addSeparator();
            importItem = addMenuItem(pickMenu, strings[71]);
            importCheckItem = addMenuItem(pickMenu, strings[120]);
        }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); } }


    protected JMenuItem addMenuItem(JMenu menu, String name)
    { try {
        JMenuItem item = new JMenuItem(name);
        menu.add(item);
        item.addActionListener(this);
        return item;
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); } return null; }


    protected void doubleColumnValues()
    { int runFlag = LoopFlags.getRunFlag();
      try {
        ITraceTable traceTable = RefractionModel.getInstance().getTraceData().traceTable();
        if (!traceTable.column_exists(strings[72]))
            return;
        int idx = traceTable.column_indexOfColumn(strings[72]);
        for (long traceNum = 0; traceNum < traceTable.rowCount(); traceNum++) {
            float value = traceTable.getFloat(traceNum, idx);
            if (runFlag == 0) return;
            if (value >= 0)
                traceTable.putFloat(traceNum, idx, 2 * value);
            if (traceNum % 200000 == 0) System.out.println(strings[58] + traceNum);
        }
        traceTable.saveCurrentSection();
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); } }


    protected void runTraceTableWizard()
    { try {
        int opt = JOptionPane.showConfirmDialog(null, strings[39],
                strings[23], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
        if (opt != JOptionPane.OK_OPTION)
            return;


        if (traceWizard == null)
            traceWizard = new ParameterDialog(null,
                strings[25], strings[3], strings[68], strings[128]);
        traceWizard.showDialog();
        if (!traceWizard.accepted)
            return;
        double first = traceWizard.getValue(0, 3000, 500, 10000);
        double inc = traceWizard.getValue(1, 500, 100, 2000);
        double n = traceWizard.getValue(2, first + 100, first + 50, 30000);
        n = (n - first) / inc;


        LinearTraceTableBuilder builder = new LinearTraceTableBuilder();
        builder.steps = n;
        builder.first = first;
        ITraceTable traceTable = RefractionModel.getInstance().getTraceData().traceTable();
        builder.build(traceTable, null);
        JOptionPane.showMessageDialog(null,
                strings[55], strings[55],
                JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); } }


    protected void runLayerWizard()
    { try {
        int opt = JOptionPane.showConfirmDialog(null, strings[103],
                strings[75], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
        if (opt != JOptionPane.OK_OPTION)
            return;


        if (layerWizard == null)
            layerWizard = new ParameterDialog(null, strings[19],
                    strings[117], strings[59], strings[57], strings[112], strings[29]);
        layerWizard.setText(0, strings[51]);
        layerWizard.setText(1, strings[95]);
        layerWizard.setText(2, strings[126]);
        layerWizard.setText(3, "");
        layerWizard.setText(4, strings[14]);


        layerWizard.showDialog();
        if (!layerWizard.accepted)
            return;


        double t1, t0 = layerWizard.getValue(0, 3000, 500, 10000);
        double x = layerWizard.getValue(1, 100, -100, 100000);
        t1 = layerWizard.getValue(2, t0 + 100, t0 + 50, 30000);
        double x0 = layerWizard.getValue(3, x - 400, x - 5000, x - 50);
        double t2 = layerWizard.getValue(4, t1 + 100, t1 + 50, 30000);

        MultiTraceTableBuilder builder = new MultiTraceTableBuilder();
        builder.times[0] = t0;
        builder.times[1] = t1;
        builder.times[2] = t2;
        builder.offsets[1] = x;
        builder.offsets[2] = x0;
        ITraceTable traceTable = RefractionModel.getInstance().getTraceData().traceTable();
        builder.build(traceTable, null);

        JOptionPane.showMessageDialog(null,
                strings[20], strings[55],
                JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); } }

    @Override
    public void actionPerformed(ActionEvent e)
    { try {
        RefractionModel model = RefractionModel.getInstance();
        ParameterTree para = model.getParameters();


        String processMode = para.string_get(strings[108], strings[21]);
        boolean haveExspell_pick = processMode.equalsIgnoreCase(strings[0]);
        IComponentManager compMgr = SharedApplicationData.singleton().getComponentManager();




        if (e.getSource() == createTraceTableItem) {
            ParameterDialog dialog = new ParameterDialog(null,
                    strings[119], strings[62], strings[110], strings[56]);
            dialog.setText(0, strings[30]);
            dialog.setText(1, strings[43]);
            dialog.setText(2, strings[114]);
            dialog.showDialog(strings[123]);
            if (!dialog.accepted)
                return;


            double startChan = dialog.getValue(0, 5000, 500, 20000);
            double incChan = dialog.getValue(1, 1000, 100, 10000);
            double endChan = dialog.getValue(2, 30000, 2000, 100000);
            model.setTraceRange(startChan, endChan, incChan);
            model.runAction(new TraceTableCreateAction());
        } else
        if (e.getSource() == wizardItemU) {
            runLayerWizard();
        } else
        if (e.getSource() == wizardItemT) {
            runTraceTableWizard();
        } else
        if (e.getSource() == pickFirstItem) {
            model.startPicking();
        } else
        if (e.getSource() == ffidPointPickItem) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    false, PickFilterDialog.Kind.FFIDPointNumber, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == ffidPickItem) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    false, PickFilterDialog.Kind.FFID, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == coordsPickItem) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    false, PickFilterDialog.Kind.Coords, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == combinedPickItem) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    false, PickFilterDialog.Kind.CombinedLinePoint, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == linePickItem) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    false, PickFilterDialog.Kind.LinePoint, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == importCheckItem) {
            if (!model.shotTable().column_exists(strings[11])) {
                JOptionPane.showMessageDialog(null,
                        strings[86], strings[96], JOptionPane.ERROR_MESSAGE);
                return;
            }


            ITraceTable traceTable = model.getTraceData().traceTable();
            if (!traceTable.column_exists(strings[18])) {
                JOptionPane.showMessageDialog(null,
                        strings[106], strings[48], JOptionPane.ERROR_MESSAGE);
                return;
            }


            String path = Tools_Chooser.getFileName();
            if (path == null) return;


            ParameterDialog dialog = new ParameterDialog(
                    null, strings[122], strings[64]);
            dialog.setText(0, "");
            dialog.showDialog(strings[6]);
            if (!dialog.accepted)
                return;


            TraceValueImport action = new TraceValueImport();
            action.filePath = path;
            action.timeOffset = dialog.getValue(0, 0, -10000, 10000);


            model.runAction(action);
        } else
        if (e.getSource() == importItem) {
            if (!model.shotTable().column_exists(strings[45])) {
                JOptionPane.showMessageDialog(null,
                        strings[7], strings[76], JOptionPane.ERROR_MESSAGE);
                return;
            }


            String path = Tools_Chooser.getSaveFileName(strings[53]);
            if (path == null) return;


            TraceExporter exporter = new TraceExporter();
            exporter.filePath = path;
            exporter.mode = strings[109];
            model.runAction(exporter);
        } else
        if (e.getSource() == coordsPickItemC) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    true, PickFilterDialog.Kind.Coords, false);
            pDialog.showDialog();
        } else
        if (e.getSource() == coordsPickItemB) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    true, PickFilterDialog.Kind.Coords, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == ffidPointPickItemB) {
            if (!model.shotTable().column_exists(strings[115])) {
                JOptionPane.showMessageDialog(null,
                        strings[10], strings[44], JOptionPane.ERROR_MESSAGE);
                return;
            }
            PickFilterDialog pDialog = new PickFilterDialog(
                    true, PickFilterDialog.Kind.FFIDPointNumber, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == ffidPickItemB) {
            if (!model.shotTable().column_exists(strings[27])) {
                JOptionPane.showMessageDialog(null,
                        strings[69], strings[44], JOptionPane.ERROR_MESSAGE);
                return;
            }


            ITraceTable traceTable = model.getTraceData().traceTable();
            if (!traceTable.column_exists(strings[67])) {
                JOptionPane.showMessageDialog(null,
                        strings[47], strings[44], JOptionPane.ERROR_MESSAGE);
                return;
            }
            PickFilterDialog pDialog = new PickFilterDialog(
                    true, PickFilterDialog.Kind.FFID, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == combinedPickItemB) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    true, PickFilterDialog.Kind.CombinedLinePoint, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == linePickItemB) {
            PickFilterDialog pDialog = new PickFilterDialog(
                    true, PickFilterDialog.Kind.LinePoint, true);
            pDialog.showDialog();
        } else
        if (e.getSource() == doubleValuesItem) {
            doubleColumnValues();
        } else
        if (e.getSource() == wizardItem) {
            if (pickDialog == null)
                pickDialog = new PickingDialog();


            pickDialog.showDialog();
            if (pickDialog.confirmed)
                pickDialog.apply();
        } else
        if (e.getSource() == openRefractionItem) {
            new CaptureDialog();
        } else
        if (e.getSource() == openWindowItem) {
            new WideCaptureDialog(false);
        } else
        if (e.getSource() == openPanelItem) {
            compMgr.showComponent(
                    DelayedTraceUpdater.class.getName(), strings[36], strings[34], true);
        } else
        if (e.getSource() == openThirdComponentItem) {
            compMgr.showComponent(ThirdComponentPanel.class.getName(),
                strings[99], strings[65], false);
        } else
        if (e.getSource() == pickExtraItemB) {
            SharedApplicationData data = SharedApplicationData.singleton();
            data.v = strings[116];
            compMgr.showComponent(PickDataPanel.class.getName(),
                strings[33], strings[49], false);
        } else
        if (e.getSource() == pickExtraItemA) {
            SharedApplicationData data = SharedApplicationData.singleton();
            data.v = strings[101];
            compMgr.showComponent(PickDataPanel.class.getName(),
                strings[79], strings[121], false);
        } else
        if (e.getSource() == pickThirdItem) {
            SharedApplicationData data = SharedApplicationData.singleton();
            data.v = strings[16];
            compMgr.showComponent(PickDataPanel.class.getName(),
                strings[83], strings[77], false);
        } else
        if (e.getSource() == pickSecondItem) {
            SharedApplicationData data = SharedApplicationData.singleton();
            data.v = strings[80];
            compMgr.showComponent(PickDataPanel.class.getName(),
                strings[37], strings[60], false);
        } else
        if (e.getSource() == openComponentItem) {
            compMgr.showComponent(FirstComponentPanel.class.getName(),
                strings[107], strings[118], false);
        } else
        if (e.getSource() == openSecondComponentItem) {
            compMgr.showComponent(SecondComponentPanel.class.getName(),
                strings[90], strings[54], false);
        } else
        if (e.getSource() == addColumnItem) {
            ITraceTable traceTable = model.getTraceData().traceTable();
            if (traceTable.needToExpandTableMemory(DataType.Float)) {
                JOptionPane.showMessageDialog(null,
                        strings[81], strings[12],
                        JOptionPane.ERROR_MESSAGE);
                return;
            }


            pickerDialog.showDialog();
            if (pickerDialog.added)
                Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
        } else
        if (e.getSource() == clearItemR) {
            pickSecondState.open();
            if (pickSecondState.exported)
                Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
        } else
        if (e.getSource() == clearItemQ) {
            pickFirstState.open();
            if (pickFirstState.exported)
                Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
        } else
        if (e.getSource() == clearGatherItem) {
            PickDialog.getInstance().showDialog(null);
            if (PickDialog.getInstance().computed)
                Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
        } else
        if (e.getSource() == clearPicksItem) {
            ColumnFormulaDialog.getInstance().showDialog(null);
            if (ColumnFormulaDialog.getInstance().accepted)
                Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
        } else
        if (e.getSource() == clearAllItem) {
            if (!haveExspell_pick) {
                JOptionPane.showMessageDialog(null,
                        strings[91], strings[4], JOptionPane.WARNING_MESSAGE);
                return;
            }
            pickerState.showDialog();
        } else
        if (e.getSource() == exportTraceItem) {
            model.runAction(new TraceDistanceAction());
        } else
        if (e.getSource() == qcItem) {
            model.runAction(new QcCheckAction());
        } else
        if (e.getSource() == exportItem) {
            if (exportDialog == null)
                exportDialog = new QcSettingsDialog();
            exportDialog.showDialog();
            if (exportDialog.confirmed)
                exportDialog.submit();
        } else
        if (e.getSource() == exportDirItem) {
            String path = Tools_Chooser.getDirectory(strings[13]);
            if (path == null) return;


            BatchShotExport action = new BatchShotExport();
            action.directory = path;
            model.runAction(action);
        }




        if (e.getSource() == exportBinItem) {
            String path = Tools_Chooser.getDirectory(strings[52]);
            if (path == null) return;


            BinaryDirectoryExport action = new BinaryDirectoryExport();
            if (model.getSelection() != null) {
                int opt = JOptionPane.showConfirmDialog(null, strings[124], "",
                    JOptionPane.YES_NO_OPTION);
                action.useSelection = (opt == JOptionPane.OK_OPTION);
                action.selection = model.getSelection();
            }
            action.directory = path;
            model.runAction(action);
        }






        if (e.getSource() == synthItem) {
            if (synthDialog == null)
                synthDialog = new SyntheticDialog();
            synthDialog.open();
            if (!synthDialog.confirmed)
                return;


            SyntheticDataExporter action = new SyntheticDataExporter();
            action.directory = synthDialog.getDirectory();
            action.parameters = synthDialog.getParameters();
            model.runAction(action);
        }




        if (e.getSource() == segyItem) {


            if (segyDialog == null)
                segyDialog = new PathInputDialog();


            segyDialog.showDialog();


            if (!segyDialog.confirmed)
                return;
        }




        if (e.getSource() == exportSegyItem) {
            String path = Tools_Chooser.getSaveFileName(strings[105]);
            if (path == null) return;


            TraceMuteExport action = new TraceMuteExport();
            if (model.getSelection() != null) {
                int opt = JOptionPane.showConfirmDialog(null, strings[35], "",
                    JOptionPane.YES_NO_OPTION);
                action.useSelection = (opt == JOptionPane.OK_OPTION);
                action.selection = model.getSelection();
            }
            action.filePath = path;
            model.runAction(action);
        }




        if (e.getSource() == exportCsvItem) {
            String path = Tools_Chooser.getSaveFileName(strings[88]);
            if (path == null) return;


            ShotTableExport action = new ShotTableExport();
            if (model.getSelection() != null) {
                int opt = JOptionPane.showConfirmDialog(null, strings[35], "",
                    JOptionPane.YES_NO_OPTION);
                action.useSelection = (opt == JOptionPane.OK_OPTION);
                action.selection = model.getSelection();
            }
            action.filePath = path;
            model.runAction(action);
        }




    }
    catch (Exception ex) { ExceptionMonitor.add(ex); } }




}
