/*
 * Builds a horizontal split screen for refraction stack analysis. The left side holds tabs with a
 * section selector, parameter fields, a basemap canvas, a processing sequence and display options.
 * The right side holds a StackViewPanel. A click on the basemap either snaps to the nearest CMP
 * gather or selects a stack location. The picked traces are binned into tracesEnsemble, copied
 * into workEnsemble and run through the sequence. The result goes to the view panel, which
 * computes and replots using the values parsed from the fields. The fields and display options are
 * kept in a ParameterTree file that is written each time the fields are applied.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcAmplitudeWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsAmplitudeWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.BinIndexer;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.SemblanceParameters;
import com.BrasaLin.Stack.StackManager;
import com.BrasaLin.Stack.StackMap;
import com.BrasaLin.Tools.PanelKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.AxisRange;
import com.BrasaLin.Windows.Java2D.AxisSettings.AxisDirection;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.CmpOverlayPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Shared.FrameHelper;
import com.BrasaLin.Windows.Shared.TabbedComponentPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Listens to its own buttons, check boxes and fields, and to the section selector, the click and
 * key handlers, the sequence worker, the messenger and the stack manager. Each of these sources is
 * routed to actionPerformed or handleGenericObjectListener below.
 */
public class RefractionPanel extends JSplitPane 
 implements ActionListener
 , GenericObjectListener.Listener
 ,  ItemListener
 , Messenger.Listener
 , StackManager.Listener
 , ApplicationFrameHooks
{
  /**
   * Returns the sequence taken from the sequence widget in createMainPanel, so it is null until
   * that method has run.
   */
  public EnsembleWorker_Sequence getSequenceWorker() { return sequenceWorker; }

  /**
   * Holds the three left-hand tabs and becomes the split's left component.
   */
  protected TabbedComponentPanel    cardPanel     = new TabbedComponentPanel();
  /**
   * Edits and stores the processing steps, and its sequence is kept in sequenceWorker.
   */
  protected SequenceWidget          sequenceWidget;
   /**
    * Turns red when the sequence reports a change and black again once processing runs, which
    * marks results that are out of date.
    */
   protected JButton                   processButton;
 
  protected PaintableOptionsWidget  ensembleWidget;
  protected EnsembleWorker_Sequence sequenceWorker;
  
  protected JCheckBox               showPicksCheck;
  protected JCheckBox               showModelCheck;
  
  /**
   * Read from parameterFilePath in the constructor and written back by save; the field binder and
   * the options widget both use it.
   */
  protected ParameterTree parameters    = new ParameterTree();
  protected String        parameterFilePath;
  /**
   * Pairs each text field with a parameter key and default text; commit is called in save before
   * the tree is written.
   */
  protected FrameHelper   fieldBinder   = new FrameHelper();
  
  protected GridLayoutWidget   gridWidget;
  /**
   * Raw user text; applyFields parses each one with a fallback and limits before it reaches the
   * semblance parameters.
   */
  protected JTextField         minVelocityField     = new JTextField(strings_REFP[29]);
  protected JTextField         maxVelocityField     = new JTextField(strings_REFP[4]);
  protected JTextField         traceCountField      = new JTextField(strings_REFP[34]);
  protected JTextField         minDepthField        = new JTextField("");
  protected JTextField         maxDepthField        = new JTextField(strings_REFP[24]);
  protected JTextField         stepField            = new JTextField("");
  protected JTextField         minOffsetField       = new JTextField(strings_REFP[33]);
  protected JTextField         maxOffsetField       = new JTextField(strings_REFP[9]);
  protected JTextField         spacingField         = new JTextField(strings_REFP[17]);
  
  /**
   * Its state is copied into the parameters' useFirstBreaks flag by applyFields.
   */
  protected JCheckBox          firstBreakCheck      = new JCheckBox(strings_REFP[28]);
  /**
   * Right-hand panel that computes and draws from resultEnsemble using the parameters applyFields
   * fills in.
   */
  protected StackViewPanel     viewPanel;
  /**
   * Basemap plot; refreshPlot fills its canvas, and its pixel conversion places the marker for a
   * chosen gather.
   */
  protected CanvasHolder       plotContainer        = new CanvasHolder(false);

  protected JButton            startButton;
  protected JButton            refreshButton;
  /**
   * Its selected index goes straight to the 2D or 3D binning call as the window choice, so the
   * order in which items are added matters.
   */
  protected JComboBox<String>  windowSizeCombo      = new JComboBox<String>();

  /**
   * When checked, refreshPlot adds a CMP overlay, and clicks then snap to the nearest gather.
   */
  protected JCheckBox          showGatherCheck      = new JCheckBox(strings_REFP[52]);
  
  protected JButton            loadButton;
  protected SectionSelector    sourceSelector;
  
  protected AxisRange          plotLeft;
  protected AxisRange          plotRight;
  /**
   * Traces of the picked gather; runProcessing copies them into workEnsemble so the sequence works
   * on a copy and a rerun starts from the same input.
   */
  protected Ensemble           tracesEnsemble       = new Ensemble();
  protected Ensemble           workEnsemble         = new Ensemble();
  /**
   * Output of the sequence, or null when there are no input traces; handed to the view panel.
   */
  protected Ensemble           resultEnsemble;
  /**
   * Key of the section currently shown; every stack lookup in this class uses it.
   */
  protected String             sectionKey;
  /**
   * Shared manager from the context; this panel registers with it as a listener in the
   * constructor.
   */
  protected StackManager       stackManager;
  /**
   * Reports clicks with world and pixel coordinates, which pickNearestTrace reads.
   */
  protected ClickHandler         mouseHandler         = new ClickHandler(1);
  /**
   * Reports a key code and a point; only the R key is acted on.
   */
  protected DragHandler          keyHandler           = new DragHandler();
  /**
   * True only while a CMP overlay is drawn; pickNearestTrace uses it to choose between snapping to
   * a gather and selecting a stack location.
   */
  protected boolean            hasGathers           = false;
  
  @Override
  public    String             getTitle    () { return strings_REFP[54];}
  @Override
  public    String             getHelpName () { return strings_REFP[11];  }
  @Override
  public    String             getIconName () { return strings_REFP[19];  }
  @Override
  public    boolean            isResizable () { return true;             }

 // === === === === === === === === === === === === === === === === ===
  public RefractionPanel()
 // === === === === === === === === === === === === === === === === === 
    {
      // Horizontal split: the controls go on the left and the stack view on the right.
      super(JSplitPane.HORIZONTAL_SPLIT);
      try
      {
        RefractionContext context = RefractionContext.getInstance();
        stackManager              = RefractionContext.getInstance().getStackManager();
        stackManager                              .addListener(this);
        
        // The main panel must be built first, because it creates sourceSelector and
        // ensembleWidget, and createViewPanel and the load below both use them.
        setLeftComponent       (createMainPanel    ());
        setRightComponent      (createViewPanel    ());

          // The parameter file lives in the project directory, so each project keeps its own field
          // values.
          parameterFilePath = context.getProjectDirectory() + "" + strings_REFP[35];
        parameters.read(parameterFilePath);
        // Each field is registered with a key and default text, then attach links the binder to
        // one subtree of the parameters just read.
        fieldBinder.bind(strings_REFP[59], minVelocityField, strings_REFP[7]);
        fieldBinder.bind(strings_REFP[61], maxVelocityField, strings_REFP[44]);
        fieldBinder.bind(strings_REFP[58], traceCountField,  strings_REFP[36]);
        fieldBinder.bind(strings_REFP[8] , minDepthField   , "");
        fieldBinder.bind(strings_REFP[53], maxDepthField   , strings_REFP[40]);
        fieldBinder.bind(strings_REFP[41], stepField       , "");
        fieldBinder.bind(strings_REFP[27], minOffsetField  , strings_REFP[2]);
        fieldBinder.bind(strings_REFP[42], maxOffsetField  , strings_REFP[10]);
        fieldBinder.bind(strings_REFP[39], spacingField    , strings_REFP[32]);
            fieldBinder.attach(parameters.ParameterTree_get(strings_REFP[0]));

        // Restores the paint options from the same tree that save later writes.
        ensembleWidget.load(parameters);

        Messenger.singleton().addListener(this);
        // Draws the basemap for the section key taken from the selector; any failure in the
        // constructor is reported and may leave the panel partly built.
        refreshPlot  ();
      }
      catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }  //RefractionPanel

 // === === === === === === === === === === === === === === === === ===
  public void save()  
 // === === === === === === === === === === === === === === === === === 
    {
      // Field text is committed and the options are saved before the file is written, so the file
      // holds what is on screen.
      try      { fieldBinder.commit();
                 ensembleWidget.save     (); 
                 parameters.save(parameterFilePath);
               } 
      catch (Exception ex){ ExceptionMonitor.add(ex); }
    }  //save
 
 // === === === === === === === === === === === === === === === === === 
  @Override
  public void onStackEvent ( String view_key, StackManager.Event stack_event)
 // === === === === === === === === === === === === === === === === ===
  {
  }
 // === === === === === === === === === === === === === === === === ===
  protected JComponent createViewPanel()
 // === === === === === === === === === === === === === === === === === 
  {
    try {
          // Relies on sourceSelector and ensembleWidget, which the main panel already built; on
          // any failure null is returned and the split has no right component.
          viewPanel = new StackViewPanel(this);
          viewPanel.setSectionKey(sourceSelector.getSectionKey());
          System.out.println(strings_REFP[15] + sourceSelector.getSectionKey());
          viewPanel.setOptionsWidget(ensembleWidget);
          return  viewPanel;
          
         } 
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    return null;
  }
 // === === === === === === === === === === === === === === === === ===
  protected JComponent createFieldPanel()
 // === === === === === === === === === === === === === === === === === 
  {
    try {
          // The counter serves as the row index; each addSimple uses the current value and then
          // increments it, giving rows 0 to 8.
          int                grid_nCards = 0;
          GridLayoutWidget grid        = new GridLayoutWidget(grid_nCards, strings_REFP[38]);
                   grid_nCards = 0;
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[30]), minVelocityField);
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[43]), maxVelocityField);
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[1] ), traceCountField );
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[62]), minDepthField    );
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[6] ), maxDepthField    );
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[14]), stepField    );
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[31]), spacingField    );
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[49]), minOffsetField  );
          grid.addSimple (grid_nCards++, new JLabel(strings_REFP[22]), maxOffsetField  );
          firstBreakCheck.addActionListener(this);

          // A JTextField fires an action when Enter is pressed, which actionPerformed turns into
          // applyFields plus a recompute.
          minVelocityField.addActionListener(this);
          maxVelocityField.addActionListener(this);
          traceCountField .addActionListener(this);
          minDepthField.addActionListener(this);
          maxDepthField.addActionListener(this);
          stepField.addActionListener(this);
          minOffsetField  .addActionListener(this);
          maxOffsetField  .addActionListener(this);
          spacingField    .addActionListener(this);
          return  grid;
        } 
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    return null;
  }

 // === === === === === === === === === === === === === === === === ===
  protected JComponent createControlPanel()
 // === === === === === === === === === === === === === === === === === 
  {
    try {
          LinearLayoutWidget vert         = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                             // The selector reports section changes back through
                             // handleGenericObjectListener, and its current key seeds sectionKey
                             // before anything is plotted.
                             sourceSelector              = new SectionSelector(this);
                             vert.addComponent      (sourceSelector, 0);
                             sectionKey      = sourceSelector.getSectionKey();

                             vert.addComponent      (createFieldPanel() , 0);
                             // Opens a file chooser and loads a stack into the current section.
                             loadButton     = vert.createButton(strings_REFP[21], this, 0);
                             vert.addComponent      (showGatherCheck    , 0);
                             showGatherCheck  .addActionListener(this);
                             
          LinearLayoutWidget horiz        = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings_REFP[3], 0);
                             // Index 0 is this first entry; then i from 1 to 3 adds sizes 3, 5 and
                             // 7 (2*i+1). In 3D the size is passed twice, for example 5 and 5,
                             // while 2D passes it once, so valid indices run from 0 to 3.
                             windowSizeCombo.addItem(strings_REFP[46]);
                             if         ( RefractionContext.getInstance().is3D() )
                             {for(int i=1;i<=3;i++) {String s = String.format(strings_REFP[5], 2*i+1, 2*i+1);
                               windowSizeCombo.addItem(s);
                             }
                             }
                             else for(int i=1;i<=3;i++) {String s = String.format(strings_REFP[55], 2*i+1);
                               windowSizeCombo.addItem(s);
                             }
                             windowSizeCombo.setSelectedIndex( 0 );
                             
                             horiz.addComponent(windowSizeCombo, 10);
                             vert.addComponent (new JLabel(strings_REFP[50])
                                                                , 0);
                             // The basemap is shown without grid lines or plot controls.
                             plotContainer.setGridVisible     ( false, false);
                             plotContainer.setControlsVisible (false);

                             vert.addComponent  (plotContainer, 10);
                             // The handlers report to this panel here; they are attached to the
                             // canvas later, in refreshPlot.
                             mouseHandler          .addListener(this);
                             keyHandler            .addListener(this);

                             horiz                = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
                             // Start and refresh share a row; only refresh has a branch in
                             // actionPerformed.
                             startButton  = horiz.createButton(strings_REFP[26], this, 0);
                             refreshButton= horiz.createButton(strings_REFP[47], this, 0);
                             horiz  .addStretch                (10);
                             // Applies a size change of -2 to the fonts of the whole control
                             // column.
                             Tools_FontChanger.changeSizeOfFont(vert, -2, null, true);
          return vert;                                       
        } 
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    return null;
  }  
 // === === === === === === === === === === === === === === === === ===
  protected JComponent createSidePanel()
 // === === === === === === === === === === === === === === === === === 
  {
    try 
        {
          LinearLayoutWidget vert    = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                             showPicksCheck = new  JCheckBox(strings_REFP[63]);
                             showModelCheck = new  JCheckBox(strings_REFP[16]);
                             // Picks start visible and the model starts hidden; actionPerformed
                             // passes later toggles straight to the view panel.
                             showPicksCheck .setSelected(true);
                             showModelCheck .setSelected(false);
                             showPicksCheck .addActionListener (this);
                             showModelCheck .addActionListener (this);
                             
                             vert.addComponent(showPicksCheck, 0);
                             vert.addComponent(showModelCheck, 0);
                             vert.createGapLabel(         20);
                             
          
                             // Created here and loaded from the parameters by the constructor once
                             // createMainPanel returns.
                             ensembleWidget = new PaintableOptionsWidget(strings_REFP[37]);
                             vert.addComponent(ensembleWidget, 0);
                             vert.addStretch(10);

                                 
          return vert; 
        } 
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    return null;
    }
 // === === === === === === === === === === === === === === === === ===
  protected JComponent createMainPanel()
 // === === === === === === === === === === === === === === === === === 
  {
    try 
      {
        RefractionContext         context    = RefractionContext.getInstance(); 
        // The stored sequence file path is built from the project directory, so each project keeps
        // its own processing steps.
        String                    sentryFile = context .getProjectDirectory() + ""
                                             + strings_REFP[51] + strings_REFP[20];
        LinearLayoutWidget           vert    = LinearLayoutWidget.vert(3, null);
        try {
            processButton           = vert .createButton(strings_REFP[13], this, 0);

            // An interactive sequence is read from the project file, and its worker is kept for
            // runProcessing.
            sequenceWidget          = new SequenceWidget(strings_REFP[57]
                                     , EnsembleWorker_Sequence.SequenceType.Interactive);
            sequenceWidget          .setSequenceFile(sentryFile);
            vert                           .addComponent(sequenceWidget, 10);
            
            sequenceWorker          = sequenceWidget.getSequence();
            // Any notification from the worker turns the process button red, as
            // handleGenericObjectListener shows.
            sequenceWorker         . addListener (this);

            if ( sequenceWorker.size() < 1 )  // if zero, create some default ones
            {sequenceWorker  .add(new AgcAmplitudeWorker          ());
             sequenceWorker  .add(new RmsAmplitudeWorker          ());}
            }
        catch(Exception ex) {throw ex;}
        
         // Creation order matters: the control tab creates sourceSelector and sectionKey, and the
         // wiggle tab creates ensembleWidget.
         cardPanel.addPanel(PanelKind.Basemap ,createControlPanel() ,strings_REFP[18]);
         cardPanel.addPanel(PanelKind.Sequence ,vert               ,strings_REFP[56]);
         cardPanel.addPanel(PanelKind.Wiggle   ,createSidePanel()  ,strings_REFP[25]);  //creates ensembleWidget
         cardPanel.setPreferredSize(new Dimension(300, 500));

        Tools_FontChanger.changeSizeOfFont(processButton, 2);

        return  cardPanel;
      } 
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    return null;
    }
 // === === === === === === === === === === === === === === === === ===
  protected void applyFields()
 // === === === === === === === === === === === === === === === === === 
    {
      try 
          {
            // Changes the view panel's own parameter object in place, so the next compute sees the
            // new values without any handover.
            SemblanceParameters p = viewPanel.getParameters();
            p. useFirstBreaks   = firstBreakCheck.isSelected();

            // Each field is read with a fallback and two limits. Every maximum's lower limit is
            // its minimum plus 100, so a minimum offset of 500 forces the maximum to at least 600.
            double minOffset = Tools_Widget.extractDouble(minOffsetField, 0.0, 0.0, 25000.0);
            double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 0.0, minOffset+100.0, 30000.0);
            p            .setOffsetRange  (minOffset, maxOffset);
            // The offset range goes both into the parameters and directly to the view panel.
            viewPanel         .setOffsetRange            (minOffset, maxOffset);
                  
            double minVel    = Tools_Widget.extractDouble(minVelocityField, 1000.0, 10.0, 25000.0);
            double maxVel    = Tools_Widget.extractDouble(maxVelocityField, 7000.0, minVel+100.0, 30000.0);
            // Traces per velocity is an integer with a fallback of 50, kept between 20 and 200.
            int    tpv       = Tools_Widget.extractInteger(traceCountField, 50, 20, 200);
            
            p            .setVelocityRange(minVel, maxVel);
            p      .setTracesPerVelocity           (tpv);
                
            double minDepth  = Tools_Widget.extractDouble(minDepthField, 100.0, 0.0, 3000.0);
            double maxDepth  = Tools_Widget.extractDouble(maxDepthField, 2000.0, minDepth+100.0, 100000.0);
            // The depth step has a fallback of 8 and is kept between 1 and 32.
            double step      = Tools_Widget.extractDouble(stepField, 8.0, 1.0, 32.0);
            p            .setDepthRange(minDepth, maxDepth);
            p            .setDepthStep(step);
                 
            double spacing   = Tools_Widget.extractDouble(spacingField    , 25.0, 5.0, 200.0);
            p       .setSpacing       (spacing);
            
            // Writes the parameter file each time fields are applied, including every Enter in a
            // field.
            save();
          }
      catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }  //applyFields
 // === === === === === === === === === === === === === === === === === 
  protected void refreshPlot()
 // === === === === === === === === === === === === === === === === ===
  {
    try 
        {
              RefractionContext     context;
                                    context    = RefractionContext.getInstance(); 
              // Rebuilds the canvas from scratch: it clears the old paintables, adds two
              // paintables from ExecutionFlags, optionally adds the CMP overlay, and then adds the
              // stack.
              CanvasWidget               canvas          = plotContainer.getCanvas();
                                         canvas         . clearPaintables();
                                         canvas          .resetZoom();
                                         canvas.addPaintable(ExecutionFlags.getPaintable(strings_REFP[23]), -9999);
                                         canvas.addPaintable(ExecutionFlags.getPaintable(strings_REFP[60]), -9999);



              StackMap stack           = stackManager.getStack(sectionKey);
                  // Cleared first so a hidden overlay never leaves clicks in gather-snapping mode.
                  hasGathers = false;
                  if         ( showGatherCheck.isSelected() )
                  {SparseCmpGatherManager         
                   gatherManager = RefractionContext.getInstance().getGatherManager();
                   // The overlay is added only when the manager holds gathers; otherwise clicks
                   // select stack locations.
                   if  ( gatherManager.size() > 0 )
                        {CmpOverlayPaintable              overlay    = new CmpOverlayPaintable(gatherManager);
                                                          canvas    .addPaintable(overlay, -9999);
                                                          hasGathers = true;}
                  }
              // The stack for the current section is added after any overlay.
              canvas          .addPaintable( stack, -9999);
              canvas.getAxisSettings()        .setDirection(AxisDirection.Basemap);
              // Bounds are computed after all paintables are in place, so the zoom reset that
              // follows fits all of them.
              canvas.computeBounds   ();
              canvas.resetZoom();
              canvas          .rebuild ();
              // The handlers are attached again on every refresh, after the rebuild.
              canvas.addUserEventHandler    (mouseHandler);
              canvas.addUserEventHandler    (keyHandler);
         }  
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
  } //refreshPlot

 // === === === === === === === === === === === === === === === === ===
  public void handleMessenger(
           Messenger                 .Message msgType
           , Object                     o1
           , Object                     o2
          )  
 // === === === === === === === === === === === === === === === === === 
    {
      try
      {int i = 0;
      } 
      catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }  //handleMessage
  // === === === === === === === === === === === === === === === === === 
  protected  DatabaseConnection getDatabase() 
  // === === === === === === === === === === === === === === === === === 
  {
    // Returns null if the context throws, after reporting the error.
    try
        {return RefractionContext.getInstance().getDatabase();}
  catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    return null;
  }
  
 // === === === === === === === === === === === === === === === === === 
  @Override
  public void itemStateChanged(ItemEvent e)
 // === === === === === === === === === === === === === === === === === 
    {
      try 
      {
      } 
          catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }  //itemStateChanged
 // === === === === === === === === === === === === === === === === === 
  protected void chooseAndLoadFile()
 // === === === === === === === === === === === === === === === === === 
    {
      try
      {          
        String                  fileName   = Tools_Chooser.getFileName();
        // A name shorter than three characters ends the method without loading; a null name throws
        // and is reported.
        if ( fileName.length() < 3)     return;
        StackMap stack      = stackManager.getStack(sectionKey);
                              // Loads into the current section's stack, tells stack listeners, and
                              // then redraws the basemap.
                              stack    . load (fileName);
                              stackManager.notifyStackLoaded (sectionKey);
        refreshPlot();
       } 
      catch ( Exception ex ) { ExceptionMonitor.add(ex); }
  }
 
 // === === === === === === === === === === === === === === === === === 
  @Override
  public void actionPerformed(ActionEvent e) 
 // === === === === === === === === === === === === === === === === === 
    {
      try {
           // Checks the event source in turn; most branches return once handled.
           if        (e.getSource() == loadButton  ) { chooseAndLoadFile();return;
           } else if (e.getSource() == showGatherCheck) { 
             refreshPlot();return;
           } else if (e.getSource() == processButton) { 
             // Running the sequence clears the red stale marker and reprocesses the current
             // traces.
             processButton.setForeground(Color.BLACK);
             runProcessing(false);

         } else if  (e.getSource() == showPicksCheck )  //ok to do this.  no need to recompute.
         {
           // Only the display changes here, so nothing is recomputed.
           viewPanel.setShowPicks(showPicksCheck.isSelected());
           return;
         }
         else if  (e.getSource() == showModelCheck )
         {
           viewPanel.setShowModel(showModelCheck.isSelected());
           return;
         }
         // Enter in a parameter field applies and saves the fields, then recomputes and replots
         // from the existing result without rerunning the sequence.
         if (e.getSource() == minVelocityField
           ||e.getSource() == maxVelocityField
           ||e.getSource() == traceCountField
           ||e.getSource() == minDepthField
           ||e.getSource() == maxDepthField
           ||e.getSource() == minOffsetField
           ||e.getSource() == maxOffsetField
           ||e.getSource() == stepField
           ||e.getSource() == spacingField
          )                {
                            applyFields();
                            viewPanel.compute();
                            viewPanel.updatePlots();
                            viewPanel.repaintPlots();
                            return;
            }if        (e.getSource() == firstBreakCheck ) {}
            // Redraws the basemap without reprocessing.
            if        (e.getSource() == refreshButton ) { refreshPlot();return;} 
      } 
      catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    }  //actionPerformed
 // === === === === === === === === === === === === === === === === === 
  public void        pickNearestTrace() 
 // === === === === === === === === === === === === === === === === ===
  {
    try 
        {
         // Snaps to a gather when the overlay is shown; otherwise it selects by pixel.
         StackMap stack    = stackManager.getStack(sectionKey);
                                         if ( hasGathers )
                                         {RefractionContext         context;
                                          context = RefractionContext.getInstance();
                                          SparseCmpGatherManager          
                                          gatherManager =            context.getGatherManager();
                                          // The CMP nearest the click in world coordinates is
                                          // loaded into tracesEnsemble, its headers and traces are
                                          // filled in, and the ensemble is updated before
                                          // processing.
                                          gatherManager                     . selectNearestCMP(
                                                                                  mouseHandler.worldX
                                                                                , mouseHandler.worldY 
                                                                                , tracesEnsemble);
                                          context.getSeismicData() .traceTable().fillEnsembleHeaders(tracesEnsemble);
                                          context                            .loadEnsembleTraces(tracesEnsemble, true, true);
                                          context                            .updateEnsemble(tracesEnsemble);
                                         
                                          // Converts the manager's l and m through the plot's
                                          // pixel mapping and selects that location on the stack.
                                          int x = plotContainer.toPixelX(gatherManager.l);
                                          int y = plotContainer.toPixelY(gatherManager.m);
                                          stack                            .selectLocation(x, y);
                                          // The traces are already loaded, so processing runs
                                          // directly without binning.
                                          runProcessing     (true);
                                          }
                                          else
                                          {boolean res = stack.selectLocation(mouseHandler.pixelX, mouseHandler.pixelY);
                                          if  ( res )     binEnsemble();  //no rerun if no new stack
                                          }
                                          // The basemap is redrawn in either mode so the new
                                          // selection shows.
                                          CanvasWidget      canvas = plotContainer.getCanvas();
                                          canvas                 .redraw();
                                          canvas                 .repaint();
        }
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
  }  //pickNearestTrace
 // === === === === === === === === === === === === === === === === === 
  protected void runProcessing( boolean workTracesCurrent_ )
 // === === === === === === === === === === === === === === === === === 
    {
      try {
            // With no input traces the result is null; otherwise the sequence works on a fresh
            // copy in workEnsemble.
            if (tracesEnsemble  ==  null)   resultEnsemble = null;
            else
                  {tracesEnsemble.copyToOtherEnsemble(workEnsemble);
                   resultEnsemble = sequenceWorker.work(workEnsemble);
                  } 
                  // Current field text is applied, and saved, before computing, so a run never
                  // uses stale limits.
                  applyFields();

                  viewPanel.setEnsemble(resultEnsemble);

            // Times the compute in milliseconds and prints the duration with the result trace
            // count to standard output.
            long before = System.currentTimeMillis();
            viewPanel.compute();
            long after  = System.currentTimeMillis();
                  System.out.println(strings_REFP[12] 
                   + (after - before) + strings_REFP[45]
                   + resultEnsemble.traceCount()                       );
          
            viewPanel.updatePlots();
            viewPanel.repaintPlots();
            // Black marks the shown results as matching the current sequence.
            processButton.setForeground(Color.BLACK);
            processButton.repaint();
      }
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
    } //runProcessing(boolean)
 // === === === === === === === === === === === === === === === === === 
  public  void   binEnsemble() 
 // === === === === === === === === === === === === === === === === === 
  {
    try {
          // Uses the stack's selectedPoint in world coordinates, together with the window index
          // from the combo box.
          prepare   ();
          StackMap stack            = stackManager.getStack(sectionKey);
          if   (RefractionContext.getInstance().is3D())
          {
           // The 3D grid is positioned at the selected point, and its P and Q are then passed to
           // 3D binning.
           Grid3D_Conversion grid = RefractionContext.getInstance().getGrid3D();
           int                index      = windowSizeCombo.getSelectedIndex();
           grid                .setWorldLocation( stack.selectedPoint.x, stack.selectedPoint.y);
           // Traces are cleared before binning so the previous gather does not mix into the new
           // one.
           tracesEnsemble      . clearTraces(false);
           RefractionContext .getInstance().ensemble_Bin3D( tracesEnsemble, grid.P, grid.Q, index, true);
          }
          else
          {BinIndexer      binner = RefractionContext.getInstance().getBinIndexer();
             int                index  = windowSizeCombo.getSelectedIndex();
             // In 2D the selected point is mapped to one bin index, which is passed to 2D binning
             // with the window index.
             int                bin    = binner.binIndexAt (stack.selectedPoint.x, stack.selectedPoint.y);
                                  tracesEnsemble   .clearTraces(false);
             RefractionContext.getInstance().ensemble_Bin2D(tracesEnsemble, bin, index, true);
                   }
                   // Processes the newly binned gather right away.
                   runProcessing( true  );
        }  
    catch ( Exception ex ) { ExceptionMonitor.add(ex); }
  } //binEnsemble
 // === === === === === === === === === === === === === === === === === 
  public  void   prepare() 
 // === === === === === === === === === === === === === === === === === 
    {
       
    }  //prepare
 // === === === === === === === === === === === === === === === === === 
  public void handleGenericObjectListener(Object source_, Object param_)                                                          
 // === === === === === === === === === === === === === === === === === 
   {
     try 
       {if                                  (source_  == viewPanel){}
        if                                  (source_  == sourceSelector)
            {                                       System.out.println(strings_REFP[48]);
                                                    // A section change updates the key in both panels,
                                                    // drops the view's ensemble so old results are not
                                                    // drawn, and redraws the basemap.
                                                    sectionKey = sourceSelector.getSectionKey();
                                                    viewPanel        .setSectionKey (sectionKey);
                                                    viewPanel.setEnsemble((Ensemble) null);
                                                    refreshPlot();
                                                    return;
            }else if(source_  == keyHandler )
            {if      (keyHandler.keyCode          != KeyEvent.VK_R) return;
             StackMap stack = stackManager.getStack(sectionKey);
             stack              .placeMarker(keyHandler.pointX, keyHandler.pointY);
             if         ( stack.selectedPoint == null) prepare();
             stackManager.notifyStackChanged                    (sectionKey);
             plotContainer.getCanvas().repaint();
             return;
            }if(source_  == sequenceWorker){
                  processButton.setForeground(Color.red);
                  return;
            }if(source_  == mouseHandler   )
          {
                                                  // A basemap click starts the pick, the binning and
                                                  // the processing.
                                                  pickNearestTrace();
                                                  return;
          }
      } 
      catch ( Exception ex ) { ExceptionMonitor.add(ex); }
   }  //handleGenericObjectListener(Object source,Object param_)  
                                                       
  //=== === === === === === === === === === === === ===
  // the strings are stored as length-prefixed blocks, each character masked with a key and a 7-entry table
  static
  {
    // Builds the 64-entry string table that the class reads by fixed index. The data is split into
    // blocks, each preceded by a length character. Each character is XORed with the block key
    // combined with one of seven masks chosen by its position modulo 7; for example, position 8
    // uses the second mask.
    String[] decoded    = new String[64];
    int      count      = 0;
    String   data       = "";
    int      dataLength = "".length();
    char     partLength = '\t';
    int      pos        = -1;
    int      key        = 13;
    boolean  lastBlock  = false;
    while (true)
    {
      // Steps past the length character so the substring starts at the first character of the
      // block.
      pos++;
      char[] chars = data.substring(pos, pos + partLength).toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        switch (k % 7)
        { case 0:  mask = 30;  break;
          case 1:  mask = 92;  break;
          case 2:  mask = 91;  break;
          case 3:  mask = 66;  break;
          case 4:  mask = 53;  break;
          case 5:  mask = 121; break;
          default: mask = 112; break;
        }
        // XOR with key^mask is its own inverse, so applying the same value twice restores a
        // character.
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      // Each block becomes one interned entry, in order.
      decoded[count++] = new String(chars).intern();
      // When data remains, the character at the new position is the next block's length, and the
      // loop continues.
      if ((pos += partLength) < dataLength)
      { partLength = data.charAt(pos);
        continue;
      }
      // After the second block is used up the loop ends; otherwise it switches to the second block
      // with its own key and starting length.
      if (lastBlock) break;
      // the second block uses its own key
      data       = "";
      dataLength = "".length();
      partLength = '\f';
      pos        = -1;
      key        = 22;
      lastBlock  = true;
    }
    // Assigned once, when the class is initialized, before any instance uses it.
    strings_REFP = decoded;
  }

  //=== === === === === === === === === === === === ===
  private static final String[] strings_REFP           ;
}
