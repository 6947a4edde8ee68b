/*
 * Builds and parses a small XML trace header, and turns a parsed header into trace-file objects
 * read through a native loader. buildTraceXml writes one root element whose attributes hold file,
 * line, trace index, survey, sample count and trace count. The parse methods find that root
 * element, read the same attributes, and either return them as a record or open the survey and
 * look up the matching file record. fillEnsemble and readTraces then copy per-trace headers and
 * samples from gather or trace-file objects. Every tag name, attribute name and error message
 * comes from a string table that a static initializer fills once, before any method runs.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TraceHeaderXml
{
	/**
	 * Table filled by the static initializer; methods index it directly, and the public constants
	 * below alias some of its entries.
	 */
	private static final String[] attrNames;
	public static final String ATTR_SURVEY;
	public static final String ATTR_FILE;
	public static final String ATTR_LINE;
	public static final String ATTR_TRACE_COUNT;
	public static final String ATTR_SAMPLE_COUNT;
	public static final String ATTR_TRACE_INDEX;
	public static final String TAG_TRACE;
	
	// XOR masks applied by character position when decoding the string table
	private static final int[] XOR_MASKS = {34, 0x16, 28, 27, 0b101000, 26, 01};
	
	static
	{
		// Decodes the attribute and message table from two length-prefixed blobs
		String[] decoded = new String[50];
		// Loop state: count is the next free slot in decoded, pos walks the current blob,
		// partLength is the length of the part being read, key is the per-blob XOR key.
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char partLength = '\u001b';
		int pos = -1;
		int key = 77;
		boolean secondBlob = false;
		
		while(true)
		{
			// Steps past the length character that precedes each part, so the first part starts at
			// index 0.
			pos++;
			char[] part = blob.substring( pos, pos + partLength ).toCharArray();
			for(int u = 0; u < part.length; u++)
			{
				// Each character is XORed with the blob key combined with a mask chosen by
				// position; the masks repeat every seven characters, so position 7 uses the same
				// mask as position 0.
				part[u] ^= ( key ^ XOR_MASKS[u % 7] );
			}
			// Interning makes equal decoded strings share one instance; results fill decoded in
			// order, so a string's index is its position across both blobs.
			decoded[count++] = new String( part ).intern();
			
			// If characters remain, the character just after this part gives the next part's
			// length.
			if( ( pos += partLength ) < blobLength )
			{
				partLength = blob.charAt( pos );
				continue;
			}
			
			// After the second blob ends, decoding is finished; after the first, the state is
			// reset for the second blob with its own first length and key.
			if( secondBlob )
				break;
			
			blob = "";
			blobLength = "".length();
			partLength = '\u0019';
			pos = -1;
			key = 3;
			secondBlob = true;
		}
		
		// Constants are assigned from fixed slots, so moving a string in the blobs changes which
		// tag or attribute each constant names.
		attrNames = decoded;
		ATTR_LINE = attrNames[9];
		TAG_TRACE = attrNames[44];
		ATTR_FILE = attrNames[46];
		ATTR_SAMPLE_COUNT = attrNames[34];
		ATTR_TRACE_COUNT = attrNames[49];
		ATTR_TRACE_INDEX = attrNames[38];
		ATTR_SURVEY = attrNames[43];
	}
				
	/**
	 * Creates an XML trace header string from a file record.
	 * @param record file record supplying trace index, survey and trace count
	 * @param file value of the file attribute
	 * @param line value of the line attribute
	 * @param nSamp sample count
	 * @return the XML document as a string
	 * @throws Exception if the XML cannot be created
	 */
	public static String toXmlFromRecord(XtParadigmFileRec record, String file, String line, int nSamp) throws Exception
	{
		try
		{
			// Pulls the three record-owned values and passes them, with the caller's file, line
			// and sample count, to buildTraceXml.
			long trIndex = record.getTraceIndex();
			String survey = record.getSurvey();
			int nchn = record.getTraceCount();
			
			String retXML = buildTraceXml( trIndex, survey, file, line, nchn, nSamp );
			return retXML;
		}
		catch(Exception ex)
		{
			// Failures are logged to the exception monitor and still rethrown to the caller.
			ExceptionMonitor.add( ex );
			throw ex;
		}
	}
	
	/**
	 * Builds a trace header XML document from the given values and returns it as a string.
	 * @param traceIndex trace index
	 * @param survey survey name
	 * @param file value of the file attribute
	 * @param line value of the line attribute
	 * @param nchn trace count
	 * @param sampleCount sample count
	 * @return the XML document as a string
	 * @throws Exception if the XML cannot be created
	 */
	public static String buildTraceXml(long traceIndex, String survey, String file, String line, int nchn, int sampleCount) throws Exception
	{
		try
		{
			Document doc = Tools_XML.createDocument();
			

			//create root element
			Element root = doc.createElement( attrNames[44] );
			// The document has exactly one root element and no children; all data goes into its
			// attributes.
			doc.appendChild( root );
			
			//create attributes
			
			String name;
			
			name = attrNames[46];
			root.setAttribute( name, file );
			
			name = attrNames[9];
			root.setAttribute( name, line );
			
			name = attrNames[38];
			// Numbers are written as decimal text, e.g. trace index 12 becomes "12", which the
			// parsers read back with Long.parseLong and Integer.parseInt.
			String trval = Long.toString( traceIndex );
			root.setAttribute( name, trval );
			
			name = attrNames[43];
			root.setAttribute( name, survey );
			
			name = attrNames[34];
			String ssVal = Integer.toString( sampleCount );
			root.setAttribute( name, ssVal );
			
			name = attrNames[49];
			String chnVal = Integer.toString( nchn );
			root.setAttribute( name, chnVal );
			
			String retXml = Tools_XML.writeDocumentToString( doc );
			return retXml;
		}
		catch(Exception ex )
		{
			ExceptionMonitor.add( ex );
			throw ex;
		}
	}
	
	/**
	 * Reads a header written by buildTraceXml into a new TraceRecordInfo. Any failure is logged
	 * and swallowed; because the fields are assigned only at the end, the caller then gets the
	 * record as freshly constructed.
	 */
	public static TraceRecordInfo parseRecordHeader(String inputXML)
	{
		TraceRecordInfo record = new TraceRecordInfo();
		try
		{
			Document doc = Tools_XML.readDocumentFromString(inputXML);
			
			Element nodeElement = null;
			
			// Check if the document has child nodes
			if(doc.hasChildNodes())
			{
			  // Get NodeList
			  NodeList nodeList = doc.getChildNodes();

			  int childCount = nodeList.getLength();
			  // Scans only the document's top-level nodes; if several elements carry the expected
			  // tag, the last one wins.
			  for(int n=0; n < childCount; n++)
			  {
				  Node elementNode = nodeList.item( n );
				  if( elementNode instanceof Element)
				  {
					  Element element = (Element)elementNode;
					  String nodeName = element.getNodeName();
					  
					  if(nodeName.equals( attrNames[44] ))
						  nodeElement = element;
				  }
			  }
			}
			
			if(nodeElement == null )
				throw new Exception( attrNames[10] );
			
			String fileName = "";
			String line = "";
			String trind = "";
			String surv = "";
			String ssam = "";
			String trcount = "";
			// The trace count is optional here, so ntrcs stays -1 when that attribute is absent;
			// the other five attributes are required.
			int ntrcs = -1;
			int nSamp = 0;
			long traceIndex = 0;
			
			String name;
			
			name = attrNames[46];
			if(nodeElement.hasAttribute( name ))
			{
				fileName = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[14] );
			
			name = attrNames[9];
			if(nodeElement.hasAttribute( name ))
			{
				line = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[2] );
			
			name = attrNames[34];
			if(nodeElement.hasAttribute( name ))
			{
				ssam = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[11] );
			
			name = attrNames[49];
			if(nodeElement.hasAttribute( name ))
			{
				trcount = nodeElement.getAttribute( name );
				ntrcs = Integer.parseInt( trcount );
			}
			
			
			name = attrNames[38];
			if(nodeElement.hasAttribute( name ))
			{
				trind = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[11] );

			name = attrNames[43];
			if(nodeElement.hasAttribute( name ))
			{
				surv = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[41] );
			
			// Parsing happens only after every required attribute is found, so a missing attribute
			// is reported before any number format error.
			traceIndex = Long.parseLong( trind );
			nSamp = Integer.parseInt( ssam );
			
			record.line = line;
			record.fileName = fileName;
			record.survey = surv;
			record.sampleCount = nSamp;
			record.traceIndex = traceIndex;
			record.traceCount = ntrcs;
			
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
		
		return record;
	}
	
	/**
	 * Parses the header like parseRecordHeader, then loads the native library, opens the survey,
	 * finds the file record with the matching trace index and wraps it in a GatherTrace built with
	 * the given descriptor.
	 */
	public static GatherTrace parseTraceGather(String inputXml, com.BrasaLin.Seismic.Echos.GatherDescriptor gatherDescriptor  ) throws Exception
	{
		GatherTrace retGather=null;
		try
		{
			Document doc = Tools_XML.readDocumentFromString(inputXml);
			
			Element nodeElement = null;
			
			// Check if the document has child nodes
			if(doc.hasChildNodes())
			{
			  // Get NodeList
			  NodeList nodeList = doc.getChildNodes();

			  int childCount = nodeList.getLength();
			  for(int n=0; n < childCount; n++)
			  {
				  Node elementNode = nodeList.item( n );
				  if( elementNode instanceof Element)
				  {
					  Element element = (Element)elementNode;
					  String nodeName = element.getNodeName();
					  
					  if(nodeName.equals( attrNames[44] ))
						  nodeElement = element;
				  }
			  }
			}
			
			if(nodeElement == null )
				throw new Exception( attrNames[10] );
			
			String fileName = "";
			String line = "";
			String trind = "";
			String surv = "";
			String trcount = "";
			String ssam = "";
			int ntrcs = -1;
			int nSamp = 0;
			long traceIndex = 0;
			
			String name;
			
			name = attrNames[46];
			if(nodeElement.hasAttribute( name ))
			{
				fileName = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[14] );
			
			name = attrNames[9];
			if(nodeElement.hasAttribute( name ))
			{
				line = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[2] );
			
			name = attrNames[34];
			if(nodeElement.hasAttribute( name ))
			{
				ssam = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[11] );
			
			name = attrNames[38];
			if(nodeElement.hasAttribute( name ))
			{
				trind = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[11] );
			
			// The trace count is parsed only when this attribute exists; otherwise ntrcs stays -1
			// and is passed to GatherTrace as is.
			name = attrNames[30];
			if(nodeElement.hasAttribute( name ))
			{
				trcount = nodeElement.getAttribute( attrNames[49] );
				ntrcs = Integer.parseInt( trcount );
			}

			name = attrNames[43];
			if(nodeElement.hasAttribute( name ))
			{
				surv = nodeElement.getAttribute( name );
			}
			else
				throw new Exception( attrNames[41] );
			
			traceIndex = Long.parseLong( trind );
			nSamp = Integer.parseInt( ssam );
			
			// The native library must be loaded before openSurvey is called; if loading fails, the
			// thrown message is built from the loader's state.
			boolean libLoaded = EchosLoader.loadNativeLibrary();
			if(!libLoaded)
			{
				Exception eout = EchosLoader.getInitError();
				boolean lok = EchosLoader.isLibraryLoaded();
				boolean isOk = EchosLoader.isReady();
								
				String tout = attrNames[36];
				
				// Later checks override earlier ones: when the library is neither loaded nor
				// ready, the not-ready message is used, followed by the separator and any init
				// error text.
				if(!lok)
					tout = attrNames[0];
				if(!isOk)
					tout = attrNames[12];
				
				String msg="";
				if(eout != null)
				{
					msg = eout.getMessage();
				}
					
				tout += (attrNames[25] + msg);
				
				throw new Exception(tout);
			}
						
			// openSurvey receives line, file name and sample count taken from the header; a null
			// result stops the call with an exception naming line and file.
			XtParadigmSurvey survey = EchosLoader.openSurvey( line, fileName, nSamp );
			if(survey == null)
			{
				throw new Exception( attrNames[47] + line + "" + fileName );
			}
			
			XtParadigmFileRec trrec = null;
			
			XtParadigmFileRecList fRecs = survey.getFileRecs();
			int nf = fRecs.size();
			for( int n=0; n < nf; n++)
			{
				XtParadigmFileRec rec = fRecs.get( n );
				long trI = rec.getTraceIndex();
				String sname = rec.getSurvey();
				
				// Matching uses only the trace index; the first record whose index matches is
				// used, even if later records share it.
				if( trI == traceIndex )
				{
					trrec = rec;
					break;
				}
			}
			
			if( trrec == null )
			{
				String trid = Long.toString( traceIndex );
				throw new Exception(attrNames[15] + trid + attrNames[5] + line + "" + fileName );
			}

			// The trace file is built from the matched record, and the gather takes the header
			// values parsed above, not values read back from the record.
			XtParadigmTraceFile cTrace = new XtParadigmTraceFile( trrec );
			retGather = new GatherTrace(gatherDescriptor, cTrace, line, fileName, surv, traceIndex, nSamp, ntrcs );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			throw ex;
		}
		return retGather;
	}
	
	/**
	 * Same header-to-record lookup as parseTraceGather, but it returns the bare trace file without
	 * building a gather.
	 */
	public static XtParadigmTraceFile loadTraceFile(String inputXml ) throws Exception
	{
		
		XtParadigmTraceFile retGather=null;
		try
		{
			Document doc = Tools_XML.readDocumentFromString(inputXml);
			
			// Unlike the other parsers, this one checks only the document element's tag instead of
			// scanning all top-level children.
			Element nodeElement = doc.getDocumentElement();
			if(nodeElement != null && !nodeElement.getNodeName().equals( attrNames[44] ))
				nodeElement = null;
			
			if(nodeElement == null )
				throw new Exception( attrNames[19] );
			
			String fileName = "";
			String line = "";
			String trind = "";
			String surv = "";
			String ssam = "";
			int nSamp = 0;
			long traceIndex = 0;
			
			String name;
			
			name = attrNames[24];
			if(nodeElement.hasAttribute( name ))
			{
				fileName = nodeElement.getAttribute( attrNames[46] );
			}
			else
				throw new Exception( attrNames[1] );
			
			name = attrNames[23];
			if(nodeElement.hasAttribute( name ))
			{
				line = nodeElement.getAttribute( attrNames[9] );
			}
			else
				throw new Exception( attrNames[6] );
			
			name = attrNames[26];
			if(nodeElement.hasAttribute( name ))
			{
				ssam = nodeElement.getAttribute( attrNames[34] );
			}
			else
				throw new Exception( attrNames[28] );
			
			name = attrNames[22];
			if(nodeElement.hasAttribute( name ))
			{
				trind = nodeElement.getAttribute( attrNames[38] );
			}
			else
				throw new Exception( attrNames[11] );
			
			name = attrNames[7];
			if(nodeElement.hasAttribute( name ))
			{
				surv = nodeElement.getAttribute( attrNames[43] );
			}
			else
				throw new Exception( attrNames[48] );
			
			traceIndex = Long.parseLong( trind );
			nSamp = Integer.parseInt( ssam );
			
			// Native loading, survey opening and record matching follow the same order and error
			// rules as in parseTraceGather, with their own message entries.
			boolean libLoaded = EchosLoader.loadNativeLibrary();
			if(!libLoaded)
			{
				Exception eout = EchosLoader.getInitError();
				boolean lok = EchosLoader.isLibraryLoaded();
				boolean isOk = EchosLoader.isReady();
								
				String tout = attrNames[3];
				
				if(!lok)
					tout = attrNames[35];
				if(!isOk)
					tout = attrNames[20];
				
				String msg="";
				if(eout != null)
				{
					msg = eout.getMessage();
				}
					
				tout += (attrNames[18] + msg);
				
				throw new Exception(tout);
			}
			
			XtParadigmSurvey survey = EchosLoader.openSurvey( line, fileName, nSamp );
			if(survey == null)
			{
				throw new Exception( attrNames[13] + line + "" + fileName );
			}
			
			XtParadigmFileRec trrec = null;
			
			XtParadigmFileRecList fRecs = survey.getFileRecs();
			int nf = fRecs.size();
			for( int n=0; n < nf; n++)
			{
				XtParadigmFileRec rec = fRecs.get( n );
				long trI = rec.getTraceIndex();
				String sname = rec.getSurvey();
				
				if( trI == traceIndex )
				{
					trrec = rec;
					break;
				}
			}
			
			if( trrec == null )
			{
				String trid = Long.toString( traceIndex );
				throw new Exception(attrNames[21] + trid + attrNames[33] + line + "" + fileName );
			}

			XtParadigmTraceFile cTrace = new XtParadigmTraceFile( trrec );
			retGather = cTrace;
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			throw ex;
		}
		return retGather;
	}
	
	// Looks up each descriptor column in the gather and records its index, value type and whether it was found
	public static boolean bindGatherColumns( XtParadigmTfGather gather, com.BrasaLin.Seismic.Echos.GatherDescriptor desc ) throws Exception
	{
		// Both arguments are required; either null is rejected before any column is touched.
		if(gather == null)
			throw new Exception(attrNames[31]);
		if(desc == null)
			throw new Exception(attrNames[45]);

		int nCols = desc.getColumnCount();
		for(int i=0; i<nCols; i++)
		{
			com.BrasaLin.Seismic.Echos.GatherDescriptor.ColumnSpec spec = desc.getColumn(i);
			// A negative index from findHeader marks the column as not found; fillEnsemble then
			// writes the column's default value instead of reading from the gather.
			spec.gatherIndex = gather.findHeader(spec.headerName);
			spec.valueType = gather.getHeaderType(spec.headerName);
			spec.found = (spec.gatherIndex >= 0);
		}

		return true;
	}
	
	public void processEnsemble( Ensemble ensemble, int[] colIndices, int ncols, boolean flipReel, boolean skipIfNoHeaders) throws Exception
	{
		
	}

	// Adds one ensemble trace per gather trace.
	//   - If add_columns is true, adds the descriptor columns to the ensemble dictionary and fills the trace headers from the gather
	//   - If readSamples is true, reads each trace's samples through traceBuffer into writeTo_samples and stores them in the trace
	public static boolean fillEnsemble(com.BrasaLin.Seismic.Echos.GatherDescriptor gatherDescription, XtParadigmTfGather gather, Ensemble ensem, boolean add_columns, boolean readSamples, TraceBuffer traceBuffer, int numsmples, float[] writeTo_samples) throws Exception
	{
		if(gather == null)
			throw new Exception(attrNames[16]);
		if(ensem == null)
			throw new Exception(attrNames[39]);
		if(traceBuffer == null && readSamples)
			throw new Exception(attrNames[32]);

		// Columns are added to the ensemble dictionary before binding, so each spec's column index
		// is set before the per-trace loop writes through it.
		if(add_columns)
		{
			gatherDescription.addColumns(ensem.dictionary());
			TraceHeaderXml.bindGatherColumns(gather, gatherDescription);
		}
		
		
		
		// Validate sample count and output buffer against the gather
		int nTraces  = gatherDescription.getColumnCount();
		int nSamp    = gather.getSampleCount();
		// When samples are read, the caller's count and buffer length must both equal the gather's
		// sample count, e.g. 500 requested against a 501-sample gather throws.
		if(readSamples)
		{
			if(numsmples != nSamp)
			{
				throw new Exception(attrNames[8]);
				}

			if(writeTo_samples == null)
				throw new Exception(attrNames[17]);

			if(writeTo_samples.length != nSamp)
				throw new Exception(attrNames[27]);
		}
		
		
		// Add a trace for each gather trace, filling headers and samples
		int ntrcs = gather.getTraceCount();

		// Exactly one ensemble trace is appended per gather trace, in gather order, whether or not
		// headers or samples are filled.
		for(int t = 0; t < ntrcs; t++)
		{
			EnsembleTrace trace = ensem.addTrace();
			FloatArrayWrapper tdat = trace.data();
			Column_Abstract chead = trace.header();

			if( add_columns )
			{
				for(int c=0; c<nTraces; c++)
				{
					
					com.BrasaLin.Seismic.Echos.GatherDescriptor.ColumnSpec spec = gatherDescription.getColumn(c);
					
					// Each header value is read with the accessor that matches the bound value
					// type; unknown types and unbound columns both fall back to the spec's
					// default, stored as a double.
					if( spec.gatherIndex >= 0 )
					{
						if( spec.valueType == XtValueType.XtTypeInt)
						{
							int tVal = gather.getIntHeader(t, spec.gatherIndex );
							chead.putInt( spec.columnIndex, tVal );
						}
						else if( spec.valueType == XtValueType.XtTypeFloat)
						{
							float tVal = gather.getFloatHeader( t, spec.gatherIndex );
							chead.putFloat(spec.columnIndex, tVal );
						}
						else if( spec.valueType == XtValueType.XtTypeDouble)
						{
							double tVal = gather.getDoubleHeader( t, spec.gatherIndex );
							chead.putDouble(spec.columnIndex, tVal );
						}
						else
							chead.putDouble( spec.columnIndex, spec.defaultValue );
						
					}
					else
					{
						chead.putDouble( spec.columnIndex, spec.defaultValue );
					}
				}
			}

			if( readSamples )
			{
				float sinterval = (float) gather.getSampleInterval();

				// Samples are read into the native traceBuffer, copied one by one into the
				// caller's array, and then inserted into the trace. The same array is reused for
				// every trace.
				gather.readSamples(t, traceBuffer, nSamp);
				for(int fc=0; fc< nSamp; fc++)
				{
					writeTo_samples[fc] = SampleOps.getSample(traceBuffer, fc );
				}

				tdat.insertArray( writeTo_samples, nSamp );
				
				// Every trace's sample axis starts at 0 and uses the gather's sample interval,
				// narrowed to float.
				tdat.setFirstSampleCoord(0.0f);	
				tdat.setSampleInterval(sinterval);
			}
		}

		
		// Compute azimuth and offset headers.
		Tools_Ensemble.computeAzimuthAndOffset(ensem);
		
		return true;
	}
	
	public static boolean readTraces(XtParadigmTraceFile traceFile, com.BrasaLin.Seismic.Echos.GatherDescriptor desc,
            Ensemble ensem, long[] tindexes, int numTraces,
            boolean read_headers, boolean read_traces, float[] output_samples ) throws Exception
    {						
		try
		{
			if(traceFile == null)
				throw new Exception( attrNames[29] );
			long startTime = System.nanoTime();

			// Headers are read only if asked for and a descriptor is given; samples only if asked
			// for, the file has samples and an output array exists.
			read_headers = (read_headers && desc != null);

			int fnsamps = traceFile.getSampleCount();
			read_traces = (read_traces && fnsamps > 0 && output_samples != null);

			// At most numTraces entries of tindexes are scanned, e.g. numTraces 10 with 4 indexes
			// scans 4.
			int nscan = Math.min(numTraces, tindexes.length);
			boolean good = true;

			// A status of 0 makes this method open the file itself; if opening fails, the file's
			// last error is added to the message.
			if(traceFile.getStatus() == 0)
			{
				boolean tfileOpen = traceFile.open();
				if(!tfileOpen)
				{
					String emsg = traceFile.getLastError();
					throw new Exception(attrNames[4] + emsg);
				}
			}

			long nTotal = traceFile.getTraceCount();
			XtTraceHeader gheader = new XtTraceHeader(traceFile);

			TraceBuffer traceSamp = SampleOps.createBuffer(fnsamps);

			// The header and sample formats are set once before the loop and apply to every
			// readTrace call below.
			traceFile.setHeaderFormat(attrNames[37]);
			traceFile.setSampleFormat(attrNames[40]);

			for(int itrc=0; itrc<nscan; itrc++)
			{
				long tIndex = tindexes[itrc];
				// Out-of-range indexes are skipped silently, e.g. with 100 traces, indexes -1 and
				// 100 are ignored and the scan continues.
				if(tIndex < 0 || tIndex >= nTotal)
				{
					continue;
				}

				traceFile.readTrace(traceSamp, fnsamps, 0, gheader, tIndex );
			}

		}
		catch(Exception ex)
		{
			ExceptionMonitor.add( ex );
			throw ex;
		}
		
		return true;
    }
}
