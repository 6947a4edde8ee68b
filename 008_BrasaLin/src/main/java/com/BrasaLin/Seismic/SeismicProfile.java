/*
 * Lays out a straight line of evenly spaced stations and keeps a binary file for each one: a
 * 100-byte preamble followed by fixed-size trace records of 16-bit samples. The endpoint
 * constructor creates the stations and their preambles. collectSamples assigns each qualifying
 * trace to every station within the corridor as a pending scaled record, and flushSamples appends
 * pending records to the station files. save rewrites the per-station trace counts and writes the
 * index file that the path constructor reads back. readTrace turns one station file into an
 * Ensemble, and buildTraceFiles feeds every station through the refraction processor into the
 * TraceCacheModel.
 */
package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.EnsembleIO;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Stack.HeaderInfo;
import com.BrasaLin.Stack.ControlFlags;
import com.BrasaLin.Windows.Java2D.Paintables.RasterImage;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class SeismicProfile {

    /**
     * Source of amplitudes for buildRaster, which calls its getCount and valueAt; it stays null
     * until setParent is called.
     */
    protected ControlFlags parent;
    public float[][] grid = null;
    public double originX;
    public double originY;

    public void setParent(ControlFlags parent) {
        this.parent = parent;
    }
    /**
     * Stays -9999 until save writes 1001 or the path constructor reads it from the index file;
     * readTrace adds the long header entry for record offset 16 only when this is at least 1001.
     */
    protected int version = -9999;

	/**
	 * In-memory state of one station: its position on the line, the index and trace count that
	 * mirror the ints at preamble offsets 16 and 20, the station file path, and the records
	 * collected but not yet appended. traceCount counts pending records as well as written ones,
	 * and -9999 marks a count not yet read from the file.
	 */
	public static class Station {
		public double x;
		public double y;
		public int index = 0;                               // offset 16 of preamble
		public int traceCount = 0;                          // offset 20 of preamble
		public String filePath;
		public ArrayList<SampleRecord> samples = new ArrayList<>();		// everything we have written but not flushed
	}

	public int getVersion() {
		return version;
	}

	/**
	 * True when the cache is not loaded, when the cached block duration is more than 0.01 away
	 * from the argument, or when any check throws; for example 2.0 against a cached 2.005 gives
	 * false, while 2.02 gives true.
	 */
	public boolean differsFrom(double blockDuration2) {
		try {
			if (!cache.isLoaded()) return true;
			double maxDiff = .01;
			double diff = Math.abs(blockDuration2 - cache.getBlockDuration());
			if (diff > maxDiff) return true;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return true;
		}
		return false;
	}

	public TraceCacheModel getCache() {
		return cache;
	}

	/**
	 * Rebuilds the trace cache from scratch: deletes the cache directory, recreates it, configures
	 * the cache with this profile's record geometry, then reads, processes and adds every station
	 * before saving. Failures are logged and not rethrown, and an error inside the loop stops it
	 * before cache.save runs.
	 */
	public void buildTraceFiles(double blockDuration, JProgressBar pb) {
		try {
			Tools_FileSystem.deletePathIfExists(cacheDirectory);
			cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists(path, strings[7]);
			cache.configure(blockDuration, headerSize, recordSize, sampleInterval, sampleCount);
			Ensemble ensemble = new Ensemble();
			pb.setMinimum(0);
			pb.setMaximum(getPointCount());
			for (int ndx = 0; ndx < getPointCount(); ndx++) {
				pb.setValue(ndx);
				// Repaints a fixed 555 by 25 pixel region of the bar at once rather than waiting
				// for a queued repaint.
				pb.paintImmediately(0,0, 555, 25);
				// Passing true keeps each record's raw bytes in trace.z alongside the decoded
				// samples.
				readTrace(ndx, ensemble, true);
				RefractionProject.getInstance()
						.processEnsemble(ensemble, false, false);
				cache.addEnsemble(ensemble);
			}
			pb.setValue(0);
			cache.save();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public int getPointCount() {
		return points.size();
	}

	public Station getPoint(int ndx) {
		return points.get(ndx);
	}

	public double getPointX(int i) {
		return points.get(i).x;
	}

	public double getPointY(int i) {
		return points.get(i).y;
	}

    /**
     * Bytes before the samples in each record; flushSamples fills bytes 0 to 19 and the samples
     * start here, so with 1000 samples a record is 40 + 2 * 1000 = 2040 bytes.
     */
    protected int headerSize = 40;
    /**
     * Recomputed as headerSize + 2 * sampleCount by both constructors; the initial 24 holds only
     * until then.
     */
    protected int recordSize = 24;
    /**
     * Each station file starts with this many bytes: x as a double at 0, y at 8, station index at
     * 16 and trace count at 20.
     */
    protected int preambleSize = 100;
    protected ArrayList<Station> points = new ArrayList<>();
	/**
	 * Assigned in the static initializer from entry 9 of the strings table.
	 */
	public static final String DEFAULT_NAME;
    protected String path;
	protected String indexPath;
    protected String objectName;
	protected String rootDirectory;
    protected EnsembleIO ensembleIO = new EnsembleIO();
    /**
     * -9999 marks an unknown interval; collectSamples takes the first accepted trace's interval
     * while this is below 0.01, and the path constructor reads it from the index file.
     */
    protected float sampleInterval = -9999f;
    /**
     * Direction of the line from the start point, from atan2 of end minus start; the constructor
     * and collectSamples use its cosine and sine.
     */
    protected double angle;          // radians
    /**
     * Distance within which a trace position counts for a station; collectSamples compares squared
     * distances against its square.
     */
    protected double corridorWidth;
    protected double spacing;
    protected double length;
    protected double startX;
    protected double startY;
    protected double endX;
    protected double endY;
    protected float[] sampleBuffer;
	/**
	 * When either flag is set, collectSamples projects each trace position onto the line before
	 * measuring station distances.
	 */
	public boolean alignX = false;
	public boolean alignY = false;
    protected int sampleCount = 0;
	protected HeaderInfo headerInfo;
    protected String dataDirectory = "";
	protected String tracesDirectory = "";
    protected Interpolator interpolator;
	protected String cacheDirectory;
	protected TraceCacheModel cache;
	/**
	 * Inclusive offset range; collectSamples skips traces whose offset header lies outside it.
	 */
	public double minOffset = 0.0;
	public double maxOffset = 100000.0;

	public String getPath() {
        return path;
    }

    public String getObjectName() {
        return objectName;
    }

	public String getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * Joins by plain concatenation, so no separator is inserted between rootDirectory and the
	 * name.
	 */
	public String resolveRootPath(String name) {
		return rootDirectory + "" + name;
	}


	/**
	 * Lists files directly in the root directory; on failure the error is logged and null is
	 * returned instead of a list.
	 */
	public ArrayList<String> listRootFiles() {
		ArrayList<String> ans = null;
		try {
			ArrayList<String> files = Tools_FileSystem.files(rootDirectory, false, false);
			return files;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return ans;
	}

	/**
	 * Same as listRootFiles but for the traces directory.
	 */
	public ArrayList<String> listTraceFiles() {
		ArrayList<String> ans = null;
		try {
			ArrayList<String> files = Tools_FileSystem.files(tracesDirectory, false, false);
			return files;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return ans;
	}


    /**
     * Writes the ensemble to a file under the traces directory; errors are logged and rethrown so
     * callers still see them.
     */
    public void writeTrace(String name, Ensemble ensemble, float tLast, float tFirst, int ntrcNear) throws  Exception {
        try {
	        String path = tracesDirectory + "" + name;
	        ensembleIO.write(path, ensemble, tLast, tFirst, ntrcNear);
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Same as writeTrace, but the file goes under the root directory.
     */
    public void writeResolvedTrace(String name, Ensemble e, float tLast, float tFirst, int ntrcNear) throws Exception {
        try {
	        String path = resolveRootPath(name);
	        ensembleIO.write(path, e, tLast, tFirst, ntrcNear);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Returns null when the file is missing. Otherwise it reads the file, adds an int entry and
     * two double entries, and writes the x and y of station i into trace i, so the file must hold
     * no more traces than the profile has stations or getPointX throws.
     */
    public Ensemble loadTrace(String name) throws Exception {
        try {
	        String path = tracesDirectory + "" + name;
            if (!Tools_FileSystem.exists_file(path)) return null;
            Ensemble ensemble = ensembleIO.read(path);
            ensemble.dictionary().addEntry(strings[15], strings[20], DataType.Int);
            int xx = ensemble.dictionary().addEntry(strings[15], strings[28], DataType.Double);
            int yy = ensemble.dictionary().addEntry(strings[15], strings[3], DataType.Double);
			for(int i=0; i<ensemble.traceCount(); i++) {
				Column_Abstract hdr = ensemble.trace(i).header();
				double x = getPointX(i);
				double y = getPointY(i);
				hdr.putInt(i, i);
				hdr.putDouble(xx, x);
				hdr.putDouble(yy, y);
			}
            return ensemble;
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    /**
     * Root-directory counterpart of loadTrace with different header entry names; the same pairing
     * of trace i with station i applies.
     */
    public Ensemble loadResolvedTrace(String name) throws Exception {
        try {
	        String path = resolveRootPath(name);
            if (!Tools_FileSystem.exists_file(path)) return null;
            Ensemble ensemble = ensembleIO.read(path);
            ensemble.dictionary().addEntry(strings[32], strings[16], DataType.Int);
            int xx = ensemble.dictionary().addEntry(strings[15], strings[37], DataType.Double);
            int yy = ensemble.dictionary().addEntry(strings[15], strings[6], DataType.Double);
			for(int i=0; i<ensemble.traceCount(); i++) {
				Column_Abstract hdr = ensemble.trace(i).header();
				double x = getPointX(i);
				double y = getPointY(i);
				hdr.putInt(i, i);
				hdr.putDouble(xx, x);
				hdr.putDouble(yy, y);
			}
            return ensemble;
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public float getSampleInterval2() {
        return sampleInterval;
    }

    public double getStartX() {
        return startX;
    }

    public double getEndX() {
        return endX;
    }

    public double getStartY() {
        return startY;
    }

    public double getEndY() {
        return endY;
    }

    public int getSampleCount() {
        return sampleCount;
    }

	public HeaderInfo getHeaderInfo() {
		return headerInfo;
	}

	public String getDataDirectory() {
		return dataDirectory;
	}

	public String getTracesDirectory() {
		return tracesDirectory;
	}

    /**
     * False for null, for names shorter than 2 characters after Tools_Strings.removeCrap, when the
     * path already exists under the traces directory, or on any error; true only when the cleaned
     * name is free.
     */
    public boolean isNameAvailable(String nameIn) {
        try {
			if (nameIn == null) return false;
			String name = Tools_Strings.removeCrap(nameIn, true);
			if (name.length() < 2) return false;
            String path = tracesDirectory + "" + name;
            try {
                return !Tools_FileSystem.exists_path(path);
            } catch (Exception E) {
                throw E;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }


	/**
	 * Must run after the stations are created, because the Interpolator is sized from
	 * getPointCount; both constructors call it last. Errors are logged and can leave headerInfo or
	 * interpolator null.
	 */
	protected void initDirectories() {
		try {
			dataDirectory  = Tools_FileSystem.confirmSubDirectoryExists(path, strings[11]);
			tracesDirectory = Tools_FileSystem.confirmSubDirectoryExists(dataDirectory, strings[12]);

			String name = dataDirectory + "" + strings[4];
			headerInfo = new HeaderInfo(name);
			name = dataDirectory + "" + strings[35];
			interpolator = new Interpolator(name, getPointCount(), this);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
    }

	public Interpolator getInterpolator() {
    	return interpolator;
	}

	/**
	 * Builds a raster indexed by station and then by time sample, filled from the interpolator.
	 * The interval spreads the header's time span over n - 1 steps, so 0 to 2 seconds with 501
	 * samples gives 0.004. Errors are logged and give null.
	 */
	public RasterImage createRaster() {
		try {
			int n = headerInfo.getSampleCount();
			float t0 = (float) headerInfo.getStartTime();
			float tLast = (float) headerInfo.getEndTime();
			float interval = (tLast - t0) / (n - 1);
			interpolator.setTimeAxis(t0, interval, n);
			RasterImage r = new RasterImage(points.size(), n);
			for (int i = 0; i < points.size(); i++) {
				float[] values = interpolator.getSamples(i);
				for (int j = 0; j < n; j++) {
					r.setValue(i, j, values[j]);
				}
			}
			r.setTimeAxis(t0, interval);
			return r;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}


	/**
	 * Creates a new profile on disk. It derives the station count and true end point from the
	 * requested endpoints and spacing, then writes a preamble file for each station and sets up
	 * the data directories. Any failure is logged and rethrown.
	 */
	public SeismicProfile(String path, double startX, double startY, double endX, double endY, double spacing, double corridorWidth) throws Exception {
		try {
			this.path = path;
			this.objectName = Tools_FileSystem.getObjectName(path);
			this.rootDirectory = Tools_FileSystem.confirmSubDirectoryExists(path, strings[5]);
			indexPath = this.path + "" + strings[9];
			cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists(path, strings[19]);
			cache = new TraceCacheModel(cacheDirectory);
			sampleCount = RefractionProject.getInstance().getSampleCount();

			double dx = endX - startX;
			double dy = endY - startY;
			double len = Math.sqrt(dx * dx + dy * dy);
			angle = Math.atan2(dy, dx);                 // radians
			// Rounds up only when the fraction is at least 0.1: a 1000-long line at spacing 25
			// gives (int) 40.9 = 40 stations, while 1010 gives (int) 41.3 = 41.
			int n = (int) (0.9 + len / spacing);
			this.corridorWidth = corridorWidth;
			this.spacing = spacing;
			// The line is trimmed to a whole number of spacings, so 40 stations at spacing 25 span
			// 975, and endX and endY below are moved back along the direction to match rather than
			// taken from the arguments.
			length = spacing * (n - 1);
			double cosTheta = Math.cos(angle);
			double sinTheta = Math.sin(angle);
			this.startX = startX;
			this.startY = startY;
			this.endX = this.startX + length * cosTheta;
			this.endY = this.startY + length * sinTheta;
			// One preamble buffer is reused for all stations; only bytes 0 to 23 are set, and the
			// rest go out as the buffer holds them.
			ByteBuffer bb = ByteBuffer_Shared.buffer(0, preambleSize);
			for (int j = 0; j < n; j++) {
				double r = spacing * j;
				Station pt = new Station();
				pt.index = j;
				pt.traceCount = 0;
				pt.x = this.startX + r * cosTheta;
				pt.y = this.startY + r * sinTheta;
				pt.filePath = path + "" + String.format(strings[27], pt.index);
				bb.putDouble(0, pt.x);
				bb.putDouble(8, pt.y);
				bb.putInt(16, pt.index);
				bb.putInt(20, pt.traceCount);
				// Each station file is created with trace count 0, which readTrace later checks
				// against the file length.
				RandomAccessFile raf = new RandomAccessFile(pt.filePath, strings[38]);
				raf.write(bb.array(), 0, preambleSize);
				raf.close();
				points.add(pt);
			}
			// Set after sampleCount was taken from the refraction project above; for example, 1000
			// samples give 2040-byte records.
			recordSize = headerSize + 2 * sampleCount;
			initDirectories();
		} catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    /**
     * Reads a station without keeping raw record bytes.
     */
    public void readTrace(int index, Ensemble ensemble) throws Exception {
        try {
            readTrace(index, ensemble, false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Replaces the ensemble's traces with the records of one station. A known traceCount fixes the
     * expected file size, for example 100 + 3 * 2040 = 6220 for three 2040-byte records, and any
     * other length throws; since collectSamples counts pending records, reading before a flush
     * fails this check. A negative count, as set by the path constructor, accepts the whole file
     * and takes the index and count from the preamble.
     */
    public void readTrace(int index, Ensemble ensemble, boolean wantInternalBytes) throws Exception {
        try {
            ensemble.clearTraces(false);
            Station p = points.get(index);
            RandomAccessFile raf = new RandomAccessFile(p.filePath, strings[38]);
            int nBytes = (int) raf.length();
            if (p.traceCount >= 0) nBytes = preambleSize + p.traceCount * recordSize;
            try {
                if (raf.length() != nBytes) {
                    raf.close();
                    throw new Exception(strings[30]);
                }
            } catch (Exception e) {
                throw e;
            }
            ByteBuffer bb = ByteBuffer_Shared.buffer(0, nBytes);
            try {
                raf.read(bb.array(), 0, nBytes);
                raf.close();
                // Fills the station from its preamble on first read, so later reads use the
                // known-size check.
                if (p.traceCount < 0) {
                    p.index = bb.getInt(16);
                    p.traceCount = bb.getInt(20);
                }
            } catch (Exception e) {
                throw e;
            }
            EnsembleHeaderDictionary ClientDict = ensemble.dictionary();
            // Header entries for the ints at record offsets 8 and 4; the long entry for offset 16
            // is added only for version 1001 and above.
            int        CCIndex = ClientDict.addEntry(strings[15], strings[22], DataType.Int);
            int       RecSize = ClientDict.addEntry(strings[15], strings[26], DataType.Int);
            int        SLIndex = -9999;
            if (version >= 1001) SLIndex = ClientDict.addEntry(strings[15], strings[24], DataType.Long);
            try {
                // Shared decode buffer, reallocated when sampleCount no longer matches its length.
                if (sampleBuffer == null) sampleBuffer = new float[sampleCount];
            } catch (Exception e) {
                throw e;
            }
            try {
                if (sampleBuffer.length != sampleCount) sampleBuffer = new float[sampleCount];
            } catch (Exception e) {
                throw e;
            }
            for (int k = 0; k < p.traceCount; k++) {
                // the slice record
                int start = preambleSize + k * recordSize;
                // Record layout as written by flushSamples: signature at 0, ints at 4 and 8, the
                // float scale at 12, an int at 16, and samples from headerSize.
                int checkId = bb.getInt(start + 0);
                int       cc = bb.getInt(start + 8);
                int       recSize = bb.getInt(start + 4);
                float       d = bb.getFloat(start + 12);
                try {
                    // Any record without the flushSamples signature makes the whole read fail.
                    if (checkId != 8254829)
                        throw new Exception(strings[29]);
                } catch (Exception e) {
                    throw e;
                }

                // the trace
                EnsembleTrace trace = ensemble.addTrace();
                trace.header().putInt(CCIndex, cc);
                trace.header().putInt(RecSize, recSize);
                if (SLIndex >= 0) {
                    int ns = (int) bb.getInt(start + 16);
                    trace.header().putLong(SLIndex, (long) ns);
                }

                int offset = start + headerSize;
                for (int n = 0; n < sampleCount; n++) {
                    short s = bb.getShort(offset + 2 * n);
                    try {
                        // Undoes the scaling in collectSamples: with absmax 2.5 the scale is
                        // 12000, so 1.25 was stored as 15000 and reads back as 15000 / 12000 =
                        // 1.25.
                        sampleBuffer[n] = (float) (s / d);
                    } catch (Exception e) {
                        throw e;
                    }
                }
                trace.data().insertArray(sampleBuffer, sampleBuffer.length);
                trace.data().setSampleInterval(sampleInterval);

                // a private copy of the raw record bytes
                if (wantInternalBytes) {
                    try {
                        if (trace.z == null) trace.z = ByteBuffer.allocate(recordSize);
                    } catch (Exception e) {
                        throw e;
                    }
                    try {
                        if (trace.z.capacity() != recordSize) {
                            trace.z = ByteBuffer.allocate(recordSize);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    byte[] b2 = trace.z.array();
                    byte[] b1 = bb.array();
                    System.arraycopy(b1, start, b2, 0, recordSize);
                }
            }
            Tools_Ensemble.killTraces(ensemble);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    /**
     * Fills one value per station and sample from the parent model at time j * sampleInterval,
     * with the time axis starting at 0. Returns an empty raster when the parent has no entries,
     * and null on error, including when setParent was never called.
     */
    public RasterImage buildRaster() {
        try {
            RasterImage r = new RasterImage(points.size(), sampleCount);
            if (parent.getCount() < 1) return r;
            for (int i = 0; i < points.size(); i++) {
                Station p = points.get(i);
                for (int j = 0; j < sampleCount; j++) {
                    double time = j * sampleInterval;
                    float ampl = (float) parent.valueAt(p.x, p.y, time);
                    try {
                        r.setValue(i, j, ampl);
                    } catch (Exception er) {
                        throw er;
                    }
                }
            }
            r.setTimeAxis(0., sampleInterval);
            return r;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    /**
     * Smallest Euclidean distance from the point to any station. The tiny addend makes a point on
     * a station give 1e-20 rather than 0, and with no stations the result is sqrt(1e50) = 1e25.
     */
    public double distanceToNearestPoint(double x, double y) {
        try {
            double dMinSquared = 1.e50;
            for (Station p : points) {
                double dx = x - p.x;
                double dy = y - p.y;
                double dSquared = dx * dx + dy * dy;
                if (dSquared < dMinSquared) dMinSquared = dSquared;
            }
            return Math.sqrt(dMinSquared + 1.e-40);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return 1.e50;
    }

    // adds each trace with data to the stations within the corridor
    public void collectSamples(Ensemble ensemble) throws Exception {
        try {
			// Coordinates are computed before the header entries below are looked up and read.
			com.BrasaLin.Refraction.EnsembleCoordinateCalculator.computeCoordinates(ensemble);
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            int xi = dict.getEntryIndex(strings[15], strings[2]);
            int yi = ensemble.dictionary().getEntryIndex(strings[15], strings[13]);
            int cci = ensemble.dictionary().getEntryIndex(strings[15], strings[23]);
            int rec = ensemble.dictionary().getEntryIndex(strings[15], strings[1]);
            int rcn = ensemble.dictionary().getEntryIndex(strings[15], strings[25]);
            int offset = ensemble.dictionary().getEntryIndex(strings[15], strings[8]);
            // Squared corridor width, so stations are compared by squared distance without taking
            // a square root.
            double cw2 = corridorWidth * corridorWidth;
            double cosTheta = Math.cos(angle);
            double sinTheta = Math.sin(angle);
            float[] samples = new float[10];
            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);
                double xoffset = trace.header().getDouble(offset);
                try {
                    if ((!trace.hasData())) continue;
                    // The negated comparisons also reject a NaN offset, which fails both tests.
                    if (!(xoffset >= minOffset)) continue;
                    if (!(xoffset <= maxOffset)) continue;
                    // The first accepted trace sets the interval while it is still the -9999
                    // marker or below 0.01.
                    if (sampleInterval < 0.01) sampleInterval = trace.data().getSampleInterval();
                } catch (Exception e) {
                    throw e;
                }

                double x = trace.header().getDouble(xi);
                double y = trace.header().getDouble(yi);
                try {
                    // Only the position along the line is kept and the perpendicular offset is
                    // dropped, so stations are chosen by distance along the line alone.
                    if (alignX || alignY) {
                        double distance = (x - startX) * cosTheta + (y - startY) * sinTheta;  // distance along the line
                        x = startX + distance * cosTheta;                                      // shift X and Y to lie on line
                        y = startY + distance * sinTheta;
                    }
                } catch (Exception e) {
                    throw e;
                }

                // Every station within the corridor gets its own record, so where stations are
                // closer than twice the corridor width, one trace can land on several stations.
                for (Station p : points) {
                    double dx = p.x - x;
                    double dy = p.y - y;
                    double r2 = dx * dx + dy * dy;
                    if (r2 < cw2) {
                        if (samples.length != trace.data().length()) {
                            samples = new float[trace.data().length()];
                        }
                        trace.data().copyToArray(samples);

                        float absmax = trace.data().absoluteMax();
                        // The floor avoids dividing by zero on an all-zero trace; the scale maps
                        // the peak amplitude to plus or minus 30000, inside the short range, so
                        // absmax 0.5 gives scale 60000.
                        absmax = Math.max(absmax, 1.e-20f);
                        SampleRecord rec2 = new SampleRecord();
                        rec2.values = new short[sampleCount];
                        rec2.scale = 30000f / absmax;

                        // copy the trace data into the short array
                        int nCopy = Math.min(samples.length, sampleCount);
                        // Samples beyond sampleCount are dropped, and a shorter trace leaves j at
                        // its length so the loop below zero-fills the rest.
                        int j = 0;
                        try {
                            for (j = 0; j < nCopy; j++) {
                                rec2.values[j] = (short) (rec2.scale * samples[j]);
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                        try {
                            try {
                                for (; j < sampleCount; j++) rec2.values[j] = 0;
                            } catch (Exception e) {
                                throw e;
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                        // These three ints become the record header fields at offsets 8, 4 and 16
                        // when flushed.
                        rec2.cc = trace.header().getInt(cci);
                        rec2.recordNumber = trace.header().getInt(rec);
                        rec2.rcn = trace.header().getInt(rcn);
                        p.samples.add(rec2);
                        p.traceCount++;
                    }
                }
            }

            // flush once the pending records exceed 20,000,000 bytes
            int n = 0;
            // With 2040-byte records the flush happens once 9804 records are pending across all
            // stations, since 9804 * 2040 = 20,000,160.
            for (Station p : points) {
                n += recordSize * p.samples.size();
            }
            if (n > 20000000) {
                flushSamples();
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }



    /**
     * Flushes pending records first so each file's length agrees with traceCount for readTrace. It
     * then rewrites the count at preamble offset 20, keeping the other preamble bytes read back
     * from the file. Finally it writes the index: magic 5777222, version 1001, then sample
     * interval, sample count, station count and eight doubles in the order the path constructor
     * reads them. Errors are logged, not rethrown.
     */
    public void save() {
        try {
            flushSamples();
            ByteBuffer bb = ByteBuffer_Shared.buffer(0, preambleSize);
            for (Station p : points) {
                RandomAccessFile raf = new RandomAccessFile(p.filePath, strings[38]);
                raf.read(bb.array(), 0, preambleSize);
                int Station = bb.getInt(16);
                bb.putInt(20, p.traceCount);        // this is what we are writing
                raf.seek(0);
                raf.write(bb.array(), 0, preambleSize);
                raf.seek(0);
                raf.read(bb.array(), 0, preambleSize);
                int CheckTc = bb.getInt(20);        // and this is how it looks in the file
                raf.close();
            }
            RandomAccessFile raf = new RandomAccessFile(indexPath, strings[38]);
            int magic = 5777222;
            version = 1001;
            raf.writeInt(magic);
            raf.writeInt(version);
            if (version == 1000 || version==1001) {
                raf.writeFloat(sampleInterval);
                raf.writeInt(sampleCount);
                raf.writeInt(points.size());
                raf.writeDouble(angle);
                raf.writeDouble(corridorWidth);
                raf.writeDouble(spacing);
                raf.writeDouble(length);
                raf.writeDouble(startX);
                raf.writeDouble(startY);
                raf.writeDouble(endX);
                raf.writeDouble(endY);
            }
            raf.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Appends each station's pending records to its file in one write and then clears the list;
     * stations with nothing pending are skipped. Record bytes 0 to 19 carry the signature, record
     * number, cc, scale and rcn, and the samples follow at headerSize. An error is logged and
     * stops the loop, leaving later stations' records pending.
     */
    protected void flushSamples() {
        try {
            int signature = 8254829;
            for (Station p : points) {          //  for every station
                if (p.samples.size() <= 0) continue;
	            int len = recordSize * p.samples.size();
	            ByteBuffer bb = ByteBuffer_Shared.buffer(0, len);
                for (int i = 0; i < p.samples.size(); i++) {   // for every trace we are writing for this station
                    SampleRecord rec = p.samples.get(i);   // the header and samples for that trace
                    int      offset = i * recordSize;
	                bb.putInt(offset + 0, signature);
	                bb.putInt(offset + 4, rec.recordNumber);
	                bb.putInt(offset + 8, rec.cc);
	                bb.putFloat(offset + 12, rec.scale);
	                bb.putInt(offset + 16, rec.rcn);
                    int dataoffset = offset + headerSize;
                    for (int j = 0; j < rec.values.length; j++)            // for every sample of that trace
                        bb.putShort(dataoffset + 2 * j, rec.values[j]);
                }
                RandomAccessFile f = new RandomAccessFile(p.filePath, strings[34]);
                long nByteAtStart = f.length();
                // Seeks to the current end so new records follow those already written.
                f.seek(nByteAtStart);
                f.write(bb.array(), 0, len);
                f.close();
	            p.samples.clear();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Reopens an existing profile from its index file. It checks the magic number, accepts only
     * versions 1000 and 1001, reads the geometry and rebuilds the stations evenly between start
     * and end. Station index and trace count are set to -9999, so readTrace takes them from each
     * preamble on first read.
     */
    public SeismicProfile(String path) throws Exception {
        try {
            this.path = path;
            objectName = Tools_FileSystem.getObjectName(path);
            rootDirectory = Tools_FileSystem.confirmSubDirectoryExists(path, strings[5]);
            indexPath = this.path + "" + strings[18];
			cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists(path, strings[19]);
			cache = new TraceCacheModel(cacheDirectory);
			RandomAccessFile  raf = new RandomAccessFile(indexPath, strings[38]);
            int magic = raf.readInt();
            try {
                if (magic != 5777222) {
                    raf.close();
                    throw new Exception(strings[31]);
                }
            } catch (Exception er) {
                throw er;
            }
            version = raf.readInt();
            ByteBuffer bb = ByteBuffer_Shared.buffer(0, preambleSize);
            try {
                if (version == 1000 || version==1001) {
                    sampleInterval = raf.readFloat();
                    sampleCount = raf.readInt();
                    // Derived here because the index file stores only the sample count.
                    recordSize = headerSize + 2 * sampleCount;
                    int nRecords = raf.readInt();
                    angle = raf.readDouble();
                    corridorWidth = raf.readDouble();
                    spacing = raf.readDouble();
                    length = raf.readDouble();
                    startX = raf.readDouble();
                    startY = raf.readDouble();
                    endX = raf.readDouble();
                    endY = raf.readDouble();
                    // Step between stations; 40 stations spanning 975 give 975 / 39 = 25.
                    double dx = (endX - startX) / (nRecords - 1);
                    double dy = (endY - startY) / (nRecords - 1);
                    for (int i = 0; i < nRecords; i++) {
                        Station p = new Station();
                        try {
                            p.filePath = path + "" + String.format(strings[17], i);
                            p.x = startX + i * dx;
                            p.y = startY + i * dy;
                            p.traceCount = -9999;
                            p.index = -9999;

                        } catch (Exception e) {
                            throw e;
                        }
                        points.add(p);
                    }
                    raf.close();
                    initDirectories();
                }
	            else {
                    raf.close();
                    throw new Exception(strings[21]);
                }
            } catch (Exception er) {
                throw er;
            }
        } catch (Exception E) {
            ExceptionMonitor.add(E);
            throw E;
        }
    }


	/**
	 * Checks the name in order and shows an error dialog for the first failure: null, shorter than
	 * 3 characters, not alphanumeric as Tools_Strings judges it, starting with a number as
	 * Tools_Strings.startsWithNumber judges it, or already present under the root directory.
	 * Returns true only when every check passes; an exception is logged and gives false.
	 */
	public boolean validateName(String name) {
		try {
			if (name == null) {
				JOptionPane.showMessageDialog(null, strings[0], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else if (name.length() < 3) {
				JOptionPane.showMessageDialog(null, strings[33], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
				JOptionPane.showMessageDialog(null, strings[10], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else if (Tools_Strings.startsWithNumber(name)) {
				JOptionPane.showMessageDialog(null, strings[14], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String traceFile = resolveRootPath(name);
			if (Tools_FileSystem.exists_path(traceFile)) {
				JOptionPane.showMessageDialog(null, strings[36], "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}

	/**
	 * Static array read and written only through setGuard and getGuard; the static initializer
	 * sets it to null.
	 */
	private static int[] guard;
	/**
	 * The 39 file names, header entry names and messages this class uses, filled once by the
	 * static initializer.
	 */
	private static final String[] strings;

	public void onUpdate() {
	}

	public static void setGuard(int[] v) {
		SeismicProfile.guard = v;
	}

	public static int[] getGuard() {
		return SeismicProfile.guard;
	}

	static {
		// Fills the strings table from encoded text. Each chunk is preceded by a char giving its
		// length, and every char of a chunk is XORed with the pass mask combined with a key chosen
		// by its position modulo 7. The first pass uses mask 9; once its data runs out, the data,
		// position and chunk length are reset and later chunks use mask 122. Decoded values are
		// interned and stored in order, and when the second pass ends the table is published and
		// DEFAULT_NAME is set.
		String[] decoded = new String[39];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '0';
		int pos = -1;
		setGuard(null);
		outer:
		while (true) {
			int seed = 9;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int mask = seed;
				int idx = 0;
				while (true) {
					if (charCount <= idx) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								// Stage 0 is the second pass; reaching the end of its data
								// publishes the table and leaves the outer loop.
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									break;
								}
								strings = decoded;
								DEFAULT_NAME = strings[9];
								break outer;
							default:
								// First pass: more data restarts the outer loop with mask 9;
								// otherwise the state is reset for the second pass.
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\007';
								pos = -1;
								break;
						}
						seed = 122;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int key;
					switch (idx % 7) {
						case 0:
							key = 54;
							break;
						case 1:
							key = 68;
							break;
						case 2:
							key = 99;
							break;
						case 3:
							key = 115;
							break;
						case 4:
							key = 64;
							break;
						case 5:
							key = 77;
							break;
						default:
							key = 38;
							break;
					}
					// The same mask and key applied again would restore each char, since XOR is
					// its own inverse.
					chars[idx] = (char) (chars[idx] ^ (mask ^ key));
					idx++;
				}
			}
		}
	}

}
