/*
 * Builds per-shot and per-receiver stacks of seismic traces for a refraction statics project,
 * displays them in groups, and lets a user pick first breaks on them and feed those picks back
 * into a solution. Stack creation scans all project traces in chunks and runs each chunk through a
 * processing sequence. The traces are summed into StackData records held in two integer-keyed
 * maps, one for shots and one for receivers, then normalized and written to binary .shot and .rec
 * files. On startup those files are read back, split into GroupData lists by line, count, inline
 * or crossline, and the selected group becomes an Ensemble shown in a vertical-stack display.
 * Picks go to a local geometry database and then to the abstract solution hooks. Records flagged
 * as modified are restacked one at a time with the saved copy of the last stacking sequence and
 * rewritten in place at their stored file offsets.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.DelayTime.EnsembleWorker_DelayTimeShifts;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_Eikonal3D;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_TomoVNS;
import com.BrasaLin.Ensemble.Worker.Tools_EnsembleWorker;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_PenMode;
import com.BrasaLin.Windows.Refraction.Picking.PickerBasemapWidget;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Abstract widget for viewing and creating "solution" seismic stacks.
 *
 */
public abstract class SolutionStacksWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Java2D_VertStackedEnsembleDisplayWidget.Listener, Messenger.Listener, ListSelectionListener, PickerBasemapWidget.Listener {

    /**
     * Internal data used to store seismic data.
     */
    protected class StackData {

        /**
         * Shot or receiver ID of this stack.
         */
        public int ID;

        /**
         * Number of traces in stack.
         */
        public int Count;

        /**
         * Stack data.
         */
        public float[] Data;

        /**
         * User first break pick.
         */
        public float PickTime = -9999;

        /**
         * Delay time of the stacked shot or receiver.
         *
         */
        public double DelayTime;

        /**
         * Shared pick time of the stacked shot or receiver.
         *
         */
        public double SharedPickTime = 0;

        /**
         * Polarity at the time the stack was created.
         *
         */
        public double OriginalPolarity = 1;

        /**
         * Position of record start in file.
         */
        public long FileOffset = -9999;

        /**
         * Construct a new stack data object.
         *
         */
        public StackData() {
        }

        /**
         * Fill stack data with zeros.
         *
         */
        public void clear() {
            // Resets the trace count and zeroes the first m_stackLength samples in place, so
            // restackRec and restackShot can refill the record through addTrace. The array itself
            // is kept, so it must hold at least m_stackLength samples; an index error is only
            // recorded in ExceptionMonitor, and nothing is thrown back to the caller.
            try {
                //-----------------------------------------------------------
                Count = 0;
                for (int n = 0; n < m_stackLength; n++) {
                    Data[n] = 0;
                }
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Read one data from stream.
         *
         * @param file Data source.
         *
         * @throws Exception
         */
        public void read(RandomAccessFile file) throws Exception {
            // Reads one record written by save: an int marker that must equal m_magic, an int
            // version, then fields that depend on the version. Versions 1000 to 1002 read exactly
            // m_stackLength floats, so the file header read by read(String) must have set
            // m_stackLength before this runs. Version 1003 reads its samples through
            // Tools_FileSystem.readArray_Float instead of a loop bounded by m_stackLength.
            try {
                //-----------------------------------------------------------
                int magic = file.readInt();
                // A marker mismatch means the stream is not at a record start, so reading stops
                // rather than treating arbitrary bytes as fields.
                if (magic != m_magic) {
                    throw new Exception("magic != m_magic");
                }

                //-----------------------------------------------------------
                int version = file.readInt();
                // Version 1000 carries no polarity or shared pick, so OriginalPolarity keeps its
                // default of 1 and SharedPickTime its default of 0.
                if (version == 1000) {
                    ID = file.readInt();
                    Count = file.readInt();
                    DelayTime = file.readDouble();
                    Data = new float[m_stackLength];
                    for (int n = 0; n < m_stackLength; n++) {
                        Data[n] = file.readFloat();
                    }
                } //-----------------------------------------------------------
                else if (version == 1001) {
                    ID = file.readInt();
                    Count = file.readInt();
                    DelayTime = file.readDouble();
                    OriginalPolarity = file.readDouble();
                    Data = new float[m_stackLength];
                    for (int n = 0; n < m_stackLength; n++) {
                        Data[n] = file.readFloat();
                    }
                } //-----------------------------------------------------------
                else if (version == 1002) {
                    ID = file.readInt();
                    Count = file.readInt();
                    DelayTime = file.readDouble();
                    OriginalPolarity = file.readDouble();
                    SharedPickTime = file.readDouble();
                    Data = new float[m_stackLength];
                    for (int n = 0; n < m_stackLength; n++) {
                        Data[n] = file.readFloat();
                    }
                } //-----------------------------------------------------------
                else if (version == 1003) {
                    ID = file.readInt();
                    Count = file.readInt();
                    DelayTime = file.readDouble();
                    OriginalPolarity = file.readDouble();
                    SharedPickTime = file.readDouble();
                    Data = Tools_FileSystem.readArray_Float(file);
                } //-----------------------------------------------------------
                else {
                    // An unknown version stops the read; the exception reaches read(String), which
                    // then discards the whole file and returns an empty map.
                    throw new Exception("Unrecognized version");
                }
            } catch (Exception error) {
                // The error is recorded and then rethrown, so the caller's record loop stops too;
                // clear and save only record their errors.
                ExceptionMonitor.add(error);
                throw error;
            }
        }

        /**
         * Save data to disk.
         *
         * @param file Data output.
         */
        public void save(RandomAccessFile file) {
            // Writes the marker, then version 1003: ID, Count, DelayTime, OriginalPolarity,
            // SharedPickTime and the sample array through Tools_FileSystem.saveArray_Float. The
            // layout must stay in step with read. saveStackData overwrites a single record in
            // place at FileOffset, so a rewritten record has to take the same number of bytes as
            // before, or it runs into the record that follows.
            try {
                //-----------------------------------------------------------
                file.writeInt(m_magic);

                //-----------------------------------------------------------
                int version = 1003;
                file.writeInt(version);
                if (version == 1000) {
                    file.writeInt(ID);
                    file.writeInt(Count);
                    file.writeDouble(DelayTime);
                    for (int n = 0; n < Data.length; n++) {
                        file.writeFloat(Data[n]);
                    }
                }
                if (version == 1001) {
                    file.writeInt(ID);
                    file.writeInt(Count);
                    file.writeDouble(DelayTime);
                    file.writeDouble(OriginalPolarity);
                    for (int n = 0; n < Data.length; n++) {
                        file.writeFloat(Data[n]);
                    }
                } //-----------------------------------------------------------
                else if (version == 1002) {
                    file.writeInt(ID);
                    file.writeInt(Count);
                    file.writeDouble(DelayTime);
                    file.writeDouble(OriginalPolarity);
                    file.writeDouble(SharedPickTime);
                    for (int n = 0; n < Data.length; n++) {
                        file.writeFloat(Data[n]);
                    }
                } //-----------------------------------------------------------
                else if (version == 1003) {
                    file.writeInt(ID);
                    file.writeInt(Count);
                    file.writeDouble(DelayTime);
                    file.writeDouble(OriginalPolarity);
                    file.writeDouble(SharedPickTime);
                    Tools_FileSystem.saveArray_Float(file, Data, Data.length);
                }
            } catch (Exception error) {
                // Write errors are recorded and not rethrown, so save(String, ...) goes on to the
                // next record.
                ExceptionMonitor.add(error);
            }
        }
    }

    //*****************************************************
    //
    // Event handler implementation
    //
    /**
     * Not used.
     *
     * @param id ID of shot.
     * @param plotIndex Index of trace in ensemble.
     */
    @Override
    public void handleBasemap_ShotSelected(int id, int plotIndex) {
    }

    /**
     * Select the group containing the given shot.
     *
     * @param id ID of shot.
     */
    @Override
    public void handleBasemap_ShotSelected(int id) {
        // Acts only while the shot plane is shown (plane combo index 0); receiver clicks arrive
        // through handleBasemap_ReceiverSelected instead.
        try {
            if (m_planeCombo.getSelectedIndex() != 0) {
                return;
            }
            //---------------------------------------------------------------------
            loop:
            for (int n = 0; n < m_groupList.size(); n++) {
                // Groups are searched in display order. The first group holding a stack with this
                // ID is selected, and the labelled break leaves both loops at that hit. An ID
                // found in no group leaves the selection unchanged.
                GroupData gd = m_groupList.get(n);
                for (StackData sd : gd.StackArray) {
                    if (sd.ID == id) {
                        // Changing the list selection fires valueChanged, which rebuilds the
                        // display for the chosen group through prepEnsemble unless m_ignoreList is
                        // set.
                        m_list.setSelectedIndex(n);
                        break loop;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Select the group containing the given receiver.
     *
     * @param id ID of receiver.
     */
    @Override
    public void handleBasemap_ReceiverSelected(int id) {
        // Receiver counterpart of the shot handler. It acts only on plane index 1 and selects the
        // first group holding a stack with this receiver ID.
        try {
            if (m_planeCombo.getSelectedIndex() != 1) {
                return;
            }
            //---------------------------------------------------------------------
            loop:
            for (int n = 0; n < m_groupList.size(); n++) {
                GroupData gd = m_groupList.get(n);
                for (StackData sd : gd.StackArray) {
                    if (sd.ID == id) {
                        // The selection change reaches valueChanged, which redraws the display for
                        // that group.
                        m_list.setSelectedIndex(n);
                        break loop;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Not used.
     *
     */
    @Override
    public void handleBasemap_ShotDrag(double x, double y) {
    }

    /**
     * Not used.
     *
     */
    @Override
    public void handleBasemap_ShotDragFinish(double x, double y) {
    }

    /**
     * Not used.
     *
     */
    @Override
    public void handleBasemap_ReceiverDrag(double x, double y) {
    }

    /**
     * Not used.
     *
     */
    @Override
    public void handleBasemap_ReceiverDragFinish(double x, double y) {
    }

    /**
     * Not used.
     *
     */
    @Override
    public void handleBasemap_Bin2DSelected(int bin) {
    }

    /**
     * Not used.
     *
     */
    @Override
    public void handleBasemap_Bin3DSelected(int inline, int crossline) {
    }

    /**
     * Not used.
     *
     */
    @Override
    public void handleBasemap_SparseCMPSelected(Ensemble ensemble) {
    }

    /**
     * List selection changed, select the appropriate ensemble.
     *
     * @param e
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Code that changes the selection itself sets m_ignoreList around setSelectedIndex, so
        // those changes do not trigger a second rebuild. Only selections made by the user reach
        // prepEnsemble here.
        try {
            //---------------------------------------------------------------------
            if (m_ignoreList == true) {
                return;
            }
            // prepEnsemble, not prepareEnsemble, is used so that flagged records in the newly
            // shown group get a chance to be restacked.
            prepEnsemble();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reload ComboBoxes.
     */
    protected void reloadCombo() {
        // Fills both sort-column combos with the column names of the Shot or Receiver table,
        // chosen by plane, so count grouping can order by any column of the table shown. Both
        // combos get the same list.
        try {
            //---------------------------------------------------------------------
            if (m_planeCombo.getSelectedIndex() == 0) {
                //---------------------------------------------------------------------
                ArrayList<String> cols = database().listOfColumnNames("Shot");
                m_comboPriSort.setStringArray(cols);
                m_comboSecSort.setStringArray(cols);
            } else {
                //---------------------------------------------------------------------
                ArrayList<String> cols = database().listOfColumnNames("Receiver");
                m_comboPriSort.setStringArray(cols);
                m_comboSecSort.setStringArray(cols);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reference to refraction statics geometry database.
     *
     * @return Reference to database.
     *
     */
    protected IDatabaseConnection database() {
        //-----------------------------------------------------------
        return RefractionStaticsProject.singleton().geometryDatabase();
    }

    /**
     * Prepare Ensemble object for plotting.
     */
    public void prepEnsemble() {
        // Builds the display once and then calls restackCurrentGather, which reads the
        // m_currentGroupData that the first build set. If any flagged record in the shown group
        // was restacked (only when the matching auto-restack box is ticked), the display is built
        // again so the new samples appear.
        try {
            //---------------------------------------------------------------------
            prepareEnsemble();
            // The false argument means the auto-restack check boxes decide whether anything is
            // restacked here.
            if (restackCurrentGather(false) == true) {
                prepareEnsemble();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Prepare Ensemble object for plotting.
     */
    protected void prepareEnsemble() {
        // Turns the selected GroupData into m_groupEnsemble. Each StackData becomes one trace with
        // header entries for ID, count, user pick, delay time, shared pick time and original
        // polarity, its samples are placed on the stack time axis, and its display polarity is set
        // from the project headers. createNavWidget adds combo items while m_widget is still null,
        // and JComboBox fires an item event when the first item is added, so this guard is reached
        // during construction.
        try {
            //---------------------------------------------------------------------
            if (m_widget == null) {
                return;
            }

            //---------------------------------------------------------------------
            if (m_groupList.size() < 1) {
                //---------------------------------------------------------------------
                m_widget.setEnsemble(0, null);
                // With no groups, the display is emptied and reset instead of keeping the previous
                // group's traces.
                m_widget.unzoom();
                return;
            }

            //---------------------------------------------------------------------
            int index = m_list.getSelectedIndex();
            // With no selection, the first group is used. m_ignoreList keeps the programmatic
            // selection from re-entering through valueChanged.
            if (index < 0) {
                //---------------------------------------------------------------------
                m_ignoreList = true;
                // The selection is moved without raising a rebuild, because this method is already
                // doing one.
                m_list.setSelectedIndex(0);
                m_ignoreList = false;
                index = 0;
            }

            //---------------------------------------------------------------------
            if (index >= m_groupList.size()) {
                //---------------------------------------------------------------------
                m_ignoreList = true;
                // An index past the end of m_groupList is clamped to the last group, again without
                // firing the listener.
                m_list.setSelectedIndex(m_groupList.size() - 1);
                m_ignoreList = false;
                index = m_groupList.size() - 1;
            }

            //---------------------------------------------------------------------
            m_currentGroupData = m_groupList.get(index);

            //---------------------------------------------------------------------
            String table = "";
            // The table name, ID column, pick table and ID-to-row map are chosen by plane, so the
            // loop below handles shots and receivers the same way.
            String colNameID = "";
            Table_Abstract pickTable = null;
            HashMap_Integer hash = null;

            //---------------------------------------------------------------------
            int colPickID = 0;
            int colPick;

            //---------------------------------------------------------------------
            if (m_planeCombo.getSelectedIndex() == 0) {
                //---------------------------------------------------------------------
                table = "Shot";
                colNameID = "ShotID";
                // The pick table and map are the local geometry tables loaded by prepShotTable and
                // prepReceiverTable, not the project's own tables.
                pickTable = m_shotTable;
                hash = m_shotMap;

                //---------------------------------------------------------------------
                colPickID = pickTable.column_indexOfColumn(colNameID);
                colPick = pickTable.column_indexOfColumn("Pick");
            } else {
                //---------------------------------------------------------------------
                table = "Receiver";
                colNameID = "ReceiverID";
                pickTable = m_receiverTable;
                hash = m_receiverMap;

                //---------------------------------------------------------------------
                colPickID = pickTable.column_indexOfColumn(colNameID);
                colPick = pickTable.column_indexOfColumn("Pick");
            }

            //---------------------------------------------------------------------
            m_groupEnsemble.clearTraces(false);
            //---------------------------------------------------------------------
            EnsembleFirstBreakPickPlotData ppd = m_groupEnsemble.pickPlotData();
            ppd.clear();

            //---------------------------------------------------------------------
            m_groupEnsemble.dictionary().clear();
            // Dictionary entries are created again on each build. The Trace-level ID uses the
            // plane's own column name, and the user pick is stored as FBP_User, the name loadUEC
            // and the event handlers give to PickerGizmo, so gizmo edits land in this header.
            int indexID = m_groupEnsemble.dictionary().addEntry(table, "ID", DataType.Int);
            int indexElemID = m_groupEnsemble.dictionary().addEntry("Trace", colNameID, DataType.Int);
            int indexCount = m_groupEnsemble.dictionary().addEntry("Trace", "Count", DataType.Int);
            int indexPick = m_groupEnsemble.dictionary().addEntry("Trace", "FBP_User", DataType.Float);
            int indexDT = m_groupEnsemble.dictionary().addEntry(table, "DelayTime", DataType.Float);
            int indexSharedPickTime = m_groupEnsemble.dictionary().addEntry(table, "SharedPickTime", DataType.Float);
            int indexOriginalPolarity = m_groupEnsemble.dictionary().addEntry(table, "Original polarity", DataType.Float);

            //---------------------------------------------------------------------
            ppd.add("FBP_User", m_pickColor, 7, Java2D_PointSymbol.FilledOval);

            //---------------------------------------------------------------------
            for (StackData sd : m_currentGroupData.StackArray) {
                //---------------------------------------------------------------------
                EnsembleTrace trace = m_groupEnsemble.addTrace();
                // StackTraceID links the drawn trace to its shot or receiver ID; the mouse and key
                // handlers read it to find the record under the pointer.
                trace.StackTraceID = sd.ID;

                //---------------------------------------------------------------------
                trace.header().putInt(indexID, sd.ID);
                trace.header().putInt(indexElemID, sd.ID);
                trace.header().putInt(indexCount, sd.Count);
                // The stack's own PickTime goes in first, but the same FBP_User entry is
                // overwritten below with the pick from the local table, so the displayed pick is
                // the table value.
                trace.header().putFloat(indexPick, sd.PickTime);
                trace.header().putFloat(indexDT, (float) sd.DelayTime);
                trace.header().putFloat(indexSharedPickTime, (float) sd.SharedPickTime);
                trace.header().putFloat(indexOriginalPolarity, (float) sd.OriginalPolarity);

                //---------------------------------------------------------------------
                int row = hash.get(sd.ID);
                // createStack resets every stored pick to -9999, so that value marks a record that
                // has not been picked since the last full stack.
                double pick = pickTable.getDouble(row, colPick);
                trace.header().putDouble(indexPick, pick);

                //---------------------------------------------------------------------
                FloatArrayWrapper wrapper = trace.data();
                // Samples are placed on the common stack axis: the first sample at m_stackMinTime,
                // spacing m_stackDigi, both taken from the stack file header or the last
                // createStack.
                wrapper.setFirstSampleCoord((float) m_stackMinTime);
                wrapper.setSampleInterval((float) m_stackDigi);
                wrapper.insertArray(sd.Data, sd.Data.length);
            }

            //---------------------------------------------------------------------
            if (m_planeCombo.getSelectedIndex() == 0) {
                //---------------------------------------------------------------------
                shotCoords();
            } else {
                //---------------------------------------------------------------------
                recCoords();
            }

            //---------------------------------------------------------------------
            m_widget.DrawWiggles = true;
            // Wiggles are the default, and radio index 1 switches to gray-scale image mode. The
            // header population and polarity step just above (shotCoords or recCoords) runs before
            // setEnsemble, so the display sees the final polarities.
            m_widget.DrawColor = false;

            //---------------------------------------------------------------------
            if (m_radioPlotType.getSelectedIndex() == 1) {
                //---------------------------------------------------------------------
                m_widget.DrawColor = true;
                m_widget.DrawWiggles = false;
                // Gray scale is turned on only in image mode; switching back to wiggles just turns
                // colour drawing off again.
                m_widget.setUseGrayScale(true);
            }
            // Traces are spaced evenly rather than by a coordinate, timing lines are drawn every
            // 25 along the sample axis, and the visible count is set high so a whole group is
            // shown at once.
            m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
            m_widget.setTimeLineColorAndSpacing(Color.LIGHT_GRAY, 25.0);
            m_widget.setVisibleCount(10000);

            //---------------------------------------------------------------------
            m_widget.setEnsemble(0, m_groupEnsemble);
            // Wiggle paintables are rebuilt after the ensemble is attached, and unzoom resets the
            // view to the new group's extent.
            m_widget.clearAndLoadWigglePaintables();
            m_widget.unzoom();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Pass trace polarities along to plot data object.
     */
    protected void recCoords() {
        // Copies the project's receiver attributes into the trace headers, then compares each
        // receiver's current Polarity with the polarity stored when it was stacked. Equal values
        // give display factor 1; any difference gives -1. For example, a stack made at polarity 1
        // is drawn inverted once the receiver's Polarity becomes -1.
        try {
            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            // The Polarity entry read below is looked up after this call, which is where the
            // project writes receiver attributes into the headers.
            p.populateReceiverHeader(m_groupEnsemble);

            //---------------------------------------------------------------------
            int indexOriginalPolarity = m_groupEnsemble.dictionary().addEntry("Receiver", "Original polarity", DataType.Float);
            int indexPolarity = m_groupEnsemble.dictionary().getEntryIndex("Receiver", "Polarity");

            //---------------------------------------------------------------------
            for (int n = 0; n < m_groupEnsemble.traceCount(); n++) {
                //---------------------------------------------------------------------
                EnsembleTrace trace = m_groupEnsemble.trace(n);
                float op = trace.header().getFloat(indexOriginalPolarity);
                float polarity = trace.header().getFloat(indexPolarity);

                //---------------------------------------------------------------------
                if (polarity == op) {
                    //---------------------------------------------------------------------
                    trace.data().setPolarity(1);
                } else {
                    //---------------------------------------------------------------------
                    trace.data().setPolarity(-1);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Pass trace polarities along to plot data object.
     */
    protected void shotCoords() {
        // Shot counterpart of recCoords, with a different test: the product of original and
        // current polarity must be positive for factor 1. For example, 1 and 1 or -1 and -1 give
        // 1; mixed signs, or a zero in either value, give -1.
        try {
            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.populateShotHeader(m_groupEnsemble);

            //---------------------------------------------------------------------
            int indexOriginalPolarity = m_groupEnsemble.dictionary().addEntry("Shot", "Original polarity", DataType.Float);
            int indexPolarity = m_groupEnsemble.dictionary().getEntryIndex("Shot", "Polarity");

            //---------------------------------------------------------------------
            for (int n = 0; n < m_groupEnsemble.traceCount(); n++) {
                //---------------------------------------------------------------------
                EnsembleTrace trace = m_groupEnsemble.trace(n);
                float op = trace.header().getFloat(indexOriginalPolarity);
                float polarity = trace.header().getFloat(indexPolarity);

                //---------------------------------------------------------------------
                if (op * polarity > 0) {
                    //---------------------------------------------------------------------
                    trace.data().setPolarity(1);
                } else {
                    //---------------------------------------------------------------------
                    trace.data().setPolarity(-1);
                }
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Load group names into widget.
     */
    protected void loadGroupList() {
        // Refills the list model with one label per group while m_ignoreList holds back
        // valueChanged, selects the first group, and then builds the display once through
        // prepEnsemble. Without the flag, clearing the model and selecting an index would each
        // start a rebuild against a half-filled list.
        try {
            //---------------------------------------------------------------------
            m_ignoreList = true;
            m_listModel.clear();
            for (GroupData gd : m_groupList) {
                m_listModel.addElement(gd.Label);
            }
            m_list.setModel(m_listModel);
            m_list.setSelectedIndex(0);
            m_ignoreList = false;

            //---------------------------------------------------------------------
            prepEnsemble();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Group shot data by line number.
     */
    protected void prepShotLineGroups() {
        // Walks unkilled shots in line-then-point order and opens a new group whenever LineNumber
        // changes, so each group holds the stacked shots of one line. Shots without a record in
        // m_shotHash are skipped and never open a group.
        try {
            // Killed shots are excluded in the query; createHashStructure and the stacking loops
            // also leave them out.
            String sql = "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY LineNumber, PointNumber";
            Table_Abstract table = database().extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ShotID");
            int indexLine = table.column_indexOfColumn("LineNumber");
            int indexPoint = table.column_indexOfColumn("PointNumber");

            // The starting value is meant to match no real line number, so the first stacked shot
            // opens the first group.
            int currLineNumber = -999990001;
            StackData stackData;
            GroupData groupData = null;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);
                int line = table.getInt(n, indexLine);
                int point = table.getInt(n, indexPoint);

                // Only IDs with a stack record are kept. With a polygon-limited stack, shots
                // outside the polygon have no record and drop out here.
                if (m_shotHash.containsKey(id) == true) {
                    if (line != currLineNumber) {
                        currLineNumber = line;
                        groupData = new GroupData();
                        groupData.Label = "Line " + Integer.toString(line);
                        m_groupList.add(groupData);
                    }
                    // The group holds the same StackData object as the map, so a later restack
                    // through the map changes what the group shows without regrouping.
                    stackData = m_shotHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Group receiver data by line number.
     */
    protected void prepReceiverLineGroups() {
        // Receiver counterpart of prepShotLineGroups, keyed by ReceiverID and m_recHash, with one
        // group per receiver line.
        try {
            String sql = "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY LineNumber, PointNumber";
            Table_Abstract table = database().extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ReceiverID");
            int indexLine = table.column_indexOfColumn("LineNumber");
            int indexPoint = table.column_indexOfColumn("PointNumber");

            int currLineNumber = -999990001;
            StackData stackData;
            GroupData groupData = null;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);
                int line = table.getInt(n, indexLine);
                int point = table.getInt(n, indexPoint);

                if (m_recHash.containsKey(id) == true) {
                    if (line != currLineNumber) {
                        currLineNumber = line;
                        groupData = new GroupData();
                        groupData.Label = "Line " + Integer.toString(line);
                        m_groupList.add(groupData);
                    }
                    stackData = m_recHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Column name for secondary sort.
     *
     * @return
     *
     */
    protected String getSecSort() {
        // Returns the chosen secondary sort column, or PointNumber when none is chosen or the
        // lookup fails. The name is put directly into the ORDER BY clause of the count grouping
        // queries.
        try {
            String sortSec = m_comboSecSort.getSelectedString();
            if (sortSec.isEmpty() == false) {
                return sortSec;
            }
            return "PointNumber";
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return "PointNumber";
        }
    }

    /**
     * Column name for primary sort.
     *
     * @return
     *
     */
    protected String getPriSort() {
        // Returns the chosen primary sort column, falling back to LineNumber in the same way as
        // getSecSort.
        try {
            String sortPri = m_comboPriSort.getSelectedString();
            if (sortPri.isEmpty() == false) {
                return sortPri;
            }
            return "LineNumber";
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return "LineNumber";
        }
    }

    /**
     * Group shot data by count.
     */
    protected void prepShotCountGroups() {
        // Orders unkilled shots by the chosen primary and secondary columns and cuts the stacked
        // ones into consecutive groups of a fixed size. The size comes from the count text box,
        // read through Tools_Widget.extractInteger.
        try {
            String SortPri = m_comboPriSort.getSelectedString();
            String sql = String.format("SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY %s, %s", getPriSort(), getSecSort());
            Table_Abstract table = database().extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ShotID");
            // Rows without a stack record do not count toward a group's size, so every group
            // except possibly the last holds exactly count stacks.
            int count = Tools_Widget.extractInteger(m_countText, 100, 20, 10000);

            // Starting the in-group counter above any allowed size forces the first stacked shot
            // to open a group. Labels give 1-based positions: with count 100 the groups read "1 -
            // 100", "101 - 200", and so on. The last label shows a full range even when the group
            // is shorter.
            int numInGroup = 10000000;
            StackData stackData;
            GroupData groupData = null;
            int counter = 1;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);

                if (m_shotHash.containsKey(id) == true) {
                    if (numInGroup >= count) {
                        groupData = new GroupData();
                        groupData.Label = String.format("%d - %d", counter, counter + count - 1);
                        m_groupList.add(groupData);
                        numInGroup = 0;
                    }
                    stackData = m_shotHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                    counter++;
                    numInGroup++;
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Group receiver data by count.
     */
    protected void prepReceiverCountGroups() {
        // Receiver counterpart of prepShotCountGroups, with the same group sizing and labels.
        try {
            String sql = String.format("SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY %s, %s", getPriSort(), getSecSort());
            Table_Abstract table = database().extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ReceiverID");
            int count = Tools_Widget.extractInteger(m_countText, 100, 20, 10000);

            int numInGroup = 10000000;
            StackData stackData;
            GroupData groupData = null;
            int counter = 1;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);

                if (m_recHash.containsKey(id) == true) {
                    if (numInGroup >= count) {
                        groupData = new GroupData();
                        groupData.Label = String.format("%d - %d", counter, counter + count - 1);
                        m_groupList.add(groupData);
                        numInGroup = 0;
                    }
                    stackData = m_recHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                    counter++;
                    numInGroup++;
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Set after a successful computeInlinesAndCrosslines, so prepGrouping computes grid indices
     * only once for each widget.
     */
    protected boolean inlinesCrosslinesInitialized = false;

    /**
     * Compute all shot/receiver inlines and crosslines.
     */
    public void computeInlinesAndCrosslines() {
        // For every unkilled shot and then every unkilled receiver, maps Easting and Northing onto
        // the project's empty 3D grid and stores the resulting Inline and Crossline in appended
        // columns. Both columns are then written back to the geometry database. The inline and
        // crossline grouping queries order by these columns, so this runs before them in
        // prepGrouping.
        try {
            //-------------------------------------------------------------------
            String sql = "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY Easting, Northing";
            Table_Abstract table = database().extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            // The appended columns live only in this in-memory table until
            // writeColumnContentsToDatabase copies them to the database.
            int indexI = table.column_append("Inline", DataType.Int);
            int indexC = table.column_append("Crossline", DataType.Int);

            // One grid object serves both tables, so shots and receivers share a single inline and
            // crossline numbering.
            Grid3D grid = RefractionStaticsProject.singleton().getEmptyGrid3D();
            for (int n = 0; n < table.row_count(); n++) {
                //-------------------------------------------------------------------
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);

                // setWorldLocation updates the grid's Inline and Crossline fields, which are read
                // right away; the same grid is reused for every row.
                grid.setWorldLocation(x, y);
                table.putInt(n, indexI, grid.Inline);
                table.putInt(n, indexC, grid.Crossline);
            }
            // Both columns are stored before the receiver pass; a failure later leaves the shot
            // values written and the flag unset.
            database().writeColumnContentsToDatabase(table, "Inline");
            database().writeColumnContentsToDatabase(table, "Crossline");

            //-------------------------------------------------------------------
            sql = "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY Easting, Northing";
            table = database().extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);

            indexX = table.column_indexOfColumn("Easting");
            indexY = table.column_indexOfColumn("Northing");
            indexI = table.column_append("Inline", DataType.Int);
            indexC = table.column_append("Crossline", DataType.Int);

            for (int n = 0; n < table.row_count(); n++) {
                //-------------------------------------------------------------------
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);

                grid.setWorldLocation(x, y);
                table.putInt(n, indexI, grid.Inline);
                table.putInt(n, indexC, grid.Crossline);
            }
            database().writeColumnContentsToDatabase(table, "Inline");
            database().writeColumnContentsToDatabase(table, "Crossline");

            // Set only after both tables are written. If anything fails first, the flag stays
            // false and the next regrouping computes again.
            inlinesCrosslinesInitialized = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Group shot data by inline.
     */
    protected void prepShotInlineGroups() {
        // Groups stacked shots by inline, ordered by inline then crossline, and starts a new group
        // whenever the inline index changes. The label shows the inline number.
        try {
            String sql = "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY Inline, Crossline";
            Table_Abstract table = database().extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ShotID");
            int indexI = table.column_indexOfColumn("Inline");

            // The starting value is meant to match no real inline index, so the first stacked shot
            // opens a group.
            int currentInline = -9999;
            StackData stackData;
            GroupData groupData = null;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);
                int i = table.getInt(n, indexI);

                if (m_shotHash.containsKey(id) == true) {
                    if (i != currentInline) {
                        currentInline = i;
                        groupData = new GroupData();
                        groupData.Label = "Inline " + Integer.toString(i);
                        m_groupList.add(groupData);
                    }
                    stackData = m_shotHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Group shot data by crossline.
     */
    protected void prepShotCrosslineGroups() {
        // Same as the inline grouping with the roles swapped: ordered by crossline then inline,
        // with a new group for each crossline index.
        try {
            String sql = "SELECT * FROM Shot WHERE KILLED = FALSE ORDER BY Crossline, Inline";
            Table_Abstract table = database().extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ShotID");
            int indexC = table.column_indexOfColumn("Crossline");
            int currentCrossline = -9999;
            StackData stackData;
            GroupData groupData = null;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);
                int c = table.getInt(n, indexC);

                if (m_shotHash.containsKey(id) == true) {
                    if (c != currentCrossline) {
                        currentCrossline = c;
                        groupData = new GroupData();
                        groupData.Label = "Crossline " + Integer.toString(c);
                        m_groupList.add(groupData);
                    }
                    stackData = m_shotHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Group receiver data by inline.
     */
    protected void prepReceiverInlineGroups() {
        // Receiver counterpart of prepShotInlineGroups, using m_recHash and the receiver Inline
        // column.
        try {
            String sql = "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY Inline, Crossline";
            Table_Abstract table = database().extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ReceiverID");
            int indexI = table.column_indexOfColumn("Inline");

            int currentInline = -9999;
            StackData stackData;
            GroupData groupData = null;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);
                int i = table.getInt(n, indexI);

                if (m_recHash.containsKey(id) == true) {
                    if (i != currentInline) {
                        currentInline = i;
                        groupData = new GroupData();
                        groupData.Label = "Inline " + Integer.toString(i);
                        m_groupList.add(groupData);
                    }
                    stackData = m_recHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Group receiver data by crossline.
     */
    protected void prepReceiverCrosslineGroups() {
        // Receiver counterpart of prepShotCrosslineGroups, using m_recHash and the receiver
        // Crossline column.
        try {
            String sql = "SELECT * FROM Receiver WHERE KILLED = FALSE ORDER BY Crossline, Inline";
            Table_Abstract table = database().extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);

            int indexID = table.column_indexOfColumn("ReceiverID");
            int indexC = table.column_indexOfColumn("Crossline");
            int currentCrossline = -9999;
            StackData stackData;
            GroupData groupData = null;

            for (int n = 0; n < table.row_count(); n++) {
                int id = table.getInt(n, indexID);
                int c = table.getInt(n, indexC);

                if (m_recHash.containsKey(id) == true) {
                    if (c != currentCrossline) {
                        currentCrossline = c;
                        groupData = new GroupData();
                        groupData.Label = "Crossline " + Integer.toString(c);
                        m_groupList.add(groupData);
                    }
                    stackData = m_recHash.get(id);
                    if (id != stackData.ID) {
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! (id != stackData.ID)");
                    }
                    groupData.StackArray.add(stackData);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Grouped data for viewing together.
     */
    protected class GroupData {

        /**
         * Label for group.
         */
        public String Label = "";

        /**
         * List of stacks in group.
         */
        public ArrayList<StackData> StackArray = new ArrayList<>();
    }

    /**
     * Groups in display order; entry n matches row n of m_list, which loadGroupList keeps in step
     * after each regrouping.
     */
    protected ArrayList<GroupData> m_groupList = new ArrayList<>();
    /**
     * One ensemble is reused for whichever group is shown; pick edits change its trace headers
     * directly, and updateShotPickTable and updateReceiverPickTable read them from there.
     */
    protected Ensemble m_groupEnsemble = new Ensemble();
    /**
     * The group last loaded by prepareEnsemble. The restack methods walk its stacks to find
     * flagged records and do nothing while it is null.
     */
    protected GroupData m_currentGroupData = null;

    /**
     * Prepare data for plotting.
     */
    protected void prepGrouping() {
        // Rebuilds everything that depends on plane and grouping: the sort combos, the inline and
        // crossline columns on first use, the header plot and header table columns, the group list
        // and the basemap pick plane. It ends with loadGroupList, which redraws. It is called at
        // construction, on plane or grouping changes, from the apply button and after a new stack.
        try {
            //---------------------------------------------------------------------
            reloadCombo();

            //---------------------------------------------------------------------
            m_groupList.clear();
            // Groups are always rebuilt from scratch, while inline and crossline indices are
            // computed only the first time.
            if (inlinesCrosslinesInitialized == false) {
                computeInlinesAndCrosslines();
            }

            //---------------------------------------------------------------------
            if (m_planeCombo.getSelectedIndex() == 0) {
                //---------------------------------------------------------------------
                if (m_widget != null) {
                    // Delay time stacks plot DelayTime in the header plot and general stacks plot
                    // SharedPickTime; the two tomography types set no header plot here.
                    if (m_solutionType == SolutionType_DelayTime) {
                        m_widget.setHeaderPlotHeader(0, 0, "Shot", "DelayTime");
                    }
                    if (m_solutionType == SolutionType_Generic) {
                        m_widget.setHeaderPlotHeader(0, 0, "Shot", "SharedPickTime");
                    }
                }

                //---------------------------------------------------------------------
                if (m_sortCombo.getSelectedIndex() == 0) {
                    //---------------------------------------------------------------------
                    prepShotLineGroups();
                } else if (m_sortCombo.getSelectedIndex() == 1) {
                    //---------------------------------------------------------------------
                    prepShotCountGroups();
                } else if (m_sortCombo.getSelectedIndex() == 2) {
                    //---------------------------------------------------------------------
                    prepShotInlineGroups();
                } else {
                    //---------------------------------------------------------------------
                    prepShotCrosslineGroups();
                }

                //---------------------------------------------------------------------
                if (m_widget != null) {
                    // The header table shows the ID and Count headers that prepareEnsemble writes.
                    // The grouping just above is chosen by sort combo index, in the order
                    // createNavWidget added the items: 0 LineNumber, 1 By count, 2 Inline,
                    // anything else Crossline.
                    m_widget.setHeaderTableColumn(0, 0, "Shot", "ID");
                    m_widget.setHeaderTableColumn(0, 1, "Trace", "Count");
                }
                // The basemap pick plane follows the plane combo, so basemap clicks reach the
                // matching handleBasemap selection method.
                if (m_basemapWidget != null) {
                    m_basemapWidget.setPickPlane(PickPlaneEnum.Shot);
                }
            } else {
                //---------------------------------------------------------------------
                if (m_widget != null) {
                    if (m_solutionType == SolutionType_DelayTime) {
                        m_widget.setHeaderPlotHeader(0, 0, "Receiver", "DelayTime");
                    }
                    if (m_solutionType == SolutionType_Generic) {
                        m_widget.setHeaderPlotHeader(0, 0, "Receiver", "SharedPickTime");
                    }
                }

                //---------------------------------------------------------------------
                if (m_sortCombo.getSelectedIndex() == 0) {
                    //---------------------------------------------------------------------
                    prepReceiverLineGroups();
                } else if (m_sortCombo.getSelectedIndex() == 1) {
                    //---------------------------------------------------------------------
                    prepReceiverCountGroups();
                } else if (m_sortCombo.getSelectedIndex() == 2) {
                    //---------------------------------------------------------------------
                    prepReceiverInlineGroups();
                } else {
                    //---------------------------------------------------------------------
                    prepReceiverCrosslineGroups();
                }

                //---------------------------------------------------------------------
                if (m_widget != null) {
                    m_widget.setHeaderTableColumn(0, 0, "Receiver", "ID");
                    m_widget.setHeaderTableColumn(0, 1, "Trace", "Count");
                }
                if (m_basemapWidget != null) {
                    m_basemapWidget.setPickPlane(PickPlaneEnum.Receiver);
                }
            }
            // Loading the list also selects the first group and rebuilds the display.
            loadGroupList();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Add a trace to the given hash map. A convenience that assumes a pick time
     * of 0.
     *
     * @param hash
     * @param trace
     * @param id
     * @param delayTime
     * @param polarity
     */
    public void addTrace(HashMap_Integers<StackData> hash, EnsembleTrace trace, int id, double delayTime, double polarity) {
        // Convenience overload that passes a shared pick of 0; the branch stacking path uses it.
        try {
            //-----------------------------------------------------------
            addTrace(hash, trace, id, delayTime, polarity, 0.0);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Temporary array used for reading data (avoids memory allocations).
     */
    protected float[] m_tempArray = new float[10];

    /**
     * Add a trace to the given hash map.
     *
     * @param hash
     * @param trace
     * @param id
     * @param delayTime
     * @param polarity
     * @param generalPick
     */
    public void addTrace(HashMap_Integers<StackData> hash, EnsembleTrace trace, int id, double delayTime, double polarity, double generalPick) {
        // Adds one processed trace into the stack record for id, resampling it onto the stack time
        // axis by linear interpolation. IDs with no record in the map are ignored, which is how
        // killed or polygon-excluded shots and receivers drop out. The first trace into an empty
        // record (Count below 1) sets its shared pick, polarity and delay time; later traces only
        // add samples.
        try {
            //---------------------------------------------------------------------
            if (m_tempArray.length != trace.data().length()) {
                m_tempArray = new float[trace.data().length()];
            }

            //---------------------------------------------------------------------
            if (hash.containsKey(id) == false) {
                return;
            }
            trace.data().copyToArray(m_tempArray);
            // Each trace is placed on the stack axis using the start time from
            // getFirstSampleCoord_WithShifts, together with its own sample interval.
            double t0 = trace.data().getFirstSampleCoord_WithShifts();
            double digi = trace.data().getSampleInterval();
            double invDigi = 1 / digi;

            //---------------------------------------------------------------------
            StackData stackData = hash.get(id);
            // Count below 1 marks a fresh record from createHashStructure or clear, so its scalar
            // attributes come from this first trace and are not changed by later ones.
            if (stackData.Count < 1) {
                //---------------------------------------------------------------------
                stackData.SharedPickTime = generalPick;
                stackData.OriginalPolarity = polarity;
                stackData.DelayTime = delayTime;
            }

            //---------------------------------------------------------------------
            double outputTime = m_stackMinTime;
            boolean shitty = false;
            // Output sample n sits at m_stackMinTime + n * m_stackDigi. For each output time after
            // t0, the input position is (time - t0) / digi, split into a lower index and fraction
            // s; the lower sample is weighted 1 - s and the next one s. Example: t0 = -121, digi
            // 4, output time -100 gives position 5.25, so sample 5 gets 0.75 and sample 6 gets
            // 0.25. Output times at or before t0 receive nothing.
            for (int n = 0; n < stackData.Data.length; n++) {
                //---------------------------------------------------------------------
                if (outputTime > t0) {
                    //---------------------------------------------------------------------
                    double inputSample = (outputTime - t0) * invDigi;
                    // The cast truncates toward zero, and the position is positive because
                    // outputTime is greater than t0, so this acts as a floor.
                    int lowerSampleIndex = (int) inputSample;
                    int upperSampleIndex = lowerSampleIndex + 1;
                    double s = inputSample - lowerSampleIndex;

                    //---------------------------------------------------------------------
                    if (lowerSampleIndex >= 0 && lowerSampleIndex < m_tempArray.length) {
                        //---------------------------------------------------------------------
                        stackData.Data[n] += (float) (1 - s) * m_tempArray[lowerSampleIndex];
                    }
                    // Each neighbour is added only if it lies inside the trace. An output time
                    // falling on the last input sample gets only the lower term, and times beyond
                    // the trace get nothing.
                    if (upperSampleIndex >= 0 && upperSampleIndex < m_tempArray.length) {
                        //---------------------------------------------------------------------
                        stackData.Data[n] += (float) s * m_tempArray[upperSampleIndex];
                    }

                    //---------------------------------------------------------------------
                    if (Float.isNaN(stackData.Data[n])) {
                        shitty = true;
                    }
                    if (Float.isInfinite(stackData.Data[n])) {
                        shitty = true;
                    }
                }
                // The output time advances for every sample, including those skipped before t0, so
                // each index keeps its place on the stack grid.
                outputTime += m_stackDigi;
            }

            //---------------------------------------------------------------------
            stackData.Count++;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Add Ensemble data to the current stacks.
     *
     * @param ensemble Seismic data.
     * @param branch Branch to be used.
     * @param addShot Whether to process shots.
     * @param addRec Whether to process receivers.
     */
    public void addEnsembleToStacks_Branch(Ensemble ensemble, int branch, boolean addShot, boolean addRec) {
        // Stacks the traces of one processed chunk that belong to the given refractor branch into
        // shot stacks, receiver stacks or both. Each remaining trace goes into its receiver's
        // stack with the receiver's delay time and polarity, and into its shot's stack with the
        // shot's values. A trace is skipped if its branch differs, traceOkay is false, or the
        // trace, its shot or its receiver is killed.
        try {
            //---------------------------------------------------------------------
            String colNameDT = Pecos.getColNameDT(m_stackBranch);

            //---------------------------------------------------------------------
            int indexBranch = ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
            int indexShotID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
            int indexRecID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
            int indexShotDT = ensemble.dictionary().getEntryIndex("Shot", colNameDT);
            int indexRecDT = ensemble.dictionary().getEntryIndex("Receiver", colNameDT);
            int indexShotPolarity = ensemble.dictionary().getEntryIndex("Shot", "Polarity");
            int indexRecPolarity = ensemble.dictionary().getEntryIndex("Receiver", "Polarity");

            int indexShotKilled = ensemble.dictionary().getEntryIndex("Shot", "Killed");
            int indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver", "Killed");
            // The Trace Killed entry is optional; -9999 marks it absent, and then the trace-level
            // kill test always passes.
            int indexTraceKilled = -9999;
            if (ensemble.dictionary().containsEntry("Trace", "Killed") == true) {
                indexTraceKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");
            }

            //---------------------------------------------------------------------
            int num = 0;
            for (int n = 0; n < ensemble.traceCount(); n++) {
                //---------------------------------------------------------------------
                EnsembleTrace trace = ensemble.trace(n);
                int b = trace.header().getInt(indexBranch);
                // Traces assigned to another refractor branch stay out of this stack.
                if (b != branch) {
                    continue;
                }

                //---------------------------------------------------------------------
                if (trace.traceOkay() == false) {
                    continue;
                }

                //---------------------------------------------------------------------
                int shotID = trace.header().getInt(indexShotID);
                int recID = trace.header().getInt(indexRecID);
                double shotDT = trace.header().getDouble(indexShotDT);
                double recDT = trace.header().getDouble(indexRecDT);
                double shotPolarity = trace.header().getDouble(indexShotPolarity);
                double recPolarity = trace.header().getDouble(indexRecPolarity);

                //---------------------------------------------------------------------
                int killed = 0;
                if (indexTraceKilled >= 0) {
                    killed = trace.header().getInt(indexTraceKilled);
                }
                boolean killedShot = trace.header().getBool(indexShotKilled);
                boolean killedRec = trace.header().getBool(indexRecKilled);

                //---------------------------------------------------------------------
                if (shotID == 1552) {
                    num++;
                }

                //---------------------------------------------------------------------
                if (killed != 0 || killedShot == true || killedRec == true) {
                    continue;
                }

                //---------------------------------------------------------------------
                if (addRec) {
                    // restackRec and restackShot each set only one of the flags, so the other
                    // plane's stacks are not touched during a single-record restack.
                    addTrace(m_recHash, trace, recID, recDT, recPolarity);
                }
                if (addShot) {
                    addTrace(m_shotHash, trace, shotID, shotDT, shotPolarity);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Add Ensemble data to the current stacks.
     *
     * @param ensemble Seismic data.
     * @param includeGeneralPick Whether shared picks are needed.
     */
    public void addEnsembleToStacks_OffsetLimited(Ensemble ensemble, boolean includeGeneralPick) {
        // Used by the tomography and general stack types, whose offset window was already applied
        // in createStack. Every live trace goes into both its receiver and its shot stack with a
        // delay time of 0. The shared pick comes from the SharedPickTime headers only when
        // requested and present, and is 0 otherwise.
        try {
            //---------------------------------------------------------------------
            int indexShotID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
            int indexRecID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");

            //---------------------------------------------------------------------
            int indexShotPolarity = ensemble.dictionary().getEntryIndex("Shot", "Polarity");
            int indexRecPolarity = ensemble.dictionary().getEntryIndex("Receiver", "Polarity");

            //---------------------------------------------------------------------
            int indexShotGP = -9999;
            int indexRecGP = -9999;
            // Only the Shot entry is tested before both indexes are taken. Without it, both stay
            // -9999 and the shared picks stay 0.
            if (includeGeneralPick == true) {
                if (ensemble.dictionary().containsEntry("Shot", "SharedPickTime") == true) {
                    indexShotGP = ensemble.dictionary().getEntryIndex("Shot", "SharedPickTime");
                    indexRecGP = ensemble.dictionary().getEntryIndex("Receiver", "SharedPickTime");
                }
            }

            //---------------------------------------------------------------------
            int indexShotKilled = ensemble.dictionary().getEntryIndex("Shot", "Killed");
            int indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver", "Killed");
            int indexTraceKilled = -9999;
            if (ensemble.dictionary().containsEntry("Trace", "Killed") == true) {
                indexTraceKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");
            }

            //---------------------------------------------------------------------
            int num = 0;
            for (int n = 0; n < ensemble.traceCount(); n++) {
                //---------------------------------------------------------------------
                EnsembleTrace trace = ensemble.trace(n);
                if (trace.traceOkay() == false) {
                    continue;
                }

                //---------------------------------------------------------------------
                int shotID = trace.header().getInt(indexShotID);
                int recID = trace.header().getInt(indexRecID);
                double shotPolarity = trace.header().getDouble(indexShotPolarity);
                double recPolarity = trace.header().getDouble(indexRecPolarity);

                //---------------------------------------------------------------------
                int killed = 0;
                if (indexTraceKilled >= 0) {
                    killed = trace.header().getInt(indexTraceKilled);
                }
                boolean killedShot = trace.header().getBool(indexShotKilled);
                boolean killedRec = trace.header().getBool(indexRecKilled);

                //---------------------------------------------------------------------
                double shotGP = 0;
                double recGP = 0;
                if (indexShotGP >= 0) {
                    shotGP = trace.header().getDouble(indexShotGP);
                    recGP = trace.header().getDouble(indexRecGP);
                }

                //---------------------------------------------------------------------
                if (killed != 0 || killedShot == true || killedRec == true) {
                    continue;
                }

                //---------------------------------------------------------------------
                addTrace(m_recHash, trace, recID, 0, recPolarity, recGP);
                addTrace(m_shotHash, trace, shotID, 0, shotPolarity, shotGP);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Create a list of stack data using the given table.
     *
     * @param hash List of initialized stack data.
     * @param table Table populated with receivers or shots; killed records
     * are skipped.
     * @param colNameID Name of ID column in table.
     * @param usePoly Whether polygon is to be used.
     *
     */
    protected void createHashStructure(HashMap_Integers<StackData> hash, Table_Abstract table, String colNameID, boolean usePoly) {
        // Creates an empty StackData, with count zero and m_stackLength zero samples, for every
        // unkilled row whose coordinates fall inside the project polygon. When usePoly is false or
        // no polygon exists, every unkilled row gets one. m_stackLength must be set first.
        // addTrace adds only to IDs present here, so this map decides which shots or receivers get
        // stacks.
        try {
            //---------------------------------------------------------------------
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            //---------------------------------------------------------------------
            Java2D_Polygon poly = null;
            // When no polygon is requested, poly stays null and the containment test below is
            // skipped.
            if (usePoly) {
                poly = project.polygon();
            }

            //---------------------------------------------------------------------
            int indexID = table.column_indexOfColumn(colNameID);
            // Killed rows get no record, so addTrace later ignores their traces even if a chunk
            // still contains them.
            int indexKilled = table.column_indexOfColumn("Killed");
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");

            //---------------------------------------------------------------------
            for (int n = 0; n < table.row_count(); n++) {
                //---------------------------------------------------------------------
                if (table.getBool(n, indexKilled)) {
                    continue;
                }

                //---------------------------------------------------------------------
                int id = table.getInt(n, indexID);
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);

                //---------------------------------------------------------------------
                boolean ok = true;
                // Only Easting and Northing are tested, so membership is decided by surface
                // position alone.
                if (poly != null) {
                    ok = poly.contains(x, y);
                }

                //---------------------------------------------------------------------
                if (ok) {
                    //---------------------------------------------------------------------
                    StackData sd = new StackData();
                    sd.Count = 0;
                    sd.ID = id;
                    sd.Data = new float[m_stackLength];
                    for (int s = 0; s < sd.Data.length; s++) {
                        sd.Data[s] = 0;
                    }
                    // The argument order is value first, then key, as in read(String).
                    hash.put(sd, id);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //-------------------------------------------------------------------
    // Stack data objects
    //
    /**
     * List of shot stack data.
     */
    protected HashMap_Integers<StackData> m_shotHash = new HashMap_Integers();

    /**
     * List of receiver stack data.
     */
    protected HashMap_Integers<StackData> m_recHash = new HashMap_Integers();

    /**
     * Solution stack file magic number.
     */
    protected int m_magic = 2770071;

    /**
     * Minimum time for stack output.
     */
    protected double m_stackMinTime;

    /**
     * Maximum time for stack output.
     */
    protected double m_stackMaxTime;

    /**
     * Output digitization interval for stack data.
     */
    protected double m_stackDigi;

    /**
     * Number of samples per stack, based on current max and min time and digi.
     */
    protected int m_stackLength;

    /**
     * Current branch for stack.
     */
    protected int m_stackBranch;

    //-------------------------------------------------------------------
    // GUI controls
    //
    /**
     * Combo used to select a refractor for stacking.
     */
    protected JComboBox<String> m_branchCombo = new JComboBox<>();

    /**
     * Minimum offset to be used when creating stack
     */
    protected JTextField m_minOffsetText = new JTextField("1000");

    /**
     * Maximum offset to be used when creating stack
     */
    protected JTextField m_maxOffsetText = new JTextField("4000");

    /**
     * Minimum time at which stack is computed.
     */
    protected JTextField m_minTimeText = new JTextField("-300");

    /**
     * Maximum time at which stack is computed.
     */
    protected JTextField m_maxTimeText = new JTextField("300");

    /**
     * Whether to stack only shots and receivers within the current polygon.
     *
     */
    protected JCheckBox m_chkStackInsidePolygon = new JCheckBox("Only stack shots/recs inside polygon");

    /**
     * Whether to force all traces to have a zero mean value before stacking.
     *
     */
    protected JCheckBox m_chkForceZeroMean = new JCheckBox("Force traces to have zero mean value");

    /**
     * Button to initiate stack creation.
     */
    protected JButton m_beginStackButton = new JButton("Create stacks");

    /**
     * Progress bar used to show stack progress.
     */
    protected JProgressBar m_progress = new JProgressBar();

    /**
     * Button used to convert tomography residuals to zero mean.
     */
    protected JButton m_btnConvertResidualsToZeroMean;

    /**
     * Button used to restore the computed tomography residuals.
     */
    protected JButton m_btnRestoreComputedResiduals;

    /**
     * Whether to auto restack when geometry adjusted.
     */
    protected JCheckBox m_chkAutoRestackShots = new JCheckBox("Automatically restack shots when geometry modified");

    /**
     * Whether to auto restack when geometry adjusted.
     */
    protected JCheckBox m_chkAutoRestackRecs = new JCheckBox("Automatically restack receivers when geometry modified");

    /**
     * Text label indicating stack branch.
     */
    protected JLabel m_labelStack = new JLabel(" ", JLabel.CENTER);

    /**
     * Combo used to select stack plane for viewing.
     */
    protected JComboBox<String> m_planeCombo = new JComboBox<>();

    /**
     * Combo used to select stack grouping option.
     */
    protected JComboBox<String> m_sortCombo = new JComboBox<>();

    /**
     * Text box used to specify the number of traces in each group.
     */
    protected JTextField m_countText = new JTextField("100");

    /**
     * Button used to apply selected grouping method for current plane.
     */
    protected JButton m_applyGroupButton;

    /**
     * Wrapper used to access the primary sort column.
     */
    protected ComboStringListWrapper m_comboPriSort = new ComboStringListWrapper();

    /**
     * Wrapper used to access the secondary sort column.
     */
    protected ComboStringListWrapper m_comboSecSort = new ComboStringListWrapper();

    /**
     * Button used to reload the columns.
     */
    protected JButton m_reloadColumnsButton;

    /**
     * Widget containg shot/receiver grouping options.
     */
    protected LinearLayoutWidget m_groupWidget;

    /**
     * Percent change in delay time for branch stack.
     */
    protected JTextField m_textPercentMod = new JTextField("50");

    /**
     * Button used to clear general picks hashed into the current shot or
     * receiver stack.
     */
    protected JButton m_btnClearGeneralPicks;

    //-------------------------------------------------------------------
    // List of groups
    //
    /**
     * Plot header display count.
     */
    protected JComboBox<String> m_headerCountCombo = new JComboBox<>();

    /**
     * List of groups.
     */
    protected JList<String> m_list = new JList<>();

    /**
     * List model for group names.
     */
    protected DefaultListModel<String> m_listModel = new DefaultListModel<>();

    /**
     * Set true to ignore list changes when populating list.
     */
    protected boolean m_ignoreList = true;

    /**
     * Pick editor widget.
     */
    protected PickerGizmoWidget m_pickerGizmoWidget;

    /**
     * Widget in optional bitmap 'card' window.
     */
    protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();

    /**
     * The main signal processing sequence widget.
     */
    protected Sequence_MainWidget m_workerWidget;

    /**
     * The main signal processing sequence.
     */
    protected EnsembleWorker_Sequence m_sequence;

    /**
     * Most recently used stack sequence.
     */
    protected EnsembleWorker_Sequence m_sequenceLastStack = null;

    /**
     * Disk file name used to store sequence used for last stack creation.
     */
    protected String m_sequenceLastStackFileName = "";

    //-------------------------------------------------------------------
    // Plotting controls
    //
    /**
     * Ensemble plot destination widget.
     */
    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;

    /**
     * Wiggle options widget.
     */
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;

    /**
     * Wiggle option button group.
     */
    protected RadioPanel m_radioPlotType;

    /**
     * Basemap widget.
     */
    protected PickerBasemapWidget m_basemapWidget;

    /**
     * Button sued to choose a pick color.
     */
    protected JButton m_colorButton;

    /**
     * Color chooser.
     */
    protected JColorChooser m_colorChooser;

    /**
     * Color used for user picks.
     */
    protected Color m_pickColor;

    //--------------------------------------------------------------------
    // Selection related outputs
    //
    /**
     * Text field used for mouse selection outputs.
     */
    protected JTextField m_txtMouseSelID = new JTextField("");

    /**
     * Text field used for mouse selection outputs.
     */
    protected JTextField m_txtMouseSelLine = new JTextField("");

    /**
     * Text field used for mouse selection outputs.
     */
    protected JTextField m_txtMouseSelPoint = new JTextField("");

    /**
     * Text field used for mouse selection outputs.
     */
    protected JTextField m_txtMouseSelIndex = new JTextField("");

    /**
     * Path used to contain the stacks.
     */
    protected String m_path;

    /**
     * Name of .shot file.
     */
    protected String m_shotFileName;

    /**
     * Name of .rec file.
     */
    protected String m_recFileName;

    //-------------------------------------------------------------------
    //
    /**
     * List used to store killed shots.
     */
    protected JList<String> m_list_ShotKills = new JList<>();

    /**
     * List model used to store killed shots.
     */
    protected DefaultListModel<String> m_listModel_ShotKills = new DefaultListModel<>();

    /**
     * Button used to unkill slected shots.
     */
    protected JButton m_btnUnkillSelectedShots;

    //-------------------------------------------------------------------
    //
    /**
     * List used to store killed receivers.
     */
    protected JList<String> m_list_RecKills = new JList<>();

    /**
     * List model used to store killed receivers.
     */
    protected DefaultListModel<String> m_listModel_RecKills = new DefaultListModel<>();

    /**
     * Button used to unkill slected receivers.
     */
    protected JButton m_btnUnkillSelectedRecs;

    /**
     * Path used to contain the geometry database.
     */
    protected String m_databasePath;

    /**
     * File name of the geometry database.
     */
    protected String m_fileNameDB;

    /**
     * Connection to the geometry database.
     */
    protected IDatabaseConnection m_geometryConn;

    /**
     * In memory table for receiver information.
     */
    protected Table_Abstract m_receiverTable;

    /**
     * HashMap connecting receiver IDs to rows of the local table.
     */
    protected HashMap_Integer m_receiverMap;

    /**
     * ID column index.
     */
    protected int m_receiverMap_ColID;

    /**
     * Pick column index.
     */
    protected int m_receiverMap_ColPick;

    /**
     * Index of the column set true when the record needs restacking.
     */
    protected int m_receiverMap_ColMod;

    /**
     * In memory table for shot information.
     */
    protected Table_Abstract m_shotTable;

    /**
     * HashMap connecting shot IDs to rows of the local table.
     */
    protected HashMap_Integer m_shotMap;

    /**
     * ID column index.
     */
    protected int m_shotMap_ColID;

    /**
     * Pick column index.
     */
    protected int m_shotMap_ColPick;

    /**
     * Index of the column set true when the record needs restacking.
     */
    protected int m_shotMap_ColMod;

    /**
     * Name of column where modified shot/receivers are indicated.
     */
    protected String m_externalMod = "ExternalMod";

    //-------------------------------------------------------------------
    // User input
    //
    /**
     * Control point line segment UEC.
     */
    protected Java2D_UserEventConsumer_MultiLineSegments m_lineSegmentUEC = new Java2D_UserEventConsumer_MultiLineSegments();

    /**
     * Rubber band UEC.
     */
    protected Java2D_UserEventConsumer_MultiLineSegments m_rubberBandUEC = new Java2D_UserEventConsumer_MultiLineSegments(true);

    /**
     * Key press UEC.
     */
    protected Java2D_UserEventConsumer_KeyPressed m_keyUEC = new Java2D_UserEventConsumer_KeyPressed();

    /**
     * Mouse move UEC.
     */
    protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();

    /**
     * Detects left clicks.
     */
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);

    /**
     * Detects middle clicks.
     */
    protected Java2D_UserEventConsumer_ButtonPressed m_middleClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON2);

    /**
     * Detects pen mode.
     */
    protected Java2D_UserEventConsumer_PenMode m_penModeUEC = new Java2D_UserEventConsumer_PenMode();

    //-------------------------------------------------------------------
    //
    /**
     * Delay time solution stack type.
     */
    public static final int SolutionType_DelayTime = 1000;

    /**
     * 3D tomography solution stack type.
     */
    public static final int SolutionType_Tomo3D = 2000;

    /**
     * General purpose solution stack type.
     */
    public static final int SolutionType_Generic = 3000;

    /**
     * VNS tomography solution stack type.
     */
    public static final int SolutionType_TomoVNS = 4000;

    //-------------------------------------------------------------------
    //
    /**
     * Solution type for this widget.
     */
    protected int m_solutionType = SolutionType_DelayTime;

    /**
     * Grid for toggling off controls.
     */
    protected GridLayoutWidget m_gridGroup;

    //--------------------------------------------------------------------
    /**
     * Construct solution stacks widget for the specified type.
     *
     * @param solutionType Solution type for widget.
     */
    public SolutionStacksWidget(int solutionType) {
        //---------------------------------------------------------------------
        super(JSplitPane.HORIZONTAL_SPLIT);
        // Sets up storage and state in a fixed order: the stack directory for the solution type, a
        // geometry database local to that directory with its Shot and Receiver tables, the saved
        // copy of the last stacking sequence, and the two stack files. Only then are the GUI
        // halves built, followed by the grouping and the event wiring. The stack files are read
        // before prepGrouping because grouping only includes IDs present in the loaded maps.
        try {
            //---------------------------------------------------------------------
            m_solutionType = solutionType;

            //---------------------------------------------------------------------
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_DelayTime) {
                // Each solution type keeps its stacks in its own directory. Delay time and general
                // stacks sit under the project path; the two tomography types sit under their own
                // project paths.
                m_path = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "DelayTimeStacks");
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_Generic) {
                m_path = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "GeneralShotrecStacks");
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_Tomo3D) {
                String tomoPath = RefractionStaticsProject.singleton().eikonal3DProjectsPath();
                m_path = Tools_FileSystem.confirmSubDirectoryExists(tomoPath, "ShotRecStacks");
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_TomoVNS) {
                String tomoPath = RefractionStaticsProject.singleton().tomoVNSProjectsPath();
                m_path = Tools_FileSystem.confirmSubDirectoryExists(tomoPath, "ShotRecStacks");
            }

            //---------------------------------------------------------------------
            m_databasePath = Tools_FileSystem.confirmSubDirectoryExists(m_path, "Database");
            m_fileNameDB = m_databasePath + "/geometry.db";
            // The receiver table is loaded from this connection before the shot table, but the two
            // loads do not depend on each other.
            m_geometryConn = Tools_JDBC.getConnection(false, m_fileNameDB);

            //---------------------------------------------------------------------
            prepReceiverTable();
            prepShotTable();

            //---------------------------------------------------------------------
            m_sequenceLastStackFileName = m_path + "/LastStackSequenceSequenceXML";
            // The sequence from the last full stack is reloaded so single records can later be
            // restacked with the same processing. Without the file, m_sequenceLastStack stays
            // null.
            m_sequenceLastStack = null;
            if (Tools_FileSystem.exists_file(m_sequenceLastStackFileName) == true) {
                m_sequenceLastStack = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Interactive);
                Tools_EnsembleWorker.read(m_sequenceLastStack, m_sequenceLastStackFileName);
            }

            //---------------------------------------------------------------------
            m_shotFileName = m_path + "/Stack.shot";
            // Shot and receiver stacks are kept in separate files of the same format.
            m_recFileName = m_path + "/Stack.rec";

            //---------------------------------------------------------------------
            m_shotHash = read(m_shotFileName);
            // read also restores the stack time axis, length and branch from each file's header.
            // The receiver file is read last, so its header values are the ones kept; createStack
            // writes the same values to both files.
            m_recHash = read(m_recFileName);

            //---------------------------------------------------------------------
            setLeftComponent(createLeft());
            // createLeft runs before createRight, so m_widget and m_basemapWidget are still null
            // while the left side is built, and code reached from there checks them for null.
            setRightComponent(createRight());

            //---------------------------------------------------------------------
            prepGrouping();

            //-------------------------------------------------------------------
            m_rubberBandUEC.LineColor = Color.GREEN;
            m_rubberBandUEC.LineStroke = new BasicStroke(3);
            // Every user event consumer reports back through handleGenericObjectListener; loadUEC
            // then decides which consumers the display actually receives.
            m_rubberBandUEC.addListener(this);
            m_lineSegmentUEC.addListener(this);
            m_leftClickUEC.addListener(this);
            m_middleClickUEC.addListener(this);
            m_mouseMoveUEC.addListener(this);
            m_keyUEC.addListener(this);
            m_penModeUEC.addListener(this);
            loadUEC();

            //---------------------------------------------------------------------
            Messenger.singleton().addListener(this);
            // PickerGizmo setting changes also arrive in handleGenericObjectListener, which
            // reloads the event consumers so a new left-click mode takes effect.
            PickerGizmo.singleton().listener().addListener(this);

            //---------------------------------------------------------------------
            setOneTouchExpandable(true);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Pre-scan shot table.
     */
    protected void prepShotTable() {
        // Makes sure the local database has a Shot table with a Pick column (created with -9999)
        // and the modified-flag column. It then loads the whole table into memory and caches the
        // column indexes. Later pick and flag changes write both the in-memory table and the
        // database, keeping them in step.
        try {
            //---------------------------------------------------------------------
            Tools_RefractionStaticsProject.confirmShotTableInExternalDatabase(m_geometryConn);
            // -9999 is the same no-pick value that createStack writes when it resets picks.
            m_geometryConn.confirmColumn_Double("Shot", "Pick", -9999);
            m_geometryConn.confirmColumn_Bool("Shot", m_externalMod, false);

            //---------------------------------------------------------------------
            m_shotTable = m_geometryConn.extractTableDataUsingQuery("Shot", "SELECT * FROM SHOT", 0);
            // The ID-to-row map is built once here, and every later pick and flag lookup for shots
            // goes through it.
            m_shotMap = m_shotTable.createMapID();

            //---------------------------------------------------------------------
            m_shotMap_ColID = m_shotTable.column_indexOfColumn("ShotID");
            m_shotMap_ColPick = m_shotTable.column_indexOfColumn("Pick");
            m_shotMap_ColMod = m_shotTable.column_indexOfColumn(m_externalMod);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Pre-scan receiver table.
     */
    protected void prepReceiverTable() {
        // Receiver counterpart of prepShotTable, giving the same Pick and modified-flag columns
        // and cached indexes for receivers.
        try {
            //---------------------------------------------------------------------
            Tools_RefractionStaticsProject.confirmReceiverTableInExternalDatabase(m_geometryConn);

            //---------------------------------------------------------------------
            m_geometryConn.confirmColumn_Double("Receiver", "Pick", -9999);
            m_geometryConn.confirmColumn_Bool("Receiver", m_externalMod, false);

            //---------------------------------------------------------------------
            m_receiverTable = m_geometryConn.extractTableDataUsingQuery("Receiver", "SELECT * FROM Receiver", 0);
            m_receiverMap = m_receiverTable.createMapID();

            //---------------------------------------------------------------------
            m_receiverMap_ColID = m_receiverTable.column_indexOfColumn("ReceiverID");
            m_receiverMap_ColPick = m_receiverTable.column_indexOfColumn("Pick");
            m_receiverMap_ColMod = m_receiverTable.column_indexOfColumn(m_externalMod);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //*****************************************************
    //
    // Widgets
    //
    /**
     * Create right side widget(s).
     *
     * @return Widget with right side controls.
     */
    protected JComponent createRight() {
        // Builds the right half: the stack display on the left of an inner splitter, and to its
        // right the recent-kill and mouse-over tabs above the basemap. A resize weight of 1 gives
        // any extra width to the display.
        try {
            //---------------------------------------------------------------------
            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            //---------------------------------------------------------------------
            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);
            // Panel index 0 refers to this display throughout the class, in header plot, event
            // consumer and paint event calls.
            m_widget.HeaderTextRowCount = 0;

            //---------------------------------------------------------------------
            m_widget.setHeaderPlotVisibleCount(0, 2);
            // This widget receives the display's paint events and passes the shown ensemble on to
            // the basemap.
            m_widget.addListener(this);
            m_widget.setStackSelectedMode(true);
            // m_wiggleOptionsWidget already exists here because createLeft runs first.
            m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);

            //---------------------------------------------------------------------
            LinearLayoutWidget right = LinearLayoutWidget.vert(0, null);
            JTabbedPane tabs = new JTabbedPane();

            //---------------------------------------------------------------------
            LinearLayoutWidget kill = LinearLayoutWidget.horz(0, null);

            //---------------------------------------------------------------------
            LinearLayoutWidget shotKills = kill.createVertical(0, "Killed shots", 1);
            shotKills.addComponent(new JScrollPane(m_list_ShotKills), 1);
            m_btnUnkillSelectedShots = shotKills.createButton("Unkill selected", this, 0);

            //---------------------------------------------------------------------
            LinearLayoutWidget recKills = kill.createVertical(0, "Killed receivers", 1);
            recKills.addComponent(new JScrollPane(m_list_RecKills), 1);
            m_btnUnkillSelectedRecs = recKills.createButton("Unkill selected", this, 0);

            //---------------------------------------------------------------------
            m_list_ShotKills.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Single selection matches unkillShots and unkillRecs, which act on one selected ID.
            m_list_RecKills.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            //---------------------------------------------------------------------
            tabs.addTab("Recent kill lists", kill);

            //---------------------------------------------------------------------
            GridLayoutWidget grid = new GridLayoutWidget(0, null);
            int row = 0;
            // These rows are filled by updateMouse as the pointer moves over the display.
            grid.addSimple(row++, new JLabel("ID"), m_txtMouseSelID);
            grid.addSimple(row++, new JLabel("Line"), m_txtMouseSelLine);
            grid.addSimple(row++, new JLabel("Point"), m_txtMouseSelPoint);
            grid.addSimple(row++, new JLabel("Index"), m_txtMouseSelIndex);

            tabs.addTab("Selected shot/receiver", grid);

            //---------------------------------------------------------------------
            Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
            right.addComponent(tabs, 2);

            //---------------------------------------------------------------------
            m_basemapWidget = new PickerBasemapWidget(this);
            // The basemap reports clicks back through this widget's handleBasemap methods, and it
            // starts on the shot plane to match the plane combo.
            m_basemapWidget.drawBFD(false);
            m_basemapWidget.setPickPlane(PickPlaneEnum.Shot);
            right.addComponent(m_basemapWidget, 10);

            //---------------------------------------------------------------------
            splitter.setLeftComponent(m_widget);
            splitter.setRightComponent(right);
            splitter.setOneTouchExpandable(true);
            // Extra width goes to the stack display rather than to the side panel.
            splitter.setResizeWeight(1);

            //---------------------------------------------------------------------
            return splitter;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            // On failure, null is returned and the split pane has no right side.
            return null;
        }
    }

    /**
     * Create left side widget(s).
     *
     * @return Widget with left side controls.
     */
    protected JComponent createLeft() {
        // Builds the left card panel with stack creation, basemap navigation, display options and
        // pick controls. Each solution type loads its own saved processing sequence file. An empty
        // sequence gets a shift worker for the type followed by an RMS worker; the general type
        // gets only the RMS worker.
        try {
            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            // This file name serves the delay time type; the other three types replace it below.
            String sequenceFileName = p.guiOptionsPath() + "/Stack_ShotRec.SequenceXML";

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_Tomo3D) {
                sequenceFileName = p.guiOptionsPath() + "/Tomo3DStack_ShotRec.SequenceXML";
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_Generic) {
                sequenceFileName = p.guiOptionsPath() + "/General_ShotRec.SequenceXML";
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_TomoVNS) {
                sequenceFileName = p.guiOptionsPath() + "/TomoVNSStack_ShotRec.SequenceXML";
            }

            //---------------------------------------------------------------------
            m_pickerGizmoWidget = new PickerGizmoWidget();
            // The sequence widget owns the live sequence and m_sequence is taken from it, so edits
            // made in the widget change what createStack runs.
            m_workerWidget = new Sequence_MainWidget("SolutionStack", EnsembleWorker_Sequence.SequenceType.Interactive);
            m_workerWidget.setFileName(sequenceFileName);
            // A sequence loaded from its file is kept as it is; only an empty one is given the
            // default workers below.
            m_sequence = m_workerWidget.sequence();

            //---------------------------------------------------------------------
            if (m_sequence.size() < 1) {
                //---------------------------------------------------------------------
                if (m_solutionType == SolutionType_DelayTime) {
                    m_sequence.add(new EnsembleWorker_DelayTimeShifts());
                }
                if (m_solutionType == SolutionType_Tomo3D) {
                    EnsembleWorker_Eikonal3D worker = new EnsembleWorker_Eikonal3D();
                    worker.setResidual(false);
                    m_sequence.add(worker);
                }
                if (m_solutionType == SolutionType_TomoVNS) {
                    EnsembleWorker_TomoVNS worker = new EnsembleWorker_TomoVNS();
                    worker.setResidual(false);
                    m_sequence.add(worker);
                }
                m_sequence.add(new EnsembleWorker_RMS());
            }

            //---------------------------------------------------------------------
            m_radioPlotType = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Display type", "Wiggles", "Gray scale");
            // Radio changes come back through handleGenericObjectListener and rebuild the display
            // in wiggle or gray-scale mode.
            m_radioPlotType.listener().addListener(this);

            //---------------------------------------------------------------------
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            m_wiggleOptionsWidget.listener().addListener(this);

            //---------------------------------------------------------------------
            LinearLayoutWidget options = LinearLayoutWidget.vert(0, null);
            options.addComponent(m_radioPlotType, 0);
            options.addComponent(m_wiggleOptionsWidget, 0);

            //---------------------------------------------------------------------
            LinearLayoutWidget colors = options.createHorizontal(0, "Select pick color", 0);
            m_colorButton = new JButton();
            m_colorButton.setPreferredSize(new Dimension(60, 25));
            // loadPickColor falls back to blue when no color is stored; green is used only if
            // loading failed and left the field null.
            loadPickColor();
            if (m_pickColor == null) {
                m_pickColor = Color.GREEN;
            }
            m_colorButton.setBackground(m_pickColor);
            m_colorChooser = new JColorChooser();
            colors.addComponent(m_colorButton, 0);
            m_colorButton.addActionListener(this);

            //---------------------------------------------------------------------
            options.addStretch(10);

            //---------------------------------------------------------------------
            m_bitmapCardWidget.addComponent(BitmapEnum.Stack, createNewStackWidget(), "Create new stacks");
            m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, createNavWidget(), "Basemap");
            m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, options, "Display options");
            m_bitmapCardWidget.addComponent(BitmapEnum.PickControl, m_pickerGizmoWidget, "Pick controls");
            m_bitmapCardWidget.setPreferredSize(new Dimension(300, 500));
            return m_bitmapCardWidget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Create widget allowing creation of new stacks.
     *
     * @return Widget for stack creation.
     */
    protected JComponent createNewStackWidget() {
        // The stack creation controls depend on the type. Delay time stacks choose a refractor
        // branch, and the other three types choose an offset window instead. All types share the
        // time window, polygon and zero-mean options and the start button.
        try {
            //---------------------------------------------------------------------
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            //---------------------------------------------------------------------
            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Stack creation options", 0);
            int row = 0;
            if (m_solutionType == SolutionType_DelayTime) {
                grid.addSimple(row++, new JLabel("Select branch"), m_branchCombo);
            }
            // Offsets are offered for the three types whose chunks createStack trims by offset.
            if (m_solutionType == SolutionType_Tomo3D || m_solutionType == SolutionType_Generic || m_solutionType == SolutionType_TomoVNS) {
                grid.addSimple(row++, new JLabel("Minimum offset"), m_minOffsetText);
                grid.addSimple(row++, new JLabel("Maximum offset"), m_maxOffsetText);
            }
            grid.addSimple(row++, new JLabel("Minimum time"), m_minTimeText);
            grid.addSimple(row++, new JLabel("Maximum time"), m_maxTimeText);
            grid.addSimple(row++, new JLabel(" "), m_chkStackInsidePolygon);
            grid.addSimple(row++, new JLabel(" "), m_chkForceZeroMean);
            grid.addSimple(row++, m_beginStackButton, m_progress);
            m_beginStackButton.addActionListener(this);
            // createStack disables the start button while it runs and enables it again on each
            // normal return.
            m_beginStackButton.setMultiClickThreshhold(0);
            JLabel lbl = new JLabel("-- NOTE --", JLabel.CENTER);
            lbl.setForeground(Color.red);
            grid.addSimple(row++, lbl, new JLabel("Only unkilled shot/recs are stacked"));

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_DelayTime) {
                //---------------------------------------------------------------------
                LinearLayoutWidget autoStack = main.createVertical(0, "Automatic restack options", 0);
                autoStack.addComponent(m_chkAutoRestackShots, 0);
                autoStack.addComponent(m_chkAutoRestackRecs, 0);
                // Toggling either box reaches actionPerformed, which restacks flagged records in
                // the shown group at once if the box now allows it.
                m_chkAutoRestackShots.addActionListener(this);
                m_chkAutoRestackRecs.addActionListener(this);
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_DelayTime) {
                //---------------------------------------------------------------------
                for (int b = 1; b <= 10; b++) {
                    // Ten refractors are listed. createStack maps combo index n to branch n + 1
                    // and rejects branches above the project's highest assigned branch.
                    m_branchCombo.addItem("Refractor " + Integer.toString(b));
                }
                m_branchCombo.setSelectedIndex(0);
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_Tomo3D || m_solutionType == SolutionType_TomoVNS) {
                //---------------------------------------------------------------------
                LinearLayoutWidget sub1 = main.createVertical(0, "For tomographic analysis only...", 0);
                lbl = new JLabel("Convert to zero mean after picking new residuals!");
                lbl.setForeground(Color.blue);
                sub1.addComponent(lbl, 0);
                // actionPerformed sends both buttons to the project's Eikonal 3D tomography object
                // and does nothing when none is open.
                m_btnConvertResidualsToZeroMean = sub1.createButton("Convert residuals to zero mean", this, 0);
                m_btnRestoreComputedResiduals = sub1.createButton("Start over - restore computed residuals", this, 0);
            }

            //---------------------------------------------------------------------
            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);

            //---------------------------------------------------------------------
            String s = "<HTML>The processing sequence is only used when creating new stacks";
            lbl = new JLabel(s);
            lbl.setBorder(BorderFactory.createRaisedBevelBorder());
            main.createGapLabel(12);
            main.addComponent(lbl, 0);

            //---------------------------------------------------------------------
            main.addComponent(m_workerWidget, 10);
            return main;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Create widget allowing navigation and basemap displays.
     *
     * @return Widget widget for basemap controls.
     */
    protected JComponent createNavWidget() {
        // Builds the navigation card: plane and grouping combos, count-grouping options, a percent
        // field labelled for the type, a header plot count choice and the group list. Item
        // listeners are attached before the combo items are added, so adding items already fires
        // itemStateChanged and a regrouping.
        try {
            //---------------------------------------------------------------------
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            //---------------------------------------------------------------------
            main.addComponent(m_labelStack, 0);

            //---------------------------------------------------------------------
            LinearLayoutWidget sub = main.createVertical(0, "Viewing options", 0);

            //---------------------------------------------------------------------
            GridLayoutWidget gridTop = sub.createGridLayoutWidget(0, "Select plane, grouping method", 0);
            gridTop.addSimple(0, new JLabel("Select plane"), m_planeCombo);
            gridTop.addSimple(1, new JLabel("Grouping method"), m_sortCombo);
            m_applyGroupButton = new JButton("Apply group options");
            m_applyGroupButton.addActionListener(this);
            m_reloadColumnsButton = new JButton("Reload column list");
            m_reloadColumnsButton.addActionListener(this);
            // itemStateChanged enables this grid only while count grouping is selected.
            m_gridGroup = sub.createGridLayoutWidget(0, "Options used if grouping by count", 0);
            m_gridGroup.addSimple(0, new JLabel("Traces per group"), m_countText);
            m_gridGroup.addSimple(1, new JLabel("Primary sort column"), m_comboPriSort);
            m_gridGroup.addSimple(2, new JLabel("Secondary sort column"), m_comboSecSort);
            m_gridGroup.addSimple(3, m_applyGroupButton, m_reloadColumnsButton);
            // These names match the fallbacks in getPriSort and getSecSort.
            m_comboPriSort.setPreferredSelected("LineNumber");
            m_comboSecSort.setPreferredSelected("PointNumber");
            m_planeCombo.addItemListener(this);
            m_sortCombo.addItemListener(this);
            sub.addStretch(10);
            m_planeCombo.addItem("Shot");
            m_planeCombo.addItem("Receiver");
            m_sortCombo.addItem("LineNumber");
            m_sortCombo.addItem("By count");
            m_sortCombo.addItem("Inline");
            m_sortCombo.addItem("Crossline");
            // Count grouping is the default; selecting it fires itemStateChanged, which enables
            // the count options and regroups.
            m_sortCombo.setSelectedIndex(1);

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_DelayTime) {
                //---------------------------------------------------------------------
                sub = main.createVertical(0, "Percent delay time change", 0);
                sub.addComponent(m_textPercentMod, 0);
            }
            if (m_solutionType == SolutionType_Tomo3D || m_solutionType == SolutionType_TomoVNS) {
                //---------------------------------------------------------------------
                sub = main.createVertical(0, "Residual modification percent", 0);
                // The percent field is shared by all types with a different default text: 50 from
                // the field itself for delay time, -100 for the tomography types, and 50 for
                // general stacks.
                sub.addComponent(m_textPercentMod, 0);
                m_textPercentMod.setText("-100");
            }
            if (m_solutionType == SolutionType_Generic) {
                //---------------------------------------------------------------------
                sub = main.createVertical(0, "Stack time modification percent", 0);
                sub.addComponent(m_textPercentMod, 0);
                m_textPercentMod.setText("50");
            }
            if (m_solutionType == SolutionType_Generic) {
                //---------------------------------------------------------------------
                m_btnClearGeneralPicks = main.createButton("Clear current general shot/receiver pick field", this, 0);
            }

            //---------------------------------------------------------------------
            m_headerCountCombo.addItem("No header plots visible");
            // The combo index equals the number of visible header plots, 0 to 4, and
            // itemStateChanged passes it straight to the display.
            for (int n = 1; n <= 4; n++) {
                m_headerCountCombo.addItem(String.format("%d header plot(s) visible", n));
            }
            sub = main.createVertical(0, "Header plot count", 0);
            sub.addComponent(m_headerCountCombo, 0);
            // Index 2 is selected before the listener is attached, so the display is not called
            // here; createRight already set the same count of 2 on the widget.
            m_headerCountCombo.setSelectedIndex(2);
            m_headerCountCombo.addItemListener(this);

            //---------------------------------------------------------------------
            sub = main.createVertical(3, "Group navigation", 10);
            sub.addComponent(new JLabel("Click to select group"), 0);
            JScrollPane scroll = new JScrollPane(m_list);
            sub.addComponent(scroll, 10);
            // Clicking a group fires valueChanged, which rebuilds the display for that group.
            m_list.addListSelectionListener(this);

            //---------------------------------------------------------------------
            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
            Tools_FontChanger.changeSizeOfFont(m_labelStack, 3);

            //---------------------------------------------------------------------
            m_labelStack.setForeground(Color.BLUE);
            m_labelStack.setBorder(BorderFactory.createRaisedBevelBorder());

            //---------------------------------------------------------------------
            return main;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Load the user event consumers into the display widget.
     */
    protected void loadUEC() {
        // Rebuilds the display's event consumer list for the current PickerGizmo mode.
        // Control-point modes get the line segment consumer and all other modes the left-click
        // consumer. The rubber band, middle click, key, mouse move and pen mode consumers are
        // always added, then the zoomer. Clearing first keeps consumers from piling up when the
        // mode changes.
        try {
            //---------------------------------------------------------------------
            m_widget.clearUserEventConsumerList();

            //---------------------------------------------------------------------
            PickerGizmo pg = PickerGizmo.singleton();
            // Gizmo edits are directed at the FBP_User header that prepareEnsemble creates.
            pg.PickName = "FBP_User";

            //---------------------------------------------------------------------
            boolean needControlPoint = pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd
                    || pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointKill
                    || pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointSelect;

            //---------------------------------------------------------------------
            if (needControlPoint) {
                //---------------------------------------------------------------------
                m_widget.addEventConsumer(0, m_lineSegmentUEC);
            } else {
                //---------------------------------------------------------------------
                m_widget.addEventConsumer(0, m_leftClickUEC);
            }

            //---------------------------------------------------------------------
            m_widget.addEventConsumer(0, m_rubberBandUEC);
            // These consumers are registered in every mode, after the mode-dependent one.
            m_widget.addEventConsumer(0, m_middleClickUEC);
            m_widget.addEventConsumer(0, m_keyUEC);
            m_widget.addEventConsumer(0, m_mouseMoveUEC);
            m_widget.addEventConsumer(0, m_penModeUEC);

            //---------------------------------------------------------------------
            m_widget.addZoomer();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Detect mouse movement.
     */
    protected void handleMouseMoveUEC() {
        // Clears the selection fields and finds the visible trace whose pixel column is nearest
        // the pointer, within 1000 pixels. It then shows that record's ID, line, point and point
        // index from the project's shot or receiver table. Nothing is shown when no visible trace
        // is that close.
        try {
            //---------------------------------------------------------------------
            m_txtMouseSelID.setText("");
            m_txtMouseSelLine.setText("");
            m_txtMouseSelPoint.setText("");
            m_txtMouseSelIndex.setText("");

            //---------------------------------------------------------------------
            PickerGizmo pg = PickerGizmo.singleton();
            pg.PickName = "FBP_User";

            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int nearestID = -1;
            // 1000 pixels is the widest horizontal distance at which a trace still counts as under
            // the pointer.
            int minDist = 1000;

            //---------------------------------------------------------------------
            try {
                //---------------------------------------------------------------------
                for (int n = 0; n < m_groupEnsemble.traceCount(); n++) {
                    EnsembleTrace t = m_groupEnsemble.trace(n);
                    // Only horizontal distance counts because traces are drawn as columns. A trace
                    // must be strictly closer than the best so far, so on a tie the earlier trace
                    // wins.
                    int dist = Math.abs(m_mouseMoveUEC.PixelX - t.PlotData.PixelX);
                    if (dist < minDist && t.PlotData.Visible) {
                        nearestID = t.StackTraceID;
                        minDist = dist;
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            //---------------------------------------------------------------------
            if (nearestID < 0) {
                return;
            }

            //---------------------------------------------------------------------
            if (m_planeCombo.getSelectedIndex() == 0) {
                //---------------------------------------------------------------------
                updateMouse(p.shotTable(), p.shotMap(), nearestID);
            } else {
                //---------------------------------------------------------------------
                updateMouse(p.receiverTable(), p.receiverMap(), nearestID);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Display info about the moused over record.
     *
     * @param table
     * @param map
     * @param id
     */
    protected void updateMouse(Table_Abstract table, HashMap_Integer map, int id) {
        // The ID column name is built from the table name, so Shot gives ShotID and Receiver gives
        // ReceiverID. Values are shown as strings read from the row found through the map.
        try {
            //---------------------------------------------------------------------
            int row = map.get(id);
            // Line, point and point index are looked up by the same names in both tables.
            int indexID = table.column_indexOfColumn(table.name() + "ID");
            int indexLine = table.column_indexOfColumn("LineNumber");
            int indexPoint = table.column_indexOfColumn("PointNumber");
            int indexIndex = table.column_indexOfColumn("PointIndex");

            //---------------------------------------------------------------------
            m_txtMouseSelID.setText(table.getString(row, indexID));
            m_txtMouseSelLine.setText(table.getString(row, indexLine));
            m_txtMouseSelPoint.setText(table.getString(row, indexPoint));
            m_txtMouseSelIndex.setText(table.getString(row, indexIndex));
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Process key board event.
     */
    protected void handleKeyUEC() {
        // Finds the visible trace nearest the key event's pixel column, then tries key actions in
        // a fixed order and stops at the first one that applies. Escape broadcasts a shot or
        // receiver selection before the gizmo's off switch is checked, so it works even with keys
        // turned off. Next come group navigation, restack of the nearest record, geometry
        // correction, polarity flip, flags and kill. Any other key goes to the gizmo's pick
        // editing, which triggers handlePicksModified when it reports a change.
        try {
            //---------------------------------------------------------------------
            PickerGizmo pg = PickerGizmo.singleton();
            pg.PickName = "FBP_User";

            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int nearestID = -1;
            int minDist = 1000;
            EnsembleTrace nearestTrace = null;

            //---------------------------------------------------------------------
            try {
                //---------------------------------------------------------------------
                for (int n = 0; n < m_groupEnsemble.traceCount(); n++) {
                    EnsembleTrace t = m_groupEnsemble.trace(n);
                    int dist = Math.abs(m_keyUEC.PixelX - t.PlotData.PixelX);
                    if (dist < minDist && t.PlotData.Visible) {
                        nearestID = t.StackTraceID;
                        minDist = dist;
                        nearestTrace = t;
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            //---------------------------------------------------------------------
            if (m_keyUEC.EscapePressed) {
                //---------------------------------------------------------------------
                if (nearestID >= 0) {
                    //---------------------------------------------------------------------
                    if (m_planeCombo.getSelectedIndex() == 0) {
                        //---------------------------------------------------------------------
                        Messenger.broadcastShotSelected(this, nearestID);
                    } else {
                        //---------------------------------------------------------------------
                        Messenger.broadcastReceiverSelected(this, nearestID);
                    }
                }
                return;
            }

            //---------------------------------------------------------------------
            if (pg.keyOff(m_keyUEC)) {
                return; // ignore all key events if turned off
            }

            //---------------------------------------------------------------------
            if (pg.keyPriorEnsemble(m_keyUEC) || pg.keyPriorGroup(m_keyUEC)) {
                //---------------------------------------------------------------------
                int index = m_list.getSelectedIndex();
                // Stepping back stops at the first group.
                if (index <= 0) {
                    return;
                }

                //---------------------------------------------------------------------
                m_ignoreList = true;
                // The selection moves without raising valueChanged, and the display is rebuilt
                // once by the prepEnsemble call that follows.
                m_list.setSelectedIndex(index - 1);
                m_ignoreList = false;
                prepEnsemble();
                return;
            }

            //---------------------------------------------------------------------
            if (pg.keyNextEnsemble(m_keyUEC) || pg.keyNextGroup(m_keyUEC)) {
                //---------------------------------------------------------------------
                int index = m_list.getSelectedIndex();
                // Stepping forward stops at the last group.
                if (index >= m_groupList.size() - 1) {
                    return;
                }

                //---------------------------------------------------------------------
                m_ignoreList = true;
                m_list.setSelectedIndex(index + 1);
                m_ignoreList = false;
                prepEnsemble();
                return;
            }

            //---------------------------------------------------------------------
            if (pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.RestackShotRec)) {
                //---------------------------------------------------------------------
                forceRestack(nearestID);
                return;
            }

            //---------------------------------------------------------------------
            if (pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.GeomCorrection)) {
                //---------------------------------------------------------------------
                geomCorrection(nearestID);
                return;
            }

            //---------------------------------------------------------------------
            if (pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.FlipPolarity)) {
                //---------------------------------------------------------------------
                if (nearestID >= 0) {
                    //---------------------------------------------------------------------
                    if (m_planeCombo.getSelectedIndex() == 0) {
                        //---------------------------------------------------------------------
                        p.flipShotPolarity(nearestID);
                    } else {
                        //---------------------------------------------------------------------
                        p.flipReceiverPolarity(nearestID);
                    }
                }
                return;
            }

            //---------------------------------------------------------------------
            boolean isFlag = pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.SetFlag0)
                    || pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.SetFlag1)
                    || pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.SetFlag2)
                    || pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.SetFlag3)
                    || pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.SetFlag4);

            //---------------------------------------------------------------------
            if (isFlag && nearestID >= 0) {
                //---------------------------------------------------------------------
                PickerGizmo.KeyActionEnum actionUEC = PickerGizmo.singleton().getKeyActionEnum(m_keyUEC);
                // The flag value is the action's enum position relative to SetFlag0, so SetFlag0
                // gives 0 and each later flag constant gives its distance from SetFlag0.
                int flag = actionUEC.ordinal() - PickerGizmo.KeyActionEnum.SetFlag0.ordinal();

                //---------------------------------------------------------------------
                if (nearestID >= 0) {
                    if (m_planeCombo.getSelectedIndex() == 0) {
                        p.setShotFlag(nearestID, flag);
                        // Both the project record and the displayed trace header are updated, so
                        // the flag shows after a repaint without rebuilding the ensemble.
                        int headerIndex = m_groupEnsemble.dictionary().getEntryIndex("Shot", "Flag");
                        nearestTrace.header().putInt(headerIndex, flag);
                    } else {
                        p.setReceiverFlag(nearestID, flag);
                        int headerIndex = m_groupEnsemble.dictionary().getEntryIndex("Receiver", "Flag");
                        nearestTrace.header().putInt(headerIndex, flag);
                    }

                    //---------------------------------------------------------------------
                    m_widget.repaintAll();
                }
                return;
            }

            //---------------------------------------------------------------------
            if (pg.isKeyAction(m_keyUEC, PickerGizmo.KeyActionEnum.KillTrace)) {
                //---------------------------------------------------------------------
                if (nearestID >= 0) {
                    //---------------------------------------------------------------------
                    if (m_planeCombo.getSelectedIndex() == 0) {
                        //---------------------------------------------------------------------
                        handleKillShot(nearestID);
                    } else {
                        //---------------------------------------------------------------------
                        handleKillRec(nearestID);
                    }
                }
                return;
            }

            //---------------------------------------------------------------------
            if (pg.handleKey(m_keyUEC, m_groupEnsemble, m_groupEnsemble, m_widget.transform(0), true)) {
                //---------------------------------------------------------------------
                handlePicksModified();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Unkill selected receivers.
     */
    protected void unkillRecs() {
        // Takes the selected ID from the recent-kills list, removes it from the list and marks the
        // receiver live in the project. List entries are the decimal ID strings added by
        // handleKillRec, so parseInt recovers the ID.
        try {
            //---------------------------------------------------------------------
            int index = m_list_RecKills.getSelectedIndex();
            if (index < 0 || index >= m_listModel_RecKills.size()) {
                return;
            }

            //---------------------------------------------------------------------
            String sid = m_listModel_RecKills.elementAt(index);
            // The index was checked against the model size above, so elementAt refers to an
            // existing entry.
            int id = Integer.parseInt(sid);

            //---------------------------------------------------------------------
            m_listModel_RecKills.remove(index);
            m_list_RecKills.setModel(m_listModel_RecKills);

            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.setReceiverKilled(id, false);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Unkill selected shots.
     */
    protected void unkillShots() {
        // Shot counterpart of unkillRecs, using the shot kills list and marking the shot live in
        // the project.
        try {
            //---------------------------------------------------------------------
            int index = m_list_ShotKills.getSelectedIndex();
            if (index < 0 || index >= m_listModel_ShotKills.size()) {
                return;
            }

            //---------------------------------------------------------------------
            String sid = m_listModel_ShotKills.elementAt(index);
            int id = Integer.parseInt(sid);

            //---------------------------------------------------------------------
            m_listModel_ShotKills.remove(index);
            m_list_ShotKills.setModel(m_listModel_ShotKills);

            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.setShotKilled(id, false);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Kill selected receiver.
     *
     * @param id
     */
    protected void handleKillRec(int id) {
        // Puts the newest kill at the top of the recent-kills list, then marks the receiver killed
        // in the project. createStack empties this list at the start of each new stack.
        try {
            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            //---------------------------------------------------------------------
            m_listModel_RecKills.add(0, Integer.toString(id));
            m_list_RecKills.setModel(m_listModel_RecKills);

            //---------------------------------------------------------------------
            p.setReceiverKilled(id, true);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Kill selected shot.
     *
     * @param id
     */
    protected void handleKillShot(int id) {
        // Shot counterpart of handleKillRec, recording the ID at the top of the shot kills list.
        try {
            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            //---------------------------------------------------------------------
            m_listModel_ShotKills.add(0, Integer.toString(id));
            m_list_ShotKills.setModel(m_listModel_ShotKills);

            //---------------------------------------------------------------------
            p.setShotKilled(id, true);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Recompute receiver solution.
     */
    public abstract void handleReceiverPicksModified();

    /**
     * Recompute shot solution.
     */
    public abstract void handleShotPicksModified();

    /**
     * Send shot picks to database.
     */
    public void updateShotPickTable() {
        // Copies the FBP_User pick of every displayed shot trace into the in-memory shot table and
        // the local database. Each trace's ID is checked against the ID stored in its mapped row,
        // and a mismatch skips that trace so a pick is never written to another shot's row.
        try {
            //---------------------------------------------------------------------
            if (m_groupEnsemble.traceCount() < 1) {
                return;
            }

            //---------------------------------------------------------------------
            int indexID = m_groupEnsemble.dictionary().getEntryIndex("Shot", "ID");
            int indexPick = m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");
            int colPick = m_shotTable.column_indexOfColumn("Pick");
            int colID = m_shotTable.column_indexOfColumn("ShotID");

            //---------------------------------------------------------------------
            for (int n = 0; n < m_groupEnsemble.traceCount(); n++) {
                //---------------------------------------------------------------------
                EnsembleTrace trace = m_groupEnsemble.trace(n);
                int id = trace.header().getInt(indexID);

                //---------------------------------------------------------------------
                int row = m_shotMap.get(id);
                // The stored ID is read back so a map that disagrees with the table is caught
                // before anything is written.
                int tid = m_shotTable.getInt(row, colID);

                //---------------------------------------------------------------------
                if (id != tid) {
                    System.out.println("if (id != tid)");
                    continue;
                }

                //---------------------------------------------------------------------
                double pick = trace.header().getDouble(indexPick);

                //---------------------------------------------------------------------
                m_shotTable.putDouble(row, colPick, pick);
                // Memory and database are written together; prepareEnsemble reads picks from the
                // in-memory table, and the database keeps them for later sessions.
                m_geometryConn.updateSingleRow_Double("Shot", "Pick", id, pick);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Send receiver picks to database.
     */
    public void updateReceiverPickTable() {
        // Receiver counterpart of updateShotPickTable, matching IDs against ReceiverID before
        // writing each pick.
        try {
            //---------------------------------------------------------------------
            if (m_groupEnsemble.traceCount() < 1) {
                return;
            }

            //---------------------------------------------------------------------
            int indexID = m_groupEnsemble.dictionary().getEntryIndex("Receiver", "ID");
            int indexPick = m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");
            int colPick = m_receiverTable.column_indexOfColumn("Pick");
            int colID = m_receiverTable.column_indexOfColumn("ReceiverID");

            //---------------------------------------------------------------------
            for (int n = 0; n < m_groupEnsemble.traceCount(); n++) {
                //---------------------------------------------------------------------
                EnsembleTrace trace = m_groupEnsemble.trace(n);
                int id = trace.header().getInt(indexID);

                //---------------------------------------------------------------------
                int row = m_receiverMap.get(id);
                int tid = m_receiverTable.getInt(row, colID);

                //---------------------------------------------------------------------
                if (id != tid) {
                    System.out.println("if (id != tid)");
                    continue;
                }

                //---------------------------------------------------------------------
                double pick = trace.header().getDouble(indexPick);

                //---------------------------------------------------------------------
                m_receiverTable.putDouble(row, colPick, pick);
                m_geometryConn.updateSingleRow_Double("Receiver", "Pick", id, pick);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Recompute solution using the current picks.
     */
    public void handlePicksModified() {
        // After any pick edit, saves the shown plane's picks and calls the subclass hook for that
        // plane, then repaints. The picks reach the table and database before the hook runs, so
        // anything the hook reads from them already includes the edit.
        try {
            //---------------------------------------------------------------------
            if (m_groupEnsemble.traceCount() < 1) {
                return;
            }

            //---------------------------------------------------------------------
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            //---------------------------------------------------------------------
            if (m_planeCombo.getSelectedIndex() == 0) {
                //---------------------------------------------------------------------
                updateShotPickTable();
                handleShotPicksModified();
            } else {
                //---------------------------------------------------------------------
                updateReceiverPickTable();
                handleReceiverPicksModified();
            }

            //---------------------------------------------------------------------
            m_widget.repaintAll();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Handle generic messages from event generating objects.
     *
     * @param sender Source of message.
     * @param data Optional data and/or message.
     */
    public void handleGenericObjectListener(Object sender, Object data) {
        // Single dispatch point for the display type radio, PickerGizmo setting changes and every
        // user event consumer; each sender is handled and the method returns. Line segment and
        // rubber band gestures are acted on only once finished and not while dragging, whereas pen
        // mode acts during the drag. Every gizmo call that reports a change leads to
        // handlePicksModified.
        try {
            //-------------------------------------------------------------------
            PickerGizmo pg = PickerGizmo.singleton();
            pg.PickName = "FBP_User";

            //-------------------------------------------------------------------
            if (sender == m_radioPlotType) {
                prepEnsemble();
                return;
            }
            if (sender == PickerGizmo.singleton()) {
                loadUEC();
                return;
            }
            if (sender == m_mouseMoveUEC) {
                handleMouseMoveUEC();
                return;
            }
            if (sender == m_keyUEC) {
                handleKeyUEC();
                return;
            }
            if (sender == m_lineSegmentUEC) {
                //---------------------------------------------------------------------
                if (m_lineSegmentUEC.Dragging == true) {
                    // Intermediate drag updates are ignored; only a finished gesture is passed to
                    // the gizmo.
                    return;
                }

                //---------------------------------------------------------------------
                if (m_lineSegmentUEC.Finished == false) {
                    return;
                }

                //---------------------------------------------------------------------
                if (pg.handleControlPoint(m_lineSegmentUEC, m_groupEnsemble, m_groupEnsemble) == true) {
                    handlePicksModified();
                }
                return;
            }
            if (sender == m_rubberBandUEC) {
                //---------------------------------------------------------------------
                if (m_rubberBandUEC.Dragging == true) {
                    return;
                }

                //---------------------------------------------------------------------
                if (m_rubberBandUEC.Finished == false) {
                    return;
                }

                //---------------------------------------------------------------------
                if (pg.handleRubberBand(m_rubberBandUEC, m_groupEnsemble, m_groupEnsemble) == true) {
                    handlePicksModified();
                }
                return;
            }

            //---------------------------------------------------------------------
            if (sender == m_middleClickUEC) {
                // Middle clicks are consumed without any action.
                return;
            }

            //---------------------------------------------------------------------
            if (sender == m_leftClickUEC) {
                //---------------------------------------------------------------------
                if (pg.handleButtonPressed(m_leftClickUEC, m_groupEnsemble, m_groupEnsemble, true) == true) {
                    handlePicksModified();
                }
                return;
            }
            // Any sender not matched above is ignored.
            if (sender != m_penModeUEC) {
                return;
            }
            if (m_penModeUEC.Dragging == true) {
                // Pen mode edits picks continuously while dragging, so picks are saved and the
                // solution recomputed for each reported change.
                if (pg.handlePenMode(m_penModeUEC, m_groupEnsemble, m_groupEnsemble) == true) {
                    handlePicksModified();
                }
                return;
            }
            return;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //--------------------------------------------------------------------
    /**
     * Map stations on widget update.
     *
     * @param widget Widget sending paint event.
     * @param widgetIndex Index of current widget.
     * @param imagePainted Whether image attribute is useful.
     */
    @Override
    public void handleEnsembleWidgetPaintEvent(Java2D_VertStackedEnsembleDisplayWidget widget, int widgetIndex, boolean imagePainted) {
        // After panel 0 paints an image, the displayed ensemble is passed to the basemap.
        try {
            //---------------------------------------------------------------------------
            if (imagePainted == true) {
                //---------------------------------------------------------------------------
                if (widgetIndex == 0) {
                    //---------------------------------------------------------------------
                    m_basemapWidget.associatedEnsembleWidgetJustPainted(m_groupEnsemble);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //-------------------------------------------------------------------
    //
    /**
     * Generate a new stack.
     */
    protected void createStack() {
        // Runs a full stack build. It validates the inputs for the type, sets the stack time axis
        // and creates empty records. It then scans all project traces in chunks of 10000 through
        // the processing sequence, adds them to the stacks, divides by counts and saves both
        // files. Finally it resets picks and modified flags in the local database and regroups.
        // The sequence is cloned and saved before scanning, so later single-record restacks use
        // exactly this run's processing.
        try {
            //---------------------------------------------------------------------
            m_beginStackButton.setEnabled(false);
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_DelayTime) {
                // Branch numbers start at 1 and combo indexes at 0, so "Refractor 1" at index 0
                // becomes branch 1.
                m_stackBranch = m_branchCombo.getSelectedIndex() + 1;
                if (m_stackBranch > RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch()) {
                    JOptionPane.showMessageDialog(null, "Selected branch not valid", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                    m_beginStackButton.setEnabled(true);
                    return;
                }
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_Tomo3D) {
                TomoEikonal3D tomo = project.getEikonal3D();
                if (tomo == null) {
                    JOptionPane.showMessageDialog(null, "Open a tomography model first", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                    m_beginStackButton.setEnabled(true);
                    return;
                }
            }

            //---------------------------------------------------------------------
            if (m_solutionType == SolutionType_TomoVNS) {
                Tomo_VNS tomo = project.getTomo_VNS();
                if (tomo == null) {
                    JOptionPane.showMessageDialog(null, "Open a VNS modle first", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
                    m_beginStackButton.setEnabled(true);
                    return;
                }
            }
            if (m_solutionType == SolutionType_Generic) {
            }

            //---------------------------------------------------------------------
            long startTime = System.currentTimeMillis();
            // The time window and interval set the stack axis. Example: -300 to 300 at 4 gives 1 +
            // 600 / 4 = 151 samples. A window of -300 to 302 also gives 1 + (int) 150.5 = 151, and
            // the max is then reset to -300 + 4 * 150 = 300, so it always falls on a sample.
            m_stackMinTime = Tools_Widget.extractDouble(m_minTimeText, -300.0, -2000.0, -100.0);
            m_stackMaxTime = Tools_Widget.extractDouble(m_maxTimeText, 300.0, 100.0, 8000.0);
            m_stackDigi = 4.0;
            m_stackLength = 1 + (int) ((m_stackMaxTime - m_stackMinTime) / m_stackDigi);
            m_stackMaxTime = m_stackMinTime + m_stackDigi * (m_stackLength - 1);

            //---------------------------------------------------------------------
            boolean usePoly = m_chkStackInsidePolygon.isSelected();
            boolean zeroMean = m_chkForceZeroMean.isSelected();
            // Polygon limiting is dropped when the project has no polygon.
            usePoly = usePoly && project.polygon() != null;

            //---------------------------------------------------------------------
            m_shotHash.clear();
            // Old records are discarded. createHashStructure then makes one record for each
            // unkilled shot and receiver (inside the polygon when used), which fixes the IDs that
            // can receive traces.
            m_recHash.clear();
            createHashStructure(m_shotHash, project.shotTable(), "ShotID", usePoly);
            createHashStructure(m_recHash, project.receiverTable(), "ReceiverID", usePoly);

            //---------------------------------------------------------------------
            double minOffset = Tools_Widget.extractDouble(m_minOffsetText, 1000.0, 0.0, 20000.0);
            // Offsets are read for every type but applied only for the tomography and general
            // types.
            double maxOffset = Tools_Widget.extractDouble(m_maxOffsetText, 1000.0, minOffset + 100.0, minOffset + 20000.0);

            //---------------------------------------------------------------------
            long traceCount = project.traceTableWrapper().traceTable().rowCount();
            // The progress bar counts in hundreds of traces: 1,250,000 traces give a maximum of
            // 12,500, and start index 500,000 shows as 5,000.
            m_progress.setMaximum((int) (traceCount / 100L));
            long startIndex = 0L;
            int chunkCount = 10000;
            // One Ensemble is refilled for each chunk by ensemble_Sequence.
            Ensemble ensemble = new Ensemble();
            // Widget parameters are pulled into the sequence before cloning, so the clone and its
            // saved file hold the settings shown on screen.
            m_sequence.getParametersFromWidgets();

            //---------------------------------------------------------------------
            m_listModel_RecKills = new DefaultListModel<>();
            // The recent-kill lists start empty for each new stack.
            m_list_RecKills.setModel(m_listModel_RecKills);
            m_listModel_ShotKills = new DefaultListModel<>();
            m_list_ShotKills.setModel(m_listModel_ShotKills);

            //---------------------------------------------------------------------
            m_sequenceLastStack = m_sequence.newClone(true);
            // This saved copy is what the constructor reloads on the next start for single-record
            // restacks.
            Tools_EnsembleWorker.save(m_sequenceLastStack, m_sequenceLastStackFileName);

            //---------------------------------------------------------------------
            RefractionStaticsProject.singleton().prepSeismicFilesForScanning();
            // finishedSeismicFileScanning is called after the loop and again after the outer try
            // block, and the second call also covers runs that end in an error.
            for (; startIndex < traceCount; startIndex += (long) chunkCount) {
                //---------------------------------------------------------------------
                m_progress.setValue((int) (startIndex / 100L));
                // Repainting right away is needed because the loop holds the calling thread, so
                // queued repaints would wait until it ends.
                m_progress.paintImmediately(0, 0, 400, 44);
                // Computed in double arithmetic, so 500,000 of 2,000,000 traces prints 25.0.
                double percent = 100.0 * startIndex / traceCount;
                System.out.println("Percent traces scanned = " + percent);

                //---------------------------------------------------------------------
                project.ensemble_Sequence(ensemble, startIndex, chunkCount, true);
                // Zero-mean removal and the offset window are applied before the processing
                // sequence runs. The offset window applies to the Tomo3D, TomoVNS and Generic types only.
                if (zeroMean) {
                    Tools_Ensemble.removeAverageValue(ensemble);
                }
                if (m_solutionType == SolutionType_Tomo3D || m_solutionType == SolutionType_Generic || m_solutionType == SolutionType_TomoVNS) {
                    Tools_Ensemble.deleteTracesOutsideRange(ensemble, minOffset, maxOffset, "Trace", "Offset");
                }

                //---------------------------------------------------------------------
                Ensemble e = m_sequence.work(ensemble);
                // Each type has its own rule for adding a chunk. Delay time stacks filter by
                // branch and carry delay times. Tomography stacks take the offset-trimmed traces
                // without shared picks, and general stacks also take shared picks.
                if (m_solutionType == SolutionType_DelayTime) {
                    addEnsembleToStacks_Branch(e, m_stackBranch, true, true);
                }
                if (m_solutionType == SolutionType_Tomo3D || m_solutionType == SolutionType_TomoVNS) {
                    addEnsembleToStacks_OffsetLimited(e, false);
                }
                if (m_solutionType == SolutionType_Generic) {
                    addEnsembleToStacks_OffsetLimited(e, true);
                }
            }
            RefractionStaticsProject.singleton().finishedSeismicFileScanning();
            m_progress.setValue(0);

            //---------------------------------------------------------------------
            // Normalize the stacks by their trace counts
            //---------------------------------------------------------------------
            for (StackData stackData : m_recHash.getValues()) {
                // Each stack is divided by its trace count. The small constant keeps empty stacks
                // at zero instead of dividing by zero; 40 summed traces give a weight just under
                // 0.025.
                float w = 1.0F / (1e-06F + stackData.Count);
                for (int n = 0; n < stackData.Data.length; n++) {
                    stackData.Data[n] *= w;
                }
            }
            int z = 0;
            for (StackData stackData : m_shotHash.getValues()) {
                if (stackData.ID == 1552) {
                    z = 1;
                }
                float w = 1.0F / (1e-06F + stackData.Count);
                for (int n = 0; n < stackData.Data.length; n++) {
                    stackData.Data[n] *= w;
                }
            }

            //---------------------------------------------------------------------
            save(m_shotFileName, m_shotHash);
            // Both files are rewritten in full with the new axis and branch, and each record's
            // FileOffset is updated for later in-place saves.
            save(m_recFileName, m_recHash);
            m_labelStack.setText("Branch " + Integer.toString(m_stackBranch));

            //---------------------------------------------------------------------
            try {
                // Old picks refer to the old stacks, so every pick is reset to -9999 in the
                // database and in memory.
                m_geometryConn.executeUpdateStatement("UPDATE RECEIVER SET PICK = -9999");
                m_geometryConn.executeUpdateStatement("UPDATE SHOT SET PICK = -9999");
                m_receiverTable.column_setToValue(m_receiverMap_ColPick, -9999.0);
                m_shotTable.column_setToValue(m_shotMap_ColPick, -9999.0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //---------------------------------------------------------------------
            try {
                // The new stacks include all current geometry, so every modified flag is cleared
                // in the database and in memory.
                m_geometryConn.executeUpdateStatement("UPDATE RECEIVER SET EXTERNALMOD = FALSE");
                m_geometryConn.executeUpdateStatement("UPDATE SHOT SET EXTERNALMOD = FALSE");
                m_receiverTable.column_setToValue(m_receiverMap_ColMod, 0.0);
                m_shotTable.column_setToValue(m_shotMap_ColMod, 0.0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //---------------------------------------------------------------------
            prepGrouping();

            //---------------------------------------------------------------------
            long endTime = System.currentTimeMillis();
            // Elapsed milliseconds are reduced to whole seconds before formatting.
            String runTimeString = Tools_Strings.runTimeMessage((int) (endTime - startTime) / 1000);
            System.out.println("Stack creation time: " + runTimeString);
            m_beginStackButton.setEnabled(true);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        try {
            RefractionStaticsProject.singleton().finishedSeismicFileScanning();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Save current pick color.
     */
    public void savePickColor() {
        // Stores the color under the srpick key in the shared parameter tree and saves the tree,
        // so loadPickColor restores it on the next start.
        try {
            //---------------------------------------------------------------------
            ParameterTree tree = SharedApplicationData.singleton().getParameterTree();
            tree.color_put("srpick", m_pickColor);
            SharedApplicationData.singleton().saveParameterTree();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Recall most recent pick color.
     */
    public void loadPickColor() {
        // Falls back to blue when no color is stored under srpick; if the lookup throws,
        // m_pickColor keeps its previous value.
        try {
            //---------------------------------------------------------------------
            ParameterTree tree = SharedApplicationData.singleton().getParameterTree();
            m_pickColor = tree.color_get("srpick", Color.BLUE);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handle click actions.
     *
     * @param e Action event info.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches button and check box clicks by source. Toggling either auto-restack box
        // restacks flagged records in the shown group if the boxes now allow it, then falls
        // through to the remaining checks, none of which match a check box.
        try {
            //---------------------------------------------------------------------
            if (e.getSource() == m_btnUnkillSelectedShots) {
                //---------------------------------------------------------------------
                unkillShots();
                return;
            }
            if (e.getSource() == m_btnUnkillSelectedRecs) {
                //---------------------------------------------------------------------
                unkillRecs();
                return;
            }

            //---------------------------------------------------------------------
            if (e.getSource() == m_chkAutoRestackRecs || e.getSource() == m_chkAutoRestackShots) {
                //---------------------------------------------------------------------
                if (restackCurrentGather(false) == true) {
                    // Only a restack that actually happened leads to a rebuild.
                    prepEnsemble();
                }
            }

            //---------------------------------------------------------------------
            if (e.getSource() == m_btnClearGeneralPicks) {
                clearGeneralPicks();
                return;
            }
            if (e.getSource() == m_beginStackButton) {
                createStack();
                return;
            }
            if (e.getSource() == m_btnRestoreComputedResiduals) {
                //---------------------------------------------------------------------
                TomoEikonal3D tomo = RefractionStaticsProject.singleton().getEikonal3D();
                if (tomo != null) {
                    tomo.restoreComputedResiduals();
                }
                return;
            }
            if (e.getSource() == m_btnConvertResidualsToZeroMean) {
                //---------------------------------------------------------------------
                TomoEikonal3D tomo = RefractionStaticsProject.singleton().getEikonal3D();
                if (tomo != null) {
                    tomo.convertResidualsToZeroMean();
                }
                return;
            }
            if (e.getSource() == m_applyGroupButton) {
                prepGrouping();
                return;
            }
            if (e.getSource() == m_colorButton) {
                JDialog dialog = new JDialog();
                // A cancelled dialog returns null and leaves the color unchanged. Otherwise the
                // color is stored and the display rebuilt with prepareEnsemble, so the pick
                // symbols use it.
                Color color = JColorChooser.showDialog(dialog, "Pick a color", Color.BLUE);
                if (color == null) {
                    return;
                }
                m_pickColor = color;
                m_colorButton.setBackground(m_pickColor);
                savePickColor();
                prepareEnsemble();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Handle item events like a combo selection.
     *
     * @param e Item event.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Header plot count changes go straight to the display. Plane or grouping changes enable
        // the count options only for By count (index 1) and then regroup. JComboBox sends a
        // deselect and a select event for each change, so regrouping can run twice for one change.
        try {
            //---------------------------------------------------------------------
            if (e.getSource() == m_headerCountCombo) {
                //---------------------------------------------------------------------
                int count = m_headerCountCombo.getSelectedIndex();
                m_widget.setHeaderPlotVisibleCount(0, count);
            }

            //---------------------------------------------------------------------
            if (e.getSource() != m_sortCombo && e.getSource() != m_planeCombo) {
                return;
            }
            // The count options matter only for count grouping, so their grid is disabled for the
            // other methods.
            m_gridGroup.setEnabled(m_sortCombo.getSelectedIndex() == 1);
            prepGrouping();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //--------------------------------------------------------------------
    //
    /**
     * Set given record as modified.
     *
     * @param id Record ID.
     */
    protected void setShotMod(int id) {
        // Flags a shot for restacking in memory and in the local database.
        // restackCurrentShotGather later restacks flagged shots when their group is shown.
        try {
            int row = m_shotMap.get(id);
            // The assert runs only with assertions enabled; it checks that the map and the table
            // agree on the row.
            assert (id == m_shotTable.getInt(row, m_shotMap_ColID));

            m_shotTable.putBool(row, m_shotMap_ColMod, true);
            String sql = String.format("UPDATE SHOT SET EXTERNALMOD = TRUE WHERE SHOTID = %d", id);
            m_geometryConn.executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Set given record as modified.
     *
     * @param id Record ID.
     */
    protected void setRecMod(int id) {
        // Receiver counterpart of setShotMod, flagging the receiver in memory and in the local
        // database.
        try {
            int row = m_receiverMap.get(id);
            assert (id == m_receiverTable.getInt(row, m_receiverMap_ColID));

            m_receiverTable.putBool(row, m_receiverMap_ColMod, true);
            String sql = String.format("UPDATE RECEIVER SET EXTERNALMOD = TRUE WHERE RECEIVERID = %d", id);
            m_geometryConn.executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Force given record to be restacked.
     *
     * @param id ID of record to be restacked.
     */
    protected void forceRestack(int id) {
        // Flags the record on the current plane as modified, then restacks the shown group without
        // regard to the check boxes and redraws if anything was restacked.
        try {
            if (m_planeCombo.getSelectedIndex() == 0) {
                setShotMod(id);
            } else {
                setRecMod(id);
            }
            if (restackCurrentGather(true) == true) {
                prepEnsemble();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Restack the current gather and redisplay it.
     *
     * @param id ID of record to be corrected.
     */
    protected void geomCorrection(int id) {
        // Restacks flagged records in the shown group without regard to the check boxes and always
        // rebuilds the display, whether or not anything was restacked.
        try {
            //---------------------------------------------------------------------
            if (m_planeCombo.getSelectedIndex() == 0) {
            }

            //---------------------------------------------------------------------
            restackCurrentGather(true);
            prepEnsemble();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //--------------------------------------------------------------------
    //
    /**
     * Ensemble for intermediate work.
     */
    protected Ensemble m_tempEnsembleA = new Ensemble();

    /**
     * Ensemble for intermediate work.
     */
    protected Ensemble m_tempEnsembleB = new Ensemble();

    /**
     * Restack specified receiver using the most recent stack sequence.
     *
     * @param id The ID of the receiver to be restacked.
     *
     * @return True if restacked.
     */
    protected boolean restackRec(int id) {
        // Rebuilds one receiver's stack. It clears the modified flag, zeroes the record and
        // gathers all of the receiver's traces from the project. It runs them through the saved
        // last-stack sequence, adds them as branch m_stackBranch receiver contributions and
        // rewrites the record in place in the receiver file. Because addTrace sets delay time and
        // polarity only on an empty record, zeroing it first lets them come from the new traces.
        try {
            //-------------------------------------------------------------------
            int row = m_receiverMap.get(id);
            m_receiverTable.putBool(row, m_receiverMap_ColMod, false);
            String sql = String.format("UPDATE receiver SET EXTERNALMOD = FALSE WHERE receiverID = %d", id);
            m_geometryConn.executeUpdateStatement(sql);

            //-----------------------------------------------------------
            (m_recHash.get(id)).clear();

            //-------------------------------------------------------------------
            m_tempEnsembleA.clearTraces(false);
            // The scratch ensemble is emptied above and then filled with every trace of this
            // receiver.
            RefractionStaticsProject.singleton().ensemble_Receiver(m_tempEnsembleA, id, true);

            //-------------------------------------------------------------------
            m_tempEnsembleB = m_sequenceLastStack.work(m_tempEnsembleA);

            //-----------------------------------------------------------
            addEnsembleToStacks_Branch(m_tempEnsembleB, m_stackBranch, false, true);

            //-------------------------------------------------------------------
            saveStackData(m_recFileName, m_recHash.get(id));
            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Restack specified shot using the most recent stack sequence.
     *
     * @param id The ID of the shot to be restacked.
     *
     * @return True if restacked.
     */
    protected boolean restackShot(int id) {
        // Shot counterpart of restackRec: it gathers the shot's traces, adds only shot
        // contributions and rewrites the record in the shot file.
        try {
            //-------------------------------------------------------------------
            int row = m_shotMap.get(id);
            m_shotTable.putBool(row, m_shotMap_ColMod, false);
            String sql = String.format("UPDATE SHOT SET EXTERNALMOD = FALSE WHERE SHOTID = %d", id);
            m_geometryConn.executeUpdateStatement(sql);

            //-------------------------------------------------------------------
            (m_shotHash.get(id)).clear();

            //-------------------------------------------------------------------
            m_tempEnsembleA.clearTraces(false);
            RefractionStaticsProject.singleton().ensemble_Shot(m_tempEnsembleA, id, true);

            //-------------------------------------------------------------------
            m_tempEnsembleB = m_sequenceLastStack.work(m_tempEnsembleA);

            //-----------------------------------------------------------
            addEnsembleToStacks_Branch(m_tempEnsembleB, m_stackBranch, true, false);

            //-------------------------------------------------------------------
            saveStackData(m_shotFileName, m_shotHash.get(id));
            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Restack configured shot records for current gather.
     *
     * @param ignoreCheckBoxes Set true to ignore check boxes.
     *
     * @return Whether a shot was actually restacked.
     */
    protected boolean restackCurrentShotGather(boolean ignoreCheckBoxes) {
        // Acts only on the shot plane, and only when auto-restack for shots is ticked or the
        // caller overrides the box. Every shot in the shown group whose modified flag is set is
        // restacked, and the result is true if at least one restack succeeded.
        try {
            //-------------------------------------------------------------------
            boolean checkOK = m_chkAutoRestackShots.isSelected() || ignoreCheckBoxes;
            boolean ok = m_planeCombo.getSelectedIndex() == 0 && checkOK;
            if (ok == false) {
                return false;
            }

            //----------------------------------------------------------
            boolean restacked = false;

            //----------------------------------------------------------
            if (m_currentGroupData == null) {
                return false;
            }
            if (m_currentGroupData.StackArray == null) {
                return false;
            }

            //----------------------------------------------------------
            for (StackData sd : m_currentGroupData.StackArray) {
                int row = m_shotMap.get(sd.ID);
                if (m_shotTable.getBool(row, m_shotMap_ColMod)) {
                    // restackShot is called before the OR, so every flagged shot is restacked even
                    // after one has already succeeded.
                    restacked = restackShot(sd.ID) || restacked;
                }
            }

            //-------------------------------------------------------------------
            return restacked;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Restack configured receiver records for current gather.
     *
     * @param ignoreCheckBoxes Set true to ignore check boxes.
     *
     * @return Whether a receiver was actually restacked.
     */
    protected boolean restackCurrentRecGather(boolean ignoreCheckBoxes) {
        // Receiver counterpart of restackCurrentShotGather, for plane index 1 and the receiver
        // auto-restack box.
        try {
            //-------------------------------------------------------------------
            boolean checkOK = m_chkAutoRestackRecs.isSelected() || ignoreCheckBoxes;
            boolean ok = m_planeCombo.getSelectedIndex() == 1 && checkOK;
            if (ok == false) {
                return false;
            }

            //----------------------------------------------------------
            boolean restacked = false;

            //----------------------------------------------------------
            if (m_currentGroupData == null) {
                return false;
            }
            if (m_currentGroupData.StackArray == null) {
                return false;
            }

            //----------------------------------------------------------
            for (StackData sd : m_currentGroupData.StackArray) {
                int row = m_receiverMap.get(sd.ID);
                if (m_receiverTable.getBool(row, m_receiverMap_ColMod)) {
                    // The call comes before the OR, so every flagged receiver in the group is
                    // processed.
                    restacked = restackRec(sd.ID) || restacked;
                }
            }

            //-------------------------------------------------------------------
            return restacked;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Restack configured records for current gather.
     *
     * @param ignoreCheckBoxes Set true to ignore check boxes.
     *
     * @return Whether a shot or receiver was actually restacked.
     */
    protected boolean restackCurrentGather(boolean ignoreCheckBoxes) {
        // Each half checks for its own plane, so at most one of them can restack anything; the
        // shot half is tried first.
        try {
            //-------------------------------------------------------------------
            return restackCurrentShotGather(ignoreCheckBoxes) || restackCurrentRecGather(ignoreCheckBoxes);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    //--------------------------------------------------------------------
    // Messages
    //
    /**
     * Message listener receives programwide messages.
     *
     * @param message Message generated by Messenger.
     * @param sender Object from which the message originated.
     * @param data Additional information, can be null.
     */
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        // Kills rebuild the display. A geometry or delay time change flags the record whose ID
        // Messenger holds, then restacks the shown group if auto-restack allows and rebuilds only
        // when something was restacked. A flagged record outside the shown group stays flagged
        // until its group is next shown through prepEnsemble. Polarity flips recompute display
        // polarity and repaint; selections just repaint.
        try {
            //---------------------------------------------------------------------
            if (message == Messenger.Message.ReceiverKilled || message == Messenger.Message.ShotKilled) {
                prepEnsemble();
                return;
            }
            if (message == Messenger.Message.ReceiverGeometryChanged || message == Messenger.Message.ReceiverDelayTimeChanged) {
                // The changed receiver's ID is read from Messenger rather than from the data
                // argument.
                int id = Messenger.receiverID();
                setRecMod(id);
                if (restackCurrentGather(false) == true) {
                    prepEnsemble();
                }
                return;
            }
            if (message == Messenger.Message.ShotGeometryChanged || message == Messenger.Message.ShotDelayTimeChanged) {
                int id = Messenger.shotID();
                setShotMod(id);
                if (restackCurrentGather(false) == true) {
                    prepEnsemble();
                }
                return;
            }
            if (message == Messenger.Message.ShotPolarityFlipped) {
                shotCoords();
                m_widget.forcePaintAll();
                return;
            }

            //---------------------------------------------------------------------
            if (message == Messenger.Message.ReceiverPolarityFlipped) {
                recCoords();
                m_widget.forcePaintAll();
                return;
            }

            //---------------------------------------------------------------------
            if (message == Messenger.Message.TraceSelected || message == Messenger.Message.ReceiverSelected || message == Messenger.Message.ShotSelected) {
                m_widget.forcePaintAll();
                return;
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Read raw data from disk.
     *
     * @param fileName The file name to be read.
     */
    protected HashMap_Integers<StackData> read(String fileName) {
        // Loads a stack file into a new map. The layout is a marker, a version, then for version
        // 1000 the stack axis (min, max, interval, length), the branch and a record count,
        // followed by the records. Header fields are stored in this widget before the records are
        // read, because record versions 1000 to 1002 need m_stackLength. A wrong marker, an
        // unknown version or any read error gives an empty map.
        try {
            //-----------------------------------------------------------
            HashMap_Integers<StackData> hash = new HashMap_Integers();

            //----------------------------------------------------------
            if (Tools_FileSystem.exists_file(fileName) == false) {
                // A missing file gives an empty map, which leaves that plane with no groups.
                return hash;
            }

            //----------------------------------------------------------
            RandomAccessFile file = new RandomAccessFile(fileName, "rw");

            //-----------------------------------------------------------
            // Read magic number, return an empty hash on failure
            //----------------------------------------------------------
            int magic = file.readInt();
            // A wrong marker means the file is not a stack file, so it is closed and nothing is
            // loaded.
            if (magic != m_magic) {
                file.close();
                return hash;
            }

            //-----------------------------------------------------------
            // Read version, return an empty hash if not recognized
            //-----------------------------------------------------------
            int version = file.readInt();

            //-----------------------------------------------------------
            if (version == 1000) {
                //-----------------------------------------------------------
                m_stackMinTime = file.readDouble();
                // These header values replace the widget's stack axis and branch each time a file
                // is read.
                m_stackMaxTime = file.readDouble();
                m_stackDigi = file.readDouble();
                m_stackLength = file.readInt();
                m_stackBranch = file.readInt();

                //----------------------------------------------------------
                int num = file.readInt();

                //----------------------------------------------------------
                for (int n = 0; n < num; n++) {
                    //---------------------------------------------------------------------
                    StackData data = new StackData();
                    // Each record's start position is kept so saveStackData can overwrite that
                    // record in place later.
                    data.FileOffset = file.getFilePointer();
                    data.read(file);
                    hash.put(data, data.ID);
                }
            }

            //-----------------------------------------------------------
            file.close();

            //-----------------------------------------------------------
            m_labelStack.setText("Branch " + Integer.toString(m_stackBranch));

            //-----------------------------------------------------------
            return hash;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return new HashMap_Integers();
        }
    }

    /**
     * Save stacks into a binary file.
     *
     * @param fileName Output file name.
     * @param hash Data used to generate output.
     */
    protected void save(String fileName, HashMap_Integers<StackData> hash) {
        // Writes the header (marker, version 1000, axis, length, branch, record count) and then
        // every record, noting where each one starts. RandomAccessFile in rw mode keeps the
        // existing file length, so a shorter new file leaves old bytes after its end; read stops
        // after the stated record count and never reaches them.
        try {
            //-----------------------------------------------------------
            RandomAccessFile file = new RandomAccessFile(fileName, "rw");

            //-----------------------------------------------------------
            // Write magic number
            //-----------------------------------------------------------
            file.writeInt(m_magic);

            //-----------------------------------------------------------
            int version = 1000;
            file.writeInt(version);
            if (version == 1000) {
                //-----------------------------------------------------------
                file.writeDouble(m_stackMinTime);
                file.writeDouble(m_stackMaxTime);
                file.writeDouble(m_stackDigi);
                file.writeInt(m_stackLength);
                file.writeInt(m_stackBranch);
                // The record count written here is what read uses to bound its record loop.
                file.writeInt(hash.size());

                //-----------------------------------------------------------
                for (StackData stackData : hash.getValues()) {
                    //-----------------------------------------------------------
                    stackData.FileOffset = file.getFilePointer();
                    stackData.save(file);
                }
            }

            //----------------------------------------------------------
            file.close();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Save data to file.
     *
     * @param fileName Output file name.
     * @param stackData Stack to be saved.
     */
    protected void saveStackData(String fileName, StackData stackData) {
        // Overwrites one record at the offset noted by read or save. The record must already have
        // been read from or saved to this file; otherwise FileOffset is still -9999 and the seek
        // fails.
        try {
            //----------------------------------------------------------
            RandomAccessFile file = new RandomAccessFile(fileName, "rw");
            file.seek(stackData.FileOffset);
            stackData.save(file);
            file.close();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reset the shared pick times of all shots and receivers to zero.
     */
    protected void clearGeneralPicks() {
        // Sets SharedPickTime to 0 in the project's shot and receiver tables and in the project
        // geometry database, for each table that has the column. Stack records are left alone, so
        // the SharedPickTime they took at stacking time stays in them.
        try {
            //---------------------------------------------------------------------------
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            String sql = "";

            //---------------------------------------------------------------------------
            if (project.receiverTable().column_exists("SharedPickTime") == true) {
                //---------------------------------------------------------------------------
                int index = project.receiverTable().column_indexOfColumn("SharedPickTime");
                project.receiverTable().column_setToValue(index, 0.0);
                sql = String.format("UPDATE %s SET %s = 0", "Receiver", "SharedPickTime");
                project.geometryDatabase().executeUpdateStatement(sql);
            }

            //---------------------------------------------------------------------------
            if (project.shotTable().column_exists("SharedPickTime") == true) {
                //---------------------------------------------------------------------------
                int index = project.shotTable().column_indexOfColumn("SharedPickTime");
                project.shotTable().column_setToValue(index, 0.0);
                sql = String.format("UPDATE %s SET %s = 0", "Shot", "SharedPickTime");
                project.geometryDatabase().executeUpdateStatement(sql);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
