package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.PickTarget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BinGrid implements PickTarget {
	protected ArrayList<Bin> bins = new ArrayList<Bin>();
	protected String fileName;
	public double selectedCenterX;
	public double selectedCenterY;
	public int selectedIndexX;
	public int selectedIndexY;
	protected double binSize;
	protected double radius;
	protected double radiusSquared;
	public boolean loaded = false;
	private static final String[] STRINGS;

	static {
		// the strings are stored xor-encoded in two length-prefixed parts
		String[] decoded = new String[14];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = '1';
		int pos = -1;
		int key = 98;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; ++i) {
				int mix;
				switch (i % 7) {
				case 0:
					mix = 51;
					break;
				case 1:
					mix = 115;
					break;
				case 2:
					mix = 110;
					break;
				case 3:
					mix = 85;
					break;
				case 4:
					mix = 123;
					break;
				case 5:
					mix = 12;
					break;
				default:
					mix = 2;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mix));
			}
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			data = "";
			dataLength = data.length();
			segmentLength = 2;
			pos = -1;
			key = 32;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	public BinGrid(String fileName) {
		try {
			this.fileName = fileName;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void compact() {
		boolean s = LoopGuard.shouldStop();
		try {
			for (Bin bin : bins) {
				bin.compact();
				if (s == true)
					return;
			}
			System.gc();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void save() {
		boolean s = LoopGuard.shouldContinue();
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, STRINGS[6]);
			int magic = 34553;
			int version = 1000;
			for (int i = bins.size() - 1; i >= 0; --i) {
				Bin bin = bins.get(i);
				if (s == false) {
					magic = i;
					version = bin.count;
					break;
				}
				if (bin.count < 1)
					bins.remove(i);
			}
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000) {
				int n = binCount();
				file.writeInt(n);
				for (Bin bin : bins) {
					bin.write(file);
					if (s == false)
						return;
				}
			}
			file.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void load() {
		boolean s = LoopGuard.shouldStop();
		try {
			clear();
			if (Tools_FileSystem.exists_file(fileName) == false)
				return;
			RandomAccessFile file = new RandomAccessFile(fileName, STRINGS[12]);
			int magic = file.readInt();
			if (magic != 34553)
				throw new Exception(STRINGS[3]);

			int version = file.readInt();
			if (version == 1000) {
				int n = file.readInt();
				for (int i = 0; i < n; ++i) {
					bins.add(new Bin(file));
					if (s == true)
						return;
				}
			}
			file.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public boolean hasBins() {
		return bins.size() > 0;
	}

	public int binCount() {
		return bins.size();
	}

	public void reset() {
		try {
			clear();
			save();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void clear() {
		try {

			System.out.println(STRINGS[0]);
			bins.clear();
			System.gc();
			System.gc();
			System.gc();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public boolean addNearestTraces(Ensemble ensemble, int x, int y) {
		boolean s = LoopGuard.shouldContinue();
		try {
			ensemble.clearTraces(false);
			int distance = 1000000;
			Bin selectedBin = null;
			boolean interrupted = false;
			for (Bin bin : bins) {
				if (s == false) {
					interrupted = true;
					break;
				}
				if (bin.count > 1) {
					int e = Math.abs(x - bin.indexX) + Math.abs(y - bin.indexY);
					if (e < distance) {
						distance = e;
						selectedBin = bin;
					}
				}
			}
			int indexXCol = 0;
			if (interrupted == false) {
				if (selectedBin == null)
					return false;

				selectedCenterX = selectedBin.centerX;
				selectedCenterY = selectedBin.centerY;
				selectedIndexX = selectedBin.indexX;
				selectedIndexY = selectedBin.indexY;

				indexXCol = ensemble.dictionary().addEntry(STRINGS[8], STRINGS[10], DataType.Int);
			}
			int indexYCol = ensemble.dictionary().addEntry(STRINGS[2], STRINGS[11], DataType.Int);
			int sxCol = ensemble.dictionary().addEntry(STRINGS[2], STRINGS[7], DataType.Float);
			int syCol = ensemble.dictionary().addEntry(STRINGS[2], STRINGS[1], DataType.Float);

			// after an interrupted scan selectedBin is still null and this fails into the handler below
			for (int i = 0; i < selectedBin.count; ++i) {
				EnsembleTrace trace = ensemble.addTrace();
				trace.header().putInt(indexXCol, selectedBin.firstInts[i]);
				trace.header().putInt(indexYCol, selectedBin.secondInts[i]);
				trace.header().putFloat(sxCol, selectedBin.firstFloats[i]);
				trace.header().putFloat(syCol, selectedBin.secondFloats[i]);
				if (s == false)
					return true;
			}

			RefractionContext.instance().showEnsemble(ensemble, true, true);

			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}

	public void buildGrid(double binSize, double radius) {
		boolean s = LoopGuard.shouldContinue();
		try {
			this.radius = radius;
			radiusSquared = (radius * radius);
			this.binSize = binSize;
			bins.clear();
			Range_Double xRange = new Range_Double();
			Range_Double yRange = new Range_Double();
			RefractionContext.instance().shotTable().column_range(STRINGS[13], xRange);
			RefractionContext.instance().shotTable().column_range(STRINGS[9], yRange);
			RefractionContext.instance().receiverTable().column_range(STRINGS[5], xRange);
			RefractionContext.instance().receiverTable().column_range(STRINGS[4], yRange);

			for (double x = xRange.rangeMin() + 0.5 * binSize; x < xRange.rangeMax() && s == true; x += binSize) {
				for (double y = yRange.rangeMin() + 0.5 * binSize; y < yRange.rangeMax(); y += binSize) {
					Bin bin = new Bin(x, y);
					bins.add(bin);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void addSample(double sx, double sy, int rxIndexX, int rxIndexY, float rxX, float rxY) {
		boolean s = LoopGuard.shouldStop();
		try {
			for (Bin bin : bins) {
				double dx = sx - bin.centerX;
				double dy = sy - bin.centerY;
				if (s == true)
					return;
				if (dx * dx + dy * dy < radiusSquared) {
					int row = bin.table.row_increment();
					bin.table.putInt(row, bin.firstIntColumn, rxIndexX);
					bin.table.putInt(row, bin.secondIntColumn, rxIndexY);
					bin.table.putFloat(row, bin.firstFloatColumn, rxX);
					bin.table.putFloat(row, bin.secondFloatColumn, rxY);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void paint(PaintContext paint, int fontIndex) {
		boolean s = LoopGuard.shouldStop();
		try {
			if (paint.toolMode != 0)
				return;
			BlendSettings blend = paint.blend;
			Graphics2D g = paint.graphics;

			double sx = blend.scaleX();
			double sy = blend.scaleY();
			double ax = blend.offsetX();
			double ay = blend.offsetY();

			int d = 13;
			int h = d / 2;
			g.setColor(Color.magenta);
			for (Bin bin : bins) {
				if (s == true)
					return;
				if (bin.count > 0) {
					bin.indexX = (int) (sx * bin.centerX + ax);
					bin.indexY = (int) (sy * bin.centerY + ay);
					g.drawOval(bin.indexX - h, bin.indexY - h, d, d);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean isSelected(int id) {
		return false;
	}

	@Override
	public int selectedIndex(int id) {
		return 0;
	}

	@Override
	public void expandExtent(Range_Double xRange, Range_Double yRange, int id) {
		boolean s = LoopGuard.shouldContinue();
		try {
			for (Bin bin : bins) {
				if (s == false)
					break;
				if (bin.count > 0) {
					xRange.expandRange(bin.centerX);
					yRange.expandRange(bin.centerY);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected class Bin {

		public double centerX;
		public double centerY;
		public int indexX;
		public int indexY;

		protected Table_Abstract table = new Table_Memory();
		protected int firstIntColumn;
		protected int secondIntColumn;
		protected int firstFloatColumn;
		protected int secondFloatColumn;
		public int count = 0;
		public int[] firstInts;
		public int[] secondInts;
		public float[] firstFloats;
		public float[] secondFloats;
		private static final String[] BIN_STRINGS;

		static {
			// the strings are stored xor-encoded in two length-prefixed parts
			String[] decoded = new String[10];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			int segmentLength = '\u0006';
			int pos = -1;
			int key = 27;
			boolean secondPart = false;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
				for (int i = 0; i < chars.length; ++i) {
					int mix;
					switch (i % 7) {
					case 0:
						mix = 59;
						break;
					case 1:
						mix = 68;
						break;
					case 2:
						mix = 29;
						break;
					case 3:
						mix = 126;
						break;
					case 4:
						mix = 87;
						break;
					case 5:
						mix = 75;
						break;
					default:
						mix = 56;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mix));
				}
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos < dataLength) {
					segmentLength = data.charAt(pos);
					continue;
				}
				if (secondPart)
					break;
				data = "";
				dataLength = data.length();
				segmentLength = 6;
				pos = -1;
				key = 32;
				secondPart = true;
			}
			BIN_STRINGS = decoded;
		}

		public Bin(RandomAccessFile file) throws Exception {
			boolean s = LoopGuard.shouldContinue();

			try {
				int magic = file.readInt();
				if (magic != 876332)
					throw new Exception(BIN_STRINGS[9]);

				int version = file.readInt();
				firstIntColumn = table.column_append(BIN_STRINGS[1], DataType.Int);
				secondIntColumn = table.column_append(BIN_STRINGS[5], DataType.Int);
				firstFloatColumn = table.column_append(BIN_STRINGS[3], DataType.Float);
				secondFloatColumn = table.column_append(BIN_STRINGS[0], DataType.Float);

				if (version == 1000) {
					centerX = file.readDouble();
					centerY = file.readDouble();

					count = file.readInt();
					for (int i = 0; i < count; ++i) {
						int row = table.row_increment();
						table.putInt(row, firstIntColumn, file.readInt());
						table.putInt(row, secondIntColumn, file.readInt());
						table.putFloat(row, firstFloatColumn, file.readFloat());
						table.putFloat(row, secondFloatColumn, file.readFloat());
						if (s == false)
							throw new Exception(BIN_STRINGS[2]);
					}
					compact();
					if (s == false)
						throw new Exception(BIN_STRINGS[2]);
				} else if (version == 1001) {
					table = null;
					centerX = file.readDouble();
					centerY = file.readDouble();
					count = file.readInt();
					firstInts = new int[count];
					secondInts = new int[count];
					firstFloats = new float[count];
					secondFloats = new float[count];
					int v = 4 * 4 * count;
					ByteBuffer buffer = ByteBuffer_Shared.buffer(0, v);
					file.read(buffer.array(), 0, v);
					for (int i = 0; i < count; ++i) {
						firstInts[i] = buffer.getInt();
						secondInts[i] = buffer.getInt();
						firstFloats[i] = buffer.getFloat();
						secondFloats[i] = buffer.getFloat();
						if (s == false)
							break;
					}
					if (s == false && count < 1)
						throw new Exception(BIN_STRINGS[2]);
				} else {
					throw new Exception(BIN_STRINGS[2]);
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				throw e;
			}
			if (RefractionContext.activeSession() == null)
				LoopGuard.setStop(s == false);
		}

		public Bin(double centerX, double centerY) {
			try {
				table = new Table_Memory();
				this.centerX = centerX;
				this.centerY = centerY;

				firstIntColumn = table.column_append(BIN_STRINGS[8], DataType.Int);
				secondIntColumn = table.column_append(BIN_STRINGS[7], DataType.Int);
				firstFloatColumn = table.column_append(BIN_STRINGS[6], DataType.Float);
				secondFloatColumn = table.column_append(BIN_STRINGS[4], DataType.Float);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		public void compact() {
			boolean s = LoopGuard.shouldContinue();
			try {
				if (table == null)
					return;

				count = table.row_count();
				if (count < 0)
					return;
				firstInts = new int[count];
				secondInts = new int[count];
				firstFloats = new float[count];
				secondFloats = new float[count];
				for (int i = 0; i < count; ++i) {
					firstInts[i] = table.getInt(i, firstIntColumn);
					secondInts[i] = table.getInt(i, secondIntColumn);
					firstFloats[i] = table.getFloat(i, firstFloatColumn);
					secondFloats[i] = table.getFloat(i, secondFloatColumn);
					if (s == false)
						return;
				}
				table = null;
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		public void write(RandomAccessFile file) {
			boolean s = LoopGuard.shouldStop();
			try {
				if (count < 1)
					return;

				int magic = 876332;
				int version = 1001;

				file.writeInt(magic);
				file.writeInt(version);

				if (version == 1001) {

					file.writeDouble(centerX);
					file.writeDouble(centerY);
					int v = 4 * 4 * count;
					ByteBuffer buffer = ByteBuffer_Shared.buffer(0, v);
					file.writeInt(count);
					for (int i = 0; i < count; ++i) {
						buffer.putInt(firstInts[i]);
						buffer.putInt(secondInts[i]);
						buffer.putFloat(firstFloats[i]);
						buffer.putFloat(secondFloats[i]);
						if (s == true)
							return;
					}
					file.write(buffer.array(), 0, v);
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
	}

	@Override
	public void paintSelection(PaintContext paint) {
	}

	@Override
	public void expandRange(Range_Double range, int id) {
	}
}
