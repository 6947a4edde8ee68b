/*
 * Models a stack of four horizontal layers over a half-space and draws the layer boundaries to
 * scale. The left side of the split pane holds text fields for the line length, four thicknesses
 * and five velocities. Pressing Enter in any field runs prep, which reads every field into the
 * drawing panel, sets its Valid flag and calls do_stuff. do_stuff derives the boundary depths and
 * repaints, and paintComponent fits the model into the panel and draws one horizontal line per
 * boundary. Until the first Enter the panel shows only a gray fill.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class CartoonWidget extends JSplitPane implements ActionListener
  {
  /**
   * Drawing panel whose public model fields are written by the enclosing widget's prep; of its
   * listener methods only componentResized does anything.
   */
  public class CartoonDrawWidget extends JPanel implements ComponentListener, KeyListener, MouseWheelListener, MouseMotionListener, MouseListener
    {
    /**
     * Model extent in metres: Width is the line length set by prep, and Height is the total
     * thickness recomputed by do_stuff.
     */
    public double Width=10.0;
    public double Height=10.0;
    /**
     * Stays false until prep has filled the arrays, so paintComponent draws only a gray fill
     * before then.
     */
    public boolean Valid = false;
    
    /**
     * Arrays are sized 10, but only indices 0 to 4 are used: V holds the five velocities, H the
     * four thicknesses and Z the five boundary depths.
     */
    public double [] V = new double [10];
    public double [] H = new double [10];
    public double [] Z = new double [10];
    
    public double [] X = new double [10];
    

  
    
    /**
     * Sums H[0..3] into Height, turns the thicknesses into boundary depths counted downward as
     * negative numbers, then repaints. With every thickness 100, Height becomes 400 and Z becomes
     * 0, -100, -200, -300, -400. Z[4] is set to -Height, which equals Z[3]-H[3]. H must be filled
     * before the call.
     */
    public void do_stuff()
      {
      try
        {
        // Reset before summing, since Height still holds the total from the previous call.
        Height = 0.0;
        
        Z[0] = 0.0;
        
        
        for(int n=0; n<=3; n++)
          {
          Height += H[n];
          }
        
        for(int n=1; n<=3; n++)
          {
          Z[n] = Z[n-1] - H[n-1];
          }
        
        Z[4] = -Height;
        
        repaint();
        }
      catch(Exception error)
        {
        ExceptionMonitor.add(error);
        }
      }
    
    /**
     * Pixel margin kept on each side of the drawing.
     */
    protected int Buffer=100;
    /**
     * Uses one scale for both axes, the smaller of the scales that fit Width across and Height
     * down inside the margins. The y scale takes the opposite sign so that greater depth is drawn
     * lower, and the shifts centre the model. For a 1000 by 600 panel with Width 4000 and Height
     * 400, x gives 0.2 and y gives 1, so scale is 0.2. ShiftX is then 500-400=100 and ShiftY is
     * 300-40=260, which puts depth 0 at pixel 260 and depth -400 at pixel 340.
     */
    public void paintComponent(Graphics g)
      {
      try
        {
        long time1 = System.currentTimeMillis();
        Graphics2D g2d = (Graphics2D)g;

        int w2 = getSize().width;
        int h2 = getSize().height;
        
        if(!Valid)
          {
          g2d.setColor(Color.LIGHT_GRAY);
          g2d.fillRect(0, 0, w2, h2);
          return;
          }
        
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, w2, h2);
        
        double scale;
        
        ScaleY = -(h2 - 2*Buffer)/Height;
        ScaleX = (w2 - 2*Buffer)/Width;
        
        // The absolute values keep the comparison independent of the sign given to ScaleY just
        // above.
        scale = Math.min(Math.abs(ScaleX), Math.abs(ScaleY));
        
        ScaleX = scale;
        ScaleY = -scale;
        
        
        
        ShiftY = h2/2 + ScaleY*Height/2.0;
        ShiftX = w2/2 - ScaleX*Width/2.0;
        
        
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(3));
        
        g2d.setColor(Color.GRAY);
        // Draws the five boundaries Z[0] to Z[4] across the full line length; they are current
        // only if do_stuff has run since H last changed.
        for(int n=0; n<=4; n++)
          {
          line(g2d, 0.0, Z[n], Width, Z[n]);
          }
        }
      catch(Exception error)
        {
        ExceptionMonitor.add(error);
        }
      }

    /**
     * Screen mapping set by each paintComponent call and read by line, so line gives meaningful
     * pixels only during painting.
     */
    protected double ScaleX;
    protected double ShiftX;
    protected double ScaleY;
    protected double ShiftY;
    
    /**
     * Converts a segment from model units to pixels as Scale*value + Shift on each axis,
     * truncating the result to int.
     */
    protected void line(Graphics2D g2d, double x1, double y1, double  x2, double y2)
      {
      try
        {
        g2d.drawLine((int)(ScaleX*x1+ShiftX), (int)(ScaleY*y1+ShiftY), (int)(ScaleX*x2+ShiftX), (int)(ScaleY*y2+ShiftY));
        }
      catch(Exception error)
        {
        ExceptionMonitor.add(error);
        }
      }

    /**
     * Repaints so that the scale and shifts are recomputed for the new size.
     */
    public void componentResized(ComponentEvent e)
      {
      try
        {
        repaint();
        }
      catch(Exception error)
        {
        ExceptionMonitor.add(error);
        }
      }
    
    public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    
    public void mouseDragged(MouseEvent event) {}
    public void mouseWheelMoved(MouseWheelEvent event){}
    public void keyReleased(KeyEvent event){}
    public void keyTyped(KeyEvent event){}
    public void keyPressed(KeyEvent event){}
    public void mouseClicked(MouseEvent event) {}
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    public void mousePressed(MouseEvent event) {}
    public void mouseReleased(MouseEvent event) {}
    public void mouseMoved(MouseEvent event){}
    
    
    
    
    }
  
  /**
   * Right-hand drawing panel; prep writes straight into its public fields.
   */
  public CartoonDrawWidget m_widget = new CartoonDrawWidget();
  
  /**
   * Fields hold their starting text and are read only when prep runs.
   */
  protected JTextField m_txt_width = new JTextField("4000");
  
  protected JTextField m_txt_h0 = new JTextField("100");
  protected JTextField m_txt_h1 = new JTextField("100");
  protected JTextField m_txt_h2 = new JTextField("100");
  protected JTextField m_txt_h3 = new JTextField("100");
  
  protected JTextField m_txt_v0 = new JTextField("1000");
  protected JTextField m_txt_v1 = new JTextField("1500");
  protected JTextField m_txt_v2 = new JTextField("2000");
  protected JTextField m_txt_v3 = new JTextField("2500");
  protected JTextField m_txt_v4 = new JTextField("3000");

  
  
  /**
   * Puts the form on the left and the drawing panel on the right. Nothing is parsed here, so the
   * panel starts invalid.
   */
  public CartoonWidget()
    {
    super(JSplitPane.HORIZONTAL_SPLIT);
    
    try
      {
      setRightComponent(m_widget);
      setLeftComponent(createLeft());
      }
    catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }
  
  /**
   * Copies every field into the drawing panel, passing each extractDouble call a fallback and a
   * lower and upper limit. It then marks the panel valid and calls do_stuff, which must come after
   * the writes to H.
   */
  protected void prep()
    {
    try
      {
      m_widget.Width = Tools_Widget.extractDouble(m_txt_width, 4000, 100, 20000);
      
      m_widget.H[0] = Tools_Widget.extractDouble(m_txt_h0, 100, 5, 5000);
      m_widget.H[1] = Tools_Widget.extractDouble(m_txt_h1, 100, 5, 5000);
      m_widget.H[2] = Tools_Widget.extractDouble(m_txt_h2, 100, 5, 5000);
      m_widget.H[3] = Tools_Widget.extractDouble(m_txt_h3, 100, 5, 5000);

      m_widget.V[0] = Tools_Widget.extractDouble(m_txt_v0, 1000, 100, 20000);
      // From V[1] on, each velocity takes the previous velocity plus 10 as its lower limit. V[0]
      // must therefore be read before V[1], and so on down the list.
      m_widget.V[1] = Tools_Widget.extractDouble(m_txt_v1, 1000, m_widget.V[0]+10, 20000);
      m_widget.V[2] = Tools_Widget.extractDouble(m_txt_v2, 1000, m_widget.V[1]+10, 20000);
      m_widget.V[3] = Tools_Widget.extractDouble(m_txt_v3, 1000, m_widget.V[2]+10, 20000);
      m_widget.V[4] = Tools_Widget.extractDouble(m_txt_v4, 1000, m_widget.V[3]+10, 20000);
      m_widget.Valid = true;
      
      m_widget.do_stuff();
      }
    catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }
  
  /**
   * Builds a vertical layout holding one grid, with blank labels as spacer rows between layers and
   * a stretch below. It then registers this widget as the action listener on all ten fields, and
   * returns null if building fails.
   */
  protected JComponent createLeft()
    {
    try
      {
      LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      
      GridLayoutWidget grid = main.createGridLayoutWidget(0, "Axis columns", 0);
      
      int row = 0;
      // row advances after each use, so every label-and-field pair and every spacer gets its own
      // grid row.
      grid.addSimple(row++, new JLabel("Total line length (m)"), m_txt_width);
      
      grid.addComponent(new JLabel(" "), row++, 1);
      grid.addSimple(row++, new JLabel("Layer 0 thickness (m)"), m_txt_h0);
      grid.addSimple(row++, new JLabel("Layer 0 velocity (m/s)"), m_txt_v0);

      
      grid.addComponent(new JLabel(" "), row++, 1);
      grid.addSimple(row++, new JLabel("Layer 1 thickness (m)"), m_txt_h1);
      grid.addSimple(row++, new JLabel("Layer 1 velocity (m/s)"), m_txt_v1);

      grid.addComponent(new JLabel(" "), row++, 1);
      grid.addSimple(row++, new JLabel("Layer 2 thickness (m)"), m_txt_h2);
      grid.addSimple(row++, new JLabel("Layer 2 velocity (m/s)"), m_txt_v2);

      grid.addComponent(new JLabel(" "), row++, 1);
      grid.addSimple(row++, new JLabel("Layer 3 thickness (m)"), m_txt_h3);
      grid.addSimple(row++, new JLabel("Layer 3 velocity (m/s)"), m_txt_v3);

      grid.addComponent(new JLabel(" "), row++, 1);
      grid.addSimple(row++, new JLabel("Layer 4 velocity (m/s)"), m_txt_v4);
      
      
      main.addStretch(10);
      
      m_txt_width.addActionListener(this);
      
      m_txt_h0.addActionListener(this);
      m_txt_v0.addActionListener(this);
      
      m_txt_h1.addActionListener(this);
      m_txt_v1.addActionListener(this);
      
      m_txt_h2.addActionListener(this);
      m_txt_v2.addActionListener(this);
      
      m_txt_h3.addActionListener(this);
      m_txt_v3.addActionListener(this);
      
      m_txt_v4.addActionListener(this);
      
      return(main);
      }
    catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      return(null);
      }
    }


  /**
   * A text field fires this when Enter is pressed in it; any field triggers a full re-read through
   * prep.
   */
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      System.out.println("CrtoonWidget actionPerformed");
      prep();
      }
    catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }
  }
