/*
 * Shows a row of icons above a card panel, where clicking an icon brings its component to the
 * front. Each Entry ties an icon, a card name and a component. BitmapPainter draws the icons left
 * to right and, while painting, writes each entry's horizontal hit range. mouseMoved turns those
 * ranges into m_mouseIndex, and mousePressed promotes that index to m_selectedIndex and shows the
 * matching card. setLabel uses both indices to choose the tooltip text. Hit ranges exist only
 * after the strip has been painted at least once.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BitmapCardWidget
        extends LinearLayoutWidget
        implements MouseMotionListener,MouseListener
{
    /**
     * LeftPixel and RightPixel are filled in by BitmapPainter on each paint, not by callers.
     */
    public class Entry
    {
        public BitmapEnum   Enum;
        public ImageIcon    Icon;
        public String       Label;
        public JComponent   Comp;
        public int          LeftPixel;
        public int          RightPixel;
    }
    /**
     * List order is the left-to-right icon order, and it is the index space for both selection
     * indices.
     */
    public ArrayList<Entry> m_list = new ArrayList<Entry>();
    
    /**
     * Width of each icon slot. The icon image is drawn at its natural size, not scaled to this
     * value.
     */
    protected int           m_iconSize = 24;   
    /**
     * -1 until the first entry is added; afterwards it must index m_list for setLabel to work.
     */
    protected int           m_selectedIndex = -1;
    /**
     * -1 when the pointer is not over any icon's hit range.
     */
    protected int           m_mouseIndex = -1;
    
    protected class BitmapPainter
                extends JPanel
    {
        public BitmapPainter()
        {
        }
        
        public void paintComponent(Graphics g)
        {
            try {
                Dimension size = getSize();
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(getBackground());
                g2d.fillRect(0, 0, size.width,size.height);
                
                // With a 24-pixel slot and a 5-pixel gap, entry 0 gets -2..27 and entry 1 (drawn
                // at 29) gets 27..56. Neighbouring ranges share their boundary pixel.
                int left = 0;
                int gap = 5;
                for(int n=0; n<m_list.size(); n++) {
                    Entry entry = m_list.get(n);
                    entry.LeftPixel = left-gap/2;
                    entry.RightPixel = left+m_iconSize+gap/2+1;
                    
                    // Only the selected icon's column is highlighted, over the full strip height.
                    if(n == m_selectedIndex) {
                        g2d.setColor(Color.PINK);
                        g2d.fillRect(left, 0,m_iconSize, size.height);
                    }
                    g2d.drawImage(entry.Icon.getImage(), left,0,null);
                    left += m_iconSize+gap;
                }
                
            }
            catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }
    }
    
    protected JPanel m_mainPanel= new JPanel();
    protected CardLayout m_cardLayout = new CardLayout();
    protected BitmapPainter m_painter = new BitmapPainter();
    
    public BitmapCardWidget()
    {
        super(LinearLayoutWidget.Direction.Vertical, 
                3,null);
        
        try {
            m_mainPanel.setLayout(m_cardLayout);
            
            m_painter.setMinimumSize(new Dimension(24,26));
            m_painter.setPreferredSize(new Dimension(24,26));
            addComponent(m_painter,0);

            addComponent(m_mainPanel,10);            
            m_painter.addMouseListener(this);
            m_painter.addMouseMotionListener(this);
            
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Searches from the end and removes the first entry whose component is this same object.
     * Selection resets to index 0, or to an index into an empty list when the last entry was
     * removed; setLabel tolerates that case by returning early.
     */
    public void removeComponent(JComponent comp)
    {
        try {
            for(int n=m_list.size()-1;n>=0;n--) {
                Entry e = m_list.get(n);
                if(e.Comp == comp) {
                    m_list.remove(n);
                    m_mainPanel.remove(comp);
                    m_selectedIndex = 0;
                    m_mouseIndex = -1;                  
                    m_painter.repaint();
                    setLabel();
                    return;
                }
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }    
    
    /**
     * The label doubles as the component's CardLayout name and is the name used to show it later.
     * Only the first entry added is shown and selected automatically; later additions leave the
     * current card unchanged.
     */
    public void addComponent(BitmapEnum bm, JComponent comp, String label)
    {
        try {
            Entry entry = new Entry();
            entry.Comp = comp;
            entry.Icon = Tools_Bitmap.makeIcon(bm.Bitmap);
            entry.Label = label;
            entry.Enum = bm;
            m_list.add(entry);
            
            m_mainPanel.add(comp, label);
            if(m_list.size() <= 1) {
                m_cardLayout.show(m_mainPanel,label);
                m_selectedIndex = 0;
                m_mouseIndex = -1;
                setLabel();
            }
            m_painter.repaint();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Matches by object identity. If the component is not in the list, nothing changes.
     */
    public void showComponent(JComponent comp)
    {
        try {
            for(int n=m_list.size()-1;n>=0;n--) {
                Entry e = m_list.get(n);
                if(e.Comp == comp) {
                    m_selectedIndex = n;
                    m_mouseIndex = -1;                  
                    m_painter.repaint();
                    m_cardLayout.show(m_mainPanel,e.Label);
                    setLabel();
                    return;
                }
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Shows the hovered entry's label while the pointer is over an icon other than the selected
     * one; otherwise it shows the selected entry's label. A selected index outside the list
     * throws, and the exception is recorded.
     */
    protected void setLabel()
    {
        try {
            if(m_list.size() < 1) {
                return;
            }
            Entry selEntry = m_list.get(m_selectedIndex);
            if(m_mouseIndex < 0 || m_mouseIndex == m_selectedIndex) {
                m_painter.setToolTipText(selEntry.Label);
                return;
            }
            
            Entry entry = m_list.get(m_mouseIndex);
            m_painter.setToolTipText(entry.Label);            
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void mouseClicked(MouseEvent event)
    {
      
    }
    
    public void mouseEntered(MouseEvent event)
    {
        try {
            requestFocus();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }        
    }
    
    public void mouseExited(MouseEvent event)
    {
        try {
            m_mouseIndex = -1;
            setLabel();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Depends on m_mouseIndex having been set by an earlier mouseMoved. A press with no hovered
     * icon does nothing.
     */
    public void mousePressed(MouseEvent event)
    {
        try {
            if(m_mouseIndex < 0) {
                return;
            }
            m_selectedIndex = m_mouseIndex;
            setLabel();
            m_painter.repaint();
            m_cardLayout.show(m_mainPanel,m_list.get(m_selectedIndex).Label);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    public void mouseReleased(MouseEvent event)
    {
       
    }
    
    public void mouseDragged(MouseEvent event) 
    {
      
    }
    
    /**
     * The loop does not stop at the first match, so on a shared boundary pixel the later entry
     * wins. For example, x=27 selects entry 1 rather than entry 0.
     */
    public void mouseMoved(MouseEvent event)
    {
        try {
            int x = event.getX();
            m_mouseIndex = -1;
            for(int n=0; n<m_list.size(); n++) {
                Entry entry = m_list.get(n);
                if(x>=entry.LeftPixel && x<=entry.RightPixel) {
                    m_mouseIndex = n;
                }
            }
            setLabel();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
  
}
