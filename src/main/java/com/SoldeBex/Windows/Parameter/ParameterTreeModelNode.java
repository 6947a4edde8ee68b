/*
 * Tree node for one parameter or group that keeps its value as a string and synchronises it with a
 * typed ParameterTree store. Each constructor sets the fields and then calls
 * initializeFromParameterTree, which loads an existing stored value and activation flag, or else
 * writes the node's own into the store. ParameterPanel edits the node through setStringValue and
 * setActivated, and writeToParameterTree later pushes the string back, converted to the declared
 * DataType. Activation is stored under ParameterName followed by "_Activated".
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class ParameterTreeModelNode extends DefaultMutableTreeNode {

	public ParameterTreeModelNodeType NodeType;
	public final String ParameterDescription;
	public final String ParameterName;
	public final boolean Required;
	public final DataType Datatype;
	/**
	 * Null from the first two constructors; when set, ParameterPanel shows these strings in a
	 * combo box.
	 */
	public final List<String> Options;
	String _sParameterHelp = "help message";
	String _sParameterError = "error message";
	/**
	 * Value in text form for every datatype; conversion to and from the typed store happens only
	 * in initializeFromParameterTree and writeToParameterTree.
	 */
	String _sValue = "0";
	/**
	 * Taken from the constructor's sValue before initializeFromParameterTree runs, so it keeps
	 * that value even when the store supplies another.
	 */
	String _sDefaultValue = "0";
	boolean _bActivated;
	/**
	 * Only the first constructor replaces this text.
	 */
	String _sDeactivatedText = "NOT_USED";

	public ParameterTreeModelNode(ParameterTree parameterTree, ParameterTreeModelNodeType nodeType, String sName, String sDescription, DataType dt, boolean bRequired, boolean bActivated, String sValue, String sDeactivatedText) {
		NodeType = nodeType;
		ParameterDescription = sDescription;
		ParameterName = sName;
		Datatype = dt;
		Required = bRequired;
		_sValue = sValue;
		_sDefaultValue = _sValue;
		Options = null;
		_bActivated = bActivated;
		_sDeactivatedText = sDeactivatedText;
		
		initializeFromParameterTree(parameterTree);
	}

	/**
	 * Same as the first constructor but keeps the default deactivated text.
	 */
	public ParameterTreeModelNode(ParameterTree parameterTree, ParameterTreeModelNodeType nodeType, String sName, String sDescription, DataType dt, boolean bRequired, boolean bActivated, String sValue) {
		NodeType = nodeType;
		ParameterDescription = sDescription;
		ParameterName = sName;
		Datatype = dt;
		Required = bRequired;
		_sValue = sValue;
		_sDefaultValue = _sValue;
		Options = null;
		_bActivated = bActivated;
		initializeFromParameterTree(parameterTree);
	}

	/**
	 * The only constructor that sets Options.
	 */
	public ParameterTreeModelNode(ParameterTree parameterTree, ParameterTreeModelNodeType nodeType, String sName, String sDescription, DataType dt, boolean bRequired, boolean bActivated, List<String> options, String sValue) {
		NodeType = nodeType;
		ParameterDescription = sDescription;
		ParameterName = sName;
		Datatype = dt;
		Required = bRequired;
		_sValue = sValue;
		_sDefaultValue = _sValue;
		Options = options;
		_bActivated = bActivated; 
		initializeFromParameterTree(parameterTree);
	}


	/**
	 * An existing key in the store overrides _bActivated or _sValue, and a missing key is created
	 * from them. Read values go through toString, so a stored double 3 becomes "3.0". On the write
	 * path the string is parsed, so Int with "1.5" makes parseInt throw: the error goes to
	 * ExceptionMonitor and the value key is not created, although the activation flag was already
	 * handled.
	 */
	void initializeFromParameterTree(ParameterTree parameterTree) {

		try {
			
		    // initialize the activated flag.
			String sEnabledName = ParameterName + "_Activated";
			if(parameterTree.bool_exists(sEnabledName)) {
				_bActivated = parameterTree.bool_get(sEnabledName);
			} else {
				parameterTree.bool_put(sEnabledName, _bActivated);
			}

		    // initialize the value from parameter tree if the parameter exists, otherwise put the value from this model in the parameter tree.
		    if (Datatype == DataType.Bool) {
				if (parameterTree.bool_exists(ParameterName)) {
					boolean bVal = parameterTree.bool_get(ParameterName);
					_sValue = Boolean.toString(bVal);
				} else {
					boolean bVal = Boolean.parseBoolean(_sValue);
					parameterTree.bool_put(ParameterName, bVal);
				}
		    } else if (Datatype == DataType.Double) {
				if (parameterTree.double_exists(ParameterName)) {
					double dVal = parameterTree.double_get(ParameterName);
					_sValue = Double.toString(dVal);
				} else {
					double dVal = Double.parseDouble(_sValue);
					parameterTree.double_put(ParameterName, dVal);
				}
			} else if (Datatype == DataType.Int) {
				if (parameterTree.int_exists(ParameterName)) {
					int iVal = parameterTree.int_get(ParameterName);
					_sValue = Integer.toString(iVal);
				} else {
					int iVal = Integer.parseInt(_sValue);
					parameterTree.int_put(ParameterName, iVal);
				}
			} else if (Datatype == DataType.Long) {
				if (parameterTree.long_exists(ParameterName)) {
					long lVal = parameterTree.long_get(ParameterName);
					_sValue = Long.toString(lVal);
				} else {
					long lVal = Long.parseLong(_sValue);
					parameterTree.long_put(ParameterName, lVal);
				}
			} else if (Datatype == DataType.Text) {
				if (parameterTree.string_exists(ParameterName)) {
					_sValue = parameterTree.string_get(ParameterName);
				} else {
					parameterTree.string_put(ParameterName, _sValue);
				}
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Returns true when the "_Activated" key is missing and, unlike initializeFromParameterTree,
	 * does not create it; errors are logged and rethrown.
	 */
	public static boolean getIsParameterActive(String sParameterName, ParameterTree parameterTree) throws Exception {
		
		try {
			boolean bActive = true;
			String sEnabledName = sParameterName + "_Activated";
			if (parameterTree.bool_exists(sEnabledName)) {
				bActive = parameterTree.bool_get(sEnabledName);
			}
			return bActive;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Same lookup for this node's own name.
	 */
	public boolean getIsParameterActive(ParameterTree parameterTree) throws Exception {
		
		try {
			boolean bActive = true;
			String sEnabledName = ParameterName + "_Activated";
			if (parameterTree.bool_exists(sEnabledName)) {
				bActive = parameterTree.bool_get(sEnabledName);
			}
			return bActive;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * The activation flag is written first in every case; the value is skipped when it equals the
	 * deactivated text, so the store keeps the last real value. Int and Long are parsed as double
	 * and truncated toward zero, e.g. "7.9" stores 7, "-2.5" stores -2 and "3e9" as Int saturates
	 * to Integer.MAX_VALUE. Text that does not parse throws, is logged, and leaves the value key
	 * unchanged.
	 */
	public void writeToParameterTree(ParameterTree parameterTree) {
		
		try {
			
			String sEnabledName = ParameterName + "_Activated";
			parameterTree.bool_put(sEnabledName, _bActivated);

			if (_sValue.equals(getDeactivatedText())) {
				return;
			}
			
			if (Datatype == DataType.Bool) {
				boolean bVal = Boolean.parseBoolean(_sValue);
				parameterTree.bool_put(ParameterName, bVal);
			} else if (Datatype == DataType.Double) {
				double dVal = Double.parseDouble(_sValue);
				parameterTree.double_put(ParameterName, dVal);
			} else if (Datatype == DataType.Int) {
				double dVal = Double.parseDouble(_sValue);
				int iVal = (int)dVal; 
				parameterTree.int_put(ParameterName, iVal);
			} else if (Datatype == DataType.Long) {
				double dVal = Double.parseDouble(_sValue);
				long lVal = (long)dVal; 
				parameterTree.long_put(ParameterName, lVal);
			} else if (Datatype == DataType.Text) {
				parameterTree.string_put(ParameterName, _sValue);
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		
	}
	
	public String getStringValue() {
		return _sValue;
	}
	
	/**
	 * No parsing or validation here; bad text only fails later in writeToParameterTree.
	 */
	public void setStringValue(String sVal) {
		_sValue = sVal;
	}

	public String getDefaultValue() {
		return _sDefaultValue;
	}
	
	public void setDefaultValue(String sVal) {
		_sDefaultValue = sVal;
	}
	
	public boolean getActivated() {
		return _bActivated;
	}
	
	/**
	 * Changes memory only; the store sees it on the next writeToParameterTree.
	 */
	public void setActivated(boolean bActivated) {
		_bActivated = bActivated;
	}
	
	public String getDeactivatedText() {
		return _sDeactivatedText;
	}
	
	public String getHelpMessage() {
		return _sParameterHelp;
	}

	public void setHelpMessage(String sHelp) {
		_sParameterHelp = sHelp;
	}

	public String getErrorMessage() {
		return _sParameterError;
	}

	public void setErrorMessage(String sError) {
		_sParameterError = sError;
	}
}
