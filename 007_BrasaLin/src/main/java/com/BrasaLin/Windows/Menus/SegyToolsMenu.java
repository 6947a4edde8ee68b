/*
 * A Swing menu whose handler runs SEG-Y and project utilities: it splits SEG-Y files into three
 * output files by a per-trace header value, round-trips floats through the IBM float format,
 * exports numbered project tables, and prints grid corners or the project path. The constructor
 * adds the menu to the bar and creates the geometry and path items through addItem, which
 * registers this object as the listener for each item. Every click reaches actionPerformed, which
 * compares the event source with each item field and calls the matching utility. Menu texts, file
 * names and format patterns come from the static string table by index. Errors are passed to
 * ExceptionMonitor instead of being thrown.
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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.StackManager;
import com.BrasaLin.Stack.StackWindow;
import com.BrasaLin.Windows.Refraction.Import.ImportDialog2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Each item field is matched by identity in actionPerformed; a field that was never assigned stays
 * null and so never equals an event source.
 */
public class SegyToolsMenu implements ActionListener {
	protected JMenu mainMenu;
	protected JMenuItem toggleMenuItem;
	protected JMenuItem notImplementedItem;
	protected JMenuItem floatTestItem;
	protected JMenuItem placeholderItem;
	protected JMenuItem importItem;
	protected JMenuItem stackItem;
	protected JMenuItem exportItem;
	protected JMenuItem stackManagerItem;
	protected JMenuItem projectItem;
	protected JMenuItem matrixTestItem;
	protected JMenuItem unusedItem;
	protected JMenuItem geometryItem;
	protected JMenuItem pathItem;
	protected JMenu helpMenu;
	
	/**
	 * Set to 51 by the static initializer; getInterruptCode reports an interrupt only while this
	 * is 0.
	 */
	private static int flag;
	/**
	 * Filled once by the static initializer; every method reads its texts by fixed index, so the
	 * order of entries must not change.
	 */
	private static final String[] strings;
	
	// Decodes the menu and message texts into the string table.
	static {
		String[] decoded = new String[34];
		int count = 0;
		setFlag(51);
		String encoded = "";
		int encodedLength = "".length();
		// Each chunk's length is read from the character that follows the previous chunk; this
		// first length applies to the first chunk.
		int chunkLength = 6;
		int pos = -1;
		outer:
		while (true) {
			int key = 22;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					switch (idx % 7) {
						case 0:
							mask = 18;
							break;
						case 1:
							mask = 44;
							break;
						case 2:
							mask = 103;
							break;
						case 3:
							mask = 42;
							break;
						case 4:
							mask = 121;
							break;
						case 5:
							mask = 69;
							break;
						default:
							mask = 119;
							break;
					}
					// Each character is XORed with the current key combined with a mask that
					// repeats every seven positions.
					chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						// Stage 0 is the second pass, which uses key 50; it stores into the same
						// array and ends by publishing it to strings.
						if ((pos += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(pos);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(pos);
							continue outer;
						}
						// The first pass, which uses key 22, is finished: the second text is
						// loaded and the first chunk length is reset to 16.
						encoded = "";
						encodedLength = "".length();
						chunkLength = 16;
						pos = -1;
						break;
				}
				key = 50;
				pos++;
				chunk = encoded.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}
	
	/**
	 * Only the geometry and path items are created here, so only those two branches of
	 * actionPerformed can be reached from this menu.
	 */
	public SegyToolsMenu(JMenuBar menuBar) {
		mainMenu = new JMenu(strings[8]);
		unusedItem = null;
		helpMenu = new JMenu(strings[6]);
		
		try {
			menuBar.add(mainMenu);
			geometryItem = addItem(mainMenu, strings[1]);
			pathItem = addItem(mainMenu, strings[2]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	Create a menu item with the specified text, add it to the menu and register this object as its ActionListener. Return null if an error occurs. 
	**/
	protected JMenuItem addItem(JMenu menu, String text) {
		try {
			JMenuItem item = new JMenuItem(text);
			menu.add(item);
			// Registering this object routes every item's clicks to the single actionPerformed
			// dispatcher.
			item.addActionListener(this);
			return item;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	/**
	Report through the ExceptionMonitor that there is no feature (yet) for this menu item. 
	**/
	protected void notImplemented() throws Exception {
		// The exception is thrown and caught at once so that ExceptionMonitor records it with a
		// stack trace; it never reaches the caller despite the throws clause.
		try {
			throw new Exception(strings[32]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void openStackWindow() {
		try {
			new StackWindow();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Copies the 3600-byte file header to three output files, then appends each trace to one of
	 * them according to the short at byte 206 of the trace.
	 */
	protected void convertSegyFile(File f) {
		// Read once before the loop, so a later change to the flag does not stop a conversion that
		// is already running.
		int interrupt = getInterruptCode();
		try {
			Segy segy = new Segy();
			segy.setFileName(f.getAbsolutePath());
			if (!segy.isFileOK())
				return;
			System.out.println(f.getAbsolutePath());
			Segy_FileHeader header = segy.binaryHeader();
			int d = header.traceByteLength;
			int ntrace = (int)segy.traceCount();
			int i_trace;
			int ntr = 5000;
			int y;
			int temp;
			ByteBuffer bb;
			// Each output name is a table prefix followed by the input file's name.
			String id = strings[4]+""+f.getName();
			String idh = strings[25]+""+f.getName();
			String idt = strings[17]+""+f.getName();
			bb = ByteBuffer_Shared.buffer(0, 3600);
			RandomAccessFile r = new RandomAccessFile(f.getAbsolutePath(), "");
			long nIbmBytes = r.length()-3600;
			long ntra = nIbmBytes/(long)d;
			RandomAccessFile rf = new RandomAccessFile(id, strings[14]);
			RandomAccessFile rfh = new RandomAccessFile(idh, strings[29]);
			RandomAccessFile rft = new RandomAccessFile(idt, strings[29]);
			// The same header bytes are written first to each output, so each output starts with
			// the full input header.
			r.read(bb.array(), 0, 3600);
			rf.write(bb.array(), 0, 3600);
			rfh.write(bb.array(), 0, 3600);
			rft.write(bb.array(), 0, 3600);
			
			// The buffer holds ntr traces of d bytes each and is reused for every block.
			y = ntr*d;
			bb = ByteBuffer_Shared.buffer(0, y);
			// The trace values are read with the byte order taken from the binary header.
			bb.order(header.byteOrder);
			
			// Traces are read in blocks of up to 5000. For example, with ntrace = 12000 the blocks
			// start at 0, 5000 and 10000, and the last block has ntr1 = 2000 traces.
			for (i_trace=0; i_trace<ntrace; ) {
				temp = i_trace+ntr-1;
				if (interrupt != 0)
					return;
				if (temp >= ntrace)
					temp = ntrace-1;
				// ntr1 is always <= ntr, the number of traces the ByteBuffer holds
				int i_trace_1;
				int i_trace_16;
				int ntr1 = temp-i_trace+1;
				// y1 is always <= y, which is the original size of the ByteBuffer
				int y1 = ntr1*d;
				// The long arithmetic keeps the offset from overflowing int on large files; trace
				// i starts at 3600 + i*d.
				long offset = 3600L+(long)i_trace*d;
				r.seek(offset);
				r.read(bb.array(), 0, y1);
				// Within each block, traces with value 518 go to rf, 520 to rft and 519 to rfh;
				// traces with any other value are written nowhere.
				for (i_trace_1=0; i_trace_1<ntr1; i_trace_1++) {
					short s = bb.getShort(i_trace_1*d+206);
					if (s == 518) {
						rf.write(bb.array(), i_trace_1*d, d);
					}
				}
				for (i_trace_16=0; i_trace_16<ntr1; i_trace_16++) {
					short s = bb.getShort(i_trace_16*d+206);
					if (s == 520)
						rft.write(bb.array(), i_trace_16*d, d);
				}
				for (i_trace_1=0; i_trace_1<ntr1; i_trace_1++) {
					short s = bb.getShort(i_trace_1*d+206);
					if (s == 519)
						rfh.write(bb.array(), i_trace_1*d, d);
				}
				i_trace = temp+1;
			}
			r.close();
			rf.close();
			rfh.close();
			rft.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void convertDirectory(String inputDirectoryName) {
		int interrupt = getInterruptCode();
		try {
			File dir = new File(inputDirectoryName);
			if (!dir.isDirectory())
				return;
			// Only entries whose path ends with the table's suffix are converted; the interrupt
			// value is read once at the start and checked before each file.
			for (File f : dir.listFiles()) {
				if (interrupt != 0)
					return;
				if (f.getAbsolutePath().endsWith(strings[20])) {
					convertSegyFile(f);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void convertAll() {
		try {
			convertDirectory(strings[21]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Encodes f as an IBM hexadecimal float in b[0..3], decodes it back and prints both values.
	 */
	protected void writeIbmFloat(float f,byte[] b) {
		try {
			boolean negative = false;
			if (f < 0f) {
				negative = true;
				f = -f;
			}
			double d_log = Math.log(f);
			double d_log2 = Math.log(2.);
			double d_log1 = d_log/d_log2;
			double d_log3 = d_log1/4.;
			double d_log4 = d_log3+1.+64.;
			// The exponent is floor(log16 f) + 1 plus a bias of 64, so the fraction f/16^(e-64)
			// lies in [1/16, 1). For f = 1.0, log2 is 0 and e = 65, which gives a fraction of
			// 0.0625.
			int i_exponent = (int)d_log4;
			double d_pow = Math.pow(16., i_exponent-64);
			double d1 = f/d_pow;
			int i1;
			double d2 = 16777216.;
			// The 24-bit mantissa is the fraction times 2^24. For f = 1.0 this is 1048576 =
			// 0x100000, so b becomes 41 10 00 00. For f = 10.0 the fraction is 0.625, giving 41 A0
			// 00 00.
			double d3 = d2*d1;
			i1 = (int)d3;
			int i2 = i1&0xff;
			i1 /= 256;
			int i3 = i1&0xff;
			i1 /= 256;
			int i4 = i1&0xff;
			// The sign is kept in the top bit of the exponent byte.
			int i_exp = i_exponent;
			if (negative)
				i_exp += 128;
			b[3] = (byte)toSignedByte(i2);
			b[2] = (byte)toSignedByte(i3);
			b[1] = (byte)toSignedByte(i4);
			b[0] = (byte)toSignedByte(i_exp);
			// The decode reads back the same b, so the printed pair shows any rounding lost in the
			// 24-bit truncation.
			float[] array = new float[b.length/4];
			Tools_ByteArray.populateFloatUsingIBM(b, array);
			float f2 = array[0];
			d_pow = Math.pow(16., i_exponent-64);
			double d4 = d1*d_pow;
			System.out.println(String.format(strings[15], f,f2));
			double error = 0.;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Maps 0..255 onto the signed byte range. For example, 200 gives -(256-200) = -56, which
	 * matches (byte)200.
	 */
	protected int toSignedByte(int b) {
		try {
			if (b < 128)
				return (byte)b;
			return -(byte)(256-b);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}
	
	/**
	 * Round-trips positive and negative powers of ten through the single 4-byte buffer; each call
	 * prints its own comparison.
	 */
	protected void testIbmFloatConversion() {
		try
			{
			int nsamp = 1;
			float[] array = new float[nsamp];
			float[] arrayf = new float[nsamp];
			byte[] b = new byte[nsamp*4];
			writeIbmFloat(.00001f,b);
			writeIbmFloat(.0001f,b);
			writeIbmFloat(.001f,b);
			writeIbmFloat(.01f,b);
			writeIbmFloat(.1f,b);
			writeIbmFloat(1.f,b);
			writeIbmFloat(10.f,b);
			writeIbmFloat(100.f,b);
			writeIbmFloat(1000.f,b);
			writeIbmFloat(10000.f,b);
			writeIbmFloat(100000.f,b);
			writeIbmFloat(10000000.f,b);
			writeIbmFloat(-.00001f,b);
			writeIbmFloat(-.0001f,b);
			writeIbmFloat(-.001f,b);
			writeIbmFloat(-.01f,b);
			writeIbmFloat(-.1f,b);
			writeIbmFloat(-1.f,b);
			writeIbmFloat(-10.f,b);
			writeIbmFloat(-100.f,b);
			writeIbmFloat(-1000.f,b);
			writeIbmFloat(-10000.f,b);
			writeIbmFloat(-100000.f,b);
			writeIbmFloat(-10000000.f,b);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Tries numbered tables 10 through 989 for one project name and extension, and exports each
	 * table that has rows to a numbered file under the project path.
	 */
	protected void exportTables(String projectName, String extension) {
		int interrupt = getInterruptCode();
		try {
			RefractionProject project = RefractionProject.getInstance();
			if (!project.isProjectOpen())
				return;
			String path = project.projectPath();
			Database database = project.database();
			String idtable;
			Table_Abstract tab;
			for (int j=10; j<990; j++) {
				idtable = new StringBuilder().append(strings[24]).append(projectName).append(strings[0]).append(extension).append(strings[13]).append(Integer.toString(j)).append(strings[33]).toString();
				tab = database.queryTable(extension, idtable, Pecos.DEFAULT_QUERY_MODE);
				if (interrupt != 0)
					return;
				// Missing or empty tables are skipped without ending the scan.
				if (tab.row_count() <= 0)
					continue;
				tab.exportColumn(new StringBuilder().append(path).append("").append(strings[10]).append(extension).append("").append(Integer.toString(j)).append(strings[11]).toString());
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void doNothing() {
	}
	
	public void showProjectPath() {
		try {
			String s = new StringBuilder().append(RefractionProject.getInstance().projectPath()).append("").append(strings[22]).append("").append(RefractionProject.getInstance().projectName()).append(strings[31]).append(strings[30]).toString();
			System.out.println(s);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Prints the inline and crossline ranges, then the world coordinates of the origin and of the
	 * three other grid corners: (inlineMax, crosslineMin), (inlineMin, crosslineMax) and
	 * (inlineMax, crosslineMax).
	 */
	public void showGridCorners() {
		try {
			GridGeometry gr = RefractionProject.getInstance().gridGeometry();
			Range_Double rgi = new Range_Double();
			Range_Double rgx = new Range_Double();
			// The two ranges are filled in place by computeRanges.
			gr.computeRanges(rgi, rgx, 0);
			System.out.println(String.format(strings[3], rgi.rangeMin(), rgi.rangeMax()));
			System.out.println(String.format(strings[12], rgx.rangeMin(), rgx.rangeMax()));
			gr.inlineAngle();
			double x = gr.originX();
			double y = gr.originY();
			
			double inlineLength = gr.inlineBinSize()*gr.numInline();
			double xi = gr.getWorldX(gr.inlineMax(), gr.crosslineMin());
			double yi = gr.getWorldY(gr.inlineMax(), gr.crosslineMin());
			
			double crosslineLength = gr.crosslineBinSize()*gr.numCrossline();
			double xc = gr.getWorldX(gr.inlineMin(), gr.crosslineMax());
			double yc = gr.getWorldY(gr.inlineMin(), gr.crosslineMax());
			
			double xic = gr.getWorldX(gr.inlineMax(), gr.crosslineMax());
			double yic = gr.getWorldY(gr.inlineMax(), gr.crosslineMax());
			System.out.println(String.format(strings[16], x, y));
			System.out.println(String.format(strings[5], xi, yi));
			System.out.println(String.format(strings[9], xc, yc));
			System.out.println(String.format(strings[27], xic, yic));
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		int interrupt = getInterruptCode();
		try {
			RefractionProject project = RefractionProject.getInstance();
			if (e.getSource() == matrixTestItem) {
				ComplexMatrix_Tools.testConjugateGradientSolution();
				return;
			}
			if (e.getSource() == unusedItem) {
				doNothing();
				return;
			}
			if (e.getSource() == projectItem) {
				if (!project.isProjectOpen())
					return;
				// A cancelled dialog returns null and an empty name also aborts; otherwise tables
				// are exported for two extensions in turn.
				String projectName = JOptionPane.showInputDialog(null, strings[7], strings[19], JOptionPane.PLAIN_MESSAGE);
				if (projectName == null)
					return;
				if (projectName.length() < 1)
					return;
				exportTables(projectName, strings[28]);
				exportTables(projectName, strings[18]);
				return;
			}
			if (e.getSource() == toggleMenuItem) {
				// When the mode turns on, the label gets strings[26] and the method returns only
				// if there is no interrupt; otherwise it falls through and sets strings[23].
				project.alternateMode = !project.alternateMode;
				if (project.alternateMode) {
					toggleMenuItem.setText(strings[26]);
					if (interrupt == 0)
						return;
				}
				toggleMenuItem.setText(strings[23]);
				return;
			}
			if (e.getSource() == stackManagerItem) {
				StackManager.open();
				return;
			}
			if (e.getSource() == placeholderItem) {
				testIbmFloatConversion();
				return;
			}
			if (e.getSource() == stackItem) {
				openStackWindow();
				return;
			}
			if (e.getSource() == exportItem) {
				convertAll();
				return;
			}
			if (e.getSource() == notImplementedItem) {
				notImplemented();
				return;
			}
			if (e.getSource() == importItem) {
				new ImportDialog2();
				return;
			}
			if (e.getSource() == geometryItem) {
				showGridCorners();
				return;
			}
			if (e.getSource() == pathItem) {
				showProjectPath();
				return;
			}
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}
	
	public static void setFlag(int flag) {
		SegyToolsMenu.flag = flag;
	}
	
	public static int getFlag() {
		return flag;
	}
	
	/**
	 * Returns 120 when the flag is 0 and 0 otherwise; callers stop their loops on any nonzero
	 * value.
	 */
	public static int getInterruptCode() {
		if (getFlag() == 0)
			return 120;
		return 0;
	}
}
