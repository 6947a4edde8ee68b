/*
 * Wraps a ModelLayer so getLayer can return it, and toString shows it as "X".
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public class DeleteModelLayer {
    public DeleteModelLayer(ModelLayer layer) { _layer = layer; }

    ModelLayer _layer;
    public ModelLayer getLayer() { return _layer; }

    @Override
    public String toString() { return "X"; }
}
