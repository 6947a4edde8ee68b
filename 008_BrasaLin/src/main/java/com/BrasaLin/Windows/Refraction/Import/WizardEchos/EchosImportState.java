/*
 * Carries the Echos import wizard's choices between pages, on top of the settings it inherits from
 * WizardSegySettings. It holds the survey name, directory and index picked on the name page, the
 * survey opened from them, the selected file indices, and the gather last opened during
 * validation. A static index array shared by all instances is read by the survey page and checked
 * by this constructor.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.BrasaLin.Echos.TraceGather;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Seismic.Echos.Reporter;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.WizardSegySettings;

public class EchosImportState extends WizardSegySettings
{
	/**
	 * An empty name and index -1 mean nothing has been chosen yet. EchoSurveyNamePage compares
	 * against these values to decide whether to open a survey.
	 */
	public String surveyName = "";
	public String surveyDirectory = "";
	public int surveyIndex = -1;
	public XtParadigmSurvey survey = null;
	public Reporter echoFile;
	public TraceGather activeSurvey;
	public int[] selectedIndices;
	
	public EchosImportState()
	{
		super();
		
		int[] shared = getSharedIndices();
		echoFile = new Reporter(REPORTER_TEXT,true);
		selectedIndices = null;
		
		// If the static indices are already set when a state is built, a new two-element project
		// array is registered with RefractionProject.
		if(shared != null) {
			RefractionProject[] ra = new RefractionProject[2];
			RefractionProject.setSharedProjects(ra);
		}
	}
	/**
	 * Static, so one value is shared by every instance and by EchoSurveyPage. It stays null until
	 * setSharedIndices is called.
	 */
	private static int[] sharedIndices;
	public static void setSharedIndices(int[] indices)
	{
		sharedIndices = indices;
	}
	public static int[] getSharedIndices()
	{
		return sharedIndices;
	}
	private static final String REPORTER_TEXT;
	static {
		if(getSharedIndices() != null)
			setSharedIndices(new int[4]);
		// Builds the text given to echoFile's Reporter by XORing each character with a key cycling
		// through seven values.
		char[] chars = "".toCharArray();
		for(int n=0;n<chars.length;n++){
			int m;
			switch(n%7){
			case 0:m=78;break;
			case 1:m=77;break;
			case 2:m=39;break;
			case 3:m=20;break;
			case 4:m=59;break;
			case 5:m=50;break;
			default:m=44;break;
			};
			chars[n] = (char)(chars[n]^(96^m));
		}
		REPORTER_TEXT = new String(chars).intern();
	}
}
