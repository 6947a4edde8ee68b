/*
 * Builds and reads a small XML document whose root element carries survey, line, catalog index,
 * path, sequence type and trace index attributes, then uses those attributes to find a catalog
 * record in a survey opened through EchosLibrary. createHeaderXml writes the attributes and
 * buildHeaderXml fills them from a catalog record; parseHeader, loadTraceFromXml and
 * readTraceFileFromXml read them back, and the last two go on to load the native library, open the
 * survey and open the typed trace file. bindGatherColumns and fillEnsemble copy header columns and
 * samples from a typed gather into an Ensemble, and fillEnsemble calls bindGatherColumns itself
 * when optional data is requested. The tag, attribute and exception message strings come from the
 * HEADER_KEYS table, which is built once when the class loads.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.HeaderKeyMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Encodes and decodes trace header XML documents.
public class TraceXmlCodec {

    // Decoded xml tag, attribute and message keys.
    private static final String[] HEADER_KEYS = decodeKeys();

    // Cached root tag name.
    public static final String TAG_ROOT = HEADER_KEYS[16];

    // Cached root attribute name.
    public static final String ATTR_SURVEY = HEADER_KEYS[15];

    // Cached root attribute name.
    public static final String ATTR_LINE = HEADER_KEYS[45];

    // Cached root attribute name.
    public static final String ATTR_TRACE_ID = HEADER_KEYS[42];

    // Cached root attribute name.
    public static final String ATTR_PATH = HEADER_KEYS[35];

    // Cached root attribute name.
    public static final String ATTR_SEQUENCE = HEADER_KEYS[40];

    // Cached root attribute name.
    public static final String ATTR_INDEX = HEADER_KEYS[26];

    // Decodes the packed key tables.
    private static String[] decodeKeys() {
        // The table has 50 slots, and count advances once for each decoded chunk across both
        // packed tables, so the two tables together must supply at most 50 chunks or the store
        // below throws ArrayIndexOutOfBoundsException.
        String[] keys = new String[50];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk. Each later length is read from the packed text itself, from
        // the one char placed just before each chunk.
        char chunkLength = '\f';
        // Starts at -1 because each pass increments it first, which steps over the length char
        // that comes before every chunk after the first.
        int offset = -1;
        int seed = 108;
        boolean secondTable = false;
        while (true) {
            offset++;
            // Each chunk is taken as a fresh char array so it can be changed in place before it
            // becomes a String.
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles with a period of 7 over the position within the chunk, and
                // positions 5 and 6 share the same value.
                switch (index % 7) {
                    case 0:
                        mask = 30;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 90;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 113;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                // Each char is XORed with seed XOR mask. The same seed and position always give
                // the same transform, and applying it twice restores the input.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            // Interning makes each key the canonical String instance, so equal keys share one
            // object.
            keys[count++] = new String(chars).intern();
            offset += chunkLength;
            // While packed text remains, the char at the current offset gives the next chunk's
            // length and the loop goes on.
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // The end of the second table finishes decoding. The end of the first table falls
            // through and resets the state for the second table.
            if (secondTable) {
                return keys;
            }
            // Continue with the second packed table.
            packed = "";
            packedLength = ""
                    .length();
            // The second table has its own first chunk length and seed, while the masks for each
            // position stay the same.
            chunkLength = '\u0019';
            offset = -1;
            seed = 85;
            secondTable = true;
        }
    }

    public void processEnsemble(Ensemble ensemble, int[] tids, int i, boolean dict, boolean sftTime)
            throws Exception {
    }

    private static Exception wrapException(Exception e) {
        return e;
    }

    // Writes a catalog entry to a trace header XML document.
    public static String buildHeaderXml(XtParadigmFileRec fileRec, String surveyName, String lineName, int sequenceType)
            throws Exception {
        // Reads index, path and trace index from the record and passes them, with the given
        // survey, line and sequence type, to createHeaderXml. Any failure is recorded with
        // ExceptionMonitor and then rethrown, so callers still see it.
        try {
            // Read the catalog entry.
            long index = fileRec.getIndex();
            String path = fileRec.getPath();
            int traceIndex = fileRec.getTraceIndex();

            // Write the trace header XML document.
            String fileXml = createHeaderXml(index, path, surveyName, lineName, traceIndex, sequenceType);

            // Return the trace header XML document.
            return fileXml;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // Creates a trace header XML document.
    public static String createHeaderXml(long catalogIndex, String catalogPath, String surveyName, String lineName,
            int traceIndex, int sequenceType) throws Exception {

        // The document has one element, named TAG_ROOT, that carries all six values as string
        // attributes. Numbers are written with Long.toString and Integer.toString, so the readers
        // can convert them back with parseLong and parseInt.
        try {
            // Create a trace xml document with the catalog entry.
            Document document = Tools_XML.createDocument();

            Element traceElement = document.createElement(TraceXmlCodec.TAG_ROOT);
            document.appendChild(traceElement);
            // Survey and line names are stored as passed, and every reader rejects a document that
            // lacks either attribute.
            traceElement.setAttribute(TraceXmlCodec.ATTR_SURVEY, surveyName);
            traceElement.setAttribute(TraceXmlCodec.ATTR_LINE, lineName);

            // Catalog entry attributes.
            traceElement.setAttribute(TraceXmlCodec.ATTR_TRACE_ID, Long.toString(catalogIndex));
            traceElement.setAttribute(TraceXmlCodec.ATTR_PATH, catalogPath);
            // Sequence type and trace index are written in decimal; for example, a sequenceType of
            // 3 becomes the attribute text "3".
            traceElement.setAttribute(TraceXmlCodec.ATTR_SEQUENCE, Integer.toString(sequenceType));
            traceElement.setAttribute(TraceXmlCodec.ATTR_INDEX, Integer.toString(traceIndex));

            // Return the trace header XML document.
            String fileXml = Tools_XML.writeDocumentToString(document);
            return fileXml;
        } catch (Exception ex) {
            // Errors from building or serializing the document are recorded and rethrown.
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // Parses a trace header XML document.
    public static TraceHeaderInfo parseHeader(String fileXml) {
        // active becomes 1 only when EchosInterfaceJNI.isReady() returns true. The checks below
        // test it after each attribute is read.
        int active = 0;
        if (EchosInterfaceJNI.isReady()) {
            ++active;
        }
        // The result is created before parsing starts, and its fields are assigned only after
        // every attribute has been read and converted. On any failure the caller therefore gets
        // the object exactly as it was constructed, never a partly filled one.
        TraceHeaderInfo returnValue = new TraceHeaderInfo();
        try {
            Document document = Tools_XML.readDocumentFromString(fileXml);
            Element traceElement = null;

            boolean length = document.hasChildNodes();
            root: {
                if (length) {
                    // Each top-level child is scanned. Only element nodes are compared by name,
                    // and when several match, the last one is kept.
                    NodeList children = document.getChildNodes();
                    int count = children.getLength();
                    for (int child = 0; child < count; child++) {
                        Node parent = children.item(child);
                        // An inactive interface skips the root search and its check.
                        if (active == 0)
                            break root;
                        if (parent instanceof Element) {
                            Element element = (Element) parent;
                            if (element.getNodeName().equals(HEADER_KEYS[43])) {
                                traceElement = element;
                            }
                        }
                    }
                }
                // When no root element matches, parsing ends with an exception, which the catch
                // below records.
                if (traceElement == null) {
                    throw new Exception(HEADER_KEYS[38]);
                }
            }

            String surveyName = "";
            if (traceElement.hasAttribute(HEADER_KEYS[28])) {
                surveyName = traceElement.getAttribute(TraceXmlCodec.ATTR_SURVEY);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[31]);
            } else {
                throw new Exception(HEADER_KEYS[31]);
            }

            String lineName = "";
            if (traceElement.hasAttribute(HEADER_KEYS[4])) {
                lineName = traceElement.getAttribute(TraceXmlCodec.ATTR_LINE);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[6]);
            } else {
                throw new Exception(HEADER_KEYS[6]);
            }

            String traceId = "";
            String filePath = "";
            String sequence = "";
            String traceIndx = "";
            long catalogIndex = 0;
            int sequenceType = 0;
            // The trace index defaults to -1 and keeps that value when the index attribute is
            // absent, because the index is the only attribute this method does not require.
            int traceIndx2 = -1;

            if (traceElement.hasAttribute(HEADER_KEYS[34])) {
                sequence = traceElement.getAttribute(TraceXmlCodec.ATTR_SEQUENCE);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[32]);
            } else {
                throw new Exception(HEADER_KEYS[32]);
            }

            if (traceElement.hasAttribute(HEADER_KEYS[10])) {
                traceIndx = traceElement.getAttribute(TraceXmlCodec.ATTR_INDEX);
                // An index attribute that is present but not numeric throws NumberFormatException,
                // which the catch records like any other failure.
                traceIndx2 = Integer.parseInt(traceIndx);
            }

            if (traceElement.hasAttribute(HEADER_KEYS[19])) {
                traceId = traceElement.getAttribute(TraceXmlCodec.ATTR_TRACE_ID);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[14]);
            } else {
                throw new Exception(HEADER_KEYS[14]);
            }

            if (traceElement.hasAttribute(HEADER_KEYS[25])) {
                filePath = traceElement.getAttribute(TraceXmlCodec.ATTR_PATH);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[1]);
            } else {
                throw new Exception(HEADER_KEYS[1]);
            }

            // Parse catalog attributes.
            catalogIndex = Long.parseLong(traceId);
            // traceId and sequence are converted only after all required attributes have been
            // found. Text that is not numeric, or that is outside the long or int range, throws
            // and leaves the result unfilled.
            sequenceType = Integer.parseInt(sequence);

            returnValue.line = lineName;
            returnValue.survey = surveyName;
            returnValue.path = filePath;
            returnValue.sequence = sequenceType;
            returnValue.traceId = catalogIndex;
            returnValue.index = traceIndx2;

        } catch (Exception ex) {
            // Exceptions are recorded but not rethrown, so a bad document yields the default
            // object rather than an exception, and the caller must tell failure apart from default
            // values itself.
            ExceptionMonitor.add(ex);
        }
        return returnValue;
    }

    // Loads contents of a trace header XML document into a typed trace
    // gather.
    public static TraceGather loadTraceFromXml(String fileXml, HeaderKeyMap reporter) throws Exception {
        // This is the same readiness flag as in parseHeader. Here, a missing root, a missing
        // required attribute or a failed lookup is rethrown after it has been recorded.
        int active = 0;
        if (EchosInterfaceJNI.isReady()) {
            ++active;
        }
        try {
            // Stays null until the typed trace file is opened; the method either returns a new
            // TraceGather or throws.
            TraceGather returnValue = null;

            Document document = Tools_XML.readDocumentFromString(fileXml);
            Element traceElement = null;

            boolean length = document.hasChildNodes();
            root: {
                if (length) {
                    NodeList children = document.getChildNodes();
                    int count = children.getLength();
                    // The last top-level element named TAG_ROOT becomes the trace element, and
                    // nodes that are not elements are skipped.
                    for (int child = 0; child < count; child++) {
                        Node parent = children.item(child);
                        // An inactive interface skips the root search and its check.
                        if (active == 0)
                            break root;
                        if (parent instanceof Element) {
                            Element element = (Element) parent;
                            if (element.getNodeName().equals(TraceXmlCodec.TAG_ROOT)) {
                                traceElement = element;
                            }
                        }
                    }
                }
                if (traceElement == null) {
                    throw new Exception(HEADER_KEYS[8]);
                }
            }

            String surveyName = "";
            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_SURVEY)) {
                surveyName = traceElement.getAttribute(TraceXmlCodec.ATTR_SURVEY);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[9]);
            } else {
                throw new Exception(HEADER_KEYS[9]);
            }

            String lineName = "";
            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_LINE)) {
                lineName = traceElement.getAttribute(TraceXmlCodec.ATTR_LINE);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[20]);
            } else {
                throw new Exception(HEADER_KEYS[20]);
            }

            String sequence = "";
            String traceId = "";
            String filePath = "";
            String traceIndx = "";
            long catalogIndex = 0;
            int sequenceType = 0;
            // -1 marks a document without the optional index attribute and is passed to the
            // TraceGather unchanged.
            int traceIndx2 = -1;

            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_SEQUENCE)) {
                sequence = traceElement.getAttribute(TraceXmlCodec.ATTR_SEQUENCE);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[14]);
            } else {
                throw new Exception(HEADER_KEYS[14]);
            }

            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_TRACE_ID)) {
                traceId = traceElement.getAttribute(TraceXmlCodec.ATTR_TRACE_ID);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[14]);
            } else {
                throw new Exception(HEADER_KEYS[14]);
            }

            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_INDEX)) {
                traceIndx = traceElement.getAttribute(TraceXmlCodec.ATTR_INDEX);
                traceIndx2 = Integer.parseInt(traceIndx);
            }

            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_PATH)) {
                filePath = traceElement.getAttribute(TraceXmlCodec.ATTR_PATH);
                if (active == 0)
                    throw new Exception(HEADER_KEYS[22]);
            } else {
                throw new Exception(HEADER_KEYS[22]);
            }

            // Parse catalog attributes.
            catalogIndex = Long.parseLong(traceId);
            // Conversion happens only after all required attributes have been found; text that is
            // not numeric throws NumberFormatException, which is recorded and rethrown.
            sequenceType = Integer.parseInt(sequence);

            // Open the native library.
            boolean open = EchosLibrary.loadNativeLibrary();
            if (!open) {
                Exception cause = EchosLibrary.getLoadException();

                boolean loaded = EchosLibrary.isLoaded();
                boolean disabled = EchosLibrary.isDisabled();

                // The later check wins. A library that is not disabled gets HEADER_KEYS[18] even
                // when it is also not loaded, and HEADER_KEYS[17] applies only when it is disabled
                // but not loaded. HEADER_KEYS[24] remains only when the library is both loaded and
                // disabled.
                String extended = HEADER_KEYS[24];
                if (!loaded) {
                    extended = HEADER_KEYS[17];
                }
                if (!disabled) {
                    extended = HEADER_KEYS[18];
                }

                // The cause text stays empty when no load exception was stored, so the message is
                // then the prefix and the separator alone.
                String message = "";
                if (cause != null) {
                    message = cause.getMessage();
                }

                message = extended + HEADER_KEYS[12] + message;
                throw new Exception(message);

            }

            // Open survey library.
            XtParadigmSurvey openedSurvey = EchosLibrary.openSurvey(lineName, surveyName, sequenceType);
            // A null survey stops loading, and the message joins the line and survey names with
            // nothing between them.
            if (openedSurvey == null) {
                throw new Exception(HEADER_KEYS[47] + lineName + "" + surveyName);
            }

            // Validate trace is in catalog.
            XtParadigmFileRec fileRec = null;
            // A linear scan picks the first record whose index equals the catalog index from the
            // document; any later record with the same index is ignored.
            XtParadigmFileRecList recList = openedSurvey.getFileRecList();
            int nFiles = recList.getCount();
            for (int iFile = 0; iFile < nFiles; iFile++) {
                XtParadigmFileRec rec = recList.get(iFile);
                long index = rec.getIndex();
                String path = rec.getPath();

                if (index == catalogIndex) {
                    fileRec = rec;
                    break;
                }
            }
            // A catalog index that the opened survey does not list stops loading before any trace
            // file is opened.
            if (fileRec == null) {
                throw new Exception(HEADER_KEYS[11] + Long.toString(catalogIndex)
                        + HEADER_KEYS[36] + lineName + "" + surveyName);
            }

            // Open the typed trace file.
            XtParadigmTraceFile typedTraceFile = new XtParadigmTraceFile(fileRec);
            // The gather receives the reporter, the opened file and every decoded attribute,
            // including a trace index that may be -1.
            returnValue = new TraceGather(reporter, typedTraceFile, lineName, surveyName, filePath, catalogIndex,
                    sequenceType, traceIndx2);

            return returnValue;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // Reads contents of a trace header XML document and returns the
    // associated typed trace file.
    public static XtParadigmTraceFile readTraceFileFromXml(String fileXml) throws Exception {
        // halted is 1 when EchosInterfaceJNI.isHalted() returns true. While it is set, each
        // required attribute that is present still throws, so the method fails at the survey
        // attribute.
        int halted = 0;
        if (EchosInterfaceJNI.isHalted()) {
            ++halted;
        }
        try {
            Document document = Tools_XML.readDocumentFromString(fileXml);
            // Unlike the other readers, this one looks only at the document element, and a root
            // with any other name is treated as missing.
            Element traceElement = document.getDocumentElement();
            if (traceElement != null && !traceElement.getNodeName().equals(TraceXmlCodec.TAG_ROOT)) traceElement = null;
            if (traceElement == null) {
                throw new Exception(HEADER_KEYS[8]);
            }

            String surveyName = "";
            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_SURVEY)) {
                surveyName = traceElement.getAttribute(TraceXmlCodec.ATTR_SURVEY);
                if (halted != 0)
                    throw new Exception(HEADER_KEYS[9]);
            } else {
                throw new Exception(HEADER_KEYS[9]);
            }

            String lineName = "";
            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_LINE)) {
                lineName = traceElement.getAttribute(TraceXmlCodec.ATTR_LINE);
                if (halted != 0)
                    throw new Exception(HEADER_KEYS[20]);
            } else {
                throw new Exception(HEADER_KEYS[20]);
            }

            // This reader does not read the index attribute at all.
            String traceId = "";
            String filePath = "";
            String sequence = "";
            long catalogIndex = 0;
            int sequenceType = 0;

            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_SEQUENCE)) {
                sequence = traceElement.getAttribute(TraceXmlCodec.ATTR_SEQUENCE);
                if (halted != 0)
                    throw new Exception(HEADER_KEYS[14]);
            } else {
                throw new Exception(HEADER_KEYS[14]);
            }

            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_TRACE_ID)) {
                traceId = traceElement.getAttribute(TraceXmlCodec.ATTR_TRACE_ID);
                if (halted != 0)
                    throw new Exception(HEADER_KEYS[14]);
            } else {
                throw new Exception(HEADER_KEYS[14]);
            }

            if (traceElement.hasAttribute(TraceXmlCodec.ATTR_PATH)) {
                filePath = traceElement.getAttribute(TraceXmlCodec.ATTR_PATH);
                if (halted != 0)
                    throw new Exception(HEADER_KEYS[22]);
            } else {
                throw new Exception(HEADER_KEYS[22]);
            }

            // Parse catalog attributes.
            catalogIndex = Long.parseLong(traceId);
            // Conversion follows the same rules as in loadTraceFromXml: text that is not numeric
            // throws, and the exception is recorded and rethrown.
            sequenceType = Integer.parseInt(sequence);

            // Open the native library.
            boolean open = EchosLibrary.loadNativeLibrary();
            // Message selection matches loadTraceFromXml but uses its own key slots:
            // HEADER_KEYS[39] when the library is not disabled, otherwise HEADER_KEYS[23] when it
            // is not loaded, and otherwise HEADER_KEYS[49].
            if (!open) {
                Exception cause = EchosLibrary.getLoadException();

                boolean loaded = EchosLibrary.isLoaded();
                boolean disabled = EchosLibrary.isDisabled();

                String extended = HEADER_KEYS[49];
                if (!loaded) {
                    extended = HEADER_KEYS[23];
                }
                if (!disabled) {
                    extended = HEADER_KEYS[39];
                }

                String message = "";
                if (cause != null) {
                    message = cause.getMessage();
                }

                message = extended + HEADER_KEYS[46] + message;
                throw new Exception(message);

            }

            // open survey library
            XtParadigmSurvey openedSurvey = EchosLibrary.openSurvey(lineName, surveyName, sequenceType);
            if (openedSurvey == null) {
                throw new Exception(HEADER_KEYS[0] + lineName + "" + surveyName);
            }

            // Validate trace is in catalog.
            XtParadigmFileRec fileRec = null;
            // As in loadTraceFromXml, the first record whose index matches the catalog index is
            // used.
            XtParadigmFileRecList recList = openedSurvey.getFileRecList();
            int nFiles = recList.getCount();
            for (int iFile = 0; iFile < nFiles; iFile++) {
                XtParadigmFileRec rec = recList.get(iFile);
                long index = rec.getIndex();
                String path = rec.getPath();

                if (index == catalogIndex) {
                    fileRec = rec;
                    break;
                }
            }
            if (fileRec == null) {
                throw new Exception(HEADER_KEYS[7] + Long.toString(catalogIndex)
                        + HEADER_KEYS[27] + lineName + "" + surveyName);
            }

            // Open the typed trace file.
            XtParadigmTraceFile typedTraceFile = new XtParadigmTraceFile(fileRec);
            // readTracesInto runs setup on a file like this one when its setup state is 0.
            return typedTraceFile;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // Resolves reporter column indices and types from a typed gather.
    public static boolean bindGatherColumns(XtParadigmTfGather gather, HeaderKeyMap reporter) throws Exception {
        // active is 1 only when EchosInterfaceJNI.isReady() is true. When it is 0, the loop below
        // stops after the first entry, and later entries keep whatever binding they held before.
        int active = 0;
        if (EchosInterfaceJNI.isReady()) {
            ++active;
        }

        // Validate arguments.
        if (gather == null)
            throw new Exception(HEADER_KEYS[29]);
        if (reporter == null)
            throw new Exception(HEADER_KEYS[44]);

        // Compute the number of columns.
        int nColumns = reporter.getEntryCount();

        // Bind each reporter column to a gather column.
        for (int iColumn = 0; iColumn < nColumns; iColumn++) {
            HeaderKeyMap.Entry column = reporter.getEntry(iColumn);

            // findColumn gives a negative index for a name the gather lacks. That index is stored
            // as is, and fillEnsemble later uses it to choose the entry's default value.
            int col = gather.findColumn(column.name);
            column.gatherIndex = col;

            // The type is looked up by name even for a missing column, but fillEnsemble ignores
            // the type whenever the index is negative.
            DataType2 type = gather.getColumnType(column.name);
            column.type = type;

            // A negative index means the column is not in the gather.
            boolean exists = true;
            if (col < 0)
                exists = false;
            column.found = exists;

            if (active == 0)
                break;
        }

        // Returns true whenever it returns at all; bad arguments are reported by exception
        // instead.
        return true;
    }

    // Fills an ensemble with traces from a typed gather.
    public static boolean fillEnsemble(HeaderKeyMap reporter, XtParadigmTfGather gather, Ensemble ensemble,
            boolean optionalData, boolean sampleCount, TraceLayout sampleBuffer, int sampleBuffer2,
            float[] sampleArray) throws Exception {
        // halted is 1 when EchosInterfaceJNI.isHalted() is true, and the checks inside the trace
        // loop then end the fill early.
        int halted = 0;
        if (EchosInterfaceJNI.isHalted()) {
            ++halted;
        }

        // Validate arguments.
        if (gather == null)
            throw new Exception(HEADER_KEYS[13]);
        if (ensemble == null)
            throw new Exception(HEADER_KEYS[2]);

        // Reading samples needs the native buffer, so sampleCount without one is rejected before
        // any trace is added.
        if (sampleBuffer == null && sampleCount) {
            throw new Exception(HEADER_KEYS[41]);
        }

        // Bind dictionary columns if optional data is requested.
        if (optionalData) {
            // The reporter is bound to the ensemble's dictionary before the gather columns are
            // resolved, so every entry is bound before the per-trace loop reads it. Without
            // optionalData, the entries are not changed here.
            reporter.bindDictionary(ensemble.dictionary());
            bindGatherColumns(gather, reporter);
        }

        // Compute the number of columns and samples per trace.
        int nColumns = reporter.getEntryCount();
        int nSamples = gather.getSampleCount();

        if (sampleCount) {

            // sampleBuffer2 is the caller's sample count and must equal the gather's. For example,
            // a gather of 500 samples needs a sampleBuffer2 of 500 and a sampleArray of length
            // 500, or an exception is thrown before any trace is added.
            if (sampleBuffer2 != nSamples) {
                throw new Exception(HEADER_KEYS[48]);
            }

            // Validate the array buffer length if samples are requested.
            if (sampleArray == null)
                throw new Exception(HEADER_KEYS[30]);
            if (sampleArray.length != nSamples)
                throw new Exception(HEADER_KEYS[3]);
        }

        // Compute the number of traces.
        int nTraces = gather.getTraceCount();

        // For each new trace...
        for (int iTrace = 0; iTrace < nTraces; iTrace++) {

            // Get a reference to the added trace.
            EnsembleTrace added = ensemble.addTrace();
            FloatArrayWrapper addedSamples = added.data();
            Column_Abstract header = added.header();

            // The trace is added before this check, so when halted is set the first pass leaves
            // one trace with no header values or samples. The method then returns optionalData
            // without computing azimuth and offset.
            if (halted != 0)
                return optionalData;

            if (optionalData) {

                // For each column...
                for (int iColumn = 0; iColumn < nColumns; iColumn++) {
                    HeaderKeyMap.Entry column = reporter.getEntry(iColumn);

                    // Columns without a gather column get their default value.
                    int col = column.gatherIndex;
                    // The bound type decides the copy. Int, float and double gather values are
                    // written with the matching put method, while a missing column or any other
                    // type stores the entry's default as a double.
                    if (col < 0) {
                        header.putDouble(column.headerKey, column.defaultValue);
                    } else if (column.type == DataType2.XtTypeInt) {
                        // Apply the appropriate type of gather value.
                        int value = gather.getInt(iTrace, column.gatherIndex);
                        header.putInt(column.headerKey, value);
                    } else if (column.type == DataType2.XtTypeFloat) {
                        float value = gather.getFloat(iTrace, column.gatherIndex);
                        header.putFloat(column.headerKey, value);
                    } else if (column.type == DataType2.XtTypeDouble) {
                        double value = gather.getDouble(iTrace, column.gatherIndex);
                        header.putDouble(column.headerKey, value);
                    } else {
                        header.putDouble(column.headerKey, column.defaultValue);
                    }

                    if (halted != 0)
                        break;
                }

            }

            // If requested, fill new trace with sample values.
            int traceSize = 0;
            // firstSampleCoord stays 0 for every trace; only the sample interval comes from the
            // gather.
            float sampleInterval = 0.0f;
            float firstSampleCoord = 0.0f;
            if (sampleCount) {
                sampleInterval = (float) gather.getSampleInterval();
                // The gather writes trace iTrace into the shared native buffer, and the loop then
                // copies it into sampleArray one sample at a time. Both buffers are reused for
                // every trace, so a trace's samples stay in sampleArray only until the next
                // iteration.
                gather.readSamples(iTrace, sampleBuffer, nSamples);

                // Copy each sample from the sample buffer to a float array.
                for (int iSample = 0; iSample < nSamples; iSample++) {

                    // Get the current sample.
                    float sample = TraceMath.getSample(sampleBuffer, iSample);

                    // Store the current sample in the array buffer.
                    sampleArray[iSample] = sample;

                    if (halted != 0)
                        break;
                }

                // Transfer all samples from the array buffer to the new
                // trace.
                traceSize = nSamples;
                // Exactly nSamples values are inserted, which matches the array length checked
                // before the loop.
                addedSamples.insertArray(sampleArray, traceSize);
                addedSamples.setFirstSampleCoord(firstSampleCoord);
                addedSamples.setSampleInterval(sampleInterval);
            }

            if (halted != 0)
                break;
        }

        // Compute derived header keys like offset and azimuth.
        Tools_Ensemble.computeAzimuthAndOffset(ensemble);

        // Azimuth and offset have been computed once over the whole ensemble after all traces were
        // added, and the fill reports success.
        return true;
    }

    // Reads all requested traces from a typed trace file.
    public static boolean readTracesInto(XtParadigmTraceFile typedTraceFile, HeaderKeyMap reporter, Ensemble ensemble,
            long[] traceIndexArray, int numTraces, boolean requestHeaders, boolean requestSamples,
            float[] sampleArray) throws Exception {

        // halted is 1 when EchosInterfaceJNI.isHalted() is true, and it is checked before each
        // index is read.
        int halted = 0;
        if (EchosInterfaceJNI.isHalted()) {
            ++halted;
        }

        // result becomes true only after every requested index has been visited. Exceptions are
        // recorded and rethrown rather than returned as false.
        boolean result = false;
        try {
            // Validate arguments.
            if (typedTraceFile == null)
                throw new Exception(HEADER_KEYS[33]);

            System.nanoTime();

            // Clear input flags whose inputs are missing.
            if (reporter == null)
                requestHeaders = false;
            // The file's sample count gives the size of the native buffer created below, which
            // holds one trace at a time.
            int traceSize = typedTraceFile.getSampleCount();
            if (traceSize <= 0)
                requestSamples = false;
            if (sampleArray == null)
                requestSamples = false;

            float gatherFirstSampleCoord = 0.0f;

            // The count is limited to the length of the index array; for example, a numTraces of
            // 10 with a 4-element array visits at most 4 entries.
            numTraces = Math.min(numTraces, traceIndexArray.length);

            // Run the file setup if it has not been done yet.
            if (typedTraceFile.getSetupState() == 0) {
                // setup runs only when the setup state is 0, so a file that an earlier call has
                // already set up is reused. A false result stops reading, and the message includes
                // the file's description.
                boolean set = typedTraceFile.setup();

                if (!set) {
                    throw new Exception(HEADER_KEYS[21] + typedTraceFile.getDescription());
                }
            }

            // Compute the number of traces in the file.
            long nTraces = typedTraceFile.getTraceCount();

            // Declare a reusable header.
            XtTraceHeader header = new XtTraceHeader(typedTraceFile);

            // Create the trace sample buffer.
            TraceLayout sampleBuffer = TraceMath.createBuffer(traceSize);

            // The read and access options are set once before the loop, so they apply to every
            // readTrace call below.
            typedTraceFile.setReadOption(HEADER_KEYS[37]);
            typedTraceFile.setAccessOption(HEADER_KEYS[5]);

            // For each trace to be read...
            for (int itraceArray = 0; itraceArray < numTraces; itraceArray++) {
                // Indices are taken from the caller's array in order and may repeat; each one is
                // checked against the file's trace count.
                long iTrace = traceIndexArray[itraceArray];

                if (halted != 0)
                    return iTrace != 0;

                // Read only traces that are inside the file.
                if (iTrace >= 0 && iTrace < nTraces) {
                    // Indices below 0, or equal to or above the trace count, are skipped without
                    // error; for example, with 100 traces, index 100 is skipped and index 99 is
                    // read. The header and the sample buffer are shared by every read.
                    typedTraceFile.readTrace(sampleBuffer, traceSize, 0, header, iTrace);
                }
            }

            result = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        return result;
    }

}
