// Stand-in for Minecraft's PoseStack (Minecraft is the host; not served by any reachable registry).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    /**
     * Scaling changes only the pose matrix here, while Minecraft's scale also adjusts the normal
     * matrix.
     */
    private final Deque<Pose> poses = new ArrayDeque<>();
    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }
    /** mulPose. */
    public void m_252781_(org.joml.Quaternionf a0) { Pose p = poses.getLast(); p.pose.rotate(a0); p.normal.rotate(a0); }
    /** translate(float). */
    public void m_252880_(float a0, float a1, float a2) { poses.getLast().pose.translate(a0, a1, a2); }
    /** pushPose. */
    public void m_85836_() { Pose p = poses.getLast(); poses.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
    /** translate(double). */
    public void m_85837_(double a0, double a1, double a2) { m_252880_((float) a0, (float) a1, (float) a2); }
    /** scale. */
    public void m_85841_(float a0, float a1, float a2) { poses.getLast().pose.scale(a0, a1, a2); }
    /** popPose. */
    public void m_85849_() { poses.removeLast(); }
    /** last. */
    public PoseStack.Pose m_85850_() { return poses.getLast(); }
    public static final class Pose {
        final Matrix4f pose; final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public org.joml.Matrix4f m_252922_() { return pose; }
    }
}
