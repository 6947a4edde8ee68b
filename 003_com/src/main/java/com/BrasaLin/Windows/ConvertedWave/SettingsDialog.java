/*
 * Shows a modal settings dialog that loads a ParameterTree from a file under the RefractionContext
 * data path and fills a name field and two numeric fields from it. As the name is edited, document
 * events revalidate it, and OK is enabled only while the name passes every check. The constructor
 * does not return until the dialog is disposed, because showing a modal dialog blocks. After that
 * the caller reads confirmed and the getters. OK sets confirmed to true, while Cancel and closing
 * the window leave it false.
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

public class SettingsDialog extends JDialog
    implements GenericObjectListener.Listener, ActionListener, DocumentListener
  {
    /**
     * Taken from RefractionContext.getInstance() in the constructor and used only to build
     * configPath.
     */
    protected RefractionContext parameters;
    protected JButton           cancelButton,
                                okButton;
    protected JTextField        nameField;
    protected JLabel            statusLabel;
    protected JTextField        offsetField;
    protected JTextField        scaleField;
    /**
     * Built once as the context data path plus texts[0]; the settings tree is read from it during
     * construction.
     */
    protected String            configPath;
    protected ParameterTree     settings;

    /**
     * Only the OK button sets this to true, so Cancel, closing the window or a failed setup all
     * leave it false.
     */
    public boolean confirmed;

    /**
     * Assigned only by the static initializer; every label, settings key and status message in the
     * class indexes into it at a fixed position from 0 to 21.
     */
    private static final String[] texts;

    // Decodes the packed string table.
    static
      {
        // Each chunk's length comes from the character just before it, except the first chunk,
        // whose length is the starting value of chunkLength. Every decoded chunk is interned and
        // stored at the next slot of decoded.
        String[] decoded = new String[ 22 ];
        int      count = 0;
        String   packed = "";
        int      packedLength = ""
                .length();
        char     chunkLength = '\u0014';
        int      position = -1;

        outer:
        while( true )
          {
            // The key differs per pass: this seed applies to the first packed string, and seed 54
            // applies to the second.
            int seed = 96;

            position++;

            String chunk = packed.substring( position, position + chunkLength );
            int    stage = -1;

            while( true )
              {
                char[] chars = chunk.toCharArray();
                int    index = 0;

                while( true )
                  {
                    if( chars.length <= index )
                      {
                        String value = new String( chars ).intern();

                        // Stage -1 handles the first packed string; when it runs out, the loop
                        // switches to the second string with stage 0, which assigns texts and
                        // leaves once its end is reached.
                        switch( stage )
                          {
                            case 0:
                              decoded[ count++ ] = value;
                              if( ( position += chunkLength ) < packedLength )
                                {
                                  chunkLength = packed.charAt( position );
                                  break;
                                }
                              texts = decoded;
                              break outer;
                            default:
                              decoded[ count++ ] = value;
                              if( ( position += chunkLength ) < packedLength )
                                {
                                  chunkLength = packed.charAt( position );
                                  continue outer;
                                }
                              packed = "";
                              packedLength = ""
                                      .length();
                              chunkLength = '\u001f';
                              position = -1;
                              break;
                          }

                        seed = 54;
                        position++;
                        chunk = packed.substring( position, position + chunkLength );
                        stage = 0;
                        break;
                      }

                    int mask;

                    // Masks repeat every seven characters and are combined with the seed; at index
                    // 8, for example, 8 % 7 = 1 gives mask 23, and seed 96 makes the key 96 ^ 23 =
                    // 119.
                    switch( index % 7 )
                      {
                        case 0:
                          mask = 116;
                          break;
                        case 1:
                          mask = 23;
                          break;
                        case 2:
                          mask = 110;
                          break;
                        case 3:
                          mask = 4;
                          break;
                        case 4:
                          mask = 15;
                          break;
                        case 5:
                          mask = 87;
                          break;
                        default:
                          mask = 52;
                          break;
                      }

                    chars[ index ] = (char) ( chars[ index ] ^ ( seed ^ mask ) );
                    index++;
                  }
              }
          }
      }

    /**
     * Reads offsetField again on every call, so it reflects the current text, and hands the
     * parsing to Tools_Widget.extractDouble with the fixed constants -20000.0, -20000.0 and
     * 100000.0.
     */
    public double getOffset()
      {
        double result = Tools_Widget.extractDouble( offsetField, -20000.0, -20000.0, 100000.0 );

        return result;
      }

    /**
     * Like getOffset, but it reads scaleField and passes the constants 1000.0, 100.0 and 20000.0.
     */
    public double getScale()
      {
        double result = Tools_Widget.extractDouble( scaleField, 1000.0, 100.0, 20000.0 );

        return result;
      }

    /**
     * Puts texts[6] in front of the raw field text; if that throws, the exception is recorded and
     * an empty string is returned.
     */
    public String getQualifiedName()
      {
        try
          {
            String  value = nameField.getText();
            String  result = texts[ 6 ] + value;

            return result;
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }

        return "";
      }

    public SettingsDialog()
      {
    	// The components are built before the try block, so the getters and validateName find
    	// non-null fields even when loading or layout fails.
    	cancelButton = new JButton( texts[ 17 ] );
    	okButton = new JButton( texts[ 2 ] );
    	nameField = new JTextField( texts[ 8 ] );
    	statusLabel = new JLabel( " " );
    	offsetField = new JTextField( texts[ 15 ] );
    	scaleField = new JTextField( texts[ 11 ] );
    	settings = new ParameterTree();
    	confirmed = false;

        try
          {
            parameters = RefractionContext.getInstance();
            configPath = parameters.getDataPath() + texts[ 0 ];
            // Reading the file before the fields are filled lets stored values replace the initial
            // texts given at construction.
            settings.read( configPath );

            getContentPane().setLayout( new BorderLayout() );

            LinearLayoutWidget layout      = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, null );
            GridLayoutWidget   gridlayout  = layout.createGridLayoutWidget( 3, 0 );
            int                count       = 0;

            // The post-increment gives the four label and field pairs grid rows 0 to 3, in this
            // order.
            gridlayout.addSimple( count++, new JLabel( texts[ 9 ] ), nameField );
            gridlayout.addSimple( count++, new JLabel( texts[ 4 ] ), statusLabel );
            gridlayout.addSimple( count++, new JLabel( texts[ 13 ] ), offsetField );
            gridlayout.addSimple( count++, new JLabel( texts[ 10 ] ), scaleField );

            // Each lookup supplies a fallback for a missing key: texts[5] for the name, and 1000.0
            // for both numbers.
            nameField.setText( settings.string_get( texts[ 16 ], texts[ 5 ] ) );
            offsetField.setText( Double.toString( settings.double_get( texts[ 1 ], 1000.0 ) ) );
            scaleField.setText( Double.toString( settings.double_get( texts[ 18 ], 1000.0 ) ) );

            // The listener is added after the initial setText, so loading does not trigger
            // validation; the explicit validateName call before showing sets the first state
            // instead.
            nameField.getDocument().addDocumentListener( this );

            LinearLayoutWidget buttons = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );

            buttons.addStretch( 10 );
            buttons.addComponent( okButton, 0 );
            buttons.addComponent( cancelButton, 0 );
            buttons.addStretch( 10 );

            okButton.addActionListener( this );
            cancelButton.addActionListener( this );

            getContentPane().add( layout, texts[ 7 ] );
            getContentPane().add( buttons, texts[ 21 ] );

            // With application modality, setVisible(true) below blocks until actionPerformed or
            // the close button disposes the dialog.
            setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
            setDefaultCloseOperation( DISPOSE_ON_CLOSE );
            pack();
            // After pack() fits the components, the width is enlarged by a fixed 200 pixels and
            // the packed height is kept.
            setSize( getSize().width + 200, getSize().height );
            setTitle( texts[ 19 ] );

            setLocationRelativeTo( null ); // Centers window on monitor

            validateName();
            setVisible( true );
            requestFocus();
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }
      }

    /**
     * Sets the OK button and status label from the current name, stopping at the first failed
     * check in this order: length, characters, leading digit.
     */
    protected void validateName()
      {
        try
          {
            // OK is disabled first, so any early return below leaves it off and only a full pass
            // turns it back on.
            okButton.setEnabled( false );

            String value = nameField.getText();

            statusLabel.setText( "" );

            // For example, "ab" has length 2 and is rejected here with texts[14], whatever
            // characters it contains.
            if( value.length() < 3 )
              {
                statusLabel.setForeground
                  (
                    Color.red
                  );

                statusLabel.setText( texts[ 14 ] );

                return;
              }

            // The flags true and false are passed unchanged to Tools_Strings.isAlphaNumeric, and
            // their meaning is decided there.
            if( !Tools_Strings.isAlphaNumeric( value, true, false ) )
              {
                statusLabel.setForeground
                  (
                    Color.red
                  );

                statusLabel.setText( texts[ 12 ] );

                return;
              }

            // For example, "1abc" passes the length check, and if it also passes the character
            // check it is rejected here with texts[20].
            if( Tools_Strings.startsWithNumber( value ) )
              {
                statusLabel.setForeground
                  (
                    Color.red
                  );

                statusLabel.setText( texts[ 20 ] );

                return;
              }

            // Only a name that passes every check reaches this point, where the status shows
            // texts[3] plus the name in blue.
            String label
              = texts[ 3 ] + value;

            okButton.setEnabled( true );

            statusLabel.setForeground
              (
                Color.blue
              );

            statusLabel.setText( label );
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }
      }

    /**
     * Typing, deleting and attribute changes in nameField all go through validateName, so the OK
     * button follows each edit.
     */
    public void insertUpdate(DocumentEvent e)
      {
        try
          {
            validateName();
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }
      }

    public void removeUpdate(DocumentEvent e)
      {
        try
          {
            validateName();
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }
      }

    public void changedUpdate(DocumentEvent e)
      {
        try
          {
            validateName();
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }
      }

    /**
     * Returns the context's database, or null once any exception has been recorded.
     */
    protected DatabaseConnection getDatabase()
      {
        try
          {
            DatabaseConnection result = RefractionContext.getInstance().getDatabase();

            return result;
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }

        return null;
      }

    public void handleGenericObjectListener(Object context, Object message)
      {
      }

    /**
     * The event source is compared by reference with the two buttons, and events from any other
     * source are ignored.
     */
    public void actionPerformed( ActionEvent event )
      {
        try
          {
            if( event.getSource() == okButton )
              {
                // The flag is set before dispose() so that it is already true when the blocked
                // constructor call returns to the caller.
                confirmed = true;
                dispose();
              }
            else if( event.getSource() == cancelButton )
              {
                dispose();
              }
          }
        catch( Exception ex )
          {
            ExceptionMonitor.add( ex );
          }
      }
  }
