/*
 * Groups the plot-style controls for one table's elements: a display toggle, a color-scale toggle,
 * a fixed-color button, a point-symbol combo and a symbol-size field. A change to any control
 * broadcasts through m_listener with this widget as the source and a null payload. Receivers then
 * read the settings back through the getters. The fixed color has no separate field; it is stored
 * as the color button's background.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ElementPlotOptionsWidget
            extends GridLayoutWidget
            implements ActionListener,ItemListener
{
    protected JCheckBox m_showCheck;
    /**
     * Initial symbol size shown in the field.
     */
    protected JTextField m_sizeText = new JTextField("3");
    protected Java2D_PointSymbol_ComboBox m_symbolCombo = new Java2D_PointSymbol_ComboBox();
    protected JCheckBox m_useColorCheck = new JCheckBox("Use color scale (column selected below)");
    protected JButton m_colorButton = new JButton("Select fixed color");
    protected GenericObjectListener m_listener = new GenericObjectListener();
    
    public GenericObjectListener listener()
    {
        return m_listener;
    }
    
    public ElementPlotOptionsWidget(String table)
    {
        // The group title is derived from the table name. For example, "Wells" becomes "Wells
        // display options".
        super(0,table + " display options");
        try {
            int colStretch0 = 1;
            int colStretch1 = 10;
            int row = 0;
            m_showCheck = new JCheckBox("Display ");
            addComponent(m_showCheck,row,0,1.0,colStretch0);
            addComponent(m_useColorCheck,row,1,1.0,colStretch1);
            row++;

            addComponent(new JLabel("Color"),row,0,1.0,colStretch0);
            addComponent(m_colorButton,row,1,1.0,colStretch1);
            row++;
            
            addComponent(new JLabel("Symbol"),row,0,1.0,colStretch0);
            addComponent(m_symbolCombo,row,1,1.0,colStretch1);
            row++;

            addComponent(new JLabel("Symbol size"),row,0,1.0,colStretch0);
            addComponent(m_sizeText,row,1,1.0,colStretch1);
            row++;
            
            m_colorButton.addActionListener(this);
            m_showCheck.addActionListener(this);
            m_useColorCheck.addActionListener(this);
            // A text field fires its action on Enter, so a typed size is broadcast only after
            // Enter is pressed.
            m_sizeText.addActionListener(this);
            m_symbolCombo.addItemListener(this);
            // Setting the checkboxes in code fires no action events, so construction broadcasts
            // nothing.
            m_showCheck.setSelected(true);
            m_useColorCheck.setSelected(true);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * A symbol change produces a deselect event and a select event, so listeners are notified
     * twice.
     */
    public void itemStateChanged(ItemEvent e)
    {
        try {
            m_listener.broadcast(this, null);
        }
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }        
    }
    
    /**
     * Changes only the stored color and does not broadcast.
     */
    public void setSymbolColor(Color c)
    {
        m_colorButton.setBackground(c);
    }
    
    public Color symbolColor()
    {
        return m_colorButton.getBackground();
    }
    
    /**
     * The bounds and the value 7 are passed straight to Tools_Widget.extractInteger, which
     * computes the result from the field text.
     */
    public int symbolSize(int min,int max)
    {
        return Tools_Widget.extractInteger(m_sizeText,7,min,max);
    }
    
    public boolean useColorScale()
    {
        return m_useColorCheck.isSelected();
    }
    
    public void setDisplay(boolean display)
    {
        m_showCheck.setSelected(display);
    }
    
    public boolean display()
    {
        return m_showCheck.isSelected();
    }
    
    public void setSelectedSymbol(Java2D_PointSymbol s)
    {
        try {
            m_symbolCombo.setSelectedSymbol(s);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public Java2D_PointSymbol selectedSymbol()
    {
        try {
            return m_symbolCombo.selectedSymbol();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            // Fallback symbol used when reading the combo fails.
            return Java2D_PointSymbol.X;
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        try {
            if(e.getSource() == m_colorButton) {
                // The chooser opens with the current color. A null result means the user
                // cancelled, so the method returns before broadcasting and nothing changes.
                Color c = JColorChooser.showDialog(null, "",m_colorButton.getBackground());
                if(c == null) return;
                m_colorButton.setBackground(c);
            }
            // Every source other than a cancelled color choice reaches this broadcast.
            m_listener.broadcast(this,null);
        }
        catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
}
