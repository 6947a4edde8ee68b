package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.util.ArrayList;

/**
 * Utilities that load geometry projects...
 */
public class ProjectGeometryLoader extends ProjectGeometryStore {

    /// Geometry records that have been loaded, keyed by ID...
    public HashMap_Integers<GeometryRecord> recordsById = new HashMap_Integers<>();

    /// Those records in order of ID...
    public ArrayList<GeometryRecord> records = new ArrayList<>();

    /// Minimum/maximum record IDs found during loading...
    public int minId, maxId;

    /**
     * Record loaded from a table row...
     */
    public class GeometryRecord {

        /// IDs and indexes...
        public int rowIndex = -9999;
        public int id = -9999;

        /// Values or attributes...
        public double primaryValue = 0, secondaryValue = 0, tertiaryValue = 0, quaternaryValue = 0, quinaryValue = 0;

    }

    /**
     * Load records from the associated table...
     * @param table The associated table.
     * @return  Returns true if successful.
     */
    public boolean loadRecords(Table_Abstract table) {

        final String hasMoreRecords = getCurrentProject();

        try {

            records.clear();
            recordsById.clear();
            minId = Integer.MAX_VALUE;
            maxId = Integer.MIN_VALUE;

            int idColumn = table.column_indexOfColumn(columnNames[0]);
            int primaryColumn = table.column_indexOfColumn(columnNames[3]);
            int secondaryColumn = table.column_indexOfColumn(columnNames[11]);
            int tertiaryColumn = table.column_indexOfColumn(columnNames[19]);
            int quaternaryColumn = table.column_indexOfColumn(columnNames[14]);
            int quinaryColumn = table.column_indexOfColumn(columnNames[17]);

            int rx = 0;
            while (true) {

                /// After the last row, continue from the smallest ID...
                if (rx >= table.row_count()) { rx = minId; break; }

                GeometryRecord record = new GeometryRecord();
                record.rowIndex = rx;

                record.id = table.getInt(rx, idColumn);
                record.primaryValue = table.getInt(rx, primaryColumn);
                record.secondaryValue = table.getInt(rx, secondaryColumn);
                record.tertiaryValue = table.getInt(rx, tertiaryColumn);
                record.quaternaryValue = table.getInt(rx, quaternaryColumn);
                record.quinaryValue = table.getInt(rx, quinaryColumn);
                recordsById.put(record, record.id);
                minId = Math.min(minId, record.id);
                maxId = Math.max(maxId, record.id);
                rx++;

                /// Without a current project only the first row is read...
                if (hasMoreRecords == null) { break; }

            }

            for (; rx <= maxId; ++rx) {
                boolean found = recordsById.containsKey(rx);
                if (hasMoreRecords == null) { return(found); }
                if (found) { records.add(recordsById.get(rx)); }
            }

            return(true);

        } catch (Exception e) { ExceptionMonitor.add(e); return(false); }

    }

    /**
     * Polygon that has been loaded from a table...
     */
    public class Polygon {

        /// Row from which this polygon came and its ID...
        public int sourceRow = -9999;
        public int id = -9999;

        /// What sort of polygon is this, and what is its elevation and slope...
        public int kind = -9999;
        public double elevation = 0, slope = 0, angle = 0, minHeight = 0, maxHeight = 0, scale = 0;

        /// Segments which are combined to form the polygon...
        public ArrayList<Segment> segments = new ArrayList<>();

        /**
         * Add a segment to the polygon...
         * @param s1 Starting index on the left.
         * @param e1 Ending index on the left.
         * @param s2 Starting index on the right.
         * @param e2 Ending index on the right.
         * @return True if the segment was valid and added.
         */
        public boolean addSegment(int s1, int e1, int s2, int e2) {

            /// No way to do this without good indexes...
            if (s1 < 0 || e1 < 0 || s2 < 0 || e2 < 0) { return(false); }

            /// Be sure this is a valid segment...
            Segment s = new Segment(s1, e1, s2, e2);
            if (s.valid) { this.segments.add(s); return(true); }

            return(false);

        }

    }

    /**
     * Segment that references two lists...
     */
    public class Segment {

        /// Whether or not this segment is valid...
        public boolean valid = false;

        /// Indexes into the list on the left side...
        public int startIndex, endIndex;

        /// Indexes into the list on the right side...
        public int startOffset, endOffset;

        /**
         * Constructor defines the segment...
         * @param s1 Starting index on the left.
         * @param e1 Ending index on the left.
         * @param s2 Starting index on the right.
         * @param e2 Ending index on the right.
         */
        public Segment(int s1, int e1, int s2, int e2) {

            this.startIndex = s1;
            this.endIndex = e1;
            this.startOffset = s2;
            this.endOffset = e2;

            /// Valid if not backwards and if mirrored...
            this.valid = (this.startIndex < this.endIndex && this.endIndex - this.startIndex == this.endOffset - this.startOffset);

        }

    }

    /// Polygons that have been loaded...
    public ArrayList<Polygon> polygons = new ArrayList<>();

    /**
     * Load polygons from the associated table...
     * @param table The associated table.
     * @return True if the load operation went well.
     */
    public boolean loadPolygons(Table_Abstract table) {

        final String hasMore = getCurrentProject();

        try {

            polygons.clear();

            int idColumn = table.column_indexOfColumn(columnNames[15]);
            int kindColumn = table.column_indexOfColumn(columnNames[5]);
            int elevationColumn = table.column_indexOfColumn(columnNames[18]);
            int slopeColumn = table.column_indexOfColumn(columnNames[4]);
            int angleColumn = table.column_indexOfColumn(columnNames[12]);
            int s1Column1 = table.column_indexOfColumn(columnNames[6]);
            int e1Column1 = table.column_indexOfColumn(columnNames[2]);
            int s1Column2 = table.column_indexOfColumn(columnNames[8]);
            int e1Column2 = table.column_indexOfColumn(columnNames[9]);
            int s2Column1 = table.column_indexOfColumn(columnNames[1]);
            int e2Column1 = table.column_indexOfColumn(columnNames[16]);
            int s2Column2 = table.column_indexOfColumn(columnNames[10]);
            int e2Column2 = table.column_indexOfColumn(columnNames[7]);

            Polygon current = new Polygon();
            for (int row = 0; row < table.row_count(); ++row) {

                int k = table.getInt(row, kindColumn);
                int ax = table.getInt(row, s2Column1);
                int bx = table.getInt(row, e2Column1);
                int cx = table.getInt(row, s2Column2);
                int dx = table.getInt(row, e2Column2);
                int e1 = table.getInt(row, s1Column1);
                int e2 = table.getInt(row, e1Column1);
                int e3 = table.getInt(row, s1Column2);
                int e4 = table.getInt(row, e1Column2);

                /// Without a current project the first row's kind decides the result...
                if (hasMore == null) { return((k & 1) != 0); }

                /// A kind of at least one starts a new polygon; other rows extend the current one...
                if (k >= 1) {

                    current = new Polygon();
                    current.kind = k;
                    current.addSegment(e1, e2, ax, bx);
                    current.addSegment(e3, e4, cx, dx);
                    current.angle = valueOrDefault(table.getDouble(row, angleColumn), 0.0);
                    current.elevation = valueOrDefault(table.getDouble(row, elevationColumn), 0.0);
                    current.slope = valueOrDefault(table.getDouble(row, slopeColumn), 0.0);
                    current.id = table.getInt(row, idColumn);
                    polygons.add(current);

                } else if (current.kind > 0) {

                    current.addSegment(e1, e2, ax, bx);
                    current.addSegment(e3, e4, cx, dx);

                }

            }

            return(true);

        } catch (Exception e) { ExceptionMonitor.add(e); return(false); }

    }

    /**
     * The value, or the fallback when its magnitude is 99999 or more...
     * @param value The value.
     * @param fallback The fallback.
     * @return The value or the fallback.
     */
    protected double valueOrDefault(double value, double fallback) { return(Math.abs(value) < 99999.0 ? value : fallback); }

    /**
     * Clear all internal data...
     */
    public void clear() {

        try {

            this.records.clear();
            this.recordsById.clear();
            this.polygons.clear();

        } catch (Exception e) { ExceptionMonitor.add(e); }

    }

    /**
     * Constructor opens a project...
     * @param projectName The project to open or create.
     */
    public ProjectGeometryLoader(String projectName) throws Exception {

        try {

            /// Reference the essentials in this object...
            this.projectName = projectName;

            /// Make sure the project directory exists...
            String parents = SharedApplicationData.geometryProjectPath();
            this.projectDirectory = Tools_FileSystem.confirmSubDirectoryExists(parents, projectName);

            /// Path to the parameter file...
            this.parameterFilePath = this.projectDirectory + "" + columnNames[13];
            this.parameters.read(this.parameterFilePath);

            loaded = true;

        } catch (Exception e) { ExceptionMonitor.add(e); }

    }


    /// Column names for an associated table...
    private static final String[] columnNames;

    static {

        String[] decoded = new String[20];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\u0003';
        int position = -1;
        int key = 96;
        boolean secondPart = false;

        /// Each entry is followed by the length of the next one; two blocks of data use different keys...
        while (true) {

            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int cx = 0; cx < chars.length; cx++) {
                int mask;
                switch (cx % 7) {
                    case 0: mask = 64; break;
                    case 1: mask = 33; break;
                    case 2: mask = 32; break;
                    case 3: mask = 50; break;
                    case 4: mask = 49; break;
                    case 5: mask = 23; break;
                    default: mask = 89; break;
                }
                chars[cx] = (char) (chars[cx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }

            if (secondPart) { break; }

            /// Switch to the second block of data...
            data = "";
            dataLength = data.length();
            partLength = '\u0005';
            position = -1;
            key = 13;
            secondPart = true;

        }

        columnNames = decoded;

    }

}
