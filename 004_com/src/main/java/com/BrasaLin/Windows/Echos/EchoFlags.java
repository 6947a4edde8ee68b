/*
 * Holds public per-entry fields plus one class-wide enabled flag shared by every instance. The
 * static block turns that flag on when the class first loads, so it reads true until
 * setEnabled(false) is called.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoEntry;
import com.BrasaLin.Echos.XtParadigmSurvey;

public class EchoFlags {
    public String name = "";
    public String path = "";
    public int selectedIndex = -1;
    public XtParadigmSurvey survey;
    public int lastIndex = -1;
    public String notes = "";
    EchoEntry primary, secondary;


    private static boolean enabled;
    public static void setEnabled(boolean val){
         enabled = val;
    }
    public static boolean isEnabled(){
        return enabled;

    }
    public static boolean isDisabled(){
        if(isEnabled()) return false;

        return true;
    }
    static{

        if(isDisabled()){
            setEnabled(true);
        }
    }
}
