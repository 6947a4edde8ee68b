/*
 * A horizontal panel with two radio buttons that exclude each other, starting with the first
 * selected. The static initializer fills LABELS with the captions and the text passed to super
 * before any instance exists. selectFirst and selectSecond switch the choice, and getSelectedText
 * returns the chosen caption.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class OptionsPanel extends LinearLayoutWidget
{
    protected JRadioButton first;
    protected JRadioButton second;

    protected ButtonGroup group;

    public OptionsPanel(int amount)
    {
        super(LinearLayoutWidget.Direction.Horizontal,0,LABELS[3]);

        this.first=new JRadioButton(LABELS[2]);
        this.second=new JRadioButton(LABELS[1]);

        // Putting both buttons in one ButtonGroup means that selecting one clears the other, so
        // the select methods need no explicit deselect.
        this.group=new ButtonGroup();

        try
        {
            this.addComponent(this.first,0);
            this.addComponent(this.second,0);
            this.addStretch(10);

            this.group.add(this.first);
            this.group.add(this.second);

            this.first.setSelected(true);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void selectSecond()
    {
        try
        {
            this.second.setSelected(true);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void selectFirst()
    {
        try
        {
            this.first.setSelected(true);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public String getSelectedText()
    {
        try
        {
            // Any state where second is not selected returns the first caption, including the case
            // where neither is selected.
            if(this.second.isSelected())
                return this.second.getText();
            else
                return this.first.getText();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return LABELS[0];
        }
    }

    private static final String[] LABELS;
    static
    {
        String[] labels=new String[4];
        // count is the next free slot. The second unpack continues from where the first stopped,
        // so more than four parts in total would overflow the array.
        int count=0;

        count=unpack("",6,7,labels,count);
        count=unpack("",4,118,labels,count);

        LABELS=labels;
    }

    // Splits a packed string into length-prefixed parts and decodes each one.
    private static int unpack(String packed,int length,int key,String[] target,int count)
    {
        // The first part's length comes from the argument, and after each part the next char gives
        // the following length. For example, with length 6, chars 0 to 5 form a part and char 6
        // holds the next length n, so the next part is chars 7 to 6+n.
        int position=0;
        while(true)
        {
            target[count++]=decode(packed.substring(position,position+length),key);
            position+=length;
            if(position>=packed.length())
                return count;
            length=packed.charAt(position);
            position++;
        }
    }

    private static String decode(String part,int key)
    {
        char[] chars=part.toCharArray();
        int[] keys={44,93,19,119,7,79,99};
        for(int x=0;x<chars.length;x++)
            chars[x]^=(char)(key^keys[x%7]);
        return new String(chars).intern();
    }

}
