/*
 * Shows a modal dialog that loads saved parameters from a file under the refraction context's base
 * path and lets the user edit a name, an offset and a rate. Every edit to the name reruns
 * validateName, which enables the confirm button only for an acceptable name and shows the result
 * in the status label. Because the dialog is application-modal, setVisible in the constructor
 * blocks until the dialog is disposed. Callers therefore read confirmed, getOffset, getRate and
 * getPrefixedName after the constructor returns. Confirm sets confirmed; cancel or closing the
 * window leaves it false.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ParameterDialog extends JDialog implements GenericObjectListener.Listener,ActionListener,DocumentListener
{
    /**
     * Set in the constructor from the singleton; it supplies the base path that the parameter file
     * is read from.
     */
    protected RefractionContext refractionHost;

    protected JButton cancelButton, confirmButton;
    protected JTextField nameField;
    protected JLabel statusLabel;
    protected JTextField offsetField;
    protected JTextField rateField;

    protected String filePath;

    /**
     * Filled by read(filePath) in the constructor; its values seed the three text fields before
     * the dialog is shown.
     */
    protected ParameterTree parameters;

    /**
     * Set to true only by the confirm button, just before dispose, so callers can tell confirm
     * apart from cancel or a window close.
     */
    public boolean confirmed;

    /**
     * Parses the current text of offsetField on each call, so the result reflects whatever the
     * user left in the field when the dialog closed.
     */
    public double getOffset()
    { return Tools_Widget.extractDouble(offsetField,-20000.0,-20000.0,100000.0); }

    public double getRate()
    { return Tools_Widget.extractDouble(rateField,1000.0,100.0,20000.0); }

    /**
     * Builds the result from a fixed table prefix plus the raw field text, without trimming it; if
     * anything throws, the exception is logged and an empty string is returned.
     */
    public String getPrefixedName()
    {
        try
        {
            String s = nameField.getText();

            return strings[15]+s;
        }
        catch(Exception e)
        { ExceptionMonitor.add(e); }

        return "";
    }

    /**
     * The widgets and the parameter tree are created before the try block, so the getters still
     * work on default text even if reading the file or building the layout fails.
     */
    public ParameterDialog()
    {
        cancelButton=new JButton(strings[6]);
        confirmButton=new JButton(strings[12]);
        nameField=new JTextField(strings[18]);
        statusLabel=new JLabel(" ");
        offsetField=new JTextField(strings[0]);
        rateField=new JTextField(strings[21]);
        parameters=new ParameterTree();
        confirmed=false;

        try
        {
            this.refractionHost=RefractionContext.getInstance();

            filePath=this.refractionHost.getBasePath()+strings[11];
            parameters.read(filePath);

            this.getContentPane().setLayout(new BorderLayout());


            LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
            GridLayoutWidget grid=layout.createGridLayoutWidget(3,0);
            int row=0;
            grid.addSimple(row++,new JLabel(strings[3]),nameField);
            grid.addSimple(row++,new JLabel(strings[14]),statusLabel);
            grid.addSimple(row++,new JLabel(strings[7]),offsetField);
            grid.addSimple(row++,new JLabel(strings[19]),rateField);

            // The stored values, or their defaults, are written into the fields before the
            // document listener is attached, so this loading does not trigger validation; the
            // explicit validateName call below covers it instead.
            nameField.setText(parameters.string_get(strings[9],strings[13]));
            offsetField.setText(Double.toString(parameters.double_get(strings[20],1000.0)));
            rateField.setText(Double.toString(parameters.double_get(strings[16],1000.0)));

            nameField.getDocument().addDocumentListener(this);

            LinearLayoutWidget buttons=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            buttons.addStretch(10);
            buttons.addComponent(confirmButton,0);
            buttons.addComponent(cancelButton,0);
            buttons.addStretch(10);

            confirmButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(layout,strings[8]);
            getContentPane().add(buttons,strings[1]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            this.pack();
            // After pack sizes the dialog to its content, the width grows by 200 pixels, which
            // gives the text fields room beyond their preferred size.
            this.setSize(this.getSize().width+200,this.getSize().height);
            this.setTitle(strings[10]);
            this.setLocationRelativeTo(null);

            // Runs once before showing the dialog so the confirm button and status match the name
            // loaded from the parameters.
            validateName();
            // For an application-modal dialog this call blocks until dispose, so the constructor
            // returns only after the user has closed the dialog.
            this.setVisible(true);
            this.requestFocus();
        }
        catch(Exception e)
        { ExceptionMonitor.add(e); }
    }

    /**
     * Disables confirm first, so every early return and any caught exception leaves it disabled.
     * The checks run in order: fewer than three characters, then non-alphanumeric, then a leading
     * digit. For example, "ab" fails the length check and shows a red message.
     */
    protected void validateName()
    {
        try
        {
            confirmButton.setEnabled(false);

            String name=nameField.getText();
            statusLabel.setText("");

            if(name.length()<3)
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[2]);
                return;
            }
            if(!Tools_Strings.isAlphaNumeric(name,true,false))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[5]);
                return;
            }
            if(Tools_Strings.startsWithNumber(name))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[4]);
                return;
            }

            // Reached only when all checks pass; the status shows a table prefix followed by the
            // name, in blue, and confirm becomes enabled.
            String filter=strings[17];

            filter+=name;

            confirmButton.setEnabled(true);

            statusLabel.setForeground(Color.blue);
            statusLabel.setText(filter);
        }
        catch(Exception e)
        { ExceptionMonitor.add(e); }
    }

    /**
     * Insert, remove and attribute change all revalidate, so typing, deleting and pasting keep the
     * button state current.
     */
    @Override
    public void insertUpdate(DocumentEvent e)
    {
        try
        { validateName(); }
        catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        try
        { validateName(); }
        catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        try
        { validateName(); }
        catch(Exception ex)
        { ExceptionMonitor.add(ex); }
    }

    /**
     * Returns null if the context or its connection cannot be obtained, so callers must check for
     * null.
     */
    protected DatabaseConnection getConnection()
    {
        try
        { return RefractionContext.getInstance().getDatabaseConnection(); }
        catch(Exception e)
        { ExceptionMonitor.add(e); }

        return null;
    }

    public void handleGenericObjectListener(Object source,Object message)
    {
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            // The event source is compared by identity with the two buttons; any other source is
            // ignored.
            if(ae.getSource()==confirmButton)
            {
                confirmed=true;
                dispose();
            }
            else if(ae.getSource()==cancelButton)
                dispose();
        }
        catch(Exception e)
        { ExceptionMonitor.add(e); }
    }

    /**
     * Filled once by the static block below; entries 0 to 21 supply labels, field defaults,
     * parameter keys, status messages and layout constraints.
     */
    private static final String[]strings;

    // decodes the string table
    static
    {
        // Each table entry is stored as a length character followed by that many characters. Every
        // character is XORed with a key combined with a mask that cycles by position modulo 7. The
        // first source uses key 65 with an initial length of 4; once it is exhausted, the loop
        // switches to a second source with key 76 and an initial length of 5. When the second
        // source runs out, the filled array is assigned to strings.
        String[] s=new String[22];
        int i=0;
        String t="";
        int t2=t
            .length();
        char c=4;
        int l=-1;

      label25:
        for(;;)
        {
            int k=65;
            l++;
            String t3=t.substring(l,l+c);
            int x=-1;

            for(;;)
            {
                char t4[]=t3.toCharArray();
                int t5=t4.length;
                int t6=0;
                for(;;)
                {
                    if(t5<=t6)
                    {
                        String t7=new String(t4).intern();

                        switch(x)
                        {
                        case 0:
                            s[(i++)] = t7;
                            if((l+=c)<t2)
                            {
                                c=t
                                    .charAt(l);
                                break;
                            }
                            strings=s;
                            break label25;
                        default:
                            s[(i++)] = t7;
                            if((l+=c)<t2)
                            {
                                c=t.charAt(l);
                                continue label25;
                            }
                            t="";
                            t2="".length();
                            c=5;
                            l=-1;
                            break;
                        }
                        k=76;
                        l++;
                        t3=t.substring(l,l+c);
                        x=0;
                        break;
                    }
                    int mask=0;

                    switch(t6%7)
                    {
                    case 0:
                        mask=104;
                        break;
                    case 1:
                        mask=55;
                        break;
                    case 2:
                        mask=80;
                        break;
                    case 3:
                        mask=86;
                        break;
                    case 4:
                        mask=41;
                        break;
                    case 5:
                        mask=40;
                        break;
                    case 6:
                        mask=77;
                        break;
                    }

                    // XOR with the same value reverses itself, so this step turns each stored
                    // character back into its text form in place.
                    t4[t6]=((char)(t4[t6]^(k^(char)mask)));
                    t6++;
                }
            }
        }
    }
}
