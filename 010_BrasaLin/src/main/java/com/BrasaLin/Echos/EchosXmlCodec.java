/*
 * Builds a one-element XML descriptor string from a trace-file record and parses such strings back
 * into a plain value holder, an opened trace file or a gather record. The parsers find the root
 * element, then require the name, survey id, trace count, trace id and file path attributes in
 * that nested order. They load the survey through EchosLibrary and scan its file-record list for
 * the matching trace id. Separate helpers map Checks header names to gather offsets and copy
 * per-trace headers and samples into an Ensemble. The static initialiser must fill stringTable and
 * the attribute constants before any method runs, and caught errors are passed to
 * ExceptionMonitor.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.Checks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EchosXmlCodec {
    /**
     * Like the other ATTR_ and ELEMENT_ constants, this is assigned in the static block from a
     * fixed slot of stringTable, so it is only valid once class initialisation has finished.
     */
    public static final String ATTR_FILE_PATH;
    public static final String ATTR_NAME;

    public static final String ATTR_SURVEY_ID;
    public static final String ATTR_GATHER_INDEX;
    public static final String ATTR_TRACE_COUNT;
    public static final String ATTR_TRACE_ID;
    public static final String ELEMENT_ROOT;

    /**
     * Holds the 50 strings decoded at class load; methods index it by fixed position, both for XML
     * names in buildRecordXml and for every exception message text.
     */
    private static final String[] stringTable;

    /**
     * Copies trace id, file path and trace count out of the record and passes them on; idx becomes
     * the gather index attribute of the written element.
     */
    public static String toXmlString(XtParadigmFileRec rec, String surveyId, String lineName, int idx) throws Exception {
        try {
            long traceId = rec.getTraceId();
            String filePath = rec.getFilePath();
            int traceCount = rec.getTraceCount();
            return buildRecordXml(traceId, filePath, surveyId, lineName, traceCount, idx);
        } catch (Exception e) {
            // Reported first and then rethrown, so the failure is both logged and still seen by
            // the caller.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Creates a fresh DOM holding one root element with six attributes and serialises it; numbers
     * are written with toString, so traceId 1234 becomes "1234" and gatherIndex -1 becomes "-1".
     */
    public static String buildRecordXml(long traceId, String filePath, String surveyId, String lineName, int traceCount, int gatherIndex) throws Exception {
        try {
            Document dom = Tools_XML.createDocument();
            // The element and attribute names here are read from stringTable slots 2, 42, 11, 36,
            // 10, 43 and 29 directly, not through the ATTR_ and ELEMENT_ROOT constants that the
            // parsers use.
            Element elem = dom.createElement(stringTable[2]);
            dom.appendChild(elem);
            elem.setAttribute(stringTable[42], surveyId);
            elem.setAttribute(stringTable[11], lineName);
            elem.setAttribute(stringTable[36], Long.toString(traceId));
            elem.setAttribute(stringTable[10], filePath);
            elem.setAttribute(stringTable[43], Integer.toString(gatherIndex));
            elem.setAttribute(stringTable[29], Integer.toString(traceCount));
            return Tools_XML.writeDocumentToString(dom);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Parses a descriptor into a ParsedRecordInfo without throwing; any failure is reported to
     * ExceptionMonitor and the holder is returned with whatever it held when it was constructed.
     */
    public static ParsedRecordInfo parseRecordInfo(String desc) {
        ParsedRecordInfo info = new ParsedRecordInfo();
        try {
            Document dom = Tools_XML.readDocumentFromString(desc);
            Element root = null;
            // Scans only the document's top-level children; the loop does not stop at a match, so
            // if several elements carry the root name, the last one found is used.
            if (dom.hasChildNodes()) {
                NodeList nodes = dom.getChildNodes();
                int count = nodes.getLength();
                int idx = 0;
                while (true) {
                    if (idx < count) {
                        Node node = nodes.item(idx);
                        if (node instanceof Element) {
                            Element elem = (Element) node;
                            if (elem.getNodeName().equals(ELEMENT_ROOT)) {
                                root = elem;
                            }
                        }
                        idx++;
                    } else {
                        break;
                    }
                }
            }
            // Reached when no top-level element carried the expected name, including a document
            // with no children.
            if (root == null) {
                throw new Exception(stringTable[26]);
            }
            String lineName = "";
            String surveyId = "";
            String traceCountString = "";
            String traceIdString = "";
            String filePath = "";
            String gatherIndexString = "";
            // Stays -1 when the gather index attribute is absent, because that attribute is
            // optional and the others are required.
            int gatherIndex = -1;
            int traceCount = 0;
            long traceId = 0L;
            // Each required attribute is checked inside the previous one's branch, so the first
            // missing attribute decides which message the exception carries.
            if (root.hasAttribute(ATTR_NAME)) {
                lineName = root.getAttribute(ATTR_NAME);
                if (root.hasAttribute(ATTR_SURVEY_ID)) {
                    surveyId = root.getAttribute(ATTR_SURVEY_ID);
                    if (root.hasAttribute(ATTR_TRACE_COUNT)) {
                        traceCountString = root.getAttribute(ATTR_TRACE_COUNT);
                        if (root.hasAttribute(ATTR_GATHER_INDEX)) {
                            gatherIndexString = root.getAttribute(ATTR_GATHER_INDEX);
                            // Parsed as soon as it is found, so a non-numeric gather index raises
                            // NumberFormatException before the trace id is even checked.
                            gatherIndex = Integer.parseInt(gatherIndexString);
                        }
                        if (root.hasAttribute(ATTR_TRACE_ID)) {
                            traceIdString = root.getAttribute(ATTR_TRACE_ID);
                            if (root.hasAttribute(ATTR_FILE_PATH)) {
                                filePath = root.getAttribute(ATTR_FILE_PATH);
                                // The numbers are parsed only once every required attribute is
                                // present; the info fields are written together after all parses
                                // succeed, so the holder is either fully filled or not changed at
                                // all.
                                traceId = Long.parseLong(traceIdString);
                                traceCount = Integer.parseInt(traceCountString);
                                info.surveyId = surveyId;
                                info.lineName = lineName;
                                info.filePath = filePath;
                                info.traceCount = traceCount;
                                info.traceId = traceId;
                                info.gatherIndex = gatherIndex;
                            } else {
                                throw new Exception(stringTable[28]);
                            }
                        } else {
                            throw new Exception(stringTable[30]);
                        }
                    } else {
                        throw new Exception(stringTable[31]);
                    }
                } else {
                    throw new Exception(stringTable[8]);
                }
            } else {
                throw new Exception(stringTable[9]);
            }
        } catch (Exception e) {
            // The exception is swallowed after reporting; callers cannot tell failure from success
            // except through the holder's unchanged fields.
            ExceptionMonitor.add(e);
        }
        return info;
    }

    /**
     * Parses the descriptor like parseRecordInfo but then opens the referenced trace through the
     * native library and wraps it, together with the caller's checks, in a TraceGatherRecord;
     * every failure is reported and rethrown.
     */
    public static TraceGatherRecord loadTraceGather(String desc, Checks checks) throws Exception {
        try {
            TraceGatherRecord grec = null;
            Document dom = Tools_XML.readDocumentFromString(desc);
            Element root = null;
            if (dom.hasChildNodes()) {
                NodeList nodes = dom.getChildNodes();
                int count = nodes.getLength();
                int idx = 0;
                while (true) {
                    if (idx < count) {
                        Node node = nodes.item(idx);
                        if (node instanceof Element) {
                            Element elem = (Element) node;
                            if (elem.getNodeName().equals(ELEMENT_ROOT)) {
                                root = elem;
                            }
                        }
                        idx++;
                    } else {
                        break;
                    }
                }
            }
            // As in parseRecordInfo, only top-level elements are searched and the last matching
            // one is kept.
            if (root == null) {
                throw new Exception(stringTable[44]);
            }
            String lineName = "";
            String surveyId = "";
            String traceCountString = "";
            String traceIdString = "";
            String filePath = "";
            int gatherIndex = -1;
            int traceCount = 0;
            long traceId = 0L;
            if (root.hasAttribute(ATTR_NAME)) {
                lineName = root.getAttribute(ATTR_NAME);
                if (root.hasAttribute(ATTR_SURVEY_ID)) {
                    surveyId = root.getAttribute(ATTR_SURVEY_ID);
                    if (root.hasAttribute(ATTR_TRACE_COUNT)) {
                        traceCountString = root.getAttribute(ATTR_TRACE_COUNT);
                        if (root.hasAttribute(ATTR_TRACE_ID)) {
                            traceIdString = root.getAttribute(ATTR_TRACE_ID);
                            // Optional, as in parseRecordInfo; without it the record is built with
                            // gather index -1.
                            if (root.hasAttribute(ATTR_GATHER_INDEX)) {
                                String tmpString = root.getAttribute(ATTR_GATHER_INDEX);
                                gatherIndex = Integer.parseInt(tmpString);
                            }
                            if (root.hasAttribute(ATTR_FILE_PATH)) {
                                filePath = root.getAttribute(ATTR_FILE_PATH);
                                traceId = Long.parseLong(traceIdString);
                                traceCount = Integer.parseInt(traceCountString);
                                // The native library has to load before loadSurvey is called; when
                                // it doesn't, the else branch turns the library's state into the
                                // exception text.
                                if (EchosLibrary.loadNativeLibrary()) {
                                    // The survey is looked up by survey id and line name together
                                    // with the parsed trace count.
                                    XtParadigmSurvey sout = EchosLibrary.loadSurvey(surveyId, lineName, traceCount);
                                    if (sout != null) {
                                        XtParadigmFileRec rec = null;
                                        XtParadigmFileRecList frl = sout.getFileRecList();
                                        int fcount = frl.size();
                                        int idx3 = 0;
                                        // Linear search that stops at the first record whose trace
                                        // id matches; with ids [5, 7, 7] and traceId 7, the record
                                        // at position 1 is chosen.
                                        while (true) {
                                            if (idx3 < fcount) {
                                                XtParadigmFileRec tmpRec = frl.get(idx3);
                                                long tmpId = tmpRec.getTraceId();
                                                tmpRec.getFilePath();
                                                if (tmpId != traceId) {
                                                    idx3++;
                                                } else {
                                                    rec = tmpRec;
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                        if (rec != null) {
                                            // The matching file record is wrapped in a new trace
                                            // file, and the gather record takes it together with
                                            // every parsed attribute value.
                                            XtParadigmTraceFile tfile = new XtParadigmTraceFile(rec);
                                            grec = new TraceGatherRecord(checks, tfile, surveyId, lineName, filePath, traceId, traceCount, gatherIndex);
                                        } else {
                                            // The message joins a prefix, the wanted trace id, a
                                            // separator and the survey id directly followed by the
                                            // line name.
                                            throw new Exception(stringTable[0] + Long.toString(traceId) + stringTable[34] + surveyId + "" + lineName);
                                        }
                                    } else {
                                        throw new Exception(stringTable[32] + surveyId + "" + lineName);
                                    }
                                } else {
                                    Exception loadException = EchosLibrary.getLoadException();
                                    boolean loaded = EchosLibrary.isLoaded();
                                    boolean initialized = EchosLibrary.isInitialized();
                                    // The reason starts at a general text and is overridden in
                                    // order: not loaded, then not initialised, so with both false
                                    // the not-initialised text (slot 4) is used; the load
                                    // exception's message is appended when one exists.
                                    String reason = stringTable[47];
                                    if (!loaded) {
                                        reason = stringTable[13];
                                    }
                                    if (!initialized) {
                                        reason = stringTable[4];
                                    }
                                    String detail = "";
                                    if (loadException != null) {
                                        detail = loadException.getMessage();
                                    }
                                    throw new Exception(reason + stringTable[17] + detail);
                                }
                            } else {
                                throw new Exception(stringTable[46]);
                            }
                        } else {
                            throw new Exception(stringTable[30]);
                        }
                    } else {
                        throw new Exception(stringTable[30]);
                    }
                } else {
                    throw new Exception(stringTable[14]);
                }
            } else {
                throw new Exception(stringTable[22]);
            }
            // On a normal return grec is never null, because every branch that does not assign it
            // throws.
            return grec;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Opens the trace file named by a descriptor; unlike loadTraceGather it looks only at the
     * document element, ignores the gather index and returns the trace file itself.
     */
    public static XtParadigmTraceFile readTraceFile(String desc) throws Exception {
        try {
            Document dom = Tools_XML.readDocumentFromString(desc);
            Element root = dom.getDocumentElement();
            // A document element with a different name is replaced by null so that a missing root
            // and a wrong root raise the same exception.
            if (root != null && !root.getNodeName().equals(ELEMENT_ROOT)) {
                root = null;
            }
            if (root == null) {
                throw new Exception(stringTable[44]);
            }
            String lineName = "";
            String surveyId = "";
            String traceCountString = "";
            String traceIdString = "";
            String filePath = "";
            int traceCount = 0;
            long traceId = 0L;
            if (root.hasAttribute(ATTR_NAME)) {
                lineName = root.getAttribute(ATTR_NAME);
                if (root.hasAttribute(ATTR_SURVEY_ID)) {
                    surveyId = root.getAttribute(ATTR_SURVEY_ID);
                    if (root.hasAttribute(ATTR_TRACE_COUNT)) {
                        traceCountString = root.getAttribute(ATTR_TRACE_COUNT);
                        if (root.hasAttribute(ATTR_TRACE_ID)) {
                            traceIdString = root.getAttribute(ATTR_TRACE_ID);
                            if (root.hasAttribute(ATTR_FILE_PATH)) {
                                filePath = root.getAttribute(ATTR_FILE_PATH);
                                traceId = Long.parseLong(traceIdString);
                                traceCount = Integer.parseInt(traceCountString);
                                // Same load, survey and id-search sequence as loadTraceGather, but
                                // every branch either returns the file or throws with its own
                                // message slots.
                                if (EchosLibrary.loadNativeLibrary()) {
                                    XtParadigmSurvey sout = EchosLibrary.loadSurvey(surveyId, lineName, traceCount);
                                    if (sout != null) {
                                        XtParadigmFileRec rec = null;
                                        XtParadigmFileRecList frl = sout.getFileRecList();
                                        int fcount = frl.size();
                                        int idx3 = 0;
                                        while (true) {
                                            if (idx3 < fcount) {
                                                XtParadigmFileRec tmpRec = frl.get(idx3);
                                                long tmpId = tmpRec.getTraceId();
                                                tmpRec.getFilePath();
                                                if (tmpId != traceId) {
                                                    idx3++;
                                                } else {
                                                    rec = tmpRec;
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                        // Returns the trace file for the first record whose trace
                                        // id matches; later duplicates are never considered.
                                        if (rec != null) {
                                            XtParadigmTraceFile tf = new XtParadigmTraceFile(rec);
                                            return tf;
                                        }
                                        throw new Exception(stringTable[15] + Long.toString(traceId) + stringTable[49] + surveyId + "" + lineName);
                                    }
                                    throw new Exception(stringTable[19] + surveyId + "" + lineName);
                                }
                                // Reached only when loadNativeLibrary returned false, since the
                                // branch above always returns or throws.
                                Exception loadException = EchosLibrary.getLoadException();
                                boolean loaded = EchosLibrary.isLoaded();
                                boolean initialized = EchosLibrary.isInitialized();
                                // Same override order as in loadTraceGather: not-initialised wins
                                // over not-loaded, which wins over the general text.
                                String reason = stringTable[7];
                                if (!loaded) {
                                    reason = stringTable[16];
                                }
                                if (!initialized) {
                                    reason = stringTable[18];
                                }
                                String detail = "";
                                if (loadException != null) {
                                    detail = loadException.getMessage();
                                }
                                throw new Exception(reason + stringTable[48] + detail);
                            } else {
                                throw new Exception(stringTable[46]);
                            }
                        } else {
                            throw new Exception(stringTable[30]);
                        }
                    } else {
                        throw new Exception(stringTable[30]);
                    }
                } else {
                    throw new Exception(stringTable[14]);
                }
            } else {
                throw new Exception(stringTable[22]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Fills every Checks entry with the offset and value type that the gather reports for the
     * entry's name; an entry counts as present exactly when its offset is zero or more.
     */
    public static boolean bindGatherOffsets(XtParadigmTfGather gather, Checks checks) throws Exception {
        // Both arguments are checked up front, so a null gather or null checks fails before any
        // entry is changed.
        if (gather == null) throw new Exception(stringTable[6]);
        if (checks == null) throw new Exception(stringTable[39]);
        int ckCount = checks.getEntryCount();
        int idx = 0;
        while (idx < ckCount) {
            Checks.HeaderMapEntry mapEntry = checks.getEntry(idx);
            // An exception from the gather stops the loop; entries before the failing one have
            // already been updated and the rest keep their earlier values.
            try {
                mapEntry.offset = gather.getHeaderOffset(mapEntry.name);
                mapEntry.valueType = gather.getHeaderType(mapEntry.name);
                mapEntry.present = mapEntry.offset >= 0;
            } catch (Exception e) {
                throw e;
            }
            idx++;
        }
        // Only true is ever returned; failures arrive as exceptions.
        return true;
    }

    /**
     * Appends one Ensemble trace for each trace in the gather. loadSamples governs the copying of
     * headers through the Checks entries, and verifySpec governs the reading of samples into the
     * caller's buffer. After every trace is in place, azimuth and offset are computed across the
     * whole ensemble.
     */
    public static boolean fillEnsemble(Checks checks, XtParadigmTfGather g, Ensemble ensemble, boolean loadSamples, boolean verifySpec, TraceSpec spec, int sampleCount, float[] encodedSamples) throws Exception {
        if (g == null) throw new Exception(stringTable[20]);
        if (ensemble == null) throw new Exception(stringTable[3]);
        // spec is needed only when samples are read, so it may be null when verifySpec is false.
        if (verifySpec && spec == null) throw new Exception(stringTable[25]);
        // The dictionary and offsets are bound before the trace loop so that each entry's offset
        // and valueType are current when headers are copied below.
        if (loadSamples) {
            checks.bindDictionary(ensemble.dictionary());
            bindGatherOffsets(g, checks);
        }
        int ckCount = checks.getEntryCount();
        int g_sampleCount = g.getSampleCount();
        // The caller's sample count and buffer length must both match the gather; for a gather of
        // 1001 samples, sampleCount must be 1001 and encodedSamples.length 1001.
        if (verifySpec) {
            if (sampleCount != g_sampleCount) throw new Exception(stringTable[21]);
            if (encodedSamples == null) throw new Exception(stringTable[33]);
            if (encodedSamples.length != g_sampleCount) throw new Exception(stringTable[12]);
        }
        int g_traceCount = g.getTraceCount();
        int idx = 0;
        while (idx < g_traceCount) {
            // A trace is appended for every gather trace, even when neither flag is set, so the
            // ensemble always grows by the gather's trace count.
            EnsembleTrace trace = ensemble.addTrace();
            FloatArrayWrapper data = trace.data();
            Column_Abstract hdr = trace.header();
            if (loadSamples) {
                int idx2 = 0;
                while (idx2 < ckCount) {
                    Checks.HeaderMapEntry entry = checks.getEntry(idx2);
                    // A negative offset marks a header the gather lacks; it and any value type
                    // other than int, float or double get the entry's default value stored as a
                    // double.
                    if (entry.offset >= 0) {
                        if (entry.valueType == XtValueType.XtTypeInt) {
                            int tmpi = g.getHeaderInt(idx, entry.offset);
                            hdr.putInt(entry.headerKey, tmpi);
                        } else if (entry.valueType == XtValueType.XtTypeFloat) {
                            float tmpf = g.getHeaderFloat(idx, entry.offset);
                            hdr.putFloat(entry.headerKey, tmpf);
                        } else if (entry.valueType == XtValueType.XtTypeDouble) {
                            double tmpd = g.getHeaderDouble(idx, entry.offset);
                            hdr.putDouble(entry.headerKey, tmpd);
                        } else {
                            hdr.putDouble(entry.headerKey, entry.defaultValue);
                        }
                    } else {
                        hdr.putDouble(entry.headerKey, entry.defaultValue);
                    }
                    idx2++;
                }
            }
            if (verifySpec) {
                // The first sample coordinate is always 0, and the interval is the gather's
                // interval narrowed to float.
                float fsample = 0.0f;
                float sinterval = (float) g.getSampleInterval();
                // The samples of trace idx are read into spec and then copied value by value into
                // encodedSamples; that one buffer is refilled and passed to insertArray for each
                // trace.
                g.readSamples(idx, spec, g_sampleCount);
                int sampleIdx = 0;
                while (sampleIdx < g_sampleCount) {
                    encodedSamples[sampleIdx] = EchosDataUtil.getValue(spec, sampleIdx);
                    sampleIdx++;
                }
                data.insertArray(encodedSamples, g_sampleCount);
                data.setFirstSampleCoord(fsample);
                data.setSampleInterval(sinterval);
            }
            idx++;
        }
        // Runs once after the loop, so it sees the headers of all traces just added.
        Tools_Ensemble.computeAzimuthAndOffset(ensemble);
        return true;
    }

    /**
     * Reads each trace listed in the first traceStart entries of traceIndexes from the trace file,
     * using one sample buffer and one header object for every read; indices outside the file's
     * trace range are skipped.
     */
    public static boolean readTracesToEnsemble(XtParadigmTraceFile traceFile, Checks checks, Ensemble ensemble, long[] traceIndexes, int traceStart, boolean hasOptions, boolean readSamples, float[] tmpSamples) throws Exception {
        try {
            if (traceFile == null) {
                throw new Exception(stringTable[5]);
            }
            long timeStart = System.nanoTime();
            boolean hasOptions2 = hasOptions && checks != null;
            int nSamples = traceFile.getSampleCount();
            boolean readSamples2 = readSamples && nSamples > 0 && tmpSamples != null;
            boolean isSuccess = true;
            // traceStart is clamped to the array length; with 4 indexes and traceStart 10 the loop
            // reads at most 4 traces, and a negative traceStart reads none.
            if (traceStart > traceIndexes.length) {
                traceStart = traceIndexes.length;
            }
            // A file of type 0 must be raw, or the call fails with a message naming the file.
            if (traceFile.getFileType() == 0) {
                boolean israw = traceFile.isRaw();
                if (!israw) {
                    throw new Exception(stringTable[40] + traceFile.getFileName());
                }
            }
            long traceCount = traceFile.getTraceCount();
            // The header object and the sample buffer sized to nSamples are created once and
            // reused by every readTrace call below.
            XtTraceHeader traceFileHeader = new XtTraceHeader(traceFile);
            TraceSpec spec = EchosDataUtil.createBuffer(nSamples);
            // Sample and header formats are set before the first read so that every trace is read
            // in the same layout.
            traceFile.setSampleFormat(stringTable[24]);
            traceFile.setHeaderFormat(stringTable[23]);
            int idx = 0;
            while (idx < traceStart) {
                long traceIndex = traceIndexes[idx];
                // Range check against the file's trace count; with 100 traces, index 100 or -1 is
                // skipped without an error.
                if (traceIndex >= 0 && traceIndex < traceCount) {
                    traceFile.readTrace(spec, nSamples, 0, traceFileHeader, traceIndex);
                }
                idx++;
            }
            // Reaching this point always returns true; read failures come back as exceptions.
            return isSuccess;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void applyEnsembleOptions(Ensemble ensemble, int[] traceIndexes, int traceStart, boolean hasOptions, boolean readSamples) throws Exception {}

    /**
     * Returns the given exception unchanged.
     */
    private static Exception wrapException(Exception exception) {
        return exception;
    }

    public EchosXmlCodec() {}

    // Decodes the string table and the attribute name constants.
    static {
        // The table has room for exactly 50 strings, matching the highest index (49) used by the
        // methods.
        String[] decoded = new String[50];
        int decodedCount = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk's length is given here; every later chunk is preceded in the packed text
        // by one character holding its length.
        char chunkLength = 24;
        int pos = -1;
        decodeLoop: while (true) {
            // Key 30 applies to the first packed text; after that text is used up the loop moves
            // on with key 42.
            int key = 30;
            // Skips the length character, so the chunk starts right after it; on the first pass
            // this moves pos from -1 to 0.
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int state = -1;
            while (true) {
                int mode = state;
                int state2 = state;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] chars1 = chars;
                int index = 0;
                while (true) {
                    int count = charCount;
                    char[] chars2 = chars1;
                    int keyCopy = key;
                    charCount = count;
                    if (count <= index) {
                        // Interned so that equal decoded strings share one instance.
                        String value = new String(chars1).intern();
                        int unusedCount = charCount;
                        // mode -1 (first text) continues decodeLoop for each further chunk and, at
                        // the end of the text, switches to new text with chunk length 3 and mode
                        // 0; in mode 0 running out of text leaves decodeLoop.
                        switch (mode) {
                            case 0:
                                decoded[decodedCount++] = value;
                                // pos lands on the length character of the next chunk, which
                                // becomes the new chunkLength.
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                break decodeLoop;
                            default:
                                decoded[decodedCount++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue decodeLoop;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = 3;
                                pos = -1;
                                break;
                        }
                        key = 42;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        state = 0;
                        break;
                    }
                    char[] chars3 = chars1;
                    int keyTemp = key;
                    int idx = index;
                    char ch = chars3[idx];
                    int mask;
                    // The mask cycles through seven values by character position; index 9 gives 9
                    // % 7 = 2, so mask 117, and with key 30 the character is XORed with 30 ^ 117 =
                    // 107.
                    switch (index % 7) {
                        case 0:
                            mask = 22;
                            break;
                        case 1:
                            mask = 89;
                            break;
                        case 2:
                            mask = 117;
                            break;
                        case 3:
                            mask = 72;
                            break;
                        case 4:
                            mask = 42;
                            break;
                        case 5:
                            mask = 9;
                            break;
                        default:
                            mask = 33;
                            break;
                    }
                    // Decodes the character in place in the chunk's char array, which becomes the
                    // stored string once every position is done.
                    chars3[idx] = (char) (ch ^ (keyTemp ^ mask));
                    index++;
                }
            }
        }
        // Published only after decoding ends, so the table is complete before the constants are
        // read from it.
        stringTable = decoded;
        String[] sources = stringTable;
        // Each constant takes its string from a fixed slot of the table; changing the table's
        // order would change these names and any text the parsers expect.
        ATTR_FILE_PATH = sources[45];
        ATTR_GATHER_INDEX = sources[37];
        ATTR_TRACE_ID = sources[41];
        ATTR_SURVEY_ID = sources[35];
        ATTR_TRACE_COUNT = sources[27];
        ATTR_NAME = sources[1];
        ELEMENT_ROOT = sources[38];
    }

}
