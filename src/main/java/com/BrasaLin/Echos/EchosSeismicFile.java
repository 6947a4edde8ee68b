/*
 * Loads traces from an Echos trace file into an Ensemble, behind the ISeismicFile interface.
 * Header metadata (names, word indexes, types) is read from the trace file once by
 * initializeHeaderInfo, which also resolves dictionary entries and import limits against those
 * names; adding an import limit marks that cache stale. The first two populate methods open the
 * file if it is closed and close it afterwards only if they opened it. Each trace is read into a
 * reused native float buffer and a trace header, mapped header values are copied through
 * dictionary entries, and samples are copied into the ensemble trace. One overload appends traces
 * chosen by file index and filtered by import limits, another refills existing traces tagged with
 * a file ID, and a third reads whole gathers over an inline/crossline rectangle.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.ImportLimit;
import com.SoldeBex.Seismic.SeismicFileType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;

import java.util.ArrayList;
import java.util.HashMap;

public class
    EchosSeismicFile
    implements
    ISeismicFile
{
    /**
     * Trace file handle. When it is null, isFileOK returns false and samplesPerTrace,
     * sampleInterval and traceCount return 0.
     */
    XtParadigmTraceFile _traceFile;
    /**
     * Survey, host, file name, file ID, survey type and line ID are used only to build the strings
     * in getFilePath and getFileDescription; line ID is also returned by getLineID.
     */
    String _sSurvey;
    String _sHost;
    String _sFileName;
    long _iEchosFileID;
    int _iEchosLineID;
    Echos_Dictionary _echosDictionary;
    int _iEchosSurveyType;
    XtParadigmTfGather _gather;
    /**
     * Native buffer that ReadTrace fills, plus its Java copy. Both are reallocated whenever the
     * file's trace length differs from _nAllocatedSamples, which starts at 0, so the first read
     * allocates them unless the trace length is 0.
     */
    SWIGTYPE_p_float _swigFloatArrayBuffer;
    float[] _sampleFloatArrayBuffer;
    int _nAllocatedSamples;

    /**
     * Parallel arrays indexed by the header's position in the trace file, 0 to _nHeaders-1, filled
     * by initializeHeaderInfo.
     */
    int _nHeaders = 0;
    String[] _headerNames;
    int[] _headerIndexes;
    int[] _headerTypes;
    XtType[] _headerXtTypes;
    /**
     * Cleared by addImportLimit, so the next populate call resolves the new limit's header
     * position again.
     */
    boolean _bHeaderInfoInitialized = false;
    /**
     * Keyed by header name. _headerIndexMap gives the position used to index _headerXtTypes and
     * the trace header getters, and _headerWordIndexMap gives the file's own header index. A
     * duplicated name keeps the values of its last occurrence.
     */
    HashMap<String,Integer> _headerIndexMap;
    HashMap<String,Integer> _headerWordIndexMap;
    HashMap<String,Integer> _headerTypeMap;
    HashMap<String,XtType> _headerXtTypeMap;

    public EchosSeismicFile(Echos_Dictionary echosDictionary, XtParadigmTraceFile traceFile,
                            String sSurvey,String sHost, String sFileName, long echosFileID,
                            int iEchosSurveyType,
                            int iEchosLineID)
    {
        _sSurvey = sSurvey;
        _sHost = sHost;
        _sFileName = sFileName;
        _iEchosFileID = echosFileID;
        _traceFile = traceFile;
        _echosDictionary = echosDictionary;
        _iEchosSurveyType = iEchosSurveyType;
        _iEchosLineID = iEchosLineID;
    }

    /**
     * Rebuilds all header arrays and maps from the trace file, then resolves dictionary entries
     * and import limits against them. Callers run it lazily from the populate methods when
     * _bHeaderInfoInitialized is false.
     */
    void initializeHeaderInfo() throws Exception
    {
        _nHeaders = _traceFile.getHdrFields();
        _headerNames = new String[_nHeaders];
        _headerIndexes = new int[_nHeaders];
        _headerTypes = new int[_nHeaders];
        _headerXtTypes = new XtType[_nHeaders];
        _headerIndexMap = new HashMap<>();
        _headerWordIndexMap = new HashMap<>();
        _headerTypeMap = new HashMap<>();
        _headerXtTypeMap = new HashMap<>();

        for (int iHeader = 0; iHeader < _nHeaders; iHeader++)
        {
            String sHeaderName = _traceFile.getHdrName(iHeader);
            int iHdrIndex = _traceFile.GetHdrIndex(sHeaderName);
            int iHdrType = _traceFile.GetHdrType(sHeaderName);
            XtType xtType = _traceFile.GetXtType(sHeaderName);
            _headerNames[iHeader] = sHeaderName;
            _headerIndexes[iHeader] = iHdrIndex;
            _headerTypes[iHeader] = iHdrType;
            _headerXtTypes[iHeader] = xtType;
            _headerWordIndexMap.put(sHeaderName, iHdrIndex);
            _headerTypeMap.put(sHeaderName, iHdrType);
            _headerXtTypeMap.put(sHeaderName, xtType);
            _headerIndexMap.put(sHeaderName, iHeader);
        }
        // Must come after the loop, because prepareEchos_Dictionary looks names up in the maps
        // filled above; on a fresh object those maps are still null.
        prepareEchos_Dictionary();
        for (ImportLimit lim : ImportLimitList)
        {
            String sTable = lim.Table;
            String sColumn = lim.Column;
            // Both indexes are reset first, so a limit whose header name is not in this file stays
            // at -1 instead of keeping an index resolved earlier. The filter loop in
            // populateEnsemble skips limits with Header < 0.
            lim.HeaderWordIndex = -1;
            lim.Header = -1;

            if (!_headerWordIndexMap.containsKey(lim.HeaderName))
                // may want to log this error
                continue;

            // HeaderWordIndex is the file's header index, while Header is the position later used
            // to read _headerXtTypes and the trace header value.
            lim.HeaderWordIndex = _headerWordIndexMap.get(lim.HeaderName);
            lim.Header = _headerIndexMap.get(lim.HeaderName);

        }
        _bHeaderInfoInitialized = true;
    }

    public int getLineID()
    {
        return _iEchosLineID;
    }

    /**
     * Returns the descriptor built by XtParadigmTraceFileTools, or "" if building it throws (the
     * error is logged). getName returns this string, so it appears in read error messages.
     */
    public String getFilePath()
    {
        String sFilePath = "";
        try
        {
            sFilePath = XtParadigmTraceFileTools.getFileRecXmlDescriptor(_iEchosFileID,
                _sFileName,_sHost,_sSurvey,_iEchosLineID,_iEchosSurveyType);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        return sFilePath;
    }

    protected GenericObjectListener m_listenerManager = new GenericObjectListener();

    @Override
    public GenericObjectListener getListenerController() {
        return m_listenerManager;
    }

    @Override
    public void setDictionary(Object objDictionary)
    {
        try {
            // Any argument that is not an Echos_Dictionary, null included, leaves the current
            // dictionary in place. The flag _bHeaderInfoInitialized is not touched here, so entry
            // resolution in prepareEchos_Dictionary happens only when initializeHeaderInfo runs.
            if (objDictionary instanceof Echos_Dictionary dict)
                _echosDictionary = dict;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public String getName()
    {
        return getFilePath();
    }

    @Override
    public String getDirectory()
    {
        return "";
    }

    @Override
    public SeismicFileType getFileType()
    {
        return SeismicFileType.Echos;
    }

    public XtParadigmTraceFile getXtParadigmTraceFile() {
        return _traceFile;
    }

    public String getFileDescription()
    {
        return "Survey = " + _sSurvey + " Host = " + _sHost + " FileID = " + Long.toString(_iEchosFileID);
    }

     /**
      * Resolves each dictionary entry's EchosHeader name to this file's header word index,
      * position and type. Names not found get -1, -1 and XtTypeUnknown. Valid is true only when
      * the word index is non-negative. The header maps must already be built, which
      * initializeHeaderInfo ensures by calling this at its end.
      */
     public void prepareEchos_Dictionary() throws Exception
    {
        int nEntries = _echosDictionary.entryCount();
        for (int i = 0; i < nEntries; i++)
        {
            Echos_Dictionary.Entry entry = _echosDictionary.getEntry(i);
            XtType xtType = XtType.XtTypeUnknown;
            int iEchosHeaderWordIndex = -1;
            int iEchosHeaderIndex = -1;
            if (_headerWordIndexMap.containsKey(entry.EchosHeader) && _headerXtTypeMap.containsKey(entry.EchosHeader))
            {
                iEchosHeaderWordIndex = _headerWordIndexMap.get(entry.EchosHeader);
                iEchosHeaderIndex = _headerIndexMap.get(entry.EchosHeader);
                xtType = _headerXtTypeMap.get(entry.EchosHeader);
            }
             int iTest = entry.HeaderIndex;
            if (iTest < 0)
            {
                int k = 0;
                k++;
            }
            entry.EchosHeaderWordIndex = iEchosHeaderWordIndex;
            entry.EchosHeaderIndex = iEchosHeaderIndex;
            entry.EchosType = xtType;
            entry.Valid = (entry.EchosHeaderWordIndex >= 0);
        }
    }

    /**
     * Trace header reused for every read, created lazily against _traceFile. The entry cache
     * holds, for each ensemble header column, the matching dictionary entry or null, and is
     * resized whenever the ensemble dictionary size changes.
     */
    XtTraceHeader _traceHeader = null;
    Echos_Dictionary.Entry[] _echosHeaderEntries = null;

    /**
     * Appends one ensemble trace per in-range index in indices[0..indexCount) whose header passes
     * every import limit. Header columns are filled through the dictionary, and samples are filled
     * with NaN/infinite traces zeroed.
     */
    @Override
    public void populateEnsemble(Ensemble ensemble, long[] indices, int indexCount, boolean bGetHeaders, boolean bGetData) throws Exception
    {
        boolean bOpenedFile = false;
        try
        {
            if (!this.isFileOK())
                throw new Exception("!this.isFileOK()");

            if (_traceFile == null)
                throw new Exception("null trace file");

            // IsOpened returns 0 for a closed file. bOpenedFile records that this call opened it,
            // so the finally block closes only what was opened here and leaves a file opened by
            // openPecosRAF open.
            if (_traceFile.IsOpened() == 0)
            {
                boolean bOpenOK = _traceFile.Open();
                if (!bOpenOK)
                    throw new Exception("Failed to open Echos file : " + getFileDescription());
                bOpenedFile = true;
            }

            long nTracesInFile = _traceFile.GetNumTraces();
            int nSamples = _traceFile.GetTraceLen();
            // Sample interval in milliseconds, applied to each new trace's data below.
            float fSampleInterval = (float) _traceFile.getSampleIntervalInMilliseconds();

            // set up local sample arrays
            if (nSamples != _nAllocatedSamples)
            {
                _nAllocatedSamples = nSamples;
                _swigFloatArrayBuffer = EchosInterface.new_floatArray(_nAllocatedSamples);
                _sampleFloatArrayBuffer = new float[_nAllocatedSamples];
            }
            
            long startTime = System.nanoTime();

            // set up ensemble header
            bGetHeaders = bGetHeaders && _echosDictionary != null;

            int nHeaders = ensemble.dictionary().size();
                EnsembleHeaderDictionary ensembleDictionary = ensemble.dictionary();
            if (bGetHeaders) {
                // The size is read again after this call, so the entry cache matches the
                // dictionary as it stands after preparation.
                _echosDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
                nHeaders = ensemble.dictionary().size();
                if (_echosHeaderEntries == null) {
                    _echosHeaderEntries = new Echos_Dictionary.Entry[nHeaders];
                }
                // A cache from an earlier ensemble with a different column count is replaced.
                // Slots for (Table, Column) pairs with no dictionary entry stay null and later
                // yield -9999.
                if (_echosHeaderEntries.length != nHeaders) {
                    _echosHeaderEntries = new Echos_Dictionary.Entry[nHeaders];
                }
                for (int iHeader = 0; iHeader < nHeaders; iHeader++) {
                    EnsembleHeaderDictionary.Entry ensembleEntry = ensembleDictionary.getEntry(iHeader);
                    Echos_Dictionary.Entry echosEntry = null;
                    String sTable = ensembleEntry.Table;  // String name of Table to which this Entry belongs
                    String sColumn = ensembleEntry.Column;  // String name of Column in Table
                    if (_echosDictionary.hasEntry(sTable, sColumn))
                        echosEntry = _echosDictionary.getEntry(sTable, sColumn);
                    _echosHeaderEntries[iHeader] = echosEntry;
                }
            }


            if (_echosDictionary == null)
                throw new Exception("null" + " Echos dictionary");

            // Must run before the import limit loop, because that loop indexes _headerXtTypes by
            // lim.Header.
            if (!_bHeaderInfoInitialized)  // remember to re-initialize header info if file is changed
                initializeHeaderInfo();

            // With a trace length of 0 the sample buffers may never have been allocated, so data
            // transfer is turned off.
            bGetData = bGetData && nSamples > 0;

            boolean isFirstTrace = true;  // not used
            float traceTime0 = 0f;

            // loop through in-file indices, read traces at those indices;
            //      if passes import limit tests, populate ensemble trace
            //      with trace header, sample data

            indexCount = Math.min(indexCount, indices.length);
            // Created once and then reused. It is bound to the _traceFile held at that time.
            if (_traceHeader == null)
                _traceHeader = new XtTraceHeader(_traceFile);

            for (int k = 0; k < indexCount; k++) {
                long n = indices[k];
                // Out-of-range indices are skipped silently. For example, with 5 traces in the
                // file, indices {-1, 3, 10} read only trace 3.
                if (n < 0 || n >= (int) nTracesInFile)
                    continue;
                // Read the sample data and the trace header
                int iError = _traceFile.ReadTrace(_swigFloatArrayBuffer, nSamples, 0, _traceHeader, n);
                if (iError != 0)
                    throw new Exception("Echos ReadTrace error : " + Integer.toString(iError) + " file = " + getName());

                // does trace survive check against import limits?
                boolean importTrace = true;
                try {
                    // With no limits, every in-range trace is imported.
                    if (ImportLimitList.size() < 1)
                        importTrace = true;
                    else {
                        for (ImportLimit lim : ImportLimitList) {
                            // Limits whose header name was not found in this file are ignored
                            // instead of rejecting traces.
                            if (lim.Header < 0)
                                continue;
                            XtType dataType = _headerXtTypes[lim.Header];

                            // The header value is read as a double according to its type. An
                            // unrecognised type leaves 0, which is still compared with the bounds.
                            double dVal = 0;
                            if (dataType == XtType.XtTypeInt)
                                dVal = _traceHeader.getIntValue(lim.Header);
                            else if (dataType == XtType.XtTypeDouble)
                                dVal = _traceHeader.getDoubleValue(lim.Header);
                            else if (dataType == XtType.XtTypeFloat)
                                dVal = _traceHeader.getFloatValue(lim.Header);
                            else if (dataType == XtType.XtTypeLong)
                                dVal = (double) (_traceHeader.getLongValue(lim.Header));

                            // Bounds are inclusive and every limit must pass. For Min 100 and Max
                            // 200, a value of 200 is imported and 201 is rejected.
                            if (dVal < lim.Min)
                                importTrace = false;
                            if (dVal > lim.Max)
                                importTrace = false;
                        }
                    }
                } catch (Exception e) {
                }

                // is any sample value bad?
                if (importTrace) {
                    if (bGetData) {
                        boolean shitty = false;

                        // Copies each sample out of the native buffer while noting whether any
                        // value is NaN or infinite.
                        for (int iSample = 0; iSample < nSamples; iSample++) {
                            float fSampleValue = EchosInterface.floatArray_getitem(_swigFloatArrayBuffer, iSample);
                            shitty = shitty || Float.isInfinite(fSampleValue) || Float.isNaN(fSampleValue);
                            _sampleFloatArrayBuffer[iSample] = fSampleValue;
                        }

                        // if any sample value is bad, zero them all

                        if (shitty) {
                            // One bad sample zeroes the whole trace. For example, a single NaN
                            // among 1000 samples gives 1000 zeros.
                            for (int s = 0; s < nSamples; s++)
                                _sampleFloatArrayBuffer[s] = 0f;
                        }

                        if (isFirstTrace) {
                            isFirstTrace = false;
                        }
                    }

                    // add a new ensemble trace;
                    // transfer sample data and header to the ensemble trace

                    EnsembleTrace trace = ensemble.addTrace();
                    Column_Abstract headers = trace.header();

                    // transfer header

                    if (bGetHeaders) {
                        for (int iHeader = 0; iHeader < nHeaders; iHeader++) {
                            Echos_Dictionary.Entry echosEntry = _echosHeaderEntries[iHeader];
                            EnsembleHeaderDictionary.Entry dicEntry = ensembleDictionary.getEntry(iHeader);
                            // -9999 marks a column with no dictionary entry. An entry whose header
                            // is missing in this file, or whose type matches none of the four
                            // branches, gives its DefaultValue instead.
                            double dHeaderValue = -9999;

                            if (echosEntry != null) {
                                int iEchosHeaderWordIndex = echosEntry.EchosHeaderWordIndex;
                                int iEchosHeaderIndex = echosEntry.EchosHeaderIndex;
                                XtType xtType = echosEntry.EchosType;
                                dHeaderValue = echosEntry.DefaultValue;

                                if (iEchosHeaderWordIndex >= 0) {
                                    if (xtType == XtType.XtTypeInt) {
                                        int iVal = _traceHeader.getIntValue(iEchosHeaderIndex);
                                        // Integer modification. With a header value of 12345 and
                                        // Factor 1000, FactorDivide gives 12 and FactorRemainder
                                        // gives 345.
                                        if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                            iVal /= echosEntry.Factor;
                                        if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorRemainder)
                                            iVal %= echosEntry.Factor;
                                        dHeaderValue = iVal;
                                    } else if (xtType == XtType.XtTypeFloat) {
                                        // Float and double headers only support FactorDivide;
                                        // FactorRemainder leaves the raw value.
                                        float fVal = _traceHeader.getFloatValue(iEchosHeaderIndex);
                                        dHeaderValue = fVal;
                                        if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                            dHeaderValue /= echosEntry.Factor;
                                    } else if (xtType == XtType.XtTypeDouble) {
                                        dHeaderValue = _traceHeader.getDoubleValue(iEchosHeaderIndex);
                                        if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                            dHeaderValue /= echosEntry.Factor;
                                    } else if (xtType == XtType.XtTypeLong) {
                                        // Same as the int case, but with the factor cast to long.
                                        long iVal = _traceHeader.getLongValue(iEchosHeaderIndex);
                                        if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                            iVal /= (long) echosEntry.Factor;
                                        if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorRemainder)
                                            iVal %= (long) echosEntry.Factor;
                                        dHeaderValue = iVal;
                                    }
                                }
                            }
                            // Written by ensemble column position, which matches the index into
                            // _echosHeaderEntries.
                            headers.putDouble(iHeader, dHeaderValue);
                        }
                    }

                    // transfer data
                    if (bGetData) {
                        // The first sample is placed at time 0 and the interval comes from the
                        // file.
                        trace.data().insertArray(_sampleFloatArrayBuffer, _sampleFloatArrayBuffer.length);
                        trace.data().setFirstSampleCoord(traceTime0);
                        trace.data().setSampleInterval(fSampleInterval);
                    }
                }
            }
            long elapsedTime = System.nanoTime() - startTime;
        }
        catch (Exception error)
        {
            // The error is logged before it is rethrown, and the finally block still runs.
            ExceptionMonitor.add(error);
            throw error;
        }
        finally
        {
            if (bOpenedFile)
                _traceFile.Close();
        }

    }

    @Override
    public void populateEnsembleWithData(Ensemble ensemble, int fileID) throws Exception
    {
        // Refills samples only, leaving header columns as they are.
        populateEnsembleWithData(ensemble, fileID, false, true);
    }

    /**
     * Refills traces already in the ensemble whose (Trace, FileID) equals fileID, reading the file
     * at each trace's (Trace, IndexInFile). Both columns must exist or it throws. Unlike the
     * index-based overload, it applies no import limits and does not zero NaN samples.
     */
    @Override
    public void populateEnsembleWithData(Ensemble ensemble, int fileID, boolean bReadHeaders,  boolean bReadSamples) throws Exception
    {
        boolean bOpenedFile = false;
        try
        {
            if (_traceFile == null)
            {
                throw new Exception("null trace file for Echos File : " + getFileDescription());
            }
            if (_traceFile.IsOpened() == 0)
            {
                boolean bOpenOK = _traceFile.Open();
                if (!bOpenOK)
                    throw new Exception("Failed to open Echos file : " + getFileDescription());

                bOpenedFile = true;
            }

            long nTracesInFile = _traceFile.GetNumTraces();

            if (_echosDictionary == null)
                throw new Exception("null" + " Echos dictionary");

            if (!_bHeaderInfoInitialized)  // remember to re-initialize header info if file is changed
                initializeHeaderInfo();

            if (!ensemble.dictionary().containsEntry("Trace","FileID"))
                throw new Exception("(Trace,FileID) not valid");
            if (!ensemble.dictionary().containsEntry("Trace","IndexInFile"))
                throw new Exception("(Trace,IndexInFile) not valid");

            int headerIndexFileID = ensemble.dictionary().getEntryIndex("Trace","FileID");
            int headerIndexIndex = ensemble.dictionary().getEntryIndex("Trace","IndexInFile");

            // -9999 marks an absent TimeShift column, and the >= 0 tests below skip it.
            int headerIndexShotTimeShift = -9999;
            if (ensemble.dictionary().containsEntry("Shot","TimeShift"))
                headerIndexShotTimeShift = ensemble.dictionary().getEntryIndex("Shot","TimeShift");
            int headerIndexRecTimeShift = -9999;
            if (ensemble.dictionary().containsEntry("Receiver","TimeShift"))
                headerIndexRecTimeShift = ensemble.dictionary().getEntryIndex("Receiver","TimeShift");
            
            // If no trace carries this file ID, it returns before allocating buffers; the finally
            // block still closes the file if it was opened here.
            int count = 0;
            for (int n = 0; n < ensemble.traceCount(); n++)
            {
                int fid = ensemble.trace(n).header().getInt(headerIndexFileID);
                if (fid == fileID)
                    count++;
            }
            if (count < 1)
                return;

            int nSamples = _traceFile.GetTraceLen();

            // set up local sample arrays
            if (nSamples != _nAllocatedSamples)
            {
                _nAllocatedSamples = nSamples;
                _swigFloatArrayBuffer = EchosInterface.new_floatArray(_nAllocatedSamples);
                _sampleFloatArrayBuffer = new float[_nAllocatedSamples];
            }

           // set up ensemble header
            EnsembleHeaderDictionary ensembleDictionary = ensemble.dictionary();
            int nHeaders = ensemble.dictionary().size();
            // Unlike the index-based overload, prepareSeismicHeaderDictionary is not called, so
            // the cache reflects the ensemble dictionary exactly as passed in.
            if (bReadHeaders)
            {
                if (_echosHeaderEntries == null)
                {
                    _echosHeaderEntries = new Echos_Dictionary.Entry[nHeaders];
                }
                if (_echosHeaderEntries.length != nHeaders)
                {
                    _echosHeaderEntries = new Echos_Dictionary.Entry[nHeaders];
                }
                for (int iHeader = 0; iHeader < nHeaders; iHeader++)
                {
                    EnsembleHeaderDictionary.Entry ensembleEntry = ensembleDictionary.getEntry(iHeader);
                    Echos_Dictionary.Entry echosEntry = null;
                    String sTable = ensembleEntry.Table;  // String name of Table to which this Entry belongs
                    String sColumn = ensembleEntry.Column;  // String name of Column in Table
                    if (_echosDictionary.hasEntry(sTable, sColumn))
                        echosEntry = _echosDictionary.getEntry(sTable, sColumn);

                    _echosHeaderEntries[iHeader] = echosEntry;
                }
            }

            if (_traceHeader == null)
                _traceHeader = new XtTraceHeader(_traceFile);

            float time0 = 0f;
            float fSampleInterval = (float) _traceFile.getSampleIntervalInMilliseconds();

            for (int k = 0; k < ensemble.traceCount(); k++)
            {
                EnsembleTrace trace = ensemble.trace(k);
                Column_Abstract headers = trace.header();

                int fid = headers.getInt(headerIndexFileID);

                if (fid != fileID)
                    continue;

                long traceIndex = trace.header().getLong(headerIndexIndex);
                // Here an out-of-range stored index throws, whereas the index-based overload skips
                // it.
                if (traceIndex < 0 || traceIndex >= nTracesInFile)
                    throw new Exception("Invalid trace index : " + Long.toString(traceIndex) +
                        " Num Traces = " + Long.toString(nTracesInFile) + " file = " + getName());

                // Read the sample data and the trace header
                int iError = _traceFile.ReadTrace(_swigFloatArrayBuffer, nSamples, 0, _traceHeader, traceIndex);
                if (iError != 0)
                    throw new Exception("Echos ReadTrace error : " + Integer.toString(iError) + " file = " + getName());



                if (bReadHeaders)
                {

                    for (int iHeader = 0; iHeader < nHeaders; iHeader++)
                    {
                        Echos_Dictionary.Entry echosEntry = _echosHeaderEntries[iHeader];
                        EnsembleHeaderDictionary.Entry dicEntry = ensembleDictionary.getEntry(iHeader);
                        double dHeaderValue = -9999;

                        if (echosEntry != null)
                        {
                            if (echosEntry.Table.equalsIgnoreCase("Shot") && echosEntry.Column.equalsIgnoreCase("Northing"))
                            {
                                int kkk = 0;
                                kkk++;
                            }

                            int iEchosHeaderWordIndex = echosEntry.EchosHeaderWordIndex;
                            int iEchosHeaderIndex = echosEntry.EchosHeaderIndex;
                            XtType xtType = echosEntry.EchosType;
                            dHeaderValue = echosEntry.DefaultValue;

                            // EchosHeaderIndex and EchosHeaderWordIndex are both left at -1 for
                            // unresolved entries, so this test has the same effect on those
                            // entries as the word-index test in the other overload.
                            if (iEchosHeaderIndex >= 0)
                            {
                                if (xtType == XtType.XtTypeInt)
                                {
                                    int iVal = _traceHeader.getIntValue(iEchosHeaderIndex);
                                    if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                        iVal /= echosEntry.Factor;
                                    if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorRemainder)
                                        iVal %= echosEntry.Factor;
                                    dHeaderValue = iVal;
                                }
                                else if (xtType == XtType.XtTypeFloat)
                                {
                                    float fVal = _traceHeader.getFloatValue(iEchosHeaderIndex);
                                    dHeaderValue = fVal;
                                    if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                        dHeaderValue /= echosEntry.Factor;
                                }
                                else if (xtType == XtType.XtTypeDouble)
                                {
                                    dHeaderValue = _traceHeader.getDoubleValue(iEchosHeaderIndex);
                                    if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                        dHeaderValue /= echosEntry.Factor;
                                }
                                else if (xtType == XtType.XtTypeLong)
                                {
                                    long iVal = _traceHeader.getLongValue(iEchosHeaderIndex);
                                    if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorDivide)
                                        iVal /= (long) echosEntry.Factor;
                                    if (echosEntry.ModMethod == Echos_Dictionary.Modification.FactorRemainder)
                                        iVal %= (long) echosEntry.Factor;
                                    dHeaderValue = iVal;
                                }
                            }
                        }
                        headers.putDouble(iHeader, dHeaderValue);
                    }
                }

                if (bReadSamples)
                {
                    for (int iSample = 0; iSample < nSamples; iSample++)
                    {
                        float fSampleValue = EchosInterface.floatArray_getitem(_swigFloatArrayBuffer, iSample);
                        _sampleFloatArrayBuffer[iSample] = fSampleValue;
                    }

                    // transfer data to ensemble trace

                    float traceTime0 = time0;
                    // The first sample time is the sum of whichever Shot and Receiver TimeShift
                    // columns exist. For example, 12.5 and -2.5 give 10.
                    if (headerIndexShotTimeShift >= 0)
                        traceTime0 += trace.header().getFloat(headerIndexShotTimeShift);
                    if (headerIndexRecTimeShift >= 0)
                        traceTime0 += trace.header().getFloat(headerIndexRecTimeShift);

                    trace.data().insertArray(_sampleFloatArrayBuffer,_sampleFloatArrayBuffer.length);
                    trace.data().setFirstSampleCoord(traceTime0);
                    trace.data().setSampleInterval(fSampleInterval);
                }

            }

        }
        catch (Exception error)
        {
            throw error;
        }
        finally
        {
            // Errors from closing are discarded, so they never replace an exception thrown by the
            // read.
            try {
                if (bOpenedFile)
                    _traceFile.Close();
            }
            catch (Exception err)
            {}
        }
    }

    @Override
    public int samplesPerTrace()
    {
        // Returns 0 when there is no file; otherwise returns the trace length reported by the
        // file.
        if (_traceFile == null)
            return 0;
        int nSamplesPerTrace = _traceFile.GetTraceLen();
        return nSamplesPerTrace;
    }

    public float sampleInterval()
    {
        if (_traceFile == null)
            return 0;
        float fSampleInterval = (float) _traceFile.getSampleIntervalInMilliseconds();
        return fSampleInterval;
    }

    @Override
    public long traceCount()
    {
        if (_traceFile == null)
            return 0;
        long nTraces = _traceFile.GetNumTraces();
        return nTraces;
    }

    @Override
    public boolean isFileOK()
    {
        if (_traceFile == null)
            return false;

        return true;
    }

    /**
     * Opens the file only if it is closed and ignores the result of Open. While it stays open, the
     * first two populate methods leave it open after they finish.
     */
    @Override
    public void openPecosRAF()
    {
        if (_traceFile == null)
            return;
        if (_traceFile.IsOpened() == 0)
            _traceFile.Open();
    }

    @Override
    public void closePecosRAF()
    {
        if (_traceFile == null)
            return;
        _traceFile.Close();
    }

   /**
    * Limits are copied in by addImportLimit. Their header positions are resolved in
    * initializeHeaderInfo.
    */
   public ArrayList<ImportLimit> ImportLimitList = new ArrayList<>();
   @Override
   public void addImportLimit(ImportLimit il)
   {
       // Stores a copy, so later changes to the caller's object do not affect filtering. The
       // copied Header value is replaced when initializeHeaderInfo resolves HeaderName.
       ImportLimit lim = new ImportLimit();
       lim.HeaderName = il.HeaderName;
       lim.Header = il.Header;
       lim.Min = il.Min;
       lim.Max = il.Max;
       lim.Type = il.Type;
       lim.Table = il.Table;
       lim.Column = il.Column;
       ImportLimitList.add(lim);
       _bHeaderInfoInitialized = false;
   }

   @Override
   public void clearImportLimitList()
   {
       // With an empty list, every in-range trace is imported, so stale resolution flags have no
       // effect.
       ImportLimitList.clear();
   }

    /**
     * Gather and buffers kept separately for the inline/crossline overload, allocated on its first
     * call with the trace length at that time.
     */
    XtParadigmTfGather _populateEnsembleGather = null;
    float[] _populateEnsembleFloatArrayBuffer = null;
    SWIGTYPE_p_float _populateEnsembleSwigFloatArrayBuffer = null;
    /**
     * Reads every gather in the inclusive inline and crossline ranges and passes it to
     * XtParadigmTraceFileTools.populateEnsemble with headers and samples both on. For example,
     * inlines 10..11 with crosslines 5..7 visit 6 CMPs. It opens a closed file but does not close
     * it, and applies no import limits.
     */
    public void populateEnsemble(Ensemble ensemble, int minInline, int maxInline, int minCrossline, int maxCrossline) throws Exception
    {
        if (_traceFile == null)
        {
            throw new Exception("null trace file for Echos File : " + getFileDescription());
        }
        if (_traceFile.IsOpened() == 0)
        {
            boolean bOpenOK = _traceFile.Open();
            if (!bOpenOK)
                throw new Exception("Failed to open Echos file : " + getFileDescription());
        }

        boolean bReadHeaders = true;
        boolean bReadSamples = true;

        int nSamples = _traceFile.GetTraceLen();

        if (_populateEnsembleGather == null)
        {
            _populateEnsembleGather = new XtParadigmTfGather(_traceFile);
        }
        if (_populateEnsembleSwigFloatArrayBuffer == null)
        {
            _populateEnsembleSwigFloatArrayBuffer = EchosInterface.new_floatArray(nSamples);
        }
        if (_populateEnsembleFloatArrayBuffer == null)
        {
            _populateEnsembleFloatArrayBuffer = new float[nSamples];
        }

        for (int iInline = minInline; iInline <= maxInline; iInline++)
            for (int iCrossline = minCrossline; iCrossline <= maxCrossline; iCrossline++)
            {
                int iCmp = _traceFile.GetCmpNo(iInline, iCrossline);
                // Empty gathers are skipped. A gather with traces whose transfer returns false
                // aborts with the inline and crossline in the message.
                int nTracesRead = _populateEnsembleGather.ReadGather(iCmp);
                if (nTracesRead > 0)
                {
                    boolean bOk = XtParadigmTraceFileTools.populateEnsemble(_echosDictionary, _populateEnsembleGather, ensemble,
                        bReadHeaders, bReadSamples, _populateEnsembleSwigFloatArrayBuffer, nSamples, _populateEnsembleFloatArrayBuffer);
                    if (!bOk)
                        throw new Exception("failed to read" + " inline : " + Integer.toString(iInline) +
                        " Crossline " + Integer.toString(iCrossline) + " in Echos File " + getFileDescription());
                }
            }
    }
}
