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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;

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

public class DelayTimeDialog3 extends JDialog
    implements GenericObjectListener.Listener, ActionListener, ItemListener
{
    protected JButton cancelButton = new JButton(s(8));
    protected JButton runButton    = new JButton(s(16));
    protected ComboStringListWrapper projectCombo    = new ComboStringListWrapper();
    protected ComboStringListWrapper subfolderCombo = new ComboStringListWrapper();
    protected ButtonGroup          modeGroup         = new ButtonGroup();
    protected JRadioButton         noneRadio         = new JRadioButton(s(39));
    protected JRadioButton         fixedRadio        = new JRadioButton(s(29));
    protected JRadioButton         linearWeightRadio = new JRadioButton(s(21));
    protected JRadioButton         squareWeightRadio = new JRadioButton(s(49));
    protected JTextField           radiusField       = new JTextField(s(47));
    protected JLabel               countLabel        = new JLabel("", SwingConstants.CENTER);
    protected JLabel               progressLabel     = new JLabel(s(12), SwingConstants.CENTER);
    protected boolean              advanced          = false;
    protected JCheckBox extraCheck     = new JCheckBox(s(37));
    protected JCheckBox secondaryCheck = new JCheckBox(s(30));
    public DelayTimeDialog3(boolean in_advanced)
    {
        try
        {
            advanced = in_advanced;
            if (advanced)
                setTitle(s(28));
            else
                setTitle(s(9));
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainlay = new LinearLayoutWidget(
                LinearLayoutWidget.Direction.Vertical, 0, null);
            GridLayoutWidget griplay = mainlay.createGridLayoutWidget(0, s(4), 0);
            int row = 0;
            griplay.addSimple(row++, new JLabel(s(5)), projectCombo);
            griplay.addSimple(row++, new JLabel(s(38)), subfolderCombo);
            griplay.addSimple(row++, new JLabel(s(18)), countLabel);
            projectCombo.listener().addListener(this);
            subfolderCombo.listener().addListener(this);
            LinearLayoutWidget modelay = mainlay.createVertical(row, s(34), 0);
                modelay.addComponent(noneRadio, 0);
                modelay.addComponent(fixedRadio, 0);
                modelay.addComponent(linearWeightRadio, 0);
                modelay.addComponent(squareWeightRadio, 0);
                modelay.addHorzPair(new JLabel(s(20)), 0, radiusField, 5);
                modeGroup.add(noneRadio);
                modeGroup.add(fixedRadio);
                modeGroup.add(linearWeightRadio);
                modeGroup.add(squareWeightRadio);
                noneRadio.addActionListener(this);
                fixedRadio.addActionListener(this);
                linearWeightRadio.addActionListener(this);
                squareWeightRadio.addActionListener(this);
                fixedRadio.setSelected(true);
                radiusField.setEnabled(!fixedRadio.isSelected());
                extraCheck.setEnabled(noneRadio.isSelected());
            mainlay.addComponent(extraCheck, 0);
            mainlay.addComponent(progressLabel, 0);
            if (advanced)
            {
                secondaryCheck.setSelected(true);
                mainlay.addComponent(secondaryCheck, 0);
            }
            LinearLayoutWidget buttonlay = new LinearLayoutWidget(
                LinearLayoutWidget.Direction.Horizontal, 0, null);
            buttonlay.addStretch(10);
            buttonlay.addComponent(runButton, 0);
            buttonlay.addComponent(cancelButton, 0);
            buttonlay.addStretch(10);
            runButton.addActionListener(this);
            cancelButton.addActionListener(this);
            getContentPane().add(mainlay, s(46));
            getContentPane().add(buttonlay, s(48));
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width+200, getSize().height);
            this.setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    protected DatabaseAccess getDatabase()
    {
        try
        {
            return RefractionSession.getInstance().getDatabase();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return null;
    }
    @Override
    public void handleGenericObjectListener(Object obj1, Object obj2)
    {
        try
        {
            if (obj1 == projectCombo)
                onSourceChanged();
            else if (obj1 == subfolderCombo)
                updateRunEnabled();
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
    protected void onSourceChanged()
    {
        try
        {
            String root   = SharedApplicationData.staticsProjectPath();
            String proj   = projectCombo.getSelectedString();
            String lookin = root + "" + proj;
            String picks  = lookin + "" + s(33);
            ArrayList<String> list = Tools_FileSystem.subdirectories(picks, false);
            subfolderCombo.setStringArray(list);
            updateRunEnabled();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    protected void loadSourceList()
    {
        try
        {
            String cur  = RefractionSession.getInstance().getProjectName();
            String root = SharedApplicationData.staticsProjectPath();
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> all  = Tools_FileSystem.subdirectories(root, false);
            for (String proj : all)
            {
                boolean isOpen = proj.equalsIgnoreCase(cur);
                String  lookin = root + "" + proj;
                String  shoots = lookin + "" + s(11);
                if (isOpen)
                    continue;
                if (!Tools_FileSystem.exists_file(shoots))
                    continue;
                list.add(proj);
            }
            projectCombo.setStringArray(list);
            onSourceChanged();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    public void showDialog()
    {
        try
        {
            try
            {
                loadSourceList();
            }
            catch (Exception e) {}
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    protected void updateRunEnabled()
    {
        try
        {
            boolean can = false;
            DatabaseAccess db = openDatabase();
            if (db == null)
            {
                countLabel.setText(s(45));
            }
            else
            {
                String             folder = getOutputPath();
                DelayTimeConfig c      = new DelayTimeConfig();
                c.load(folder + "" + s(22));
                if (c.gatherCount() < 1)
                    countLabel.setText(s(10));
                else
                {
                    countLabel.setText(Integer.toString(c.gatherCount()) + s(32));
                    can = true;
                }
            }
            if (can)
                countLabel.setForeground(Color.blue);
            else
                countLabel.setForeground(Color.red);
            runButton.setEnabled(can);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    protected String getOutputPath()
    {
        try
        {
            return getSelectedPath() + "" + s(43);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return "";
    }
    protected String getSelectedPath()
    {
        try
        {
            String root   = SharedApplicationData.staticsProjectPath();
            String proj   = projectCombo.getSelectedString();
            String lookin = root + "" + proj;
            String gathers = lookin + "" + s(31);
            String selected = subfolderCombo.getSelectedString();
            String selectedPath = gathers + "" + selected;
            return selectedPath;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return "";
    }
    protected DatabaseAccess openDatabase()
    {
        try
        {
            String selectedPath = getSelectedPath();
            return TableCopier.createDefaultAccessor(
                false, selectedPath + "" + s(44));
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return null;
    }
    // Copies a column by position: nearest point, or a distance-weighted average
    protected void interpolateColumn(Table_Abstract old_TABLE, Table_Abstract new_TABLE,
        String colname)
    {
        try
        {
            progressLabel.setForeground(Color.blue);
            progressLabel.setText(old_TABLE.name() + s(26) + colname);
            progressLabel.paintImmediately(0, 0, getSize().width, 33);
            if (!new_TABLE.column_exists(colname))
            {
            }
            else
            {
                if (!old_TABLE.column_exists(colname))
                {
                    getDatabase().addColumn(old_TABLE.name(), colname, DataType.Double);
                    old_TABLE.column_append(colname, DataType.Double);
                }
                int old_BOMX = old_TABLE.column_indexOfColumn(s(23));
                int old_BOMY = old_TABLE.column_indexOfColumn(s(1));
                int old_COL  = old_TABLE.column_indexOfColumn(colname);
                int new_BOMX = new_TABLE.column_indexOfColumn(s(23));
                int new_BOMY = new_TABLE.column_indexOfColumn(s(1));
                int new_COL  = new_TABLE.column_indexOfColumn(colname);
                int new_SKIP = new_TABLE.column_indexOfColumn(s(14));
                boolean fix   = fixedRadio.isSelected();
                boolean inv   = linearWeightRadio.isSelected();
                boolean sqr   = squareWeightRadio.isSelected();
                double  radi  = Tools_Widget.extractDouble(radiusField, 1000, 10, 100000);
                double  radis = radi * radi;
                double  radi4 = radis * radis;
                int     oldrow;
                for (oldrow = 0; oldrow<old_TABLE.row_count(); oldrow++)
                {
                    double minDist = Double.MAX_VALUE;
                    double bestVal = 0;
                    double denom   = 0;
                    double numer   = 1e-60;
                    double oldx    = old_TABLE.getDouble(oldrow, old_BOMX);
                    double oldy    = old_TABLE.getDouble(oldrow, old_BOMY);
                    for (int newrow = 0; newrow<new_TABLE.row_count(); newrow++)
                    {
                        boolean skip   = new_TABLE.getBool(newrow, new_SKIP);
                        if (skip)
                            continue;
                        double  newx   = new_TABLE.getDouble(newrow, new_BOMX);
                        double  newy   = new_TABLE.getDouble(newrow, new_BOMY);
                        double  xdiff  = oldx-newx;
                        double  ydiff  = oldy-newy;
                        double  dist   = (xdiff*xdiff)+(ydiff*ydiff);
                        double  newval = new_TABLE.getDouble(newrow, new_COL);
                        if (dist < minDist)
                        {
                            minDist = dist;
                            bestVal = newval;
                        }
                        double  weight = 1;
                        if (inv)
                            weight = radis / (radis + dist);
                        if (sqr)
                            weight = radi4 / (radi4 + dist * dist);
                        denom += weight * newval;
                        numer += weight;
                    }
                    if (inv)
                        bestVal = denom / numer;
                    if (sqr)
                        bestVal = denom / numer;
                    old_TABLE.putDouble(oldrow, old_COL, bestVal);
                }
                getDatabase().writeColumn(old_TABLE, colname);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    // Copies a column by matching three integer keys
    protected void transferColumn(Table_Abstract old_TABLE, Table_Abstract new_TABLE,
        String colname)
    {
        try
        {
            progressLabel.setForeground(Color.blue);
            progressLabel.setText(old_TABLE.name() + s(3) + colname);
            progressLabel.paintImmediately(0, 0, getSize().width, 33);
            if (!new_TABLE.column_exists(colname))
            {
            }
            else
            {
                if (!old_TABLE.column_exists(colname))
                {
                    getDatabase().addColumn(old_TABLE.name(), colname, DataType.Double);
                    old_TABLE.column_append(colname, DataType.Double);
                }
                int old_I1 = old_TABLE.column_indexOfColumn(s(35));
                int old_I2 = old_TABLE.column_indexOfColumn(s(41));
                int old_I3 = old_TABLE.column_indexOfColumn(s(19));
                int old_C4 = old_TABLE.column_indexOfColumn(colname);
                int new_I1 = new_TABLE.column_indexOfColumn(s(2));
                int new_I2 = new_TABLE.column_indexOfColumn(s(40));
                int new_I3 = new_TABLE.column_indexOfColumn(s(15));
                int new_C4 = new_TABLE.column_indexOfColumn(colname);
                HashMap_Integers<Double> hash = new HashMap_Integers<Double>();
                for (int newrow = 0; newrow<new_TABLE.row_count(); newrow++)
                {
                    int i1 = new_TABLE.getInt(newrow, new_I1);
                    int i2 = new_TABLE.getInt(newrow, new_I2);
                    int i3 = new_TABLE.getInt(newrow, new_I3);
                    double c4 = new_TABLE.getDouble(newrow, new_C4);
                    hash.put(c4, i1, i2, i3);
                }
                int badCount = 0;
                for (int oldrow = 0; oldrow<old_TABLE.row_count(); oldrow++)
                {
                    int i1 = old_TABLE.getInt(oldrow, old_I1);
                    int i2 = old_TABLE.getInt(oldrow, old_I2);
                    int i3 = old_TABLE.getInt(oldrow, old_I3);
                    old_TABLE.putDouble(oldrow, old_C4, -999999);
                    if (hash.containsKey(i1, i2, i3))
                        old_TABLE.putDouble(oldrow, old_C4, hash.get(i1, i2, i3));
                    else
                        badCount++;
                }
                if (badCount > 0)
                    System.out.println(s(42) + badCount);
                getDatabase().writeColumn(old_TABLE, colname);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    protected void runDelayTimes()
    {
        try
        {
            DatabaseAccess db = openDatabase();
            String             fold    = getOutputPath();
            DelayTimeConfig c       = new DelayTimeConfig();
            c.load(fold + "" + s(0));
            RefractionSession                          session  = RefractionSession.getInstance();
            session.delayTimeSettings().apply(c);
            Table_Abstract shots    = session.shotTable();
            Table_Abstract geoph    = session.receiverTable();
            Table_Abstract shotsNew = db.readTable(s(6), s(7), 999999);
            Table_Abstract geophNew = db.readTable(s(24), s(36), 999999);
            int gather = 0;
            if (noneRadio.isSelected())
            {
                if (extraCheck.isSelected())
                {
                    transferColumn(shots, shotsNew, s(17));
                    transferColumn(geoph, geophNew, s(13));
                }
                transferColumn(shots, shotsNew, Pecos.getColNameVel(0));
                transferColumn(geoph, geophNew, Pecos.getColNameVel(0));
                for (gather = 1; gather<=c.gatherCount(); gather++)
                {
                    transferColumn(geoph, geophNew, Pecos.getColNameVel(gather));
                    transferColumn(geoph, geophNew, Pecos.getColNameDT(gather));
                    transferColumn(geoph, geophNew, Pecos.getColNameElev(gather));
                    transferColumn(geoph, geophNew, Pecos.getColNameDtAnisAz(gather));
                    transferColumn(geoph, geophNew, Pecos.getColNameDtAnisMag(gather));
                    transferColumn(geoph, geophNew, Pecos.getColNameError(gather));
                    transferColumn(geoph, geophNew, Pecos.getColNameCount(gather));
                    transferColumn(shots, shotsNew, Pecos.getColNameVel(gather));
                    transferColumn(shots, shotsNew, Pecos.getColNameDT(gather));
                    transferColumn(shots, shotsNew, Pecos.getColNameElev(gather));
                    transferColumn(shots, shotsNew, Pecos.getColNameDtAnisAz(gather));
                    transferColumn(shots, shotsNew, Pecos.getColNameDtAnisMag(gather));
                    transferColumn(shots, shotsNew, Pecos.getColNameError(gather));
                    transferColumn(shots, shotsNew, Pecos.getColNameCount(gather));
                }
            }
            else
            {
                interpolateColumn(shots, shotsNew, Pecos.getColNameVel(0));
                interpolateColumn(geoph, geophNew, Pecos.getColNameVel(0));
                for (gather = 1; gather<=c.gatherCount(); gather++)
                {
                    interpolateColumn(geoph, geophNew, Pecos.getColNameVel(gather));
                    interpolateColumn(geoph, geophNew, Pecos.getColNameDT(gather));
                    interpolateColumn(geoph, geophNew, Pecos.getColNameElev(gather));
                    interpolateColumn(geoph, geophNew, Pecos.getColNameDtAnisAz(gather));
                    interpolateColumn(geoph, geophNew, Pecos.getColNameDtAnisMag(gather));
                    interpolateColumn(geoph, geophNew, Pecos.getColNameError(gather));
                    interpolateColumn(geoph, geophNew, Pecos.getColNameCount(gather));
                    interpolateColumn(shots, shotsNew, Pecos.getColNameVel(gather));
                    interpolateColumn(shots, shotsNew, Pecos.getColNameDT(gather));
                    interpolateColumn(shots, shotsNew, Pecos.getColNameElev(gather));
                    interpolateColumn(shots, shotsNew, Pecos.getColNameDtAnisAz(gather));
                    interpolateColumn(shots, shotsNew, Pecos.getColNameDtAnisMag(gather));
                    interpolateColumn(shots, shotsNew, Pecos.getColNameError(gather));
                    interpolateColumn(shots, shotsNew, Pecos.getColNameCount(gather));
                }
            }
            // Remove the columns of gathers beyond the configured count
            for (gather = c.gatherCount()+1; gather<6; gather++)
            {
                session.getDatabase().dropColumn(s(25), Pecos.getColNameVel(gather));
                session.getDatabase().dropColumn(s(25), Pecos.getColNameDT(gather));
                session.getDatabase().dropColumn(s(25), Pecos.getColNameElev(gather));
                session.getDatabase().dropColumn(s(25), Pecos.getColNameDtAnisAz(gather));
                session.getDatabase().dropColumn(s(25), Pecos.getColNameDtAnisMag(gather));
                session.getDatabase().dropColumn(s(25), Pecos.getColNameError(gather));
                session.getDatabase().dropColumn(s(25), Pecos.getColNameCount(gather));
                session.getDatabase().dropColumn(s(27), Pecos.getColNameVel(gather));
                session.getDatabase().dropColumn(s(27), Pecos.getColNameDT(gather));
                session.getDatabase().dropColumn(s(27), Pecos.getColNameElev(gather));
                session.getDatabase().dropColumn(s(27), Pecos.getColNameDtAnisAz(gather));
                session.getDatabase().dropColumn(s(27), Pecos.getColNameDtAnisMag(gather));
                session.getDatabase().dropColumn(s(27), Pecos.getColNameError(gather));
                session.getDatabase().dropColumn(s(27), Pecos.getColNameCount(gather));
            }
            session.refresh();
            Messenger.broadcastReloadAllGathers(this);
            Messenger.broadcast(Messenger.Message.ColumnsModified, db, c);
            if (advanced && secondaryCheck.isSelected())
            {
            }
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
            updateRunEnabled();
            radiusField.setEnabled(!fixedRadio.isSelected());
            extraCheck.setEnabled(noneRadio.isSelected());
            if (e.getSource() == runButton)
                runDelayTimes();
            else if (e.getSource() == cancelButton)
                dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    private static final String[] strings;
    private static String s(int i)
    {
        return strings[i];
    }
    // Decodes the string table: two blocks of length-prefixed entries, each
    // character xored with the block key and a 7-step mask
    static
    {
        String[] darr = new String[50];
        int count = 0;
        String yo = "";
        int xLen = yo.length();
        int x = '\n';
        int xIdx = -1;
        int w = 37;
        boolean second = false;

        while (true) {
            xIdx++;
            char[] carr = yo.substring(xIdx, xIdx + x).toCharArray();
            for (int y = 0; y < carr.length; y++) {
                switch (y % 7) {
                    case 0:
                        carr[y] = (char) ((int) carr[y] ^ w ^ 28);
                        break;
                    case 1:
                        carr[y] = (char) ((int) carr[y] ^ w ^ 53);
                        break;
                    case 2:
                        carr[y] = (char) ((int) carr[y] ^ w ^ 26);
                        break;
                    case 3:
                        carr[y] = (char) ((int) carr[y] ^ w ^ 4);
                        break;
                    case 4:
                        carr[y] = (char) ((int) carr[y] ^ w ^ 19);
                        break;
                    case 5:
                        carr[y] = (char) ((int) carr[y] ^ w ^ 39);
                        break;
                    default:
                        carr[y] = (char) ((int) carr[y] ^ w ^ 6);
                        break;
                }
            }
            darr[count++] = new String(carr).intern();
            xIdx += x;
            if (xIdx < xLen) {
                x = yo.charAt(xIdx);
                continue;
            }
            if (second) {
                break;
            }
            yo = "";
            xLen = yo.length();
            x = '\u0005';
            xIdx = -1;
            w = 100;
            second = true;
        }
        strings = darr;
    }
}
