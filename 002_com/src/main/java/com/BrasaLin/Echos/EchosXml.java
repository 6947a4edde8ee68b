package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.EchosTraceTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EchosXml {

    private static final String[]  TAGS;

    static {
        String[] decoded = new String[50];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u001b';
        int pos = -1;
        outer: while (true) {
            int key = 115;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int idx = 0; idx < chars.length; idx++) {
                    int mask;
                    switch (idx % 7) {
                        case 0:
                            mask = 105;
                            break;
                        case 1:
                            mask = 1;
                            break;
                        case 2:
                            mask = 57;
                            break;
                        case 3:
                            mask = 102;
                            break;
                        case 4:
                            mask = 106;
                            break;
                        case 5:
                            mask = 32;
                            break;
                        default:
                            mask = 58;
                            break;
                    }
                    chars[idx] = (char) (chars[idx] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0005';
                        pos = -1;
                        break;
                }
                // the second block is decoded with another key
                key = 48;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }

        TAGS = decoded;

        INDEX_ATTR = TAGS[27];
        COUNT_ATTR = TAGS[8];
        SURVEY_ATTR = TAGS[30];
        LINE_ATTR = TAGS[42];
        OFFSET_ATTR = TAGS[20];
        ROOT_TAG = TAGS[17];
        NAME_ATTR = TAGS[26];
    }

    public static final String NAME_ATTR;

    public static final String LINE_ATTR;

    public static final String SURVEY_ATTR;

    public static final String INDEX_ATTR;

    public static final String COUNT_ATTR;

    public static final String OFFSET_ATTR;

    public static final String ROOT_TAG;

    public static String toXml(XtParadigmFileRec file,
            String line,
            String survey,
            int gatherType) throws Exception {
        String retval = "";
        try {
            long fileOffset = file.getFileOffset();
            String traceName = file.getName();
            int index = file.getIndex();
            retval = buildXml(fileOffset,
                              traceName,
                              line,
                              survey,
                              index,
                              gatherType);
        } catch (Exception xcp) {
            ExceptionMonitor.add(xcp);
            throw xcp;
        }
        return retval;
    }

    public static String buildXml(long fileOffset,
            String traceName,
            String line,
            String survey,
            int index,
            int gatherType) throws Exception {

        String xml = "";

        try {
            Document doc = Tools_XML.createDocument();
            Element traceElement = doc.createElement(ROOT_TAG);
            doc.appendChild(traceElement);

            traceElement.setAttribute(LINE_ATTR, line);
            traceElement.setAttribute(SURVEY_ATTR, survey);
            traceElement.setAttribute(OFFSET_ATTR, Long.toString(fileOffset));
            traceElement.setAttribute(NAME_ATTR, traceName);
            traceElement.setAttribute(COUNT_ATTR, Integer.toString(gatherType));
            traceElement.setAttribute(INDEX_ATTR, Integer.toString(index));

            xml = Tools_XML.writeDocumentToString(doc);
        } catch (Exception xcp) {
            ExceptionMonitor.add(xcp);
            throw xcp;
        }

        return xml;
    }

    public static TraceHeaderInfo parseHeader(String xml) {

        TraceHeaderInfo result = new TraceHeaderInfo();

        try {
            Document doc = Tools_XML.readDocumentFromString(xml);

            Element traceElement = null;
            if (doc.hasChildNodes()) {
                NodeList nodeList = doc.getChildNodes();
                for (int i = 0, count = nodeList.getLength(); i < count; i++) {
                    Node node = nodeList.item(i);
                    if (node instanceof Element == false) {
                        continue;
                    }
                    Element element = (Element) node;
                    if (element.getNodeName().equals(ROOT_TAG)) {
                        traceElement = element;
                    }
                }
            }
            try {
                if (traceElement == null) {
                    throw new Exception(TAGS[19]);
                }
            } catch (Exception ___ex) {
                throw wrapException(___ex);
            }

            String sourceLineName = "";
            String sourceSurveyName = "";
            String sFileOffset = "";
            String traceName = "";
            String sGatherType = "";
            String sIndex = "";

            int index = -1;
            int gatherType = 0;
            long fileOffset = 0;

            if (traceElement.hasAttribute(LINE_ATTR)) {
                sourceLineName = traceElement.getAttribute(LINE_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[15]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(SURVEY_ATTR)) {
                sourceSurveyName = traceElement.getAttribute(SURVEY_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[39]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(COUNT_ATTR)) {
                sGatherType = traceElement.getAttribute(COUNT_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[44]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(INDEX_ATTR)) {
                sIndex = traceElement.getAttribute(INDEX_ATTR);
                index = Integer.parseInt(sIndex);
            }

            if (traceElement.hasAttribute(OFFSET_ATTR)) {
                sFileOffset = traceElement.getAttribute(OFFSET_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[44]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(NAME_ATTR)) {
                traceName = traceElement.getAttribute(NAME_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[23]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            fileOffset = Long.parseLong(sFileOffset);
            gatherType = Integer.parseInt(sGatherType);

            result.surveyName = sourceSurveyName;
            result.lineName = sourceLineName;
            result.traceName = traceName;
            result.gatherType = gatherType;
            result.fileOffset = fileOffset;
            result.index = index;

        } catch (Exception xcp) {
            ExceptionMonitor.add(xcp);
        }

        return result;
    }

    /**
     * Retrieve a TraceGather object from the input XML string. The xml string can
     * be created by calling toXml.
     * @param xml the trace description
     * @param table the header table handed to the gather
     */
    public static TraceGather resolveTrace(String xml, EchosTraceTable table) throws Exception {
        TraceGather retval = null;

        try {
            Document doc = Tools_XML.readDocumentFromString(xml);

            Element traceElement = null;
            if (doc.hasChildNodes()) {
                NodeList nodeList = doc.getChildNodes();
                for (int i = 0, count = nodeList.getLength(); i < count; i++) {
                    Node node = nodeList.item(i);
                    if (node instanceof Element == false) {
                        continue;
                    }
                    Element element = (Element) node;
                    if (element.getNodeName().equals(TAGS[5])) {
                        traceElement = element;
                    }
                }
            }
            try {
                if (traceElement == null) {
                    throw new Exception(TAGS[2]);
                }
            } catch (Exception ___ex) {
                throw wrapException(___ex);
            }

            String sourceLineName = "";
            String sourceSurveyName = "";
            String sFileOffset = "";
            String traceName = "";
            String sGatherType = "";
            String sIndex = "";

            int index = -1;
            int gatherType = 0;
            long fileOffset = 0;

            if (traceElement.hasAttribute(TAGS[1])) {
                sourceLineName = traceElement.getAttribute(LINE_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[37]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(TAGS[49])) {
                sourceSurveyName = traceElement.getAttribute(SURVEY_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[25]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(TAGS[35])) {
                sGatherType = traceElement.getAttribute(COUNT_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[22]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(TAGS[28])) {
                sFileOffset = traceElement.getAttribute(OFFSET_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[44]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(TAGS[46])) {
                sIndex = traceElement.getAttribute(INDEX_ATTR);
                index = Integer.parseInt(sIndex);
            }

            if (traceElement.hasAttribute(TAGS[38])) {
                traceName = traceElement.getAttribute(NAME_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[40]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            fileOffset = Long.parseLong(sFileOffset);
            gatherType = Integer.parseInt(sGatherType);

            if (EchoFormatter.isReady() == false) {
                Exception retrieverException = EchoFormatter.lastError();
                boolean hasNative = EchoFormatter.hasNative();
                boolean hasLibrary = EchoFormatter.hasLibrary();
                String error = TAGS[43];
                if (hasNative == false) {
                    error = TAGS[9];
                }
                if (hasLibrary == false) {
                    error = TAGS[14];
                }

                String mess = "";
                if (retrieverException != null) {
                    mess = retrieverException.getMessage();
                }
                mess = error + TAGS[4] + mess;
                throw new Exception(mess);
            }

            XtParadigmSurvey survey = EchoFormatter.findSurvey(sourceSurveyName,
                    sourceLineName, gatherType);
            try {
                if (survey == null) {
                    throw new Exception(TAGS[10] + sourceSurveyName +
                            "" +
                            sourceLineName);
                }
            } catch (Exception ___ex) {
                throw wrapException(___ex);
            }

            XtParadigmFileRec targetTrace = null;
            XtParadigmFileRecList list = survey.getFileRecs();
            for (int i = 0, count = list.size(); i < count; i++) {
                XtParadigmFileRec rec = list.get(i);
                long fo = rec.getFileOffset();
                rec.getName();
                if (fo == fileOffset) {
                    targetTrace = rec;
                    break;
                }
            }

            try {
                if (targetTrace == null) {
                    throw new Exception(TAGS[36] +
                            Long.toString(fileOffset) + TAGS[7] +
                            sourceSurveyName + "" + sourceLineName);
                }
            } catch (Exception ___ex) {
                throw wrapException(___ex);
            }

            XtParadigmTraceFile traceFile = new XtParadigmTraceFile(targetTrace);

            retval = new TraceGather(table, traceFile,
                    sourceSurveyName, sourceLineName, traceName, fileOffset,
                    gatherType, index);

        } catch (Exception xcp) {
            ExceptionMonitor.add(xcp);
            throw xcp;
        }

        return retval;
    }

    public static XtParadigmTraceFile parseTraceFile(String xml) throws Exception {

        try {
            Document doc = Tools_XML.readDocumentFromString(xml);

            Element traceElement = doc.getDocumentElement();
            if (traceElement != null && !traceElement.getNodeName().equals(ROOT_TAG))
                traceElement = null;
            try {
                if (traceElement == null) {
                    throw new Exception(TAGS[19]);
                }
            } catch (Exception ___ex) {
                throw wrapException(___ex);
            }

            String sourceLineName = "";
            String sourceSurveyName = "";
            String sGatherType = "";
            String sFileOffset = "";
            String traceName = "";

            int gatherType = 0;
            long fileOffset = 0;

            if (traceElement.hasAttribute(LINE_ATTR)) {
                sourceLineName = traceElement.getAttribute(LINE_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[15]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(SURVEY_ATTR)) {
                sourceSurveyName = traceElement.getAttribute(SURVEY_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[39]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(COUNT_ATTR)) {
                sGatherType = traceElement.getAttribute(COUNT_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[44]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(OFFSET_ATTR)) {
                sFileOffset = traceElement.getAttribute(OFFSET_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[44]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            if (traceElement.hasAttribute(NAME_ATTR)) {
                traceName = traceElement.getAttribute(NAME_ATTR);
            } else {
                try {
                    throw new Exception(TAGS[23]);
                } catch (Exception ___ex) {
                    throw wrapException(___ex);
                }
            }

            fileOffset = Long.parseLong(sFileOffset);
            gatherType = Integer.parseInt(sGatherType);

            if (EchoFormatter.isReady() == false) {
                Exception retrieverException = EchoFormatter.lastError();
                boolean hasNative = EchoFormatter.hasNative();
                boolean hasLibrary = EchoFormatter.hasLibrary();
                String error = TAGS[3];
                if (hasNative == false) {
                    error = TAGS[0];
                }
                if (hasLibrary == false) {
                    error = TAGS[34];
                }

                String mess = "";
                if (retrieverException != null) {
                    mess = retrieverException.getMessage();
                }
                mess = error + TAGS[24] + mess;
                throw new Exception(mess);
            }

            XtParadigmSurvey survey = EchoFormatter.findSurvey(sourceSurveyName,
                    sourceLineName, gatherType);
            try {
                if (survey == null) {
                    throw new Exception(TAGS[29] + sourceSurveyName +
                            "" +
                            sourceLineName);
                }
            } catch (Exception ___ex) {
                throw wrapException(___ex);
            }

            XtParadigmFileRec targetTrace = null;
            XtParadigmFileRecList list = survey.getFileRecs();
            for (int i = 0, count = list.size(); i < count; i++) {
                XtParadigmFileRec rec = list.get(i);
                long fo = rec.getFileOffset();
                rec.getName();
                if (fo == fileOffset) {
                    targetTrace = rec;
                    break;
                }
            }

            try {
                if (targetTrace == null) {
                    throw new Exception(TAGS[11] +
                            Long.toString(fileOffset) + TAGS[45] +
                            sourceSurveyName + "" + sourceLineName);
                }
            } catch (Exception ___ex) {
                throw wrapException(___ex);
            }

            XtParadigmTraceFile traceFile = new XtParadigmTraceFile(targetTrace);

            return traceFile;

        } catch (Exception xcp) {
            ExceptionMonitor.add(xcp);
            throw xcp;
        }
    }

    public void processEnsemble(Ensemble ensemble,
            int[] indices,
            int count,
            boolean allowValueRetrieval,
            boolean allowTraceData) throws Exception {
    }

    /**
     * Looks up the header offset and value type of every entry of the table
     * in the given gather.
     * @param gather gather that supplies the header layout
     * @param table table whose entries are updated
     */
    public static boolean bindGatherOffsets(XtParadigmTfGather gather,
            EchosTraceTable table) throws Exception {
        try {
            if (gather == null) {
                throw new Exception(TAGS[13]);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        try {
            if (table == null) {
                throw new Exception(TAGS[32]);
            }
        } catch (Exception e1) {
            throw wrapException(e1);
        }

        for (int i = 0, count = table.size(); i < count; i += 1) {
            EchosTraceTable.Entry entry = table.entry(i);

            boolean found;
            try {
                entry.offset = gather.getHeaderOffset(entry.traceIndex);
                entry.type = gather.getHeaderType(entry.traceIndex);
                found = entry.offset >= 0;
            } catch (Exception e2) {
                throw wrapException(e2);
            }
            entry.found = found;

        }

        return true;
    }

    public static boolean fillEnsemble(EchosTraceTable table, XtParadigmTfGather gather,
            Ensemble ensemble,
            boolean performValueLookup,
            boolean retrieveTraceData,
            TraceSelector selector,
            int shotHeaderIndex,
            float[] buffer) throws Exception {

        try {
            if (gather == null) {
                throw new Exception(TAGS[31]);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        try {
            if (ensemble == null) {
                throw new Exception(TAGS[41]);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }

        try {
            if (selector == null && retrieveTraceData) {
                throw new Exception(TAGS[12]);
            }
        } catch (Exception e1) {
            throw wrapException(e1);
        }

        // the header entries can only be filled if the ensemble dictionary
        // has been refreshed.
        try {
            if (performValueLookup) {
                table.setDictionary(ensemble.dictionary());
                bindGatherOffsets(gather, table);
            }
        } catch (Exception e2) {
            throw wrapException(e2);
        }

        int entryCount = table.size();
        int traceCount = gather.getSampleCount();

        try {
            if (retrieveTraceData) {
                if (shotHeaderIndex != traceCount) {
                    throw new Exception(TAGS[47]);
                }

                if (buffer == null) {
                    throw new Exception(TAGS[18]);
                }
                if (buffer.length != traceCount) {
                    throw new Exception(TAGS[6]);
                }
            }
        } catch (Exception e3) {
            throw wrapException(e3);
        }

        for (int i = 0, count = gather.getTraceCount(); i < count; i += 1) {
            EnsembleTrace trace = ensemble.addTrace();
            FloatArrayWrapper traceData = trace.data();
            Column_Abstract header = trace.header();

            // get all header values
            try {
                if (performValueLookup) {
                    for (int j = 0; j < entryCount; j += 1) {
                        EchosTraceTable.Entry entry = table.entry(j);
                        try {
                            if (entry.offset >= 0 &&
                                    entry.type == ValueType.XtTypeInt) {
                                int val = gather.getIntValue(i, entry.offset);
                                header.putInt(entry.column, val);
                            } else if (entry.offset >= 0 &&
                                    entry.type == ValueType.XtTypeFloat) {
                                float val = gather.getFloatValue(i, entry.offset);
                                header.putFloat(entry.column, val);
                            } else if (entry.offset >= 0 &&
                                    entry.type == ValueType.XtTypeDouble) {
                                double val = gather.getDoubleValue(i, entry.offset);
                                header.putDouble(entry.column, val);
                            } else {
                                header.putDouble(entry.column,
                                        entry.defaultValue);
                            }
                        } catch (Exception e2) {
                            throw wrapException(e2);
                        }
                    }
                }

            } catch (Exception e3) {
                throw wrapException(e3);
            }

            if (retrieveTraceData) {
                float startCoord = 0.0f;
                float interval = (float) gather.getSampleInterval();

                // copy data to the target buffer
                gather.readSamples(i, selector, traceCount);
                for (int j = 0; j < traceCount; j+=1) {
                    float sample = TraceArrayUtil.sampleAt(selector, j);
                    try {
                        buffer[j] = sample;
                    } catch (Exception e5) {
                        throw wrapException(e5);
                    }
                }

                // insert data into seismic trace
                traceData.insertArray(buffer, traceCount);

                // assign sample coordinate info
                traceData.setFirstSampleCoord(startCoord);
                traceData.setSampleInterval(interval);
            }
        }

        // calculate offset and azimuth
        Tools_Ensemble.computeAzimuthAndOffset(ensemble);

        return true;
    }
    
    public static boolean readTraces(XtParadigmTraceFile traceFile, EchosTraceTable table, 
    		Ensemble ensemble, 
    		long[] offsets, int numTraces,
            boolean populateHeader,
    		boolean retrieveData,
    		float[] buffer_data) throws Exception {

        try {
            try {
                if (traceFile == null) {
                    throw new Exception(TAGS[21]);
                }
            } catch (Exception e)
            {
                throw wrapException(e);
            }

            long t1 = System.nanoTime();
            final boolean populateHeaders = populateHeader
                    && table != null;
            final int sample_count = traceFile.getSampleCount();
            final boolean getTraceData = retrieveData
                    && sample_count > 0
                    && buffer_data != null;
            boolean retval = true;
            float startCoord = 0.0f;
            final int length = Math.min(numTraces, offsets.length);

            final XtParadigmTraceFile file = traceFile;
            final int status = traceFile.getStatus();
            if (status == 0) {
                try {
                    if (file.open() == false) {
                        throw new Exception(TAGS[16] + traceFile.getPath());
                    }
                } catch (Exception e1) {
                    throw wrapException(e1);
                }
            }

            long traceCount = file.getTraceCount();
            XtTraceHeader header = new XtTraceHeader(file);
            TraceSelector selector = TraceArrayUtil.createSelector(sample_count);

            traceFile.setPrimaryKey(TAGS[48]);
            traceFile.setSecondaryKey(TAGS[33]);

            for (int i= 0; i < length; i += 1) {
                long offset = offsets[i];

                // offsets outside the file are skipped
                if (offset >= 0 && offset < traceCount) {
                    traceFile.readTrace(selector, sample_count, 0, header, offset);
                }
            }

            return retval;
        } catch (Exception xcp) {
            ExceptionMonitor.add(xcp);
            throw xcp;
        }
        
    }

    private static Exception wrapException(Exception in) {
        return in;
    }

}
