package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.TraceSelection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TraceFileXml {

    //------------------------------------------------------------------------------------------------
    // Trace File Usage Overview
    //
    // This class encodes and decodes the information needed to identify a specific trace
    // from a specific record in a specific line/survey.
    //
    // It handles decoding of an XML packet containing this information into a
    // structure that packages up the decoded information. It also contains the logic necessary
    // to create an XML encoded packet from the individual data attributes that make up the trace.
    //
    // Each XML packet contains the following elements:
    //   1. A line name
    //   2. A survey name
    //   3. An Echos trace number
    //   4. A trace file name
    //   5. An ordinal trace number
    //   6. A trace index into the trace file
    //
    //------------------------------------------------------------------------------------------------

    // XML Trace Header Root Element Name
    public static final String TRACE_ELEMENT;

    /***************************************************************************
     *                 XML Trace File Descriptor Attribute Names               *
     **************************************************************************/

    // Trace File XML Line Name Attribute
    public final static String LINE_ATTR;

    // Trace File XML Survey Name Attribute
    public final static String SURVEY_ATTR;

    // XML Trace File Descriptor File Name Attribute
    public final static String FILE_ATTR;

    // XML Trace File Descriptor Ordinal Trace Number Attribute
    public final static String ORDINAL_ATTR;

    // XML Trace File Descriptor Trace Index Attribute
    public final static String INDEX_ATTR;

    // XML Trace File Descriptor Echos Trace Number Attribute
    public final static String TRACE_NUMBER_ATTR;

    // Decoded string table.
    private static final String[] strings;

    // Decodes the packed string table: each chunk is XOR-masked per character.
    static {
        String[] decoded = new String[ 50 ];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int mask = 114;
        boolean lastBlock = false;
        while ( true ) {
            position++;
            char[] chars = packed.substring( position, position + chunkLength ).toCharArray();
            for ( int i = 0; i < chars.length; i++ ) {
                int key;
                switch ( i % 7 ) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 70;
                        break;
                    case 4:
                        key = 123;
                        break;
                    case 5:
                        key = 53;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[ i ] = (char)( chars[ i ] ^ ( mask ^ key ) );
            }
            decoded[ count++ ] = new String( chars ).intern();
            if ( ( position += chunkLength ) < packedLength ) {
                chunkLength = packed.charAt( position );
                continue;
            }
            if ( lastBlock ) break;

            // Switch to the second packed block.
            lastBlock = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u000b';
            position = -1;
            mask = 127;
        }
        strings = decoded;
        TRACE_NUMBER_ATTR = strings[ 2 ];
        INDEX_ATTR = strings[ 27 ];
        FILE_ATTR = strings[ 33 ];
        SURVEY_ATTR = strings[ 47 ];
        TRACE_ELEMENT = strings[ 15 ];
        LINE_ATTR = strings[ 19 ];
        ORDINAL_ATTR = strings[ 4 ];
    }

    // ------------------------------------------------------------------------------------
    // Builds the XML trace file description from a file record, plus the survey and
    // line names in question.
    //
    // + param: fileRec (XtParadigmFileRec) - the Echos file record holding the info to describe a
    //        trace file from a given trace object.
    // + param: survey (String) - the name of the survey where we found the trace.
    // + param: line (String)   - the name of the line where we found the trace.
    // + param: traceNumber     - The ordinal trace number of the trace we are capturing.
    // + returns: A string holding the XML string that describes the necessary
    //       information for fetching the trace.
    // ------------------------------------------------------------------------------------
    public static String buildFileRecordXml(
            XtParadigmFileRec fileRec, // The file record we're building an XML packet for.
            String survey,             // The name of the survey we're building the packet for.
            String line,               // The name of the line that the survey is defined on.
            int traceNumber ) throws Exception {   // The ordinal trace number for the trace being described.

        try {
            // Get the Echos trace number of the trace file.
            long traceEchosTraceNumber = fileRec.getTraceNumber();

            // Get the file name of the trace file in the line we found the trace in.
            String fileName = fileRec.getFileName();

            // Get the index of the trace in the trace file.
            int traceIndex = fileRec.getTraceIndex();

            // We have everything we need to build the XML descriptor.
            String retXml = TraceFileXml.buildTraceXml(
                    traceEchosTraceNumber, fileName, survey, line, traceIndex, traceNumber );
            return retXml;
        } catch ( Exception e ) {
            ExceptionMonitor.add( e );
            throw e;
        }
    }

    // ------------------------------------------------------------------------------------
    // Builds an XML string which contains the information needed to describe a given
    // trace in an Echos survey. All of the individual pieces of information on the
    // trace have to be explicitly provided.
    //
    // + param: traceNumber (long)  - The Echos trace number of the trace.
    // + param: file (String) - The name of the file holding the trace in the line.
    // + param: survey (String) - The name of the survey where we found the trace.
    // + param: line (String)   - The name of the line where we found the trace.
    // + param: index (int)     - The index of the trace in the trace file.
    // + param: ordinalTraceNumber - The ordinal trace number of the trace we are capturing.
    // + returns: A string holding the final XML string describing the trace metadata.
    // ------------------------------------------------------------------------------------
    public static String buildTraceXml(
            long traceNumber, // The trace number we are building a descriptor for.
            String file,  // The name of the file holding the trace we're building the descriptor for.
            String survey, // The name of the survey we're building the packet for.
            String line,   // The name of the line that the survey is defined on.
            int index,   // The index of the given trace in the given trace file.
            int ordinalTraceNumber // The ordinal trace number for the trace being described.
            ) throws Exception {

        try {
            // Build up the XML document from scratch.
            Document dom = Tools_XML.createDocument();
            Element e = dom.createElement( strings[ 11 ] );
            dom.appendChild( e );
            e.setAttribute( strings[ 8 ], survey );
            e.setAttribute( strings[ 43 ], line );
            e.setAttribute( strings[ 9 ], Long.toString( traceNumber ) );
            e.setAttribute( strings[ 16 ], file );
            e.setAttribute( strings[ 12 ], Integer.toString( ordinalTraceNumber ) );
            e.setAttribute( strings[ 31 ], Integer.toString( index ) );

            // And dump the XML Document into a string we return.
            return Tools_XML.writeDocumentToString( dom );
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }

    // ------------------------------------------------------------------------------------
    // Parses the XML string passed to this method and returns a TraceHeaderInfo
    // object that can be used to look up the specific trace indicated in the parsed string.
    // Errors are reported to the exception monitor and the default info is returned.
    //
    // + param: xml (String) - The encoded XML string holding the trace header information.
    // + returns: TraceHeaderInfo object that encapsulates everything necessary to
    //           perform a lookup describing the trace passed in.
    // ------------------------------------------------------------------------------------
    public static TraceHeaderInfo parseTraceHeader( String xml ) {

        // This is the trace header info object that initializes the file values to
        // defaults. We're going to try to fill in as much as we can.
        TraceHeaderInfo info = new TraceHeaderInfo();

        try {
            // We're going to read the XML string in as a document so we can extract the
            // element.
            Document dom = Tools_XML.readDocumentFromString( xml );
            Element e = null;

            // Read each of the nodes in the XML document to find the trace
            // element in the top level of the tree.
            if ( dom.hasChildNodes() ) {
                NodeList children = dom.getChildNodes();
                int count = children.getLength();
                for ( int i=0; i < count; i++ ) {
                    Node node = children.item( i );
                    if ( node instanceof Element ) {
                        // All fields will be pulled from the attributes of this element.
                        Element child = (Element)node;
                        if ( child.getNodeName().equals( TraceFileXml.TRACE_ELEMENT ) ) {
                            e = child;
                        }
                    }
                }
            } // If there is at least one node in the document.

            if ( e == null ) throw new Exception( strings[ 42 ] );

            // Now grab the attributes. We'll initialize these with defaults in case we don't
            // find one of the attributes.
            String v = "";
            String line = v;
            String survey = v;
            String traceNumberStr = v;
            String fileName = v;
            String ordinalTraceNumber = v;
            String indexStr = v;
            int index = -1;
            int ordinalNumber = 0;
            long traceNumber = 0;

            // The line attribute is required.
            if ( e.hasAttribute( TraceFileXml.LINE_ATTR ) ) {
                line = e.getAttribute( TraceFileXml.LINE_ATTR );
            } else {
                throw new Exception( strings[ 39 ] );
            }

            // Same with the survey attribute.
            if ( e.hasAttribute( TraceFileXml.SURVEY_ATTR ) ) {
                survey = e.getAttribute( TraceFileXml.SURVEY_ATTR );
            } else {
                throw new Exception( strings[ 41 ] );
            }

            // Same thing with the ordinal trace number.
            if ( e.hasAttribute( TraceFileXml.ORDINAL_ATTR ) ) {
                ordinalTraceNumber = e.getAttribute( TraceFileXml.ORDINAL_ATTR );
            } else {
                throw new Exception( strings[ 29 ] );
            }

            // The trace index into the trace file is optional.
            if ( e.hasAttribute( TraceFileXml.INDEX_ATTR ) ) {
                indexStr = e.getAttribute( TraceFileXml.INDEX_ATTR );
                index = Integer.parseInt( indexStr );
            }

            // And this is the Echos trace number of the trace.
            if ( e.hasAttribute( TraceFileXml.TRACE_NUMBER_ATTR ) ) {
                traceNumberStr = e.getAttribute( TraceFileXml.TRACE_NUMBER_ATTR );
            } else {
                throw new Exception( strings[ 29 ] );
            }

            // And this is the file name attribute telling us where to find the file.
            if ( e.hasAttribute( TraceFileXml.FILE_ATTR ) ) {
                fileName = e.getAttribute( TraceFileXml.FILE_ATTR );
            } else {
                throw new Exception( strings[ 10 ] );
            }

            // Convert the numeric attributes.
            traceNumber = Long.parseLong( traceNumberStr );
            ordinalNumber  = Integer.parseInt( ordinalTraceNumber );

            // And put together our trace header info object.
            info.survey = survey;
            info.line = line;
            info.fileName = fileName;
            info.ordinalNumber = ordinalNumber;
            info.traceNumber = traceNumber;
            info.index = index;
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
        }

        // All done.
        return info;
    }

    // ------------------------------------------------------------------------------------
    // Builds a trace gather as specified by the trace's metadata, which is represented
    // as an XML string.
    //
    // + param: xml (String) - The XML-encoded metadata associated with the trace to build.
    // + param: selection (TraceSelection) - The trace selection that identifies how the
    //          trace metadata is arranged.
    // + returns: A TraceGather object for the trace.
    // ------------------------------------------------------------------------------------
    public static TraceGather parseTraceGather( String xml, TraceSelection selection ) throws Exception {
        try {
            // return value.
            TraceGather gather = null;

            Document dom = Tools_XML.readDocumentFromString( xml );
            Element e = null;

            // Check every child element for the TraceFile element.
            if ( dom.hasChildNodes() ) {
                NodeList children = dom.getChildNodes();
                int count = children.getLength();
                for ( int i=0; i < count; i++ ) {
                    Node node = children.item( i );
                    if ( node instanceof Element ) {
                        Element child = (Element)node;
                        if ( child.getNodeName().equals( TraceFileXml.TRACE_ELEMENT ) ) {
                            e = child;
                        }
                    }
                }
            } // If there is at least one node in the document.

            if ( e == null ) throw new Exception( strings[ 46 ] );

            // Now grab the attributes. We'll initialize these with defaults in case we don't
            // find one of the attributes.
            String v = "";
            String line = v;
            String survey = v;
            String traceNumberStr = v;
            String fileName = v;
            String ordinalTraceNumber = v;
            int index = -1;
            int ordinalNumber = 0;
            long traceNumber = 0;

            // The line attribute is required.
            if ( e.hasAttribute( TraceFileXml.LINE_ATTR ) ) {
                line = e.getAttribute( TraceFileXml.LINE_ATTR );
            } else {
                throw new Exception( strings[ 32 ] );
            }

            // Same with the survey attribute.
            if ( e.hasAttribute( TraceFileXml.SURVEY_ATTR ) ) {
                survey = e.getAttribute( TraceFileXml.SURVEY_ATTR );
            } else {
                throw new Exception( strings[ 28 ] );
            }

            // Same thing with the ordinal trace number.
            if ( e.hasAttribute( TraceFileXml.ORDINAL_ATTR ) ) {
                ordinalTraceNumber = e.getAttribute( TraceFileXml.ORDINAL_ATTR );
            } else {
                throw new Exception( strings[ 38 ] );
            }

            // And this is the Echos trace number of the trace.
            if ( e.hasAttribute( TraceFileXml.TRACE_NUMBER_ATTR ) ) {
                traceNumberStr = e.getAttribute( TraceFileXml.TRACE_NUMBER_ATTR );
            } else {
                throw new Exception( strings[ 29 ] );
            }

            // The trace index into the trace file is optional.
            if ( e.hasAttribute( TraceFileXml.INDEX_ATTR ) ) {
                String indexStr = e.getAttribute( TraceFileXml.INDEX_ATTR );
                index = Integer.parseInt( indexStr );
            }

            // And this is the file name attribute telling us where to find the file.
            if ( e.hasAttribute( TraceFileXml.FILE_ATTR ) ) {
                fileName = e.getAttribute( TraceFileXml.FILE_ATTR );
            } else {
                throw new Exception( strings[ 24 ] );
            }

            // Convert the numeric attributes.
            traceNumber = Long.parseLong( traceNumberStr );
            ordinalNumber  = Integer.parseInt( ordinalTraceNumber );

            // Before we can fetch the survey, we need to be sure the SWIG interface
            // has been loaded and is ready to go.
            if ( !EchosSurveyGateway.loadLibrary() ) {
                Exception ex = EchosSurveyGateway.getLastException();

                // Library couldn't be loaded. There are a number of different possibilities.
                boolean loaded = EchosSurveyGateway.isLoaded();
                boolean initialized = EchosSurveyGateway.isChecked();
                String msg = strings[ 49 ];
                if ( !loaded ) msg = strings[ 45 ];
                if ( !initialized ) msg = strings[ 30 ];
                String detail = "";
                if ( ex != null ) detail = ex.getMessage();
                msg = msg + strings[ 44 ] + detail;
                throw new Exception( msg );
            }

            // So we fetch the XT survey object as the first step in getting the trace.
            XtParadigmSurvey xtSurvey = EchosSurveyGateway.openSurvey( survey, line, ordinalNumber );

            if ( xtSurvey == null ) throw new Exception( strings[ 14 ] + survey + "" + line );

            // Find the file record holding the trace.
            XtParadigmFileRec fileRec = null;
            XtParadigmFileRecList fileRecords = xtSurvey.getFileRecords();
            int fileCount = fileRecords.size();
            for ( int i=0; i<fileCount; i++ ) {
                XtParadigmFileRec testFileRec = fileRecords.get( i );
                long testFileTraceNumber = testFileRec.getTraceNumber();
                testFileRec.getFileName();
                if ( testFileTraceNumber == traceNumber ) {
                    fileRec = testFileRec;
                    break;
                }
            }

            if ( fileRec == null ) throw new Exception( strings[ 20 ] + Long.toString( traceNumber ) + strings[ 13 ] + survey + "" + line );

            // OK, so we can build the XT trace file.
            XtParadigmTraceFile traceFile = new XtParadigmTraceFile( fileRec );

            gather = new TraceGather( selection, traceFile, survey, line, fileName, traceNumber, ordinalNumber, index );
            return gather;

        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }

    // ------------------------------------------------------------------------------------
    // Decodes the XML string and returns the XtParadigmTraceFile holding the trace it
    // describes.
    //
    // + param: xml (String) - The encoded XML string describing the trace.
    // + returns: An XtParadigmTraceFile for the file record holding the trace.
    // ------------------------------------------------------------------------------------
    public static XtParadigmTraceFile parseTraceFileXml( String xml ) throws Exception {

        try {
            Document dom = Tools_XML.readDocumentFromString( xml );

            Element e = dom.getDocumentElement();
            if ( e != null && !e.getNodeName().equals( TraceFileXml.TRACE_ELEMENT ) ) e = null;
            if ( e == null ) throw new Exception( strings[ 42 ] );
            
            // Now grab the attributes. We'll initialize these with defaults in case we don't
            // find one of the attributes.
            String v = "";
            String line = v;
            String survey = v;
            String traceNumberStr = v;
            String fileName = v;
            String ordinalTraceNumber = v;
            int ordinalNumber = 0;
            long traceNumber = 0;

            // The line attribute is required.
            if ( e.hasAttribute( TraceFileXml.LINE_ATTR ) ) {
                line = e.getAttribute( TraceFileXml.LINE_ATTR );
            } else {
                throw new Exception( strings[ 39 ] );
            }

            // Same with the survey attribute.
            if ( e.hasAttribute( TraceFileXml.SURVEY_ATTR ) ) {
                survey = e.getAttribute( TraceFileXml.SURVEY_ATTR );
            } else {
                throw new Exception( strings[ 41 ] );
            }

            // Same thing with the ordinal trace number.
            if ( e.hasAttribute( TraceFileXml.ORDINAL_ATTR ) ) {
                ordinalTraceNumber = e.getAttribute( TraceFileXml.ORDINAL_ATTR );
            } else {
                throw new Exception( strings[ 29 ] );
            }

            // And this is the Echos trace number of the trace.
            if ( e.hasAttribute( TraceFileXml.TRACE_NUMBER_ATTR ) ) {
                traceNumberStr = e.getAttribute( TraceFileXml.TRACE_NUMBER_ATTR );
            } else {
                throw new Exception( strings[ 29 ] );
            }

            // And this is the file name attribute telling us where to find the file.
            if ( e.hasAttribute( TraceFileXml.FILE_ATTR ) ) {
                fileName = e.getAttribute( TraceFileXml.FILE_ATTR );
            } else {
                throw new Exception( strings[ 10 ] );
            }

            // Convert the numeric attributes.
            traceNumber = Long.parseLong( traceNumberStr );
            ordinalNumber  = Integer.parseInt( ordinalTraceNumber );

            // Before we can fetch the survey, we need to be sure the SWIG interface
            // has been loaded and is ready to go.
            if ( !EchosSurveyGateway.loadLibrary() ) {
                Exception ex = EchosSurveyGateway.getLastException();

                // Library couldn't be loaded. There are a number of different possibilities.
                boolean loaded = EchosSurveyGateway.isLoaded();
                boolean initialized = EchosSurveyGateway.isChecked();
                String msg = strings[ 3 ];
                if ( !loaded ) msg = strings[ 18 ];
                if ( !initialized ) msg = strings[ 25 ];
                String detail = "";
                if ( ex != null ) detail = ex.getMessage();
                msg = msg + strings[ 0 ] + detail;
                throw new Exception( msg );
            }

            // So we fetch the XT survey object as the first step in getting the trace.
            XtParadigmSurvey xtSurvey = EchosSurveyGateway.openSurvey( survey, line, ordinalNumber );

            if ( xtSurvey == null ) throw new Exception( strings[ 1 ] + survey + "" + line );

            // Find the file record holding the trace.
            XtParadigmFileRec fileRec = null;
            XtParadigmFileRecList fileRecords = xtSurvey.getFileRecords();
            int fileCount = fileRecords.size();
            for ( int i=0; i<fileCount; i++ ) {
                XtParadigmFileRec testFileRec = fileRecords.get( i );
                long testFileTraceNumber = testFileRec.getTraceNumber();
                testFileRec.getFileName();
                if ( testFileTraceNumber == traceNumber ) {
                    fileRec = testFileRec;
                    break;
                }
            }

            if ( fileRec == null ) throw new Exception( strings[ 6 ] + Long.toString( traceNumber ) + strings[ 21 ] + survey + "" + line );

            XtParadigmTraceFile traceFile = new XtParadigmTraceFile( fileRec );

            return traceFile;

        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }

    // ------------------------------------------------------------------------------------
    // Updates every entry of the selection with the header offset and value type the
    // gather reports for it. An entry is marked as found when its offset is non-negative.
    //
    // + param: gather (XtParadigmTfGather) - The gather holding the trace headers.
    // + param: selection (TraceSelection) - The trace selection whose entry offsets
    //          are refreshed.
    // + returns: True.
    // ------------------------------------------------------------------------------------
    static public boolean refreshEntryOffsets(
            XtParadigmTfGather gather,  // the gather holding the header layout
            TraceSelection selection    // the trace selection being refreshed
            ) throws Exception {

        if ( gather == null ) throw new Exception( strings[ 48 ] );
        if ( selection == null ) throw new Exception( strings[ 37 ] );

        // Get the number of entries we're retrieving.
        int count = selection.getEntryCount();

        int index;
        for ( index=0; index<count; index++ ) {
            boolean fetched = false;
            // Get the current entry we're working with.
            TraceSelection.SelectionEntry entry = selection.getEntry( index );

            // A non-negative offset means the gather knows the entry.
            try {
                entry.offset = gather.getHeaderOffset( entry.name );
                entry.valueType = gather.getHeaderType( entry.name );
                fetched = entry.offset >= 0;
            } catch ( Exception ex ) {
                throw ex;
            }
            entry.found = fetched;
        }
        return true;
    }

    // ------------------------------------------------------------------------------------
    // Adds one ensemble trace for every trace of the gather and fills in its header
    // values from the selection entries and, optionally, its samples.
    //
    // + param: selection (TraceSelection) - The entries describing the header values.
    // + param: gather (XtParadigmTfGather) - Gather holding the trace headers and samples.
    // + param: ensemble (Ensemble) - The ensemble that receives the traces.
    // + param: refreshOffsets (boolean) - If true, the selection entry offsets are refreshed
    //          and the header values are filled in.
    // + param: fetchSamples (boolean)  - If true, the samples are read for the ensemble traces.
    // + param: samplePtr (SampleBuffer) - The buffer the samples are read into. Must not be
    //          null when fetchSamples is true.
    // + param: numSamples (int) - The number of samples per trace.
    // + param: samples (float[])  - Array receiving the samples of the current trace. Its
    //          length must match the number of samples per trace.
    // + returns: true if the fetches succeeded, exception if not
    // ------------------------------------------------------------------------------------
    public static boolean fillEnsembleTraces(
            // the trace selection with the individual values we're refilling.
            TraceSelection selection,
            // the gather holding the trace headers and samples
            XtParadigmTfGather gather,
            // the trace ensemble that will get its traces filled with proper values
            Ensemble ensemble,
            // if we're refreshing the offset values from the trace selection
            boolean refreshOffsets,
            // if we are fetching samples
            boolean fetchSamples,
            // the sample buffer holding the raw samples we're copying in
            SampleBuffer samplePtr,
            // the number of samples per trace
            int numSamples,
            // Then individual sample array
            float[] samples
            ) throws Exception {

        // Check that we have the needed values.
        if ( gather == null ) throw new Exception( strings[ 34 ] );
        if ( ensemble == null ) throw new Exception( strings[ 22 ] );
        if ( samplePtr == null && fetchSamples ) throw new Exception( strings[ 17 ] );

        // If we are refreshing offsets.
        if ( refreshOffsets ) {
            // Given the gather, fetch the entry offsets for the current selection.
            selection.setDictionary( ensemble.dictionary() );
            refreshEntryOffsets( gather, selection );
        }

        int numTraces;

        // The number of selection entries.
        int valuesSize = selection.getEntryCount();

        // We get the sample count per trace from the gather.
        int sampleCount = gather.getSampleCount();

        // If we're filling in the samples as well, the sizes must match.
        if ( fetchSamples ) {
            if ( numSamples != sampleCount ) throw new Exception( strings[ 7 ] );

            if ( samples == null ) throw new Exception( strings[ 23 ] );
            if ( samples.length != sampleCount ) throw new Exception( strings[ 5 ] );
        }

        // So we run through all the traces in the XT version of the gather.
        numTraces = gather.getTraceCount();
        for ( int traceNumber=0; traceNumber < numTraces; traceNumber++ ) {

            // Add a trace to the ensemble and get its data and header columns.
            EnsembleTrace theTrace;
            theTrace = ensemble.addTrace();
            FloatArrayWrapper traceData = theTrace.data();
            Column_Abstract traceHeader = theTrace.header();

            // Fill in all the trace values from the selection as the first step.
            if ( refreshOffsets ) {
                for ( int entryNumber = 0; entryNumber<valuesSize; entryNumber++ ) {
                    TraceSelection.SelectionEntry current = selection.getEntry( entryNumber );

                    // Without a valid offset the default value is used.
                    if ( current.offset >= 0 ) {

                        // Put the value in the column matching its type.
                        if ( current.valueType == ValueType.XtTypeInt ) {
                            int i;
                            i = gather.getHeaderInt( traceNumber, current.offset );
                            traceHeader.putInt( current.headerField, i );
                        } else if ( current.valueType == ValueType.XtTypeFloat ) {
                            float f;
                            f = gather.getHeaderFloat( traceNumber, current.offset );
                            traceHeader.putFloat( current.headerField, f );
                        } else if ( current.valueType == ValueType.XtTypeDouble ) {
                            double d;
                            d = gather.getHeaderDouble( traceNumber, current.offset );
                            traceHeader.putDouble( current.headerField, d );
                        } else {
                            traceHeader.putDouble( current.headerField, current.defaultValue );
                        }
                    } else {
                        traceHeader.putDouble( current.headerField, current.defaultValue );
                    }
                }
            }

            // If we're filling the sample data, we read the raw samples and transfer them
            // to the ensemble trace samples. We also fill in the sample interval in the end.
            if ( fetchSamples ) {
                float firstCoordinate = 0.0f;
                float sampleInterval = ( float )gather.getSampleInterval();

                // Transfer the raw samples to the sample buffer.
                gather.readSamples( traceNumber, samplePtr, numSamples );

                // Store the values in the sample array.
                for ( int i=0; i<numSamples; i++ ) {
                    samples[ i ] = SampleBuffers.getSample( samplePtr, i );
                }

                // Populate the trace from the samples in the sample array.
                traceData.insertArray( samples, numSamples );
                traceData.setFirstSampleCoord( firstCoordinate );
                traceData.setSampleInterval( sampleInterval );
            }
        }

        Tools_Ensemble.computeAzimuthAndOffset( ensemble );

        // All done
        return true;
    }

    // ------------------------------------------------------------------------------------
    // Reads the traces with the given trace numbers from a trace file. Trace numbers
    // outside the range of the file are skipped.
    //
    // + param: traceFile (XtParadigmTraceFile) - the trace file to read from.
    // + param: selection (TraceSelection) - the trace selection.
    // + param: ensemble (Ensemble) - the ensemble.
    // + param: traceNumbers (long[]) - the numbers of the traces to read.
    // + param: count (int) - how many of the trace numbers to read.
    // + param: useSelection (boolean) - if the selection is used.
    // + param: fetchSamples (boolean) - if samples are fetched.
    // + param: samples (float[]) - the sample array.
    // + returns: true.
    // ------------------------------------------------------------------------------------
    public static boolean readTraces(
            XtParadigmTraceFile traceFile,
            TraceSelection selection,
            Ensemble ensemble,
            long[] traceNumbers,
            int count,
            boolean useSelection,
            boolean fetchSamples,
            float[] samples
            ) throws Exception {

        try {
            if ( traceFile == null ) throw new Exception( strings[ 40 ] );

            System.nanoTime();
            useSelection = useSelection && selection != null;
            int sampleCount = traceFile.getSampleCount();
            fetchSamples = fetchSamples && sampleCount > 0 && samples != null;
            boolean success = true;
            float firstCoordinate = 0.0f;
            count = Math.min( count, traceNumbers.length );

            // Open the trace file if needed.
            if ( traceFile.getOpenState() == 0 ) {
                boolean opened = traceFile.open();
                if ( !opened ) throw new Exception( strings[ 26 ] + traceFile.getFileName() );
            }

            long traceCount = traceFile.getTraceCount();
            XtTraceHeader header = new XtTraceHeader( traceFile );
            SampleBuffer buffer = SampleBuffers.create( sampleCount );
            traceFile.setReadMode( strings[ 36 ] );
            traceFile.setAccessMode( strings[ 35 ] );

            for ( int i=0; i<count; i++ ) {
                long traceNumber = traceNumbers[ i ];
                if ( traceNumber >= 0 && traceNumber < traceCount ) {
                    traceFile.readTrace( buffer, sampleCount, 0, header, traceNumber );
                }
            }
        } catch ( Exception ex ) {
            ExceptionMonitor.add( ex );
            throw ex;
        }
        return true;
    }

    public void processEnsemble( Ensemble ensemble, int[] beltNumbers, int numBelts, boolean calculateOffsetsAndAzimuths, boolean calculateBeltHeaders ) throws Exception {
        // No processing is performed.
    }
}
