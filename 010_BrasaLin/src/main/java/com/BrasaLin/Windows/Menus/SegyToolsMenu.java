package com.BrasaLin.Windows.Menus;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.ComplexMatrix_Tools;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Stack.StackWindow;
import com.BrasaLin.Stack.StackProcessor;
import com.BrasaLin.Windows.Refraction.Import.ImportWindow;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class SegyToolsMenu implements ActionListener {

	protected javax.swing.JMenu mainMenu;
	protected javax.swing.JMenuItem toggleItem;
	protected javax.swing.JMenuItem testItem;
	protected javax.swing.JMenuItem writeFloatTestItem;
	protected javax.swing.JMenuItem placeholderItem;
	protected javax.swing.JMenuItem importItem;
	protected javax.swing.JMenuItem stackWindowItem;
	protected javax.swing.JMenuItem splitItem;
	protected javax.swing.JMenuItem stackItem;
	protected javax.swing.JMenuItem exportItem;
	protected javax.swing.JMenuItem conjugateTestItem;
	protected javax.swing.JMenuItem noopItem;
	protected javax.swing.JMenuItem geometryItem;
	protected javax.swing.JMenuItem projectInfoItem;
	protected javax.swing.JMenu secondaryMenu;

	public SegyToolsMenu(final javax.swing.JMenuBar menuBar) {
		super();
		mainMenu = new javax.swing.JMenu(LABELS[22]);
		noopItem = null;
		secondaryMenu = new javax.swing.JMenu(LABELS[21]);
		try {
			menuBar.add(mainMenu);
			this.geometryItem = addMenuItem(mainMenu, LABELS[16]);
			this.projectInfoItem = addMenuItem(mainMenu, LABELS[2]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected javax.swing.JMenuItem addMenuItem(final javax.swing.JMenu parent,
			final String title) {
		try {
			final javax.swing.JMenuItem menuItem = new javax.swing.JMenuItem(
					title);
			parent.add(menuItem);
			menuItem.addActionListener(this);
			return menuItem;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}

	}

	protected void raiseError() throws Exception {
		try {
			throw new Exception(LABELS[4]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void openStackWindow() {
		try {
			new StackWindow();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// Copies each trace into one of three files, chosen by the short value
	// at byte 206 of the trace (518, 519 or 520).
	protected void splitSegyFile(File segyFile) {
		try {
			Segy segy = new Segy();
			segy.setFileName(segyFile.getAbsolutePath());
			if (!segy.isFileOK()) {
				return;
			}
			System.out.println(segyFile.getAbsolutePath());
			Segy_FileHeader header = segy.binaryHeader();
			final int traceByteCount = header.traceByteCount;
			int traceCount = (int) segy.traceCount();
			int traceIndex = 0;

			int traceFlagPosition = 206;

			RandomAccessFile outputFile518 = null;
			RandomAccessFile outputFile519 = null;
			RandomAccessFile outputFile520 = null;

			String outputFileName518 = LABELS[24]
					+ "" + segyFile.getName();
			String outputFileName519 = LABELS[10]
					+ "" + segyFile.getName();
			String outputFileName520 = LABELS[26]
					+ "" + segyFile.getName();

			ByteBuffer fileHeader = ByteBuffer_Shared.buffer(0, 3600);

			RandomAccessFile inputFile = new RandomAccessFile(segyFile.getAbsolutePath(),
					"");

			long traceStartPosition = 3600;
			long traceByteReadCount = (inputFile.length() - traceStartPosition);
			long totalTraces = traceByteReadCount / traceByteCount;

			int bulkTraces = 5000;

			outputFile518 = new RandomAccessFile(outputFileName518,
					LABELS[13]);
			outputFile519 = new RandomAccessFile(outputFileName519,
					LABELS[14]);
			outputFile520 = new RandomAccessFile(outputFileName520,
					LABELS[14]);
			inputFile.read(fileHeader.array(), 0, 3600);
			outputFile518.write(fileHeader.array(), 0, 3600);
			outputFile519.write(fileHeader.array(), 0, 3600);
			outputFile520.write(fileHeader.array(), 0, 3600);
			int bulkByteCount = bulkTraces * traceByteCount;

			fileHeader = ByteBuffer_Shared.buffer(0, bulkByteCount);
			fileHeader.order(header.byteOrder);

			while (traceIndex < traceCount) {

				int toReadTraceIndex = traceIndex + bulkTraces - 1;
				if (getCurrentKey() != null) {
					return;
				}
				if (toReadTraceIndex >= traceCount) {
					toReadTraceIndex = traceCount - 1;
				}

				int toReadTraceCount = toReadTraceIndex - traceIndex + 1;
				bulkByteCount = traceByteCount * toReadTraceCount;
				traceStartPosition = 3600 + (long) traceIndex
						* (long) traceByteCount;
				inputFile.seek(traceStartPosition);
				inputFile.read(fileHeader.array(), 0,
						bulkByteCount);

				for (int byteOffsetIndex = 0; getCurrentKey() == null
						&& byteOffsetIndex < toReadTraceCount; byteOffsetIndex++) {
					int traceStartBytes = byteOffsetIndex * traceByteCount;
					int traceFlag = fileHeader
							.getShort(traceStartBytes + traceFlagPosition);
					if (getCurrentKey() == null
							&& traceFlag == 518) {
						outputFile518.write(fileHeader.array(),
								traceStartBytes, traceByteCount);
					}
				}

				for (int byteOffsetIndex = 0; getCurrentKey() == null
						&& byteOffsetIndex < toReadTraceCount; byteOffsetIndex++) {
					int traceStartBytes = byteOffsetIndex * traceByteCount;
					int traceFlag = fileHeader
							.getShort(traceStartBytes + traceFlagPosition);
					if (getCurrentKey() == null
							&& traceFlag == 520) {
						outputFile520.write(fileHeader.array(),
								traceStartBytes, traceByteCount);
					}
				}
				for (int byteOffsetIndex = 0; getCurrentKey() == null
						&& byteOffsetIndex < toReadTraceCount; byteOffsetIndex++) {
					int traceStartBytes = byteOffsetIndex * traceByteCount;
					int traceFlag = fileHeader
							.getShort(traceStartBytes + traceFlagPosition);
					if (getCurrentKey() == null
							&& traceFlag == 519) {
						outputFile519.write(fileHeader.array(),
								traceStartBytes, traceByteCount);
					}
				}
				traceIndex = toReadTraceIndex + 1;
			}
			inputFile.close();
			outputFile518.close();
			outputFile519.close();
			outputFile520.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected void processDirectory(String directoryName) {
		try {
			File directory = new File(directoryName);
			if (!directory.isDirectory()) {
				return;
			}
			File[] files = directory.listFiles();
			for (File file : files) {
				if (getCurrentKey() != null) {
					return;
				}
				if (file.getAbsolutePath().endsWith(LABELS[5])) {
					splitSegyFile(file);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void testItem() {
		try {
			processDirectory(LABELS[3]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void writeIbmFloat(float oldFloat, byte bufferArray[]) {
		try {
			boolean negative = false;
			if (oldFloat < 0) {
				negative = true;
				oldFloat = -oldFloat;
			}
			int power = (int) (Math.log(oldFloat) / Math.log(2) / 4
					+ 1D + 64D);

			double mantissa = (oldFloat / Math.pow(16, power
					- 64));

			int a = (int) (mantissa * Math.pow(2, 24));
			int b = a & 255;
			a = a / 256;
			int c = a & 255;
			a = a / 256;
			int d = a & 255;
			int exponentByte = power;
			if (negative) {
				exponentByte += 128;
			}
			bufferArray[3] = (byte) toSignedByte(b);
			bufferArray[2] = (byte) toSignedByte(c);
			bufferArray[1] = (byte) toSignedByte(d);
			bufferArray[0] = (byte) toSignedByte(exponentByte);

			float newFloat[] = new float[bufferArray.length
					/ 4];
			Tools_ByteArray.populateFloatUsingIBM(
					bufferArray, newFloat);
			float temp = newFloat[0];

			temp = 0;
			double verify = mantissa
					* Math.pow(16, power - 64);
			System.out.println(String.format(LABELS[8],
					oldFloat, newFloat[0]));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected int toSignedByte(int value) {
		try {
			if (value < 128) {
				return (byte) (value);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return 0;
		}
		return -(byte) (256 - value);
	}

	protected void writeFloatTestValues() {
		try {
			// 10^-5 to 10^7
			int floatCount = 1;
			float floats[] = new float[floatCount];
			float readFloats[] = new float[floatCount];
			byte byteArray[] = new byte[floatCount * 4];
			float five = 0.00001f;
			float four = 0.0001f;
			float three = 0.001f;
			float two = 0.01f;
			float one = 0.1f;
			float zeroPointZero = 1;
			float onePointZero = 10;
			float twoPointZero = 100;
			float threePointZero = 1000;
			float fourPointZero = 10000;
			float fivePointZero = 100000;
			float sixPointZero = 10000000;

			writeIbmFloat(five, byteArray);
			writeIbmFloat(four, byteArray);
			writeIbmFloat(three, byteArray);
			writeIbmFloat(two, byteArray);
			writeIbmFloat(one, byteArray);
			writeIbmFloat(zeroPointZero, byteArray);
			writeIbmFloat(onePointZero, byteArray);
			writeIbmFloat(twoPointZero, byteArray);
			writeIbmFloat(threePointZero, byteArray);
			writeIbmFloat(fourPointZero, byteArray);
			writeIbmFloat(fivePointZero, byteArray);
			writeIbmFloat(sixPointZero, byteArray);

			writeIbmFloat(-five, byteArray);
			writeIbmFloat(-four, byteArray);
			writeIbmFloat(-three, byteArray);
			writeIbmFloat(-two, byteArray);
			writeIbmFloat(-one, byteArray);
			writeIbmFloat(-zeroPointZero, byteArray);
			writeIbmFloat(-onePointZero, byteArray);
			writeIbmFloat(-twoPointZero, byteArray);
			writeIbmFloat(-threePointZero, byteArray);
			writeIbmFloat(-fourPointZero, byteArray);
			writeIbmFloat(-fivePointZero, byteArray);
			writeIbmFloat(-sixPointZero, byteArray);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void exportTables(String exportDestination, String tablePrefix) {
		try {
			RefractionModel model = RefractionModel.getInstance();
			if (!model.isProjectOpen()) {
				return;
			}
			final String projectPath = model.projectPath();
			final JdbcSession database = model.getDatabase();
			for (int sourceID = 10; getCurrentKey() == null
					&& sourceID < 990; sourceID++) {
				String shotID = Integer.toString(sourceID);
				String tableName = tablePrefix;
				String whereClause = LABELS[11]
						+ exportDestination + LABELS[19] + tableName
						+ LABELS[18] + shotID + LABELS[7];
				Table_Abstract temp = database.queryTable(
						tableName, whereClause, Pecos.B);
				if (getCurrentKey() == null
						&& temp.row_count() > 0) {
					tableName = Integer.toString(sourceID);
					String filename = projectPath + LABELS[32]
							+ tablePrefix + "" + tableName
							+ LABELS[30];
					temp.exportColumn(filename);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void placeholderAction() {
		try {

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void showProjectInfo() {
		try {
			String projectPath = RefractionModel.getInstance().projectPath();
			String projectName = RefractionModel.getInstance().projectName();
			System.out.println(projectPath + LABELS[0] + projectName
					+ LABELS[28]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void printGeometry() {
		try {
			InterpolationGrid grid = RefractionModel.getInstance().getInterpolationGrid();
			Range_Double inlineRange = new Range_Double();
			Range_Double crosslineRange = new Range_Double();
			grid.fillRanges(inlineRange, crosslineRange, 0);
			System.out.println(String.format(LABELS[17],
					inlineRange.rangeMin(), inlineRange.rangeMax()));
			System.out.println(String.format(LABELS[31],
					crosslineRange.rangeMin(), crosslineRange.rangeMax()));
			grid.inlineAngle();
			double x0 = grid.originX();
			double y0 = grid.originY();
			double xI = 0;
			double yI = 0;
			double xX = 0;
			double yX = 0;
			xI = grid.inlineBinSize() * grid.numInline();
			xI = grid.getWorldX(grid.inlineMax(), grid.crosslineMin());
			yI = grid.getWorldY(grid.inlineMax(), grid.crosslineMin());
			xX = grid.crosslineBinSize() * grid.numCrossline();
			xX = grid.getWorldX(grid.inlineMin(), grid.crosslineMax());
			yX = grid.getWorldY(grid.inlineMin(), grid.crosslineMax());
			double xIX = grid.getWorldX(grid.inlineMax(), grid.crosslineMax());
			double yXI = grid.getWorldY(grid.inlineMax(), grid.crosslineMax());
			System.out.println(String.format(LABELS[25], x0, y0));
			System.out.println(String.format(LABELS[15], xI, yI));
			System.out.println(String.format(LABELS[23], xX, yX));
			System.out.println(String.format(LABELS[27], xIX, yXI));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void actionPerformed(final java.awt.event.ActionEvent evt) {
		try {
			RefractionModel model = RefractionModel.getInstance();
			if (evt.getSource() == conjugateTestItem) {
				ComplexMatrix_Tools.testConjugateGradientSolution();
			} else if (evt.getSource() == noopItem) {
				placeholderAction();
			} else if (evt.getSource() == exportItem) {
				if (!model.isProjectOpen()) {
					return;
				}
				String destination = javax.swing.JOptionPane.showInputDialog(
						null, LABELS[9], LABELS[6],
						javax.swing.JOptionPane.PLAIN_MESSAGE);
				if (destination == null || destination.length() < 1) {
					return;
				}
				exportTables(destination, LABELS[20]);

				exportTables(destination, LABELS[12]);
			} else if (evt.getSource() == toggleItem) {
				model.enabled = !model.enabled;
				if (model.enabled) {
					toggleItem.setText(LABELS[29]);
				} else {
					toggleItem.setText(LABELS[1]);
				}
			} else if (evt.getSource() == stackItem) {
				StackProcessor.runStack();
			} else if (evt.getSource() == placeholderItem) {
				writeFloatTestValues();
			} else if (evt.getSource() == stackWindowItem) {
				openStackWindow();
			} else if (evt.getSource() == splitItem) {
				testItem();
			} else if (evt.getSource() == testItem) {
				raiseError();
			} else if (evt.getSource() == importItem) {
				new ImportWindow();
			} else if (evt.getSource() == geometryItem) {
				printGeometry();
			} else if (evt.getSource() == projectInfoItem) {
				showProjectInfo();
			} else {
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static String currentKey = null;

	public static void setCurrentKey(String key) {
		currentKey = key;
	}

	public static String getCurrentKey() {
		return currentKey;
	}

	private static final String LABELS[];
	static {
		setCurrentKey(null);
		String[] labels = new String[33];
		int labelCount = 0;
		// Two encoded parts, each with its first chunk length and its salt;
		// every following chunk length is stored in front of the chunk.
		String[] encodedParts = { "", "" };
		char[] firstChunkLengths = { '\u0006', '\u0018' };
		int[] salts = { 30, 65 };
		for (int part = 0; part < encodedParts.length; part++) {
			String encoded = encodedParts[part];
			int encodedLength = encoded.length();
			char delimiter = firstChunkLengths[part];
			int position = -1;
			do {
				position++;
				String text = encoded.substring(position, position
						+ delimiter);
				char[] chars = text.toCharArray();
				for (int charIndex = 0; charIndex < chars.length; charIndex++) {
					chars[charIndex] = (char) (chars[charIndex] ^ (salts[part] ^ ((charIndex % 7 == 0)
							? 18
							: (charIndex % 7 == 1) ? 4
									: (charIndex % 7 == 2) ? 107
											: (charIndex % 7 == 3) ? 107
													: (charIndex % 7 == 4) ? 107
															: (charIndex % 7 == 5) ? 77
																	: 101)));
				}
				labels[labelCount++] = new String(chars).intern();
				position += delimiter;
				if (position < encodedLength) {
					delimiter = encoded.charAt(position);
				}
			} while (position < encodedLength);
		}
		LABELS = labels;
	}
}
