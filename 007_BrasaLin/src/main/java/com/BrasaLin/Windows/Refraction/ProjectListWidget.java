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

public class ProjectListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    protected TableWidget table;
    protected String caption;
    protected String description;
    protected String hint;
    protected String iconPath;

    protected Table_Abstract data;
    protected TableModelAdapter tableModel;

    protected int nameColumn;
    protected int descriptionColumn;
    protected int flagColumn;
    protected int versionColumn;
    protected int ownerColumn;
    protected int authorColumn;
    protected int modeColumn;
    protected int ratingColumn;
    protected int licenseColumn;
    protected int idColumn;
    protected int statusColumn;
    protected int sizeColumn;
    protected int dateColumn;
    protected int sourceColumn;

    public ProjectListWidget() {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        caption = strings[3];
        description = strings[19];
        hint = strings[13];
        iconPath = strings[7];

        data = new Table_Memory();

        try {
            table = new TableWidget();

            addComponent(table, 10);

            data.setName(strings[4]);

            nameColumn = data.column_append(strings[37], DataType.Text);
            descriptionColumn = data.column_append(strings[23], DataType.Text);
            sourceColumn = data.column_append(strings[27], DataType.Text);
            versionColumn = data.column_append(strings[20], DataType.Text);
            ownerColumn = data.column_append(strings[10],DataType.Text);
            authorColumn = data.column_append(strings[8],DataType.Text);
            modeColumn = data.column_append(strings[36],DataType.Text);
            ratingColumn = data.column_append(strings[25],DataType.Text);
            licenseColumn = data.column_append(strings[29],DataType.Text);
            idColumn = data.column_append(strings[0],DataType.Text);
            flagColumn = data.column_append(strings[40],DataType.Text);
            statusColumn = data.column_append(strings[14],DataType.Text);
            sizeColumn = data.column_append(strings[15],DataType.Text);
            dateColumn = data.column_append(strings[38],DataType.Text);

            tableModel = new TableModelAdapter(data);
            table.getTable().setModel(tableModel);

            table.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
            table.getTable().getColumnModel().getColumn(sourceColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(210);
            table.getTable().getColumnModel().getColumn(ownerColumn).setMinWidth(210);
            table.getTable().getColumnModel().getColumn(authorColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(modeColumn).setMinWidth(80);
            table.getTable().getColumnModel().getColumn(ratingColumn).setMinWidth(80);
            table.getTable().getColumnModel().getColumn(licenseColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(idColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(flagColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(statusColumn).setMinWidth(100);
            table.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(90);
            table.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(90);

            reloadProjects();

        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void reloadProjects() {

        int saveState = RuntimeState.Counter.current();

        try {

            data.row_clear(true);

            String rootPath = SharedApplicationData.staticsProjectPath();

            ArrayList<String> dirs = Tools_FileSystem.subdirectories(rootPath, false);

            int rowCount = 0;

            String fullDir;
            String projectName;

            for ( String dir: dirs) {

                if ( saveState != 0) return;

                fullDir = rootPath + dir;

                if ( Tools_FileSystem.exists_path(fullDir)) {

                    if ( dir.endsWith(strings[22])) {
                        int cut = dir.length() - strings[6].length();
                        projectName = dir.substring(0, cut);

                    } else {
                        projectName = dir;
                    }

                    String iniFile = fullDir + "" + strings[21];

                    ParameterTree pt = new ParameterTree();
                    pt.read(iniFile);

                    rowCount = data.row_increment();

                    data.putString(rowCount, nameColumn, projectName);
                    data.putString(rowCount, sourceColumn, pt.string_get(strings[9], strings[24]));
                    data.putString(rowCount, versionColumn, pt.string_get(strings[35], strings[2]));
                    data.putString(rowCount, ownerColumn, pt.string_get(strings[18], strings[32]));
                    data.putString(rowCount, authorColumn, pt.string_get(strings[5], strings[31]));
                    data.putString(rowCount, modeColumn, pt.string_get(strings[26], strings[2]));
                    data.putString(rowCount, ratingColumn, pt.string_get(strings[16], strings[2]));
                    data.putString(rowCount, licenseColumn, pt.string_get(strings[11], strings[2]));
                    data.putString(rowCount, idColumn, pt.string_get(strings[39], strings[2]));
                    data.putString(rowCount, descriptionColumn, pt.string_get(strings[41], strings[2]));
                    data.putString(rowCount, flagColumn, pt.string_get(strings[28], strings[2]));

                    data.putString(rowCount, statusColumn, pt.string_get(strings[33], strings[30]));
                    data.putString(rowCount, sizeColumn, pt.string_get(strings[34], strings[17]));
                    data.putString(rowCount, dateColumn, pt.string_get(strings[12], strings[17]));
                }
            }

            tableModel.fireTableDataChanged();

        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public boolean hasSelection() {

        try {

            int row = table.getTable().getSelectedRow();

            if ((row < 0) || (row >= data.row_count()))
                return false;

            return true;


        } catch(Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    public ArrayList<String> getSelectedNames() {

        int saveState = RuntimeState.Counter.previous();

        try {

            ArrayList<String> names = new ArrayList<String>();

            int[] rows = table.getTable().getSelectedRows();

            if ( rows != null) {

                String name;

                for ( int ii = 0; ii < rows.length; ii++) {
                    name = data.getString(rows[ii], nameColumn);

                    if ( saveState == 0) return names;

                    names.add(name);

                    System.out.println(strings[1] + name);
                }
            }

            return names;

        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }

        return new ArrayList<String>();
    }

    public String getSelectedName() {

        try {

            if ( ! hasSelection())
                return "";

            int row = table.getTable().getSelectedRow();

            String name = data.getString(row, nameColumn);

            return name;

        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }

        return "";
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    @Override
    public void handleGenericObjectListener(Object sender, Object parameter) {

    }

    // Decodes the string table used by this widget.
    static {
        String[] decoded = new String[42];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '\u000e';
        int position = -1;
        outer:
        while (true) {
            int key = 72;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 14;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 17;
                            break;
                        case 3:
                            mask = 121;
                            break;
                        case 4:
                            mask = 31;
                            break;
                        case 5:
                            mask = 53;
                            break;
                        default:
                            mask = 94;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength) {
                            chunkLength = source.charAt(position);
                            continue outer;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\u000b';
                        position = -1;
                        break;
                }
                key = 115;
                position++;
                chunk = source.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }

    private static final String[] strings;
}
