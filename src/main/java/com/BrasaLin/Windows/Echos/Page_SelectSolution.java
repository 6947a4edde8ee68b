/*
 * Wizard page whose combo lists the model names from an IShotRecTableModelProvider and keeps the
 * chosen name in the shared data's Solution field. The combo is filled once in the constructor,
 * and selection changes reach _data.Solution through itemStateChanged. okayToGoToNextPage only
 * allows moving on once Solution is non-empty. activatePage does not refill the list, so models
 * added to the provider later are not shown.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class Page_SelectSolution extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener, ItemListener  {

    EchosDatabaseImportExportSharedData _data;
    JComboBox _cmbSolution = new JComboBox();
    JLabel _lblSolution = new JLabel("Select Solution");
    IShotRecTableModelProvider _tableModelProvider;

    
    public Page_SelectSolution(EchosDatabaseImportExportSharedData data, IShotRecTableModelProvider tableModelProvider) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);        
        try {
            // The provider must be stored before fillSolutionCombo runs, since that method reads
            // it.
            _tableModelProvider = tableModelProvider;
            _data = data;
            
            GridLayoutWidget gridWidget = createGridLayoutWidget(0, "", 10);
            
            // Label and combo share a fixed 200 by 40 size, set as both minimum and maximum.
            Dimension dim = new Dimension();
            dim.height = 40;
            dim.width = 200;
            _lblSolution.setMaximumSize(dim);
            _cmbSolution.setMaximumSize(dim);
            _lblSolution.setMinimumSize(dim);
            _cmbSolution.setMinimumSize(dim);
            
            gridWidget.addComponent(_lblSolution, 0, 0);
            gridWidget.addComponent(_cmbSolution, 0, 1);
            // Registered before the fill, so the item selected while filling is already copied
            // into _data.Solution.
            _cmbSolution.addItemListener(this);     

            fillSolutionCombo(_cmbSolution);            

        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Rebuilds the combo from the provider while keeping the current choice when its name still
     * exists. With zero models it returns before touching the combo, so the old items stay.
     */
    void fillSolutionCombo(JComboBox comboBox) {
        try {

            int nModels = _tableModelProvider.getModelCount();

            if(nModels == 0)
                return;
            
            Object objSelected = comboBox.getSelectedItem();

            comboBox.removeAllItems();
            
            for(int i = 0; i < nModels; i++) {
                
                String sModelName = _tableModelProvider.getModelName(i);
                comboBox.addItem(sModelName);               
            }

            // Restores the earlier choice by exact string match; if the name appears twice, the
            // later index wins. For example, prior choice "B" with models "A","B" gives index 1.
            if (objSelected instanceof String) {
                String sSelectedColumn = (String) objSelected;
                int nItemsInCombo = comboBox.getItemCount();
                int iSelectedItemIndex = -1;
                for (int i = 0; i < nItemsInCombo; i++) {
                    String sItem = comboBox.getItemAt(i).toString();
                    if (sItem.equals(sSelectedColumn))
                        iSelectedItemIndex = i;
                }
                if (iSelectedItemIndex >= 0)
                    comboBox.setSelectedIndex(iSelectedItemIndex);
            }
            
            // If no earlier choice matched, the first model is selected, so the combo never stays
            // blank while it has items.
            if (comboBox.getSelectedIndex() < 0 && comboBox.getItemCount() > 0) {
                comboBox.setSelectedIndex(0);                
            }            

        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }                
    }
    
    @Override
    public void leavingPage() {
    }

    @Override
    public void activatePage() {
     
    }

    @Override
    public boolean okayToGoToNextPage() {
        try {
                        
            // Solution is only set by itemStateChanged. A null Solution throws, is reported, and
            // the method returns false.
            boolean bSolutionSelected = (_data.Solution.length() > 0);
            return (bSolutionSelected);

        } catch(Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    @Override
    public void dialogJustOpened() {
    }
    
    @Override
    public GenericObjectListener listener() {
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    public void handleGenericObjectListener(Object sender, Object data) {        
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {            
            // Reads the current selection rather than the event item, so both deselect and select
            // events store the item now shown. A null selection, as when the combo is emptied,
            // leaves Solution unchanged.
            Object objSelected = _cmbSolution.getSelectedItem();
            if (objSelected instanceof String) {
                String sSelectedItem = objSelected.toString();
                _data.Solution = sSelectedItem;
            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        
    }
}
