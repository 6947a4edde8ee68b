/*
 * Shows one shot ensemble at a time in a left/right split pane and keeps a set of pattern tables
 * in step with it. The left side is a card widget holding a basemap, a processing sequence, a
 * navigation widget and trace display options. The right side has a toolbar for shot ID, line and
 * point, two tables backed by a PatternParser, and a stacked ensemble display. Every route that
 * changes the shot ends in loadShot: text fields, prior/next buttons, navigation events, basemap
 * picks and project messages. loadShot reads the navigation widget's selection, refills the shared
 * m_ensemble, re-parses it and refreshes the tables, fields and label.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Refraction.Picking.NavigationWidget;
import com.BrasaLin.Windows.Refraction.Picking.PickerBasemapWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One instance acts as the listener for its own buttons, text fields, table selections, navigation
 * widget, options widgets and basemap, so each handler below first has to work out which source
 * fired. Of the basemap callbacks, only single-argument shot selection causes a reload.
 */
public class PatternAnalysisWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, PickerBasemapWidget.Listener, Messenger.Listener, PopupMenuButton.Listener, ListSelectionListener, ISaveableFrame{

    // ISaveableFrame
    @Override
    public String TAB_NAME(){ return "com.BrasaLin.Windows.Geometry.PatternAnalysisWidget";}
    @Override
    public String TAB_LABEL(){ return "Patterns";}
    @Override
    public String TAB_DESCRIPTION(){ return "Pattern analysis";}
    @Override
    public boolean TAB_UNIQUE(){ return true;}

    ///////////////////////////////////
    // primary datamembers
    ///////////////////////////////////
    protected PatternParser m_parser;
    /**
     * Holds the ID of the shot whose traces are in m_ensemble. The line/point loaders set it to
     * -9999 before a lookup, and loadShot then overwrites it from the navigation widget.
     */
    protected int m_shotID;
    /**
     * Created once and only cleared and refilled in this class, never reassigned. The parser built
     * over it in the constructor therefore always sees the current traces.
     */
    protected Ensemble m_ensemble = new Ensemble();
    protected Ensemble m_lineEnsembleClone = null;

    ///////////////////////////////////
    // Display and navigation
    ///////////////////////////////////
    // Widget data members
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
    protected Java2D_AxisLocker m_axisLockerTime;
    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
    protected PickerBasemapWidget m_basemapWidget;
    protected NavigationWidget m_shotNavigationWidget;

    // Shot widgets
    protected JTextField m_txtShotID = new JTextField("");
    protected JButton m_btnNextShot, m_btnPrevShot;
    protected JTextField m_txtShotLine = new JTextField("");
    protected JButton m_btnNextShotLine, m_btnPrevShotLine;
    protected JTextField m_txtShotPoint = new JTextField("");
    protected JButton m_btnNextShotPoint, m_btnPrevShotPoint;


    ///////////////////////////////////
    // Left side
    ///////////////////////////////////
    // widget datamembers
    protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();
    protected Sequence_MainWidget m_workerWidget;
    protected EnsembleWorker_Sequence m_sequence;

    ///////////////////////////////////
    // Info tables
    ///////////////////////////////////
    protected boolean m_ignoreShotTableSelection = false;
    protected ScrollTable m_shotInfoTable;
    protected Table_SimpleModel m_shotInfoTableModel;
    protected ScrollTable m_lineInfoTable;
    protected Table_SimpleModel m_lineInfoTableModel;


    ///////////////////////////////////////////////////////////
    // component creation
    ///////////////////////////////////////////////////////////
    public PatternAnalysisWidget(){
        // SwingConstants.VERTICAL has the same value as JSplitPane.HORIZONTAL_SPLIT, so the two
        // halves sit side by side, matching the setLeftComponent/setRightComponent calls below.
        super(SwingConstants.VERTICAL);
        try {
            // The order matters. The parser must exist before createRightCenter, whose table
            // models wrap the parser's tables. createLeft must run before createRightCenter,
            // because the display widget is handed m_wiggleOptionsWidget, which createLeft
            // creates.
            m_parser = new PatternParser(m_ensemble);
            this.setLeftComponent( createLeft() );
            this.setRightComponent( createRightCenter() );

        } catch (Exception ex) {
            // A failure here is recorded and leaves whatever components were already set in the
            // pane.
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Builds the four-card left panel and returns it, or null if any step throws.
     */
    protected JComponent createLeft(){
        try {
            // worker component
            m_workerWidget = new Sequence_MainWidget("Pattern", EnsembleWorker_Sequence.SequenceType.Interactive);
            m_sequence = m_workerWidget.sequence();
            m_sequence.addListener(this);

            // basemap widget
            m_basemapWidget = new PickerBasemapWidget( this );

            // shot navigation
            m_shotNavigationWidget = new NavigationWidget("Shot");
            // Navigation changes arrive at handleGenericObjectListener, which reloads the shot
            // only when this widget is the sender.
            m_shotNavigationWidget.listener().addListener(this);

            // wiggle options
            LinearLayoutWidget options = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            // The options widget reports to the same generic handler, but
            // handleGenericObjectListener returns early for any sender other than the navigation
            // widget.
            m_wiggleOptionsWidget.listener().addListener(this);

            // time axis locker
            m_axisLockerTime = new Java2D_AxisLocker( "Time lock","Lock axis ");
            m_axisLockerTime.listener().addListener(this);
            // Sets the locker's initial range from -400.0 to 500.0.
            m_axisLockerTime.setRange(-400.0, 500.0);

            // add
            options.addComponent( m_wiggleOptionsWidget, 0);
            options.addComponent( m_axisLockerTime, 0);
            options.addStretch(10);

            // add to card widget
            m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, m_basemapWidget, "Basemap");
            m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, m_workerWidget, "Ensemble processing sequence");
            m_bitmapCardWidget.addComponent(BitmapEnum.Navigation, m_shotNavigationWidget, "Ensemble navigation");
            m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, options, "Display options, axis lock");

            // finish up
            return m_bitmapCardWidget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Builds a toolbar of three column groups, each a text field with prior/next buttons all
     * routed to actionPerformed, stacked above a vertical splitter. The splitter holds the info
     * tables on top and the trace display below. Returns null on failure.
     */
    protected JComponent createRightCenter(){
        try {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            // toolbar
            LinearLayoutWidget top = main.createHorizontal(3, null, 0);

            LinearLayoutWidget sub = top.createVertical(0, "Shot ID ", 0);
            sub.addComponent(m_txtShotID, 0);
            // Pressing Enter in the field fires actionPerformed, which parses the typed ID and
            // loads that shot.
            m_txtShotID.addActionListener( this );
            m_btnPrevShot = sub.createButton("Prior ID", this, 0);
            m_btnNextShot = sub.createButton("Next ID", this, 0);

            sub = top.createVertical(0, "Shot LineNumber", 0);
            sub.addComponent(m_txtShotLine, 0);
            // Enter here, as in the point field, triggers an exact line/point lookup through
            // loadLinePoint.
            m_txtShotLine.addActionListener( this );
            m_btnPrevShotLine = sub.createButton("Prior LineNumber", this, 0);
            m_btnNextShotLine = sub.createButton("Next LineNumber", this, 0);

            sub = top.createVertical(0, "Shot PointNumber", 0);
            sub.addComponent(m_txtShotPoint, 0);
            m_txtShotPoint.addActionListener( this );
            m_btnPrevShotPoint = sub.createButton("Prior PointNumber", this, 0);
            m_btnNextShotPoint= sub.createButton("Next PointNumber", this, 0);

            top.addStretch(10);
            // Changes the toolbar font size by -2 so the three groups stay compact.
            Tools_FontChanger.changeSizeOfFont(top, -2, null, true);

            // create the center splitter
            JSplitPane splitter = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
            splitter.setTopComponent( createCenterSplitterTopComponent() );
            splitter.setBottomComponent( createCenterSplitterBottomComponent() );

            // layout
            main.addComponent( splitter , 10);

            // finish
            return main;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Configures the display with one visible header plot, links it to the shared display options,
     * and puts the receiver PointNumber header on its axis.
     */
    protected  JComponent createCenterSplitterBottomComponent(){
        try {
            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);
            m_widget.setHeaderPlotVisibleCount(0,1);
            m_widget.setEnsembleDisplayOptionsWidget( m_wiggleOptionsWidget );
            // The axis uses receiver PointNumber, and loadShot sorts traces by receiver line and
            // then point, so traces run along the axis in that order.
            m_widget.setAxisTableColumn("Receiver", "PointNumber");
            m_widget.setAxisType( Java2D_EnsembleAxisEnum.TraceHeader );
            return m_widget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * After each shot load or table selection, the parser writes its description of the selected
     * line into this label.
     */
    protected JLabel m_lblSelectedLine = new JLabel("No line selected",SwingConstants.CENTER );
    protected  JComponent createCenterSplitterTopComponent(){
        try {
            JSplitPane splitter = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );

            // left side table
            m_shotInfoTable = new ScrollTable();
            // The model wraps the parser's shot info table. After the parser re-parses, loadShot
            // and valueChanged fire data-changed events so the JTable redraws from it.
            m_shotInfoTableModel = new Table_SimpleModel( m_parser.shotInfoTable() );
            m_shotInfoTable.table().setModel( m_shotInfoTableModel );
            // With single selection, getSelectedRow in valueChanged refers to exactly one row, or
            // -1 when nothing is selected.
            m_shotInfoTable.table().getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
            m_shotInfoTable.table().getSelectionModel().addListSelectionListener( this );

            // right side table
            m_lineInfoTable = new ScrollTable();
            m_lineInfoTableModel = new Table_SimpleModel( m_parser.lineInfoTable() );
            m_lineInfoTable.table().setModel( m_lineInfoTableModel );
            m_lineInfoTable.table().getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
            // The line table registers the same listener. valueChanged does not check the event
            // source and always reads the shot info table's selected row.
            m_lineInfoTable.table().getSelectionModel().addListSelectionListener( this );

            // create elements and layout
            LinearLayoutWidget right = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            right.addComponent( m_lblSelectedLine , 0);
            JTabbedPane tabs = new JTabbedPane();
            right.addComponent( tabs , 10);
            // The line table is, so far, the only tab.
            tabs.addTab( "Line table", m_lineInfoTable );


            // layout elements
            splitter.setLeftComponent( m_shotInfoTable );
            splitter.setRightComponent( right );
            return splitter;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }


    ///////////////////////////////////////////////////////////
    // Ensemble Operations
    ///////////////////////////////////////////////////////////
    @Override
    public void handleMessenger(Messenger.Message m, Object sender, Object data) {
        // Messages are filtered in sequence. Polarity flips and pick changes return at once;
        // geometry and version changes may force a reload; shot and trace selections reload only
        // when the shot differs from the loaded one. Any other message ends with no action.
        try {
            // ignore polarity flipped
            boolean polarityFlipped = (m == Messenger.Message.ReceiverPolarityFlipped ||
                    m == Messenger.Message.ShotPolarityFlipped );
            if (polarityFlipped){
                return;
            }

            // ignore pick changes
            if ( m == Messenger.Message.PicksChanged ) {
                return;
            }

            ///////////////////////////////////
            // check what needs to be reloaded
            ///////////////////////////////////
            boolean reloadData = false;
            int reloadID = -9999;
            boolean reloadBasemap = false;

            // receiver geometry
            if (m == Messenger.Message.ReceiverGeometryChanged ) {
            }

            // shot geometry
            if (m == Messenger.Message.ShotGeometryChanged ) {
                // data is unboxed as the Integer ID of the changed shot; a null or non-Integer
                // value throws and lands in the catch below. The shot is reloaded only if
                // m_ensemble holds traces of that ID. For example, a change to shot 1205 while
                // shot 1300 is shown leaves the display untouched.
                reloadID = (Integer) data;
                reloadData = reloadData || Tools_Ensemble.hasShotID(m_ensemble, reloadID);
                reloadBasemap = true;
            }

            // version changed
            if (m == Messenger.Message.ProjectVersionChanged
                    ) {
                // A project version change always reloads, using the current m_shotID so the same
                // shot is re-read under the new version.
                reloadData = true;
                reloadID = m_shotID;
            }

            ///////////////////////////////////
            // handle reload
            ///////////////////////////////////
            if ( reloadData ){
                // loadShot takes its shot from the navigation widget, so that widget must be set
                // first.
                m_shotNavigationWidget.setSelected( reloadID );
                loadShot();
                return;
            }

            ///////////////////////////////////
            // handle selections
            ///////////////////////////////////
            // shot selected
            if (m == Messenger.Message.ShotSelected ){
                // Comparing with the messenger's shot ID avoids a redundant reload when this
                // widget already shows the selected shot.
                if ( m_shotID != Messenger.shotID() ){
                    m_shotNavigationWidget.setSelected( Messenger.shotID() );
                    loadShot();
                }
                return;
            }

            // trace selected
            if (m != Messenger.Message.TraceSelected ){
                // Every message other than a trace selection has been handled by now, so it ends
                // here.
                return;
            }
            if ( m_shotID != Messenger.shotID() ){
                m_shotNavigationWidget.setSelected( Messenger.shotID() );
                loadShot();
            }
            return;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Scrolls the shot info table to the row matching the parser's selected line index;
     * valueChanged writes that index from the same table's row, so rows and line indexes line up.
     */
    protected void scrollToSelected(){
        try {
            m_ignoreShotTableSelection = true;
            int selRow = m_parser.selectedLineIndex();
            // Any failure while scrolling is swallowed, and the guard flag is cleared after the
            // try block either way, so the flag is never left set.
            m_shotInfoTable.table().scrollRectToVisible( new Rectangle( m_shotInfoTable.table().getCellRect( selRow, 0, true ) ));
        } catch ( Exception e){

        }
        m_ignoreShotTableSelection = false;
    }

    /**
     * Reloads everything for the shot chosen in the navigation widget. Traces are cleared and
     * loaded from the project singleton, sorted, and parsed. Then both tables are refreshed, the
     * selected row is scrolled into view, and the line/point fields and the line label are filled
     * in.
     */
    protected void loadShot(){
        try {
            // clear trace
            m_ensemble.clearTraces(false);

            // load the shot
            m_shotID = m_shotNavigationWidget.selected();
            RefractionStaticsProject.singleton().ensemble_Shot( m_ensemble, m_shotID, true );
            m_txtShotID.setText( Integer.toString(m_shotID) );

            // Sorting before parseEnsemble means the parser sees traces ordered by receiver
            // LineNumber and then receiver PointNumber.
            m_ensemble.sortInt(0, "Receiver", "LineNumber", "Receiver", "PointNumber");
            m_parser.parseEnsemble();
            m_shotInfoTableModel.fireTableDataChanged();
            m_lineInfoTableModel.fireTableDataChanged();
            // This runs after the tables are refreshed, so the scroll lands on the row the newly
            // parsed data selects.
            scrollToSelected();

            getShotLineAndPoint();
            m_parser.getLineDescription( m_lblSelectedLine );

        } catch ( Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Fills the line and point fields from the project shot table, or leaves them as INVALID when
     * the shot is unknown or the lookup throws.
     */
    protected void getShotLineAndPoint(){
        try {
            m_txtShotLine.setText("INVALID");
            m_txtShotPoint.setText("INVALID");

            // shotMap maps a shot ID to its row in shotTable. For example, if shot 1205 maps to
            // row 37, the LineNumber and PointNumber cells of row 37 are shown.
            if ( !RefractionStaticsProject.singleton().shotMap().containsKey(m_shotID) ){
                return;
            }
            int row = RefractionStaticsProject.singleton().shotMap().get(m_shotID);
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            int colLine = shotTable.column_indexOfColumn("LineNumber");
            int colPoint = shotTable.column_indexOfColumn("PointNumber");
            int line  = shotTable.getInt(row, colLine);
            int point = shotTable.getInt(row, colPoint);
            m_txtShotLine.setText( Integer.toString(line) );
            m_txtShotPoint.setText(Integer.toString(point));

        } catch ( Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Looks up the shot at the typed line and point and loads it.
     */
    protected void loadLinePoint(){
        try {
            m_shotID = -9999;
            m_ensemble.clearTraces(false);

            // extract shot table and line / point
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            int line = Tools_Widget.extractInteger( m_txtShotLine, -9999, -999999999, 99999999 );
            int point = Tools_Widget.extractInteger( m_txtShotPoint, -9999, -999999999, 99999999 );
            m_shotID =  Tools_RefractionStaticsProject.getIDUsingLinePoint( shotTable, line, point );
            // When the returned ID is not positive, the navigation widget keeps its old selection.
            // loadShot then reloads the previous shot and rewrites the line and point fields with
            // that shot's values.
            if ( m_shotID > 0 ) {
                m_shotNavigationWidget.setSelected( m_shotID );
            }
            loadShot();
        } catch ( Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Like loadLinePoint, but asks for the neighbouring line in the direction given by positive,
     * starting from the current field contents. Those contents are the last loaded shot's line and
     * point unless the user has edited them.
     */
    protected void loadLinePoint_NeighborLine( boolean positive ){
        try {
            m_shotID = -9999;
            m_ensemble.clearTraces(false);

            // extract shot table and line / point
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            int line = Tools_Widget.extractInteger( m_txtShotLine, -9999, -999999999, 99999999 );
            int point = Tools_Widget.extractInteger( m_txtShotPoint, -9999, -999999999, 99999999 );
            m_shotID = Tools_RefractionStaticsProject.getIDUsingLinePoint_NeighborLine( shotTable, positive, line, point );
            if ( m_shotID > 0 ) {
                m_shotNavigationWidget.setSelected( m_shotID );
            }
            loadShot();
        } catch ( Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

        /**
         * Same pattern as the neighbour-line loader, stepping to the neighbouring point instead;
         * the prior button passes false and the next button true.
         */
        protected void loadLinePoint_NeighborPoint( boolean positive ){
        try {
            m_shotID = -9999;
            m_ensemble.clearTraces(false);

            // extract shot table and line / point
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            int line = Tools_Widget.extractInteger( m_txtShotLine, -9999, -999999999, 99999999 );
            int point = Tools_Widget.extractInteger( m_txtShotPoint, -9999, -999999999, 99999999 );
            m_shotID = Tools_RefractionStaticsProject.getIDUsingLinePoint_NeighborPoint( shotTable, positive, line, point );
            if ( m_shotID > 0 ) {
                m_shotNavigationWidget.setSelected( m_shotID );
            }
            loadShot();
        } catch ( Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }




    ///////////////////////////////////////////////////////////
    // Event handlers
    ///////////////////////////////////////////////////////////


    @Override
    public void valueChanged(ListSelectionEvent e ) {
        try {
            // Ignores intermediate drag events and events raised while scrollToSelected holds the
            // guard flag.
            if (e.getValueIsAdjusting() || m_ignoreShotTableSelection ) {
                return;
            }

            // get selected row
            int row = m_shotInfoTable.table().getSelectedRow();

            // set selected line index
            m_parser.setSelectedLineIndex( row );

            // fire line table data has changed
            m_lineInfoTableModel.fireTableDataChanged();

            // update info
            scrollToSelected();
            // After the parser's selected line changes, the line table is refreshed, the row is
            // kept in view and the label shows the new line's description.
            m_parser.getLineDescription( m_lblSelectedLine );

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            if (m_shotNavigationWidget != sender ) {
                return;
            }
            // Events from the options widget and axis locker also reach this method but return
            // above; only navigation changes reload.
            loadShot();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if ( e.getSource() == m_txtShotID ){
                // The typed ID is parsed by extractInteger with 1000, -999999 and 9999999 as
                // further arguments, then pushed into the navigation widget so that loadShot reads
                // it back.
                int id = Tools_Widget.extractInteger( m_txtShotID, 1000, -999999, 9999999 );
                m_shotNavigationWidget.setSelected( id  );
                loadShot();
                return;

            } else if ( e.getSource() == m_btnPrevShot ){
                // Stepping through shots is left to the navigation widget; loadShot then reads the
                // new selection.
                m_shotNavigationWidget.goToPrevious();
                loadShot();
                return;

            } else if ( e.getSource() == m_btnNextShot ){
                m_shotNavigationWidget.goToNext();
                loadShot();
                return;

            } else if ( e.getSource() == m_btnNextShotPoint ){
                loadLinePoint_NeighborPoint(true);
                return;

            } else if ( e.getSource() == m_btnPrevShotPoint ){
                loadLinePoint_NeighborPoint(false);
                return;

            } else if ( e.getSource() == m_btnNextShotLine ){
                loadLinePoint_NeighborLine(true);
                return;

            } else if ( e.getSource() == m_btnPrevShotLine ){
                loadLinePoint_NeighborLine(false);
                return;

            } else if ( e.getSource() == m_txtShotLine || e.getSource() == m_txtShotPoint  ){
                // Enter in either the line or the point field looks up the shot at exactly that
                // line and point.
                loadLinePoint();
                return;

            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

    }

    @Override
    public void handleBasemap_ReceiverDrag(double x, double y) {

    }

    @Override
    public void handleBasemap_ReceiverDragFinish(double x, double y) {

    }

    @Override
    public void handleBasemap_ShotDrag(double x, double y) {

    }

    @Override
    public void handleBasemap_ShotDragFinish(double x, double y) {

    }

    /**
     * This two-argument overload takes no action; only the single-argument version below reloads
     * the shot.
     */
    @Override
    public void handleBasemap_ShotSelected(int shot, int plotIndex) {

    }

    @Override
    public void handleBasemap_ShotSelected(int shot) {
        try {
            // The basemap pick goes through the navigation widget, so it and m_shotID stay in step
            // after loadShot.
            m_shotNavigationWidget.setSelected(shot);
            loadShot();
        } catch (Exception ex ){
            ExceptionMonitor.add(ex);
        }
    }



    @Override
    public void handleBasemap_ReceiverSelected(int id) {

    }

    @Override
    public void handleBasemap_SparseCMPSelected(Ensemble ensemble) {

    }

    @Override
    public void handleBasemap_Bin2DSelected(int bin) {

    }

    @Override
    public void handleBasemap_Bin3DSelected(int inline, int crossline) {

    }

    @Override
    public void handlePopupMenuButton( PopupMenuButton button, String selection ) {

    }

}
