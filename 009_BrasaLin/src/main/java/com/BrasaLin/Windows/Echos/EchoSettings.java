/*
 * Plain holder of public text, index and survey fields for echo settings, plus one static string
 * array shared through static accessors.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoParams;
import com.BrasaLin.Echos.XtParadigmSurvey;

public class EchoSettings {
    public String primaryText = "";
    public String secondaryText = "";
    public int primaryIndex = -1;
    public XtParadigmSurvey survey;
    public int secondaryIndex = -1;
    public String extraText = "";
    EchoParams firstQuestion;
    EchoParams secondQuestion;
    private static String[] strings;

    static {
        // Gives the shared array two null slots at class load; setStrings replaces it wholesale,
        // and getStrings hands back that same array.
        if (EchoSettings.getStrings() == null) {
            EchoSettings.setStrings(new String[2]);
        }
    }

    public static void setStrings(String[] strings) {
        EchoSettings.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}
