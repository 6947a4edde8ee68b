package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.util.ArrayList;

public abstract class TraceTableScanner {
	public static class ColumnRange {
		public String name;
		public String column;
		public double min;
		public double max;
		public int columnIndex;
		public Table_Abstract table;
		public boolean columnFound;
		public boolean isDerived;
		public double value;
		public boolean inRange;

		public ColumnRange() {
			this.columnFound = false;
			this.isDerived = false;
		}
	}

	protected RefractionModel refraction;
	protected HashMap_Integer shotRowMap;
	protected Table_Abstract shots;
	protected HashMap_Integer receiverRowMap;
	protected Table_Abstract receivers;
	protected DelayTimeData delayTime;
	protected int delayCount;
	protected ITraceTableScannerMonitor monitor;
	protected ITraceTable traceTable;
	protected long rowIndex;
	protected int sampleColumn;
	protected int timeColumn;
	protected int qualityColumn;
	protected int phaseColumn;
	protected int shotIdColumn;
	protected int receiverIdColumn;
	protected int shotGroupColumn;
	protected int shotSeqColumn;
	protected int shotXColumn;
	protected int shotYColumn;
	protected int shotZColumn;
	protected int shotAngleColumn;
	protected int shotFlagColumn;
	protected int receiverGroupColumn;
	protected int receiverSeqColumn;
	protected int receiverXColumn;
	protected int receiverYColumn;
	protected int receiverZColumn;
	protected int receiverFlagColumn;
	protected ArrayList<ColumnRange> inputRanges;
	protected ArrayList<ColumnRange> activeRanges;
	protected CurvePaintable region;
	protected boolean regionValid;
	public boolean checkSourceRegion;
	public boolean sourceFlag;
	public boolean checkReceiverRegion;
	public boolean receiverFlag;
	public boolean checkMidpointRegion;
	public boolean midpointFlag;
	protected boolean inSourceRegion;
	protected boolean inReceiverRegion;
	protected boolean inMidpointRegion;
	protected int quality;
	protected long time;
	protected int shotId;
	protected int shotRow;
	protected double shotX;
	protected double shotY;
	protected double shotZ;
	protected double shotAngle;
	protected boolean shotFlag;
	protected int shotGroup;
	protected int shotSeq;
	protected int receiverId;
	protected int receiverRow;
	protected double receiverX;
	protected double receiverY;
	protected double receiverZ;
	protected boolean receiverFlag2;
	protected int receiverGroup;
	protected int receiverSeq;
	protected double midpointX;
	protected double midpointY;
	protected double offset;
	protected double azimuth;
	protected float sample;
	protected int delayIndex;
	protected int phase;
	protected int shotNumberColumn;
	protected int receiverNumberColumn;
	protected int shotNumber;
	protected int receiverNumber;
	private static boolean forceSerial;
	private static final String[] columnNames;

	public TraceTableScanner() {
		final boolean serial = isForceSerial();
		this.inputRanges = new ArrayList<ColumnRange>();
		this.activeRanges = new ArrayList<ColumnRange>();
		this.regionValid = false;
		this.checkSourceRegion = false;
		this.sourceFlag = false;
		this.checkReceiverRegion = false;
		this.receiverFlag = false;
		this.checkMidpointRegion = false;
		this.midpointFlag = false;
		this.inSourceRegion = false;
		this.inReceiverRegion = false;
		this.inMidpointRegion = false;
		this.quality = -99999;
		this.time = -99999L;
		this.delayIndex = 0;
		this.phase = 0;
		this.shotNumberColumn = -9999;
		this.receiverNumberColumn = -9999;
		this.shotNumber = -9999999;
		this.receiverNumber = -9999999;
		if (RefractionModel.getState() == 0) {
			setForceSerial(!serial);
		}
		this.timeColumn = -9999;
		this.qualityColumn = -9999;
		this.phaseColumn = -9999;
	}

	public void addRange(final String name, final String column, final double min, final double max) {
		try {
			if (name == null || column == null) {
				return;
			}
			final ColumnRange range = new ColumnRange();
			range.name = name;
			range.column = column;
			range.min = min;
			range.max = max;
			this.inputRanges.add(range);
		} catch (Exception ex2) {
			ExceptionMonitor.add(ex2);
		}
	}

	public int rangeCount() {
		return this.activeRanges.size();
	}

	public ColumnRange getRange(final int index) {
		try {
			return this.activeRanges.get(index);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public ColumnRange findRange(final String name, final String column) {
		final boolean serial = isForceSerial();
		try {
			try {
				if (name == null || column == null) {
					return null;
				}
			} catch (Exception exx) {
				throw passThrough(exx);
			}
			for (final ColumnRange range : this.activeRanges) {
				try {
					if (name.equalsIgnoreCase(range.name) && column.equalsIgnoreCase(range.column)) {
						return range;
					}
				} catch (Exception ex) {
					throw passThrough(ex);
				}
				if (serial) {
					return null;
				}
			}
			return null;
		} catch (Exception ex2) {
			ExceptionMonitor.add(ex2);
			return null;
		}
	}

	public abstract void processRow() throws Exception;

	public abstract void finish() throws Exception;

	public void scan(final ITraceTable tt, final ITraceTableScannerMonitor m) throws Exception {
		try {
			this.scanChecked(tt, m, false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void scanChecked(final ITraceTable tt, final ITraceTableScannerMonitor m,
			final boolean checkAll) throws Exception {
		final boolean normalFlow = canRunParallel();
		try {
			try {
				this.traceTable = tt;
				this.refraction = RefractionModel.getInstance();
				this.region = this.refraction.getRegion();
				this.regionValid = this.region.isValid();
				if (!this.regionValid) {
					this.checkSourceRegion = false;
					this.sourceFlag = false;
					this.checkReceiverRegion = false;
					this.receiverFlag = false;
					this.checkMidpointRegion = false;
					this.midpointFlag = false;
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			try {
				this.delayTime = this.refraction.getDelayTime().getData();
				this.delayCount = this.delayTime.getCount();
				this.shotRowMap = this.refraction.getShotRowMap();
				this.shots = this.refraction.shotTable();
				this.shotXColumn = this.shots.column_indexOfColumn(TraceTableScanner.columnNames[18]);
				this.shotYColumn = this.shots.column_indexOfColumn(TraceTableScanner.columnNames[17]);
				this.shotZColumn = this.shots.column_indexOfColumn(TraceTableScanner.columnNames[14]);
				this.shotFlagColumn = this.shots.column_indexOfColumn(TraceTableScanner.columnNames[11]);
				this.shotGroupColumn = this.shots.column_indexOfColumn(TraceTableScanner.columnNames[2]);
				this.shotSeqColumn = this.shots.column_indexOfColumn(TraceTableScanner.columnNames[29]);
				this.shotAngleColumn = -9999;
				if (this.shots.column_exists(TraceTableScanner.columnNames[25])) {
					this.shotAngleColumn = this.shots.column_indexOfColumn(TraceTableScanner.columnNames[24]);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			try {
				this.receiverRowMap = this.refraction.getReceiverRowMap();
				this.receivers = this.refraction.receiverTable();
				this.receiverXColumn = this.receivers.column_indexOfColumn(TraceTableScanner.columnNames[3]);
				this.receiverYColumn = this.receivers.column_indexOfColumn(TraceTableScanner.columnNames[19]);
				this.receiverZColumn = this.receivers.column_indexOfColumn(TraceTableScanner.columnNames[31]);
				this.receiverFlagColumn = this.receivers.column_indexOfColumn(TraceTableScanner.columnNames[28]);
				this.receiverGroupColumn = this.receivers.column_indexOfColumn(TraceTableScanner.columnNames[12]);
				this.receiverSeqColumn = this.receivers.column_indexOfColumn(TraceTableScanner.columnNames[22]);
				if (this.traceTable.column_exists(TraceTableScanner.columnNames[8])) {
					this.shotNumberColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[0]);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			try {
				if (this.traceTable.column_exists(TraceTableScanner.columnNames[4])) {
					this.receiverNumberColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[26]);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			try {
				this.shotIdColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[7]);
				this.receiverIdColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[21]);
				this.sampleColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[9]);
				if (this.traceTable.column_exists(TraceTableScanner.columnNames[6])) {
					this.phaseColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[30]);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			try {
				if (this.traceTable.column_exists(TraceTableScanner.columnNames[16])) {
					this.qualityColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[5]);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			try {
				if (this.traceTable.column_exists(TraceTableScanner.columnNames[15])) {
					this.timeColumn = this.traceTable.column_indexOfColumn(TraceTableScanner.columnNames[10]);
				}
			} catch (Exception ex) {
				throw passThrough(ex);
			}
			int badTraceCount = 0;
			for (final ColumnRange range : this.inputRanges) {
				final boolean isTraceRange;
				try {
					range.table = null;
					range.columnFound = false;
					range.isDerived = false;
					isTraceRange = range.name.equalsIgnoreCase(TraceTableScanner.columnNames[13]);
				} catch (Exception ex5) {
					throw passThrough(ex5);
				}
				if (!normalFlow) {
					badTraceCount = isTraceRange ? 1 : 0;
					break;
				}
				try {
					if (isTraceRange) {
						try {
							if (tt.column_exists(range.column)) {
								range.columnIndex = tt.column_indexOfColumn(range.column);
								range.columnFound = true;
								this.activeRanges.add(range);
							}
						} catch (Exception ex) {
							throw passThrough(ex);
						}
						try {
							if (range.column.equalsIgnoreCase(TraceTableScanner.columnNames[1])) {
								range.isDerived = true;
								this.activeRanges.add(range);
							}
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					}
				} catch (Exception ex2) {
					throw passThrough(ex2);
				}
				try {
					if (range.name.equalsIgnoreCase(TraceTableScanner.columnNames[23])) {
						try {
							if (this.shots.column_exists(range.column)) {
								range.table = this.shots;
								range.columnIndex = this.shots.column_indexOfColumn(range.column);
								this.activeRanges.add(range);
							}
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					}
				} catch (Exception ex3) {
					throw passThrough(ex3);
				}
				try {
					if (range.name.equalsIgnoreCase(TraceTableScanner.columnNames[27])) {
						try {
							if (this.receivers.column_exists(range.column)) {
								range.table = this.receivers;
								range.columnIndex = this.receivers.column_indexOfColumn(range.column);
								this.activeRanges.add(range);
							}
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					}
				} catch (Exception ex4) {
					throw passThrough(ex4);
				}
			}
			try {
				if (checkAll && this.timeColumn >= 0) {
					// Counts rows whose time value differs from the row index.
					try {
						this.rowIndex = 0L;
						int reportValue;
						while (true) {
							if (this.rowIndex >= this.traceTable.rowCount()) {
								reportValue = badTraceCount;
								break;
							}
							final long time = this.traceTable.getLong(this.rowIndex, this.timeColumn);
							final int comparison;
							try {
								comparison = time < this.rowIndex ? -1 : ((time == this.rowIndex) ? 0 : 1);
								if (normalFlow && comparison != 0) {
									++badTraceCount;
								}
							} catch (Exception ex6) {
								throw passThrough(ex6);
							}
							if (!normalFlow) {
								reportValue = comparison;
								break;
							}
							++this.rowIndex;
						}
						try {
							if (reportValue >= 1) {
								System.out.println(TraceTableScanner.columnNames[20] + badTraceCount);
							}
						} catch (Exception ex) {
							throw passThrough(ex);
						}
					} catch (Exception ex7) {
						ex7.printStackTrace();
					}
				}
			} catch (Exception ex8) {
				throw passThrough(ex8);
			}
			boolean stoppedEarly = false;
			this.rowIndex = 0L;
			while (this.rowIndex < this.traceTable.rowCount()) {
				try {
					this.phase = -9999;
					if (!normalFlow) {
						stoppedEarly = true;
						break;
					}
					if (this.phaseColumn >= 0) {
						this.phase = this.traceTable.getInt(this.rowIndex, this.phaseColumn);
					}
				} catch (Exception ex9) {
					throw passThrough(ex9);
				}
				try {
					this.quality = -99999;
					if (this.qualityColumn >= 0) {
						this.quality = this.traceTable.getInt(this.rowIndex, this.qualityColumn);
					}
				} catch (Exception ex10) {
					throw passThrough(ex10);
				}
				try {
					this.time = -9999L;
					if (this.timeColumn >= 0) {
						this.time = this.traceTable.getLong(this.rowIndex, this.timeColumn);
					}
				} catch (Exception ex11) {
					throw passThrough(ex11);
				}
				try {
					if (this.receiverNumberColumn >= 0) {
						this.receiverNumber = this.traceTable.getInt(this.rowIndex, this.receiverNumberColumn);
					}
				} catch (Exception ex12) {
					throw passThrough(ex12);
				}
				try {
					if (this.shotNumberColumn >= 0) {
						this.shotNumber = this.traceTable.getInt(this.rowIndex, this.shotNumberColumn);
					}
				} catch (Exception ex13) {
					throw passThrough(ex13);
				}
				try {
					this.sample = this.traceTable.getInt(this.rowIndex, this.sampleColumn);
					this.shotId = this.traceTable.getInt(this.rowIndex, this.shotIdColumn);
					this.receiverId = this.traceTable.getInt(this.rowIndex, this.receiverIdColumn);
					if (this.receiverRowMap.containsKey(this.receiverId) && this.shotRowMap.containsKey(this.shotId)) {
						this.receiverRow = this.receiverRowMap.get(this.receiverId);
						this.shotRow = this.shotRowMap.get(this.shotId);
						this.receiverGroup = this.receivers.getInt(this.receiverRow, this.receiverGroupColumn);
						this.receiverSeq = this.receivers.getInt(this.receiverRow, this.receiverSeqColumn);
						this.receiverX = this.receivers.getDouble(this.receiverRow, this.receiverXColumn);
						this.receiverY = this.receivers.getDouble(this.receiverRow, this.receiverYColumn);
						this.receiverZ = this.receivers.getDouble(this.receiverRow, this.receiverZColumn);
						this.receiverFlag2 = this.receivers.getBool(this.receiverRow, this.receiverFlagColumn);
						this.shotGroup = this.shots.getInt(this.shotRow, this.shotGroupColumn);
						this.shotSeq = this.shots.getInt(this.shotRow, this.shotSeqColumn);
						this.shotX = this.shots.getDouble(this.shotRow, this.shotXColumn);
						this.shotY = this.shots.getDouble(this.shotRow, this.shotYColumn);
						this.shotZ = this.shots.getDouble(this.shotRow, this.shotZColumn);
						this.shotFlag = this.shots.getBool(this.shotRow, this.shotFlagColumn);
						if (this.shotAngleColumn >= 0) {
							this.shotAngle = this.shots.getDouble(this.shotRow, this.shotAngleColumn);
						} else {
							this.shotAngle = 0.0;
						}
						this.midpointX = (this.receiverX + this.shotX) * 0.5;
						this.midpointY = (this.receiverY + this.shotY) * 0.5;
						final double dx = this.receiverX - this.shotX;
						final double dy = this.receiverY - this.shotY;
						this.offset = Math.sqrt(dx * dx + dy * dy);
						this.azimuth = 0.0;
						if (this.offset > 0.1) {
							this.azimuth = Math.atan2(dy, dx);
						}
						if (this.delayCount >= 1) {
							this.delayIndex = this.delayTime.findIndex(this.midpointX, this.midpointY, this.offset);
						}
						for (final ColumnRange range : this.activeRanges) {
							try {
								try {
									if (range.table == this.shots) {
										range.value = this.shots.getDouble(this.shotRow, range.columnIndex);
									}
								} catch (Exception ex) {
									throw passThrough(ex);
								}
								try {
									if (range.table == this.receivers) {
										range.value = this.receivers.getDouble(this.receiverRow, range.columnIndex);
									}
								} catch (Exception ex) {
									throw passThrough(ex);
								}
								try {
									if (range.columnFound) {
										range.value = tt.getFloat(this.rowIndex, range.columnIndex);
									}
								} catch (Exception ex) {
									throw passThrough(ex);
								}
								try {
									if (range.isDerived) {
										range.value = this.offset;
									}
								} catch (Exception ex) {
									throw passThrough(ex);
								}
								final double minv = range.min - 1.0E-10;
								final double maxv = range.max + 1.0E-10;
								try {
									range.inRange = (range.value >= minv && range.value <= maxv);
								} catch (Exception ex14) {
									throw passThrough(ex14);
								}
							} catch (Exception ex15) {
								throw passThrough(ex15);
							}
						}
						try {
							if (this.regionValid) {
								try {
									if (this.checkSourceRegion) {
										this.inSourceRegion = this.region.contains(this.shotX, this.shotY);
									}
								} catch (Exception ex) {
									throw passThrough(ex);
								}
								try {
									if (this.checkReceiverRegion) {
										this.inReceiverRegion = this.region.contains(this.receiverX, this.receiverY);
									}
								} catch (Exception ex) {
									throw passThrough(ex);
								}
								try {
									if (this.checkMidpointRegion) {
										this.inMidpointRegion = this.region.contains(this.midpointX, this.midpointY);
									}
								} catch (Exception ex) {
									throw passThrough(ex);
								}
							}
						} catch (Exception ex16) {
							throw passThrough(ex16);
						}
						this.processRow();
					}
					if (this.rowIndex % 50000L == 0L) {
						final long rcnt = this.traceTable.rowCount();
						final double percentDone = 100.0 * this.rowIndex / rcnt;
						try {
							if (m != null) {
								m.setPercentDone(percentDone);
							}
						} catch (Exception ex17) {
							throw passThrough(ex17);
						}
					}
				} catch (Exception ex18) {
					throw passThrough(ex18);
				}
				++this.rowIndex;
			}
			if (!stoppedEarly) {
				this.traceTable.saveCurrentSection();
			}
			this.finish();
		} catch (Exception ex19) {
			ExceptionMonitor.add(ex19);
			throw ex19;
		}
	}

	public static void setForceSerial(final boolean enable) {
		TraceTableScanner.forceSerial = enable;
	}

	public static boolean isForceSerial() {
		return TraceTableScanner.forceSerial;
	}

	public static boolean canRunParallel() {
		return !isForceSerial();
	}

	private static Exception passThrough(final Exception ex) {
		return ex;
	}

	static {
		// Decodes the string table used for column lookups and messages.
		final String[] l10nColumns = new String[32];
		int l10nColumns_counter = 0;
		String l10nString = "";
		int l10nString_length = "".length();
		setForceSerial(false);
		char l10nAnchor = '\u0006';
		int l10nString_pointer = -1;
		int l10nKey = 121;
		boolean l10nLastPart = false;
		while (true) {
			l10nString_pointer++;
			final char[] l10nChars = l10nString.substring(l10nString_pointer, l10nString_pointer + l10nAnchor).toCharArray();
			for (int l10nChars_counter = 0; l10nChars_counter < l10nChars.length; l10nChars_counter++) {
				final int l10nMask;
				switch (l10nChars_counter % 7) {
					case 0:
						l10nMask = 104;
						break;
					case 1:
						l10nMask = 87;
						break;
					case 2:
						l10nMask = 68;
						break;
					case 3:
						l10nMask = 86;
						break;
					case 4:
						l10nMask = 62;
						break;
					case 5:
						l10nMask = 93;
						break;
					default:
						l10nMask = 87;
						break;
				}
				l10nChars[l10nChars_counter] = (char) (l10nChars[l10nChars_counter] ^ (l10nKey ^ l10nMask));
			}
			l10nColumns[l10nColumns_counter++] = new String(l10nChars).intern();
			l10nString_pointer += l10nAnchor;
			if (l10nString_pointer < l10nString_length) {
				l10nAnchor = l10nString.charAt(l10nString_pointer);
				continue;
			}
			if (l10nLastPart) {
				break;
			}
			l10nString = "";
			l10nString_length = "".length();
			l10nAnchor = '\u0007';
			l10nString_pointer = -1;
			l10nKey = 45;
			l10nLastPart = true;
		}
		columnNames = l10nColumns;
	}
}
