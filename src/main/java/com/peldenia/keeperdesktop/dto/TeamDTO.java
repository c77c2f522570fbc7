/*
 * Describes a team: its UID and name, an optional team key with its type, private key bytes, three
 * restriction flags, and a map of shared folders filled through addSharedFolder. The full
 * constructor validates the key against its type. The two-argument form builds a keyless team with
 * type -1 and every restriction set to true.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;

import java.util.HashMap;

public class TeamDTO {
    final private TeamUID teamUID;
    final private byte[] teamKey;
    final private int teamKeyType;
    final private String name;
    final private byte[] teamPrivateKey;
    final private boolean restrictEdit;
    final private boolean restrictShare;
    final private boolean restrictView;

    /**
     * Keyed by shared folder UID string. addSharedFolder replaces any earlier entry for the same
     * UID. The getter returns this same map, so changes made by callers reach the team.
     */
    private final HashMap<String, TeamSharedFolderDTO> teamSharedFolders;

    public TeamDTO(TeamUID teamUID, String name) {
        // Passes type -1 with a null key, the combination the validation below requires for a
        // keyless team.
        this(teamUID, null, -1, name, null, true, true, true);
    }

    public TeamDTO(TeamUID teamUID, byte[] key, int keyType, String name,
                    byte[] keyPair, boolean restrictEdit, boolean restrictShare, boolean restrictView) {
        teamSharedFolders = new HashMap<String, TeamSharedFolderDTO>();
        this.teamUID = teamUID;
        this.teamKey = key;
        this.teamKeyType = keyType;
        this.name = name;
        this.teamPrivateKey = keyPair;
        this.restrictEdit = restrictEdit;
        this.restrictShare = restrictShare;
        this.restrictView = restrictView;
        // Rules by type: -1 needs a null key; 1 needs exactly 32 bytes; 3 needs at least 100.
        // Types 1 and 3 throw NullPointerException on a null key. Any unlisted type throws, and a
        // rejected key means no object is returned.
        switch (keyType) {
            case -1:
                if (key != null) {
                    throw new IllegalStateException("bad key length: " + key.length);
                }
                break;

            case 1 /* encrypted by data key */
                    :
                if (key.length != 32) {
                    throw new IllegalStateException("bad key length: " + key.length);
                }
                break;

            // Type 2 is neither length-checked nor null-checked here, whereas
            // SharedFolderUpdateTeamDTO turns 2 into 1 and then requires 32 bytes.
            case 2:
                break;

            case 3 /* Encrypted by public key */
                    :
                if (key.length < 100) {
                    throw new IllegalStateException("bad key length: " + key.length);
                }
                break;

            default:
                throw new IllegalStateException("bad key type " + keyType);
        }
    }

    public TeamUID getTeamUID() {
        return teamUID;
    }

    public String getName() {
        return name;
    }

    public byte[] getTeamKey() {
        return teamKey;
    }

    public int getTeamKeyType() {
        return teamKeyType;
    }

    public byte[] getTeamPrivateKey() {
        return teamPrivateKey;
    }

    public boolean getRestrictEdit() {
        return restrictEdit;
    }

    public boolean getRestrictShare() {
        return restrictShare;
    }

    public boolean getRestrictView() {
        return restrictView;
    }

    public HashMap<String, TeamSharedFolderDTO> getTeamSharedFolders() {
        return teamSharedFolders;
    }

    public void addSharedFolder(String sharedFolderUid, TeamSharedFolderDTO teamSharedFolderDTO) {
        teamSharedFolders.put(sharedFolderUid, teamSharedFolderDTO);
    }
}
