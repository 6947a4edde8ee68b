package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class GeometryTableBuilder
{
    /// <summary>
    /// The <c>RowGroup</c> class serves to logically group sets of geometry table rows.
    /// </summary>
    public static class RowGroup
    {
        /// <summary>
        /// The group ID.
        /// </summary>
        public int id;

        /// <summary>
        /// The list of rows, relative to the secondary table.
        /// </summary>
        public ArrayList<Integer> rows = new ArrayList<>();

        /// <summary>
        /// Creates a new <c>RowGroup</c>
        /// </summary>
        /// <param name="groupId">The group ID.</param>
        public RowGroup(int groupId)
        {
            id = groupId;
        }

        /// <summary>
        /// The primary table row, taken from <c>rowIndexByKey</c>, that the rows match.
        /// </summary>
        public int index = 0;
    }

    protected boolean built;

    protected String errorMessage;

    protected Table_Abstract primaryTable;

    protected Table_Abstract secondaryTable;

    protected Table_Abstract resultTable;

    protected int primaryCategoryIndex;

    protected int primaryIdIndex;

    protected int primarySubIndex;

    protected int secondaryCategoryIndex;

    protected int secondaryIdIndex;

    protected int secondarySubIndex;

    protected HashMap_Integers<Integer> rowIndexByKey;

    protected HashMap_Integers<RowGroup> groupsById;

    protected HashMap_Integers<String> nameLookup;

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static
    {
        String[] decoded = new String[24];
        int count = 0;
        String[] packed = { "", "" };
        char[] firstChunkLengths = { '"', '\u000e' };
        int[] keys = { 55, 103 };
        int[] mask = { 62, 99, 27, 78, 32, 79, 33 };
        for (int part = 0; part < packed.length; part++)
        {
            String source = packed[part];
            int sourceLength = source.length();
            int chunkLength = firstChunkLengths[part];
            int offset = -1;
            while (true)
            {
                offset++;
                char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
                for (int c = 0; c < chars.length; c++)
                    chars[c] = (char) (chars[c] ^ (keys[part] ^ mask[c % 7]));
                decoded[count++] = new String(chars).intern();
                offset += chunkLength;
                if (offset >= sourceLength)
                    break;
                chunkLength = source.charAt(offset);
            }
        }
        STRINGS = decoded;
    }

    /// <summary>
    /// Gets whether or not the geometry index was able to be built.
    /// </summary>
    public boolean isBuilt() { return built; }

    /// <summary>
    /// Gets the error message that occurred when building the geometry index.
    /// </summary>
    public String getErrorMessage() {return errorMessage; }

    /// <summary>
    /// Gets the results from processing a geometry index between a primary and secondary table.
    /// </summary>
    public Table_Abstract getResultTable() {return resultTable; }

    /// <summary>
    /// Gets the built groups.
    /// </summary>
    public HashMap_Integers<RowGroup> getGroups() {return groupsById; }

    /// <summary>
    /// Instantiates a new <c>GeometryTableBuilder</c>.
    /// </summary>
    /// <param name="first">The primary table.</param>
    /// <param name="second">The secondary table.</param>
    /// <param name="lookup">The string lookup table.</param>
    public GeometryTableBuilder(Table_Abstract first, Table_Abstract second, HashMap_Integers<String> lookup)
    {
        built = false;
        errorMessage = "";
        primaryCategoryIndex = -9999;
        primaryIdIndex = -9999;
        primarySubIndex = -9999;
        secondaryCategoryIndex = -9999;
        secondaryIdIndex = -9999;
        secondarySubIndex = -9999;

        rowIndexByKey = new HashMap_Integers<>();

        groupsById = new HashMap_Integers<>();

        try
        {
            //region PRE-ANALYSIS

            nameLookup = lookup;

            primaryTable = first;

            secondaryTable = second;

            resultTable = new Table_Memory();

            resultTable.setName(STRINGS[4]);

            //Create columns in table
            int rCatColumn = resultTable.column_append(STRINGS[19], DataType.Int);
            int rIdColumn = resultTable.column_append(STRINGS[17], DataType.Int);
            int rSubColumn = resultTable.column_append(STRINGS[3], DataType.Int);
            int rNameColumn = resultTable.column_append(STRINGS[18], DataType.Text);
            int rValColumn = resultTable.column_append(STRINGS[1], DataType.Int);
            int rSNameColumn = resultTable.column_append(STRINGS[10], DataType.Text);
            int rSValColumn = resultTable.column_append(STRINGS[9], DataType.Int);

            //Ensure the primary table defines the id column
            if (!primaryTable.column_exists(STRINGS[23]))
            {
                errorMessage = STRINGS[21];
                return;
            }

            //Ensure the secondary table defines its key column
            if (!secondaryTable.column_exists(STRINGS[11]))
            {
                errorMessage = STRINGS[0];
                return;
            }

            //Validate that the primary and secondary have a sub identifier.
            try
            {
                primaryIdIndex = primaryTable.column_indexOfColumn(STRINGS[23]);
                secondaryIdIndex = secondaryTable.column_indexOfColumn(STRINGS[12]);
                primarySubIndex = -9999;
                secondarySubIndex = -9999;
                if (primaryTable.column_exists(STRINGS[7]))
                {
                    if (secondaryTable.column_exists(STRINGS[8]))
                    {
                        primarySubIndex = primaryTable.column_indexOfColumn(STRINGS[7]);
                        secondarySubIndex = secondaryTable.column_indexOfColumn(STRINGS[16]);
                    }
                    else
                    {
                        errorMessage = STRINGS[20];
                        return;
                    }
                }
            }
            catch(Exception ex){ throw ex; }

            //Check for optional category identifiers
            try
            {
                primaryCategoryIndex = -9999;
                secondaryCategoryIndex = -9999;
                if (primaryTable.column_exists(STRINGS[2]))
                {
                    try
                    {
                        if(!secondaryTable.column_exists(STRINGS[13]))
                            errorMessage = STRINGS[6];
                    }
                    catch(Exception ex){ throw ex; }
                    primaryCategoryIndex = primaryTable.column_indexOfColumn(STRINGS[2]);
                    secondaryCategoryIndex = secondaryTable.column_indexOfColumn(STRINGS[22]);
                }
            }
            catch(Exception ex){ throw ex; }

            //region GET PRIMARY TABLE DATA

            int valueIndex = primaryTable.column_indexOfColumn(STRINGS[5]);
            int nameIndex = primaryTable.column_indexOfColumn(STRINGS[14]);
            for (int rp = 0; rp < primaryTable.row_count(); rp++)
            {
                int id = primaryTable.getInt(rp, primaryIdIndex);
                int sub = 0;
                if (primarySubIndex >= 0)
                    sub = primaryTable.getInt(rp, primarySubIndex);
                int cat = 0;
                if (primaryCategoryIndex >= 0)
                    cat = primaryTable.getInt(rp, primaryCategoryIndex);

                try
                {
                    if (rowIndexByKey.containsKey(cat, id, sub))
                    {
                        int oldRow = rowIndexByKey.get(cat, id, sub);
                        int oldNameIndex = primaryTable.getInt(oldRow, nameIndex);
                        int oldValRow = primaryTable.getInt(oldRow, valueIndex);
                        String oldName = nameLookup.get(oldNameIndex);

                        int nameRow = primaryTable.getInt(rp, nameIndex);
                        int valRow = primaryTable.getInt(rp, valueIndex);
                        String name = nameLookup.get(nameRow);

                        int newRow = resultTable.row_increment();
                        resultTable.putInt(newRow, rCatColumn, cat);
                        resultTable.putInt(newRow, rIdColumn, id);
                        resultTable.putInt(newRow, rSubColumn, sub);
                        resultTable.putString(newRow, rNameColumn, name);
                        resultTable.putInt(newRow, rValColumn, valRow);
                        resultTable.putString(newRow, rSNameColumn, oldName);
                        resultTable.putInt(newRow, rSValColumn, oldValRow);
                    }
                    else
                        rowIndexByKey.put(new Integer(rp), cat, id, sub);
                }
                catch(Exception ex){ throw ex; }
            }

            //endregion

            //region GET SECONDARY TABLE DATA

            int unmatchedCount = 0;
            int groupIdIndex = secondaryTable.column_indexOfColumn(STRINGS[15]);
            for (int rs = 0; rs < secondaryTable.row_count(); rs++)
            {
                int groupId = secondaryTable.getInt(rs, groupIdIndex);
                try
                {
                    if (!groupsById.containsKey(groupId))
                    {
                        RowGroup g = new RowGroup(groupId);
                        groupsById.put(g, groupId);
                    }
                }
                catch(Exception ex){ throw ex; }

                int cat = 0;
                int id = secondaryTable.getInt(rs, secondaryIdIndex);
                int sub = 0;
                if (secondarySubIndex >= 0)
                    sub = secondaryTable.getInt(rs, secondarySubIndex);
                if (secondaryCategoryIndex >= 0)
                    cat = secondaryTable.getInt(rs, secondaryCategoryIndex);

                try
                {
                    if (rowIndexByKey.containsKey(cat, id, sub))
                    {
                        RowGroup g = groupsById.get(groupId);
                        g.rows.add(rs);
                        g.index = rowIndexByKey.get(cat, id, sub);
                    }
                    else
                        unmatchedCount++;
                }
                catch(Exception ex){ throw ex; }
            }
            built = true;

            //endregion

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

}
