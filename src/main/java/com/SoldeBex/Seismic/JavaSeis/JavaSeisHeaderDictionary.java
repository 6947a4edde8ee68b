package com.SoldeBex.Seismic.JavaSeis;

import com.SoldeBex.Data.DataType;

import java.util.ArrayList;

/**
 * Holds the header field layout for a JavaSeis dataset, with one Entry per field in EntryList.
 */
public class JavaSeisHeaderDictionary {
    
    /**
     * Valid starts false, so an Entry counts only once something sets it. TableName defaults to
     * "Trace" and Type defaults to Int.
     */
    public class Entry {
        public boolean Valid = false; //Entry in dictionary is valid
        
        public int  JavaSeisFormat            ; //Format, indicating if int, flo, dbl
        public int  JavaSeisFormatLength      ; //Bytes per format, indicating if float 4 bytes
        public int  JavaSeisRecordLength      ; //Bytes per record
        public int  JavaSeisCount             ; //Number of items of this type in record
        public int  JavaSeisOffset            ; //Offset in bytes where found
        public String JavaSeisLabel           ; //identifier such as 'tracr'
        public String JavaSeisDescription     ; //description

        public int JavaSeisIndexInArray; //which entry of the header array this value is located in
    
        public String          TableName  = "Trace";
        public String          ColumnName = "";
        public DataType Type       = DataType.Int;
    }
    
    public ArrayList<Entry> EntryList = new ArrayList<>();
    
    public void confirmDictionary() {
    }
    
}
