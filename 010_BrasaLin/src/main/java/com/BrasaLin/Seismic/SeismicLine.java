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
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.EnsembleHeaders;
import com.BrasaLin.Stack.EnsembleStore;
import com.BrasaLin.Stack.ResampleStore;
import com.BrasaLin.Stack.TraceStats;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Windows.Java2D.Paintables.FloatGrid;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class SeismicLine {

	protected Interpolator
		interpolator;

	public float[][]
		gridValues = null;

	public double
		x,
		y;

	public static class CachedPoint {
		public double x;
		public double y;
		public int
			index=0;
		public int
			traceCount=0;
		public String
			path;
		public ArrayList<TraceSample> pending = new ArrayList<TraceSample>();
	}

	public void setContext(Interpolator c) {
		this.interpolator=c;
	}

	protected int
		version = -9999;

	public int getFormatVersion() {
		return this.version;
	}

	protected String
		cacheDir;

	protected TraceIndex
		traceIndex;

	protected int
		traceHeaderSize = 40,
		traceRecordSize = 24,
		fileHeaderSize = 100;

	protected ArrayList<CachedPoint>
		points = new ArrayList<CachedPoint>();

	public final static String
		LABEL;

	protected String
		basePath,
		metadataPath,
		objectName,
		tracesDir;

	protected EnsembleStore
		ensembleStore = new EnsembleStore();

	protected float
		sampleInterval = -9999.0F;

	protected double
		azimuth,
		searchRadius,
		spacing,
		length,
		startX,
		startY,
		endX,
		endY;

	protected float[]
		sampleBuffer;

	public boolean
		projectStart=false,			//project trace positions onto the line
		projectEnd=false;			//project trace positions onto the line

	protected int
		sampleCount=0;

	protected TraceStats
		traceStats;

	protected String
		stateDir="";

	protected String
		ensemblesDir="";

	protected ResampleStore
		resampler;

	public double
		minOffset=0,
		maxOffset=100000;

	private static boolean batchMode;

	private static final String[] STRINGS;

	static {
		// decodes the string table
		String[] decoded = new String[40];
		int count = 0;
		SeismicLine.setBatchMode(true);
		String encoded = "";
		int total = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		outer:
		while (true) {
			int seed = 30;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 7) {
						case 0:
							key = 2;
							break;
						case 1:
							key = 27;
							break;
						case 2:
							key = 108;
							break;
						case 3:
							key = 95;
							break;
						case 4:
							key = 74;
							break;
						case 5:
							key = 69;
							break;
						default:
							key = 107;
							break;
					}
					chars[i] = (char) (chars[i] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				if (mode == 0) {
					decoded[count++] = value;
					position += chunkLength;
					if (position < total) {
						chunkLength = encoded.charAt(position);
					} else {
						break outer;
					}
				} else {
					decoded[count++] = value;
					position += chunkLength;
					if (position < total) {
						chunkLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					total = "".length();
					chunkLength = '\u000b';
					position = -1;
				}
				seed = 59;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
			}
		}
		STRINGS = decoded;
		LABEL = STRINGS[12];
	}

	public SeismicLine(String basePathIn,double ax,double ay,double bx,double by,double interval,double radius) throws Exception {
		boolean batch = SeismicLine.isBatchMode();
		try {
			this.basePath = basePathIn;
			this.objectName = Tools_FileSystem.getObjectName(this.basePath);
			this.tracesDir = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, STRINGS[8]);
			this.metadataPath = this.basePath + STRINGS[19];
			this.cacheDir = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, STRINGS[1]);
			this.traceIndex = new TraceIndex(this.cacheDir);
			this.sampleCount = RefractionModel.getInstance().getSampleCount();
			double dx = bx - ax;
			double dy = by - ay;
			double len = Math.sqrt(dx * dx + dy * dy);
			this.azimuth = Math.atan2(dy, dx);
			int count = (int)(0.9 + (len / interval));
			this.searchRadius = radius;
			this.spacing = interval;
			this.length = interval * (count-1);
			this.startX = ax;
			this.startY = ay;
			this.endX = this.startX + this.length * Math.cos(this.azimuth);
			this.endY = this.startY + this.length * Math.sin(this.azimuth);
			ByteBuffer bytes = ByteBuffer_Shared.buffer(0,this.fileHeaderSize);
			boolean stopped = false;
			for (int i=0;i<count;i++) {
				double dist = interval*i;
				CachedPoint nn = new CachedPoint();
				nn.index=i;
				nn.traceCount=0;
				nn.x = this.startX + dist * Math.cos(this.azimuth);
				nn.y = this.startY + dist * Math.sin(this.azimuth);

				nn.path = basePathIn + "" + String.format(STRINGS[24], Integer.valueOf(nn.index));
				//store header into file
				bytes.putDouble(0, nn.x);
				bytes.putDouble(8, nn.y);
				bytes.putInt(16, nn.index);
				bytes.putInt(20, nn.traceCount);
				RandomAccessFile outFile = new RandomAccessFile(nn.path, STRINGS[25]);
				outFile.write(bytes.array(), 0, this.fileHeaderSize);
				outFile.close();

				points.add(nn);

				if (batch == false) {
					stopped = true;
					break;
				}
			}
			if (stopped == false) {
				this.traceRecordSize = this.traceHeaderSize + 2 * this.sampleCount;
				this.initDirectories();
			}
		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw e_app;
		}
		if (RefractionModel.getProgress() == 0) {
			return;
		}
		SeismicLine.setBatchMode(batch == false);
	}
	public void loadTrace(int sindex,Ensemble a1) throws Exception {
		try {
			this.loadTrace(sindex, a1, false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	public void loadTrace(int sindex,Ensemble fileEnsemble,boolean loadBytes) throws Exception {
		boolean batch = SeismicLine.isBatchMode();
		try {
			fileEnsemble.clearTraces(false);
			CachedPoint cp = this.points.get(sindex);
			RandomAccessFile inf = new RandomAccessFile(cp.path, STRINGS[25]);
			int traceCounter = 0;
			int readLength = (int) inf.length();
			if (cp.traceCount >= 0) {
				readLength = this.fileHeaderSize + ((cp.traceCount * this.traceRecordSize));
			}
			long fileSize = inf.length();
			if (fileSize != readLength) {
				inf.close();
				throw new Exception(STRINGS[26]);
			}
			ByteBuffer bytes = ByteBuffer_Shared.buffer(0,readLength);

			inf.read(bytes.array(), 0, readLength);
			inf.close();

			if (cp.traceCount < 0) {
				cp.index = bytes.getInt(16); //grab the headers
				cp.traceCount = bytes.getInt(20);
			}
			int indexHeader = fileEnsemble.dictionary().addEntry(STRINGS[29], STRINGS[20], DataType.Int);
			int tracenum = fileEnsemble.dictionary().addEntry(STRINGS[29], STRINGS[28], DataType.Int);
			int origin=-9999;
			if (this.version >= 1001) {
				origin = fileEnsemble.dictionary().addEntry(STRINGS[29], STRINGS[33], DataType.Long);
			}
			int traceTotal = cp.traceCount;
			int sampleRegisterOffset;
			int sampleRegisterLength;
			int lineNumber;
			int location;
			int start;
			if(this.sampleBuffer==null) {
				this.sampleBuffer = new float[this.sampleCount];
			}
			if(this.sampleBuffer.length!=this.sampleCount) {
				this.sampleBuffer = new float[this.sampleCount];
			}
			while (traceCounter < traceTotal) {
				sampleRegisterOffset = this.fileHeaderSize + traceCounter * this.traceRecordSize;
				sampleRegisterLength = bytes.getInt(sampleRegisterOffset + 0);
				location = bytes.getInt(sampleRegisterOffset + 8);
				lineNumber = bytes.getInt(sampleRegisterOffset + 4);
				float divisor = bytes.getFloat(sampleRegisterOffset + 12);  // Get the division value
				if (batch == false) {
					return;
				}
				if(sampleRegisterLength!=8254829) {
					throw new Exception(STRINGS[14]);
				}

				EnsembleTrace tracex = fileEnsemble.addTrace();
				tracex.header().putInt(indexHeader, location);
				tracex.header().putInt(tracenum, lineNumber);

				if(origin>=0) {
					int portNumber = bytes.getInt(sampleRegisterOffset + 16);
					tracex.header().putLong(origin, portNumber);
				}

				start = sampleRegisterOffset + this.traceHeaderSize;  // Skip header to data
				for (int i = 0; i < this.sampleCount; ++i) {
					int valueTemp = (int)bytes.getShort(start + 2 * i);
					this.sampleBuffer[i] = (float)(valueTemp / divisor);
				}
				tracex.data().insertArray(this.sampleBuffer, this.sampleBuffer.length);
				tracex.data().setSampleInterval(this.sampleInterval);

				if (loadBytes == true) {
					if (tracex.z == null) {
						tracex.z = ByteBuffer.allocate(this.traceRecordSize);
					}
					if (tracex.z.capacity() != this.traceRecordSize) {
						tracex.z = ByteBuffer.allocate(this.traceRecordSize);
					}
					byte[] bytesDest = tracex.z.array();
					byte[] bytesSrc = bytes.array();
					System.arraycopy(bytesSrc, sampleRegisterOffset, bytesDest, 0, this.traceRecordSize);
				}

				traceCounter = traceCounter + 1;
			}
			Tools_Ensemble.killTraces(fileEnsemble);
		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw e_app;
		}
	}

	public boolean needsUpdate(double stamp) {
		try {
			if (this.traceIndex.isValid() == false) {
				return true;
			}
			double stampLocal = this.traceIndex.getStamp();
			double difference=stamp-stampLocal;
			difference=Math.abs(difference);
			if (difference > 0.01) {
				return true;
			}
			return false;
		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
		return true;
	}
	public TraceIndex getTraceIndex() {
		return this.traceIndex;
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
	public void rebuildCache(double stamp,JProgressBar pb) {
		// Rebuild the disk cache for this SeismicLine from the point files.
		boolean batch = SeismicLine.isBatchMode();
		Ensemble cpsx;

		try {
			// 1. Delete and recreate cache directory
			Tools_FileSystem.deletePathIfExists(this.cacheDir);
			this.cacheDir = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, STRINGS[5]);

			// 2. Reset the trace index to mark cache as in-progress
			this.traceIndex.reset(stamp, this.traceHeaderSize, this.traceRecordSize, this.sampleInterval, this.sampleCount);

			// 3. Create one Ensemble to reuse for all points
			cpsx = new Ensemble();

			pb.setMinimum(0);
			pb.setMaximum(this.getPointCount());
			// 4. Process each point
			for (int i = 0; i < this.getPointCount(); i++) {

				pb.setValue(i);
				pb.paintImmediately(0,0,555,25);

				this.loadTrace(i, cpsx, true);

				RefractionModel.getInstance().processEnsemble(cpsx, false, false);

				this.traceIndex.addEnsemble(cpsx);

				if (batch == false) {
					return;
				}
			}

			pb.setValue(0);

			// 5. Mark cache complete
			this.traceIndex.complete();
		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
	}
	public int getPointCount() {
		return this.points.size();
	}
	public CachedPoint getPoint(int index) {
		return this.points.get(index);
	}
	public double getPointX(int index) {
		return this.points.get(index).x;
	}
	public double getPointY(int index) {
		return this.points.get(index).y;
	}
	public String getBasePath() {
		return this.basePath;
	}
	public String getObjectName() {
		return this.objectName;
	}
	public String getTracesDir() {
		return this.tracesDir;
	}
	public String resolveTracePath(String stamp) {
		return tracesDir + "" + stamp;
	}
	public ArrayList<String> listTraceFiles() {
		try {
			boolean folders=false;
			boolean includeParent=false;
			ArrayList<String> files=Tools_FileSystem.files(this.tracesDir, folders, includeParent);
			return files;
		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
			return null;
		}
	}
	public ArrayList<String> listEnsembleFiles() {
		try {
			boolean folders=false;
			boolean includeParent=false;
			ArrayList<String> files=Tools_FileSystem.files(this.ensemblesDir, folders, includeParent);
			return files;
		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
			return null;
		}
	}
	public void writeEnsemble(String stamp,Ensemble a1,float minTime,float maxTime,int maxTrcs) throws Exception {
		try {
			String path = ensemblesDir + "" + stamp;
			ensembleStore.write(path, a1, minTime, maxTime, maxTrcs);
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw e_app;
		}
	}
	public void saveTraces(String stamp,Ensemble a1,float minTime,float maxTime,int maxTrcs) throws Exception {
		try {
			String path = resolveTracePath(stamp);
			ensembleStore.write(path, a1, minTime, maxTime, maxTrcs);
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw e_app;
		}
	}
	public Ensemble loadEnsemble(String stamp) throws Exception {
		boolean batch = SeismicLine.isBatchMode();
		try {
			String path = ensemblesDir + "" + stamp;
			//if the path doesnt exist return null
			if (Tools_FileSystem.exists_file(path) == false) {
				return null;
			}

			Ensemble a1 = ensembleStore.read(path);

			int indexHeader = a1.dictionary().addEntry(STRINGS[29], STRINGS[17], DataType.Int);

			int xkey = a1.dictionary().addEntry(STRINGS[29],STRINGS[37],DataType.Double);
			int ykey = a1.dictionary().addEntry(STRINGS[29],STRINGS[2],DataType.Double);


			for (int i = 0; i < a1.traceCount(); ++i) {
				if (batch == false) {
					return a1;
				}
				EnsembleTrace traceX = a1.trace(i);
				Column_Abstract dict = traceX.header();
				double xx = getPointX(i);
				double yy = getPointY(i);

				dict.putInt(indexHeader, i);
				dict.putDouble(xkey, xx);
				dict.putDouble(ykey, yy);
			}
			return a1;
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw e_app;
		}
	}
	public Ensemble loadTraces(String stamp) throws Exception {		//This just names the headers different
		boolean batch = SeismicLine.isBatchMode();
		try {

			String path = resolveTracePath(stamp);

			//if the path doesnt exist return null
			if (Tools_FileSystem.exists_file(path) == false) {
				return null;
			}

			Ensemble a1 = ensembleStore.read(path);
			int indexHeader = a1.dictionary().addEntry(STRINGS[29], STRINGS[21], DataType.Int);

			int xkey = a1.dictionary().addEntry(STRINGS[29],STRINGS[35],DataType.Double);
			int ykey = a1.dictionary().addEntry(STRINGS[29],STRINGS[10],DataType.Double);


			for (int i = 0; i < a1.traceCount(); ++i) {
				if (batch == false) {
					return a1;
				}
				EnsembleTrace traceX = a1.trace(i);
				Column_Abstract dict = traceX.header();
				double xx = getPointX(i);
				double yy = getPointY(i);

				dict.putInt(indexHeader, i);
				dict.putDouble(xkey, xx);
				dict.putDouble(ykey, yy);
			}
			return a1;
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw e_app;
		}
	}
	public TraceStats getStatsStore() {
		return traceStats;
	}
	public String getStateDir() {
		return stateDir;
	}
	public String getEnsemblesDir() {
		return ensemblesDir;
	}
	public boolean isNewName(String stamp) {
		try {
			if (stamp == null) {
				return false;
			}
			stamp = Tools_Strings.removeCrap(stamp,true);
			if (stamp.length() < 2) {
				return false;
			}
			String path = ensemblesDir + "" + stamp;
			if (Tools_FileSystem.exists_path(path) == true) {
				return false;
			}
			return true;
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
		return false;
	}
	public boolean validateNewName(String stamp) {
		try {
			if (stamp == null) {
				JOptionPane.showMessageDialog(null, STRINGS[15], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (stamp.length() < 3) {
				JOptionPane.showMessageDialog(null, STRINGS[30], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			if (Tools_Strings.isAlphaNumeric(stamp,true,false) == false) {
				JOptionPane.showMessageDialog(null, STRINGS[13], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (Tools_Strings.startsWithNumber(stamp) == true) {
				JOptionPane.showMessageDialog(null, STRINGS[34], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			stamp = resolveTracePath(stamp);
			if (Tools_FileSystem.exists_path(stamp) == false) {
				return true;
			}
			JOptionPane.showMessageDialog(null, STRINGS[18], "", JOptionPane.ERROR_MESSAGE);
			return false;

		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
		return false;
	}
	public SeismicLine(String basePathOut) throws Exception {
		boolean batch = SeismicLine.isBatchMode();
		try {
			this.basePath = basePathOut;
			this.objectName = Tools_FileSystem.getObjectName(this.basePath);
			this.tracesDir = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, STRINGS[8]);
			this.metadataPath = this.basePath + STRINGS[6];
			this.cacheDir = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, STRINGS[5]);
			this.traceIndex = new TraceIndex(this.cacheDir);

			RandomAccessFile rin = new RandomAccessFile(this.metadataPath, STRINGS[25]);
			int header = rin.readInt();
			if (header != 5777222) {
				rin.close();
				throw new Exception(STRINGS[36]);
			}
			this.version = rin.readInt();
			ByteBuffer_Shared.buffer(0, this.fileHeaderSize);
			if ((this.version != 1000) && (this.version != 1001))
			{
				rin.close();
				throw new Exception(STRINGS[38]);
			}

			this.sampleInterval = rin.readFloat();
			this.sampleCount = rin.readInt();
			this.traceRecordSize = this.traceHeaderSize + 2 * this.sampleCount;
			int count = rin.readInt();
			this.azimuth = rin.readDouble();
			this.searchRadius = rin.readDouble();
			this.spacing = rin.readDouble();
			this.length = rin.readDouble();
			this.startX = rin.readDouble();
			this.startY = rin.readDouble();
			this.endX = rin.readDouble();
			this.endY = rin.readDouble();
			double incrementX = (this.endX - this.startX) / (count - 1);
			double incrementY = (this.endY - this.startY) / (count - 1);
			for (int i = 0; i < count; ++i) {
				CachedPoint nn = new CachedPoint();
				nn.path = basePathOut + "" + String.format(STRINGS[7], Integer.valueOf(i));
				nn.x = this.startX + i * incrementX;
				nn.y = this.startY + i * incrementY;
				// header values are read from the point file on first load
				nn.traceCount = -9999;
				nn.index = -9999;
				this.points.add(nn);

				if (batch == false) {
					return;
				}
			}

			rin.close();
			this.initDirectories();
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw e_app;
		}
	}

	protected void initDirectories() {
		try {
			this.stateDir = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, STRINGS[11]);
			this.ensemblesDir = Tools_FileSystem.confirmSubDirectoryExists(this.stateDir, STRINGS[9]);
			String sp = this.stateDir + STRINGS[22];
			this.traceStats = new TraceStats(sp);
			String resamplePath = this.stateDir + STRINGS[23];
			this.resampler = new ResampleStore(resamplePath, this.getPointCount(), this);
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
	}
	public ResampleStore getResampler() {
		return this.resampler;
	}

	public FloatGrid buildResampledGrid() {		//returns a FloatGrid with one column per point and one row per bin
		boolean interactive = SeismicLine.isInteractive();
		try {
			int binCount = this.traceStats.getBinCount();
			float minValue = (float) this.traceStats.getMinimum();
			float maxValue = (float) this.traceStats.getMaximum();
			float step = (maxValue - minValue) / (binCount - 1);
			this.resampler.resample(minValue, step, binCount);
			FloatGrid grid = new FloatGrid(this.points.size(), binCount);
			for (int t = 0; t < this.points.size(); t++) {
				float[] values = this.resampler.getTrace(t);
				if (interactive == true) {
					return grid;
				}
				for (int s = 0; s < binCount; s++) {
					grid.set(t, s, values[s]);
				}
			}
			grid.setAxis(minValue, step);
			return grid;
		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
		return null;
	}

	public void reset() {
	}

	public FloatGrid buildAmplitudeGrid() {		//returns a FloatGrid with ntraces columns and nsamples rows
		boolean batch = SeismicLine.isBatchMode();
		try {

			int nSamples=this.sampleCount;
			FloatGrid amplitudes=new FloatGrid(this.points.size(),nSamples);
			boolean validGrid = (this.interpolator.getCount() > 0);
			if (validGrid == false) {
				return amplitudes;
			}
			CachedPoint ptx;
			int t=0;

			for (t=0;t<this.points.size();t++) {
				ptx = this.points.get(t);
				if (batch == false) {
					return amplitudes;
				}

				int s=0;
				double val=0;

				for (s=0;s<nSamples;s++) {
					double value = this.sampleInterval*s;
					val =this.interpolator.interpolate(ptx.x, ptx.y, value);
					amplitudes.set(t,s,(float)val );
				}
			}
			amplitudes.setAxis(0.0,this.sampleInterval);
			return amplitudes;

		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
		}

		return null;
	}
	public double distanceToNearest(double x,double y) {
		boolean interactive = SeismicLine.isInteractive();
		try {

			double dst=1e+50;
			CachedPoint ptx;

			Iterator<CachedPoint> iterator = this.points.iterator();
			while (iterator.hasNext()) {
				ptx = iterator.next();
				double dx=x-ptx.x;
				double dy=y-ptx.y;
				double value = dx * dx + dy * dy;
				if (interactive == true) {
					return Math.sqrt(value + dst);
				}
				if (value < dst) {
					dst=value;
				}
			}
			dst += 1e-40;
			dst = Math.sqrt(dst);
			return dst;

		} catch (Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
		return 1e+50;
	}

	public void indexEnsemble(Ensemble e) throws Exception {
		boolean batch = SeismicLine.isBatchMode();
		try {

			EnsembleHeaders.fillHeaders(e);		//read other info important to seismic processing

			int xkey = e.dictionary().getEntryIndex(STRINGS[31],STRINGS[0]);

			int ykey = e.dictionary().getEntryIndex(STRINGS[29],STRINGS[32]);
			int receiverIndex  = e.dictionary().getEntryIndex(STRINGS[29],STRINGS[3]);
			int traceNum  = e.dictionary().getEntryIndex(STRINGS[29],STRINGS[4]);
			int midPathX  = e.dictionary().getEntryIndex(STRINGS[29],STRINGS[16]);
			int offsetkey  = e.dictionary().getEntryIndex(STRINGS[29],STRINGS[39]);

			double x,y;
			double lenX,lenY,midX,midY;
			double radiusSquared=this.searchRadius*this.searchRadius;
			double cosaz = Math.cos(this.azimuth);
			double sinaz = Math.sin(this.azimuth);
			float[] samples=new float[10];
			double valdif;
			double dx,dy;
			EnsembleTrace traceX;
			TraceSample sampleX;

			int i=0,s=0;
			for(i=0;i<e.traceCount();i++) {

				traceX = e.trace(i);

				valdif=traceX.header().getDouble(offsetkey);
				boolean process = (traceX.hasData());		//only process traces with data
				if (batch == false) {
					return;
				}

				if ((process == true) && (valdif >= this.minOffset) && (valdif <= this.maxOffset)) {

					if (this.sampleInterval<0.01f) {
						this.sampleInterval = traceX.data().getSampleInterval();
					}

					x = traceX.header().getDouble(xkey);
					y = traceX.header().getDouble(ykey);

					if (((this.projectStart) || (this.projectEnd))) {
						// project the trace position onto the line

						dx = x-this.startX;
						dy = y-this.startY;
						lenX = dx*cosaz;
						lenY = dy*sinaz;
						valdif = lenX + lenY;
						midX = valdif * cosaz;
						midY = valdif * sinaz;
						x = this.startX + midX;
						y = this.startY + midY;
					}

					for (CachedPoint ptx : this.points) {
						dx = ptx.x - x;
						dy = ptx.y - y;
						valdif = dx * dx + dy * dy;

						if (!(valdif < radiusSquared)) {
							continue;
						}

						if (traceX.data().length() != samples.length) {
							samples = new float[traceX.data().length()];
						}
						traceX.data().copyToArray(samples);
						float max = traceX.data().absoluteMax();
						max = Math.max(max, 1e-20f);
						sampleX = new TraceSample();
						sampleX.samples = new short[this.sampleCount];
						sampleX.scale = 30000.0f / max;
						// copy up to the sample count and zero-pad the rest
						int copyLen = Math.min(samples.length, this.sampleCount);
						for (s = 0; s < copyLen; ++s) {
							sampleX.samples[s] = (short)(int)(sampleX.scale * samples[s]);
						}
						for (s = copyLen; s < this.sampleCount; ++s) {
							sampleX.samples[s] = 0;
						}

						sampleX.index = traceX.header().getInt(receiverIndex);
						sampleX.traceNumber = traceX.header().getInt(traceNum);
						sampleX.origin = traceX.header().getInt(midPathX);
						ptx.pending.add(sampleX);
						ptx.traceCount++;
					}
				}
			}

			//check for total buffer size
			int totalByteEstimate=0;
			for (CachedPoint ptx : this.points) {
				totalByteEstimate += this.traceRecordSize * ptx.pending.size();
			}

			//write the pending traces to disk once the buffers grow too large
			if(totalByteEstimate>20000000) {
				this.flushTraces();
			}

		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
			throw(e_app);
		}
	}
	public void saveHeader() {
		//write out the trace counts for each trace file.
		boolean batch = SeismicLine.isBatchMode();
		try {

			RandomAccessFile outFile;

			//save out the pending traces
			this.flushTraces();

			ByteBuffer bufferX = ByteBuffer_Shared.buffer(0,this.fileHeaderSize);

			///// Write out the header bytes /////
			for (CachedPoint ptx : this.points) {

				outFile = new RandomAccessFile(ptx.path, STRINGS[27]);

				outFile.read(bufferX.array(), 0, this.fileHeaderSize);
				bufferX.getInt(16);
				bufferX.putInt(20, ptx.traceCount);
				outFile.seek(0L);
				outFile.write(bufferX.array(), 0, this.fileHeaderSize);

				outFile.seek(0L);
				outFile.read(bufferX.array(), 0, this.fileHeaderSize);
				bufferX.getInt(20);

				outFile.close();

				if (batch == false) {
					return;
				}
			}

			outFile = new RandomAccessFile(this.metadataPath, STRINGS[25]);

			this.version=1001;
			int headerX = 5777222;
			outFile.writeInt(headerX);
			outFile.writeInt(this.version);

			if ((this.version == 1000) || (this.version == 1001)) {
				outFile.writeFloat(this.sampleInterval);
				outFile.writeInt(this.sampleCount);
				outFile.writeInt(this.points.size());
				outFile.writeDouble(this.azimuth);
				outFile.writeDouble(this.searchRadius);
				outFile.writeDouble(this.spacing);
				outFile.writeDouble(this.length);
				outFile.writeDouble(this.startX);
				outFile.writeDouble(this.startY);
				outFile.writeDouble(this.endX);
				outFile.writeDouble(this.endY);
			}

			outFile.close();

		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
	}
	protected void flushTraces() {
		boolean interactive = SeismicLine.isInteractive();
		try {
			int s,a,b;
			TraceSample sampleX;
			RandomAccessFile outFile;
			int f;
			int bufferSize;

			ByteBuffer bufferX;
			int vx=8254829;
			for (CachedPoint ptx : this.points) {

				if (interactive == true) {
					return;
				}

				if (ptx.pending.size() > 0) {

					//save into buffer
					f = this.traceRecordSize;
					bufferSize = f * ptx.pending.size();

					bufferX = ByteBuffer_Shared.buffer(0, bufferSize);

					for (s = 0; s < ptx.pending.size(); ++s) {
						sampleX = ptx.pending.get(s);

						a = s * f;
						int dataStart = a + this.traceHeaderSize;   //skip header to data

						bufferX.putInt(a+ 0, vx);
						bufferX.putInt(a+ 4, sampleX.traceNumber);
						bufferX.putInt(a+ 8, sampleX.index);
						bufferX.putFloat(a+ 12, sampleX.scale);
						bufferX.putInt(a+ 16, sampleX.origin);

						for (b = 0; b < sampleX.samples.length; ++b)	{
							bufferX.putShort(dataStart + 2 * b, sampleX.samples[b]);
						}
					}

					// save to end of file
					outFile = new RandomAccessFile(ptx.path, STRINGS[25]);

					long posX = outFile.length();
					outFile.seek(posX);
					outFile.write(bufferX.array(), 0, bufferSize);
					outFile.close();

					//clear out the list
					ptx.pending.clear();
				}
			}
		}
		catch(Exception e_app) {
			ExceptionMonitor.add(e_app);
		}
	}

	// when batch mode is off, the loops stop after their first step
	public static void setBatchMode(boolean en){
		batchMode=en;
	}

	public static boolean isBatchMode(){
		return batchMode;
	}
	public static boolean isInteractive(){
		boolean batch = SeismicLine.isBatchMode();
		return (!batch);
	}

}
