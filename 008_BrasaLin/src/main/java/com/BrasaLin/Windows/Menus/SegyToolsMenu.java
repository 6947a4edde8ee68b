/*
 * Adds a debugging menu with SEG-Y, project and test actions to a Swing menu bar and runs the
 * chosen action when an item fires. The constructor adds the menu and creates just two items,
 * geometry and project info; every other item field is left null by this class's code.
 * actionPerformed matches the event source against the item fields by identity and calls the
 * matching helper. The SEG-Y split, directory scan and table export loops all poll the static
 * cancel token, and any non-null token stops them. Every menu label comes from the labels array,
 * which the static initializer fills when the class loads, before any constructor runs.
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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.StackBuffer;
import com.BrasaLin.Stack.StackLauncher;
import com.BrasaLin.Windows.Refraction.Import.GliImportSource;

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
 * Each helper catches its own exceptions and passes them to ExceptionMonitor instead of
 * rethrowing, so a failing action never reaches Swing's event thread.
 */
public class SegyToolsMenu implements ActionListener
{
	protected JMenu menu;
	protected JMenuItem exceptionTestItem;
	protected JMenuItem importItem;
	protected JMenuItem geometryItem;
	protected JMenuItem projectInfoItem;
	protected JMenuItem matrixTestItem;
	protected JMenuItem unusedItem;
	protected JMenuItem stackItem;
	protected JMenuItem stackTaskItem;
	protected JMenuItem ibmFloatTestItem;
	protected JMenuItem exportItem;
	protected JMenuItem toggleItem;
	protected JMenuItem placeholderItem;
	protected JMenuItem scanDirectoryItem;
	
	protected JMenu secondaryMenu;
	
	/**
	 * Shared by all instances. Any non-null value makes a running split, scan or export return at
	 * its next check.
	 */
	private static String cancelToken = null;
	
	public SegyToolsMenu(JMenuBar _host)
	{
		super();
		menu = new JMenu(labels[12]);
		unusedItem = null;
		secondaryMenu = new JMenu(labels[19]);
		
		try
		{
			_host.add(menu);
			
			geometryItem = addMenuItem(menu, labels[31]);
			projectInfoItem = addMenuItem(menu, labels[32]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Registers this object as the listener, so the new item's events reach actionPerformed.
	 * Returns null if the item could not be built.
	 */
	protected JMenuItem addMenuItem(JMenu _menu, String _text)
	{
		try
		{
			JMenuItem ret = new JMenuItem(_text);
			_menu.add(ret);
			ret.addActionListener(this);
			return ret;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * The exception is caught in the same method, so despite the throws clause nothing ever
	 * reaches the caller.
	 */
	protected void throwTestException() throws Exception
	{
		try
		{
			throw(new Exception(labels[4]));
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void openStackWindow()
	{
		try
		{
			new StackBuffer();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Copies the 3600-byte file header into three output files, then appends each trace to the
	 * file matching its trace type (518, 519 or 520). Traces with any other type are dropped.
	 */
	protected void convertSegyFile(File _inFile)
	{
		try
		{
			Segy segyFile = new Segy();
			segyFile.setFileName(_inFile.getAbsolutePath());
			if(!segyFile.isFileOK()) return;
			
			System.out.println(_inFile.getAbsolutePath());
			
			Segy_FileHeader segyHeader = segyFile.binaryHeader();
			int chunkInc = segyHeader.bytesPerTrace;
			int chunkTot = (int)segyFile.traceCount();
			int offch = 206; // byte offset of the trace type number within each trace
			String file_dat518 = (labels[26] + "" + _inFile.getName());
			String file_dat519 = (labels[21] + "" + _inFile.getName());
			String file_dat520 = (labels[27] + "" + _inFile.getName());
			
			ByteBuffer theader = ByteBuffer_Shared.buffer(0, 3600); // standard for segy
			
			RandomAccessFile segy_full = new RandomAccessFile(_inFile.getAbsolutePath(), "");
			long ftb = segy_full.length();
			ftb = ftb - 3600; // total file length after Segy File Header
			long traceTot = ftb / chunkInc; // total number of traces = file data length / bytes per trace
			int maxChunk = 5000;
			
			RandomAccessFile y518 = new RandomAccessFile(file_dat518, labels[5]);
			RandomAccessFile y519 = new RandomAccessFile(file_dat519, labels[15]);
			RandomAccessFile y520 = new RandomAccessFile(file_dat520, labels[15]);
			
			segy_full.read(theader.array(), 0, 3600);
			y518.write(theader.array(), 0, 3600);
			y519.write(theader.array(), 0, 3600);
			y520.write(theader.array(), 0, 3600);
			
			// The buffer holds one full chunk of 5000 traces. It is allocated once and reused for
			// every chunk.
			int chunkCnt = maxChunk * chunkInc;
			ByteBuffer tt = ByteBuffer_Shared.buffer(0, chunkCnt);
			// Trace type numbers are read with the header's byte order, so big- and little-endian
			// files are both handled.
			tt.order(segyHeader.byteOrder);
			
			int i = 0;
			// With chunkTot = 12000, the chunks cover traces 0-4999, 5000-9999 and 10000-11999,
			// and the last chunk has k = 2000.
			while(i < chunkTot) // process chunk by chunk
			{
				int last = i + maxChunk - 1; // last trace of this chunk
				if(cancelToken != null) return;
				if(last >= chunkTot) last = chunkTot - 1; // check is this last chunk
				
				int k = last - i + 1; // number of traces to process in this chunk
				int chunck224 = k * chunkInc;
				// The long cast keeps the offset from overflowing int on large files.
				ftb = 3600L + (long)i * chunkInc; // set where to begin read
				segy_full.seek(ftb);
				segy_full.read(tt.array(), 0, chunck224); // read the chunk into the byte buffer
				
				// Each output file receives only its own trace type, so traces in every file stay
				// in input order even though the types are written in separate passes.
				for(int j=0;j<k;j++){ // process trace by trace
					int chunck222 = j * chunkInc;
					short trcvid = tt.getShort(chunck222 + offch); // get trace type number
					if(trcvid == 518) // if trace type number = 518
					{
						y518.write(tt.array(), chunck222, chunkInc); // write only 518 data to file
					}
				}
				
				for(int jj=0;jj<k;jj++){ // process trace by trace
					int chunck222 = jj * chunkInc;
					short trcvid = tt.getShort(chunck222 + offch); // get trace type number
					if(trcvid == 520) // if trace type number = 520
					{
						y520.write(tt.array(), chunck222, chunkInc); // write only 520 data to file
					}
				}
				
				for(int ii=0;ii<k;ii++){ // process trace by trace
					int chunck222 = ii * chunkInc;
					short trcvid = tt.getShort(chunck222 + offch); // get trace type number
					if(trcvid == 519) // if trace type number = 519
					{
						y519.write(tt.array(), chunck222, chunkInc); // write only 519 data to file
					}
				}
				
				i = last + 1;
			}
			
			segy_full.close();
			y518.close();
			y519.close();
			y520.close();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Only converts entries whose absolute path ends with a fixed label suffix. The cancel token
	 * is checked before each file, not during one.
	 */
	protected void processDirectory(String _dirPath)
	{
		try
		{
			File theDir = new File(_dirPath);
			if(!theDir.isDirectory()) return;
			File [] filelist = theDir.listFiles();
			for(File f : filelist)
			{
				if(cancelToken != null) return;
				if(f.getAbsolutePath().endsWith(labels[3]))
				{
					convertSegyFile(f);
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void processDefaultDirectory()
	{
		try
		{
			String theDir = labels[16];
			processDirectory(theDir);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Encodes a float as a 4-byte IBM hex float with the exponent byte first, decodes it again and
	 * prints the original value next to the decoded one. The exponent is floor(log16(v)) + 1 plus
	 * the bias 64. For v = 100: 6.64/4 + 1 + 64 = 66.66 truncates to 66, coeff = 100/256 =
	 * 0.390625, and hk = 0x640000.
	 */
	protected void writeIbmFloat(float _value, byte[] _buffer)
	{
		try
		{
			boolean isNeg = false;
			if(_value < 0)
			{
				_value = -_value;
				isNeg = true;
			}
			int exp = (int)(Math.log(_value) / Math.log(2) / 4 + 1 + 64);
			double coeff = _value / Math.pow(16, (exp - 64));
			int hk = (int)(Math.pow(2, 24) * coeff);
			
			int c1 = hk & 0xFF;
			hk /= 256;
			int c2 = hk & 0xFF;
			hk /= 256;
			int c3 = hk & 0xFF;
			
			int expByte = exp;
			// The sign bit is the top bit of the exponent byte, so 128 is added for negative
			// values.
			if(isNeg) expByte += 128;
			_buffer[3] = (byte)unsignedToSigned(c1);
			_buffer[2] = (byte)unsignedToSigned(c2);
			_buffer[1] = (byte)unsignedToSigned(c3);
			_buffer[0] = (byte)unsignedToSigned(expByte);
			float[] dest = new float[_buffer.length / 4];
			Tools_ByteArray.populateFloatUsingIBM(_buffer, dest);
			float ret = dest[0];
			double mock = coeff * Math.pow(16, (exp - 64));
			
			System.out.println(String.format(labels[24], _value, ret));
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Maps 0..255 to the signed byte range. For example, 200 becomes -(byte)56 = -56, and 100
	 * stays 100.
	 */
	protected int unsignedToSigned(int _value)
	{
		try
		{
			if(_value < 128) return (byte)_value;
			return -((byte)((256) - _value));
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return 0;
	}
	
	/**
	 * Reuses one 4-byte buffer for every value, which is fine because each call overwrites all
	 * four bytes before decoding.
	 */
	protected void testIbmFloats()
	{
		try
		{
			int s = 1;
			float a[] = new float[s];
			float b[] = new float[s];
			byte[] buffer = new byte[s * 4];
			writeIbmFloat(0.00001f, buffer);
			writeIbmFloat(0.0001f, buffer);
			writeIbmFloat(0.001f, buffer);
			writeIbmFloat(0.01f, buffer);
			writeIbmFloat(0.1f, buffer);
			writeIbmFloat(1f, buffer);
			writeIbmFloat(10f, buffer);
			writeIbmFloat(100f, buffer);
			writeIbmFloat(1000f, buffer);
			writeIbmFloat(10000f, buffer);
			writeIbmFloat(100000f, buffer);
			writeIbmFloat(10000000f, buffer);
			writeIbmFloat(-0.00001F, buffer);
			writeIbmFloat(-0.0001F, buffer);
			writeIbmFloat(-0.001F, buffer);
			writeIbmFloat(-0.01F, buffer);
			writeIbmFloat(-0.1F, buffer);
			writeIbmFloat(-1f, buffer);
			writeIbmFloat(-10f, buffer);
			writeIbmFloat(-100f, buffer);
			writeIbmFloat(-1000f, buffer);
			writeIbmFloat(-10000f, buffer);
			writeIbmFloat(-100000f, buffer);
			writeIbmFloat(-10000000f, buffer);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Queries table variants numbered 10 to 989 and exports each non-empty result to a file named
	 * from the project path, the table name and the index. Nothing happens unless the project is
	 * ready.
	 */
	protected void exportTables(String _prefix, String _tableName)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			if(!project.isReady()) return;
			String projectPath = project.projectPath();
			DatabaseConnection conn = project.getDatabase();
			for(int i=10; i<990; i++)
			{
				String qq = labels[33] + _prefix + labels[8] + _tableName + labels[28] + Integer.toString(i) + labels[1];
				Table_Abstract table = conn.query(_tableName, qq, Pecos.B);
				if(cancelToken != null) return;
				if(table.row_count() > 0)
				{
					String filePath = projectPath + "" + labels[9];
					filePath = filePath + _tableName + "" + Integer.toString(i) + labels[10];
					table.exportColumn(filePath);
				}
				if(cancelToken != null) return;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void placeholderAction()
	{
		
	}
	
	public void printProjectInfo()
	{
		try
		{
			String debugg = "";
			debugg += RefractionProject.getInstance().projectPath();
			debugg = debugg + "" + labels[7] + "" + RefractionProject.getInstance().projectName() + labels[20] + labels[13];
			System.out.println(debugg);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void printGeometry()
	{
		try
		{
			SurfaceGrid grid = RefractionProject.getInstance().getSurfaceGrid();
			Range_Double ilRange = new Range_Double();
			Range_Double xlRange = new Range_Double();
			// Both ranges start empty and are widened to the grid's inline and crossline extents.
			grid.expandRange(ilRange, xlRange, 0);
			System.out.println(String.format(labels[18], ilRange.rangeMin(), ilRange.rangeMax()));
			System.out.println(String.format(labels[23], xlRange.rangeMin(), xlRange.rangeMax()));
			// Also print information about the corners
			grid.inlineAngle();
			double or_x = grid.originX();
			double or_y = grid.originY();
			double ve_x = grid.inlineBinSize() * grid.numInline();
			// Converts the grid corners from inline/crossline indices to world coordinates, so the
			// printed corners follow the grid's rotation.
			double vea_x = grid.getWorldX(grid.inlineMax(), grid.crosslineMin());
			double vea_y = grid.getWorldY(grid.inlineMax(), grid.crosslineMin());
			double veb_x = grid.crosslineBinSize() * grid.numCrossline();
			double vec_x = grid.getWorldX(grid.inlineMin(), grid.crosslineMax());
			double vec_y = grid.getWorldY(grid.inlineMin(), grid.crosslineMax());
			double ved_x = grid.getWorldX(grid.inlineMax(), grid.crosslineMax());
			double ved_y = grid.getWorldY(grid.inlineMax(), grid.crosslineMax());
			System.out.println(String.format(labels[22], or_x, or_y));
			System.out.println(String.format(labels[14], vea_x, vea_y));
			System.out.println(String.format(labels[6], vec_x, vec_y));
			System.out.println(String.format(labels[30], ved_x, ved_y));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent _event)
	{
		try
		{
			// Dispatch compares the event source by reference. A null item field never matches, so
			// actions for uncreated items are unreachable from this menu.
			RefractionProject project = RefractionProject.getInstance();
			if(_event.getSource() == matrixTestItem)
			{
				ComplexMatrix_Tools.testConjugateGradientSolution();
				return;
			}
			if(_event.getSource() == unusedItem)
			{
				placeholderAction();
				return;
			}
			if(_event.getSource() == exportItem)
			{
				// A cancelled or empty prompt skips both exports. Otherwise the two tables are
				// exported one after the other with the same prefix.
				if(!project.isReady()) return;
				String prefix = JOptionPane.showInputDialog(null, labels[2], labels[17], JOptionPane.PLAIN_MESSAGE);
				if(prefix == null) return;
				if(prefix.length() < 1) return;
				exportTables(prefix, labels[11]);
				exportTables(prefix, labels[0]);
				return;
			}
			if(_event.getSource() == toggleItem)
			{
				// Flips a flag on the shared project instance and relabels the item to show the
				// new state.
				project.toggled = !project.toggled;
				if(project.toggled) toggleItem.setText(labels[25]);
				else toggleItem.setText(labels[29]);
				return;
			}
			if(_event.getSource() == stackTaskItem)
			{
				StackLauncher.launch();
				return;
			}
			if(_event.getSource() == ibmFloatTestItem)
			{
				testIbmFloats();
				return;
			}
			if(_event.getSource() == stackItem)
			{
				openStackWindow();
				return;
			}
			if(_event.getSource() == scanDirectoryItem)
			{
				processDefaultDirectory();
				return;
			}
			if(_event.getSource() == exceptionTestItem)
			{
				throwTestException();
				return;
			}
			if(_event.getSource() == importItem)
			{
				new GliImportSource();
				return;
			}
			if(_event.getSource() == geometryItem)
			{
				printGeometry();
				return;
			}
			if(_event.getSource() == projectInfoItem)
			{
				printProjectInfo();
				return;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Passing null clears the token so later runs can proceed.
	 */
	public static void setCancelToken(String _cancelToken){ cancelToken = _cancelToken;}
	public static String getCancelToken(){ return cancelToken; }
	
	private static final String[] labels;
	
	// Two encoded blocks of length-prefixed segments, each segment XOR-decoded with its block's key
	static
	{
		// The array size fixes how many labels can be decoded; the indices used above must stay
		// within it.
		String ret[] = new String[34];
		int retIndex = 0;
		// Clears any token at class load so the first run is not cancelled.
		setCancelToken(null);
		String[] blocks = { "", "" };
		int[] keys = { 16, 99 };
		int[] firstLengths = { 8, 16 };
		for(int blockIndex = 0; blockIndex < blocks.length; blockIndex++)
		{
			String block = blocks[blockIndex];
			// The first segment's length comes from firstLengths. Each later segment's length is
			// read from the single character before it.
			int len = firstLengths[blockIndex];
			int pos = 0;
			while(true)
			{
				char chars[] = block.substring(pos, pos + len).toCharArray();
				for(int i=0; i<chars.length; i++)
				{
					int channel;
					switch(i % 7)
					{
						case 0: channel = 76; break;
						case 1: channel = 53; break;
						case 2: channel = 111; break;
						case 3: channel = 84; break;
						case 4: channel = 59; break;
						case 5: channel = 5; break;
						default: channel = 115; break;
					}
					// Each character is XORed with the block key combined with a per-position
					// value that repeats every seven characters.
					chars[i] = (char)(chars[i] ^ (keys[blockIndex] ^ channel));
				}
				ret[retIndex++] = new String(chars).intern();
				pos += len;
				if(pos >= block.length()) break;
				len = block.charAt(pos);
				pos++;
			}
		}
		labels = ret;
	}
}
