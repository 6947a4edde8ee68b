package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.GridLocator;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.GLI.GliAnalysis;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.GliSession;
import com.BrasaLin.Tools.ViewType;
import com.BrasaLin.Windows.Ensemble.Sequence.IntArrayGuard;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSortKey;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleWiggleView;
import com.BrasaLin.Windows.Java2D.Paintables.BaseLayer;
import com.BrasaLin.Windows.Java2D.Paintables.CmpGatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.LineSeries;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickEventHandler;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Shared.ModeTabs;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class RefractionGLIDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener {

    public boolean cancelled=false;
    protected GraphPanel plotPanel;

    protected ModeSelectorWidget layoutPanel;
    protected ComboStringListWrapper comboItems=new ComboStringListWrapper();

    protected JLabel headerLabel;
    protected JLabel statusLabel;

    protected JLabel sizeLabel;
    protected JLabel offsetLabel;

    protected JLabel velocityLabel;
    protected JLabel depthLabel;


    protected JLabel angleLabel;

    protected JTextField angleField;
    protected JTextField offsetField;
    protected JTextField distanceField;
    protected JTextField nameField;

    protected JTextField cutoffField;

    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton recalcButton;

    protected JCheckBox includeGathersBox;
    protected JComboBox<String> foldComboBox;

    protected PointerState angleHandler;
    protected PickEventHandler pickHandler;
    protected ClickEventHandler locationHandler;
    protected DragEventHandler keyHandler;

    protected PlotView shotWidget;
    protected PlotView startWidget;
    protected PlotView endWidget;
    protected SliderWidget correctionWidget;


    protected EnsembleWiggleView gatherPanel;
    protected EnsembleOptionsWidget ensemblePanel;
    protected IntArrayGuard sequenceLoader;


    protected EnsembleWorker_Sequence sequenceWorker;

    protected GraphPanel validationPanel;
    protected GraphPanel mainPanel;
    protected GraphPanel offsetPanel;


    protected LineSeries shotPaintable;
    protected LineSeries receiverPaintable;

    protected double cmpX;
    protected double cmpY;
    protected double cmpValue;

    protected Ensemble traceEnsemble;
    protected Ensemble copyEnsemble;
    protected Ensemble resultEnsemble;

    protected GliModel workingModel;
    protected GliModel lastModel;

    protected boolean isReady;
    protected boolean inactive;


    public RefractionGLIDialog(){

        traceEnsemble=new Ensemble();
        copyEnsemble=new Ensemble();
        resultEnsemble=new Ensemble();

        workingModel=new GliModel();
        lastModel=null;

        pickHandler=new PickEventHandler();
        mainPanel=new GraphPanel(false);
        offsetPanel=new GraphPanel(false);

        shotPaintable=null;
        receiverPaintable=null;

        angleHandler=new PointerState();

        headerLabel=new JLabel(strings[19]);
        statusLabel=new JLabel("");
        sizeLabel=new JLabel("",SwingConstants.RIGHT);
        offsetLabel=new JLabel("",SwingConstants.RIGHT);
        velocityLabel=new JLabel("",SwingConstants.RIGHT);
        depthLabel=new JLabel("",SwingConstants.RIGHT);
        angleLabel=new JLabel("",SwingConstants.RIGHT);
        angleField=new JTextField("");
        offsetField=new JTextField(strings[2]);
        distanceField=new JTextField(strings[29]);
        nameField=new JTextField("");
        cutoffField=new JTextField(strings[47]);

        foldComboBox=new JComboBox<String>();

        inactive=false;

        try{
            
            Container container=this.getContentPane();
            container.setLayout(new BorderLayout());

            workingModel.active=false;

            JSplitPane pane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            pane.setLeftComponent(createLeftPanel());
            pane.setRightComponent(createMainPanel());
            loadPaintables();
            refreshPlot();


            container.add(pane,strings[6]);

            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.setSize(950,750);
            this.setTitle(strings[8]);
            this.setLocationRelativeTo(null);
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }



    }
    protected void refreshComboItems(){
        try {


            ArrayList<String> array = RefractionProject.getInstance().getNameList();
            comboItems.setStringArray(array);
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog(){
        try {
            cancelled = false;
            refreshAll();
            setVisible(true);
            requestFocus();
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }


    protected JComponent createLeftPanel(){
        try {
            sequenceLoader =new IntArrayGuard(strings[23], EnsembleWorker_Sequence.SequenceType.Interactive);
            sequenceWorker= sequenceLoader.getWorker();
            sequenceWorker.addListener(this);

            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            ensemblePanel = new EnsembleOptionsWidget(null);
            ensemblePanel.setSelectionStates(false, true);
            ensemblePanel.setRoundSelected(true);
            ensemblePanel.enableCustomRadio();

            widget.addComponent(ensemblePanel, 0);
            widget.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(widget, -2, null, true);

            ModeTabs tabs = new ModeTabs();
            tabs.addTab(ViewType.Basemap,createControlPanel(),strings[9]);
            tabs.addTab(ViewType.Sequence, sequenceLoader, strings[33]);
            tabs.addTab(ViewType.Wiggle,widget,strings[26]);

            return tabs;

        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createMainPanel(){
        try {
            JSplitPane pane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            pane.setLeftComponent(createGatherPanel());
            pane.setRightComponent(createOffsetPanel());
            return pane;
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    protected JComponent createGatherPanel(){
        try{
            
            LinearLayoutWidget widget=LinearLayoutWidget.vert(0,null);
            LinearLayoutWidget widget2=widget.createHorizontal(0,null,0);
            shotWidget=new PlotView(strings[41], strings[12]);
            shotWidget.notifier().addListener(this);
            widget2.addComponent(shotWidget,2);
            correctionWidget=new SliderWidget(this,strings[40],strings[5],0,3000.0,1000.0,22000.0);
            widget2.addComponent(correctionWidget,3);



            gatherPanel=new EnsembleWiggleView(1);
            gatherPanel.configure(0,0);
            gatherPanel.selectedIndex=0;
            gatherPanel.setSortKey(EnsembleSortKey.TraceHeader);
            gatherPanel.setHeaderKeys(strings[46],strings[30]);
            gatherPanel.setOptionsWidget(ensemblePanel);

            widget.addComponent(statusLabel,0);
            widget.addComponent(gatherPanel,10);
            gatherPanel.initialize();
            gatherPanel.setEventHandler(0,pickHandler);
            pickHandler.addListener(this);

            return widget;
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    protected JComponent createOffsetPanel(){
        try{
            
            LinearLayoutWidget widget=LinearLayoutWidget.vert(0,null);

            LinearLayoutWidget widget2=widget.createHorizontal(0,null,0);
            startWidget=new PlotView(strings[34], strings[51]);
            startWidget.notifier().addListener(this);
            widget2.addComponent(startWidget,2);

            endWidget=new PlotView(strings[22], strings[51]);
            endWidget.notifier().addListener(this);
            widget2.addComponent(endWidget,2);
            offsetPanel.setToolbarVisible(false);
            widget.addComponent(offsetPanel,10);

            return widget;
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createControlPanel(){
        try{
            
            LinearLayoutWidget widget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            includeGathersBox=new JCheckBox(strings[14]);
            if(RefractionProject.getInstance().is3D()) {
                LinearLayoutWidget widget2 = widget.createVertical(3,strings[45],0);
                widget2.addComponent(includeGathersBox, 0);
                widget2.createLabel(strings[15],0,0);
                SparseCmpGatherManager manager = RefractionProject.getInstance().sparseGathers();
                includeGathersBox.setSelected(manager.valid());
                includeGathersBox.setEnabled(manager.valid());
                includeGathersBox.addActionListener(this);
            }
            else{
                includeGathersBox.setSelected(false);
                includeGathersBox.setEnabled(false);
            }

            okButton=new JButton(strings[52]);
            okButton.addActionListener(this);
            cutoffField.addActionListener(this);
            nameField.addActionListener(this);

            GridLayoutWidget widget4=widget.createGridLayoutWidget(0,strings[16],0);
            widget4.addSimple(0,new JLabel(strings[37]),nameField);
            widget4.addSimple(1,new JLabel(strings[32]),cutoffField);
            widget4.addSimple(2,new JLabel(" "),okButton);


            LinearLayoutWidget widget5=widget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,strings[53],0);
            foldComboBox.addItem(strings[43]);

            if(RefractionProject.getInstance().is3D()) {
                for (int i = 1; i < 11; i++) {
                    int fold=(2*i)+1;
                    String string=String.format(strings[11],fold,fold);
                    foldComboBox.addItem(string);
                }
            }
            else{
                for (int i = 1; i < 11; i++) {
                    int fold=(2*i)+1;
                    String string=String.format(strings[39],fold);
                    foldComboBox.addItem(string);
                }
            }
            foldComboBox.setSelectedIndex(1);
            widget5.addComponent(foldComboBox,10);

            widget.createLabel(strings[35],2,0);
            widget.createLabel(strings[20],2,0);

            mainPanel.setScrollbarsVisible(false,false);
            mainPanel.setToolbarVisible(true);
            widget.addComponent(mainPanel,10);


            LinearLayoutWidget widget3=widget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
            recalcButton=widget3.createButton(strings[38],this,0);
            widget3.addStretch(10);

            locationHandler=new ClickEventHandler(1);
            locationHandler.addListener(this);


            keyHandler=new DragEventHandler();
            keyHandler.addListener(this);

            return widget;
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }




    protected LineSeries createPaintable(String table, String xfield, String yfield){

        try{
            LineSeries paintable=new LineSeries();
            String fieldname=table+strings[44];
            String sql = String.format(strings[54], xfield,yfield, fieldname,table);
            Table_Abstract result=getDatabase().query(table,sql,Pecos.B);
            paintable.setTable(result);
            paintable.drawLines=false;
            paintable.color= Color.BLACK;
            paintable.pointSymbol= Java2D_PointSymbol.Plus;
            paintable.fillSymbols=false;
            paintable.drawSymbols=true;
            paintable.symbolSize=3;
            paintable.setXColumn(xfield);
            paintable.setYColumn(yfield);
            return paintable;

        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }

    }
    protected DatabaseConnection getDatabase(){
        try{
            return RefractionProject.getInstance().database();
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    protected boolean validateName(){

        try{
            String name=nameField.getText();
            if(name==null){
                JOptionPane.showMessageDialog(null,strings[10],strings[28],JOptionPane.ERROR_MESSAGE);
                return false;
            }
            name=Tools_Strings.removeCrap(name,true);
            nameField.setText(name);
            if(name.length()<2){
                JOptionPane.showMessageDialog(null,strings[21],strings[24],JOptionPane.ERROR_MESSAGE);
                return false;
            }
            String path="";
            if(Tools_FileSystem.exists_path(path)){
                JOptionPane.showMessageDialog(null,strings[25],strings[24],JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if(name.equalsIgnoreCase(strings[7])){
                JOptionPane.showMessageDialog(null,strings[18],strings[24],JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;

        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    protected void saveModel(){
        try{
            if(!validateName()){return;}
            String name=nameField.getText();
            GliAnalysis model=new GliAnalysis();
            model.setName(name);
            RefractionProject.getInstance().addGliAnalysis(model);
            dispose();
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    protected boolean hasRequiredColumns(Table_Abstract table){
        try{
            if(!table.column_exists(strings[42])){return false;}
            if(table.column_exists(strings[27])){return true;}
            return false;

        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    protected boolean hasCoordinateColumns(){
        try{
            RefractionProject project= RefractionProject.getInstance();
            Table_Abstract shotTable=project.shotTable();
            Table_Abstract receiverTable=project.receiverTable();
            if(!hasRequiredColumns(shotTable)){return false;}
            if(!hasRequiredColumns(receiverTable)){return false;}
            return true;
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return false;
        }

    }

    protected void refreshAll(){
        try{
            refreshPlot();
            updateGatherDisplay();
            refreshOffsetPlot(false,false);
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    public void refreshPlot(){

        try{
            PlotCanvas paintGrid=mainPanel.canvas();
            paintGrid.removePaintables();
            paintGrid.resetZoom();
            if(shotPaintable !=null){paintGrid.addPaintable(shotPaintable,-9999);}
            if(receiverPaintable !=null){paintGrid.addPaintable(receiverPaintable,-9999);}
            if(includeGathersBox!=null && includeGathersBox.isSelected()){
                SparseCmpGatherManager manager=RefractionProject.getInstance().sparseGathers();
                if(manager.size()>0){
                    CmpGatherPaintable paintable=new CmpGatherPaintable(manager);
                    paintGrid.addPaintable(paintable, -9999);
                }
            }
            GliSession project=RefractionProject.getInstance().gliSession();
            paintGrid.addPaintable(project,-9999);
            paintGrid.axis().setMode(AxisDirection.PaintLayer.Basemap);

            paintGrid.refresh();
            paintGrid.resetZoom();
            paintGrid.removeEventHandlers();


            paintGrid.addEventHandler(locationHandler);
            paintGrid.addEventHandler(keyHandler);

        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    public void refreshOffsetPlot(boolean refreshsequence, boolean refresmodel){

        try{
            GliSession project= RefractionProject.getInstance().gliSession();
            PlotCanvas paintGrid=offsetPanel.canvas();
            offsetPanel.setXAxisLabel(strings[17]);
            offsetPanel.setYAxisLabel(strings[55]);


            BaseLayer baseLayer=new BaseLayer();
            baseLayer.horizontalLines =true;
            baseLayer.verticalLines =true;
            paintGrid.removePaintables();
            paintGrid.addPaintable(baseLayer,2000);
            if(!refresmodel && lastModel==project.currentModel() ) {}
            else{
                lastModel=project.currentModel();
                if(isReady) {

                }
                if(lastModel!=null){
                    lastModel.setFinished(isReady);
                    if(lastModel.hasPoints()){lastModel.color= Color.RED;}
                }
            }
            if(lastModel!=null){paintGrid.addPaintable(lastModel,2001);}
            if(refreshsequence){

                pickHandler.applyTo(workingModel, true);
                workingModel.setFinished(isReady);
                if(workingModel.hasPoints()){paintGrid.addPaintable(workingModel,2000);}
            }

            paintGrid.axis().setMode(AxisDirection.PaintLayer.Inverted);


            paintGrid.refresh();


        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    public void updateSelectedCmp(){
        try{
            cmpX = locationHandler.worldX;
            cmpY = locationHandler.worldY;
            if(includeGathersBox.isSelected()){
                SparseCmpGatherManager manager=RefractionProject.getInstance().sparseGathers();
                manager.selectNearestCMP(locationHandler.worldX, locationHandler.worldY,traceEnsemble);
                cmpX = manager.l;
                cmpY = manager.m;
                RefractionProject.getInstance().prepareEnsemble(traceEnsemble,true,true);
                RefractionProject.getInstance().finishEnsemble(traceEnsemble);
            }
            else if(RefractionProject.getInstance().is3D()){

                Grid3D_Conversion grid=RefractionProject.getInstance().grid3D();
                grid.setWorldLocation(locationHandler.worldX, locationHandler.worldY);
                int fold = foldComboBox.getSelectedIndex();
                traceEnsemble.clearTraces(false);
                RefractionProject.getInstance().ensemble_Bin3D(traceEnsemble,grid.P,grid.Q, fold,true);
            }
            else{
                GridLocator locator=RefractionProject.getInstance().gridLocator();
                int bin=locator.nearestBin(locationHandler.worldX,locationHandler.worldY);
                int fold = foldComboBox.getSelectedIndex();

                cmpX=locator.binX(bin);
                cmpY=locator.binY(bin);
                traceEnsemble.clearTraces(false);
                RefractionProject.getInstance().ensemble_Bin2D(traceEnsemble,bin, fold,true);
            }
            GliSession project= RefractionProject.getInstance().gliSession();
            double area=300.0;
            if(RefractionProject.getInstance().units_feet()){area=1000;}

            cmpValue = interpolateValue(cmpX, cmpY);

            project.setLocation(cmpX, cmpY, cmpValue, area);
            
            if(project.currentModel()!=null){
                project.currentModel().reductionEnabled = correctionWidget.isCheckSelected();
                project.currentModel().reductionVelocity = correctionWidget.getDoubleValue();
            }
            runSequence(true);
            PlotCanvas paintGrid=mainPanel.canvas();
            paintGrid.markDirty();
            paintGrid.repaint();
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    // Inverse-distance weighted average of the shot and receiver values, weight 1/(1+d^4).
    protected double interpolateValue(double x, double y) {
        try{
            double numerator = 0.0;
            double denominator = 1.0e-50;


            Table_Abstract shotTable= RefractionProject.getInstance().shotTable();
            Table_Abstract receiverTable=RefractionProject.getInstance().receiverTable();

            int shotX=shotTable.column_indexOfColumn(strings[58]);
            int shotY=shotTable.column_indexOfColumn(strings[0]);
            int shotValue=shotTable.column_indexOfColumn(strings[49]);
            int receiverX=receiverTable.column_indexOfColumn(strings[31]);
            int receiverY=receiverTable.column_indexOfColumn(strings[3]);
            int receiverValue=receiverTable.column_indexOfColumn(strings[49]);
            int shotExcluded=shotTable.column_indexOfColumn(strings[48]);
            int recvExcluded=receiverTable.column_indexOfColumn(strings[57]);

            for(int i=0;i<shotTable.row_count();i++) {
                boolean excluded=shotTable.getBool(i,shotExcluded);
                if(excluded){continue;}
                double sx=shotTable.getDouble(i,shotX);
                double sy=shotTable.getDouble(i,shotY);
                double value=shotTable.getDouble(i,shotValue);
                double distx=x-sx;
                double disty=y-sy;
                double length=distx*distx+disty*disty;
                double distance=1.0/(1.0+length*length);


                numerator += distance * value;
                denominator += distance;
            }
            for(int i=0;i<receiverTable.row_count();i++) {
                boolean excluded=receiverTable.getBool(i,recvExcluded);
                if(excluded){continue;}
                double rx=receiverTable.getDouble(i,receiverX);
                double ry=receiverTable.getDouble(i,receiverY);
                double value=receiverTable.getDouble(i,receiverValue);
                double distx=x-rx;
                double disty=y-ry;
                double length=distx*distx+disty*disty;
                double distance=1.0/(1.0+length*length);


                numerator += distance * value;
                denominator += distance;
            }

            double interpolatedValue = numerator / denominator;

            return interpolatedValue;
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
            return 0.0;
        }

    }

    protected void runSequence(boolean refreshseismic){
        try{
            
            if(traceEnsemble==null) {resultEnsemble=null;}
            else {
                traceEnsemble.copyToOtherEnsemble(copyEnsemble);
                resultEnsemble=sequenceWorker.work(copyEnsemble);

            }
            applyShift();
            if(refreshseismic){updateGatherDisplay();}
            else{gatherPanel.redraw();}
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    protected void applyShift(){
        try{
            if(resultEnsemble==null){return;}
            if(!resultEnsemble.dictionary().containsEntry(strings[1],strings[13])) {return;}

            int index=resultEnsemble.dictionary().getEntryIndex(strings[1],strings[13]);

            if(correctionWidget.isCheckSelected()){
                double scale=correctionWidget.getDoubleValue();

                for(int i=0;i<resultEnsemble.traceCount();i++){
                    FloatArrayWrapper array=resultEnsemble.trace(i).data();
                    double offset=resultEnsemble.trace(i).header().getDouble(index);
                    float shift=(float)(1000.0*(offset/scale));
                    array.addShiftToFirstSampleCoord(0.0f-shift);
                }
            }


        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }


    public void updateGatherDisplay(){
        try{
            double cutoff=Tools_Widget.extractDouble(cutoffField,2000.0,10.0,22000.0);
            gatherPanel.setTimeWindow(true,0.0,cutoff);
            gatherPanel.setEnsemble(0,resultEnsemble);
            gatherPanel.setAxisRanges(0,true,0.0,0.0,true,0.0,0.0);
            gatherPanel.refresh();


            GliSession project= RefractionProject.getInstance().gliSession();

            if(!isReady && project.currentModel()!=null){
                project.currentModel().setFinished(false);
                gatherPanel.addPaintable(0, project.currentModel(), 1000);
            }
            if(isReady && project.currentModel()!=null){
                project.currentModel().setFinished(true);
                gatherPanel.addPaintable(0, project.currentModel(), 1000);
            }
            gatherPanel.repaintAll();
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    public void loadPaintables(){
        try{
            shotPaintable=DataRangeLoader.loadSeries(strings[4], strings[50]);
            receiverPaintable=DataRangeLoader.loadSeries(strings[36], strings[49]);
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    public void handleGenericObjectListener(Object object, Object value){

        try{
            GliSession project= RefractionProject.getInstance().gliSession();

            if(object==pickHandler){
                statusLabel.setText(" ");
                isReady=false;
                if(pickHandler.changed){
                    if(!pickHandler.isValid()){
                        statusLabel.setForeground(Color.RED);
                        statusLabel.setText(pickHandler.message());
                    }
                    else{
                        statusLabel.setForeground(Color.BLUE);
                        String string=String.format(strings[56],(int)pickHandler.value());
                        statusLabel.setText(string);
                    }
                    refreshOffsetPlot(true, false);
                }

                if(pickHandler.finished){
                    isReady=true;

                    if(project.currentModel()!=null) {
                        pickHandler.applyTo(project.currentModel(), false);
                        pickHandler.clear();
                        project.updateModel();
                    }
                    refreshOffsetPlot(false,true);
                    updateGatherDisplay();
                }

            }
            if(object== comboItems){}
            else if(object==angleHandler){
                double angle=(180.0*angleHandler.angle)/Math.PI;
                angleField.setText(Double.toString(angle));
                refreshAll();
            }
            if(object==startWidget){
                offsetPanel.canvas().axis().setHorizontalRange(startWidget.isAutomatic(),startWidget.minimum(),startWidget.maximum());
                offsetPanel.canvas().refresh();
            }
            else if(object==endWidget){
                offsetPanel.canvas().axis().setVerticalRange(endWidget.isAutomatic(),endWidget.minimum(),endWidget.maximum());
                offsetPanel.canvas().refresh();
            }
            else if(object==shotWidget){
                gatherPanel.setDisplayRange(shotWidget.isAutomatic(),shotWidget.minimum(),shotWidget.maximum());
            }
            else if(object==sequenceWorker){
                if(sequenceWorker.f.e){runSequence(false);}
            }
            else if(object==keyHandler){
                // 82 is the key code of 'R'
                if(keyHandler.keyCode==82){
                    refreshPlot();
                    mainPanel.canvas().repaint();
                }
            }
            else if(object==locationHandler){
                updateSelectedCmp();
            }
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

    }

    public void handleParameterWidgetChanged(Object object){
        try{
            if(object==correctionWidget){
                pickHandler.reductionEnabled = correctionWidget.isCheckSelected();
                pickHandler.reductionVelocity = correctionWidget.getDoubleValue();

                GliSession project=RefractionProject.getInstance().gliSession();
                if(project.currentModel()!=null){
                    project.currentModel().reductionEnabled = correctionWidget.isCheckSelected();
                    project.currentModel().reductionVelocity = correctionWidget.getDoubleValue();
                }
                runSequence(false);

            }
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }


    @Override
    public void actionPerformed(ActionEvent event) {

        try {
            if (event.getSource() == angleField) {
                refreshAll();
            } else if (event.getSource() == offsetField) {
                refreshAll();
            } else if (event.getSource() == distanceField) {
                refreshAll();
            } else if (event.getSource() == cancelButton) {
                dispose();
            } else if (event.getSource() == okButton) {
                saveModel();
            } else if (event.getSource() == recalcButton) {

                GliSession project = RefractionProject.getInstance().gliSession();
                project.reset();
                traceEnsemble.clearTraces(true);
                runSequence(true);
                refreshPlot();
            }
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    private static final String[] strings;
    static {
        String[] decoded = new String[59];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\b';
        int position = -1;
        outer:
        while (true) {
            int key = 30;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 78;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 14;
                            break;
                        case 1:
                            mask = 85;
                            break;
                        case 2:
                            mask = 10;
                            break;
                        case 3:
                            mask = 66;
                            break;
                        case 4:
                            mask = 107;
                            break;
                        case 5:
                            mask = 70;
                            break;
                        default:
                            mask = 121;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
