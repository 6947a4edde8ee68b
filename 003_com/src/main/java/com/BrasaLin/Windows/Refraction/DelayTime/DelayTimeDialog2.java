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
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionContext;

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
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class DelayTimeDialog2 extends JDialog implements
        GenericObjectListener.Listener,
        ActionListener, ItemListener {

    protected JButton cancelButton;
    protected JButton runButton;

    protected ComboStringListWrapper projectCombo;
    protected ComboStringListWrapper subdirectoryCombo;

    protected ButtonGroup modeGroup;
    protected JRadioButton spreadRadio,            //  copy values by key
                             uniformWeightRadio,       //  closest value
                             distanceWeightRadio,      //  r^2/(r^2+d^2) weights
                             distanceSquaredWeightRadio; // r^4/(r^4+d^4) weights
    protected JTextField searchRadiusField;

    protected JLabel infoLabel;
    protected JLabel progressLabel;

    protected boolean advancedMode;
    protected JCheckBox applyCheckBox;
    protected JCheckBox advancedOptionCheckBox; 

    public DelayTimeDialog2(boolean advanced)
    {
    	// create the widgets
        cancelButton = new JButton(strings[29]);
        runButton = new JButton(strings[23]);
        
        projectCombo = new ComboStringListWrapper();
        subdirectoryCombo = new ComboStringListWrapper();
        
        modeGroup = new ButtonGroup();
        spreadRadio = new JRadioButton(strings[27]); 
        uniformWeightRadio = new JRadioButton(strings[14]); 
        distanceWeightRadio = new JRadioButton(strings[10]); 
        distanceSquaredWeightRadio = new JRadioButton(strings[4]);
        searchRadiusField = new JTextField(strings[36]);
        
        infoLabel = new JLabel("", SwingConstants.CENTER);
        progressLabel = new JLabel(strings[47], SwingConstants.CENTER);

        advancedMode = false;
        applyCheckBox = new JCheckBox(strings[34]);
        advancedOptionCheckBox = new JCheckBox(strings[1]); 
        
        try {
            advancedMode = advanced;
            if (advancedMode) {
                setTitle(strings[6]);
            }
            else {
                setTitle(strings[40]);
            }
            
            getContentPane().setLayout(new BorderLayout());

            // create the main layout
            LinearLayoutWidget vertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            // add widgets to the container
            GridLayoutWidget gridLayout = vertical.createGridLayoutWidget(0, strings[38], 0); 
        	int row=0;
        	gridLayout.addSimple(row++, new JLabel(strings[19]), projectCombo); 
        	gridLayout.addSimple(row++, new JLabel(strings[41]), subdirectoryCombo); 
        	gridLayout.addSimple(row++, new JLabel(strings[48]), infoLabel); 
            // add listeners to the widgets
        	projectCombo.listener().addListener(this);
        	subdirectoryCombo.listener().addListener(this);
        	
        	// create the interpolation parameters section
        	// add widgets to the container
        	LinearLayoutWidget advancedContainer = vertical.createVertical(row, strings[2], 0);
            advancedContainer.addComponent(spreadRadio, 0);
            advancedContainer.addComponent(uniformWeightRadio, 0);
            advancedContainer.addComponent(distanceWeightRadio, 0);
            advancedContainer.addComponent(distanceSquaredWeightRadio, 0);
            advancedContainer.addHorzPair(new JLabel(strings[8]), 0, searchRadiusField, 5);
            // add widgets to the group
            modeGroup.add(spreadRadio);
            modeGroup.add(uniformWeightRadio);
            modeGroup.add(distanceWeightRadio);
            modeGroup.add(distanceSquaredWeightRadio);
            // add listeners to the widgets
            spreadRadio.addActionListener(this);
            uniformWeightRadio.addActionListener(this);
            distanceWeightRadio.addActionListener(this);
            distanceSquaredWeightRadio.addActionListener(this);
            // set default values
            uniformWeightRadio.setSelected(true);
            searchRadiusField.setEnabled(!uniformWeightRadio.isSelected());
            applyCheckBox.setEnabled(spreadRadio.isSelected());
            
            // add the apply checkbox
            vertical.addComponent(applyCheckBox, 0);
            // add the progress label
            vertical.addComponent(progressLabel, 0);
            // add the advanced mode checkbox
            if (advancedMode) {
                advancedOptionCheckBox.setSelected(true);
                vertical.addComponent(advancedOptionCheckBox, 0);
            }
            
            // create the button row
            LinearLayoutWidget buttonContainer = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            // add widgets to the container
            buttonContainer.addStretch(10);
            buttonContainer.addComponent(runButton, 0);
            buttonContainer.addComponent(cancelButton, 0);
            buttonContainer.addStretch(10);
            // add listeners to the widgets
			runButton.addActionListener(this);
            cancelButton.addActionListener(this);
            

            getContentPane().add(vertical, strings[35]);
            getContentPane().add(buttonContainer, strings[32]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            pack();
            setSize((getSize().width+200), getSize().height);

            // Center the dialog on the screen
            setLocationRelativeTo(null);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected DatabaseConnection getDatabase()
    {
        try {
            return RefractionContext.instance().database();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    
    @Override
    public void handleGenericObjectListener(Object sender, Object message)
    {
        try {
            if (sender == projectCombo) {
                reloadSubdirectoryList();
            }
            else if (sender == subdirectoryCombo) {
                updateStatus();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
	public void itemStateChanged(ItemEvent e) {
	}


	protected void reloadSubdirectoryList()
    {
        try {
            String path1 = SharedApplicationData.staticsProjectPath();
            String subpath = projectCombo.getSelectedString();
            String selectedPath = path1 + "" + subpath;
            String optimizedPath = selectedPath + strings[33];
            ArrayList<String> subdirList = Tools_FileSystem.subdirectories(optimizedPath, false);
            subdirectoryCombo.setStringArray(subdirList);
            updateStatus();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected void populateProjectList()
    {
        try {
            String currentProject = RefractionContext.instance().projectName();

            // Make a list of all the other projects in the Pecos projects directory
            String pecosDir = SharedApplicationData.staticsProjectPath();
            ArrayList<String> otherProjects = new ArrayList<>();
            ArrayList<String> dirListing = Tools_FileSystem.subdirectories(pecosDir, false);
            for (String pathName : dirListing) {
                boolean excludeCurrent = pathName.equalsIgnoreCase(currentProject);
                String full2 = pecosDir + "" + pathName;
                String settingsFile = full2 + strings[16];
                if (!excludeCurrent && Tools_FileSystem.exists_file(settingsFile)) {
                    otherProjects.add(pathName);
                }
            }

            projectCombo.setStringArray(otherProjects);
            reloadSubdirectoryList();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog()
    {
        try {
            try {
                populateProjectList();
            }
            catch (Exception ex) {
            }
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected void updateStatus()
    {
        try {
        	boolean hasResults = false;
        	
            // open the database of the selected project
            DatabaseConnection projectDB = openDatabase();
            if (projectDB == null) {
                infoLabel.setText(strings[13]);
            }
            else {
            	// read the settings for the delay time table
                String dir = getDelayTimeBasePath();
                DelayTimeSettings settings = new DelayTimeSettings();
                String fullName = dir + strings[46];
                settings.load(fullName);
                if (settings.layerCount() < 1) {
                    infoLabel.setText(strings[28]);
                }
                else {
                	infoLabel.setText(Integer.toString(settings.layerCount()) + strings[12]);
                	hasResults = true;
                }
            }

            // color the status message
            if ( hasResults ) {
                infoLabel.setForeground(Color.blue);
            }
            else {
                infoLabel.setForeground(Color.red);
            }

            // enable or disable the run button
            runButton.setEnabled(hasResults);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected String getDelayTimeBasePath()
    {
        try {
            return getSelectedDirectoryPath() + strings[26];
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return "";
    }


    protected String getProjectPath()
    {
        try {
            String path1 = SharedApplicationData.staticsProjectPath();
            String subpath = projectCombo.getSelectedString();
            String selectedPath = path1 + "" + subpath;
            return selectedPath;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return "";
    }


    protected String getSelectedDirectoryPath()
    {
        try {
            String path1 = getProjectPath();
            String rootPath = path1 + strings[3];
            String subpath = subdirectoryCombo.getSelectedString();
            String selectedPath = rootPath + "" + subpath;
            return selectedPath;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return "";
    }


    protected DatabaseConnection openDatabase()
    {
        try {
            String destPath = getSelectedDirectoryPath();
            String fullName = destPath + strings[7];
            String url = JdbcUtils.readParameterString(getProjectPath());
            DatabaseConnection hash = JdbcUtils.createDatabase(url, false, fullName);
            return hash;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    
    protected void interpolateColumn(Table_Abstract target, Table_Abstract source, String colName)
    {
        try {
            progressLabel.setForeground(Color.blue);
            progressLabel.setText(target.name() + strings[30] + colName);
            progressLabel.paintImmediately(0, 0, getSize().width, 33);

            if (!source.column_exists(colName)) {
                return;
            }

            // create the output column in the target table
            if (!target.column_exists(colName)) {
                getDatabase().addColumn(target.name(), colName, DataType.Double);
                target.column_append(colName, DataType.Double);
            }

            // look up the column indices
            int col_targ_gather_x = target.column_indexOfColumn(strings[11]); 
            int col_targ_gather_y = target.column_indexOfColumn(strings[20]);
            int col_targ_value = target.column_indexOfColumn(colName);

            int col_source_gather_x = source.column_indexOfColumn(strings[31]);
            int col_source_gather_y = source.column_indexOfColumn(strings[0]);
            int col_source_value = source.column_indexOfColumn(colName);
            int col_source_control = source.column_indexOfColumn(strings[44]);

            boolean useUniformWeight = uniformWeightRadio.isSelected();
            boolean useDistanceWeight = distanceWeightRadio.isSelected();
            boolean useDistanceSquaredWeight = distanceSquaredWeightRadio.isSelected();
            // get the search radius or GUI default if not an entry
            double searchRadius = Tools_Widget.extractDouble(searchRadiusField, 1000.0, 10.0, 100000.0);
            // pre-compute powers of the search radius for efficiency
            double searchRadiusSq = searchRadius*searchRadius;
            double searchRadiusPow4 = searchRadiusSq*searchRadiusSq;
            
            // fill the target table with averaged values from the source table
            for (int targ_ii=0; targ_ii<target.row_count(); targ_ii++) {

                // minimum squared distance for default value
                double minSepSq = Double.MAX_VALUE;
                // default value from the closest neighbor
                double closest = 0.0;
                // values for weighted interpolation
                double weight;
                double weightedValue = 0.0;
                double weightTotal = 1e-60;

                // target row position
                double targ_x = target.getDouble(targ_ii, col_targ_gather_x);
                double targ_y = target.getDouble(targ_ii, col_targ_gather_y);

                // average project source values onto target row
                for (int src_ii=0; src_ii<source.row_count(); src_ii++) {
                    // is the source row locked?
                    boolean rowLocked = source.getBool(src_ii, col_source_control);
                    if (!rowLocked) {
                        // distance away from target
                        double dx = targ_x - source.getDouble(src_ii, col_source_gather_x);
                        double dy = targ_y - source.getDouble(src_ii, col_source_gather_y);
                        double sepSq = dx*dx + dy*dy;
                        // get the value of the source
                        double sourceValue = source.getDouble(src_ii, col_source_value);

                        // pick the closest
                        if (sepSq < minSepSq) {
                            minSepSq = sepSq;
                            closest = sourceValue;
                        }

                        // accumulate weighted values
                        weight = 1.0;
                        if (useDistanceWeight) {
                            weight = searchRadiusSq / (searchRadiusSq + sepSq);
                        }
                        if (useDistanceSquaredWeight) {
                            weight = searchRadiusPow4 / (searchRadiusPow4 + sepSq*sepSq);
                        }
                        weightedValue += weight * sourceValue;
                        weightTotal += weight;
                    }
                }

                // use the closest gather as the default
                double result = closest;
                if (useDistanceWeight) {
                    result = weightedValue / weightTotal;
                }
                if (useDistanceSquaredWeight) {
                    result = weightedValue / weightTotal;
                }
                // overwrite the default with the average
                target.putDouble(targ_ii, col_targ_value, result);
            }
            
            // save the updated column
            getDatabase().saveColumn(target, colName);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    
    protected void copyColumnByKey(Table_Abstract target, Table_Abstract source, String colName)
    {
        try {
            progressLabel.setForeground(Color.blue);
            progressLabel.setText(target.name() + strings[22] + colName);
            progressLabel.paintImmediately(0, 0, getSize().width, 33);

            if (!source.column_exists(colName)) {
                return;
            }

            // create the output column in the target table
            if (!target.column_exists(colName)) {
                getDatabase().addColumn(target.name(), colName, DataType.Double);
                target.column_append(colName, DataType.Double);
            }

            // look up the column indices
            int col_targ_shot_line = target.column_indexOfColumn(strings[45]);
            int col_targ_shot_point = target.column_indexOfColumn(strings[49]);
            int col_targ_shot_index = target.column_indexOfColumn(strings[17]);
            int col_targ_value = target.column_indexOfColumn(colName);

            int col_source_shot_line = source.column_indexOfColumn(strings[37]);
            int col_source_shot_point = source.column_indexOfColumn(strings[15]);
            int col_source_shot_index = source.column_indexOfColumn(strings[24]);
            int col_source_value = source.column_indexOfColumn(colName);
            
            // fill the keyed map with the source values
            HashMap_Integers<Double> myMap = new HashMap_Integers<>();
            for (int src_ii=0; src_ii<source.row_count(); src_ii++) {
                int sourceLine = source.getInt(src_ii, col_source_shot_line);
                int sourcePoint = source.getInt(src_ii, col_source_shot_point);
                int sourceIndex = source.getInt(src_ii, col_source_shot_index);
                double sourceValue = source.getDouble(src_ii, col_source_value);
                myMap.put(sourceValue, sourceLine, sourcePoint, sourceIndex);
            }

            int holeCount = 0;

            // get the target table values from the keyed map
            for (int targ_ii=0; targ_ii<target.row_count(); targ_ii++) {
                int targetLine = target.getInt(targ_ii, col_targ_shot_line);
                int targetPoint = target.getInt(targ_ii, col_targ_shot_point);
                int targetIndex = target.getInt(targ_ii, col_targ_shot_index);

                // default value for tables
                target.putDouble(targ_ii, col_targ_value, -999999.0);

                if (myMap.containsKey(targetLine, targetPoint, targetIndex)) {
                    double value = myMap.get(targetLine, targetPoint, targetIndex);
                    target.putDouble(targ_ii, col_targ_value, value);
                }
                else {
                    holeCount++;
                }
            }

            if (holeCount > 0) {
                System.out.println(strings[21] + holeCount);
            }


            // save the updated column
            getDatabase().saveColumn(target, colName);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected void runCalculation()
    {
        try {
            // get a handle to the project database
            DatabaseConnection projectDB = openDatabase();
            
            // get the calculation settings
            String dir = getDelayTimeBasePath();
            DelayTimeSettings settings = new DelayTimeSettings();
            String fullName = dir + strings[42];
            settings.load(fullName);
            // store the settings in the current context
            RefractionContext.instance().delayTimeSettings().copyFrom(settings);
            int maxVelocityColumn = settings.layerCount();

            // get the target shot and receiver table
            Table_Abstract targetShotTable = RefractionContext.instance().shotTable(); 
            Table_Abstract targetReceiverTable = RefractionContext.instance().receiverTable(); 

            // get the source project's shot and receiver table
            Table_Abstract destShotTable = projectDB.readTable(strings[25], strings[9], 999999); 
            Table_Abstract destReceiverTable = projectDB.readTable(strings[5], strings[18], 999999); 

            // match each column in the source project to the target
            if ( spreadRadio.isSelected() ) {
                
                // if selected, also copy the coordinate columns
                if (applyCheckBox.isSelected()) {
                    copyColumnByKey(targetShotTable, destShotTable, strings[31]);
                    copyColumnByKey(targetReceiverTable, destReceiverTable, strings[0]);
                }
            
                // copy the columns from the project to the target
                copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameVel(0));
                copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameVel(0));
                for (int col_ii=1; col_ii<=settings.layerCount(); col_ii++) {
                    copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameVel(col_ii));
                    copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameDT(col_ii));
                    copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameElev(col_ii));
                    copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameDtAnisAz(col_ii));
                    copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameDtAnisMag(col_ii));
                    copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameError(col_ii));
                    copyColumnByKey(targetReceiverTable, destReceiverTable, Pecos.getColNameCount(col_ii));
    
                    copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameVel(col_ii));
                    copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameDT(col_ii));
                    copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameElev(col_ii));
                    copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameDtAnisAz(col_ii));
                    copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameDtAnisMag(col_ii));
                    copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameError(col_ii));
                    copyColumnByKey(targetShotTable, destShotTable, Pecos.getColNameCount(col_ii));
                }
            }
            else {
            
                // interpolate the columns from the project to the target
                interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameVel(0));
                interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameVel(0));
                for (int col_ii=1; col_ii<=settings.layerCount(); col_ii++) {
                    interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameVel(col_ii));
                    interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameDT(col_ii));
                    interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameElev(col_ii));
                    interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameDtAnisAz(col_ii));
                    interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameDtAnisMag(col_ii));
                    interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameError(col_ii));
                    interpolateColumn(targetReceiverTable, destReceiverTable, Pecos.getColNameCount(col_ii));
    
                    interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameVel(col_ii));
                    interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameDT(col_ii));
                    interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameElev(col_ii));
                    interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameDtAnisAz(col_ii));
                    interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameDtAnisMag(col_ii));
                    interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameError(col_ii));
                    interpolateColumn(targetShotTable, destShotTable, Pecos.getColNameCount(col_ii));
                }
            }
            
            // remove the columns of unused layers
            for (int col_ii=maxVelocityColumn+1; col_ii<6; col_ii++) {
                RefractionContext.instance().database().dropColumn(strings[43], Pecos.getColNameVel(col_ii));
                RefractionContext.instance().database().dropColumn(strings[43], Pecos.getColNameDT(col_ii));
                RefractionContext.instance().database().dropColumn(strings[43], Pecos.getColNameElev(col_ii));
                RefractionContext.instance().database().dropColumn(strings[43], Pecos.getColNameDtAnisAz(col_ii));
                RefractionContext.instance().database().dropColumn(strings[43], Pecos.getColNameDtAnisMag(col_ii));
                RefractionContext.instance().database().dropColumn(strings[43], Pecos.getColNameError(col_ii));
                RefractionContext.instance().database().dropColumn(strings[43], Pecos.getColNameCount(col_ii));
                
                RefractionContext.instance().database().dropColumn(strings[39], Pecos.getColNameVel(col_ii));
                RefractionContext.instance().database().dropColumn(strings[39], Pecos.getColNameDT(col_ii));
                RefractionContext.instance().database().dropColumn(strings[39], Pecos.getColNameElev(col_ii));
                RefractionContext.instance().database().dropColumn(strings[39], Pecos.getColNameDtAnisAz(col_ii));
                RefractionContext.instance().database().dropColumn(strings[39], Pecos.getColNameDtAnisMag(col_ii));
                RefractionContext.instance().database().dropColumn(strings[39], Pecos.getColNameError(col_ii));
                RefractionContext.instance().database().dropColumn(strings[39], Pecos.getColNameCount(col_ii));
            }

            RefractionContext.instance().refreshColumns();

            Messenger.broadcastReloadAllGathers(this);
            Messenger.broadcast(Messenger.Message.ColumnsModified, projectDB, settings);
            
            if (advancedMode && advancedOptionCheckBox.isSelected()) {
                // no further action for the advanced option
            }

            dispose();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            // enable the run button only for valid results
            updateStatus();
            searchRadiusField.setEnabled(!uniformWeightRadio.isSelected());
            applyCheckBox.setEnabled(spreadRadio.isSelected());
            // handle each button
            if (e.getSource() == runButton) {
                runCalculation();
            }
            else if (e.getSource() == cancelButton) {
                dispose();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

	private static final String[] strings;

	// initialize the string table
	static {
	    String[] table = new String[50];
	    int count = 0;
	    String packed = "";
	    int packedLength = "".length();
	    char chunkLength = '\b';
	    int offset = -1;
	    readChunks:
	    while (true) {
	        int key = 62;
	        offset++;
	        String chunk = packed.substring(offset, offset + chunkLength);
	        int pass = -1;
	        while (true) {
	            char[] chars = chunk.toCharArray();
	            for (int i=0; i<chars.length; i++) {
	                int mask;
	                switch (i % 7) {
	                    case 0:
	                        mask = 9;
	                        break;
	                    case 1:
	                        mask = 26;
	                        break;
	                    case 2:
	                        mask = 104;
	                        break;
	                    case 3:
	                        mask = 42;
	                        break;
	                    case 4:
	                        mask = 126;
	                        break;
	                    case 5:
	                        mask = 118;
	                        break;
	                    default:
	                        mask = 3;
	                        break;
	                }
	                chars[i] = (char) (chars[i] ^ (key ^ mask));
	            }
	            String decoded = new String(chars).intern();
	            if (pass == 0) {
	                table[count++] = decoded;
	                if ((offset += chunkLength) < packedLength) {
	                    chunkLength = packed.charAt(offset);
	                }
	                else {
	                    strings = table;
	                    break readChunks;
	                }
	            }
	            else {
	                table[count++] = decoded;
	                if ((offset += chunkLength) < packedLength) {
	                    chunkLength = packed.charAt(offset);
	                    continue readChunks;
	                }
	                // switch to the second packed block
	                packed = "";
	                packedLength = "".length();
	                chunkLength = '\u0002';
	                offset = -1;
	            }
	            key = 77;
	            offset++;
	            chunk = packed.substring(offset, offset + chunkLength);
	            pass = 0;
	        }
	    }
	}
}
