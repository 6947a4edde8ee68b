/*
 * Holds the settings for one uphole import: file and survey names, a master column list, a comma
 * flag and a temporary table.
 */
package com.BrasaLin.Refraction.Uphole;

import com.SoldeBex.Data.Table_Abstract;

import java.util.ArrayList;

public class UpholeImportData
{
    public String ImportFileName                   = "";
    public String ImportSurveyName                 = "";
    public ArrayList<String> MasterColumnList      = new ArrayList<String>();
    public boolean UseComma;
    public Table_Abstract TempTable;
}
