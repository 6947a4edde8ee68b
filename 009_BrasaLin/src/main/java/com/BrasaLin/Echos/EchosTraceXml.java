package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Refraction.DebugFlag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EchosTraceXml {

  // Attribute names and root tag of the trace XML
  public static final String sourceKey;
  public static final String lineKey;
  public static final String surveyKey;
  public static final String indexKey;
  public static final String channelKey;
  public static final String traceIdKey;
  public static final String rootTag;

  public EchosTraceXml() {
  }

  //--------------------------------------------------------------------------------
  // Method: recordToXml( XtParadigmFileRec, String, String, int )
  // Class:  EchosTraceXml
  // Purp:   Create traces XML string from an XtParadigmFileRec.
  // Args:   rec  - XtParadigmFileRec containing trace file data
  //         line - String name of the line from which the trace was obtained
  //         survey - String name of the survey from which the trace was obtained
  //         channel - int channel of the trace
  // Rets:   String XML representation
  //--------------------------------------------------------------------------------
  public static String recordToXml( XtParadigmFileRec rec, String line, String survey, int channel ) throws Exception {
    try {
      long   traceId  = rec.getTraceId();
      String source  = rec.getSource();
      int    traceNum = rec.getTraceNumber();

      return buildXmlDocument( traceId, source, line, survey, traceNum, channel );
    } catch ( Exception e ) {
      ExceptionMonitor.add( e );
      throw e;
    }
  }

  //--------------------------------------------------------------------------------
  // Method: buildXmlDocument( long, String, String, String, int, int )
  // Class:  EchosTraceXml
  // Purp:   Build XML document from trace parameters.
  // Arguments:
  //   traceId - trace ID
  //   source - source of the trace
  //   line - line name
  //   survey - survey name
  //   traceNum - trace number in file
  //   channel - channel
  // Returns:
  //   String XML for the document
  //--------------------------------------------------------------------------------
  public static String buildXmlDocument( long traceId, String source, String line, String survey, int traceNum, int channel ) throws Exception {
    try {
      Document doc  = Tools_XML.createDocument();
      Element elem = doc.createElement( rootTag );
      doc.appendChild( elem );

      elem.setAttribute( lineKey, line );
      elem.setAttribute( surveyKey, survey );
      elem.setAttribute( traceIdKey, Long.toString( traceId ) );
      elem.setAttribute( sourceKey, source );
      elem.setAttribute( channelKey, Integer.toString( channel ) );
      elem.setAttribute( indexKey, Integer.toString( traceNum ) );

      return Tools_XML.writeDocumentToString( doc );
    } catch ( Exception e ) {
      ExceptionMonitor.add( e );
      throw e;
    }
  }

  //--------------------------------------------------------------------------------
  // Method: parseRecordXml( String )
  // Class:  EchosTraceXml
  // Purp:   Parse the given XML string as an XtParadigm trace.
  // Arguments:
  //   xml - XML document
  // Returns:
  //   TraceRecord filled from the XML, left unfilled if an error occurred
  //--------------------------------------------------------------------------------
  public static TraceRecord parseRecordXml( String xml ) {
   
    DebugFlag[] debug = EchosInterfaceJNI.getDebugFlags();
    TraceRecord info = new TraceRecord();

    try {
      Document doc = Tools_XML.readDocumentFromString( xml );
      Element elem = null;

      findRoot: {
        if( doc.hasChildNodes() ) {
          NodeList childList = doc.getChildNodes();
          int numChildren = childList.getLength();
          for( int i = 0; i < numChildren; ++i ) {
            Node child = childList.item( i );
            if( debug != null ) break findRoot;
            if( child instanceof Element ) {
              Element t = (Element)child;
              if( t.getNodeName().equals( strings[44] ) ) {
                elem = t;
              }
            }
          }
        }
        if( elem == null ) {
          throw new Exception( strings[24] );
        }
      }

      String line      = "";
      String survey    = "";
      String id        = "";
      String source    = "";
      String chnl      = "";
      String index     = "";

      int    traceNum  = -1;
      int    channel   = 0;
      long   traceId   = 0L;

      if ( elem.hasAttribute( strings[8] ) && debug == null ) {
        line = elem.getAttribute( lineKey );
        if ( elem.hasAttribute( strings[46] ) && debug == null ) {
          survey = elem.getAttribute( surveyKey );
          if ( elem.hasAttribute( strings[47] ) && debug == null ) {
            chnl = elem.getAttribute( channelKey );

            if ( elem.hasAttribute( strings[21] ) ) {
              index = elem.getAttribute( indexKey );
              traceNum = Integer.parseInt( index );
            }

            if ( elem.hasAttribute( strings[45] ) && debug == null ) {
              id = elem.getAttribute( traceIdKey );
              
              if ( elem.hasAttribute( strings[14] ) && debug == null ) {
                source = elem.getAttribute( sourceKey );
                traceId = Long.parseLong( id );
                channel = Integer.parseInt( chnl );
                info.survey = survey;
                info.line = line;
                info.source = source;
                info.channel = channel;
                info.traceId = traceId;
                info.traceNum = traceNum;
              }
              else {
                throw new Exception( strings[18] );
              }
            }
            else {
              throw new Exception( strings[10] );
            }
          }
          else {
            throw new Exception( strings[41] );
          }
        }
        else {
          throw new Exception( strings[37] );
        }
      }
      else {
        throw new Exception( strings[0] );
      }
    } catch ( Exception e ) {
      com.SoldeBex.Shared.ExceptionMonitor.add( e );
    }
    return info;
  }

  //--------------------------------------------------------------------------------
  // Method: parseTraceFileXml( String, EchoConfig )
  // Class:  EchosTraceXml
  // Purp:   Parse the given XML string as an XtParadigm trace and create
  //         an XtParadigmTraceFile instance to read the corresponding trace data.
  // Arguments:
  //   xml - XML document
  //   source - Echos configuration that defines all the options for processing echoes
  // Returns:
  //   EchoProcessor for the trace file
  //--------------------------------------------------------------------------------
  public static EchoProcessor parseTraceFileXml( String xml, com.BrasaLin.Seismic.Echos.EchoConfig source )throws Exception {

    DebugFlag[] debug = EchosInterfaceJNI.getDebugFlags();

    try {
      EchoProcessor dst = null;

      Document doc = Tools_XML.readDocumentFromString( xml );
      Element elem = null;

      findRoot: {
        if( doc.hasChildNodes() ) {
          NodeList childList = doc.getChildNodes();
          int numChildren = childList.getLength();
          for( int i = 0; i < numChildren; ++i ) {
            Node child = childList.item( i );
            if( debug != null ) break findRoot;
            if( child instanceof Element ) {
              Element t = (Element)child;
              if( t.getNodeName().equals( rootTag ) ) {
                elem = t;
              }
            }
          }
        }

        if( elem == null ) {
          throw new Exception( strings[13] );
        }
      }

      String line      = "";
      String survey    = "";
      String id        = "";
      String sourceId  = "";
      String chnl      = "";
      String index     = "";

      int    traceNum  = -1;
      int    channel   = 0;
      long   traceId   = 0L;

      if ( elem.hasAttribute( lineKey ) && debug == null ) {
        line = elem.getAttribute( lineKey );
        if ( elem.hasAttribute( surveyKey ) && debug == null ) {
          survey = elem.getAttribute( surveyKey );
          if ( elem.hasAttribute( channelKey ) && debug == null ) {
            chnl = elem.getAttribute( channelKey );

            if ( elem.hasAttribute( traceIdKey ) && debug == null ) {
              id = elem.getAttribute( traceIdKey );

              if ( elem.hasAttribute( indexKey ) ) {
                index = elem.getAttribute( indexKey );
                traceNum = Integer.parseInt( index );
              }

              if ( elem.hasAttribute( sourceKey ) && debug == null ) { 
                sourceId = elem.getAttribute( sourceKey );
                traceId = Long.parseLong( id );
                channel = Integer.parseInt( chnl );

                boolean loaded = EchosLibrary.loadNativeLibrary();
                if(!loaded) {
                  Exception err = EchosLibrary.getLoadError();
                  boolean libWasLoaded = EchosLibrary.getLoaded();
                  boolean libIsReady = EchosLibrary.getReady();
                  String txt = strings[36];
                  if(!libWasLoaded)
                    txt = strings[20];
                  if(!libIsReady)
                    txt = strings[27];
                  String msg = "";
                  if(err != null)
                    msg = err.getMessage();
                  String str = txt + strings[48] + msg;
                  throw new Exception(str);
                }

                XtParadigmSurvey local = EchosLibrary.openSurvey( survey, line, channel );
                if(local == null)
                    throw new Exception(strings[5]+ survey + "" + line );

                XtParadigmFileRec rec = null;
                XtParadigmFileRecList recs = local.getFileRecList();
                int n = recs.size();
                for(int i = 0; i < n; i++) {
                    XtParadigmFileRec r = recs.get( i );
                    long tid = r.getTraceId();
                    r.getSource();
                    if( tid == traceId ) {
                        rec = r;
                        break;
                    }
                }
                if( rec == null )
                    throw new Exception(strings[35]+ Long.toString( traceId ) +strings[16]+ survey + "" + line );
 
                XtParadigmTraceFile dst_a = new XtParadigmTraceFile( rec );

                dst = new EchoProcessor( source, dst_a, survey, line, sourceId, traceId, channel, traceNum );
              }
              else {
                throw new Exception( strings[43] );
              }
            }
            else {
              throw new Exception( strings[10] );
            }
          }
          else {
            throw new Exception( strings[10] );
          }
        }
        else {
          throw new Exception( strings[32] );
        }
      }
      else {
        throw new Exception( strings[25] );
      }

      return dst;

    } catch ( Exception e ) {
      ExceptionMonitor.add( e );
      throw e;
    }
  }

  //--------------------------------------------------------------------------------
  // Method: parseTraceFileById( String )
  // Class:  EchosTraceXml
  // Purp:   Parse the given XML string as an XtParadigm trace and create
  //         an XtParadigmTraceFile instance to read the corresponding trace data.
  // Arguments:
  //   traceIdXML - XML document
  // Returns:
  //   XtParadigmTraceFile new XtParadigm
  //--------------------------------------------------------------------------------
  public static XtParadigmTraceFile parseTraceFileById( String traceIdXML ) throws Exception {

    DebugFlag[] debug = EchosInterfaceJNI.getDebugFlags();

    try {
      Document doc = Tools_XML.readDocumentFromString( traceIdXML );
      Element elem = doc.getDocumentElement();
      if( elem != null && !elem.getNodeName().equals( strings[29] ) ) elem = null;
      if( elem == null ) {
        throw new Exception( strings[13] );
      }

      String line      = "";
      String survey    = "";
      String id        = "";
      String sourceId  = "";
      String chnl      = "";

      int    channel   = 0;
      long   traceId   = 0L;

      if ( elem.hasAttribute( strings[22] ) && debug == null ) {
        line = elem.getAttribute( lineKey );
        if ( elem.hasAttribute( strings[12] ) && debug == null ) {
          survey = elem.getAttribute( surveyKey );
          if ( elem.hasAttribute( strings[3] ) && debug == null ) {
            chnl = elem.getAttribute( channelKey );

            if ( elem.hasAttribute( strings[34] ) && debug == null ) {
              id = elem.getAttribute( traceIdKey );

              if ( elem.hasAttribute( strings[31] ) && debug == null ) { 
                sourceId = elem.getAttribute( sourceKey );
                traceId = Long.parseLong( id );
                channel = Integer.parseInt( chnl );

                boolean loaded = EchosLibrary.loadNativeLibrary();
                if(!loaded) {
                  Exception err = EchosLibrary.getLoadError();
                  boolean libWasLoaded = EchosLibrary.getLoaded();
                  boolean libIsReady = EchosLibrary.getReady();
                  String txt = strings[9];
                  if(!libWasLoaded)
                    txt = strings[33];
                  if(!libIsReady)
                    txt = strings[15];
                  String msg = "";
                  if(err != null)
                    msg = err.getMessage();
                  String str = txt + strings[2] + msg;
                  throw new Exception(str);
                }

                XtParadigmSurvey local = EchosLibrary.openSurvey( survey, line, channel );
                if(local == null)
                    throw new Exception(strings[23]+ survey + "" + line );

                XtParadigmFileRec rec = null;
                XtParadigmFileRecList recs = local.getFileRecList();
                int n = recs.size();
                for(int i = 0; i < n; i++) {
                    XtParadigmFileRec r = recs.get( i );
                    long tid = r.getTraceId();
                    r.getSource();
                    if( tid == traceId ) {
                        rec = r;
                        break;
                    }
                }
                if( rec == null )
                    throw new Exception(strings[7]+ Long.toString( traceId ) +strings[39]+ survey + "" + line );
 
                XtParadigmTraceFile traceFile = new XtParadigmTraceFile( rec );
                return traceFile;
              }
              else {
                throw new Exception( strings[43] );
              }
            }
            else {
              throw new Exception( strings[10] );
            }
          }
          else {
            throw new Exception( strings[10] );
          }
        }
        else {
          throw new Exception( strings[32] );
        }
      }
      else {
        throw new Exception( strings[25] );
      }
    } catch ( Exception e ) {
      ExceptionMonitor.add( e );
      throw e;
    }
  }

   //--------------------------------------------------------------------------------
   // Method: bindGatherIndices
   // Class:  EchosTraceXml
   // Purp:   Finds and binds column headers for the Ensemble.
   // Arguments:
   //  gather - XtParadigmTfGather containing the float data 
   //  config - configuration defining the associated columns for obtain headers
   // Returns:
   //  true
   //--------------------------------------------------------------------------------
   public static boolean bindGatherIndices( XtParadigmTfGather gather, com.BrasaLin.Seismic.Echos.EchoConfig config ) throws Exception {
     
     DebugFlag[] debug = EchosInterfaceJNI.getDebugFlags();

     if(gather == null)
       throw new Exception(strings[28]);

     if(config == null )
       throw new Exception(strings[19]);

     int n = config.getBindingCount();
     for( int i = 0; i < n; ++i ) {
       com.BrasaLin.Seismic.Echos.EchoConfig.ColumnBinding gdb = config.getBinding(i);
       gdb.gatherIndex = gather.findColumn(gdb.columnIndex);
       gdb.dataType = gather.getColumnType(gdb.columnIndex);
       gdb.found = (gdb.gatherIndex >= 0);
       if( debug != null ) break;
     }
     return true;
   }

  //--------------------------------------------------------------------------------
  // Method: fillEnsemble(
  //           EchoConfig config,
  //           XtParadigmTfGather gather,
  //           Ensemble ensemble,
  //           boolean fillHeader,
  //           boolean fillData,
  //           ColumnMap mapBuffer,
  //           int sampleCount,
  //           float[] sampleBuffer )
  // Class:  EchosTraceXml
  // Purp:   Read header info and sample data for all traces in a gather
  //         and fill the given Ensemble.
  // Arguments:
  //   config - configuration defining the associated columns for obtain headers
  //   gather - XtParadigmTfGather containing the float data 
  //   ensemble - Ensemble data structure to fill
  //   fillHeader - whether to fill the header info
  //   fillData - whether to fill the sample data
  //   mapBuffer - map buffer used to read sample data from the trace gather
  //   sampleCount - number of samples in each trace of the gather
  //   sampleBuffer - sample buffer used to copy sample data into the ensemble
  // Returns:
  //   true when the ensemble was filled
  //--------------------------------------------------------------------------------
  public static boolean fillEnsemble(
      com.BrasaLin.Seismic.Echos.EchoConfig config,
      XtParadigmTfGather gather,
      Ensemble ensemble,
      boolean fillHeader,
      boolean fillData,
      ColumnMap mapBuffer,
      int sampleCount,
      float[] sampleBuffer ) throws Exception {

    DebugFlag[] debug = EchosInterfaceJNI.getDebugFlags();

    if(gather == null)
      throw new Exception(strings[1]);

    if(ensemble == null)
      throw new Exception(strings[38]);

    if((mapBuffer == null) && fillData)
      throw new Exception(strings[26]);

    if(fillHeader) {
      config.setDictionary(ensemble.dictionary());
      bindGatherIndices(gather, config);
    }

    int n = config.getBindingCount();
    int GATHER_SAMP_COUNT = gather.getSampleCount();
    if(fillData) {
      if(sampleCount != GATHER_SAMP_COUNT )
        throw new Exception(strings[30]);
      if(sampleBuffer == null)
        throw new Exception(strings[40]);
      if(sampleBuffer.length != GATHER_SAMP_COUNT )
        throw new Exception(strings[11]);
    }

    int numTraces = gather.getTraceCount();
    for(int i = 0; i < numTraces; i++) {
      EnsembleTrace trace = ensemble.addTrace();
      FloatArrayWrapper dest = trace.data();
      Column_Abstract header = trace.header();
      if( debug != null ) return fillHeader;
      if(fillHeader) {
        for(int k = 0; k < n; ++k ) {
          com.BrasaLin.Seismic.Echos.EchoConfig.ColumnBinding gdb = config.getBinding(k);
          if(gdb.gatherIndex >= 0) {
            if( gdb.dataType == TableProvider.XtTypeInt ) {
              int v = gather.getInt( i, gdb.gatherIndex);
              header.putInt(gdb.headerName, v);
            }
            else if( gdb.dataType == TableProvider.XtTypeFloat ) {
              float v = gather.getFloat( i, gdb.gatherIndex );
              header.putFloat( gdb.headerName, v );
            }
            else if( gdb.dataType == TableProvider.XtTypeDouble ) {
              double v = gather.getDouble( i, gdb.gatherIndex );
              header.putDouble( gdb.headerName, v );
            }
            else {
              header.putDouble(gdb.headerName, gdb.defaultValue);
            }
          } else {
            header.putDouble(gdb.headerName, gdb.defaultValue);
          }
          if( debug != null ) break;
        }
      }

      if(fillData) {
        float strt = 0.0f;
        float dt = (float) gather.getSampleInterval();
        gather.readSamples( i, mapBuffer, GATHER_SAMP_COUNT );

        for(int k = 0; k < GATHER_SAMP_COUNT; k++) {
          float val = ArrayUtil.valueAt(mapBuffer,k);
          sampleBuffer[k] = val;
          if( debug != null ) break;
        }

        dest.insertArray( sampleBuffer, GATHER_SAMP_COUNT );
        dest.setFirstSampleCoord( strt );
        dest.setSampleInterval( dt );
      }
      if( debug != null ) break;
    }

    Tools_Ensemble.computeAzimuthAndOffset( ensemble );
    return true;
  }

  //--------------------------------------------------------------------------------
  // Method: readTraces(
  //            XtParadigmTraceFile traceFile,
  //            EchoConfig config,
  //            Ensemble ensemble,
  //            long[] traceIds,
  //            int traceIdCount,
  //            boolean readHdr,
  //            boolean readData,
  //            float[] sampleBuffer)
  // Class:  EchosTraceXml
  // Purp:   Read the traces with the given IDs from the given file.
  //         IDs outside the range of the file are skipped.
  // Arguments:
  //   traceFile - XtParadigmTraceFile file from which to read traces
  //   config - configuration defining the associated columns for obtain headers
  //   ensemble - Ensemble data structure
  //   traceIds - array with IDs of traces to read
  //   traceIdCount - number of trace ids in the given array
  //   readHdr - whether to read the header info
  //   readData - whether to read sample data
  //   sampleBuffer - sample buffer for the trace data
  // Returns:
  //   true when the traces were read
  //--------------------------------------------------------------------------------
  public static boolean readTraces(
      XtParadigmTraceFile traceFile,
      com.BrasaLin.Seismic.Echos.EchoConfig config,
      Ensemble ensemble,
      long[] traceIds,
      int traceIdCount,
      boolean readHdr,
      boolean readData,
      float[] sampleBuffer) throws Exception {
    DebugFlag[] debug = EchosInterfaceJNI.getDebugFlags();
    try {
      if(traceFile == null)
        throw new Exception(strings[4]);

      long time1 = System.nanoTime();

      readHdr = readHdr && (config != null);

      int sampCount = traceFile.getSampleCount();
      readData = readData && (sampCount > 0) && (sampleBuffer != null);
      int sampleCount = sampCount;
      boolean retVal = true;
      float startTime = 0.0f;
      int count = Math.min(traceIdCount, traceIds.length);

      if (traceFile.getStatus() == 0 && !traceFile.open()) {
        throw new Exception(strings[49] + traceFile.getFileName());
      }

      long traceCount = traceFile.getTraceCount();

      XtTraceHeader traceHeader = new XtTraceHeader(traceFile);
      ColumnMap mapBuffer = ArrayUtil.createColumnMap(sampleCount);

      traceFile.setHeaderFormat(strings[42]);
      traceFile.setSampleFormat(strings[6]);

      for (int i = 0; i < count; i++) {
        long traceOffset = traceIds[i];
        if( debug != null ) return traceOffset != 0;
        if( (traceOffset >= 0) && (traceOffset < traceCount) ) {
          traceFile.readTrace(mapBuffer, sampleCount, 0, traceHeader, traceOffset);
        }
      }
      return retVal;
    } catch ( Exception e ) {
      ExceptionMonitor.add( e );
      throw e;
    }
  }

  public void processEnsemble( Ensemble ens, int[] ix, int ixCount, boolean longOffset, boolean gatherOp ) throws Exception {
  }

  private static Exception wrapException(Exception err) {
    return err;
  }

  private final static String[] strings;
  static {
    String[] decoded = new String[50];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 24;
    int pos = -1;
    int key = 54;
    boolean secondPart = false;
    while (true) {
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 3;
            break;
          case 1:
            mask = 60;
            break;
          case 2:
            mask = 17;
            break;
          case 3:
            mask = 127;
            break;
          case 4:
            mask = 95;
            break;
          case 5:
            mask = 13;
            break;
          default:
            mask = 14;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < packedLength) {
        // the char after each chunk holds the length of the next one
        chunkLength = packed.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      // the remaining strings come from a second block with another key
      secondPart = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 3;
      pos = -1;
      key = 78;
    }
    strings = decoded;
    surveyKey = strings[12];
    channelKey = strings[3];
    traceIdKey = strings[34];
    indexKey = strings[17];
    sourceKey = strings[31];
    lineKey = strings[22];
    rootTag = strings[29];
  }
}
