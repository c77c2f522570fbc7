/*
 * Static helpers that gather teams and their keys from the server. retrieveAvailableTeams builds a
 * map from TeamUID to TeamDTO, and getTeamKeyCommand fetches raw key entries for a set of team
 * uids in batches. processTeamKeys then replaces map entries with DTOs that carry the decoded key,
 * so it needs a map that already holds every team named by a type 3 key. Failures are mostly
 * logged rather than thrown, and partial or null results are returned instead.
 */
package com.peldenia.keeperdesktop.server.clientencryption.controller;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.SharedFolderUpdateCommand;
import com.peldenia.keeperdesktop.server.clientencryption.teams.GetAvailableTeamsCommand;
import com.peldenia.keeperdesktop.server.clientencryption.teams.TeamGetKeysCommand;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.util.URLSafeBase64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamController {
    byte[] dataKey;
    String privateKeyEncryptBase64;

    public void setDataKey(byte[] dataKey) {
        this.dataKey = dataKey;
    }

    public void setPrivateKeyEncryptBase64(String privateKeyEncryptBase64) {
        this.privateKeyEncryptBase64 = privateKeyEncryptBase64;
    }

    /**
     * Collects each entry's team_uid in order; an entry that is not an object or lacks team_uid is
     * logged and skipped, so the list can be shorter than the input.
     */
    public static ArrayList<String> getTeams(JSONArray teamsResponse) {
        ArrayList<String> teamsArray = new ArrayList<String>();
        JSONObject teams;
        for (int i = 0; i < teamsResponse.length(); i++) {
            try {
                teams = teamsResponse.getJSONObject(i);
                teamsArray.add(teams.getString("team_uid"));
            } catch (JSONException e) {
                Logger.log(TeamController.class, "Error during retrieving Json object ", e);
            }
        }
        return teamsArray;
    }

    /**
     * The command is built from LoginLogic.getSession(), not from the session argument. A null
     * reply gives an empty map; any other failure is logged and returns whatever teams were added
     * before it.
     */
    public static Map<TeamUID, TeamDTO> retrieveAvailableTeams(KeeperSession session) {
        Map<TeamUID, TeamDTO> results = new HashMap<>();
        JSONArray teamJSONArray = new JSONArray();

        try {
            GetAvailableTeamsCommand getAvailableTeamsCommand = new GetAvailableTeamsCommand(LoginLogic.getSession());
            teamJSONArray = getAvailableTeamsCommand.send();

            if (teamJSONArray != null) {
                for (int i = 0; i < teamJSONArray.length(); i++) {
                    try {
                        // optString gives an empty string for a missing uid or name, so such
                        // entries still land in the map under an empty uid.
                        TeamDTO teamDTO = new TeamDTO(new TeamUID(teamJSONArray.getJSONObject(i).optString("team_uid")),
                            teamJSONArray.getJSONObject(i).optString("team_name"));

                        results.put(teamDTO.getTeamUID(), teamDTO);
                    } catch (JSONException e) {
                        Logger.log(TeamController.class, e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(SharedFolderUpdateCommand.class, "Error retrieving teams ", e);
        }
        return results;
    }


    /**
     * teamName must be a key in teams, since the result of get is dereferenced directly; the map
     * is keyed by name, not by uid.
     */
    public static TeamUID findTeamUid(String teamName, HashMap<String, SharedFolderTeamDTO> teams) {
        SharedFolderTeamDTO sharedFolderTeamDTO = teams.get(teamName);
        return  sharedFolderTeamDTO.getTeamUID();
    }

    public static void processTeamKeys(JSONArray getTeamKeys, Map<TeamUID, TeamDTO> teams) {
        int teamKeyType;
        JSONObject team;
        for (int i = 0; i < getTeamKeys.length(); i++) {
            try {
                team = getTeamKeys.getJSONObject(i);
                teamKeyType = team.getInt("type");
                // Only key entries of type 3 are merged. The key is decoded from URL-safe Base64
                // and placed in a new DTO that keeps the existing name and the edit, share and
                // view restrictions. The team must already be in the map, because its current
                // entry is read without a null check and only JSONException is caught.
                if (teamKeyType == 3) {
                    TeamUID teamUID = new TeamUID(team.getString("team_uid"));
                    TeamDTO currentTeam = teams.get(teamUID);
                    teams.put(teamUID, new TeamDTO(teamUID, URLSafeBase64.decode(team.optString("key")), teamKeyType, currentTeam.getName(), null, currentTeam.getRestrictEdit(), currentTeam.getRestrictShare(), currentTeam.getRestrictView()));
                }
            } catch (JSONException e) {
                Logger.log(TeamController.class, "Error during retrieving Json object ", e);
            }
        }
    }

    /**
     * Returns all key entries for the given uids, or null if any batch reply is null or any
     * exception occurs, so callers never get a partial set. Example: 250 uids are sent as slices 0
     * to 99, 100 to 199 and 200 to 249, and the three replies are appended in that order.
     */
    public static JSONArray getTeamKeyCommand(Collection<String> teamArray){
        JSONArray getTeamKeys = new JSONArray();

        try {
            // TeamGetKeysCommand sends at most 100 teams, so larger sets go in slices of 100.
            List<String> teams = new ArrayList<>(teamArray);
            for (int from = 0; from < teams.size(); from += 100) {
                TeamGetKeysCommand getTeamKeysCommand = new TeamGetKeysCommand(LoginLogic.getSession(), teams.subList(from, Math.min(from + 100, teams.size())));
                JSONArray keys = getTeamKeysCommand.send();
                if (keys == null) {
                    return null;
                }
                getTeamKeys.putAll(keys);
            }
            return getTeamKeys;
        } catch (Exception e) {
            Logger.log(TeamController.class, "Error during getTeamKey Command " + e);
            return null;
        }
    }
}
