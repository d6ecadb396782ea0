// Stand-in for Minecraft's LootParams (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot;

import java.util.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) { this.level = level; this.params = params; }
    /** getLevel() */
    public ServerLevel m_287258_() { return level; }
    /**
     * create ignores the param set, where Minecraft's throws when a required parameter is missing.
     */
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        public Builder(ServerLevel level) { this.level = level; }
        /** withParameter(param, value) */
        public <T> Builder m_287286_(LootContextParam<T> a0, T a1) { params.put(a0, a1); return this; }
        /** create(paramSet) */
        public LootParams m_287235_(LootContextParamSet a0) { return new LootParams(level, params); }
    }
}
