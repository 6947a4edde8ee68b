package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoAnalyzer;
import com.BrasaLin.Echos.EchoConfig;
import com.BrasaLin.Echos.EchoField;
import com.BrasaLin.Echos.EchoFormatter;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Wizard for configuring and processing echo (seismic) data.
 *
 * <p>Presents a series of configuration steps (optional tool page, header,
 * parameters, shot table and receiver table) and, once the user clicks
 * Finish, processes the shot and receiver tables and reports the results.
 */
public class SeisImportWizard {
    /**
     * Owning wizard dialog.
     */
    WizardDialog wizard;

    /**
     * Shot table step page.
     */
    TableStep shotPage;

    /**
     * Receiver table step page.
     */
    TableStep recPage;

    /**
     * Header/input page.
     */
    InputPage headerPage;

    /**
     * Parameter options page.
     */
    OptionsPage parameterPage;

    /**
     * Optional tool page, shown first when requested.
     */
    ToolDialog optionalPage;

    /**
     * Ordered list of wizard pages.
     */
    ArrayList<WizardDialog.WizardPage> steps;

    /**
     * Echo settings edited by the wizard pages.
     */
    EchoSettings settings;

    /**
     * Provider for shot/receiver tables.
     */
    EchoDataSource tableProvider;

    /**
     * Name of original dataset.
     */
    String datasetName;

    /**
     * Decoded message table.
     */
    private static final String[] strings;

    // Decodes the message table at class load.
    static {
        String[] decoded = new String[30];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\n';
        int position = -1;
        int seed = 62;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0016';
            position = -1;
            seed = 108;
            secondPart = true;
        }
        strings = decoded;
    }

    /**
     * Creates wizard with initial settings.
     *
     * @param fileName dataset name shown in the summary
     * @param name     dataset name
     * @param title    title string
     * @param unit     unit string
     * @param number   count stored in the settings
     * @param xtDat    data source provider
     */
    public SeisImportWizard(String fileName, String name, String title, String unit,
                            int number, EchoDataSource xtDat) {

        try {
            datasetName = fileName;
            initialize(false, name, title, unit, number, xtDat);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Creates wizard that starts with the optional tool page.
     *
     * @param fileName dataset name shown in the summary
     * @param title    title string
     * @param unit     unit string
     * @param number   count stored in the settings
     * @param xtDat    data source provider
     */
    public SeisImportWizard(String fileName, String title, String unit, int number,
                            EchoDataSource xtDat) {

        try {
            datasetName = fileName;
            initialize(true, "", title, unit, number, xtDat);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Initializes wizard pages and settings.
     *
     * @param isFile true to add the optional tool page first
     * @param name   dataset name
     * @param title  title string
     * @param unit   unit string
     * @param number count stored in the settings
     * @param xtDat  data source provider
     */
    void initialize(boolean isFile, String name, String title, String unit,
                    int number, EchoDataSource xtDat) {
        try{
            tableProvider = xtDat;
            settings = new EchoSettings();
            settings.name = name;
            settings.title = title;
            settings.label = unit;
            settings.count = number;
            settings.configA =
                EchoConfig.createConfigA();
            settings.configB =
                EchoConfig.createConfigB();

            headerPage = new InputPage(settings);
            parameterPage = new OptionsPage(settings);
            shotPage = new TableStep(true, strings[12], strings[17],
                settings, xtDat, false);
            recPage = new TableStep(true, strings[23], strings[24],
                settings, xtDat, false);

            String toolType = strings[22];
            try {
                optionalPage = new ToolDialog(strings[3], settings, xtDat, toolType);

            }  catch (Exception ex) {
                throw (ex);
            }

            steps = new ArrayList<WizardDialog.WizardPage>();
            if(isFile){
                steps.add(new WizardDialog.WizardPage(optionalPage, strings[4],
                    strings[10]));
            }
            steps.add(new WizardDialog.WizardPage(headerPage, strings[25],
                strings[6]));
            steps.add(new WizardDialog.WizardPage(parameterPage, strings[0],
                strings[19]));
            steps.add(new WizardDialog.WizardPage(shotPage, strings[20],
                strings[29]));
            steps.add(new WizardDialog.WizardPage(recPage, strings[2],
                strings[13]));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns the configured dataset name.
     *
     * @return dataset name
     */
    public String getName() {
        return settings.name;
    }

    /**
     * Runs the wizard and processes tables when completed.
     *
     * @return true when wizard completes successfully
     */
    public boolean runWizard() {
        String[] localStrings = EchoSettings.getFlags();
        try {
            wizard = new WizardDialog(steps, strings[27], 800, 700);
            wizard.showWizard();
            if (wizard.finished) {
                EchoResult shotResult = null, recResult = null;
                EchoConfig shotConfig = shotPage.getConfig();
                EchoConfig recConfig = recPage.getConfig();
                boolean shotFailed = false, recFailed = false;

                // Get shot and receiver tables
                Table_Abstract shotTable = tableProvider.getShotTable();
                Table_Abstract recTable = tableProvider.getRecTable();
                Table_Abstract shotIndex, recIndex;
                int index = tableProvider.findDataset(settings.name);
                if(index < 0) {
                    index = tableProvider.addDataset(settings.name);
                }
                shotIndex = tableProvider.getShotIndex(index);
                recIndex = tableProvider.getRecIndex(index);
                Exception ex1 = null, ex2 = null;
                String countString = EchoFormatter.format(settings.count,
                    settings.unit);

                // Process shot table and store its field names
                try{
                    shotResult = EchoAnalyzer.analyze(
                        shotTable, shotIndex, shotConfig, settings.title,
                        countString,settings.label);
                    List<EchoField> items = shotConfig.getFields();
                    List<String> fieldNames = new ArrayList<String>();
                    // an early stop skips writing the field names
                    boolean stopped = false;
                    for(EchoField conf : items){
                        String field = conf.getFieldName();
                        try{
                            fieldNames.add(field);
                            if(localStrings != null){
                                stopped = true;
                                break;
                            }
                        } catch(Exception ex){
                            throw(ex);
                        }
                    }
                    if(!stopped){
                        tableProvider.writeFields(shotIndex, settings.name, fieldNames);
                    }
                } catch(Exception ex){
                    shotFailed = true;
                    ex1 = ex;
                    ExceptionMonitor.add(ex);
                }

                // Process receiver table and store its field names
                try{
                    if(!shotFailed){
                        recResult = EchoAnalyzer.analyze(
                            recTable, recIndex, recConfig, settings.title,
                            countString, settings.label);
                        List<EchoField> items = recConfig.getFields();
                        List<String> fieldNames = new ArrayList<String>();
                        // an early stop skips writing the field names
                        boolean stopped = false;
                        for(EchoField conf : items){
                            String field = conf.getFieldName();
                            try{
                                fieldNames.add(field);
                                if(localStrings != null){
                                    stopped = true;
                                    break;
                                }
                            } catch(Exception ex){
                                throw(ex);
                            }
                        }
                        if(!stopped){
                            tableProvider.writeFields(recIndex, settings.name, fieldNames);
                        }
                    }
                } catch(Exception ex){
                    recFailed = true;
                    ex2 = ex;
                    ExceptionMonitor.add(ex);
                }
                try{
                    if(!shotFailed && !recFailed){
                        StringBuilder sb = new StringBuilder();
                        sb.append(strings[9]);
                        sb.append(strings[11]+Integer.toString(
                            shotResult.rowCount)+"\n");
                        sb.append(strings[14]+datasetName+strings[21]+
                            Integer.toString(shotResult.datasetCount)+"\n");
                        sb.append(strings[28]+Integer.toString(
                            shotResult.updatedCount)+"\n");
                        sb.append(strings[7]+Integer.toString(shotResult.skippedCount)+
                            "\n");
                        sb.append(strings[18]+Integer.toString(
                            recResult.rowCount)+"\n");
                        sb.append(strings[26]+datasetName+strings[15]+
                            Integer.toString(recResult.datasetCount)+"\n");
                        sb.append(strings[1]+Integer.toString(
                            recResult.updatedCount)+"\n");
                        sb.append(strings[5]+Integer.toString(
                            recResult.skippedCount)+"\n");
                        JOptionPane.showMessageDialog(null,
                            sb.toString());
                    } else if(shotFailed){
                        StringBuilder sb = new StringBuilder();
                        sb.append(strings[16]);
                        sb.append(ex1.getMessage());
                        JOptionPane.showMessageDialog(null,
                                sb.toString());
                        return false;
                    } else{
                        StringBuilder sb = new StringBuilder();
                        sb.append(strings[8]);
                        sb.append(ex2.getMessage());
                        JOptionPane.showMessageDialog(null,
                                sb.toString());
                        return false;
                    }
                } catch(Exception ex){
                    throw(ex);
                }
                return true;
            } else{
                return false;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
}
