/*
 * Mutable trace-file identifiers, starting as empty strings and -1.
 */
package com.BrasaLin.Echos;

public class EchosTraceFileInfo {
    public String Host  = "";
    public String Survey= "";
    public String Lname = "";
    public int LineID = -1;
    public int SurveyType = -1;
    public long FileID = -1L;
}
