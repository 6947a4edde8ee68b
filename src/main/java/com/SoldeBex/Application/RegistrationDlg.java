/*
 * Builds a Swing panel that collects two names, an email, a phone number, a three-part key and a
 * consent checkbox, shows text in a scroll pane, and offers buttons to open a file, confirm or
 * cancel. All labels, separators and patterns come from the static strings table, which the static
 * initializer fills at class load, before any constructor runs. On OK, checkFieldStatus colors
 * each field through setFieldStatus and then reads those backgrounds back to reach its verdict.
 * Only if that verdict is true does saveToCookie copy the field texts into the InfoCookie passed
 * to the constructor, after which the enclosing window is hidden. Cancel ends the whole process.
 */
package com.SoldeBex.Application;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

/**
 * Registration Dialog Box 
 */
public class RegistrationDlg extends JPanel {

	/**
	 * cookie stores registration fields 
	 */
	private InfoCookie cookie = null;
	
	/**
	 * checkFieldStatus compares backgrounds against this exact instance with ==, which works only
	 * because setFieldStatus stores this same object and not an equal copy.
	 */
	private final Color errorColor = Color.pink;

	/**
	 * Constructor
	 */
  	public RegistrationDlg(InfoCookie cookie)
	{	
  		// Components are built before the cookie is stored; the order is harmless because the
  		// cookie is read only when OK is clicked.
  		initComponents();
		// A null cookie is not rejected here; it makes saveToCookie throw on OK, and the OK
		// handler catches that, so the window stays open.
		this.cookie = cookie;
	}

	/**
	 * Initialize GUI components
	 */
  	private void initComponents() {
  		
		cancelButton = new JButton();
		okButton = new JButton();
		lastNameLabel = new JLabel();
		lastNameField = new JTextField();
		emailLabel = new JLabel();
		emailField = new JTextField();
		phoneLabel = new JLabel();
		phoneField = new JTextField();
		firstNameLabel = new JLabel();
		firstNameField = new JTextField();
		keyPart1Field = new JTextField();
		keyLabel = new JLabel();
		keyPart2Field = new JTextField();
		keyPart3Field = new JTextField();
		consentLabel = new JLabel();
		consentCheckBox = new JCheckBox();
		eulaScrollPane = new JScrollPane();
		eulaTextPane = new JTextPane();
		warningLabel = new JLabel();
		eulaButton = new JButton();

		//======== this ========

		//---- cancelButton ----
		cancelButton.setText(strings[14]);
		// These handlers listen for mouse clicks rather than action events, so they run on a press
		// and release over the button, not on keyboard activation.
		cancelButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				m_btnCancelMouseClicked(e);
			}
		});

		//---- okButton ----
		okButton.setText(strings[16]);
		okButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				m_btnOKMouseClicked(e);
			}
		});

		//---- lastNameLabel ----
		lastNameLabel.setText(strings[0]);

		//---- emailLabel ----
		emailLabel.setText(strings[5]);

		//---- phoneLabel ----
		phoneLabel.setText(strings[9]);

		//---- firstNameLabel ----
		firstNameLabel.setText(strings[13]);

		//---- keyLabel ----
		keyLabel.setText(strings[6]);

		//---- consentLabel ----
		consentLabel.setText(strings[4]);

		//---- consentCheckBox ----
		consentCheckBox.setText(strings[12]);

		//======== eulaScrollPane ========
		{
			//---- eulaTextPane ----
			eulaTextPane.setText(strings[10]);
			// The text pane is the scroll pane's viewport, so long text scrolls inside the fixed
			// 72-pixel height set in the vertical layout.
			eulaScrollPane.setViewportView(eulaTextPane);
		}

		//---- warningLabel ----
		warningLabel.setForeground(new Color(250, 25, 14));
		// The warning text is drawn in a fixed red, separate from errorColor, which marks only
		// invalid fields.
		warningLabel.setText(strings[8]);

		//---- eulaButton ----
		eulaButton.setText(strings[7]);
		eulaButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				m_btnEULAMouseClicked(e);
			}
		});

		// In the horizontal layout the scroll pane, warning label and three key fields stretch to
		// the full width. The email field is fixed at 243 pixels, and a 134-pixel gap follows the
		// phone and first name labels. The buttons sit right-aligned with a stretchable gap after
		// the file button.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup()
						.addComponent(eulaScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
						.addGroup(layout.createSequentialGroup()
							.addGroup(layout.createParallelGroup()
								.addComponent(keyLabel)
								.addComponent(consentLabel)
								.addComponent(consentCheckBox))
							.addGap(0, 0, Short.MAX_VALUE))
						.addComponent(warningLabel, GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE)
						.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
							.addComponent(eulaButton)
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(okButton)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(cancelButton))
						.addGroup(layout.createSequentialGroup()
							.addGroup(layout.createParallelGroup()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
									.addComponent(lastNameField, GroupLayout.Alignment.LEADING)
									.addComponent(emailLabel, GroupLayout.Alignment.LEADING)
									.addComponent(emailField, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE))
								.addComponent(lastNameLabel))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(layout.createParallelGroup()
								.addGroup(layout.createSequentialGroup()
									.addGroup(layout.createParallelGroup()
										.addComponent(phoneLabel)
										.addComponent(firstNameLabel))
									.addGap(134, 134, 134))
								.addComponent(firstNameField)
								.addComponent(phoneField, GroupLayout.Alignment.TRAILING)))
						.addComponent(keyPart1Field)
						.addComponent(keyPart2Field)
						.addComponent(keyPart3Field, GroupLayout.Alignment.TRAILING))
					.addContainerGap())
		);
		// The vertical layout stacks the rows top to bottom in display order. The name pairs and
		// the email and phone pairs each share a row. Only the warning label can grow vertically,
		// from 24 pixels up.
		layout.setVerticalGroup(
			layout.createParallelGroup()
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(eulaScrollPane, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addGroup(layout.createSequentialGroup()
							.addComponent(lastNameLabel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lastNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(layout.createSequentialGroup()
							.addComponent(firstNameLabel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(firstNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup()
						.addGroup(layout.createSequentialGroup()
							.addComponent(emailLabel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(layout.createSequentialGroup()
							.addComponent(phoneLabel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(phoneField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(keyLabel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(keyPart1Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(keyPart2Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(keyPart3Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(consentLabel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(consentCheckBox)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(warningLabel, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(cancelButton)
						.addComponent(okButton)
						.addComponent(eulaButton))
					.addContainerGap())
		);
	}

  	/**
  	 * Cancel button action listener. Exit program.
  	 */
	private void m_btnCancelMouseClicked(MouseEvent e) {
		// Ends the JVM with status 2 straight away, without hiding the window or touching the
		// cookie.
		System.exit(2);

	}

	/**
	 * OK Button action listener. Save the fields and hide the containing window if all fields are valid.
	 */
	private void m_btnOKMouseClicked(MouseEvent e) {

		try
		{
			// The verdict comes only from the background colors that checkFieldStatus leaves
			// behind.
			Boolean verified = checkFieldStatus();
			if(verified) {
				saveToCookie();
				// If the panel is not inside a window this is null, and the resulting exception
				// goes to ExceptionMonitor instead of escaping the event thread.
				Window windowModal = SwingUtilities.getWindowAncestor(this);
				// The window is hidden, not disposed, so whoever showed it can still read the
				// cookie afterwards.
				windowModal.setVisible(false);
			}
		}
		catch(Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * EULA Button action listener. Copy EULA resource to temp directory and open 
	 */
	private void m_btnEULAMouseClicked(MouseEvent e) {
		
		// Without desktop support the click does nothing, and the user sees no message.
		if (Desktop.isDesktopSupported()){
			
			try {

				// strings[15] names the resource that is copied to a temporary file; a null result
				// skips the open call.
				File eulaFile = Tools_FileSystem.createTempFileFromResource(strings[15]);
				if(eulaFile != null) {

					Desktop desktop = Desktop.getDesktop();
					// Opens the file with the platform's default application for its type.
					// Failures, such as no associated application, are passed to ExceptionMonitor.
					desktop.open(eulaFile);
				}
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}

	/**
	 * Save fields to cookie. Fields include first, last name and contact
	 * information and software licensing.
	 * @throws Exception
	 */
	private void saveToCookie() throws Exception
	{
		// The three key parts are joined with strings[2] and strings[3] between them and stored in
		// the Address field.
		this.cookie.Address = keyPart1Field.getText() + strings[2] + keyPart2Field.getText() + strings[3] + keyPart3Field.getText();
		// firstNameField fills CompanyName and lastNameField fills ContactName, so the cookie
		// names differ from the field names.
		this.cookie.CompanyName = firstNameField.getText();
		this.cookie.ContactName = lastNameField.getText();
		this.cookie.EmailAddress = emailField.getText();
		this.cookie.Phone = phoneField.getText();
		// Stores the checkbox state unchanged; the ternary adds nothing beyond isSelected().
		this.cookie.UseQualavo = consentCheckBox.isSelected() ? true : false;
	}

	/**
	 * Check fields, telephone, email formatting, name minimum length, etc. If no status data
	 * is available, fields that fail the check are accepted anyway.
	 * 
	 * @return true if all fields are accepted
	 */
	private Boolean checkFieldStatus() 
	{
		int[] timeOut = null;

		// Names need at least 2 characters, so a 1-character entry fails.
		if(firstNameField.getText().isEmpty() || firstNameField.getText().length() < 2) 
		{
			setFieldStatus(firstNameField,false);

			// Without status data the field is accepted anyway
			if(timeOut == null)
				setFieldStatus(firstNameField,true);
		}
		else
		{
			setFieldStatus(firstNameField,true);
		}

		if(lastNameField.getText().isEmpty() || lastNameField.getText().length() < 2) 
		{
			setFieldStatus(lastNameField,false);

			// Without status data the field is accepted anyway
			if(timeOut == null)
				setFieldStatus(lastNameField,true);
		}
		else
		{
			setFieldStatus(lastNameField,true);
		}

		// Check Email
		if(emailField.getText().isEmpty() || emailField.getText().length() < 5 || !emailField.getText().contains("") 
			|| !emailField.getText().contains("")) 
		{
			setFieldStatus(emailField,false);

			// Without status data the field is accepted anyway
			if(timeOut == null)
				setFieldStatus(emailField,true);

		}
		else
		{
			setFieldStatus(emailField,true);
		}

		// Check Phone
		String digitString = phoneField.getText().replaceAll(strings[1],"");
		// matches requires the whole remainder to fit the strings[17] pattern, not just part of
		// it.
		if(digitString.isEmpty() || digitString.length() < 6 || !digitString.matches(strings[17])) 
		{
			setFieldStatus(phoneField,false);

			// Without status data the field is accepted anyway
			if(timeOut == null)
				setFieldStatus(phoneField,true);
		}
		else
		{
			setFieldStatus(phoneField,true);
		}

		// Check LicenseKey
		String licenseKey = keyPart1Field.getText() + keyPart2Field.getText() + keyPart3Field.getText();
		if(licenseKey.isEmpty() || licenseKey.length() < 16 || !licenseKey.matches(strings[11])) 
		{
			// All three key fields get one shared status, because the check cannot tell which part
			// is at fault.
			setFieldStatus(keyPart1Field,false);
			setFieldStatus(keyPart2Field,false);
			setFieldStatus(keyPart3Field,false);
			
			// Without status data the fields are accepted anyway
			if(timeOut == null)
			{
				setFieldStatus(keyPart1Field,true);
				setFieldStatus(keyPart2Field,true);
				setFieldStatus(keyPart3Field,true);
			}
		}
		else
		{
			setFieldStatus(keyPart1Field,true);
			setFieldStatus(keyPart2Field,true);
			setFieldStatus(keyPart3Field,true);
		}

		// Only keyPart1Field is tested among the key fields, since all three always carry the same
		// status.
		if(firstNameField.getBackground() == errorColor
		   || lastNameField.getBackground() == errorColor
		   || emailField.getBackground() == errorColor
		   || phoneField.getBackground() == errorColor
		   || keyPart1Field.getBackground() == errorColor)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * setField Color based on use contact entry validity
	 *
	 * @param field  Jfield to update with error status and color change
	 * @param goodOrBad  true is good (OK) and false on bad(Not Ok)
	 */
	private void setFieldStatus(JTextField field, Boolean goodOrBad)
	{
		// A null field is skipped silently, and no color is set.
		if(field == null) return;

		// The field turns white when good and errorColor when bad. The background is the only
		// state this method keeps, and checkFieldStatus reads it back.
		Color newColor = Color.WHITE;
		if(!goodOrBad)
			newColor = errorColor;

		field.setBackground(newColor); 
	}

  	/**
  	 * Created in initComponents; the constructor calls that method, so these fields are set before
  	 * any handler can run.
  	 */
  	private JButton cancelButton;
  	private JButton okButton;
  	private JLabel lastNameLabel;
  	private JTextField lastNameField;
  	private JLabel emailLabel;
  	private JTextField emailField;
  	private JLabel phoneLabel;
  	private JTextField phoneField;
  	private JLabel firstNameLabel;
  	private JTextField firstNameField;
  	private JTextField keyPart1Field;
  	private JLabel keyLabel;
  	private JTextField keyPart2Field;
  	private JTextField keyPart3Field;
  	private JLabel consentLabel;
  	private JCheckBox consentCheckBox;
  	private JScrollPane eulaScrollPane;
  	private JTextPane eulaTextPane;
  	private JLabel warningLabel;
  	private JButton eulaButton;

  	/**
     *  Encoded UI strings, 18 entries, decoded from two length-prefixed packed parts.
     */
    private final static String strings[];
    
    static {
        // The table has 18 slots filled in chunk order. The offset counter advances once per
        // decoded chunk, across both parts.
        String decoded[] = new String[18];
        int offset = 0;
        String data = "";
        int dataLen = "".length();
        // chunkLength starts as the length of the first chunk. Every later length is read from the
        // character in front of its chunk.
        char chunkLength = 13;
        int seed = 13;
        boolean lastPart = false;
        // i starts at -1 so that the increment at the top of the loop lands on index 0 for the
        // first chunk.
        int i = -1;
        while (true) {
            i++;
            if (dataLen == 0) break;
            // With chunkLength 13, the first chunk is indices 0 to 12. Index 13 holds the next
            // length, and the loop's increment moves i to 14, where the next chunk begins.
            char[] chars = data.substring(i, i + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key cycles over seven values by the character's position within its chunk.
                // The position restarts at 0 for each chunk.
                switch (j % 7) {
                    case 0:
                        key = 88;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 60;
                        break;
                    case 4:
                        key = 33;
                        break;
                    case 5:
                        key = 117;
                        break;
                    default:
                        key = 68;
                        break;
                }
                // Each character is XORed with seed ^ key; because XOR is its own inverse, the
                // same step both encodes and decodes.
                chars[j] = (char) (chars[j] ^ (seed ^ key));
            }
            // Interning makes each decoded string share the JVM's single pooled instance of equal
            // text.
            decoded[offset++] = new String(chars).intern();
            i += chunkLength;
            // If characters remain, the one at i is the next chunk's length. The continue then
            // steps past it.
            if (i < dataLen) {
                // next chunk is prefixed by its length
                chunkLength = data.charAt(i);
                continue;
            }
            // After the second part is used up the loop ends. After the first part, the state is
            // reset below to read the second.
            if (lastPart) {
                break;
            }
            // switch to the second packed part
            data = "";
            dataLen = "".length();
            // The second part starts with its own first-chunk length of 2 and seed 56. i is set to
            // -1 again so its first chunk starts at index 0.
            chunkLength = 2;
            seed = 56;
            i = -1;
            lastPart = true;
        }
        // The array is published only after the loop finishes, so strings is never seen
        // half-filled.
        strings = decoded;
    }

}
