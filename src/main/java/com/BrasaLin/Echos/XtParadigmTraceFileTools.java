/*
 * Builds and parses a small XML descriptor: a single EchosTraceFile element whose attributes carry
 * host, survey, file ID, logical name, survey type and line ID. getFileRecXmlDescriptor writes
 * that string, and getTraceFileInfo, createNewSeismicTraceFile and createNewTraceFile read it
 * back. The two create methods then initialize XtEchos, fetch the survey, find the file record
 * whose ID matches and wrap it in trace file objects. The gather form of populateEnsemble first
 * resolves header word indexes and types through prepareEchos_Dictionary and then appends one
 * ensemble trace per gather trace. Failures are recorded with ExceptionMonitor and rethrown,
 * except in getTraceFileInfo, which records the failure and returns.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XtParadigmTraceFileTools
{
	// -------------  Local Constants ---------------
	
	public static final String Lname = "Lname";
	public static final String Host = "Host";
	public static final String Survey = "Survey";
	public static final String LineID = "LineID";
	public static final String SurveyType = "SurveyType";
	public static final String FileID = "FileID";
	/**
	 * Name of the root element; the parsers throw Missing Element when no top-level element
	 * carries this name.
	 */
	public static final String EchosTraceFile = "EchosTraceFile";
	
	// ------------- getFileRecXmlDescriptor --------------
	
	public static String getFileRecXmlDescriptor(XtParadigmFileRec fileRec, String sHost, String sSurvey, int iSurveyType) throws Exception
	{
		// Takes file ID, logical name and line ID from the record and delegates to the
		// six-argument overload; host, survey and survey type come from the caller.
		try
		{
			long fileID = fileRec.GetFileID();
			String sLname = fileRec.GetLname();
			int iLineID = fileRec.GetLineID();
			
			String sXml = getFileRecXmlDescriptor(fileID, sLname, sHost, sSurvey, iLineID, iSurveyType);

			return sXml;
		}
		catch (Exception error)
		{
			// The error is recorded before being rethrown, so the caller still receives the same
			// exception object.
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	// ------------ getFileRecXmlDescriptor -----------------------
	
	public static String getFileRecXmlDescriptor(long fileID, String sLname, String sHost, String sSurvey, int iLineID, int iSurveyType) throws Exception
	{
		try
		{
			String sXml="";
			
			Document xmlDoc = Tools_XML.createDocument();
						
			Element root = xmlDoc.createElement(EchosTraceFile);
			xmlDoc.appendChild(root);
			// ---------------------------------------------------------------------
			
			root.setAttribute(Host, sHost);
			root.setAttribute(Survey, sSurvey);
			root.setAttribute(FileID, Long.toString(fileID));
			root.setAttribute(Lname, sLname);
			root.setAttribute(SurveyType, Integer.toString(iSurveyType));
			root.setAttribute(LineID, Integer.toString(iLineID));

			// ---------------------------------------------------------------------
			
			sXml = Tools_XML.writeDocumentToString(xmlDoc);

			return sXml;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	// ---------- getTraceFileInfo --------------

	public static EchosTraceFileInfo getTraceFileInfo(String sXml)
	{
		// Created outside the try, so the caller always gets an object back; its fields keep their
		// constructor defaults unless every step below succeeds.
		EchosTraceFileInfo info = new EchosTraceFileInfo();

		try
		{
			Document doc = Tools_XML.readDocumentFromString(sXml);
			
			boolean bHasChildNodes = doc.hasChildNodes();
			Element root = null;
			
			if (bHasChildNodes)
			{
				// Scans the document's top-level children and keeps an element only when its name
				// matches; the instanceof test skips comments and processing instructions.
				NodeList nodeList = doc.getChildNodes();
				int nNodes = nodeList.getLength();
				for (int i = 0; i < nNodes; i++)
				{
					Node node = nodeList.item(i);
					if (node instanceof Element)
					{
						Element e = (Element) node;
						if (e.getNodeName().equals(EchosTraceFile))
						{
							root = e;
						}
					}
				}
			}
			
			if (root == null)
			{
				throw new Exception("Missing Element :  " + EchosTraceFile);
			}
			
			String sHost = "";
			String sSurvey = "";
			String sFileID = "";
			String sLname = "";
			String sSurveyType = "";
			String sLine = "";
			
			// LineID is the only optional attribute, and -1 is the value left when it is absent.
			int iLineID = -1;
			int iSurveyType = 0;
			long iFileID = 0;

			// -----------------------------------------
			
			if (root.hasAttribute(Host))
			{
				sHost = root.getAttribute(Host);
			}
			else
			{
				throw new Exception("Missing attribute '" + Host + "'");
			}
			
			// ----------------------------------------------
			
			if (root.hasAttribute(Survey))
			{
				sSurvey = root.getAttribute(Survey);
			}
			else
			{
				throw new Exception("Missing attribute '" + Survey + "'");
			}

			// ----------------------------------------------------------------------------------
			
			if (root.hasAttribute(SurveyType))
			{
				sSurveyType = root.getAttribute(SurveyType);
			}
			else
			{
				throw new Exception("Missing attribute '" + SurveyType + "'");
			}
			
			// ---------------------------------------------------------------------------------
			
			if (root.hasAttribute(LineID))
			{
				sLine = root.getAttribute(LineID);
				// A non-numeric LineID makes parseInt throw NumberFormatException, which the catch
				// below records.
				iLineID = Integer.parseInt(sLine);
			}
			
			// ---------------------------------------------------------------------------------
			
			if (root.hasAttribute(FileID))
			{
				sFileID = root.getAttribute(FileID);
			}
			else
			{
				throw new Exception("Missing attribute '" + FileID + "'");
			}
			
			// ---------------------------------------------------------
			
			if (root.hasAttribute(Lname))
			{
				sLname = root.getAttribute(Lname);
			}
			else
			{
				throw new Exception("Missing attribute '" + Lname + "'");
			}
			// ------------------------------------------------------------------
			
			iFileID = Long.parseLong(sFileID);
			iSurveyType = Integer.parseInt(sSurveyType);
			
			
			
			// ---------------------------------------
			
			info.Survey = sSurvey;
			info.Host = sHost;
			info.Lname = sLname;
			info.SurveyType = iSurveyType;
			info.FileID = iFileID;
			info.LineID = iLineID;
		}
		catch (Exception error)
		{
			// The error is not rethrown; the caller gets the unfilled info object instead of an
			// exception.
			ExceptionMonitor.add(error);
		}

		return info;
	}

	// -------------------- createNewSeismicTraceFile -----------------

	public static EchosSeismicFile createNewSeismicTraceFile(String sXml, Echos_Dictionary dict) throws Exception
	{
		// Parses the descriptor with the same rules as getTraceFileInfo but throws on failure,
		// connects to Echos, finds the file record in the survey and wraps it in an
		// EchosSeismicFile together with dict and the parsed values.
		try
		{
			EchosSeismicFile traceFile = null;

			
			Document doc = Tools_XML.readDocumentFromString(sXml);
			
			boolean bHasChildNodes = doc.hasChildNodes();
			Element root = null;

			if (bHasChildNodes)
			{
				NodeList nodeList = doc.getChildNodes();
				int nNodes = nodeList.getLength();
				for (int i = 0; i < nNodes; i++)
				{
					Node node = nodeList.item(i);
					if (node instanceof Element)
					{
						Element e = (Element) node;
						String sName = e.getNodeName();
						if (sName.equals(EchosTraceFile))
						{
							root = e;
						}
					}
				}
			}
				
			if (root == null)
			{
				String sErrMsg = "Missing Element :  " + EchosTraceFile;
				throw new Exception(sErrMsg);
			}

			// ---------------------------------------------------------------------
			String sHost = "";
			String sSurvey = "";
			String sFileID = "";
			String sLname = "";
			String sSurveyType = "";

			// When LineID is absent, -1 is passed on to the EchosSeismicFile constructor.
			int iLineID = -1;
			int iSurveyType = 0;
			long iFileID = 0;
			
			// ---------------------------------------------------------------------

			if (root.hasAttribute(Host))
			{
				sHost = root.getAttribute(Host);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + Host + "'";
				throw new Exception(sErrMsg);
			}
			
			// ----------------------------------------------------------------------------------

			if (root.hasAttribute(Survey))
			{
				sSurvey = root.getAttribute(Survey);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + Survey + "'";
				throw new Exception(sErrMsg);
			}

			if (root.hasAttribute(SurveyType))
			{
				sSurveyType = root.getAttribute(SurveyType);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + SurveyType + "'";
				throw new Exception(sErrMsg);
			}
			
			// ---------------------------------------------------------------------------------
			
			if (root.hasAttribute(FileID))
			{
				sFileID = root.getAttribute(FileID);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + FileID + "'";
				throw new Exception(sErrMsg);
			}
			
			// ----------------------------------------------------------------------------------
					
			if (root.hasAttribute(LineID))
			{
				String sLine = root.getAttribute(LineID);
				iLineID = Integer.parseInt(sLine);
			}
			
			// ---------------------------------------------------------
			
			if (root.hasAttribute(Lname))
			{
				sLname = root.getAttribute(Lname);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + Lname + "'";
				throw new Exception(sErrMsg);
			}

			// --------------------------------------------------------
			
			iFileID = Long.parseLong(sFileID);
			
			iSurveyType = Integer.parseInt(sSurveyType);
			
			
			// ----------------------------------------------------------------------
			// -------------  Initialze an Echos Connection ------------
			
			boolean bEchosInitializedOk = XtEchos.initialize();
			
			// Initialization has to succeed before getParadigmSurvey is called; when it fails, the
			// message is built from the status flags and the last error.
			if (bEchosInitializedOk == false)
			{
				Exception lastError = XtEchos.getLastInitializeError();
				
				boolean bLoadLibraryOK = XtEchos.getLoadEposLibraryOK();
				boolean initializeParadigmOK = XtEchos.getInitializeParadigmEnvironmentOK();
				
				String sError = "Error connecting to Echos";
				// A library-load failure is reported before an environment-initialization one.
				if (!bLoadLibraryOK)
				{
					sError = "Error loading Echos library";;
				}
				
				else if (!initializeParadigmOK)
				{
					sError = "Error calling PG_InitializeApplication";
				}
				
				// With no last error, the details stay empty and the message reads, for example,
				// "Error connecting to Echos : ".
				String sErrorDetails = "";
				if (lastError != null)
				{
					sErrorDetails = lastError.getMessage();
				}
				
				String sException = sError + " : " + sErrorDetails;
				throw new Exception(sException);
			}
			
			// ---------------------------------------------------------------------------
			
			XtParadigmSurvey survey = XtEchos.getParadigmSurvey(sSurvey, sHost, iSurveyType);
			
			// A survey that cannot be resolved is reported as sSurvey@sHost, for example "null
			// survey S1@node1".
			if (survey == null)
			{
				String sException = "null survey " + sSurvey + "@" + sHost;
				throw new Exception(sException);
			}
			
			// ------------------------------------------------------
			// -------- Find the file rec to read from -------------
			
			XtParadigmFileRec foundFileRec = null;
			
			XtParadigmFileRecList fileRecList = survey.getFileRecList();
			
			int nFiles = fileRecList.size();
			
			// Linear search in list order; the break keeps the first record with the requested ID,
			// so duplicate IDs resolve to the earliest one.
			for (int i = 0; i < nFiles; i++)
			{
				XtParadigmFileRec fileRec = fileRecList.get(i);
				
				long tmpFileID = fileRec.GetFileID();
				fileRec.GetLname();
				
				if (tmpFileID == iFileID)
				{
					foundFileRec = fileRec;
					break;
				}
			}
			
			// An empty list or no matching ID gives, for example, "Unable to find fileid : 42 in
			// Survey S1@node1".
			if (foundFileRec == null)
			{
				String sErrMsg = "Unable to find fileid : " + Long.toString(iFileID) + " in Survey " + sSurvey + "@" + sHost;
				throw new Exception(sErrMsg);
			}
			// ----------------------------------------------------------------------------
			// ------------------------------------------------------------------------------------------------
								
			XtParadigmTraceFile echosTraceFile = new XtParadigmTraceFile(foundFileRec);
			
			// ------------------------------------------------------------------------------------------------------------------------
			// ----------------------------------------------------- Now create ---------------------------------------------
			
			traceFile = new EchosSeismicFile(dict, echosTraceFile, sSurvey, sHost, sLname, iFileID, iSurveyType, iLineID);
			
														
			// ---------------------------------------------
			
			return traceFile;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	// -------------- createNewTraceFile ---------
	
	public static XtParadigmTraceFile createNewTraceFile(String sXml) throws Exception
	{
		// Same flow as createNewSeismicTraceFile, but it takes the document element directly,
		// never reads LineID and returns the bare XtParadigmTraceFile.
		try
		{
		
			Document doc = Tools_XML.readDocumentFromString(sXml);
			
			Element root = doc.getDocumentElement();
			// A root element with another name is treated the same as a missing one.
			if ((root != null) && !root.getNodeName().equals(EchosTraceFile))
			{
				root = null;
			}
			if (root == null)
			{
				String sErrMsg = "Missing Element :  " + EchosTraceFile;
				throw new Exception(sErrMsg);
			}
			
			// ---------------------------------------------------------------------
			String sHost = "";
			String sSurvey = "";
			String sFileID = "";
			String sLname = "";
			String sSurveyType = "";
						
			int iSurveyType = 0;
			long iFileID = 0;
			
			// ---------------------------------------------------------------------

			if (root.hasAttribute(Host))
			{
				sHost = root.getAttribute(Host);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + Host + "'";
				throw new Exception(sErrMsg);
			}
			
			// ----------------------------------------------------------------------------------

			if (root.hasAttribute(Survey))
			{
				sSurvey = root.getAttribute(Survey);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + Survey + "'";
				throw new Exception(sErrMsg);
			}

			if (root.hasAttribute(SurveyType))
			{
				sSurveyType = root.getAttribute(SurveyType);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + SurveyType + "'";
				throw new Exception(sErrMsg);
			}
			
			// ---------------------------------------------------------------------------------
			
			if (root.hasAttribute(FileID))
			{
				sFileID = root.getAttribute(FileID);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + FileID + "'";
				throw new Exception(sErrMsg);
			}
						
			// ---------------------------------------------------------
			
			if (root.hasAttribute(Lname))
			{
				sLname = root.getAttribute(Lname);
			}
			else
			{
				String sErrMsg = "Missing attribute '" + Lname + "'";
				throw new Exception(sErrMsg);
			}

			// --------------------------------------------------------
			
			iFileID = Long.parseLong(sFileID);
			
			iSurveyType = Integer.parseInt(sSurveyType);
			
			
			// ----------------------------------------------------------------------
			// -------------  Initialze an Echos Connection ------------
			
			boolean bEchosInitializedOk = XtEchos.initialize();
			
			// Same connection check as in createNewSeismicTraceFile, run before the survey lookup.
			if (bEchosInitializedOk == false)
			{
				Exception lastError = XtEchos.getLastInitializeError();
				
				boolean bLoadLibraryOK = XtEchos.getLoadEposLibraryOK();
				boolean initializeParadigmOK = XtEchos.getInitializeParadigmEnvironmentOK();
				
				String sError = "Error connecting to Echos";
				if (!bLoadLibraryOK)
				{
					sError = "Error loading Echos library";;
				}
				
				else if (!initializeParadigmOK)
				{
					sError = "Error calling PG_InitializeApplication";
				}
				
				String sErrorDetails = "";
				if (lastError != null)
				{
					sErrorDetails = lastError.getMessage();
				}
				
				String sException = sError + " : " + sErrorDetails;
				throw new Exception(sException);
			}
			
			// ---------------------------------------------------------------------------
			
			XtParadigmSurvey survey = XtEchos.getParadigmSurvey(sSurvey, sHost, iSurveyType);
			
			if (survey == null)
			{
				String sException = "null survey " + sSurvey + "@" + sHost;
				throw new Exception(sException);
			}
			
			// ------------------------------------------------------
			// -------- Find the file rec to read from -------------
			
			XtParadigmFileRec foundFileRec = null;
			
			XtParadigmFileRecList fileRecList = survey.getFileRecList();
			
			int nFiles = fileRecList.size();
			
			// First record whose ID matches wins; an empty list falls through to the exception
			// below.
			for (int i = 0; i < nFiles; i++)
			{
				XtParadigmFileRec fileRec = fileRecList.get(i);
				
				long fileID = fileRec.GetFileID();
				fileRec.GetLname();
				
				if (fileID == iFileID)
				{
					foundFileRec = fileRec;
					break;
				}
			}
			
			if (foundFileRec == null)
			{
				String sErrMsg = "Unable to find fileid : " + Long.toString(iFileID) + " in Survey " + sSurvey + "@" + sHost;
				throw new Exception(sErrMsg);
			}
			// ----------------------------------------------------------------------------
			// ------------------------------------------------------------------------------------------------
								
			XtParadigmTraceFile traceFile = new XtParadigmTraceFile(foundFileRec);
						
			// ---------------------------------------------
			
			return traceFile;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	// ---------------------------- prepareEchos_Dictionary ----------------------------------
	
	public static boolean prepareEchos_Dictionary(XtParadigmTfGather gather, Echos_Dictionary dictionary) throws Exception
	{
		// For each dictionary entry, looks up the header named by EchosHeader in the gather and
		// stores its word index and type; a negative index marks the entry invalid. The method
		// returns true whenever it does not throw.
		if (gather == null)
		{
			throw new Exception("null gather");
		}
		
		if (dictionary == null)
		{
			throw new Exception("null dictionary");
		}
		
		int nEntries = dictionary.entryCount();
		
		for (int i = 0; i < nEntries; i++)
		{
			Echos_Dictionary.Entry entry = dictionary.getEntry(i);
			
			// Index and type are overwritten on every call, so the entries describe the last
			// gather prepared.
			entry.EchosHeaderWordIndex = gather.getHeaderWordIndex(entry.EchosHeader);
			
			// ------------------------------------------------------------------------
			// ------------ Make sure the xt_type is correct ----------------------
			
			XtType echosHeaderXtType = gather.getHeaderXtType(entry.EchosHeader);
			entry.EchosType = echosHeaderXtType;
			
			// --------------------------------------------------------------------------------------------
			// --------------------------------------------------------------------------------------------
			
			entry.Valid = entry.EchosHeaderWordIndex >= 0;
		}
		
		return true;
	}
	
	// -------------------- populateEnsemble ------------------------------
	
	public static boolean populateEnsemble(Echos_Dictionary dictionary, XtParadigmTfGather echosGather, Ensemble ensemble, boolean bGetHeaders, boolean bGetSamples, SWIGTYPE_p_float swigFloatArray, int nSwigFloatArraySamples, float[] sampleFloatArray) throws Exception
	{
		// Appends one EnsembleTrace per gather trace and optionally fills headers and samples. For
		// samples, the caller supplies a native buffer and a Java array, each sized to the
		// gather's sample count. Azimuth and offset are computed at the end.
		if (echosGather == null)
		{
			throw new Exception("null echosGather");
		}
		
		if (ensemble == null)
		{
			throw new Exception("null Ensemble");
		}
		
		// The native buffer is required only when samples are requested.
		if ((swigFloatArray == null) && bGetSamples)
		{
			throw new Exception("null float array");
		}
		
		// ----------------------------------------------------------------------------
		
		if (bGetHeaders)
		{
			// Header mapping is prepared once, before the trace loop: ensemble header slots first,
			// then gather word indexes and types, which the loop below reads from each entry.
			dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			prepareEchos_Dictionary(echosGather, dictionary);
		}
		
		int nHeaders = dictionary.entryCount();
	
		// ----------------------------------------------------------------------------

		int nSamples = echosGather.getNumSamples();
		if (bGetSamples)
		{
			// Both buffers must match the gather exactly; for 1000 samples, nSwigFloatArraySamples
			// and sampleFloatArray.length must each be 1000.
			if (nSwigFloatArraySamples != nSamples)
			{
				throw new Exception("invalid swig sample count");
			}
			
			if (sampleFloatArray == null)
			{
				throw new Exception("null float array");
			}
			
			if (sampleFloatArray.length != nSamples)
			{
				throw new Exception("invalid float array sample count");
			}
		}
		
		// ----------------------------------------------------------------------
		
		int nTraces = echosGather.getNumTraces();
		
		for (int iTrace = 0; iTrace < nTraces; iTrace++)
		{						
			// A trace is appended even when neither headers nor samples are requested, so the
			// ensemble grows by nTraces on every call.
			EnsembleTrace ensembleTrace = ensemble.addTrace();
			
			FloatArrayWrapper sampleArray = ensembleTrace.data();
			Column_Abstract headers = ensembleTrace.header();
			
			// -------------------------------------------------------------------------------------------------
			// -----------------------------------------------------------------------------------------------------
			
			if (bGetHeaders)
			{
				for (int iHeader = 0; iHeader < nHeaders; iHeader++)
				{
					Echos_Dictionary.Entry headerEntry = dictionary.getEntry(iHeader);
					
					// Headers the gather lacks, and headers of an unrecognized type, receive the
					// entry's DefaultValue written as a double.
					if (headerEntry.EchosHeaderWordIndex >= 0)
					{
						// The getter and putter are chosen to match the type found by
						// prepareEchos_Dictionary.
						if (headerEntry.EchosType == XtType.XtTypeInt)
						{
							int iVal = echosGather.getHeaderInt(iTrace, headerEntry.EchosHeaderWordIndex);
							headers.putInt(headerEntry.HeaderIndex, iVal);
						}
						else if (headerEntry.EchosType == XtType.XtTypeFloat)
						{
							float fVal = echosGather.getHeaderFloat(iTrace, headerEntry.EchosHeaderWordIndex);
							headers.putFloat(headerEntry.HeaderIndex, fVal);
						}
						else if (headerEntry.EchosType == XtType.XtTypeDouble)
						{
							double dVal = echosGather.getHeaderDouble(iTrace, headerEntry.EchosHeaderWordIndex);
							headers.putDouble(headerEntry.HeaderIndex, dVal);
						}
						else
						{
							// ----------- Unknown type, use default from dictionary ----------
							headers.putDouble(headerEntry.HeaderIndex, headerEntry.DefaultValue);
						}
					}
					else
					{
						headers.putDouble(headerEntry.HeaderIndex, headerEntry.DefaultValue);
					}
				}
			}	
			
			// ------------------------------------------------------------------------------------------
			// ---------------------------------------------------------------------------------------------
						
			if (bGetSamples)
			{
				// ---------------------------------- Trace time parameters ------------------------------
				
				float fTraceTime0 = 0;
				// The time axis starts at 0 with the gather's interval in milliseconds; at 2 ms,
				// sample 10 sits at 20 ms.
				float fSampleInterval = (float) echosGather.getSampleIntervalInMilliseconds();
				
				// ---------------------------------------------------------------------------------
				// --------------------------------------------------------------------------------
				
				echosGather.getTraceData(iTrace, swigFloatArray, nSamples);
				
				// getTraceData fills the native buffer, then each value is copied into the Java
				// array, one floatArray_getitem call per sample.
				for (int iSample = 0; iSample < nSamples; iSample++)
				{
					float fSample = EchosInterface.floatArray_getitem(swigFloatArray, iSample);
					sampleFloatArray[iSample] = fSample;
				}
				
				// --------------------------------------------------------------------------------------
				
				sampleArray.insertArray(sampleFloatArray, nSamples);
				// The first-sample coordinate and interval are set after the samples are inserted,
				// for every trace.
				sampleArray.setFirstSampleCoord(fTraceTime0);
				sampleArray.setSampleInterval(fSampleInterval);
			}
		}
		
		// Runs once after every trace has been appended, over the whole ensemble.
		Tools_Ensemble.computeAzimuthAndOffset(ensemble);
		
		return true;
		
	}

	// --------------------------- populateEnsemble -----------------------
	
	public static boolean populateEnsemble(XtParadigmTraceFile traceFile, Echos_Dictionary dict, Ensemble ensemble, long[] indices, int indexCount, boolean bGetHeaders, boolean bGetData, float[] traceDataArray) throws Exception
	{
		// Opens the file if needed, allocates a native buffer of one trace length and reads each
		// in-range index into it with a shared header object, then frees the buffer and returns
		// true.
		try
		{
			if (traceFile == null)
			{
				throw new Exception("null trace file");
			}
			
			
			System.nanoTime();
					
			// Headers count as requested only when a dictionary is given, and data only when the
			// trace length is positive and an array is supplied.
			bGetHeaders = bGetHeaders && (dict != null);
			
			int nSamplesPerTrace = traceFile.GetTraceLen();
			
			bGetData = bGetData && (nSamplesPerTrace > 0) && (traceDataArray != null);
			
			// ---------------------------------------------------------------------------------------------------
			// ---------------------------------------------------------------------------------------------------
			
			boolean isFirstTrace = true;
			float traceTime0 = 0;
			
			// ------------------------------------------------------------------------------------------------------
			// -------------------------------------------------------------------------------------------------------
			
			indexCount = Math.min(indexCount, indices.length);
			
			// IsOpened returning 0 means closed; only then is Open called, so a file that is
			// already open is reused.
			if (traceFile.IsOpened() == 0)
			{
				boolean bOk = traceFile.Open();
				if (!bOk)
				{
					throw new Exception("Unable to open Echos trace file : " + traceFile.GetLogicalName());
				}
			}
			
			long traceCount = traceFile.GetNumTraces();
			
			// One header object serves every ReadTrace call in the loop.
			XtTraceHeader traceHeader = new XtTraceHeader(traceFile);
						
			// The native buffer comes from new_floatArray and is released with delete_floatArray
			// after the loop.
			SWIGTYPE_p_float samplesArray = EchosInterface.new_floatArray(nSamplesPerTrace);
			
			traceFile.getHdrFieldIndex("shotx");
			
			traceFile.GetHdrIndex("shotx");
			
			// -----------------------------------------------------------------------------------
			// ------------------------------------------------------------------------------------
						
			for (int k = 0; k < indexCount; k++)
			{
				// indexCount was clamped to indices.length above, so k stays inside the array;
				// indexCount 10 with 4 indices reads 4 traces.
				long iTrace = indices[k];
				
				// Out-of-range indices are skipped silently; with 100 traces, -1 and 100 are
				// passed over.
				if ((iTrace >= 0) && (iTrace < traceCount))
				{
					traceFile.ReadTrace(samplesArray, nSamplesPerTrace, 0, traceHeader, iTrace);
				}
			}
			EchosInterface.delete_floatArray(samplesArray);
			
			return true;
		}
		catch (Exception error)
		{
			// Recorded and rethrown, as in the other methods.
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	// ------------------------------
	
	public void populateEnsemble(Ensemble ensemble, int[] indices, int indexCount, boolean bGetHeaders, boolean bGetData) throws Exception
	{
		
	}
}
