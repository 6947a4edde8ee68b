/*
 * Pairs a non-editable combo box with a CardLayout panel. Each card's label is both its combo item
 * and its card name, so choosing an item shows the card registered under that same string.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CardWidget
        extends LinearLayoutWidget
        implements ItemListener
{
    protected JPanel m_mainPanel = null;
    protected JComboBox<String> m_selectionCombo = null;
    protected CardLayout m_cardLayout = null;
    
    public void setSelectedIndex(int index)
    {
    	try {
    		// An out-of-range index is ignored. A valid one changes the combo selection, and the
    		// resulting item events switch the card.
    		if(index >= 0 && index < m_selectionCombo.getItemCount()) {
    			m_selectionCombo.setSelectedIndex(index);
    		}
    	}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		} 		
    }
    
	public CardWidget()
	{
		super(Direction.Vertical,0,null);
		
		try {
			m_mainPanel = new JPanel();
			m_selectionCombo = new JComboBox<String>();		
			m_cardLayout = new CardLayout();
			
			m_mainPanel.setLayout(m_cardLayout);
			m_selectionCombo.setForeground(Color.BLUE);
			m_selectionCombo.setEditable(false);
			m_selectionCombo.addItemListener(this);
			
			Tools_FontChanger.changeSizeOfFont(m_selectionCombo, 1);		
			addComponent(m_selectionCombo,0);
			addComponent(m_mainPanel,10);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void addCardPanel(String label, JComponent panel)
	{
		try {
			// The panel is registered before its item is added, so the card name already exists if
			// adding the item fires a selection event.
			m_mainPanel.add(panel,label);
			m_selectionCombo.addItem(label);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		try {
            if(e.getSource() == m_selectionCombo)
            { 
                // Item events arrive for both deselection and selection. The old card is shown
                // first, then the new one, so the newly selected card ends on top.
                m_cardLayout.show(m_mainPanel,(String)e.getItem());
            }
		}
        catch(Exception error) { 
        	ExceptionMonitor.add(error);
        } 		
	}
}
