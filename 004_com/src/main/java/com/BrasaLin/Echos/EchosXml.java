package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.IntArrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EchosXml
{
	private static final String[] strings;

	public static final String fileName;
	public static final String surveyName;
	public static final String areaName;
	public static final String sortIndex;
	public static final String traceCount;
	public static final String fileId;
	public static final String rootTag;

	static
	{
		// Decodes the packed string table, which is stored in two parts.
		String[] decoded = new String[50];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u001a';
		int key = 33;
		boolean secondPart = false;
		int pos = -1;

		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();

			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 48;
						break;
					case 1:
						mask = 77;
						break;
					case 2:
						mask = 19;
						break;
					case 3:
						mask = 11;
						break;
					case 4:
						mask = 104;
						break;
					case 5:
						mask = 123;
						break;
					default:
						mask = 110;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}

			decoded[count++] = new String(chars).intern();

			if ((pos += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}

			if (secondPart)
				break;

			packed = "";
			packedLength = "".length();
			chunkLength = '\u0018';
			key = 94;
			secondPart = true;
			pos = -1;
		}

		strings = decoded;

		areaName = strings[46];
		fileId = strings[41];
		traceCount = strings[45];
		sortIndex = strings[10];
		rootTag = strings[29];
		fileName = strings[1];
		surveyName = strings[2];
	}

	public static String toXml(XtParadigmFileRec rec, String surveyName, String areaName, int tracecount) throws Exception
	{
		try
		{
			long id = rec.getFileId();
			String myFileName = rec.getFileName();
			int sortInd = rec.getSortIndex();

			return buildXml(id, myFileName, surveyName, areaName, sortInd, tracecount);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public static String buildXml(long fileID, String fileName, String surveyName, String areaName, int sortIndex, int traceCount) throws Exception
	{
		try
		{
			Document doc = Tools_XML.createDocument();
			Element node = doc.createElement(strings[29]);
			doc.appendChild(node);

			node.setAttribute(strings[2], surveyName);
			node.setAttribute(strings[46], areaName);
			node.setAttribute(strings[41], Long.toString(fileID));
			node.setAttribute(strings[1], fileName);
			node.setAttribute(strings[45], Integer.toString(traceCount));
			node.setAttribute(strings[10], Integer.toString(sortIndex));

			String out = Tools_XML.writeDocumentToString(doc);

			return out;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public static ParsedHeader parseHeader(String xml)
	{
		boolean halted = EchosInterfaceJNI.isHalted();

		ParsedHeader result = new ParsedHeader();

		try
		{
			Document doc = Tools_XML.readDocumentFromString(xml);
			Element dataNode = null;

			findRoot:
			{
				if (doc.hasChildNodes())
				{
					NodeList nodes = doc.getChildNodes();

					for (int i = 0, numNodes = nodes.getLength(); i < numNodes; i++)
					{
						Node node = nodes.item(i);

						if (halted)
							break findRoot;

						if (node instanceof Element)
						{
							Element elem = (Element) node;

							if (elem.getNodeName().equals(strings[33]))
							{
								dataNode = elem;
							}
						}
					}
				}

				if (dataNode == null)
				{
					throw new Exception(strings[23]);
				}
			}

			String surveyName = "";
			String areaName = "";
			String fileID = "";
			String fileName = "";
			String traceCount = "";
			String sortIdx = "";
			int sortIndex = -1;

			int numTraces = 0;
			long fileID_int = 0;

			if (dataNode.hasAttribute(strings[4]))
			{
				surveyName = dataNode.getAttribute(strings[2]);

				if (halted)
					throw new Exception(strings[47]);

				if (dataNode.hasAttribute(strings[6]))
				{
					areaName = dataNode.getAttribute(strings[46]);

					if (halted)
						throw new Exception(strings[13]);

					if (dataNode.hasAttribute(strings[34]))
					{
						traceCount = dataNode.getAttribute(strings[45]);

						if (halted)
							throw new Exception(strings[22]);

						if (dataNode.hasAttribute(strings[3]))
						{
							sortIdx = dataNode.getAttribute(strings[10]);

							sortIndex = Integer.parseInt(sortIdx);
						}

						if (dataNode.hasAttribute(strings[19]))
						{
							fileID = dataNode.getAttribute(strings[41]);

							if (halted)
								throw new Exception(strings[25]);

							if (dataNode.hasAttribute(strings[27]))
							{
								fileName = dataNode.getAttribute(strings[1]);

								if (halted)
									throw new Exception(strings[21]);

								fileID_int = Long.parseLong(fileID);
								numTraces = Integer.parseInt(traceCount);

								result.areaName = areaName;
								result.surveyName = surveyName;
								result.fileName = fileName;
								result.traceCount = numTraces;
								result.fileId = fileID_int;
								result.sortIndex = sortIndex;
							}
							else
							{
								throw new Exception(strings[21]);
							}
						}
						else
						{
							throw new Exception(strings[25]);
						}
					}
					else
					{
						throw new Exception(strings[22]);
					}

				}
				else
				{
					throw new Exception(strings[13]);

				}
			}
			else
			{
				throw new Exception(strings[47]);
			}

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return result;
	}

	/***
	 * Convert from an XML representation of a gather to an in-memory data structure.
	 * 
	 * @param xml
	 *            A string of XML representation of a gather which will be converted back
	 *            into a gather object.
	 * @param colData
	 *            The collection of columns handed to the gather reference.
	 * @return An instance of the gather represented by the XML fragment.
	 * 
	 ***/
	public static GatherRef loadGather(String xml, IntArrays colData) throws Exception
	{
	    boolean halted = EchosInterfaceJNI.isHalted();

	    try
	    {
		GatherRef gatherRef = null;

		Document doc = Tools_XML.readDocumentFromString(xml);
		Element dataNode = null;

		findRoot:
		{
			if (doc.hasChildNodes())
			{
				NodeList nodes = doc.getChildNodes();

				for (int i = 0, numNodes = nodes.getLength(); i < numNodes; i++)
				{
					Node node = nodes.item(i);

					if (halted)
						break findRoot;

					if (node instanceof Element)
					{
						Element elem = (Element) node;

						if (elem.getNodeName().equals(strings[29]))
						{
							dataNode = elem;
						}
					}
				}
			}

			if (dataNode == null)
			{
				throw new Exception(strings[14]);
			}
		}

		// Defaults...
		String surveyName = "";
		String areaName = "";
		String fileID = "";
		String fileName = "";
		String traceCount = "";
		int numTraces = 0;
		long fileID_int = 0;
		int sortIndex = -1;

		if (dataNode.hasAttribute(strings[2]))
		{
			surveyName = dataNode.getAttribute(strings[2]);

			if (halted)
				throw new Exception(strings[7]);

			if (dataNode.hasAttribute(strings[46]))
			{
				areaName = dataNode.getAttribute(strings[46]);

				if (halted)
					throw new Exception(strings[0]);

				if (dataNode.hasAttribute(strings[45]))
				{
					traceCount = dataNode.getAttribute(strings[45]);

					if (halted)
						throw new Exception(strings[25]);

					if (dataNode.hasAttribute(strings[41]))
					{
						fileID = dataNode.getAttribute(strings[41]);

						if (halted)
							throw new Exception(strings[25]);

						if (dataNode.hasAttribute(strings[10]))
						{
							String sortIx = dataNode.getAttribute(strings[10]);
							sortIndex = Integer.parseInt(sortIx);

						}

						if (dataNode.hasAttribute(strings[1]))
						{
							fileName = dataNode.getAttribute(strings[1]);

							if (halted)
								throw new Exception(strings[12]);

							fileID_int = Long.parseLong(fileID);
							numTraces = Integer.parseInt(traceCount);

							boolean isLoaded = EchosLibrary.initialize();

							if (!isLoaded)
							{
								Exception error = EchosLibrary.getLoadError();
								boolean isLibLoaded = EchosLibrary.isLoaded();
								boolean isInit = EchosLibrary.isReady();

								String message = strings[8];

								if (isLibLoaded == false)
								{
									message = strings[38];
								}

								if (isInit == false)
								{
									message = strings[49];
								}

								String msg = "";
								if (error != null)
								{
									msg = error.getMessage();
								}

								message = message + strings[9] + msg;

								throw new Exception(message);
							}

							XtParadigmSurvey loadedSurvey = EchosLibrary.loadSurvey(areaName, surveyName, numTraces);

							if (loadedSurvey == null)
							{
								throw new Exception(strings[32] + areaName + "" + surveyName);
							}

							XtParadigmFileRec fr = null;

							// Get the specific file record for the gather that we are loading:
							XtParadigmFileRecList files = loadedSurvey.getFileRecs();
							int numFiles = files.size();

							for (int i = 0; i < numFiles; i++)
							{
								XtParadigmFileRec loadedFileRec = files.get(i);

								long loadedFileID = loadedFileRec.getFileId();
								String loadedFileName = loadedFileRec.getFileName();

								if (loadedFileID == fileID_int)
								{
									fr = loadedFileRec;
									break;
								}
							}

							if (fr == null)
							{
								throw new Exception(strings[31] + Long.toString(fileID_int) + strings[17] + areaName + "" + surveyName);
							}

							XtParadigmTraceFile traceFile = new XtParadigmTraceFile(fr);

							gatherRef = new GatherRef(colData, traceFile, areaName, surveyName, fileName, fileID_int, numTraces, sortIndex);

						}
						else
						{
							throw new Exception(strings[12]);
						}
					}
					else
					{
						throw new Exception(strings[25]);
					}
				}
				else
				{
					throw new Exception(strings[25]);
				}

			}
			else
			{
				throw new Exception(strings[0]);

			}
		}
		else
		{
			throw new Exception(strings[7]);
		}

		return gatherRef;
	    }
	    catch (Exception e)
	    {
		ExceptionMonitor.add(e);
		throw e;
	    }
	}

	/***
	 * Convert from an XML representation of a gather to the trace file it refers to.
	 * 
	 * @param xml
	 *            A string of XML representation of a gather.
	 * @return The trace file holding the gather represented by the XML fragment.
	 * 
	 ***/
	public static XtParadigmTraceFile loadTraceFile(String xml) throws Exception
	{
	    boolean running = EchosInterfaceJNI.isRunning();

	    try
	    {
		Document doc = Tools_XML.readDocumentFromString(xml);

		Element dataNode = doc.getDocumentElement();
		if (dataNode != null && !dataNode.getNodeName().equals(strings[29])) dataNode = null;

		if (dataNode == null)
		{
			throw new Exception(strings[14]);
		}

		// Defaults...
		String surveyName = "";
		String areaName = "";
		String fileID = "";
		String fileName = "";
		String traceCount = "";
		int numTraces = 0;
		long fileID_int = 0;

		if (dataNode.hasAttribute(strings[2]))
		{
			surveyName = dataNode.getAttribute(strings[2]);

			if (!running)
				throw new Exception(strings[7]);

			if (dataNode.hasAttribute(strings[46]))
			{
				areaName = dataNode.getAttribute(strings[46]);

				if (!running)
					throw new Exception(strings[0]);

				if (dataNode.hasAttribute(strings[45]))
				{
					traceCount = dataNode.getAttribute(strings[45]);

					if (!running)
						throw new Exception(strings[25]);

					if (dataNode.hasAttribute(strings[41]))
					{
						fileID = dataNode.getAttribute(strings[41]);

						if (!running)
							throw new Exception(strings[25]);

						if (dataNode.hasAttribute(strings[1]))
						{
							fileName = dataNode.getAttribute(strings[1]);

							if (!running)
								throw new Exception(strings[12]);

							fileID_int = Long.parseLong(fileID);
							numTraces = Integer.parseInt(traceCount);

							boolean isLoaded = EchosLibrary.initialize();

							if (!isLoaded)
							{
								Exception error = EchosLibrary.getLoadError();
								boolean isLibLoaded = EchosLibrary.isLoaded();
								boolean isInit = EchosLibrary.isReady();

								String message = strings[26];

								if (isLibLoaded == false)
								{
									message = strings[16];
								}

								if (isInit == false)
								{
									message = strings[42];
								}

								String msg = "";
								if (error != null)
								{
									msg = error.getMessage();
								}

								message = message + strings[36] + msg;

								throw new Exception(message);
							}

							XtParadigmSurvey loadedSurvey = EchosLibrary.loadSurvey(areaName, surveyName, numTraces);

							if (loadedSurvey == null)
							{
								throw new Exception(strings[18] + areaName + "" + surveyName);
							}

							XtParadigmFileRec fr = null;

							// Get the specific file record for the gather that we are loading:
							XtParadigmFileRecList myRecs = loadedSurvey.getFileRecs();
							int numFiles = myRecs.size();

							for (int i = 0; i < numFiles; i++)
							{
								XtParadigmFileRec myRec = myRecs.get(i);

								long theFileId = myRec.getFileId();
								String theFileName = myRec.getFileName();

								if (theFileId == fileID_int)
								{
									fr = myRec;
									break;
								}
							}

							if (fr == null)
							{
								throw new Exception(strings[48] + Long.toString(fileID_int) + strings[35] + areaName + "" + surveyName);
							}

							XtParadigmTraceFile traceFile = new XtParadigmTraceFile(fr);

							return traceFile;
						}
						else
						{
							throw new Exception(strings[12]);
						}
					}
					else
					{
						throw new Exception(strings[25]);
					}
				}
				else
				{
					throw new Exception(strings[25]);
				}

			}
			else
			{
				throw new Exception(strings[0]);

			}
		}
		else
		{
			throw new Exception(strings[7]);
		}
	    }
	    catch (Exception e)
	    {
		ExceptionMonitor.add(e);
		throw e;
	    }
	}

	/***
	 * Associate each column in the collection of columns with a column that contains
	 * this information from the gather.
	 * 
	 * @param gather
	 *            A gather containing information from which the columns were created.
	 * @param colData
	 *            The columns to associate with a column in the gather.
	 * @return True
	 * 
	 ***/
	public static boolean resolveColumns(XtParadigmTfGather gather, IntArrays colData) throws Exception
	{
		boolean running = EchosInterfaceJNI.isRunning();

		if (gather == null)
		{
			throw new Exception(strings[43]);
		}

		if (colData == null)
		{
			throw new Exception(strings[11]);
		}

		int numCols = colData.getCount();

		for (int i = 0; i < numCols; i++)
		{
			IntArrays.TraceField col = colData.getField(i);

			col.columnIndex = gather.getColumnIndex(col.name);
			col.columnType = gather.getColumnType(col.name);

			col.resolved = col.columnIndex >= 0;

			if (!running)
			break;
		}

		return true;
	}

	/***
	 * Convert from an XtParadigmTfGather object to a CSEIS ensemble. This function
	 * transfers non-seismic trace columns and seismic traces and collects them together
	 * into a single ensemble.
	 * 
	 * @param colData
	 *            A collection of columns which are resolved against the gather.
	 * @param gather
	 *            A gather from which seismic traces and non-seismic columns are
	 *            collected.
	 * @param dstEnsemble
	 *            A CSEIS ensemble into which the loaded ensemble will be transferred.
	 * @param cacheColumns
	 *            Determines whether trace columns are re-resolved and copied into the
	 *            trace headers.
	 * @param getSeismicTraces
	 *            Determines whether trace data is collected from the gather object.
	 * @param sampleBuffer
	 *            A shared buffer that is used to read traces from the gather. Required
	 *            when trace data is collected.
	 * @param sampPerTrace
	 *            The number of samples per trace.
	 * @param localDest
	 *            A shared buffer that the traces are read out as.
	 * @return True once the gather has been transferred.
	 * 
	 ***/
	public static boolean fillEnsemble(IntArrays colData, XtParadigmTfGather gather, Ensemble dstEnsemble, boolean cacheColumns,
	                                   boolean getSeismicTraces, SampleBuffer sampleBuffer, int sampPerTrace, float[] localDest) throws Exception
	{
		boolean halted = EchosInterfaceJNI.isHalted();

		if (gather == null)
		{
			throw new Exception(strings[44]);
		}

		if (dstEnsemble == null)
		{
			throw new Exception(strings[5]);
		}

		if (getSeismicTraces && sampleBuffer == null)
		{
			throw new Exception(strings[15]);
		}

		if (cacheColumns)
		{
			// re resolve columns here:
			colData.setDictionary(dstEnsemble.dictionary());

			EchosXml.resolveColumns(gather, colData);
		}

		int numCols = colData.getCount();
		int sampCount = gather.getSampleCount();

		if (getSeismicTraces)
		{
			// The caller's sample count must match the gather's sample count.
			if (sampPerTrace != sampCount)
			{
				throw new Exception(strings[40]);
			}
			if (localDest == null)
			{
				throw new Exception(strings[28]);
			}

			if (localDest.length != sampCount)
			{
				throw new Exception(strings[37]);
			}
		}

		int tracesPerGather = gather.getTraceCount();
		for (int i = 0; i < tracesPerGather; i++)
		{
			EnsembleTrace trace = dstEnsemble.addTrace();

			FloatArrayWrapper data = trace.data();
			Column_Abstract header = trace.header();

			if (halted)
				return cacheColumns;

			if (cacheColumns)
			{
				// Copy each column value of this trace into the trace header.

				for (int ic = 0; ic < numCols; ic++)
				{
					IntArrays.TraceField tf = colData.getField(ic);

					if (tf.columnIndex >= 0)
					{
						// We have a corresponding column that can be filled out.
						if (tf.columnType == ColumnType.XtTypeInt)
						{
							int val = gather.getInt(i, tf.columnIndex);

							header.putInt(tf.headerIndex, val);
						}
						else
							if (tf.columnType == ColumnType.XtTypeFloat)
							{
								float val = gather.getFloat(i, tf.columnIndex);

								header.putFloat(tf.headerIndex, val);
							}
							else
								if (tf.columnType == ColumnType.XtTypeDouble)
								{
									double val = gather.getDouble(i, tf.columnIndex);

									header.putDouble(tf.headerIndex, val);
								}
								else
								{
									// Unknown card type, use the default:
									header.putDouble(tf.headerIndex, tf.defaultValue);
								}
					}
					else
					{
						// no corresponding column, use the default:
						header.putDouble(tf.headerIndex, tf.defaultValue);
					}
				}
			}

			if (getSeismicTraces)
			{
				float firstSampleCoord = 0;

				float sampleIntUS = (float) gather.getSampleInterval();

				gather.readSamples(i, sampleBuffer, sampCount);

				for (int samp = 0; samp < sampCount; samp++)
				{
					// assume all samples are returned as floats for now.
					float sampleVal = TraceUtils.getSample(sampleBuffer, samp);

					localDest[samp] = sampleVal;
				}

				data.insertArray(localDest, sampCount);

				data.setFirstSampleCoord(firstSampleCoord);
				data.setSampleInterval(sampleIntUS);
			}
		}

		Tools_Ensemble.computeAzimuthAndOffset(dstEnsemble);

		return true;
	}

	/**
	 * Reads the traces at the given seismic indices from a trace file.
	 * 
	 * @param traceFile
	 *            An open trace file from which traces are read.
	 * @param sortColumns
	 *            A collection of columns.
	 * @param dst5D
	 *            A destination ensemble.
	 * @param seisIndex
	 *            A long[] integer array listing out 1D seismic indices into the trace
	 *            file.
	 * @param numTracesToXfer
	 *            The number of seismic traces to read, at most the length of seisIndex.
	 * @param getColumnData
	 *            Determines whether trace headers are transferred.
	 * @param getSeisData
	 *            Determines whether seismic traces are transferred.
	 * @param putTracesHere
	 *            An intermediate buffer for seismic trace data.
	 * @return True
	 * @exception Exception
	 *                If something goes wrong.
	 */
	public static boolean readTracesInto(XtParadigmTraceFile traceFile, 
			IntArrays sortColumns, 
			Ensemble dst5D, 
			long[] seisIndex, 
			int numTracesToXfer,
			boolean getColumnData, 
			boolean getSeisData, 
			float[] putTracesHere)
					throws Exception
	{
		boolean running = EchosInterfaceJNI.isRunning();

		try
		{

			if (traceFile == null)
			{
				throw new Exception(strings[20]);
			}

			System.nanoTime();

			getColumnData = getColumnData && sortColumns != null;
			int numSamples = traceFile.getSampleCount();

			getSeisData = getSeisData && numSamples > 0 && putTracesHere != null;

			boolean isOpen = true;

			float writeStride = 0;

			numTracesToXfer = Math.min(numTracesToXfer, seisIndex.length);

			if (traceFile.getHandle() == 0)
			{
				isOpen = traceFile.open();

				if (isOpen == false)
				{
					throw new Exception(strings[30] + traceFile.getErrorId());
				}
			}

			long maxTraceFileSize = traceFile.getTraceCount();

			XtTraceHeader traceHeader = new XtTraceHeader(traceFile);

			SampleBuffer traceBuffer = TraceUtils.createBuffer(numSamples);

			traceFile.addHeaderCard(strings[39]);
			traceFile.addCard(strings[24]);

			for (int i = 0; i < numTracesToXfer; i++)
			{
				long seismicIndex = seisIndex[i];

				// A stopped interface ends the read at the first index.
				if (!running)
					return seismicIndex != 0;

				if (seismicIndex >= 0 && seismicIndex < maxTraceFileSize)
				{
					traceFile.readTrace(traceBuffer, numSamples, 0, traceHeader, seismicIndex);

				}
			}

			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}

	}

	public void applyEnsembleHeaders(
		Ensemble dstEnsemble,
		int[] seismicIndexes,
		int numTracesToXfer,
		boolean resolveColumns,
		boolean readSeismics)
		throws Exception
	{
	}
	
}
