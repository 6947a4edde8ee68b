// Stand-in for a plug-in jar (an IPlugin implementation) in the program's plugins folder, such as
// the jar the launcher offers as "Qualavo_Omega". The real plug-ins read another host's data
// files; none is available here. This is a plain class: it accepts no file, reads no trace and
// answers every call with false, 0, null or nothing. PluginClassLoader accepts it by its class
// name (...OmegaPlugin.class). It is NOT part of the program's build: it is compiled on its own
// against the program's classes and packed as plugins/Qualavo_Omega.jar.
package stubplugin;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Project.ISeismicProject;
import com.SoldeBex.Seismic.ISeismicFile;

import java.util.ArrayList;

public class OmegaPlugin implements IPlugin
{
	public void openProject(String sProjectFilePath) { }
	public String pluginName() { return null; }
	public boolean importFBP() { return false; }
	public boolean allTracesRead() { return false; }
	public boolean populateDictionary(boolean b) { return false; }
	public void openDataset(String oSourceDataset) { }
	public void closeDataset(String oSourceDataset) { }
	public long readEnsemble(final Ensemble oEnsemble) { return 0; }
	public void prepareForImport(final ArrayList<String> oFilePathList) { }
	public boolean checkFile(String sFileName) { return false; }
	public boolean quickCheckFile(String sFileName) { return false; }
	public long getFileTraceCount(String sFileName) { return 0; }
	public String getImportFileType() { return null; }
	public String getImportFileLabel() { return null; }
	public String getFileParentPath(String sFilePath) { return null; }
	public EnsembleHeaderDictionary getDictionary() { return null; }
	public void printTest() { }
	public ISeismicFile getSeismicFile(final String sFilePath) { return null; }
	public ISeismicProject getSeismicProject() { return null; }
	public ArrayList<EnsembleWorker_Base> getEnsembleWorkerList() { return null; }
	public void addFBPTraceHeaderValues(Ensemble o) { }
	public int getIndexShotLine() { return 0; }
	public int getIndexReceiverLine() { return 0; }
	public Table_Memory getHeaderTable() { return null; }
	public void setConfigService(IPluginConfigService configService) { }
	public IPluginConfigService getConfigService() { return null; }
	public void resetTrackers() { }
	public boolean overrideDataFormat() { return false; }
	public DataType getDataType(final String header) { return null; }
	public void addAdditionalHeadersToDictionary() { }
	public void addAdditionalHeader(final String table, final String header, final String description) { }
}
