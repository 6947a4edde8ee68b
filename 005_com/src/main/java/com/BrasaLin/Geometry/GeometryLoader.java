package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

public class GeometryLoader extends SettingsManager
{
    private static final String[] encodedStrings;

    // Decodes the string table when the class is loaded
    static
    {
        String[] decoded = new String[20];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        decode:
        while (true)
        {
            int seed = 86;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charIndex = 0;
                while (true)
                {
                    if (chars.length <= charIndex)
                    {
                        String value = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                encodedStrings = decoded;
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    continue decode;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0003';
                                position = -1;
                                break;
                        }
                        seed = 66;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    switch (charIndex % 7)
                    {
                        case 0:
                            key = 94;
                            break;
                        case 1:
                            key = 24;
                            break;
                        case 2:
                            key = 6;
                            break;
                        case 3:
                            key = 50;
                            break;
                        case 4:
                            key = 34;
                            break;
                        case 5:
                            key = 46;
                            break;
                        default:
                            key = 96;
                            break;
                    }
                    chars[charIndex] = (char) (chars[charIndex] ^ (seed ^ key));
                    charIndex++;
                }
            }
        }
    }

    public ArrayList<Shape> shapes = new ArrayList<Shape>();

    public HashMap_Integers<Node2> nodesById = new HashMap_Integers<Node2>();
    public ArrayList<Node2> nodes = new ArrayList<Node2>();

    public int minId, maxId;

    public boolean loadShapes (Table_Abstract srcTable_)
    {
        RefractionContext[] localSharedRef = getSharedRefs();
        try
        {
            shapes.clear();

            // Get shape data from source records
            int rank = srcTable_.column_indexOfColumn(encodedStrings[15]);
            int code = srcTable_.column_indexOfColumn(encodedStrings[9]);
            int angle = srcTable_.column_indexOfColumn(encodedStrings[19]);
            int slope = srcTable_.column_indexOfColumn(encodedStrings[11]);
            int elevation = srcTable_.column_indexOfColumn(encodedStrings[5]);
            int y1 = srcTable_.column_indexOfColumn(encodedStrings[17]);
            int y2 = srcTable_.column_indexOfColumn(encodedStrings[18]);
            int y3 = srcTable_.column_indexOfColumn(encodedStrings[12]);
            int y4 = srcTable_.column_indexOfColumn(encodedStrings[3]);
            int x1 = srcTable_.column_indexOfColumn(encodedStrings[4]);
            int x2 = srcTable_.column_indexOfColumn(encodedStrings[13]);
            int x3 = srcTable_.column_indexOfColumn(encodedStrings[2]);
            int x4 = srcTable_.column_indexOfColumn(encodedStrings[0]);

            // Create default shape for the loop
            boolean startNewShape = true;
            Shape shape = new Shape();

            for (int index = 0; index < srcTable_.row_count(); index++)
            {
                // Check for new shape
                int newRank = srcTable_.getInt(index, code);

                int sy1 = srcTable_.getInt(index, x1);
                int sy2 = srcTable_.getInt(index, x2);
                int sy3 = srcTable_.getInt(index, x3);
                int sy4 = srcTable_.getInt(index, x4);

                int sx1 = srcTable_.getInt(index, y1);
                int sx2 = srcTable_.getInt(index, y2);
                int sx3 = srcTable_.getInt(index, y3);
                int sx4 = srcTable_.getInt(index, y4);

                if (localSharedRef == null) {return (newRank & 1) != 0;}

                startNewShape = newRank >= 1;

                if (!startNewShape)
                {
                    // Rows without a rank add their segments to the current shape
                    if (shape != null && shape.rank > 0)
                    {
                        shape.addSegment(sx1, sx2, sy1, sy2);
                        shape.addSegment(sx3, sx4, sy3, sy4);
                    }
                }

                if (startNewShape)
                {
                    shape = new Shape();
                    shape.rank = newRank;
                    shape.addSegment(sx1, sx2, sy1, sy2);
                    shape.addSegment(sx3, sx4, sy3, sy4);
                    shape.elevation = valueOrDefault(srcTable_.getDouble(index, elevation), 0.0);
                    shape.angle = valueOrDefault(srcTable_.getDouble(index, angle), 0.0);
                    shape.slope = valueOrDefault(srcTable_.getDouble(index, slope), 0.0);
                    shape.code = srcTable_.getInt(index, rank);

                    shapes.add(shape);
                }
            }
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
            return false;
        }
        return true;
    }

    protected double valueOrDefault(double value_, double defaultValue_)
    {
        if (Math.abs(value_) < 99999) { return value_;}
        return defaultValue_;
    }

    public boolean loadNodes (Table_Abstract srcTable_)
    {
        RefractionContext[] localSharedRef = getSharedRefs();
        try
        {
            nodes.clear();
            nodesById.clear();

            minId = Integer.MAX_VALUE;
            maxId = Integer.MIN_VALUE;

            int nodeId = srcTable_.column_indexOfColumn(encodedStrings[7]);
            int positionX = srcTable_.column_indexOfColumn(encodedStrings[10]);
            int positionY = srcTable_.column_indexOfColumn(encodedStrings[14]);
            int positionZ = srcTable_.column_indexOfColumn(encodedStrings[1]);
            int radius = srcTable_.column_indexOfColumn(encodedStrings[8]);
            int height = srcTable_.column_indexOfColumn(encodedStrings[16]);

            // Add nodes and discover min and max ids
            int index = 0;
            while (index < srcTable_.row_count())
            {
                Node2 node = new Node2();
                node.index = index;
                node.nodeId = srcTable_.getInt(index, nodeId);
                node.positionX = srcTable_.getInt(index, positionX);
                node.positionY = srcTable_.getInt(index, positionY);
                node.positionZ = srcTable_.getInt(index, positionZ);
                node.radius = srcTable_.getInt(index, radius);
                node.height = srcTable_.getInt(index, height);
                nodesById.put(node, node.nodeId);
                minId = Math.min(minId, node.nodeId);
                maxId = Math.max(maxId, node.nodeId);
                index++;
                if (localSharedRef == null) {break;}
            }

            // Fill the list with nodes ordered by id
            int id = (localSharedRef == null && index > 0) ? index : minId;
            for (; id <= maxId; id++)
            {
                boolean containsKey = nodesById.containsKey(id);
                if (localSharedRef == null) {return containsKey;}
                if (containsKey)
                {
                    nodes.add(nodesById.get(id));
                }
            }
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
            return false;
        }
        return true;
    }

    public void clear()
    {
        try
        {
            nodes.clear();
            nodesById.clear();
            shapes.clear();
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public GeometryLoader (String path_) throws Exception
    {
        try
        {
            baseFolder = path_;
            userFolder = Tools_FileSystem.confirmSubDirectoryExists(SharedApplicationData.geometryProjectPath(), baseFolder);
            path = userFolder + "" + encodedStrings[6];
            parameters.read(path);
            modified = true;
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public class Node2
    {
        public int    index     = -9999;
        public int    nodeId    = -9999;
        public double positionX = 0.0;
        public double positionY = 0.0;
        public double positionZ = 0.0;
        public double radius    = 0.0;
        public double height    = 0.0;

        public Node2()
        {
        }

    }

    public class Shape
    {
        public int    shapeId   = -9999;
        public int    code      = -9999;
        public int    rank      = -9999;
        public double angle     = 0.0;
        public double slope     = 0.0;
        public double elevation = 0.0;

        public double scale  = 0.0;
        public double offset = 0.0;
        public double limit  = 0.0;

        public ArrayList<Segment> segments = new ArrayList<Segment>();

        public Shape()
        {
        }

        public boolean addSegment (int x1_, int x2_, int y1_, int y2_)
        {
            if
            (
                    x1_ < 0 ||
                    x2_ < 0 ||
                    y1_ < 0 ||
                    y2_ < 0
            )
            {
                return false;
            }

            Segment segment = new Segment(x1_, x2_, y1_, y2_);
            if (segment.valid)
            {
                segments.add(segment);
                return true;
            }
            return false;
        }
    }

    public class Segment
    {
        public int x1;
        public int x2;
        public int y1;
        public int y2;

        public boolean valid = false;

        public Segment (int x1_, int x2_, int y1_, int y2_)
        {
            x1 = x1_;
            x2 = x2_;
            y1 = y1_;
            y2 = y2_;

            valid = x1 < x2 &&
                    (x2 - x1 == y2 - y1);
        }
    }
}
