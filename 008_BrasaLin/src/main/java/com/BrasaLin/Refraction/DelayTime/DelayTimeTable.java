package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

// Delay Time Table Buffer Class
public class DelayTimeTable {
    // Create Format Version Member
    protected int formatVersion = 2770071;

    // Create Index Range Members
    protected double delayStart;
    protected double delayEnd;
    protected double delayStep;

    // Create Count Members
    protected int sampleCount;
    protected int pointCount;

    // Create Maps Members
    protected HashMap_Integers<DelayRecord> recordsByIndex = new HashMap_Integers<>();
    protected HashMap_Integers<DelayRecord> recordsByKey = new HashMap_Integers<>();

    // Create Level Values Member
    protected float[] levels = new float[10];

    // Create Groups Member
    protected ArrayList<DelayGroup> groups = new ArrayList<>();

    // Create Ensemble Member
    protected Ensemble ensemble = new Ensemble();

    // Delay Group Entry Class
    protected class DelayGroup {
        public String label = "";
        public ArrayList<DelayRecord> records = new ArrayList<>();
    }

    // Delay Times Record Class
    protected class DelayRecord {
        public int rowIndex;
        public int rowCount;
        public float[] values;
        public float defaultValue = -9999;
        public double sampleRate;
        public double gain = 1.0;
        static {
            String[] ss = new String[2]; int ssi = 0;
            String s2 = ""; int s2i = s2.length(); int i2 = 16;
            for (int i1 = -1; ; ) {
                i1 ++;
                char[] ca = s2.substring(i1, i1 + i2).toCharArray();
                for (int i4 = 0; i4 < ca.length; i4 ++) {
                    int k4;
                    switch (i4 % 7) {
                        case 0: k4 = 112; break;
                        case 1: k4 = 102; break;
                        case 2: k4 = 48; break;
                        case 3: k4 = 124; break;
                        case 4: k4 = 44; break;
                        case 5: k4 = 78; break;
                        default: k4 = 16; break;
                    }
                    ca[i4] = (char) (ca[i4] ^ (54 ^ k4));
                }
                String s1 = new String(ca).intern();
                ss[ssi ++] = s1;
                i1 = i1 + i2;
                if (i1 < s2i) i2 = s2.charAt(i1); else break;
            }
            strings = ss;
        }
        private static final String[] strings;

        // Constructor Function
        public DelayRecord() {
        }

        // Read Binary Function
        public void readFrom(RandomAccessFile file) throws Exception {
            // Get Query Targets Array
            String[] targets = QueryTarget.getTargets();

            try {
                // Read Format Version
                int version = file.readInt();

                // Check Format Version
                if (version != formatVersion)
                    throw new Exception(strings[0]);

                // Read Format Type
                int format = file.readInt();

                // Check for Format Type 1000
                if (format == 1000) {
                    // Read Binary Values
                    this.rowIndex = file.readInt();
                    this.rowCount = file.readInt();
                    this.sampleRate = file.readDouble();

                    // Allocate Values
                    this.values = new float[sampleCount];

                    // Read Each Value
                    for (int i = 0; i < sampleCount; i ++) {
                        this.values[i] = file.readFloat();

                        // Return when no targets are set
                        if (targets == null)
                            return;
                    }

                    if (targets != null)
                        return;
                }

                // Check for Format Type 1001
                if (format == 1001) {
                    // Read Binary Values
                    this.rowIndex = file.readInt();
                    this.rowCount = file.readInt();
                    this.sampleRate = file.readDouble();
                    this.gain = file.readDouble();

                    // Allocate Values
                    this.values = new float[sampleCount];

                    // Read Each Value
                    for (int i = 0; i < sampleCount; i ++) {
                        this.values[i] = file.readFloat();

                        // Return when no targets are set
                        if (targets == null)
                            return;
                    }

                    if (targets != null)
                        return;
                }

                // Check for Format Type 1002
                if (format == 1002) {
                    // Read Binary Values
                    this.rowIndex = file.readInt();
                    this.rowCount = file.readInt();
                    this.sampleRate = file.readDouble();
                    this.gain = file.readDouble();

                    // Allocate Buffer
                    ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 4 * sampleCount);

                    // Read Buffer Data
                    file.readFully(buffer.array(), 0, 4 * sampleCount);

                    // Allocate Values
                    this.values = new float[sampleCount];

                    // Read Each Value
                    for (int i = 0; i < sampleCount; i ++) {
                        this.values[i] = buffer.getFloat(4 * i);

                        // Return when no targets are set
                        if (targets == null)
                            return;
                    }

                    if (targets != null)
                        return;
                }

                // Throw Invalid Format Error
                throw new Exception(strings[1]);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
                throw ex;
            }
        }

        // Write Binary Function
        public void writeTo(RandomAccessFile file) {
            // Get Query Targets Array
            String[] targets = QueryTarget.getTargets();

            try {
                // Write Format Version
                file.writeInt(formatVersion);

                // Set Format Type
                int format = 1002;

                // Write Format Type
                file.writeInt(format);

                // Check for Format Type 1000
                if (format == 1000) {
                    // Write Collection Values
                    file.writeInt(this.rowIndex);
                    file.writeInt(this.rowCount);
                    file.writeDouble(this.sampleRate);

                    // Write Each Value
                    for (int i = 0; i < this.values.length; i ++) {
                        file.writeFloat(this.values[i]);

                        // Stop when no targets are set
                        if (targets == null)
                            break;
                    }
                }

                // Check for Format Type 1001
                if (format == 1001) {
                    // Write Collection Values
                    file.writeInt(this.rowIndex);
                    file.writeInt(this.rowCount);
                    file.writeDouble(this.sampleRate);
                    file.writeDouble(this.gain);

                    // Write Each Value
                    for (int i = 0; i < this.values.length; i ++) {
                        file.writeFloat(this.values[i]);

                        // Stop when no targets are set
                        if (targets == null)
                            break;
                    }
                }

                // Check for Format Type 1002
                if (format == 1002) {
                    // Write Collection Values
                    file.writeInt(this.rowIndex);
                    file.writeInt(this.rowCount);
                    file.writeDouble(this.sampleRate);
                    file.writeDouble(this.gain);

                    // Allocate Buffer
                    ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 4 * this.values.length);

                    // Write Buffer Data
                    for (int i = 0; i < this.values.length; i ++) {
                        buffer.putFloat(4 * i, this.values[i]);

                        // Return when no targets are set
                        if (targets == null)
                            return;
                    }

                    // Write Buffer
                    file.write(buffer.array(), 0, 4 * this.values.length);

                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        // Throwable wrapper method
        private static Exception unwrap(Exception ex) { return ex; }
    }
}
