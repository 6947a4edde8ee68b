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
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/*****************************************************************************
 * Refraction Project List Widget
 *****************************************************************************/
public class RefractionProjectListWidget extends LinearLayoutWidget 
   implements ActionListener,  
              GenericObjectListener.Listener
   {
   protected TableWidget               projectTable;

   protected String                    headerText             
                                       = strings[10];
   protected String                    footerText             
                                       = strings[36];
   protected String                    prefix
                                       = strings[0];
   protected String                    note
                                       = strings[29];

   protected Table_Abstract            dataTable
                                       = new Table_Memory();
   protected TableModelAdapter         tableModel;

   protected int                       nameColumn;
   protected int                       authorColumn;
   protected int                       lengthColumn;
   protected int                       sizeColumn;
   protected int                       pathColumn;
   protected int                       fileColumn;
   protected int                       typeColumn;
   protected int                       versionColumn;
   protected int                       ownerColumn;
   protected int                       modifiedColumn;
   protected int                       statusColumn;
   protected int                       widthColumn;
   protected int                       heightColumn;    
   protected int                       depthColumn;   
   protected int                       dateColumn;
   
   /****************************************
    * RefractionProjectListWidget constructor
    ****************************************/
   public RefractionProjectListWidget()                                                       
      {
      super(Direction.Vertical, 3, null);
                 
      try
         {         
         // Table Widget
         projectTable               = new TableWidget();
         addComponent(projectTable, 10);

         // Table Name
         dataTable.setName(strings[31]);
            
         nameColumn                 = dataTable.column_append(
            strings[43], 
            DataType.Text);

         authorColumn               = dataTable.column_append(
            strings[16], 
            DataType.Text);

         sizeColumn                 = dataTable.column_append(
            strings[40], 
            DataType.Text);

         dateColumn                 = dataTable.column_append(
            strings[11], 
            DataType.Text);

         pathColumn                 = dataTable.column_append(
            strings[19], 
            DataType.Text);

         fileColumn                 = dataTable.column_append(
            strings[38], 
            DataType.Text);

         typeColumn                 = dataTable.column_append(
            strings[37], 
            DataType.Text);

         versionColumn              = dataTable.column_append(
            strings[34], 
            DataType.Text);

         ownerColumn                = dataTable.column_append(
            strings[41], 
            DataType.Text);

         modifiedColumn             = dataTable.column_append(
            strings[14], 
            DataType.Text);

         statusColumn               = dataTable.column_append(
            strings[39], 
            DataType.Text);
         
         lengthColumn               = dataTable.column_append(
            strings[32], 
            DataType.Text);

         widthColumn                = dataTable.column_append(
            strings[5], 
            DataType.Text);

         heightColumn               = dataTable.column_append(
            strings[8],  
            DataType.Text);

         depthColumn               = dataTable.column_append(
            strings[26],    
            DataType.Text);                          

         tableModel                 = new TableModelAdapter(dataTable);
         projectTable.getTable().setModel(tableModel);
                                    
         // Set The Widths                      
         projectTable.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
         projectTable.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(70);
         projectTable.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(100);
         projectTable.getTable().getColumnModel().getColumn(pathColumn).setMinWidth(210);
         projectTable.getTable().getColumnModel().getColumn(fileColumn).setMinWidth(210);
         projectTable.getTable().getColumnModel().getColumn(typeColumn).setMinWidth(100);
         projectTable.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(80);
         projectTable.getTable().getColumnModel().getColumn(ownerColumn).setMinWidth(80);
         projectTable.getTable().getColumnModel().getColumn(modifiedColumn).setMinWidth(100);
         projectTable.getTable().getColumnModel().getColumn(statusColumn).setMinWidth(100);
         projectTable.getTable().getColumnModel().getColumn(lengthColumn).setMinWidth(100);
         projectTable.getTable().getColumnModel().getColumn(widthColumn).setMinWidth(100);
         projectTable.getTable().getColumnModel().getColumn(heightColumn).setMinWidth(90);
         projectTable.getTable().getColumnModel().getColumn(depthColumn).setMinWidth(90);
         reloadProjects();
         }
      catch(Exception e)
         {
         ExceptionMonitor.add(e);
         }
      }

   /****************************************
    * Reload Projects
    * <PRE>
    * Loads the list of projects available in the 
    * projects directory.
    * </PRE>
    ****************************************/
   protected void reloadProjects()
      {
      try
         {
         dataTable.row_clear(true);
         String                     rootPath
                                    = SharedApplicationData.
                                       staticsProjectPath();                   
         ArrayList<String>          names
                                    = Tools_FileSystem. 
                                       subdirectories(
                                          rootPath, 
                                          false);
         
         for(String name : names)
            {
            String                  path
                                    = rootPath + 
                                       "" +
                                       name;                        
            
            if (!Tools_FileSystem.
                  exists_path(path)) 
               {
               continue;
               }
            
            // Strip the suffix from the displayed name
            if (name.endsWith(strings[12])) 
               {
               name                 = name.substring(
                  0, (name.length()-
                  strings[22]. 
                     length()));
               }   
                                                                              
            String                  fileName
                                    = path + 
                                       strings[27];      
             
            ParameterTree           ptree 
                                    = new ParameterTree();
                                                               
            ptree.read(
               fileName);

            int                     row
                                    = dataTable.
                                       row_increment();                
                                       
            dataTable.putString(
               row, 
               nameColumn, 
               name);
            
            dataTable.putString(
               row, 
               sizeColumn, 
               ptree.string_get(
                  strings[4], 
                  strings[23]));
            
            dataTable.putString(
               row, 
               dateColumn, 
               ptree.string_get(
                  strings[18], 
                  strings[33]));

            dataTable.putString(
               row, 
               pathColumn, 
               ptree.string_get(
                  strings[30], 
                  strings[33]));

            dataTable.putString(
               row,
               fileColumn,
               ptree.string_get(
                  strings[42],
                  strings[7])); 

            dataTable.putString(
               row,
               typeColumn,
               ptree.string_get(
                  strings[21],
                  strings[28])); 

            dataTable.putString(
               row,
               versionColumn,
               ptree.string_get(
                  strings[6],
                  strings[33])); 

            dataTable.putString(
               row,
               ownerColumn,
               ptree.string_get(
                  strings[15],
                  strings[33])); 

            dataTable.putString(
               row,
               modifiedColumn,
               ptree.string_get(
                  strings[24],
                  strings[33])); 

            dataTable.putString(
               row,
               statusColumn,
               ptree.string_get(
                  strings[35],
                  strings[33]));              

            dataTable.putString(
               row,
               authorColumn,
               ptree.string_get(
                  strings[2],
                  strings[33]));  
                                                                  
            dataTable.putString(
               row,
               lengthColumn,
               ptree.string_get(
                  strings[25],
                  strings[33])); 
                             
            dataTable.putString(
               row, 
               widthColumn, 
               ptree.string_get(
                  strings[1], 
                  strings[20]));
            
            dataTable.putString(
               row, 
               heightColumn, 
               ptree.string_get(
                  strings[3], 
                  strings[9]));  
                               
            dataTable.putString(
             row, 
             depthColumn, 
             ptree.string_get( 
                strings[13], 
                strings[9]));                                 
            }

         // Draw

         tableModel.fireTableDataChanged();
         }
         
      catch(Exception e)
         {
         ExceptionMonitor.add(e);
         }
      }

   /****************************************
    * Has a Selection?
    ****************************************/
   public boolean hasSelection()
      {
      try
         {
         int                        row
                                    = projectTable.getTable().getSelectedRow();

         if (row>=0 && row<dataTable.row_count()) 
            {
            return true;
            }   
         }

      catch(Exception e)
         {
         ExceptionMonitor.add(e);
         }

      return false;
      }

   /****************************************
    * Get selected names
    ****************************************/

   public ArrayList <String> getSelectedNames()
      {
      try
         {
         ArrayList <String>         names
                                    = new ArrayList <String>();

         int[]                      rows
                                    = projectTable.getTable().getSelectedRows();

         if (rows != null)
            {     
            for (int L=0; L<rows.length; L++) 
               {        
               String               name
                                    = dataTable.getString(
                                       rows[L], 
                                       nameColumn);

               names.add(name);

               System.out.println(strings[17] + name);
               }
            }

         return names;
         }

      catch(Exception e)
         {
         ExceptionMonitor.add(e);

         return new ArrayList<String> ();
         }
      }

   /****************************************
    * Get selected name
    ****************************************/

   public String getSelectedName()
      {
      try
         {
         if (!hasSelection()) 
            {
            return "";
            }

         int                        row
                                    = projectTable.getTable().getSelectedRow();

         String                     name
                                    = dataTable.getString(
                                       row, 
                                       nameColumn);

         return name;
         }

      catch(Exception e)
         {
         ExceptionMonitor.add(e);

         return "";
         }
      }

   /*******************************
    * Handle button press
    *******************************/
   @Override
   public void actionPerformed(ActionEvent e)
      {
      }

   /*******************************************
    * Generic Object Listening Interface 
    *******************************************/
   public void handleGenericObjectListener(
      Object sender,
      Object data)
      {
      }
   
   private static final String[] strings;

   // Decodes the table strings
   static 
      {
      String[] decoded      = new String[44];
      int count             = 0;
      String data           = "";
      int dataLength        = "".length();
      char chunkLength      = '\u0014';
      int position          = -1;
      outer:while (true)
         {
         int key            = 87;
         position++;
         String chunk       = data.substring(position, position + chunkLength);
         int stage          = -1;
         while (true)
            {
            char[] chars    = chunk.toCharArray();
            int charCount   = chars.length;
            int charIndex   = 0;
            while (true)
               {
               if (charCount <= charIndex)
                  {
                  String text = new String(chars).intern();
                  switch (stage)
                     {
                     case 0:
                        decoded[count++] = text;
                        if ((position += chunkLength) < dataLength)
                           {
                           chunkLength = data.charAt(position);
                           break;
                           }
                        strings = decoded;
                        break outer;
                     default:
                        decoded[count++] = text;
                        if ((position += chunkLength) < dataLength)
                           {
                           chunkLength = data.charAt(position);
                           continue outer;
                           }
                        data        = "";
                        dataLength  = "".length();
                        chunkLength = '\u000e';
                        position    = -1;
                        break;
                     }
                  key = 119;
                  position++;
                  chunk = data.substring(position, position + chunkLength);
                  stage = 0;
                  break;
                  }
               int mask;
               switch (charIndex % 7)
                  {
                  case 0:
                     mask = 46;
                     break;
                  case 1:
                     mask = 33;
                     break;
                  case 2:
                     mask = 26;
                     break;
                  case 3:
                     mask = 47;
                     break;
                  case 4:
                     mask = 21;
                     break;
                  case 5:
                     mask = 126;
                     break;
                  default:
                     mask = 98;
                     break;
                  }
               chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
               charIndex++;
               }
            }
         }
      }
   
   } //-- RefractionProjectListWidget
   
// EOF
