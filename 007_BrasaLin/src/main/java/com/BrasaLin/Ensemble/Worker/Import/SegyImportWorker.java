/*
 * Acts as a source that reads traces from a list of SEG-Y files and hands them out in blocks of up
 * to 1000 traces. prepareSource must run first. It applies an optional dictionary file and keeps
 * only the files that open correctly and hold traces, summing their trace counts. Each
 * hasMoreEnsembles call then refills the one shared ensembleBuffer with the next block, advancing
 * fileIndex and traceIndex. nextEnsemble returns that buffer, so each block is overwritten by the
 * next call. The editor's file chooser and file list are copied into parameters whenever an item
 * or action event arrives.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.ListEditorPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class SegyImportWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
    protected Ensemble      inputEnsemble     = null;
    protected float[]       floatBuffer       = null;
    protected LinearLayoutWidget layoutWidget;
    protected FileChooserWidget fileChooser;
    protected ListEditorPanel fileListWidget;
    /**
     * Filled from parameters in prepareSource; addFile works on its own local list instead.
     */
    protected ArrayList<String> fileNames;
    /**
     * Holds only the files that passed isFileOK and report at least one trace, in parameter order;
     * fileIndex points into this list.
     */
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
    /**
     * Sum of the kept files' trace counts; zero makes prepareSource return false and
     * hasMoreEnsembles stop at once.
     */
    protected long totalTraces = 0L;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

    /**
     * Trace number within the current file at which the next block starts.
     */
    protected int traceIndex = 0;
    protected int fileIndex = 0;
    /**
     * Counts the traces actually placed in the buffer, which is what percentDone measures.
     */
    protected long tracesDone = 0L;
    /**
     * Request list that is rewritten for every block; its length of 1000 sets the block size.
     */
    protected long[] traceNumbers = new long[1000];
    protected Ensemble ensembleBuffer = new Ensemble();

    public boolean optionFlag = false;
    private static final String[] STRINGS;

    // decode the string table
    static {
        // Same table scheme as above: each character is XORed with key ^ mask, the mask cycling
        // over seven values by position, and the character after each segment giving the next
        // segment's length. There are 13 entries and a second pass with its own key.
        String[] strings = new String[13];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int segmentLength = 23;
        int position = -1;
        int key = 29;
        boolean secondBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            secondBlob = true;
            blob = "";
            blobLength = blob.length();
            segmentLength = 14;
            position = -1;
            key = 62;
        }
        STRINGS = strings;
    }

    private static String _get(int index) {
        return STRINGS[index];
    }

    public SegyImportWorker() {

        try {
            workerName = _get(6 );
            workerCategory = _get(10);
            workerDescription = _get(3);
            // Marked as a source that needs no input, so data comes from prepareSource,
            // hasMoreEnsembles and nextEnsemble rather than from an upstream worker.
            requiresInput = false;
            isSink = false;
            isSource = true;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID()
    {
        return _get(5);
    }

    /**
     * Appends the name to the list returned by stringList_get for the file-list key; nothing is
     * written back with stringList_put.
     */
    public void addFile(String fileName) {
        try {
            ParameterTree tree = parameters;

            ArrayList<String> fileNames = tree.stringList_get(_get(8));
            fileNames.add(fileName);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void putParameterString(String name) {
        try {
            ParameterTree tree = parameters;
            tree.string_put(_get(9), name);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public boolean prepareSource() {

        try {
            ParameterTree tree = parameters;

            // The dictionary file is optional and is applied only when its key is set and the
            // named file exists; otherwise the dictionary keeps its initial state.
            if (tree.string_exists(_get(11))) {
                String fileName = tree.string_get(_get(11), "");
                if (Tools_FileSystem.exists_file(fileName)) {
                    segyDictionary.setOpenFileName(fileName);
                }
            }

            fileNames = tree.stringList_get(_get(2));
            // Files that fail isFileOK or report zero traces are skipped without notice and add
            // nothing to the total.
            for (String fileName : fileNames) {
                Segy segyFile = new Segy();
                segyFile.setFileName(fileName);
                boolean ok = segyFile.isFileOK();
                if (ok) {
                    if (segyFile.traceCount() > 0L) {
                        totalTraces += segyFile.traceCount();
                        segyFiles.add(segyFile);
                        segyFile.setSegyDictionary(segyDictionary);
                    }
                }
            }

            // Resets the cursors so reading starts at trace 0 of the first kept file.
            fileIndex = 0;
            traceIndex = 0;
            tracesDone = 0L;
            // Example: for files with 2500 and 0 traces, one file is kept, totalTraces is 2500 and
            // the result is true.
            return (totalTraces > 0L);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);

        }

        return false;
    }

    public boolean hasMoreEnsembles() {

        try {

            // Cleared first, so a false return leaves an empty buffer rather than the previous
            // block.
            ensembleBuffer.clearTraces(false);
            if (totalTraces < 1) return false;

            if (fileIndex >= segyFiles.size()) return false;
            Segy segyFile = segyFiles.get(fileIndex);

            // Once traceIndex passes the end of the current file, moves on to the next kept file
            // and restarts at trace 0; running out of files ends the iteration.
            while (traceIndex >= segyFile.traceCount()) {
                fileIndex++;
                if (fileIndex >= segyFiles.size()) return false;
                segyFile = segyFiles.get(fileIndex);
                traceIndex = 0;
            }

            // The properties are cleared each time, so afterwards they hold only the current
            // file's name.
            sharedInfo.properties.clear();
            sharedInfo.properties.put(_get(4), segyFile.fileName());

            // Numbers run consecutively from traceIndex; with traceIndex 2000 in a 2500-trace file
            // the request is 2000 to 2999, past the last trace 2499, and tracesDone adds only what
            // the buffer actually holds.
            for (int i = 0; i < traceNumbers.length; i++) {
                traceNumbers[i] = i + traceIndex;
            }
            segyFile.populateEnsemble(ensembleBuffer, traceNumbers, traceNumbers.length, true, true);
            tracesDone += (long) ensembleBuffer.traceCount();

            // Always advances by the full 1000; in the example above the next call sees 3000 ≥
            // 2500 and moves to the next file.
            traceIndex += traceNumbers.length;

            return true;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);

        }
        return false;
    }

    public double percentDone()
    {
        // Example: 1500 of 3000 traces gives 50.0; before any traces are counted it returns 0.0
        // instead of dividing by zero.
        if (totalTraces > 0) {
            return 100.0 * (double) tracesDone / (double) totalTraces;
        }
        return 0.0;
    }

    /**
     * Returns the shared buffer, which stays valid only until the next hasMoreEnsembles call
     * clears and refills it.
     */
    public Ensemble nextEnsemble() {
        return ensembleBuffer;
    }

    public void handleParameterWidgetChanged(Object value) {

    }

    public void handleGenericObjectListener(Object source, Object value) {

    }


    public void getParametersFromWidget() {

        try
        {
            // Before the editor exists there are no widgets to read, so parameters stay as they
            // are.
            if (layoutWidget == null) return;

            parameters.stringList_put(_get(8), fileListWidget.getItems());
            parameters.string_put(_get(11),fileChooser.getPath());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    public boolean hasEditorWidget() {

        return true;

    }

    public JComponent editorWidget() throws Exception {

        try {
            // Built once; the file list and path are loaded from parameters only at that moment.
            if (layoutWidget == null) {

                layoutWidget = LinearLayoutWidget.vert(3, null);

                fileChooser=new FileChooserWidget(false,3,_get(0),this);
                layoutWidget.addComponent(fileChooser,0);

                fileListWidget=new ListEditorPanel(_get(12));
                layoutWidget.addComponent(fileListWidget,10);

                ArrayList<String> files = parameters.stringList_get(_get(8));
                fileListWidget.setItems(files,false);

                String defaultPath = parameters.string_get(_get(11),"");
                fileChooser.setPath(defaultPath);

            }

            return layoutWidget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    /**
     * Item and action events both just copy the current widget state into parameters.
     */
    public void itemStateChanged(ItemEvent e) {
        try {
            getParametersFromWidget();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void actionPerformed(ActionEvent e) {
        try {
            getParametersFromWidget();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Produces no data itself; it only records the ensemble it is given, which output 0 then
     * returns.
     */
    protected void work(Ensemble ensemble) throws Exception
    {

        try
        {

            inputEnsemble = ensemble;

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            workOk = false;
            errorMessage = ex.getMessage();
        }


    }

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 exists, and it is valid once work has stored an ensemble.
     */
    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) return false;
            return (inputEnsemble != null);
        } catch (Exception ex) {
            throw passException(ex);
        }
    }

    public String outputName(int index) throws Exception {
        try {

            if (index == 0) return _get(7);
        } catch (Exception ex) {
            throw passException(ex);
        }
        // Any index other than 0 gets a fixed fallback name from the table.
        return _get(1);
    }

    public Ensemble output(int index) throws Exception {

        try {
            if (index == 0) return inputEnsemble;
        } catch (Exception ex) {
            throw passException(ex);
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception passException(Exception ex) {
        return ex;
    }

}
