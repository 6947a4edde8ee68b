package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings3;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Page of the delay time wizard that selects how the delays are referenced: no offset,
 * zero mean, or "tied to another", in which case another delay object is chosen from a list.
 * 
 */
public class DelayReferencePage extends LinearLayoutWidget 
    implements ItemListener,ActionListener,WizardPage,DocumentListener
{
    /** The settings object this window is editing */
    protected DelayTimeSettings3 settings;
    
    /** Button for having no offset */
    protected JRadioButton noneButton;
    /** Button for the zero mean offset */
    protected JRadioButton zeroMeanButton;
    /** Button for tying to another set of delays */
    protected JRadioButton tieToAnotherButton;
    /** Group for the buttons */
    protected ButtonGroup buttonGroup;
    
    /** Panel for the combo box */
    protected LinearLayoutWidget comboPanel;
    /** Combo box widget */
    protected ComboStringListWrapper stringCombo;
    
    /** Decoded user interface strings */
    private static final String[] labels;
    
    /** Construct the widgets of the page.
     */
    public DelayReferencePage( DelayTimeSettings3 settings )
    {
        super( Direction.Vertical, 3, null );
        
        noneButton = new JRadioButton( labels[0] );
        zeroMeanButton = new JRadioButton( labels[4] );
        tieToAnotherButton = new JRadioButton( labels[2] );
        buttonGroup = new ButtonGroup();
        
        try
        {
            this.settings = settings;
            
            addComponent( noneButton, 0 );
            addComponent( zeroMeanButton, 0 );
            addComponent( tieToAnotherButton, 0 );
            
            // Add buttons to a group.
            buttonGroup.add( noneButton );
            buttonGroup.add( zeroMeanButton );
            buttonGroup.add( tieToAnotherButton );
            
            noneButton.setSelected( true );
            settings.referenceMode = DelayTimeSettings3.DelayTimeMode.None;
            
            noneButton.addActionListener( this );
            zeroMeanButton.addActionListener( this );
            tieToAnotherButton.addActionListener( this );
            
            // Combo box components
            stringCombo = new ComboStringListWrapper();
            comboPanel = createHorizontal( 3, null, 0 );
            comboPanel.addComponent( new JLabel( labels[3] ), 0 );
            comboPanel.addComponent( stringCombo, 10 );
            
            comboPanel.setVisible( false );
            
            addStretch( 10 );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
    
    /** Retrieve the list and fill our list widget. */
    protected void populateList()
    {
        try
        {
            RefractionContext.refreshObjects();
            ArrayList<String> sList = DebugFlags.getObjectNames( labels[1] );
            Collections.sort( sList );
            stringCombo.setStringArray( sList );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
    
    /** Nothing to reset. */
    @Override
    public void reset()
    {
    }
    
    /** Button pressed, update selection.
     * @param ev Event passed on to button.
     */
    @Override
    public void actionPerformed( ActionEvent ev )
    {
        try
        {
            if( noneButton.isSelected() )
                settings.referenceMode = DelayTimeSettings3.DelayTimeMode.None;        
            if( zeroMeanButton.isSelected() )
                settings.referenceMode = DelayTimeSettings3.DelayTimeMode.ZeroMean;
            if( tieToAnotherButton.isSelected() )
                settings.referenceMode = DelayTimeSettings3.DelayTimeMode.TieToAnother;
            
            comboPanel.setVisible( tieToAnotherButton.isSelected() );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
    
    /** Item changes are ignored.
     * @param ev Not used.
     */
    @Override
    public void itemStateChanged( ItemEvent ev )
    {
    }    

    /** Nothing to listen for.
     * @return Always null.
     */
    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }
    
    /** The page is always complete.
     * @return Always true.
     */
    @Override
    public boolean isComplete()
    {
        return true;
    }
    
    /** Save the selected item in this point in time to our master object.
     */
    @Override
    public void applySelection()
    {
        try
        {
            if( noneButton.isSelected() )
                settings.referenceMode = DelayTimeSettings3.DelayTimeMode.None;        
            if( zeroMeanButton.isSelected() )
                settings.referenceMode = DelayTimeSettings3.DelayTimeMode.ZeroMean;
            if( tieToAnotherButton.isSelected() )
                settings.referenceMode = DelayTimeSettings3.DelayTimeMode.TieToAnother;
                    
            settings.referenceName = stringCombo.getSelectedString();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
    
    /** Populate our combo list.
     */
    @Override
    public void onShow()
    {
        try
        {
            populateList();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }        
    }
    
    /** Document changes are ignored. */
    @Override
    public void insertUpdate( DocumentEvent ev )
    {}
    /** Document changes are ignored. */
    @Override
    public void removeUpdate( DocumentEvent ev )
    {}
    /** Document changes are ignored. */    
    @Override
    public void changedUpdate( DocumentEvent ev )
    {}

    /** Undo the XOR scrambling of one string of the table. */
    private static String unscramble( String chunk, int seed )
    {
        char[] chars = chunk.toCharArray();
        for( int i = 0; i < chars.length; i++ )
        {
            int key;
            switch( i % 7 )
            {
                case 0: key = 100; break;
                case 1: key = 93; break;
                case 2: key = 71; break;
                case 3: key = 66; break;
                case 4: key = 16; break;
                case 5: key = 36; break;
                default: key = 26; break;
            }
            chars[i] = (char)( chars[i] ^ ( seed ^ key ) );
        }
        return new String( chars ).intern();
    }

    // Decode the string table: two length-prefixed blocks, each with its own seed.
    static
    {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u001a';
        int pos = -1;
        int seed = 34;
        boolean secondBlock = false;
        while( true )
        {
            pos++;
            String chunk = data.substring( pos, pos + chunkLength );
            decoded[count++] = unscramble( chunk, seed );
            if( ( pos += chunkLength ) < dataLength )
            {
                chunkLength = data.charAt( pos );
                continue;
            }
            if( secondBlock )
                break;
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\u0014';
            pos = -1;
            seed = 54;
            secondBlock = true;
        }
        labels = decoded;
    }
}
