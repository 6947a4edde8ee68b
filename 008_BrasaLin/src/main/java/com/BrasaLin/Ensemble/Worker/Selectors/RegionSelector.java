/*
 * Filters an ensemble by a selection polygon, keeping only traces whose chosen header points lie
 * inside it. Each trace yields two points from four header entries, plus their midpoint, and three
 * checkboxes choose which of those points must be inside. A static block fills the string table
 * that supplies parameter keys, header entry names, labels and output names. Checkbox clicks run
 * updateParameters, which writes the three flags into params and broadcasts a change. work reads
 * the flags, gets the polygon from the RefractionProject singleton, removes traces in place and
 * keeps the result for output.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class RegionSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener,
        IParameterWidgetListener, ItemListener
{
    
    /**
     * Assigned by work; outputValid reports no output while it is still null.
     */
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget widget;
    /**
     * The three checkboxes exist only after editorWidget has run; until then updateParameters
     * fails and only logs the error.
     */
    protected JCheckBox xInsideCheck;
    protected JCheckBox yInsideCheck;
    protected JCheckBox midInsideCheck;
    
    /**
     * Filled once by the static block below and read everywhere by fixed index, so entry order
     * must stay in step with those indices.
     */
    static private final String[] strings;
    // Decodes the string table.
    static {
        String chunk;
        int charIndex;
        // Room for twenty entries; more chunks in the sources would throw
        // ArrayIndexOutOfBoundsException while the class initializes.
        String[] stringBuffer = new String[20];
        int stringIndex = 0;
        String compilerGenString = "";
        int sourceLength = compilerGenString.length();
        char chunkLength = 8;
        int startLocation = -1;
        // Each chunk's length is the initial value, or else the char just before it in the source.
        // Its chars are XORed with the current offset and with one of seven keys picked by
        // position mod 7, so position 7 reuses the key of position 0.
        outer:
        while (true) {
            int offset = 87;
            startLocation++;
            chunk = compilerGenString.substring(startLocation, startLocation + chunkLength);
            int cipherMethod = -1;
            while (true) {
                char[] charArray = chunk.toCharArray();
                int charCount = charArray.length;
                for (charIndex = 0; charIndex < charCount; charIndex++) {
                    switch (charIndex % 7) {
                        case 0:
                            charArray[charIndex] = (char) (charArray[charIndex] ^ offset ^ (59));
                            break;
                        case 1:
                            charArray[charIndex] = (char) (charArray[charIndex] ^ offset ^ (90));
                            break;
                        case 2:
                            charArray[charIndex] = (char) (charArray[charIndex] ^ offset ^ (85));
                            break;
                        case 3:
                            charArray[charIndex] = (char) (charArray[charIndex] ^ offset ^ (97));
                            break;
                        case 4:
                            charArray[charIndex] = (char) (charArray[charIndex] ^ offset ^ (8));
                            break;
                        case 5:
                            charArray[charIndex] = (char) (charArray[charIndex] ^ offset ^ (38));
                            break;
                        default:
                            charArray[charIndex] = (char) (charArray[charIndex] ^ offset ^ (31));
                    }
                }
                chunk = new String(charArray).intern();
                int cipherProcess = cipherMethod;
                // Chunks from the first source go back to outer with offset 87; when it ends,
                // reading switches to the second source with offset 19 and first length 39. The
                // second source stays in the inner loop and, once exhausted, assigns the buffer to
                // strings and exits both loops.
                switch (cipherProcess) {
                    case 0:
                        stringBuffer[stringIndex++] = chunk;
                        startLocation += chunkLength;
                        if (startLocation < sourceLength) {
                            chunkLength = compilerGenString.charAt(startLocation);
                            break;
                        }
                        strings = stringBuffer;
                        break outer;
                    default:
                        stringBuffer[stringIndex++] = chunk;
                        startLocation += chunkLength;
                        if (startLocation < sourceLength) {
                            chunkLength = compilerGenString.charAt(startLocation);
                            continue outer;
                        }
                        compilerGenString = "";
                        sourceLength = compilerGenString.length();
                        chunkLength = 39;
                        startLocation = -1;
                        break;
                }
                offset = 19;
                startLocation++;
                chunk = compilerGenString.substring(startLocation, startLocation + chunkLength);
                cipherMethod = 0;
            }
        }
    }
    
    /**
     * A failure while reading the table is logged, not thrown, leaving any later assignments in
     * this block undone.
     */
    public RegionSelector()
    {
        try {
            displayName = strings[2];
            category = strings[15];
            description = strings[7];
            active = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public String uniqueID() {
        return strings[13];
    }
    
    @Override
    public void handleParameterWidgetChanged(Object widget)
    {
        try {
            updateParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * applyNotify false, used by getParametersFromWidget, stores the three flags without
     * broadcasting; true also notifies listeners.
     */
    protected void updateParameters(boolean applyNotify)
    {
        try {
            params.bool_put(strings[8], xInsideCheck.isSelected());
            params.bool_put(strings[12], yInsideCheck.isSelected());
            params.bool_put(strings[5], midInsideCheck.isSelected());
            if (applyNotify) {
                broadcast(this, strings[0]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void handleGenericObjectListener(Object src, Object info)
    {
    }
    
    /**
     * Checkbox changes arrive through the ActionListener added in editorWidget, not through this
     * method.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            updateParameters(true);
        } catch (Exception ee) {
            ExceptionMonitor.add(ee);
        }
    }
    
    @Override
    public void getParametersFromWidget()
    {
        try {
            if (null == widget) {
                return;
            }
            updateParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }
    
    @Override
    public javax.swing.JComponent editorWidget() throws Exception
    {
        try {
            // Built once; initial check states come from params with false as default, and later
            // calls return the same widget.
            if (null == widget) {
                widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                xInsideCheck = new JCheckBox(strings[18]);
                yInsideCheck = new JCheckBox(strings[6]);
                midInsideCheck = new JCheckBox(strings[14]);
                xInsideCheck.setSelected(params.bool_get(strings[8], false));
                yInsideCheck.setSelected(params.bool_get(strings[12], false));
                midInsideCheck.setSelected(params.bool_get(strings[5], false));
                
                // Each click fires actionPerformed, which rewrites all three flags and broadcasts.
                xInsideCheck.addActionListener(this);
                yInsideCheck.addActionListener(this);
                midInsideCheck.addActionListener(this);
                
                widget.addComponent(xInsideCheck, 0);
                widget.addComponent(yInsideCheck, 0);
                widget.addComponent(midInsideCheck, 0);
                
                widget.addStretch(10);
                
                Tools_FontChanger.changeSizeOfFont(widget, -2, null, true);
            }
            
            return widget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    @Override
    protected void work(Ensemble input) throws Exception
    {
        // Trace processing continues only while this holder is non-null; a null holder ends the
        // run early without marking failure.
        int[] useless = TraceRangeSelector.getIntHolder();
        try {
            ensemble = input;
            // Each flag defaults to false; with none set, remove stays true for every trace and
            // nothing is dropped.
            boolean
                x = params.bool_get(strings[3], false),
                y = params.bool_get(strings[9], false),
                mid = params.bool_get(strings[17], false);
            PaintablePolygon
                poly = RefractionProject.getInstance().getSelectionPolygon();
            // Without a selection polygon the ensemble passes through unchanged and the run still
            // counts as successful.
            if (null == poly) {
                return;
            }
            // Header entry indices are looked up once per run from pairs of table entries and
            // reused for every trace.
            int
                idx1 = ensemble.dictionary().getEntryIndex(strings[8], strings[10]),
                idy1 = ensemble.dictionary().getEntryIndex(strings[8], strings[4]),
                idx2 = ensemble.dictionary().getEntryIndex(strings[12], strings[1]),
                idy2 = ensemble.dictionary().getEntryIndex(strings[12], strings[11]);
            // Visits traces from last to first so a removal never shifts an unvisited index; i
            // dropping below zero ends the run.
            int i = ensemble.traceCount() - 1;
            do {
                if (i < 0) {
                    return;
                }
                // The midpoint averages the two points, e.g. (0,0) and (4,2) give (2,1).
                double
                    x1 = ensemble.trace(i).header().getDouble(idx1),
                    y1 = ensemble.trace(i).header().getDouble(idy1),
                    x2 = ensemble.trace(i).header().getDouble(idx2),
                    y2 = ensemble.trace(i).header().getDouble(idy2),
                    mx = 0.5 * (x1 + x2),
                    my = 0.5 * (y1 + y2);
                boolean
                    xi = poly.contains(x1, y1),
                    yi = poly.contains(x2, y2),
                    mi = poly.contains(mx, my);
                // A true value here keeps the trace. It starts true and is ANDed with each enabled
                // inside-test, so a trace survives only if every enabled point is inside. Example:
                // with x and mid on, a first point inside but a midpoint outside gives false, and
                // the trace is removed.
                boolean remove = true;
                if (null == useless) {
                    return;
                }
                if (x) {
                    remove = remove && xi;
                }
                if (y) {
                    remove = remove && yi;
                }
                if (mid) {
                    remove = remove && mi;
                }
                
                if (!remove) {
                    ensemble.removeTrace(i);
                }
                i--;
            } while (null != useless);
            RefractionProject.setProjects(new RefractionProject[3]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // A failure marks the run unsuccessful and keeps the message, while ensemble may
            // already refer to a partly filtered input.
            workSucceeded = false;
            errorMessage = ex.getMessage();
        }
        
    }
    
    @Override
    public int outputCount()
    {
        return 1;
    }
    
    @Override
    public boolean outputValid(int index) throws Exception
    {
        try {
            if (index != 0) {
                return false;
            }
            // Only output 0 exists, valid once work has stored an ensemble.
            return ensemble != null;
        } catch(Exception eee) {throw passThrough(eee);}
    }
    
    @Override
    public String outputName(int index) throws Exception
    {
        try {
            switch (index) {
                case 0:
                    // Index 0 has its own name entry; every other index shares a second one.
                    return strings[16];
                default:
                    return strings[19];
            }
        } catch(Exception eee) {throw passThrough(eee);}
    }
    
    @Override
    public Ensemble output(int index) throws Exception
    {
        try {
            switch (index) {
                case 0:
                    return ensemble;
                default:
                    return null;
            }
        } catch(Exception eee) {throw passThrough(eee);}
    }
    
    @Override
    public void reloadEditorWidgetFromParams()
    {
    }
    
    /**
     * Returns its argument unchanged, so each catch rethrows the exception it caught.
     */
    static private Exception passThrough(Exception e) {return e;}
    
}
