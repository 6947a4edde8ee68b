package com.SoldeBex.Data.Model;

/**
 * Holds the lower and upper node indices and weights used for linear
 * interpolation along a single axis.
 */
public class Model3D_Index
{
  /**
   * Initializes a new instance of Model3D_Index class.
   */
  public Model3D_Index()
  {
  }

  /** The lower node index. */
  public int LowerIndex = 0;

  /** The interpolation weight of the lower node. */
  public float LowerWeight = 0.0f;

  /** The upper node index. */
  public int UpperIndex = 0;

  /** The interpolation weight of the upper node. */
  public float UpperWeight = 0.0f;

  /**
   * Computes the parameters for linear interpolation at the given coordinate.
   * @param coord The model coordinate (doesn't have to be in range).
   * @param maxCoord The maximum coordinate (unused).
   * @param inverseNodeSpacing 1.0 / NodeSpacing
   * @param nodeCount The number of nodes along the axis.
   */
  public void set(double coord, double maxCoord, double inverseNodeSpacing, int nodeCount)
  {
    // Negative coordinates clamp to node 0. Both indices are 0, so the weight split does not
    // matter.
    if (coord < 0)
    {
      this.LowerIndex = 0;
      this.UpperIndex = 0;
      this.UpperWeight = 1.0f;
      this.LowerWeight = 0.0f;
    }
    else
    {
      double index = coord * inverseNodeSpacing;
      this.LowerIndex = (int)(index);
      this.UpperIndex = this.LowerIndex + 1;
      // Example: coord 60 and inverseNodeSpacing 0.04 give index 2.4, which means nodes 2 and 3
      // with weights 0.6 and 0.4.
      this.UpperWeight = (float)(index - this.LowerIndex);
      this.LowerWeight = 1.0f - this.UpperWeight;
      // Clamps at the last node, so UpperIndex never exceeds nodeCount - 1.
      if (this.LowerIndex >= nodeCount - 1)
      {
        this.LowerIndex = nodeCount - 1;
        this.UpperIndex = nodeCount - 1;
        this.UpperWeight = 0.0f;
        this.LowerWeight = 1.0f;
      }
    }
  }

}
