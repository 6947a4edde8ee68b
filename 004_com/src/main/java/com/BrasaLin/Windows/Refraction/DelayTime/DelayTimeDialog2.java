/*
 * Builds a modal dialog that copies per-layer columns from another project's database into the
 * current refraction context's shot and receiver tables. The user picks a sibling project and one
 * of its subdirectories, and each change re-checks that the selection opens a database and has
 * layer data; only then is OK enabled. OK runs runCalculation, which calls transferByKey (three
 * integer key columns) or interpolateByDistance (X/Y distances) once per column and saves each
 * result. It then drops column sets for layers beyond the loaded count, reloads the context and
 * broadcasts the change. All captions, file names and column names come from the static strings
 * table, filled once when the class loads.
 */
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
import com.BrasaLin.JDBC.JdbcDataBridge;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DataLayout;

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

/**
 * Acts as its own listener for the combo wrappers, the radio buttons and the OK and Cancel
 * buttons, so every event is routed back through this class's methods.
 */
public class DelayTimeDialog2 extends JDialog implements GenericObjectListener.Listener, ActionListener, ItemListener
{
    // Constructors
    
    public DelayTimeDialog2(boolean extendedMode)
    {
        // Every caption is read from strings, which the static initializer has already filled
        // before any instance is built.
        cancelButton = new JButton(strings[20]);
        okButton     = new JButton(strings[38]);

        projectCombo       = new ComboStringListWrapper();
        subdirectoryCombo  = new ComboStringListWrapper();
        modeGroup          = new ButtonGroup();
        linearRadio        = new JRadioButton(strings[19]);
        noWeightRadio      = new JRadioButton(strings[41]);
        inverseSquareRadio = new JRadioButton(strings[17]);
        inverseFourthRadio = new JRadioButton(strings[32]);
        radiusField        = new JTextField(strings[4]);

        statusLabel   = new JLabel("", SwingConstants.CENTER);
        progressLabel = new JLabel(strings[15], SwingConstants.CENTER);

        // The check boxes are created before the try block, so the fields are non-null even if
        // layout fails part-way.
        this.extendedMode = false;
        
        bothTablesBox = new JCheckBox(strings[11]);
        extraOptionBox = new JCheckBox(strings[36]);

        try
        {
            // In extended mode the dialog takes the other title and later shows and pre-selects
            // extraOptionBox.
            this.extendedMode = extendedMode;
            
            if (this.extendedMode)
                setTitle(strings[10]);
            else
                setTitle(strings[8]);

            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget playout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            GridLayoutWidget gridLayout = playout.createGridLayoutWidget(0, strings[6], 0);
            int row = 0;

            gridLayout.addSimple(row++, new JLabel(strings[2]), projectCombo);
            gridLayout.addSimple(row++, new JLabel(strings[12]), subdirectoryCombo);
            gridLayout.addSimple(row++, new JLabel(strings[18]), statusLabel);

            // Changing either combo calls handleGenericObjectListener, which refreshes the
            // subdirectory list or the status label.
            projectCombo.listener().addListener(this);
            subdirectoryCombo.listener().addListener(this);

            LinearLayoutWidget vlayoutInterp = playout.createVertical(row, strings[7], 0);
            vlayoutInterp.addComponent(linearRadio, 0);
            vlayoutInterp.addComponent(noWeightRadio, 0);
            vlayoutInterp.addComponent(inverseSquareRadio, 0);
            vlayoutInterp.addComponent(inverseFourthRadio, 0);
            vlayoutInterp.addHorzPair(new JLabel(strings[25]), 0, radiusField, 5);

            // The group makes the four radios mutually exclusive, so at most one weighting mode is
            // selected at a time.
            modeGroup.add(linearRadio);
            modeGroup.add(noWeightRadio);
            modeGroup.add(inverseSquareRadio);
            modeGroup.add(inverseFourthRadio);

            linearRadio.addActionListener(this);
            noWeightRadio.addActionListener(this);
            inverseSquareRadio.addActionListener(this);
            inverseFourthRadio.addActionListener(this);
            // The dialog starts with no weighting selected, so the radius field and bothTablesBox
            // both start disabled; actionPerformed applies the same two rules after every click.
            noWeightRadio.setSelected(true);
            radiusField.setEnabled(! noWeightRadio.isSelected());
            bothTablesBox.setEnabled(linearRadio.isSelected());
            playout.addComponent(bothTablesBox, 0);
            
            playout.addComponent(progressLabel, 0);

            if (this.extendedMode)
            {
            	extraOptionBox.setSelected(true);
            	playout.addComponent(extraOptionBox, 0);
            }

            LinearLayoutWidget blayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            blayout.addStretch(10);
            blayout.addComponent(okButton, 0);
            blayout.addComponent(cancelButton, 0);
            blayout.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(playout, strings[33]);
            getContentPane().add(blayout, strings[1]);

            // Application-modal: showDialog blocks other windows until this dialog is hidden or
            // disposed. Closing the window only hides it, while Cancel and a completed calculation
            // dispose it.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            pack();
            // The packed size is widened by 200 pixels and the height is kept as packed.
            setSize(getSize().width + 200, getSize().height);
            setLocationRelativeTo(null); // center
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Methods

    protected DatabaseConnection getDatabase()
    {
        // Any failure while reaching the current context is logged and turned into null, so
        // callers that dereference the result at once will throw into their own catch blocks.
        try
        {
            return RefractionContext.getCurrent().getDatabase();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * A project change rebuilds the subdirectory list, which itself ends in refreshStatus; a
     * subdirectory change only needs the status refreshed.
     */
    public void handleGenericObjectListener(Object sender, Object obj)
    {
        try
        {
            if (sender == projectCombo)
                loadSubdirectories();
            else if (sender == subdirectoryCombo)
                refreshStatus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
    }
    
    // Load the combobox with subdirectory names.
    protected void loadSubdirectories()
    {
        // Lists the folders found under the selected project's path plus strings[31].
        // refreshStatus runs afterwards because the subdirectory selection may now be different.
        try
        {
            String dirPath = SharedApplicationData.staticsProjectPath();
            dirPath += "";
            dirPath += projectCombo.getSelectedString();
            dirPath += "";
            dirPath += strings[31];
            ArrayList<String> list = Tools_FileSystem.subdirectories(dirPath, false);

            subdirectoryCombo.setStringArray(list);

            refreshStatus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Load the combobox with project names.
    protected void loadProjects()
    {
        // Offers every project folder beside the current one, skipping the current project by a
        // case-insensitive name match. A folder is kept only if a file exists at its path plus
        // strings[3].
        try
        {
            String current = RefractionContext.getCurrent().getProjectName();
            
            String path = SharedApplicationData.staticsProjectPath();
            ArrayList<String> projects = new ArrayList<String>();
            ArrayList<String> list = Tools_FileSystem.subdirectories(path, false);
            for (String project : list)
            {
                if (project.equalsIgnoreCase(current))
                    continue;

                String dirPath = path + "";
                dirPath += project;

                String testPath = dirPath + "";
                testPath += strings[3];
                if (Tools_FileSystem.exists_file(testPath))
                    projects.add(project);
            }

            // Filling the project combo is followed by loadSubdirectories, so opening the dialog
            // leaves all three rows consistent.
            projectCombo.setStringArray(projects);
            loadSubdirectories();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog()
    {
        try
        {
            // The inner catch discards errors from loadProjects, which also logs its own failures,
            // so the dialog is still shown when project loading fails.
            try
            {
                loadProjects();
            }
            catch (Exception ex)
            {
            }
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Check for the presence of layer data, and the validity of the open database. Update the label text.
    protected void refreshStatus()
    {
        // The selection is valid only when openDatabase returns a connection and the layer file at
        // the data path plus strings[39] reports at least one layer. For example, 3 layers gives
        // the text "3" followed by strings[44], shown in blue, and enables OK.
        try
        {
            boolean valid = false;
            DatabaseConnection db = openDatabase();
            if (db == null)
                statusLabel.setText(strings[37]);
            else
            {
                String path = getDataPath();
                DataLayout dataLayout = new DataLayout();

                String layerPath = path + "";
                layerPath += strings[39];
                dataLayout.load(layerPath);

                if (dataLayout.getLayerCount() < 1)
                    statusLabel.setText(strings[27]);
                else
                {
                	statusLabel.setText(Integer.toString(dataLayout.getLayerCount())+strings[44]);
                    valid = true;
                }
            }

            if (valid)
                statusLabel.setForeground(Color.blue);
            else
                statusLabel.setForeground(Color.red);

            // OK tracks validity, so in normal use runCalculation is reached only after a database
            // and layer data were found.
            okButton.setEnabled(valid);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Return the path of the folder that contains the layer data files.
    protected String getDataPath()
    {
        // Builds on getSelectedPath; like it, returns an empty string after logging any failure.
        try
        {
            String path = getSelectedPath();
            path += "";
            path += strings[46];
            return path;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return "";
        }
    }

    // Return the path of the selected project and the subdirectory within it.
    protected String getSelectedPath()
    {
        // The path is the statics project root, the selected project, strings[9] and the selected
        // subdirectory, joined in that order.
        try
        {
            String path = SharedApplicationData.staticsProjectPath();
            path += "";
            path += projectCombo.getSelectedString();
            path += "";
            path += strings[9];
            path += "";
            path += subdirectoryCombo.getSelectedString();
            return path;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return "";
        }
    }

    // Open and return the selected alternate database connection.
    protected DatabaseConnection openDatabase()
    {
        // The connection is configured from the file at the selected path plus strings[24]. Any
        // exception is logged and gives null, which refreshStatus reports as an invalid selection.
        try
        {
            String path = getSelectedPath();
            path += "";
            path += strings[24];

            return JdbcDataBridge.createConfiguredAccessor(false, path);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    // Update a value column in the primary source (shot or receiver table) by interpolation from the specified
    // value column in the corresponding secondary source table.
    protected void interpolateByDistance(Table_Abstract primary, Table_Abstract secondary, String columnName)
    {
        try
        {
            // paintImmediately repaints the label at once, so the progress text appears while the
            // long loop below runs on the calling thread.
            progressLabel.setForeground(Color.blue);
            progressLabel.setText(primary.name() + strings[49] + columnName);
            progressLabel.paintImmediately(0, 0, getSize().width, 33);

            // If the source table lacks the column, the method returns before anything is added or
            // saved, so the primary table is left unchanged.
            if (! secondary.column_exists(columnName))
                return;

            // A missing target column is added both to the database table and to the in-memory
            // table, so the index lookup below can find it.
            if (! primary.column_exists(columnName))
            {
                getDatabase().addColumn(primary.name(), columnName, DataType.Double);
                primary.column_append(columnName, DataType.Double);
            }

            int primXCol = primary.column_indexOfColumn(strings[48]);
            int primYCol = primary.column_indexOfColumn(strings[16]);
            int primZCol = primary.column_indexOfColumn(columnName);

            int secXCol = secondary.column_indexOfColumn(strings[28]);
            int secYCol = secondary.column_indexOfColumn(strings[26]);
            int secZCol = secondary.column_indexOfColumn(columnName);
            // Source rows whose flag in this column is true are skipped below and add nothing to
            // either the nearest value or the weighted sums.
            int secUseCol = secondary.column_indexOfColumn(strings[45]);

            noWeightRadio.isSelected();
            boolean inverseSquare = inverseSquareRadio.isSelected();
            boolean inverseFourth = inverseFourthRadio.isSelected();
            double radius = Tools_Widget.extractDouble(radiusField, 1000, 10, 100000);
            // Both weighting formulas use the squared radius and its square. For example, radius
            // 1000 gives rad2 = 1e6 and rad4 = 1e12.
            double rad2 = radius * radius;
            double rad4 = rad2 * rad2;

            // For each target row, one pass over every usable source row tracks the nearest source
            // value and the weighted sums together.
            for (int primRow = 0; primRow < primary.row_count(); primRow++)
            {
                double bestDist = Double.MAX_VALUE;
                double bestVal = 0;
                double weight, weightTotal, weightedZ = 0;
                // The tiny starting total keeps the later division defined when no source row is
                // used; the average is then 0 / 1e-60 = 0.
                weightTotal = 1.0e-60;
                double dist2;

                double primX = primary.getDouble(primRow, primXCol);
                double primY = primary.getDouble(primRow, primYCol);
                for (int secRow = 0; secRow < secondary.row_count(); secRow++)
                {
                    if (secondary.getBool(secRow, secUseCol))
                        continue;

                    double dx = primX - secondary.getDouble(secRow, secXCol);
                    double dy = primY - secondary.getDouble(secRow, secYCol);
                    dist2 = dx * dx + dy * dy;
                    double secVal = secondary.getDouble(secRow, secZCol);

                    // Squared distances are compared, which ranks rows the same as true distances.
                    // The strict comparison keeps the first row when two rows are equally near.
                    if (dist2 < bestDist)
                    {
                        bestDist = dist2;
                        bestVal = secVal;
                    }

                    weight = 1.0;
                    // With radius 1000, a row 1000 away (dist2 = 1e6) gets weight 1e6 / 2e6 = 0.5.
                    // A row 2000 away (dist2 = 4e6) gets 1e6 / 5e6 = 0.2.
                    if (inverseSquare)
                        weight = rad2 / (rad2 + dist2);
                    // Inverse-fourth weighting falls off faster: 1000 away gives 1e12 / (1e12 +
                    // 1e12) = 0.5, and 2000 away gives 1e12 / (1e12 + 1.6e13), about 0.059.
                    if (inverseFourth)
                        weight = rad4 / (rad4 + (dist2 * dist2));

                    weightedZ += weight * secVal;
                    weightTotal += weight;
                } // for secRow

                // Without weighting the nearest value is kept; otherwise the weighted average is used.
                if (inverseSquare)
                    bestVal = weightedZ / weightTotal;

                if (inverseFourth)
                    bestVal = weightedZ / weightTotal;

                // In nearest-value mode a target row that found no usable source row gets 0.
                primary.putDouble(primRow, primZCol, bestVal);
            } // for primRow

            // Only this one column is passed to saveTable after every row has been updated in
            // memory.
            getDatabase().saveTable(primary, columnName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Update a value column in the primary source (shot or receiver table) by transfer from the specified
    // value column in the corresponding secondary source table, using the secondary table scalar key
    // that is stored as three separate columns, and the primary table with the scalar also in three columns.
    protected void transferByKey(Table_Abstract primary, Table_Abstract secondary, String columnName)
    {
        try
        {
            // Same progress display and column guards as interpolateByDistance, so a column
            // missing from the source leaves the target untouched.
            progressLabel.setForeground(Color.blue);
            progressLabel.setText(primary.name() + strings[35] + columnName);
            progressLabel.paintImmediately(0, 0, getSize().width, 33);

            if (! secondary.column_exists(columnName))
                return;

            if (! primary.column_exists(columnName))
            {
                getDatabase().addColumn(primary.name(), columnName, DataType.Double);
                primary.column_append(columnName, DataType.Double);
            }

            // The target and source key columns are looked up under different names but must hold
            // the same three integers for rows to match.
            int primKey1Col = primary.column_indexOfColumn(strings[42]);
            int primKey2Col = primary.column_indexOfColumn(strings[34]);
            int primKey3Col = primary.column_indexOfColumn(strings[40]);
            int primZCol = primary.column_indexOfColumn(columnName);

            int secKey1Col = secondary.column_indexOfColumn(strings[43]);
            int secKey2Col = secondary.column_indexOfColumn(strings[30]);
            int secKey3Col = secondary.column_indexOfColumn(strings[14]);
            int secZCol = secondary.column_indexOfColumn(columnName);

            // First load the secondary table in order to facilitate key lookup
            // during the subsequent primary table iteration.
            HashMap_Integers<Double> valueHashMap = new HashMap_Integers<>();
            int secRow = 0;
            // Builds an index keyed on the three integers of each source row, so each target row
            // needs one lookup instead of a scan over the source.
            while (secRow < secondary.row_count())
            {
                int ikey1 = secondary.getInt(secRow, secKey1Col);
                int ikey2 = secondary.getInt(secRow, secKey2Col);
                int ikey3 = secondary.getInt(secRow, secKey3Col);
                double secVal = secondary.getDouble(secRow, secZCol);
                valueHashMap.put(secVal, ikey1, ikey2, ikey3);
                secRow++;
            }

            int missedCount = 0;
            for (int primRow = 0; primRow < primary.row_count(); primRow++)
            {
                int ik1 = primary.getInt(primRow, primKey1Col);
                int ik2 = primary.getInt(primRow, primKey2Col);
                int ik3 = primary.getInt(primRow, primKey3Col);
                // The value -999999.0 is written first, so a row with no matching key carries that
                // value instead of its old contents.
                primary.putDouble(primRow, primZCol, -999999.0);
                if (valueHashMap.containsKey(ik1, ik2, ik3))
                {
                    double value = valueHashMap.get(ik1, ik2, ik3);
                    primary.putDouble(primRow, primZCol, value);
                }
                else
                    missedCount++;
            } // for primRow
            // Unmatched rows are counted and reported on standard output rather than treated as an
            // error.
            if (missedCount > 0)
                System.out.println(strings[13] + missedCount);

            getDatabase().saveTable(primary, columnName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
 // Open the selected alternate database and start adding columns.
    protected void runCalculation()
    {
        try
        {
            // The layer count used here comes from the file at the data path plus strings[22],
            // applied to the context options before any column is copied.
            DatabaseConnection db = openDatabase();
            String dataPath = getDataPath();
            DataLayout dataLayout = new DataLayout();

            String fullPath = dataPath + "";
            fullPath += strings[22];
            dataLayout.load(fullPath);

            RefractionContext context = RefractionContext.getCurrent();
            context.getOptions().apply(dataLayout);
            Table_Abstract primShotTable = context.shotTable();
            Table_Abstract primRecvTable = context.receiverTable();
            Table_Abstract altShotTable = db.openTable(strings[0], strings[29], 999999);
            Table_Abstract altRecvTable = db.openTable(strings[23], strings[21], 999999);
            
            
    		int layer;
    		// With the linear radio selected, values are copied by key match. Any other mode
    		// interpolates by distance, and interpolateByDistance reads the chosen weighting from
    		// the radios itself.
    		if(linearRadio.isSelected()) {
    			// bothTablesBox is enabled only in linear mode. When it is checked, the columns
    			// named by strings[28] and strings[26], which interpolateByDistance uses as the
    			// source X and Y columns, are also copied into both tables.
    			if(bothTablesBox.isSelected()) {
    				transferByKey(primShotTable, altShotTable, strings[28]);
    				transferByKey(primRecvTable, altRecvTable, strings[26]);
    			} 
    			// Layer 0 copies only the velocity column; layers 1 to the loaded count copy seven
    			// columns each, receivers before shots.
    			transferByKey(primShotTable, altShotTable, Pecos.getColNameVel(0));
                transferByKey(primRecvTable, altRecvTable, Pecos.getColNameVel(0));
                for (layer = 1; layer <= dataLayout.getLayerCount(); layer++)
                {
                	transferByKey(primRecvTable, altRecvTable, Pecos.getColNameVel(layer));
                    transferByKey(primRecvTable, altRecvTable, Pecos.getColNameDT(layer));
                    transferByKey(primRecvTable, altRecvTable, Pecos.getColNameElev(layer));
                    transferByKey(primRecvTable, altRecvTable, Pecos.getColNameDtAnisAz(layer));
                    transferByKey(primRecvTable, altRecvTable, Pecos.getColNameDtAnisMag(layer));
                    transferByKey(primRecvTable, altRecvTable, Pecos.getColNameError(layer));
                    transferByKey(primRecvTable, altRecvTable, Pecos.getColNameCount(layer));

                    transferByKey(primShotTable, altShotTable, Pecos.getColNameVel(layer));
                    transferByKey(primShotTable, altShotTable, Pecos.getColNameDT(layer));
                    transferByKey(primShotTable, altShotTable, Pecos.getColNameElev(layer));
                    transferByKey(primShotTable, altShotTable, Pecos.getColNameDtAnisAz(layer));
                    transferByKey(primShotTable, altShotTable, Pecos.getColNameDtAnisMag(layer));
                    transferByKey(primShotTable, altShotTable, Pecos.getColNameError(layer));
                    transferByKey(primShotTable, altShotTable, Pecos.getColNameCount(layer));
                }
    		}
    		else {
    			interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameVel(0));
                interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameVel(0));
                for (layer = 1; layer <= dataLayout.getLayerCount(); layer++)
                {
                	interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameVel(layer));
                    interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameDT(layer));
                    interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameElev(layer));
                    interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameDtAnisAz(layer));
                    interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameDtAnisMag(layer));
                    interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameError(layer));
                    interpolateByDistance(primRecvTable, altRecvTable, Pecos.getColNameCount(layer));

                    interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameVel(layer));
                    interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameDT(layer));
                    interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameElev(layer));
                    interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameDtAnisAz(layer));
                    interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameDtAnisMag(layer));
                    interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameError(layer));
                    interpolateByDistance(primShotTable, altShotTable, Pecos.getColNameCount(layer));
                }
    		}
    		// Drops the seven per-layer columns for every layer above the loaded count up to 5
    		// from the two tables named by strings[47] and strings[5]. For example, 3 loaded
    		// layers drops layers 4 and 5, and 5 or more drops nothing.
    		for (layer = dataLayout.getLayerCount() + 1; layer < 6; layer++)
            {
                context.getDatabase().dropColumn(strings[47], Pecos.getColNameVel(layer));
                context.getDatabase().dropColumn(strings[47], Pecos.getColNameDT(layer));
                context.getDatabase().dropColumn(strings[47], Pecos.getColNameElev(layer));
                context.getDatabase().dropColumn(strings[47], Pecos.getColNameDtAnisAz(layer));
                context.getDatabase().dropColumn(strings[47], Pecos.getColNameDtAnisMag(layer));
                context.getDatabase().dropColumn(strings[47], Pecos.getColNameError(layer));
                context.getDatabase().dropColumn(strings[47], Pecos.getColNameCount(layer));

                context.getDatabase().dropColumn(strings[5], Pecos.getColNameVel(layer));
                context.getDatabase().dropColumn(strings[5], Pecos.getColNameDT(layer));
                context.getDatabase().dropColumn(strings[5], Pecos.getColNameElev(layer));
                context.getDatabase().dropColumn(strings[5], Pecos.getColNameDtAnisAz(layer));
                context.getDatabase().dropColumn(strings[5], Pecos.getColNameDtAnisMag(layer));
                context.getDatabase().dropColumn(strings[5], Pecos.getColNameError(layer));
                context.getDatabase().dropColumn(strings[5], Pecos.getColNameCount(layer));
            }
    		// The context is reloaded after all saves and drops, so the data it reloads includes
    		// every column written above.
    		context.reload();
            Messenger.broadcastReloadAllGathers(this);
            Messenger.broadcast(Messenger.Message.ColumnsModified, db, dataLayout);
            
            // The extra option currently triggers no further processing.
            if (extendedMode)
            {
                if (extraOptionBox.isSelected())
                {
                }
            }

            // The dialog is disposed only when the whole sequence finishes; an exception is logged
            // and leaves the dialog open.
            dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Every action, radio clicks included, re-checks the selection and reapplies the
            // enable rules: the radius field is off only with no weighting, and bothTablesBox is
            // on only in linear mode.
            refreshStatus();
            radiusField.setEnabled(! noWeightRadio.isSelected());
            bothTablesBox.setEnabled(linearRadio.isSelected());
            
            if (e.getSource() == okButton)
                runCalculation();
            else if (e.getSource() == cancelButton)
                dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Decode a block of length-prefixed entries into the string table, starting at the given index.
    // Returns the index following the last decoded entry.
    private static int decodeStrings(String data, int firstLength, int key, String[] target, int index)
    {
        // The first entry's length is given by the caller. Each later entry is preceded by one
        // character whose code is its length, and decoding stops once the position reaches the end
        // of data.
        int pos = 0;
        int length = firstLength;
        while (true)
        {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int n = 0; n < chars.length; n++)
                chars[n] = (char) (chars[n] ^ (key ^ maskFor(n)));
            // Entries are interned and stored at consecutive indexes; the caller gets back the
            // index after the last one so the next block can continue from there.
            target[index++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length())
                return index;
            length = data.charAt(pos);
            pos++;
        }
    }

    private static int maskFor(int position)
    {
        // Picks one of seven fixed values by position modulo 7, so positions 0, 7 and 14 get the
        // same mask.
        switch (position % 7)
        {
            case 0:
                return 103;
            case 1:
                return 121;
            case 2:
                return 69;
            case 3:
                return 5;
            case 4:
                return 48;
            case 5:
                return 93;
            default:
                return 30;
        }
    }

    // Properties
    
    // The combobox of projects sibling to the current project.
    protected ComboStringListWrapper projectCombo;
    
    // The combobox of subdirectories of the selected project.
    protected ComboStringListWrapper subdirectoryCombo;
    
    // Radio buttons for interpolation mode selection.
    protected ButtonGroup modeGroup;
    protected  JRadioButton linearRadio;
    protected JRadioButton noWeightRadio;
    protected JRadioButton inverseSquareRadio;
    protected JRadioButton inverseFourthRadio;
    
    // Interpolation radius field.
    protected JTextField radiusField;

    // Label to indicate whether the selected project/subdirectory contains
    //   layer data.
    protected JLabel statusLabel;

    // Label to indicate progress during calculations.
    protected JLabel progressLabel;
    
    // Indicate that optional extra widgets should be shown.
    protected boolean extendedMode;
    
    /**
     * Enabled only while the linear radio is selected; when checked, runCalculation also copies
     * the two coordinate-named columns.
     */
    protected JCheckBox bothTablesBox;

    /**
     * Added to the layout and pre-selected only in extended mode; runCalculation reads it only in
     * that mode.
     */
    protected JCheckBox extraOptionBox;
    
    // Decoded string table.
    private static final String[] strings;

    /**
     * Two encoded blocks fill one 50-slot table; the second starts at the index returned by the
     * first, so the blocks must be decoded in this order.
     */
    static
    {
        String[] decoded = new String[50];
        int count = decodeStrings("", 4, 54, decoded, 0);
        decodeStrings("", 7, 69, decoded, count);
        strings = decoded;
    }
    
    // Dialog buttons.
	protected JButton cancelButton;
	protected JButton okButton;
}
