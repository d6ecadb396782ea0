// Stand-in for Architectury's Platform (Architectury is not served by any reachable registry).
package dev.architectury.platform;

import java.nio.file.Path;
import java.util.*;

/** Answers from what the host set: the loaded mod ids and the game folder (config is its "config" subfolder unless set). */
public final class Platform {
    private static final Set<String> MODS = new LinkedHashSet<>(List.of("minecraft", "architectury", "questory"));
    private static Path gameFolder = Path.of(".").toAbsolutePath().normalize();
    private static Path configFolder;
    public static boolean isModLoaded(String a0) { return MODS.contains(a0); }
    public static Collection<String> getModIds() { return Collections.unmodifiableSet(MODS); }
    public static Path getGameFolder() { return gameFolder; }
    public static Path getConfigFolder() { return configFolder != null ? configFolder : gameFolder.resolve("config"); }
    /**
     * Fixed answers, whatever the host sets, where Architectury reports the mod loader actually
     * running.
     */
    public static boolean isForge() { return true; }
    public static boolean isFabric() { return false; }
    /** Host: marks a mod as loaded or not. */
    public static void setModLoaded(String id, boolean loaded) { if (loaded) MODS.add(id); else MODS.remove(id); }
    /** Host: sets the game folder (and, when not null, the config folder). */
    public static void setGameFolder(Path game, Path config) { gameFolder = game; configFolder = config; }
    private Platform() { }
}
