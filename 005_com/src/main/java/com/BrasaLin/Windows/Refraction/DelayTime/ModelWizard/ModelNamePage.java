/*
 * A wizard page that checks a model name as it is typed and keeps the shared WizardState's name in
 * step with the result. Each edit, checkbox click, page entry and validity check runs
 * validateName. That method clears the stored name, rejects short or non-alphanumeric input, adds
 * a prefix and asks CheckState about the prefixed name. It then stores that name and shows a
 * coloured message. When CheckState returns true, the extra checkbox is shown and must be ticked
 * before the name is accepted. storePage only sets the calculation method, because the name has
 * already been written during validation.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.DelayTime.DelayCalculator;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelNamePage extends LinearLayoutWidget 
	implements ItemListener, ActionListener, WizardPage, DocumentListener {
	
	protected JTextField nameField;
	protected JLabel messageLabel;
	protected JCheckBox visibleCheck;
    /**
     * The message colour used when a name is accepted only because the checkbox is ticked.
     */
    protected Color okColor;
	
	protected WizardState model;

	private static final String[] TEXTS;

	// the texts are stored in two scrambled blocks, each chunk followed by the length of the next one
	static {
		String[] texts = new String[10];
		int count = 0;

		String packed = "";
		// The first chunk's length is given here; each later length is read from the character
		// after each chunk.
		int chunkLength = '(';
		int position = 0;
		while(true) {
			texts[count++] = unscramble(packed.substring(position, position + chunkLength), 51);
			position += chunkLength;
			if(position >= packed.length()) {
				break;
			}
			chunkLength = packed.charAt(position);
			position++;
		}

		packed = "";
		chunkLength = '\u001c';
		position = 0;
		while(true) {
			texts[count++] = unscramble(packed.substring(position, position + chunkLength), 12);
			position += chunkLength;
			if(position >= packed.length()) {
				break;
			}
			chunkLength = packed.charAt(position);
			position++;
		}

		TEXTS = texts;
	}

	private static String unscramble(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for(int index = 0; index < chars.length; index++) {
			int mask;
			switch(index % 7) {
				case 0:
					mask = 38;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 91;
					break;
				case 4:
					mask = 46;
					break;
				case 5:
					mask = 23;
					break;
				default:
					mask = 75;
					break;
			}
			chars[index] = (char)(chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	
	public ModelNamePage(WizardState model) {
		super(Direction.Vertical, 3, null);

    	// This field is replaced in the constructor by the one createSubTextField returns, and
    	// that one is the field that gets the document listener.
    	this.nameField = new JTextField(TEXTS[5]);
    	this.messageLabel = new JLabel("");
    	this.visibleCheck = new JCheckBox(TEXTS[2]);
    	this.okColor = new Color(150, 150, 0);
    	
		try {
			this.model = model;

			this.nameField = this.createSubTextField(TEXTS[9], TEXTS[6], null);
			// Every insert or removal in the name field runs validateName again, so the message
			// and model update as the user types.
			this.nameField.getDocument().addDocumentListener(this);

			this.addComponent(this.messageLabel, 0);
			this.addComponent(this.visibleCheck, 0);
			this.visibleCheck.setSelected(false);
			this.visibleCheck.addActionListener(this);
			this.addStretch(10);

			// Run once so the message and the checkbox's visibility match the starting text before
			// any edit.
			this.validateName();
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}
	

	public boolean validateName() {
		try {
			String name;

			// Cleared first, so any early return leaves the model with an empty name instead of a
			// stale one.
			this.model.name = "";

			name = this.nameField.getText();
			this.messageLabel.setText("");
			
			// A name of 2 characters, such as "ab", fails here before any lookup.
			if(name.length() < 3) {
				this.messageLabel.setForeground(Color.RED);
				this.messageLabel.setText(TEXTS[4]);
				return false;
			}
			
			if(!Tools_Strings.isAlphaNumeric(name, true, false)) {
				this.messageLabel.setForeground(Color.RED);
				this.messageLabel.setText(TEXTS[3]);
				return false;
			}
			
			// The prefixed form is what is looked up, stored in the model and shown in the
			// messages.
			name = TEXTS[1] + name;
			boolean nameExists = CheckState.isAvailable(name, true, true);
			
			try {
				// The checkbox is shown only when the lookup returns true, and hidden again when a
				// later name returns false.
				this.visibleCheck.setVisible(nameExists);
				
				// name already exists
				if(nameExists) {
					// With the checkbox unticked, the name is refused and the model name stays
					// empty.
					if(!this.visibleCheck.isSelected()) {
						this.messageLabel.setForeground(Color.RED);
						this.messageLabel.setText(String.format(TEXTS[7], name));
						return false;
					}

					this.model.name = name;
					this.messageLabel.setForeground(this.okColor);
					this.messageLabel.setText(String.format(TEXTS[0], name));
					return true;
				}
				
				// name unused
				else {
					this.model.name = name;
					this.messageLabel.setForeground(Color.BLUE);
					this.messageLabel.setText(String.format(TEXTS[8], name));
					return true;
				}
			}
			catch(Exception  e) {
				// Rethrown to the outer handler, which reports it and falls through to return
				// false.
				throw e;
			}
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}

		// Reached only after an exception, so a failure counts as an invalid name.
		return false;
	}


	@Override
	public void onPageEntered() {
		try {
			this.validateName();
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == this.visibleCheck) {
				// Ticking or unticking the checkbox changes the outcome for a name that CheckState
				// flagged, so validation is run again.
				this.validateName();
			}
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	@Override
	public boolean isPageValid() {
		// Validity is worked out again from the current text, which also refreshes the message and
		// the model name as a side effect.
		return this.validateName();
	}

	@Override
	public void storePage() {
		try {
			// Only the method is set here; the name is stored by validateName.
			this.model.method = DelayCalculator.Method.Normal;
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void refreshPage() {
	}
	
	@Override
	public void itemStateChanged(ItemEvent event) {
	}
	
	@Override
	public void insertUpdate(DocumentEvent event)  {
		try {
			this.validateName();
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent event)  {
		try {
			this.validateName();
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent event)  {
		try {
			this.validateName();
		}
		catch(Exception  e) {
			ExceptionMonitor.add(e);
		}
	}
}
