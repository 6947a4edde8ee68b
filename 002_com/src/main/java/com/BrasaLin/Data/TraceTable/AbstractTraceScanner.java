package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractTraceScanner {

    protected RefractionSession session;
    protected HashMap_Integer shotRowMap;
    protected Table_Abstract shotTable;
    protected HashMap_Integer receiverRowMap;
    protected Table_Abstract receiverTable;
    protected DelayTimeConfig delayTime;
    protected int delayCount;
    protected ITraceTableScannerMonitor monitor;
    protected ITraceTable traceTable;

    protected long rowIndex;
    protected int sampleColumn;

    protected int timeColumn;

    protected int codeColumn;
    protected int tagColumn;
    protected int shotKeyColumn;
    protected int receiverKeyColumn;
    protected int shotIntColumnA;
    protected int shotIntColumnB;
    protected int shotValueColumnX;
    protected int shotValueColumnY;
    protected int shotValueColumnZ;
    protected int shotDepthColumn;
    protected int shotFlagColumn;
    protected int receiverIntColumnA;
    protected int receiverIntColumnB;
    protected int receiverXColumn;
    protected int receiverYColumn;
    protected int receiverZColumn;
    protected int receiverFlagColumn;
    protected ArrayList<RangeCriterion> criteria;
    protected ArrayList<RangeCriterion> activeCriteria;
    protected DataSeries region;
    protected boolean hasRegion;
    public boolean regionTestShot;
    public boolean regionFlagShot;
    public boolean regionTestReceiver;
    public boolean regionFlagReceiver;
    public boolean regionTestPoint;
    public boolean regionFlagPoint;
    protected boolean insideRegionShot;
    protected boolean insideRegionReceiver;
    protected boolean insideRegionPoint;
    protected int codeValue;
    protected long timeValue;
    protected int shotKey;
    protected int shotRow;
    protected double shotX;
    protected double shotY;
    protected double shotZ;
    protected double shotDepth;
    protected boolean shotFlag;
    protected int shotIntA;
    protected int shotIntB;
    protected int receiverKey;
    protected int receiverRow;
    protected double receiverX;
    protected double receiverY;
    protected double receiverZ;
    protected boolean receiverFlag;
    protected int receiverIntA;
    protected int receiverIntB;
    protected double midX;
    protected double midY;
    protected double distance;
    protected double angle;
    protected float sample;
    protected int delayIndex;
    protected int tagValue;
    protected int auxColumnA;
    protected int auxColumnB;
    protected int auxValueA;
    protected int auxValueB;

    private static RefractionSession[] contextStack;

    private static final String[] lookupStrings = lookupStrings();

    // Decodes the lookup string table
    private static String[] lookupStrings() {
        final String[] strings = new String[32];
        int index = 0;
        String source = "";
        int width = source.length();
        char key = '\u0007';
        setContextStack(new RefractionSession[1]);
        int cursor = -1;
        int seed = 79;
        boolean lastPart = false;
        while (true) {
            ++cursor;
            final char[] chars = source.substring(cursor, cursor + key).toCharArray();
            for (int n = 0; n < chars.length; ++n) {
                final int mask;
                switch (n % 7) {
                    case 0: {
                        mask = 11;
                        break;
                    }
                    case 1: {
                        mask = 45;
                        break;
                    }
                    case 2: {
                        mask = 111;
                        break;
                    }
                    case 3: {
                        mask = 19;
                        break;
                    }
                    case 4: {
                        mask = 119;
                        break;
                    }
                    case 5: {
                        mask = 19;
                        break;
                    }
                    default: {
                        mask = 116;
                        break;
                    }
                }
                chars[n] = (char) (chars[n] ^ (seed ^ mask));
            }
            strings[index++] = new String(chars).intern();
            if ((cursor += key) < width) {
                key = source.charAt(cursor);
                continue;
            }
            if (lastPart) {
                return strings;
            }
            source = "";
            width = source.length();
            key = '\u000b';
            cursor = -1;
            seed = 100;
            lastPart = true;
        }
    }
    
    public void addCriterion(final String value, final String value2, final double min, final double max) {
        try {
            if (value == null || value2 == null) {
                return;
            }
            final RangeCriterion e = new RangeCriterion();
            e.name = value;
            e.column = value2;
            e.min = min;
            e.max = max;
            this.criteria.add(e);
        }
        catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }
    
    public int getActiveCount() {
        return this.activeCriteria.size();
    }
    
    public AbstractTraceScanner.RangeCriterion getActiveCriterion(final int index) {
        try {
            return this.activeCriteria.get(index);
        }
        catch (Exception obj) {
            ExceptionMonitor.add(obj);
            return null;
        }
    }
    
    public AbstractTraceScanner.RangeCriterion findCriterion(final String value, final String s) {
        final RefractionSession[] noneDisplay = getNoneDisplay();
        try {
            if (value == null || s == null) {
                return null;
            }
            final Iterator<RangeCriterion> iterator = this.activeCriteria.iterator();
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                final RangeCriterion rangeCriterion = iterator.next();
                if (value.equalsIgnoreCase(rangeCriterion.name) && s.equalsIgnoreCase(rangeCriterion.column)) {
                    return rangeCriterion;
                }
            } while (noneDisplay != null);
            return null;
        } catch (Exception obj) {
            ExceptionMonitor.add(obj);
            return null;
        }
    }

    public AbstractTraceScanner() {
        final RefractionSession[] noneDisplay = getNoneDisplay();
        this.timeColumn = -9999;
        this.codeColumn = -9999;
        this.tagColumn = -9999;
        this.criteria = new ArrayList<>();
        this.activeCriteria = new ArrayList<>();
        this.hasRegion = false;
        this.regionTestShot = false;
        this.regionFlagShot = false;
        this.regionTestReceiver = false;
        this.regionFlagReceiver = false;
        this.regionTestPoint = false;
        this.regionFlagPoint = false;
        this.insideRegionShot = false;
        this.insideRegionReceiver = false;
        this.insideRegionPoint = false;
        this.codeValue = -99999;
        this.timeValue = -99999L;
        this.delayIndex = 0;
        this.tagValue = 0;
        this.auxColumnA = -9999;
        this.auxColumnB = -9999;
        this.auxValueA = -9999999;
        this.auxValueB = -9999999;
        if (RefractionSession.getStatus() == 0) {
            return;
        }
        setContextStack(new RefractionSession[2]);
    }
    
    public abstract void processRow() throws Exception;
    
    public abstract void finish() throws Exception;
    
    public void scan(final ITraceTable traceTable, final ITraceTableScannerMonitor traceTableScannerMonitor) throws Exception {
        try {
            this.scanWithCount(traceTable, traceTableScannerMonitor, false);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public void scanWithCount(final ITraceTable traceTable, final ITraceTableScannerMonitor monitor, final boolean b) throws Exception {
        final RefractionSession[] noneDisplay = getNoneDisplay();
        try {
            this.traceTable = traceTable;
            this.session = RefractionSession.getInstance();
            this.region = this.session.getRegion();
            this.hasRegion = this.region.isDefined();
            if (!this.hasRegion) {
                this.regionTestShot = false;
                this.regionFlagShot = false;
                this.regionTestReceiver = false;
                this.regionFlagReceiver = false;
                this.regionTestPoint = false;
                this.regionFlagPoint = false;
            }
            this.delayTime = this.session.getDelayTimeManager().getDelayTimeConfig();
            this.delayCount = this.delayTime.getCount();
            this.shotRowMap = this.session.getShotRowMap();
            this.shotTable = this.session.shotTable();
            this.shotValueColumnX = this.shotTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[17]);
            this.shotValueColumnY = this.shotTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[4]);
            this.shotValueColumnZ = this.shotTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[14]);
            this.shotFlagColumn = this.shotTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[31]);
            this.shotIntColumnA = this.shotTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[5]);
            this.shotIntColumnB = this.shotTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[23]);
            this.shotDepthColumn = -9999;
            if (this.shotTable.column_exists(AbstractTraceScanner.lookupStrings[8])) {
                this.shotDepthColumn = this.shotTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[6]);
            }
            this.receiverRowMap = this.session.getReceiverRowMap();
            this.receiverTable = this.session.receiverTable();
            this.receiverXColumn = this.receiverTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[0]);
            this.receiverYColumn = this.receiverTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[26]);
            this.receiverZColumn = this.receiverTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[27]);
            this.receiverFlagColumn = this.receiverTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[28]);
            this.receiverIntColumnA = this.receiverTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[7]);
            this.receiverIntColumnB = this.receiverTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[30]);
            if (this.traceTable.column_exists(AbstractTraceScanner.lookupStrings[15])) {
                this.auxColumnA = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[13]);
            }
            if (this.traceTable.column_exists(AbstractTraceScanner.lookupStrings[19])) {
                this.auxColumnB = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[25]);
            }
            this.shotKeyColumn = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[2]);
            this.receiverKeyColumn = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[24]);
            this.sampleColumn = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[20]);
            if (this.traceTable.column_exists(AbstractTraceScanner.lookupStrings[18])) {
                this.tagColumn = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[12]);
            }
            if (this.traceTable.column_exists(AbstractTraceScanner.lookupStrings[3])) {
                this.codeColumn = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[1]);
            }
            if (this.traceTable.column_exists(AbstractTraceScanner.lookupStrings[11])) {
                this.timeColumn = this.traceTable.column_indexOfColumn(AbstractTraceScanner.lookupStrings[9]);
            }

            int n2 = 0;
            final Iterator<RangeCriterion> iterator = this.criteria.iterator();
            while (iterator.hasNext()) {
                final RangeCriterion rangeCriterion = iterator.next();
                rangeCriterion.table = null;
                rangeCriterion.hasColumn = false;
                rangeCriterion.isSpecial = false;
                final boolean traceCriterion = rangeCriterion.name.equalsIgnoreCase(AbstractTraceScanner.lookupStrings[21]);
                if (noneDisplay == null) {
                    n2 = traceCriterion ? 1 : 0;
                    break;
                }
                if (traceCriterion) {
                    if (traceTable.column_exists(rangeCriterion.column)) {
                        rangeCriterion.columnIndex = traceTable.column_indexOfColumn(rangeCriterion.column);
                        rangeCriterion.hasColumn = true;
                        this.activeCriteria.add(rangeCriterion);
                    }
                    if (rangeCriterion.column.equalsIgnoreCase(AbstractTraceScanner.lookupStrings[29])) {
                        rangeCriterion.isSpecial = true;
                        this.activeCriteria.add(rangeCriterion);
                    }
                }
                if (rangeCriterion.name.equalsIgnoreCase(AbstractTraceScanner.lookupStrings[16])) {
                    if (this.shotTable.column_exists(rangeCriterion.column)) {
                        rangeCriterion.table = this.shotTable;
                        rangeCriterion.columnIndex = this.shotTable.column_indexOfColumn(rangeCriterion.column);
                        this.activeCriteria.add(rangeCriterion);
                    }
                }
                if (rangeCriterion.name.equalsIgnoreCase(AbstractTraceScanner.lookupStrings[22])) {
                    if (this.receiverTable.column_exists(rangeCriterion.column)) {
                        rangeCriterion.table = this.receiverTable;
                        rangeCriterion.columnIndex = this.receiverTable.column_indexOfColumn(rangeCriterion.column);
                        this.activeCriteria.add(rangeCriterion);
                    }
                }
            }

            // Counts rows whose time value differs from their row index
            if (b && this.timeColumn >= 0) {
                try {
                    this.rowIndex = 0L;
                    int n;
                    while (true) {
                        if (this.rowIndex < this.traceTable.rowCount()) {
                            final long n3 = this.traceTable.getLong(this.rowIndex, this.timeColumn);
                            if (n3 < this.rowIndex) {
                                n = -1;
                            }
                            else if (n3 == this.rowIndex) {
                                n = 0;
                            }
                            else {
                                n = 1;
                            }
                            if (noneDisplay == null) {
                                break;
                            }
                            if (n != 0) {
                                ++n2;
                            }
                            ++this.rowIndex;
                            continue;
                        }
                        n = n2;
                        break;
                    }
                    if (n >= 1) {
                        System.out.println(AbstractTraceScanner.lookupStrings[10] + n2);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            this.rowIndex = 0L;
            rowLoop:
            {
                while (this.rowIndex < this.traceTable.rowCount()) {
                    this.tagValue = -9999;
                    if (noneDisplay == null) {
                        break rowLoop;
                    }
                    if (this.tagColumn >= 0) {
                        this.tagValue = this.traceTable.getInt(this.rowIndex, this.tagColumn);
                    }
                    this.codeValue = -99999;
                    if (this.codeColumn >= 0) {
                        this.codeValue = this.traceTable.getInt(this.rowIndex, this.codeColumn);
                    }
                    this.timeValue = -9999L;
                    if (this.timeColumn >= 0) {
                        this.timeValue = this.traceTable.getLong(this.rowIndex, this.timeColumn);
                    }
                    if (this.auxColumnB >= 0) {
                        this.auxValueB = this.traceTable.getInt(this.rowIndex, this.auxColumnB);
                    }
                    if (this.auxColumnA >= 0) {
                        this.auxValueA = this.traceTable.getInt(this.rowIndex, this.auxColumnA);
                    }
                    this.sample = this.traceTable.getInt(this.rowIndex, this.sampleColumn);
                    this.shotKey = this.traceTable.getInt(this.rowIndex, this.shotKeyColumn);
                    this.receiverKey = this.traceTable.getInt(this.rowIndex, this.receiverKeyColumn);
                    if (this.receiverRowMap.containsKey(this.receiverKey) && this.shotRowMap.containsKey(this.shotKey)) {
                        analyzeRow:
                        {
                            this.receiverRow = this.receiverRowMap.get(this.receiverKey);
                            this.shotRow = this.shotRowMap.get(this.shotKey);
                            this.receiverIntA = this.receiverTable.getInt(this.receiverRow, this.receiverIntColumnA);
                            this.receiverIntB = this.receiverTable.getInt(this.receiverRow, this.receiverIntColumnB);
                            this.receiverX = this.receiverTable.getDouble(this.receiverRow, this.receiverXColumn);
                            this.receiverY = this.receiverTable.getDouble(this.receiverRow, this.receiverYColumn);
                            this.receiverZ = this.receiverTable.getDouble(this.receiverRow, this.receiverZColumn);
                            this.receiverFlag = this.receiverTable.getBool(this.receiverRow, this.receiverFlagColumn);
                            this.shotIntA = this.shotTable.getInt(this.shotRow, this.shotIntColumnA);
                            this.shotIntB = this.shotTable.getInt(this.shotRow, this.shotIntColumnB);
                            this.shotX = this.shotTable.getDouble(this.shotRow, this.shotValueColumnX);
                            this.shotY = this.shotTable.getDouble(this.shotRow, this.shotValueColumnY);
                            this.shotZ = this.shotTable.getDouble(this.shotRow, this.shotValueColumnZ);
                            this.shotFlag = this.shotTable.getBool(this.shotRow, this.shotFlagColumn);
                            if (this.shotDepthColumn >= 0) {
                                this.shotDepth = this.shotTable.getDouble(this.shotRow, this.shotDepthColumn);
                                if (noneDisplay == null) {
                                    this.shotDepth = 0.0;
                                }
                            }
                            else {
                                this.shotDepth = 0.0;
                            }
                            this.midX = 0.5 * (this.receiverX + this.shotX);
                            this.midY = 0.5 * (this.receiverY + this.shotY);
                            final double n4 = this.receiverX - this.shotX;
                            final double n5 = this.receiverY - this.shotY;
                            this.distance = Math.sqrt(n4 * n4 + n5 * n5);
                            this.angle = 0.0;
                            if (this.distance > 0.1) {
                                this.angle = Math.atan2(n5, n4);
                            }
                            if (this.delayCount >= 1) {
                                this.delayIndex = this.delayTime.findIndex(this.midX, this.midY, this.distance);
                            }
                            final Iterator<RangeCriterion> iterator2 = this.activeCriteria.iterator();
                            while (iterator2.hasNext()) {
                                final RangeCriterion rangeCriterion2 = iterator2.next();
                                if (noneDisplay == null) {
                                    break analyzeRow;
                                }
                                if (rangeCriterion2.table == this.shotTable) {
                                    rangeCriterion2.value = this.shotTable.getDouble(this.shotRow, rangeCriterion2.columnIndex);
                                }
                                if (rangeCriterion2.table == this.receiverTable) {
                                    rangeCriterion2.value = this.receiverTable.getDouble(this.receiverRow, rangeCriterion2.columnIndex);
                                }
                                if (rangeCriterion2.hasColumn) {
                                    rangeCriterion2.value = traceTable.getFloat(this.rowIndex, rangeCriterion2.columnIndex);
                                }
                                if (rangeCriterion2.isSpecial) {
                                    rangeCriterion2.value = this.distance;
                                }
                                final double n6 = rangeCriterion2.min - 1.0E-10;
                                final double n7 = rangeCriterion2.max + 1.0E-10;
                                boolean inRange4 = false;
                                if (rangeCriterion2.value >= n6) {
                                    if (rangeCriterion2.value <= n7) {
                                        inRange4 = true;
                                    }
                                }
                                rangeCriterion2.inRange = inRange4;
                            }
                            if (this.hasRegion) {
                                if (this.regionTestShot) {
                                    this.insideRegionShot = this.region.contains(this.shotX, this.shotY);
                                }
                                if (this.regionTestReceiver) {
                                    this.insideRegionReceiver = this.region.contains(this.receiverX, this.receiverY);
                                }
                                if (this.regionTestPoint) {
                                    this.insideRegionPoint = this.region.contains(this.midX, this.midY);
                                }
                            }
                            this.processRow();
                        }
                    }
                    if (this.rowIndex % 50000L == 0L) {
                        final long rowCount = this.traceTable.rowCount();
                        final double n8 = 100.0 * this.rowIndex / rowCount;
                        if (monitor != null) {
                            monitor.setPercentDone(n8);
                        }
                    }
                    ++this.rowIndex;
                }
                this.traceTable.saveCurrentSection();
            }
            this.finish();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public static class RangeCriterion
    {
        public String name;
        public String column;
        public double min;
        public double max;
        public int columnIndex;
        public Table_Abstract table;
        public boolean hasColumn;
        public boolean isSpecial;
        public double value;
        public boolean inRange;
        
        public RangeCriterion() {
            this.hasColumn = false;
            this.isSpecial = false;
        }
    }
    
    public static void setContextStack(final RefractionSession[] contextStack) {
        AbstractTraceScanner.contextStack = contextStack;
    }
    
    public static RefractionSession[] getNoneDisplay() {
        return AbstractTraceScanner.contextStack;
    }
}
