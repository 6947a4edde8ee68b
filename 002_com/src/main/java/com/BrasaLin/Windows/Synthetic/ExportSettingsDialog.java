/*
 * Collects the settings for a shot export in a modal dialog: three chained velocity values, two
 * datum depths and a target file path. The constructor builds the layout, seeds the datum defaults
 * from a range loaded through LoopControl and then shows the dialog. Because the dialog is
 * application-modal, the constructor does not return until the dialog is disposed. actionPerformed
 * handles the three buttons. On OK it reads each field within bounds derived from the previous
 * value or from the range minimum, fills a ShotExport and hands it to the RefractionSession
 * singleton.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ShotExport;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExportSettingsDialog extends JDialog implements ActionListener,GenericObjectListener.Listener
{
    protected JButton okButton;
    protected JButton cancelButton;
    protected JTextField bValueField;
    protected JTextField cValueField;
    protected JTextField dValueField;
    protected JTextField eValueField;
    protected JTextField fValueField;

    protected JTextField filePathField;
    protected FileSelector context;

    protected JButton browseButton;

    /**
     * Loaded once in the constructor and read again on OK, so the datum defaults and the datum
     * bounds share the same base value.
     */
    protected Range_Double valueRange;

    // Label table, decoded from two encoded blocks
    private static final String[] labels;
    /**
     * Fills the label table by XOR-ing each character with the block key combined with a mask that
     * cycles every seven positions.
     */
    static
    {
        String tmp[]=new String[23];
        int i=0;
        String s="";
        int len0=s.length();
        char ch=(char)4;
        int idx=-1;
        int key=94;
        boolean secondBlock=false;
        while(true)
        {
            idx++;
            char ls[]=s.substring(idx,idx+ch).toCharArray();
            for(int j=0;j<ls.length;j++)
            {
                int mask;
                switch(j%7)
                {
                    case 0: mask=96; break;
                    case 1: mask=51; break;
                    case 2: mask=32; break;
                    case 3: mask=18; break;
                    case 4: mask=90; break;
                    case 5: mask=49; break;
                    default: mask=100; break;
                }
                ls[j]=(char)(ls[j]^(key^mask));
            }
            tmp[i++]=new String(ls).intern();
            // The character after each entry gives the next entry's length. When the first block
            // runs out, decoding restarts on the second block with key 58 and a first length of
            // 24, and it stops after that block.
            if((idx+=ch)<len0)
            {
                ch=s.charAt(idx);
                continue;
            }
            if(secondBlock) break;
            s="";
            len0=s.length();
            ch=(char)24;
            idx=-1;
            key=58;
            secondBlock=true;
        }
        labels=tmp;
    }

    public ExportSettingsDialog()
    {
        // The buttons and fields are created outside the try, so they exist even if the layout
        // code below throws.
        okButton=new JButton(labels[8]);
        cancelButton=new JButton(labels[12]);
        bValueField=new JTextField(labels[6]);
        cValueField=new JTextField(labels[0]);
        dValueField=new JTextField(labels[18]);
        eValueField=new JTextField(labels[4]);
        fValueField=new JTextField(labels[16]);
        filePathField=new JTextField("");
        try
        {
            getContentPane().setLayout(new BorderLayout());

            valueRange= LoopControl.loadRange(labels[7],true,true);
            double rangeMin =valueRange.rangeMin();
            // Both ends are truncated to int: a range of 120.7 to 980.2 shows as 120 and 980, with
            // a separator label between them.
            String rangeText=Integer.toString((int)valueRange.rangeMin())+labels[5]+
                    Integer.toString((int)valueRange.rangeMax());

            LinearLayoutWidget vl0=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
            JLabel topLabel=vl0.createLabel(labels[2],0,0);
            topLabel.setForeground(Color.blue);

            GridLayoutWidget g0=vl0.createGridLayoutWidget(3,labels[19],0);
            int i=0;
            g0.addSimple(i++,new JLabel(labels[10]),bValueField);
            g0.addSimple(i++,new JLabel(labels[14]),new JLabel(rangeText));
            g0.addSimple(i++,new JLabel(labels[13]),eValueField);
            g0.addSimple(i++,new JLabel(labels[21]),cValueField);
            g0.addSimple(i++,new JLabel(labels[22]),fValueField);
            g0.addSimple(i++,new JLabel(labels[20]),dValueField);

            // The datum fields start below the range minimum, replacing the label text set
            // earlier: a minimum of 500 gives 300.0 for the top and -300.0 for the bottom.
            eValueField.setText(Double.toString(rangeMin -200));
            fValueField.setText(Double.toString(rangeMin -800));

            LinearLayoutWidget l0=vl0.createHorizontal(3,labels[9],0);
            l0.addComponent(filePathField,10);
            // Disabled, so the path can change only through the browse button.
            filePathField.setEnabled(false);
            browseButton=l0.createButton(labels[15],this,0);

            LinearLayoutWidget l1=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            l1.addComponent(okButton,0);
            l1.addComponent(cancelButton,0);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            l1.addStretch(10);

            getContentPane().add(vl0,labels[1]);
            getContentPane().add(l1,labels[3]);

            Tools_FontChanger.changeSizeOfFont(l1,-2,null,true);
            Tools_FontChanger.changeSizeOfFont(vl0,-2,null,true);

            // Application-modal, so the setVisible call below blocks until dispose is called.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            // Keeps the packed height but fixes the width at 400.
            setSize(400,getSize().height);

            setTitle(labels[17]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch(Exception ex)
        {
            // Any failure while building is reported here, and the dialog is left as far as it was
            // built.
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean isReady()
    {
        return true;
    }

    @Override
    public void handleGenericObjectListener(Object reason,Object parameter)
    {
    }

// ActionListener
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            if(ev.getSource()==browseButton)
            {
                String fileName=Tools_Chooser.getSaveFileName(labels[11]);
                // A null name from the chooser leaves the earlier path unchanged.
                if(fileName==null) return;
                filePathField.setText(fileName);
                return;
            }

            if(ev.getSource()==okButton)
            {
                RefractionSession session=RefractionSession.getInstance();
                // Despite its name, this holds the range minimum, the same base the constructor
                // used for the datum defaults.
                double rangeMax=valueRange.rangeMin();
                ShotExport export=new ShotExport();

                export.velocityLow= Tools_Widget.extractDouble(bValueField,3000,300,10000);
                // Each bound is chained from the value read before it: a low of 3000 limits mid to
                // 3300 through 13000, and mid limits high the same way.
                export.velocityMid= Tools_Widget.extractDouble(cValueField,6000,export.velocityLow +300,
                        export.velocityLow +10000);
                export.velocityHigh= Tools_Widget.extractDouble(dValueField,8000,export.velocityMid +300,
                        export.velocityMid +10000);
                // With a minimum of 500, the top is bounded to -1500 through 400, and the bottom
                // is then bounded to 2000 through 100 below the top.
                export.datumTop= Tools_Widget.extractDouble(eValueField,-2000,rangeMax-2000,rangeMax-100);
                export.datumBottom= Tools_Widget.extractDouble(fValueField,-4000,export.datumTop -2000,export.datumTop -100);

                export.filePath=filePathField.getText();
                // With no path chosen, nothing is applied and the dialog stays open.
                if(export.filePath.isEmpty()) return;

                session.applyExport(export);
                // After dispose, control still reaches the cancel check, which does not match
                // because the source is the OK button.
                dispose();
            }
            if(ev.getSource()==cancelButton)
            {
                dispose();
                return;
            }
        }
        catch(Exception ex)
        {
            // Errors from reading the fields or applying the export are reported here, and the
            // dialog stays open.
            ExceptionMonitor.add(ex);
        }
    }
}
