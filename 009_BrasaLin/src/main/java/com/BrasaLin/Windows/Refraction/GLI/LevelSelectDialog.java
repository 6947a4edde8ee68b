/*
 * Presents a modal dialog where the user picks a project level from a combo box and applies it to
 * the RefractionProject singleton. The constructor fills the combo with level numbers, preselects
 * the project's current level and lays out the panels. showDialog resets the confirmed flag and
 * shows the window. On OK, actionPerformed writes the chosen level back, clearing the project's
 * result cache first when the level changes. All labels come from the labels array, which the
 * static initializer fills when the class loads.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class LevelSelectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener {
	/**
	 * Set true only on the OK path and reset to false on every showDialog call, so once the modal
	 * dialog closes it tells whether the user applied a level.
	 */
	protected boolean confirmed = false;
	protected JButton okButton;
	protected JButton cancelButton;
	protected JComboBox levelCombo;

	public LevelSelectDialog() {
		int[] flags = GliSettings.getFlags();
		String[] text = labels;
		okButton = new JButton(text[4]);
		cancelButton = new JButton(text[2]);
		levelCombo = new JComboBox();
		try {
			getContentPane().setLayout(new BorderLayout());
			// Items are the level numbers in ascending order from 1, so an item's index is its
			// level minus one.
			int level = 1;
			while (true) {
				if (level <= 10) {
					String levelText = Integer.toString(level);
					levelCombo.addItem(levelText);
					++level;
					if (flags != null) {
						break;
					}
					continue;
				}
				// Maps the project level to its zero-based index, e.g. level 4 selects index 3,
				// the item "4". A level outside the combo's range makes setSelectedIndex throw,
				// and the catch below then skips the remaining layout steps.
				int currentLevel = RefractionProject.getInstance().getLevel();
				levelCombo.setSelectedIndex(currentLevel - 1);
				break;
			}
			LinearLayoutWidget centerPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget levelGroup = centerPanel.createVertical(3, text[3], 0);
			levelGroup.add(levelCombo);
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonPanel.addStretch(10);
			// text[0] and text[1] serve as the BorderLayout constraints for the level group and
			// the button row.
			getContentPane().add(centerPanel, text[0]);
			getContentPane().add(buttonPanel, text[1]);
			// Application modality makes setVisible(true) in showDialog block until the dialog is
			// disposed or hidden.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setSize(350, 150);
			setTitle(text[5]);
			setLocationRelativeTo(null);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	public void showDialog() {
		try {
			// Cleared before showing so that a value left over from an earlier run cannot read as
			// a confirmation. setVisible returns only after the modal dialog closes.
			confirmed = false;
			setVisible(true);
			requestFocus();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == okButton) {
				// Converts the zero-based selection back to a level, e.g. index 2 gives level 3.
				// The cache is invalidated only when that level differs from the project's, so
				// confirming the same level keeps cached results.
				int selectedLevel = levelCombo.getSelectedIndex() + 1;
				int currentLevel = RefractionProject.getInstance().getLevel();
				try {
					if (currentLevel != selectedLevel) {
						RefractionProject.getInstance().getResultCache().invalidate();
					}
				} catch (Exception exception) {
					throw (exception);
				}
				// The level is written after the invalidation, so an exception from invalidate
				// leaves both the level and confirmed unchanged, and the outer catch logs it.
				RefractionProject.getInstance().setLevel(selectedLevel);
				confirmed = true;
				dispose();
			}
			try {
				// Cancel closes without touching the project, which leaves confirmed false.
				if (event.getSource() == cancelButton) {
					dispose();
				}
			} catch (Exception exception) {
				throw (exception);
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	public void handleGenericObjectListener(Object obj, Object event_data) {
		try {
			if (obj == levelCombo) {
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
	}
	@Override
	public void handleParameterWidgetChanged(Object sender) {

	}
	private static final String[] labels;

	// Decodes the label strings.
	static {
		// Each chunk of the source is XORed character by character with the current key and a mask
		// chosen by index modulo 7, then interned and stored in the next slot. The character after
		// a chunk gives the length of the next chunk. decoded has six slots, so the two sources
		// together must yield no more than six chunks.
		String[] decoded = new String[6];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		char chunkLength = 6;
		int position = -1;
		decode:
		while (true) {
			int key = 27;
			String chunk = source.substring(++position, position + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				for (int index = 0; charCount > index; ++index) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 49;
							break;
						case 1:
							mask = 87;
							break;
						case 2:
							mask = 9;
							break;
						case 3:
							mask = 4;
							break;
						case 4:
							mask = 108;
							break;
						case 5:
							mask = 73;
							break;
						default:
							mask = 125;
							break;
					}
					chars[index] = (char) (chars[index] ^ key ^ mask);
				}
				chunk = new String(chars).intern();
				// Stage -1 reads the first source with key 27 and restarts the outer loop for each
				// chunk. Once that source is used up, the second is read with key 56 at stage 0,
				// and when it is exhausted decoded is published as labels.
				switch (currentStage) {
					case 0:
						decoded[count++] = chunk;
						if ((position += chunkLength) < sourceLength) {
							chunkLength = source.charAt(position);
							key = 56;
							break;
						}
						labels = decoded;
						break decode;
					default:
						decoded[count++] = chunk;
						if ((position += chunkLength) < sourceLength) {
							chunkLength = source.charAt(position);
							continue decode;
						}
						source = "";
						sourceLength = source.length();
						chunkLength = 2;
						position = -1;
						break;
				}
				key = 56;
				chunk = source.substring(++position, position + chunkLength);
				stage = 0;
			}
		}
	}
}
