/*
 * Shows a Swing split pane that loads named items from a reader into an in-memory table, shows
 * them in a grid, and can write that table to the project database with a new numbered column. The
 * left side holds the source panel's controls, and the right side holds tabs with the source's
 * item pane and the table panel. The load button calls populateTable, which checks the names, the
 * items and the column definitions before reading rows and reports each outcome in the status
 * label. The add-column button calls addColumn, which cleans and checks a name, appends an integer
 * column, writes the table and reloads it. setPageNumber reads this page's settings file and sets
 * settingsPath, which saveSettings writes back to whenever the source panel raises an event.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.ProjectTableModel;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
import com.BrasaLin.Windows.ApplicationFrames.NumberedPage;
import com.BrasaLin.Windows.Shared.ParameterSet;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Split pane that reads the selected ASCII data set into a table
 * and can add a numbered column to it.
 */
public class TableEditPane extends JSplitPane implements NumberedPage, GenericObjectListener.Listener, ActionListener, AppFrameComponent
  {
  // Controls
  protected Settings sourcePanel;
  /**
   * Right side of the split; tab order is fixed in createTabs.
   */
  protected JTabbedPane tabs = new JTabbedPane();

  //Table tab
  protected Table_Abstract table = null;
  /**
   * Shows an empty DefaultTableModel until a load succeeds, then wraps the loaded table in a
   * ProjectTableModel.
   */
  protected JTable dataTable = new JTable();
  protected JButton loadButton;
  protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
  protected JButton addColumnButton;
  /**
   * Starts with text from the string table; addColumn replaces it with the cleaned name it
   * actually uses.
   */
  protected JTextField nameField = new JTextField(stringTable[20]);


  // General stuff
  protected ParameterTree settings = new ParameterTree();
  /**
   * Assigned only in setPageNumber, so saveSettings writes to a path that depends on the current
   * page number.
   */
  protected String settingsPath;
  protected ParameterSet eventSource=new ParameterSet();
  /**
   * Default page 1; setPageNumber replaces it and moves to that page's own settings file.
   */
  protected int pageNumber=1;
  protected boolean dirty=false;


  // Other stuff
  protected double tolerance=0.001;

  private static final String[] stringTable;

  // Decode the string table
  static
    {
    String[] strings = new String[25];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char partLength = ' ';
    int pos = -1;
    int seed = 35;
    while (true)
      {
      pos++;
      char[] chars = packed.substring(pos, pos + partLength).toCharArray();
      for (int index = 0; index < chars.length; index++)
        {
        int mask;
        switch (index % 7)
          {
          case 0:
            mask = 61;
            break;
          case 1:
            mask = 45;
            break;
          case 2:
            mask = 58;
            break;
          case 3:
            mask = 119;
            break;
          case 4:
            mask = 11;
            break;
          case 5:
            mask = 44;
            break;
          default:
            mask = 127;
            break;
          }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
        }
      strings[count++] = new String(chars).intern();
      if ((pos += partLength) < packedLength)
        {
        partLength = packed.charAt(pos);
        continue;
        }
      if (seed == 125)
        {
        break;
        }
      // second block of strings uses another seed
      packed = "";
      packedLength = "".length();
      partLength = '\u0012';
      pos = -1;
      seed = 125;
      }
    stringTable = strings;
    }


  @Override
  public String getTitle()
    {
    return stringTable[0];
    }
  @Override
  public String getSubtitle()
    {
    return stringTable[13];
    }

  @Override
  public String getTooltip()
    {
    return stringTable[10];
    }



  @Override
  public boolean isClosable()
    {
    return false;
    }



  public TableEditPane()
    {

    // The left component is the source control pane and the right is the tab set, both built
    // below.
    super(JSplitPane.HORIZONTAL_SPLIT) ;
    try
      {
      sourcePanel=new Settings(true, true, null);
      // Registering here routes source panel events to handleGenericObjectListener, which saves
      // the settings.
      sourcePanel.getListeners().addListener(this);

      setLeftComponent(createSourcePane());
      setRightComponent(createTabs());
      // Runs after both sides are added so that the font change can reach every child component.
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

      sourcePanel.getListeners().addListener(this);

      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    }


/**
 * for NumberedPage-implementing interface
 */
    @Override
    public int getPageNumber()
      {
      return pageNumber;
      }

    @Override
    public void setPageNumber(int number)
      {
      // Stored first because settingsPath is built from it; for example, page 3 gives the settings
      // folder plus a prefix, "3" and a suffix.
      pageNumber=number;
      try
        {
        RefractionContext rc=RefractionContext.getInstance();

        String folder= rc.getSettingsFolder() ;
        settingsPath=folder + stringTable[7] + Integer.toString(pageNumber) + stringTable[22];

        settings.read(settingsPath);
        String path=settings.string_get(stringTable[6], "");
        // The stored path goes both to the panel's display and to its reader, so a later load
        // reads the same source.
        sourcePanel.setSourcePath(path);
        sourcePanel.getReader().setPath(path);
        // Falls back to row 1, meaning loading starts at the first name.
        int rowNumber=settings.int_get(stringTable[18], 1);
        sourcePanel.setFirstRow(rowNumber);
        }
      catch(Exception e1)
        {
        ExceptionMonitor.add(e1);
        }
      }



  protected JComponent createSourcePane()
    {
    try
      {
      return sourcePanel.getControlPane() ;
      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    // Reached only after a failure has been logged, so the split side is then null.
    return null;
    }



/**
 * Create the tabs part of the split pane
 */
  protected JComponent createTabs()
    {
    try
      {
      // The item pane comes first and the table panel second.
      tabs.addTab(stringTable[14], sourcePanel.getItemPane());
      tabs.addTab(stringTable[12], createTablePanel());
      return tabs ;
      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    return null;
    }



/**
* Create the table panel
*/
  protected JComponent createTablePanel()
    {
    try
      {
      // Vertical stack of a load row, the scrolling grid and an add-column row; the grid's weight
      // of 10 lets it take most of the height.
      LinearLayoutWidget box = LinearLayoutWidget.vert(3, null);

      LinearLayoutWidget layout =box.createHorizontal(3, null, 0);
      loadButton=layout.createButton(stringTable[17], this, 0);
      layout.addComponent(statusLabel, 10);

      box.addComponent(new JScrollPane(dataTable), 10);
      dataTable.setGridColor(Color.LIGHT_GRAY);
      dataTable.setShowGrid(true);

      layout = box.createHorizontal(3, null, 0);
      addColumnButton=layout.createButton(stringTable[15], this, 0);
      layout.addComponent(new JLabel(stringTable[24]), 0);
      layout.addComponent(nameField, 1);
      layout.addStretch(8);

      // Must run after addColumnButton is created, because clearTable disables that button; this
      // leaves it disabled until a load succeeds.
      clearTable();

      return box ;
      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    return null;
    }




/**
 * Create a Table from the selected data set
 */
    protected void populateTable()
      {
      String name ;
      int row ;
      int row0 ;
      int rowCount ;
      ArrayList<String> nameList;

      String[] numberStrings= ControlFlags.current();

      try
        {
        // Clearing first means any early return below leaves an empty grid, a null table and a
        // disabled add-column button.
        clearTable();

        // Four checks in turn: names exist, the reader has items, columns can be defined, and at
        // least one row was read.
        if(sourcePanel.getNameList().getNames().size()<1)
          {
          statusLabel.setText(stringTable[1]);
          statusLabel.setForeground(Color.red);
          return;
          }


        nameList = sourcePanel.getNameList().getNames() ;


        if(sourcePanel.getReader().getItems().size()<1)
          {
          statusLabel.setText(stringTable[2]);
          statusLabel.setForeground(Color.red);
            return ;
          }


        table=new Table_Memory();

        if(!sourcePanel.getReader().defineColumns(table))
          {
          table=null;
          statusLabel.setText(stringTable[21]);
          statusLabel.setForeground(Color.red);
          return ;
          }

        // The first row is 1-based, so 1 gives index 0 and 3 skips the first two names; 0 or
        // negative values are clamped to index 0.
        row0=sourcePanel.getFirstRow()-1;
        if(row0<0)
          {
          row0=0;
          }
        for(row=row0 ; row<nameList.size() ; row++)
          {
          name=nameList.get(row) ;
          // Blank names are skipped, so the loop can end with fewer rows than names.
          if(!name.isEmpty())
            {
            sourcePanel.getReader().readRow(table, name);
            }
          }

        // Counted from the table, not from the names, so zero is possible even after the loop ran.
        rowCount=table.row_count();
        if(rowCount<1)
          {
          table=null;
          statusLabel.setText(stringTable[8]);
          statusLabel.setForeground(Color.red);
          return ;
          }


        statusLabel.setText(stringTable[19]+ table.row_count() + stringTable[5] );
        statusLabel.setForeground(Color.blue);
        // The add-column button is enabled only here, after all checks passed.
        dataTable.setModel(new ProjectTableModel(table));
        addColumnButton.setEnabled(true);
        }
      catch(Exception e1)
        {
        ExceptionMonitor.add(e1);
        }
      }



  protected void addColumn()
    {
    String name;
    int col, row ;

    String[] numberStrings= ControlFlags.current();

    try
      {
      // No loaded table means there is nothing to extend, so the view is reset.
      if(table==null)
        {
        clearTable();
        return ;
        }

      name=nameField.getText();
      name=Tools_Strings.removeSpace(name);
      name=Tools_Strings.removeCrap(name);
      name=Tools_Strings.removeMostSpecialChars(name);

      // The cleaned name is written back so the user sees the name that will be checked and
      // stored.
      nameField.setText(name);

      // Names shorter than two characters after cleaning are rejected.
      if(name.length()<2)
        {
        JOptionPane.showMessageDialog(null, stringTable[16], stringTable[23], JOptionPane.ERROR_MESSAGE) ;
        return ;
        }

      DatabaseConnection db=RefractionContext.getInstance().getDatabase();

      // An existing database table with this name stops the write.
      if(db.tableExists(name))
        {
        JOptionPane.showMessageDialog(null, stringTable[4], stringTable[11], JOptionPane.ERROR_MESSAGE) ;
        return ;
        }

      table.setName(name) ;

      // The new integer column is named by the table name plus a suffix; its values are the row
      // index plus 1000, so rows 0, 1 and 2 get 1000, 1001 and 1002.
      col=table.column_append(name+stringTable[3], DataType.Int) ;
      for(row=0 ; row<table.row_count() ; row++)
        {
        table.putInt(row, col, row+1000);
        }


      // The table is registered in the database, then its rows are written starting from row 0.
      db.addTable(table);
      db.writeTable(table, 0);

      // Reloads the grid from the reader into a new Table_Memory, which replaces the table that
      // got the new column.
      populateTable();

      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    }



/**
 * wipe table created during a prior load
 */
  protected void clearTable()
    {
    try
      {
      statusLabel.setText(" ");
      dataTable.setModel(new DefaultTableModel());
      table=null;
      // Turning off the add-column button keeps addColumn from running without a loaded table.
      addColumnButton.setEnabled(false);
      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    }


/**
* Add an item to the list
*/
  protected void addItem()
    {
    String item ;

    try
      {
      item = sourcePanel.getEntryText() ;

      // Empty entries are ignored; otherwise the item goes to the reader and the name list is
      // refreshed to show it.
      if(item.isEmpty())
        {
        return ;
        }

      sourcePanel.getReader().addItem(item);
      sourcePanel.getNameList().refresh();
      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    }



  @Override
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      // The add-column button is checked first; events from any source other than the two buttons
      // are ignored.
      if (e.getSource() == addColumnButton)
        {
        addColumn() ;
        return ;
        }

      if (e.getSource() != loadButton) return ;

      populateTable() ;
      }
    catch (Exception err)
      {
      ExceptionMonitor.add(err);
      }

    }



  public void onDataChanged(AsciiTable source, int row, int column)
    {
    // Nothing to do
    }


/**
 * Write settings from fields
 */
    protected void saveSettings()
      {
      try
        {
        // Stores the source panel's entry text and saves the whole settings tree to this page's
        // file.
        settings.string_put(stringTable[9], sourcePanel.getEntryText());
        settings.save(settingsPath);

        }
      catch(Exception e)
        {
        ExceptionMonitor.add(e);
        }
      }



  public void handleGenericObjectListener(Object source, Object e)
    {
    try
      {
      // Only events from this pane's own source panel cause a save.
      if(source != sourcePanel) return ;
      saveSettings() ;
      }
    catch(Exception e1)
      {
      ExceptionMonitor.add(e1);
      }
    }
  }
