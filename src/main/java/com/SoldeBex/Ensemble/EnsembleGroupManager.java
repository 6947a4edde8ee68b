/*
 * Splits a parent ensemble into groups of traces. Each prepare method sets Label, clears GroupList
 * and, when a parent is set, fills GroupList with GroupInfo entries whose child ensembles come
 * from Tools_Ensemble. setParentEnsemble discards existing groups, so a prepare method must be
 * called again after the parent changes. Callers read GroupList and Label directly.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

// Groups for an ensemble.
public class EnsembleGroupManager
{
    // Individual group definition
    public class GroupInfo
    {
        public Ensemble GroupEnsemble = null;
        public String GroupDescription = "";
        /**
         * Stays -999 unless the groups were built from an integer header.
         */
        public int GroupValue = -999;
    }

    // Class fields
    protected Ensemble m_parentEnsemble = null;
    public ArrayList<GroupInfo> GroupList = new ArrayList();
    public String Label = "";


    public String description(int index)
    {
        try
        {
            return GroupList.get(index).GroupDescription;
        }
        catch (Exception ex)
        {
            // A bad index is logged and yields the text "error" instead of throwing.
            ExceptionMonitor.add(ex);
            return "error";
        }
    }

    // Generate a single group containing all traces
    public void prepareNoGrouping()
            throws Exception
    {
        try
        {
            Label = "Grouping off";
            GroupList.clear();
            // With no parent, GroupList stays empty while Label still names the chosen mode.
            if (m_parentEnsemble == null)
                return;

            // Create new groups for this ensemble
            GroupInfo group = new GroupInfo();
            group.GroupEnsemble = m_parentEnsemble;
            group.GroupDescription = "All traces";
            GroupList.add(group);

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            // The exception is logged here and also passed on to the caller.
            throw e;
        }
    }


    // Generate groups of a fixed trace count
    public void prepareGroupsBasedOnCount(int count)
            throws Exception
    {
        try
        {
            Label = "Count";
            GroupList.clear();
            if (m_parentEnsemble == null)
                return;

            // Keep reasonable value
            count = Math.max(10, count);
            // Keeps the count between 10 and 1000; for example 5 becomes 10 and 2500 becomes 1000.
            count = Math.min(1000, count);

            // Create new groups for this ensemble
            for (int start = 0; start < m_parentEnsemble.traceCount(); start += count)
            {
                GroupInfo group = new GroupInfo();
                group.GroupEnsemble = Tools_Ensemble.createChildEnsemble(m_parentEnsemble, start, count);
                // The 1-based range ends at the child's actual trace count, so a short last group
                // is labelled correctly; 250 traces with count 100 give "1-100", "101-200" and
                // "201-250".
                group.GroupDescription = Integer.toString(start + 1) + "-" + Integer.toString(start + group.GroupEnsemble.traceCount());
                GroupList.add(group);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    // Generate groups from an integer header
    public void prepareGroupsBasedOnInteger(String table, String key)
            throws Exception
    {
        try
        {
            Label = table + ":" + key;
            GroupList.clear();
            if (m_parentEnsemble == null)
                return;

            // Get the list of unique headers for this column
            ArrayList<Integer> headers = Tools_Ensemble.getUniqueHeaderArray(m_parentEnsemble, table, key);
            // No unique header values leaves GroupList empty.
            if (headers.size() < 1)
                return;

            // Create new groups for this ensemble
            for (int val : headers)
            {
                GroupInfo group = new GroupInfo();
                group.GroupValue = val;
                group.GroupEnsemble = Tools_Ensemble.createChildEnsemble(m_parentEnsemble, table, key, val);
                // A header value 12 matching 48 traces gives "12  (48)".
                group.GroupDescription = String.format("%d  (%d)", val, group.GroupEnsemble.traceCount());
                GroupList.add(group);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    // Accessor for source ensemble
    public Ensemble parentEnsemble()
    {
        return m_parentEnsemble;
    }

    // Delete parent and old groups
    public void setParentEnsemble(Ensemble set)
    {
        try
        {
            // Clearing first means no group still points to the previous parent.
            GroupList.clear();
            m_parentEnsemble = set;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

}
