/*
 * Overwrites one column of both the shot and receiver tables with a plane evaluated at each row's
 * Easting and Northing. The plane is fitted to three (x, y, value) points typed by the user. The
 * constructor restores the last entered points from the project's ThreePoint parameter tree and
 * shows a modal dialog, and reloadColumns offers the columns of both tables minus geometry and key
 * columns. Pressing update or close stores the entries back with save_current; update then runs
 * modify, which writes both tables to the database and closes the dialog only if it succeeded.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.PlanarFit;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Sets a column in the shot and receiver tables from a plane through three points.
 */
public class ThreePointDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
  {
    protected RefractionStaticsProject m_project;
    protected JButton m_btnCancel = new JButton("Close");
    protected JButton m_btnInterpolate = new JButton("Update column");

    protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
    /**
     * Parallel lists of the three points' text fields; index n is point n+1 and maps to parameter
     * keys such as tx0, ty0 and tv0.
     */
    protected ArrayList<JTextField> m_list_x = new ArrayList<JTextField>();
    protected ArrayList<JTextField> m_list_y = new ArrayList<JTextField>();
    protected ArrayList<JTextField> m_list_v = new ArrayList<JTextField>();


    /**
     * Constructor
     */
    public ThreePointDialog()
    {
      super();

      try
      {
        m_project = RefractionStaticsProject.singleton();
        // Entries persisted from earlier sessions; each field falls back to "0" when its key is
        // absent.
        ParameterTree t = m_project.information().ParameterTree_get("ThreePoint");



        getContentPane().setLayout(new BorderLayout());

        //main layout
        LinearLayoutWidget main =
            new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

        LinearLayoutWidget sub =
            main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Modify which column", 0);

          sub.addComponent(m_combo, 0);
          m_combo.listener().addListener(this);




          GridLayoutWidget grid = main.createGridLayoutWidget(3,0);
          int row = 0;

          // Exactly three rows, matching the three-iteration loops in save_current and modify.
          for(int n = 0; n < 3; n++)
          {
            String s = "Point # " + String.valueOf(n+1);

            JTextField tx = new JTextField("0");
            JTextField ty = new JTextField("0");
            JTextField tv = new JTextField("0");
            grid.addSimple(n, new JLabel(s), tx, ty, tv);

            m_list_x.add(tx);
            m_list_y.add(ty);
            m_list_v.add(tv);

            tx.setText(t.string_get("tx" + String.valueOf(n), "0"));
            ty.setText(t.string_get("ty" + String.valueOf(n), "0"));
            tv.setText(t.string_get("tv" + String.valueOf(n), "0"));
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

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        pack();
        reloadColumns();

        setTitle("Smooth database value");

        setLocationRelativeTo(null);
        setVisible(true);
        requestFocus();
      }
      catch (Exception error) { ExceptionMonitor.add(error); }
    }



    /**
     * Always lists both tables' columns, since modify changes both. Geometry, key and Elevation
     * columns are removed so the plane cannot overwrite them.
     */
    protected void reloadColumns()
    {
      try
      {
        boolean rec = true;
        boolean shot = true;

        ArrayList<String> colList = null;
        if(shot && !rec) colList = database().listOfColumnNames("Shot");
        if(!shot && rec) colList = database().listOfColumnNames("Receiver");
        if(shot && rec)  colList = database().listOfColumnNames("Receiver", "Shot");


        m_combo.setEnabled(colList != null);

        ArrayList<String> col1 = new ArrayList<String>();
        col1.add("Easting");
        col1.add("Northing");
        col1.add("Elevation");
        col1.add("LineNumber");
        col1.add("PointNumber");
        col1.add("PointIndex");
        col1.add("FFID");
        col1.add("ShotID");
        col1.add("ReceiverID");

        if(colList != null)
        {
          // contains guards each removal, so names absent from the list are skipped.
          for(String s : col1) if(colList.contains(s)) colList.remove(s);

          m_combo.setStringArray(colList);
        }
      }
      catch (Exception error) { ExceptionMonitor.add(error); }
    }



    /**
     * Writes the raw field text, valid or not, to the ThreePoint tree and saves the project
     * information, so the next dialog opens with the same entries.
     */
    protected void save_current()
    {
      try
      {
        ParameterTree t = m_project.information().ParameterTree_get("ThreePoint");

        for(int n = 0; n < 3; n++)
        {
          t.string_put("tx" + String.valueOf(n), m_list_x.get(n).getText());
          t.string_put("ty" + String.valueOf(n), m_list_y.get(n).getText());
          t.string_put("tv" + String.valueOf(n), m_list_v.get(n).getText());
        }

        m_project.saveInformation();
      }
      catch(Exception error) { ExceptionMonitor.add(error); }
    }




    /**
     * Fits the plane and overwrites the column at every row of both tables, killed or not and with
     * no polygon limit. Returns true after writing and reloading. Any failure, such as field text
     * that Double.valueOf cannot parse, is reported and yields false.
     */
    protected boolean modify()
    {
      try
      {
        PlanarFit plane = new PlanarFit();

        for(int n = 0; n < 3; n++)
        {
          double x = Double.valueOf(m_list_x.get(n).getText());
          double y = Double.valueOf(m_list_y.get(n).getText());
          double v = Double.valueOf(m_list_v.get(n).getText());

          plane.add(x,y,v);
        }
        // Produces coefficients A, B and C used below as v = A*x + B*y + C; for instance A = 0.01,
        // B = 0 and C = 100 give 120 at Easting 2000.
        plane.leastSquaredFit();

        String col = m_combo.getSelectedString();

        //iteration 0 updates the shot table, iteration 1 the receiver table
        for(int iter = 0; iter <= 1; iter++)
        {
          Table_Abstract t = m_project.shotTable();
          if(iter == 1) t = m_project.receiverTable();

          int colx = t.column_indexOfColumn("Easting");
          int coly = t.column_indexOfColumn("Northing");
          int colv = t.column_indexOfColumn(col);


          for(int r = 0; r < t.row_count(); r++)
          {
            double x = t.getDouble(r, colx);
            double y = t.getDouble(r, coly);
            double v = plane.A*x + plane.B*y + plane.C;

            t.putDouble(r, colv, v);
          }
        }


        // Both tables are written only after both have been updated in memory.
        IDatabaseConnection db = m_project.geometryDatabase();
        db.writeColumnContentsToDatabase(m_project.shotTable(), col);
        db.writeColumnContentsToDatabase(m_project.receiverTable(), col);

        m_project.reloadAllData();

        return true;
      }
      catch(Exception error) { ExceptionMonitor.add(error); }


      // Reached only on failure, since success returns above.
      try
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      catch (Exception error) { ExceptionMonitor.add(error); }


      return false;
    }

















    protected IDatabaseConnection database()
    {
      try { return RefractionStaticsProject.singleton().geometryDatabase(); }
      catch(Exception ex) { ExceptionMonitor.add(ex); return null; }
    }




    /**
     * Combo changes need no reaction; the column is read when modify runs.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
    }



    /**
     * Button action listeners
     * @param e the event
     */
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        if(e.getSource() == m_btnInterpolate)
        {
          // Saved before modify, so typed points persist even if the update fails.
          save_current();


          // On failure the dialog stays open for corrections.
          if(!modify()) return;
          dispose();

          return;
        }

        if (e.getSource() != m_btnCancel)  return;

        // Closing also keeps the entries for next time.
        save_current();

        dispose();
      }
      catch (Exception error) { ExceptionMonitor.add(error); }
    }
  }
