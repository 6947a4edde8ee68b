/*
 * Wizard page for choosing a SEG-Y header dictionary and checking it against the selected files.
 * It has three tabs: a dictionary editor, a scan panel and a trace viewer. The page listens to the
 * shared dictionary, so each edit reruns okayToGoToNextPage, which also sets the text and colour
 * of the status label. The scan button reads trace headers from the shared file list in chunks
 * through the dictionary and feeds them to a shot parser and a receiver parser. It then shows
 * their tables, their conflict tables and a basemap of both. The viewer tab reads the same shared
 * file list, but only when its reload button is pressed.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Segy.Segy_DataDisplayWidget;
import com.BrasaLin.Windows.Segy.Segy_DictionaryEditorWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.RandomAccessFile;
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
import javax.swing.table.DefaultTableModel;

/**
 * Shared wizard state comes in through the constructor. Its Files list is read only when a scan or
 * a viewer reload runs, so Page_SegyWiz_Files.leavingPage must have filled it before either is
 * used.
 */
public class Page_SegyWiz_DictFileNameV2 extends LinearLayoutWidget implements ISimpleWizardPage,ActionListener,GenericObjectListener.Listener,ItemListener
{
    protected SegyWizardSharedData m_data;
    protected GenericObjectListener m_listener = new GenericObjectListener();
    protected Segy_DictionaryEditorWidget m_dictEditor;

    public Page_SegyWiz_DictFileNameV2(SegyWizardSharedData data)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        try
        {
            m_data = data;

            // The flag is set on the shared dictionary object itself, so the hidden test columns
            // stay hidden for every other holder of that object.
            m_data.Dictionary.ShowTestColumnsInTable = false;
            // Registering here makes each dictionary change call handleGenericObjectListener,
            // which revalidates the page and refreshes the label.
            m_data.Dictionary.getListenerController().addListener(this);

            // m_segy already holds an empty Segy here, because field initializers run before this
            // constructor body; the page never gives it a file.
            m_dictEditor = new Segy_DictionaryEditorWidget(m_segy, m_data.Dictionary, true);

            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("Dictionary selection", m_dictEditor);
            tabs.addTab("Check dictionary by scanning SEG-Y files", createScanWidget());

            LinearLayoutWidget sw = LinearLayoutWidget.vert(0,null);
            {
                LinearLayoutWidget top = sw.createHorizontal(3, null, 0);
                {
                    m_btnReloadSegyList = top.createButton("Reload list of SEG-Y files", this, 0);
                    top.addComponent(m_segyCombo,10);
                    // The combo stays empty until the reload button fills it from the shared file
                    // list.
                    this.m_segyCombo.addItemListener(this);
                }
                // The viewer starts on an empty Segy and is given the same shared dictionary the
                // scan uses.
                m_segyDisplayWidget = new Segy_DataDisplayWidget(new Segy(), m_data.Dictionary);
                sw.addComponent(m_segyDisplayWidget,10);
            }
            tabs.addTab("SEG-Y viewer",sw);

            addComponent(tabs,10);

            LinearLayoutWidget sub = createHorizontal(0, null, 0);
            {
                sub.addComponent(m_launchLabel, 10);
                Tools_FontChanger.changeSizeOfFont(m_launchLabel, 3);
                m_launchLabel.setForeground(Color.red);
                m_launchLabel.setText("Select header dictionary");
            }
        }
        catch (Exception error)
        {
            // Construction errors are only reported, so the wizard gets a partly built page
            // instead of an exception.
            ExceptionMonitor.add(error);
        }
    }


    // scan widget and parts
    protected JProgressBar m_progress = new JProgressBar();
    /**
     * After a scan this shows one of three things: the invalid file's name, the summary counts, or
     * the conflict warning.
     */
    protected JLabel m_scanLabel = new JLabel("",0);
    protected JRadioButton m_radScanAll = new JRadioButton("Scan all traces");
    protected JRadioButton m_radScanSome = new JRadioButton("Scan max traces per file:");
    protected ButtonGroup m_scanGroup = new ButtonGroup();
    /**
     * Read only when the max-traces option is selected.
     */
    protected JTextField m_txtScanCount = new JTextField("100000");
    protected JTable m_shotTable = new JTable();
    protected JTable m_recTable = new JTable();
    /**
     * Shot and receiver tables and their parsers are rebuilt on every scan; each parser fills the
     * table it was given, and the grids and basemap read those tables.
     */
    protected Table_Abstract m_shotDataTable;
    protected TableParser m_shotParser;
    protected Table_Abstract m_recDataTable;
    protected TableParser m_recParser;
    /**
     * Both counters span every file of one scan, so the progress bar moves across the whole file
     * set rather than restarting for each file.
     */
    protected long m_numRead = 0;
    protected long m_totalTraces = 0;

    protected JTable m_shotConflictTable = new JTable();
    protected JTable m_recConflictTable = new JTable();

    protected Java2D_SimpleComposite m_widget;

    protected JComponent createScanWidget()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            {
                LinearLayoutWidget top = main.createHorizontal(3, null, 0);

                m_scanGroup.add(m_radScanAll);
                m_scanGroup.add(m_radScanSome);

                top.addComponent(m_radScanAll, 0);
                top.addComponent(m_radScanSome, 0);
                top.addComponent(m_txtScanCount, 2);
                // Limited scanning is the default choice.
                m_radScanSome.setSelected(true);

                // The scan runs inside actionPerformed on the event thread, so the window is
                // blocked until it ends.
                m_scanButton = top.createButton("Begin scan (cannot interrupt!)", this, 0);
                top.addComponent(m_progress, 4);
                top.addComponent(m_scanLabel, 12);

                // Progress is kept in tenths of a percent, matching the 1000.0 factor in
                // importFile.
                m_progress.setMaximum(1000);
                m_progress.setMinimum(0);
            }

            JTabbedPane tabs = new JTabbedPane();

            tabs.addTab("Shot table", new JScrollPane(m_shotTable));
            m_shotTable.setGridColor(Color.black);
            m_shotTable.setShowGrid(true);
            tabs.addTab("Receiver table", new JScrollPane(m_recTable));
            m_recTable.setGridColor(Color.black);
            m_recTable.setShowGrid(true);

            tabs.addTab("Shot conflicts table", new JScrollPane(m_shotConflictTable));
            m_shotConflictTable.setGridColor(Color.black);
            m_shotConflictTable.setShowGrid(true);
            tabs.addTab("Receiver conflicts table", new JScrollPane(m_recConflictTable));
            m_recConflictTable.setGridColor(Color.black);
            m_recConflictTable.setShowGrid(true);


            m_widget = new Java2D_SimpleComposite(false);
            m_widget.setScrollVisible(true, true);
            tabs.addTab("Basemap", m_widget);

            main.addComponent(tabs, 10);


            return main;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }


    // SEG-Y display widget and parts
    protected Segy_DataDisplayWidget m_segyDisplayWidget;
    protected JButton m_btnReloadSegyList;

    protected JComboBox<String> m_segyCombo = new JComboBox<>();

    /**
     * With no files the viewer is reset to an empty Segy. Otherwise every path is listed and index
     * 0 is selected, which loads the first file through itemStateChanged.
     */
    protected void reloadSegyCombo()
    {
        try
        {
            m_segyCombo.removeAllItems();

            if(m_data.Files.size() < 1)
            {
                m_segyDisplayWidget.setSegy(new Segy());
                return;
            }

            for(String s : m_data.Files)
            {
                m_segyCombo.addItem(s);
            }

            m_segyCombo.setSelectedIndex(0);
        }
        catch(Exception error){ ExceptionMonitor.add(error); }
    }

    /**
     * Handed to the dictionary editor at construction only.
     */
    protected Segy m_segy = new Segy();



    @Override
    public void dialogJustOpened()
    {

    }

    @Override
    public GenericObjectListener listener()
    {
        return m_listener;
    }

    protected JLabel m_launchLabel = new JLabel(" ", 0);
    protected JLabel m_label = new JLabel(" ");
    protected JButton m_scanButton;

    /**
     * Also serves as the page's status refresh. Besides saying whether the wizard may advance, it
     * rewrites the labels, so activatePage and dictionary events call it just for that side
     * effect. Passing needs a valid dictionary file name and a dictionary that satisfies
     * isValidPreStack; an exception counts as failure.
     */
    @Override
    public boolean okayToGoToNextPage()
    {
        try
        {
            // Cleared first so an old message does not survive a check that throws.
            m_launchLabel.setText("");

            if(!m_data.Dictionary.isFileNameValid())
            {
                m_label.setForeground(Color.red);
                m_label.setText("Select or create a SEG-Y dictionary file");
                m_launchLabel.setForeground(Color.red);
                m_launchLabel.setText("Select or create a SEG-Y dictionary file");
                return false;
            }

            m_label.setText(" ");

            if(m_data.Dictionary.isValidPreStack())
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
    public void leavingPage()
    {

    }

    @Override
    public void activatePage()
    {
        try
        {
            // Revalidating on entry shows the current dictionary state as soon as the page
            // appears.
            okayToGoToNextPage();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Dispatches on the event source: reload goes to the combo, the scan button starts a
            // scan, and any other source is ignored.
            if(e.getSource() == m_btnReloadSegyList)
            {
                reloadSegyCombo();
                return;
            }

            if(e.getSource() != m_scanButton)
            {
                return;
            }

            scan();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reset to 1000000000 at the start of every scan and lowered only for limited scanning;
     * importFile uses it as its per-file cap.
     */
    protected int m_maxTracesPerFile = 1000000000;

    /**
     * Runs synchronously. It clears the grids, builds fresh tables and parsers, checks every file,
     * imports them, then fills the grids and draws the basemap.
     */
    protected void scan()
    {
        try
        {

            // Empty models go in first so old results disappear even if the scan stops early.
            m_shotTable.setModel(new DefaultTableModel());
            m_recTable.setModel(new DefaultTableModel());
            m_shotConflictTable.setModel(new DefaultTableModel());
            m_recConflictTable.setModel(new DefaultTableModel());

            m_progress.setValue(0);

            m_shotDataTable = new Table_Memory();
            m_shotDataTable.setName("Shot");
            m_shotParser = new TableParser(m_shotDataTable);
            m_recDataTable = new Table_Memory();
            m_recDataTable.setName("Receiver");
            m_recParser = new TableParser(m_recDataTable);

            ArrayList<Segy> segyList = new ArrayList<>();
            m_totalTraces = 0;
            m_numRead = 0;

            m_scanLabel.setForeground((Color.red));

            // All files are opened and counted before any import, so m_totalTraces is known for
            // the progress bar. A single invalid file stops the whole scan, shows its name, and
            // leaves the grids empty.
            for(String name : m_data.Files)
            {
                Segy segy = new Segy();
                segy.setFileName(name);

                if(segy.isFileOK())
                {
                    segyList.add(segy);
                    m_totalTraces += segy.traceCount();
                }
                else
                {
                    m_scanLabel.setText(name + " is not a valid SEG-Y file");
                    return;
                }
            }


            m_maxTracesPerFile = 1000000000;

            if(m_radScanSome.isSelected())
            {
                m_maxTracesPerFile = Tools_Widget.extractInteger(m_txtScanCount,100000, 1000, 1000000000);
            }

            long totalConflicts = 0;

            for(Segy segy : segyList)
            {
                // Once shot plus receiver conflicts reach 100000, the remaining files are skipped;
                // importFile applies the same limit between chunks.
                totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();

                if(totalConflicts < 100000)
                {
                    importFile(segy);
                }
            }

            m_progress.setValue(0);
            totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();

            // The trace count in the summary is the total of all files, not the number actually
            // read when a cap applies.
            if(totalConflicts < 1)
            {
                m_scanLabel.setForeground(Color.blue);
                m_scanLabel.setText(String.format("%d shots, %d receivers, and %d traces", m_shotDataTable.row_count(), m_recDataTable.row_count(), (int)m_totalTraces));
            }
            else
            {
                m_scanLabel.setForeground(Color.red);
                m_scanLabel.setText("Import conflicts found");
            }

            // Models are bound only after the scan, so each grid shows the finished tables.
            m_shotTable.setModel(new Table_SimpleModel(m_shotDataTable));
            m_recTable.setModel(new Table_SimpleModel(m_recDataTable));

            // Each parser builds its own conflict table for the two conflict grids.
            m_shotConflictTable.setModel(new Table_SimpleModel(m_shotParser.createSimpleTable()));
            m_recConflictTable.setModel(new Table_SimpleModel(m_recParser.createSimpleTable()));

            loadPlot();
        }
        catch(Exception error){ ExceptionMonitor.add(error); }
    }

    /**
     * Replaces the basemap content with two point layers: receivers as plus signs and shots as
     * crosses, both placed by Easting and Northing and coloured by Elevation. The transform step
     * has its own try block, so it still runs if building the layers fails.
     */
    protected void loadPlot()
    {
        try
        {
            m_widget.mainWidget().clearPaintableList();
            m_widget.setColorTitle("Elevation");

            {
                Java2D_Paintable_Table painter = new Java2D_Paintable_Table();

                painter.setTable(m_recDataTable);
                painter.setAxisC("Elevation");
                painter.UseColorScale = true;

                painter.Size_Pixel = 3;
                painter.Symbol = Java2D_PointSymbol.Plus;
                painter.setAxisX("Easting");
                painter.setAxisY("Northing");
                m_widget.mainWidget().addPaintable(painter,-9999);
            }

            {
                Java2D_Paintable_Table painter = new Java2D_Paintable_Table();

                painter.setTable(m_shotDataTable);
                painter.setAxisC("Elevation");
                painter.UseColorScale = true;

                painter.Size_Pixel = 3;
                painter.Symbol = Java2D_PointSymbol.X;
                painter.setAxisX("Easting");
                painter.setAxisY("Northing");
                m_widget.mainWidget().addPaintable(painter,-9999);
            }
        }
        catch(Exception error){ ExceptionMonitor.add(error); }
        
        try
        {
            m_widget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
            m_widget.mainWidget().mooz();
        }
        catch(Exception error){ ExceptionMonitor.add(error); }
    }

    /**
     * Reads one file's trace headers in chunks of 2000 into a reused ensemble and passes each
     * chunk to both parsers. Before each chunk it checks the per-file cap and the 100000
     * combined-conflict limit. Whole chunks are read, so the cap rounds up: with a cap of 1000 and
     * a 5000-trace file, traces 0 to 1999 are read and then the loop ends.
     */
    protected void importFile(Segy segy)
    {
        try
        {
            Ensemble ensemble = new Ensemble();
            // The ensemble's header dictionary is prepared from the shared dictionary before any
            // header is filled.
            m_data.Dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            final int tracesPerChunk = 2000;
            final int bytesPerTrace = segy.bytesPerTrace();
            final int bytesPerChunk = bytesPerTrace * tracesPerChunk;

            // One buffer sized for a full chunk serves every chunk. Its byte order follows the
            // file's binary header so multi-byte header values decode correctly.
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, bytesPerChunk);
            buff.order(segy.binaryHeader().FileByteOrder);

            RandomAccessFile reader = new RandomAccessFile(segy.fileName(), "r");

            long offset;
            int startIndex;
            int lastIndex;
            int num;
            int bytesForChunk;

            long totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
            int maxIndex = Math.min((int)segy.traceCount(), m_maxTracesPerFile);

            for(startIndex = 0; startIndex < maxIndex && totalConflicts < 100000; startIndex += tracesPerChunk)
            {
                lastIndex = startIndex + tracesPerChunk - 1;

                // The last chunk is clamped to the file's final trace: with 4500 traces and
                // startIndex 4000, lastIndex becomes 4499 and num becomes 500.
                lastIndex = Math.min(lastIndex, (int)segy.traceCount() - 1);

                num = lastIndex - startIndex + 1;

                // Traces from the previous chunk are dropped so the parsers see only this chunk.
                ensemble.clearTraces(false);

                // Guards a chunk that would hold no traces.
                if(num < 1)
                {
                    break;
                }

                // trace data starts after the 3600 bytes of textual and binary file headers
                offset = 3600L + ((long)startIndex * bytesPerTrace);

                // With 4240 bytes per trace, startIndex 2000 seeks to 3600 + 8,480,000 =
                // 8,483,600.
                reader.seek(offset);

                bytesForChunk = num * segy.bytesPerTrace();

                // Only num traces' worth of bytes is filled, and the loop below decodes only
                // those.
                reader.read(buff.array(), 0, bytesForChunk);

                for(int n=0; n<num; n++)
                {
                    EnsembleTrace trace = ensemble.addTrace();

                    int buffOffset = n * segy.bytesPerTrace();

                    // Each header is decoded from its own slice of the buffer, starting at n times
                    // the trace size.
                    m_data.Dictionary.fillTraceHeader(buff,buffOffset,trace.header());
                }

                // FileID (the file's place in the list) and IndexInFile are stamped before the
                // parsers see the ensemble.
                Tools_Ensemble.setHeaderValue(ensemble,"Trace","FileID",0,m_data.Files.indexOf(segy.fileName()),0);
                // FileID comes from indexOf, so two identical paths in the list get the same ID.
                Tools_Ensemble.setHeaderLong(ensemble,"Trace","IndexInFile",0,startIndex,1L);

                // Both parsers receive the same chunk; after they run, the conflict total is
                // refreshed for the loop test.
                m_shotParser.handleEnsemble(ensemble);
                m_recParser.handleEnsemble(ensemble);

                totalConflicts = m_recParser.totalConflicts() + m_shotParser.totalConflicts();

                // now update progress
                m_numRead += ensemble.traceCount();

                // With 50,000 traces in all and 12,000 read, prog is 240 out of 1000; when a cap
                // limits reading, the bar stops short of full.
                double prog = 1000.0 * m_numRead / m_totalTraces;
                m_progress.setValue((int)prog);
                // The event thread is busy with the scan, so the bar is painted at once instead of
                // waiting for a normal repaint.
                m_progress.paintImmediately(0,0,1000,40);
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
     * Each item event from the combo builds a fresh Segy for the selected path and gives it to the
     * viewer.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if (e.getSource() != m_segyCombo) return;

            // An empty combo has no file to show.
            if(m_segyCombo.getItemCount() < 1) return;

            String s = (String) m_segyCombo.getSelectedItem();

            Segy segy = new Segy();
            segy.setFileName(s);
            m_segyDisplayWidget.setSegy(segy);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Called on changes to the shared dictionary; revalidating keeps the label in step with edits.
     */
    @Override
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
}
