/*
 * Requests keys for a collection of team identifiers through the authenticated team_get_keys
 * command and returns the reply's keys array. The collection is copied into a JSON array each time
 * the request is built, and at most 100 identifiers go into the "teams" field. Success or a JSON
 * failure is stored in commandResult.
 */
package com.peldenia.keeperdesktop.server.clientencryption.teams;

import com.peldenia.keeperdesktop.classes.CommandResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.AuthenticatedServerCommand;
import com.peldenia.keeperdesktop.server.clientencryption.enterprise.EnterpriseEnforcementCommand;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.Collection;

public class TeamGetKeysCommand extends AuthenticatedServerCommand<JSONArray> {
    private final Collection<String> teams;

    public TeamGetKeysCommand(KeeperSession session, Collection<String> teams) {
        super(session, "team_get_keys");
        this.teams = teams;
    }

    /**
     * Requests the keys of the teams - subdivides into 100 record chunks.
     */
    @Override
    protected JSONObject createRequest() throws JSONException {
        JSONObject request = super.createRequest();
        JSONArray subsetAddTeams;

        // Built fresh from the collection on every call, so removals below never touch the
        // caller's collection.
        JSONArray teams = teamsArray();
        int length = 0;

        // An empty collection sends the base request with no "teams" field.
        if (teams != null && teams.length() > 0) {

            // Check and handle the 100 record limit
            if (teams.length() <= 100) {
                request.put("teams", teams);
                teams = null;
            } else {

                subsetAddTeams = new JSONArray();
                length = teams.length() > 100 ? 100 : teams.length();

                // Removing from the highest index down keeps the lower indexes valid while the
                // array shrinks. The chunk therefore holds the first 100 identifiers in reverse
                // order: for 150 teams it holds positions 99 down to 0.
                for (int i = length - 1; i >= 0; i--) {
                    subsetAddTeams.put(teams.remove(i));
                }

                request.put("teams", subsetAddTeams);
                Logger.log(EnterpriseEnforcementCommand.class, "Team get Key Add 100 record chunk.");
            }
        }

        Logger.log(TeamGetKeysCommand.class, "Get available teams request: " + request.toString());

        return request;
    }

    private JSONArray teamsArray() {
        final JSONArray arrayTeam = new JSONArray();
        for (String team: teams) {
            arrayTeam.put(team);
        }
        return arrayTeam;
    }

    @Override
    protected JSONArray convertResponse(JSONObject response) {
        try {
            commandResult = new CommandResult(true);
            // If "keys" is missing or not an array, commandResult carries the exception and null
            // is returned instead of an array.
            return response.getJSONArray("keys");
        } catch (JSONException e) {
            commandResult = new CommandResult(e);
            return null;
        }
    }
}
