// Stand-in for FTB Teams' FTBTeamsAPI (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams.api;

import dev.architectury.platform.Platform;

/** The manager is there while the host says ftbteams is loaded. */
public final class FTBTeamsAPI {
    public static final String MOD_ID = "ftbteams";
    private static final API INSTANCE = new API();
    public static API api() { return INSTANCE; }
    private FTBTeamsAPI() { }
    public static final class API {
        private final TeamManager manager = new TeamManager();
        private API() { }
        public boolean isManagerLoaded() { return Platform.isModLoaded(MOD_ID); }
        public TeamManager getManager() { return isManagerLoaded() ? manager : null; }
    }
}
