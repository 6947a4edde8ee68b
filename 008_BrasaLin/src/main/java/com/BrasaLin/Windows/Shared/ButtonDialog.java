package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

/** The ButtonDialog is a simple modal dialog that allows the user to select from a
 * series of options.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ButtonDialog
    extends JDialog
    implements ActionListener
{
    protected LinearLayoutWidget buttonLayout;
    protected ArrayList<JButton> buttons = new ArrayList<>();

    /** Invocation constructor.
     * @param direction The button arrangement direction
     * @param parent The Frame to use for dialog parent
     * @param title The text for the dialog title
     * @param buttons The button strings
     */
    public ButtonDialog(LinearLayoutWidget.Direction direction, Frame parent, String title, String... buttons)
    {
        super(parent,title,true);
        try
        {
            getContentPane().setLayout(new BorderLayout());

            buttonLayout = new LinearLayoutWidget(direction,3,null);
            for (String s : buttons)
            {
                JButton button = new JButton(s);
                button.addActionListener(this);
                this.buttons.add(button);
                buttonLayout.addComponent(button,0);
            }
            getContentPane().add(buttonLayout,layoutConstraint);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            setLocationRelativeTo(null);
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
            selectedIndex =0;
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /** The 0-based index of the button selected by the user.
     */
    public int selectedIndex =0;

    /** The ActionListener responder method invoked when a button is pressed.
     * @param e The ActionEvent describing the action being performed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            for (int i=0; i<buttons.size(); i++)
            {
                if (e.getSource() == buttons.get(i))
                {
                    selectedIndex = i;
                    dispose();
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    private final static String layoutConstraint = decode("", 82);

    /** Decodes an encoded string constant with the given key.
     */
    private static String decode(String encoded, int key)
    {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int mask;
            switch (n % 7)
            {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 112;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 26;
                    break;
                case 4:
                    mask = 5;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[n] = (char) (chars[n] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
