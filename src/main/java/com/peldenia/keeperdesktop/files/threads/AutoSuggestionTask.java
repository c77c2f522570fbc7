/*
 * Loads share suggestions for the shared-folder member field, reusing the current list when any of
 * its labels already contains the typed text. Otherwise dowork builds a new list from the server's
 * autocomplete response: a header and sorted unique emails from users the account shares with, a
 * header and the available teams, and a header and the group users other than the current account.
 * Headers go in with a null id and a false flag, entries with an id and true. updateUI then hands
 * the list to the field and marks the status completed.
 */
package com.peldenia.keeperdesktop.files.threads;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.TeamUID;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.gui.fields.SharedFolderMemberTextField;
import com.peldenia.keeperdesktop.server.clientencryption.GetShareAutoCompleteCommand;
import com.peldenia.keeperdesktop.server.clientencryption.controller.TeamController;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Task to load auto suggestions for email field in share folder.
 *
 */
public class AutoSuggestionTask extends Worker {

    /**
     * Typed text; matched as a case-insensitive substring, not as a prefix.
     */
    private final String startsWith;

    /**
     * Starts as the caller's list and is replaced by a new list on a refetch, so the caller's list
     * isn't changed.
     */
    private List<SharedFolderMemberTextField.SharedFolderMemberSuggestRecord> suggestions;
    private SharedFolderMemberTextField sharedFolderMemberTextField;

    public AutoSuggestionTask(final KeeperSession session, SharedFolderMemberTextField sharedFolderMemberTextField, final String startsWith,List<SharedFolderMemberTextField.SharedFolderMemberSuggestRecord>  suggestions ) {
        super(session, true, "Auto Suggestion for Email", new Status("add_people", true));
        this.startsWith = startsWith;
        this.suggestions = suggestions;
        this.sharedFolderMemberTextField = sharedFolderMemberTextField;
    }

    @Override
    public void dowork() {
        try {
            // Retrieve available teams and add them to the user list.
            Map<TeamUID, TeamDTO> availableTeams = new HashMap<TeamUID, TeamDTO>();
           
            // For example, with a label Design Team already listed, typing sign reuses the list
            // and no request is sent.
            if( !isFilterExistsInSuggestions(startsWith, suggestions)) {
            	suggestions = new ArrayList<SharedFolderMemberTextField.SharedFolderMemberSuggestRecord>();
                suggestions.clear();
                JSONObject autoSuggestResult = new GetShareAutoCompleteCommand(LoginLogic.getSession(),startsWith ).send();

                if (autoSuggestResult != null) {
                    // Adding shared with me
                    JSONArray sharesFromUsers = autoSuggestResult.optJSONArray("shares_from_users");
                    JSONArray sharesToMe = autoSuggestResult.optJSONArray("shares_with_users");

                    // && binds tighter than ||, so the header is added when either array is
                    // non-empty.
                    if (sharesFromUsers != null && sharesFromUsers.length() > 0 || sharesToMe != null && sharesToMe.length() > 0) {
                        suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(null, Translation.get("sharing_auto_suggest_sharedwithme"), false));
                        // The TreeSet sorts and merges emails from both arrays; because they are
                        // trimmed and lowercased first, an entry with capitals and a trailing
                        // space collapses with its plain form.
                        Set<String> emails = new TreeSet<String>();
                        processArrayOfEmails(sharesFromUsers, emails);
                        processArrayOfEmails(sharesToMe, emails);
                        for (String email : emails) {
                            suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(new EmailID(email), email, true));
                        }
                    }

                    // Adding Teams
                    availableTeams = TeamController.retrieveAvailableTeams(session);
                    // Team order follows the HashMap's values, so it isn't sorted.
                    if (availableTeams.size() > 0) {

                        suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(null, Translation.get("sharing_auto_suggest_teams"), false));
                        for (TeamDTO teamDTO : availableTeams.values()) {
                            suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(teamDTO.getTeamUID(), teamDTO.getName(), true));
                        }
                    }
                }

                // adding All Users from Group.
                JSONArray groupUsers = autoSuggestResult.optJSONArray("group_users");
                if (groupUsers != null && groupUsers.length() > 0) {

                    suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(null, Translation.get("all_group_users"), false));

                    for (int i = 0; i < groupUsers.length(); i++) {

                        JSONObject user = groupUsers.optJSONObject(i);
                        // Skips the current account by exact email comparison, so a difference in
                        // case would keep it in the list.
                        if (user != null && !LoginLogic.getSession().getAccountId().equals(user.optString("email"))) {

                            // Name is first name, a space, then last name: first Ann with no last
                            // name gives Ann with a trailing space, an empty first name with last
                            // Lee gives Lee, and both empty fall back to the email.
                            StringBuilder name = new StringBuilder();
                            name.append(user.optString("first_name"));
                            if (name.length() > 0)
                                name.append(' ');
                            name.append(user.optString("last_name"));
                            if (name.length() == 0)
                                name.append(user.optString("email"));
                            suggestions.add(new SharedFolderMemberTextField.SharedFolderMemberSuggestRecord(new EmailID(user.optString("email")), name.toString(), true));

                        }
                    }

                }
            }

        } catch (Exception ex) {
            // Any exception is logged and the list keeps whatever was added before it.
            Logger.log(AutoSuggestionTask.class, ex);
        }
    }

    /**
     * Header rows count too, because their labels aren't blank; the first match ends the scan.
     */
    private boolean isFilterExistsInSuggestions(String startsWith, List<SharedFolderMemberTextField.SharedFolderMemberSuggestRecord> suggestions) {
        
    	boolean isFilterExistsInSuggestions = false;
        for (SharedFolderMemberTextField.SharedFolderMemberSuggestRecord sharedFolderMemberSuggestRecord : suggestions) {

            if(!StringUtil.isBlank(sharedFolderMemberSuggestRecord.label) && sharedFolderMemberSuggestRecord.label.toLowerCase().contains(startsWith.toLowerCase()) ){
                
            	isFilterExistsInSuggestions =true;
                break;
            }
        }
        
        return isFilterExistsInSuggestions;
    }

	@Override
	public void updateUI() {
        Logger.log(AutoSuggestionTask.class, "updating UI ");
        // Passes the reused or rebuilt list to the field.
        sharedFolderMemberTextField.setSuggestions(suggestions);
        getStatus().setState(Status.State.COMPLETED);
	}

	/**
	 * A null array adds nothing; an element that isn't a JSON object is logged and skipped.
	 */
	private void processArrayOfEmails(JSONArray source, Set<String> dest) {
		if (source != null) {
			for (int i = 0; i < source.length(); i++) {
				try {
					dest.add(source.getJSONObject(i).optString("email").trim().toLowerCase());
				} catch (JSONException e) {
					Logger.log(AutoSuggestionTask.class, e);
				}
			}
		}
	}
}
