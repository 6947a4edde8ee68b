package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.Checker;
import com.BrasaLin.Seismic.Echos.Checker.HeaderField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SeismicXmlCodec {


    private static final String[] STRINGS;

    static {
        String[] decoded = new String[50];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0006';
        int pos = -1;
        outer:
        while (true) {
            int seed = 3;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;

            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int index = 0;

                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }

                                STRINGS = decoded;
                                String[] table = STRINGS;
                                ROOT_TAG = table[18];
                                ATTR_INDEX = table[33];
                                ATTR_ID = table[32];
                                ATTR_COUNT = table[44];
                                ATTR_TYPE = table[2];
                                ATTR_SURVEY = table[35];
                                ATTR_LINE = table[16];
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }

                                // switch to the second block of encoded strings
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '"';
                                pos = -1;
                                break;
                        }
                        seed = 47;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }

                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 31;
                            break;
                        case 1:
                            mask = 106;
                            break;
                        case 2:
                            mask = 39;
                            break;
                        case 3:
                            mask = 69;
                            break;
                        case 4:
                            mask = 110;
                            break;
                        case 5:
                            mask = 51;
                            break;
                        default:
                            mask = 120;
                            break;
                    }

                    chars[index] = (char) (chars[index] ^ (currentSeed ^ mask));
                    index++;
                }
            }
        }
    }



    /**  XML tag and attribute names  */
    public static final String ROOT_TAG;
    public static final String ATTR_SURVEY;
    public static final String ATTR_LINE;
    public static final String ATTR_TYPE;
    public static final String ATTR_COUNT;
    public static final String ATTR_INDEX;
    public static final String ATTR_ID;

    public void apply(Ensemble ensemble, int[] values, int count, boolean bit, boolean checked) throws Exception {
    }

    // ----------------
    //   Write API
    // ----------------

    public static String writeRecordXml(XtParadigmFileRec record, String survey, String line, int index) throws Exception {
        try {
            long   rec_id  = record.getId();
            String rec_typ = record.getType();
            int    rec_num = record.getNumber();
            String xmlStr  = buildRecordXml(rec_id, rec_typ, survey, line, rec_num, index);
            return xmlStr;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public static String buildRecordXml(long rec_id, String rec_typ, String survey, String line, int rec_num, int index) throws Exception {
        try {
            Document doc = Tools_XML.createDocument();
            Element root = doc.createElement(ROOT_TAG);
            doc.appendChild(root);
            root.setAttribute(ATTR_SURVEY , survey);
            root.setAttribute(ATTR_LINE   , line);
            root.setAttribute(ATTR_ID     , Long.toString(rec_id));
            root.setAttribute(ATTR_TYPE   , rec_typ);
            root.setAttribute(ATTR_COUNT  , Integer.toString(index));
            root.setAttribute(ATTR_INDEX  , Integer.toString(rec_num));
            String xmlStr = Tools_XML.writeDocumentToString(doc);
            return xmlStr;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // ------------------------------------------------------------------
    //   TraceHeaderInfo  Struct
    // ------------------------------------------------------------------

    public static TraceHeaderInfo parseHeaderInfo(String xmlStr) {

        TraceHeaderInfo info = new TraceHeaderInfo();
        try {
            Document doc = Tools_XML.readDocumentFromString(xmlStr);

            // 1. Get  Root Element
            Element trcElement = null;
            if (doc.hasChildNodes()) {
                NodeList childNodes = doc.getChildNodes();
                int num_children = childNodes.getLength();
                for (int i = 0; i < num_children; i++) {
                    Node childNode = childNodes.item(i);
                    if (childNode instanceof Element) {
                        Element element = (Element) childNode;
                        if (element.getNodeName().equals(ROOT_TAG)) {
                            trcElement = element;
                        }
                    }
                }
            }
            if (trcElement == null) throw new Exception(STRINGS[13]);

            // 2. Get  Attributes
            String attr_survey = "";
            String attr_line   = "";
            String attr_type   = "";
            String attr_id     = "";
            String attr_count  = "";
            String attr_index  = "";
            int    trc_index   = -1;
            int    trc_count   =  0;
            long   trc_id      =  0;
            if (trcElement.hasAttribute(STRINGS[35])) {
                attr_survey = trcElement.getAttribute(STRINGS[35]);
            } else {

                throw new Exception(STRINGS[15]);
            }
            if (trcElement.hasAttribute(STRINGS[16])) {
                attr_line   = trcElement.getAttribute(STRINGS[16]);
            } else {

                throw new Exception(STRINGS[9]);
            }
            if (trcElement.hasAttribute(STRINGS[44])) {
                attr_count  = trcElement.getAttribute(STRINGS[44]);
            } else {

                throw new Exception(STRINGS[23]);
            }
            if (trcElement.hasAttribute(STRINGS[33])) {
                attr_index  = trcElement.getAttribute(STRINGS[33]);
                trc_index   = Integer.parseInt(attr_index);
            }
            if (trcElement.hasAttribute(STRINGS[32])) {
                attr_id     = trcElement.getAttribute(STRINGS[32]);
            } else {

                throw new Exception(STRINGS[23]);
            }
            if (trcElement.hasAttribute(STRINGS[2])) {
                attr_type   = trcElement.getAttribute(STRINGS[2]);

                // 3. Attributes have been extracted
                //    Convert to numerical values
                trc_id    = Long.parseLong(attr_id);
                trc_count = Integer.parseInt(attr_count);
            } else {

                throw new Exception(STRINGS[38]);
            }


            //  4. Set values in TraceInfo struct
            info.survey = attr_survey;
            info.line   = attr_line;
            info.type   = attr_type;
            info.index  = trc_index;
            info.count  = trc_count;
            info.id     = trc_id;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return info;
    }

    public static SurveyTraceRecord parseSurveyTrace(String xmlStr, Checker checker) throws Exception {
        try {
            SurveyTraceRecord surTrc = null;

            Document doc = Tools_XML.readDocumentFromString(xmlStr);
            Element trcElement = null;
            if (doc.hasChildNodes()) {
                NodeList childNodes = doc.getChildNodes();
                int num_children = childNodes.getLength();
                for (int i = 0; i < num_children; i++) {
                    Node childNode = childNodes.item(i);
                    if (childNode instanceof Element) {
                        Element element = (Element) childNode;
                        if (element.getNodeName().equals(STRINGS[7])) {
                            trcElement = element;
                        }
                    }
                }
            }
            if (trcElement == null) {

                throw new Exception(STRINGS[46]);
            }

            // 2. Get  Attributes
            String attr_survey = "";
            String attr_line   = "";
            String attr_type   = "";
            String attr_id     = "";
            String attr_count  = "";
            String attr_index  = "";
            int    trc_index   = -1;
            int    trc_count   =  0;
            long   trc_id      =  0;
            if (trcElement.hasAttribute(STRINGS[8])) {
                attr_survey = trcElement.getAttribute(STRINGS[35]);
            } else {

                throw new Exception(STRINGS[26]);
            }
            if (trcElement.hasAttribute(STRINGS[29])) {
                attr_line   = trcElement.getAttribute(STRINGS[16]);
            } else {

                throw new Exception(STRINGS[3]);
            }
            if (trcElement.hasAttribute(STRINGS[4])) {
                attr_count  = trcElement.getAttribute(STRINGS[44]);
            } else {

                throw new Exception(STRINGS[1]);
            }
            if (trcElement.hasAttribute(STRINGS[49])) {
                attr_id     = trcElement.getAttribute(STRINGS[32]);
            } else {

                throw new Exception(STRINGS[23]);
            }
            if (trcElement.hasAttribute(STRINGS[0])) {
                attr_index  = trcElement.getAttribute(STRINGS[33]);
                trc_index   = Integer.parseInt(attr_index);
            }
            if (trcElement.hasAttribute(STRINGS[21])) {
                attr_type   = trcElement.getAttribute(STRINGS[2]);
            } else {

                throw new Exception(STRINGS[22]);
            }

            // 3. Attributes have been extracted
            //    Convert to Numbers
            trc_id    = Long.parseLong(attr_id);
            trc_count = Integer.parseInt(attr_count);

            // 4. Get Trace Storage Information
            boolean ok = EchosLoader.loadNativeLibrary();
            if (!ok) {
                Exception loadError = EchosLoader.getLoadError();
                boolean   loaded    = EchosLoader.isLoaded();
                boolean   inited    = EchosLoader.isInitialized();
                String    msg       = STRINGS[41];
                if (!loaded) {

                    msg = STRINGS[19];
                }
                if (!inited) {
                    msg = STRINGS[42];
                }
                StringBuilder detail = new StringBuilder();
                if (loadError != null) {
                    String errorMsg = loadError.getMessage();
                    detail.append(errorMsg);
                }
                msg = msg + STRINGS[10] + detail.toString();
                throw new Exception(msg);
            }

            XtParadigmSurvey file = EchosLoader.openSurvey(attr_line, attr_survey, trc_count);
            if (file == null) {

                throw new Exception(STRINGS[45] + attr_line + "" + attr_survey);
            }
            XtParadigmFileRec record = null;
            XtParadigmFileRecList recordList = file.getRecords();
            int num_records        = recordList.size();
            for (int i=0; i<num_records; i++) {
                XtParadigmFileRec rec  = recordList.get(i);
                boolean idFound        = (rec.getId() == trc_id);
                rec.getType();
                if (  idFound) {
                    record = rec;
                    break;
                }
            }
            if (record == null) {
                String str_id_num = Long.toString(trc_id);
                throw new Exception(STRINGS[5] + str_id_num + STRINGS[6] + attr_line + "" + attr_survey);
            }

            // 5. Convert to SurveyTraceRecord object
            XtParadigmTraceFile xtParadigmTraceFile = new XtParadigmTraceFile(record);
            surTrc = new SurveyTraceRecord(checker, xtParadigmTraceFile, attr_line, attr_survey,  attr_type, trc_id, trc_count, trc_index);
            return surTrc;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // ------------------------------------------------------------------
    //   XtParadigmTraceFile
    // ------------------------------------------------------------------

    public static XtParadigmTraceFile parseTraceFile(String xmlStr) throws Exception {

        try {
            Document doc = Tools_XML.readDocumentFromString(xmlStr);

            Element trcElement = doc.getDocumentElement();
            if (trcElement != null && !trcElement.getNodeName().equals(ROOT_TAG)) trcElement = null;
            if (trcElement == null) throw new Exception(STRINGS[13]);


            // 2. Get  Attributes
            String attr_survey = "";
            String attr_line   = "";
            String attr_type   = "";
            String attr_id     = "";
            String attr_count  = "";
            int    trc_count   =  0;
            long   trc_id      =  0;
            if (trcElement.hasAttribute(STRINGS[35])) {
                attr_survey = trcElement.getAttribute(STRINGS[35]);
            } else {

                throw new Exception(STRINGS[15]);
            }
            if (trcElement.hasAttribute(STRINGS[16])) {
                attr_line   = trcElement.getAttribute(STRINGS[16]);
            } else {

                throw new Exception(STRINGS[9]);
            }
            if (trcElement.hasAttribute(STRINGS[44])) {
                attr_count  = trcElement.getAttribute(STRINGS[44]);
            } else {

                throw new Exception(STRINGS[23]);
            }
            if (trcElement.hasAttribute(STRINGS[32])) {
                attr_id     = trcElement.getAttribute(STRINGS[32]);
            } else {

                throw new Exception(STRINGS[23]);
            }
            if (trcElement.hasAttribute(STRINGS[2])) {
                attr_type   = trcElement.getAttribute(STRINGS[2]);

                // 3. Attributes have been extracted
                //    Convert to Numbers
                trc_id    = Long.parseLong(attr_id);
                trc_count = Integer.parseInt(attr_count);
            } else {

                throw new Exception(STRINGS[38]);
            }

            // 4. Get Trace Storage Information
            boolean ok = EchosLoader.loadNativeLibrary();
            if (!ok) {
                Exception loadError = EchosLoader.getLoadError();
                boolean   loaded    = EchosLoader.isLoaded();
                boolean   inited    = EchosLoader.isInitialized();
                String    msg       = STRINGS[43];
                if (!loaded) {

                    msg = STRINGS[20];
                }
                if (!inited) {
                    msg = STRINGS[30];
                }
                StringBuilder detail = new StringBuilder();
                if (loadError != null) {
                    String errorMsg = loadError.getMessage();
                    detail.append(errorMsg);
                }
                msg = msg + STRINGS[47] + detail.toString();
                throw new Exception(msg);
            }

            XtParadigmSurvey file = EchosLoader.openSurvey(attr_line, attr_survey, trc_count);
            if (file == null) {

                throw new Exception(STRINGS[12] + attr_line + "" + attr_survey);
            }
            XtParadigmFileRec record = null;
            XtParadigmFileRecList recordList = file.getRecords();
            int num_records        = recordList.size();
            for (int i=0; i<num_records; i++) {
                XtParadigmFileRec rec  = recordList.get(i);
                boolean idFound        = (rec.getId() == trc_id);
                rec.getType();
                if (  idFound) {
                    record = rec;
                    break;
                }
            }
            if (record == null) {
                String str_id_num = Long.toString(trc_id);
                throw new Exception(STRINGS[37] + str_id_num + STRINGS[40] + attr_line + "" + attr_survey);
            }

            // 5. Convert to XtParadigmTraceFile object
            XtParadigmTraceFile xtParadigmTraceFile = new XtParadigmTraceFile(record);

            return xtParadigmTraceFile;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // ----------------------------------------------------------------
    //   fillTraceIndices()
    //
    //    Translate all requested trace headers
    //    to indices in the gather.
    //
    // ----------------------------------------------------------------

    public static boolean fillTraceIndices(XtParadigmTfGather gather, Checker checker) throws Exception  {

        //  Check data members
        try {
            if ( gather == null )  throw new Exception(STRINGS[39]);
        } catch (Exception e) {
            throw e;
        }
        try {
            if ( checker == null )  throw new Exception(STRINGS[11]);
        } catch (Exception e) {
            throw e;
        }

        //  Fill table with indices to header values in the gather
        int num_headers = checker.getHeaderCount();
        for (int i=0; i<num_headers; i++) {
            HeaderField headerField = checker.getHeaderField(i);
            try {
                headerField.gatherIndex = gather.indexOf(headerField.xtId);
                headerField.valueType   = gather.typeOf(headerField.xtId);
                headerField.present     = (headerField.gatherIndex >= 0);
            } catch (Exception e) {
                throw e;
            }
        }
        return true;
    }


    // ----------------------------------------------------------------
    //   fillEnsemble()
    //
    //   Add one ensemble trace for every trace of the gather.
    //
    //     -  If updateIndices is set, the header indices are
    //        rebuilt and the requested header values are copied.
    //        Headers missing from the gather get their default value.
    //
    //     -  If withSamples is set, the trace samples are copied
    //        through outputBuffer into the ensemble traces.
    // ----------------------------------------------------------------

    public static boolean fillEnsemble(Checker checker, XtParadigmTfGather gather, Ensemble ensemble, boolean updateIndices, boolean withSamples, TraceSelection selection, int expectedLength, float[] outputBuffer) throws Exception {

        try {
            if ( gather == null )   throw new Exception(STRINGS[14]);
        } catch (Exception e) {
            throw e;
        }
        try {
            if ( ensemble == null )  throw new Exception(STRINGS[31]);
        } catch (Exception e) {
            throw e;
        }
        try {
            if ( (selection == null)  &&  (withSamples) )  throw new Exception(STRINGS[27]);
        } catch (Exception e) {
            throw e;
        }
        try {
            if ( updateIndices )  {
                checker.setDictionary(ensemble.dictionary());
                fillTraceIndices(gather, checker);
            }
        } catch (Exception e) {
            throw e;
        }

        int num_headers  = checker.getHeaderCount();
        int num_samples  = gather.getSampleCount();
        if( withSamples )  {
            try {
                if ( expectedLength != num_samples  )  throw new Exception(STRINGS[17]);
            } catch (Exception e) {
                throw e;
            }
            try {
                if  (outputBuffer == null)  throw new Exception(STRINGS[25]);
            } catch (Exception e) {
                throw e;
            }
            try {
                if  (outputBuffer.length != num_samples)  throw new Exception(STRINGS[24]);
            } catch (Exception e) {
                throw e;
            }
        }
        int num_traces = gather.getTraceCount();
        for (int trc_index = 0 ; trc_index<num_traces; trc_index++) {
            EnsembleTrace    trace   = ensemble.addTrace();
            Column_Abstract header  = trace.header();
            FloatArrayWrapper data  = trace.data();

            if (updateIndices) {
                for (int i=0; i<num_headers; i++) {
                    HeaderField headerField = checker.getHeaderField(i);
                    try {
                        if (headerField.gatherIndex < 0)  {
                            header.putDouble(headerField.headerKey, headerField.defaultValue);
                            continue;
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    if ( headerField.valueType == XtValueType.XtTypeInt)     {

                        try {
                            int index     = headerField.gatherIndex;
                            int intValue  = gather.getInt(trc_index, index);
                            header.putInt(headerField.headerKey, intValue);
                        } catch (Exception e) {
                            throw e;
                        }

                    } else if ( headerField.valueType == XtValueType.XtTypeFloat)       {

                        try {
                            int   index     = headerField.gatherIndex;
                            float gatherVal = gather.getFloat(trc_index, index);
                            header.putFloat(headerField.headerKey, gatherVal);
                        } catch (Exception e) {
                            throw e;
                        }

                    } else if ( headerField.valueType == XtValueType.XtTypeDouble)     {

                        try {
                            int    index     = headerField.gatherIndex;
                            double gatherVal = gather.getDouble(trc_index, index);
                            header.putDouble(headerField.headerKey, gatherVal);
                        } catch (Exception e) {
                            throw e;
                        }

                    } else  {
                        // unknown type: use the field's default value
                        try {
                            double gatherVal = headerField.defaultValue;
                            header.putDouble(headerField.headerKey, gatherVal);
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                }
            }

            // Store sample data
            if (withSamples) {
                float tMin = 0;
                float tStep = (float) gather.getSampleInterval();
                gather.readSamples(trc_index, selection, num_samples);

                for (int i = 0; i < num_samples; i++) {
                    try {
                        float sampleValue = TraceUtils.sampleAt(selection, i);

                        outputBuffer[i] = sampleValue;
                    } catch (Exception e) {
                        throw e;
                    }
                }
                data.insertArray(outputBuffer, num_samples);
                data.setFirstSampleCoord(tMin);
                data.setSampleInterval(tStep);
            }
        }
        Tools_Ensemble.computeAzimuthAndOffset(ensemble);
        return true;
    }

    // ------------------------------------------------------------------
    //   readTraces()
    //
    //   Reads the trace at each requested offset; offsets outside
    //   the file are skipped.
    // ------------------------------------------------------------------

    public static boolean readTraces(XtParadigmTraceFile traceFile, Checker checker, Ensemble ensemble, long[] offsets, int num_traces, boolean withHeader, boolean withData, float[] outputBuffer) throws Exception {

        try {
            if (traceFile == null)  throw new Exception(STRINGS[36]);


            System.nanoTime();

            withHeader = (  (withHeader)  &&  (checker != null) );

            int expectedLength = traceFile.getSampleCount();
            withData   = (  (withData)  &&  (expectedLength > 0)  && outputBuffer != null);


            int traceIndex = 0;
            num_traces = Math.min(num_traces, offsets.length);

            if (traceFile.getStatus() == 0) {
                boolean ok = traceFile.open();
                try {
                    if (!ok)   {
                        String path = traceFile.getPath();
                        throw new Exception(STRINGS[48] + path);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            long num_te = traceFile.getTraceCount();
            XtTraceHeader buffer = new XtTraceHeader(traceFile);
            TraceSelection selection = TraceUtils.createSelection(expectedLength);
            traceFile.setMode(STRINGS[34]);
            traceFile.setOption(STRINGS[28]);


            while (traceIndex < num_traces) {
                long offset = offsets[traceIndex];

                try {
                    if ((offset >= 0)  &&  (offset < num_te)) {
                        traceFile.readTrace(selection, expectedLength, 0, buffer, offset);
                    }
                } catch (Exception e) {
                    throw e;
                }
                traceIndex++;
            }

            return true;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
