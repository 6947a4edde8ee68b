package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class RefractionInterpolationDialog extends JDialog implements GenericObjectListener.Listener,  ActionListener {



   protected RefractionContext model;

   protected JButton closeButton = new JButton(strings[55]);
   protected JButton runButton = new JButton(strings[39]);


   protected JCheckBox shotOutputCheck = new JCheckBox(strings[18]);
   protected JCheckBox receiverOutputCheck = new JCheckBox(strings[26]);

   protected JCheckBox shotCheck = new JCheckBox(strings[35]);
   protected JCheckBox receiverCheck = new JCheckBox(strings[4]);


   protected JCheckBox combineCheck = new JCheckBox(strings[13]);


   protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();


   protected JRadioButton rangeRadio = new JRadioButton(strings[19]);
   protected JRadioButton pointRadio = new JRadioButton(strings[31]);
   protected ButtonGroup modeGroup = new ButtonGroup();

   protected LinearLayoutWidget optionsLayout;
   protected JLabel modeLabel = new JLabel(" ");
   protected JTextField minField = new JTextField(strings[45]);
   protected JTextField maxField = new JTextField(strings[20]);


   protected JLabel messageLabel = new JLabel(strings[12]);  



   protected double weightedSum = 0;
   protected double weightTotal = 0;


   public RefractionInterpolationDialog() {
      super();

      try {

         this.model = RefractionContext.getDatabase();
         this.model.getPolygonSet();

         
         this.getContentPane().setLayout(new BorderLayout());


         LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[28], 0);

            subLayout.addComponent(this.shotCheck, 0);
            subLayout.addComponent(this.receiverCheck, 0);

            this.shotCheck.addActionListener(this);
            this.shotCheck.setSelected(true);

            this.receiverCheck.addActionListener(this);
            this.receiverCheck.setSelected(true);


            subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[2], 0);

            subLayout.addComponent(this.columnCombo, 0);
            subLayout.addComponent(this.messageLabel, 0);

            this.columnCombo.listener().addListener(this);
            this.columnCombo.setPreferredSelected(strings[44]);





                  subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[32], 0);

                  subLayout.addComponent(this.rangeRadio, 0);
                  subLayout.addComponent(this.pointRadio, 0);

                  this.pointRadio.addActionListener(this);
                  this.rangeRadio.addActionListener(this);
                  this.modeGroup.add(this.rangeRadio);
                  this.modeGroup.add(this.pointRadio);
                  this.rangeRadio.setSelected(true);

                  // the polygon mode needs an available coverage polygon
                  this.pointRadio.setEnabled(this.model.getPolygonSet().isAvailable());



                     this.optionsLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[43], 0);

                     this.optionsLayout.addComponent(new JLabel(strings[52]), 0);

                        this.optionsLayout.addComponent(this.modeLabel, 0);

                     GridLayoutWidget subSubLayout = this.optionsLayout.createGridLayoutWidget(3, 0);

                        subSubLayout.addSimple(0, new JLabel(strings[23]), this.minField);
                        subSubLayout.addSimple(1, new JLabel(strings[5]), this.maxField);


            subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[15], 0);

            subLayout.addComponent(this.shotOutputCheck, 0);
            subLayout.addComponent(this.receiverOutputCheck, 0);

            this.shotOutputCheck.addActionListener(this);
            this.shotOutputCheck.setSelected(true);

            this.receiverOutputCheck.addActionListener(this);
            this.receiverOutputCheck.setSelected(true);


         layout.addComponent(this.combineCheck, 0);




         LinearLayoutWidget hLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            hLayout.addStretch(10);

            hLayout.addComponent(this.runButton, 0);
            hLayout.addComponent(this.closeButton, 0);

            hLayout.addStretch(10);


         this.runButton.addActionListener(this);
         this.closeButton.addActionListener(this);


         this.getContentPane().add(layout, strings[9]);
         this.getContentPane().add(hLayout, strings[14]);

         this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

         this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);




         this.pack();
         this.loadColumns();

         this.setTitle(strings[48]);
         this.setLocationRelativeTo(null);
         this.setVisible(true);
         this.requestFocus();


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }


   protected void loadColumns() {

      try {

         boolean receiverCheck = this.receiverCheck.isSelected() || this.receiverOutputCheck.isSelected();
         boolean shotCheck = this.shotCheck.isSelected() || this.shotOutputCheck.isSelected();


         ArrayList<String> columnNames = null;

         if (shotCheck && !receiverCheck) {
           
            columnNames = this.getDatabase().listColumns(strings[8]);

         } else if (!shotCheck && receiverCheck) {
           
            columnNames = this.getDatabase().listColumns(strings[33]);

         } else if (shotCheck && receiverCheck) {
           
            columnNames = this.getDatabase().queryNames(strings[54], strings[36]);
         }


         this.columnCombo.setEnabled(columnNames != null);

         if (columnNames != null) {
            this.columnCombo.setStringArray(columnNames);
         }

         this.validateInputs();

      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }




   protected void runRangeGrid() {
      try {
         
         if (!this.validateInputs()) {
           
            return;
         }

         String columnName = this.columnCombo.getSelectedString();

         double min = Tools_Widget.extractDouble(this.minField, 0, -.1e31, .1e31);
         double max = Tools_Widget.extractDouble(this.maxField, 0, -.1e31, .1e31);

         if (min >= max) {
         
            this.messageLabel.setText(strings[3]);
            this.messageLabel.setForeground(Color.red);

            return;

         }

         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


         ContourGrid grid = this.model.createGrid();
         grid.initialize();

         grid.clearAccumulators();



         int count = 0;
         
         if (this.receiverCheck.isSelected()) {
            count += this.countInsideRange(this.model.receiverTable(), grid);
         } 

         if (this.shotCheck.isSelected()) {
            count += this.countInsideRange(this.model.shotTable(), grid);
         } 

         if (count < 1) {
         
            this.messageLabel.setText(strings[42]);
            this.messageLabel.setForeground(Color.red);

            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            return;
         }


         try {

            grid.fitSurface(5);
         
            if (this.receiverOutputCheck.isSelected()) {
           
               this.fillGridValues(this.model.receiverTable(), grid);
               this.getDatabase().writeTable(this.model.receiverTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }


         try {

            if (this.shotOutputCheck.isSelected()) {
           
               this.fillGridValues(this.model.shotTable(), grid);
               this.getDatabase().writeTable(this.model.shotTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

      try {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }



   protected void runPointGrid() {
      try {
      
         if (!this.validateInputs()) {
         
            return;
         }

         String columnName = this.columnCombo.getSelectedString();

         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


         ContourGrid grid = this.model.createGrid();
         grid.initialize();

         grid.clearAccumulators();



         int count = 0;
         
         if (this.receiverCheck.isSelected()) {
            count += this.countOutsideGrid(this.model.receiverTable(), grid);
         } 

         if (this.shotCheck.isSelected()) {
            count += this.countOutsideGrid(this.model.shotTable(), grid);
         } 

         if (count < 1) {
         
            this.messageLabel.setText(strings[30]);
            this.messageLabel.setForeground(Color.red);

            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            return;
         }


         try {

            grid.fitSurface(1);
         
            if (this.receiverOutputCheck.isSelected()) {
           
               this.exportResidualTable(this.model.receiverTable(), grid);
               this.getDatabase().writeTable(this.model.receiverTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }


         try {

            if (this.shotOutputCheck.isSelected()) {
           
               this.exportResidualTable(this.model.shotTable(), grid);
               this.getDatabase().writeTable(this.model.shotTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

      try {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }



   protected void runSelected() {

      try {
         
         if (!this.validateInputs()) {
           
            return;
         }

         if (this.pointRadio.isSelected() && !this.combineCheck.isSelected()) {

            this.runPointGrid();

         } else if (this.pointRadio.isSelected() && this.combineCheck.isSelected()) {

            this.runInsideFill();

         } else if (this.rangeRadio.isSelected() && !this.combineCheck.isSelected()) {

            this.runRangeGrid();


         } else if (this.rangeRadio.isSelected() && this.combineCheck.isSelected()) {

            this.runRangeFill();

         }


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }





   protected void fillRange(Table_Abstract table) {

      try {


         this.model.getPolygonSet();

         String colName = columnCombo.getSelectedString();

         double minval = Tools_Widget.extractDouble (this.minField, 0, -.1e31, .1e31);
         double maxval = Tools_Widget.extractDouble (this.maxField, 0, -.1e31, .1e31);

         int row,
             indexN,
             indexS,
             column;

         double val,
                z,
                x,
                y;


         indexN = table.column_indexOfColumn (strings[38]);
         indexS = table.column_indexOfColumn (strings[22]);

         column = table.column_indexOfColumn (colName); 


         for (row=0; row<table.row_count ( );  ++row) {

            z = table.getDouble (row, column);

            x = table.getDouble (row, indexN);
            y = table.getDouble (row, indexS);

            // only values outside the range are replaced
            if (z < minval || z > maxval) {
         
               this.weightedSum = 0;
               this.weightTotal = 1e-40;

               if (this.receiverCheck.isSelected()) { 
                  this.accumulateWeightsInRange(this.model.receiverTable(), x, y);
               }

               if (this.shotCheck.isSelected()) { 
                  this.accumulateWeightsInRange(this.model.shotTable(), x, y);
               }


               val = this.weightedSum  / this.weightTotal;
               table.putDouble (row, column, val);
            }
         }


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void fillInside(Table_Abstract table) {

      try {


         PolygonSet polygonSet = this.model.getPolygonSet();

         String colName = columnCombo.getSelectedString();

         Tools_Widget.extractDouble (this.minField, 0, -.1e31, .1e31);
         Tools_Widget.extractDouble (this.maxField, 0, -.1e31, .1e31);

         int row,
             indexN,
             indexS,
             column;

         double val,
                x,
                y;


         indexN = table.column_indexOfColumn (strings[38]);
         indexS = table.column_indexOfColumn (strings[22]);

         column = table.column_indexOfColumn (colName);



         for (row=0; row<table.row_count ( );  ++row) {

            table.getDouble (row, column);

            x = table.getDouble (row, indexN);
            y = table.getDouble (row, indexS);

            // only values inside the coverage polygon are replaced
            if (polygonSet.contains(x, y)) {
         
               this.weightedSum = 0;
               this.weightTotal = 1e-40;

               if (this.receiverCheck.isSelected()) { 
                  this.accumulateWeights(this.model.receiverTable(), x, y);
               }

               if (this.shotCheck.isSelected()) { 
                  this.accumulateWeights(this.model.shotTable(), x, y);
               }


               val = this.weightedSum  / this.weightTotal;
               table.putDouble (row, column, val);
            }
         }


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void runInsideFill() {

      try {

         if (!this.validateInputs()) {
           
            return;
         }


         String columnName = this.columnCombo.getSelectedString();


         try {

            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
            if (this.receiverOutputCheck.isSelected()) {
           
               this.fillInside(this.model.receiverTable());
               this.getDatabase().writeTable(this.model.receiverTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }


         try {

            if (this.shotOutputCheck.isSelected()) {
           
               this.fillInside(this.model.shotTable());
               this.getDatabase().writeTable(this.model.shotTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }



      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

      try {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void runRangeFill() {

      try {


         if (!this.validateInputs()) {
           
            return;
         }


         String columnName = this.columnCombo.getSelectedString();
         

         double min = Tools_Widget.extractDouble(this.minField, 0, -.1e31, .1e31);
         double max = Tools_Widget.extractDouble(this.maxField, 0, -.1e31, .1e31);

         if (min >= max) {
         
            this.messageLabel.setText(strings[21]);
            this.messageLabel.setForeground(Color.red);

            return;

         }


         try {

            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
            if (this.receiverOutputCheck.isSelected()) {
           
               this.fillRange(this.model.receiverTable());
               this.getDatabase().writeTable(this.model.receiverTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }


         try {

            if (this.shotOutputCheck.isSelected()) {
           
               this.fillRange(this.model.shotTable());
               this.getDatabase().writeTable(this.model.shotTable(), columnName);
            }

         } catch (Exception ex) {
            throw ex;
         }


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

      try {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }


   protected void accumulateWeights(Table_Abstract table, double x, double y) {

      try {

         String colName = columnCombo.getSelectedString();
         PolygonSet polygonSet = this.model.getPolygonSet();

         int row,
             column,
             baseIndex,
             indexX,
             indexY;

         double deltaX,
                deltaY,
                weight,
                value,
                pointX,
                pointY;


         indexX = table.column_indexOfColumn (strings[47]);
         indexY = table.column_indexOfColumn (strings[37]);

         baseIndex = table.column_indexOfColumn (strings[40]);

         column = table.column_indexOfColumn (colName); 



         for (row=0; row<table.row_count ( );  ++row) {


            value = table.getDouble (row, column);


                  pointX = table.getDouble (row, indexX);
                  pointY = table.getDouble (row, indexY);

               // inverse-distance weighting of the points outside the polygon
               if (!(polygonSet.contains (pointX, pointY) || table.getBool (row, baseIndex)) ) {
            
                  deltaX = x - pointX;
                  deltaY = y - pointY;

                  weight = 10 / (10 + deltaX * deltaX + deltaY * deltaY);


                  this.weightedSum += weight * value;
                  this.weightTotal += weight;
               }
            }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }


   protected void accumulateWeightsInRange(Table_Abstract table, double x, double y) {
      try {

         String colName = columnCombo.getSelectedString();


         double minval = Tools_Widget.extractDouble (this.minField, 0, -.1e31, .1e31);
         double maxval = Tools_Widget.extractDouble (this.maxField, 0, -.1e31, .1e31);

         int row,
             column,
             baseIndex,
             indexX,
             indexY;

         double deltaX,
                deltaY,
                weight,
                value;


         indexX = table.column_indexOfColumn (strings[38]);
         indexY = table.column_indexOfColumn (strings[22]);

         baseIndex = table.column_indexOfColumn (strings[41]);

         column = table.column_indexOfColumn (colName); 



         for (row=0; row<table.row_count ( );  ++row) {


            value = table.getDouble (row, column);


            if (value >= minval && value <= maxval) {

               if (!table.getBool (row, baseIndex)) {
            
                  deltaX = x - table.getDouble (row, indexX);
                  deltaY = y - table.getDouble (row, indexY);

                     weight = 10 / (10 + deltaX * deltaX + deltaY * deltaY);


                  this.weightedSum += weight * value;
                  this.weightTotal += weight;
               }
            }
         }



      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void fillGridValues(Table_Abstract table, ContourGrid grid) {
      try {

         String colName = columnCombo.getSelectedString();


         double
             minval = Tools_Widget.extractDouble (this.minField, 0, -.1e31, .1e31),
             maxval = Tools_Widget.extractDouble (this.maxField, 0, -.1e31, .1e31);

         int row,
             column,
             indexR,
             indexS;

         double value,
                x,
                y;


         indexR = table.column_indexOfColumn (strings[38]);
         indexS = table.column_indexOfColumn (strings[22]);

         column = table.column_indexOfColumn (colName); 



         for (row=0; row<table.row_count ( );  ++row) {


            value = table.getDouble (row, column);


            if ((value < minval) || (value > maxval)) {

                x = table.getDouble (row, indexR);
                y = table.getDouble (row, indexS);

                value = grid.valueAtWorld(x, y);
                table.putDouble (row, column, value);
            }
         }



      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected void exportResidualTable(Table_Abstract table, ContourGrid grid) {
      try {

         PolygonSet polygonSet = this.model.getPolygonSet();

         String colName = columnCombo.getSelectedString();

         String tableName = table.name();

         Table_Abstract residualTable = new Table_Memory();

         residualTable.setName(tableName);



         int row,
            newRow,
            column,
            indexNewX,
            indexNewY,
            indexNewSubLine = -9999,
            indexNewShotId,
            indexNewCmp,
            indexNewValue,
            indexNewGrid,
            indexResidual,
            indexR,
            indexS,
            shotId,
            cmp,
            subLineIndex = -9999,
            indexX,
            indexY;

         double value,
                x,
                y;

         float gridValue;

         

         indexNewShotId = residualTable.column_append (strings[34], DataType.Int);
         indexNewCmp = residualTable.column_append (strings[29], DataType.Int);
         indexNewValue = residualTable.column_append (colName, DataType.Double);
         indexNewGrid = residualTable.column_append (colName + strings[7], DataType.Double);
         indexResidual = residualTable.column_append (strings[49], DataType.Double);

         indexNewX = residualTable.column_append (strings[38], DataType.Double);
         indexNewY = residualTable.column_append (strings[22], DataType.Double);

         if (table.column_exists (strings[0])) {
            subLineIndex = table.column_indexOfColumn (strings[10]); 
            indexNewSubLine = residualTable.column_append (strings[10], DataType.Int);
         }


         indexR = table.column_indexOfColumn (strings[46]); 
         indexS = table.column_indexOfColumn (strings[16]); 

         indexX = table.column_indexOfColumn (strings[38]);
         indexY = table.column_indexOfColumn (strings[22]);

         column = table.column_indexOfColumn (colName); 


         for (row=0; row<table.row_count ( );  ++row) {

            value = table.getDouble (row, column);


            x = table.getDouble (row, indexX);
            y = table.getDouble (row, indexY);


            if (!polygonSet.contains (x, y)) {
               continue;
            }


            gridValue = grid.valueAtWorld(x, y);
            table.putDouble (row, column, gridValue);



            shotId = table.getInt (row, indexR);
            cmp = table.getInt (row, indexS);


                  newRow = residualTable.row_increment();
                     residualTable.putInt (newRow, indexNewShotId, shotId);
                     residualTable.putInt (newRow, indexNewCmp, cmp);

                     residualTable.putDouble (newRow, indexNewX, x);
                     residualTable.putDouble (newRow, indexNewY, y);
                     residualTable.putDouble (newRow, indexNewValue, gridValue);

                     residualTable.putDouble (newRow, indexNewGrid, value);
                     residualTable.putDouble (newRow, indexResidual, gridValue - value);

                     if (indexNewSubLine >= 0) {
                        residualTable.putInt (newRow, indexNewSubLine, table.getInt (row, subLineIndex));
                     }
         }



         String fileName = this.model.projectPath() + "" + tableName + strings[51];
         residualTable.exportColumn (fileName);


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   protected int countOutsideGrid(Table_Abstract table, ContourGrid grid) {
      
      try {

         int count = 0;

         PolygonSet polygonSet = this.model.getPolygonSet();

         String colName = columnCombo.getSelectedString();


         int row,
             column,
             indexX,
             indexY;

         double value,
                x,
                y;

         indexX = table.column_indexOfColumn (strings[38]);
         indexY = table.column_indexOfColumn (strings[22]);

         column = table.column_indexOfColumn (colName); 



         for (row=0; row<table.row_count ( );  ++row) {


                x = table.getDouble (row, indexX);
                y = table.getDouble (row, indexY);

                value = table.getDouble (row, column);


                if (!polygonSet.contains (x, y)) {
               
                   grid.splatAtWorld(x, y, (float)value, 1.0f);
                   ++count;
                }
            }

         return count;

      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return 0;
      }
   }


   protected int countInsideRange(Table_Abstract table, ContourGrid grid) {
      
      try {

         int count = 0;

         PolygonSet polygonSet = this.model.getPolygonSet();
         boolean polygonUse = this.pointRadio.isSelected() && polygonSet.isAvailable();

         String colName = columnCombo.getSelectedString();


         double
             minval = Tools_Widget.extractDouble (this.minField, 0, -.1e31, .1e31),
             maxval = Tools_Widget.extractDouble (this.maxField, 0, -.1e31, .1e31);

         int row,
             column,
             baseIndex,
             indexX,
             indexY;

         double value,
                x,
                y;

         indexX = table.column_indexOfColumn (strings[38]);
         indexY = table.column_indexOfColumn (strings[22]);

         baseIndex = table.column_indexOfColumn (strings[41]);

         column = table.column_indexOfColumn (colName); 



         for (row=0; row<table.row_count ( );  ++row) {


            value = table.getDouble (row, column);


            if (value >= minval && value <= maxval) {

               if (table.getBool (row, baseIndex)) {
                  continue;
               }

               x = table.getDouble(row, indexX);
               y = table.getDouble(row, indexY);

               grid.splatAtWorld(x, y, (float)value, 1.0f);
               ++count;
            }
         }

         return count;

      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return 0;
      }
   }


   protected boolean validateInputs() {
      
      try {



         boolean sourceSelected = this.receiverCheck.isSelected() || this.shotCheck.isSelected();
         boolean outputSelected = this.receiverOutputCheck.isSelected() || this.shotOutputCheck.isSelected();


         this.runButton.setEnabled(false);

         if (!outputSelected) {
            this.messageLabel.setText(strings[25]);
            this.messageLabel.setForeground(Color.red);
            return false;
         }

         if (!sourceSelected) {
            this.messageLabel.setText(strings[11]);
            this.messageLabel.setForeground(Color.red);
            return false;
         }



         if (!this.columnCombo.isEnabled()) {
            this.messageLabel.setText(strings[57]);
            this.messageLabel.setForeground(Color.red);
            return false;
         }


         String name = this.columnCombo.getSelectedString();


         // coordinate and id columns may not be interpolated
         boolean badName =  name.equalsIgnoreCase(strings[38]) ||  
                           name.equalsIgnoreCase(strings[22]) ||
                           name.equalsIgnoreCase(strings[46]) ||
                           name.equalsIgnoreCase(strings[16]) ||
                           name.equalsIgnoreCase(strings[56]) ||
                           name.equalsIgnoreCase(strings[50]) ||
                           name.equalsIgnoreCase(strings[6]) ;

         if (badName) {
            this.messageLabel.setText(strings[27]);
            this.messageLabel.setForeground(Color.red);
            return false;
         }


         this.messageLabel.setText(strings[17]);
         this.messageLabel.setForeground(Color.blue);

         this.runButton.setEnabled(true);

         return true;

      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return false;
      }
   }




   protected DatabaseConnection getDatabase() {
      
      try {
         return RefractionContext.getDatabase().getConnection();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

      return null;
   }


   @Override
   public void handleGenericObjectListener(Object source, Object args) {
         
      
      try {
         this.validateInputs();
   
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }



  @Override
   public void actionPerformed(ActionEvent e) {
         
      
      try {

         this.minField.setEnabled(this.rangeRadio.isSelected());
         this.maxField.setEnabled(this.rangeRadio.isSelected());


         if (this.rangeRadio.isSelected()) {

            this.modeLabel.setText(strings[1]);

         } else {


            this.modeLabel.setText(strings[24]);
            this.modeLabel.setForeground(Color.red);

         }


         if (e.getSource() == this.rangeRadio) {

            this.modeLabel.setText(strings[53]);

         } else if (e.getSource() == this.receiverCheck || e.getSource() == this.receiverOutputCheck ||
                    e.getSource() == this.shotCheck    || e.getSource() == this.shotOutputCheck ) {

            this.loadColumns();

         } else if (e.getSource() == this.runButton) {

            this.runSelected();

         } else if (e.getSource() == this.closeButton) {

            this.dispose();
         }


      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }

   }



 private static final String[] strings;

    // decodes the packed string table
    static {
        String[] decoded = new String[58];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        outer:
        while (true) {
            int key = 50;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 71;
                            break;
                        case 1:
                            mask = 3;
                            break;
                        case 2:
                            mask = 24;
                            break;
                        case 3:
                            mask = 21;
                            break;
                        case 4:
                            mask = 90;
                            break;
                        case 5:
                            mask = 50;
                            break;
                        default:
                            mask = 70;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\n';
                        position = -1;
                        break;
                }
                key = 115;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

}
