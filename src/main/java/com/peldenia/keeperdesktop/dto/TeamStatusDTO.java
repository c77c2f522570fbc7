/*
 * Carries a team's UID with a status string and a name. All three are set once in the constructor,
 * since there are no setters. toString includes the UID and status but leaves out the name.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;

public class TeamStatusDTO {
    final private TeamUID teamUid;
    private String teamStatus;
    private String teamName;

    public TeamStatusDTO(TeamUID teamUid, String teamStatus, String teamName) {
        this.teamUid = teamUid;
        this.teamName = teamName;
        this.teamStatus = teamStatus;
    }

    public TeamUID getTeamUid() {
        return teamUid;
    }

    public String getTeamStatus() {
        return teamStatus;
    }

    public String getTeamName() {
        return teamName;
    }

    public String toString() {
        return "teamUid=" + teamUid + ", teamStatus=" + teamStatus;
    }
}
