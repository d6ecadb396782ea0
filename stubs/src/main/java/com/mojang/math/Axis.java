// Stand-in for Minecraft's Axis (Minecraft is the host; not served by any reachable registry).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252403_ = r -> new Quaternionf().rotationAxis(r, 0, 0, 1);
    Axis f_252436_ = r -> new Quaternionf().rotationAxis(r, 0, 1, 0);
    /** rotation(radians). */
    Quaternionf m_252961_(float a0);
    /** rotationDegrees. */
    default Quaternionf m_252977_(float a0) { return m_252961_(a0 * ((float) Math.PI / 180F)); }
}
