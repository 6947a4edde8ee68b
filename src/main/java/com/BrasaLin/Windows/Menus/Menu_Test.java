/*
 * Builds a Test menu of diagnostic actions and routes each click to one routine by comparing the
 * event source with the stored item fields. The routines print grid corners and the project data
 * path, round-trip floats through IBM encoding, split SEG-Y files into three outputs by a
 * per-trace code, and export per-survey query results from the geometry database. Failures are
 * caught and handed to ExceptionMonitor, so an action that fails is logged instead of propagating
 * into Swing's event handling.
 */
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
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.DigiStack2D;
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Windows.Refraction.Import.ImportGliDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class Menu_Test implements ActionListener {

	protected JMenu m_menu = new JMenu("Test");
	protected JMenuItem m_menuItem_SynthGathers;
	protected JMenuItem m_menuItem_Exception;
	protected JMenuItem m_menuItem_Seq;
	protected JMenuItem m_menuItem_IBM;
	protected JMenuItem m_menuItem_GLI;
	protected JMenuItem m_menuItem_Upsample;
	protected JMenuItem m_menuItem_WellSplit;
	protected JMenuItem m_menuItem_DipScan;
	protected JMenuItem m_menuItem_CatapultExport;

	protected JMenuItem m_menuItem_ConjugateGradient;
	protected JMenuItem m_menuItem_CreateJavaSeis = null;
	protected JMenuItem m_menuItem_GridTest;
	protected JMenuItem m_menuItem_Print;
	protected JMenu m_menuMath = new JMenu("Math");

	/**
	 * Only the grid-test and print items are created here. The other item fields are left null, so
	 * their branches in actionPerformed cannot match a click unless those fields are assigned.
	 */
	public Menu_Test(JMenuBar menuBar) {

		try {
			menuBar.add(m_menu);

			m_menuItem_GridTest = addMenuItem(m_menu,"Test grid code");
			m_menuItem_Print = addMenuItem(m_menu,"Print to console");

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the new item already registered with this listener, or null if creating it fails.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String text) {
		try {
			JMenuItem mi = new JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * The exception is caught inside the method, so it reaches the monitor and the method returns
	 * normally despite its throws clause.
	 */
	protected void testThrowException() throws Exception {
		try {
			throw new Exception("Sample exception");
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Only constructs a StackGizmo. Any failure in its constructor is reported to the monitor.
	 */
	public void testUpsample() {
		try {
			StackGizmo sg = new StackGizmo();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reads the traces that follow the file header in chunks and checks a 16-bit code at a fixed
	 * offset inside each trace. Traces with code 518, 519 or 520 are appended to a same-named file
	 * in the matching one of three output directories; traces with any other code are dropped.
	 */
	protected void wellSplitFile(File file) {
		try {
			Segy segy = new Segy();
			segy.setFileName(file.getAbsolutePath());
			// A file the Segy reader rejects is skipped without any message.
			if (!segy.isFileOK())
				return;
			System.out.println(file.getAbsolutePath());
			Segy_FileHeader header = segy.binaryHeader();
			int bytesPerTrace = header.BytesPerTrace;
			int numTraces = (int) segy.traceCount();
			int compOffset = 206;
			String split518Path = "/Users/user/Data/Wellington/CAS_SPLIT_518";
			String split519Path = "/Users/user/Data/Wellington/CAS_SPLIT_519";
			String split520Path = "/Users/user/Data/Wellington/CAS_SPLIT_520";
			String split518 = split518Path + "/" + file.getName();
			String split519 = split519Path + "/" + file.getName();
			String split520 = split520Path + "/" + file.getName();
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 3600);

			// Read from the input file in chunks.
			RandomAccessFile input = new RandomAccessFile(file.getAbsolutePath(), "r");
			long numInputBytes = input.length() - 3600L;
			long checkNumTraces = numInputBytes / bytesPerTrace;
			int tracesPerChunk = 5000;

			RandomAccessFile out518 = new RandomAccessFile(split518, "rw");
			RandomAccessFile out519 = new RandomAccessFile(split519, "rw");
			RandomAccessFile out520 = new RandomAccessFile(split520, "rw");

			// Copy in the file header.
			input.read(buffer.array(), 0, 3600);
			// The same 3600-byte header is written unchanged to all three outputs, so each output
			// starts with the input's header.
			out518.write(buffer.array(), 0, 3600);
			out519.write(buffer.array(), 0, 3600);
			out520.write(buffer.array(), 0, 3600);

			int numBytesPerChunk = tracesPerChunk * bytesPerTrace;
			// The chunk buffer holds 5000 traces. Setting the file's byte order makes getShort
			// read each code the way the file stores it.
			buffer = ByteBuffer_Shared.buffer(0, numBytesPerChunk);
			buffer.order(header.FileByteOrder);

			// For example, 12000 traces give chunks 0–4999, 5000–9999 and 10000–11999, and the
			// last chunk is clamped to 2000 traces. Each chunk starts at byte 3600 plus its first
			// trace index times bytesPerTrace.
			for (int nextTrace = 0; nextTrace < numTraces; nextTrace = nextTrace + tracesPerChunk) {
				int lastTraceIndex = nextTrace + tracesPerChunk - 1;
				if (lastTraceIndex >= numTraces)
					lastTraceIndex = numTraces - 1;

				int numberInThisChunk = (lastTraceIndex - nextTrace) + 1;
				int bytesInThisChunk = numberInThisChunk * bytesPerTrace;
				long offset = 3600L + ((long) nextTrace * bytesPerTrace);
				input.seek(offset);
				input.read(buffer.array(), 0, bytesInThisChunk);

				// Copy out all the type 518 traces in one block.
				for (int n = 0; n < numberInThisChunk; n++) {
					// Scanning the same chunk three times keeps each output's traces in input
					// order.
					int byteOffset = n * bytesPerTrace;
					short code = buffer.getShort(byteOffset + compOffset);
					if (code == 518)
						out518.write(buffer.array(), byteOffset, bytesPerTrace);
				}
				
				// Copy out all the type 520 traces in one block.
				for (int n = 0; n < numberInThisChunk; n++) {
					int byteOffset = n * bytesPerTrace;
					short code = buffer.getShort(byteOffset + compOffset);
					if (code == 520)
						out520.write(buffer.array(), byteOffset, bytesPerTrace);
				}
				
				// Copy out all the type 519 traces in one block.
				for (int n = 0; n < numberInThisChunk; n++) {
					int byteOffset = n * bytesPerTrace;
					short code = buffer.getShort(byteOffset + compOffset);
					if (code == 519)
						out519.write(buffer.array(), byteOffset, bytesPerTrace);
				}
			}

			input.close();
			out518.close();
			out519.close();
			out520.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Handles only a directory, and within it only the direct entries whose path ends in .sgy,
	 * compared case-sensitively. Subdirectories are not searched.
	 */
	protected void wellSplitPath(String path) {
		try {
			File file = new File(path);
			if (!file.isDirectory())
				return;

			File[] files = file.listFiles();
			for (File f : files) {
				if (f.getAbsolutePath().endsWith(".sgy"))
					wellSplitFile(f);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void wellSplit() {
		try {
			wellSplitPath("/Users/user/Data/Wellington/CAS2/CAS");

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Encodes v into the first four bytes of array as an IBM single-precision float (sign bit,
	 * excess-64 base-16 exponent, 24-bit fraction), decodes it back with Tools_ByteArray, and
	 * prints the input and the decoded value. For 1.0: exp = int(0 + 1 + 64) = 65, frac = 1/16 =
	 * 0.0625, and tf = 2^24 × 0.0625 = 0x100000, which gives the bytes 0x41 0x10 0x00 0x00.
	 */
	protected void ibm(float v, byte[] array) {
		try {
			boolean negative = false;
			if (v < 0.0f) {
				negative = true;
				v = -v;
			}

			// Taking the integer part of log16(v) + 1 puts frac in [1/16, 1), so it fits in 24
			// bits. The added 64 is the exponent bias.
			int exp = (int) ((Math.log(v) / Math.log(2.0) / 4.0) + 1.0 + 64.0);
			double frac = v / Math.pow(16.0, (exp - 64));

			double Exp24 = 1.6777216e7; // 2^24

			int tf = (int) (Exp24 * frac);

			int byte3 = tf & 255;
			tf /= 256;
			int byte2 = tf & 255;
			tf /= 256;
			int byte1 = tf & 255;

			int byte0 = exp;
			// Adding 128 sets the sign bit, so -1.0 gives byte0 = 193.
			if (negative)
				byte0 += 128;

			// convertInt maps 0–255 to the signed byte range without changing the bits; for
			// example, 193 becomes -63.
			array[3] = (byte) convertInt(byte3);
			array[2] = (byte) convertInt(byte2);
			array[1] = (byte) convertInt(byte1);
			array[0] = (byte) convertInt(byte0);

			float[] outputArray = new float[array.length / 4];
			Tools_ByteArray.populateFloatUsingIBM(array, outputArray);
			float out = outputArray[0];

			double test;
			test = frac * Math.pow(16.0, (exp - 64));

			System.out.println(String.format("%f  %f", v, out));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Values below 128 pass through unchanged. Larger values become v - 256, so 200 gives -56.
	 */
	protected int convertInt(int v) {
		try {
			if (v < 128)
				return (byte) v;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return 0;
		}
		return -(byte) (256 - v);
	}

	/**
	 * Round-trips powers of ten from 1e-5 to 1e7, in both signs, through ibm. One four-byte array
	 * is reused, and every call overwrites all four bytes.
	 */
	protected void testIBM() {
		try {
			int count = 1;
			float[] input = new float[count];
			float[] output = new float[count];
			byte[] bytes = new byte[4 * count];
			ibm(1.00e-5f, bytes);
			ibm(1.00e-4f, bytes);
			ibm(1.00e-3f, bytes);
			ibm(1.00e-2f, bytes);
			ibm(1.00e-1f, bytes);
			ibm(1.00f, bytes);
			ibm(1.00e1f, bytes);
			ibm(1.00e2f, bytes);
			ibm(1.00e3f, bytes);
			ibm(1.00e4f, bytes);
			ibm(1.00e5f, bytes);
			ibm(1.00e7f, bytes);
			ibm(-1.00e-5f, bytes);
			ibm(-1.00e-4f, bytes);
			ibm(-1.00e-3f, bytes);
			ibm(-1.00e-2f, bytes);
			ibm(-1.00e-1f, bytes);
			ibm(-1.00f, bytes);
			ibm(-1.00e1f, bytes);
			ibm(-1.00e2f, bytes);
			ibm(-1.00e3f, bytes);
			ibm(-1.00e4f, bytes);
			ibm(-1.00e5f, bytes);
			ibm(-1.00e7f, bytes);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * For each survey ID from 10 to 989, selects the given columns from tableName for that survey,
	 * ordered by POINTNUMBER. When rows come back, they are written to statics_<table>_<id>.txt in
	 * the project folder. The sql argument becomes the select list as given.
	 */
	protected void catExp(String sql, String tableName) {
		try {
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			if (!project.valid())
				return;
			String path = project.projectPath();
			IDatabaseConnection db = project.geometryDatabase();
			for (int id = 10; id < 990; id++) {
				String query = "SELECT " + sql + " FROM " + tableName + " WHERE SURVEYID = " + Integer.toString(id)
						+ " ORDER BY POINTNUMBER";
				Table_Abstract table = db.extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
				if (table.row_count() > 0) {
					String fileName = path + "/statics_" + tableName + "_" + Integer.toString(id) + ".txt";
					table.exportColumn(fileName);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void createJavaseis() {
	}

	/**
	 * Prints the expected data file path. A project at /p named Survey gives
	 * /p/Data/Survey_data.sgy_wcf.
	 */
	public void print() {

		try {
			String st = RefractionStaticsProject.singleton().projectPath()
			+ "/Data/"
			+ RefractionStaticsProject.singleton().projectName() + "_data.sgy_wcf";
			System.out.println(st);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	
	/**
	 * Prints the world X and Y ranges of the project's empty 3D grid, then its four corners. The
	 * origin is printed as bottom left, followed by the world positions of (inlineMax,
	 * crosslineMin), (inlineMin, crosslineMax) and (inlineMax, crosslineMax).
	 */
	public void gridTest() {
		try {

			Grid3D grid = RefractionStaticsProject.singleton().getEmptyGrid3D();
			
			Range_Double rangeX = new Range_Double();
			Range_Double rangeY = new Range_Double();

			grid.Java2D_RangeWorld(rangeX, rangeY, 0);
			System.out.println(String.format("X:  min = %f    max = %f", rangeX.rangeMin(),
					rangeX.rangeMax()));
			System.out.println(String.format("Y:  min = %f    max = %f", rangeY.rangeMin(),
					rangeY.rangeMax()));

			double rotation = grid.inlineAngle();
			
			double originX = grid.originX();
			double originY = grid.originY();
			double lengthX = grid.inlineBinSize() * grid.numInline();
			double x1 = grid.getWorldX(grid.inlineMax(), grid.crosslineMin());
			double y1 = grid.getWorldY(grid.inlineMax(), grid.crosslineMin());
			double lengthY = grid.crosslineBinSize() * grid.numCrossline();
			double x2 = grid.getWorldX(grid.inlineMin(), grid.crosslineMax());
			double y2 = grid.getWorldY(grid.inlineMin(), grid.crosslineMax());
			
			double x3 = grid.getWorldX(grid.inlineMax(), grid.crosslineMax());
			double y3 = grid.getWorldY(grid.inlineMax(), grid.crosslineMax());
			
			System.out.println(String.format("Bottom left:    x = %f    y = %f", 
					originX, originY));
			System.out.println(String.format("Bottom right:   x = %f    y = %f",
					x1, y1));
			System.out.println(String.format("Top left:       x = %f    y = %f",
					x2, y2));
			System.out.println(String.format("Top right:      x = %f    y = %f",
					x3, y3));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}



	/**
	 * Each branch matches the source by identity and returns after its action. The
	 * synthetic-gather branch has no return, but no later check can match the same source.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			if (e.getSource() == m_menuItem_ConjugateGradient) {
				ComplexMatrix_Tools.testConjugateGradientSolution();
				return;
			}
			if (e.getSource() == m_menuItem_CreateJavaSeis) {
				createJavaseis();
				return;
			}
			if (e.getSource() == m_menuItem_CatapultExport) {
				// Requires a valid project. A cancelled or empty query dialog ends the action;
				// otherwise the same select list is exported for both the Shot and Receiver
				// tables.
				if (!project.valid())
					return;
				String sql = JOptionPane.showInputDialog(null, "Query statement", "SQL", JOptionPane.PLAIN_MESSAGE);
				if (sql == null)
					return;
				if (sql.length() < 1)
					return;
				catExp(sql, "Shot");
				catExp(sql, "Receiver");
				return;
			}
			if (e.getSource() == m_menuItem_SynthGathers) {
				// Flips the shared project flag and relabels the item to offer the opposite state.
				project.SubstituteSyntheticGather = !project.SubstituteSyntheticGather;
				if (project.SubstituteSyntheticGather)
					m_menuItem_SynthGathers.setText("Turn synthetics gathers off");
				else
					m_menuItem_SynthGathers.setText("Turn synthetics gathers on");
			}
			if (e.getSource() == m_menuItem_DipScan) {
				DigiStack2D.testWithSine();
				return;
			}
			
			if (e.getSource() == m_menuItem_IBM) {
				testIBM();
				return;
			}
			if (e.getSource() == m_menuItem_Upsample) {
				testUpsample();
				return;
			}
			if (e.getSource() == m_menuItem_WellSplit) {
				wellSplit();
				return;
			}
			if (e.getSource() == m_menuItem_Exception) {
				testThrowException();
				return;
			}
			if (e.getSource() == m_menuItem_GLI) {
				new ImportGliDialog();
				return;
			}
			if (e.getSource() == m_menuItem_GridTest) {
				gridTest();
				return;
			}
			
			if (e.getSource() == m_menuItem_Print) {
				print();
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
