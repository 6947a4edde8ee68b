/*
 * Loads an externally supplied static correction into the project's receiver and shot tables. Each
 * table gets a STATICS_REFR33 column, and values from a fixed-column text file are matched to rows
 * by point number. The finished column is then written to the geometry database.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class Tools_SpecialCases
{
    /**
     * Imports the receiver file first, then the source file; each table import catches and logs
     * its own errors, so a failure in the first does not stop the second.
     */
    public static void importAnadarko()
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            String fileName = "/Users/analyst/Data/SurveyImport/attachments/REFR33_receiver.txt";

            importAnadarkoTable(fileName, project.receiverTable());

            fileName = "/Users/analyst/Data/SurveyImport/attachments/REFR33_source.txt";

            importAnadarkoTable(fileName, project.shotTable());
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public static void importAnadarkoTable(String fileName, Table_Abstract table)
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            HashMap_Integer map = new HashMap_Integer();

            int indexPointNumber = table.column_indexOfColumn("PointNumber");

            for(int row=0; row < table.row_count(); row++)
            {
                int point = table.getInt(row, indexPointNumber);

                // A repeated point number is reported on the console and put into the map again
                // with the later row.
                if(map.containsKey(point))
                {
                    System.out.println("conflict " + point);
                }

                map.put(point, row);
            }

            int indexStatic = table.column_append("STATICS_REFR33", DataType.Double);

            for(int row=0; row < table.row_count(); row++)
            {
                // Every row starts at -9999.0, so points with no record in the file keep that
                // value in the written column.
                table.putDouble(row, indexStatic, -9999.0);
            }

            try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
            {
                String line = br.readLine();

                while(line != null)
                {
                    // fixed-column records: point number and static value
                    if (line.startsWith("<"))
                    {
                        // Only lines starting with "<" are records: characters 12 to 19 hold the
                        // point number and 25 to 34 hold the static value, and points not found in
                        // the table are skipped.
                        String pointString = line.substring(12, 20);
                        String staticString = line.substring(25, 35);

                        int point = Integer.parseInt(pointString.trim());
                        // A record too short for these ranges, or with a non-numeric field,
                        // throws; the outer catch then logs it before the database write, so that
                        // table's column is not saved.
                        double stat = Double.parseDouble(staticString);

                        if(map.containsKey(point))
                        {
                            int row = map.get(point);
                            table.putDouble(row, indexStatic, stat);
                        }
                    }

                    line = br.readLine();
                }
            }

            // now write the column to the database
            project.geometryDatabase().writeColumnContentsToDatabase(table, "STATICS_REFR33");
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
