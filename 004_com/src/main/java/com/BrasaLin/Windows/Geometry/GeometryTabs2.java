/*
 * Builds a tabbed geometry window around one GeometryDataLoader opened from the constructor's
 * path. Three SearchPanel views each get a tab with a table below them. Each view's search-result
 * lines that start with its tab's prefix are loaded into a fresh Table_Memory, which is registered
 * in the loader's tables map under the tab's key. Summary, detail and map tabs share the same
 * loader. A tab's button reloads its table, and file-field events write the chosen file name back
 * to the loader as the path for that key.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.TablePane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

public class GeometryTabs2 extends JTabbedPane implements ActionListener, GenericObjectListener.Listener
{
  /**
   * Shared by every tab: it supplies each key's ASCII file, prefix and suffix, and it receives the
   * rebuilt tables and new paths.
   */
  protected com.BrasaLin.Geometry.GeometryDataLoader model;

  /**
   * One view per loader key; each is paired with the TabState of the same ordinal in the
   * constructor, refreshAll and actionPerformed.
   */
  protected com.BrasaLin.Windows.ASCII.SearchPanel firstView;
  protected com.BrasaLin.Windows.ASCII.SearchPanel secondView;
  protected com.BrasaLin.Windows.ASCII.SearchPanel thirdView;

  protected TabState firstState;
  protected TabState secondState;
  protected TabState thirdState;

  protected VerifiedSplitPane summaryPanel;
  protected ColumnTableWidget detailPanel;
  protected SegyGeometryPanel mapPanel;

  /**
   * Filled once by the static initializer; the constructor and fillTable read indices 0 to 10, so
   * entry order matters.
   */
  final private static String[] labels;

  static
  {
    // Entries from both blocks are appended in order, so the second block's entries follow the
    // first's; more than 11 entries would throw during class initialisation.
    String[] decoded = new String[11];
    int count = 0;

    // two packed blocks; every entry is preceded by its length
    String packed = "";
    int packedLength = "".length();
    char segmentLength = '\b';
    int pos = -1;
    // Each pass skips the length character, decodes segmentLength characters and moves pos onto
    // the next length character. For example, with an initial length of 8, pos goes to 0,
    // characters 0 to 7 are decoded and pos becomes 8; if 8 is below packedLength, charAt(8) is
    // the next length and the next pass starts at 9.
    while(true)
    {
      pos++;
      decoded[count++] = decode(packed.substring(pos, pos + segmentLength), 121);
      if((pos += segmentLength) < packedLength)
      {
        segmentLength = packed.charAt(pos);
        continue;
      }
      break;
    }

    // Same layout as the first block, but it starts with length 28 and uses key 50.
    packed = "";
    packedLength = "".length();
    segmentLength = '\u001c';
    pos = -1;
    while(true)
    {
      pos++;
      decoded[count++] = decode(packed.substring(pos, pos + segmentLength), 50);
      if((pos += segmentLength) < packedLength)
      {
        segmentLength = packed.charAt(pos);
        continue;
      }
      break;
    }

    labels = decoded;
  }

  /**
   * XORs each character with key ^ mask, where the mask cycles over seven values by index; for
   * example, i = 8 gives i % 7 = 1, mask 15, and with key 121 the XOR value is 118. Applying it
   * twice restores the input, and the result is interned.
   */
  static private String decode(String str, int key)
  {
    char[] chars = str.toCharArray();
    for(int i = 0; i < chars.length; i++)
    {
      int mask;
      switch(i % 7)
      {
        case 0:  mask = 10; break;
        case 1:  mask = 15; break;
        case 2:  mask = 35; break;
        case 3:  mask = 6;  break;
        case 4:  mask = 72; break;
        case 5:  mask = 88; break;
        default: mask = 62; break;
      }
      chars[i] = (char)(chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  /**
   * Per-tab bundle of the filter prefix, the loader key, the table and its holder, and the reload
   * button and status label.
   */
  protected class TabState
  {
    private static final String buttonText;

    /**
     * The button caption uses the same cycling-XOR scheme as decode, with key 120 and its own
     * masks.
     */
    static
    {
      char[] chars = "".toCharArray();
      for(int i = 0; i < chars.length; i++)
      {
        int mask;
        switch(i % 7)
        {
          case 0:  mask = 114; break;
          case 1:  mask = 22;  break;
          case 2:  mask = 123; break;
          case 3:  mask = 30;  break;
          case 4:  mask = 91;  break;
          case 5:  mask = 22;  break;
          default: mask = 63;  break;
        }
        chars[i] = (char)(chars[i] ^ (120 ^ mask));
      }
      buttonText = new String(chars).intern();
    }

    public boolean modified = false;
    /**
     * fillTable keeps lines starting with prefix; key names this tab's entry in the loader's
     * tables map.
     */
    public String prefix = "";
    public String key = "";
    public TablePane tableHolder = new TablePane();
    public JButton actionButton = new JButton(buttonText);
    public JLabel statusLabel = new JLabel("", JLabel.CENTER);
    /**
     * Replaced on every fillTable call, so other holders of the old reference keep stale data.
     */
    public Table_Abstract table = new Table_Memory();

    /**
     * When RefractionContext is initialised, this swaps ColumnTableWidget's shared context for a
     * new one-element array, which changes how fillTable scans lines.
     */
    protected TabState()
    {
      RefractionContext[] context = ColumnTableWidget.getContext();
      if (RefractionContext.isInitialized())
        ColumnTableWidget.setContext(new RefractionContext[1]);
    }

  } // end Tabstate

  /**
  *
  * Constructor
  *  
  */
  public GeometryTabs2(String arg0) 
  {
    // Any exception stops the remaining tabs from being added and goes to ExceptionMonitor, which
    // can leave a partly built pane.
    try
    {
      model = new com.BrasaLin.Geometry.GeometryDataLoader(arg0);
      firstView = new com.BrasaLin.Windows.ASCII.SearchPanel(false, true, model.getAsciiFile(com.BrasaLin.Geometry.GeometryDataLoader.firstKey));
      secondView = new com.BrasaLin.Windows.ASCII.SearchPanel(false, true, model.getAsciiFile(com.BrasaLin.Geometry.GeometryDataLoader.secondKey));
      thirdView = new com.BrasaLin.Windows.ASCII.SearchPanel(false, true, model.getAsciiFile(com.BrasaLin.Geometry.GeometryDataLoader.thirdKey));

      // The states must exist before createTabPanel, which writes their prefix and key and wires
      // their buttons.
      firstState = new TabState();
      secondState = new TabState();
      thirdState = new TabState();
      
      // Tabs are added in this order: first, second, third, summary, detail, map.
      addTab(labels[10], createTabPanel(firstView, firstState, "", com.BrasaLin.Geometry.GeometryDataLoader.firstKey));
      addTab(labels[7], createTabPanel(secondView, secondState, "", com.BrasaLin.Geometry.GeometryDataLoader.secondKey));
      addTab(labels[0], createTabPanel(thirdView, thirdState, "", com.BrasaLin.Geometry.GeometryDataLoader.thirdKey));

      summaryPanel = new VerifiedSplitPane(model);
      addTab(labels[3], summaryPanel);

      detailPanel = new ColumnTableWidget(model);
      addTab(labels[8], detailPanel);

      mapPanel = new SegyGeometryPanel(model);
      addTab(labels[2], mapPanel);

      // Loads all three tables from the views' current search results.
      refreshAll();
    }
    catch(Exception e) { ExceptionMonitor.add(e); }

  } // end constructor


  protected void fillTable(ArrayList<String> items, com.BrasaLin.Windows.ASCII.AsciiDataFile ascii_file, TabState tabState)
  {

    boolean okay;
    RefractionContext[] context = ColumnTableWidget.getContext();

    try
    {
      // The displayed table is emptied first, so every early return below leaves an empty view.
      tabState.tableHolder.getTable().setModel(new DefaultTableModel());// put empty table in the panel
      tabState.table = new Table_Memory();
      // The new table is registered before any check, so the map holds the latest table for the
      // key even when loading fails.
      model.tables.put(tabState.key, tabState.table);

      if(items.size() < 1)
      {
        tabState.statusLabel.setText(labels[4]);
        tabState.statusLabel.setForeground(Color.red);
        return;
      }

      if(ascii_file.getColumnCount() < 1)
      {
        tabState.statusLabel.setText(labels[5]);
        tabState.statusLabel.setForeground(Color.red);
        return;
      }

      Table_Abstract table = tabState.table;
      // prepareTable sets up the table's columns from the file; false means no lines are loaded.
      okay = ascii_file.prepareTable(table);

      if(!okay)
      {
        tabState.statusLabel.setText(labels[9]);
        tabState.statusLabel.setForeground(Color.red);
        return;
      }

      boolean matches = false;
      for(int i = 0; i < items.size(); i++)
      {
        String line = (String)items.get(i);
        matches = line.startsWith(tabState.prefix);
        // With a non-null context, the loop stops on the first line before loading it, so the
        // table stays empty and okay reflects only whether that first line matched.
        if(context != null)
          break;
        if(matches)
          ascii_file.loadLine(table, line, 0);
      } // end for

      // Without a context, success means at least one matching line was loaded.
      okay = context != null ? matches : table.row_count() > 0;

      if(!okay)
      {
        table = null;
        tabState.statusLabel.setText(labels[6]);
        tabState.statusLabel.setForeground(Color.red);
        return;
      }

      // The status shows the row count in blue, and the adapter exposes the loaded table to the
      // JTable.
      tabState.statusLabel.setText(labels[1] + table.row_count());
      tabState.statusLabel.setForeground(Color.blue);
      tabState.tableHolder.getTable().setModel(new com.BrasaLin.Data.TableModelAdapter(tabState.table));
    }
    catch(Exception e) {ExceptionMonitor.add(e);}

    return;

  } // end fillTable



  protected void refreshAll()
  {

    try
    {
      // Refreshes run in the order second, third, first; each fillTable catches its own errors, so
      // one failure does not stop the rest.
      fillTable(secondView.getSearchResults().getItems(), secondView.getDataFile(), secondState);
      fillTable(thirdView.getSearchResults().getItems(), thirdView.getDataFile(), thirdState);
      fillTable(firstView.getSearchResults().getItems(), firstView.getDataFile(), firstState);
    }
    catch(Exception e) { ExceptionMonitor.add(e); }

    return;

  } // end refreshAll


  //
  //  ActionListener interface
  //

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Matches the event source by identity against each tab's button and reloads only that tab.
      if(e.getSource() == secondState.actionButton)
        fillTable(secondView.getSearchResults().getItems(), secondView.getDataFile(), secondState);
      else if(e.getSource() == thirdState.actionButton)
        fillTable(thirdView.getSearchResults().getItems(), thirdView.getDataFile(), thirdState);
      else if(e.getSource() == firstState.actionButton)
        fillTable(firstView.getSearchResults().getItems(), firstView.getDataFile(), firstState);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }

    return;

  } // end actionPerformed


  protected JComponent createTabPanel(com.BrasaLin.Windows.ASCII.SearchPanel view, TabState tabState, String prefix, String key)
  {
    try
    {
    	// Both registrations deliver events to handleGenericObjectListener.
    	view.getDataFile().getChangeSource().addListener(this);
    	view.getFileField().getDocument().addListener(this);

      JSplitPane hSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      // The view's prefix and suffix come from the loader for this tab's key.
      view.setPrefix(model.getPrefix(key));
      view.setSuffix(model.getSuffix(key));
      view.setEditable(false);
      view.setSearchable(true);
      hSplit.setLeftComponent(view.getResultList());
      hSplit.setRightComponent(view.getDetailComponent());

      tabState.prefix = prefix;
      tabState.key = key;

      // Vertical layout: a row holding the button and the status label, then the table holder with
      // weight 10.
      LinearLayoutWidget placer = LinearLayoutWidget.vert(0, null);
      LinearLayoutWidget subPlacer = placer.createHorizontal(0, null, 0);
      subPlacer.addComponent(tabState.actionButton, 0);
      subPlacer.addComponent(tabState.statusLabel, 10);
      tabState.actionButton.addActionListener(this);

      placer.addComponent(tabState.tableHolder, 10);

      JSplitPane vSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      vSplit.setTopComponent(hSplit);
      vSplit.setBottomComponent(placer);

      // Search list and detail on top, result table below.
      return vSplit;
    }
    catch(Exception e) { ExceptionMonitor.add(e); }

    // Reached only after an exception; the caller passes this null to addTab.
    return null;

  } // end createTabPanel

  // 
  // > GenericObjectListener.Listener interface 
  // 

  public void handleGenericObjectListener(Object source, Object arg1)
  {

    try
    {
      // When the source is one of the file fields, its file name becomes the loader's path for
      // that view's key; other sources are ignored.
      if(source == firstView.getFileField()) 
        model.setPath(com.BrasaLin.Geometry.GeometryDataLoader.firstKey, firstView.getFileField().getFileName());
      else if(source == secondView.getFileField())
        model.setPath(com.BrasaLin.Geometry.GeometryDataLoader.secondKey, secondView.getFileField().getFileName());
      else if(source == thirdView.getFileField())
        model.setPath(com.BrasaLin.Geometry.GeometryDataLoader.thirdKey, thirdView.getFileField().getFileName());
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }

    return;

  } // end handleGenericObjectListener

} // end class GeometryTabs2
