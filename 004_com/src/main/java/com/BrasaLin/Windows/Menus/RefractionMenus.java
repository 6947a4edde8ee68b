/*
 * Builds a refraction menu on a Swing menu bar and routes its item clicks to project utilities.
 * The constructor creates items and registers this object as their listener. actionPerformed
 * matches the event source against each item field and calls the matching method: printing project
 * or grid geometry, exporting per-line database tables to files, or splitting SEG-Y files by a
 * trace header value. Menu labels, messages, paths, file modes and SQL fragments all come from a
 * string table built once in the static initializer. A static debug level drives getLoopGuard,
 * which the looping methods check as they go, and exceptions are caught locally and handed to
 * ExceptionMonitor instead of propagating.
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
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackTool;
import com.BrasaLin.Stack.StackWindow;
import com.BrasaLin.Windows.Refraction.Import.ImportWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class RefractionMenus implements ActionListener
{
    /**
     * Creates both menus but attaches only the refraction menu to the bar, with two items. The
     * other item fields are not assigned here, so their branches in actionPerformed fire only for
     * fields that have been assigned.
     */
    public RefractionMenus(JMenuBar menuBar) 
    {
        refractionMenu = new JMenu(strings[7]);
        toolsMenu = new JMenu(strings[22]);
        // Explicitly null, so its branch only runs if some item is later stored in this field.
        nullItem = null;
        
        // A failure while adding items is recorded rather than thrown, so the caller still gets a
        // constructed object.
        try
        {
            menuBar.add(refractionMenu);
            geometryItem = addItem(refractionMenu, strings[5]);
            projectInfoItem = addItem(refractionMenu, strings[12]);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
  
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Read once per event so the toggle branch uses the same guard value throughout.
        int loopGuard = getLoopGuard();
        
        try
        {
            // Shared project state used by the export and toggle branches.
            RefractionContext context = RefractionContext.getInstance();
            
            // Compares by identity against the stored item references, so each branch needs the
            // exact JMenuItem created for it.
            if(e.getSource() == matrixTestItem)
                ComplexMatrix_Tools.testConjugateGradientSolution();
            else if(e.getSource() == nullItem)
                onEmptyAction();
            else if(e.getSource() == projectInfoItem)
                printProjectInfo();
            else if(e.getSource() == geometryItem)
                printSurveyGeometry();
            else if(e.getSource() == exportItem)
            {
                // Exporting needs an open project's database, so nothing happens without one.
                if(context.isProjectOpen() == false)
                    return;
                
                String name = JOptionPane.showInputDialog(null, strings[1], 
                        strings[25],
                        JOptionPane.PLAIN_MESSAGE);
                
                // A null name means the dialog was cancelled; an empty name is also rejected so no
                // query gets a blank name.
                if(name == null)
                    return;
                if(name.length() < 1)
                    return;
                
                // Runs the same per-line export twice, once for each table prefix from the string
                // table.
                exportTables(name, strings[14]);
                exportTables(name, strings[18]);
            }
            else if(e.getSource() == toggleItem)
            {
                // Flips a flag shared through the singleton context, then relabels the item to
                // match the new state.
                context.enabled = !context.enabled;
                
                if(context.enabled)
                {
                    toggleItem.setText(strings[4]);
                    // With a nonzero loop guard the label falls back to the disabled text even
                    // when the flag is now on.
                    if(loopGuard != 0)
                        toggleItem.setText(strings[19]);
                }
                else
                    toggleItem.setText(strings[19]);
            }
            else if(e.getSource() == stackToolItem)
                StackTool.open();
            else if(e.getSource() == emptyItem)
                testIbmFloatEncoding();
            else if(e.getSource() == stackViewItem)
                openStackWindow();
            else if(e.getSource() == segyItem)
                processSegyDirectory();
            else if(e.getSource() == errorTestItem)
                throwTestException();
            else if(e.getSource() == importItem)
                new ImportWindow();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * Sets the process-wide level read by getLoopGuard; it affects every instance because the
     * field is static.
     */
    public static void setDebugLevel( int level )
    {
        debugLevel = level;
    }
    
    public static int getDebugLevel()
    {
        return debugLevel;
    }
    
    /**
     * Maps the debug level to a loop guard: level 0 gives 5, any other level gives 0. The static
     * initializer sets level 6, so the guard is 0 and loops run fully unless someone calls
     * setDebugLevel(0), which makes the looping methods stop at their first check.
     */
    public static int getLoopGuard()
    {
        int level = getDebugLevel();
        
        if(level == 0)
            return 5;       
        return 0;
    }
    
    private static Exception wrapException(Exception ex)
    {
        return ex;
    }
    
    /**
     * Creates a labelled item, appends it to the menu and registers this object as its listener,
     * so its clicks reach actionPerformed. Returns null if any step throws, after recording the
     * exception.
     */
    protected JMenuItem addItem(JMenu menu, String name)
    {
        JMenuItem item;

        try
        {
            item = new JMenuItem(name);
            menu.add(item);
            item.addActionListener(this);
            return item;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }
        
    /**
     * Builds an exception and catches it at once, so it only reaches ExceptionMonitor; callers
     * never see it despite the throws clause.
     */
    protected void throwTestException() throws Exception
    {
        try {
            throw new Exception(strings[32]);
                
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * The window object is created for its side effects and the reference is dropped.
     */
    public void openStackWindow()
    {
        try {
            @SuppressWarnings("unused")
			StackWindow w = new StackWindow();}
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * The directory to scan is fixed by a string table entry rather than chosen by the user.
     */
    protected void processSegyDirectory()
    {
        String segyDirectory;
        
        try
        {
            segyDirectory = strings[3];
            processDirectory(segyDirectory);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * Scans only the top level of the directory. Each file whose absolute path ends with the
     * suffix from the string table is passed to splitSegyFile, one after another.
     */
    protected void processDirectory(String directoryName)
    {
        int loopGuard = getLoopGuard();
        
        try
        {
            File dir = new File(directoryName);
            File[] dirFiles;
            
            // A missing path or a plain file returns quietly with no work done.
            if(dir.isDirectory() == false)
                return;
            
            dirFiles = dir.listFiles();
            for(File file : dirFiles)
            {
                // A nonzero guard stops the scan before any file is split.
                if(loopGuard != 0)
                    break;
                if(file.getAbsolutePath().endsWith(strings[27]))
                    splitSegyFile(file);
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * Reads the input SEG-Y file and splits it into up to three different files
     * according to whether the 16 bit value at byte 206 of each trace
     * is 518, 519, or 520.
     */
    protected void splitSegyFile(File segyFile)
    {
        // Guard value used to cut the block loop and each per-trace pass short.
        int loopGuard = getLoopGuard();
        
        try
        {
            // Byte offset counted from the start of each trace, where the trace header begins, so
            // the value read is 2 bytes long inside that header.
            int headerOffset = 206; // The location in a trace header where there are 16 bit integers to compare to
            Segy segyFileReader = new Segy();
            segyFileReader.setFileName(segyFile.getAbsolutePath());
            // Files the reader rejects are skipped before any output file is created.
            if(segyFileReader.isFileOK() == false)
                return;
            
            System.out.println(segyFile.getAbsolutePath());
            Segy_FileHeader segyHeader = segyFileReader.binaryHeader();
            // bytesPerTrace is the full trace length (header plus samples) and is used as the
            // stride through each block.
            int traceSize = segyHeader.bytesPerTrace;
            int traceCount = (int)segyFileReader.traceCount();
            // Each output file is named by a string table prefix followed by the input file's
            // name, so all three land relative to the working directory.
            String fileNameRaw = strings[9] + "" + segyFile.getName();
            String fileNameRecomb = strings[30] + "" + segyFile.getName();
            String fileNameBrute = strings[21] + "" + segyFile.getName();
            // 3600 bytes is the SEG-Y textual plus binary file header, which is copied unchanged
            // to every output.
            ByteBuffer header = ByteBuffer_Shared.buffer(0, 3600);
            ByteBuffer data;
            // With 5000 traces per block, the buffer holds blockSize * traceSize bytes, e.g. 5000
            // * 4240 = 21,200,000 bytes for 4240-byte traces.
            int blockSize = 1000 * 5; // read this many traces at a time for efficiency
            RandomAccessFile readerRandom = new RandomAccessFile(segyFile.getAbsolutePath(), "");
            RandomAccessFile writerRaw;
            RandomAccessFile writerRecomb;
            RandomAccessFile writerBrute;
            long start;
            long size = readerRandom.length();
            size -= 3600;
            long traces = size / traceSize;
            int headerValue0;
            int headerValue1;
            int startTrace;
            int endTrace;
            int tracesToRead;
            int bytesToRead;
            int traceStart;
            
            // Write the header to each output file
            writerRaw = new RandomAccessFile(fileNameRaw, strings[26]);
            writerRecomb = new RandomAccessFile(fileNameRecomb, strings[28]);
            writerBrute = new RandomAccessFile(fileNameBrute, strings[28]);
            
            // Reads the file header once and writes it first to each output, so traces appended
            // later follow a valid header.
            readerRandom.read(header.array(), 0, 3600);
            writerRaw.write(header.array(), 0, 3600);
            writerRecomb.write(header.array(), 0, 3600);
            writerBrute.write(header.array(), 0, 3600);
            
            // Read the data blocks and divide each by the comparison in the header
            data = ByteBuffer_Shared.buffer(0, blockSize * traceSize);
            // getShort must use the file's byte order or the compared header values come out
            // byte-swapped.
            data.order(segyHeader.byteOrder);
            startTrace = 0;
            
            for( ; startTrace < traceCount; startTrace += blockSize)
            {
                if(loopGuard != 0)
                    return;
                
                // Inclusive block end, clamped to the last trace. With 12000 traces, blocks start
                // at 0, 5000 and 10000, and the last one runs from 10000 to 11999, so tracesToRead
                // is 2000.
                endTrace = startTrace + blockSize - 1; // -1 so tracesToRead isn't off by one
                if(endTrace >= traceCount)
                    endTrace = traceCount - 1;
                tracesToRead = endTrace - startTrace + 1;
                bytesToRead = tracesToRead * traceSize;
                // Computed in long so large files don't overflow int, e.g. trace 600000 * 4240
                // bytes is about 2.5e9, beyond Integer.MAX_VALUE.
                start = 3600L + ((long)startTrace * traceSize);
                
                readerRandom.seek(start);
                // Only bytesToRead bytes are filled; the final, shorter block leaves stale bytes
                // past that point, and the per-trace loops never reach them.
                readerRandom.read(data.array(), 0, bytesToRead);
                
                // Split out Raw traces
                for( int t = 0; t < tracesToRead; t++ )
                {
                    // A nonzero guard ends this pass before its first trace.
                    if(loopGuard != 0)
                    {
                        t = 0;
                        break;
                    }
                    
                    traceStart = t * traceSize;
                    headerValue0 = data.getShort(traceStart + headerOffset);
                    headerValue1 = 518;
                    if(headerValue0 == headerValue1)
                        writerRaw.write(data.array(), traceStart, traceSize);
                }
                
                // Split out brute stack traces
                for( int t = 0; t < tracesToRead; t++ )
                {
                    if(loopGuard != 0)
                    {
                        t = 0;
                        break;
                    }
                    
                    traceStart = t * traceSize;
                    headerValue0 = data.getShort(traceStart + headerOffset);
                    headerValue1 = 520;
                    if(headerValue0 == headerValue1)
                        writerBrute.write(data.array(), traceStart, traceSize);
                }
                
                // Split out recomb traces
                for( int t = 0; t < tracesToRead; t++ )
                {
                    if(loopGuard != 0)
                    {
                        t = 0;
                        break;
                    }
                    
                    traceStart = t * traceSize;
                    headerValue0 = data.getShort(traceStart + headerOffset);
                    headerValue1 = 519;
                    if(headerValue0 == headerValue1)
                        writerRecomb.write(data.array(), traceStart, traceSize);
                }
            }
            
            // Closing flushes and releases all four files; it runs only if every block finished
            // without an exception.
            readerRandom.close();
            writerRaw.close();
            writerRecomb.close();
            writerBrute.close();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * Encodes powers of ten from 1e-5 to 1e7, then their negatives, one at a time into the same
     * 4-byte buffer. Each call prints the input beside the value decoded back, so the output shows
     * whether the encoding round-trips.
     */
    protected void testIbmFloatEncoding()
    {
        try
        {
            float small = .00001f;
            float big = 10000000.f;
            int count = 1;
            float[] in = new float[count];
            float[] out = new float[in.length];
            byte[] encodedIBMBytes = new byte[4 * in.length];
                        
            encodeIbmFloat(small, encodedIBMBytes);
            small = .0001f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = .001f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = .01f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = .1f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = 1.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = 10.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = 100.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = 1000.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = 10000.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = 100000.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = big;            
            encodeIbmFloat(small, encodedIBMBytes);
            
            small = -.00001f;
            encodeIbmFloat(small, encodedIBMBytes);
            small = -.0001f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -.001f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -.01f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -.1f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -1.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -10.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -100.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -1000.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -10000.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -100000.f;            
            encodeIbmFloat(small, encodedIBMBytes);
            small = -big;            
            encodeIbmFloat(small, encodedIBMBytes);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * Packs a float into IBM hexadecimal floating point in buffer[0..3]. The layout is a sign bit,
     * a 7-bit base-16 exponent biased by 64, and a 24-bit fraction in [1/16, 1). It then decodes
     * the bytes with Tools_ByteArray and prints the original next to the decoded value.
     */
    protected void encodeIbmFloat( float f, byte[] buffer )
    {
        try
        {
            boolean isNeg = f < 0.f;
            float[] array;
            float f0;
            // The sign is stored separately as the top exponent bit, so the magnitude is encoded
            // from here on.
            if(isNeg)
                f = 0.f-f; // absolute value

            double ln = Math.log(f); // Math.log = natural log
            double base = Math.log(2);
            // ln(f) / ln(2) / 4 is log base 16 of f, the hex exponent before normalisation.
            double v = ln / base / 4.d;
            double m;
            double scale;
            int m2;
            int low;
            int mid;
            int high;
            int exponent;
            int i;
            
            // Adding 1 sets the exponent so the fraction falls below 1, and adding 64 applies the
            // IBM bias. For f = 100: log16 is about 1.661, then 66.661, so i = 66.
            v += 1.d;
            v += 64.d;

            i = (int)v;
            // The fraction is f / 16^(i-64). For 100 that is 100 / 256 = 0.390625; for 0.1, i = 64
            // and m = 0.1.
            m = f / Math.pow(16.d, i - 64);
            
            // Convert to the fraction and shift by 6 Hex digits
            scale = 1.6777216E07; // 16 ^ 6
            // Scales the fraction to a 24-bit integer: 0.390625 * 16777216 = 6553600 = 0x640000.
            m2 = (int)(scale * m);
            
            // Split the mantissa into its three bytes
            low = m2 & 0xff;
            m2 /= 256;
            mid = m2 & 0xff;
            m2 /= 256;
            high = m2 & 0xff;
            
            // Convert to ibm float representation and write into array
            exponent = i;
            // Setting bit 7 of the exponent byte marks a negative value, e.g. 66 becomes 194
            // (0xC2).
            if(isNeg)
                exponent += (1 << 7);
            
            // Big-endian order: exponent byte first, then the fraction from high to low, so 100
            // becomes 42 64 00 00.
            buffer[3] =  (byte)toSignedByte(low);
            buffer[2] =  (byte)toSignedByte(mid);
            buffer[1] =  (byte)toSignedByte(high);
            buffer[0] =  (byte)toSignedByte(exponent);
            
            // Convert back and print results
            array = new float[buffer.length / 4];
            Tools_ByteArray.populateFloatUsingIBM(buffer, array);
            f0 = array[0];
            
            // Reverse calculate
            double v2 = m * Math.pow(16.d, i - 64);
            
            System.out.println(String.format(strings[23], f, f0));
            
            double test = 0.d;
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Turns an unsigned 0-255 value into its signed byte equivalent. Values under 128 pass
     * through; larger ones return -(256 - value), e.g. 200 gives -56, the same as (byte)200. For
     * 128 the result is 128, which the caller's (byte) cast turns into -128.
     */
    protected int toSignedByte(int value)
    {
        // assume the input is 0-255
        try
        {
            if(value < 128)
                return (byte)value;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;}
        return 0 - (byte)(256 - value);
    }
    
    /**
     * For each line number from 10 to 989, builds a query from string table fragments, the
     * user-given name, the prefix and the line number, then runs it against the project database.
     * Each non-empty result has its column exported to a file in the project path named by prefix
     * and line number.
     */
    protected void exportTables(String name, String filePrefix)
    {
        int loopGuard = getLoopGuard();
        
        try
        {
            RefractionContext context = RefractionContext.getInstance();
            Table_Abstract table;
            StringBuilder sql;
            
            if(context.isProjectOpen() == false)
                return;
            
            String projectPath = context.projectPath();
            DatabaseConnection db = context.getDatabase();
            StringBuilder fileName;
            
            // Up to 980 queries run, one per line number, whether or not the line exists.
            for(int line = 10; line < 990; line++)
            {
                sql = new StringBuilder();
                sql.append(strings[2]);
                sql.append(name);
                sql.append(strings[8]);
                sql.append(filePrefix);
                sql.append(strings[29]);
                sql.append(Integer.toString(line));
                sql.append(strings[31]);

                table = db.query(filePrefix, sql.toString(), Pecos.B);
                
                if(loopGuard != 0)
                    break;
                // Lines that return no rows produce no file.
                if(table.row_count() <= 0)
                    continue;

                fileName = new StringBuilder();
                fileName.append(projectPath);
                fileName.append("");
                fileName.append(strings[33]);
                fileName.append(filePrefix);
                fileName.append("");
                fileName.append(Integer.toString(line));
                fileName.append(strings[16]);

                table.exportColumn(fileName.toString());
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * Deliberately does nothing; it is what the null item's branch dispatches to.
     */
    protected void onEmptyAction()
    {
    }
    
    /**
     * Joins the project path, name and fixed table text into one line on standard output. Each
     * call to getInstance returns the shared context, so both values come from the same project.
     */
    public void printProjectInfo()
    {
        String output = "";
        
        try
        {
            output = RefractionContext.getInstance().projectPath() + "";
            
            output += strings[20] + "";
            output += RefractionContext.getInstance().projectName();
            output += strings[15];
            output += strings[10];
            
            System.out.println(output);
        }
        catch(Exception ex)             {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Prints the grid's bounding ranges, its origin, and the world coordinates of three corners:
     * (inlineMax, crosslineMin), (inlineMin, crosslineMax) and (inlineMax, crosslineMax). Together
     * these show the survey's orientation and extent.
     */
    public  void printSurveyGeometry()
    {
        try
        {
            ContourGrid grid;
            
            grid = RefractionContext.getInstance().getGrid();
            
            Range_Double rptrRange = new Range_Double();
            Range_Double screenRange = new Range_Double();
            // Fills both empty ranges from the grid before they are printed.
            grid.expandBounds(rptrRange, screenRange, 0);
            
            System.out.println(String.format(strings[13], rptrRange.rangeMin(), rptrRange.rangeMax()));
            System.out.println(String.format(strings[24], screenRange.rangeMin(), screenRange.rangeMax()));
            
            double grid_inlineAngle = grid.inlineAngle();
            double grid_zero0 = grid.originX();
            double grid_zero1 = grid.originY();
            
            double grid_inline0 = grid.inlineBinSize() * grid.numInline();
            // The grid maps (inline, crossline) bin indices to world X and Y, so each corner takes
            // two calls.
            double grid_inline1 = grid.getWorldX(grid.inlineMax(), grid.crosslineMin());
            double grid_inline2 = grid.getWorldY(grid.inlineMax(), grid.crosslineMin());
            
            double grid_crossline0 = grid.crosslineBinSize() * grid.numCrossline();            
            double grid_crossline1 = grid.getWorldX(grid.inlineMin(), grid.crosslineMax());
            double grid_crossline2 = grid.getWorldY(grid.inlineMin(), grid.crosslineMax());
            
            double grid_lastInlineBin1 = grid.getWorldX(grid.inlineMax(), grid.crosslineMax());
            double grid_lastInlineBin2 = grid.getWorldY(grid.inlineMax(), grid.crosslineMax());
            
            System.out.println(String.format(strings[17], grid_zero0, grid_zero1));
            System.out.println(String.format(strings[11], grid_inline1, grid_inline2));
            System.out.println(String.format(strings[0], grid_crossline1, grid_crossline2));
            System.out.println(String.format(strings[6], grid_lastInlineBin1, grid_lastInlineBin2));
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);}
    }
    
    /**
     * Menu item fields are compared by reference in actionPerformed; a field that stays null never
     * matches an event source, because an ActionEvent always has a non-null source.
     */
    protected JMenuItem menu_geophoneCell;
    
    protected JMenu toolsMenu;
    
    protected JMenu refractionMenu;
    
    protected JMenuItem exportItem;
    protected JMenuItem geometryItem;
    protected JMenuItem projectInfoItem;
    protected JMenuItem toggleItem;
    protected JMenuItem matrixTestItem;
    protected JMenuItem segyItem;
    protected JMenuItem errorTestItem;
    protected JMenuItem importItem;
    protected JMenuItem stackViewItem;
    protected JMenuItem stackToolItem;
    protected JMenuItem emptyItem;
    
    protected JMenuItem nullItem;
    
    /**
     * Shared by all instances; the static initializer sets it to 6 before any menu is built.
     */
    private static int debugLevel;
    
    /**
     * Index-addressed table for every label, path, file mode, format pattern and SQL fragment in
     * this class, filled once when the class loads.
     */
    private static final String[] strings;
    
    static {
        final String[] decoded = new String[34];
        int index = 0;
        String data = "";
        char length = ' ';
        int key = 15;
        int pos = 0;
        boolean secondBlock = false;
        // Runs before any instance exists, so getLoopGuard returns 0 by default.
        setDebugLevel(6);
        
        // Two encoded blocks; every entry after the first of a block is preceded by its length
        while (true) {
            // Each entry is decoded by XORing every char with key XOR a mask, where the mask
            // cycles through seven values by char position. After an entry, the next char of the
            // data gives the following entry's length.
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0: mask = 114; break;
                    case 1: mask = 9; break;
                    case 2: mask = 59; break;
                    case 3: mask = 84; break;
                    case 4: mask = 68; break;
                    case 5: mask = 123; break;
                    default: mask = 44; break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            
            pos += length;
            if (pos < data.length()) {
                length = data.charAt(pos);
                pos++;
                continue;
            }
            // Once the first block is used up, decoding restarts on a second block with key 5 and
            // a fixed first length of 16; the loop ends after the second block.
            if (secondBlock)
                break;
            
            secondBlock = true;
            data = "";
            length = (char) 16;
            key = 5;
            pos = 0;
        }
        // Entries are stored in decode order, so every strings[n] index in this class depends on
        // that order.
        strings = decoded;
    }
}
