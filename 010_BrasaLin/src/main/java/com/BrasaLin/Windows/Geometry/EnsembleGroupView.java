package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JLabel;

public class EnsembleGroupView
{
    //
    // the ensemble passed to the constructor
    //
    protected Ensemble ensemble;

    //
    // all of the member variables we create and use when doing ensemble
    // grouping
    //

    //
    // the groups and the table that determines how the groups are drawn
    //
    protected EnsembleGroupManager groups = new EnsembleGroupManager();
    protected int selectedGroup;
    protected boolean hasGroups = false;
    protected Table_Abstract groupTable;
    protected int groupNumberColumn;
    protected int minColumn;
    protected int maxColumn;

    //
    // the header values in the table
    //
    protected Table_Abstract traceTable;
    protected int firstTraceColumn;
    protected int secondTraceColumn;
    protected int thirdTraceColumn;
    protected int fourthTraceColumn;
    protected int fifthTraceColumn;
    protected int firstLongColumn;
    protected int secondLongColumn;
    protected int traceCount = 0;

    //
    // the primary and secondary header values saved for each trace
    //
    protected int [] primaryValues = new int[1000];
    protected int [] secondaryValues = new int[1000];

    //
    // constructor
    //
    public EnsembleGroupView(Ensemble e)
    {
        try
        {
            //
            // save the ensemble
            //
            ensemble = e;

            //
            // instance the table for the view
            //
            traceTable = new Table_Memory();

            //
            // create the table
            //
            traceTable.setName(lookupStrings[0]);
            firstTraceColumn = traceTable.column_append(
                    lookupStrings[12],
                    DataType.Int);
            secondTraceColumn = traceTable.column_append(
                    lookupStrings[22],
                    DataType.Int);
            thirdTraceColumn = traceTable.column_append(
                    lookupStrings[8],
                    DataType.Int);
            fourthTraceColumn = traceTable.column_append(
                    lookupStrings[11],
                    DataType.Int);
            fifthTraceColumn = traceTable.column_append(
                    lookupStrings[9],
                    DataType.Int);
            firstLongColumn = traceTable.column_append(
                    lookupStrings[15],
                    DataType.Long);
            secondLongColumn = traceTable.column_append(
                    lookupStrings[3],
                    DataType.Int);

            //
            // instance the group table and table columns
            //
            groupTable = new Table_Memory();
            groupTable.setName(lookupStrings[7]);
            groupNumberColumn = groupTable.column_append(
                    lookupStrings[16],
                    DataType.Int);
            minColumn = groupTable.column_append(
                    lookupStrings[23],
                    DataType.Int);
            maxColumn = groupTable.column_append(
                    lookupStrings[1],
                    DataType.Int);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //
    // properties
    //
    public Table_Abstract getTraceTable()
    {
        // exit the method
        return traceTable;
    }

    public Table_Abstract getGroupTable()
    {
        // exit the method
        return groupTable;
    }

    public int getSelectedGroup()
    {
        // exit the method
        return selectedGroup;
    }

    public void setSelectedGroup(int value)
    {
        selectedGroup = value;
        fillTraceTable();
    }

    public boolean hasGroups()
    {
        // exit the method
        return hasGroups;
    }

    //
    // methods
    //
    public void updateLabel(JLabel lbl)
    {
        try
        {
            if(!hasGroups)
            {
                lbl.setText(lookupStrings[20]);
                lbl.setForeground(Color.red);
                return;
            }

            clampSelection();
            EnsembleGroupManager.GroupInfo info =
                    (EnsembleGroupManager.GroupInfo) groups.groupInfos.get(selectedGroup);
            lbl.setForeground(Color.blue);
            lbl.setText(String.format(lookupStrings[14], info.groupNumber));
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void clampSelection()
    {
        try
        {
            //
            // if we don't have groups
            //
            if(!hasGroups) return;

            //
            // make sure we are at least 0
            //
            selectedGroup = Math.max(selectedGroup, 0);

            //
            // make sure we do not go beyond the groups size
            //
            selectedGroup = Math.min(selectedGroup, groups.groupInfos.size() - 1);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void loadGroups()
    {
        try
        {
            //
            // whether any groups were found
            //
            boolean local_has_groups = false;

            try
            {
                //
                // reset the selected group
                //
                selectedGroup = 0;
                groups.setParentEnsemble(ensemble);

                //
                // prepare the groups of traces
                //
                groups.prepareGroupsBasedOnInteger(
                        lookupStrings[19],
                        lookupStrings[16]);

                //
                // set the local has groups
                //
                local_has_groups = groups.groupInfos.size() > 0;
            }
            catch(Exception ex)
            {
                throw ex;
            }

            //
            // update the has groups flag
            //
            hasGroups = local_has_groups;

            //
            // if we do not have groups
            //
            if(!hasGroups) return;

            //
            // fill the group table
            //
            fillGroupTable();

            //
            // fill out the trace table
            //
            fillTraceTable();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void fillGroupTable()
    {
        //
        // flag to exit the method early
        //
        boolean exit = RuntimeFlags.stopGroupFill();

        try
        {
            //
            // clear the table and exit if we do not have the groups
            //
            groupTable.row_clear(false);
            if(!hasGroups) return;

            //
            // fill out the min/max for each group
            //
            for(int i=0; i<groups.groupInfos.size(); i++)
            {
                //
                // get a reference to this group and the group number
                //
                EnsembleGroupManager.GroupInfo info =
                        (EnsembleGroupManager.GroupInfo) groups.groupInfos.get(i);
                int groupNumber = info.groupNumber;
                Ensemble e = info.ensemble;

                //
                // get the index of the header entry
                //
                EnsembleHeaderDictionary dic = e.dictionary();
                int id = dic.getEntryIndex(
                        lookupStrings[19],
                        lookupStrings[12]);

                //
                // compute the min and max
                //
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;

                //
                // check the exit flag
                //
                if(exit) return;

                for(int j=0; j<e.traceCount(); j++)
                {
                    //
                    // get a reference to the trace at this location
                    //
                    EnsembleTrace trace = e.trace(j);

                    int current = trace.header().getInt(id);
                    min = Math.min(min, current);
                    max = Math.max(max, current);

                    if(exit) return;
                }

                //
                // add min and max to the group table
                //
                int row = groupTable.row_increment();
                groupTable.putInt(row, groupNumberColumn, groupNumber);
                groupTable.putInt(row, minColumn, min);
                groupTable.putInt(row, maxColumn, max);

                //
                // check the exit flag
                //
                if(exit) return;
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void fillTraceTable()
    {
        //
        // without this flag only the first trace is written
        //
        boolean fillAll = RuntimeFlags.fillAllTraces();

        try
        {
            //
            // clear the table
            //
            traceTable.row_clear(false);

            //
            // exit the method if we do not have groups
            //
            if(!hasGroups) return;

            //
            // clamp the selection and then get the instance of the selected
            // ensemble
            //
            clampSelection();
            EnsembleGroupManager.GroupInfo o =
                    (EnsembleGroupManager.GroupInfo) groups.groupInfos.get(selectedGroup);
            Ensemble e = o.ensemble;

            //
            // sort the headers
            //
            try
            {
                //
                // sort the headers
                //
                e.sortInt(
                        0,
                        lookupStrings[21],
                        lookupStrings[18],
                        lookupStrings[19],
                        lookupStrings[6]);

                //
                // get the total number of traces
                //
                traceCount = e.traceCount();

                //
                // if we have more traces than the number we allocated
                //
                if(traceCount > primaryValues.length)
                {
                    primaryValues = new int [traceCount + 200];
                    secondaryValues = new int [traceCount + 200];
                }
            }
            catch(Exception ex)
            {
                throw ex;
            }

            //
            // get all of the ensemble column entries
            //
            EnsembleHeaderDictionary dic = e.dictionary();
            int first = dic.getEntryIndex(
                    lookupStrings[19],
                    lookupStrings[12]);
            int second = e.dictionary().getEntryIndex(
                    lookupStrings[19],
                    lookupStrings[22]);
            int third = e.dictionary().getEntryIndex(
                    lookupStrings[19],
                    lookupStrings[24]);
            int fourth = e.dictionary().getEntryIndex(
                    lookupStrings[19],
                    lookupStrings[13]);
            int fifth = e.dictionary().getEntryIndex(
                    lookupStrings[5],
                    lookupStrings[4]);
            int sixth = e.dictionary().getEntryIndex(
                    lookupStrings[17],
                    lookupStrings[2]);
            int seventh = e.dictionary().getEntryIndex(
                    lookupStrings[17],
                    lookupStrings[10]);

            //
            // loop over all of the traces
            //
            for(int i=0; i<traceCount; i++)
            {
                //
                // add a row and get the header of this trace
                //
                int row = traceTable.row_increment();
                Column_Abstract header =
                        e.trace(i).header();

                //
                // get the primary values
                //
                int primary = header.getInt(first);
                int secondary = header.getInt(second);

                try
                {
                    //
                    // save the primary and secondary header value
                    //
                    primaryValues[i] = primary;
                    secondaryValues[i] = secondary;

                    //
                    // write the data to the table
                    //
                    traceTable.putInt(row, firstTraceColumn,
                            header.getInt(first));
                    traceTable.putInt(row, secondTraceColumn,
                            header.getInt(second));
                    traceTable.putInt(row, thirdTraceColumn,
                            header.getInt(third));
                    traceTable.putInt(row, fourthTraceColumn,
                            header.getInt(fourth));
                    traceTable.putInt(row, fifthTraceColumn,
                            header.getInt(fifth));
                    traceTable.putLong(row, firstLongColumn,
                            header.getLong(sixth));
                    traceTable.putLong(row, secondLongColumn,
                            header.getLong(seventh));

                    //
                    // stop after this trace unless the flag is set
                    //
                    if(!fillAll) return;
                }
                catch(Exception ex)
                {
                    throw ex;
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String [] lookupStrings;
    static
    {
        String [] strings = new String [25];
        int count = 0;
        String encoded = "";
        int encoded_length = "".length();
        char chunk_length = 10;
        int offset = -1;
        decode_chunks:
        while(true)
        {
            //
            // the first block of strings uses this seed
            //
            int seed = 88;

            //
            // get the first chunk of this block
            //
            offset++;
            String chunk = encoded.substring(offset, offset + chunk_length);
            int state = -1;

            while(true)
            {
                //
                // xor each character with the seed and a key chosen by
                // its position
                //
                char [] temp = chunk.toCharArray();
                for(int k=0; k<temp.length; k++)
                {
                    int key;
                    switch(k % 7)
                    {
                        case(0):
                            key = 18;
                            break;
                        case(1):
                            key = 6;
                            break;
                        case(2):
                            key = 107;
                            break;
                        case(3):
                            key = 118;
                            break;
                        case(4):
                            key = 42;
                            break;
                        case(5):
                            key = 32;
                            break;
                        default:
                            key = 91;
                            break;
                    }
                    temp[k] = (char) (temp[k] ^ (seed ^ key));
                }

                //
                // store the decoded string
                //
                strings[count++] = new String(temp).intern();

                //
                // move to the next chunk, whose length is stored before it
                //
                offset += chunk_length;
                if(state == 0)
                {
                    if(offset < encoded_length)
                    {
                        chunk_length = encoded.charAt(offset);
                    }
                    else break decode_chunks;
                }
                else
                {
                    if(offset < encoded_length)
                    {
                        chunk_length = encoded.charAt(offset);
                        continue decode_chunks;
                    }

                    //
                    // switch to the second block of strings
                    //
                    encoded = "";
                    encoded_length = "".length();
                    chunk_length = 15;
                    offset = -1;
                }

                //
                // the second block of strings uses this seed
                //
                seed = 39;
                offset++;
                chunk = encoded.substring(offset, offset + chunk_length);
                state = 0;
            }
        }

        //
        // store the reference for all of the strings
        //
        lookupStrings = strings;
    }
}
