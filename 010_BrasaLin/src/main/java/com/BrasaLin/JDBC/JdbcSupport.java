/*
 * Maps between DataType values and java.sql.Types codes, builds column declaration and type-name
 * text from those codes, creates a JdbcSession reader chosen by a driver label, and exports two
 * named tables from a source reader to CSV files. Every label, SQL fragment, file suffix and
 * message comes from the decodedStrings table, which the static initializer fills once before any
 * method can run. The same initializer stores a three-int array in scratchInts, and
 * exportTablesToCsv checks that array for null before handling each table.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Static helpers for creating JDBC sessions and mapping column types.
 */
public class JdbcSupport {

    /**
     * Shared array read only by exportTablesToCsv; it exports a table only while this array is
     * non-null.
     */
    private static int[] scratchInts;

    /**
     * Build a JdbcSession for the given driver-type label.
     * Returns null for an unknown label.
     */
    public static JdbcSession createForDriver(String driverType, boolean local, String folder_dir) {
        // The three labels are compared case-insensitively in order, so the first match wins; a
        // null driverType throws inside the try, is recorded with ExceptionMonitor and returns
        // null, the same result as an unknown label.
        try {
            if (driverType.equalsIgnoreCase(decodedStrings[5])) {
                return new JdbcTableReader(local, folder_dir);
            }
            if (driverType.equalsIgnoreCase(decodedStrings[10])) {
                return new JdbcFallbackReader(local, folder_dir);
            }
            if (driverType.equalsIgnoreCase(decodedStrings[40])) {
                // One label gives two readers: non-local gets CsvTableReader, local gets
                // TextTableReader, and both receive only folder_dir.
                if (!local) {
                    return new CsvTableReader(folder_dir);
                }
                return new TextTableReader(folder_dir);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    /**
     * Convenience: create a JdbcSession using the active
     * SharedApplicationData.databaseDriver.
     */
    public static JdbcSession createDefault(boolean local, String folder_dir) {
        try {
            // The label is read on each call, so a change to the shared driver setting applies to
            // the next session created.
            String driver = SharedApplicationData.singleton().databaseDriver();
            return createForDriver(driver, local, folder_dir);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Opens the source driver, lists its tables and exports the two
     * selected tables to CSV files inside outFolder.
     */
    public static void exportTablesToCsv(String localDriver, String outFolder, boolean append) {
        // Read once before the loop; if it is null, the loop breaks at the first table and nothing
        // is exported.
        int[] null_val = JdbcSupport.getScratchInts();
        try {
            // The source is always a JdbcTableReader with local false, using localDriver as its
            // folder argument.
            JdbcSession src = new JdbcTableReader(false, localDriver);
            String select_columns = decodedStrings[8];
            // attribute to look for -> text appended to the select clause when present
            String [][] optional_cols = {
                    {decodedStrings[14], decodedStrings[21]},
                    {decodedStrings[2], decodedStrings[24]},
                    {decodedStrings[34], decodedStrings[26]},
                    {decodedStrings[17], decodedStrings[16]},
                    {decodedStrings[22], decodedStrings[6]},
                    {decodedStrings[37], decodedStrings[32]},
            };
            // Each listed table name is compared case-insensitively against the two wanted names;
            // any other table is skipped.
            ArrayList<String> tables = src.listTables();
            for (String tname : tables)
                try {
                    if (null_val == null) { break; }
                    // only these two tables are exported
                    if (!tname.equalsIgnoreCase(decodedStrings[33])
                            && !tname.equalsIgnoreCase(decodedStrings[23])) {
                        continue;
                    }
                    // Path is outFolder, the table name and a fixed suffix joined with no
                    // separator, so outFolder must already end with one.
                    String out = outFolder + "" + tname + decodedStrings[18];
                    try {
                        // With append false, an existing output file makes the table skipped,
                        // keeping the earlier export; with append true, the export runs whether or
                        // not the file exists.
                        if (!append && Tools_FileSystem.exists_file(out)) {
                            continue;
                        }
                    } catch (Exception e) {
                        throw corrupt_stream(e);
                    }
                    // Starts from the base column list and adds each optional fragment whose
                    // attribute the table has, in array order; for example, a table with only the
                    // first and third attributes gets base + row 0 fragment + row 2 fragment, then
                    // decodedStrings[11] and the table name.
                    String select = select_columns;
                    for (String[] col : optional_cols) {
                        try {
                            if (src.tableHasAttribute(tname, col[0])) {
                                select = select + col[1];
                            }
                        }
                        catch (Exception ex) {
                            throw corrupt_stream(ex);
                        }
                    }
                    select = select + decodedStrings[11] + tname;
                    try {
                        // The row limit is one billion; a load or export failure is only printed
                        // and the loop moves to the next table.
                        Table_Abstract t = src.loadTable(tname, select, 1000000000);
                        System.out.println(decodedStrings[35] + tname + decodedStrings[3] + t.row_count());
                        t.exportCSV(out);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    // Failures from the file check or attribute lookup are rethrown here, which
                    // leaves the for loop and ends the whole export in the outer catch that
                    // records them.
                    throw corrupt_stream(e);
                }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** Returns the column name followed by the text mapped to the JDBC type code of the given type. */
    public static String sqlColumnDeclaration(String name, DataType pecosType) {
        try {
            // An unmapped or null DataType makes sqlTypeCode throw; the catch records it and
            // returns the fallback entry without the column name.
            int t = sqlTypeCode(pecosType);
            if (t == Types.BIGINT)     return name + decodedStrings[25];
            if (t == Types.BOOLEAN)    return name + decodedStrings[39];
            if (t == Types.SMALLINT)   return name + decodedStrings[1];
            if (t == Types.INTEGER)    return name + decodedStrings[31];
            if (t == Types.VARCHAR)    return name + decodedStrings[27];
            if (t == Types.DOUBLE)     return name + decodedStrings[15];
            if (t == Types.FLOAT)      return name + decodedStrings[29];
            return name + decodedStrings[7];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return decodedStrings[9];
        }
    }

    /** Returns the text mapped to the given JDBC type code. */
    public static String sqlTypeName(int t) {
        try {
            // Any code outside these seven, including Types.REAL, gets the default entry.
            if (t == Types.BIGINT) return decodedStrings[30];
            if (t == Types.BOOLEAN) return decodedStrings[0];
            if (t == Types.SMALLINT) return decodedStrings[36];
            if (t == Types.INTEGER) return decodedStrings[28];
            if (t == Types.VARCHAR) return decodedStrings[4];
            if (t == Types.DOUBLE) return decodedStrings[12];
            if (t == Types.FLOAT) return decodedStrings[13];
            return decodedStrings[20];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return decodedStrings[38];
        }
    }

    /** Maps Pecos DataType to a JDBC java.sql.Types code. */
    public static int sqlTypeCode(DataType pecosType) throws Exception {
        // Compares by identity in a fixed order; null or any DataType not listed reaches the final
        // throw, so callers must handle the exception.
        try {
            if (pecosType == DataType.Bool)   return Types.BOOLEAN;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (pecosType == DataType.Short)  return Types.SMALLINT;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (pecosType == DataType.Int)    return Types.INTEGER;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (pecosType == DataType.Long)   return Types.BIGINT;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (pecosType == DataType.Float)  return Types.FLOAT;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (pecosType == DataType.Double) return Types.DOUBLE;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (pecosType == DataType.Text)   return Types.VARCHAR;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        throw new Exception(decodedStrings[19]);
    }

    /** Reverse mapping: JDBC type code to Pecos DataType. */
    public static DataType dataTypeOf(int sqlType) throws Exception {
        // FLOAT and REAL both map to Float, and any other code (for example Types.DATE) falls back
        // to Text instead of throwing; for the seven DataTypes that sqlTypeCode accepts, mapping
        // to a code and back returns the same value.
        try {
            if (sqlType == Types.BIGINT)   return DataType.Long;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (sqlType == Types.BOOLEAN)  return DataType.Bool;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (sqlType == Types.DOUBLE)   return DataType.Double;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (sqlType == Types.FLOAT)    return DataType.Float;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (sqlType == Types.REAL)     return DataType.Float;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (sqlType == Types.INTEGER)  return DataType.Int;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (sqlType == Types.SMALLINT) return DataType.Short;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        try {
            if (sqlType == Types.VARCHAR) return DataType.Text;
        }
        catch (Exception ex) {
            throw corrupt_stream(ex);
        }
        return DataType.Text;
    }

    /**
     * Replaces the shared array; passing null makes later exportTablesToCsv calls export no table.
     */
    public static void setScratchInts(int[] scratchInts) {
        JdbcSupport.scratchInts = scratchInts;
    }

    public static int[] getScratchInts() {
        return scratchInts;
    }

    // returns the exception unchanged so that callers can rethrow it
    private static Exception corrupt_stream(Exception ex) {
        return ex;
    }

    /**
     * Fixed-index table of 41 entries; each method reads it by position.
     */
    private static final String [] decodedStrings;

    // decodes the string table chunk by chunk; each character is XOR-ed with a seed and a position key
    static {
        // One slot per decoded chunk, filled in decoding order through strCnt.
        String [] strings = new String[41];
        int strCnt = 0;
        int [] is = new int[3];
        String encoded = "";
        int encodedLength = "".length();
        // The first chunk is 23 characters long; after each chunk, the character right after it
        // gives the next chunk's length, so the data is laid out as chunk, length char, chunk and
        // so on.
        char chunkLength = '\u0017';
        int index = -1;
        // Storing this array here is what lets the null check in exportTablesToCsv pass.
        setScratchInts(is);
        outer:
        while (true) {
            int seed = 34;
            index++;
            String chunk = encoded.substring(index, index + chunkLength);
            // Pass -1 is the first phase, using seed 34. When its data runs out, the default
            // branch resets the text, length, chunk length and index, then seed becomes 108 and
            // pass becomes 0; the end of that second phase assigns decodedStrings and leaves the
            // loop.
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        // Interning makes equal entries share one instance.
                        String decoded = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                strings[strCnt++] = decoded;
                                // Moves index past the chunk to its length character; the next
                                // outer iteration adds one more to reach the chunk's first
                                // character.
                                if ((index += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(index);
                                    break;
                                }
                                decodedStrings = strings;
                                break outer;
                            default:
                                strings[strCnt++] = decoded;
                                if ((index += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(index);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0017';
                                index = -1;
                                break;
                        }
                        seed = 108;
                        index++;
                        chunk = encoded.substring(index, index + chunkLength);
                        pass = 0;
                        break;
                    }
                    char c = chars[pos];
                    int key;
                    // The key repeats every seven positions, and positions 4 and 5 share 75; for
                    // example, position 9 gives 9 % 7 = 2, key 98, and with seed 34 that character
                    // is XOR-ed with 34 ^ 98 = 64.
                    switch (pos % 7) {
                        case 0:
                            key = 45;
                            break;
                        case 1:
                            key = 25;
                            break;
                        case 2:
                            key = 98;
                            break;
                        case 3:
                            key = 90;
                            break;
                        case 4:
                            key = 75;
                            break;
                        case 5:
                            key = 75;
                            break;
                        default:
                            key = 29;
                            break;
                    }
                    // Decodes in place in the copied char array, so the source text is left
                    // unchanged and the finished array becomes the string at the top of the loop.
                    chars[pos] = (char) (c ^ (currentSeed ^ key));
                    pos++;
                }
            }
        }
    }
}
