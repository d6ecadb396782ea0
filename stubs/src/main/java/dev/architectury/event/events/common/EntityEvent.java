// Stand-in for Architectury's EntityEvent (Architectury is not served by any reachable registry).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvent {
    Event<LivingDeath> LIVING_DEATH = EventFactory.createEventResult();
    interface LivingDeath { EventResult die(LivingEntity entity, DamageSource source); }
}
