/*
 * Identifies a shot by line number, point number and point index, carrying its ID and table row
 * along without using them for ordering or equality.
 */
package com.BrasaLin.Refraction;

class ShotLabel implements Comparable<ShotLabel>
{
    public int ID;
    public int LineNumber;
    public int PointNumber;
    public int PointIndex;
    public int TableRow;

    public ShotLabel(int id, int line, int point, int pointIndex, int tableRow)
    {
        ID = id;
        LineNumber = line;
        PointNumber = point;
        PointIndex = pointIndex;
        TableRow = tableRow;
    }

    @Override
    public int compareTo(ShotLabel o) {
        // Sorts by line, then point, then point index; compareTo, equals and hashCode all use the
        // same three fields.
        int iLine = Integer.compare(LineNumber, o.LineNumber);
        if ( iLine != 0 ) return iLine;
        int iPoint = Integer.compare(PointNumber, o.PointNumber);
        if ( iPoint != 0 ) return iPoint;
        int iPointIndex = Integer.compare(PointIndex, o.PointIndex);
        return iPointIndex;
    }

    @Override
    public boolean equals(Object o) {
        if ( !(o instanceof ShotLabel) ) return false;
        ShotLabel otherShot = (ShotLabel) o;
        boolean bEquals = LineNumber == otherShot.LineNumber && PointNumber == otherShot.PointNumber && PointIndex == otherShot.PointIndex;
        return bEquals;
    }

    @Override
    public int hashCode() {
        int iHash = this.LineNumber * 100000 + this.PointNumber * 100 + this.PointIndex;
        return iHash;
    }
}
