/*
 * Lists the subdirectories of the shared project path as rows of an in-memory table shown in a
 * Swing table, one row per project with fourteen text columns filled from that project's property
 * file. The constructor builds the columns, binds them to the Swing table through a
 * DataTableModel, sets minimum column widths and then loads the rows. loadProjects clears the
 * table first, so it can be called again to rebuild the list. The selection methods read the Swing
 * table's selected rows and look up the names in rowTable at the same index. All display and
 * property strings come from a static array that is decoded once when the class loads.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

//==========================================================
// Project List Panel
//
// Build a panel that displays a list of existing refraction
// projects in a scrollable widget and allows the user to
// select projects.
//==========================================================
public class ProjectListPanel extends LinearLayoutWidget
implements ActionListener, GenericObjectListener.Listener
{
	
      // Data Variables
      //---------------
   protected TableWidget projectTable;
   /**
    * These are set from decoded labels in the constructor and are not read anywhere else in this
    * class.
    */
   protected String heading;
   protected String subtitle;
   protected String category;
   protected String caption;
   
      // Table Data Variables
      //---------------------
   protected Table_Abstract rowTable = new Table_Memory();
   /**
    * This model adapts rowTable for the Swing table, and it must be notified with
    * fireTableDataChanged after rows change.
    */
   protected DataTableModel tableModel;
   /**
    * These indices are returned by column_append in the constructor, and every read and write on
    * rowTable goes through them rather than fixed numbers.
    */
   protected int nameColumn, authorColumn, dateColumn, summaryColumn, descriptionColumn,
                 versionColumn, stationColumn, startColumn, endColumn, sizeColumn, pathColumn,
                 statusColumn, ownerColumn, idColumn;
	
      // Class Variables
      //---------------
   private static final String[] labels;

   /**
    * The labels are decoded once at class load into a 42-slot array: the second call writes from
    * the count returned by the first, so both sets share one array and every label index used
    * below must stay under 42.
    */
   static
   {
      String[] decoded = new String[42];
      int count = unpack ( "", (char) 11, 52, decoded, 0 );
      unpack ( "", (char) 6, 21, decoded, count );
      labels = decoded;
   }

      // Decode the packed label strings.
      // Each segment after the first is preceded by its length.
      //---------------------------------------------------------
   private static int unpack ( String packed, char firstLength, int key, String[] out, int count )
   {
      // The mask entry is chosen by character position within a segment, cycling every seven
      // characters, and is XORed with the per-call key, so one mask serves both calls with
      // different keys.
      int[] mask = { 20, 75, 110, 39, 57, 101, 122 };
      int length = packed.length();
      char segmentLength = firstLength;
      // pos starts at -1 because the loop increments it before each read. The first segment
      // therefore starts at 0, and each later segment starts just past its length character.
      int pos = -1;
      while ( true )
      {
         pos++;
         // Tracing firstLength 3: characters 0 to 2 are decoded, pos becomes 3, and the character
         // at 3 gives the next length, so the next segment starts at 4.
         char[] chars = packed.substring ( pos, pos + segmentLength ).toCharArray();
         for ( int n = 0; n < chars.length; n++ )
            chars[n] = (char) ( chars[n] ^ ( key ^ mask[n % 7] ) );
         // Each decoded string is interned, so equal labels share one instance.
         out[count++] = new String ( chars ).intern();
         pos += segmentLength;
         // Decoding stops once pos reaches the end of packed, and the method returns the next free
         // slot in out.
         if ( pos >= length ) return count;
         segmentLength = packed.charAt ( pos );
      }
   }
	
      // Constructor
      //------------
	public ProjectListPanel ( )
	{
      super ( Direction.Vertical, 3, null );
		// If any step throws, the exception is handed to ExceptionMonitor, and the panel keeps
		// whatever parts were built before the failure.
		try
		{
         heading     = ProjectListPanel.labels[6];
         subtitle    = ProjectListPanel.labels[2];
         category    = ProjectListPanel.labels[37];
         caption     = ProjectListPanel.labels[19];
         
    	   projectTable = new TableWidget();
            this.addComponent(projectTable, 10);
            
   		// The table shows columns in this append order, which differs from the order of the field
   		// declarations; for example, idColumn comes third here.
   		rowTable.setName ( ProjectListPanel.labels[11] );
            nameColumn        = rowTable.column_append ( ProjectListPanel.labels[16],      DataType.Text );
            authorColumn      = rowTable.column_append ( ProjectListPanel.labels[29],      DataType.Text );
            idColumn          = rowTable.column_append ( ProjectListPanel.labels[1],       DataType.Text );
            summaryColumn     = rowTable.column_append ( ProjectListPanel.labels[17],      DataType.Text );
            descriptionColumn = rowTable.column_append ( ProjectListPanel.labels[39],      DataType.Text );
            versionColumn     = rowTable.column_append ( ProjectListPanel.labels[30],      DataType.Text );
            stationColumn     = rowTable.column_append ( ProjectListPanel.labels[28],      DataType.Text );
            startColumn       = rowTable.column_append ( ProjectListPanel.labels[31],      DataType.Text );
            endColumn         = rowTable.column_append ( ProjectListPanel.labels[35],      DataType.Text );
            sizeColumn        = rowTable.column_append ( ProjectListPanel.labels[20],      DataType.Text );
            dateColumn        = rowTable.column_append ( ProjectListPanel.labels[24],      DataType.Text );
            pathColumn        = rowTable.column_append ( ProjectListPanel.labels[9],       DataType.Text );
            statusColumn      = rowTable.column_append ( ProjectListPanel.labels[33],      DataType.Text );
            ownerColumn       = rowTable.column_append ( ProjectListPanel.labels[41],      DataType.Text );
            
            // The model is created only after every column is appended, so it sees the full set.
            // setModel must come before the getColumn calls because Swing rebuilds the column
            // model from the new model.
            tableModel = new DataTableModel ( rowTable );
            projectTable.getTable().setModel ( tableModel );
            // These getColumn indices are view positions. They equal the model indices here
            // because no columns have been moved since setModel.
            projectTable.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
            projectTable.getTable().getColumnModel().getColumn(idColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(summaryColumn).setMinWidth(210);
            projectTable.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(210);
            projectTable.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(stationColumn).setMinWidth(80);
            projectTable.getTable().getColumnModel().getColumn(startColumn).setMinWidth(80);
            projectTable.getTable().getColumnModel().getColumn(endColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(pathColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(statusColumn).setMinWidth(90);
            projectTable.getTable().getColumnModel().getColumn(ownerColumn).setMinWidth(90);
            
               // Find and load the projects.
            loadProjects();
            
      }
      catch ( Exception err ){ ExceptionMonitor.add(err); }
      
      }
      
      // Load Projects
      //--------------
   protected void loadProjects ( )
   {
      try
      {
         // Clearing first means a reload replaces the previous rows instead of adding to them.
         rowTable.row_clear(true);
         String projectDirectory = SharedApplicationData.staticsProjectPath();
         ArrayList<String> projectNames = Tools_FileSystem.subdirectories(projectDirectory, false);
         for ( String projectName : projectNames )
         {
            String projectPath = projectDirectory + "" + projectName;
            // Entries whose path no longer exists are skipped, so they get no row.
            if ( !Tools_FileSystem.exists_path(projectPath) ) continue;
            // A name ending with labels[5] is shortened by the length of labels[25] before it is
            // stored and shown.
            if ( projectName.endsWith ( ProjectListPanel.labels[5] ) )
               projectName = projectName.substring ( 0, projectName.length() - ProjectListPanel.labels[25].length() );
            String propFileName = projectPath + "" + ProjectListPanel.labels[22];
            ParameterTree projectProperties = new ParameterTree();
            // A fresh ParameterTree is read for each project, so no values carry over from one
            // project to the next.
            projectProperties.read(propFileName);
            // The row index returned here is used for every cell of this project.
            int row = rowTable.row_increment();
            rowTable.putString(row, nameColumn,        projectName );
            // Each cell comes from string_get, called with one label as the key together with a
            // second label.
            rowTable.putString(row, idColumn,          projectProperties.string_get(ProjectListPanel.labels[27], ProjectListPanel.labels[21]) );
            rowTable.putString(row, summaryColumn,     projectProperties.string_get(ProjectListPanel.labels[0],  ProjectListPanel.labels[12]) );
            rowTable.putString(row, descriptionColumn, projectProperties.string_get(ProjectListPanel.labels[26], ProjectListPanel.labels[7]) );
            rowTable.putString(row, versionColumn,     projectProperties.string_get(ProjectListPanel.labels[32], ProjectListPanel.labels[38]) );
            rowTable.putString(row, stationColumn,     projectProperties.string_get(ProjectListPanel.labels[13], ProjectListPanel.labels[12]) );
            rowTable.putString(row, startColumn,       projectProperties.string_get(ProjectListPanel.labels[36], ProjectListPanel.labels[12]) );
            rowTable.putString(row, endColumn,         projectProperties.string_get(ProjectListPanel.labels[3], ProjectListPanel.labels[12]) );
            rowTable.putString(row, sizeColumn,        projectProperties.string_get(ProjectListPanel.labels[14], ProjectListPanel.labels[12]) );
            rowTable.putString(row, authorColumn,      projectProperties.string_get(ProjectListPanel.labels[40], ProjectListPanel.labels[12]) );
            rowTable.putString(row, dateColumn,        projectProperties.string_get(ProjectListPanel.labels[23],  ProjectListPanel.labels[12]) );
            rowTable.putString(row, pathColumn,        projectProperties.string_get(ProjectListPanel.labels[4],  ProjectListPanel.labels[34]) );
            rowTable.putString(row, statusColumn,      projectProperties.string_get(ProjectListPanel.labels[15],   ProjectListPanel.labels[8]) );
            rowTable.putString(row, ownerColumn,       projectProperties.string_get(ProjectListPanel.labels[10], ProjectListPanel.labels[8]) );
         }
         // The view is notified once, after the loop. Without this call the Swing table would not
         // show the new rows. If an exception stops the loop, rows added so far stay in rowTable
         // but this call is skipped.
         tableModel.fireTableDataChanged();
      }
      catch ( Exception err ){ ExceptionMonitor.add(err); }
   }
      
   
      // Has Selection
      //---------------
   public boolean hasSelection ( )
   {
      try
      {
         // Swing returns -1 when nothing is selected.
         int selectedRow = projectTable.getTable().getSelectedRow();
         // The upper bound check makes a selection index beyond rowTable's current rows count as
         // no selection.
         if ( selectedRow < 0 || selectedRow >= rowTable.row_count() ) return false;
         return true;
      }
      catch ( Exception err ){ ExceptionMonitor.add(err); }
      // This false is reached only after an exception has been logged.
      return false;
   }
   
      // Get Selected Names
      //--------------------------
   public ArrayList<String> getSelectedNames()
   {
      try
      {
         ArrayList<String> ret = new ArrayList<String>();
         // The selected indices come from the Swing table and are used directly as rowTable row
         // numbers.
         int[] selectedRows = projectTable.getTable().getSelectedRows();
         if(selectedRows != null) {
            for(int i = 0; i < selectedRows.length; i++) {
               String name = rowTable.getString(selectedRows[i], nameColumn);
               ret.add(name);
               // Each name is also printed to standard output with a label prefix.
               System.out.println(ProjectListPanel.labels[18] + name);
            }
         }
         // An empty list is returned when no rows are selected.
         return ret;
      }
      catch(Exception err) {
         ExceptionMonitor.add(err);
         // On failure the caller gets an empty list rather than the names gathered so far.
         return new ArrayList<String>();
      }
   }
      // Get First Selected Name
      //---------------
   public String getFirstSelectedName ( )
   {
      try
      {
         // Because of this guard, "" stands both for no selection and for an out-of-range
         // selection.
         if(!hasSelection()) return "";
         int selectedRow = projectTable.getTable().getSelectedRow();
         String name = rowTable.getString(selectedRow, nameColumn);
         return name;
      }
      catch ( Exception err ){ ExceptionMonitor.add(err); }
      // This "" is reached only after an exception has been logged.
      return "";
   }
   
      // General Action Listener
      //------------------------
   public void actionPerformed ( ActionEvent event )
   {
   }
   
      // Generic Object Listener
      //------------------------
   public void handleGenericObjectListener ( Object sourceObject, Object changeInfo )
   {
   }
   
}
