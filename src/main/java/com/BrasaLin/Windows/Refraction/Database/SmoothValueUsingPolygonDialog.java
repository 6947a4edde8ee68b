/*
 * Lets the user overwrite one column of the shot and/or receiver tables, but only at rows lying
 * inside the project polygon, with a distance-weighted average of sample values. The constructor
 * builds and shows a modal dialog. Checkbox and combo events then drive reloadColumns and
 * checkSelected, which keep the column list and the smooth button's enabled state in step with the
 * choices. On the smooth button, modifyInsidePolygon copies samples from the chosen source tables
 * into the shared m_x, m_y and m_v arrays. It then calls getFromPolygon on each target table,
 * writes the column to the database and reloads the project.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Replaces a column's values inside the project polygon with an inverse square smoothed value.
 */
public class SmoothValueUsingPolygonDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
  {
    protected RefractionStaticsProject m_project;
    protected JButton m_btnCancel = new JButton("Close");
    protected JButton m_btnInterpolate = new JButton("Smooth value inside polygon");

    protected JCheckBox m_shotCheck = new JCheckBox("Modify the shot table");
    protected JCheckBox m_recCheck = new JCheckBox("Modify the receiver table");

    protected JCheckBox m_extrapolateCheck = new JCheckBox("Extrapolate outside the polygon");

    /**
     * The use checkboxes pick the sample sources, independently of the tables that m_shotCheck and
     * m_recCheck pick for modification.
     */
    protected JCheckBox m_useShotCheck = new JCheckBox("Use the shot table");
    protected JCheckBox m_useRecCheck = new JCheckBox("Use the receiver table");
    protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
    /**
     * Smoothing radius in the same units as Easting and Northing, since getFromPolygon adds its
     * square to squared coordinate distances.
     */
    protected JTextField m_radiusText = new JTextField("500");
    /**
     * Status line rewritten by checkSelected: red text says why smoothing is blocked, blue text
     * means the column may be modified.
     */
    protected JLabel m_label = new JLabel("ll");


    /**
     * Constructor
     */
    public SmoothValueUsingPolygonDialog()
    {
      super();

      try
      {
        m_project = RefractionStaticsProject.singleton();

        getContentPane().setLayout(new BorderLayout());

        //main layout
        LinearLayoutWidget main =
            new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
          {
          LinearLayoutWidget sub =
            main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Modify which column", 0);

          sub.addComponent(m_combo, 0);
          sub.addComponent(m_label, 0);
          // Each combo selection change calls handleGenericObjectListener, which re-runs
          // checkSelected.
          m_combo.listener().addListener(this);
          m_combo.setPreferredSelected("Elevation");
          }

          {
          LinearLayoutWidget linearLayoutWidget =
            main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Smoothing radius (inverse square smoother)", 0);

          GridLayoutWidget grid = linearLayoutWidget.createGridLayoutWidget(3,0);
            {
            grid.addSimple(0, new JLabel("Smoothing radius"), m_radiusText);
            }
          }
          {
          main.addComponent(m_extrapolateCheck, 0);
          }



          {
          LinearLayoutWidget sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Modify which tables", 0);

          sub.addComponent(m_shotCheck, 0);
          sub.addComponent(m_recCheck, 0);

          m_shotCheck.addActionListener(this);
          m_shotCheck.setSelected(true);
          m_recCheck.addActionListener(this);
          m_recCheck.setSelected(true);
          }




          {
          LinearLayoutWidget sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Use these tables to compute smoothed values", 0);

          sub.addComponent(m_useShotCheck, 0);
          sub.addComponent(m_useRecCheck, 0);

          m_useShotCheck.addActionListener(this);
          m_useShotCheck.setSelected(true);
          m_useRecCheck.addActionListener(this);
          m_useRecCheck.setSelected(true);
          }

        //buttons
        LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
        bottom.addStretch(10);
        bottom.addComponent(m_btnInterpolate, 0);
        bottom.addComponent(m_btnCancel, 0);
        bottom.addStretch(10);

        m_btnInterpolate.addActionListener(this);
        m_btnCancel.addActionListener(this);


        getContentPane().add(main, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        // Application modal, so the setVisible call at the end blocks the caller until the dialog
        // is disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        pack();
        // Fills the combo once the checkboxes hold their initial state; setSelected does not fire
        // action events, so no reload has happened before this.
        reloadColumns();

        setTitle("Set value inside polygon");

        setLocationRelativeTo(null);
        setVisible(true);
        requestFocus();
      }
      catch (Exception error) { ExceptionMonitor.add(error); }
    }



    /**
     * Rebuilds the column list from the tables chosen for modification: shot only, receiver only,
     * or the database's combined listing for both. With neither chosen, colList stays null, the
     * combo is disabled with its old entries, and checkSelected reports the blocked state.
     */
    protected void reloadColumns()
    {
      try
      {
        boolean rec = m_recCheck.isSelected();
        boolean shot = m_shotCheck.isSelected();

        ArrayList<String> colList = null;
        if(shot && !rec) colList = database().listOfColumnNames("Shot");
        if(!shot && rec) colList = database().listOfColumnNames("Receiver");
        if(shot && rec)  colList = database().listOfColumnNames("Receiver", "Shot");


        m_combo.setEnabled(colList != null);

        if(colList != null)
          m_combo.setStringArray(colList);

        checkSelected();
      }
      catch (Exception error) { ExceptionMonitor.add(error); }
    }




    /**
     * Sample coordinates and values, filled by modifyInsidePolygon and read by getFromPolygon up
     * to m_count entries; they are rebuilt on each smoothing run.
     */
    protected double m_x[] = null;
    protected double m_y[] = null;
    protected double m_v[] = null;
    protected int m_count = 0;




    /**
     * Gathers samples, smooths each selected target table inside the polygon and stores the
     * result. Samples are copied before any table is changed, so smoothing the receiver table does
     * not alter the values used for the shot table.
     */
    protected void modifyInsidePolygon()
    {
      try
      {
        if(!checkSelected()) return;

        String col = m_combo.getSelectedString();

        Table_Abstract shotTable = m_project.shotTable();
        // A source counts only if it is ticked and actually has the chosen column.
        boolean shotOkay = m_useShotCheck.isSelected() && shotTable.column_exists(col);


        Table_Abstract recTable = m_project.receiverTable();
        boolean recOkay = m_useRecCheck.isSelected() && recTable.column_exists(col);


        boolean okay = shotOkay || recOkay;

        if(!okay)
        {
          JOptionPane.showMessageDialog(null, "Select use shot or use receiver", "Cannot smooth", JOptionPane.ERROR_MESSAGE);
          return;
        }

        // Sized to hold every row of both tables, an upper bound whichever sources are used;
        // killed or unused rows leave the tail empty, so m_count rather than the array length
        // marks the end.
        m_x = new double[recTable.row_count() + shotTable.row_count()];
        m_y = new double[recTable.row_count() + shotTable.row_count()];
        m_v = new double[recTable.row_count() + shotTable.row_count()];
        m_count = 0;

        if(m_useRecCheck.isSelected() && recTable.column_exists(col))
        {
          int indexRecX = recTable.column_indexOfColumn("Easting");
          int indexRecY = recTable.column_indexOfColumn("Northing");

          int indexRecDead = recTable.column_indexOfColumn("Killed");
          int indexRec = recTable.column_indexOfColumn(col);

          // Every live row is a sample, whether inside or outside the polygon; rows whose Killed
          // flag is true are skipped.
          for(int n = 0; n < recTable.row_count(); n++)
            if(!recTable.getBool(n, indexRecDead))
            {
            m_x[m_count] = recTable.getDouble(n, indexRecX);
            m_y[m_count] = recTable.getDouble(n, indexRecY);
            m_v[m_count] = recTable.getDouble(n, indexRec);
            m_count++;
            }
        }

        if(m_useShotCheck.isSelected() && shotTable.column_exists(col))
        {
          int indexShotX = shotTable.column_indexOfColumn("Easting");
          int indexShotY = shotTable.column_indexOfColumn("Northing");

          int indexShotDead =shotTable.column_indexOfColumn("Killed") ;
          int indexShot = shotTable.column_indexOfColumn(col);

          for(int n = 0; n < shotTable.row_count(); n++)
            if(!shotTable.getBool(n, indexShotDead))
            {
            m_x[m_count] = shotTable.getDouble(n, indexShotX);
            m_y[m_count] = shotTable.getDouble(n, indexShotY);
            m_v[m_count] = shotTable.getDouble(n, indexShot);
            m_count++;
            }
        }




        // The wait cursor is set only after all early returns, so only the final block below needs
        // to restore it.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


        // Each target table is smoothed in memory and its column then written back, even if that
        // table was not a sample source.
        if(m_recCheck.isSelected())
        {
          getFromPolygon(m_project.receiverTable());
          database().writeColumnContentsToDatabase(m_project.receiverTable(), col);
        }


        if(m_shotCheck.isSelected())
        {
          getFromPolygon(m_project.shotTable());
          database().writeColumnContentsToDatabase(m_project.shotTable(), col);
        }

        // Optional second pass, handing the column and PolygonUsage.Outside to the project's
        // cut-and-repair routine.
        if(m_extrapolateCheck.isSelected())
          Tools_RefractionStaticsProject.cutAndRepairUsingPolygon(col, PolygonUsage.Outside);

        m_project.reloadAllData();
      }
      catch(Exception error) { ExceptionMonitor.add(error); }


      // Separate try so the default cursor is restored even when the smoothing above threw.
      try
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      catch (Exception error) { ExceptionMonitor.add(error); }
    }





    /**
     * Replaces the chosen column at each row whose Easting/Northing lies inside the project
     * polygon with the weighted mean of the m_count samples; rows outside keep their value. Relies
     * on modifyInsidePolygon having filled the sample arrays first.
     */
    protected void getFromPolygon(Table_Abstract table)
    {
      try
      {
        Java2D_Polygon poly = m_project.polygon();

        String col = m_combo.getSelectedString();
        table.name();

        double radius = Tools_Widget.extractDouble(m_radiusText, 0d, 1d, 100000d);
        // Only the squared radius is used, as the constant in the weight below.
        radius *= radius;

        int indexX = table.column_indexOfColumn("Easting");
        int indexY = table.column_indexOfColumn("Northing");
        int index = table.column_indexOfColumn(col);


        for(int row = 0; row < table.row_count(); row++)
        {
          double x = table.getDouble(row, indexX);
          double y = table.getDouble(row, indexY);

          if(poly.contains(x,y))
          {
          double sum1 = 0d;
          // A tiny start keeps the division finite: with no samples the row gets 0 / 1e-70, which
          // is 0.
          double sum2 = 1e-70;

          //weighted average of all collected points, weight falls off with squared distance
          for(int n = 0; n < m_count; n++)
          {
            double dx = x - m_x[n];
            double dy = y - m_y[n];
            double v = m_v[n];

            // Weight R²/(R²+d²) is 1 at the sample itself, 0.5 at distance R, and falls like 1/d²
            // far away; with radius 500, a sample 1000 away gets 250000/1250000 = 0.2.
            double w = radius / (radius + dx*dx + dy*dy);
            sum1 += w * v;
            sum2 += w;
          }

          table.putDouble(row, index, sum1 / sum2);
          }
        }
      }
      catch(Exception error) { ExceptionMonitor.add(error); }
    }












    /**
     * Validates the current choices, updates the status label and enables the smooth button only
     * when they pass; returns whether smoothing may run.
     */
    protected boolean checkSelected()
    {
      try
      {
        boolean modOkay = m_recCheck.isSelected() || m_shotCheck.isSelected();

        // Disabled first so every failing return leaves it off.
        m_btnInterpolate.setEnabled(false);
        if(!modOkay) { m_label.setText("Must modify at least one table"); m_label.setForeground(Color.red); return false;}
        if(!m_combo.isEnabled()) { m_label.setText("Cannot modify column - no table selected?"); m_label.setForeground(Color.red); return false;}

        String col = m_combo.getSelectedString();

        // Geometry and key columns, matched case-insensitively, are refused for smoothing.
        boolean required = col.equalsIgnoreCase("Easting")     || col.equalsIgnoreCase("Northing") ||
                           col.equalsIgnoreCase("LineNumber")  || col.equalsIgnoreCase("PointNumber") ||
                           col.equalsIgnoreCase("PointIndex")  || col.equalsIgnoreCase("ShotID") ||
                           col.equalsIgnoreCase("ReceiverID");

        if(required) { m_label.setText("Cannot modify required column"); m_label.setForeground(Color.red); return false;}

        m_label.setText("Okay to modify this column"); m_label.setForeground(Color.blue);
        m_btnInterpolate.setEnabled(true);
        return true;
      }
      catch (Exception error) { ExceptionMonitor.add(error); return false;}
    }







    /**
     * Geometry database of the project; returns null after reporting the error if the lookup
     * throws.
     */
    protected IDatabaseConnection database()
    {
      try { return RefractionStaticsProject.singleton().geometryDatabase(); }
      catch(Exception ex) { ExceptionMonitor.add(ex); return null; }
    }




    /**
     * Fired when the combo selection changes; re-validates the newly chosen column.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
      try
      {
        checkSelected();
      }
      catch(Exception error) { ExceptionMonitor.add(error); }
    }



    /**
     * Button action listeners
     * @param e the event
     */
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Changing a target table changes which columns can be offered, so the list is rebuilt.
        if( (e.getSource() == m_recCheck) || (e.getSource() == m_shotCheck))
          { reloadColumns(); return; }


        if(e.getSource() == m_btnInterpolate)
        {
          modifyInsidePolygon();
          return; //do not close dialog
        }

        // Any other source, such as the use checkboxes, is ignored here.
        if (e.getSource() != m_btnCancel)  return;
        dispose();
      }
      catch (Exception error) { ExceptionMonitor.add(error); }
    }
  }
