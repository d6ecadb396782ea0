/*
 * An immutable value holding a modpack's id, display name and version, all set once in the
 * constructor.
 */
package org.braretec.questory.modpack;

/** The modpack the game runs, as found by {@link ModpackDetector}. */
public class ModpackInfo {
    private final String id;
    private final String name;
    private final String version;

    public ModpackInfo(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getVersion() { return version; }
}
