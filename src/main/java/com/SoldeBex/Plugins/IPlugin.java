/*
 * Contract that the main class of a plugin jar must meet: PluginClassLoader creates an instance
 * and returns it only if it implements this interface, and PluginManager then keeps it as the
 * current plugin and takes its config service. Its members cover opening projects and datasets,
 * checking and importing files, reading ensembles, and building a header dictionary and header
 * table.
 */
package com.SoldeBex.Plugins;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Project.ISeismicProject;
import com.SoldeBex.Seismic.ISeismicFile;

import java.util.ArrayList;

public interface IPlugin {

    void openProject(String sProjectFilePath);

    String pluginName();

    boolean importFBP();


    boolean allTracesRead();

    boolean populateDictionary(boolean b);

    void openDataset(String oSourceDataset);

    void closeDataset(String oSourceDataset);

    long readEnsemble(final Ensemble oEnsemble);

    void prepareForImport(final ArrayList<String> oFilePathList);

    boolean checkFile(String sFileName);

    boolean quickCheckFile(String sFileName);

    long getFileTraceCount(String sFileName);

    String getImportFileType();

    String getImportFileLabel();

    String getFileParentPath(String sFilePath);

    EnsembleHeaderDictionary getDictionary();

    void printTest();

    ISeismicFile getSeismicFile(final String sFilePath);

    ISeismicProject getSeismicProject();

    ArrayList<EnsembleWorker_Base> getEnsembleWorkerList();

    void addFBPTraceHeaderValues(Ensemble o);

    int getIndexShotLine() throws Exception;

    int getIndexReceiverLine() throws Exception;

    Table_Memory getHeaderTable() throws Exception;

    /**
     * PluginManager calls getConfigService right after creating the plugin and keeps the result as
     * its own config service.
     */
    void setConfigService(IPluginConfigService configService);

    IPluginConfigService getConfigService();

    void resetTrackers();

    boolean overrideDataFormat();

    DataType getDataType(final String header);

    /**
     * A class nested in an interface is implicitly static; it pairs a table name with a header
     * name, and both fields are public and mutable.
     */
    public class TempHeaderEntry {

        public String Table;
        public String Header;

        public TempHeaderEntry(String table, String header) {
            Table = table;
            Header = header;

        }
    }


    void addAdditionalHeadersToDictionary();

    void addAdditionalHeader(final String table, final String header, final String description);

}
