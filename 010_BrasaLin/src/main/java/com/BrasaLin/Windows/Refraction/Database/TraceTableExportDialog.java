/*
 * Edits, saves and applies a list of column definitions used to export the application's trace
 * table. Each definition pairs a source category and a name, taken from database tables, database
 * views or trace table columns, with a length and a data type. Up to 25 definitions are edited in
 * a fixed grid of row widgets, kept in step with the entries list by index. The list is rewritten
 * to a comma-separated definition file after nearly every edit, and read back at construction and
 * when another file is opened. showDialog must run before the dialog is shown, because it loads
 * the name lists that fill the column combos; the import button then passes the entries to
 * TraceTableExporter, which reports progress through setPercentDone.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Listens to its own buttons, size fields and combos, and is also the progress monitor handed to
 * the exporter.
 */
public class TraceTableExportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ITraceTableScannerMonitor
{
  protected FileChooserWidget  pathWidget;

  protected JButton            saveButton;
  protected JButton            browseSaveButton;
  protected JButton            browseOpenButton;
  protected JTextField         pathField;

  protected RefractionModel    appInstance;
  protected JButton            addButton;
  protected JButton            closeButton;
  protected JButton            importButton;

  /**
   * Entry i is always shown and edited through rows.get(i), so the two lists are matched by
   * position.
   */
  public ArrayList<ColumnEntry> entries     = new ArrayList<ColumnEntry>();
  /**
   * Built once in the constructor; rows past the entry count are hidden rather than removed.
   */
  protected ArrayList<RowWidgets> rows        = new ArrayList<RowWidgets>();

  /**
   * The three name lists stay null until showDialog fills them; updateColumnChoices picks one of
   * them per row.
   */
  protected ArrayList<String>   tableNames;
  protected ArrayList<String>   viewNames;
  protected ArrayList<String>   columnNames;

  /**
   * Builds the whole grid, restores the remembered definition-file and export paths, and finally
   * loads the definitions so the row widgets already exist when populateRows runs.
   */
  @SuppressWarnings("unused")
	public TraceTableExportDialog()
  {
    pathField = new JTextField("");
    addButton = new JButton(labels[0]);
    closeButton = new JButton(labels[33]);
    importButton = new JButton(labels[25]);
    try {
      appInstance = RefractionModel.getInstance();
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget vltop      = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
      this.pathWidget               = new FileChooserWidget(true,false,0,labels[28],this);
      vltop.addComponent(pathWidget, 0);
      LinearLayoutWidget hlTemplate = vltop.createHorizontal(0, labels[9], 0);
      hlTemplate.addComponent(pathField, 10);
      // The definition-file path can be changed only through the two browse buttons, which also
      // persist it.
      pathField.setEditable(false);
      saveButton                    = hlTemplate.createButton(labels[10],this,0);
      this.browseSaveButton         = hlTemplate.createButton(labels[7],this,0);
      browseOpenButton              = hlTemplate.createButton(labels[30],this,0);
      // A default under the home directory is used only when the parameter tree holds no stored
      // value for this key.
      String path= SharedApplicationData.singleton().homeDirectory()+labels[14];
      path = SharedApplicationData.singleton().getParameterTree().string_get(labels[26],path);
      pathField.setText(path);
      String fullPath = "";
      fullPath = SharedApplicationData.singleton().getParameterTree().string_get(labels[17],fullPath);
      pathWidget.setPath(fullPath);
      LinearLayoutWidget hlAddRemoveRemember = vltop.createHorizontal(3, null, 0);
      addButton = hlAddRemoveRemember.createButton(labels[5],this,0);
      hlAddRemoveRemember.addStretch(10);
      closeButton=hlAddRemoveRemember.createButton(labels[6],this,0);
      importButton = hlAddRemoveRemember.createButton(labels[1],this,0);

      GridLayoutWidget grid = vltop.createGridLayoutWidget(0, "", 0);

      ArrayList<String>     typeChoices = new ArrayList<String>();
      typeChoices.add(DataType.Int.Description);
      typeChoices.add(DataType.Short.Description);
      typeChoices.add(DataType.Float.Description);

      // The order of these three categories matches the checks in updateColumnChoices: first means
      // tables, second means views, anything else means trace table columns.
      ArrayList<String>     tableChoices = new ArrayList<String>();
      tableChoices.add(labels[18]);
      tableChoices.add(labels[29]);
      tableChoices.add(labels[11]);

      int row = 0; int col = 0;
      grid.addComponent(new JLabel(" "),      row, col++, 0,0);
      grid.addComponent(new JLabel(labels[31]),row, col++, 0,1);
      grid.addComponent(new JLabel(labels[20]),row, col++, 0,3);
      grid.addComponent(new JLabel(labels[19]),row, col++, 0,1);
      grid.addComponent(new JLabel(labels[22]),row, col++, 0,1);
      row++;
      // Fixed capacity of 25 rows; entries beyond this have no widgets to show them.
      for ( int i=0; i<25; i++) {
        col = 0;
        RowWidgets rw = new RowWidgets();
        rows.add(rw);
        grid.addComponent(rw.removeButton,row, col++, 0, 0);
        grid.addComponent(rw.tableCombo,   row, col++,0, 1);
        grid.addComponent(rw.columnCombo, row, col++, 0, 3);
        grid.addComponent(rw.sizeField,     row, col++, 0, 1);
        grid.addComponent(rw.typeCombo,     row, col++, 0, 1);
        // A JTextField fires its action on Enter, so a typed length is stored only when Enter is
        // pressed.
        rw.sizeField.addActionListener(this);
        rw.removeButton.addActionListener(this);
        rw.tableCombo.listener().addListener(this);
        rw.columnCombo.listener().addListener(this);
        rw.typeCombo.listener().addListener(this);
        rw.tableCombo.setStringArray(tableChoices);
        rw.typeCombo.setStringArray(typeChoices);
        row++;
      }
      LinearLayoutWidget vl = vltop.createVertical(3, null, 10);
      getContentPane().add(vltop,labels[21]);
      Tools_FontChanger.changeSizeOfFont(vltop,-2,null, true);
      // Because the dialog is application-modal, setVisible(true) in showDialog blocks until the
      // dialog is hidden or disposed.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      pack();
      setSize(getWidth()+300,600);
      setTitle(labels[2]);
      setLocationRelativeTo(null);
      loadEntries();
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Loads the table, view and trace-column names before refreshing combos, because
   * updateColumnChoices reads those lists; it shows an error and returns early when the model is
   * not available.
   */
  public void showDialog() {
    try {
      appInstance = RefractionModel.getInstance();
      if ( !appInstance.isAvailable(labels[12])) {
        JOptionPane.showMessageDialog(null,labels[32],"",JOptionPane.ERROR_MESSAGE);
        return;
      }
      JdbcSession dbsession = openConnection();
      viewNames = dbsession.getNames(labels[13]);
      tableNames = openConnection().getNames(labels[24]);
      columnNames = appInstance.getDataModel().traceTable().columns();
      refreshRowOptions();
      populateRows();
      setVisible(true);
      requestFocus();
    }
    catch (Exception e) {
       ExceptionMonitor.add(e);
    }
  }

  public void setMessage(String message) {
  }

  @Override
  public void setPercentDone(double percent) {
    try {
      // Progress is only printed to standard output; nothing in the dialog is updated.
      System.out.println(labels[3] + percent);
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Shows exactly the first entries.size() rows; for example, with 3 entries rows 0 to 2 are
   * visible and rows 3 to 24 are hidden.
   */
  public void updateRows() {
    try {
      int N=entries.size();
      for ( int i=0; i < rows.size(); i++) {
        RowWidgets rr = rows.get(i);
        rr.setRowVisible(i<N);
      }
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  protected void refreshRowOptions() {
    try {
      for (RowWidgets rw : rows) {
        updateColumnChoices(rw.tableCombo,rw.columnCombo);
      }
    } catch (Exception e) {
    ExceptionMonitor.add(e);
    }
  }

  /**
   * The column combo is refilled from the list that matches the selected category; an unmatched
   * category falls through to the trace table columns.
   */
  protected void updateColumnChoices(ComboStringListWrapper tw, ComboStringListWrapper cw) {
    try {
      String table = tw.getSelectedString();
      if ( table.equalsIgnoreCase(labels[18])) {
        cw.setStringArray(tableNames);
        return;
      }
      if ( table.equalsIgnoreCase(labels[29])) {
        cw.setStringArray(viewNames);
        return;
      }
      cw.setStringArray(columnNames);
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * On failure the exception is recorded and null is returned, so showDialog's call on the result
   * lands in its own catch block.
   */
  protected JdbcSession openConnection()  {
    try {
      return RefractionModel.getInstance().getJdbcSession();
    }
    catch (Exception e) {
       ExceptionMonitor.add(e);
    }
    return null;
  }

  /**
   * Copies the widget state back into entries, one row per entry, in the reverse direction to
   * populateRows.
   */
  protected void collectRows() {
    try {
      for (int i=0; i < entries.size(); i++) {
        RowWidgets rw = rows.get(i);
        ColumnEntry ce = entries.get(i);
        ce.tableName = rw.tableCombo.getSelectedString();
        ce.columnName = rw.columnCombo.getSelectedString();
        try {
          ce.length = Integer.parseInt(rw.sizeField.getText());
        }
        catch (Exception e) {
          // marks a length that could not be parsed
          ce.length = -9999;
        }
        ce.dataType = DataType.typeFromDescription(rw.typeCombo.getSelectedString());
      }
    } catch (Exception e) {
       ExceptionMonitor.add(e);
    }
  }

  /**
   * The table category is selected before the column choices are rebuilt, and the column is
   * selected after, because the column list depends on the category.
   */
  protected void populateRows() {
    try {
      for (int i=0; i<entries.size(); i++) {
        RowWidgets rw = rows.get(i);
        rw.tableCombo.setPreferredSelected(entries.get(i).tableName);
        updateColumnChoices(rw.tableCombo,rw.columnCombo);
        rw.columnCombo.setPreferredSelected(entries.get(i).columnName);
        rw.typeCombo.setPreferredSelected((entries.get(i).dataType).Description);
        rw.sizeField.setText(Integer.toString(entries.get(i).length));
      }
      updateRows();
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Overwrites the file named in pathField with the current entries.
   */
  protected void saveEntries() {
    try {
      BufferedWriter writer = new BufferedWriter(new FileWriter(pathField.getText()));
      // header holds the entry count and the number of fields per entry
      String header = String.format(labels[16],entries.size(),4);
      writer.write(header);
      writer.newLine();
      for (int i=0; i<entries.size(); i++) {
        ColumnEntry ce = entries.get(i);
        // loadEntries splits each line on commas and reads table, column, length and type
        // description in this order, so the format must keep these four fields in that sequence.
        String line = String.format(labels[23],ce.tableName,  ce.columnName, ce.length, ce.dataType.Description);
        writer.write(line);
        writer.newLine();
      }
      writer.close();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
   }
  }

  /**
   * Replaces entries with the file's contents, then rewrites the file from them, so an unreadable
   * or partly read file is normalized to whatever was parsed.
   */
  protected void loadEntries() {
    try {
      entries.clear();
      // A missing file yields an empty list, hides every row, and creates the file with a
      // zero-count header.
      if ( !Tools_FileSystem.exists_file(pathField.getText())) {
        populateRows();
        saveEntries();
        return;
      }
      BufferedReader reader = new BufferedReader(new FileReader(pathField.getText()));
      String header = reader.readLine();
      ArrayList<String> tokens = Tools_Strings.tokenizer_improved(header,',');
      int N = Integer.parseInt(tokens.get(0));
      // The per-entry field count is parsed only as a check; a non-numeric value aborts loading
      // through the catch.
      Integer.parseInt(tokens.get(1));
      for ( int i=0; i<N; i++) {
        String line = reader.readLine();
        tokens = Tools_Strings.tokenizer_improved(line,',');
        ColumnEntry ce = new ColumnEntry();
        ce.tableName = tokens.get(0);
        ce.columnName = tokens.get(1);
        ce.length = Integer.parseInt(tokens.get(2));
        ce.dataType = DataType.typeFromDescription(tokens.get(3));
        entries.add(ce);
      }
      reader.close();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    // Runs even after a failed read, so the grid and the file always reflect the entries that were
    // parsed before the error.
    try {
      populateRows();
      saveEntries();
    } catch (Exception e) {
       ExceptionMonitor.add(e);
    }
  }

  /**
   * Requires the chosen export path to exist, remembers it in the parameter tree, then exports the
   * trace table using the current entries with this dialog as the progress monitor.
   */
  protected void exportTraceTable () {
    try {
      String fullpath = this.pathWidget.getPath();
      if ( !Tools_FileSystem.exists_path(fullpath)) {
        JOptionPane.showMessageDialog(null,labels[27],"",JOptionPane.ERROR_MESSAGE);
        return;
      }
      SharedApplicationData.singleton().getParameterTree().string_put(labels[15],fullpath);
      SharedApplicationData.singleton().saveParameterTree();
      TraceTableExporter exporter = new TraceTableExporter(fullpath,entries);
      exporter.export(appInstance.getDataModel().traceTable(),this);
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Finds the row whose combo fired and stores its new value in the matching entry, then saves the
   * list after every combo event.
   */
  public void handleGenericObjectListener(Object source, Object parameter) {
    try {
      for (int r=0; r<rows.size(); r++) {
        RowWidgets rw = rows.get(r);
        try {
          // A category change rebuilds the column list first, so the column name saved here is
          // taken from the new list.
          if (source== rw.tableCombo) {
            updateColumnChoices(rw.tableCombo, rw.columnCombo);
          entries.get(r).tableName= rw.tableCombo.getSelectedString();
          entries.get(r).columnName=rw.columnCombo.getSelectedString();
          }

          if ( source == rw.columnCombo ) {
            entries.get(r).columnName=rw.columnCombo.getSelectedString();
          }
          if ( source == rw.typeCombo) {
            entries.get(r).dataType=DataType.typeFromDescription(rw.typeCombo.getSelectedString());
          }
        }
        catch (Exception e) {
          // Returns before saving, so a failed update leaves the definition file unchanged.
          ExceptionMonitor.add(e);
          return;
        }
      }
      saveEntries();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      if ( event.getSource()==saveButton) {
        saveEntries();
        return;
      }
      // Writes the current entries to the newly chosen file and remembers that path; a cancelled
      // chooser returns null and stops here.
      if ( event.getSource()== this.browseSaveButton)  {
        String path = Tools_Chooser.getSaveFileName(labels[4]);
        if ( path == null ) return;
        pathField.setText(path);
        saveEntries();
        SharedApplicationData.singleton().getParameterTree().string_put(labels[8],path);
        SharedApplicationData.singleton().saveParameterTree();
      }
      if ( event.getSource()== this.browseOpenButton) {
        String path = Tools_Chooser.getFileName();
        if ( path == null ) return;
        pathField.setText(path);
        loadEntries();
        SharedApplicationData.singleton().getParameterTree().string_put(labels[8],path);
        SharedApplicationData.singleton().saveParameterTree();
      }
      for (int i=0; i<rows.size(); i++) {
        RowWidgets rw = rows.get(i);
        try {
          // Removing entry i shifts later entries up, and populateRows refills the widgets; for
          // example, removing row 1 of 3 moves the old row 2 into row 1 and hides row 2.
          if ( event.getSource()== rw.removeButton) {
            entries.remove(i);
            saveEntries();
            populateRows();
          }
        } catch (Exception e1){
          ExceptionMonitor.add(e1);
          return;
        }
      }
      for (int i=0; i<rows.size(); i++) {
        RowWidgets rw = rows.get(i);
        // A non-numeric length throws into the outer catch, leaving the entry and the file
        // unchanged.
        if ( event.getSource()== rw.sizeField) {
          entries.get(i).length = Integer.parseInt(rw.sizeField.getText());
          saveEntries();
          return;
        }
      }
      if ( event.getSource()==addButton) {
        entries.add(new ColumnEntry());
        saveEntries();
        populateRows();
        return;
      }
      // Export runs before dispose, so it finishes while the dialog is still open.
      if ( event.getSource()==importButton) {
        exportTraceTable();
        dispose();
        return;
      }
      if ( event.getSource() ==closeButton) {
        dispose();
        return;
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Only tableName, columnName, length and dataType are edited, saved or loaded by this dialog;
   * the other fields keep their constructor values.
   */
  public static class ColumnEntry {
    public ColumnEntry() {
      tableName=defaultStrings[0];
      columnName=defaultStrings[1];
      length=73;
      dataType = DataType.Int;
      nullable = false;
      unique   = false;
      indexed  = false;
      primaryKey = false;
      originalType=DataType.Int;
      ignored  = false;
      selected = false;
    }

    public  String    tableName;
    public  String    columnName;
    public  int       length;
    public  DataType  dataType;

    public  boolean   nullable;
    public  boolean   unique;
    public  boolean   indexed;
    public  boolean   primaryKey;
    /**
     * Not set in the constructor, so it starts at Java's default of zero.
     */
    public  int       precision;
    public  DataType  originalType;
    public  boolean   ignored;
    public  boolean   selected;
    private static final String[] defaultStrings;
    static
    {
      String[] strings = new String[2];
      decodeStrings("", 4, 31, new int[] {104, 14, 121, 23, 97, 22, 99}, strings, 0);
      defaultStrings = strings;
    }
  }

  /**
   * Bundles the five widgets of one grid row so they can be shown or hidden together.
   */
  protected class RowWidgets {
    protected RowWidgets() {
      removeButton = new JButton(rowStrings[0]);
      tableCombo   = new ComboStringListWrapper(rowStrings[1]);
      columnCombo  = new ComboStringListWrapper();
      sizeField    = new JTextField("");
      typeCombo    = new ComboStringListWrapper();
    }

    public void setRowVisible(boolean state) {
      removeButton.setVisible(state);
      tableCombo.setVisible(state);
      columnCombo.setVisible(state);
      sizeField.setVisible(state);
      typeCombo.setVisible(state);
    }

    public JButton removeButton;
    public ComboStringListWrapper tableCombo;
    public ComboStringListWrapper columnCombo;
    public JTextField             sizeField;
    public ComboStringListWrapper typeCombo;

    private static final String[] rowStrings;
    static
    {
      String[] strings = new String[2];
      decodeStrings("", 6, 63, new int[] {39, 36, 126, 41, 11, 38, 101}, strings, 0);
      rowStrings = strings;
    }
   }

  // Decodes consecutive segments of the encoded text into target, starting at index start;
  // the first segment's length is given, each further segment is preceded by its length char.
  // Returns the index after the last decoded string.
  private static int decodeStrings(String encoded, int firstLength, int key, int[] masks, String[] target, int start)
  {
    int count = start;
    int length = firstLength;
    int pos = 0;
    while (true) {
      char[] chars = encoded.substring(pos, pos + length).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        // Each character is XORed with the key combined with a mask that repeats every 7
        // characters.
        chars[k] = (char) (chars[k] ^ (key ^ masks[k % 7]));
      }
      target[count++] = new String(chars).intern();
      pos += length;
      if (pos >= encoded.length()) {
        return count;
      }
      // After the first segment, the character at pos gives the next segment's length, and
      // decoding continues just after it.
      length = encoded.charAt(pos);
      pos++;
    }
  }

  /**
   * Holds 34 interface strings, which the class reads by fixed index.
   */
  private static final String[] labels;
  static
  {
    int[] masks = new int[] {71, 22, 87, 22, 39, 55, 44};
    String[] strArray = new String[34];
    // The second call starts writing at the count returned by the first, so the two segments fill
    // one array in order.
    int count = decodeStrings("", 3, 26, masks, strArray, 0);
    decodeStrings("", 36, 87, masks, strArray, count);
    labels = strArray;
  }
}
