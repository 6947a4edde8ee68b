package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Refraction.GeometryHeaderUtil;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.EnsembleFileIO;
import com.BrasaLin.Stack.GatherList;
import com.BrasaLin.Stack.HeaderStore;
import com.BrasaLin.Stack.LineOwner;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableSemblance;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class SeismicLine {

	public static class TracePoint {
		public double x;
		public double y;
		public int index = 0;
		public int writtenCount = 0;
		public String fileName;
		public ArrayList<PackedTrace> pending = new ArrayList<PackedTrace>();
	}

	protected LineOwner owner;
	public float[][] grid = null;
	public double minOffset;
	public double maxOffset;
	protected int fileVersion = -9999;
	protected String cacheDir;
	protected BinIndexTableModel cache;
	protected int headerBytes = 40;
	protected int recordSize = 24;
	protected int fileHeaderSize = 100;
	protected ArrayList<TracePoint> points = new ArrayList<TracePoint>();
	public static final String DATA_SUFFIX;
	protected String linePath;
	protected String headerFilePath;
	protected String objectName;
	protected String directory;
	protected EnsembleFileIO ensembleIo;
	protected float sampleInterval;
	protected double angle;
	protected double radius;
	protected double spacing;
	protected double length;
	protected double startX;
	protected double startY;
	protected double endX;
	protected double endY;
	protected float[] sampleBuffer;
	public boolean projectX;
	public boolean projectY;
	protected int sampleCount;
	protected HeaderStore headerStore;
	protected String baseDir;
	protected String traceDir;
	protected GatherList stack;
	public double rangeMin;
	public double rangeMax;

	public void setOwner(LineOwner owner) {
		this.owner = owner;
	}

	public int getFileVersion() {
		return this.fileVersion;
	}

	public boolean isOffsetChanged(double newOffsetSize) {
		try {
			if (!this.cache.isLoaded())
				return true;
			double currBinSize = this.cache.getBinSize();
			double delta = Math.abs(newOffsetSize - currBinSize);

			if (delta > 0.01)
				return true;
			return false;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return true;
	}

	public BinIndexTableModel getCache() {
		return this.cache;
	}

	public void rebuildTraces(double newOffsetSize, JProgressBar bar) {
		try {
			Tools_FileSystem.deletePathIfExists(this.cacheDir);
			this.cacheDir = Tools_FileSystem.confirmSubDirectoryExists(this.linePath, STRINGS[32]);
			this.cache.configure(newOffsetSize, this.headerBytes, this.recordSize, this.sampleInterval, this.sampleCount);
			Ensemble ensemble = new Ensemble();

			bar.setMinimum(0);
			bar.setMaximum(getPointCount());

			for (int i = 0; i < getPointCount(); i++) {
				try {
					bar.setValue(i);
					bar.paintImmediately(0, 0, 555, 25);
					loadTraceWithCheck(i, ensemble, true);
					RefractionContext.getInstance().prepareEnsemble(ensemble, false, false);
					this.cache.indexEnsemble(ensemble);
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}

			bar.setValue(0);

			this.cache.save();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public int getPointCount() {
		return this.points.size();
	}

	public TracePoint getPoint(int i) {
		return this.points.get(i);
	}

	public double getPointX(int i) {
		return this.points.get(i).x;
	}

	public double getPointY(int i) {
		return this.points.get(i).y;
	}

	public String getLinePath() {
		return this.linePath;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public String getDirectory() {
		return this.directory;
	}

	public String resolveInDirectory(String fileName) {
		return "" + this.directory + "" + fileName;
	}

	public ArrayList<String> listDirectoryFiles() {
		try {
			return Tools_FileSystem.files(this.directory, false, false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return null;
	}

	public ArrayList<String> listTraceFiles() {
		try {
			return Tools_FileSystem.files(this.traceDir, false, false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return null;
	}

	public void writeTraceFile(String fileName, Ensemble ensemble, float spacing, float startVal, int indexFlag) throws Exception {
		try {
			String path = "" + this.traceDir + "" + fileName;
			this.ensembleIo.write(path, ensemble, spacing, startVal, indexFlag);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void writeToDirectory(String fileName, Ensemble ensemble, float spacing, float startVal, int indexFlag) throws Exception {
		try {
			String path = resolveInDirectory(fileName);
			this.ensembleIo.write(path, ensemble, spacing, startVal, indexFlag);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public Ensemble readTraceFile(String fileName) throws Exception {
		try {
			String path = "" + this.traceDir + "" + fileName;
			if (!Tools_FileSystem.exists_file(path))
				return null;
			Ensemble ensemble = this.ensembleIo.read(path);

			int pointIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[25], DataType.Int);
			int ordinalIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[21], DataType.Double);
			int valIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[3], DataType.Double);

			for (int i = 0; i < ensemble.traceCount(); i++) {
				Column_Abstract c = ensemble.trace(i).header();
				double x = getPointX(i);
				double y = getPointY(i);
				c.putInt(pointIndex, i);
				c.putDouble(ordinalIndex, x);
				c.putDouble(valIndex, y);
			}

			return ensemble;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public Ensemble readFromDirectory(String fileName) throws Exception {
		try {
			String path = resolveInDirectory(fileName);
			if (!Tools_FileSystem.exists_file(path))
				return null;
			Ensemble ensemble = this.ensembleIo.read(path);

			int pointIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[11], DataType.Int);
			int ordinalIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[10], DataType.Double);
			int valIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[18], DataType.Double);

			for (int i = 0; i < ensemble.traceCount(); i++) {
				Column_Abstract c = ensemble.trace(i).header();
				double x = getPointX(i);
				double y = getPointY(i);
				c.putInt(pointIndex, i);
				c.putDouble(ordinalIndex, x);
				c.putDouble(valIndex, y);
			}

			return ensemble;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public float getSampleInterval2() {
		return this.sampleInterval;
	}

	public double getStartX() {
		return this.startX;
	}

	public double getEndX() {
		return this.endX;
	}

	public double getStartY() {
		return this.startY;
	}

	public double getEndY() {
		return this.endY;
	}

	public int getSampleCount() {
		return this.sampleCount;
	}

	public HeaderStore getHeaderStore() {
		return this.headerStore;
	}

	public String getBaseDir() {
		return this.baseDir;
	}

	public String getTraceDir() {
		return this.traceDir;
	}

	public boolean isNameAvailable(String candidate) {
		try {
			if (candidate == null)
				return false;
			candidate = Tools_Strings.removeCrap(candidate, true);
			if (candidate.length() < 2)
				return false;
			String path = this.traceDir + "" + candidate;
			try {
				return !Tools_FileSystem.exists_path(path);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	protected void initStores() {
		try {
			this.baseDir = Tools_FileSystem.confirmSubDirectoryExists(this.linePath, STRINGS[15]);
			this.traceDir = Tools_FileSystem.confirmSubDirectoryExists(this.baseDir, STRINGS[5]);

			String hdrPath = this.baseDir + "" + STRINGS[38];
			this.headerStore = new HeaderStore(hdrPath);

			String gatherPath = this.baseDir + "" + STRINGS[19];
			this.stack = new GatherList(gatherPath, getPointCount(), this);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public GatherList getStack() {
		return this.stack;
	}

	public PaintableSemblance buildStackGrid() {
		try {
			int labels = this.headerStore.getLabelCount();
			float t0 = (float) this.headerStore.getFirstLabel();
			float t1 = (float) this.headerStore.getLastLabel();
			float dt = (t1 - t0) / (labels - 1);

			this.stack.setSampling(t0, dt, labels);

			PaintableSemblance sem = new PaintableSemblance(this.points.size(), labels);
			for (int p = 0; p < this.points.size(); p++) {
				float[] stacked = this.stack.getTrace(p);
				for (int i = 0; i < labels; i++) {
					try {
						sem.setValue(p, i, stacked[i]);
					} catch (Exception e) {
						throw wrapException(e);
					}
				}
			}
			sem.setAxis(t0, dt);
			return sem;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return null;
	}

	public SeismicLine(String linePath, double startX, double startY, double endX, double endY, double spacing, double radius) throws Exception {
		this.ensembleIo = new EnsembleFileIO();
		this.sampleInterval = -9999.0F;
		this.projectX = false;
		this.projectY = false;
		this.sampleCount = 0;
		this.baseDir = "";
		this.traceDir = "";
		this.rangeMin = 0.0D;
		this.rangeMax = 100000.0D;
		try {
			this.linePath = linePath;
			this.objectName = Tools_FileSystem.getObjectName(this.linePath);
			this.directory = Tools_FileSystem.confirmSubDirectoryExists(this.linePath, STRINGS[1]);
			this.headerFilePath = this.linePath + "" + STRINGS[37];
			this.cacheDir = Tools_FileSystem.confirmSubDirectoryExists(this.linePath, STRINGS[32]);
			this.cache = new BinIndexTableModel(this.cacheDir);
			this.sampleCount = RefractionContext.getInstance().getSampleCount();

			double dx = endX - startX;
			double dy = endY - startY;
			double dist = Math.sqrt(dx * dx + dy * dy);
			this.angle = Math.atan2(dy, dx);
			int count = (int) (0.9 + dist / spacing);
			this.radius = radius;
			this.spacing = spacing;
			this.length = spacing * (count - 1);
			this.startX = startX;
			this.startY = startY;
			this.endX = this.startX + this.length * Math.cos(this.angle);
			this.endY = this.startY + this.length * Math.sin(this.angle);

			// each point file starts with x, y, index and record count
			ByteBuffer header = ByteBuffer_Shared.buffer(0, this.fileHeaderSize);
			for (int p = 0; p < count; p++) {
				double along = spacing * p;
				TracePoint tp = new TracePoint();
				tp.index = p;
				tp.writtenCount = 0;
				tp.x = this.startX + along * Math.cos(this.angle);
				tp.y = this.startY + along * Math.sin(this.angle);
				tp.fileName = linePath + "" + String.format(STRINGS[23], Integer.valueOf(tp.index));
				header.putDouble(0, tp.x);
				header.putDouble(8, tp.y);
				header.putInt(16, tp.index);
				header.putInt(20, tp.writtenCount);
				RandomAccessFile file = new RandomAccessFile(tp.fileName, STRINGS[6]);
				try {
					file.write(header.array(), 0, this.fileHeaderSize);
					file.close();
					this.points.add(tp);
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}
			this.recordSize = this.headerBytes + 2 * this.sampleCount;
			initStores();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void loadTrace(int index, Ensemble ensemble) throws Exception {
		try {
			loadTraceWithCheck(index, ensemble, false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void loadTraceWithCheck(int index, Ensemble ensemble, boolean check) throws Exception {
		try {
			ensemble.clearTraces(false);
			TracePoint tp = this.points.get(index);

			RandomAccessFile file = new RandomAccessFile(tp.fileName, STRINGS[14]);

			int bytesToRead = (int) file.length();
			if (tp.writtenCount >= 0)
				bytesToRead = this.fileHeaderSize + tp.writtenCount * this.recordSize;

			long ll = file.length();
			try {
				if (ll != bytesToRead) {
					file.close();
					throw new Exception(STRINGS[2]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			ByteBuffer bb = ByteBuffer_Shared.buffer(0, bytesToRead);
			try {
				file.read(bb.array(), 0, bytesToRead);
				file.close();

				if (tp.writtenCount < 0) {
					tp.index = bb.getInt(16);
					tp.writtenCount = bb.getInt(20);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			int seqIndex = ensemble.dictionary().addEntry(STRINGS[22], STRINGS[26], DataType.Int);
			int adxIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[17], DataType.Int);
			int ensIndex = -9999;
			if (this.fileVersion >= 1001) {
				ensIndex = ensemble.dictionary().addEntry(STRINGS[20], STRINGS[35], DataType.Long);
			}

			try {
				if (this.sampleBuffer == null)
					this.sampleBuffer = new float[this.sampleCount];
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (this.sampleBuffer.length != this.sampleCount) {
					this.sampleBuffer = new float[this.sampleCount];
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			for (int j = 0; j < tp.writtenCount; j++) {
				int idxOffset = this.fileHeaderSize + j * this.recordSize;
				int sgn = bb.getInt(idxOffset + 0);
				int seqNum = bb.getInt(idxOffset + 8);
				int lineNum = bb.getInt(idxOffset + 4);
				float compressionFactor = bb.getFloat(idxOffset + 12);

				try {
					if (sgn != 8254829)
						throw new Exception(STRINGS[36]);
				} catch (Exception ex) {
					throw wrapException(ex);
				}

				EnsembleTrace trace = ensemble.addTrace();
				Column_Abstract header = trace.header();
				header.putInt(seqIndex, seqNum);
				header.putInt(adxIndex, lineNum);
				if (ensIndex >= 0) {
					int ordinal = bb.getInt(idxOffset + 16);
					header.putLong(ensIndex, ordinal);
				}
				int ofs = idxOffset + this.headerBytes;
				try {
					for (int i = 0; i < this.sampleCount; i++) {
						short data = bb.getShort(ofs + i * 2);
						this.sampleBuffer[i] = data / compressionFactor;
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}
				trace.data().insertArray(this.sampleBuffer, this.sampleBuffer.length);
				trace.data().setSampleInterval(this.sampleInterval);

				try {
					if (check) {
						if (trace.z == null) {
							trace.z = ByteBuffer.allocate(this.recordSize);
						}
						try {
							if (trace.z.capacity() != this.recordSize)
								trace.z = ByteBuffer.allocate(this.recordSize);
						} catch (Exception ex) {
							throw wrapException(ex);
						}
						byte[] barr = trace.z.array();
						byte[] iarr = bb.array();
						System.arraycopy(iarr, idxOffset, barr, 0, this.recordSize);
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}

			Tools_Ensemble.killTraces(ensemble);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public PaintableSemblance buildSampledGrid() {
		try {
			PaintableSemblance sem = new PaintableSemblance(this.points.size(), this.sampleCount);
			if (this.owner.getCount() < 1)
				return sem;

			for (int p = 0; p < this.points.size(); p++) {
				TracePoint tp = this.points.get(p);

				for (int i = 0; i < this.sampleCount; i++) {
					double time = this.sampleInterval * i;
					float val = (float) this.owner.valueAt(tp.x, tp.y, time);

					try {
						sem.setValue(p, i, val);
					} catch (Exception e) {
						throw wrapException(e);
					}
				}
			}

			sem.setAxis(0.0D, this.sampleInterval);
			return sem;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return null;
	}

	public double distanceToNearestPoint(double x, double y) {
		try {
			double distsq = 1.0E+50D;

			Iterator<TracePoint> i = this.points.iterator();
			while (i.hasNext()) {
				TracePoint point = i.next();
				double dx = x - point.x;
				double dy = y - point.y;
				double dist = dx * dx + dy * dy;

				try {
					if (dist < distsq)
						distsq = dist;
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}

			return Math.sqrt(distsq + 1.0E-40D);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return 1.0E+50D;
	}

	public void populateEnsemble(Ensemble ensemble) throws Exception {
		try {
			GeometryHeaderUtil.computeGeometry(ensemble);

			int nixIndex = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[4]);
			int niyIndex = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[28]);
			int adxIndex = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[13]);
			int aixIndex = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[7]);
			int sgnIndex = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[30]);
			int offIndex = ensemble.dictionary().getEntryIndex(STRINGS[20], STRINGS[12]);

			double distSq = this.radius * this.radius;
			double cosA = Math.cos(this.angle);
			double sinA = Math.sin(this.angle);

			float[] trace = new float[10];

			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace tr = ensemble.trace(i);
				double offset = tr.header().getDouble(offIndex);
				boolean has = tr.hasData();
				if (has)
					if (offset >= this.rangeMin)
						if (offset <= this.rangeMax) {
							try {
								if (this.sampleInterval < 0.01F)
									this.sampleInterval = tr.data().getSampleInterval();
							} catch (Exception e) {
								throw wrapException(e);
							}
							double x = tr.header().getDouble(nixIndex);
							double y = tr.header().getDouble(niyIndex);
							if ((this.projectX) || (this.projectY)) {
								// project the trace position onto the line
								double dx = x - this.startX;
								double dy = y - this.startY;
								double proj = dx * cosA + dy * sinA;
								x = this.startX + proj * cosA;
								y = this.startY + proj * sinA;
							}

							Iterator<TracePoint> i2 = this.points.iterator();
							while (i2.hasNext()) {
								TracePoint point = i2.next();
								double dx = point.x - x;
								double dy = point.y - y;
								double dist = dx * dx + dy * dy;
								if (dist < distSq) {
									try {
										if (tr.data().length() != trace.length)
											trace = new float[tr.data().length()];
									} catch (Exception ex) {
										throw wrapException(ex);
									}
									tr.data().copyToArray(trace);
									float maxAmp = tr.data().absoluteMax();
									maxAmp = Math.max(maxAmp, 1.0E-020F);

									// samples are stored as shorts scaled to the trace peak
									PackedTrace sample = new PackedTrace();
									sample.samples = new short[this.sampleCount];
									sample.scale = 30000.0F / maxAmp;
									int nCopy = Math.min(trace.length, this.sampleCount);
									int idx = 0;
									try {
										for (int k = idx; k < nCopy; k++)
											sample.samples[k] = ((short) (int) (sample.scale * trace[k]));
									} catch (Exception ex) {
										throw wrapException(ex);
									}
									idx = nCopy;
									try {
										for (int k = idx; k < this.sampleCount; k++)
											sample.samples[k] = 0;
									} catch (Exception ex) {
										throw wrapException(ex);
									}
									sample.sequenceNumber = tr.header().getInt(adxIndex);
									sample.lineNumber = tr.header().getInt(aixIndex);
									sample.ordinal = tr.header().getInt(sgnIndex);

									point.pending.add(sample);

									point.writtenCount += 1;
								}
							}

						}
			}

			int pend = 0;
			Iterator<TracePoint> i = this.points.iterator();
			while (i.hasNext()) {
				TracePoint tp = i.next();
				pend += this.recordSize * tp.pending.size();
			}

			try {
				if (pend > 20000000) {
					flushPendingTraces();
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void saveToDisk() {
		try {
			flushPendingTraces();

			ByteBuffer index = ByteBuffer_Shared.buffer(0, this.fileHeaderSize);
			Iterator<TracePoint> i = this.points.iterator();
			while (i.hasNext()) {
				TracePoint tp = i.next();
				RandomAccessFile file = new RandomAccessFile(tp.fileName, STRINGS[6]);
				file.read(index.array(), 0, this.fileHeaderSize);

				index.getInt(16);
				index.putInt(20, tp.writtenCount);
				file.seek(0L);
				file.write(index.array(), 0, this.fileHeaderSize);

				file.seek(0L);
				file.read(index.array(), 0, this.fileHeaderSize);
				index.getInt(20);

				try {
					file.close();
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}

			RandomAccessFile file = new RandomAccessFile(this.headerFilePath, STRINGS[6]);
			this.fileVersion = 1001;
			try {
				file.writeInt(5777222);
				file.writeInt(this.fileVersion);
				if ((this.fileVersion == 1000) || (this.fileVersion == 1001)) {
					file.writeFloat(this.sampleInterval);
					file.writeInt(this.sampleCount);
					file.writeInt(this.points.size());
					file.writeDouble(this.angle);
					file.writeDouble(this.radius);
					file.writeDouble(this.spacing);
					file.writeDouble(this.length);
					file.writeDouble(this.startX);
					file.writeDouble(this.startY);
					file.writeDouble(this.endX);
					file.writeDouble(this.endY);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			file.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void flushPendingTraces() {
		try {
			int sgn = 8254829;
			Iterator<TracePoint> i = this.points.iterator();
			while (i.hasNext()) {
				TracePoint tp = i.next();

				if (tp.pending.size() > 0) {
					int headerSize = this.recordSize;
					int chunkSize = headerSize * tp.pending.size();
					ByteBuffer bb = ByteBuffer_Shared.buffer(0, chunkSize);
					for (int j = 0; j < tp.pending.size(); j++) {
						PackedTrace sample = tp.pending.get(j);
						int ofs = j * this.recordSize;

						bb.putInt(ofs + 0, sgn);
						bb.putInt(ofs + 4, sample.lineNumber);
						bb.putInt(ofs + 8, sample.sequenceNumber);
						bb.putFloat(ofs + 12, sample.scale);
						bb.putInt(ofs + 16, sample.ordinal);
						int dataOfs = ofs + this.headerBytes;
						try {
							for (int k = 0; k < sample.samples.length; k++) {
								int ix = dataOfs + k * 2;
								short n = sample.samples[k];
								bb.putShort(ix, n);
							}
						} catch (Exception ex) {
							throw wrapException(ex);
						}

					}

					// append the records to the point's file
					RandomAccessFile file = new RandomAccessFile(tp.fileName, STRINGS[6]);
					long curPos = file.length();
					file.seek(curPos);
					file.write(bb.array(), 0, chunkSize);
					file.close();

					tp.pending.clear();
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public SeismicLine(String linePath) throws Exception {
		this.ensembleIo = new EnsembleFileIO();
		this.sampleInterval = -9999.0F;
		this.projectX = false;
		this.projectY = false;
		this.sampleCount = 0;
		this.baseDir = "";
		this.traceDir = "";
		this.rangeMin = 0.0D;
		this.rangeMax = 100000.0D;
		try {
			this.linePath = linePath;
			this.objectName = Tools_FileSystem.getObjectName(this.linePath);
			this.directory = Tools_FileSystem.confirmSubDirectoryExists(this.linePath, STRINGS[1]);
			this.headerFilePath = this.linePath + "" + STRINGS[29];
			this.cacheDir = Tools_FileSystem.confirmSubDirectoryExists(this.linePath, STRINGS[24]);
			this.cache = new BinIndexTableModel(this.cacheDir);

			RandomAccessFile file = new RandomAccessFile(this.headerFilePath, STRINGS[6]);
			int magic = file.readInt();
			try {
				if (magic != 5777222) {
					file.close();
					throw new Exception(STRINGS[27]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			this.fileVersion = file.readInt();
			ByteBuffer_Shared.buffer(0, this.fileHeaderSize);

			if ((this.fileVersion == 1000) || (this.fileVersion == 1001)) {
				this.sampleInterval = file.readFloat();
				this.sampleCount = file.readInt();
				this.recordSize = this.headerBytes + 2 * this.sampleCount;
				int count = file.readInt();
				this.angle = file.readDouble();
				this.radius = file.readDouble();
				this.spacing = file.readDouble();
				this.length = file.readDouble();
				this.startX = file.readDouble();
				this.startY = file.readDouble();
				this.endX = file.readDouble();
				this.endY = file.readDouble();

				double stepX = (this.endX - this.startX) / (count - 1);
				double stepY = (this.endY - this.startY) / (count - 1);
				for (int p = 0; p < count; p++) {
					TracePoint tp = new TracePoint();
					try {
						tp.fileName = linePath + "" + String.format(STRINGS[33], Integer.valueOf(p));
						tp.x = this.startX + p * stepX;
						tp.y = this.startY + p * stepY;
						// read from the point file on first load
						tp.writtenCount = -9999;
						tp.index = -9999;
						this.points.add(tp);
					} catch (Exception ex) {
						throw wrapException(ex);
					}
				}

				file.close();
				initStores();
				return;
			}

			try {
				file.close();
				throw new Exception(STRINGS[0]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public boolean validateName(String s) {
		try {
			if (s == null) {
				JOptionPane.showMessageDialog(null, STRINGS[34], "", 0);
				return false;
			}
			if (s.length() < 3) {
				JOptionPane.showMessageDialog(null, STRINGS[9], "", 0);
				return false;
			}

			if (!Tools_Strings.isAlphaNumeric(s, true, false)) {
				JOptionPane.showMessageDialog(null, STRINGS[8], "", 0);
				return false;
			}
			if (Tools_Strings.startsWithNumber(s)) {
				JOptionPane.showMessageDialog(null, STRINGS[31], "", 0);
				return false;
			}
			String path = resolveInDirectory(s);

			if (!Tools_FileSystem.exists_path(path)) {
				return true;
			}
			JOptionPane.showMessageDialog(null, STRINGS[16], "", 0);
			return false;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	public void dispose() {
	}

	private static String sessionTag;
	private static final String[] STRINGS;

	public static void setSessionTag(String s) {
		sessionTag = s;
	}

	public static String getSessionTag() {
		return sessionTag;
	}

	private static Exception wrapException(Exception ex) {
		return ex;
	}

	// Decodes the string table from two length-prefixed sources.
	static {
		String[] strings = new String[39];
		int stringIndex = 0;
		setSessionTag(null);
		String source = "";
		int sourceLength = "".length();
		char chunkLen = '\u000b';
		int pos = -1;
		int seed = 69;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = source.substring(pos, pos + chunkLen).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
				case 0:
					key = 41;
					break;
				case 1:
					key = 108;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 42;
					break;
				case 4:
					key = 119;
					break;
				case 5:
					key = 125;
					break;
				default:
					key = 78;
					break;
				}
				chars[k] = (char) (chars[k] ^ (seed ^ key));
			}
			strings[(stringIndex++)] = new String(chars).intern();
			pos += chunkLen;
			if (pos < sourceLength) {
				chunkLen = source.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			source = "";
			sourceLength = "".length();
			chunkLen = '\n';
			pos = -1;
			seed = 55;
			secondPart = true;
		}
		STRINGS = strings;
		DATA_SUFFIX = STRINGS[37];
	}
}
