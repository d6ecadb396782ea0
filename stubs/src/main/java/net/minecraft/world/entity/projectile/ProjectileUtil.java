// Stand-in for Minecraft's ProjectileUtil (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    /** getEntityHitResult(shooter, from, to, box, filter, maxDistSqr): nearest entity in the box whose bounding box the segment crosses. */
    public static EntityHitResult m_37287_(Entity a0, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        Entity best = null; Vec3 bestHit = null; double bestD = maxDistSqr;
        for (Entity e : a0.m_9236_().m_6249_(a0, box, filter)) {
            // Entity boxes are not inflated by their pick radius here, as Minecraft's version
            // does.
            AABB bb = e.m_20191_();
            Optional<Vec3> hit = bb.m_82390_(from) ? Optional.of(from) : bb.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = from.m_82557_(hit.get());
            if (d < bestD) { bestD = d; best = e; bestHit = hit.get(); }
        }
        return best == null ? null : new EntityHitResult(best, bestHit);
    }
    protected ProjectileUtil() { }
}
