/*
 * Shows two stacks of the selected seismic profile in one image area, so they can be compared
 * either by switching between them or by splitting the view at the mouse's x position. The left
 * panel holds the stack combos, AGC controls, greyscale checkbox and display-method radios. Most
 * of their events end in reloadPlotData, which loads each selected stack through loadEnsemble and
 * passes it to ImageWidget.setData. A profile change runs setSeismicProfile, then reloadProfile,
 * then reloadListOfStacks, then reloadPlotData. Both display elements share one transform and
 * color array, so both stacks use the same world-to-pixel mapping.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_BufferedImageWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableObjectData;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Color;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class SlidingStackComparisonWidget
           extends JSplitPane
           implements Messenger.Listener, ActionListener, ItemListener, GenericObjectListener.Listener
{
   /**
    * Toggle draws one element over the whole panel; SideBySide draws the left element left of
    * SplitPixel and the right element from SplitPixel onward.
    */
   public static enum ImagePlotMethod { Toggle, SideBySide }
   /**
    * Indices into ImageWidget.DataList; the ImageWidget constructor adds exactly two elements, so
    * 0 and 1 are the only valid values.
    */
   public static final int LeftPlot  = 0;
   public static final int RightPlot = 1;
   

  //----------------------------------------------------
  //------ Display elements
  protected class Element
  {
     public Java2D_BufferedImageWrapper Image;
     /**
      * Drawn as the title in Toggle mode; setData replaces a null name with an empty string so
      * drawString is never handed null.
      */
     public String Name = "";
     
     public Java2D_Paintable_Ensemble_Color Wiggles = new Java2D_Paintable_Ensemble_Color();
     public Java2D_PaintableObjectData Pod = new Java2D_PaintableObjectData();
     public Java2D_Paintable_AxisLines AxisLines = new Java2D_Paintable_AxisLines();
  
     //------ Constructor
     public Element(Java2D_ColorArrayWrapper colorArrayWrapper,
                    Java2D_Transform transform)
     {
        // The wiggle paintable goes into the display list before the axis lines, with Supplemental
        // 0 for the wiggles and 9999 for the axes.
        Image = new Java2D_BufferedImageWrapper(transform, colorArrayWrapper);
        Pod.Paintable = Wiggles;
        Pod.Supplemental = 0;
        Image.displayList().add(Pod);
        
        AxisLines.DrawLeftText  = true;
        AxisLines.DrawRightText = true;
        Java2D_PaintableObjectData axisPod = new Java2D_PaintableObjectData();
        axisPod.Paintable = AxisLines;
        axisPod.Supplemental = 9999;
        Image.displayList().add(axisPod);
     }
  
  } // end class Element
  
  
  //----------------------------------------------------
  //------ Image display widget
  protected JButton m_btnReloadListOfStacks;
  /**
   * Paints the two elements according to PlotMethod, using one transform that setData,
   * componentResized and the axis locker all adjust.
   */
  protected class ImageWidget
                  extends JPanel
                  implements ComponentListener,
                             MouseMotionListener,
                             MouseListener
  {
     /**
      * This one color array is passed to both elements, so they share it.
      */
     public Java2D_ColorArrayWrapper ColorArrayWrapper = new Java2D_ColorArrayWrapper(30);
     /**
      * Shared by both elements; each setData call with a valid X range overwrites the desired
      * world range, so the last stack loaded with valid data sets the view for both.
      */
     public Java2D_Transform Transform = new Java2D_Transform();
     public ArrayList<Element> DataList = new ArrayList<Element>();
     
     public ImagePlotMethod PlotMethod = ImagePlotMethod.Toggle;
     public int TogglePlotIndex = LeftPlot;
     /**
      * Changed only by mouse moves in SideBySide mode and clamped to the panel width when
      * painting, so it can hold values outside the panel.
      */
     public int SplitPixel = 0;
     
     //------ Constructor
     public ImageWidget()
     {
        try
        {
           Transform.setTechnique(Java2D_Transform.Technique.Inverted);

           // Two elements, one per plot index; no other code in this class adds or removes
           // elements.
           DataList.add(new Element(ColorArrayWrapper, Transform));
           DataList.add(new Element(ColorArrayWrapper, Transform));

           addComponentListener(this);
           addMouseMotionListener(this);
           addMouseListener(this);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
     }
     
     //----------------------------------------------------
     //------ MouseListener interface
     public void mouseClicked (MouseEvent event) { }
     public void mouseEntered (MouseEvent event) 
     {
        try
        {
           // Taking focus on entry lets the panel receive keyboard events without a click first.
           requestFocus();
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
     }
     public void mouseExited  (MouseEvent event) { }
     public void mousePressed (MouseEvent event) { }
     public void mouseReleased(MouseEvent event) { }

     //------ MouseMotionListener interface
     public void mouseDragged(MouseEvent event) { }
     public void mouseMoved(MouseEvent event) 
     {
        try
        {
           // In Toggle mode mouse moves are ignored, so SplitPixel keeps its last side-by-side
           // value for when that mode is chosen again.
           if (PlotMethod == ImagePlotMethod.SideBySide)
           {
              SplitPixel = event.getX();
              repaint();
           }
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
     }
     
     //------ 
     public void clearAll()
     {
        try
        {
           // Only the ensembles are cleared; names, ranges and the transform are left as they were
           // and no repaint is requested here.
           for(Element elem : DataList)
              elem.Wiggles.setEnsemble(null);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
     }
     
     //------ 
     public void setData(int index, String name, Ensemble ens)
     {
        try
        {
           if (name == null)
              name = "";
           
           // An index other than LeftPlot or RightPlot throws, and the catch below passes that to
           // ExceptionMonitor.
           Element elem = DataList.get(index);
           elem.Name = name;
           elem.Wiggles.setEnsemble(ens);
           // Ranges must be recomputed for the new ensemble before they are read below; the image
           // is then flagged so it is rebuilt.
           elem.Image.recomputeAllRanges();
           elem.Image.setRequireDisplay();
           
           // With a null or empty ensemble the range is invalid, and the transform keeps the world
           // range set by the previous call.
           if (elem.Image.rangeX().rangeValid())
           {
              Transform.setDesiredWorldX(elem.Image.rangeX().rangeMin(), elem.Image.rangeX().rangeMax());
              Transform.setDesiredWorldY(elem.Image.rangeY().rangeMin(), elem.Image.rangeY().rangeMax());
           }
           // The size is refreshed here because setData can run before any resize event has given
           // the transform the panel size.
           Transform.setSize(this.getSize().width, this.getSize().height);            
           Transform.computeTransform();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
     }
     
     //------ paintComponent
     @Override
     public void paintComponent( Graphics g )
     {
        try
        {
           //------ Update the transform
           Transform.computeTransform();
  
           //------ Styles
           Graphics2D g2d = (Graphics2D)g;
           g2d.setFont(Tools_FontLibrary.Font20);
           g2d.getFontMetrics().getHeight();
  
           // Toggle mode draws the chosen image unscaled at the origin; SideBySide copies matching
           // pixel columns from each image.
           if (PlotMethod == ImagePlotMethod.Toggle)
           {
              Element elem = DataList.get(TogglePlotIndex);
              
              //------ Draw the image over the whole panel
              g2d.drawImage(elem.Image.image(), 0, 0, null);
              
              //------ Draw the label title
              int ix = Transform.sizeX()/2 - g2d.getFontMetrics().stringWidth(elem.Name)/2;
              // The title is centred on the panel: with sizeX 800 and a name 120 pixels wide, ix =
              // 400 - 60 = 340, drawn at baseline y 20.
              g2d.setColor(Color.black);
              g2d.drawString(elem.Name, ix, 20);
           }
           else
           {
              int h  = this.getSize().height;
              int w  = this.getSize().width;
              // Clamp the split to the panel: with width 800, SplitPixel -5 becomes 0 and
              // SplitPixel 900 becomes 799.
              int pixel = Math.max(SplitPixel, 0);
              pixel = Math.min(pixel, w-1);
              BufferedImage leftImage  = DataList.get(LeftPlot).Image.image();
              BufferedImage rightImage = DataList.get(RightPlot).Image.image();
              
              // Source and destination rectangles are the same, so each half is copied without
              // scaling. At pixel 0 or 1 no left part is drawn, and at w-1 no right part is drawn.
              if (pixel > 1)
                 g2d.drawImage(leftImage,  0, 0, pixel-1, h-1, 0, 0, pixel-1, h-1, null);
              if (pixel < w-1)
                 g2d.drawImage(rightImage, pixel, 0, w-1, h-1, pixel, 0, w-1, h-1, null);
              
              // The yellow line marks the split column even when one side was skipped.
              g2d.setColor(Color.yellow);
              g2d.drawLine(pixel, 0, pixel, h);
           }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
     }

     //------ Component Listener interface     
     public void componentHidden(java.awt.event.ComponentEvent e) {};
     public void componentMoved (java.awt.event.ComponentEvent e) {};
     /**
      * Resizing gives the transform the new panel size and recomputes it before the repaint, so
      * images follow the panel size.
      */
     public void componentResized(java.awt.event.ComponentEvent e)
     {
        try
        {
           //------ Tell the transform the size of the UI panel elements
           Transform.setSize(this.getSize().width, this.getSize().height);            
           Transform.computeTransform();
           this.repaint();
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
     }
     public void componentShown (java.awt.event.ComponentEvent e) {};
  
  } // end class ImageWidget

  //----------------------------------------------------
  //------ The seismic profile
  protected SeismicProfile m_selectedProfile = null;
  public SeismicProfile selectedProfile() { return m_selectedProfile; }
  /**
   * Storing the profile and then calling reloadProfile updates the label, both stack lists and
   * both plots in one step.
   */
  public void setSeismicProfile(SeismicProfile sp) 
  {
     try
     {
        m_selectedProfile = sp;
        reloadProfile();
     }
     catch(Exception ex) { ExceptionMonitor.add(ex); }
  }

  //----------------------------------------------------
  //------ The image display elements
  protected ImageWidget m_imageWidget;
  
  //----------------------------------------------------
  //------ User interface
  protected ComboStringListWrapper m_leftStackCombo  = new ComboStringListWrapper();
  protected ComboStringListWrapper m_rightStackCombo = new ComboStringListWrapper();
  protected JLabel m_profileLabel = new JLabel("NOT SELECTED", JLabel.CENTER);
  /**
   * Locks the Y (time) axis of the shared transform; its events are handled in
   * handleGenericObjectListener without reloading the stacks.
   */
  protected Java2D_AxisLocker m_axisLockerTime;
  protected JCheckBox  m_chkApplyAGC;
  protected JTextField m_txtAgcLen;
  protected JCheckBox  m_chkGreyscale;
  /**
   * One worker is reused for every load; its window is set again from the text field before each
   * use.
   */
  protected EnsembleWorker_AGC m_agcWorker = new EnsembleWorker_AGC();
  protected JRadioButton m_radToggle = new JRadioButton("Toggle between left and right");
  protected JRadioButton m_radSideBySide = new JRadioButton("Display stacks side-by-side");
  protected ButtonGroup m_group = new ButtonGroup();
  /**
   * The button's text always states which plot TogglePlotIndex shows; actionPerformed changes both
   * together.
   */
  protected JButton m_btnToggle = new JButton("Showing left (click to show right)");
  
  //----------------------------------------------------
  //------ Constructor
  public SlidingStackComparisonWidget()
  {
     // Horizontal split: createLeft's controls on the left, the image widget on the right.
     super(JSplitPane.HORIZONTAL_SPLIT);
     try
     {
        //------- Components
        m_imageWidget = new ImageWidget();
        
        // createLeft returns null if building the controls fails, which leaves the left side
        // empty.
        this.setLeftComponent(createLeft());
        this.setRightComponent(m_imageWidget);

     }
     catch(Exception ex)
     { ExceptionMonitor.add(ex); }
  }
  
  //----------------------------------------------------
  //------ Construct user interface
  protected JComponent createLeft()
  {
     try
     {
        LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
        LinearLayoutWidget sub  = main.createVertical(0, "Selected profile", 0);
        m_profileLabel.setBorder(BorderFactory.createRaisedBevelBorder());
        sub.addComponent(m_profileLabel, 10);
        
        GridLayoutWidget grid = main.createGridLayoutWidget(0, "Stack selection", 0);
        int row = 0;
        
        m_btnReloadListOfStacks = new JButton("Reload list of stacks");
        m_btnReloadListOfStacks.addActionListener(this);
        grid.addComponent(m_btnReloadListOfStacks, row, 1, 0.0, 10.0);
        row++;
        
        grid.addComponent(new JLabel("Left"), row, 0, 0.0, 0.0);
        grid.addComponent(m_leftStackCombo,   row, 1, 0.0, 10.0);
        row++;
        
        grid.addComponent(new JLabel("Right"), row, 0, 0.0, 0.0);
        grid.addComponent(m_rightStackCombo,   row, 1, 0.0, 10.0);
        row++;
        
        // Combo changes arrive in handleGenericObjectListener, where any sender other than the
        // axis locker reloads both plots.
        m_leftStackCombo.listener().addListener(this);
        m_rightStackCombo.listener().addListener(this);
        
        m_axisLockerTime = new Java2D_AxisLocker("Time lock", "Lock axis ");
        m_axisLockerTime.listener().addListener(this);
        m_axisLockerTime.setRange(250.0, 600.0);
        main.addComponent(m_axisLockerTime, 0);
        
        m_chkApplyAGC = new JCheckBox("Apply AGC");
        m_chkApplyAGC.addActionListener(this);
        // Read only when a stack is loaded; pressing Enter in this field reaches actionPerformed's
        // final branch and reloads both plots with the new window.
        m_txtAgcLen = new JTextField("80");
        m_txtAgcLen.addActionListener(this);
        sub = main.createHorizontal(3, "Apply AGC to stack", 0);
        sub.addComponent(m_chkApplyAGC, 0);
        sub.addComponent(new JLabel("Window (ms)"), 0);
        sub.addComponent(m_txtAgcLen, 10);
        
        sub = main.createVertical(0, "Display method", 0);
        sub.addComponent(m_radToggle, 0);
        sub.addComponent(m_btnToggle, 0);
        sub.createGapLabel(12);
        sub.addComponent(m_radSideBySide, 0);
        
        m_radToggle.addActionListener(this);
        m_btnToggle.addActionListener(this);
        m_radSideBySide.addActionListener(this);
        // Toggle starts selected so the radios match ImageWidget's default PlotMethod; the button
        // group keeps the two radios exclusive.
        m_radToggle.setSelected(true);
        m_group.add(m_radToggle);
        m_group.add(m_radSideBySide);
        
        m_chkGreyscale = new JCheckBox("Use greyscale");
        sub = main.createHorizontal(0, "Greyscale", 0);
        sub.addComponent(m_chkGreyscale, 0);
        m_chkGreyscale.addActionListener(this);

        Messenger.singleton().addListener(this);
        
        main.addStretch(10);
        // Applied after every control has been added, so it reaches every control in the panel.
        Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
        
        return main;
     }
     catch(Exception ex)
     {
        ExceptionMonitor.add(ex);
        return null;
     }
  }
  
  //----------------------------------------------------
  //------ Load a stack and apply corrections
  public Ensemble loadEnsemble(String stack)
  {
     try
     {
        RefractionStaticsProject.singleton();
        SeismicProfile sp = m_selectedProfile;
        // Without a profile there is nothing to load, and setData handles the null result.
        if (sp == null) return null;
        
        //------ Load the stack.
        //       Apply any selected processing/corrections.
        Ensemble ensemble = sp.getStack(stack);
        if (ensemble != null)
        {
           if (m_chkApplyAGC.isSelected())
           {
              double window = Tools_Widget.extractDouble(m_txtAgcLen, 40.0, 20.0, 1000.0);
              m_agcWorker.setWindow(window);
              // The worker runs twice, the second pass on the first pass's output, so the returned
              // ensemble has had AGC applied two times.
              m_agcWorker.performWork(ensemble);
              ensemble = m_agcWorker.output(0);
              
              m_agcWorker.performWork(ensemble);
              ensemble = m_agcWorker.output(0);
           }
           
           // The greyscale flag is set on both elements at every load, and only when the stack
           // loaded, so a failed load leaves the previous setting.
           if (m_chkGreyscale.isSelected())
           {
              for(Element e : m_imageWidget.DataList)
                 e.Wiggles.UseGrayScale = true;
           }
           else
           {
              for(Element e : m_imageWidget.DataList)
                 e.Wiggles.UseGrayScale = false;
           }
        }
        // Can be null when the profile has no stack of that name.
        return ensemble;
     }
     catch(Exception ex)
     {
        ExceptionMonitor.add(ex);
        return null;
     }
  }
  
  //----------------------------------------------------
  //------ Load the ensembles and associated data to display
  protected void reloadPlotData()
  {
     try
     {
        RefractionStaticsProject.singleton();
        SeismicProfile sp = m_selectedProfile;
        // With no profile both ensembles are cleared, but clearAll requests no repaint.
        if (sp == null)
        {
           m_imageWidget.clearAll();
           return;
        }

        // Left is loaded before right, so when both stacks have valid ranges the right stack's
        // range sets the shared transform.
        String leftName = m_leftStackCombo.getSelectedString();
        m_imageWidget.setData(LeftPlot, leftName, loadEnsemble(leftName));
        
        String rightName = m_rightStackCombo.getSelectedString();
        m_imageWidget.setData(RightPlot, rightName, loadEnsemble(rightName));
        
        m_imageWidget.repaint();
     }
     catch(Exception ex)
     { ExceptionMonitor.add(ex); }
  }

  //----------------------------------------------------
  //------ Reload the list of stacks after the profile has been selected
  public void reloadListOfStacks()
  {
     try
     {
        RefractionStaticsProject.singleton();
        SeismicProfile sp = m_selectedProfile;
        if (sp == null)
        {
           // Empty lists clear both combos; the plotted data is not touched on this path.
           m_leftStackCombo.setStringArray(new ArrayList<String>());
           m_rightStackCombo.setStringArray(new ArrayList<String>());
           return;
        }
        
        // Both combos get the same list of stack names.
        ArrayList<String> stacks = sp.stackNames();
        m_leftStackCombo.setStringArray(stacks);
        m_rightStackCombo.setStringArray(stacks);
        reloadPlotData();
     }
     catch(Exception ex)
     { ExceptionMonitor.add(ex); }
  }
  
  //------ Reload the display for the selected profile
  public void reloadProfile()
  {
     try
     {
        RefractionStaticsProject.singleton();
        SeismicProfile sp = m_selectedProfile;
        // With no profile only the label changes; the stack lists and plots keep what they last
        // showed.
        if (sp == null)
        {
           m_profileLabel.setForeground(Color.red);
           m_profileLabel.setText("No profile selected");
           return;
        }
        
        m_profileLabel.setForeground(Color.blue);
        m_profileLabel.setText(sp.name());
        // Reloading the list also reloads both plots through reloadPlotData.
        reloadListOfStacks();
     }
     catch(Exception ex)
     { ExceptionMonitor.add(ex); }
  }

  //----------------------------------------------------
  //------ Messenger listener interface
  public void handleMessenger(Messenger.Message message, Object sender, Object data)
  {
  }

  //----------------------------------------------------
  //------ GenericObjectListener.Listener
  public void handleGenericObjectListener(Object sender, Object data)
  {
     try
     {
        // The axis locker only locks or unlocks the Y range of the shared transform, so it only
        // needs a repaint.
        if (sender == m_axisLockerTime)
        {
           m_imageWidget.Transform.setAxisLockedY(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
           m_imageWidget.repaint();
           return;
        }
        
        reloadPlotData();
     }
     catch(Exception ex) { ExceptionMonitor.add(ex); }
  }

  //----------------------------------------------------
  //------ ActionListener
  public void actionPerformed(ActionEvent e)
  {
     try
     {
        // Each named source returns straight after its own handling; all other sources fall
        // through to a full reload.
        if (e.getSource() == m_btnReloadListOfStacks)
        {
           reloadListOfStacks();
           return;
        }
        else if (m_radToggle == e.getSource())
        {
           // The switch button applies only to Toggle mode, so it is enabled only while that mode
           // is selected.
           m_btnToggle.setEnabled(true);
           m_imageWidget.PlotMethod = ImagePlotMethod.Toggle;
           m_imageWidget.repaint();
           return;
        }
        else if (m_radSideBySide == e.getSource())
        {
           m_btnToggle.setEnabled(false);
           m_imageWidget.PlotMethod = ImagePlotMethod.SideBySide;
           m_imageWidget.repaint();
           return;
        }
        else if (m_btnToggle == e.getSource())
        {
           // Flips between the two plot indices and updates the button text to name the plot now
           // shown.
           if (m_imageWidget.TogglePlotIndex == LeftPlot)
           {
              m_imageWidget.TogglePlotIndex = RightPlot;
              m_btnToggle.setText("Showing right (click to show left)");
           }
           else
           {
              m_imageWidget.TogglePlotIndex = LeftPlot;
              m_btnToggle.setText("Showing left (click to show right)");
           }
           m_imageWidget.repaint();
           return;
        }
        else
        {
           // Reached by the AGC checkbox, the AGC window field and the greyscale checkbox, whose
           // settings take effect only when stacks are reloaded.
           reloadPlotData();
           return;
        }
     }
     catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  
  public void itemStateChanged(ItemEvent e)
  {
     try
     {
        // Any item event reloads both stacks with the current settings.
        reloadPlotData();
     }
     catch(Exception error) { ExceptionMonitor.add(error); }
  }

} // end class SlidingStackComparisonWidget
