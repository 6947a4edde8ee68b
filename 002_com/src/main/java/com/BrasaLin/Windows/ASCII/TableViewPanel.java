/*
 * A split pane for choosing a set of entries on the left, loading their rows into an in-memory
 * table shown in a tab on the right, and saving that table to the database under a new name with
 * an added integer column. setPageNumber reads a per-page settings file and restores the selection
 * panel's path and start page. The Load button runs reloadTable, which builds a Table_Memory
 * through the selection panel's model and shows it through TableModelAdapter. The Add Column
 * button runs addColumn, which needs a table from a successful reload. Events raised by the
 * selection panel save the settings again.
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
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Shared.ComponentBinder;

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
import javax.swing.table.DefaultTableModel;

public class TableViewPanel extends JSplitPane implements ApplicationFrame, GenericObjectListener.Listener, ActionListener, FrameContent
{
	/**
	 * Supplies the left layout, the search tab, the entry list, and the model that prepares and
	 * fills tables; its listener events trigger saveSettings.
	 */
	protected EntryEditorPanel selectionPanel;
  protected JTabbedPane tabs= new JTabbedPane();
  /**
   * Holds the last successfully loaded table; it is null whenever no valid table is shown, and
   * addColumn checks for that.
   */
  protected Table_Abstract table= null;
  protected JTable grid= new JTable();
  protected JButton loadButton;
  protected JLabel statusLabel= new JLabel("", JLabel.CENTER);
  protected JButton addColumnButton;
  protected JTextField newColumnName= new JTextField(s(8));

  protected ParameterTree settings= new ParameterTree();
  protected String settingsPath;

  protected ComponentBinder objectListener= new ComponentBinder();
  /**
   * The page number, which is also part of the per-page settings file path.
   */
  protected int selectedIndex= 1;
  protected boolean busy= false;

	protected double tolerance= .001;

  @Override
  public String getTitle()
  {
    return s(18);
  }

  @Override
  public String getFrameId()
  {
  	return s(9);
  }

  @Override
  public String getHelpTopic()
  {
  	return s(24);
  }

  @Override
  public boolean isFixedSize()
  {
  	return false;
  }

  /**
   * The selection panel must exist before createSelectorPanel and createTabbedPane run, because
   * both read its layouts.
   */
  public TableViewPanel()
  {
    super(HORIZONTAL_SPLIT);

    try
    {
    	selectionPanel = new EntryEditorPanel(true, true, null);
    	selectionPanel.getListeners().addListener(this);

      setLeftComponent(createSelectorPanel());
      setRightComponent(createTabbedPane());

      // Shrinks fonts across the whole component tree, so it runs after all child components are
      // added.
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

    	selectionPanel.getListeners().addListener(this);
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
  }

  @Override
  public int getPageNumber()
  {
    return selectedIndex;
  }

  @Override
  public void setPageNumber(int pageNumber)
  {
  	// Stored before the try, so getPageNumber reflects the new page even if reading the settings
  	// fails.
  	selectedIndex= pageNumber;

    try
    {
      // Appending the page number gives each page its own settings file, so page 3 and page 1
      // never share saved state.
      String path= RefractionSession.getInstance().getSettingsDirectory() + s(15) + Integer.toString(selectedIndex);
      settingsPath= path + s(3);
      settings.read(settingsPath);
      // When the key is missing, the empty default leaves the panel with no path.
      String entryName= settings.string_get(s(19), "");
      selectionPanel.setPath(entryName);
    	selectionPanel.getModel().setName(entryName);

      selectionPanel.setPageValue(settings.int_get(s(6), 1));
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
  }

  protected JComponent createSelectorPanel()
  {
    try
    {
      return selectionPanel.getMainLayout();
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
    return null;
  }

  protected JComponent createTabbedPane()
  {
    try
    {
      // The search layout becomes the first tab and the table view the second.
      tabs.addTab(s(7), selectionPanel.getSearchLayout());
      tabs.addTab(s(14), createTablePanel());
      return tabs;
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
    return null;
  }

  protected JComponent createTablePanel()
  {
    try
    {
      // The top row holds the load button and status, the grid gets the stretch, and the bottom
      // row holds the add-column controls.
      LinearLayoutWidget outer= LinearLayoutWidget.vert(3, null);
      LinearLayoutWidget inner= outer.createHorizontal(3, null, 0);

      loadButton= inner.createButton(s(21), this, 0);
      inner.addComponent(statusLabel, 10);

      JScrollPane scrollPane= new JScrollPane(grid);
      outer.addComponent(scrollPane, 10);
      grid.setGridColor(Color.LIGHT_GRAY);
      grid.setShowGrid(true);

      inner= outer.createHorizontal(3, null, 0);
      addColumnButton= inner.createButton(s(20), this, 0);
      inner.addComponent(new JLabel(s(23)), 0);
      inner.addComponent(newColumnName, 1);
      inner.addStretch(8);

      // Runs last because clearTable disables addColumnButton, which must already exist.
      clearTable();
      return outer;
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
    return null;
  }

  protected void reloadTable()
  {
    try
    {
      // Clearing first means every early return below leaves an empty grid with add-column
      // disabled.
      clearTable();

      if (selectionPanel.getEntryList().getEntries().size() < 1)
			{
        statusLabel.setText(s(0));
        statusLabel.setForeground(Color.red);
        return;
      }

      ArrayList<String> entries= selectionPanel.getEntryList().getEntries();

      if (selectionPanel.getModel().getItems().size() < 1)
      {
        statusLabel.setText(s(22));
        statusLabel.setForeground(Color.red);
        return;
      }

      table= new Table_Memory();

      if (!selectionPanel.getModel().prepareTable(table))
      {
        table= null;
        statusLabel.setText(s(2));
        statusLabel.setForeground(Color.red);
        return;
      }

      // The page value is 1-based, so it is turned into a start index and clamped at zero. A value
      // of 3 starts at entries.get(2), and a value of 0 becomes -1 and is clamped to 0. Earlier
      // entries and empty paths are skipped.
      int i= selectionPanel.getPageValue() - 1;
      i= Math.max(i, 0);
      for(; i < entries.size(); i++)
      {
        String path= entries.get(i);
        if (!path.isEmpty())
        {
          selectionPanel.getModel().loadInto(table, path);
        }
      }

      // Loading may produce no rows; resetting to null keeps addColumn from acting on an empty
      // table.
      if (table.row_count() < 1)
      {
        table= null;
        statusLabel.setText(s(16));
        statusLabel.setForeground(Color.red);
        return;
      }

      // The add-column button is enabled only on this success path.
      statusLabel.setText(s(13) + table.row_count() + s(11));
      statusLabel.setForeground(Color.blue);

      grid.setModel(new TableModelAdapter(table));
      addColumnButton.setEnabled(true);
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
  }

  protected void addColumn()
  {
    try
    {
      // With no loaded table, the view is simply reset.
      if (table == null)
      {
        clearTable();
        return;
      }

      // The name is cleaned in three passes and written back to the field, so the user sees the
      // name that is actually used.
      String newName= newColumnName.getText();
      newName= Tools_Strings.removeSpace(newName);
      newName= Tools_Strings.removeCrap(newName);
      newName= Tools_Strings.removeMostSpecialChars(newName);
      newColumnName.setText(newName);

      // Rejects names shorter than two characters after cleaning.
      if (newName.length() < 2)
      {
        JOptionPane.showMessageDialog(null, s(12), s(1), JOptionPane.ERROR_MESSAGE);
        return;
      }

      RefractionSession session= RefractionSession.getInstance();
      DatabaseAccess db= session.getDatabase();
      // Refuses a name already taken by a database table before anything is created.
      if (db.tableExists(newName))
      {
        JOptionPane.showMessageDialog(null, s(17), s(4), JOptionPane.ERROR_MESSAGE);
        return;
      }

      // The table's name becomes the new database table's name.
      table.setName(newName);

      // Fills the appended int column with row number plus 1000: row 0 gets 1000 and row 4 gets
      // 1004.
      int columnNumber= table.column_append(newName + s(10), DataType.Int);
      for(int rowNumber= 0; rowNumber < table.row_count(); rowNumber++)
      {
        table.putInt(rowNumber, columnNumber, 1000 + rowNumber);
      }

      // Creates the table and then writes every row starting at row 0. reloadTable then rebuilds
      // the grid from the entry list.
      db.createTable(table);
      db.writeRows(table, 0);

      reloadTable();
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
  }

  protected void clearTable()
  {
    try
    {
      // Gives the grid an empty model, drops the table and disables add-column.
      statusLabel.setText(" ");
      grid.setModel(new DefaultTableModel());
      table= null;
      addColumnButton.setEnabled(false);
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
  }

  protected void addEntry()
  {
    try
    {
      // An empty path is ignored. Otherwise it is added to the model and the entry list is
      // reloaded so that the list shows it.
      String path= selectionPanel.getPath();
      if (path.isEmpty())
      {
        return;
      }

      selectionPanel.getModel().addPath(path);
      selectionPanel.getEntryList().reload();
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent theEvent)
  {
    try
    {
      // Dispatches by source identity; this object is the listener only for these two buttons
      // created in createTablePanel.
      if (theEvent.getSource() == addColumnButton)
      {
        addColumn();
        return;
      }

      if (theEvent.getSource() == loadButton)
      {
        reloadTable();
        return;
      }
    }
    catch (Exception e)
    {
    	ExceptionMonitor.add(e);
    }
  }

	public void onEntryEdited(RecordNavigator nav, int oldIndex, int newIndex) {}

	protected void saveSettings()
  {
    try
		{
			// Writes the current path and saves to the file chosen by setPageNumber.
			settings.string_put(s(5), selectionPanel.getPath());
			settings.save(settingsPath);
		}
    catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object thisOne, Object that)
	{
		try
		{
			// Only events from the selection panel cause a save.
			if (thisOne != selectionPanel)
			{
				return;
			}

			saveSettings();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

  /**
   * Filled in order by the static block; textCount_ is the next free slot.
   */
  static private String[] texts_= new String[25];
  static private int textCount_= 0;
  // Decodes the text table read by s(): segments of the first block use key 57, those of the second block key 4
  static {
    String shift= "";
    int m= shift.length();
    char c= (char) 35;
    int i= -1;
    int k= 57;
    boolean secondBlock= false;

    while (true)
    {
      // Takes c characters after position i and moves i past them. The character found there, if
      // any, is the length of the next segment.
      String text= shift.substring(++i, i+c);
      char[] chars= text.toCharArray();
      for (int z= 0; z < chars.length; z++)
      {
        chars[z]^=k^(z%7==0?89:z%7==1?2:z%7==2?76:z%7==3?68:z%7==4?117:z%7==5?25:11);
      }
      text= new String(chars);
      text= text.intern();
      texts_[textCount_++]= text;
      i+= c;
      // When the first block runs out, the state is reset for the second block; after the second
      // block, the loop ends.
      if (i < m)
      {
        c= shift.charAt(i);
      }
      else if (!secondBlock)
      {
        shift= "";
        m= shift.length();
        c= (char) 20;
        i= -1;
        k= 4;
        secondBlock= true;
      }
      else
      {
        break;
      }
    }
  }
  /**
   * Returns a stored text by index; callers use indices 0 to 24.
   */
  static private String s(int i)
  {
    return texts_[i];
  }
}
