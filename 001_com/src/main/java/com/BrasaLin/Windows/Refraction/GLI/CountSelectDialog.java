/*
 * A modal dialog lets the user pick a model count from 1 to 10, preselected from the current count
 * of the RefractionModel2 singleton. On OK it writes the chosen count back to that singleton,
 * resetting its model data first when the count changes. Button texts, the combo caption, the
 * title and the layout constraints come from a static table that decode fills once at class load.
 * showDialog clears the confirmed flag and blocks while the dialog is shown; actionPerformed sets
 * the flag only on OK and disposes the dialog on either button.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * A modal dialog to select number of models.
 */

public class CountSelectDialog extends JDialog implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

  /** If confirmed */
  protected boolean confirmed = false;
  
  /** OK button */
  protected JButton okButton;
  
  /** Cancel button */
  protected JButton cancelButton;
  
  /** Count combo box */
  protected JComboBox countCombo;

  /** Decoded texts */
  private static final String[] LABELS;

  static {
    // Six slots are filled by the two decode calls, the second starting at the index the first
    // returns.
    String[] texts = new String[6];
    int next = decode("", (char) 6, 123, texts, 0);
    decode("", (char) 29, 106, texts, next);
    LABELS = texts;
  }
  
  /**
   * Creates a new instance.
   */
  
  public CountSelectDialog() {
    
    super();

    // Indexes 3 and 5 name the buttons, 2 captions the combo, 4 is the title, and 0 and 1 are used
    // as the content pane's layout constraints.
    String labels[] = labels();
    
    okButton     = new JButton(labels[3]);
    
    RefractionModel2[] models = GliModels.getModels();
    
    cancelButton = new JButton(labels[5]);
    
    countCombo = new JComboBox();

    int i;
    
    try {

      getContentPane().setLayout(new BorderLayout());
      
      // Lists the counts 1 to 10 and selects the current model count.
      boolean selectCount = true;
      for (i=1;i<=10;i++) {
        String countString = Integer.toString(i);
        
        countCombo.addItem(countString);
      }

      // The combo index is the count minus one, so a model count of 4 selects index 3 ("4"); a
      // count outside 1 to 10 makes setSelectedIndex throw, and the catch below passes that to
      // ExceptionMonitor.
      if (selectCount) {
        int modelCount = RefractionModel2.singleton().getModelCount();  
      
        countCombo.setSelectedIndex(modelCount -1);
      }
      
      LinearLayoutWidget baseVertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      LinearLayoutWidget countVertical = baseVertical.createVertical(3, labels[2], 0);
      countVertical.add(countCombo);

      LinearLayoutWidget horizontalButton = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      horizontalButton.addComponent(okButton, 0);
      horizontalButton.addComponent(cancelButton, 0);
      
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      
      horizontalButton.addStretch(10);
      
      getContentPane().add(baseVertical, 
                          labels[0]);

      getContentPane().add(horizontalButton, 
                           labels[1]);
      
      // Application modality makes setVisible in showDialog block until the dialog is disposed or
      // hidden.
      setModalityType(JDialog.ModalityType.APPLICATION_MODAL); 

      // Closing the window only hides it and leaves confirmed false, so it has the same result as
      // Cancel.
      setDefaultCloseOperation(HIDE_ON_CLOSE);

      setSize(350, 150);
      setTitle(labels[4]);
      
      setLocationRelativeTo(null);

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Shows the dialog.
   */
   
  public void showDialog() {

    try {

      // Cleared before showing, so an OK from an earlier showing does not count for this one.
      confirmed = false;
      
      setVisible(true);
    
      requestFocus();
      
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }
  

  public void handleParameterWidgetChanged(Object source1) {
  }

  public void actionPerformed(ActionEvent event) {

    try {
      if (event.getSource() == okButton) {
        
        // Reverses the index mapping: a selected index of 2 gives a count of 3.
        int count = countCombo.getSelectedIndex() + 1;
        int selectedCount = RefractionModel2.singleton().getModelCount();
        
        // The data is reset only when the count really changes; confirming the same count keeps
        // it, and setModelCount runs in both cases.
        if (selectedCount != count) {
        
          RefractionModel2.singleton().getModelData().reset();
        }
 
        RefractionModel2.singleton().setModelCount(count);
 
        confirmed = true;
        dispose();
      }
      
      // Cancel disposes without touching the model and leaves confirmed false.
      if (event.getSource() == cancelButton) {
        dispose();
      }
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent event) {
  }
  
  @Override
  public void handleGenericObjectListener(Object sender, Object command) {
    
    try {
      if (sender == countCombo) {
        
      }
      
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  private static String[] labels() {
    return LABELS;
  }

  /**
   * Decodes length-prefixed, XOR-masked texts into the target array.
   */

  private static int decode(String data, char firstLength, int key, String[] target, int index) {
    // Segments are read from data: the first has length firstLength, and each later one is
    // preceded by one char holding its length. Each char is XORed with key ^ mask(j), where j
    // restarts at 0 in every segment. The result is interned and stored at target[index++]. The
    // loop ends when position reaches the end of data, and the next free index is returned so that
    // a second call can continue the same array.
    int  position      = 0;
    char segmentLength = firstLength;

    while (true) {
      char[] chars = data.substring(position, position + segmentLength).toCharArray();

      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
      }

      target[index++] = new String(chars).intern();

      position += segmentLength;

      if (position >= data.length()) {
        return index;
      }

      segmentLength = data.charAt(position);
      position++;
    }
  }

  private static int mask(int position) {
    // The mask cycles through seven values by position mod 7, so position 8 uses the same value as
    // position 1.
    switch (position % 7) {
      case 0:
        return 9;
      case 1:
        return 5;
      case 2:
        return 85;
      case 3:
        return 98;
      case 4:
        return 66;
      case 5:
        return 63;
      default:
        return 112;
    }
  }
}
