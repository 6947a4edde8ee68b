/*
 * Builds a grid for one line from the picks held in DelayTimeState. run reads the chosen line
 * number, keeps live picks of that line whose time, offset and apparent velocity pass fixed
 * limits, adds them to the shared grid, interpolates and smooths it, and converts its values. It
 * then optionally filters and clips the grid and applies it to both shared models. Finally the
 * models are rebuilt and refreshed, the workspace is committed and a history entry is saved, while
 * any failure sets errorMessage and failed and makes run return false.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.RefractionProject;

public class DelayTimeGridBuilder extends ActionBase
{
  /**
   * When true, run interpolates with 7 and smooths with 5, so smoothRadius is ignored.
   */
  public boolean reportPicks = true;
  public int smoothRadius = 1;
  /**
   * When true, run passes filterWidth to grid.postFilter after the value conversion.
   */
  public boolean invertValues = false;
  public double filterWidth = 2;

  public boolean clipEnabled = false;
  public double clipMin = 30, clipMax = 30000;

  public DelayTimeGridBuilder()
  {
    enabled = true;
    title = lookupStrings[4];
    hasParameters = true;
    flags = 512;
    modal = false;
    refreshAfterRun = true;
  }

  @Override
  public boolean run(IProgressMonitor progressMonitor)
  {
    try {
      RefractionProject project = RefractionProject.getInstance();

      // Limits on apparent velocity; when the project is not in feet, both are divided by 3.1,
      // giving about 129 to 9355.
      double minVelocity = 400, maxVelocity = 29000;

      if (!project.units_feet()) {
        maxVelocity /= 3.1;
        minVelocity /= 3.1;
      }

      // Counts only picks of the line that pass the time and offset test but fall outside the
      // velocity limits; it is printed after the loop.
      int count = 0;
      TraceTable_Huge table = DelayTimeState.pickTable;

      parameters.string_get(lookupStrings[2], lookupStrings[3]);
      int targetLine = parameters.int_get(lookupStrings[1], 1);

      // The line parameter defaults to 1; values outside 1 to DelayTimeState.lineCount set
      // errorMessage and return false.
      if ((targetLine >= 1) && (targetLine <= DelayTimeState.lineCount)) {
        GridGeometry grid = DelayTimeState.grid;
        grid.clear();

        for (long i = 0; i < table.rowCount(); i++) {
          int line = table.getInt(i, DelayTimeState.lineColumn);
          float picksTime = table.getFloat(i, DelayTimeState.timeColumn);
          float picksOffset = table.getFloat(i, DelayTimeState.offsetColumn);
          int deadTrace = table.getInt(i, DelayTimeState.deadTraceColumn);

          if ((deadTrace == 0) && (targetLine == line)) {

            // only picks with a time in [0.1, 6000) and an offset of at least 10 are used
            if (!(picksTime >= 0.1f) || !(picksTime < 6000) || !(picksOffset >= 10))
              continue;

            // Time is at least 0.1 here, so the division is finite; an offset of 500 and a time of
            // 250 give 2000.
            double velocity = 1000 * picksOffset / picksTime;

            if ((velocity >= minVelocity) && (velocity <= maxVelocity)) {
              int pickInline = table.getInt(i, DelayTimeState.inlineColumn);
              int pickCrossline = table.getInt(i, DelayTimeState.crosslineColumn);

              grid.addSample(pickInline, pickCrossline, picksOffset, picksTime, 1);
            } else
              count++;
          }
        }
        System.out.println(lookupStrings[0] + count);

        if (reportPicks) {
          grid.interpolate(7, true);
          grid.smooth(5);
        }
        else {
          grid.interpolate(2, true);
          grid.smooth(smoothRadius);
        }

        // grid values become 1000 divided by the raw values
        float[][] rmoValues = grid.values();
        float[][] velValues = grid.rawValues;

        // A raw value of 2000 becomes 0.5, and a raw value of zero gives float infinity rather
        // than an exception.
        for (int i = 0; i < grid.numInline(); i++)
          for (int j = 0; j < grid.numCrossline(); j++)
            rmoValues[i][j] = 1000.0f / velValues[i][j];

        if (invertValues)
          grid.postFilter(filterWidth);

        if (clipEnabled)
          grid.clip((float) clipMin, (float) clipMax, PolygonUsage.NotUsed, null);

        // Both models receive the grid before either is rebuilt, refreshed, committed and marked
        // dirty.
        DelayTimeState.firstModel.applyGrid(grid, targetLine);
        DelayTimeState.secondModel.applyGrid(grid, targetLine);

        DelayTimeState.firstModel.rebuild();
        DelayTimeState.secondModel.rebuild();

        DelayTimeState.firstModel.refresh();
        DelayTimeState.secondModel.refresh();

        project.workspace().commit();

        DelayTimeState.firstModel.dirty = true;
        DelayTimeState.secondModel.dirty = true;

        History history = project.workspace().history();
        String message = lookupStrings[5] + Integer.toString(targetLine);
        history.addWithTime(message);
        history.save();
      }
      else {
        errorMessage = lookupStrings[6];
        failed = true;
        return false;
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      failed = true;
      return false;
    }
    return true;
  }


  private static final String[] lookupStrings;

  static {
    // The first call returns the next free index, so the second call fills the slots after it.
    String[] decoded = new String[7];
    int count = decodeStrings("", '\f', 82, decoded, 0);
    decodeStrings("", '=', 27, decoded, count);
    lookupStrings = decoded;
  }

  // Reads length-prefixed chunks from packed, unmasks each one and stores it in out from index count on.
  private static int decodeStrings(String packed, int firstLength, int key, String[] out, int count)
  {
    int length = packed.length();
    int chunkLength = firstLength;
    int pos = 0;
    // After each chunk, the next character of packed holds the length of the following chunk; the
    // loop returns once pos reaches the end.
    while (true) {
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int idx = 0; idx < chars.length; idx++)
        chars[idx] = (char) (chars[idx] ^ (key ^ mask(idx % 7)));
      out[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos >= length)
        return count;
      chunkLength = packed.charAt(pos);
      pos++;
    }
  }

  private static int mask(int position)
  {
    switch (position) {
      case 0: return 86;
      case 1: return 109;
      case 2: return 114;
      case 3: return 24;
      case 4: return 8;
      case 5: return 54;
      default: return 17;
    }
  }
}
