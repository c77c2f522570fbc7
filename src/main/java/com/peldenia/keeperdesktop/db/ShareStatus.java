/*
 * Classifies one entered email address for sharing a record, setting the public flags and an
 * untranslatedStatus key. The address is trimmed and lowercased, and if it has the form Name
 * <addr>, it is reduced to the part between the angle brackets. It is then checked in order
 * against the owner, the signed-in account and each existing share. valid ends up true only for a
 * well-formed address that matched none of those checks.
 */
package com.peldenia.keeperdesktop.db;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.Validator;
import com.peldenia.keeperdesktop.dto.UserPermissionDTO;

import java.util.List;
import java.util.Set;

public class ShareStatus {

  public boolean valid;
  public boolean updated;
  public boolean alreadyShared;
  public boolean invited;
  public boolean error;
  public String user;
  public byte[] publicKey;
  public String untranslatedStatus;

  public ShareStatus(String email, List<UserPermissionDTO> sharedTo, boolean editable, Set<ShareStatus> updateEmails, String owner, Record record) {
    user = email.trim().toLowerCase();

    if(user.contains("<") && user.contains(">")) {  //let us accept emails in this form Display Name <user@example.com>
      String[] usr = user.split("<|>");

      if(usr.length > 1){
        user = usr[1].trim();
      }
    }

    if (Validator.isEmailAddress(user)) {
      valid = true;

      if (user.equalsIgnoreCase(owner)) {
        untranslatedStatus = "owner";
        valid = false;
      } else if (user.equalsIgnoreCase(LoginLogic.getSession().getAccountId())) {
        valid = false;
        alreadyShared = true;
        untranslatedStatus = "kfg_already_shared";
      } else {
        for (UserPermissionDTO p : sharedTo) {
          if (user.equalsIgnoreCase(p.getUsername())) {
            // A user who is already shared with a different edit permission is marked updated and
            // added to updateEmails, and continue skips the already-shared marking for that entry.
            if (!user.equalsIgnoreCase(owner) && p.isEditable() != editable) {
              valid = false;
              updated = true;
              untranslatedStatus = "updated";
              updateEmails.add(this);
              continue;
            }
            valid = false;
            alreadyShared = true;
            untranslatedStatus = "kfg_already_shared";
          }
        }
      }
    } else {
      untranslatedStatus = "Email_not_valid";
    }
  }
}
