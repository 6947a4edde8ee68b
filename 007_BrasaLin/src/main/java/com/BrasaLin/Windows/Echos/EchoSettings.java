/*
 * Holds per-window echo data plus a class-wide level that selects the default option code. The
 * level starts at 0, and the static block moves it to 7.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoNode;
import com.BrasaLin.Echos.XtParadigmSurvey;

/**
 * echo window settings
 */
public class EchoSettings {
    public String title = "";
    public String description = "";
    public String note = "";
    public int     sequence = -1;
    public int     pageIndex = -1;
    public XtParadigmSurvey survey;
    EchoNode previous;
    EchoNode next;

    public static void setLevel(int newLevel) {
        EchoSettings.level = newLevel;
    }

    public static int getLevel() {
        return level;
    }

    private static int level;

    /**
     * get the default option code based on the current level
     * @return the options code
     */
    public static int getDefaultCode() {
        // With the level at 7 after class loading, this returns 0; it returns 4 only if
        // setLevel(0) is called later.
        if (EchoSettings.getLevel() == 0) {
            return 4;
        } else {
            return 0;
        }
    }
    static {
        if (EchoSettings.getLevel() == 0) {
            EchoSettings.setLevel(7);
        }
    }
}
