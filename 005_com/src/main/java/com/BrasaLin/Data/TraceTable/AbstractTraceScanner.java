/*
 * Walks every row of a trace table and, for rows whose shot and receiver ids appear in the
 * session's shot and receiver tables, loads both stations' attributes into protected fields. It
 * then derives midpoint, offset, azimuth and delay bin, evaluates the range rules and optional
 * boundary tests, and calls the subclass's processPair. Rules are registered with addRule before
 * scanning; scanCounting resolves them to columns and fills activeRules, so getActiveRule and
 * findRule return results only after a scan has started. When all rows are done, the trace table's
 * current section is saved and finish runs. Column names come from the static columnNames table.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractTraceScanner {
	
	/**
	 * Only records the rule in scanRules; it takes part in a scan only if scanCounting later
	 * resolves its kind and column. Duplicate rules are kept as separate entries.
	 */
	public void addRule(String kind, String columnName, double minValue, double maxValue)
	{
		try {
			// A rule with no kind or column is dropped without any logging.
			if ((kind == null) || (columnName == null)) {
				return;
			}
			
			ScanRule rule = new ScanRule();
			rule.kind = kind;
			rule.columnName = columnName;
			rule.minValue = minValue;
			rule.maxValue = maxValue;
			
			this.scanRules.add(rule);
		} catch (Exception err) {
			ExceptionMonitor.add(err);
		}
	}
	
	/**
	 * Stays zero until scanCounting has resolved the registered rules.
	 */
	public int getActiveRuleCount()
	{
		return this.activeRules.size();
	}
	
	/**
	 * An index out of range is logged through ExceptionMonitor and yields null instead of
	 * throwing.
	 */
	public ScanRule getActiveRule(int index) {
        try {
            return (ScanRule) this.activeRules.get(index);
        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
        
        return null;
    }
    
    /**
     * Matches kind and column name case-insensitively and returns the first active rule that
     * matches. Rules that were added but never resolved by a scan are not searched.
     */
    @SuppressWarnings("rawtypes")
    public ScanRule findRule(String kind, String columnName)
    {
        try {
            if ((kind == null) || (columnName == null))
                return null;
            
            Iterator i = this.activeRules.iterator();
            while ( i.hasNext() ) {
                ScanRule rule = (ScanRule) i.next();
                if (kind.equalsIgnoreCase(rule.kind)
                        && columnName.equalsIgnoreCase(rule.columnName)) {
                    return rule;
                }
            }
        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
        
        return null;
    }
	
	/**
	 * Session and survey lookups below are refreshed at the start of every scan.
	 */
	protected RefractionContext session;
	/**
	 * Maps a shot id from the trace table to its row in shotTable; receiverRowMap does the same
	 * for receivers.
	 */
	protected HashMap_Integer shotRowMap;
	protected Table_Abstract shotTable;
	protected HashMap_Integer receiverRowMap;
	protected Table_Abstract receiverTable;
	protected DelayTimeData delayModel;
	protected int delayCount;
    protected ITraceTableScannerMonitor monitor;
    protected ITraceTable traceTable;
    /**
     * Row index of the trace table in the running loop; the dup-count pass also uses it as its
     * counter.
     */
    protected long currentRow;
    protected int amplitudeColumn;
    /**
     * Column indices use -9999 to mean the column is absent, and every read is guarded by a check
     * that the index is at least 0.
     */
    protected int timeColumn = -9999;
    protected int qualityColumn = -9999;
    protected int apertureColumn;
	protected int shotIdColumn;
	protected int receiverIdColumn;
	protected int shotFoldColumn;
	protected int shotFlagColumn;
	protected int shotXColumn;
	protected int shotYColumn;
	protected int shotZColumn;
	protected int shotWeightColumn;
	protected int shotValidColumn;
	protected int receiverLineColumn;
	protected int receiverStationColumn;
	protected int receiverXColumn;
	protected int receiverYColumn;
	protected int receiverZColumn;
	protected int receiverValidColumn;
	/**
	 * All registered rules, in insertion order.
	 */
	protected ArrayList<ScanRule> scanRules;
	/**
	 * Rules whose column was resolved for the current scan; the per-row loop evaluates only these.
	 */
	protected ArrayList<ScanRule> activeRules;
	protected BasemapData boundary;
	protected boolean hasBoundary;
	/**
	 * These public flags select which boundary tests run, but scanCounting clears them all when
	 * the session boundary is undefined.
	 */
	public boolean checkShotBoundary;
	public boolean checkRangeA;
	public boolean checkReceiverBoundary;
	public boolean checkRangeB;
	public boolean checkMidBoundary;
	public boolean checkRangeC;
	/**
	 * Results of the boundary tests for the current pair; each one is updated only while its check
	 * flag is on, so otherwise it keeps its last value.
	 */
	protected boolean shotInside;
	protected boolean receiverInside;
	protected boolean midInside;
	/**
	 * Fields from here on hold the current row's values for processPair to read.
	 */
	protected int quality;
	protected long rowTime;
	protected int shotId;
	protected int shotRow;
	protected double shotX;
	protected double shotY;
	protected double shotZ;
	protected double shotWeight;
	protected boolean shotValid;
	protected int shotFold;
	protected int shotFlag;
	protected int receiverId;
	protected int receiverRow;
	protected double receiverX;
	protected double receiverY;
	protected double receiverZ;
	protected boolean receiverValid;
	protected int receiverLine;
	protected int receiverStation;
	protected double midX;
	protected double midY;
	protected double offset;
	protected double angle;
	protected float amplitude;
    /**
     * Recomputed only when the delay model has at least one entry; otherwise it keeps its previous
     * value, starting at 0.
     */
    protected int delayBin;
    protected int aperture;
	protected int sectionColumn;
	protected int trackColumn;
    /**
     * section and track are never reset per row, so they stay at -9999999 when their column is
     * missing.
     */
    protected int section;
    protected int track;
    
	public AbstractTraceScanner()
    {
        this.apertureColumn = -9999;
        this.scanRules = new ArrayList<>();
        this.activeRules = new ArrayList<>();
        this.hasBoundary = false;
        this.checkShotBoundary = false;
        this.checkRangeA = false;
        this.checkReceiverBoundary = false;
        this.checkRangeB = false;
        this.checkMidBoundary = false;
        this.checkRangeC = false;
        this.shotInside = false;
        this.receiverInside = false;
        this.midInside = false;
        // quality and rowTime start at sentinels; the row loop resets them to -99999 and -9999L
        // before each read.
        this.quality = -99999;
        this.rowTime = -99999L;
        this.delayBin = 0;
        this.aperture = 0;
		this.sectionColumn = -9999;
		this.trackColumn = -9999;
        this.section = -9999999;
        this.track = -9999999;
        
        // Gives RefractionContext's string pool a three-slot array only when it has none; the call
        // goes to this class's own static setter.
        if (RefractionContext.getStringPool() == null) {
            setStringPool(new String[3]);
        }
    }
    
	/**
	 * Called once per known shot-receiver pair, after all protected fields for the current row
	 * have been filled.
	 */
	public abstract void processPair() throws Exception;
	
	/**
	 * Called once after the last row, following saveCurrentSection.
	 */
	public abstract void finish() throws Exception;

	/**
	 * Same as scanCounting without the time-column consistency pass; errors are logged here and
	 * rethrown.
	 */
	public void scan(ITraceTable aTraceTable, ITraceTableScannerMonitor aMonitor) throws Exception {
        try {
            this.scanCounting(aTraceTable, aMonitor, false);
        } catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }
    
    /**
     * Runs in fixed order: boundary setup, delay model, survey column lookup, trace column lookup,
     * rule resolution, the optional time check, the row loop, then saving and finish. Every error
     * is logged once in the outer handler and rethrown to the caller.
     */
    @SuppressWarnings("rawtypes")
	public void scanCounting(ITraceTable aTraceTable,
            ITraceTableScannerMonitor aMonitor, boolean doCountTime)
            throws Exception 
    {
	  try {
		try {
	        this.traceTable = aTraceTable;
	        this.session = RefractionContext.getInstance();
	        this.boundary = this.session.getBoundary();
	        // With no defined boundary, every check flag is forced off, so later contains calls
	        // are never reached.
	        this.hasBoundary = this.boundary.isDefined();
	        if ( !this.hasBoundary ) {
	            this.checkShotBoundary = false;
	            this.checkRangeA = false;
	            this.checkReceiverBoundary = false;
	            this.checkRangeB = false;
	            this.checkMidBoundary = false;
	            this.checkRangeC = false;
	        }
		} catch (Exception err) {
	        throw err;
	    }
		
	    try {
	        // The current delay-time model is fetched once per scan; delayCount decides whether
	        // bins are computed per pair.
	        this.delayModel = this.session.getDelayTimes().getCurrent();
	        this.delayCount = this.delayModel.getCount();
	        this.shotRowMap = this.session.shotRowMap();
	        this.shotTable = this.session.shotTable();
	        this.shotXColumn = this.shotTable.column_indexOfColumn(columnNames[21]);
	        this.shotYColumn = this.shotTable.column_indexOfColumn(columnNames[15]);
			this.shotZColumn = this.shotTable.column_indexOfColumn(columnNames[6]);
			this.shotValidColumn = this.shotTable.column_indexOfColumn(columnNames[4]);
			this.shotFoldColumn = this.shotTable.column_indexOfColumn(columnNames[12]);
			this.shotFlagColumn = this.shotTable.column_indexOfColumn(columnNames[31]);
			// Shot weight is optional; if it is absent, each pair's shotWeight is 0.0.
			this.shotWeightColumn = -9999;
	        if ( this.shotTable.column_exists(columnNames[9]) )
	            this.shotWeightColumn = this.shotTable.column_indexOfColumn(columnNames[18]);
	    } catch (Exception err) {
	        throw err;
	    }
	    
	    try {
	        this.receiverRowMap = this.session.receiverRowMap();
	        this.receiverTable = this.session.receiverTable();
	        this.receiverXColumn = this.receiverTable.column_indexOfColumn(columnNames[14]);
	        this.receiverYColumn = this.receiverTable.column_indexOfColumn(columnNames[7]);
	        this.receiverZColumn = this.receiverTable.column_indexOfColumn(columnNames[5]);
	        this.receiverValidColumn = this.receiverTable.column_indexOfColumn(columnNames[20]);
	        this.receiverLineColumn = this.receiverTable.column_indexOfColumn(columnNames[29]);
	        this.receiverStationColumn = this.receiverTable.column_indexOfColumn(columnNames[25]);
	        if (this.traceTable.column_exists(columnNames[23]) ) {
	        	this.sectionColumn = this.traceTable.column_indexOfColumn(columnNames[22]);
			}
	    } catch (Exception err) {
	        throw err;
	    }

	    try {
	        if (this.traceTable.column_exists(columnNames[27]) ) {
	        	this.trackColumn = this.traceTable.column_indexOfColumn(columnNames[2]);
	        }
	    } catch (Exception err) {
	        throw err;
	    }
	    
	    try {
	        this.shotIdColumn = this.traceTable.column_indexOfColumn(columnNames[8]);
	        this.receiverIdColumn = this.traceTable.column_indexOfColumn(columnNames[26]);
	        this.amplitudeColumn = this.traceTable.column_indexOfColumn(columnNames[1]);
	        if ( this.traceTable.column_exists(columnNames[30]) )
	            this.apertureColumn = this.traceTable.column_indexOfColumn(columnNames[3]);
	    } catch (Exception err) {
	        throw err;
	    }
		
	    try {
	        if (this.traceTable.column_exists(columnNames[13]) )
	            this.qualityColumn = this.traceTable.column_indexOfColumn(columnNames[0]);
	    } catch (Exception err) {
	        throw err;
	    }
	    
	    try {
	        if (this.traceTable.column_exists(columnNames[19]) )
	            this.timeColumn = this.traceTable.column_indexOfColumn(columnNames[17]);
	    } catch (Exception err) {
	        throw err;
	    }
		
	    ScanRule rule;
	    // Each rule is reset, then matched against the trace table, the shot table or the receiver
	    // table according to its kind. A rule whose column is found nowhere stays out of
	    // activeRules.
	    Iterator i = this.scanRules.iterator();
	    while ( i.hasNext() ) {
	    	try {
	            rule = (ScanRule) i.next();
	            rule.table = null;
	            rule.found = false;
	            rule.isSpecial = false;
	            
	            // Trace-table rules set found and keep table null, so their value is read from the
	            // trace row itself.
	            if ( rule.kind.equalsIgnoreCase(columnNames[11]) ) {
	                if ( aTraceTable.column_exists(rule.columnName) ) {
	                    rule.columnIndex = aTraceTable
	                            .column_indexOfColumn(rule.columnName);
	                    rule.found = true;
	                    this.activeRules.add(rule);
	                }
 
	                // special rules take the source-receiver offset as their value
	                if ( rule.columnName.equalsIgnoreCase(columnNames[28]) ) {
	                    rule.isSpecial = true;
	                    this.activeRules.add(rule);
	                }
	            }
	            
	            // Shot-table rules set table, so each pair reads their value from the shot's row.
	            if ( rule.kind.equalsIgnoreCase(columnNames[24]) ) {
	                if ( this.shotTable.column_exists(rule.columnName) ) {
	                    rule.table = this.shotTable;
	                    rule.columnIndex = this.shotTable
	                            .column_indexOfColumn(rule.columnName);
	                    this.activeRules.add(rule);
	                }
	            }
						
	            // Receiver-table rules work the same way, reading from the receiver's row.
	            if ( rule.kind.equalsIgnoreCase(columnNames[16]) ) {
	                if ( this.receiverTable.column_exists(rule.columnName) ) {
	                    rule.table = this.receiverTable;
	                    rule.columnIndex = this.receiverTable
	                            .column_indexOfColumn(rule.columnName);
	                    this.activeRules.add(rule);
	                }
	            }
	    	} catch (Exception err) {
	    		throw err;
	    	}
	    }
	    
	    // counts rows whose time value does not equal the row index
	    int dupRowCount = 0;
	    try {
	        // This pass runs only when the caller asks for it and the time column exists; a
	        // failure inside it is printed, not rethrown, so scanning goes on.
	        if ( doCountTime && this.timeColumn >= 0 ) {
	            try {
	                for (this.currentRow = 0L; this.currentRow < aTraceTable
	                        .rowCount(); this.currentRow++) {
	                    long rowTime = aTraceTable.getLong(
	                            this.currentRow, this.timeColumn);
	                    // A time smaller than the row index counts once; the continue keeps it
	                    // from being counted a second time by the next test.
	                    if ( rowTime < this.currentRow ) {
	                        dupRowCount++;
	                        continue;
	                    }
	                    if ( rowTime != this.currentRow ) {
	                        dupRowCount++;
	                    }
	                }

	                if ( dupRowCount >= 1 ) {
	                    System.out
	                            .println(columnNames[10] + dupRowCount);
	                }
	            } catch (Exception ex) {
					ex.printStackTrace();
	            }
	        }
		} catch (Exception err) {
	        throw err;
	    }

	    // The main pass visits every row, but only rows with a known pair reach processPair.
	    for (this.currentRow = 0L; this.currentRow < aTraceTable
                .rowCount(); this.currentRow++) {
			
			try {			
				// Optional trace columns fall back to sentinels when absent, so processPair has to
				// check for -9999 and -99999 before using aperture or quality.
				this.aperture = -9999;
				if ( this.apertureColumn >= 0 ) {
					this.aperture = aTraceTable.getInt(this.currentRow,
																				this.apertureColumn);
				}
				this.quality = -99999;
				if ( this.qualityColumn >= 0 ) {
					this.quality = aTraceTable.getInt(this.currentRow, this.qualityColumn);
				}
            
				this.rowTime = -9999L;
				if ( this.timeColumn >= 0 ) {
					this.rowTime = aTraceTable.getLong(this.currentRow,
                    	            this.timeColumn);
				}
            
				if ( this.trackColumn >= 0 ) {
						this.track = aTraceTable.getInt(this.currentRow,
							this.trackColumn);
				}
				if ( this.sectionColumn >= 0 ) {
						this.section = aTraceTable.getInt(this.currentRow,
							this.sectionColumn);
				}
			} catch (Exception err) {
				throw err;
			}
			
			boolean knownPair;
			try {
				// The amplitude is read as an int and widened to float.
				float amp = aTraceTable.getInt(this.currentRow, this.amplitudeColumn);
				this.amplitude = amp;

				int shotId = aTraceTable.getInt(this.currentRow,
						this.shotIdColumn);
				this.shotId = shotId;
            
				int receiverId = aTraceTable.getInt(this.currentRow,
						this.receiverIdColumn);
				this.receiverId = receiverId;
            
				// pairs whose receiver or shot is not in the survey tables are skipped
				knownPair = this.receiverRowMap.containsKey(receiverId)
						&& this.shotRowMap.containsKey(shotId);
			} catch (Exception err) {
				throw err;
			}
			
			// The map lookups below assume both ids are present, which the containsKey test has
			// just checked.
			if ( knownPair ) {
	            this.receiverRow = this.receiverRowMap.get(this.receiverId);
				this.shotRow = this.shotRowMap.get(this.shotId);
				this.receiverLine = this.receiverTable.getInt(
						this.receiverRow, this.receiverLineColumn);
				this.receiverStation = this.receiverTable.getInt(
						this.receiverRow, this.receiverStationColumn);
				this.receiverX = this.receiverTable.getDouble(
						this.receiverRow, this.receiverXColumn);
				this.receiverY = this.receiverTable.getDouble(
						this.receiverRow, this.receiverYColumn);
				this.receiverZ = this.receiverTable.getDouble(
						this.receiverRow, this.receiverZColumn);
				this.receiverValid = this.receiverTable.getBool(
						this.receiverRow, this.receiverValidColumn);
				this.shotFold = this.shotTable.getInt(this.shotRow,
						this.shotFoldColumn);
				this.shotFlag = this.shotTable.getInt(this.shotRow,
						this.shotFlagColumn);
				this.shotX = this.shotTable.getDouble(this.shotRow,
						this.shotXColumn);
				this.shotY = this.shotTable.getDouble(this.shotRow,
						this.shotYColumn);
				this.shotZ = this.shotTable.getDouble(this.shotRow,
						this.shotZColumn);
				this.shotValid = this.shotTable.getBool(this.shotRow,
						this.shotValidColumn);
				if ( this.shotWeightColumn >= 0 ) {
						this.shotWeight = this.shotTable.getDouble(
								this.shotRow, this.shotWeightColumn);
				} else {
						this.shotWeight = 0.0;
				}
	            
	            // For example, shot (0, 0) and receiver (30, 40) give midpoint (15, 20), offset 50
	            // and angle atan2(40, 30), about 0.927 radians.
	            this.midX = 0.5 * (this.receiverX + this.shotX);
	            this.midY = 0.5 * (this.receiverY + this.shotY);
	            double xo = this.receiverX - this.shotX;
	            double yo = this.receiverY - this.shotY;
	            this.offset = Math.sqrt(xo * xo + yo * yo);
	            this.angle = 0.0;
	            // At an offset of 0.1 or less the shot and receiver nearly coincide, so the angle
	            // is left at 0 rather than taken from a meaningless direction.
	            if ( this.offset > 0.1 ) {
	                this.angle = Math.atan2(yo, xo);
	            }
	            
	            // getBin places the pair by its midpoint and offset.
	            if ( this.delayCount >= 1 ) {
	                this.delayBin = this.delayModel.getBin(this.midX,
	                        this.midY, this.offset);
	            }
	            
				try {
		            // Sources are applied in order: table value, then trace value, then offset. A
		            // rule that is both found and special ends up with the offset.
		            Iterator j = this.activeRules.iterator();
					while ( j.hasNext() ) {
						try {
		                    rule = (ScanRule) j.next();
		                    if ( rule.table == this.shotTable ) {
		                        rule.value = this.shotTable.getDouble(this.shotRow, rule.columnIndex);
		                    }

		                    if ( rule.table == this.receiverTable ) {
		                        rule.value = this.receiverTable.getDouble(this.receiverRow, rule.columnIndex);
		                    }
	                    
		                    if ( rule.found ) {
		                        double value = aTraceTable.getFloat(this.currentRow, rule.columnIndex);
		                        rule.value = value;
		                    }

		                    if ( rule.isSpecial ) {
		                        rule.value = this.offset;
		                    }

		                    // The bounds are widened by 1e-10 and inclusive, so with min 0 and max
		                    // 100 a value of 100.00000000005 still counts as in range.
		                    double minValue = rule.minValue - 1.0E-10;
		                    double maxValue = rule.maxValue + 1.0E-10;
		                    rule.inRange = (rule.value >= minValue)
		                            && (rule.value <= maxValue);
						} catch (Exception err) {
							throw err;
						}
					}
				} catch (Exception err) {
					throw err;
				}
	            
	            // Each containment test runs only if its flag is set.
	            if ( this.hasBoundary ) {
	                if ( this.checkShotBoundary ) {
	                    this.shotInside = this.boundary.contains(this.shotX, this.shotY);
	                }
	                if ( this.checkReceiverBoundary ) {
	                    this.receiverInside = this.boundary.contains(this.receiverX,
	                            this.receiverY);
	                }
	                if ( this.checkMidBoundary ) {
	                    this.midInside = this.boundary.contains(this.midX, this.midY);
	                }
	            }

	            // By now every protected field for the current pair is set and each active rule's
	            // value and inRange are current.
	            this.processPair();           
			}
            
            // Progress is reported every 50000 rows, including row 0, whether or not the row was a
            // known pair. At row 100000 of 400000 the monitor gets 25.0. A null monitor is
            // allowed.
            if ( this.currentRow % 50000L == 0L) {
                long count = aTraceTable.rowCount();
                double done = 100.0 * this.currentRow / count;
                if ( aMonitor != null ) {
                    aMonitor.setPercentDone(done);
                }

            }
        }
        // The trace table's current section is saved before finish runs, so finish sees the saved
        // state.
        try {
        	aTraceTable.saveCurrentSection();
            this.finish();
        } catch (Exception err) {
            throw err;
        }
	  } catch (Exception err) {
		  // This is the single place where scan errors are logged before being rethrown.
		  ExceptionMonitor.add(err);
		  throw err;
	  }
    }
	
	/**
	 * Holds one range rule: its settings from addRule, plus the column binding and per-row result
	 * that scanCounting writes into it.
	 */
	public static class ScanRule
	{
		public String kind;
		public String columnName;
		public double minValue;
		public double maxValue;
		/**
		 * Index into the trace table when found is true, or into table when table is set.
		 */
		public int columnIndex;
		/**
		 * Set to shotTable or receiverTable for survey rules and null otherwise; the row loop
		 * compares it by identity.
		 */
		public Table_Abstract table;
		public boolean found;
		public boolean isSpecial;
		/**
		 * Value for the current pair; inRange is true when it lies within the widened min and max
		 * bounds.
		 */
		public double value;
		public boolean inRange;
		
		public ScanRule() {
			this.found = false;
			this.isSpecial = false;
		}
	}

    /**
     * Static pool shared by all scanners; the static initializer sets it to null before the
     * constructor checks RefractionContext's pool.
     */
    private static String stringPool[] = null;

    public static void setStringPool(String[] pool) {
        stringPool = pool;
    }

    public static String[] getStringPool() {
        return stringPool;
    }

    /**
     * Holds the 32 column names used by scanCounting, indexed by position; it is filled once in
     * the static initializer.
     */
    private static final String[] columnNames;

    private static Exception wrapException(Exception _t) {
        return _t;
    }

    // Decodes the table of column names used by the scanner.
    static {

        setStringPool(null);

        // Each pass walks one packed string in fragments; after each fragment, the next char gives
        // the next fragment's length.
        String[] stringTable = new String[32];
        int stringCount = 0;
        String rawString = "";
        int stringLengthTotal = "".length();
        int stringLength = 6;
        int position = -1;
        int j = 107;
        boolean lastPart = false;

        while (true) {

            position++;

            String fragment = rawString.substring(position, position
                    + stringLength);

            char[] charArray = fragment.toCharArray();
            int charArrayLength = charArray.length;

            for (int i = 0; i < charArrayLength; i++) {

                char currentChar = charArray[i];
                int key = 0;

                // The key depends on the char's index within its fragment modulo 7 and is combined
                // with j before the XOR.
                switch (i % 7) {

                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 38;
                    break;
                case 4:
                    key = 32;
                    break;
                case 5:
                    key = 118;
                    break;
                default:
                    key = 87;
                }

                // XOR undoes itself, so the same key sequence turns encoded chars back into plain
                // ones.
                charArray[i] = (char) (currentChar ^ (j ^ key));
            }

            stringTable[stringCount++] = new String(charArray)
                    .intern();

            // Skips past the fragment; position then points at the length char of the next
            // fragment.
            position = position + stringLength;

            // When the current string is used up, the loop either ends after the second pass or
            // moves on to it.
            if (position < stringLengthTotal) {
                stringLength = rawString.charAt(position);
                continue;
            }

            if (lastPart) {
                break;
            }

            // The second pass uses its own string, a first fragment length of 7 and j of 29, and
            // appends to the same table.
            rawString = "";
            stringLengthTotal = rawString.length();
            stringLength = 7;
            position = -1;
            j = 29;
            lastPart = true;
        }

        columnNames = stringTable;
    }

}
