/*
 * Collects a statics name, final datum and replacement velocity, then writes an elevation static
 * in milliseconds for every receiver and shot row of the project into a new "STATICS_"-prefixed
 * column. The constructor restores the last inputs from an XML parameter file, builds the form and
 * shows it as a modal dialog, so creating the object blocks until the dialog closes. Each edit of
 * the name field runs checkName, which enables the create button only for a valid name. Pressing
 * that button runs doStuff, which saves the inputs, fills both tables, can shift the results to
 * zero mean using a sum shared across both tables, and stores the column in the geometry database
 * and the project history.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ElevationStaticsDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener  {
	
	protected RefractionStaticsProject m_project;
	protected JButton m_btnCancel = new JButton("Close");
	protected JButton m_btnOK = new JButton("Create statics field");
	protected JTextField m_txtStaticsField = new JTextField("ElStat");
	protected JLabel m_lblStaticsField = new JLabel(" ");
	protected JTextField m_txtFinalDatum = new JTextField("6000");
	protected JTextField m_txtRepVel = new JTextField("5000");
	protected JCheckBox m_chkZeroMean = new JCheckBox("Force statics to be zero-mean");
	
	protected String m_paramFile;
	protected ParameterTree m_tree = new ParameterTree();
	
	protected RadioPanel m_radUphole;
	
	public ElevationStaticsDialog() {
		
		try {
			
			
			m_project = RefractionStaticsProject.singleton();
			m_paramFile = m_project.guiOptionsPath() + "/ElevStatics.xml";
			
			// Values from an earlier run come from this file; the defaults passed to the getters
			// below apply when a key is missing.
			m_tree.read(m_paramFile);
			
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			GridLayoutWidget grid = main.createGridLayoutWidget(3, 0);
			int row = 0;
			grid.addSimple(row++, new JLabel("Statics name"), m_txtStaticsField);
			grid.addSimple(row++, new JLabel("Database column name"), m_lblStaticsField);
			grid.addSimple(row++, new JLabel("Final datum"), m_txtFinalDatum);
			grid.addSimple(row++, new JLabel("Replacement velocity"), m_txtRepVel);
			grid.addSimple(row++, new JLabel(" "), m_chkZeroMean);
			
			// The stored values replace the texts given where the fields are declared, so those
			// initial strings are never displayed.
			m_txtStaticsField.setText(m_tree.string_get("Name", "ElevStatics"));
			m_txtFinalDatum.setText(Double.toString(m_tree.double_get("Datum", 1000.0)));
			m_txtRepVel.setText(Double.toString(m_tree.double_get("RepVel", 1000.0)));
			// doStuff saves the zero-mean choice, but it is not restored here; the box always
			// starts unchecked.
			m_chkZeroMean.setSelected(false);
			
			// Every insertion or deletion in the name re-runs checkName, keeping the button state
			// and the column label in step with the text.
			m_txtStaticsField.getDocument().addDocumentListener(this);
			
			m_radUphole = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Dynamite/OBC options", "Use uphole time", "Use depth", "Ignore depth/uphole");
			// Index 1 ("Use depth") is the default; doStuff treats 0 as uphole time and ignores
			// both for 2.
			m_radUphole.setSelectedIndex(1);
			main.addComponent(m_radUphole, 0);
			
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addStretch(10);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			bottom.addStretch(10);
			
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			
			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setSize(getSize().width + 200, getSize().height);
			setTitle("Compute elevation statics");
			setLocationRelativeTo(null);
			
			// Run once before showing, so the button and label already reflect the restored name.
			checkName();
			
			// The dialog is application-modal, so this call blocks until it is disposed;
			// requestFocus runs only afterwards.
			setVisible(true);
			
			requestFocus();
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	/**
	 * Validates the name with three ordered checks and stops at the first failure, showing a red
	 * message in the column label. Only a name that passes all three enables the button and shows,
	 * in blue, the column it will create: "Grid1" gives STATICS_Grid1, while "ab" fails the length
	 * check.
	 */
	protected void checkName() {
		
		try {
			
			// Disabled first, so every early return leaves the button off.
			m_btnOK.setEnabled(false);
			
			String name = m_txtStaticsField.getText();
			
			m_lblStaticsField.setText("");
			
			if (name.length() < 3) {
				
				m_lblStaticsField.setForeground(Color.red);
				m_lblStaticsField.setText("Name must have at least 3 characters");
				return;
				
			}
			
			if (Tools_Strings.isAlphaNumeric(name, true, false) == false) {
				
				m_lblStaticsField.setForeground(Color.red);
				m_lblStaticsField.setText("Spaces and special characters not allowed");
				return;
				
			}
			
			if (Tools_Strings.startsWithNumber(name)) {
				
				m_lblStaticsField.setForeground(Color.red);
				m_lblStaticsField.setText("Name cannot start with a number");
				return;
				
			}
			
			
			String colName = "STATICS_" + name;
			
			m_btnOK.setEnabled(true);
			m_lblStaticsField.setForeground(Color.blue);
			m_lblStaticsField.setText(colName);
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	/**
	 * All three document callbacks run the same check, so any kind of change to the name is
	 * covered.
	 */
	public void insertUpdate(DocumentEvent e) {
		
		try {
			
			checkName();
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	
	public void removeUpdate(DocumentEvent e) {
		
		try {
			
			checkName();
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	
	public void changedUpdate(DocumentEvent e) {
		
		try {
			
			checkName();
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	
	
	
	/**
	 * Returns null, after logging, if the project cannot supply the geometry database.
	 */
	protected IDatabaseConnection database() {
		
		try {
			
			return RefractionStaticsProject.singleton().geometryDatabase();
			
		} catch (Exception ex) {
			
			ExceptionMonitor.add(ex);
			return null;
			
		}
		
	}
	
	
	public void handleGenericObjectListener(Object sender, Object data) {
		
		
		
	}
	
	/**
	 * Appends colname to the table and fills each row with 1000 * (datum - z) / vel, where z is
	 * the elevation, reduced by the point depth in depth mode. For example, datum 6000, elevation
	 * 5800 and velocity 5000 give 1000 * 200 / 5000 = 40 ms, and a depth of 10 makes it 42 ms.
	 * Each result is also added to m_staticsSum and m_staticsCount, so calls for several tables
	 * build one shared mean. Returns false, after logging, if any step throws.
	 */
	protected boolean doStuff(String colname, double datum, double vel, Table_Abstract table) {
		
		try {
			
			// Each mode applies only when its radio choice is selected and the table has the
			// column it needs; otherwise the static uses elevation alone.
			final boolean useUpholeTime = m_radUphole.getSelectedIndex() == 0 && table.column_exists("UpholeTime");
			final boolean useDepth = m_radUphole.getSelectedIndex() == 1 && table.column_exists("PointDepth");
			
			int indexZ = table.column_indexOfColumn("Elevation");
			int indexS = table.column_append(colname, DataType.Double);
			
			// -9999 marks a missing column; it is never used, because the matching flag is true
			// only when the column exists.
			int indexUphole = -9999;
			if (table.column_exists("UpholeTime")) {
				indexUphole = table.column_indexOfColumn("UpholeTime");
			}
			
			int indexDepth = -9999;
			if (table.column_exists("PointDepth")) {
				indexDepth = table.column_indexOfColumn("PointDepth");
			}
			
			for (int row=0; row < table.row_count(); row++) {
				
				double z = table.getDouble(row, indexZ);
				
				if (useDepth) {
					final double depth = table.getDouble(row, indexDepth);
					// A depth of zero or less leaves the elevation unchanged.
					if (depth > 0) {
						z -= depth;
					}
				}
				
				double elevStatic =  1000.0 * (datum - z) / vel; // factor of 1000 gives the static in ms
				// In uphole mode the stored uphole time is added unchanged to the static.
				if (useUpholeTime) {
					elevStatic += table.getDouble(row, indexUphole);
				}
				
				table.putDouble(row, indexS, elevStatic);
				m_staticsCount += 1;
				m_staticsSum += elevStatic;
				
			}
			
			return true;
			
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			return false;
			
		}
		
	}
	
	/**
	 * Subtracts m_staticsAverage from every row of the column, reaching it through the index that
	 * column_append returns for colname. It relies on doStuff having already computed the average
	 * over both tables.
	 */
	protected boolean zero(String colname, Table_Abstract table) {
		
		try {
			
			int indexS = table.column_append(colname, DataType.Double);
			
			for (int row = 0; row < table.row_count(); row++) {
				
				double elevStatic = table.getDouble(row, indexS);
				
				table.putDouble(row, indexS, (elevStatic-m_staticsAverage));
				
			}
			
			return true;
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			return false;
			
		}
		
	}
	
	
	protected double m_staticsSum = 0;
	/**
	 * Starting the count at 1e-40 instead of 0 keeps the average finite when no rows were
	 * processed: 0 / 1e-40 is 0, not NaN. With real rows the offset vanishes, e.g. 80 / (2 +
	 * 1e-40) is still 40.
	 */
	protected double m_staticsCount = 1e-40;
	protected double m_staticsAverage = 0;
	
	/**
	 * The inputs are saved first, so the next dialog opens with them even if the computation then
	 * fails.
	 */
	protected boolean doStuff() {
		
		try {
			
			String colName = "STATICS_" + m_txtStaticsField.getText();
			
			double datum = Tools_Widget.extractDouble(m_txtFinalDatum, 5000.0, -20000.0, 20000.0);
			double vel = Tools_Widget.extractDouble(m_txtRepVel, 3000.0, 10.0, 20000.0);
			
			
			m_tree.string_put("Name", m_txtStaticsField.getText());
			m_tree.double_put("Datum", datum);
			m_tree.double_put("RepVel", vel);
			m_tree.bool_put("Zero", m_chkZeroMean.isSelected());
			
			m_tree.save(m_paramFile);
			
			// Prepare to compute total mean
			m_staticsSum = 0;
			// The accumulators are fields, so they are reset here; otherwise a retry after a
			// failure would mix in sums from the earlier attempt.
			m_staticsCount = 1e-40;
			
			// Receivers first, then shots; a failure in either returns false and leaves the dialog
			// open.
			if (doStuff(colName, datum, vel, m_project.receiverTable()) == false) {
				return false;
			}
			if (doStuff(colName, datum, vel, m_project.shotTable()) == false) {
				return false;
			}
			
			// The mean covers receivers and shots together: statics of 10 and 30 on receivers and
			// 50 on one shot give 90 / 3 = 30.
			m_staticsAverage = m_staticsSum / m_staticsCount;
			
			// If zero-mean is requested, shift by the average
			if (m_chkZeroMean.isSelected()) {
				
				// Both tables are shifted by that one mean, so the combined set averages to zero.
				zero(colName, m_project.receiverTable());
				zero(colName, m_project.shotTable());
			}
			
			database().writeColumnContentsToDatabase(m_project.receiverTable(), colName);
			database().writeColumnContentsToDatabase(m_project.shotTable(), colName);
			
			
			// Records the run and its parameters in the project history, adding the zero-mean note
			// only when that option was used.
			History hist = RefractionStaticsProject.delayTimeData().getHistory();
			
			hist.addWithTime("Compute elevation statics");
			hist.add("Output column name: " + colName.toUpperCase());
			hist.add(String.format("Final datum = %f", (float)datum));
			hist.add(String.format("Replacement velocity = %f", (float)vel));
			
			if (m_chkZeroMean.isSelected()) {
				hist.add("STATICS FORCED TO BE ZERO MEAN");
			}
			
			
			hist.save();
			
			return true;
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			return false;
			
		}
		
	}
	
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			if (e.getSource() == m_btnOK) {
				
				// A failed run returns without disposing, so the user can correct the inputs and
				// try again.
				if (doStuff() == false) {
					return;
				}
				
				dispose();
				
				return;
				
			} else if (e.getSource() == m_btnCancel) {
				
				dispose();
				return;
				
			}
			
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
			
		}
		
	}
	
	
}
