/*
 * Loads a per-key value column from fixed-width text files into the receiver and shot tables held
 * by the RefractionContext singleton, and registers each table in the context's table list.
 * loadTables drives the process for the receiver table and then the shot table, using file names
 * from the labels array decoded once in the static initializer. loadValuesFromFile maps each row's
 * key to its row index, appends a new double column filled with -9999.0, and then fills the
 * matching rows from the file's lines.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class TableLoader {

    private static final String[] labels;

    // Decodes the label table from two encoded blobs of length-prefixed segments

    static {
        String[] decoded = new String[6];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        int segmentLength = 14;
        int position = -1;
        int key = 37;
        boolean secondBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = ""
                    .length();
            segmentLength = 9;
            position = -1;
            key = 112;
            secondBlob = true;
        }
        labels = decoded;
    }

    /**
     * The two loads are independent: a failure inside one loadValuesFromFile call is caught there,
     * so the second load still runs.
     */
    public static void loadTables() {

        try {

            RefractionContext refractionContext = RefractionContext.getInstance();

            String fileName;

            // Receivers

            fileName = labels[2];

            loadValuesFromFile(fileName, refractionContext.receiverTable());

            // Sources

            fileName = labels[5];

            loadValuesFromFile(fileName, refractionContext.shotTable());

        } catch (Exception e) {

            ExceptionMonitor.add(e);

        }

    }

    public static void loadValuesFromFile(String fileName, Table_Abstract table) {

        try {

            RefractionContext refractionContext = RefractionContext.getInstance();

            HashMap_Integer keyValueToRowId = new HashMap_Integer();
            // Maps key values to row indices so each file line finds its row with one lookup
            // instead of a scan of the table.
            int keyValueColumn = table.column_indexOfColumn(labels[3]);
            for (int i = 0; i < table.row_count(); i++) {
                int keyValue = table.getInt(i, keyValueColumn);
                // Duplicate keys are reported; the later row replaces the earlier one
                if (keyValueToRowId.containsKey(keyValue)) {
                    System.out.println(labels[4] + keyValue);
                }
                keyValueToRowId.put(keyValue, i);
            }

            // Every row of the new column starts at -9999.0, so rows whose key never appears in
            // the file keep that value.
            int column = table.column_append(labels[1], DataType.Double);

            for (int i = 0; i < table.row_count(); i++) {

                table.putDouble(i, column, -9999.0);

            }

            // Open document

            BufferedReader reader = new BufferedReader(new FileReader(fileName));

            String line = reader.readLine();

            while (line != null) {

                if (line.startsWith("")) {

                    // Fields are fixed-width: characters 12 through 19 hold the key and 25 through
                    // 34 the value; a line too short or a non-numeric field throws, which stops
                    // reading before the table is registered.
                    String key = line.substring(12, 20);

                    String elevation = line.substring(25, 35);

                    int k = Integer.parseInt(key);

                    double z = Double.parseDouble(elevation);

                    // Keys in the file that match no table row are ignored.
                    if (keyValueToRowId.containsKey(k)) {

                        int i = keyValueToRowId.get(k);

                        table.putDouble(i, column, z);

                    }

                }

                line = reader.readLine();

            }

            // Add table to table list

            refractionContext.getTableList().addTable(table, labels[0]);

        } catch (Exception e) {

            ExceptionMonitor.add(e);

        }

    }

}
