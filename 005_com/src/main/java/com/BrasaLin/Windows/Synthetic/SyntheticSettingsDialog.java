/*
 * Gathers integer and floating-point settings and an output directory in a modal dialog and stores
 * the values into a ParameterTree. The constructor builds the widgets with default texts, passes
 * each field to the tree's int_get or double_get with a key and default, and lays out a browse
 * panel, a label and field grid and a button row. OK runs applyValues, which reads every field
 * against bounds and writes the results under keys from the string table, and closes the dialog
 * only once a directory has been chosen. Cancel and the window close leave accepted false. Callers
 * run showDialog, then check accepted and read getDirectory and getParameters.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticSettingsDialog extends JDialog implements ActionListener,GenericObjectListener.Listener
{
    //////////////////////////////////////////////
    // DIALOG PARTICULARS
    //////////////////////////////////////////////
    protected JButton okButton;
    protected JButton cancelButton;
    protected JButton browseButton;

    // ---------- LABELS AND TEXTFIELDS ---------- //
    protected JLabel sizeLabel;
    protected JLabel capacityLabel;
    protected JLabel limitLabel;
    protected JLabel minWidthLabel;
    protected JLabel maxWidthLabel;
    protected JLabel minHeightLabel;
    protected JLabel maxHeightLabel;
    protected JLabel minBytesLabel;
    protected JLabel maxBytesLabel;
    protected JLabel minTimeLabel;
    protected JLabel maxTimeLabel;
    protected JLabel timeoutLabel;
    protected JLabel lowThresholdLabel;
    protected JLabel midThresholdLabel;
    protected JLabel highThresholdLabel;
    protected JLabel topThresholdLabel;
    protected JLabel spacerLabel;
    protected JTextField sizeField;
    protected JTextField capacityField;
    protected JTextField limitField;
    protected JTextField minWidthField;
    protected JTextField maxWidthField;
    protected JTextField minHeightField;
    protected JTextField maxHeightField;
    protected JTextField minBytesField;
    protected JTextField maxBytesField;
    protected JTextField minTimeField;
    protected JTextField maxTimeField;
    protected JTextField timeoutField;
    protected JTextField lowThresholdField;
    protected JTextField midThresholdField;
    protected JTextField highThresholdField;
    protected JTextField topThresholdField;
    protected JTextField ratioField;

    // ---------- LABELS ---------- //
    protected JLabel pathLabel;

    // ---------- VALUES ---------- //
    protected String directory;
    /**
     * Created once per dialog and handed out by getParameters; applyValues writes into this same
     * tree on each call.
     */
    protected ParameterTree parameters;
    /**
     * Reset to false by showDialog and set true only on the OK path once a non-empty directory is
     * set, so it tells the caller whether to use the results.
     */
    public boolean accepted;

    //////////////////////////////////////////////
    // SYNTHETIC SETTINGS DIALOG
    //////////////////////////////////////////////
    public SyntheticSettingsDialog()
    {
    // ---------- WIDGETS ---------- //
        okButton=new JButton(strings[16]);
        cancelButton=new JButton(strings[5]);
        browseButton=new JButton(strings[21]);
        sizeLabel=new JLabel(strings[32]);
        capacityLabel=new JLabel(strings[38]);
        limitLabel=new JLabel(strings[9]);
        minWidthLabel=new JLabel(strings[24]);
        maxWidthLabel=new JLabel(strings[18]);
        minHeightLabel=new JLabel(strings[27]);
        maxHeightLabel=new JLabel(strings[50]);
        minBytesLabel=new JLabel(strings[52]);
        maxBytesLabel=new JLabel(strings[3]);
        minTimeLabel=new JLabel(strings[53]);
        maxTimeLabel=new JLabel(strings[54]);
        timeoutLabel=new JLabel(strings[29]);
        lowThresholdLabel=new JLabel(strings[42]);
        midThresholdLabel=new JLabel(strings[55]);
        highThresholdLabel=new JLabel(strings[13]);
        topThresholdLabel=new JLabel(strings[28]);
        // The same label instance is passed for both cells of each of the three spacer rows.
        spacerLabel=new JLabel(" ");
        // These texts match the defaults given to int_get and double_get below and to the extract
        // calls in applyValues, so changing one default means changing all three places.
        sizeField=new JTextField(Integer.toString(1000));
        capacityField=new JTextField(Integer.toString(2000));
        limitField=new JTextField(Integer.toString(500));
        minWidthField=new JTextField(Double.toString(100));
        maxWidthField=new JTextField(Double.toString(800));
        minHeightField=new JTextField(Double.toString(100));
        maxHeightField=new JTextField(Double.toString(800));
        minBytesField=new JTextField(Double.toString(100000));
        maxBytesField=new JTextField(Double.toString(100000));
        minTimeField=new JTextField(Double.toString(300));
        maxTimeField=new JTextField(Double.toString(300));
        timeoutField=new JTextField(Double.toString(300));
        lowThresholdField=new JTextField(Double.toString(3000));
        midThresholdField=new JTextField(Double.toString(5000));
        highThresholdField=new JTextField(Double.toString(7000));
        topThresholdField=new JTextField(Double.toString(9000));
        ratioField=new JTextField(Double.toString(2000));
        pathLabel=new JLabel("");
        directory="";
        parameters=new ParameterTree();
        accepted=false;

    // ---------- PANELS ---------- //
        try {
            getContentPane().setLayout(new BorderLayout());

            // ---------- BROWSE PANEL ---------- //
            LinearLayoutWidget browse=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
            browse.addComponent(pathLabel,30);
            pathLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            pathLabel.setText(directory);
            // browseButton now refers to the button the browse panel creates with this as
            // listener, and that is the instance the Browse branch of actionPerformed compares
            // against.
            browseButton=browse.createButton(strings[2],this,0);

            // ---------- FIELD SETUP ---------- //
            parameters.int_get(sizeField,strings[20],1000);
            parameters.int_get(capacityField,strings[8],2000);
            parameters.int_get(limitField,strings[43],500);
            parameters.double_get(minWidthField,strings[40],100);
            parameters.double_get(maxWidthField,strings[25],800);
            parameters.double_get(minHeightField,strings[49],100);
            parameters.double_get(maxHeightField,strings[4],800);
            parameters.double_get(minBytesField,strings[56],100000);
            parameters.double_get(maxBytesField,strings[14],100000);
            parameters.double_get(minTimeField,strings[57],300);
            parameters.double_get(maxTimeField,strings[11],300);
            parameters.double_get(timeoutField,strings[47],300);
            parameters.double_get(lowThresholdField,strings[44],3000);
            parameters.double_get(midThresholdField,strings[36],5000);
            parameters.double_get(highThresholdField,strings[30],7000);
            parameters.double_get(topThresholdField,strings[15],9000);

            // ---------- GRID PANEL ---------- //
            GridLayoutWidget options=new GridLayoutWidget(3,null);
            // row is post-incremented on every call, giving 19 consecutive rows, with three spacer
            // rows separating the dimension, byte, time and threshold groups.
            int row=0;
            options.addSimple(row++,sizeLabel,sizeField);
            options.addSimple(row++,capacityLabel,capacityField);
            options.addSimple(row++,limitLabel,limitField);
            options.addSimple(row++,minWidthLabel,minWidthField);
            options.addSimple(row++,maxWidthLabel,maxWidthField);
            options.addSimple(row++,minHeightLabel,minHeightField);
            options.addSimple(row++,maxHeightLabel,maxHeightField);
            options.addSimple(row++,spacerLabel,spacerLabel);
            options.addSimple(row++,minBytesLabel,minBytesField);
            options.addSimple(row++,maxBytesLabel,maxBytesField);
            options.addSimple(row++,spacerLabel,spacerLabel);
            options.addSimple(row++,minTimeLabel,minTimeField);
            options.addSimple(row++,maxTimeLabel,maxTimeField);
            options.addSimple(row++,timeoutLabel,timeoutField);
            options.addSimple(row++,spacerLabel,spacerLabel);
            options.addSimple(row++,lowThresholdLabel,lowThresholdField);
            options.addSimple(row++,midThresholdLabel,midThresholdField);
            options.addSimple(row++,highThresholdLabel,highThresholdField);
            options.addSimple(row++,topThresholdLabel,topThresholdField);

            // ---------- PUSHBUTTON PANEL ---------- //
            LinearLayoutWidget buttons=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            buttons.addComponent(okButton,0);
            buttons.addComponent(cancelButton,0);
            buttons.addStretch(10);

            // ---------- DIALOG ---------- //
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            // The three panels go into the BorderLayout set above, each with a constraint string
            // from the table.
            getContentPane().add(browse,strings[33]);
            getContentPane().add(options,strings[39]);
            getContentPane().add(buttons,strings[10]);
            // APPLICATION_MODAL makes setVisible(true) in showDialog block until the dialog is
            // disposed or hidden.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it without reaching actionPerformed, so accepted keeps
            // the false that showDialog set.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            // pack lays the dialog out first; setSize then replaces the packed size with a fixed
            // 350 by 600.
            pack();
            setSize(new Dimension(350,600));
            setTitle(strings[1]);
            // A null parent centres the dialog on the screen.
            setLocationRelativeTo(null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC SETTINGS DIALOG - SHOW DIALOG MODAL
    //////////////////////////////////////////////
    public void showDialog()
    {
        try {
            // Reset before showing so that an OK from an earlier round does not carry over.
            accepted=false;
            // Because the dialog is modal, this returns only after OK with a directory, Cancel or
            // the window close has ended it.
            setVisible(true);
            requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC SETTINGS DIALOG - APPLY VALUES
    //////////////////////////////////////////////
    public void applyValues()
    {
        try {
            // ---------- VERIFY INFORMATION ---------- //
            int size=Tools_Widget.extractInteger(sizeField,1000,1,1000000);
            int capacity=Tools_Widget.extractInteger(capacityField,2000,1,3000000);
            int limit=Tools_Widget.extractInteger(limitField,500,1,10000000);
            double minWidth=Tools_Widget.extractDouble(minWidthField,100,1,1000);
            double maxWidth=Tools_Widget.extractDouble(maxWidthField,800,1,10000);
            double minHeight=Tools_Widget.extractDouble(minHeightField,100,1,1000);
            double maxHeight=Tools_Widget.extractDouble(maxHeightField,800,1,10000);
            double minBytes=Tools_Widget.extractDouble(minBytesField,100000,0,Double.MAX_VALUE);
            double maxBytes=Tools_Widget.extractDouble(maxBytesField,100000,0,Double.MAX_VALUE);
            double minTime=Tools_Widget.extractDouble(minTimeField,300,1,1E8);
            double maxTime=Tools_Widget.extractDouble(maxTimeField,300,1,1E8);
            double timeout=Tools_Widget.extractDouble(timeoutField,300,1,1E8);
            double lowThreshold=Tools_Widget.extractDouble(lowThresholdField,3000,50,1E6);
            // Thresholds are chained: each lower bound is the previous level's value just read
            // plus one, so with defaults low 3000 gives mid a floor of 3001, mid 5000 gives high a
            // floor of 5001 and high 7000 gives top a floor of 7001.
            double midThreshold=Tools_Widget.extractDouble(midThresholdField,5000,lowThreshold+1,1E6);
            double highThreshold=Tools_Widget.extractDouble(highThresholdField,7000,midThreshold+1,1E6);
            double topThreshold=Tools_Widget.extractDouble(topThresholdField,9000,highThreshold+1,1E6);

            // ---------- SAVE INFORMATION ---------- //
            parameters.int_put(strings[35],size);
            parameters.int_put(strings[0],capacity);
            parameters.int_put(strings[51],limit);
            parameters.double_put(strings[23],minWidth);
            parameters.double_put(strings[41],maxWidth);
            parameters.double_put(strings[19],minHeight);
            parameters.double_put(strings[17],maxHeight);
            parameters.double_put(strings[6],minBytes);
            parameters.double_put(strings[7],maxBytes);
            parameters.double_put(strings[37],minTime);
            parameters.double_put(strings[22],maxTime);
            parameters.double_put(strings[45],timeout);
            parameters.double_put(strings[26],lowThreshold);
            parameters.double_put(strings[31],midThreshold);
            parameters.double_put(strings[46],highThreshold);
            parameters.double_put(strings[48],topThreshold);

            // ---------- ASSIGN REMAINING DEFAULTS ---------- //
            double ratio=Tools_Widget.extractDouble(ratioField,2000,0,20000);
            parameters.double_put(strings[12],ratio);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC SETTINGS DIALOG - ACTION PERFORMED
    //////////////////////////////////////////////
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try {

        // ---------- OKAY ---------- //
            if(event.getSource()==okButton)
            {
                // Values are stored before the directory check, so even a refused OK updates the
                // parameter tree.
                applyValues();
                // Without a directory the dialog stays open, letting the user browse and press OK
                // again.
                if(directory==null||directory.isEmpty()) {accepted=false; return;}
                accepted=true;
                dispose();
                return;
            }

        // ---------- CANCEL ---------- //
            if(event.getSource()==cancelButton)
            {
                // accepted keeps the false set by showDialog, so the caller sees a cancelled
                // dialog.
                dispose();
                return;
            }

        // ---------- BROWSE ---------- //
            if(event.getSource()==browseButton)
            {
                // directory takes the chooser's result whether or not the path exists; only the
                // label update depends on exists_path, and a null or empty result is caught by the
                // OK check.
                directory=Tools_Chooser.getDirectory(strings[34]);
                if(Tools_FileSystem.exists_path(directory)==true) pathLabel.setText(directory);
                return;
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC SETTINGS DIALOG - HANDLE GENERIC OBJECT LISTENER
    //////////////////////////////////////////////
    public void handleGenericObjectListener(Object sender,Object data)
    {
        try {
            // Any notification, whatever its sender or data, writes all field values to the tree
            // again.
            applyValues();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC SETTINGS DIALOG - GET DIRECTORY
    //////////////////////////////////////////////
    public String getDirectory()
    {
        return(directory);
    }

    //////////////////////////////////////////////
    // SYNTHETIC SETTINGS DIALOG - GET PARAMETERS
    //////////////////////////////////////////////
    public ParameterTree getParameters()
    {
        // Returns the dialog's own tree rather than a copy, so later applyValues calls change what
        // the caller holds.
        return(parameters);
    }

    //////////////////////////////////////////////
    // STRINGS
    //////////////////////////////////////////////
    private static final String strings[];

    // Decodes the XOR-encoded string table, read in two parts of length-prefixed chunks
    static
    {
        // 58 slots cover every index up to 57 that the class reads.
        String[] decoded = new String[58];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = 13;
        int position = -1;
        int key = 1;
        boolean lastPart = false;
        while (true) {
            // Moves past the length character that ended the previous pass; starting from -1 the
            // first chunk begins at 0, and with length 13 the next length sits at 13 and the next
            // chunk starts at 14.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 47;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                // The mask comes from the character's index within its chunk, taken modulo 7, and
                // is combined with the current part's key.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The first exhaustion switches to the second part with its own first length and key;
            // the second ends the loop and the table is published.
            if (lastPart) break;
            data = "";
            dataLength = "".length();
            chunkLength = 9;
            position = -1;
            key = 32;
            lastPart = true;
        }
        strings = decoded;
    }
}
