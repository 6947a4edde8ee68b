/*
 * Offers a mutually exclusive 2D/3D radio choice, defaulting to 3D. The choice is reported as the
 * button text "2D" or "3D". Each user click on either button broadcasts through the
 * GenericObjectListener returned by listener(), and receivers read the value with dimension().
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class DimensionSelectionWidget
				extends LinearLayoutWidget
                implements ActionListener
{
    protected JRadioButton m_radio3D = new JRadioButton("3D");
    protected JRadioButton m_radio2D = new JRadioButton("2D");
    protected ButtonGroup m_radioGroup = new ButtonGroup();
    protected GenericObjectListener m_listener = new GenericObjectListener();
    
    public GenericObjectListener listener()
    {
        return m_listener;
    }
    
    public DimensionSelectionWidget(int inset,String label)
    {
        super(LinearLayoutWidget.Direction.Horizontal,
                0,label);
        
        try {
            addComponent(m_radio3D,0);
            addComponent(m_radio2D,0);
            addStretch(10);
            
            m_radioGroup.add(m_radio3D);
            m_radioGroup.add(m_radio2D);
            m_radio2D.addActionListener(this);
            m_radio3D.addActionListener(this);
            // Selecting the button in code fires no action event, so construction broadcasts
            // nothing.
            m_radio3D.setSelected(true);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * true forces 3D and locks out 2D. false only re-enables 2D and keeps the current selection.
     */
    public void setForce3D(boolean force3D)
    {
        try {
            if(force3D) {
                m_radio3D.setSelected(true);
                m_radio2D.setEnabled(false);
            }
            else {
                m_radio2D.setEnabled(true);
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Any string other than "2D" (case-insensitive) selects 3D. A null argument throws, is
     * recorded, and leaves the selection unchanged.
     */
    public void setDimension(String dim)
    {
         try {
             if(dim.equalsIgnoreCase("2D")) {
                 m_radio2D.setSelected(true);
             }
             else {
                 m_radio3D.setSelected(true);
             }
         }
         catch(Exception ex) {
             ExceptionMonitor.add(ex);
         }
    }
    
    public String dimension()
    {
        try {
            // Returns the button's own text, so the result is always exactly "2D" or "3D".
            if(m_radio2D.isSelected()) {
                return m_radio2D.getText();
            }
            return m_radio3D.getText();
        }
        catch(Exception error) {
            ExceptionMonitor.add(error);
            return "3D";
        }
    }
    
    public void actionPerformed(ActionEvent e)
    {
        try {
            // Sends this widget as the source with no payload; listeners query dimension() for the
            // value.
            m_listener.broadcast(this, null);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
