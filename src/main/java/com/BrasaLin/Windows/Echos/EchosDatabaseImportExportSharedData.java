/*
 * Plain mutable settings passed between Echos import and export steps: host, survey name, type and
 * instance, line ID, solution, and two column maps.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtEchosColumnMap;
import com.BrasaLin.Echos.XtParadigmSurvey;

public class EchosDatabaseImportExportSharedData
{
	public String EchosHost = "";
	public String EchosSurvey = "";
	public int EchosSurveyType = -1;
	public XtParadigmSurvey EchosSurveyInstance;
	public int EchosLineID = -1;
	public String Solution = "";
	
	XtEchosColumnMap ShotColumnMap;
	XtEchosColumnMap RecColumnMap;
}
