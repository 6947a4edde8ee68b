/*
 * Holds plain, publicly mutable settings for an echo view: titles, notes, a survey and a start/end
 * index range. It also has two package-visible echo references and a process-wide static string.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoData;
import com.BrasaLin.Echos.XtParadigmSurvey;

public class EchoSettings {
	public String title = "";
	public String subtitle = "";
	/**
	 * -1 means no index has been set yet. The same applies to endIndex.
	 */
	public int startIndex = -1;
	public XtParadigmSurvey survey;
	public int endIndex = -1;
	public String notes = "";
	EchoData primaryEcho;
	EchoData secondaryEcho;
	public EchoSettings() {
	}
    private static String temp;
    static {
        // The static initializer makes getTemp return "" rather than null, unless setTemp(null) is
        // called later.
        if (EchoSettings.getTemp() == null ) EchoSettings.setTemp(""); 
    }
	public static void setTemp(String temp1) {
		temp = temp1;
	}
	public static String getTemp() {
		return temp;
	}
}
