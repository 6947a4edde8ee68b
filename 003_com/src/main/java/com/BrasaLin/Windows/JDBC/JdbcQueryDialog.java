/*
 * A modal Swing dialog lets the user pick a table name or a saved query into a text field, shows
 * the SQL built from that text in read-only fields, and runs it on a DatabaseConnection. The
 * constructor picks one of two layouts from the app type, the connection's identity and the mode
 * string: two execute buttons with an optional confirmation, or a single button. Edits to the
 * query field rebuild the displayed SQL through the document callbacks, and button clicks run,
 * save or close through actionPerformed. All labels, keys and SQL prefixes come from a static
 * string table that the class's static initializer fills before any instance exists. Each handler
 * catches its own exceptions and passes them to ExceptionMonitor.add.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.BrasaLin.Windows.JDBC.QuerySource.QueryResultListener;

/**
 * The dialog registers itself as the listener for its own controls, so each shared handler tells
 * the controls apart by comparing the event source with the field references.
 */
public class JdbcQueryDialog extends JDialog implements ActionListener, ListSelectionListener, ItemListener, DocumentListener, QueryResultListener  {

	protected LinearLayoutWidget buttonBar = new LinearLayoutWidget( Direction.Horizontal, 3, null );

	/**
	 * Instance field initializers read the static strings table, which is safe because the static
	 * block fills it when the class is initialized, before any constructor runs.
	 */
	protected JButton closeButton = new JButton( strings[ 30 ] );

	protected JList tableList = new JList();
	/**
	 * Entries must stay in the same order as tableList's data, because valueChanged maps a
	 * selected list index straight back into this list.
	 */
	protected ArrayList<String> tableNames = new ArrayList<String>();

	protected JList savedQueryList = new JList();
	/**
	 * Kept in step with savedQueryList by index; loadSavedQueries replaces both together.
	 */
	protected ArrayList<String> savedQueries = new ArrayList<String>();

	protected JTextField queryField = new JTextField( "" );

	/**
	 * These read-only fields hold exactly the text the execute methods send to the database, so
	 * what the user sees is what runs.
	 */
	protected JTextField primarySqlField = new JTextField( "" );
	protected JTextField secondarySqlField = new JTextField( "" );
	protected JTextField simpleSqlField = new JTextField( "" );

	protected JButton primaryExecuteButton = new JButton( strings[ 32 ] );
	protected JButton secondaryExecuteButton = new JButton( strings[ 20 ] );
	protected JCheckBox confirmCheckBox = new JCheckBox( strings[ 11 ] );
	protected JButton simpleExecuteButton = new JButton( strings[ 6 ] );

	protected JLabel statusLabel = new JLabel( " ", SwingConstants.CENTER );

	protected GridLayoutWidget gridPanel = new GridLayoutWidget( 3, null );

	protected LinearLayoutWidget mainPanel = new LinearLayoutWidget( Direction.Vertical, 3, null );

	protected com.BrasaLin.JDBC.DatabaseConnection database;

	protected String mode;

	/**
	 * Set once in the constructor; it decides which grid layout is built and which update method
	 * the document callbacks call.
	 */
	protected boolean refractionMode = false;
	protected JButton saveButton;

	protected boolean firstModeMatch = false;
	protected boolean secondModeMatch = false;

	/**
	 * Re-entrancy guard: clearing the other list's selection inside valueChanged fires
	 * valueChanged again, and this flag makes that nested call return at once.
	 */
	protected boolean selectionBusy = false;

	/**
	 * Results for the caller, set only by acceptAndClose and read after the modal dialog has
	 * closed.
	 */
	public boolean confirmed = false;
	public String enteredQuery = "";

	public JdbcQueryDialog( String mode, Frame parent, String title, com.BrasaLin.JDBC.DatabaseConnection db )
	{
		// The dialog is modal, so setVisible(true) at the end of this constructor blocks until the
		// dialog is disposed.
		super( parent, title, true );
		try
		{
			if( AppType.isRefraction() )
			{
				RefractionContext rc = RefractionContext.getInstance();
				// The refraction layout requires the very same connection object (reference
				// equality) as the shared context holds, not just an equal one.
				if( db == rc.getDatabase() )
				{
					firstModeMatch = mode.equalsIgnoreCase( strings[ 24 ] );
					secondModeMatch = mode.equalsIgnoreCase( strings[ 3 ] );
					refractionMode = firstModeMatch || secondModeMatch;
				}
			}
			// The velocity check tests only the mode; it runs after the refraction check, so if
			// both app types were true its result would overwrite the earlier flags.
			if( AppType.isVelocity() )
			{
				firstModeMatch = mode.equalsIgnoreCase( strings[ 7 ] );
				secondModeMatch = mode.equalsIgnoreCase( strings[ 37 ] );
				refractionMode = firstModeMatch || secondModeMatch;
			}

			database = db;
			this.mode = mode;

			// get content pane, set layout
			getContentPane().setLayout( new BorderLayout() );
			getContentPane().add( mainPanel, strings[ 12 ] );

			// add table names to table list
			tableNames.add( strings[ 2 ] );
			tableNames.add( strings[ 27 ] );
			tableNames.add( strings[ 38 ] );
			tableNames.add( strings[ 0 ] );

			// add list of table names
			mainPanel.createLabel( strings[ 35 ], 2, 0 );
			mainPanel.addComponent( new JScrollPane( tableList ), 10 );
			tableList.setListData( tableNames.toArray() );
			tableList.addListSelectionListener( this );
			tableList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			// add list of saved queries
			mainPanel.createLabel( strings[ 13 ], 2, 0 );
			mainPanel.addComponent( new JScrollPane( savedQueryList ), 20 );
			savedQueryList.setListData( savedQueries.toArray() );
			savedQueryList.addListSelectionListener( this );
			savedQueryList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			// add query entry
			mainPanel.createLabel( strings[ 36 ], 2, 0 );
			mainPanel.addComponent( queryField, 0 );
			queryField.getDocument().addDocumentListener( this );

			// add grid of buttons, check box, and sql text fields
			mainPanel.addComponent( gridPanel, 0 );
			// This block and the next are mutually exclusive because refractionMode does not
			// change between them; the status label lands in grid row 2 here and row 1 in the
			// simple layout.
			if( refractionMode )
			{
				// in refraction mode, two execute buttons, with an optional
				// confirmation box are added
				// the full SQL statements are displayed in read-only text
				// fields, so the user can see what will be executed
				gridPanel.addComponent( primarySqlField, 0, 0, 1.0, 10.0 );
				gridPanel.addComponent( primaryExecuteButton, 0, 1, 1.0, 0.0 );

				gridPanel.addComponent( secondarySqlField, 1, 0, 1.0, 10.0 );
				gridPanel.addComponent( secondaryExecuteButton, 1, 1, 1.0, 0.0 );

				gridPanel.addComponent( confirmCheckBox, 2, 1, 1.0, 0.0 );
				// Confirmation starts switched on, so a click asks before running unless the user
				// unticks it.
				confirmCheckBox.setSelected( true );

				gridPanel.addComponent( statusLabel, 2, 0, 1.0, 10.0 );

				primaryExecuteButton.addActionListener( this );
				secondaryExecuteButton.addActionListener( this );

				primarySqlField.setEditable( false );
				secondarySqlField.setEditable( false );
			}

			if( !refractionMode )
			{
				// in non-refraction mode, there is one execute button without
				// optional confirmation box
				// the full SQL statement is displayed in a read-only text
				// fields, so the user can see what will be executed
				gridPanel.addComponent( simpleSqlField, 0, 0, 1.0, 10.0 );
				gridPanel.addComponent( simpleExecuteButton, 0, 1, 1.0, 0.0 );

				gridPanel.addComponent( statusLabel, 1, 0, 1.0, 10.0 );

				simpleExecuteButton.addActionListener( this );

				simpleSqlField.setEditable( false );
			}

			// add save button
			buttonBar.addComponent( closeButton, 0 );
			buttonBar.addStretch( 12 );
			// The save button is created by the button bar with this dialog as its listener, and
			// the reference is kept so actionPerformed can recognise it.
			saveButton = buttonBar.createButton( strings[ 10 ], this, 0 );
			
			closeButton.addActionListener( this );
			
			// load saved queries
			loadSavedQueries();

			getContentPane().add( buttonBar, strings[ 9 ] );
			setDefaultCloseOperation( DISPOSE_ON_CLOSE );

			setSize( 950, 780 );
			setLocationRelativeTo( null );
			setVisible( true );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	public void loadSavedQueries()
	{
		try
		{
			// Reassigning savedQueries and resetting the list data together keeps the indexes used
			// in valueChanged pointing at the entries on screen.
			savedQueries = SharedApplicationData.singleton().getListSQL( strings[ 33 ] );
			savedQueryList.setListData( savedQueries.toArray() );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public void itemStateChanged( ItemEvent ev )
	{

	}

	@Override
	public void valueChanged( ListSelectionEvent ev )
	{
		try
		{
			// The early return skips the reset at the end of this method, so only the outermost
			// call clears the flag.
			if( selectionBusy )
				return;
			selectionBusy = true;

			if( ev.getSource() == tableList )
			{
				int selectedIndex = tableList.getSelectedIndex();
				if( selectedIndex >= 0 )
				{
					queryField.setText( tableNames.get( selectedIndex ) );
				}
				// Clearing the other list's selection keeps only one list highlighted, so the
				// query field always matches the visible selection.
				savedQueryList.clearSelection();
			}
			if( ev.getSource() == savedQueryList )
			{
				int selectedIndex = savedQueryList.getSelectedIndex();
				if( selectedIndex >= 0 )
				{
					queryField.setText( savedQueries.get( selectedIndex ) );
				}
				tableList.clearSelection();
			}
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
		// Runs even after a caught exception, so a failure cannot leave the guard stuck on.
		selectionBusy = false;
	}

	protected void executePrimary()
	{
		try
		{
			if( confirmCheckBox.isSelected() )
			{
				// present confirmation dialog
				int select = JOptionPane.showConfirmDialog( this, strings[ 22 ], strings[ 16 ], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null );
				// Any answer other than OK, including closing the prompt, aborts without running
				// anything.
				if( select != JOptionPane.OK_OPTION )
					return;
			}

			// now execute
			String sql = "";
			{
				// Runs the displayed text, which updateButtonStates built as a prefix plus the
				// query.
				sql = primarySqlField.getText();
				database.execute( sql );
				// The context is notified only after execute returns normally; if execute throws,
				// control jumps to the catch block and skips the notification.
				if( AppType.isRefraction() )
				{
					RefractionContext rc = RefractionContext.getInstance();
					rc.onPrimarySqlExecuted();
				}
			}
		}
		catch( Exception ex )
		{
			String innerMessage = ex.getMessage();
			ExceptionMonitor.add( ex );

			try
			{
				JOptionPane.showMessageDialog( null, strings[ 5 ], strings[ 21 ], JOptionPane.ERROR_MESSAGE );
			}
			catch( Exception ex2 )
			{
				ExceptionMonitor.add( ex2 );
			}
			return;
		}
	}

	protected void executeSecondary()
	{
		try
		{
			if( confirmCheckBox.isSelected() )
			{
				// present confirmation dialog
				int select = JOptionPane.showConfirmDialog( this, strings[ 4 ], strings[ 28 ], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null );
				if( select != JOptionPane.OK_OPTION )
					return;
			}

			// now execute
			String sql = "";
			{
				sql = secondarySqlField.getText();
				database.execute( sql );
				if( AppType.isRefraction() )
				{
					RefractionContext rc = RefractionContext.getInstance();
					rc.onSecondarySqlExecuted();
				}
			}
		}
		catch( Exception ex )
		{
			String innerMessage = ex.getMessage();

			ExceptionMonitor.add( ex );

			try
			{
				JOptionPane.showMessageDialog( null, strings[ 31 ], strings[ 15 ], JOptionPane.ERROR_MESSAGE );
			}
			catch( Exception ex2 )
			{
				ExceptionMonitor.add( ex2 );
			}
			return;
		}
	}

	/**
	 * The simple path never asks for confirmation.
	 */
	protected void executeSimple()
	{
		try
		{
			// now execute
			String sql = "";
			{
				sql = simpleSqlField.getText();
				database.execute( sql );
			}
		}
		catch( Exception ex )
		{
			String innerMessage = ex.getMessage();

			ExceptionMonitor.add( ex );

			try
			{
				JOptionPane.showMessageDialog( null, strings[ 5 ], strings[ 23 ], JOptionPane.ERROR_MESSAGE );
			}
			catch( Exception ex2 )
			{
				ExceptionMonitor.add( ex2 );
			}
			return;
		}
	}

	@Override
	public void onResult( QuerySource source, String msg )
	{
		try
		{
			// Setting the text fires the document callbacks, so the SQL fields are rebuilt from
			// the new text.
			queryField.setText( msg );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	/**
	 * The caller reads confirmed and enteredQuery once the modal dialog returns.
	 */
	public void acceptAndClose()
	{
		try
		{
			confirmed = true;
			enteredQuery = queryField.getText();

			dispose();
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public void actionPerformed( ActionEvent ev )
	{
		try
		{
			if( ev.getSource() == primaryExecuteButton )
			{
				executePrimary();
				return;
			}
			if( ev.getSource() == secondaryExecuteButton )
			{
				executeSecondary();
				return;
			}
			if( ev.getSource() == simpleExecuteButton )
			{
				// In one particular mode the single button hands the typed query back to the
				// caller instead of running it.
				if( mode.equalsIgnoreCase( strings[ 14 ] ) )
				{
					acceptAndClose();
					return;
				}
				executeSimple();
				return;
			}
			if( ev.getSource() == saveButton )
			{
				String qry = queryField.getText();
				if( qry == null )
					return;
				// Empty text is never saved.
				if( qry.length() < 1 )
					return;

				SharedApplicationData.singleton().appendSQL( strings[ 1 ], qry );
				loadSavedQueries();
			}
			// The save branch has no return, so control falls through to this check, which fails
			// for the save button and ends the handler.
			if( ev.getSource() == closeButton )
			{
				dispose();
				return;
			}
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	protected void updateButtonStates()
	{
		try
		{
			String qry = queryField.getText();
			// The prefix and the query are joined with no separator added, so for query text Q the
			// field shows the prefix immediately followed by Q.
			primarySqlField.setText( strings[ 29 ] + qry );
			secondarySqlField.setText( strings[ 8 ] + qry );
			// The match is case-insensitive; text starting with either prefix disables both
			// buttons and turns the status red, and any other text enables them and shows blue.
			// Before the first edit these updates have not run, so the buttons keep their default
			// enabled state.
			boolean isQuery = Tools_Strings.startsWithIgnoreCase( qry, strings[ 19 ] ) || Tools_Strings.startsWithIgnoreCase( qry, strings[ 18 ] );
			secondaryExecuteButton.setEnabled( !isQuery );
			primaryExecuteButton.setEnabled( !isQuery );
			if( isQuery )
			{
				statusLabel.setText( strings[ 26 ] );
				statusLabel.setForeground( Color.red );
			}
			else
			{
				statusLabel.setText( strings[ 34 ] );
				statusLabel.setForeground( Color.blue );
			}
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	protected void updateSqlField()
	{
		try
		{
			String qry = queryField.getText();
			// For a mode M and query Q, the field shows the first prefix, then M, then the middle
			// text, then Q; the button is re-enabled on every edit whatever the text.
			simpleSqlField.setText( strings[ 17 ] + mode + strings[ 25 ] + qry );
			simpleExecuteButton.setEnabled( true );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public void insertUpdate( DocumentEvent ev )
	{
		try
		{
			// All three document callbacks do the same work, so inserts, removals and attribute
			// changes all refresh the displayed SQL.
			if( refractionMode )
				updateButtonStates();
			else
				updateSqlField();
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public void removeUpdate( DocumentEvent ev )
	{
		try
		{
			if( refractionMode )
				updateButtonStates();
			else
				updateSqlField();
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	@Override
	public void changedUpdate( DocumentEvent ev )
	{
		try
		{
			if( refractionMode )
				updateButtonStates();
			else
				updateSqlField();
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	/**
	 * A table of 39 entries indexed throughout the class; decrypt fills it once in the static
	 * block.
	 */
	private static String[] strings;
	static
	{
		decrypt();
	}

	private static void decrypt()
	{
		// The encoded text is read in chunks: the first chunk is 23 characters long, and the
		// character after each chunk gives the next chunk's length. Each decoded chunk becomes the
		// next table entry.
		String[] str = new String[ 39 ];
		int nextIndex = 0;
		String s = "";
		int end = s.length();
		int mode = 23;
		int key = 111;
		boolean lastPart = false;

		int i = -1;
		//@formatter:off
		while( true )
		{
			// Starting from minus one, the first chunk covers positions 0 to 22. The increment at
			// the top of each later pass steps past the length character, so after a 23-character
			// chunk the length sits at 23 and the next chunk starts at 24.
			i++;
			String crypted = s.substring( i, i + mode );

			final char[] chars = crypted.toCharArray();
			final int charsLength = chars.length;
			for( int k = 0; charsLength > k; k++ )
			{
				final char c = chars[ k ];
				byte xorValue = 0;
				// The mask cycles through seven values by position within the chunk, so positions
				// 0 and 7 share the same mask.
				switch( k % 7 )
				{
					case 0:
						xorValue = 0b1011101;
						break;
					case 1:
						xorValue = 0b1010001;
						break;
					case 2:
						xorValue = 0b1111101;
						break;
					case 3:
						xorValue = 0b1101001;
						break;
					case 4:
						xorValue = 0b10100;
						break;
					case 5:
						xorValue = 0b111;
						break;
					default:
						xorValue = 0b10;
						break;
				}
				// Each character is combined with the current key, itself combined with the
				// position mask.
				final int keyedValue = key ^ xorValue;
				chars[ k ] = (char) ( c ^ keyedValue );
			}
			// Interning lets later comparisons share one instance of each decoded string.
			str[ nextIndex++ ] = new String( chars ).intern();

			if( ( i += mode ) < end )
			{
				// the character after each chunk holds the length of the next chunk
				mode = s.charAt( i );
				continue;
			}
			// After the second part has been consumed the loop ends; otherwise it switches once to
			// that part.
			if( lastPart )
				break;

			// the second encoded part uses its own chunk length and key
			s = "";
			end = s.length();
			// The second part starts with chunk length 8 and key 118, and lastPart ensures this
			// switch happens only once.
			mode = 8;
			key = 118;
			i = -1;
			lastPart = true;
		}
		//@formatter:on

		strings = str;

		return;
	}
}
