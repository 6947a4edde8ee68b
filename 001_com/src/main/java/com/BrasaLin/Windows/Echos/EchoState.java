/*
 * Holds the fields for one echo entry, defaulting the strings to empty and both indices to -1.
 * Also keeps a static shared string array that the class initializer makes non-null and that each
 * constructor replaces with a new one-element array whenever an active model exists.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoDefaults;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Refraction.RefractionModel2;

public class EchoState{
public String label,caption;
public int index;
public XtParadigmSurvey survey;
public int answerIndex;
public String response;
EchoDefaults primary,secondary;
public EchoState() {
label="";caption="";index=-1;answerIndex=-1;response="";
if(RefractionModel2.getActiveInstance()!=null) setSharedStrings(new String[1]);
}
/**
 * The static block guarantees getSharedStrings is non-null before any instance is built.
 */
private static String sharedStrings[];static{if(getSharedStrings()==null) setSharedStrings(new String[1]);}
public static void setSharedStrings(String strs[]) {sharedStrings=strs;}
public static String[] getSharedStrings() {return sharedStrings;}}
