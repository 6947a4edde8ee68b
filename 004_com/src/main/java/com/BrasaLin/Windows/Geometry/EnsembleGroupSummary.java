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
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;

import javax.swing.JLabel;

public class EnsembleGroupSummary {
    protected Ensemble ensemble;
    protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
    protected int selectedGroup;
    protected boolean hasGroups = false;

    protected Table_Abstract groupTable;
    protected int groupIdColumn;
    protected int minValueColumn;
    protected int maxValueColumn;

    protected Table_Abstract traceTable;
    protected int firstColumn;
    protected int secondColumn;
    protected int thirdColumn;
    protected int fourthColumn;
    protected int fifthColumn;
    protected int sixthColumn;
    protected int seventhColumn;

    protected int traceCount = 0;
    protected int[] primaryValues = new int[1000];
    protected int[] secondaryValues = new int[1000];

    private static final String[] stringTable;

    // Decodes the string table from two length-prefixed, XOR-masked parts.
    static {
        String[] decoded = new String[25];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0006';
        int position = -1;
        int key = 33;
        boolean lastPart = false;

        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 9;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 8;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                stringTable = decoded;
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\n';
            position = -1;
            key = 124;
            lastPart = true;
        }
    }
    
    public EnsembleGroupSummary(Ensemble ensemble) {
        try {
            this.ensemble = ensemble;
            this.traceTable = new Table_Memory();
            this.traceTable.setName(stringTable[21]);
            this.firstColumn = this.traceTable.column_append(stringTable[19], DataType.Int);
            this.secondColumn = this.traceTable.column_append(stringTable[5], DataType.Int);
            this.thirdColumn = this.traceTable.column_append(stringTable[10], DataType.Int);
            this.fourthColumn = this.traceTable.column_append(stringTable[6], DataType.Int);
            this.fifthColumn = this.traceTable.column_append(stringTable[0], DataType.Int);
            this.sixthColumn = this.traceTable.column_append(stringTable[9], DataType.Long);
            this.seventhColumn = this.traceTable.column_append(stringTable[3], DataType.Int);

            this.groupTable = new Table_Memory();
            this.groupTable.setName(stringTable[1]);
            this.groupIdColumn = this.groupTable.column_append(stringTable[11], DataType.Int);
            this.minValueColumn = this.groupTable.column_append(stringTable[4], DataType.Int);
            this.maxValueColumn = this.groupTable.column_append(stringTable[13], DataType.Int);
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

    public int getSelectedGroup() {
        return this.selectedGroup;
    }

    public void setSelectedGroup(int index) {
        this.selectedGroup = index;
        this.buildTraceTable();
    }

    public boolean isAvailable() {
        return this.hasGroups;
    }

    public void updateLabel(JLabel label) {
        try {
            if (!this.hasGroups) {
                label.setText(stringTable[17]);
                label.setForeground(Color.red);
            } else {
                this.clampSelection();
                EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) this.groupManager.groups.get(this.selectedGroup);
                label.setForeground(Color.blue);
                label.setText(String.format(stringTable[14], Integer.valueOf(groupInfo.groupId)));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void clampSelection() {
        try {
            if (this.hasGroups) {
                this.selectedGroup = Math.max(this.selectedGroup, 0);
                this.selectedGroup = Math.min(this.selectedGroup, this.groupManager.groups.size() - 1);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void initialize() {
        try {
            this.selectedGroup = 0;
            this.groupManager.setParentEnsemble(this.ensemble);
            this.groupManager.prepareGroupsBasedOnInteger(stringTable[24], stringTable[11]);
            this.hasGroups = this.groupManager.groups.size() > 0;
            if (this.hasGroups) {
                this.buildGroupStats();
                this.buildTraceTable();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void buildGroupStats() {
        RefractionContext[] context = ColumnTableWidget.getContext();
        try {
            this.groupTable.row_clear(false);
            if (this.hasGroups) {
                for (int groupIndex = 0; groupIndex < this.groupManager.groups.size(); ++groupIndex) {
                    EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) this.groupManager.groups.get(groupIndex);
                    int groupId = groupInfo.groupId;
                    Ensemble groupEnsemble = groupInfo.ensemble;
                    EnsembleHeaderDictionary groupDictionary = groupEnsemble.dictionary();
                    int groupIdIndex = groupDictionary.getEntryIndex(stringTable[24], stringTable[12]);
                    int minValue = Integer.MAX_VALUE;
                    int maxValue = Integer.MIN_VALUE;
                    if (context != null) {
                        return;
                    }

                    int traceIndex = 0;
                    while (true) {
                        if (traceIndex >= groupEnsemble.traceCount()) {
                            int rowIndex = this.groupTable.row_increment();
                            this.groupTable.putInt(rowIndex, this.groupIdColumn, groupId);
                            this.groupTable.putInt(rowIndex, this.minValueColumn, minValue);
                            this.groupTable.putInt(rowIndex, this.maxValueColumn, maxValue);
                            break;
                        }

                        EnsembleTrace trace = groupEnsemble.trace(traceIndex);
                        Column_Abstract traceHeader = trace.header();
                        int groupIdValue = traceHeader.getInt(groupIdIndex);
                        minValue = Math.min(minValue, groupIdValue);
                        maxValue = Math.max(maxValue, groupIdValue);
                        ++traceIndex;
                        if (context != null) {
                            break;
                        }
                    }

                    if (context != null) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void buildTraceTable() {
        RefractionContext[] context = ColumnTableWidget.getContext();
        try {
            this.traceTable.row_clear(false);
            if (this.hasGroups) {
                this.clampSelection();
                EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) this.groupManager.groups.get(this.selectedGroup);
                Ensemble groupEnsemble = groupInfo.ensemble;
                groupEnsemble.sortInt(0, stringTable[8], stringTable[12], stringTable[24], stringTable[23]);
                this.traceCount = groupEnsemble.traceCount();
                if (this.traceCount > this.primaryValues.length) {
                    this.primaryValues = new int[this.traceCount + 200];
                    this.secondaryValues = new int[this.traceCount + 200];
                }

                EnsembleHeaderDictionary dictionary = groupEnsemble.dictionary();
                int groupIdIndex = dictionary.getEntryIndex(stringTable[24], stringTable[12]);
                int sequenceNumberIndex = groupEnsemble.dictionary().getEntryIndex(stringTable[24], stringTable[23]);
                int azimuthIndex = groupEnsemble.dictionary().getEntryIndex(stringTable[24], stringTable[2]);
                int rotatedAzimuthIndex = groupEnsemble.dictionary().getEntryIndex(stringTable[24], stringTable[22]);
                int shotLineIndex = groupEnsemble.dictionary().getEntryIndex(stringTable[7], stringTable[18]);
                int ntsLatIndex = groupEnsemble.dictionary().getEntryIndex(stringTable[20], stringTable[16]);
                int ntsLonIndex = groupEnsemble.dictionary().getEntryIndex(stringTable[20], stringTable[15]);

                for (int i = 0; i < this.traceCount; ++i) {
                    int rowIndex = this.traceTable.row_increment();
                    Column_Abstract traceHeader = groupEnsemble.trace(i).header();
                    int groupIdValue = traceHeader.getInt(groupIdIndex);
                    int sequenceNumberValue = traceHeader.getInt(sequenceNumberIndex);
                    this.primaryValues[i] = groupIdValue;
                    this.secondaryValues[i] = sequenceNumberValue;
                    this.traceTable.putInt(rowIndex, this.firstColumn, traceHeader.getInt(groupIdIndex));
                    this.traceTable.putInt(rowIndex, this.secondColumn, traceHeader.getInt(sequenceNumberIndex));
                    this.traceTable.putInt(rowIndex, this.thirdColumn, traceHeader.getInt(azimuthIndex));
                    this.traceTable.putInt(rowIndex, this.fourthColumn, traceHeader.getInt(rotatedAzimuthIndex));
                    this.traceTable.putInt(rowIndex, this.fifthColumn, traceHeader.getInt(shotLineIndex));
                    this.traceTable.putLong(rowIndex, this.sixthColumn, traceHeader.getLong(ntsLatIndex));
                    this.traceTable.putLong(rowIndex, this.seventhColumn, traceHeader.getLong(ntsLonIndex));
                    if (context != null) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
