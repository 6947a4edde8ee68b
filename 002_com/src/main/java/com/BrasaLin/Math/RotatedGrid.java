package com.BrasaLin.Math;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

public class RotatedGrid implements Grid
{
    protected double originX, originY, angle, sinAngle, cosAngle, spacing;
    protected int minIndex, maxIndex;
    protected double mappedX, mappedY;

    public RotatedGrid()
    {
        originX = originY = angle = 0.0;
        sinAngle = 0.0;
        cosAngle = 1.0;
        spacing = 100.0;
        mappedX = mappedY = 0;
        minIndex = Integer.MAX_VALUE;
        maxIndex = Integer.MIN_VALUE;
    }

    public double getMappedX()
    {
        return mappedX;
    }

    public double getMappedY()
    {
        return mappedY;
    }

    public double alongAxis(double x, double y)
    {
        try
        {
            return cosAngle * (x - originX) + sinAngle * (y - originY);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0.0;
        }
    }


    public double distanceToLine(double x, double y)
    {
        try
        {
            double t = alongAxis(x, y);
            double px = originX + t * cosAngle;
            double py = originY + t * sinAngle;
            double dx = x - px;
            double dy = y - py;
            return Math.sqrt(dx * dx + dy * dy);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0.0;
        }
    }

    @Override
    public double getSpacing()
    {
        return spacing;
    }

    public double getAngle()
    {
        return angle;
    }

    public double getOriginX()
    {
        return originX;
    }

    public double getOriginY()
    {
        return originY;
    }

    public static final String originXKey;

    public static final String originYKey;
    public static final String spacingKey;
    public static final String angleKey;

    public static final String indexKey;
    private static final String[] paramKeys;

    // Decodes the parameter keys; each segment is prefixed by its length
    static
    {
        String[] decoded = new String[9];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char segmentLength = '\u0004';
        int position = -1;
        int key = 123;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = source.substring(position, position + segmentLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++)
            {
                int mask;
                switch (idx % 7)
                {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 118;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 99;
                        break;
                    case 5:
                        mask = 117;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < sourceLength)
            {
                segmentLength = source.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            source = "";
            sourceLength = "".length();
            segmentLength = '\u0007';
            position = -1;
            key = 95;
            secondPart = true;
        }
        paramKeys = decoded;
        originXKey = paramKeys[4];
        spacingKey = paramKeys[0];
        indexKey = paramKeys[6];
        originYKey = paramKeys[7];
        angleKey = paramKeys[1];
    }

    @Override
    public void save(String parFile)
    {
        try
        {
            ParameterTree parTree = new ParameterTree();
            parTree.double_put(paramKeys[5], originX);
            parTree.double_put(paramKeys[2], originY);
            parTree.double_put(paramKeys[8], spacing);
            parTree.double_put(paramKeys[3], angle);
            parTree.save(parFile);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void load(String parFile)
    {
        try
        {
            ParameterTree parTree = new ParameterTree();
            parTree.read(parFile);

            originX = parTree.double_get(originXKey, 0);
            originY = parTree.double_get(originYKey, 0);
            spacing = parTree.double_get(spacingKey, 1000);
            angle = parTree.double_get(angleKey, 0);
            update(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public void resetIndexBounds()
    {
        minIndex = Integer.MAX_VALUE;
        maxIndex = Integer.MIN_VALUE;
    }

    @Override
    public void includeSquare(double ix, double iy, double iSize)
    {
        includeIndex(ix - iSize, iy - iSize);
        includeIndex(ix - iSize, iy + iSize);
        includeIndex(ix + iSize, iy - iSize);
        includeIndex(ix + iSize, iy + iSize);
    }

    public void includeIndex(double ix, double iy)
    {
        int tIndex = nearestIndex(ix, iy);
        minIndex = Math.min(minIndex, tIndex);
        maxIndex = Math.max(maxIndex, tIndex);
    }

    @Override
    public Grid clone()
    {
        RotatedGrid copy = new RotatedGrid();
        copy.setSpacing(spacing);
        copy.setAngle(angle);
        copy.setOrigin(originX, originY);
        return copy;
    }

    public void setSpacing(double iGridSpacing)
    {
        spacing = iGridSpacing;
        update(true);
    }

    public void setAngle(double iGridTheta)
    {
        angle = iGridTheta;
        update(true);
    }

    public void setOrigin(double iMinX, double iMinY)
    {
        originX = iMinX;
        originY = iMinY;
        update(true);
    }


    @Override
    public void update(final boolean resetIndices)
    {
        try
        {
            cosAngle = Math.cos(angle);
            sinAngle = Math.sin(angle);
            spacing = Math.max(10.0, spacing);
            if (resetIndices)
            {
                resetIndexBounds();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public double nodeX(int tIndex)
    {
        try
        {
            return originX + cosAngle * (tIndex * spacing);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0.0;
        }
    }

    @Override
    public double nodeY(int tIndex)
    {
        try
        {
            return originY + sinAngle * (tIndex * spacing);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            return 0.0;
        }
    }

    @Override
    public int nearestIndex(double iX, double iY)
    {
        try
        {
            double t = alongAxis(iX, iY);
            return (int) Math.round(t / spacing);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

}
