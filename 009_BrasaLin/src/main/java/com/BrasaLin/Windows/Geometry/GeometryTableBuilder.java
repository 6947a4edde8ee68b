package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;

import javax.swing.JLabel;

public class GeometryTableBuilder {

    protected Ensemble ensemble;

    protected EnsembleGroupManager groups = new EnsembleGroupManager();
    protected int groupIndex;
    protected boolean ready = false;

    protected Table_Abstract groupTable;
    protected int groupColumn;
    protected int minColumn;
    protected int maxColumn;

    protected Table_Abstract traceTable;
    protected int originColumn;
    protected int extentColumn;
    protected int sizeColumn;
    protected int countColumn;
    protected int ordinalColumn;
    protected int startTimeColumn;
    protected int endTimeColumn;

    protected int traceCount = 0;
    protected int[] firstKeys = new int[1000];
    protected int[] secondKeys = new int[1000];

    public GeometryTableBuilder(Ensemble ensemble) {
        super();
        try {
            this.ensemble = ensemble;
            this.traceTable = new Table_Memory();
            this.traceTable.setName(strings[13]);
            this.originColumn = this.traceTable.column_append(strings[10], DataType.Int);
            this.extentColumn = this.traceTable.column_append(strings[1], DataType.Int);
            this.sizeColumn = this.traceTable.column_append(strings[9], DataType.Int);
            this.countColumn = this.traceTable.column_append(strings[6], DataType.Int);
            this.ordinalColumn = this.traceTable.column_append(strings[20], DataType.Int);
            this.startTimeColumn = this.traceTable.column_append(strings[17], DataType.Long);
            this.endTimeColumn = this.traceTable.column_append(strings[14], DataType.Int);
            this.groupTable = new Table_Memory();
            this.groupTable.setName(strings[18]);
            this.groupColumn = this.groupTable.column_append(strings[13], DataType.Int);
            this.minColumn = this.groupTable.column_append(strings[8], DataType.Int);
            this.maxColumn = this.groupTable.column_append(strings[15], DataType.Int);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public Table_Abstract getTraceTable() {
        return this.traceTable;
    }

    public Table_Abstract getGroupTable() {

        return this.groupTable;
    }

    public int getGroupIndex() {
        return this.groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
        this.buildTraceTable();
    }

    public boolean isReady() {
        return this.ready;
    }

    public void updateLabel(JLabel label) {
        try {
            if (!this.ready) {
                label.setText(strings[22]);
                label.setForeground(Color.red);
                return;
            }

            this.clampGroupIndex();
            EnsembleGroupManager.GroupInfo info = (EnsembleGroupManager.GroupInfo) this.groups.groupList.get(this.groupIndex);
            label.setForeground(Color.blue);
            label.setText(String.format(strings[19], info.groupValue));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void clampGroupIndex() {
        try {
            if (!this.ready) return;
            this.groupIndex = Math.max(this.groupIndex, 0);
            this.groupIndex = Math.min(this.groupIndex, this.groups.groupList.size() - 1);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void loadGroups() {
        try {
            this.groupIndex = 0;
            this.groups.setParentEnsemble(this.ensemble);
            this.groups.prepareGroupsBasedOnInteger(strings[2], strings[12]);
            this.ready = this.groups.groupList.size() > 0;
            if (!this.ready) return;
            this.buildGroupTable();
            this.buildTraceTable();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void buildGroupTable() {
        RefractionProject[] projects = TableProvider.getProjects();
        try {
            this.groupTable.row_clear(false);
            if (!this.ready) return;

            for (int g = 0; g < this.groups.groupList.size(); g++) {
                EnsembleGroupManager.GroupInfo info = (EnsembleGroupManager.GroupInfo) this.groups.groupList.get(g);
                int groupName = info.groupValue;
                Ensemble ensemble = info.ensemble;
                int keyIndex = ensemble.dictionary().getEntryIndex(strings[3], strings[7]);
                int minKey = Integer.MAX_VALUE;
                int maxKey = Integer.MIN_VALUE;
                // without a project list no group rows are written
                if (projects == null) return;

                for (int e = 0; e < ensemble.traceCount(); e++) {
                    EnsembleTrace trace = ensemble.trace(e);
                    int key = trace.header().getInt(keyIndex);
                    minKey = Math.min(minKey, key);
                    maxKey = Math.max(maxKey, key);
                }

                int row = this.groupTable.row_increment();
                this.groupTable.putInt(row, this.groupColumn, groupName);
                this.groupTable.putInt(row, this.minColumn, minKey);
                this.groupTable.putInt(row, this.maxColumn, maxKey);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void buildTraceTable() {
        RefractionProject[] projects = TableProvider.getProjects();
        try {
            this.traceTable.row_clear(false);
            if (!this.ready) return;

            this.clampGroupIndex();
            EnsembleGroupManager.GroupInfo info = (EnsembleGroupManager.GroupInfo) this.groups.groupList.get(this.groupIndex);
            Ensemble ensemble = info.ensemble;

            ensemble.sortInt(0, strings[2], strings[10], strings[2], strings[4]);

            this.traceCount = ensemble.traceCount();
            if (this.traceCount > this.firstKeys.length) {
                this.firstKeys = new int[this.traceCount + 200];
                this.secondKeys = new int[this.traceCount + 200];
            }

            int originKey = ensemble.dictionary().getEntryIndex(strings[2], strings[10]);
            int extentKey = ensemble.dictionary().getEntryIndex(strings[2], strings[4]);
            int sizeKey = ensemble.dictionary().getEntryIndex(strings[2], strings[23]);
            int countKey = ensemble.dictionary().getEntryIndex(strings[2], strings[11]);
            int ordinalKey = ensemble.dictionary().getEntryIndex(strings[24], strings[5]);
            int startTimeKey = ensemble.dictionary().getEntryIndex(strings[0], strings[16]);
            int endTimeKey = ensemble.dictionary().getEntryIndex(strings[0], strings[21]);

            for (int e = 0; e < this.traceCount; e++) {
                int row = this.traceTable.row_increment();
                Column_Abstract header = ensemble.trace(e).header();

                int origin = header.getInt(originKey);
                int extent = header.getInt(extentKey);
                this.firstKeys[e] = origin;
                this.secondKeys[e] = extent;

                this.traceTable.putInt(row, this.originColumn, header.getInt(originKey));
                this.traceTable.putInt(row, this.extentColumn, header.getInt(extentKey));
                this.traceTable.putInt(row, this.sizeColumn, header.getInt(sizeKey));
                this.traceTable.putInt(row, this.countColumn, header.getInt(countKey));
                this.traceTable.putInt(row, this.ordinalColumn, header.getInt(ordinalKey));
                this.traceTable.putLong(row, this.startTimeColumn, header.getLong(startTimeKey));
                this.traceTable.putLong(row, this.endTimeColumn, header.getLong(endTimeKey));
                // without a project list only the first trace row is written
                if (projects == null) return;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    private static final String[] strings;

    // Decodes the packed string table: two blocks, each with its own first chunk length and key.
    static {
        String[] decoded = new String[25];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 101;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    case 4:
                        mask = 57;
                        break;
                    case 5:
                        mask = 74;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0007';
            position = -1;
            key = 37;
            lastBlock = true;
        }
        strings = decoded;
    }
}
