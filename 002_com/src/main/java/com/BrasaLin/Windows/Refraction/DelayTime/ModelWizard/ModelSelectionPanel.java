/*
 * Shows one row of a model wizard: a caption label, a combo box filled with every SubMenuBuilder
 * constant, a button and trailing stretch space. refresh(DelayRange) updates the row from a range:
 * the caption gets a prefix plus the range's one-based index, and the box selects the entry
 * identical to the range's model type. The panel registers itself as document, item and action
 * listener, but all of those handlers are empty, so user changes are not acted on here.
 * Construction errors go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelSelectionPanel extends LinearLayoutWidget implements DocumentListener, ItemListener, ActionListener

{
    /**
     * Starts as an empty label so getLabelText and setLabelText still work if the constructor
     * fails before createLabel replaces it.
     */
    protected JLabel label = new JLabel("");
    protected JComboBox modelBox;
    protected JButton button;
    
    public ModelSelectionPanel()
    {
        super(LinearLayoutWidget.Direction.Horizontal, 3, null);

        try
        {
            int labelWidth = 10;
            label = createLabel(labels[0], 0, labelWidth);

            String model = labels[3];
            // This panel is passed as the listener, but its item and action handlers do nothing.
            modelBox = createSubComboBox(model, this);
            button = createButton(labels[2], this, 10);

            // The label and the box are capped at 300 by 25 so the horizontal layout cannot grow
            // them past that; the button has no cap here.
            Dimension size = new Dimension();
            size.height = 25;
            size.width = 300;
            label.setMaximumSize(size);
            modelBox.setMaximumSize(size);

            // add choices
            SubMenuBuilder[] items = SubMenuBuilder.values();
            // Constants are added in declaration order, and refresh depends on finding them by
            // their position in the box.
            for (int i = 0; i < items.length; i++)
                modelBox.addItem(items[i]);

            // add stretch space
            addStretch(10);
        }
        catch (Exception e)
        {
            // A failure here is only recorded, so the panel may be left with only the widgets
            // built before the error.
            ExceptionMonitor.add(e);
        }
    }

    public void refresh(DelayRange range)
    
    {
        // STEP #1 - SET TEXT
        int index = range.getIndex() + 1;
        // The range index is zero-based, so a range with index 0 is shown as prefix plus "1".
        String text = labels[1] + Integer.toString(index);
        label.setText(text);
           
        // STEP #2 - SET CHOSEN TYPE OF MODEL
        int count = modelBox.getItemCount();
        int select = -1;
        // The loop compares by identity, not equals; a null model type matches nothing.
        for (int i = 0; i < count; i++)
        {
            Object obj = modelBox.getItemAt(i);
            if (obj == range.getModelType())
            {
                select = i;
            }
        }
        // If no entry matched, select stays -1 and the box keeps its previous selection.
        if (select >= 0) modelBox.setSelectedIndex(select);
    }     
    
    public String getLabelText()

    {
        return label.getText();
    }

    public void setLabelText(String value)

    {
        label.setText(value);
    }
    
    /**
     * Document, item and action events are all ignored.
     */
    @Override
    public void insertUpdate(DocumentEvent event)

    {
    }

    @Override
    public void removeUpdate(DocumentEvent event)

    {
    }

    @Override
    public void changedUpdate(DocumentEvent event)

    {
    }

    @Override
    public void itemStateChanged(ItemEvent event)

    {
    }
    @Override
    public void actionPerformed(ActionEvent event)

    {
    }
  
   
   
     private static final String[] labels;
     
     // decodes the label strings: the first table uses key 33, the second key 107
     static {
          String[] t = new String[4];
          int tK=0;
          int tM=-1;
          String tH = "";
          int tE = tH.length();
          char tD = 4;
          int tA=-1;
          int tB=33;
          for(;;){
               tA++;
               String tG = tH.substring(tA,(tA+tD));
               char[] tC = tG.toCharArray();
               for (int tI=0; tI<tC.length; tI++)
                    tC[tI] = (char)(tC[tI] ^ (tB^mask(tI, tM)));
               t[tK++] = new String(tC).intern();
               tA += tD;
               if (tA < tE){
                    tD = tH.charAt(tA);
                    continue;
               }
               if (tM == 0) break;
               tH = "";
               tE = tH.length();
               tD = 9;
               tA = -1;
               tB = 107;
               tM = 0;
          }
          labels = t;
     }
     private static int mask(int tM,int i) {return tM%7 == 0?82:tM%7 == 1?105:tM%7 == 2?70:tM%7 == 3?80:tM%7 == 4?34:tM%7 == 5?10:86;}
}
