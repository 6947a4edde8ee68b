/*
 * Wizard page that maps the columns of an uphole import onto numbered time, depth and velocity
 * slots. It shows a ten-row mapping table whose Time, Depth and Velocity cells are combo boxes.
 * The boxes list the import's master column names, leaving out Easting, Northing and Elevation,
 * plus a blank " " entry. The Velocity column can be edited only while the Import velocity box is
 * ticked. activatePage rebuilds the choices from the shared UpholeImportData master list, and
 * leavingPage renames each chosen master column to TimeN, DepthN or VelocityN, where N is the row
 * index.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_CustomModel;
import com.BrasaLin.Refraction.Uphole.UpholeImportData;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableModel;

public class Page_ImportUphole_Columns extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener
{

    /*******************
     * Members *
     ******************/

    /**
     * Data holder
     */
    protected UpholeImportData m_data;


    /*****************
     * UI components *
     ****************/

    protected ArrayList<String> m_depthColumns;
    protected ArrayList<String> m_timeColumns;
    protected ArrayList<String> m_velColumns;
    protected ScrollTable m_mappingScrollTable;
    protected Table_Memory m_columnTable;
    protected Table_CustomModel m_columnModel;
    protected JCheckBox m_chkImportVel;

    /**
     * Column positions returned by column_append. They index both the memory table and the JTable
     * column model, so the view columns are expected to stay in table order: Index, Time, Depth,
     * Velocity.
     */
    protected int m_index;
    protected int m_indexTime;
    protected int m_indexDepth;
    protected int m_indexVel;



    /************
     *CONSTRUCTOR
     ***********/
    ///
    /// Constructor
    public Page_ImportUphole_Columns(UpholeImportData data)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        // Components are created before the try, so they exist even when the data-dependent setup
        // below throws.
        this.m_depthColumns = new ArrayList<String>();
        this.m_timeColumns = new ArrayList<String>();
        this.m_velColumns = new ArrayList<String>();
        this.m_mappingScrollTable = new ScrollTable();
        this.m_columnTable = new Table_Memory();
        this.m_chkImportVel = new JCheckBox("Import velocity");


        try
        {
            this.m_data = data;

            this.addComponent(this.m_chkImportVel, 0);
            // The box starts unticked, so the Velocity column is read-only until the user ticks
            // it.
            this.m_chkImportVel.setSelected(false);
            this.m_chkImportVel.addActionListener(this);


            // Configure the scroll table
            this.m_mappingScrollTable.table().setGridColor(Color.black);
            this.m_mappingScrollTable.table().setShowGrid(true);

            this.addComponent(this.m_mappingScrollTable, 10);


            // Configure column table model
            this.m_mappingScrollTable.table().setModel(new DefaultTableModel());


            this.m_columnTable.setName("Mapping");
            this.m_index = this.m_columnTable.column_append("Index", DataType.Int);
            this.m_indexTime = this.m_columnTable.column_append("Time", DataType.Text);
            this.m_indexDepth = this.m_columnTable.column_append("Depth", DataType.Text);
            this.m_indexVel = this.m_columnTable.column_append("Velocity", DataType.Text);



            // fill basic column list
            ArrayList<String> columnList = new ArrayList<String>();
            // The single-space entry is the blank choice; updateRestOfColumns treats a cell
            // holding " " as unmapped.
            columnList.add(" ");
            for(String column: this.m_data.MasterColumnList){
                if (column.equalsIgnoreCase("Easting") || column.equalsIgnoreCase("Northing") || column.equalsIgnoreCase("Elevation"))
                    continue;
                columnList.add(column);
            }


            // create entries
            int row;
            // Ten mapping rows are created. row_increment returns the new row's index, which is
            // stored in the Index column as 0 to 9 and later becomes the number in names such as
            // Time0 or Depth9.
            for(int n =0; n < 10; n++){
                row = this.m_columnTable.row_increment();
                this.m_columnTable.putInt(row, this.m_index, row);
            }


            this.m_columnModel = new Table_CustomModel(this.m_columnTable);
            this.m_mappingScrollTable.table().setModel(this.m_columnModel);

            // One editor and one renderer instance are shared by the Time, Depth and Velocity
            // columns, so all three offer the same column choices.
            Table_CustomModel.ComboCellEditor editor = this.m_columnModel.getComboCellEditor(columnList);
            Table_CustomModel.ComboCellRenderer renderer = this.m_columnModel.getComboCellRenderer();


            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexTime).setCellEditor(editor);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexTime).setCellRenderer(renderer);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexDepth).setCellEditor(editor);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexDepth).setCellRenderer(renderer);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexVel).setCellEditor(editor);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexVel).setCellRenderer(renderer);


            this.m_columnModel.setColumnEditable(this.m_index, false);
            this.m_columnModel.setColumnEditable(this.m_indexTime, true);
            this.m_columnModel.setColumnEditable(this.m_indexDepth, true);
            // Velocity editability follows the checkbox; actionPerformed updates it whenever the
            // box changes.
            this.m_columnModel.setColumnEditable(this.m_indexVel, this.m_chkImportVel.isSelected());


            // Every column, including Index, gets the same minimum width of 200.
            int columnWidth = 200;
            this.m_mappingScrollTable.setMininimumColumnWidth(this.m_index, columnWidth);
            this.m_mappingScrollTable.setMininimumColumnWidth(this.m_indexTime, columnWidth);
            this.m_mappingScrollTable.setMininimumColumnWidth(this.m_indexDepth, columnWidth);
            this.m_mappingScrollTable.setMininimumColumnWidth(this.m_indexVel, columnWidth);



        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }




    /****************
     * Predictions  *
     ***************/

    /**
     * Predict which column is times
     * @param index Time value number
     * @return Column name
     */
    protected String predictTime(int index)
    {
        try{
            // Returns the first master column whose lowercased name contains "time" and whose
            // digits, once all non-digits are stripped, equal the index. For index 2, "Time 2"
            // matches, while "Time12" yields "12" and does not. No match, or an exception, gives
            // null.
            String time = "time";

            for(String column: this.m_data.MasterColumnList){
                if (column.toLowerCase().contains(time.toLowerCase())){
                    String number = column.replaceAll("[^\\d]", "");
                    if(Integer.toString(index).equalsIgnoreCase(number))
                        return column;
                }
            }
            return null;

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Predict which column is depths
     * @param index Depth value number
     * @return Column name
     */
    protected String predictDepth(int index)
    {
        try{
            // Same rule as predictTime with the word "depth": for index 4, "Depth_4" matches,
            // while "Depth4b1" reduces to "41" and does not.
            String depth = "depth";
            for(String column: this.m_data.MasterColumnList){
                if (column.toLowerCase().contains(depth.toLowerCase())){
                    String number = column.replaceAll("[^\\d]", "");
                    if(Integer.toString(index).equalsIgnoreCase(number))
                        return column;
                }
            }
            return null;

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Predict which column is velocities
     * @param index Velocity value number
     * @return Column name
     */
    protected String predictVel(int index)
    {
        try{
            // Matches on the substring "vel", so "Velocity3" qualifies for index 3 just as "Vel3"
            // does.
            String vel = "vel";
            for(String column: this.m_data.MasterColumnList){
                if (column.toLowerCase().contains(vel.toLowerCase())){
                    String number = column.replaceAll("[^\\d]", "");
                    if(Integer.toString(index).equalsIgnoreCase(number))
                        return column;
                }
            }
            return null;

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }




    /*****************
     * other methods *
     ****************/

    /**
     * Update the rest of the Master list columns if they have been changed.
     */
    protected void updateRestOfColumns()
    {
        try{
            // Reads the selections from the table behind the current model, which is
            // m_columnTable, so choices made before a reload are still seen.
            Table_Abstract table = this.m_columnModel.getTable();
            String selectedColumn;
            String newColumnName;

            // update column list (except index column)
            for( int row = 0; row < table.row_count(); row++)
                for( int col = 0; col < table.column_count(); col++){
                    // The Index column holds row numbers, not column names, so it is skipped.
                    if (col == this.m_index )
                        continue;
                    selectedColumn = table.getString(row, col);
                    // Null and blank " " cells mean the slot is unmapped and leave the master list
                    // unchanged.
                    if(selectedColumn != null && !selectedColumn.equalsIgnoreCase(" ")){
                        for (String column : this.m_data.MasterColumnList) {
                            // Matching ignores case. For example, if row 3's Depth cell holds
                            // "depth_m" and the list has "DEPTH_M", that entry becomes "Depth3".
                            if (column.equalsIgnoreCase(selectedColumn)) {
                                newColumnName = "";
                                if ( col == this.m_indexTime)
                                    newColumnName = "Time" + Integer.toString(row);
                                else if ( col == this.m_indexDepth)
                                    newColumnName = "Depth" + Integer.toString(row);
                                else if ( col == this.m_indexVel )
                                    newColumnName = "Velocity" + Integer.toString(row);
                                // Any other column leaves the name empty, so nothing is renamed.
                                // set replaces an element without changing the list's size, so the
                                // enclosing for-each keeps iterating. When names repeat, indexOf
                                // picks the first exactly equal entry.
                                if(newColumnName.length() > 0)
                                    this.m_data.MasterColumnList.set(this.m_data.MasterColumnList.indexOf(column), newColumnName);
                            }
                        }
                    }
                }

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }



    /**
     * Reload the column names that can be mapped.
     */
    protected void reloadColumns()
    {
        try{
            // fill basic column list
            ArrayList<String> columnList = new ArrayList<String>();
            // The choice list is rebuilt from the current master list, so names renamed by
            // updateRestOfColumns on an earlier leave appear here.
            columnList.add(" ");
            for(String column: this.m_data.MasterColumnList){
                if (column.equalsIgnoreCase("Easting") || column.equalsIgnoreCase("Northing") || column.equalsIgnoreCase("Elevation"))
                    continue;
                columnList.add(column);
            }

            // A fresh model over the same m_columnTable keeps the selections already made while
            // the editor gets the new choices.
            this.m_columnModel = new Table_CustomModel(this.m_columnTable);
            this.m_mappingScrollTable.table().setModel(this.m_columnModel);

            Table_CustomModel.ComboCellEditor editor = this.m_columnModel.getComboCellEditor(columnList);
            Table_CustomModel.ComboCellRenderer renderer = this.m_columnModel.getComboCellRenderer();

            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexTime).setCellEditor(editor);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexTime).setCellRenderer(renderer);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexDepth).setCellEditor(editor);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexDepth).setCellRenderer(renderer);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexVel).setCellEditor(editor);
            this.m_mappingScrollTable.table().getColumnModel().getColumn(this.m_indexVel).setCellRenderer(renderer);

            // Editability settings belong to the model, so they are reapplied to the new one, with
            // Velocity again following the checkbox.
            this.m_columnModel.setColumnEditable(this.m_index, false);
            this.m_columnModel.setColumnEditable(this.m_indexTime, true);
            this.m_columnModel.setColumnEditable(this.m_indexDepth, true );
            this.m_columnModel.setColumnEditable(this.m_indexVel, this.m_chkImportVel.isSelected());

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }



    /*****************
     * Abstract interface implementations
     ****************/


    ///
    /// leavingPage
    ///
    public void leavingPage()
    {
        // Renaming happens only when the page is left, so the master list stays unchanged while
        // the user edits the mapping.
        try
        {
            // Update the mapping
            this.updateRestOfColumns();

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    ///
    /// activatingPage
    ///
    public void activatePage()
    {
        // Update the columns combobox
        this.reloadColumns();
    }

    ///
    /// actionPerformed() interface implementation
    ///
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == this.m_chkImportVel){
                // Only the current model is changed; reloadColumns later reapplies the same rule
                // to the model it creates.
                this.m_columnModel.setColumnEditable(this.m_indexVel, this.m_chkImportVel.isSelected());
                return;
            }

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    ///
    /// handleGenericObjectListener()
    ///
    public void handleGenericObjectListener(Object sender, Object data)
    {
    }



    /**
     * Nothing is done when the dialog opens; setup happens in the constructor and in activatePage.
     */
    public void dialogJustOpened()
    {

    }

    @Override
    public com.SoldeBex.Shared.GenericObjectListener listener()
    {
        // No listener is provided for this page.
        return null;
    }

    public boolean okayToGoToNextPage()
    {
        // Moving on is always allowed; no mapping has to be chosen first.
        return true;
    }

}
