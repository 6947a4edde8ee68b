// Stand-in for EchosInterfaceJNI, the SWIG-made Java side of the Paradigm Echos native binding
// (the XtEchos library that XtEchos.initialize loads). That host library is not rebuilt here, so
// this is a plain class: one static method per native entry point that the com.BrasaLin.Echos
// wrappers call, with the signature their call sites give. None of them reaches native code; each
// does nothing and returns 0, false or null.
package com.BrasaLin.Echos;

/**
 * Every method ignores its arguments and keeps nothing. A value passed to a setter, list add or
 * setitem is never returned by the matching getter, size or getitem. Each new_ constructor hands
 * back handle 0 whatever its arguments, and the delete_ methods free nothing. In the native
 * binding these calls reach the linked library, which allocates, stores and returns real data.
 */
public class EchosInterfaceJNI {
  public static int Result_ErrorCode_get(long arg1, Result arg2) { return 0; }
  public static void Result_ErrorCode_set(long arg1, Result arg2, int arg3) { }
  public static String Result_ErrorMessage_get(long arg1, Result arg2) { return null; }
  public static void Result_ErrorMessage_set(long arg1, Result arg2, String arg3) { }
  public static int XtHeaderEntry_HeaderIndex_get(long arg1, XtHeaderEntry arg2) { return 0; }
  public static void XtHeaderEntry_HeaderIndex_set(long arg1, XtHeaderEntry arg2, int arg3) { }
  public static String XtHeaderEntry_HeaderName_get(long arg1, XtHeaderEntry arg2) { return null; }
  public static void XtHeaderEntry_HeaderName_set(long arg1, XtHeaderEntry arg2, String arg3) { }
  public static int XtHeaderEntry_HeaderType_get(long arg1, XtHeaderEntry arg2) { return 0; }
  public static void XtHeaderEntry_HeaderType_set(long arg1, XtHeaderEntry arg2, int arg3) { }
  public static int XtHeaderEntry_XtHeaderType_get(long arg1, XtHeaderEntry arg2) { return 0; }
  public static void XtHeaderEntry_XtHeaderType_set(long arg1, XtHeaderEntry arg2, int arg3) { }
  public static String XtLineInfo_Name_get(long arg1, XtLineInfo arg2) { return null; }
  public static void XtLineInfo_Name_set(long arg1, XtLineInfo arg2, String arg3) { }
  public static String XtLineInfo_ShortName_get(long arg1, XtLineInfo arg2) { return null; }
  public static void XtLineInfo_ShortName_set(long arg1, XtLineInfo arg2, String arg3) { }
  public static long XtLineInfo_id_get(long arg1, XtLineInfo arg2) { return 0; }
  public static void XtLineInfo_id_set(long arg1, XtLineInfo arg2, long arg3) { }
  public static void XtParadigmEnvironment_deleteXtParadigmEnvironment(long arg1, XtParadigmEnvironment arg2) { }
  public static long XtParadigmEnvironment_getStudyInfoList(long arg1, XtParadigmEnvironment arg2) { return 0; }
  public static long XtParadigmEnvironment_initialize(long arg1, XtParadigmEnvironment arg2, long arg3, XtStringList arg4) { return 0; }
  public static long XtParadigmEnvironment_newXtParadigmEnvironment() { return 0; }
  public static String XtParadigmEposUser_getCurrentEposUser() { return null; }
  public static void XtParadigmEposUser_getEposUserList(String arg1, long arg2, XtStringList arg3, long arg4, Result arg5) { }
  public static void XtParadigmEposUser_setCurrentEposUser(String arg1) { }
  public static int XtParadigmFileDescr_GetParameter(long arg1, XtParadigmFileDescr arg2, int arg3) { return 0; }
  public static int XtParadigmFileDescr_GetParameterDsIgAxisType(long arg1, XtParadigmFileDescr arg2) { return 0; }
  public static int XtParadigmFileDescr_GetParameterDsIprimaryKey(long arg1, XtParadigmFileDescr arg2) { return 0; }
  public static String XtParadigmFileDescr_GetParameterName(long arg1, XtParadigmFileDescr arg2, int arg3) { return null; }
  public static String XtParadigmFileDescr_GetParameterNameDsIgAxisType(long arg1, XtParadigmFileDescr arg2) { return null; }
  public static String XtParadigmFileDescr_GetParameterNameDsIprimaryKey(long arg1, XtParadigmFileDescr arg2) { return null; }
  public static long XtParadigmFileDescr_getFileDescr(long arg1, XtParadigmFileDescr arg2) { return 0; }
  public static void XtParadigmFileDescr_setFileDescr(long arg1, XtParadigmFileDescr arg2, long arg3) { }
  public static int XtParadigmFileMan_GetFileType(long arg1, XtParadigmFileMan arg2) { return 0; }
  public static String XtParadigmFileMan_GetStudyID(long arg1, XtParadigmFileMan arg2) { return null; }
  public static void XtParadigmFileMan_deleteXtParadigmFileMan(long arg1, XtParadigmFileMan arg2) { }
  public static int XtParadigmFileMan_getLineID(long arg1, XtParadigmFileMan arg2) { return 0; }
  public static long XtParadigmFileMan_newXtParadigmFileMan(String arg1, String arg2, int arg3, long arg4, Result arg5) { return 0; }
  public static long XtParadigmFileRecList_get(long arg1, XtParadigmFileRecList arg2, int arg3) { return 0; }
  public static void XtParadigmFileRecList_initialize(long arg1, XtParadigmFileRecList arg2, long arg3, int arg4) { }
  public static int XtParadigmFileRecList_size(long arg1, XtParadigmFileRecList arg2) { return 0; }
  public static int XtParadigmFileRec_CompareRec(long arg1, XtParadigmFileRec arg2, long arg3, XtParadigmFileRec arg4) { return 0; }
  public static long XtParadigmFileRec_GetFileDescr(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static long XtParadigmFileRec_GetFileID(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static String XtParadigmFileRec_GetFileName(long arg1, XtParadigmFileRec arg2) { return null; }
  public static int XtParadigmFileRec_GetFileType(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static String XtParadigmFileRec_GetFullPath(long arg1, XtParadigmFileRec arg2) { return null; }
  public static int XtParadigmFileRec_GetLineID(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static String XtParadigmFileRec_GetLname(long arg1, XtParadigmFileRec arg2) { return null; }
  public static int XtParadigmFileRec_GetRecNo(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static int XtParadigmFileRec_GetRecType(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static int XtParadigmFileRec_GetRecordSize(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static long XtParadigmFileRec_GetSize(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static long XtParadigmFileRec_GetSourceFileID(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static String XtParadigmFileRec_GetStoreStr(long arg1, XtParadigmFileRec arg2) { return null; }
  public static String XtParadigmFileRec_GetSurveyName(long arg1, XtParadigmFileRec arg2) { return null; }
  public static int XtParadigmFileRec_GetTime(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static int XtParadigmFileRec_IsEncoded(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static int XtParadigmFileRec_IsPrefixed(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static long XtParadigmFileRec_ReadFileDescr(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static String XtParadigmFileRec_getComment(long arg1, XtParadigmFileRec arg2) { return null; }
  public static String XtParadigmFileRec_getCreateUser(long arg1, XtParadigmFileRec arg2) { return null; }
  public static int XtParadigmFileRec_getCreationDate(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static String XtParadigmFileRec_getEposUser(long arg1, XtParadigmFileRec arg2) { return null; }
  public static long XtParadigmFileRec_getFileRecord(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static long XtParadigmFileRec_getFormatVersion(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static long XtParadigmFileRec_getInputFileID(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static int XtParadigmFileRec_getNumOfAxis(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static String XtParadigmFileRec_getRecClass(long arg1, XtParadigmFileRec arg2) { return null; }
  public static void XtParadigmFileRec_initialize(long arg1, XtParadigmFileRec arg2, long arg3) { }
  public static boolean XtParadigmFileRec_isInMemory(long arg1, XtParadigmFileRec arg2) { return false; }
  public static boolean XtParadigmFileRec_isOptimizedForDisplay(long arg1, XtParadigmFileRec arg2) { return false; }
  public static boolean XtParadigmFileRec_isVirtual(long arg1, XtParadigmFileRec arg2) { return false; }
  public static String XtParadigmLine3D_getCreateUser(long arg1, XtParadigmLine3D arg2) { return null; }
  public static long XtParadigmLine3D_getLineId(long arg1, XtParadigmLine3D arg2) { return 0; }
  public static String XtParadigmLine3D_getLineName(long arg1, XtParadigmLine3D arg2) { return null; }
  public static int XtParadigmLine3D_s_dbIdTolineId(long arg1, XtParadigmLine3D arg2, long arg3) { return 0; }
  public static long XtParadigmLine3D_s_lineIdToDbId(long arg1, XtParadigmLine3D arg2, int arg3) { return 0; }
  public static void XtParadigmLine3D_setLine(long arg1, XtParadigmLine3D arg2, long arg3) { }
  public static void XtParadigmLineList_add(long arg1, XtParadigmLineList arg2, long arg3, XtParadigmLine arg4) { }
  public static long XtParadigmLineList_get(long arg1, XtParadigmLineList arg2, int arg3) { return 0; }
  public static int XtParadigmLineList_size(long arg1, XtParadigmLineList arg2) { return 0; }
  public static int XtParadigmLine_getLineId(long arg1, XtParadigmLine arg2) { return 0; }
  public static String XtParadigmLine_getLineName(long arg1, XtParadigmLine arg2) { return null; }
  public static String XtParadigmLine_getShortName(long arg1, XtParadigmLine arg2) { return null; }
  public static void XtParadigmLine_setLine(long arg1, XtParadigmLine arg2, long arg3) { }
  public static int XtParadigmProject_InitSurveyBatchApp(String arg1, String arg2) { return 0; }
  public static void XtParadigmProject_setActiveProject(String arg1, String arg2) { }
  public static void XtParadigmProject_setActiveSurvey(String arg1, String arg2) { }
  public static void XtParadigmSeisDataAttributeInfoList_add__SWIG_0(long arg1, XtParadigmSeisDataAttributeInfoList arg2, long arg3, XtParadigmSeisDataAttributeInfo arg4) { }
  public static void XtParadigmSeisDataAttributeInfoList_add__SWIG_1(long arg1, XtParadigmSeisDataAttributeInfoList arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, int arg9, int arg10, int arg11, int arg12, int arg13) { }
  public static long XtParadigmSeisDataAttributeInfoList_get(long arg1, XtParadigmSeisDataAttributeInfoList arg2, int arg3) { return 0; }
  public static int XtParadigmSeisDataAttributeInfoList_size(long arg1, XtParadigmSeisDataAttributeInfoList arg2) { return 0; }
  public static String XtParadigmSeisDataAttributeInfo_attribute_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return null; }
  public static void XtParadigmSeisDataAttributeInfo_attribute_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, String arg3) { }
  public static String XtParadigmSeisDataAttributeInfo_event_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return null; }
  public static void XtParadigmSeisDataAttributeInfo_event_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, String arg3) { }
  public static int XtParadigmSeisDataAttributeInfo_first_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return 0; }
  public static void XtParadigmSeisDataAttributeInfo_first_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, int arg3) { }
  public static int XtParadigmSeisDataAttributeInfo_inc_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return 0; }
  public static void XtParadigmSeisDataAttributeInfo_inc_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, int arg3) { }
  public static String XtParadigmSeisDataAttributeInfo_interp_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return null; }
  public static void XtParadigmSeisDataAttributeInfo_interp_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, String arg3) { }
  public static int XtParadigmSeisDataAttributeInfo_last_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return 0; }
  public static void XtParadigmSeisDataAttributeInfo_last_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, int arg3) { }
  public static String XtParadigmSeisDataAttributeInfo_line_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return null; }
  public static void XtParadigmSeisDataAttributeInfo_line_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, String arg3) { }
  public static String XtParadigmSeisDataAttributeInfo_mdate_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return null; }
  public static void XtParadigmSeisDataAttributeInfo_mdate_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, String arg3) { }
  public static String XtParadigmSeisDataAttributeInfo_model_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return null; }
  public static void XtParadigmSeisDataAttributeInfo_model_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, String arg3) { }
  public static int XtParadigmSeisDataAttributeInfo_nlocs_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return 0; }
  public static void XtParadigmSeisDataAttributeInfo_nlocs_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, int arg3) { }
  public static int XtParadigmSeisDataAttributeInfo_nvals_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return 0; }
  public static void XtParadigmSeisDataAttributeInfo_nvals_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, int arg3) { }
  public static String XtParadigmSeisDataAttributeInfo_xunit_get(long arg1, XtParadigmSeisDataAttributeInfo arg2) { return null; }
  public static void XtParadigmSeisDataAttributeInfo_xunit_set(long arg1, XtParadigmSeisDataAttributeInfo arg2, String arg3) { }
  public static long XtParadigmSeisDataDB_echos_sdb_atrget(String arg1, String arg2, String arg3, String arg4, String arg5, int arg6) { return 0; }
  public static void XtParadigmSeisDataDB_echos_sdb_atrget_float(long arg1, XtParadigmSeisDataAttributeInfo arg2, long arg3, int arg4, long arg5, Result arg6) { }
  public static long XtParadigmSeisDataDB_echos_sdb_mdlget(String arg1, String arg2) { return 0; }
  public static int XtParadigmSeisDataDB_echos_sdb_open(String arg1) { return 0; }
  public static String XtParadigmSeisDataDB_getErrorMessage(int arg1) { return null; }
  public static void XtParadigmSeisDataDB_getXtParadigmSeisDataAttributeInfoList(long arg1, XtParadigmSeisDataAttributeInfoList arg2, long arg3, Result arg4) { }
  public static void XtParadigmSeisDataDB_sdb_atrput_float(long arg1, XtParadigmSeisDataAttributeInfo arg2, long arg3, int arg4, long arg5, Result arg6) { }
  public static long XtParadigmSeisDataDbAtr_buffer_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_buffer_set(long arg1, XtParadigmSeisDataDbAtr arg2, long arg3) { }
  public static String XtParadigmSeisDataDbAtr_error_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return null; }
  public static void XtParadigmSeisDataDbAtr_error_set(long arg1, XtParadigmSeisDataDbAtr arg2, String arg3) { }
  public static int XtParadigmSeisDataDbAtr_first_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_first_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static int XtParadigmSeisDataDbAtr_inc_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_inc_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static String XtParadigmSeisDataDbAtr_interp_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return null; }
  public static void XtParadigmSeisDataDbAtr_interp_set(long arg1, XtParadigmSeisDataDbAtr arg2, String arg3) { }
  public static int XtParadigmSeisDataDbAtr_ixcode_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_ixcode_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static int XtParadigmSeisDataDbAtr_ixval_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_ixval_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static int XtParadigmSeisDataDbAtr_last_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_last_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static int XtParadigmSeisDataDbAtr_nlocs_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_nlocs_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static int XtParadigmSeisDataDbAtr_nvals_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_nvals_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static int XtParadigmSeisDataDbAtr_result_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return 0; }
  public static void XtParadigmSeisDataDbAtr_result_set(long arg1, XtParadigmSeisDataDbAtr arg2, int arg3) { }
  public static String XtParadigmSeisDataDbAtr_xunits_get(long arg1, XtParadigmSeisDataDbAtr arg2) { return null; }
  public static void XtParadigmSeisDataDbAtr_xunits_set(long arg1, XtParadigmSeisDataDbAtr arg2, String arg3) { }
  public static String XtParadigmSeisDataModelInfo_description_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return null; }
  public static void XtParadigmSeisDataModelInfo_description_set(long arg1, XtParadigmSeisDataModelInfo arg2, String arg3) { }
  public static int XtParadigmSeisDataModelInfo_first_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return 0; }
  public static void XtParadigmSeisDataModelInfo_first_set(long arg1, XtParadigmSeisDataModelInfo arg2, int arg3) { }
  public static int XtParadigmSeisDataModelInfo_inc_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return 0; }
  public static void XtParadigmSeisDataModelInfo_inc_set(long arg1, XtParadigmSeisDataModelInfo arg2, int arg3) { }
  public static String XtParadigmSeisDataModelInfo_interp_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return null; }
  public static void XtParadigmSeisDataModelInfo_interp_set(long arg1, XtParadigmSeisDataModelInfo arg2, String arg3) { }
  public static int XtParadigmSeisDataModelInfo_last_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return 0; }
  public static void XtParadigmSeisDataModelInfo_last_set(long arg1, XtParadigmSeisDataModelInfo arg2, int arg3) { }
  public static int XtParadigmSeisDataModelInfo_nlocs_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return 0; }
  public static void XtParadigmSeisDataModelInfo_nlocs_set(long arg1, XtParadigmSeisDataModelInfo arg2, int arg3) { }
  public static int XtParadigmSeisDataModelInfo_result_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return 0; }
  public static void XtParadigmSeisDataModelInfo_result_set(long arg1, XtParadigmSeisDataModelInfo arg2, int arg3) { }
  public static String XtParadigmSeisDataModelInfo_xunit_get(long arg1, XtParadigmSeisDataModelInfo arg2) { return null; }
  public static void XtParadigmSeisDataModelInfo_xunit_set(long arg1, XtParadigmSeisDataModelInfo arg2, String arg3) { }
  public static String XtParadigmSurvey3D_GetHost(long arg1, XtParadigmSurvey3D arg2) { return null; }
  public static int XtParadigmSurvey3D_GetNumOfLines(long arg1, XtParadigmSurvey3D arg2) { return 0; }
  public static String XtParadigmSurvey3D_GetPath(long arg1, XtParadigmSurvey3D arg2) { return null; }
  public static long XtParadigmSurvey3D_ReadSurveyData(long arg1, XtParadigmSurvey3D arg2) { return 0; }
  public static void XtParadigmSurvey3D_deleteXtParadigmSurvey3D(long arg1, XtParadigmSurvey3D arg2) { }
  public static long XtParadigmSurvey3D_getActiveLine3D(long arg1, XtParadigmSurvey3D arg2) { return 0; }
  public static String XtParadigmSurvey3D_getAlternateName(long arg1, XtParadigmSurvey3D arg2) { return null; }
  public static long XtParadigmSurvey3D_getLineList(long arg1, XtParadigmSurvey3D arg2) { return 0; }
  public static long XtParadigmSurvey3D_newXtParadigmSurvey3D(String arg1, long arg2, Result arg3) { return 0; }
  public static void XtParadigmSurvey3D_setParadigmSurvey3D(long arg1, XtParadigmSurvey3D arg2, long arg3) { }
  public static void XtParadigmSurveyInfo_GetCreationTime(long arg1, XtParadigmSurveyInfo arg2, long arg3, long arg4, long arg5) { }
  public static double XtParadigmSurveyInfo_GetCrossDirAngle(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static double XtParadigmSurveyInfo_GetFirstIC_X(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static double XtParadigmSurveyInfo_GetFirstIC_Y(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static String XtParadigmSurveyInfo_GetLinkedSurvey(long arg1, XtParadigmSurveyInfo arg2) { return null; }
  public static String XtParadigmSurveyInfo_GetModelVersion(long arg1, XtParadigmSurveyInfo arg2) { return null; }
  public static int XtParadigmSurveyInfo_GetRefLine(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static double XtParadigmSurveyInfo_GetShotDirAngle(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static String XtParadigmSurveyInfo_GetSurveyArea(long arg1, XtParadigmSurveyInfo arg2) { return null; }
  public static float XtParadigmSurveyInfo_GetSurveyAzimuth(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static int XtParadigmSurveyInfo_GetSurveyBoundingBox(long arg1, XtParadigmSurveyInfo arg2, long arg3, long arg4, long arg5, long arg6) { return 0; }
  public static int XtParadigmSurveyInfo_GetSurveyRange(long arg1, XtParadigmSurveyInfo arg2, int arg3, int arg4, long arg5, long arg6, long arg7) { return 0; }
  public static float XtParadigmSurveyInfo_GetSurveyRefOffset(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static float XtParadigmSurveyInfo_GetSurveyReplVel(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static float XtParadigmSurveyInfo_GetSurveySRD(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static int XtParadigmSurveyInfo_GetSurveyType(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static String XtParadigmSurveyInfo_GetSurveyUser(long arg1, XtParadigmSurveyInfo arg2) { return null; }
  public static int XtParadigmSurveyInfo_GetViewingConvention(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static int XtParadigmSurveyInfo_getActiveLineID(long arg1, XtParadigmSurveyInfo arg2) { return 0; }
  public static boolean XtParadigmSurveyInfo_has3DGeometry(long arg1, XtParadigmSurveyInfo arg2) { return false; }
  public static void XtParadigmSurveyInfo_setParadigmSurveyInfo(long arg1, XtParadigmSurveyInfo arg2, long arg3) { }
  public static String XtParadigmSurvey_GetHost(long arg1, XtParadigmSurvey arg2) { return null; }
  public static String XtParadigmSurvey_GetPath(long arg1, XtParadigmSurvey arg2) { return null; }
  public static boolean XtParadigmSurvey_IsReadable(String arg1, String arg2) { return false; }
  public static long XtParadigmSurvey_ReadSurveyData(long arg1, XtParadigmSurvey arg2) { return 0; }
  public static String XtParadigmSurvey_getAlternateName(long arg1, XtParadigmSurvey arg2) { return null; }
  public static long XtParadigmSurvey_getFileRecList(long arg1, XtParadigmSurvey arg2) { return 0; }
  public static boolean XtParadigmSurvey_getIsValid(long arg1, XtParadigmSurvey arg2) { return false; }
  public static String XtParadigmSurvey_getLastError(long arg1, XtParadigmSurvey arg2) { return null; }
  public static long XtParadigmSurvey_getLineInfo(long arg1, XtParadigmSurvey arg2, int arg3) { return 0; }
  public static long XtParadigmSurvey_getLineList(long arg1, XtParadigmSurvey arg2) { return 0; }
  public static int XtParadigmSurvey_getNumLineInfo(long arg1, XtParadigmSurvey arg2) { return 0; }
  public static int XtParadigmSurvey_getSurveyType(long arg1, XtParadigmSurvey arg2) { return 0; }
  public static void XtParadigmSurvey_initializeLineInfo(long arg1, XtParadigmSurvey arg2) { }
  public static int XtParadigmTfGather_ReadGather(long arg1, XtParadigmTfGather arg2, int arg3) { return 0; }
  public static double XtParadigmTfGather_getHeaderDouble(long arg1, XtParadigmTfGather arg2, int arg3, int arg4) { return 0; }
  public static float XtParadigmTfGather_getHeaderFloat(long arg1, XtParadigmTfGather arg2, int arg3, int arg4) { return 0; }
  public static int XtParadigmTfGather_getHeaderInt(long arg1, XtParadigmTfGather arg2, int arg3, int arg4) { return 0; }
  public static long XtParadigmTfGather_getHeaderNames(long arg1, XtParadigmTfGather arg2) { return 0; }
  public static int XtParadigmTfGather_getHeaderType(long arg1, XtParadigmTfGather arg2, String arg3) { return 0; }
  public static int XtParadigmTfGather_getHeaderWordIndex(long arg1, XtParadigmTfGather arg2, String arg3) { return 0; }
  public static int XtParadigmTfGather_getHeaderXtType(long arg1, XtParadigmTfGather arg2, String arg3) { return 0; }
  public static int XtParadigmTfGather_getNumHeaderWords(long arg1, XtParadigmTfGather arg2) { return 0; }
  public static int XtParadigmTfGather_getNumSamples(long arg1, XtParadigmTfGather arg2) { return 0; }
  public static int XtParadigmTfGather_getNumTraces(long arg1, XtParadigmTfGather arg2) { return 0; }
  public static double XtParadigmTfGather_getSampleIntervalInMilliseconds(long arg1, XtParadigmTfGather arg2) { return 0; }
  public static long XtParadigmTfGather_getTraceData__SWIG_0(long arg1, XtParadigmTfGather arg2, int arg3) { return 0; }
  public static void XtParadigmTfGather_getTraceData__SWIG_1(long arg1, XtParadigmTfGather arg2, int arg3, long arg4, int arg5) { }
  public static boolean XtParadigmTraceFile_AddUserDefHdrAttr(long arg1, XtParadigmTraceFile arg2, int arg3, String arg4, String arg5, long arg6, Result arg7) { return false; }
  public static void XtParadigmTraceFile_Close(long arg1, XtParadigmTraceFile arg2) { }
  public static int XtParadigmTraceFile_GetAxisCrossline_NumOfSamples(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisG_NumOfSamples(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisInline_NumOfSamples(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static String XtParadigmTraceFile_GetAxisNameCrossline(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisNameG(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisNameInline(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisNameValueAxis(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisNameX(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisNameY(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisNameZ(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static int XtParadigmTraceFile_GetAxisNumRangeCrossline_First(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeCrossline_Incr(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeCrossline_Num(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeG_First(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeG_Incr(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeG_Num(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeInline_First(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeInline_Incr(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeInline_Num(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeValueAxis_First(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeValueAxis_Incr(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeValueAxis_Num(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeX_First(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeX_Incr(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeX_Num(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeY_First(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeY_Incr(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeY_Num(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeZ_First(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeZ_Incr(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisNumRangeZ_Num(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static String XtParadigmTraceFile_GetAxisOrder(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisUnitCrossline(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisUnitG(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisUnitInline(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisUnitValueAxis(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisUnitX(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisUnitY(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static String XtParadigmTraceFile_GetAxisUnitZ(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static int XtParadigmTraceFile_GetAxisValueAxis_NumOfSamples(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static float XtParadigmTraceFile_GetAxisValueStepCrossline(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static float XtParadigmTraceFile_GetAxisValueStepG(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static float XtParadigmTraceFile_GetAxisValueStepInline(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static float XtParadigmTraceFile_GetAxisValueStepValueAxis(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static float XtParadigmTraceFile_GetAxisValueStepX(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static float XtParadigmTraceFile_GetAxisValueStepY(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static float XtParadigmTraceFile_GetAxisValueStepZ(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisX_NumOfSamples(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisY_NumOfSamples(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetAxisZ_NumOfSamples(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetCmpNo(long arg1, XtParadigmTraceFile arg2, int arg3, int arg4) { return 0; }
  public static int XtParadigmTraceFile_GetHdrIndex__SWIG_0(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_GetHdrIndex__SWIG_1(long arg1, XtParadigmTraceFile arg2, String arg3) { return 0; }
  public static int XtParadigmTraceFile_GetHdrSize(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetHdrType__SWIG_0(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_GetHdrType__SWIG_1(long arg1, XtParadigmTraceFile arg2, String arg3) { return 0; }
  public static int XtParadigmTraceFile_GetInlXlnNo(long arg1, XtParadigmTraceFile arg2, int arg3, long arg4, long arg5) { return 0; }
  public static String XtParadigmTraceFile_GetLogicalName(long arg1, XtParadigmTraceFile arg2) { return null; }
  public static int XtParadigmTraceFile_GetMaxFold(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetNextCMPno(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_GetNextInlXlnNo(long arg1, XtParadigmTraceFile arg2, long arg3, long arg4) { return 0; }
  public static long XtParadigmTraceFile_GetNumTraces(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetPreferredDataPathIdx(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetTraceLen(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_GetXtType(long arg1, XtParadigmTraceFile arg2, String arg3) { return 0; }
  public static int XtParadigmTraceFile_IsMerge(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_IsOpened(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static boolean XtParadigmTraceFile_Open(long arg1, XtParadigmTraceFile arg2) { return false; }
  public static boolean XtParadigmTraceFile_OpenUpdateHeaders(long arg1, XtParadigmTraceFile arg2) { return false; }
  public static int XtParadigmTraceFile_ReadTrace(long arg1, XtParadigmTraceFile arg2, long arg3, int arg4, int arg5, long arg6, XtTraceHeader arg7, long arg8) { return 0; }
  public static int XtParadigmTraceFile_ReadTraces(long arg1, XtParadigmTraceFile arg2, long arg3, int arg4, int arg5, long arg6, int arg7, int arg8, long arg9) { return 0; }
  public static int XtParadigmTraceFile_getAxisNumHdrFieldIndex(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getAxisNumHdrIndex(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getAxisNumHdrType(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getAxisValueHdrFieldIndex(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getAxisValueHdrIndex(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getAxisValueHdrType(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getBufferOn(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static long XtParadigmTraceFile_getFileRec(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_getHdrFieldIndex(long arg1, XtParadigmTraceFile arg2, String arg3) { return 0; }
  public static int XtParadigmTraceFile_getHdrFields(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static String XtParadigmTraceFile_getHdrName(long arg1, XtParadigmTraceFile arg2, int arg3) { return null; }
  public static int XtParadigmTraceFile_getHdrWords(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getNextCMPnumber(long arg1, XtParadigmTraceFile arg2, long arg3) { return 0; }
  public static int XtParadigmTraceFile_getPkey(long arg1, XtParadigmTraceFile arg2, int arg3) { return 0; }
  public static int XtParadigmTraceFile_getPkeyCount(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_getPrimaryKeyOrder(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_getPrimaryKeyType(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_getRecStaticHeaderWordIndex(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static double XtParadigmTraceFile_getSampleIntervalInMilliseconds(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_getShotStaticHeaderWordIndex(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static long XtParadigmTraceFile_getTraceFile(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static int XtParadigmTraceFile_mergeFileCount(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static long XtPkey64_nTrace_get(long arg1, XtPkey64 arg2) { return 0; }
  public static void XtPkey64_nTrace_set(long arg1, XtPkey64 arg2, long arg3) { }
  public static int XtPkey64_pKey_get(long arg1, XtPkey64 arg2) { return 0; }
  public static void XtPkey64_pKey_set(long arg1, XtPkey64 arg2, int arg3) { }
  public static long XtPkey64_traceOffset_get(long arg1, XtPkey64 arg2) { return 0; }
  public static void XtPkey64_traceOffset_set(long arg1, XtPkey64 arg2, long arg3) { }
  public static void XtStringList_add(long arg1, XtStringList arg2, String arg3) { }
  public static void XtStringList_deleteXtStringList(long arg1, XtStudyInfoList arg2) { }
  public static String XtStringList_get(long arg1, XtStringList arg2, int arg3) { return null; }
  public static long XtStringList_newXtParadigmEnvironment() { return 0; }
  public static int XtStringList_size(long arg1, XtStringList arg2) { return 0; }
  public static void XtStudyInfoList_add(long arg1, XtStudyInfoList arg2, long arg3, XtStudyInfo arg4) { }
  public static void XtStudyInfoList_deleteXtStudyInfoList(long arg1, XtStudyInfoList arg2) { }
  public static long XtStudyInfoList_get(long arg1, XtStudyInfoList arg2, int arg3) { return 0; }
  public static long XtStudyInfoList_newXtStudyInfoList() { return 0; }
  public static int XtStudyInfoList_size(long arg1, XtStudyInfoList arg2) { return 0; }
  public static String XtStudyInfo_AlternateName_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_AlternateName_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_AppList_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_AppList_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_Comment_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_Comment_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_CreateDate_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_CreateDate_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_CreateUser_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_CreateUser_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_DatastoreVersion_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_DatastoreVersion_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_Datastore_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_Datastore_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_EposCreator_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_EposCreator_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static int XtStudyInfo_Exists_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_Exists_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static String XtStudyInfo_GeologAppPath_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_GeologAppPath_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_Host_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_Host_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static int XtStudyInfo_IsEchos_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_IsEchos_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static int XtStudyInfo_IsGeoDepth_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_IsGeoDepth_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static int XtStudyInfo_IsMetadataModifiable_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_IsMetadataModifiable_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static int XtStudyInfo_IsProjectWithWellDB_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_IsProjectWithWellDB_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static int XtStudyInfo_IsReadable_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_IsReadable_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static String XtStudyInfo_ModifyDate_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_ModifyDate_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_ModifyUser_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_ModifyUser_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_Name_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_Name_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_NaturalName_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_NaturalName_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_Owner_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_Owner_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_PrimaryUser_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_PrimaryUser_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static boolean XtStudyInfo_PrivateStudy_get(long arg1, XtStudyInfo arg2) { return false; }
  public static void XtStudyInfo_PrivateStudy_set(long arg1, XtStudyInfo arg2, boolean arg3) { }
  public static String XtStudyInfo_StudyAtHost_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_StudyAtHost_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_StudyDir_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_StudyDir_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_StudyPath_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_StudyPath_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static int XtStudyInfo_StudyType_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_StudyType_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static int XtStudyInfo_SurveyType_get(long arg1, XtStudyInfo arg2) { return 0; }
  public static void XtStudyInfo_SurveyType_set(long arg1, XtStudyInfo arg2, int arg3) { }
  public static String XtStudyInfo_UniqueID_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_UniqueID_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static String XtStudyInfo_WorkUnit_get(long arg1, XtStudyInfo arg2) { return null; }
  public static void XtStudyInfo_WorkUnit_set(long arg1, XtStudyInfo arg2, String arg3) { }
  public static double XtTraceHeader_getDoubleValue(long arg1, XtTraceHeader arg2, int arg3) { return 0; }
  public static float XtTraceHeader_getFloatValue(long arg1, XtTraceHeader arg2, int arg3) { return 0; }
  public static long XtTraceHeader_getHeaderData(long arg1, XtTraceHeader arg2) { return 0; }
  public static String XtTraceHeader_getHeaderName(long arg1, XtTraceHeader arg2, int arg3) { return null; }
  public static int XtTraceHeader_getHeaderType(long arg1, XtTraceHeader arg2, int arg3) { return 0; }
  public static int XtTraceHeader_getIntValue(long arg1, XtTraceHeader arg2, int arg3) { return 0; }
  public static long XtTraceHeader_getLongValue(long arg1, XtTraceHeader arg2, int arg3) { return 0; }
  public static int XtTraceHeader_getNumHeaderWords(long arg1, XtTraceHeader arg2) { return 0; }
  public static int XtTraceHeader_getNumHeaders(long arg1, XtTraceHeader arg2) { return 0; }
  public static int XtTraceHeader_getXtHeaderType(long arg1, XtTraceHeader arg2, int arg3) { return 0; }
  public static void delete_Result(long arg1) { }
  public static void delete_XtHeaderEntry(long arg1) { }
  public static void delete_XtLineInfo(long arg1) { }
  public static void delete_XtParadigmEnvironment(long arg1) { }
  public static void delete_XtParadigmEposUser(long arg1) { }
  public static void delete_XtParadigmFileDescr(long arg1) { }
  public static void delete_XtParadigmFileMan(long arg1) { }
  public static void delete_XtParadigmFileRec(long arg1) { }
  public static void delete_XtParadigmFileRecList(long arg1) { }
  public static void delete_XtParadigmLine(long arg1) { }
  public static void delete_XtParadigmLine3D(long arg1) { }
  public static void delete_XtParadigmLineList(long arg1) { }
  public static void delete_XtParadigmProject(long arg1) { }
  public static void delete_XtParadigmSeisDataAttributeInfo(long arg1) { }
  public static void delete_XtParadigmSeisDataAttributeInfoList(long arg1) { }
  public static void delete_XtParadigmSeisDataDB(long arg1) { }
  public static void delete_XtParadigmSeisDataDbAtr(long arg1) { }
  public static void delete_XtParadigmSeisDataModelInfo(long arg1) { }
  public static void delete_XtParadigmSurvey(long arg1) { }
  public static void delete_XtParadigmSurvey3D(long arg1) { }
  public static void delete_XtParadigmSurveyInfo(long arg1) { }
  public static void delete_XtParadigmTfGather(long arg1) { }
  public static void delete_XtParadigmTraceFile(long arg1) { }
  public static void delete_XtPkey64(long arg1) { }
  public static void delete_XtStringList(long arg1) { }
  public static void delete_XtStudyInfo(long arg1) { }
  public static void delete_XtStudyInfoList(long arg1) { }
  public static void delete_XtTraceHeader(long arg1) { }
  public static void delete_doubleArray(long arg1) { }
  public static void delete_floatArray(long arg1) { }
  public static void delete_intArray(long arg1) { }
  /**
   * The native array helpers store each element and return it. In this stub, getitem gives 0 at
   * every index, setitem drops the value, and the array's new_ method returns handle 0 whatever
   * size is asked for.
   */
  public static double doubleArray_getitem(long arg1, int arg2) { return 0; }
  public static void doubleArray_setitem(long arg1, int arg2, double arg3) { }
  public static float floatArray_getitem(long arg1, int arg2) { return 0; }
  public static void floatArray_setitem(long arg1, int arg2, float arg3) { }
  public static int intArray_getitem(long arg1, int arg2) { return 0; }
  public static void intArray_setitem(long arg1, int arg2, int arg3) { }
  public static long new_Result() { return 0; }
  public static long new_XtHeaderEntry() { return 0; }
  public static long new_XtLineInfo() { return 0; }
  public static long new_XtParadigmEnvironment() { return 0; }
  public static long new_XtParadigmEposUser() { return 0; }
  public static long new_XtParadigmFileDescr() { return 0; }
  public static long new_XtParadigmFileMan__SWIG_0() { return 0; }
  public static long new_XtParadigmFileMan__SWIG_1(String arg1, String arg2, int arg3) { return 0; }
  public static long new_XtParadigmFileRec() { return 0; }
  public static long new_XtParadigmFileRecList() { return 0; }
  public static long new_XtParadigmLine() { return 0; }
  public static long new_XtParadigmLine3D() { return 0; }
  public static long new_XtParadigmLineList(boolean arg1) { return 0; }
  public static long new_XtParadigmProject() { return 0; }
  public static long new_XtParadigmSeisDataAttributeInfo() { return 0; }
  public static long new_XtParadigmSeisDataAttributeInfoList() { return 0; }
  public static long new_XtParadigmSeisDataDB() { return 0; }
  public static long new_XtParadigmSeisDataDbAtr() { return 0; }
  public static long new_XtParadigmSeisDataModelInfo() { return 0; }
  public static long new_XtParadigmSurvey(String arg1, int arg2) { return 0; }
  public static long new_XtParadigmSurvey3D() { return 0; }
  public static long new_XtParadigmSurveyInfo() { return 0; }
  public static long new_XtParadigmTfGather(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static long new_XtParadigmTraceFile(long arg1, XtParadigmFileRec arg2) { return 0; }
  public static long new_XtPkey64() { return 0; }
  public static long new_XtStringList() { return 0; }
  public static long new_XtStudyInfo() { return 0; }
  public static long new_XtStudyInfoList() { return 0; }
  public static long new_XtTraceHeader(long arg1, XtParadigmTraceFile arg2) { return 0; }
  public static long new_doubleArray(int arg1) { return 0; }
  public static long new_floatArray(int arg1) { return 0; }
  public static long new_intArray(int arg1) { return 0; }
}
