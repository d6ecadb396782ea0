// Stand-in for Minecraft's Vec3 (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0); // ZERO
    public final double f_82479_, f_82480_, f_82481_;
    public Vec3(double x, double y, double z) { f_82479_ = x; f_82480_ = y; f_82481_ = z; }
    public Vec3 m_82490_(double s) { return new Vec3(f_82479_ * s, f_82480_ * s, f_82481_ * s); }
    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }
    /** add(Vec3) */
    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }
    public Vec3 m_82541_() { double l = Math.sqrt(m_82556_()); return l < 1.0E-4 ? f_82478_ : m_82490_(1 / l); }
    public Vec3 m_82546_(Vec3 v) { return m_82520_(-v.f_82479_, -v.f_82480_, -v.f_82481_); }
    public double m_82556_() { return m_82526_(this); }
    public double m_82557_(Vec3 v) { return m_82546_(v).m_82556_(); }
    /**
     * Compares with ==, so 0.0 equals -0.0 and a NaN coordinate never matches, even in the same
     * object; Minecraft's Vec3 compares each coordinate with Double.compare.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.f_82479_ == f_82479_ && v.f_82480_ == f_82480_ && v.f_82481_ == f_82481_; }
    @Override public int hashCode() { return Double.hashCode(f_82479_) * 961 + Double.hashCode(f_82480_) * 31 + Double.hashCode(f_82481_); }
    @Override public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
