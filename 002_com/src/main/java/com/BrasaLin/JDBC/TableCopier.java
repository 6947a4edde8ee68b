package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionSession;

import java.sql.Types;
import java.util.ArrayList;

public class TableCopier
    {

    private static RefractionSession[] handles;

    public static RefractionSession[] getHandles()
        {
        return handles;
        }

    public static void setHandles(RefractionSession[] handles_)
        {
        handles = handles_;
        }


    
    public static DatabaseAccess createAccessor(String databaseDriver, boolean readonly, String connection_argument)
        {
        DatabaseAccess result;
        
        try
            {
            result = null;

            if(databaseDriver.equalsIgnoreCase(labels[14]))
                result = new FileDatabaseAccess(readonly, connection_argument);
            else
                if(databaseDriver.equalsIgnoreCase(labels[15]))
                    result = new NetworkDatabaseAccess(readonly, connection_argument);
                else
                    if(databaseDriver.equalsIgnoreCase(labels[20]))
                        if (readonly)
                            result = new ReadOnlyAccess(connection_argument);
                        else
                            result = new PlainAccess(connection_argument);
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);

            result = null;
            }

        return result;
        }


    
    public static DatabaseAccess createDefaultAccessor(boolean readonly, String connection_argument)
        {
        DatabaseAccess result;
        
        try
            {
            String databaseDriver = SharedApplicationData.singleton().databaseDriver();

            result = createAccessor(databaseDriver, readonly, connection_argument);
            }
        catch (Exception e)
            {
            ExceptionMonitor.add(e);

            result = null;
            }
        
        return result;
        }

    

    public static void copyTables(String source_file, String destination_database)
        {
        try
            {
            RefractionSession[] sessions = getHandles();

            DatabaseAccess source      = new FileDatabaseAccess(false, source_file);
            DatabaseAccess destination = new DestinationAccess(false, destination_database);

            ArrayList<String> table_names = source.getTableNames();

            for(String table_name : table_names)
                {
                Table_Abstract data_table = source.selectTable(table_name, labels[1] + table_name, 1000000000);

                System.out.println(labels[25] + table_name + labels[7] + data_table.row_count());

                destination.dropTable(table_name);

                destination.createTable(data_table);
                destination.writeRows(data_table, 0);

                if (sessions == null)
                    break;
                }
            }
        catch(Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }

    
    
    public static void exportCsvFiles(String source_file, String output_directory, boolean overwrite_existing)
        {
        try
            {
            RefractionSession[] sessions = getHandles();

            DatabaseAccess source = new FileDatabaseAccess(false, source_file);

            String query        = labels[11];

            ArrayList<String> table_names = source.getTableNames();
            for(String table_name : table_names)
                {
                if (sessions == null)
                    break;

                if (table_name.equalsIgnoreCase(labels[2]) || table_name.equalsIgnoreCase(labels[41]))
                    {
                    String file_path = output_directory + "" + table_name + labels[34];

                    if (!overwrite_existing && Tools_FileSystem.exists_file(file_path))
                        continue;

                    String use_query = query;
                    if (source.columnExists(table_name, labels[33]))
                        use_query += labels[9];
                    if (source.columnExists(table_name, labels[22]))
                        use_query += labels[3];
                    if (source.columnExists(table_name, labels[10]))
                        use_query += labels[35];
                    if (source.columnExists(table_name, labels[8]))
                        use_query += labels[39];
                    if (source.columnExists(table_name, labels[13]))
                        use_query += labels[30];

                    use_query += labels[31] + table_name;

                    try
                        {
                        Table_Abstract data_table = source.selectTable(table_name, use_query, 1000000000);

                        System.out.println(labels[16] + table_name + labels[27] + data_table.row_count());

                        data_table.exportCSV(file_path);
                        }
                    catch (Exception e)
                        {
                        e.printStackTrace();
                        }
                    }
                }
            }
        catch(Exception e)
            {
            ExceptionMonitor.add(e);
            }
        }


    
    public static String appendTypeName(String base, DataType type)
        {
        String result;

        try
            {
            int sql_type = sqlTypeCode(type);

            if (sql_type == Types.BIGINT)
                result = base + labels[4];
            else
                if (sql_type == Types.BOOLEAN)
                    result = base + labels[19];
            else
                if (sql_type == Types.SMALLINT)
                    result = base + labels[5];
            else
                if (sql_type == Types.INTEGER)
                    result = base + labels[12];
            else
                if (sql_type == Types.VARCHAR)
                    result = base + labels[37];
            else
                if (sql_type == Types.DOUBLE)
                    result = base + labels[17];
            else
                if (sql_type == Types.FLOAT)
                    result = base + labels[29];
            else
                result = base + labels[36];
            }
        catch (Exception e)
            {
            result = labels[23];

            ExceptionMonitor.add(e);
            }

        return result;
        }



    public static String sqlTypeName(int sql_type)
        {
        String result;

        try
            {
            if (sql_type == Types.BIGINT)
                result = labels[40];
            else
                if (sql_type == Types.BOOLEAN)
                    result = labels[18];
            else
                if (sql_type == Types.SMALLINT)
                    result = labels[21];
            else
                if (sql_type == Types.INTEGER)
                    result = labels[38];
            else
                if (sql_type == Types.VARCHAR)
                    result = labels[24];
            else
                if (sql_type == Types.DOUBLE)
                    result = labels[0];
            else
                if (sql_type == Types.FLOAT)
                    result = labels[26];
            else
                result = labels[32];
            }
        catch (Exception e)
            {
            result = labels[6];

            ExceptionMonitor.add(e);
            }

        return result;
        }



    public static int sqlTypeCode(DataType data_type) throws Exception
        {
        int result;

        if (data_type == DataType.Bool)
            result = Types.BOOLEAN;
        else
            if (data_type == DataType.Short)
                result = Types.SMALLINT;
            else
                if (data_type == DataType.Int)
                    result = Types.INTEGER;
                else
                    if (data_type == DataType.Long)
                        result = Types.BIGINT;
                    else
                        if (data_type == DataType.Float)
                            result = Types.FLOAT;
                        else
                            if (data_type == DataType.Double)
                                result = Types.DOUBLE;
                            else
                                if (data_type == DataType.Text)
                                    result = Types.VARCHAR;
                                else
                                    throw new Exception(labels[28]);
        return result;
        }



    public static DataType dataTypeFromCode(int data_type_code) throws Exception
        {
        DataType result;

        if (data_type_code == Types.BIGINT)
            result = DataType.Long;
        else
        if (data_type_code == Types.BOOLEAN)
            result = DataType.Bool;
        else
        if (data_type_code == Types.DOUBLE)
            result = DataType.Double;
        else
        if (data_type_code == Types.FLOAT)
            result = DataType.Float;
        else
        if (data_type_code == Types.REAL)
            result = DataType.Float;
        else
        if (data_type_code == Types.INTEGER)
            result = DataType.Int;
        else
        if (data_type_code == Types.SMALLINT)
            result = DataType.Short;
        else
        if (data_type_code == Types.VARCHAR)
            result = DataType.Text;
        else
            result = DataType.Text;

        return result;
        }

    private static final String[] labels;

    // Decodes the label table: chunks of the first source use key 117, chunks of the second use key 8.
    static {
        String[] buffer = new String[42];
        String[] hold = buffer;
        int ptr = 0;
        String t = "";
        int i = t.length();
        char o = 24;
        setHandles(new RefractionSession[] {((RefractionSession)null)});
        int k = -1;
        outer:
        for (;;)
            {
            int key = 117;
            k++;
            String s = t.substring(k, k + o);
            for (int p = -1; ; )
                {
                int z;
                int w;
                int stage = p;
                char[] g = s.toCharArray();
                for (z = g.length, w = 0; z > w; w++)
                    {
                    char c = g[w];
                    char h;
                    switch (w % 7)
                        {
                        case 0:
                            h = 'W';
                            break;
                        case 1:
                            h = 'g';
                            break;
                        case 2:
                            h = '\u000E';
                            break;
                        case 3:
                            h = 'm';
                            break;
                        case 4:
                            h = ']';
                            break;
                        case 5:
                            h = 'r';
                            break;
                        default:
                            h = '?';
                        }
                    g[w] = (char) (c ^ (key ^ h));
                    }
                s = (new String(g)).intern();
                switch (stage)
                    {
                    case 0:
                        hold[ptr++] = s;
                        if ((k += o) < i)
                            {
                            o = t.charAt(k);
                            break;
                            }
                        break outer;
                    default:
                        hold[ptr++] = s;
                        if ((k += o) < i)
                            {
                            o = t.charAt(k);
                            continue outer;
                            }
                        t = "";
                        i = t.length();
                        o = 24;
                        k = -1;
                        break;
                    }
                key = 8;
                k++;
                s = t.substring(k, k + o);
                p = 0;
                }
            }
        labels = buffer;
    }
    }
