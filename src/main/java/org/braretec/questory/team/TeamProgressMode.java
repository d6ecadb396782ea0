/*
 * Constants are saved and read back by name in TeamQuestSettings, so renaming one makes older
 * saved settings fail to load.
 */
package org.braretec.questory.team;

/**
 * How a team quest keeps its progress. INDIVIDUAL and PARALLEL use each member's own progress
 * (one member, or every member, must finish); SHARED and COMBINED use one record for the team.
 */
public enum TeamProgressMode {
    INDIVIDUAL,
    PARALLEL,
    SHARED,
    COMBINED
}
