/*
 * Immutable link between one team UID and one shared folder UID. It is the value type of TeamDTO's
 * shared-folder map, and toString prints the two IDs separated by a comma.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;

public class TeamSharedFolderDTO {

    final private TeamUID teamUID;
    final private SharedFolderUID sharedFolderUID;

    public TeamSharedFolderDTO(TeamUID teamUID, SharedFolderUID sharedFolderUID) {
        this.teamUID = teamUID;
        this.sharedFolderUID = sharedFolderUID;
    }

    public TeamUID getTeamUID() {
        return teamUID;
    }

    public SharedFolderUID getSharedFolderUID() {
        return sharedFolderUID;
    }

    public String toString() {
        return teamUID + ", " + sharedFolderUID;
    }
}
