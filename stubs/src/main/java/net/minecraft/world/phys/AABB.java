// Stand-in for Minecraft's AABB (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_; // minX..minZ, maxX..maxZ
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        f_82288_ = Math.min(x1, x2); f_82289_ = Math.min(y1, y2); f_82290_ = Math.min(z1, z2);
        f_82291_ = Math.max(x1, x2); f_82292_ = Math.max(y1, y2); f_82293_ = Math.max(z1, z2);
    }
    /** expandTowards(Vec3) */
    public AABB m_82369_(Vec3 v) {
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        return new AABB(f_82288_ + Math.min(x, 0), f_82289_ + Math.min(y, 0), f_82290_ + Math.min(z, 0), f_82291_ + Math.max(x, 0), f_82292_ + Math.max(y, 0), f_82293_ + Math.max(z, 0));
    }
    /** getCenter() */
    public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }
    /** inflate(double) */
    public AABB m_82400_(double d) { return new AABB(f_82288_ - d, f_82289_ - d, f_82290_ - d, f_82291_ + d, f_82292_ + d, f_82293_ + d); }
    /** intersects(AABB) */
    public boolean m_82381_(AABB o) { return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_ && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_; }
    /** contains(Vec3) */
    public boolean m_82390_(Vec3 p) { return p.f_82479_ >= f_82288_ && p.f_82479_ < f_82291_ && p.f_82480_ >= f_82289_ && p.f_82480_ < f_82292_ && p.f_82481_ >= f_82290_ && p.f_82481_ < f_82293_; }
    /** clip(from, to): the first point where the segment enters this box. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] lo = { f_82288_, f_82289_, f_82290_ }, hi = { f_82291_, f_82292_, f_82293_ };
        double[] s = { from.f_82479_, from.f_82480_, from.f_82481_ }, d = { to.f_82479_ - s[0], to.f_82480_ - s[1], to.f_82481_ - s[2] };
        // Starting tMin at 0 makes a segment that begins inside the box return its start point.
        // Minecraft's clip returns empty there and only finds faces the segment enters through.
        double tMin = 0, tMax = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) { if (s[i] < lo[i] || s[i] > hi[i]) return Optional.empty(); continue; }
            double a = (lo[i] - s[i]) / d[i], b = (hi[i] - s[i]) / d[i];
            tMin = Math.max(tMin, Math.min(a, b)); tMax = Math.min(tMax, Math.max(a, b));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(new Vec3(s[0] + d[0] * tMin, s[1] + d[1] * tMin, s[2] + d[2] * tMin));
    }
}
