/*
 * Collects a set of integer and decimal settings plus a directory in a modal dialog and copies
 * them into a ParameterTree. The constructor lays out a status and Browse panel, a label and field
 * grid, and a Run and Cancel row; showDialog then blocks until the dialog closes. Run calls
 * saveSettings to read every field into the tree and closes the dialog only once a directory has
 * been chosen, setting accepted to true. Callers then read accepted, getDirectory and
 * getParameters, while labels, keys and titles all come from the static strings table that init
 * fills when the class loads.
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

// ------------------------------------------------------------------------------------------
//    SYNTHETIC SETTINGS DIALOG
// ------------------------------------------------------------------------------------------

public class SyntheticSettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
    {
    // -- GLOBALS

    protected JButton   runButton          = new JButton(strings[55]);
    /**
     * Created here, but replaced later; every label, key and title in this class indexes strings,
     * which is already filled because static initialisers run before any instance fields.
     */
    protected JButton   cancelButton       = new JButton(strings[24]);
    protected JButton   browseButton       = new JButton(strings[40]);
    
    protected JLabel    countLabel          = new JLabel(strings[27]);
    protected JLabel    limitLabel          = new JLabel(strings[17]);
    protected JLabel    sizeLabel           = new JLabel(strings[45]);
    
    protected JLabel    minWidthLabel        = new JLabel(strings[49]);
    protected JLabel    maxWidthLabel        = new JLabel(strings[50]);
    protected JLabel    minHeightLabel       = new JLabel(strings[15]);
    protected JLabel    maxHeightLabel       = new JLabel(strings[21]);
    
    protected JLabel    minDistanceLabel = new JLabel(strings[19]);
    protected JLabel    maxDistanceLabel = new JLabel(strings[18]);   
    
    protected JLabel    firstThresholdLabel     = new JLabel(strings[26]);
    protected JLabel    secondThresholdLabel    = new JLabel(strings[3]);
    protected JLabel    thirdThresholdLabel     = new JLabel(strings[34]);
    
    protected JLabel    firstLevelLabel    = new JLabel(strings[37]);
    protected JLabel    secondLevelLabel    = new JLabel(strings[56]);
    protected JLabel    thirdLevelLabel   = new JLabel(strings[52]);
    protected JLabel    fourthLevelLabel   = new JLabel(strings[25]);
    
    protected JLabel    spacerLabel        = new JLabel(" ");
    
    
    /**
     * Each field's starting text equals the default later passed for it to parameters and to
     * Tools_Widget, so an untouched field yields that same value, for example 1000 for the count.
     */
    protected JTextField countField          = new JTextField(Integer.toString(1000));
    protected JTextField  limitField          = new JTextField(Integer.toString(2000));
    protected JTextField  sizeField           = new JTextField(Integer.toString(500));
    
    protected JTextField minWidthField         = new JTextField(Double.toString(100.0));
    protected JTextField maxWidthField        = new JTextField(Double.toString(800.0));
    protected JTextField minHeightField        = new JTextField(Double.toString(100.0));
    protected JTextField maxHeightField        = new JTextField(Double.toString(800.0));
    protected JTextField minDistanceField      = new JTextField(Double.toString(100000.0));
    protected JTextField maxDistanceField       = new JTextField(Double.toString(100000.0));
    protected JTextField firstThresholdField   = new JTextField(Double.toString(300.0));
    protected JTextField secondThresholdField    = new JTextField(Double.toString(300.0));
    protected JTextField thirdThresholdField        = new JTextField(Double.toString(300.0));
    protected JTextField firstLevelField   = new JTextField(Double.toString(3000.0));
    protected JTextField secondLevelField   = new JTextField(Double.toString(5000.0));
    protected JTextField thirdLevelField  = new JTextField(Double.toString(7000.0));
    protected JTextField fourthLevelField  = new JTextField(Double.toString(9000.0));
    /**
     * bufferField is read and stored by saveSettings like the others, but the constructor never
     * places it in the grid.
     */
    protected JTextField bufferField = new JTextField(Double.toString(2000.0));

    /**
     * Shows the chosen directory; it starts with the empty directory text.
     */
    protected JLabel             statusLabel;

    /**
     * Starts empty, so Run cannot close the dialog until Browse has stored a non-empty value here.
     */
    protected String           directory;
    protected ParameterTree    parameters;

    /**
     * Only Run with a non-empty directory sets this true; showDialog clears it on every showing,
     * so Cancel and the close box leave it false.
     */
    public    boolean          accepted;

    // -- CONSTRUCTOR

    public SyntheticSettingsDialog()
        {
        statusLabel                    = new JLabel("");
        directory                      = "";
        parameters                     = new ParameterTree();
        accepted                       = false;

        try
            {
            getContentPane().setLayout(new BorderLayout());

            // -- SETUP LINEAR LAYOUT

            LinearLayoutWidget controlLayout  = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            controlLayout.addComponent(statusLabel, 30);
            statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            statusLabel.setText(directory);
           
            // Replaces the field's initial button with the one createButton builds and wires to
            // this listener, so the identity test in actionPerformed matches the button that is
            // actually on screen.
            browseButton              = controlLayout.createButton(strings[6], this, 0);
            
            // -- INITIALIZE VALUES

            parameters.int_get(countField,       strings[46],   1000);
            // Each field is paired with a key and a default that matches its starting text, while
            // saveSettings writes under a different set of keys from the table.
            parameters.int_get(limitField,       strings[42],   2000);
            parameters.int_get(sizeField,        strings[33],   500);
            parameters.double_get(minWidthField,        strings[13],   100.0);
            parameters.double_get(maxWidthField,       strings[53],   800.0);
            parameters.double_get(minHeightField,       strings[31],   100.0);
            parameters.double_get(maxHeightField,       strings[11],   800.0);
            parameters.double_get(minDistanceField,     strings[9],   100000.0);
            parameters.double_get(maxDistanceField,      strings[51],   100000.0);
            parameters.double_get(firstThresholdField,  strings[1],   300.0);
            parameters.double_get(secondThresholdField,     strings[32],   300.0);
            parameters.double_get(thirdThresholdField,       strings[4],   300.0);
            parameters.double_get(firstLevelField,  strings[38],   3000.0);
            parameters.double_get(secondLevelField,  strings[16],   5000.0);
            parameters.double_get(thirdLevelField, strings[41],   7000.0);
            parameters.double_get(fourthLevelField, strings[54],   9000.0);
            

            // -- SETUP GRID LAYOUT
            
            GridLayoutWidget gridLayout = new GridLayoutWidget(3, null);
           
            // y advances once per row, so the spacer rows shift every later row down by one; there
            // are nineteen rows in all.
            int y = 0;
            gridLayout.addSimple(y++, countLabel,    countField);  
            gridLayout.addSimple(y++, limitLabel,    limitField);
            gridLayout.addSimple(y++, sizeLabel,     sizeField);
            gridLayout.addSimple(y++, minWidthLabel,   minWidthField);
            gridLayout.addSimple(y++, maxWidthLabel,   maxWidthField);
            gridLayout.addSimple(y++, minHeightLabel,  minHeightField);
            
            
            gridLayout.addSimple(y++, maxHeightLabel,   maxHeightField);
            gridLayout.addSimple(y++, spacerLabel,  spacerLabel);
            gridLayout.addSimple(y++, minDistanceLabel,   minDistanceField);
            
            gridLayout.addSimple(y++, maxDistanceLabel,   maxDistanceField);
            gridLayout.addSimple(y++, spacerLabel,  spacerLabel);
            gridLayout.addSimple(y++, firstThresholdLabel,       firstThresholdField);
            gridLayout.addSimple(y++, secondThresholdLabel,       secondThresholdField);
            gridLayout.addSimple(y++, thirdThresholdLabel,       thirdThresholdField);
            gridLayout.addSimple(y++, spacerLabel,  spacerLabel);
            gridLayout.addSimple(y++, firstLevelLabel,   firstLevelField);
            gridLayout.addSimple(y++, secondLevelLabel,   secondLevelField);
            gridLayout.addSimple(y++, thirdLevelLabel, thirdLevelField);
            gridLayout.addSimple(y++, fourthLevelLabel, fourthLevelField);
           

            // -- SETUP BUTTON LAYOUT

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            buttonLayout.addComponent(runButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);

            // Run and Cancel are wired by hand, unlike Browse, whose listener is passed to
            // createButton.
            runButton      .addActionListener(this);
            cancelButton   .addActionListener(this);
            
            // -- ASSEMBLE CONTENT
            
            getContentPane().add(controlLayout, strings[14]);
            // The three panels are added to the BorderLayout under region names taken from the
            // string table.
            getContentPane().add(gridLayout,    strings[57]);
            getContentPane().add(buttonLayout,  strings[47]);

            // -- CONFIGURE DIALOG

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing with the window button only hides the dialog and never touches accepted, so
            // it reads like Cancel.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();
            // Overrides the packed size with a fixed 350 by 600 window.
            setSize(new Dimension(350, 600));
            setTitle(strings[44]);
            setLocationRelativeTo(null);
            }

        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }
    
  

    // -- SHOW

    public void showDialog()
        {
        try
            {
            // Reset before each showing, so a value left over from an earlier accepted run cannot
            // leak into this one.
            accepted = false;
            
            // Because the dialog is application-modal, this call blocks until Run, Cancel or the
            // close box hides it, so the caller can read the results as soon as showDialog
            // returns.
            setVisible(true);
            requestFocus();
            }
        
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }
    
    // -- SAVE THE SETTINGS TO THE PARAMETER TREE

    public void saveSettings()
        {
        try
            {
            // -- EXTRACT AND SAVE VALUES

            int countVal        = Tools_Widget.extractInteger(countField,        1000,             1,       1000000);
            // Each call passes the field, its default and two limits; countVal uses 1 to 1000000,
            // for example.
            int limitVal        = Tools_Widget.extractInteger(limitField,        2000,             1,       3000000);
            int sizeVal         = Tools_Widget.extractInteger(sizeField,         500,             1,       10000000);

            double minWidthVal      = Tools_Widget.extractDouble(minWidthField,     100.0,     1.0,    1000.0);
            double maxWidthVal      = Tools_Widget.extractDouble(maxWidthField,     800.0,      1.0,    10000.0);
            double minHeightVal       = Tools_Widget.extractDouble(minHeightField,       100.0,    1.0,    1000.0);
            double maxHeightVal       = Tools_Widget.extractDouble(maxHeightField,       800.0,    1.0,    10000.0);
            
            // The distances pass 0.0 and Double.MAX_VALUE as limits, so any non-negative finite
            // number is in range.
            double minDistanceVal  = Tools_Widget.extractDouble(minDistanceField, 100000.0,          0.0,   Double.MAX_VALUE);
            double maxDistanceVal   = Tools_Widget.extractDouble(maxDistanceField,  100000.0,          0.0,   Double.MAX_VALUE);
            
            double firstThresholdVal = Tools_Widget.extractDouble(firstThresholdField, 300.0,            1.0,    1.0e8);
            double secondThresholdVal  = Tools_Widget.extractDouble(secondThresholdField, 300.0,            1.0,    1.0e8);
            double thirdThresholdVal   = Tools_Widget.extractDouble(thirdThresholdField, 300.0,            1.0,    1.0e8);
            
            double firstLevelVal    = Tools_Widget.extractDouble(firstLevelField,    3000.0,           50.0,    1.0e6);
            // The third argument chains on the previous value: a first level of 3000 gives 3001
            // here, and a second level of 5000 then gives 5001 for the third level.
            double secondLevelVal   = Tools_Widget.extractDouble(secondLevelField,   5000.0,           firstLevelVal    +    1.0,    1.0e6);
            double thirdLevelVal    = Tools_Widget.extractDouble(thirdLevelField,   7000.0,           secondLevelVal    +    1.0,    1.0e6);
            double fourthLevelVal   = Tools_Widget.extractDouble(fourthLevelField,  9000.0,           thirdLevelVal + 1.0,    1.0e6);    
               
            // The values are stored under their own keys, which differ from the keys used by the
            // getter calls in the constructor.
            parameters.int_put(strings[0],        countVal);
            parameters.int_put(strings[29],        limitVal);
            parameters.int_put(strings[12],         sizeVal);
            
            parameters.double_put(strings[23],      minWidthVal);
            parameters.double_put(strings[8],       maxWidthVal);
            parameters.double_put(strings[28],       minHeightVal);
            parameters.double_put(strings[22],       maxHeightVal);            
            
            parameters.double_put(strings[20],  minDistanceVal);
            parameters.double_put(strings[5],   maxDistanceVal);
            
            parameters.double_put(strings[35],  firstThresholdVal);
            parameters.double_put(strings[48],   secondThresholdVal);
            parameters.double_put(strings[2],   thirdThresholdVal);
            
            parameters.double_put(strings[39],    firstLevelVal);           
            parameters.double_put(strings[43],    secondLevelVal);
            parameters.double_put(strings[36],    thirdLevelVal);
            parameters.double_put(strings[10],   fourthLevelVal);
            
            // Read last and stored under its own key, with limits 0.0 to 20000.0 and a default of
            // 2000.0.
            double bufferVal    = Tools_Widget.extractDouble(bufferField,  2000.0,         0.0,    20000.0);
            
            parameters.double_put(strings[30],    bufferVal);
            }

        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    // -- EVENT HANDLER

    @Override
    public void actionPerformed(ActionEvent e)
        {
        try
            {
            if (e.getSource() == runButton)
                {
                // Settings are saved before the directory check, so the tree is updated even when
                // the dialog stays open.
                saveSettings();

                // Without a directory the dialog stays visible and Run can be pressed again after
                // Browse.
                if (directory == null || directory.isEmpty())
                    {
                    accepted = false;
                    }

                else
                    {
                    accepted = true;
                    // Closing the dialog lets the blocked setVisible call in showDialog return.
                    dispose();
                    }
                }

            else if (e.getSource() == cancelButton)
                {
                // accepted is not changed here, so it stays false from showDialog.
                dispose();
                }

            else if (e.getSource() == browseButton)
                {
                // The chooser's result is stored even when the path check below fails; the label
                // only changes for an existing path, but Run checks only for a null or empty
                // value.
                directory = Tools_Chooser.getDirectory(strings[7]);

                if (Tools_FileSystem.exists_path(directory))
                    {
                    statusLabel.setText(directory);
                    }
                }
            }

        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    
    // -- EVENT RECEIVER
    
    public void handleGenericObjectListener(Object source, Object data)
        {
        try
            {
            // Any notification from a GenericObjectListener source copies the current fields into
            // the tree without closing the dialog.
            saveSettings();
            }
        
        catch (Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    // -- QUERY DIRECTORY
    
    public String getDirectory()
        {
        return directory;
        }
    
    // -- QUERY PARAMETERS
    
    public ParameterTree getParameters()
        {
        // Returns the dialog's own tree, the same object that saveSettings writes into.
        return parameters;
        }
        
    // -- CONSTANTS
    
    private   static final String[]  strings                = init();

    // -- DECODE STRING TABLE (TWO BLOCKS OF LENGTH-PREFIXED XOR-ENCODED PARTS)

	private static String[] init()
        {
        // Entry j of each part is XORed with key ^ table[j % 7], so the table repeats every seven
        // characters.
        int[] table      = new int[] {13, 66, 3, 96, 49, 104, 111};
        // Room for 58 parts; both blocks together fill the array in order through count.
        String[] result  = new String[58];
        int count        = 0;
        String data      = "";
        int length       = data.length();
        // The length of the first part is given directly; each later part's length is the
        // character that follows the previous part.
        int partLength   = '\t';
        int pos          = -1;
        int key          = 5;
        boolean second   = false;

        while (true)
            {
            // The increment steps past the length character, or from -1 to 0 at the start of a
            // block.
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();

            for (int j = 0; j < chars.length; j++)
                {
                chars[j] = (char) (chars[j] ^ (key ^ table[j % 7]));
                }

            result[count++] = new String(chars).intern();

            pos += partLength;

            // If there is still data after a part, the character at pos holds the next part's
            // length.
            if (pos < length)
                {
                partLength = data.charAt(pos);
                continue;
                }

            // The second block ends the loop; the first only switches to the second block's data,
            // key and first part length.
            if (second)
                {
                return result;
                }

            data       = "";
            length     = data.length();
            // The second block starts with its own part length and key, 101 instead of 5, so the
            // same table gives a different mask.
            partLength = '\u0014';
            pos        = -1;
            key        = 101;
            second     = true;
            }
        }
    }
