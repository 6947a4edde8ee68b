/*
 * Provides the wizard page where the user names a delay-time result, and checks that name again
 * after every text edit, checkbox click, refresh and completeness query. Each check runs
 * validateName, which clears settings.name and rejects names shorter than three characters or
 * failing Tools_Strings.isAlphaNumeric. It then prefixes the name with a fixed table entry and
 * asks DataRangeLoader.isAvailable about it. When that call returns true, the name is accepted
 * only after the user ticks the checkbox that appears; otherwise it is accepted at once.
 * settings.name is set only on an accepting path, while saveSettings writes only the mode.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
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

public class DelayTimeNamePage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener {

    /**
     * Settings object that receives the accepted name from validateName and the mode from
     * saveSettings; assigned in the constructor.
     */
    protected DelayTimeSettings settings;
    
    protected JTextField nameField;
    protected JLabel statusLabel;
    protected JCheckBox availableCheck;
    /**
     * Olive colour used for the status text when a name is accepted only because the checkbox is
     * ticked.
     */
    protected Color validColor;


    public DelayTimeNamePage(DelayTimeSettings settings) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        // Init variables
        nameField = new JTextField(strings[5]);
        statusLabel = new JLabel("");
        availableCheck = new JCheckBox(strings[4]);
        validColor = new Color(150, 150, 0);

        try {
            this.settings = settings;

            // Create text field
            nameField = this.createSubTextField(strings[7], strings[6], null);
            // With the page as document listener, every insert, removal or attribute change in the
            // text reruns validateName.
            nameField.getDocument().addDocumentListener(this);

            // Add controls
            this.addComponent(statusLabel, 0);
            this.addComponent(availableCheck, 0);
            // The checkbox starts unticked, so a name for which isAvailable returns true is
            // rejected until the user ticks it.
            availableCheck.setSelected(false);
            availableCheck.addActionListener(this);

            this.addStretch(10);
            
            // Validate name
            this.validateName();

        } catch (Exception e) {
            ExceptionMonitor.add(e);            
        }    	
    }

    
    public void refresh() {
    	try {
    		this.validateName();
    	} catch (Exception e) {
    		ExceptionMonitor.add(e);
    	}
    }
    
    
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == availableCheck) {
                this.validateName();
            }
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }

    
	@Override
    public void itemStateChanged(ItemEvent e) {
	}


	@Override
    public GenericObjectListener getListener() {
	    return null;
    }


	@Override
    public boolean isPageComplete() {
	    // Completeness is recomputed on each call, which also refreshes the label and rewrites
	    // settings.name as a side effect.
	    return this.validateName();
    }


	@Override
    public void saveSettings() {
	    try {
	        // Only the mode is stored here, because validateName has already written the name.
	        settings.mode = DelayTimeSettings.Mode.Normal;
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
	}


	@Override
    public void reloadData() {
    }


	// Custom Methods
    public boolean validateName() {
    	try {
            // Cleared first so that every rejecting branch, and any caught exception, leaves
            // settings.name empty.
            settings.name = "";
            
            String buf = nameField.getText();
    		statusLabel.setText("");
    		
    		// A two-character entry such as "ab" has length 2 and stops here with the short-name
    		// message.
    		if (buf.length() < 3) {
    			statusLabel.setForeground(Color.red);
        		statusLabel.setText(strings[8]); 
    			return false;
    		}
    		
    		if (Tools_Strings.isAlphaNumeric(buf, true, false) == false) {
    			statusLabel.setForeground(Color.red);
        		statusLabel.setText(strings[3]);
        		return false;
    		}
    		
    		// The prefixed form is what gets looked up, stored in settings.name and shown in the
    		// status messages.
    		buf = strings[1] + buf;
    		// The result decides both whether the checkbox is visible and which branch below runs.
    		boolean exists = DataRangeLoader.isAvailable(buf, true, true);
    		availableCheck.setVisible(exists);    		
    		if (exists) {
    		    // With the checkbox ticked the prefixed name is accepted and shown in validColor
    		    // instead of red.
    		    if (availableCheck.isSelected()) {
    	            settings.name = buf;

    		        statusLabel.setForeground(validColor);
    	    		statusLabel.setText(String.format(strings[2], buf));
    	    		return true;
    		    }
    		    
                statusLabel.setForeground(Color.red);
	    		statusLabel.setText(String.format(strings[0], buf));
	    		return false;
    		}
    		
            // When isAvailable returns false the prefixed name is accepted without the checkbox.
            settings.name = buf;
    		statusLabel.setForeground(Color.blue);
    		statusLabel.setText(String.format(strings[9], buf));
    		return true;
    		
    	} catch (Exception e) {
    		ExceptionMonitor.add(e);
    		return false;
    	}
    }

    
    // DocumentListener Interface
    @Override
    public void insertUpdate(DocumentEvent e) {
    	try {
    		this.validateName();
    	} catch (Exception e2) {
    		ExceptionMonitor.add(e2);
    	}	    
    }

    
	@Override
    public void removeUpdate(DocumentEvent e) {
		try {
    		this.validateName();
    	} catch (Exception e2) {
    		ExceptionMonitor.add(e2);
    	}
    }

	
	@Override
    public void changedUpdate(DocumentEvent e) {
		try {
    		this.validateName();
    	} catch (Exception e2) {
    		ExceptionMonitor.add(e2);
    	}
    }
    

    // Static Variables
	private static final String[] strings;

	// decodes the string table; each encoded block is a run of parts, each preceded by its length
	static {
		// Fills the ten-entry table: each character of a part is XORed with the block seed o XORed
		// with one of seven keys chosen by its position modulo 7; the character after each part
		// gives the next part's length, and once the first block is used up, a second block with
		// its own seed and first length is read before the table is published.
		String[] r = new String[10];
		int i = 0;
		String s = "";
		int n = s.length();
		char c = ' ';
		int p = -1;
		int o = 93;
		boolean lastBlock = false;

		while (true) {
			// DECRYPT BUFFER
			++p;
			String s2 = s.substring(p, p + c);
			char[] ca = s2.toCharArray();

			for (int x = 0, y = ca.length; y > x; ++x) {
				int r2 = 7;
				switch (x % r2) {
				case 0:
					r2 = 101;
					break;
				case 1:
					r2 = 20;
					break;
				case 2:
					r2 = 104;
					break;
				case 3:
					r2 = 51;
					break;
				case 4:
					r2 = 83;
					break;
				case 5:
					r2 = 41;
					break;
				default:
					r2 = 121;
				}
				ca[x] = (char) (ca[x] ^ (o ^ r2));
			}

			// BUILD FRAGMENT
			String s3 = new String(ca).intern();
			r[(i++)] = s3;
			p = p + c;
			if (p < n) {
				c = s.charAt(p);
				continue;
			}
			if (lastBlock) {
				strings = r;
				break;
			}
			s = "";
			n = s.length();
			c = '$';
			p = -1;
			o = 92;
			lastBlock = true;
		}
	}
}
