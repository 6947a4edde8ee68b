/*
 * A modal form that shows one labelled text field per field name, with OK and Cancel buttons
 * below. The confirmed flag becomes true only when OK is pressed. displayDialog and showMessage
 * reset the flag, then block in setVisible until a button or the close box disposes the dialog.
 * After that, callers read the fields by their position in constructor order. The getters and
 * setters log any failure to ExceptionMonitor and rethrow it, unlike the constructor and the show
 * methods, which only log.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MultiFieldDialog extends JDialog implements ActionListener
  {     
    protected LinearLayoutWidget buttonBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    protected GridLayoutWidget fieldGrid = new GridLayoutWidget(3, null);
    /**
     * Counts the rows added so far and also gives the grid row for the next field.
     */
    protected int fieldCount = 0;
    
    /**
     * These field initializers read resourceStrings. The static initializer fills it before any
     * instance is built, so its entries are already set here.
     */
    protected JButton okButton = new JButton(resourceStrings[2]);
    protected JButton cancelButton = new JButton(resourceStrings[3]);

    /**
     * labels and textFields run in parallel, and entry i of each belongs to the i-th field name.
     */
    protected ArrayList<JLabel> labels = new ArrayList<>();
    protected ArrayList<JTextField> textFields = new ArrayList<>();
    public boolean confirmed = false;
    
    public int getFieldCount()
      {
        return(fieldCount);
      }
    
    
    public MultiFieldDialog(Frame parent, String title, String... fieldNames)
      {
        super(parent, title, true);

        try
          {
            getContentPane().setLayout(new BorderLayout());
            fieldCount = 0;
            
            for (String fieldName : fieldNames)
              {
                JLabel label = new JLabel(fieldName);
                labels.add(label);
                
                JTextField textField =  new JTextField("");
                textFields.add(textField);
                // The post-increment puts the first field in row 0 and leaves fieldCount at 1.
                // With three names, fieldCount ends at 3.
                fieldGrid.addSimple(fieldCount++, label, textField);
              }

            // resourceStrings[0] and [1] serve as the BorderLayout constraints for the grid and
            // the button bar.
            getContentPane().add(fieldGrid, resourceStrings[0]);
            
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonBar.addComponent(okButton, 0);
            buttonBar.addComponent(cancelButton, 0);
            buttonBar.addStretch(10);
      
            getContentPane().add(buttonBar, resourceStrings[1]);
            
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            
            pack();
            // Widens the packed size by 250 pixels and keeps the packed height.
            setSize(getSize().width + 250, getSize().height);
            setLocationRelativeTo(null);
          }
        catch (Exception ex)
          {   ExceptionMonitor.add(ex);
          }       
      }
    
    
    public GridLayoutWidget getFieldGrid()
      {
        return(fieldGrid);
      }
    
    
    /**
     * Shows the form with the OK button relabelled to the message. The new label is never put
     * back, so later displayDialog calls also show it.
     */
    public void showMessage(String message) 
      {
        try
          {
            okButton.setText(message);
            
            // Resets the flag so an earlier confirmation is not read as a new one.
            confirmed = false;
            setVisible(true);
            requestFocus();
          }

        catch (Exception ex)
          {      ExceptionMonitor.add(ex);
          }
      }
    
    
    public void displayDialog()
      {
        try
          {
            confirmed = false;
            setVisible(true);
            requestFocus();
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }        
      }
    

    /**
     * An index outside 0..fieldCount-1 makes ArrayList.get throw. The exception is logged and
     * rethrown to the caller.
     */
    public void setFieldText(int index, String text) throws Exception
      {
        try
          {
            JTextField textField = textFields.get(index);
            textField.setText(text);
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
            throw(ex);
          }
      }
    
    
    public String getFieldText(int index) throws Exception
      {
        try
          {
            JTextField textField = textFields.get(index);
            return(textField.getText());
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
            throw(ex);
          }
      }
    
    
    /**
     * The default and bounds are passed through to Tools_Widget.extractDouble, which reads and
     * parses the field's text.
     */
    public double getFieldDouble(int index, double defaultValue, double minValue, double maxValue) throws Exception
      {
        try
          {
            JTextField textField = textFields.get(index);
            return(Tools_Widget.extractDouble(textField, defaultValue, minValue, maxValue));
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
            throw(ex);
          }
      }
    
    
    public int getFieldInteger(int index, int defaultValue, int minValue, int maxValue) throws Exception
      {
        try
          {
            JTextField textField = textFields.get(index);
            return(Tools_Widget.extractInteger(textField, defaultValue, minValue, maxValue));
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
            throw(ex);
          }
      }
    

    @Override
    public void actionPerformed(ActionEvent e)
      {  
        try
          {
            // The close box disposes through DISPOSE_ON_CLOSE without reaching this method, so, as
            // with Cancel, confirmed stays false.
            if (e.getSource() == okButton)
              {
                confirmed = true;
                dispose();
              }
            else if (e.getSource() == cancelButton)
              {
                dispose();
              } 
          }
        catch (Exception ex)
          {   ExceptionMonitor.add(ex);
          }
      }
    
    
    
/**
 * Holds four entries: two layout constraints and the OK and Cancel labels.
 */
private static final String[] resourceStrings;

  // Decodes the resource strings from two length-prefixed, XOR-masked segments
  static
    {
      String[] strings = new String[4];
      int index = 0;
      String obfuscated =  "";
      int packedLength = "".length();
      int step = 0x6;
      int offset = -1;
      int value = 0x73;
      // Runs two passes, one per segment. The first pass uses an initial step of 6 and base value
      // 0x73. The second uses 0x10 and 0x54, and the loop ends once the second segment is used up.
      while (true)
        {
          // Moves past the length character that stands before each piece after the first. For the
          // first piece it moves from -1 to 0.
          offset++;
          String fragment = obfuscated.substring(offset, offset + step);
          char[] chars = fragment.toCharArray();
          for (int ii = 0; ii < chars.length; ii++)
            {
              int arg;
              switch (ii % 0x7)
                {
                  case 0:  arg = 0x7d; 
                               break;
                  case 1:  arg = 0x14; 
                               break;
                  case 2:  arg = 0x17; 
                               break;
                  case 3:  arg = 0x19; 
                               break;
                  case 4:  arg = 0x6e; 
                               break;
                  case 5:  arg = 0x2c; 
                               break;
                  default: arg = 0x6e;  
                               break;
                }
              // Each character is XORed with the base value combined with a key picked by its
              // position in the piece modulo 7. The position starts at 0 again for each piece.
              chars[ii] = (char) (chars[ii] ^ (value ^ arg));
            }
          strings[index++] = new String(chars).intern();
          offset += step;
          // If text remains, the character at offset gives the length of the next piece.
          if (offset < packedLength)
            { step = obfuscated.charAt(offset);
              continue;
            }
          if (value == 0x54)
            break;
          obfuscated =  "";
          packedLength = "".length();
          step = 0x10;
          offset = -1;
          value = 0x54;
        }
      resourceStrings = strings;
    }



  }
