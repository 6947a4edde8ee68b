/*
 * Wizard page where the user picks or creates the Echos header dictionary, with a scan panel that
 * checks SEG-Y header geometry. Page validation happens in okayToGoToNextPage, which only reads
 * m_data.EchosDictionary and updates the labels; it is re-run by editor property changes, by
 * notifications from the shared Dictionary and on activation. The scan path starts in scan, which
 * checks every file in m_data.Files and totals their traces. It then calls importFile per file,
 * which reads trace headers in chunks into an Ensemble and feeds the shot and receiver parsers,
 * and finally loadPlot, which draws both result tables on the basemap. The parsers, tables and
 * trace counters are fields shared by these calls and are rebuilt at the start of each scan.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.Echos.Echos_DictionaryEditorWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Segy.Segy_DataDisplayWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Implements four listener interfaces so one instance handles button clicks, combo selection,
 * editor property changes and notifications from the shared Dictionary.
 */
public class Page_EchosWiz_DictFileName extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener, ItemListener, PropertyChangeListener
{
    /**
     * Shared wizard state; this page reads Files, Dictionary, EchosDictionary, EchosSurvey and
     * SelectedFileIndices from it.
     */
    protected EchosWizardSharedData m_data;
    /**
     * Returned by listener() for the wizard; nothing in this class fires it.
     */
    protected GenericObjectListener m_listener = new GenericObjectListener();
    
    protected Echos_DictionaryEditorWidget m_dictEditor;
    /**
     * Large status line under the tabs saying whether the chosen dictionary is usable;
     * okayToGoToNextPage sets its text and colour.
     */
    protected JLabel m_launchLabel   = new JLabel(" ",SwingConstants.CENTER);
    protected JLabel m_label         = new JLabel(" ");
    protected JButton m_scanButton;
    
    
    
    public Page_EchosWiz_DictFileName(EchosWizardSharedData data)
    {
        super(LinearLayoutWidget.Direction.Vertical,3,null);
        try
        {
            m_data = data;
            
            m_data.Dictionary.ShowTestColumnsInTable = false;
            // Once registered, any change the shared Dictionary reports reaches
            // handleGenericObjectListener, which re-runs the page check.
            m_data.Dictionary.getListenerController().addListener(this);
            
            // The editor works on EchosDictionary, not on Dictionary, and only EchosDictionary
            // decides whether the page may advance.
            m_dictEditor = new Echos_DictionaryEditorWidget(m_data.EchosDictionary,true,"Qualavo");
            // Property changes from the editor re-validate the page through propertyChange.
            m_dictEditor.addPropertyChangeListener(this);
            
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("Dictionary selection",m_dictEditor);
            addComponent(tabs,10);
            {
                LinearLayoutWidget sub = createHorizontal(0,null,0);
                sub.addComponent(m_launchLabel,10);
                Tools_FontChanger.changeSizeOfFont(m_launchLabel,3);
                m_launchLabel.setForeground(Color.red);
                // Initial prompt only; the first validation overwrites this text.
                m_launchLabel.setText("Select header dictionary");
            }
        }
        catch (Exception error)
        {
            // Construction errors are only reported, so the page may be shown partly built.
            ExceptionMonitor.add(error);
        }
    }
        
    /**
     * The bar runs from 0 to 1000, set in createScanWidget, so 1000 means every trace of every
     * file has been read.
     */
    protected JProgressBar m_progress = new JProgressBar();
    protected JLabel m_scanLabel = new JLabel("",SwingConstants.CENTER);
    protected JRadioButton m_radScanAll = new JRadioButton("Scan all traces");
    protected JRadioButton m_radScanSome = new JRadioButton("Scan max traces per file:");
    protected ButtonGroup m_scanGroup = new ButtonGroup();
    /**
     * Default per-file trace cap, used when the limited-scan option is selected.
     */
    protected JTextField m_txtScanCount = new JTextField("100000");
    protected JTable m_shotTable = new JTable();
    protected JTable m_recTable = new JTable();
    /**
     * The shot and receiver tables and the parsers that fill them are recreated by every scan, so
     * results from different scans never mix.
     */
    protected com.SoldeBex.Data.Table_Abstract m_shotDataTable;
    protected com.SoldeBex.Geometry.TableParser m_shotParser;
    protected com.SoldeBex.Data.Table_Abstract m_recDataTable;
    protected com.SoldeBex.Geometry.TableParser m_recParser;
    /**
     * Traces handed to the parsers so far across all files; together with m_totalTraces it drives
     * the progress bar.
     */
    protected long m_numRead = 0;
    /**
     * Sum of the trace counts of all files in m_data.Files, set before any file is imported.
     */
    protected long m_totalTraces = 0;
    protected JTable m_shotConflictTable = new JTable();
    protected JTable m_recConflictTable = new JTable();
    protected Java2D_SimpleComposite m_widget;
    protected Segy_DataDisplayWidget m_segyDisplayWidget;
    protected JButton m_btnReloadSegyList;
    protected JComboBox<String> m_segyCombo = new JComboBox<String>();
    
    /**
     * Builds the scan controls and result tabs. The radio buttons choose between an unlimited scan
     * and a per-file cap, the button starts scan(), and the tabs show the shot, receiver and
     * conflict tables plus the basemap that loadPlot fills. Returns null if building fails.
     */
    protected JComponent createScanWidget()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0,null);
            {
                LinearLayoutWidget top = main.createHorizontal(3,null,0);
                {
                    // Grouping makes the two radio buttons exclusive; the limited scan is selected
                    // by default.
                    m_scanGroup.add(m_radScanAll);
                    m_scanGroup.add(m_radScanSome);
                    top.addComponent(m_radScanAll,0);
                    top.addComponent(m_radScanSome,0);
                    top.addComponent(m_txtScanCount,2);
                    m_radScanSome.setSelected(true);
                    // The click reaches actionPerformed on the Swing event thread and runs scan()
                    // there, so the scan blocks the interface until it ends.
                    m_scanButton = top.createButton("Begin scan (cannot interrupt!)",this,0);
                    top.addComponent(m_progress,4);
                    top.addComponent(m_scanLabel,12);
                    // Range matches the 1000.0 factor used in importFile.
                    m_progress.setMaximum(1000);
                    m_progress.setMinimum(0);
                }
                {
                    JTabbedPane tabs = new JTabbedPane();
                    tabs.addTab("Shot table",new JScrollPane(m_shotTable));
                    m_shotTable.setGridColor(Color.black);
                    m_shotTable.setShowGrid(true);
                    tabs.addTab("Receiver table",new JScrollPane(m_recTable));
                    m_recTable.setGridColor(Color.black);
                    m_recTable.setShowGrid(true);
                    tabs.addTab("Shot conflicts table",new JScrollPane(m_shotConflictTable));
                    m_shotConflictTable.setGridColor(Color.black);
                    m_shotConflictTable.setShowGrid(true);
                    tabs.addTab("Receiver conflicts table",new JScrollPane(m_recConflictTable));
                    m_recConflictTable.setGridColor(Color.black);
                    m_recConflictTable.setShowGrid(true);
                    
                    m_widget = new Java2D_SimpleComposite(false);
                    m_widget.setScrollVisible(true, true);
                    tabs.addTab("Basemap",m_widget);
                    
                    main.addComponent(tabs,10);
                }
                return main;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    
    
    /**
     * Refills the file combo from m_data.Files and selects the first entry; with no files it gives
     * the display widget an empty Segy instead.
     */
    protected void reloadSegyCombo()
    {
        try
        {
            m_segyCombo.removeAllItems();
            if (m_data.Files.size()<1) {
                m_segyDisplayWidget.setSegy(new Segy());
                return;
            }
            for (String s : m_data.Files) {
                m_segyCombo.addItem(s);
            }
            m_segyCombo.setSelectedIndex(0);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Per-file trace cap read by importFile; every scan resets it.
     */
    protected int m_maxTracesPerFile = 1000000000;
    
    
    /**
     * All four views are cleared first, so stale results do not stay visible if the scan stops
     * early.
     */
    protected void scan()    
    {
        try
        {         
            m_shotTable.setModel(new javax.swing.table.DefaultTableModel());
            m_recTable.setModel(new javax.swing.table.DefaultTableModel());
            
            m_shotConflictTable.setModel(new javax.swing.table.DefaultTableModel());
            m_recConflictTable.setModel(new javax.swing.table.DefaultTableModel());
            
            m_progress.setValue(0);
            m_shotDataTable = new com.SoldeBex.Data.Table_Memory();
            m_shotDataTable.setName("Shot");
            m_shotParser = new com.SoldeBex.Geometry.TableParser(m_shotDataTable);
            
            m_recDataTable = new com.SoldeBex.Data.Table_Memory();
            m_recDataTable.setName("Receiver");
            m_recParser = new com.SoldeBex.Geometry.TableParser(m_recDataTable);
            
            ArrayList<Segy> segyList = new ArrayList<>();
            m_totalTraces = 0;
            m_numRead = 0;
            m_scanLabel.setForeground(Color.red);
            // Every file must open as SEG-Y before any is imported; the first bad file ends the
            // scan with its name shown in red and nothing parsed.
            for (String name : m_data.Files)
            {
                Segy segy = new Segy();
                segy.setFileName(name);
                if (!segy.isFileOK()) {
                    m_scanLabel.setText(name + " is not a valid SEG-Y file");
                    return;
                }
                segyList.add(segy);
                m_totalTraces += segy.traceCount();
            }
            
            
            // Unless the limited option is chosen, the cap is a billion, so in practice whole
            // files are read.
            m_maxTracesPerFile = 1000000000;
            if (m_radScanSome.isSelected()) {
                
                m_maxTracesPerFile = Tools_Widget.extractInteger(m_txtScanCount,100000,1000,1000000000);
            }
            // Files are imported in order until combined shot and receiver conflicts reach 100000,
            // after which later files are skipped; importFile checks the same limit per chunk.
            long totalConflicts = 0;
            for (Segy segy : segyList)
            {   
                totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
                if (totalConflicts<100000) {
                    importFile(segy);
                }
            }
            m_progress.setValue(0);
            // Success means zero conflicts; e.g. 4 shots, 96 receivers and 12000 traces show in
            // blue as "4 shots, 96 receivers, and 12000 traces".
            totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
            if (totalConflicts<1) {
                m_scanLabel.setForeground(Color.blue);
                m_scanLabel.setText(String.format("%d shots, %d receivers, and %d traces",m_shotDataTable.row_count(),m_recDataTable.row_count(),(int)m_totalTraces));
            }
            else {
                m_scanLabel.setForeground(Color.red);
                m_scanLabel.setText("Import conflicts found");
            }
            // Models are set even when conflicts were found, so the conflict tabs show what the
            // parsers reported.
            m_shotTable.setModel(new Table_SimpleModel(m_shotDataTable));
            m_recTable.setModel(new Table_SimpleModel(m_recDataTable));
            m_shotConflictTable.setModel(new Table_SimpleModel(m_shotParser.createSimpleTable()));
            m_recConflictTable.setModel(new Table_SimpleModel(m_recParser.createSimpleTable()));
            loadPlot();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Replaces the basemap contents with two point layers from the scan tables, both placed by
     * Easting/Northing and coloured by Elevation: receivers as plus signs, shots as crosses.
     */
    protected void loadPlot()
    {
        try
        {
            m_widget.mainWidget().clearPaintableList();
            m_widget.setColorTitle("Elevation");
            Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
            painter.setTable(m_recDataTable);
            painter.setAxisC("Elevation");
            painter.UseColorScale = true;
            painter.Size_Pixel = 3;
            painter.Symbol = Java2D_PointSymbol.Plus;
            painter.setAxisX("Easting");
            painter.setAxisY("Northing");
            m_widget.mainWidget().addPaintable(painter,-9999);
            
            // Shots
            painter = new Java2D_Paintable_Table();
            painter.setTable(m_shotDataTable);
            painter.setAxisC("Elevation");
            painter.UseColorScale = true;
            painter.Size_Pixel = 3;
            painter.Symbol = Java2D_PointSymbol.X;
            painter.setAxisX("Easting");
            painter.setAxisY("Northing");
            m_widget.mainWidget().addPaintable(painter,-9999);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
        // Kept in its own try block, so the basemap transform and zoom are still attempted if
        // building a layer failed.
        try
        {
            m_widget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
            m_widget.mainWidget().mooz();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Reads one SEG-Y file's trace headers chunk by chunk into a reused Ensemble, tags each chunk
     * with the file's position and the chunk's starting trace index, and passes it to both
     * parsers. Reading stops at the per-file cap, at the end of the file or at 100000 combined
     * conflicts.
     */
    protected void importFile(Segy segy)
    {
        try
        {
            Ensemble ensemble = new Ensemble();
            // Gives the ensemble the header fields the shared Dictionary defines, so
            // fillTraceHeader has somewhere to store values.
            m_data.Dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
            
            // read data in buffered manner with RandomAccessFile and ByteBuffer
            // to be sure that we read the same byte-order as segy was written in
            int tracesPerChunk = 2000;
            int bytesPerTrace = segy.bytesPerTrace();
            int bytesPerChunk = bytesPerTrace * tracesPerChunk;

            // One buffer holds a whole chunk: 2000 times bytesPerTrace bytes.
            ByteBuffer buff = ByteBuffer_Shared.buffer(0,bytesPerChunk);
            buff.order(segy.binaryHeader().FileByteOrder);

            java.io.RandomAccessFile reader = new java.io.RandomAccessFile(segy.fileName(), "r");

            long totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
            // e.g. a 4500-trace file with a 100000 cap gives maxIndex 4500, so chunks start at 0,
            // 2000 and 4000.
            int maxIndex = Math.min((int)segy.traceCount(),m_maxTracesPerFile);
            for (int startIndex=0; startIndex<maxIndex && totalConflicts<100000; startIndex+=tracesPerChunk)
            {
                int lastIndex = startIndex + tracesPerChunk - 1;
                // Clips the chunk to the file's last trace; with 4500 traces, the chunk starting
                // at 4000 gets lastIndex 4499 and num 500.
                lastIndex = Math.min(lastIndex, (int)segy.traceCount() - 1);
                int num = lastIndex - startIndex + 1;

                // The ensemble is reused, so the previous chunk's traces must be dropped before
                // new ones are added.
                ensemble.clearTraces(false);
                if (num >= 1)
                {
                    // Skip the 3600-byte textual and binary file headers
                    long offset = 3600L + (long) startIndex * bytesPerTrace;
                    // Trace k starts at 3600 + k*bytesPerTrace; e.g. with 240-byte headers and
                    // 1000 four-byte samples (4240 bytes per trace), trace 2000 starts at 3600 +
                    // 2000*4240 = 8483600.
                    reader.seek(offset);
                    // Read N traces
                    int numBytes = num * segy.bytesPerTrace();
                    // Only the first num traces' worth of the shared buffer is filled;
                    // buff.array() is the ByteBuffer's backing array, so fillTraceHeader sees
                    // these bytes through buff.
                    reader.read(buff.array(), 0, numBytes);
                    // Transfer byte info to Ensemble
                    for (int n = 0; n < num; n++)
                    {
                        EnsembleTrace trace = ensemble.addTrace();
                        // Each trace's headers start at its byte offset inside the chunk, which
                        // fillTraceHeader decodes into the trace header.
                        int buffOffset = n * segy.bytesPerTrace();

                        m_data.Dictionary.fillTraceHeader(buff, buffOffset, trace.header());
                    }
                    // Add the file ID and IndexInFile
                    Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, m_data.Files.indexOf(segy.fileName()), 0);
                    // FileID is the file's position in m_data.Files, or -1 if its name is not
                    // there; IndexInFile is given the chunk's starting trace index.
                    Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, startIndex, 1L);
                
                    // Send to parsers...
                    m_shotParser.handleEnsemble(ensemble);
                    m_recParser.handleEnsemble(ensemble);
                
                    // Refreshed after each chunk so the loop condition can stop once 100000
                    // conflicts are reached.
                    totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
                }
                
                // Counts the traces just parsed, or 0 if the chunk was empty.
                m_numRead += ensemble.traceCount();
                // Share of all traces in the scan on the 0–1000 bar; e.g. 3000 read of 12000 gives
                // 250.
                double prog = 1000.0 * m_numRead / m_totalTraces;
                m_progress.setValue((int)prog);
                // Painted directly because the scan runs on the event thread, where ordinary
                // repaint requests would wait until it finishes.
                m_progress.paintImmediately(0, 0,1000, 40);
            }
            reader.close();
            System.gc();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Loads the file chosen in the combo into the SEG-Y display; events from other sources, or
     * while the combo is empty, are ignored.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if (e.getSource()!=m_segyCombo) return;
            if (m_segyCombo.getItemCount()<1) return;
            
            String s = (String) m_segyCombo.getSelectedItem();
            Segy segy = new Segy();
            segy.setFileName(s);
            m_segyDisplayWidget.setSegy(segy);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
        
    /**
     * Called when the shared Dictionary notifies its listeners; re-runs the page check.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            okayToGoToNextPage();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void dialogJustOpened() {}
    
    @Override
    public GenericObjectListener listener() {return m_listener;}
    
    /**
     * EchosDictionary has three outcomes: no valid file name, a valid file lacking pre-stack info,
     * or valid pre-stack info. Only the last lets the wizard advance, and each sets the launch
     * label's text and colour.
     */
    @Override
    public boolean okayToGoToNextPage()
    {
        try
        {
            // Cleared first so an old message does not linger if an exception is thrown below.
            m_launchLabel.setText("");
            
            if (!m_data.EchosDictionary.isFileNameValid())
            {
                m_label.setForeground(Color.red);
                m_label.setText("Select or create Echos dictionary file");
                m_launchLabel.setForeground(Color.red);
                m_launchLabel.setText("Select or create Echos dictionary file");
                return false;
            }
            m_label.setText(" ");
            
            if (m_data.EchosDictionary.isValidPreStack())
            {
                m_launchLabel.setForeground(Color.blue);
                m_launchLabel.setText("Appears to be a valid dictionary");
                return true;
            }
            m_launchLabel.setForeground(Color.red);
            m_launchLabel.setText("Dictionary does not have required pre-stack info");
            return false;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }
    
    @Override
    public void leavingPage() {}
    
    /**
     * Passes the survey and the file indices chosen on the file page to the editor before
     * checking, so the editor matches the current selection.
     */
    @Override
    public void activatePage()
    {
        try
        {
            m_dictEditor.setEchosFileIndices(m_data.EchosSurvey,m_data.SelectedFileIndices);
            okayToGoToNextPage();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * The reload button refreshes the file combo and the scan button runs the blocking scan; other
     * sources are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource()==m_btnReloadSegyList) {
                reloadSegyCombo();
                return;
            }
            if (e.getSource()!=m_scanButton) return;
            
            scan();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Only property changes from the dictionary editor re-check the page.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        try
        {
            Object source = evt.getSource();
            if (source==m_dictEditor)
            {
                okayToGoToNextPage();
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
