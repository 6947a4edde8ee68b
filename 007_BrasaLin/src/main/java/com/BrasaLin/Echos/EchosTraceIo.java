package com.BrasaLin.Echos;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Seismic.Echos.EchosTraceSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EchosTraceIo {
   public static final String ROOT_TAG;
   public static final String ATTR_USER;
   public static final String ATTR_LINE;
   public static final String ATTR_FILE_NAME;
   public static final String ATTR_KEY;
   public static final String ATTR_COUNT;
   public static final String ATTR_INDEX;
   private static final String[] STRINGS;

   static {
      // Decodes the string table from two blobs of length-prefixed chunks.
      String[] decoded = new String[50];
      int count = 0;
      String blob = "";
      int blobLength = "".length();
      char chunkLength = '\u000b';
      int pos = -1;
      int key = 70;
      boolean secondBlob = false;
      while (true) {
         pos++;
         char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
         for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
               case 0:
                  mask = 7;
                  break;
               case 1:
                  mask = 24;
                  break;
               case 2:
                  mask = 47;
                  break;
               case 3:
                  mask = 6;
                  break;
               case 4:
                  mask = 76;
                  break;
               case 5:
                  mask = 101;
                  break;
               default:
                  mask = 88;
                  break;
            }
            chars[j] = (char) (chars[j] ^ (key ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < blobLength) {
            chunkLength = blob.charAt(pos);
            continue;
         }
         if (secondBlob) {
            break;
         }
         blob = "";
         blobLength = "".length();
         chunkLength = '\u000f';
         pos = -1;
         key = 33;
         secondBlob = true;
      }
      STRINGS = decoded;
      ROOT_TAG = STRINGS[43];
      ATTR_FILE_NAME = STRINGS[31];
      ATTR_USER = STRINGS[49];
      ATTR_LINE = STRINGS[6];
      ATTR_COUNT = STRINGS[5];
      ATTR_INDEX = STRINGS[40];
      ATTR_KEY = STRINGS[21];
   }

   public static String buildTraceXml(final XtParadigmFileRec traceFileRec, String libUserName, String libLineName, int entryIndex) throws Exception {
      try {
         long fileKey = traceFileRec.getFileKey();
         String fileName = traceFileRec.getFileName();
         int traceCount = traceFileRec.getTraceCount();
         String xmlText = buildTraceXml(fileKey, fileName, libUserName, libLineName, traceCount, entryIndex);
         return xmlText;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   public static String buildTraceXml(final long fileKey, final String fileName, String libUserName, String libLineName, int traceCount, int entryIndex) throws Exception {
      try {
         Document doc = Tools_XML.createDocument();
         Element eleRoot = doc.createElement(ROOT_TAG);
         doc.appendChild(eleRoot);
         eleRoot.setAttribute(ATTR_USER, libUserName);
         eleRoot.setAttribute(ATTR_LINE, libLineName);
         eleRoot.setAttribute(ATTR_KEY, Long.toString(fileKey));
         eleRoot.setAttribute(ATTR_FILE_NAME, fileName);
         eleRoot.setAttribute(ATTR_COUNT, Integer.toString(entryIndex));
         eleRoot.setAttribute(ATTR_INDEX, Integer.toString(traceCount));
         String buf = Tools_XML.writeDocumentToString(doc);
         return buf;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   public static EchosTraceInfo parseTraceInfo(String xmlStr) {
      String zJNI = EchosInterfaceJNI.getStateToken();
      EchosTraceInfo info = new EchosTraceInfo();

      // Fetch trace attributes from supplied xml string.
      try {
         Document doc = Tools_XML.readDocumentFromString(xmlStr);
         String libUserName = "";
         String libLineName = "";
         String fileKeyStr = "";
         String fileName = "";
         String traceCountStr = "";
         String traceIndexStr = "";
         int traceIndex = -1;
         Element eleRoot = null;
         if (doc.hasChildNodes()) {
            NodeList list = doc.getChildNodes();
            for (int i = 0, i_isiz = list.getLength(); i < i_isiz; ++i) {
               Node element = list.item(i);
               if (element instanceof Element) {
                  Element ele = (Element)element;
                  if (ele.getNodeName().equals(STRINGS[45])) {
                     eleRoot = ele;
                  }
               }
            }
         }

         if (eleRoot == null) {
            throw new Exception(STRINGS[34]);
         }

         // Get XML user name.
         if (eleRoot.hasAttribute(STRINGS[3])) {
            libUserName = eleRoot.getAttribute(ATTR_USER);
         } else {
            throw new Exception(STRINGS[33]);
         }

         // Get  XML line name.
         if (eleRoot.hasAttribute(STRINGS[38])) {
            libLineName = eleRoot.getAttribute(ATTR_LINE);
         } else {
            throw new Exception(STRINGS[25]);
         }

         // Get  XML trace count.
         if (eleRoot.hasAttribute(STRINGS[30])) {
            traceCountStr = eleRoot.getAttribute(ATTR_COUNT);
         } else {
            throw new Exception(STRINGS[7]);
         }

         // Get  optional trace index.
         if (eleRoot.hasAttribute(STRINGS[9])) {
            traceIndexStr = eleRoot.getAttribute(ATTR_INDEX);
            traceIndex = Integer.parseInt(traceIndexStr);
         }

         // Get  XML file key.
         if (eleRoot.hasAttribute(STRINGS[44])) {
            fileKeyStr = eleRoot.getAttribute(ATTR_KEY);
         } else {
            throw new Exception(STRINGS[26]);
         }

         // Get  XML file name.
         if (eleRoot.hasAttribute(STRINGS[28])) {
            fileName = eleRoot.getAttribute(ATTR_FILE_NAME);
         } else {
            throw new Exception(STRINGS[8]);
         }

         // Decode attribute values.
         long fileKey = Long.parseLong(fileKeyStr);
         int traceCount = Integer.parseInt(traceCountStr);
         info.lineName = libLineName;
         info.userName = libUserName;
         info.fileName = fileName;
         info.traceCount = traceCount;
         info.fileKey = fileKey;
         info.traceIndex = traceIndex;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }

      return info;
   }

   public static EchosGather loadGather(String traceXmlStr, EchosTraceSpec echosSpec) throws Exception {
      String zJNI = EchosInterfaceJNI.getStateToken();

      EchosGather gather;
      try {
         String libUserName = "";
         String libLineName = "";
         String fileKeyStr = "";
         String traceCountStr = "";
         String fileName = "";
         String traceIndexStr = "";
         int traceIndex = -1;
         Document doc = Tools_XML.readDocumentFromString(traceXmlStr);
         Element eleRoot = null;
         if (doc.hasChildNodes()) {
            NodeList list = doc.getChildNodes();

            for (int i = 0, i_isiz = list.getLength(); i < i_isiz; ++i) {
               Node element = list.item(i);
               if (element instanceof Element) {
                  Element ele = (Element)element;
                  if (ele.getNodeName().equals(ROOT_TAG)) {
                     eleRoot = ele;
                  }
               }
            }
         }

         if (eleRoot == null) {
            throw new Exception(STRINGS[20]);
         }

         // Get XML user name.
         if (eleRoot.hasAttribute(ATTR_USER)) {
            libUserName = eleRoot.getAttribute(ATTR_USER);
         } else {
            throw new Exception(STRINGS[23]);
         }

         // Get  XML line name.
         if (eleRoot.hasAttribute(ATTR_LINE)) {
            libLineName = eleRoot.getAttribute(ATTR_LINE);
         } else {
            throw new Exception(STRINGS[42]);
         }

         // Get  XML trace count.
         if (eleRoot.hasAttribute(ATTR_COUNT)) {
            traceCountStr = eleRoot.getAttribute(ATTR_COUNT);
         } else {
            throw new Exception(STRINGS[26]);
         }

         // Get  XML file key.
         if (eleRoot.hasAttribute(ATTR_KEY)) {
            fileKeyStr = eleRoot.getAttribute(ATTR_KEY);
         } else {
            throw new Exception(STRINGS[26]);
         }

         // Get  trace index attribute.
         if (eleRoot.hasAttribute(ATTR_INDEX)) {
            traceIndexStr = eleRoot.getAttribute(ATTR_INDEX);
            traceIndex = Integer.parseInt(traceIndexStr);
         }

         // Get  XML file name.
         if (eleRoot.hasAttribute(ATTR_FILE_NAME)) {
            fileName = eleRoot.getAttribute(ATTR_FILE_NAME);
         } else {
            throw new Exception(STRINGS[12]);
         }

         // Decode attribute values.
         long fileKey = Long.parseLong(fileKeyStr);
         int traceCount = Integer.parseInt(traceCountStr);
         boolean isOpen = EchosLibrary.loadNativeLibrary();
         if (isOpen) {
            XtParadigmSurvey survey = EchosLibrary.loadSurvey(libLineName, libUserName, traceCount);
            if (survey == null) {
               throw new Exception(STRINGS[36] + libLineName + "" + libUserName);
            } else {
               XtParadigmFileRec surveyFileRec = null;
               XtParadigmFileRecList traceFileList = survey.getFileRecList();
               int fn = 0;
               int n = traceFileList.size();

               while(fn < n) {
                  XtParadigmFileRec fileRec = traceFileList.get(fn);
                  long tfileKey = fileRec.getFileKey();
                  String filePath = fileRec.getFileName();
                  if (tfileKey == fileKey) {
                     surveyFileRec = fileRec;
                     break;
                  }

                  ++fn;
               }

               if (surveyFileRec == null) {
                  throw new Exception(STRINGS[37] + Long.toString(fileKey) + STRINGS[0] + libLineName + "" + libUserName);
               } else {
                  XtParadigmTraceFile traceFile = new XtParadigmTraceFile(surveyFileRec);
                  gather = new EchosGather(echosSpec, traceFile, libLineName, libUserName, fileName, fileKey, traceCount, traceIndex);
                  return gather;
               }
            }
         } else {
            Exception exc = EchosLibrary.getInitException();
            boolean bLoaded = EchosLibrary.isLoaded();
            boolean bReady = EchosLibrary.isNativeReady();
            String msg = STRINGS[19];
            if (!bLoaded) {
               msg = STRINGS[4];
            }

            if (!bReady) {
               msg = STRINGS[15];
            }

            String excMsg = "";
            if (exc != null) {
               excMsg = exc.getMessage();
            }

            msg = msg + STRINGS[47] + excMsg;
            throw new Exception(msg);
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   public static XtParadigmTraceFile readTraceFile(String traceXmlStr) throws Exception {
      String zJNI = EchosInterfaceJNI.getStateToken();

      try {
         String libUserName = "";
         String libLineName = "";
         String fileKeyStr = "";
         String traceCountStr = "";
         String fileName = "";
         Document doc = Tools_XML.readDocumentFromString(traceXmlStr);
         Element eleRoot = doc.getDocumentElement();
         if (eleRoot != null && !eleRoot.getNodeName().equals(ROOT_TAG)) eleRoot = null;
         if (eleRoot == null) {
            throw new Exception(STRINGS[20]);
         }

         // Get XML user name.
         if (eleRoot.hasAttribute(ATTR_USER)) {
            libUserName = eleRoot.getAttribute(ATTR_USER);
         } else {
            throw new Exception(STRINGS[23]);
         }

         // Get  XML line name.
         if (eleRoot.hasAttribute(ATTR_LINE)) {
            libLineName = eleRoot.getAttribute(ATTR_LINE);
         } else {
            throw new Exception(STRINGS[42]);
         }

         // Get  XML trace count.
         if (eleRoot.hasAttribute(ATTR_COUNT)) {
            traceCountStr = eleRoot.getAttribute(ATTR_COUNT);
         } else {
            throw new Exception(STRINGS[26]);
         }

         // Get  XML file key.
         if (eleRoot.hasAttribute(ATTR_KEY)) {
            fileKeyStr = eleRoot.getAttribute(ATTR_KEY);
         } else {
            throw new Exception(STRINGS[26]);
         }

         // Get  XML file name.
         if (eleRoot.hasAttribute(ATTR_FILE_NAME)) {
            fileName = eleRoot.getAttribute(ATTR_FILE_NAME);
         } else {
            throw new Exception(STRINGS[12]);
         }

         // Decode attribute values.
         long fileKey = Long.parseLong(fileKeyStr);
         int traceCount = Integer.parseInt(traceCountStr);
         boolean isOpen = EchosLibrary.loadNativeLibrary();
         if (isOpen) {
            XtParadigmSurvey survey = EchosLibrary.loadSurvey(libLineName, libUserName, traceCount);
            if (survey == null) {
               throw new Exception(STRINGS[24] + libLineName + "" + libUserName);
            }

            XtParadigmFileRec surveyFileRec = null;
            XtParadigmFileRecList traceFileList = survey.getFileRecList();
            int fn = 0;

            for(int n = traceFileList.size(); fn < n; ++fn) {
               XtParadigmFileRec fileRec = traceFileList.get(fn);
               long tKey = fileRec.getFileKey();
               String tFileName = fileRec.getFileName();
               if (tKey == fileKey) {
                  surveyFileRec = fileRec;
                  break;
               }
            }

            if (surveyFileRec == null) {
               throw new Exception(STRINGS[27] + Long.toString(fileKey) + STRINGS[13] + libLineName + "" + libUserName);
            }

            XtParadigmTraceFile ret = new XtParadigmTraceFile(surveyFileRec);
            return ret;
         }

         Exception exc = EchosLibrary.getInitException();
         boolean bLoaded = EchosLibrary.isLoaded();
         boolean bReady = EchosLibrary.isNativeReady();
         String msg = STRINGS[39];
         if (!bLoaded) {
            msg = STRINGS[14];
         }

         if (!bReady) {
            msg = STRINGS[46];
         }

         String excMsg = "";
         if (exc != null) {
            excMsg = exc.getMessage();
         }

         msg = msg + STRINGS[22] + excMsg;
         throw new Exception(msg);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   public static boolean bindSpecEntries(XtParadigmTfGather tfSurveyGather, EchosTraceSpec echosSpec) throws Exception {
      String zJNI = EchosInterfaceJNI.getStateToken();
      if (tfSurveyGather == null) {
         throw new Exception(STRINGS[17]);
      } else if (echosSpec == null) {
         throw new Exception(STRINGS[35]);
      } else {
         int pnSpecCount = echosSpec.getEntryCount();

         for(int i = 0; i < pnSpecCount; ++i) {
            EchosTraceSpec.EchosTraceSpecEntry entry = echosSpec.getEntry(i);

            try {
               entry.valueIndex = tfSurveyGather.getHeaderIndex(entry.name);
               entry.valueType = tfSurveyGather.getHeaderType(entry.name);
               entry.present = entry.valueIndex >= 0;
            } catch (Exception e) {
               throw e;
            }
         }

         return true;
      }
   }

   public static boolean fillEnsemble(EchosTraceSpec echosSpec, XtParadigmTfGather tfSurveyGather, Ensemble ensemble, boolean radLoadTraceHeaderValues, boolean radLoadTraceData, EchosSampleBuffer echosSample, int fcpu, float[] traceData) throws Exception {
      String zJNI = EchosInterfaceJNI.getStateToken();
      if (tfSurveyGather == null) {
         throw new Exception(STRINGS[41]);
      } else if (ensemble == null) {
         throw new Exception(STRINGS[1]);
      } else if (echosSample == null && radLoadTraceData) {
         throw new Exception(STRINGS[2]);
      } else {
         if (radLoadTraceHeaderValues) {
            echosSpec.bindDictionary(ensemble.dictionary());

            try {
               bindSpecEntries(tfSurveyGather, echosSpec);
            } catch (Exception e) {
               throw e;
            }
         }

         int pnSpecCount = echosSpec.getEntryCount();
         int pncpu = tfSurveyGather.getSampleCount();
         if (radLoadTraceData) {
            if (fcpu != pncpu) {
               throw new Exception(STRINGS[16]);
            }

            if (traceData == null) {
               throw new Exception(STRINGS[32]);
            }

            if (traceData.length != pncpu) {
               throw new Exception(STRINGS[10]);
            }
         }

         int pnTraceCount = tfSurveyGather.getTraceCount();

         for(int i = 0; i < pnTraceCount; ++i) {
            EnsembleTrace traceItem = ensemble.addTrace();
            FloatArrayWrapper traceSamples = traceItem.data();
            Column_Abstract header = traceItem.header();
            if (radLoadTraceHeaderValues) {
               for(int col = 0; col < pnSpecCount; ++col) {
                  EchosTraceSpec.EchosTraceSpecEntry header_spec = echosSpec.getEntry(col);
                  int colValIndex = header_spec.valueIndex;
                  if (colValIndex >= 0) {
                     if (header_spec.valueType == EchosValueType.XtTypeInt) {
                        int i_val = tfSurveyGather.getIntHeader(i, header_spec.valueIndex);
                        header.putInt(header_spec.headerKey, i_val);
                     } else if (header_spec.valueType == EchosValueType.XtTypeFloat) {
                        float f_val = tfSurveyGather.getFloatHeader(i, header_spec.valueIndex);
                        header.putFloat(header_spec.headerKey, f_val);
                     } else if (header_spec.valueType == EchosValueType.XtTypeDouble) {
                        double l_val = tfSurveyGather.getDoubleHeader(i, header_spec.valueIndex);
                        header.putDouble(header_spec.headerKey, l_val);
                     } else {
                        header.putDouble(header_spec.headerKey, header_spec.defaultValue);
                     }
                  } else {
                     header.putDouble(header_spec.headerKey, header_spec.defaultValue);
                  }
               }
            }

            if (radLoadTraceData) {
               float pnt0 = 0.0F;
               float dt = (float)tfSurveyGather.getSampleInterval();
               tfSurveyGather.readSamples(i, echosSample, pncpu);

               for(int col = 0; col < pncpu; ++col) {
                  float f_val = EchosSampleOps.getSample(echosSample, col);
                  traceData[col] = f_val;
               }

               traceSamples.insertArray(traceData, pncpu);
               traceSamples.setFirstSampleCoord(pnt0);
               traceSamples.setSampleInterval(dt);
            }
         }

         Tools_Ensemble.computeAzimuthAndOffset(ensemble);
         return true;
      }
   }

   public void process(Ensemble ensemble, int[] trcFnTlOfP, int firstOffsetIndex, boolean isReshapable, boolean isBali) throws Exception {
   }

   public static boolean readTraces(XtParadigmTraceFile traceFile, EchosTraceSpec echosSpec, Ensemble ensemble, long[] tracePtrs, int tracePtrCount, boolean radLoadTraceHeaderValues, boolean radLoadTraceData, float[] traceData) throws Exception {
      String zJNI = EchosInterfaceJNI.getStateToken();
      try {
         if (traceFile == null) {
            throw new Exception(STRINGS[48]);
         }

         long ta0 = System.nanoTime();
         radLoadTraceHeaderValues = radLoadTraceHeaderValues && echosSpec != null;
         int pncpu = traceFile.getSampleCount();
         radLoadTraceData = radLoadTraceData && pncpu > 0 && traceData != null;
         boolean rVal = true;
         float dt = 0.0F;
         tracePtrCount = Math.min(tracePtrCount, tracePtrs.length);
         if (traceFile.getOpenCount() == 0) {
            boolean bFirst_Ready = traceFile.open();
            if (!bFirst_Ready) {
               throw new Exception(STRINGS[18] + traceFile.getPath());
            }
         }

         long traceFileSize = traceFile.getFileSize();
         XtTraceHeader xtHdr = new XtTraceHeader(traceFile);
         EchosSampleBuffer echosSample = EchosSampleOps.createBuffer(pncpu);
         traceFile.setHeaderText(STRINGS[29]);
         traceFile.setFormat(STRINGS[11]);

         for(int t = 0; t < tracePtrCount; ++t) {
            long p = tracePtrs[t];
            if (p >= 0L && p < traceFileSize) {
               traceFile.readTrace(echosSample, pncpu, 0, xtHdr, p);
            }
         }

         return rVal;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }
}
