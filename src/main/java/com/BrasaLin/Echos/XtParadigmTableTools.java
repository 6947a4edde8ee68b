/*
 * Moves per-location attribute values between in-memory tables and a seismic attribute store
 * reached through XtParadigmSeisDataDB. importTableColumnFromEchos reads from the store into
 * solutionTable. exportTableColumnToEchos and exportTableColumnGeometryToEchos write table values
 * back to the store. Each transfer follows the same path. It opens the survey with
 * openEchosSurveySeisDataDB, fetches the attribute catalogue with getAttributeInfoList and
 * resolves each column map entry to an attribute with getSeisDataAttribute. It then reads the key
 * attributes into float buffers and joins each store location to a solutionTable row through two
 * maps. The first map goes from up to three integer key columns in geometryTable to an ID, and the
 * second from that ID to a solutionTable row. The survey must be open before any attribute is
 * fetched, and the column map entries are given their table column indexes through
 * setTableColumnIndex during the transfer.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods and no fields. Later XtParadigmSeisDataDB calls take no survey handle,
 * so each transfer method opens the survey itself before it reads or writes any attribute.
 */
public class XtParadigmTableTools
{
    
    

    /**
     * Makes sure the XtEchos connection is initialized, then opens the survey named by joining
     * sSurvey and sHost with '@'. For example, survey S1 on host H1 gives S1@H1. A non-zero open
     * status becomes an exception carrying the text from XtParadigmSeisDataDB.getErrorMessage.
     */
    public static void openEchosSurveySeisDataDB(String sSurvey, String sLine, String sHost) throws Exception {

        // Initialization runs only while XtEchos reports itself uninitialized, so repeated calls
        // reuse the existing connection and go straight to opening the survey.
        if(XtEchos.initialized() == false)
        {
            // initialize reports failure by returning false; the cause is read separately through
            // getLastInitializeError.
            boolean bInitOK = XtEchos.initialize();
            if(bInitOK == false)
            {
                String sError = "Failed to initialize Echos connection :";
                if(XtEchos.getLastInitializeError() != null)
                {
                    // The message of the last initialize failure is appended so the caller sees
                    // why the connection could not be made.
                    sError += XtEchos.getLastInitializeError().getMessage();
                    throw new Exception(sError);
                }
            }
        }



        String sSeisSpaceSurvey = sSurvey + "@" + sHost;
        
        // echos_sdb_open returns 0 on success; any other value is a status code that
        // getErrorMessage translates into text.
        int iOpenOK = XtParadigmSeisDataDB.echos_sdb_open(sSeisSpaceSurvey);

        if(iOpenOK != 0)
        {
            throw new Exception("Failed to open SeisDataDB : " + XtParadigmSeisDataDB.getErrorMessage(iOpenOK));
        }
        
        
    }

    
    /**
     * Builds the attribute catalogue for the open survey and, for the SHOT and STATION models,
     * appends two entries built from the model itself. One is the pair used as a location key:
     * SHOT/STATION for shots and RECEIVER/STATION for stations. The other is a Model/Model entry,
     * whose location count getSeisDataAttribute treats as the model's row count. Any other model
     * name returns the catalogue as fetched. The survey must already be open, and the line name
     * selects which model echos_sdb_mdlget returns.
     */
    public static XtParadigmSeisDataAttributeInfoList getAttributeInfoList(String sEchosModelName, String sEchosLineName) throws Exception {
        
        XtParadigmSeisDataAttributeInfoList attributeInfoList = new XtParadigmSeisDataAttributeInfoList();
        Result result = new Result();
        // The list is filled in place and the status comes back through result rather than a
        // return value; an error code of 1 is turned into an exception.
        XtParadigmSeisDataDB.getXtParadigmSeisDataAttributeInfoList(attributeInfoList, result);
        
        if(result.getErrorCode() == 1)
        {
            throw new Exception("Failed to get attribute info list : " + result.getErrorMessage());
        }

        int iResult = 0;

        // The comparison is case-sensitive, so only the exact strings SHOT and STATION cause model
        // entries to be appended.
        if (sEchosModelName.equals("SHOT"))
        {
            // The model is fetched by line and fixed model name; its result field carries the
            // status, with 0 meaning success.
            XtParadigmSeisDataModelInfo shotModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLineName, "SHOT");
            iResult = shotModelInfo.getResult();
            // Check for error
            if (iResult != 0)
            {
                throw new Exception("Failed to get SHOT model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
            }
            
            int nLocs = shotModelInfo.getNlocs();
            if(nLocs == 0)
            {
                int iii = 0;
                iii++;
            }

            // Both appended entries copy interp, unit, increment, first, last and location count
            // from the model, so they cover every location in it. The Model/Model entry is the one
            // getSeisDataAttribute scans for to learn how many locations a matching attribute must
            // have.
            attributeInfoList.add(sEchosLineName, "SHOT", "SHOT", "STATION", shotModelInfo.getInterp(), shotModelInfo.getXunit(), shotModelInfo.getInc(), shotModelInfo.getFirst(), shotModelInfo.getLast(), shotModelInfo.getNlocs(), 1);
            attributeInfoList.add(sEchosLineName, sEchosModelName, "Model", "Model", shotModelInfo.getInterp(), shotModelInfo.getXunit(), shotModelInfo.getInc(), shotModelInfo.getFirst(), shotModelInfo.getLast(), shotModelInfo.getNlocs(), 1);

        }

        // This is a separate if rather than an else-if, but the two names cannot both match, so at
        // most one pair of entries is appended.
        if (sEchosModelName.equals("STATION"))
        {
            XtParadigmSeisDataModelInfo stationModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLineName, "STATION");
            iResult = stationModelInfo.getResult();
            // Check for error
            if (iResult != 0)
            {
                throw new Exception("Failed to get STATION model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
            }

            int nLocs = stationModelInfo.getNlocs();
            if(nLocs == 0)
            {
                int iii = 0;
                iii++;
            }
            

            // For stations the key entry uses event RECEIVER with attribute STATION, so a column
            // map key meant to find it must name RECEIVER as its event, because
            // getSeisDataAttribute matches events exactly.
            attributeInfoList.add(sEchosLineName, "STATION", "RECEIVER", "STATION", stationModelInfo.getInterp(), stationModelInfo.getXunit(), stationModelInfo.getInc(), stationModelInfo.getFirst(), stationModelInfo.getLast(), stationModelInfo.getNlocs(), 1);            
            attributeInfoList.add(sEchosLineName, sEchosModelName, "Model", "Model", stationModelInfo.getInterp(), stationModelInfo.getXunit(), stationModelInfo.getInc(), stationModelInfo.getFirst(), stationModelInfo.getLast(), stationModelInfo.getNlocs(), 1);
        }
        
        int nAttributes = attributeInfoList.size();
        
        for (int i = 0; i < nAttributes; i++)
        {
            XtParadigmSeisDataAttributeInfo attrInfo = attributeInfoList.get(i);
            
            attrInfo.getEvent();
            attrInfo.getAttribute();
            attrInfo.getModel();
            attrInfo.getNlocs();
        }
        
        // The list is rebuilt on every call and nothing here keeps it, so each transfer method
        // fetches a fresh catalogue.
        return attributeInfoList;
    }

    /**
     * Reads attribute values from the store and writes them into solutionTable. For each store
     * location it reads the key attributes and looks the resulting integer triple up in a map
     * built from geometryTable's key columns to its ID column. It then looks that ID up in
     * solutionTable's ID column. Value columns are first reset to each entry's default, so rows
     * that no location reaches keep the default. It returns the location count, the solution row
     * count and the matched and unmatched location counts.
     */
    public static TableExportResult importTableColumnFromEchos(
            Table_Abstract geometryTable,
            Table_Abstract solutionTable,
            XtEchosColumnMap columnMap,
            String sEchosSurvey,
            String sEchosLine,
            String sEchosHost) throws Exception
    {
        // The result is filled in only on success; any exception is recorded and rethrown, so the
        // caller never receives a partly filled result.
        TableExportResult tableExportResult = new TableExportResult();

        try
        {
            if(columnMap == null) throw new Exception("null column map");
            if(geometryTable == null) throw new Exception("null geometryTable table");
            if(solutionTable == null) throw new Exception("null solutionTable table");

            // The model name decides which model's locations are iterated and which catalogue
            // entries getSeisDataAttribute will accept.
            String sEchosModel = columnMap.getEchosModel();//"SHOT" or "STATION" ect
            String sTableName = columnMap.getTableName();
            
            // The table name picks the ID column that joins geometryTable to solutionTable,
            // compared case-insensitively. Receiver gives RECEIVERID and shot gives SHOTID, and
            // any other name is rejected before the survey is opened.
            String sTableID = "";
            if( sTableName.toUpperCase().equals("Receiver".toUpperCase()) )
            {
                sTableID = "ReceiverID".toUpperCase();
            }
            else if( sTableName.toUpperCase().equals("Shot".toUpperCase()) )
            {
                sTableID = "ShotID".toUpperCase();
            }
            else
            {
               throw new Exception("Invalid table name " + sTableName); 
            }

            // Key entries identify locations and are looked up in geometryTable; value entries are
            // the attributes copied into solutionTable.
            List<XtEchosColumnMapEntry> keyEntries = columnMap.keyEntries();
            List<XtEchosColumnMapEntry> valueEntries = columnMap.valueEntries();
            
            int nKeys = keyEntries.size();
            
            // At most three keys fit because rows are matched on a fixed three-integer composite
            // key; unused key slots are filled with 0 on both sides of the match.
            if(keyEntries.size() == 0) throw new Exception("no key entries");
            if(keyEntries.size() > 3) throw new Exception("num keys greater than 3 is not supported");
            if(valueEntries.size() == 0) throw new Exception("no value entries");

            // Open survey
            XtParadigmTableTools.openEchosSurveySeisDataDB(sEchosSurvey,sEchosLine,sEchosHost);

            //
            // Set up entries
            //
            // Get attribute list and fill in for 'model'
            
            XtParadigmSeisDataAttributeInfoList attrInfoList = getAttributeInfoList(sEchosModel,sEchosLine);
            
            // nRows is replaced by the model's location count below. Every attribute read must
            // supply at least this many values, and the final loop visits exactly this many
            // locations.
            int nRows = -999;
            int iResult = 0;

            XtParadigmSeisDataModelInfo modelInfo = null;

            // The model is fetched again here, besides inside getAttributeInfoList, because its
            // first, last and location count are needed to build placeholder attributes for value
            // entries that the catalogue lacks.
            if (sEchosModel.equals("SHOT"))
            {
                XtParadigmSeisDataModelInfo shotModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLine, "SHOT");
                iResult = shotModelInfo.getResult();
                // Check for error
                if (iResult != 0)
                {
                    throw new Exception("Failed to get SHOT model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
                }
                
                modelInfo = shotModelInfo;

                
            }
            else if (sEchosModel.equals("STATION"))
            {
                XtParadigmSeisDataModelInfo stationModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLine, "STATION");
                iResult = stationModelInfo.getResult();
                // Check for error
                if (iResult != 0)
                {
                    throw new Exception("Failed to get STATION model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
                }
                modelInfo = stationModelInfo;
            }
            else
            {
                // Model names other than SHOT and STATION stop here; getAttributeInfoList has
                // already run for them but appended nothing.
                throw new Exception("Invalid Echos Model : " + sEchosModel);
            }
            
            // The model's location count sets how many store locations the row loop visits and is
            // reported back as NumEchosRows.
            nRows = modelInfo.getNlocs();


            // entryInfoMap ties each column map entry to the attribute it reads, and dataMap ties
            // it to the float buffer holding that attribute's values; both use the entry objects
            // as keys.
            HashMap<XtEchosColumnMapEntry,XtParadigmSeisDataAttributeInfo> entryInfoMap = new HashMap<XtEchosColumnMapEntry,XtParadigmSeisDataAttributeInfo>();
            HashMap<XtEchosColumnMapEntry,SWIGTYPE_p_float> dataMap = new HashMap<XtEchosColumnMapEntry,SWIGTYPE_p_float>();            
            // allEntries holds the keys first and then the values, and it sets the order in which
            // attributes are read from the store.
            List<XtEchosColumnMapEntry> allEntries = new ArrayList<XtEchosColumnMapEntry>();

            //
            // For each key entry - Verify that it exists
            //
            
            for(XtEchosColumnMapEntry entry : keyEntries)
            {
                allEntries.add(entry);
                String sColumnName = entry.getColumnName();

                // Verify column exists
                int iColumn = geometryTable.column_indexOfColumn(sColumnName);
                // A missing key column is fatal, because without it geometry rows cannot be
                // matched to store locations.
                if( iColumn < 0 )
                {
                    throw new Exception("Column " + entry.getColumnName() + " not found in table " + sTableName );
                }
                // The index is stored on the entry through setTableColumnIndex so the value loops
                // below can address the column without looking up its name again.
                entry.setTableColumnIndex(iColumn);
            }

            //
            // For each value entry - Verify it exists
            //
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                allEntries.add(entry);
                String sColumnName = entry.getColumnName();

                // Verify column exists
                if(!solutionTable.column_exists(sColumnName))
                {
                    // Unlike key columns, a missing value column is created as a Double column, so
                    // an import can add new columns to solutionTable.
                    solutionTable.column_append(sColumnName, DataType.Double);
                }
                // The index is looked up after any append so it also covers a column created just
                // above.
                int iColumn = solutionTable.column_indexOfColumn(sColumnName);
                entry.setTableColumnIndex(iColumn);
            }
            
            for(XtEchosColumnMapEntry entry : keyEntries)
            {
                // Key attributes must exist in the catalogue with the model's location count;
                // getSeisDataAttribute returns null when none matches, and that is fatal here.
                XtParadigmSeisDataAttributeInfo info = getSeisDataAttribute(attrInfoList,sEchosModel,entry.getEchosEvent(),entry.getEchosAttribute());
              
                if(info == null) throw new Exception("Unable to find AttributeInfo for : " + sEchosModel + " : " + entry.getEchosEvent() + " : " + entry.getEchosAttribute());
                
                // Only single-valued attributes are accepted, because the row loop reads one value
                // per location, at buffer index iRow.
                if(info.getNvals() > 1)
                {
                    throw new Exception(
                            "Nvals greater than 1 is not supported : " +
                            Integer.toString(info.getNvals()) +
                            " " +
                            sEchosModel +
                            " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }
                // The resolved attribute is kept per entry so the read loop can fetch it without
                // searching the catalogue again.
                entryInfoMap.put(entry, info);
            }
            
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                // A value entry missing from the catalogue is not an error. A placeholder
                // attribute spanning the whole model is built, with empty date, interp and unit
                // strings and a single value per location, so the read below still has line,
                // model, event, attribute, range and location count.
                XtParadigmSeisDataAttributeInfo info = getSeisDataAttribute(attrInfoList,sEchosModel,entry.getEchosEvent(),entry.getEchosAttribute());
              
                if(info == null)
                {
                    // Haven't found the value - make a new dummy attribute
                    info = new XtParadigmSeisDataAttributeInfo();
                    info.setLine(sEchosLine);
                    info.setModel(sEchosModel);
                    info.setEvent(entry.getEchosEvent());
                    info.setAttribute(entry.getEchosAttribute());
                    info.setFirst(modelInfo.getFirst());
                    info.setLast(modelInfo.getLast());
                    info.setMdate("");
                    info.setInterp("");
                    info.setNlocs(modelInfo.getNlocs());
                    info.setNvals(1);
                    info.setXunit("");
                    if(modelInfo.getNlocs() < nRows)
                    {
                        throw new Exception(
                                "Row count error in model : " +
                                sEchosModel +
                                " "+
                                Integer.toString(modelInfo.getNlocs()) +
                                " " +
                                Integer.toString(nRows)
                                );
                    }
                    
                }
                else if(info.getNvals() > 1)
                {
                    throw new Exception(
                            "Nvals greater than 1 is not supported : " +
                            Integer.toString(info.getNvals()) +
                            " " +
                            sEchosModel +
                            " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }

                // Catalogue entries and placeholders go into the same map, so the read loop treats
                // them alike.
                entryInfoMap.put(entry, info);
            }
            
            //
            // Get keys and values from the source
            //
            for(XtEchosColumnMapEntry entry : allEntries )
            {
                // Each attribute gets its own buffer of twice its location count. For example, 400
                // locations give an 800-float buffer.
                XtParadigmSeisDataAttributeInfo info = entryInfoMap.get(entry);
                int nTmpRows = info.getNlocs();
                int nTmpBufferSize = nTmpRows*2;
                SWIGTYPE_p_float floatArray = EchosInterface.new_floatArray(nTmpBufferSize);

                // Initialize entire buffer as 0's
                for(int ii=0;ii<nTmpBufferSize;ii++)
                {
                    // The buffer is zero-filled before the read, so any slot the read does not
                    // fill holds 0.
                    EchosInterface.floatArray_setitem(floatArray, ii, 0.0f);
                }
                
                String sTmpAttribute = info.getAttribute();
                String sTmpEvent = info.getEvent();
                info.getLine();
                String sTmpModel = info.getModel();
                
                // The row loop reads indices 0 to nRows-1 from every buffer, so an attribute with
                // fewer locations than nRows is rejected before it is read.
                if(nTmpRows < nRows )
                {
                    throw new Exception(
                            "Invalid row count : " +
                            Integer.toString(nRows) +
                            " : " +
                            Integer.toString(nTmpRows) +
                            " " +
                            sTmpModel +
                            " " +
                            sTmpEvent +
                            " " +
                            sTmpAttribute);
                }
                
                Result result = new Result();
                // Values arrive through the buffer and the status through result. The buffer is
                // stored in dataMap before the status check, but a failing status ends the call
                // anyway.
                XtParadigmSeisDataDB.echos_sdb_atrget_float(info, floatArray, nTmpBufferSize, result);
                dataMap.put(entry, floatArray);
                if(result.getErrorCode() != 0)
                {
                    throw new Exception("Error getting event attribute : " + info.getEvent() + " " +  info.getAttribute() + " : " +  result.getErrorMessage());
                }
            }

            //
            // Map the output table keys
            //
            int nGeometryRows = geometryTable.row_count();
            // The solution row count is reported back as NumXtGeoRows.
            int nSolutionRows = solutionTable.row_count();
            
            // map goes from a composite key of up to three integers to a geometry row's ID;
            // solutionMap goes from that ID to a row index in solutionTable.
            HashMap_Integers<Integer> map = new HashMap_Integers<Integer>();
            HashMap<Integer,Integer> solutionMap = new HashMap<Integer,Integer>();
            // Slots for unused keys stay -1, which makes the geometry loop leave those key values
            // at 0. With two keys, for example, each row's composite key is (k1, k2, 0).
            int[] columnIndexes = new int[3];
            
            for(int i=0;i<3;i++)
            {
                columnIndexes[i] = -1;
            }
            
            // The key column indexes are looked up again by name; they are the same columns
            // checked above, so each configured slot gets a non-negative index.
            for(int iKey = 0; iKey < nKeys; iKey++)
            {
                String sColumn = keyEntries.get(iKey).getColumnName();
                int iIndex = geometryTable.column_indexOfColumn(sColumn);                                
                columnIndexes[iKey] = iIndex;
            }
            
            boolean bUniqueMap = true;

            // Both tables must carry the ID column named by sTableID, since it is the only link
            // between a geometry row and a solution row.
            int iGeometryTableIdColumn = geometryTable.column_indexOfColumn(sTableID);
            int iSolutionTableIdColumn = solutionTable.column_indexOfColumn(sTableID);

            for(int i=0;i<nGeometryRows;i++)
            {
                int iKeyVal1 = 0;
                int iKeyVal2 = 0;
                int iKeyVal3 = 0;
                
                int id = geometryTable.getInt(i, iGeometryTableIdColumn);
                
                if(columnIndexes[0] >= 0)
                {
                    iKeyVal1 = geometryTable.getInt(i, columnIndexes[0]);
                }
                
                if(columnIndexes[1] >= 0)
                {
                    iKeyVal2 = geometryTable.getInt(i, columnIndexes[1]);
                }
                
                if(columnIndexes[2] >= 0)
                {
                    iKeyVal3 = geometryTable.getInt(i, columnIndexes[2]);
                }
                
                // The first geometry row with a given key triple keeps it. Any later row with the
                // same triple marks the map as not unique, and the import is rejected once every
                // row has been scanned.
                if(!map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3))
                {
                    map.put(id, iKeyVal1, iKeyVal2, iKeyVal3);
                }
                else
                {
                    bUniqueMap = false;
                }
            }

            if(!bUniqueMap)
            {
                StringBuilder sb = new StringBuilder();
                for(XtEchosColumnMapEntry tmpEntry : keyEntries)
                {
                    sb.append(tmpEntry.getColumnName());
                    sb.append(" ");
                }
                // The message lists the key column names so the user can see which combination of
                // columns collides.
                throw new Exception("column keys for table ( " + sTableName + " ) do not map to unique row indices : "  + sb.toString());
            }
            
            // If two solution rows share an ID, the later row index overwrites the earlier one in
            // solutionMap, so only the last such row receives values.
            for(int i=0;i<nSolutionRows;i++)
            {
                int id = solutionTable.getInt(i, iSolutionTableIdColumn);
                solutionMap.put(id, i);
                
                // Initialize all table values to their default values
                for(XtEchosColumnMapEntry entry : valueEntries)
                {
                    // The reset covers every value column of every solution row before any store
                    // value is written, so a row that no location reaches ends with the default
                    // and not with earlier data.
                    float fOutputValue = entry.getDefaultValue();
                    solutionTable.putDouble(i, entry.getTableColumnIndex(), fOutputValue);
                }
            }
            
            
            // Key entries 2 and 3 stay null when fewer keys are configured. Their buffers then
            // stay null too, so the row loop leaves those key values at 0, matching the 0 used
            // when the geometry map was built.
            XtEchosColumnMapEntry keyEntry1 = null;
            XtEchosColumnMapEntry keyEntry2 = null;
            XtEchosColumnMapEntry keyEntry3 = null;
            
            if(nKeys >= 1)
            {
                keyEntry1 = keyEntries.get(0);
            }
            if(nKeys >= 2)
            {
                keyEntry2 = keyEntries.get(1);
            }
            if(nKeys >= 3)
            {
                keyEntry3 = keyEntries.get(2);
            }
            
            
            SWIGTYPE_p_float keyData1 = null;
            SWIGTYPE_p_float keyData2 = null;
            SWIGTYPE_p_float keyData3 = null;
            
            if(keyEntry1 != null) keyData1 = dataMap.get(keyEntry1);
            if(keyEntry2 != null) keyData2 = dataMap.get(keyEntry2);
            if(keyEntry3 != null) keyData3 = dataMap.get(keyEntry3);
            
            //
            // For each row
            //
            int nMatches = 0;
            int nMisses = 0;

            // The loop runs over store locations, not table rows; iRow is the location's position
            // in every buffer.
            for(int iRow = 0; iRow < nRows ; iRow++)
            {
                int iKeyVal1 = 0;
                int iKeyVal2 = 0;
                int iKeyVal3 = 0;
                int iTableID = -1;
                int iTableRow = -1;
                

                
                if(keyData1 != null)
                {
                    // Key values are stored as floats and truncated toward zero by the int cast.
                    // For example, 101.9 becomes 101 and -3.7 becomes -3, so only whole-number
                    // keys can match geometryTable's integer keys exactly.
                    iKeyVal1 = (int) EchosInterface.floatArray_getitem(keyData1, iRow);
                }
                
                if(keyData2 != null)
                {
                    iKeyVal2 = (int) EchosInterface.floatArray_getitem(keyData2, iRow);
                }

                if(keyData3 != null)
                {
                    iKeyVal3 = (int) EchosInterface.floatArray_getitem(keyData3, iRow);
                }

                // A location counts as matched only when both lookups succeed: its key triple is
                // in the geometry map and the resulting ID exists in solutionTable.
                if(map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3))
                {
                    iTableID = map.get(iKeyVal1, iKeyVal2, iKeyVal3);
                    if(solutionMap.containsKey(iTableID))
                    {
                        iTableRow = solutionMap.get(iTableID);
                    }
                }

                // Exactly one of the two counters grows per location, so matches plus misses equal
                // nRows.
                if(iTableRow >= 0)
                {
                    nMatches++;	
                }
                else
                {
                    nMisses++;
                }
                
                // For each value
                for(XtEchosColumnMapEntry entry : valueEntries)
                {
                    // Every value entry is read for every location, but it is written only when a
                    // matching row exists; unmatched locations leave the earlier default in place.
                    float fOutputValue = entry.getDefaultValue();

                    SWIGTYPE_p_float valueData = dataMap.get(entry);


                    // Read the value from the Echos data
                    fOutputValue = EchosInterface.floatArray_getitem(valueData, iRow);

                    if(iTableRow >= 0)
                    {
                        // The float is widened to double for putDouble. If several locations map
                        // to the same row, the last location processed decides the stored value.
                        solutionTable.putDouble(iTableRow, entry.getTableColumnIndex(), fOutputValue);
                    }
                }
            }

            // NumEchosRows is the model's location count, not the number of locations that
            // matched.
            tableExportResult.NumEchosRows = nRows;
            tableExportResult.NumXtGeoRows = nSolutionRows;
            tableExportResult.NumKeyMatches = nMatches;
            tableExportResult.NumKeyMisses = nMisses;
            return tableExportResult;
        }
        catch(Exception ex)
        {
            // Any failure, including the input checks, is recorded with ExceptionMonitor and then
            // rethrown unchanged to the caller.
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Writes moved coordinates back to the store. For each location it takes Easting and Northing
     * from the matching solutionTable row and writes them to the XFL and YFL attributes. It writes
     * the straight-line distance from the X/COORD and Y/COORD values to MOVEDFL. Only the model,
     * table name and key entries of the column map are used. Unmatched locations keep their
     * current coordinates and get a distance of 0.
     */
    public static TableExportResult exportTableColumnGeometryToEchos(
        Table_Abstract geometryTable,
        Table_Abstract solutionTable,
        XtEchosColumnMap columnMap,
        String sEchosSurvey,
        String sEchosLine,
        String sEchosHost ) throws Exception
    {
        TableExportResult tableExportResult = new TableExportResult();

        try
        {
            if(columnMap == null) throw new Exception("null column map");
            if(geometryTable == null) throw new Exception("null geometryTable table");
            if(solutionTable == null) throw new Exception("null solutionTable table");

            String sEchosModel = columnMap.getEchosModel();
            String sTableName = columnMap.getTableName();
            String sTableID = "";
            
            if( sTableName.toUpperCase().equals("Receiver".toUpperCase()) )
            {
                sTableID = "ReceiverID".toUpperCase();
            }
            else if( sTableName.toUpperCase().equals("Shot".toUpperCase()) )
            {
                sTableID = "ShotID".toUpperCase();
            }
            else
            {
               throw new Exception("Invalid table name " + sTableName); 
            }

            
            List<XtEchosColumnMapEntry> keyEntries = columnMap.keyEntries();
            // The value list is built here from three fixed entries rather than taken from the
            // column map.
            List<XtEchosColumnMapEntry> valueEntries = new ArrayList<XtEchosColumnMapEntry>();

            // Get the original easting and northing to read from Echos            
            XtEchosColumnMapEntry eastingEntryEchosOriginalValue = new XtEchosColumnMapEntry("Easting", "X", "COORD");
            // These two coordinate entries are only read, never written, which is why they stay
            // out of valueEntries.
            XtEchosColumnMapEntry northingEntryEchosOriginalValue = new XtEchosColumnMapEntry("Northing", "Y", "COORD");

            // The written attributes use event SHOT for the SHOT model and REC otherwise; other
            // model names are rejected shortly after, so REC is paired with STATION.
            String sEvent = "SHOT";
            if(sEchosModel.equals("SHOT"))
            {
                sEvent = "SHOT";
            }
            else
            {
                sEvent = "REC";
            }
            // XFL and YFL receive the table coordinates and MOVEDFL the computed distance; the
            // column names Easting and Northing name the solutionTable columns read for each row.
            XtEchosColumnMapEntry eastingEntry = new XtEchosColumnMapEntry("Easting", sEvent, "XFL");            
            XtEchosColumnMapEntry northingEntry = new XtEchosColumnMapEntry("Northing", sEvent, "YFL");            
            XtEchosColumnMapEntry movedEntry = new XtEchosColumnMapEntry("DistanceMoved", sEvent, "MOVEDFL");            
                
            valueEntries.add(eastingEntry);
            valueEntries.add(northingEntry);
            valueEntries.add(movedEntry);
            
            
            int nKeys = keyEntries.size();
            
            if(keyEntries.size() == 0) throw new Exception("no key entries");
            if(keyEntries.size() > 3) throw new Exception("num keys greater than 3 is not supported");
            if(valueEntries.size() == 0) throw new Exception("no value entries");

            // Open survey
            XtParadigmTableTools.openEchosSurveySeisDataDB(sEchosSurvey,sEchosLine,sEchosHost);

            //
            // Set up entries
            //
            
            // Get attribute list and fill in for 'model'
            XtParadigmSeisDataAttributeInfoList attrInfoList = getAttributeInfoList(sEchosModel,sEchosLine);
            
            
            // nRows and nBufferSize stay negative until the first attribute in valuesToGetEntries
            // sets them, and every later attribute must then have the same location count.
            int nRows = -999;
            int nBufferSize = -999;
            int iResult = 0;

            // Both models are fetched, so a failure fetching either one stops the export even
            // though only one is used afterwards.
            XtParadigmSeisDataModelInfo stationModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLine, "STATION");
            iResult = stationModelInfo.getResult();
            // Check for error
            if (iResult != 0)
            {
                throw new Exception("Failed to get STATION model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
            }
            XtParadigmSeisDataModelInfo shotModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLine, "SHOT");
            iResult = shotModelInfo.getResult();
            // Check for error
            if (iResult != 0)
            {
                throw new Exception("Failed to get SHOT model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
            }

            XtParadigmSeisDataModelInfo modelInfo = null;

            // The chosen model supplies the range and location count for any placeholder output
            // attribute.
            if (sEchosModel.equals("SHOT"))
            {   
                modelInfo = shotModelInfo;
            }
            else if (sEchosModel.equals("STATION"))
            {
                modelInfo = stationModelInfo;
            }
            else
            {
                throw new Exception("Invalid Echos Model : " + sEchosModel);                
            }

            HashMap<XtEchosColumnMapEntry,XtParadigmSeisDataAttributeInfo> entryInfoMap = new HashMap<XtEchosColumnMapEntry,XtParadigmSeisDataAttributeInfo>();
            HashMap<XtEchosColumnMapEntry,SWIGTYPE_p_float> dataMap = new HashMap<XtEchosColumnMapEntry,SWIGTYPE_p_float>();            
            List<XtEchosColumnMapEntry> allEntries = new ArrayList<XtEchosColumnMapEntry>();

            //
            // For each key entry - Verify that it exists
            //
            for(XtEchosColumnMapEntry entry : keyEntries)
            {
                allEntries.add(entry);

                String sColumnName = entry.getColumnName();

                // Verify column existence
                int iColumn = geometryTable.column_indexOfColumn(sColumnName);
                if( iColumn < 0 )
                {
                    throw new Exception("Column " + entry.getColumnName() + " not found in table " + sTableName );
                }

                entry.setTableColumnIndex(iColumn);
            }
            
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                allEntries.add(entry);

                String sColumnName = entry.getColumnName();

                // Verify column existence
                int iColumn = -1;
                
                // Value columns are looked for in solutionTable, and an absent column leaves the
                // index at -1.
                if(solutionTable.column_exists(sColumnName))
                {
                    iColumn = solutionTable.column_indexOfColumn(sColumnName);
                }
                
                // A missing DistanceMoved column is allowed, because that value is computed rather
                // than read; missing Easting or Northing columns are fatal since they supply the
                // coordinates.
                if(iColumn < 0)
                {
                    if(!sColumnName.equals("DistanceMoved"))
                    {
                        throw new Exception("Column " + entry.getColumnName() + " not found in table " + sTableName );
                    }
                }

                // Only the Easting and Northing indexes are read later, so a -1 stored for
                // DistanceMoved is harmless.
                entry.setTableColumnIndex(iColumn);

            }

            //
            // For each key entry - Verify that it exists in the attribute map
            //
            ArrayList<XtEchosColumnMapEntry> valuesToGetEntries = new ArrayList<XtEchosColumnMapEntry>();
            // valuesToGetEntries lists everything read from the store: the key attributes followed
            // by the X/COORD and Y/COORD coordinates.
            for(XtEchosColumnMapEntry entry : keyEntries)
            {
                valuesToGetEntries.add(entry);
            }
            valuesToGetEntries.add(eastingEntryEchosOriginalValue);
            valuesToGetEntries.add(northingEntryEchosOriginalValue);

            for(XtEchosColumnMapEntry entry : valuesToGetEntries)
            {
                XtParadigmSeisDataAttributeInfo info = getSeisDataAttribute(attrInfoList,sEchosModel,entry.getEchosEvent(),entry.getEchosAttribute());
              
                if(info == null) throw new Exception("Unable to find AttributeInfo for : " + sEchosModel + " : " + entry.getEchosEvent() + " : " + entry.getEchosAttribute());
                
                if(info.getNvals() > 1)
                {
                    throw new Exception(
                            "Nvals greater than 1 is not supported : " +
                            Integer.toString(info.getNvals()) +
                            " " +
                            sEchosModel +
                            " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }

                // The first attribute fixes the location count; for example, 250 locations give a
                // 500-float buffer for every attribute. A later attribute with a different count
                // stops the export, since all buffers are indexed by the same location position.
                if(nRows < 0)
                {
                    nRows = info.getNlocs();
                    nBufferSize = nRows * 2;
                }
                else if(nRows != info.getNlocs())
                {
                    throw new Exception("Inconsistent Nlocs : " + sEchosModel + " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }
                
                // Buffers are allocated here but only filled by the read loop further down.
                SWIGTYPE_p_float floatArray = EchosInterface.new_floatArray(nBufferSize);

                entryInfoMap.put(entry, info);
                dataMap.put(entry, floatArray);
            }
            
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                // XFL, YFL and MOVEDFL need not exist in the catalogue. A placeholder spanning the
                // whole model is built instead, and the write at the end supplies its values.
                XtParadigmSeisDataAttributeInfo info = getSeisDataAttribute(attrInfoList,sEchosModel,entry.getEchosEvent(),entry.getEchosAttribute());
              
                if(info == null)
                {
                    // Haven't found the value - we'll have to make a new dummy attribute
                    info = new XtParadigmSeisDataAttributeInfo();
                    info.setLine(sEchosLine);
                    info.setModel(sEchosModel);
                    info.setEvent(entry.getEchosEvent());
                    info.setAttribute(entry.getEchosAttribute());
                    info.setFirst(modelInfo.getFirst());
                    info.setLast(modelInfo.getLast());
                    info.setMdate("");
                    info.setInterp("");
                    info.setNlocs(modelInfo.getNlocs());
                    info.setNvals(1);
                    info.setXunit("");
                    // The placeholder's location count must equal nRows so that each written slot
                    // lines up with the key read at the same position.
                    if(modelInfo.getNlocs() != nRows)
                    {
                        throw new Exception(
                                "Row count error in model : " +
                                sEchosModel +
                                " "+
                                Integer.toString(modelInfo.getNlocs()) +
                                " " +
                                Integer.toString(nRows)
                                );
                    }
                    
                }
                else if(info.getNvals() > 1)
                {
                    throw new Exception(
                            "Nvals greater than 1 is not supported : " +
                            Integer.toString(info.getNvals()) +
                            " " +
                            sEchosModel +
                            " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }
                // Output buffers use the same size as the input buffers and are filled slot by
                // slot in the row loop.
                SWIGTYPE_p_float floatArray = EchosInterface.new_floatArray(nBufferSize);

                entryInfoMap.put(entry, info);
                dataMap.put(entry, floatArray);
            }
            
            //
            // Get keys and values from the source
            //
            for(XtEchosColumnMapEntry entry : valuesToGetEntries )
            {
                XtParadigmSeisDataAttributeInfo info = entryInfoMap.get(entry);
                SWIGTYPE_p_float floatArray = dataMap.get(entry);
                
                Result result = new Result();
                
                // Each key and coordinate attribute is read into its buffer. A non-zero error code
                // stops the export before this method has written anything.
                XtParadigmSeisDataDB.echos_sdb_atrget_float(info, floatArray, nBufferSize, result);
            
                if(result.getErrorCode() != 0)
                {
                    throw new Exception("Error getting event attribute : " + info.getEvent() + " " +  info.getAttribute() + " : " +  result.getErrorMessage());
                }
            }

            //
            // Map the output table keys
            //
            int nGeometryRows = geometryTable.row_count();
            int nSolutionRows = solutionTable.row_count();
            
            HashMap_Integers<Integer> map = new HashMap_Integers<Integer>();
            HashMap<Integer,Integer> solutionMap = new HashMap<Integer,Integer>();
            int[] columnIndexes = new int[3];
            
            for(int i=0;i<3;i++)
            {
                columnIndexes[i] = -1;
            }
            
            for(int iKey = 0; iKey < nKeys; iKey++)
            {
                String sColumn = keyEntries.get(iKey).getColumnName();
                int iIndex = geometryTable.column_indexOfColumn(sColumn);                                
                columnIndexes[iKey] = iIndex;
            }
            
            boolean bUniqueMap = true;

            // Both tables must carry the ID column chosen from the table name; it links a geometry
            // row to its solution row.
            int iGeometryTableIdColumn = geometryTable.column_indexOfColumn(sTableID);
            int iSolutionTableIdColumn = solutionTable.column_indexOfColumn(sTableID);

            for(int i=0;i<nGeometryRows;i++)
            {
                int iKeyVal1 = 0;
                int iKeyVal2 = 0;
                int iKeyVal3 = 0;
                
                int id = geometryTable.getInt(i, iGeometryTableIdColumn);
                
                if(columnIndexes[0] >= 0)
                {
                    iKeyVal1 = geometryTable.getInt(i, columnIndexes[0]);
                }
                
                if(columnIndexes[1] >= 0)
                {
                    iKeyVal2 = geometryTable.getInt(i, columnIndexes[1]);
                }
                
                if(columnIndexes[2] >= 0)
                {
                    iKeyVal3 = geometryTable.getInt(i, columnIndexes[2]);
                }
                
                if(!map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3))
                {
                    map.put(id, iKeyVal1, iKeyVal2, iKeyVal3);
                }
                else
                {
                    bUniqueMap = false;
                }
            }
            
            // If two solution rows share an ID, the later row index overwrites the earlier one in
            // solutionMap.
            for(int i=0;i<nSolutionRows;i++)
            {
                int id = solutionTable.getInt(i, iSolutionTableIdColumn);
                solutionMap.put(id, i);
                
                // DEBUG
                
                if(id == 3549)
                {
                    int index = solutionMap.get(3549);
                                        
                    if(index < 0)
                    {
                        int iii = 0;
                        iii++;
                    }
                }
            }
            
            // The uniqueness check comes after solutionMap is built here, but nothing has been
            // written to the store yet by this method when it throws.
            if(!bUniqueMap)
            {
                StringBuilder sb = new StringBuilder();
                for(XtEchosColumnMapEntry tmpEntry : keyEntries)
                {
                    sb.append(tmpEntry.getColumnName());
                    sb.append(" ");
                }
                throw new Exception("column keys for table ( " + sTableName + " ) do not map to unique row indices : "  + sb.toString());
            }

            
            XtEchosColumnMapEntry keyEntry1 = null;
            XtEchosColumnMapEntry keyEntry2 = null;
            XtEchosColumnMapEntry keyEntry3 = null;
            
            if(nKeys >= 1)
            {
                keyEntry1 = keyEntries.get(0);
            }
            if(nKeys >= 2)
            {
                keyEntry2 = keyEntries.get(1);
            }
            if(nKeys >= 3)
            {
                keyEntry3 = keyEntries.get(2);
            }
            
            
            SWIGTYPE_p_float keyData1 = null;
            SWIGTYPE_p_float keyData2 = null;
            SWIGTYPE_p_float keyData3 = null;
            SWIGTYPE_p_float echosEastingData = null;
            SWIGTYPE_p_float echosNorthingData = null;
            
            
            if(keyEntry1 != null) keyData1 = dataMap.get(keyEntry1);
            if(keyEntry2 != null) keyData2 = dataMap.get(keyEntry2);
            if(keyEntry3 != null) keyData3 = dataMap.get(keyEntry3);            

            // The coordinate buffers are found through the same entry objects that were used to
            // fill dataMap.
            echosEastingData = dataMap.get(eastingEntryEchosOriginalValue);
            echosNorthingData = dataMap.get(northingEntryEchosOriginalValue);
           
            // Both coordinate buffers were added to dataMap during setup, so these checks only
            // guard the row loop against a null buffer.
            if(echosEastingData == null) throw new Exception("missing Echos X COORD");
            if(echosNorthingData == null) throw new Exception("missing Echos Y COORD");


            int nMatches = 0;
            int nMisses = 0;

            //
            // For each row
            //
            for(int iRow = 0; iRow < nRows ; iRow++)
            {
                int iKeyVal1 = 0;
                int iKeyVal2 = 0;
                int iKeyVal3 = 0;
                int iTableID = -1;
                int iTableRow = -1;
                
                double dEchosOriginalEasting = 0;
                double dEchosOriginalNorthing = 0;                
                
                double dQualavoEasting = 0;                
                double dQualavoNorthing = 0;                

                if(keyData1 != null)
                {
                    iKeyVal1 = (int) EchosInterface.floatArray_getitem(keyData1, iRow);
                }
                
                if(keyData2 != null)
                {
                    iKeyVal2 = (int) EchosInterface.floatArray_getitem(keyData2, iRow);
                }

                if(keyData3 != null)
                {
                    iKeyVal3 = (int) EchosInterface.floatArray_getitem(keyData3, iRow);
                }

                // The stored coordinates are floats, widened to double before any difference is
                // taken.
                dEchosOriginalEasting = EchosInterface.floatArray_getitem(echosEastingData, iRow);
                dEchosOriginalNorthing = EchosInterface.floatArray_getitem(echosNorthingData, iRow);

                if(map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3))
                {
                    iTableID = map.get(iKeyVal1, iKeyVal2, iKeyVal3);
                    if(solutionMap.containsKey(iTableID))
                    {
                        iTableRow = solutionMap.get(iTableID);
                    }
                }

                if(iTableRow >= 0)
                {
                    nMatches++;
                }
                else
                {
                    nMisses++;
                }
                
                // A matched row supplies the new coordinates. An unmatched location is given its
                // current coordinates, so its distance is 0 and XFL/YFL simply repeat X/COORD and
                // Y/COORD.
                if(iTableRow >= 0)
                {
                    dQualavoEasting = solutionTable.getDouble(iTableRow, eastingEntry.getTableColumnIndex());
                    dQualavoNorthing = solutionTable.getDouble(iTableRow, northingEntry.getTableColumnIndex());
                }
                else
                {
                    dQualavoEasting = dEchosOriginalEasting;
                    dQualavoNorthing = dEchosOriginalNorthing;                    
                }
                
                double dx = dQualavoEasting - dEchosOriginalEasting;
                double dy = dQualavoNorthing - dEchosOriginalNorthing;                    
                
                // This is the Euclidean distance in the coordinate units. For example, new (1003,
                // 2004) against current (1000, 2000) gives dx 3, dy 4 and a distance of 5.
                double dDistanceMoved = Math.sqrt((dx*dx) + (dy*dy));
                
                {

                    SWIGTYPE_p_float valueDataQualavoEasting = dataMap.get(eastingEntry);
                    // Each value is narrowed to float, which keeps about seven significant digits,
                    // and stored at slot iRow of its output buffer.
                    EchosInterface.floatArray_setitem(valueDataQualavoEasting, iRow, (float)dQualavoEasting);

                    SWIGTYPE_p_float valueDataQualavoNorthing = dataMap.get(northingEntry);                    
                    EchosInterface.floatArray_setitem(valueDataQualavoNorthing, iRow, (float)dQualavoNorthing);
                    
                    SWIGTYPE_p_float valueDataDistanceMoved = dataMap.get(movedEntry);
                    EchosInterface.floatArray_setitem(valueDataDistanceMoved, iRow, (float)dDistanceMoved);
                    
                }
            }
            
            //
            //
            // For each output value
            //
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                // Write to Echos database
                Result result = new Result();
                SWIGTYPE_p_float valueData = dataMap.get(entry);

                XtParadigmSeisDataAttributeInfo attrInfo = entryInfoMap.get(entry);

                // Each output buffer is written with the shared buffer size. Attributes are
                // written one at a time, so if a later write fails the earlier ones are already
                // stored.
                XtParadigmSeisDataDB.sdb_atrput_float(attrInfo, valueData, nBufferSize, result);
                
                if(result.getErrorCode() != 0)
                {
                    throw new Exception("Error setting event attribute value : " + attrInfo.getEvent() + " " +  attrInfo.getAttribute() + " : " +  result.getErrorMessage());
                }
            }

            // NumEchosRows is the shared location count, and matches plus misses equal it.
            tableExportResult.NumEchosRows = nRows;
            tableExportResult.NumXtGeoRows = nSolutionRows;
            tableExportResult.NumKeyMatches = nMatches;
            tableExportResult.NumKeyMisses = nMisses;
            return tableExportResult;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Writes solutionTable values for every value entry of the column map to the store, one value
     * per location of the SHOT or STATION model. Locations are joined to rows the same way as in
     * the import, through key attributes read from the store. An unmatched location receives the
     * entry's default when getUseDefaultValueOnError is set. Otherwise the export fails before
     * anything is written.
     */
    public static TableExportResult exportTableColumnToEchos(
        Table_Abstract geometryTable,
        Table_Abstract solutionTable,
        XtEchosColumnMap columnMap,
        String sEchosSurvey,
        String sEchosLine,
        String sEchosHost ) throws Exception
    {
        TableExportResult tableExportResult = new TableExportResult();

        try
        {
            if(columnMap == null) throw new Exception("null column map");
            if(geometryTable == null) throw new Exception("null geometryTable table");
            if(solutionTable == null) throw new Exception("null solutionTable table");

            String sEchosModel = columnMap.getEchosModel();
            String sTableName = columnMap.getTableName();
            String sTableID = "";
            
            // Receiver or Shot, compared case-insensitively, selects RECEIVERID or SHOTID as the
            // joining column; any other table name is rejected.
            if( sTableName.toUpperCase().equals("Receiver".toUpperCase()) )
            {
                sTableID = "ReceiverID".toUpperCase();
            }
            else if( sTableName.toUpperCase().equals("Shot".toUpperCase()) )
            {
                sTableID = "ShotID".toUpperCase();
            }
            else
            {
               throw new Exception("Invalid table name " + sTableName); 
            }

            
            List<XtEchosColumnMapEntry> keyEntries = columnMap.keyEntries();
            // Value entries come from the column map here, as in the import, but each must already
            // have a column in solutionTable; none is created.
            List<XtEchosColumnMapEntry> valueEntries = columnMap.valueEntries();

            int nKeys = keyEntries.size();
            
            if(keyEntries.size() == 0) throw new Exception("no key entries");
            if(keyEntries.size() > 3) throw new Exception("num keys greater than 3 is not supported");
            if(valueEntries.size() == 0) throw new Exception("no value entries");

            // Open survey
            XtParadigmTableTools.openEchosSurveySeisDataDB(sEchosSurvey,sEchosLine,sEchosHost);

            //
            // Set up entries
            //
            
            // Get attribute list and fill in for 'model'
            XtParadigmSeisDataAttributeInfoList attrInfoList = getAttributeInfoList(sEchosModel,sEchosLine);
            
            int nRows = -999;
            int nBufferSize = -999;
            int iResult = 0;

            // Both models are fetched, so a failure fetching either one stops the export even
            // though only the chosen one is used.
            XtParadigmSeisDataModelInfo stationModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLine, "STATION");
            iResult = stationModelInfo.getResult();
            // Check for error
            if (iResult != 0)
            {
                throw new Exception("Failed to get STATION model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
            }
            XtParadigmSeisDataModelInfo shotModelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(sEchosLine, "SHOT");
            iResult = shotModelInfo.getResult();
            // Check for error
            if (iResult != 0)
            {
                throw new Exception("Failed to get SHOT model : " + XtParadigmSeisDataDB.getErrorMessage(iResult));
            }

            XtParadigmSeisDataModelInfo modelInfo = null;

            if (sEchosModel.equals("SHOT"))
            {   
                modelInfo = shotModelInfo;
            }
            else if (sEchosModel.equals("STATION"))
            {
                modelInfo = stationModelInfo;
            }
            else
            {
                throw new Exception("Invalid Echos Model : " + sEchosModel);                
            }

            HashMap<XtEchosColumnMapEntry,XtParadigmSeisDataAttributeInfo> entryInfoMap = new HashMap<XtEchosColumnMapEntry,XtParadigmSeisDataAttributeInfo>();
            HashMap<XtEchosColumnMapEntry,SWIGTYPE_p_float> dataMap = new HashMap<XtEchosColumnMapEntry,SWIGTYPE_p_float>();            
            List<XtEchosColumnMapEntry> allEntries = new ArrayList<XtEchosColumnMapEntry>();

            //
            // For each key entry - Verify that it exists
            //
            for(XtEchosColumnMapEntry entry : keyEntries)
            {
                allEntries.add(entry);

                String sColumnName = entry.getColumnName();

                // Verify column existence
                int iColumn = geometryTable.column_indexOfColumn(sColumnName);
                if( iColumn < 0 )
                {
                    throw new Exception("Column " + entry.getColumnName() + " not found in table " + sTableName );
                }

                entry.setTableColumnIndex(iColumn);
            }
            
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                allEntries.add(entry);

                String sColumnName = entry.getColumnName();

                // Verify column existence
                int iColumn = solutionTable.column_indexOfColumn(sColumnName);
                // A missing value column is fatal, since the table is the only source of the
                // values to be written.
                if( iColumn < 0 )
                {
                    throw new Exception("Column " + entry.getColumnName() + " not found in table " + sTableName );
                }

                entry.setTableColumnIndex(iColumn);

            }

            //
            // For each key entry - Verify that it exists in the attribute map
            //
            for(XtEchosColumnMapEntry entry : keyEntries)
            {
                XtParadigmSeisDataAttributeInfo info = getSeisDataAttribute(attrInfoList,sEchosModel,entry.getEchosEvent(),entry.getEchosAttribute());
              
                if(info == null) throw new Exception("Unable to find AttributeInfo for : " + sEchosModel + " : " + entry.getEchosEvent() + " : " + entry.getEchosAttribute());
                
                if(info.getNvals() > 1)
                {
                    throw new Exception(
                            "Nvals greater than 1 is not supported : " +
                            Integer.toString(info.getNvals()) +
                            " " +
                            sEchosModel +
                            " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }

                // Only key attributes are read, so only they set nRows, and all of them must share
                // one location count.
                if(nRows < 0)
                {
                    nRows = info.getNlocs();
                    nBufferSize = nRows * 2;
                }
                else if(nRows != info.getNlocs())
                {
                    throw new Exception("Inconsistent Nlocs : " + sEchosModel + " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }
                
                SWIGTYPE_p_float floatArray = EchosInterface.new_floatArray(nBufferSize);

                entryInfoMap.put(entry, info);
                dataMap.put(entry, floatArray);
            }
            
            // Value attributes missing from the catalogue get a placeholder spanning the model.
            // Its location count must equal the key count so that every written slot lines up with
            // a key.
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                XtParadigmSeisDataAttributeInfo info = getSeisDataAttribute(attrInfoList,sEchosModel,entry.getEchosEvent(),entry.getEchosAttribute());
              
                if(info == null)
                {
                    // Haven't found the value - we'll have to make a new dummy attribute
                    info = new XtParadigmSeisDataAttributeInfo();
                    info.setLine(sEchosLine);
                    info.setModel(sEchosModel);
                    info.setEvent(entry.getEchosEvent());
                    info.setAttribute(entry.getEchosAttribute());
                    info.setFirst(modelInfo.getFirst());
                    info.setLast(modelInfo.getLast());
                    info.setMdate("");
                    info.setInterp("");
                    info.setNlocs(modelInfo.getNlocs());
                    info.setNvals(1);
                    info.setXunit("");
                    // Because nRows came from the keys, this catches a model whose location count
                    // differs from its key attributes.
                    if(modelInfo.getNlocs() != nRows)
                    {
                        throw new Exception(
                                "Row count error in model : " +
                                sEchosModel +
                                " "+
                                Integer.toString(modelInfo.getNlocs()) +
                                " " +
                                Integer.toString(nRows)
                                );
                    }
                    
                }
                else if(info.getNvals() > 1)
                {
                    throw new Exception(
                            "Nvals greater than 1 is not supported : " +
                            Integer.toString(info.getNvals()) +
                            " " +
                            sEchosModel +
                            " : " +
                            entry.getEchosEvent() +
                            " : " +
                            entry.getEchosAttribute());
                }
                SWIGTYPE_p_float floatArray = EchosInterface.new_floatArray(nBufferSize);

                entryInfoMap.put(entry, info);
                dataMap.put(entry, floatArray);
            }
            
            //
            // Get keys from the source
            //
            for(XtEchosColumnMapEntry entry : keyEntries )
            {
                XtParadigmSeisDataAttributeInfo info = entryInfoMap.get(entry);
                SWIGTYPE_p_float floatArray = dataMap.get(entry);
                
                Result result = new Result();
                
                // Only keys are read. Value buffers start unfilled, and the row loop sets every
                // slot from 0 to nRows-1 unless it throws first.
                XtParadigmSeisDataDB.echos_sdb_atrget_float(info, floatArray, nBufferSize, result);
            
               
                if(result.getErrorCode() != 0)
                {
                    throw new Exception("Error getting event attribute for key : " + info.getEvent() + " " +  info.getAttribute() + " : " +  result.getErrorMessage());
                }
            }

            //
            // Map the output table keys
            //
            int nGeometryRows = geometryTable.row_count();
            int nSolutionRows = solutionTable.row_count();
            
            HashMap_Integers<Integer> map = new HashMap_Integers<Integer>();
            HashMap<Integer,Integer> solutionMap = new HashMap<Integer,Integer>();
            int[] columnIndexes = new int[3];
            
            for(int i=0;i<3;i++)
            {
                columnIndexes[i] = -1;
            }
            
            for(int iKey = 0; iKey < nKeys; iKey++)
            {
                String sColumn = keyEntries.get(iKey).getColumnName();
                int iIndex = geometryTable.column_indexOfColumn(sColumn);                                
                columnIndexes[iKey] = iIndex;
            }
            
            boolean bUniqueMap = true;

            int iGeometryTableIdColumn = geometryTable.column_indexOfColumn(sTableID);
            int iSolutionTableIdColumn = solutionTable.column_indexOfColumn(sTableID);

            for(int i=0;i<nGeometryRows;i++)
            {
                int iKeyVal1 = 0;
                int iKeyVal2 = 0;
                int iKeyVal3 = 0;
                
                int id = geometryTable.getInt(i, iGeometryTableIdColumn);
                
                if(columnIndexes[0] >= 0)
                {
                    iKeyVal1 = geometryTable.getInt(i, columnIndexes[0]);
                }
                
                if(columnIndexes[1] >= 0)
                {
                    iKeyVal2 = geometryTable.getInt(i, columnIndexes[1]);
                }
                
                if(columnIndexes[2] >= 0)
                {
                    iKeyVal3 = geometryTable.getInt(i, columnIndexes[2]);
                }
                
                if(!map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3))
                {
                    map.put(id, iKeyVal1, iKeyVal2, iKeyVal3);
                }
                else
                {
                    bUniqueMap = false;
                }
            }
            
            for(int i=0;i<nSolutionRows;i++)
            {
                int id = solutionTable.getInt(i, iSolutionTableIdColumn);
                // If two solution rows share an ID, the later row index overwrites the earlier one
                // in solutionMap.
                solutionMap.put(id, i);
 
                // DEBUG
                
                if(id == 3549)
                {
                    int index = solutionMap.get(3549);
                                        
                    if(index < 0)
                    {
                        int iii = 0;
                        iii++;
                    }
                }
            }
            
            // Duplicate key triples in geometryTable stop the export before any value is written.
            if(!bUniqueMap)
            {
                StringBuilder sb = new StringBuilder();
                for(XtEchosColumnMapEntry tmpEntry : keyEntries)
                {
                    sb.append(tmpEntry.getColumnName());
                    sb.append(" ");
                }
                throw new Exception("column keys for table ( " + sTableName + " ) do not map to unique row indices : "  + sb.toString());
            }

            
            XtEchosColumnMapEntry keyEntry1 = null;
            XtEchosColumnMapEntry keyEntry2 = null;
            XtEchosColumnMapEntry keyEntry3 = null;
            
            if(nKeys >= 1)
            {
                keyEntry1 = keyEntries.get(0);
            }
            if(nKeys >= 2)
            {
                keyEntry2 = keyEntries.get(1);
            }
            if(nKeys >= 3)
            {
                keyEntry3 = keyEntries.get(2);
            }
            
            
            SWIGTYPE_p_float keyData1 = null;
            SWIGTYPE_p_float keyData2 = null;
            SWIGTYPE_p_float keyData3 = null;
            
            if(keyEntry1 != null) keyData1 = dataMap.get(keyEntry1);
            if(keyEntry2 != null) keyData2 = dataMap.get(keyEntry2);
            if(keyEntry3 != null) keyData3 = dataMap.get(keyEntry3);            


            int nMatches = 0;
            int nMisses = 0;

            //
            // For each row
            //
            for(int iRow = 0; iRow < nRows ; iRow++)
            {
                int iKeyVal1 = 0;
                int iKeyVal2 = 0;
                int iKeyVal3 = 0;
                int iTableID = -1;
                int iTableRow = -1;
                
                // Key values come from the float buffers truncated to int, with unused key slots
                // left at 0 to match the geometry map.
                if(keyData1 != null)
                {
                    iKeyVal1 = (int) EchosInterface.floatArray_getitem(keyData1, iRow);
                }
                
                if(keyData2 != null)
                {
                    iKeyVal2 = (int) EchosInterface.floatArray_getitem(keyData2, iRow);
                }

                if(keyData3 != null)
                {
                    iKeyVal3 = (int) EchosInterface.floatArray_getitem(keyData3, iRow);
                }

                if(map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3))
                {
                    iTableID = map.get(iKeyVal1, iKeyVal2, iKeyVal3);
                    if(solutionMap.containsKey(iTableID))
                    {
                        iTableRow = solutionMap.get(iTableID);
                    }
                }

                if(iTableRow >= 0)
                {
                    nMatches++;	
                }
                else
                {
                    nMisses++;
                }
                
                // For each value
                for(XtEchosColumnMapEntry entry : valueEntries)
                {
                    // The decision is made per value entry, so with mixed settings one entry may
                    // fall back to its default while another throws on the same unmatched
                    // location.
                    float fOutputValue = entry.getDefaultValue();

                    // Update the value from the model if it exists
                    if(iTableRow >= 0)
                    {
                        // getFloat is used because the buffer holds floats; a matched row takes
                        // precedence over the default.
                        fOutputValue = solutionTable.getFloat(iTableRow, entry.getTableColumnIndex());
                    }
                    else if(entry.getUseDefaultValueOnError())
                    {
                        fOutputValue = entry.getDefaultValue();
                    }
                    else
                    {
                        // The message carries the unmatched key triple, with 0 in unused key
                        // slots. Writes happen only after this loop, so nothing has been written
                        // to the store when this is thrown.
                        throw new Exception("key not found for table : " + sTableName + " " + Integer.toString(iKeyVal1) + " " + Integer.toString(iKeyVal2) + " " + Integer.toString(iKeyVal3));
                    }

                    SWIGTYPE_p_float valueData = dataMap.get(entry);
                            
                    // Slot iRow of each value buffer belongs to the location whose keys were read
                    // from slot iRow of the key buffers.
                    EchosInterface.floatArray_setitem(valueData, iRow, fOutputValue);

                }
            }
            
            //
            //
            // For each output value
            //
            for(XtEchosColumnMapEntry entry : valueEntries)
            {
                // Write to Echos database
                Result result = new Result();
                SWIGTYPE_p_float valueData = dataMap.get(entry);

                XtParadigmSeisDataAttributeInfo attrInfo = entryInfoMap.get(entry);

                // Attributes are written one at a time, so if a later write fails the earlier ones
                // are already stored.
                XtParadigmSeisDataDB.sdb_atrput_float(attrInfo, valueData, nBufferSize, result);
                
                if(result.getErrorCode() != 0)
                {
                    throw new Exception("Error setting event attribute value : " + attrInfo.getEvent() + " " +  attrInfo.getAttribute() + " : " +  result.getErrorMessage());
                }
            }

            // A non-zero miss count is only possible when every value entry allows its default,
            // since otherwise the first unmatched location throws.
            tableExportResult.NumEchosRows = nRows;
            tableExportResult.NumXtGeoRows = nSolutionRows;
            tableExportResult.NumKeyMatches = nMatches;
            tableExportResult.NumKeyMisses = nMisses;
            return tableExportResult;
        }
        catch(Exception ex)
        {
            // Every failure is recorded with ExceptionMonitor and then rethrown unchanged.
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    
    /**
     * Finds the catalogue entry for a model, event and attribute whose location count equals the
     * model's own. The first pass reads that count from the model's Model/Model entry, matching
     * those two names case-insensitively. If several such entries exist the last one wins, and if
     * none exists the count stays 0. The second pass returns the first entry that matches model,
     * event and attribute exactly with that count, or null. For example, a Model/Model count of
     * 500 makes a SHOT/XFL entry with 499 locations invisible.
     */
    public static  XtParadigmSeisDataAttributeInfo getSeisDataAttribute(XtParadigmSeisDataAttributeInfoList list,String sModel, String sEvent, String sAttribute)
    {
        
        int nEntries = list.size();
        int nRows = 0;
        
        for (int i = 0; i < nEntries; i++)
        {
            XtParadigmSeisDataAttributeInfo tmpInfo = list.get(i);
            
        
            // Model names are compared case-sensitively, unlike the Model/Model event and
            // attribute names.
            if(tmpInfo.getModel().equals(sModel))
            {
                if(tmpInfo.getEvent().equalsIgnoreCase("Model") &&
                        tmpInfo.getAttribute().equalsIgnoreCase("Model"))
                {
                    nRows = tmpInfo.getNlocs();
                }
            }
        }


        // Entries are returned in list order, so a catalogue entry takes precedence over the
        // entries getAttributeInfoList appends after the catalogue.
        for(int i=0;i<nEntries;i++)
        {
            XtParadigmSeisDataAttributeInfo tmpInfo = list.get(i);
            // An entry with a different location count is skipped rather than reported, so to
            // callers it looks the same as a missing attribute; they then either fail or build a
            // placeholder.
            if(tmpInfo.getModel().equals(sModel) && tmpInfo.getEvent().equals(sEvent) && tmpInfo.getAttribute().equals(sAttribute) && tmpInfo.getNlocs() == nRows )
            {
                return tmpInfo;
            }
        }

        return null;
    }

}
