// Stand-in for Forge's EventPriority (Forge is not served by any reachable registry).
package net.minecraftforge.eventbus.api;

/** Listeners of a higher priority are called first. */
public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
