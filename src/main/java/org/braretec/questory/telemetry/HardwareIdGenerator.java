/*
 * Builds a machine id once per run and keeps it in a static field; because the getter is
 * synchronized, concurrent first callers compute it only once. The facts are joined with '|' into
 * one string and hashed with SHA-256. The first 16 bytes of the hash are hex-encoded, giving a
 * 32-character id.
 */
package org.braretec.questory.telemetry;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Anonymous machine id used as the telemetry key: a SHA-256 hash of stable machine facts (OS name and
 * architecture, processor count, network hardware addresses). No account, user or host name goes in.
 */
public class HardwareIdGenerator {
    private static String cached;

    public static synchronized String getHardwareId() {
        if (cached == null) {
            StringBuilder facts = new StringBuilder();
            facts.append(System.getProperty("os.name")).append('|')
                 .append(System.getProperty("os.arch")).append('|')
                 .append(Runtime.getRuntime().availableProcessors());
            List<String> macs = new ArrayList<>();
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Loopback and virtual interfaces are skipped, and interfaces reporting no
                    // address or an empty one add nothing.
                    byte[] mac = ni.isLoopback() || ni.isVirtual() ? null : ni.getHardwareAddress();
                    if (mac != null && mac.length > 0) macs.add(HexFormat.of().formatHex(mac));
                }
            } catch (Exception ignored) {
                // no interfaces readable: the other facts alone make the id
            }
            // Sorting makes the id independent of the order in which interfaces are listed;
            // addresses gathered before a listing failure are still used.
            Collections.sort(macs);
            for (String mac : macs) facts.append('|').append(mac);
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(facts.toString().getBytes(StandardCharsets.UTF_8));
                cached = HexFormat.of().formatHex(hash, 0, 16);
            } catch (Exception e) {
                throw new IllegalStateException("SHA-256 unavailable", e);
            }
        }
        return cached;
    }

    private HardwareIdGenerator() { }
}
