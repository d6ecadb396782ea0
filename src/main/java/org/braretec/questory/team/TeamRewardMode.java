/*
 * Constants are stored by name, so TeamQuestSettings.fromJson rejects any name not listed here.
 */
package org.braretec.questory.team;

/**
 * Who receives the rewards of a completed team quest (see TeamQuestHelper.distributeTeamRewards).
 */
public enum TeamRewardMode {
    COMPLETER_ONLY,
    SHARED,
    DISTRIBUTED,
    ALL_MEMBERS
}
