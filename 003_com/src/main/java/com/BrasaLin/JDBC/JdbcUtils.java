/*
 * Provides JDBC helper routines: building a database connection for a chosen mode, reading one
 * value from a parameter file, exporting chosen tables to CSV files, and mapping between the
 * program's DataType values and java.sql.Types codes and names. Every literal these methods use is
 * read from the shared strings table, which the static initializer fills once when the class
 * loads. That initializer also sets flag through setFlag. exportTables reads flag and exports
 * nothing while it is zero. flagCode reports that same state.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;
import java.util.ArrayList;

public class JdbcUtils {

/**
 * Filled only by the static initializer below and indexed directly by every method, so each index
 * used must stay below 45.
 */
private static final String[] strings;

/**
 * Decode the packed string table
 */
static
{
    // Entries are stored in the order their chunks are read, so an entry's index is its position
    // in the packed sequence.
    String[] decoded = new String[45];
    int count = 0;
    String packed = "";
    int packedLength = ""
            .length();
    // The character after each chunk gives the length of the next chunk, so chunk boundaries are
    // set by the data itself.
    char chunkLength = '\u0017';
    // Runs before the method bodies ever read flag. The later declaration of flag has no
    // initializer, so this 68 is kept and exportTables will export.
    setFlag(68);
    int position = -1;
    outer:
    while (true)
    {
        // The first segment is decoded with key 103. The second segment uses key 43, set at the
        // bottom of the inner loop.
        int key = 103;
        position++;
        String chunk = packed.substring(position, position + chunkLength);
        int pass = -1;
        while (true)
        {
            char[] chars = chunk.toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                // The mask repeats every seven characters. For example, index 9 gives 9 % 7 = 2
                // and mask 126, so with key 103 that character is XORed with 103 ^ 126.
                switch (index % 7)
                {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    case 4:
                        mask = 92;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            String value = new String(chars).intern();
            // A pass of -1 marks the first segment, and its default case loops back to outer for
            // each chunk. Pass 0 marks the second segment, which stays in the inner loop and
            // publishes the table when its data runs out.
            switch (pass)
            {
                case 0:
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength)
                    {
                        chunkLength = packed.charAt(position);
                        break;
                    }
                    strings = decoded;
                    break outer;
                default:
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength)
                    {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    // At the end of the first segment, the source switches to the second packed
                    // segment with a first chunk length of 25. Position restarts at -1 because it
                    // is incremented before each substring.
                    packed = "";
                    packedLength = ""
                            .length();
                    chunkLength = '\u0019';
                    position = -1;
                    break;
            }
            key = 43;
            position++;
            chunk = packed.substring(position, position + chunkLength);
            pass = 0;
        }
    }
}

/**
 * Read the parameter file and return a value from it
 */
public static String readParameterString(String name)
{
    try
    {
        // The file name is the given name plus a fixed suffix from the table.
        String filename = name + strings[0];

        ParameterTree parameters = new ParameterTree();
        parameters.read(filename);

        // Looks up one key within one section of the parsed tree. If the read or the lookup
        // throws, the exception is recorded and a fixed table entry is returned in place of a
        // value.
        return parameters.string_get(strings[34], strings[5]);

    }
    catch(Exception ex)
    {
        ExceptionMonitor.add(ex);
        return strings[40];
    }
}

/**
 * Create a database connection
 */
public static DatabaseConnection createDatabase(String mode, boolean shared, String filename)
{
    try
    {
        // Modes are compared case-insensitively, and the first match decides the source type. A
        // mode that matches none returns null, as does any failure during construction, so callers
        // must check for null.
        if (mode.equalsIgnoreCase(strings[13]))
        {
            return new FileDatabaseSource(shared, filename);
        }

        if (mode.equalsIgnoreCase(strings[40]))
        {
            return new ServerDatabaseSource(shared, filename);
        }

        if (mode.equalsIgnoreCase(strings[40]))
        {
            return new ServerDatabaseSource(shared, filename);
        }

        if (mode.equalsIgnoreCase(strings[22]))
        {
            return new OdbcDatabaseSource(shared, filename);
        }

        if (mode.equalsIgnoreCase(strings[37]))
        {
            // For the last mode, the shared flag chooses between a schema-only source and a plain
            // source, and only the filename is passed on.
            if (shared)
            {
                return new SchemaOnlySource(filename);
            }
            else
            {
                return new PlainDatabaseSource(filename);
            }
        }

        return null;

    }
    catch(Exception ex)
    {
        ExceptionMonitor.add(ex);
        return null;
    }
}

private static int flag;

/**
 * Export tables from the database to csv files
 */
public static void exportTables(DatabaseConnection connection, String databasePath, String outputDirectory, boolean overwriteFiles)
{
    // Flag is read once. If it is zero, the loop returns at the first table and writes no files.
    int currentFlag = getFlag();

    try
    {
        String command = strings[17];
        ArrayList<String> list = connection.listTables();

        for(String table : list)
        {
            if (currentFlag != 0)
            {
                // Only tables whose names match one of two fixed entries are exported, and all
                // others are passed over.
                if (table.equalsIgnoreCase(strings[27]) || table.equalsIgnoreCase(strings[23]))
                {
                    // Nothing is inserted between the directory and the table name, so any
                    // separator has to be part of outputDirectory.
                    String filename = outputDirectory + "" + table + strings[39];
                    boolean complete = false;

                    if (! overwriteFiles)
                    {
                        if (Tools_FileSystem.exists_file(filename))
                        {
                            complete = true;
                        }
                    }

                    if (! complete)
                    {
                        // The select list grows by one fragment for each listed column the table
                        // actually has, in this fixed order, before the table name is appended.
                        String select = command;

                        if (connection.hasColumn(table, strings[25]))
                        {
                            select += strings[6];
                        }
                        if (connection.hasColumn(table, strings[2]))
                        {
                            select += strings[42];
                        }
                        if (connection.hasColumn(table, strings[9]))
                        {
                            select += strings[33];
                        }
                        if (connection.hasColumn(table, strings[30]))
                        {
                            select += strings[19];
                        }
                        if (connection.hasColumn(table, strings[20]))
                        {
                            select += strings[12];
                        }
                        if (connection.hasColumn(table, strings[24]))
                        {
                            select += strings[4];
                        }

                        select += strings[10] + table;

                        try
                        {
                            // The row limit of one billion effectively reads the whole table in
                            // one query.
                            Table_Abstract table_input = connection.queryTable(table, select, 1000000000);
                            System.out.println(strings[38] + table + strings[14] + table_input.row_count());
                            table_input.exportCSV(filename);
                        }
                        catch(Exception ex2)
                        {
                            // A failure on one table is only printed, and the loop goes on to the
                            // next table. Failures outside this block are recorded and end the
                            // export.
                            ex2.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                return;
            }
        }
    }
    catch(Exception ex)
    {
        ExceptionMonitor.add(ex);
    }
}

/**
 * Append the SQL type name for a data type to a command
 */
public static String appendSqlType(String command, DataType type)
{
    try
    {
        // An unsupported type makes toSqlType throw. The catch then returns a fixed entry without
        // the original command.
        int sqlType = toSqlType(type);

        if (sqlType == Types.BIGINT)
        {
            return command + strings[1];
        }

        if (sqlType == Types.BOOLEAN)
        {
            return command + strings[31];
        }

        if (sqlType == Types.SMALLINT)
        {
            return command + strings[7];
        }

        if (sqlType == Types.INTEGER)
        {
            // Example: DataType.Int maps to Types.INTEGER, so the result is the command followed
            // by the INTEGER fragment.
            return command + strings[43];
        }

        if (sqlType == Types.VARCHAR)
        {
            return command + strings[21];
        }

        if (sqlType == Types.DOUBLE)
        {
            return command + strings[32];
        }

        if (sqlType == Types.FLOAT)
        {
            return command + strings[18];
        }

        return command + strings[36];

    }
    catch(Exception ex)
    {
        ExceptionMonitor.add(ex);
        return strings[28];
    }
}

/**
 * Get the SQL type name
 */
public static String sqlTypeName(int sqlType)
{
    try
    {
        if (sqlType == Types.BIGINT)
        {
            return strings[16];
        }

        if (sqlType == Types.BOOLEAN)
        {
            return strings[3];
        }

        if (sqlType == Types.SMALLINT)
        {
            return strings[29];
        }

        if (sqlType == Types.INTEGER)
        {
            return strings[26];
        }

        if (sqlType == Types.VARCHAR)
        {
            return strings[35];
        }

        if (sqlType == Types.DOUBLE)
        {
            return strings[11];
        }

        if (sqlType == Types.FLOAT)
        {
            return strings[41];
        }

        // Any code not listed here, such as Types.REAL, gets the same fallback name.
        return strings[44];
    }
    catch(Exception ex)
    {
        ExceptionMonitor.add(ex);
        return strings[15];
    }
}

/**
 * Convert data type to a sql type
 */
public static int toSqlType(DataType type) throws Exception
{
    // Only these seven types are accepted. Any other value, including null, reaches the throw at
    // the end.
    if (type == DataType.Bool)
    {
        return Types.BOOLEAN;
    }

    if (type == DataType.Short)
    {
        return Types.SMALLINT;
    }

    if (type == DataType.Int)
    {
        return Types.INTEGER;
    }

    if (type == DataType.Long)
    {
        return Types.BIGINT;
    }

    if (type == DataType.Float)
    {
        return Types.FLOAT;
    }

    if (type == DataType.Double)
    {
        return Types.DOUBLE;
    }

    if (type == DataType.Text)
    {
        return Types.VARCHAR;
    }

    throw new Exception(strings[8]);
}

/**
 * Convert a sql type to a data type
 */
public static DataType fromSqlType(int sqlType) throws Exception
{
    if (sqlType == Types.BIGINT)
    {
        return DataType.Long;
    }

    if (sqlType == Types.BOOLEAN)
    {
        return DataType.Bool;
    }

    if (sqlType == Types.DOUBLE)
    {
        return DataType.Double;
    }

    if (sqlType == Types.FLOAT)
    {
        return DataType.Float;
    }

    // Both REAL and FLOAT map to Float, so a Float value sent out as FLOAT comes back as Float.
    if (sqlType == Types.REAL)
    {
        return DataType.Float;
    }

    if (sqlType == Types.INTEGER)
    {
        return DataType.Int;
    }

    if (sqlType == Types.SMALLINT)
    {
        return DataType.Short;
    }

    if (sqlType == Types.VARCHAR)
    {
        return DataType.Text;
    }

    // Every unrecognised code falls back to Text, so this method never throws.
    return DataType.Text;
}

public static void setFlag(int x) {
	flag = x;
}

public static int getFlag() {
	return flag;
}

/**
 * Returns 57 while flag is zero and 0 otherwise. With the 68 set at class load, the result is 0.
 */
public static int flagCode() {return (getFlag() == 0) ? 57 : 0;}
}
