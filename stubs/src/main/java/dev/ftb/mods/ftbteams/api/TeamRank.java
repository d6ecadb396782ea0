// Stand-in for FTB Teams' TeamRank (FTB Teams is not served by any reachable registry).
package dev.ftb.mods.ftbteams.api;

public enum TeamRank { NONE, INVITED, MEMBER, OWNER }
