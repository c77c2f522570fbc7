/*
 * Checks a password against rules read from a response's password_rules array, where each rule has
 * a pattern, a match flag and a description. The result is an empty string on success, or a
 * translated prompt followed by the text of the failed rules. retrievePasswordRules parses the
 * rules, then validatePassword runs them through checkPasswordWithRules and shapes the message
 * according to how many rules there are.
 */
package com.peldenia.keeperdesktop.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.dto.RuleDTO;

import java.util.ArrayList;
import java.util.List;

public class MasterPasswordUtil {


    /**
     * An empty result means the password passes, including when there is no response or there are
     * no rules. With one rule, a failure returns the prompt plus that rule's plain description;
     * with more rules, it returns the prompt plus one bulleted line per failed rule.
     */
    public static String validatePassword(JSONObject response, String password) {
        Logger.log(MasterPasswordUtil.class,"Validating the password...");
        List<RuleDTO> ruleDTOList = retrievePasswordRules(response);
        StringBuilder failureDescriptionBuilder = new StringBuilder();
        if (ruleDTOList.isEmpty()) {
            return failureDescriptionBuilder.toString();
        }else if (ruleDTOList.size() == 1) {
            // The builder starts empty, so any text after the check means the single rule failed,
            // and the bullet line it holds is then replaced by the unbulleted message.
            failureDescriptionBuilder = checkPasswordWithRules(failureDescriptionBuilder, ruleDTOList, password);
            if (failureDescriptionBuilder.toString().isEmpty()) {
                return failureDescriptionBuilder.toString();
            } else {
                failureDescriptionBuilder = new StringBuilder().append(com.peldenia.keeperdesktop.util.Translation.get("kfg_password_rule_prompt"));
                failureDescriptionBuilder.append("\n").append(ruleDTOList.get(0).getDescription());
                return failureDescriptionBuilder.toString();
            }
        }else if (ruleDTOList.size() > 1) {
            failureDescriptionBuilder.append(com.peldenia.keeperdesktop.util.Translation.get("kfg_password_rule_prompt"));
            failureDescriptionBuilder.append("\n");
            // Keeps a copy of the prompt alone; if the check appends nothing, the text is
            // unchanged and every rule passed.
            String tempDescriptionBuilder = failureDescriptionBuilder.toString();
            failureDescriptionBuilder = checkPasswordWithRules(failureDescriptionBuilder, ruleDTOList, password);
            if (failureDescriptionBuilder.toString().equalsIgnoreCase(tempDescriptionBuilder)) {
                Logger.log(MasterPasswordUtil.class, "Validation successful for the Enterprise/Group user: " + response);
                return new StringBuilder().toString();
            } else {
                Logger.log(MasterPasswordUtil.class, "Validation failed for the Enterprise/Group user: " + response);
                return failureDescriptionBuilder.toString();
            }
        }else {
            return failureDescriptionBuilder.toString();
        }
    }

    /**
     * Each rule's pattern must match the whole password, as String.matches requires, unless the
     * rule's match flag is false, in which case it must not match; every
     * failed rule appends one bulleted line to the given builder.
     */
    private static StringBuilder checkPasswordWithRules(StringBuilder descriptionBuiler, List<RuleDTO> ruleDTOList, String password) {
        for (RuleDTO ruleDTO : ruleDTOList) {
            // Any match value other than "false", in any letter case, means the pattern must
            // match. For example, pattern .*[0-9].* with match "true" fails "abc", while with
            // match "false" it fails "abc1".
            boolean shouldMatch = !"false".equalsIgnoreCase(ruleDTO.getMatch());
            if (password.matches(ruleDTO.getPattern()) != shouldMatch) {
                descriptionBuiler.append("\u2022");
                descriptionBuiler.append("  ");
                descriptionBuiler.append(ruleDTO.getDescription());
                descriptionBuiler.append("\n");
            }
        }
        return descriptionBuiler;
    }

    public static List<RuleDTO> retrievePasswordRules(JSONObject response) {
        int i=0;
        JSONObject passwordRules = null;
        List<RuleDTO> ruleDTOList = new ArrayList<>();
        try {
            JSONArray passwordRulesArray = null;

            if (response != null)
                passwordRulesArray = response.optJSONArray("password_rules");

            if (response == null || passwordRulesArray == null)
                return  ruleDTOList;

            // Pattern, match and description are all required; a missing key throws JSONException,
            // and the list returned keeps only the rules parsed before that entry.
            for (i = 0; i < passwordRulesArray.length(); i++) {
                passwordRules = passwordRulesArray.getJSONObject(i);
                final RuleDTO ruleDTO = new RuleDTO();
                ruleDTO.setPattern(passwordRules.getString("pattern"));
                ruleDTO.setMatch(passwordRules.getString("match"));
                ruleDTO.setDescription(passwordRules.getString("description"));
                ruleDTOList.add(ruleDTO);
            }
        } catch (JSONException e) {
            Logger.log(MasterPasswordUtil.class, "Error interpreting password_rules '.  Array index: " + i);
            if (passwordRules != null)
                Logger.log(MasterPasswordUtil.class, "json: " + passwordRules.toString());
        }
        return ruleDTOList;
    }
}
