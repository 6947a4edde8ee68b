package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class StationValueTableLoader {

    /**
     * load station values from files into the receiver and shot tables
     */
    public static void loadStationTables() {
        try {
            RefractionProject project = RefractionProject.getInstance();

            //load receiver station values from file
            String file = constants[4];
            loadStationValues(file, project.receiverTable());

            //load shot station values from file
            file = constants[2];
            loadStationValues(file, project.shotTable());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * read station values from a file into the given shot or receiver table
     */
    public static void loadStationValues(String file_, Table_Abstract table_){
        try
        {
            RefractionProject project = RefractionProject.getInstance();
            int row = -1;
            int column = -1;

            //use map to retrieve the row index for a given shot/location
            HashMap_Integer map = new HashMap_Integer();
            column = table_.column_indexOfColumn(constants[3]);
            for(int i = 0; i < table_.row_count(); i++)
            {
                //cache the map using the table row index as the hashmap value
                row = table_.getInt(i, column);
                if(map.containsKey(row))
                {
                    System.out.println(constants[0] + row);
                }
                map.put(row, i);
            }

            //append the shot/location table with a new column to maintain
            //the station value
            column = table_.column_append(constants[1], DataType.Double);

            //iterate through the table and assign the default value to the
            //station value column
            for(int i = 0; i < table_.row_count(); i++)
            {
                table_.putDouble(i, column, -9999);
            }

            //read the station values from file and store them
            //in the shot/location table
            BufferedReader receiver = new BufferedReader(new FileReader(file_));
            String line = receiver.readLine();

            String station_coordinate = "";
            String station_id = "";
            while(line != null)
            {
                if(line.startsWith(""))
                {
                    station_id = line.substring(12, 20);
                    station_coordinate = line.substring(25, 35);

                    //get hashmap row and insert the value at the
                    //appropriate station
                    int id = (int)Integer.parseInt(station_id);
                    double value = (double)Double.parseDouble(station_coordinate);

                    if(map.containsKey(id))
                    {
                        int index = map.get(id);
                        table_.putDouble(index, column, value);
                    }
                }
                line = receiver.readLine();
            }

            //write shot/location table
            project.getTableWriter().write(table_, constants[5]);
        }
        catch (Exception e_)
        {
            ExceptionMonitor.add(e_);
        }
    }

    private static final String[] constants;

    //decode the packed string table
    static {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\t';
        int position = -1;
        int key = 101;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '=';
            position = -1;
            key = 54;
            lastPart = true;
        }
        constants = decoded;
    }
}
