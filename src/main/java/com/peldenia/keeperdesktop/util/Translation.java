/*
 * Maps symbolic constants to keys in the translation.TranslationBundle resource bundle and
 * resolves them to text for the locale that Global.getLocale() reports. Callers pass one of the
 * String constants to get(). It reads the locale on every call and returns the matching entry, the
 * key itself when no entry or bundle is found, or an empty string for a null key. A static
 * initializer uses the same get() path to fill supportedLanguages with a display name per locale
 * code, so those names are fixed in whatever locale is active when the class first initializes. A
 * few no-argument helpers wrap get() for single keys, and passwordLength() also fills
 * MIN_PASSWORD_LENGTH into its text.
 */
package com.peldenia.keeperdesktop.util;

import com.peldenia.keeperdesktop.classes.Global;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Holds only static members and is never used through an instance. The constants below are not
 * display text themselves but keys into the bundle, and every lookup goes through the static get()
 * method.
 */
public class Translation {
    /**
     * Each constant is a compile-time constant, so the Java compiler copies its value into every
     * class that uses it. Changing a key string here takes effect in callers only after they are
     * recompiled as well. The value must match a bundle key exactly, including case, because
     * getString compares keys literally.
     */
    public final static String ACCOUNT = "Account";    
    /**
     * When the bundle lacks an entry, get() returns the key unchanged. Keys that are already
     * readable, like this one, still show sensible text in that case; here the sort label would
     * read A-Z.
     */
    public final static String AtoZ = "A-Z";
    /**
     * Keys mix lowercase-with-underscores, CamelCase and dotted styles. get() treats all of them
     * as opaque strings, so the style carries no meaning for the lookup.
     */
    public static final String AUTODETECT_PROXY_SERVER = "autodetect_proxy_server";
    public static final String CANCEL = "Cancel";
    public static final String CHARACTER_LENGTH = "character_length";
    public static final String ENTERPRISE_INVITED_EMAIL_VERIFICATION_CODE = "enterprise_invited_email_verification_code";
    public static final String HELLOEMAIL="HelloEmail";
    public static final String OK = "OK";
    public static final String LOGOUT = "Logout";
    public static final String CLOSE = "Close";
    public final static String FEATURE_NOT_SUPPORTED="FeatureNotSupported";
    public final static String INFORMATION="Information";
    public static final String NEEDS_WEB_VAULT_LOGIN = "needs_web_vault_login";
    public static final String PASSCODE = "passcode";
    public static final String PASTE = "Paste";
    public static final String PLEASE_CHOOSE_MASTER_PASSWORD = "Please_choose_master_password";
    public static final String PLEASE_ENTER_YOUR_PASSWORD = "Please_enter_your_password";
    public static final String PLEASE_FILL_OUT_RESTORE_FIELDS_EMAIL = "Please_fill_out_restore_fields_email";
    public static final String PLEASE_REENTER_PASSWORD = "Please_reenter_password";
    public static final String PRINT_TO_PDF_TOOLTIP = "Print_to_pdf_tooltip";
    /**
     * Dotted keys such as Backup1.Proceed are plain strings to ResourceBundle. The dot implies no
     * nesting; the lookup is a single flat getString on the whole key.
     */
    public static final String PROCEED = "Backup1.Proceed";
    public static final String PROXY_ENABLE = "ProxyEnable";
    public static final String PROXY_HOST_LABEL = "ProxyHostLabel";
    public static final String PROXY_INVALID_PORT = "ProxyInvalidPort";
    public static final String PROXY_MISSING_HOST = "ProxyMissingHost";
    public static final String PROXY_PASS_LABEL = "ProxyPassLabel";
    public static final String PROXY_PORT_LABEL = "ProxyPortLabel";
    public static final String PROXY_TEST = "ProxyTest";
    public static final String PROXY_TEST_FAILED = "ProxyTestFailed";
    public static final String PROXY_TEST_SUCCESS = "ProxyTestSuccess";
    public static final String PROXY_USER_LABEL = "ProxyUserLabel";
    public static final String PROXY_SERVER_PASSWORD = "ProxyServerPassword";
    public static final String PROXY_SERVER_USERNAME = "ProxyServerUsername";
    public static final String PURCHASE_NOW = "Purchase_now"; 
    public static final String QUICKSTARTGUIDE="QuickStartGuide";
    public static final String RECORDS = "records";       
    public static final String REMOVED_FROM_RECORD = "removed_from_record";
    public static final String REMOVE_FROM_ALL = "remove_from_all";
    public static final String RESET = "Reset";
    public static final String RESETKEEPER="ResetKeeper";
    public static final String RESET_TOOLTIP = "Reset_tooltip";
    public static final String RESETKEEPERCONFIRM="ResetKeeperConfirm";   
    public static final String RESTORE_BUTTON_TEXT = "Restore_button_text";
    public static final String RESTORE_EMAIL = "Restore_email";    
    public static final String RESTORE_FROM_BACKUP = "Restore_From_Backup";
    public static final String RESTORE_QUESTION = "Restore_question";     
    public static final String SAVE_RECORD = "Save_record"; 
    public static final String SAVE_TOOLTIP = "Save_tooltip";
    public static final String SETTINGS_SAVED = "Settings_saved";
    public static final  String SECRET1_HEADER = "secret1_header" ;
    public static final  String SECRET1_OVERRIDE = "secret1_override" ;
    public static final  String SECRET2_HEADER = "secret2_header"  ;
    public static final  String SECRET2_OVERRIDE = "secret2_override";  
    public static final String SEARCH_TOOLTIP = "Search_tooltip";
    public static final String SELF_DESTRUCT_TOOLTIP = "Self_destruct_tooltip";
    public static final String SENDING_PAUSE = "sending_pause";    
    public static final String TRANSFERTITLE = "transfer_title";
    /**
     * Resolves the bundle key Email, so the label shown is whatever the bundle holds under Email
     * in the active locale.
     */
    public final static String USERID="Email";            
    public final static String CreateAccountLink="KeeperProfile.new";
    public final static String CreateKeeperAccountTitle="webapp_reg_create_account_title";
    public final static String CreateAccountButton="webapp_reg_create_account_button";
    public final static String MASTERPASSWORD="master_password";
    /**
     * Keys containing a space, as here and in UPLOADREQUEST, still give usable output. If
     * getString finds no match, get() returns the literal Logging enabled, so the user sees
     * English text instead of an error.
     */
    public final static String LOGGINGENABLED="Logging enabled";
    public final static String LOGGINGDISABLED="Logging disabled";
    public final static String YES="Yes";
    public final static String NO="No";
    public final static String FILE="File";
    public final static String SEND = "Send";
    public final static String ADDPEOPLE="add_people";
    public final static String OWNER="owner";
    public final static String ENTERPASSWORD="Please_enter_password";
    public final static String KEEPERDESKTOPTITLE="keeper_desktop";
    public final static String WARNINGTITLE="titleWarning";
    public final static String ERRORTITLE="titleError";
    public final static String TITLEREQUIRED="Title_is_required";
    public final static String FILENAMEREQUIRED="FieldNameIsRequired";
    public final static String TURNONAUTOSYNC="InternetSyncAutoSync";
    public final static String FILECREATIONERROR="File_creation_error";
    public final static String IMPORTEXPORTTITLE="Import_and_Export";
    public final static String SETTINGSTITLE="Settings";
    /**
     * Holds the same key as proxyConfigTitle further down, so both constants resolve to identical
     * text. Editing the key string of one leaves the other pointing at the old entry.
     */
    public final static String PROXYTITLE=  "ProxyConfigTitle";
    /**
     * Same key as IMPORTEXPORTTITLE, so both constants read one bundle entry.
     */
    public final static String IMPORTTITLE= "Import_and_Export";
    public final static String SYNCTITLE = "Sync";
    public final static String SEARCH = "search";
    public final static String NETWORKERROR = "Network_error_activation";
    public final static String SAVE_QUESTION = "Save_question";
    public final static String CONFIRM = "Confirm";   
    public final static String COPYRIGHT1 = "Splash_copyright1";
    public final static String COPYRIGHT2 = "Splash_copyright2";
    public final static String WIFISYNCTITLE = "Backup.WiFiSyncHeader";
    public final static String INTERNETSYNCTITLE = "Backup.InternetSyncHeader";
    public final static String CLOUDRESTORETITLE = "Cloud_restore";
    public final static String CLOUDBACKUPTITLE = "Cloud_backup";
    public final static String WIFISYNCTOOTTIP = "Backup.WiFiSyncText";
    public final static String INTERNETSYNCTOOLTIP = "Backup.InternetSyncText";
    public final static String CLOUDRESTORETOOLTIP = "Backup.restoreText";
    public final static String CLOUDBACKUPTOOLTIP = "Backup.backupText";
    public final static String INTERNETSYNCPLEASEWAIT = "InternetSyncPleaseWait";
    public final static String PASSOWRDDOESNOTMATCH = "PasswordDoesNotMatch";
    public final static String CREATEDATABACKUP = "Create_Data_Backup";
    public final static String GROUP2LABEL = "Group2_label";
    public final static String PRINTTOPDF = "Print_to_pdf";
    public final static String EXPORTEXCEL = "Export_excel";
    public final static String EXPORTPLAINTEXT = "Export_plain_text";
    public final static String SCANNING = "desktop_searching_backups";
    public final static String IMPORTONLY = "desktop_importonly";
    public final static String  ERRORDELETINGFILE = "desktop_error_deleting_file";
    public final static String DEVICENAME = "device_name";
    public final static String EXISTINGSECURITYANSWERLABEL = "ExistingSecurityAnswer.label";
    public final static String DEVICENAMEPLACEHOLDER = "InternetSyncDeviceNameOverride2";
    public final static String DEVICENAME_DEFAULT_VALUE = "InternetSyncDeviceNameOverride3";
    public final static String STATUS = "kfg_usrs_status";
    public final static String SUCCESS = "Success";
    public final static String CANVIEW = "can_view";
    public final static String CANEDIT = "can_edit";
    public final static String PENINDINGACCEPT = "awaiting_approval";
    public final static String RESENDINVITE = "resend_invite";
    public final static String INVITATIONSENTTITLE = "invitation_sent";
    public final static String INVITATIONSENT = "pending_accept";
    public final static String VIEWDETAILS = "Action_view";
    public final static String SHARINGRESULTTITLE = "sharing.result";
    public final static String SHAREDLABEL = "shared";
    public final static String INVITEDLABEL = "kfg_usr_status_invited";
    public final static String ALREADYSHAREDLABEL = "kfg_already_shared";
    public final static String FAILEDLABEL = "titleFailed";
    public final static String HIDEDETAILS = "hide_details";
    public final static String UPDATEDLABEL = "updated";
    public final static String UPDATERESTART = "UpdateRestart";
    public final static String UPDATING = "UpgradeController.Updating";
    public final static String INVALIDEMAIL = "Email_not_valid";   
    public final static String UNKNOWNTITLE = "download_keeper_unknown";
    public final static String ENTEREMAILS = "kfg_enter_emails";
    public final static String PLEASE_ENTER_MASTER_PASSWORD = "Login.enterpwd"; 
    public final static String SHAREGROUPTITLE = "sharing_auto_suggest_mygroup";  
    public final static String SHAREWITHMETITLE = "sharing_auto_suggest_sharedwithme";  
    public final static String SHARETEAMSTITLE = "sharing_auto_suggest_teams";  
    public final static String ALLGROUPUSERSTITLE = "all_group_users";  
    public final static String SHARE = "Share";
    public final static String NOTYET = "not_yet";
    public final static String ADDFIELD = "AddField";
    public final static String DELETERECORD = "Delete_record";    
    public final static String EDITRECORD = "Edit_Record";
    public final static String FILESLABEL = "files_label";
    public final static String ADDFILE = "files_button_label";
    public final static String NEWRECORD = "New_Record"; 
    public final static String DELETE = "Delete";    
    public final static String RESTORE = "restore";
    public final static String MINUTES = "Minutes";
    public final static String DOWNLOADTOOLTIP = "files_download";
    public final static String DOWLOADCANCEL = "files_cancel_download";
    public final static String REMOVEFROMLOCALSTORAGE = "remove_local_copy";
    public final static String EXPORT = "Export";
    public final static String UPLOADFILESTITLE = "files_upload_title";
    public final static String UNFILED = "Unfiled";
    public final static String UPLOADING = "encrypting_and_uploading";
    public final static String UPLOAD = "files_start_upload";
    public final static String FILESCOUNT = "files_numberof_files";
    public final static String UPLOADTOONERECORD = "files_upload_to_one_file";
    public final static String CREATEONEPERFOLDER = "files_create_per_folder";
    public final static String CREATEONEPERFILE = "files_create_per_file";
    public final static String CREATENEWRECORD = "CreateNew";
    public final static String CLOUDONLY = "delete_local_copy";
    public final static String PLEASEWAIT = "Please_wait";
    public final static String BACKUP = "Backup";
    public final static String COPIEDTOCLIPBOARD = "DetailView.itemCopied";
    /**
     * Shares the key files_sorry_later with ENTERPRISE_LATER. A translation change for that entry
     * therefore alters both uses at once.
     */
    public final static String LATER = "files_sorry_later";
    public final static String NOW = "emergency_check_upgrade_now";
    public final static String CHOOSEFILE = "Choose_File";
    public final static String CAN_NOW_ADD = "files_and_photos_overlay2";
    public final static String NOPERMISSIONS = "no_edit_permissions";
    public final static String CLOUDBACKUPSUCCESS = "Backup4.SuccessMsg";
    public final static String MISSINGFILE = "files_corrupt_file";
    public final static String PROCESSING = "Processing";
    public final static String GENERATED = "Generated" ;
    public final static String UPLOADREQUEST = "Upload Request";
    public final static String SKIP = "Skip";
    public final static String SUBMIT = "submit";
    public final static String REPLACE = "Replace";
    public final static String UPLOADED = "Uploaded";
    public final static String SAVE = "Save";
    public final static String OPEN = "file_open";
    public final static String ACCEPT = "Accept";
    public final static String DENY = "Deny";
    public final static String BACK = "Back";
    public final static String OVER_FILE_LIMIT = "commerce_popup_exceeding_message";
    public final static String TOOMANY = "file_too_many_selected";
    public final static String FILESUPLOADWARNING = "uploads_in_progress";
    public final static String DOWNLOADICON = "files_downloading_file";
    public final static String SECURITY_ANSWER = "NewSecurityAnswer.label";
    public final static String SERVERPASSWORDDOESNOTMATCH = "KeeperProfile.wrongPassword";
    public final static String APPDESCRIP2 = "desktop_installer_language";
    public final static String CONTINUE = "tour_continue";
    public final static String DECLINE = "decline";
    public final static String REVIEWMSG = "review_msg";
    public final static String PRIVACYPOLICY = "privacy";
    public final static String TERMSOFUSETITLE = "user_license_agreement";
    public final static String UNINSTALLPC = "uninstall_pc";
    public final static String UNINSTALLMAC = "uninstall_mac";
    public final static String UNINSTALLLINUX = "uninstall_linux";
    public final static String NEWEST = "Sort3";
    public final static String LIST = "List";
    public final static String FOLDER = "Folders_label";
    public final static String RECENT_ACTIVITY = "recent_activity";
    public final static String CANSHARE = "can_share";
    public final static String NEXTBUTTON = "Next_button";
    /**
     * The lower-camel constants in this stretch sit beside static methods of the same name further
     * down. Java keeps fields and methods in separate namespaces, so
     * Translation.securityAnswerNoMatch is the key and Translation.securityAnswerNoMatch() is the
     * translated text.
     */
    public final static String securityAnswerNoMatch = "Security_answer_no_match";    
    public final static String newSecurityAnswerConfirm = "NewSecurityAnswerConfirm.label";
    public final static String fillSecurityAnswer = "Please_fill_out_restore_fields_security_answer";
    public final static String securityAnswerMissing = "ExistingSecurityAnswer.error";
    public final static String existingSecurityQuestionError = "ExistingSecurityQuestion.error";
    public final static String securityQuestion = "NewSecurityQuestion.label";
    public final static String completeYourProfile = "SecurityQuestion.complete";
    public final static String EnterYourEmailAddress = "Email.invalidError";
    public final static String renterEmail = "re_enter_email";
    public final static String emailDoesntMatch = "email_dont_match";
    public final static String deviceNameMissing = "DeviceName.missingError";
    public final static String existingSecurityQuestionLabel = "ExistingSecurityQuestion.label";
    public final static String UNKNOWNERROR = "IE.Alert.Error1";
    public final static String proxyConfigTitle = "ProxyConfigTitle";
    public final static String emailAddress = "contact.emailaddress";
    public final static String existingUser = "Email_already_taken";
    public final static String masterPasswordTitle = "Master_password_title";
    public final static String passwordHelp = "Password_help_text";
    public final static String keeperMasterPassword = "KeeperMasterPassword";
    public final static String reEnterPassword = "Re_enter_password";
    /**
     * passwordLength() replaces every XXX in this entry's text. Passing this constant straight to
     * get() returns the text without that substitution.
     */
    public final static String passwordLength = "master_password_policy_custom1";
    public final static String passwordsDontMatch = "The_passwords_do_not_match";
    public final static String register = "Register";
    public final static String choose = "Choose_a_question";
    /**
     * The seven numbered keys question1 to question7 map one to one onto backup_question_1 through
     * backup_question_7. customQuestion names a separate entry.
     */
    public final static String question1 = "backup_question_1";
    public final static String question2 = "backup_question_2";
    public final static String question3 = "backup_question_3";
    public final static String question4 = "backup_question_4";
    public final static String question5 = "backup_question_5";
    public final static String question6 = "backup_question_6";
    public final static String question7 = "backup_question_7";
    public final static String customQuestion = "custom.question.text";
    public final static String LOGIN = "Login";
    public final static String TRYAGAIN = "TryAgain";
    public final static String InvalidEmailOrPassword = "InvalidEmailOrPassword";
    public final static String UpdateNow =  "emailsystem_update_now";
    public final static String EDIT = "Edit";
    public final static String setmasterpassword = "webapp_reg_set";
    public final static String badSecurityQuestion = "reset_user_email_bad_question";
    public final static String twofactorsent = "two_factor_code_sent";
    public final static String PLEASE_ENTER_VALID_EMAIL_ADDRESS = "Please_enter_valid_email_address";    
    public final static String SELFDESTRUCT = "Self_destruct1";
    public final static String LOGINDESTRUCTTITLE = "Login.destructTitle";
    public final static String pleanseenterverificationcode = "Please_fill_out_restore_fields_code";
    public final static String twofactorsignup = "two_factor_signup";
    public static final String MAKE_OWNER = "make_owner";   
    public static final String TRANSFER_RESULT = "transfer_result";
    public static final String TRANSFER_RECORD_SUCCESS = "transfer_record_success";;
    public static final String SINGLE_USER_TRANSFER = "single_user_transfer";
    public static final String ERROR = "Error";
    public static final String TRANSFER_WARNING = "transfer_warning";
    public static final String FORGOTPASSWORD = "recovery_forgotpass";
    public static final String PASSWORDRESET = "recovery_password_reset";
    public static final String INCORRECT_PASSWORD = "Incorrect_password";    
    public static final String MPWD_PWDSDONTMATCH = "Mpwd.pwdsdontmatch";
    public static final String PASSWORDRESETMESSAGE2 = "recovery_choosemasterpass";
    public static final String UPDATESECURITYQA = "recovery_update_security_question";    
    public static final String SECURITYQUESTIONUPDATED = "recovery_security_updated";
    public static final String ACCOUNTRECOVERYTITLE = "recovery_account_recovery";
    public static final String ACCOUNTRECOVERYMESSAGE = "recovery_please_verify_qanda";
    public static final String VERIFICATIONCODE = "recovery_verification_code";
    public static final String ANSWERSECURITYQUESTIONBELOW = "recovery_answer_security_question";
    public static final String RESENDLINK  = "recovery_resend_code";
    public static final String PASSWORDRESETSUCCESSMESSAGE = "recovery_device_connection_info";
    public static final String PASSWORDRESETSUCCESSTITLE = "recovery_password_restored";
    public static final String IUNDERSTAND = "recovery_understand";
    public static final String ACCOUNT_RECOVERY_TEXT = "recovery_onceperyear";
    public static final String VERIFY_SECURITY_Q_A_THANKYOU = "recovery_thankyou_verifying";
    public static final String fastfillTitle = "newsite_fastfill_download";
    public static final String  resetPassword = "Reset_Master_Password";
    public static final String  clickToInstallMobile = "click_to_install_mobile";
    public static final String SF_ADD_USERS = "sf_add_users";
    public static final String SF_CAN_MANAGE_RECORDS = "sf_can_manage_records";
    public static final String SF_CAN_MANAGE_USERS = "sf_can_manage_users";
    public static final String SF_DELETE_SHARED_FOLDER = "sf_delete_shared_folder";
    public static final String SF_EDIT_SHARED_FOLDER = "sf_edit_shared_folder";
    public static final String SF_MISSING_NAME = "sf_missing_name";
    public static final String SF_PERMISSION_MODIFY_RECORDS = "sf_permission_modify_records";
    public static final String SF_PERMISSION_MODIFY_USERS = "sf_permission_modify_users";
    public static final String SF_RECORD_DOES_NOT_EXIST = "sf_record_does_not_exist";
    public static final String SF_RECORD_PERMISSIONS = "sf_record_permissions";    
    public static final String SF_RECORDS = "sf_records";
    public static final String SF_SHARED_FOLDER_NAME = "sf_shared_folder_name";
    public static final String SF_SHARED_FOLDERS = "sf_shared_folders";
    public static final String SF_USER_DOES_NOT_EXIST = "sf_user_does_not_exist";
    public static final String SF_USER_PERMISSIONS = "sf_user_permissions";
    public static final String SF_USERS_ADDED = "sf_users_added";
    public static final String SF_USERS_TAB = "sf_users_tab";
    public static final String SF_RECORDS_REMOVED = "sf_records_removed";
    public static final String SF_USERS_UPDATED = "sf_users_updated";
    public static final String SF_USERS_REMOVED = "sf_users_removed";
    public static final String SF_REMOVE = "sf_remove";
    public static final String SF_SAVED = "sf_saved";
    public static final String EXPIRED_MASTER_PASSWORD_DESCRITPION = "expired_master_password_description";
    public static final String DISCARD_CHANGES = "Discard_changes";
    public static final String FILE_PLAN_EXPIRED_UPLOAD = "file_plan_expired_upload";
    public static final String ACCESS_DENIED = "access_denied";
    public static final String SF_PERMISSIONS_FOR_ADDED_RECORDS = "sf_permissions_for_added_records";
    public static final String SF_ADD_RECORDS_BY_DRAGGING = "sf_add_records_by_dragging";
    public static final String SF_NO_ADMIN = "sf_no_admin";
    public static final String SF_TEAMS_ADDED = "sf_teams_added";
    public static final String SF_TEAMS_REMOVED = "sf_teams_removed";
    public static final String SF_TEAMS_UPDATED = "sf_teams_updated";
    public static final String KFG_ONLINE_ACCESS_REQUIRED_PROMPT = "kfg_online_access_required_prompt";
    public static final String KFG_ONLINE_ACCESS_REQUIRED = "kfg_online_access_required";   
    public static final String GROUPS_USER_NOT_IN_GROUP = "groups.user_not_in_group";
    public static final String KFG_AUTO_BACKUP_TITLE = "kfg_auto_backup_title";
    public static final String PLEASEVERIFYEMAIL = "recovery_email_not_verified";
    public static final String TWO_FACTOR_REQUIRED = "two_factor_required";
    public static final String TWO_FACTOR_SIGNUP_MESSAGE = "two_factor_signup_message";
    /**
     * The three TWO_FACTOR_DUO_DUO constants hold the same keys as DUO_PUSH, DUO_TEXT_MESSAGE and
     * DUO_VOICE_CALL below, so either name yields the same text.
     */
    public static final String TWO_FACTOR_DUO_DUO_PUSH = "duo_push";
    public static final String TWO_FACTOR_DUO_DUO_TEXT_MESSAGE = "duo_text_message";
    public static final String TWO_FACTOR_DUO_DUO_VOICE_CALL = "duo_voice_call";
    public static final String DUO_INSTRUCTIONS = "duo_instructions";
    public static final String DUO_PUSH = "duo_push";
    public static final String DUO_TEXT_MESSAGE = "duo_text_message";
    public static final String DUO_VOICE_CALL = "duo_voice_call";    
    public static final String KFG_PASSWORD_RULE_PROMPT = "kfg_password_rule_prompt";
    public static final String ENTERPRISE_INVITED_CANCELED_DESC = "enterprise_invite_canceled_desc";
    public static final String ENTERPRISE_INVITED_CANCELED_TITLE = "enterprise_invite_canceled_title";
    public static final String ENTERPRISE_INVITED_RECEIVED_DESC = "enterprise_invite_received_desc";
    public static final String ENTERPRISE_INVITED_RECEIVED_TITLE = "enterprise_invite_received_title";
    public static final String ENTERPRISE_INVITED = "enterprise_invited";
    public static final String ENTERPRISE_INVITED_HEADER = "enterprise_invited_header";
    public static final String ENTERPRISE_INVITED_VERIFICATION_CODE = "enterprise_invited_verification_code";    
    public static final String ENTERPRISE_INVITATION_CODE = "invitation_code";
    public static final String ACCOUNT_FOLDER_NOTIFICATION = "account_folder_notification";
    public static final String ACCOUNT_TRANSFER_POPUP_TITLE = "account_transfer_popup_title";
    public static final String ENTERPRISE_SETTINGS_CHANGED_DESC = "enterprise_settings_changed_desc";
    public static final String ACCOUNT_TRANSFER_POPUP_MESSAGE = "account_transfer_popup_message";
    /**
     * Same key as LATER, so this enterprise prompt and the file upload prompt show one shared
     * translation.
     */
    public static final String ENTERPRISE_LATER = "files_sorry_later";
    public static final String VERIFICATION_CODE_FAILED = "verification_code_failed";
    public static final String ENTERPRISE_INVITE_REMIND_ME_LATER = "enterprise_invite_remind_me_later";
    public static final String ENTERPRISE_INVITE_REQUEST_NEW_INVITATION = "enterprise_invited_request_new_invitation";
    public static final String CONNECT = "enterprise_sso_connect_button";
    public static final String ENTERPRISE_SSO_LOGIN = "enterprise_sso_login";
    public static final String ENTERPRISE_DOMAIN = "enterprise_domain";
    public static final String ENTERPRISE_DOMAIN_PROVIDED = "enterprise_domain_provided";    
    public static final String SSO_ENTERPRISE_DOMAIN_NOT_FOUND = "sso_enterprise_domain_not_found";
    public static final String SSO_NO_TOKEN_RECEIVED_FROM_SP = "sso_no_token_received_from_sp";
    public static final String SSO_DIFFERENT_USER_FROM_SP = "sso_different_user_from_sp";
    public static final String EXPIRED_ACCOUNT_TRANSFER_DESCRIPTION = "expired_account_transfer_description";
    public static final String VIEW_PASSWORD_RESTRICTION = "view_password_restriction";
    /**
     * Sorted by locale code, because TreeMap orders its String keys lexicographically. Iteration
     * starts with de_DE, el_GR, en_GB, en_US, and pt_BR comes before pt_PT even though pt_PT is
     * inserted first. The field is public, static and mutable, so any class can read or change it.
     * Its initializer has to run before the static block below, and textual order ensures this; a
     * put() written above this declaration would not compile, as it would be an illegal forward
     * reference.
     */
    public static Map <String,String> supportedLanguages = new TreeMap<String, String>(); 
    /**
     * Runs once, when the class is first initialized, and calls get() for each of the 18
     * languages. Each display name is therefore translated into the locale Global.getLocale()
     * returns at that moment. A later locale switch leaves these names as they were unless other
     * code rewrites the map. A name missing from the bundle shows as its key, such as German.
     */
    static 
    {         
        // Keys are locale codes in language_country form and values are translated names. Putting
        // an existing code again would replace its name, since a map holds one value per key.
        supportedLanguages.put("en_US",get("English"));
        supportedLanguages.put("en_GB",get("EnglishUK"));
        supportedLanguages.put("de_DE",get("German"));
        supportedLanguages.put("fr_FR",get("French"));
        supportedLanguages.put("es_ES",get("Spanish"));
        supportedLanguages.put("ja_JP",get("Japanese"));
        supportedLanguages.put("it_IT",get("Italian"));
        supportedLanguages.put("pt_PT",get("Portuguese"));
        supportedLanguages.put("el_GR",get("Greek"));
        supportedLanguages.put("zh_CN",get("ChineseSimplified"));
        supportedLanguages.put("zh_TW",get("ChineseTradTaiwan"));
        supportedLanguages.put("zh_HK",get("ChineseTradHongKong"));
        supportedLanguages.put("pl_PL",get("Polish"));
        supportedLanguages.put("ru_RU",get("Russian"));
        supportedLanguages.put("ko_KR",get("Korean"));
        supportedLanguages.put("pt_BR",get("PortugueseBrazil"));
        supportedLanguages.put("ro_RO",get("Romanian"));
        supportedLanguages.put("sk_SK",get("Slovak")); 
    }    
    
    /**
     * Resolves a key to text for the current locale. It returns an empty string for a null key,
     * the bundle's value when one exists, and otherwise the key itself. A missing translation
     * therefore shows up as its raw key rather than as a MissingResourceException in the caller.
     */
    public static String get(String key)
    {
        // ResourceBundle.getString throws NullPointerException for a null key, and the catch below
        // does not handle that exception. This guard is what turns null into empty text.
        if (key == null)
            return "";
        try
        {
            // The locale is read from Global on every call rather than stored here, so the text
            // follows a locale change immediately. ResourceBundle.getBundle caches loaded bundles
            // by default, so repeated calls do not reload the properties each time. The base name
            // is looked up on the class path with the standard candidate chain; for example, a
            // de_DE request can be served from the de bundle or the base bundle when a more
            // specific one is absent.
            ResourceBundle bundle = ResourceBundle.getBundle("translation.TranslationBundle", Global.getLocale());
            // The key is searched in the chosen bundle and then in its parents. An entry present
            // only in the base bundle therefore still supplies text for a locale whose file lacks
            // it.
            return bundle.getString(key);
        }
        catch(MissingResourceException mre)
        {            
            // Reached both when no bundle at all can be found for the base name and when the key
            // is absent from the whole bundle chain. Returning the key keeps the UI working and
            // leaves the untranslated key visible on screen. Nothing is logged here.
            return key;
        }
    } 
    /**
     * Fetches the text for the Security_answer_no_match key in the current locale. Unlike the
     * supportedLanguages names, the result is looked up afresh on each call.
     */
    public static String securityAnswerNoMatch()
    {
        return get(Translation.securityAnswerNoMatch);
    }
    /**
     * The whole result comes from get(), including its fallback to the raw key
     * DeviceName.missingError when the bundle has no entry.
     */
    public static String deviceNameMissing()
    {
        return get(Translation.deviceNameMissing);
    }
    /**
     * Returns the text for ProxyConfigTitle, the same entry that the PROXYTITLE constant names.
     */
    public static String proxyConfigTitle()
    {
        return get(Translation.proxyConfigTitle);
    }
    /**
     * A compile-time constant, so its value 6 is already fixed whenever passwordLength() runs,
     * even though it is declared after the static block. Other classes that read it get 6 inlined
     * as well.
     */
    public static final int MIN_PASSWORD_LENGTH = 6;
    /**
     * Builds the password length rule message by filling the minimum length into the translated
     * policy text for the current locale.
     */
    public static String passwordLength()
    {
        // String.replace swaps every literal occurrence of XXX; it does not treat the target as a
        // regular expression. For a bundle text like Use at least XXX characters, the result is
        // Use at least 6 characters. If the entry is missing, get() returns
        // master_password_policy_custom1, which contains no XXX, so the key comes back unchanged.
        return get(Translation.passwordLength).replace("XXX", String.valueOf(MIN_PASSWORD_LENGTH));
    }
}
