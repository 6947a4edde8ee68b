package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

/**
 * Applies a modification to the branch-0 velocity column. All the work happens in the constructor.
 */
public class DelayTimeModel_ModifyV0 {

    protected DelayTimeModel_ModInfo m_modInfo;
    protected DelayTimeMath m_math = new DelayTimeMath();
    protected boolean m_inside;   // Indicates we want to operate inside the polygon.
    protected boolean m_outside;  // Indicates we want to operate outside the polygon.

    public DelayTimeModel_ModifyV0(DelayTimeModel_ModInfo modInfo) throws Exception {
        try {
            var p = RefractionStaticsProject.singleton();
            m_modInfo = modInfo;
            // Settings for any other refractor or quantity are rejected. The exception is logged
            // and rethrown so the caller sees it.
            if (!m_modInfo.ModifyVelocity)
                throw new Exception("m_modInfo.ModifyVelocity == false");
            if (m_modInfo.Refractor != 0)
                throw new Exception("m_modInfo.Refractor != 0");

            // Determine the actual polygon usage for this process.
            // If there is no polygon then this has no effect.
            m_inside = p.polygon().valid() && modInfo.ConstantPolygon == PolygonUsage.Inside;
            m_outside = p.polygon().valid() && modInfo.ConstantPolygon == PolygonUsage.Outside;
            // Only the constant method changes data here. It receives the raw ConstantPolygon
            // setting, not m_inside or m_outside.
            if (m_modInfo.ModificationMethod.equalsIgnoreCase(m_modInfo.Mod_Constant))
                Tools_RefractionStaticsProject.setColumnToConstant(Pecos.getColNameVel(0), m_modInfo.ConstantValue, modInfo.ConstantPolygon);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
}
