package com.BrasaLin.AVO;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Export.Action_ExportTraceTableToCSV;
import com.BrasaLin.Action.Import.Action_ImportTraceTableFromCSV;
import com.BrasaLin.Geometry.PromaxGrid;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Windows.Action.ActionSequence_InternalWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Refraction.Database.SeismicFileManagerDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AvoProject {
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                  Project metadata
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    // number of times each project has been opened
    protected int m_runCount = 0;

    // set when the project is opened
    protected ParameterTree m_information;    // project parameter tree
    protected String m_paramFileName;         // full path name of parameter file

    public ParameterTree information() {
        return m_information;
    }


    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                      File headers for geometry assignment
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------



    // number of traces in project (this is just an informational field)
    protected int TotalTraces = 0;

    // Header matching
    protected int[] m_headerIndex = new int[50];
    protected DataType[] m_headerType = new DataType[50];
    protected boolean[] m_doubleType = new boolean[50];


    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                      File list
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    protected Table_Abstract m_fileTable;

    /**
     * One SEGY file from the FileList table. SeismicFile is null when the file was missing or not
     * readable.
     */
    public static class FileInfo
    {
        public String Name;
        public String Path;
        public String FullPath;
        public int FileID;
        public ISeismicFile SeismicFile;
    }


    protected ArrayList<FileInfo> m_fileList= new ArrayList<FileInfo>();
    public ArrayList<FileInfo> getFileInfoList() {return  m_fileList;}


    public String getSeismicFileName(int fileID) throws Exception
    {
        try
        {
            // Returns the path of the first entry with this id, whether or not the file could be
            // opened.
            for (FileInfo fi : m_fileList)
                if(fi.FileID == fileID)
                    return fi.FullPath;

            // The exception is logged and then rethrown to the caller.
            throw new Exception("File id not found: " + fileID);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // largest number of samples per trace over all opened seismic files
    public int maxSamplesPerTrace()
    {
        try
        {
            int max = 0;
            // Files that failed to open are skipped. The result is 0 when no file is open.
            for (FileInfo fi : m_fileList)
                if(fi.SeismicFile != null)
                    max = Math.max(max, fi.SeismicFile.samplesPerTrace());

            return max;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }







    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                      Singleton
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    protected static AvoProject m_singleton = null;

    protected AvoProject()
    {
    }

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static AvoProject singleton() {
        try
        {
            if(null == m_singleton)
                m_singleton = new AvoProject();

            return  m_singleton;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                       Promax line and trace grid information
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    protected PromaxGrid m_promaxGrid = new PromaxGrid();
    protected String m_promaxGridFileName;

    public PromaxGrid getPromaxGrid() {
        return m_promaxGrid;
    }
    public String getPromaxGridFileName() {
        return m_promaxGridFileName;
    }

    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                             Polygon information
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    protected Java2D_Polygon m_polygon = new Java2D_Polygon();
    protected String m_polygonFileName = "";

    public Java2D_Polygon polygon() { return m_polygon; }

    public void savePolygon() {
        try
        {
            // update the file
            m_polygon.save(m_polygonFileName);

            // update polygon display on main map
            Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, m_polygon);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                               Action sequence settings
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    protected Action_Sequence m_actionSequence = new Action_Sequence();

    public Action_Sequence actionSequence() {
        return m_actionSequence;
    }

    public void executeActionSequence() {
        try
        {
            // get singleton instance of component manager
            IComponentManager cm = SharedApplicationData.singleton().getComponentManager();

            // get the canonical name of the widget to be created
            String className = ActionSequence_InternalWidget.class.getName();

            // The widget runs the shared m_actionSequence, so anything queued beforehand runs with
            // it.
            ActionSequence_InternalWidget w = (ActionSequence_InternalWidget)cm.showAndLockComponent(className,"Job", "Job");
            // WhichProject is set before startJob.
            w.WhichProject = ActionSequence_InternalWidget.UseWhichProject.Refraction;
            w.startJob(null);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void executeSingleAction(Action_Base action) {
        try
        {
            // Any pending actions are dropped so that only the given action runs.
            m_actionSequence.clear();
            m_actionSequence.addAction(action);
            executeActionSequence();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }






    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                                   Open and close project
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    // name of project and full path name
    protected String m_name = null;
    protected String m_projectPath;

    // GUI Option Settings
    protected String m_guiOptionsPath;

    // in memory/disk database of refraction geometry
    protected IDatabaseConnection m_geometryConn;

    // trace table
    protected TraceTable_Huge_Wrapper m_traceTableWrapper; // wrapper keep accessed blocks in memory( fast)
    protected Table_Abstract m_cdpTable;
    protected HashMap_Integer m_cdpMap;


    // access to project path
    public String projectPath() { return  m_projectPath; }
    public String guiOptionsPath() { return  m_guiOptionsPath; }

    public IDatabaseConnection geomDatabase() { return m_geometryConn; }

    public TraceTable_Huge_Wrapper traceTableWrapper(){ return m_traceTableWrapper; }

    public void traceTableWrapper_Clear(){
        // After this, traceTableWrapper() returns null until traceTableWrapper_Refresh succeeds.
        m_traceTableWrapper = null;
    }

    public void traceTableWrapper_Refresh(){
        try {
            String tracePath = m_projectPath + "/TraceTable";

            m_traceTableWrapper = new TraceTable_Huge_Wrapper(tracePath);

        }catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    public void traceTable_SaveandRead(){
        try {
            // Save the trace table
            Action_ExportTraceTableToCSV actionSave = new Action_ExportTraceTableToCSV();
            // Both actions use the name Backup, and the export is queued before the import so that
            // the import reads back what was just exported.
            actionSave.Hasher.string_put("Name", "Backup");

            Action_ImportTraceTableFromCSV actionRead = new Action_ImportTraceTableFromCSV();
            actionRead.Hasher.string_put("Name", "Backup");

            // clear pending actions in sequence, and add the new sequential actions
            m_actionSequence.clear();
            m_actionSequence.addAction(actionSave);
            m_actionSequence.addAction(actionRead);

            // execute the action
            executeActionSequence();

        }catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }



    public Table_Abstract cdpTable() { return m_cdpTable;}

    public HashMap_Integer cdpMap() { return m_cdpMap; }







    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    //
    //                       Routines for accessing trace data
    //
    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // index the ensemble header and match up the columns in the incoming record
    // and ensemble.  Work out which are doubles and which are ints and store
    // information in a class array for speed.
    protected void prepIndexConnectors(Ensemble ensemble, Table_Abstract table) {
        try
        {
            // make sure index arrays are long enough
            if (m_headerIndex.length <= table.column_count())
                m_headerIndex  = new int[20 + table.column_count()];

            if (m_headerType.length <= table.column_count())
                m_headerType   = new DataType[20 + table.column_count()];

            if (m_doubleType.length <= table.column_count())
                m_doubleType   = new boolean[20 + table.column_count()];

            String tableName = table.name();


            // match each incoming column to its counterpart in the ensemble header
            for (int col = 0; col < table.column_count(); col++)
            {
                String name = table.column_name(col);
                m_headerType[col] = table.column_type(col);

                // this adds param if not already present, or returns index if present
                m_headerIndex[col] = ensemble.dictionary().addEntry(tableName, name, m_headerType[col]);

                // cache the double types
                m_doubleType[col] = m_headerType[col] == DataType.Double || m_headerType[col] == DataType.Float;
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    // --------------------------------------------------------------------------------------
    // scan the the ensemble header and write the CDP table parameters into each trace
    // --------------------------------------------------------------------------------------
    public void populateCdpHeader(Ensemble ensemble) {
        try
        {
            // make sure ensemble has a CDPID trace field
            if (!ensemble.dictionary().containsEntry("Trace", "CDPID"))
                return;

            int indexID =  ensemble.dictionary().getEntryIndex("Trace", "CDPID");
            int indexRow =  ensemble.dictionary().addEntry("CDP", "CdpRow", DataType.Int);

            // This must run before the loop because the loop reads m_headerIndex and m_doubleType
            // for m_cdpTable's columns in this ensemble's dictionary.
            prepIndexConnectors(ensemble, m_cdpTable);

            for (int t = 0; t < ensemble.traceCount(); t++)
            {
                Column_Abstract header = ensemble.trace(t).header();

                // find out which cdp the trace belongs to
                int id = header.getInt(indexID);
                int row = m_cdpMap.get(id);

                // cache the rows, in case we want to do a lot of reading
                header.putInt(indexRow, row);

                for (int col = 0; col < m_cdpTable.column_count(); col++)
                {
                    int headerIndex = m_headerIndex[col];

                    if (m_doubleType[col])
                        header.putDouble(headerIndex, m_cdpTable.getDouble(row, col));
                    else
                        header.putInt(headerIndex, m_cdpTable.getInt(row, col));
                }
            }

        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Reset the trace flags and write the CDP header information into each trace.
    // ---------------------------------------------------------------------------------------------

    public void prepGeometryHeaders(Ensemble ensemble, boolean assignBranches, boolean computeTravelTimes) {
        try
        {

            // clear the noise and kill flags of every trace
            for (int n = 0; n < ensemble.traceCount(); n++){
                ensemble.trace(n).TooNoisy = false;
                ensemble.trace(n).TraceKilled = false;
            }


            // Write the CDP header values into the trace headers
            populateCdpHeader(ensemble);

        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }




    // ---------------------------------------------------------------------------------------------
    // populate default mute arrays for cases where aperture does not provide adequate mute
    // ---------------------------------------------------------------------------------------------
    protected double m_muteEndIncrement;
    protected double[] m_muteEndCount;
    protected double[] m_muteEndValue;

    protected double m_muteStartIncrement;
    protected double[] m_muteStartCount;
    protected double[] m_muteStartValue;

    /**
     * Requires readMuteArrays to have run for both files. If the arrays are null, the first trace
     * that needs the table throws, and later traces are left without mute headers.
     */
    protected void prepareMuteTimes(Ensemble ensemble) {
        try
        {
            int indexTraceCode = ensemble.dictionary().getEntryIndex("Trace", "TraceCode");
            int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");

            int indexMuteStart = ensemble.dictionary().addEntry("Trace", "MuteStart", DataType.Double);
            int indexMuteEnd = ensemble.dictionary().addEntry("Trace", "MuteEnd", DataType.Double);
            int indexFirst = ensemble.dictionary().getEntryIndex("Trace", "FirstValidSample");

            for (int n = 0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                double muteStart;
                double muteEnd;

                // A positive FirstValidSample takes priority over the offset tables. With a first
                // sample coordinate of 0, an interval of 2 and a first valid sample of 50, the
                // mute starts at 100 and ends at 120.
                int firstValidSample = trace.header().getInt(indexFirst);
                if(firstValidSample > 0)
                {
                    muteStart = trace.data().getFirstSampleCoord_WithShifts() + firstValidSample * trace.data().getSampleInterval();
                    muteEnd = muteStart + 20.0;
                }
                else
                {
                    int k;
                    double off = trace.header().getDouble(indexOffset);

                    // Offset bucket lookup. With an increment of 25, an offset of 130 gives k = 5.
                    // The clamps send negative offsets to bucket 0 and offsets past the table to
                    // the last entry.
                    k = (int)(off / m_muteStartIncrement);
                    k = Math.max(0, k);
                    k = Math.min(k, m_muteStartValue.length - 1);

                    muteStart = m_muteStartValue[k];

                    k = (int)(off / m_muteEndIncrement);
                    k = Math.max(0, k);
                    k = Math.min(k, m_muteEndValue.length - 1);

                    muteEnd = m_muteEndValue[k];
                }

                trace.header().putDouble(indexMuteStart, muteStart);
                trace.header().putDouble(indexMuteEnd, muteEnd);

            }

        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    // -------------------------------------------------------------------------------
    // Populate all trace and CDP header fields in an ensemble, given a CDP id
    // -------------------------------------------------------------------------------

    public void ensemble_CDP(Ensemble ensemble,  int cdpID, boolean getData) {

        try
        {
            long start = System.currentTimeMillis();

            // remove all traces from the ensemble
            ensemble.clearTraces(false);

            // populate the trace table
            m_traceTableWrapper.populateEnsemble(ensemble, "CDPID", cdpID, cdpID);


            // prepare headers
            // This also creates new header entries for all the CDP header information
            prepGeometryHeaders(ensemble, true, true);

            // now populate the actual trace data, if desired
            if(getData)
                populateData(ensemble,false, true);

            // now populate the the mute times, if there are no first valid samples
            prepareMuteTimes(ensemble);


            long end = System.currentTimeMillis();

            System.out.println("cdp Ensemble " + Long.toString(end - start));


        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    public void populateData(Ensemble ensemble, boolean rec, boolean shot){

        try
        {
            // sort on file ID to enable buffering: traces from SEGY file are read in blocks
            ensemble.sortLong(0, "Trace", "FileID", "Trace", "IndexInFile");

            // populate ensemble with trace data
            for(AvoProject.FileInfo info : m_fileList)
            {
                if(info.SeismicFile != null) {
                    if(info.SeismicFile instanceof com.SoldeBex.Seismic.Segy.Segy)
                    {
                        com.SoldeBex.Seismic.Segy.Segy segy = (com.SoldeBex.Seismic.Segy.Segy)info.SeismicFile;
                        segy.CaptureRawHeaderBytes = true;
                        segy.populateEnsembleWithData(ensemble, info.FileID);

                        // These fields end up holding the headers of the last SEGY file in the
                        // list, whichever file supplied the traces.
                        RecentSegyFileHeader = segy.binaryHeader();
                        RecentSegyFileName = segy.fileName();
                        RecentEbcdic = segy.ebcdicBytes();
                    }
                    else
                        info.SeismicFile.populateEnsembleWithData(ensemble, info.FileID);
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }
    //------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------

    public String RecentSegyFileName;
    public Segy_FileHeader RecentSegyFileHeader;
    public byte[] RecentEbcdic;


    //------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------
    //
    // This method reads all the associated project files and thus it is called upon or
    // after opening the AVO project.
    //
    //------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------


    public void setName(String name) throws Exception {
        String openName = m_name;
        try
        {

            // A project name can be set only once per instance, and a failed open leaves it unset.
            // Because the project is a singleton, this means one project per session.
            if(m_name != null){
                throw new Exception("(m_name != null)");
            }

            m_name = name;

            String parentPath = SharedApplicationData.avoProjectPath();
            m_projectPath = parentPath + "/" + m_name;
            if(false == Tools_FileSystem.exists_path(m_projectPath) ) {
                // throw an exception and the project will not open
                throw new Exception("Path does not exist");
            }

            m_paramFileName = m_projectPath + "/ProjectDescription.xml";

            // read the parameter file
            m_information = new ParameterTree();
            m_information.read(m_paramFileName);

            // increment the run count
            m_runCount = m_information.int_get("RunCount", 1);
            m_information.int_put("RunCount", m_runCount + 1);

            // set the database driver name
            String driverName = m_information.string_get("DriverName", "HSQLDB");
            // The driver is set before Tools_JDBC.getConnection opens geometry.db below.
            SharedApplicationData.singleton().setDatabaseDriver(driverName);


            // set GUI Parameters file (if not existing, it creates the path)
            m_guiOptionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "GuiOptions");

            // read the list of segy files used in this project
            reloadFileInfo(true);

            // read the polygon file
            m_polygonFileName = m_projectPath + "/polygon.pt";
            m_polygon.read(m_polygonFileName);

            // Read the database.
            String fileNameDB = m_projectPath + "/geometry.db";
            m_geometryConn = Tools_JDBC.getConnection(false, fileNameDB);

            // load the CDP table
            loadCdpTableFromMemoryDatabase();


            // open the trace table wrapper
            String tracePath = m_projectPath + "/TraceTable";
            m_traceTableWrapper = new TraceTable_Huge_Wrapper(tracePath);

            // read mute arrays
            readMuteArrays("MuteEnd.txt", false);
            readMuteArrays("MuteStart.txt", true);

            // process cdp table
            computeStatistics();

            // Read the grid points from the text-based map file
            m_promaxGridFileName = m_projectPath + "/promaxgrid.txt";
            m_promaxGrid.readFourCorner(m_promaxGridFileName);
        }
        catch (Exception ex) {
            m_name = openName;
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    // ---------------------------------------------------------------------------------------------
    // read one of the default mute files (MuteEnd.txt or MuteStart.txt)
    // ---------------------------------------------------------------------------------------------
    protected void readMuteArrays(String file, boolean isStart) {
        try
        {
            String fileName = m_projectPath + "/" + file;
            BufferedReader br = new  BufferedReader(new FileReader(fileName));
            String line = br.readLine();
            ArrayList<String> tokens;

            // The first line holds the entry count and the offset increment. Each following line
            // holds a mute value then its count, in that order.
            tokens = Tools_Strings.tokenizer_space(line, false);
            int count = Integer.parseInt(tokens.get(0));
            double increment = Double.parseDouble(tokens.get(1));

            double[] muteCount = new double[count];
            double[] muteValue = new double[count];

            int n = 0;
            int firstValid = -9999;
            int lastValid = 0;
            line = br.readLine();
            while(line != null){

                tokens = Tools_Strings.tokenizer_space(line, false);
                muteValue[n] = Double.parseDouble(tokens.get(0));
                muteCount[n] = Double.parseDouble(tokens.get(1));

                // keep track of the first and the last valid values
                if(muteCount[n] > 0.5) {
                    if(firstValid < 0)
                        firstValid = n;

                    lastValid = n;
                }
                line = br.readLine();
                n++;
            }

            br.close();

            // set all mute values above lastValid to match lastValid
            for(n = lastValid; n < count; n++)
                muteValue[n] = muteValue[lastValid];

            // set all mute values below firstValid to match firstValid
            for(n = 0; n < firstValid; n++)
                muteValue[n] = muteValue[firstValid];

            // interpolate across any nulls
            for(n = firstValid + 1; n < lastValid; n++)
            {
                if(muteCount[n] < 0.5) // this is a null entry, so interpolate from non-null values
                {
                    int nextValid = n + 1;
                    while(muteCount[nextValid] < 0.5)
                        nextValid++;

                    int prevValid = n - 1;
                    while(muteCount[prevValid] < 0.5)
                        prevValid--;

                    // take slope from prevValid to nextValid and project it to n
                    double slope = (muteValue[nextValid] - muteValue[prevValid]) / (nextValid - prevValid);
                    double intercept = muteValue[nextValid] - slope * nextValid;
                    muteValue[n] = slope * n + intercept;
                }

                System.out.println(String.format("%d  %d  %f", n, (int)muteCount[n], (float)muteValue[n]));
            }


            // The new arrays are assigned only after the whole file has parsed. If any step
            // throws, the exception is logged and the previous arrays stay in place, or stay null
            // if none were loaded.
            if(isStart)
            {
                m_muteStartIncrement = increment;
                m_muteStartCount = muteCount;
                m_muteStartValue = muteValue;
            }
            else
            {
                m_muteEndIncrement = increment;
                m_muteEndCount = muteCount;
                m_muteEndValue = muteValue;
            }

        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }




    // ---------------------------------------------------------------------------------------------
    // read the list of files from the selected segy file  list table
    // ---------------------------------------------------------------------------------------------

    public void reloadFileInfo(boolean openDialog) throws Exception {
        try
        {
            // firstly clear the current list
            m_fileList.clear();

            String origin = m_information.string_get("Origin");
            if(origin.equalsIgnoreCase("SEGY"))
            {
            }

            if(origin.equalsIgnoreCase("GLI"))
            {
            }


            // --------------------------------
            // Read the SEGY file list
            // --------------------------------

            m_fileTable = Table_Memory.readTable(m_projectPath, "FileList");

            boolean fileNotFound = false;

            if (m_fileTable != null) {
                // get indices of useful columns
                int indexID = m_fileTable.column_indexOfColumn("FileID");
                int indexName = m_fileTable.column_indexOfColumn("Name");
                int indexPath = m_fileTable.column_indexOfColumn("Directory");


                // process each row (= each segy file)
                for (int n = 0; n < m_fileTable.row_count(); n++) {

                    FileInfo info = new FileInfo();

                    // extract fields
                    info.FileID = m_fileTable.getInt(n, indexID);
                    info.Name = m_fileTable.getString(n, indexName);
                    info.Path = m_fileTable.getString(n, indexPath);

                    // find fullpath
                    info.FullPath = info.Path + "/" + info.Name;

                    // open the file only if it exists
                    if (true == Tools_FileSystem.exists_file(info.FullPath)) {

                        com.SoldeBex.Seismic.Segy.Segy segy = new com.SoldeBex.Seismic.Segy.Segy();
                        segy.setFileName(info.FullPath);
                        if(segy.isFileOK())
                            info.SeismicFile = segy;
                    }
                    else
                        fileNotFound = true;

                    // Every row is kept, even when the file is missing or fails isFileOK. In that
                    // case SeismicFile stays null.
                    m_fileList.add(info);
                }

                if (fileNotFound)
                {
                    JOptionPane.showMessageDialog(null, "Seismic files not found",  "", JOptionPane.ERROR_MESSAGE);

                    if(openDialog)
                    {
                        SeismicFileManagerDialog dialog = new SeismicFileManagerDialog();
                        reloadFileInfo(false);
                    }
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }


    //------------------------------------------------------------------------------------
    // read cdp table from memory database
    //------------------------------------------------------------------------------------
    public void loadCdpTableFromMemoryDatabase() {
        try
        {
            // The row order here is the one cdpMap maps CDP ids into, and populateCdpHeader uses
            // those row numbers directly.
            m_cdpTable = m_geometryConn.extractTableDataUsingQuery("CDP", "SELECT * FROM CDP", 0);
            m_cdpMap = m_cdpTable.createMapID();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }


    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------
    //                                Average G to R ratio
    // -------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------

    protected boolean m_statisticsValid = false;
    public boolean statisticsValid() { return (m_statisticsValid);}

    protected double m_averageRatio = 1.0;
    public double averageRatio() { return m_averageRatio;}

    /**
     * Requires m_cdpTable to be loaded. If the table or a column lookup fails, the exception is
     * logged and m_statisticsValid stays false.
     */
    public void computeStatistics()
    {
        try
        {
            m_statisticsValid = false;

            // Only the G_div_R column is checked. MaxOffset and NumValid are assumed present
            // whenever it exists.
            if (false == m_cdpTable.column_exists("G_div_R"))
                return;

            int indexRap    = m_cdpTable.column_indexOfColumn("AverageG");
            int indexRgt    = m_cdpTable.column_indexOfColumn("AverageR");
            int indexRat    = m_cdpTable.column_indexOfColumn("G_div_R");
            int indexMaxOff = m_cdpTable.column_indexOfColumn("MaxOffset");
            int indexNumValid = m_cdpTable.column_indexOfColumn("NumValid");

            double sum1 = 0.0;
            // Starting at 1e-20 keeps the division finite. When no row qualifies, the average
            // becomes 0 and is still flagged valid.
            double sum2 = 1.0e-20;

            for (int row = 0; row < m_cdpTable.row_count(); row++) {

                double maxOff = m_cdpTable.getDouble(row, indexMaxOff);
                double num    = m_cdpTable.getDouble(row, indexNumValid);
                double rat    = m_cdpTable.getDouble(row, indexRat);

                // A row is used only if the ratio, the valid count and the max offset are all
                // positive. NaN also fails these comparisons, so such rows are skipped.
                if(!(rat > 0.0 && num > 0.0 && maxOff > 0.0))
                    continue;

                // This is a weighted mean of G_div_R with weight NumValid * MaxOffset. Rows with
                // ratio 2 and weight 10*100 and ratio 1 and weight 5*200 average to 1.5.
                double weight = num * maxOff;
                sum1 += weight * rat;
                sum2 += weight;

            }

            m_averageRatio = sum1 / sum2;
            m_statisticsValid = true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }


}
