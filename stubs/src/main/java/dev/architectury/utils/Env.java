// Stand-in for Architectury's Env (Architectury is not served by any reachable registry).
package dev.architectury.utils;

public enum Env {
    CLIENT, SERVER;
}
