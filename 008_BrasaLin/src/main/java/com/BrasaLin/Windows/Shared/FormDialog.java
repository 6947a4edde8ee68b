/*
 * Builds a modal form with one label and one initially empty text field for each label passed in,
 * arranged as grid rows above a row holding an OK and a Cancel button. A caller constructs it, may
 * preset fields with setFieldText, and then calls showDialog or setOkText; because the dialog is
 * modal, these return only after it closes. Afterwards confirmed says whether OK closed it, and
 * the getters read fields by their 0-based position in the label list. Button texts and layout
 * placements come from the strings table, which the static initializer decodes once. Exceptions
 * are reported to ExceptionMonitor, and the field accessors also rethrow them.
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

/** The FormDialog is a simple modal dialog that lets the user fill in a
 * series of labelled text fields.
 */
@SuppressWarnings("FieldCanBeLocal")
public class FormDialog
    extends JDialog
    implements ActionListener
{
    /**
     * Decoded constants, read by position; the static initializer fills this before any instance
     * exists, so the field initializers below can use it.
     */
    private static final String[] strings;

    static
    {
        // Each packed group is one part of the given starting length, then for each further part a
        // single char holding its length followed by that many chars; parts are decoded into this
        // array in order, first group then second.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = 6;
        // Starting at -1 lets the pos++ at the top of each pass land on 0 the first time and step
        // over the length char on later passes.
        int pos = -1;
        do
        {
            pos++;
            String part = packed.substring(pos, pos + partLength);
            decoded[count++] = decode(part, 60);
            pos += partLength;
            // The char right after the current part gives the next part's length; once pos reaches
            // the end the loop stops.
            if (pos < packedLength)
                partLength = packed.charAt(pos);
        }
        while (pos < packedLength);

        // The second group has its own starting length and key, and its results continue at count
        // after the first group's.
        packed = "";
        packedLength = packed.length();
        partLength = 5;
        pos = -1;
        do
        {
            pos++;
            String part = packed.substring(pos, pos + partLength);
            decoded[count++] = decode(part, 25);
            pos += partLength;
            if (pos < packedLength)
                partLength = packed.charAt(pos);
        }
        while (pos < packedLength);

        strings = decoded;
    }

    /** Decodes an encoded string constant with the given key.
     */
    private static String decode(String encoded, int key)
    {
        // Each char is XORed with key ^ mask, where the mask is picked by position modulo 7, so
        // the pattern repeats every seven chars. XOR undoes itself, so the same call with the same
        // key restores the input. intern() returns the pooled instance of the result.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int mask;
            switch (n % 7)
            {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 93;
                    break;
                case 4:
                    mask = 19;
                    break;
                case 5:
                    mask = 125;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[n] = (char) (chars[n] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Instance initializers run before the constructor body, so these widgets already exist when
     * the constructor fills them.
     */
    protected LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
    protected GridLayoutWidget fieldGrid = new GridLayoutWidget(3,null);

    protected JButton okButton = new JButton(strings[3]);
    protected JButton cancelButton = new JButton(strings[0]);

    protected ArrayList<JLabel> labels = new ArrayList<>();
    protected ArrayList<JTextField> fields = new ArrayList<>();

    /**
     * Only the OK button sets this, and both show methods reset it to false.
     */
    public boolean confirmed = false;

    /** Invocation constructor.
     * @param parent The Frame to use for dialog parent
     * @param title The text for the dialog title
     * @param fieldLabels The field labels
     */
    public FormDialog(Frame parent, String title, String... fieldLabels)
    {
        super(parent,title,true);
        try
        {
            getContentPane().setLayout(new BorderLayout());
            // Each row index equals the position in labels and fields, so accessor indexes follow
            // the order of fieldLabels.
            int row = 0;
            for (String s : fieldLabels)
            {
                JLabel label = new JLabel(s);
                labels.add(label);

                JTextField field = new JTextField("");
                fields.add(field);

                fieldGrid.addSimple(row++,label,field);
            }
            getContentPane().add(fieldGrid,strings[1]);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonLayout.addComponent(okButton,0);
            buttonLayout.addComponent(cancelButton,0);
            buttonLayout.addStretch(10);
            getContentPane().add(buttonLayout,strings[2]);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            // Adds 250 pixels to the packed width, because empty text fields pack narrow.
            setSize(getSize().width+250,getSize().height);
            setLocationRelativeTo(null);
        }
        catch (Exception ex)
        {
            // Errors here are only logged, so the dialog can end up partly built.
            ExceptionMonitor.add(ex);
        }
    }

    /** Sets the text of the OK button and makes the modal dialog visible.
     */
    public void setOkText(String okText)
    {
        // Renames the OK button, then shows the dialog exactly as showDialog does, blocking until
        // it closes.
        try
        {
            okButton.setText(okText);
            confirmed = false;
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /** Called to make the modal dialog visible.
     */
    public void showDialog()
    {
        try
        {
            confirmed = false;
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void setFieldText(int index,String text) throws Exception
    {
        try
        {
            // An index outside 0..fields.size()-1 throws IndexOutOfBoundsException, which is
            // logged and rethrown.
            JTextField field = fields.get(index);
            field.setText(text);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    public String getFieldText(int index) throws Exception
    {
        try
        {
            return fields.get(index).getText();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    public double getFieldDouble(int index,double deflt,double min,double max) throws Exception
    {
        try
        {
            // Parsing is left to Tools_Widget.extractDouble with the given default and bounds; the
            // getter adds only logging and rethrowing.
            return Tools_Widget.extractDouble(fields.get(index),deflt,min,max);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    public int getFieldInteger(int index,int deflt,int min,int max) throws Exception
    {
        try
        {
            return Tools_Widget.extractInteger(fields.get(index),deflt,min,max);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /** The ActionListener responder method invoked when a button is pressed.
     * @param e The ActionEvent describing the action being performed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Either button disposes the dialog, which ends the modal wait in the show methods;
            // cancelling or closing the window leaves confirmed false.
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
        {
            ExceptionMonitor.add(ex);
        }
    }
}
