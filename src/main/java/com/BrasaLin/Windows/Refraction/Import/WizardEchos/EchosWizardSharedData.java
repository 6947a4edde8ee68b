/*
 * Carries Echos import wizard state shared between pages, adding to the SegyWizardSharedData
 * fields a survey name, host, type (starting at -1) and survey object, a dictionary built on
 * construction, the seismic file and selected file indices.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.BrasaLin.Echos.EchosSeismicFile;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardSharedData;

public class EchosWizardSharedData extends SegyWizardSharedData
{
	public String EchosSurveyName = "", EchosSurveyHost = "";
	public int EchosSurveyType = -1;
	public XtParadigmSurvey EchosSurvey = null;
	public Echos_Dictionary EchosDictionary = new Echos_Dictionary("Qualavo",true);
	public EchosSeismicFile Echos_SeismicFile;
	public int[] SelectedFileIndices = null;
}
