/*
 * Builds one row of Swing controls for a parameter-tree node inside a caller's GridBag panel and
 * keeps the node's string value in step with those controls. The constructor picks controls from
 * the node: a combo box when the node has options, a radio button for Bool parameters without
 * options, otherwise a text field, plus an on/off toggle for optional non-Bool parameters. Group
 * nodes get a bold label and, when not required, a radio button. Every control reports back to
 * this object through actionPerformed or the document callbacks, which write into the node and
 * then fire a property change to listeners registered with addPropertyChangeListener.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ParameterPanel implements ActionListener, DocumentListener {


    /**
     * Selected means the parameter is in use; it exists for every row and its state goes into each
     * text-field event, but it is only placed on the panel for optional non-Bool parameters.
     */
    JToggleButton _btnSetNotUsed;
    JLabel _lblDescription;
    JTextField _txtValue;
    JComboBox _cmbBox;
    JRadioButton _radioButton;
    ParameterTreeModelNode _node;
    /**
     * Text the user had when switching the parameter off, put back into the field when the toggle
     * is selected again.
     */
    String _sPreviousValue = "";
	int _maxHeight = 20;
	/**
	 * Delivers events to the listeners added through addPropertyChangeListener, with this panel as
	 * the source bean of the support.
	 */
	private final PropertyChangeSupport _pcs = new PropertyChangeSupport(this);
	
	/**
	 * Places the row on grid row iRow of panel: description in column 0, value control in column
	 * 1, toggle or group radio button in column 2.
	 */
	public ParameterPanel(ParameterTreeModelNode node, JComponent panel, int iRow) {

		try {
		    GridBagConstraints gbc = new GridBagConstraints();
			_node = node;
            _sPreviousValue = _node.getStringValue();
			
			// The label, text field, combo and toggle are created for every node kind even when
			// not placed, so later methods use them without null checks.
			_btnSetNotUsed = new JToggleButton("x");
			_lblDescription = new JLabel(_node.ParameterDescription);
			_txtValue = new JTextField(_node.getStringValue());
			_cmbBox = new JComboBox();
			// Editable, so the user can type a value that is not among the options; the typed text
			// arrives through the combo's action event.
			_cmbBox.setEditable(true);
			
			boolean bActivated = _node.getActivated();
			_btnSetNotUsed.setSelected(bActivated);
				
			if (node.NodeType == ParameterTreeModelNodeType.Parameter) {
				if (node.Options != null) {
					
					String sSelected = null;
					
					// Selects the entry equal to the node's value, else the first entry, e.g.
					// options [A, B] with value "C" show A while the node still holds "C". The
					// combo listener is attached only at the end of the constructor, so this
					// selection writes nothing into the node.
					for (String sVal : node.Options) {
						_cmbBox.addItem(sVal);
						if (sVal.equals(node.getStringValue())) {
							sSelected = sVal;
						}
					}
					
					if (sSelected != null) {
						_cmbBox.setSelectedItem(sSelected);
					} else {
						if (_cmbBox.getItemCount() > 0) {
							_cmbBox.setSelectedIndex(0);
						}
					}
				}
	
				gbc.fill = GridBagConstraints.HORIZONTAL;
			    gbc.gridx = 0; gbc.gridy = iRow;
	            gbc.anchor = GridBagConstraints.LINE_START;
	            gbc.ipadx = 10;
	            gbc.ipady = 3;
				panel.add(_lblDescription, gbc);
	
				// The value column takes ten times the spare width of the toggle column, which
				// gets weight 1 below; the label column keeps weight 0.
				gbc.weightx = 10;
	            gbc.gridx++;
	
	            if (_node.Options == null) {
	
		            if (_node.Datatype == DataType.Bool) {
						_radioButton = new JRadioButton();
						boolean bValue = Boolean.parseBoolean(node.getStringValue());
						_radioButton.setSelected(bValue);
						panel.add(_radioButton, gbc);
						_radioButton.addActionListener(this);
		            } else {
	                    panel.add(_txtValue, gbc);
		            }
	
	            } else {
	                panel.add(_cmbBox, gbc);
	            }
	
	            gbc.weightx = 1;
	            gbc.gridx++;
			    // Bool parameters use the radio button for on/off, so they never get the toggle.
			    if (!node.Required && _node.Datatype != DataType.Bool) {
					panel.add(_btnSetNotUsed, gbc);
				}
	
				// Parameter rows only: an inactive parameter shows the node's deactivated text in
				// a disabled field with a disabled label.
				if (!node.getActivated()) {
					_txtValue.setEnabled(false);
					_lblDescription.setEnabled(false);
					_txtValue.setText(_node.getDeactivatedText());
				}
	            

			} else if (node.NodeType == ParameterTreeModelNodeType.Group) {
				// Group rows get a bold label one point larger than the default; column 1 stays
				// empty and an optional group's radio button goes straight to column 2.
				gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridx = 0; gbc.gridy = iRow;
                gbc.anchor = GridBagConstraints.LINE_START;
                gbc.ipadx = 10;
                gbc.ipady = 3;
                
                String sFontName = _lblDescription.getFont().getFontName();
                int iFontSize = _lblDescription.getFont().getSize();
                iFontSize += 1;
                _lblDescription.setFont(new Font(sFontName, Font.BOLD, iFontSize));
                panel.add(_lblDescription, gbc);
	            
	            gbc.weightx = 1;
                gbc.gridx = 2;
	            if(!node.Required) {
					_radioButton = new JRadioButton();
					boolean bValue = Boolean.parseBoolean(node.getStringValue());
					_radioButton.setSelected(bValue);
					panel.add(_radioButton, gbc);
					_radioButton.addActionListener(this);
	            }
			}
			
			// Runs before any listener is attached, so filling the controls here fires no events
			// and does not write the node.
			setStringValue(_node.getStringValue());
			
            _btnSetNotUsed.addActionListener(this);
            _txtValue.getDocument().addDocumentListener(this);
            _txtValue.addActionListener(this);
            _cmbBox.addActionListener(this);
	
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Shows or hides every control this row created, including ones never added to the panel; the
	 * null checks let it run after a constructor that failed part way.
	 */
	public void setVisible(boolean bVisible) {
		
		try {
			if (_btnSetNotUsed != null) _btnSetNotUsed.setVisible(bVisible);
			if (_lblDescription != null) _lblDescription.setVisible(bVisible);
			if (_txtValue != null) _txtValue.setVisible(bVisible);
			if (_cmbBox != null) _cmbBox.setVisible(bVisible);
			if (_radioButton != null) _radioButton.setVisible(bVisible);
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public ParameterTreeModelNode getNode() {
		return _node;
	}
	
	public void setDescription(String sDescription) {
		_lblDescription.setText(sDescription);
	}
	
	public String getDescription() {
		String sVal = _lblDescription.getText();
		return sVal;
	}
	
	/**
	 * With options, selects the matching entry and ignores a value not in the list; without
	 * options, writes the text field, showing the deactivated text instead while the node is
	 * inactive. Once listeners are attached, these changes come back through actionPerformed or
	 * the document callbacks, which update the node.
	 */
	public void setStringValue(String sVal) {

        if (_node.Options != null) {
            String sSelectedOption = null;
            int nItems = _cmbBox.getItemCount();
            for (int i=0; i<nItems; i++) {
                String s = (String) _cmbBox.getItemAt(i);
                if (s.equals(sVal)) {
                	sSelectedOption = s;
                }
            }
            if (sSelectedOption != null) {
            	_cmbBox.setSelectedItem(sSelectedOption);
            }        	
        } else {
        	if (_node.getActivated()) {
				_txtValue.setText(sVal);
        	} else {
        		_txtValue.setText(_node.getDeactivatedText());
        	}
        }
	}
	
	/**
	 * Reads the controls rather than the node, so the result can be the deactivated text. A Bool
	 * row keeps its value in the radio button, so this returns the text field's content instead.
	 */
	public String getStringValue() {
		if (_node.Options != null) {
			String sVal = (String)_cmbBox.getSelectedItem();
			return sVal;
		} else {
			String sVal = _txtValue.getText();
			return sVal;
		}
	}
	
	/**
	 * Dispatches on the event source; each branch updates the node first and then fires an event
	 * whose source is the node and whose property name is ParameterName.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		try {
			if (e.getSource() == _btnSetNotUsed) {
				
	        	// Switching on: the setText call feeds the document callbacks, which copy the
	        	// restored text into the node before the node is marked active.
	        	if (_btnSetNotUsed.isSelected()) {
					_txtValue.setEnabled(true);
					_lblDescription.setEnabled(true);
					_txtValue.setText(_sPreviousValue);
					_node.setActivated(true);
					PropertyChangeEventFromTextField evt = new PropertyChangeEventFromTextField(_node, _node.ParameterName, "na", _node.getStringValue(), true, !_node.Required, _btnSetNotUsed.isSelected());
					_pcs.firePropertyChange(evt);
					
					
	        	} else {
					_txtValue.setEnabled(false);
					_lblDescription.setEnabled(false);
					// Saved before being replaced, so off then on gives back what the user typed.
					// updateTextValue skips the deactivated text, so the node keeps its last real
					// value while inactive.
					_sPreviousValue = _txtValue.getText();
					_txtValue.setText(_node.getDeactivatedText());
					_node.setActivated(false);
		            PropertyChangeEventFromTextField evt = new PropertyChangeEventFromTextField(_node, _node.ParameterName, "na", _node.getStringValue(), true, !_node.Required, _btnSetNotUsed.isSelected());
					_pcs.firePropertyChange(evt);
	            }
			}
	
			// The old value is an empty string, and PropertyChangeSupport drops events whose old
			// and new values are equal and non-null, so picking an empty entry notifies nobody.
			if (e.getSource() == _cmbBox) {
				String sVal = (String)_cmbBox.getSelectedItem();

				_node.setStringValue(sVal);
	            PropertyChangeEvent evt = new PropertyChangeEvent(_node, _node.ParameterName, "", _node.getStringValue());
	            _pcs.firePropertyChange(evt);
			}
			
			// Stores "true" or "false", the same text Boolean.parseBoolean reads back when the row
			// is rebuilt.
			if (e.getSource() == _radioButton) {
				boolean bSelected = _radioButton.isSelected();
				_node.setStringValue(Boolean.toString(bSelected));
	            PropertyChangeEvent evt = new PropertyChangeEvent(_node, _node.ParameterName, "", _node.getStringValue());
	            _pcs.firePropertyChange(evt);
			}
	
			// Enter in the field only notifies; the document callbacks have already copied the
			// text into the node.
			if (e.getSource() == _txtValue) {
	
	            PropertyChangeEventFromTextField evt = new PropertyChangeEventFromTextField(_node, _node.ParameterName, "", _node.getStringValue(), true, !_node.Required, _btnSetNotUsed.isSelected());
				_pcs.firePropertyChange(evt);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
    /**
     * All three document callbacks route to updateTextValue, so every keystroke, deletion or
     * setText updates the node and notifies listeners.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
    	
    	try {
	        if (e.getDocument() == _txtValue.getDocument()) {

				updateTextValue();
	        }
    	} catch(Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }
    
	@Override
    public void removeUpdate(DocumentEvent e) {
    	
    	try {
	        if (e.getDocument() == _txtValue.getDocument()) {

				updateTextValue();
	        }
    	} catch(Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    	try {
	        if (e.getDocument() == _txtValue.getDocument()) {

				updateTextValue();
	        }
	        
    	} catch (Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }
    
	/**
	 * setText on a filled field arrives as a removal then an insertion, e.g. "12" to "5" writes ""
	 * and then "5" into the node and fires twice. Text equal to the deactivated text is not
	 * stored, but the event is still fired.
	 */
	void updateTextValue() {
		
		try {
			String sVal = _txtValue.getText();

			if (_node.Options == null && !sVal.equals(_node.getDeactivatedText())) {
				_node.setStringValue(sVal);
			}
			
			PropertyChangeEventFromTextField evt = new PropertyChangeEventFromTextField(_node, _node.ParameterName, "", _node.getStringValue(), false, !_node.Required, _btnSetNotUsed.isSelected());
			_pcs.firePropertyChange(evt);
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Child rows registered by the caller; this class only stores them and never shows, hides or
	 * updates them.
	 */
	List<ParameterPanel> _childPanels = new ArrayList<>();
	public void addChildPanel(ParameterPanel panel) {
		
		try {
			_childPanels.add(panel);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public List<ParameterPanel> getChildPanels() {
		return _childPanels;
	}
	
	/**
	 * Null unless the row is a Bool parameter without options or a group that is not required.
	 */
	public AbstractButton getRadioButton() {
		return _radioButton;
		
	}
	
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {        
        _pcs.removePropertyChangeListener(listener);
    }
}
