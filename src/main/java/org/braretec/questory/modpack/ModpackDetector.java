/*
 * Builds a fresh ModpackInfo on every call to detect, re-reading manifest.json each time and
 * deriving the id from the pack name.
 */
package org.braretec.questory.modpack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Finds the running modpack from the pack manifest ({@code manifest.json}: name, version) in the game
 * folder. Without one the pack is unknown: empty id, name "Unknown".
 */
public class ModpackDetector {
    public static ModpackInfo detect() {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the f_91069_ folder of the m_91087_ client instance when both exist, and otherwise
        // the working directory.
        Path gameDir = mc != null && mc.f_91069_ != null ? mc.f_91069_.toPath() : Paths.get(".");
        Path manifest = gameDir.resolve("manifest.json");
        if (Files.isRegularFile(manifest)) {
            try (Reader reader = Files.newBufferedReader(manifest, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String name = json.has("name") ? json.get("name").getAsString() : "";
                String version = json.has("version") ? json.get("version").getAsString() : "";
                if (!name.isBlank()) {
                    // The id is the trimmed, lower-cased name with each run of other characters
                    // replaced by one dash, so "  My Pack 2! " becomes "my-pack-2-". A blank name
                    // falls through to the unknown pack even when a version is given.
                    return new ModpackInfo(name.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-"), name, version);
                }
            } catch (Exception ignored) {
                // an unreadable manifest counts as none
            }
        }
        return new ModpackInfo("", "Unknown", "");
    }
}
