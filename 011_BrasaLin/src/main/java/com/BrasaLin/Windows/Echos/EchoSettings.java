/*
 * Holds the settings for one echo view: title, description, note, row and column indexes, a
 * survey, and two EchoStats sheets. All of these are plain fields. It also keeps one static string
 * array shared by every instance; the static block makes sure that array is never null.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoStats;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Refraction.RefractionContext;

public class EchoSettings {
    public String title = "";
    public String description = "";
    public int rowIndex = -1;
    public XtParadigmSurvey survey;
    public int columnIndex = -1;
    public String note = "";
    EchoStats primarySheet;
    EchoStats secondarySheet;

    public EchoSettings() {
        // Each construction made while a current refraction context exists replaces the shared
        // array with a new, empty two-element array, discarding earlier contents.
        if (RefractionContext.getCurrent() != null) {
            EchoSettings.setStrings(new String[2]);
        }
    }

    public static void setStrings(String[] v) {
        strings = v;
    }

    public static String[] getStrings() {
        return strings;
    }

    private static String[] strings;

    static {
        if (EchoSettings.getStrings() == null) {
            EchoSettings.setStrings(new String[1]);
        }
    }
}
