/*
 * Synchronizes the local password database with another device on the local network over HTTP: it
 * downloads the peer's database file with Digest authentication, opens it with a password, and
 * then either imports its records or merges both sides and uploads the merged file back. execute
 * runs the whole sequence under ThreadUtilities.lockAndRun: it validates the address, retries the
 * download while asking the user for a password, checks the account id, merges or imports, deletes
 * the working file, and may start an internet sync. It sets host, port, realm, username and
 * password before getRemoteDatabase, which builds the client and httpContext that postDatabase
 * reuses, so a post only works after a download. The outcome is kept in lastError, lastMessage and
 * lastResult and read back through the getters.
 */
package com.peldenia.keeperdesktop.sync;

import com.peldenia.encryption.EncryptionParams;
import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.MasterPasswordLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.db.Database;
import com.peldenia.keeperdesktop.db.KeeperRecord;
import com.peldenia.keeperdesktop.db.KeeperRecordDAO;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.LoadTreeEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class WiFiSync {

    /**
     * Outcome of the most recent run, read through the getters; an empty string means no error or
     * no message.
     */
    private String lastError;
    private String lastMessage;
    private boolean lastResult;
    /**
     * Shown as the duplicates figure in the merge success message.
     */
    private int numDuplicates;
    /**
     * Connection parameters set by execute; host, port and realm form the AuthScope, and host and
     * port form both request URLs.
     */
    private String host;
    private String realm;
    private int port;
    private String username;
    /**
     * Starts as the session master password and is replaced by whatever the user types; null
     * signals that the user cancelled or declined.
     */
    private char[] password;
    /**
     * Created by initializeHttpClient on each download attempt and reused by postDatabase for the
     * upload.
     */
    private HttpClient client;
    private BasicHttpContext httpContext;
    /**
     * Set when the user agrees to import from a device whose account id differs.
     */
    private boolean importOnly = false;

    /**
     * Fixed user name sent with the Digest credentials.
     */
    public static final String DIGEST_USERNAME = "keeper8.0";


    //main method to execute the sync
    public boolean execute(final int winner, final String ip1, final String ip2, final String ip3, final String ip4, final String portString) {

        // The whole sync runs inside ThreadUtilities.lockAndRun, and its Boolean result is what
        // execute returns.
        return ThreadUtilities.lockAndRun(new LockMethod<Boolean>() {
            @Override
            public Boolean run() {

                // Starts each run as a success, so an error left over from an earlier call is not
                // reported again.
                lastError = "";
                lastMessage = "";
                lastResult = true;

                // All four address parts and the port must be non-blank before any parsing is
                // tried.
                if (StringUtil.isBlank(ip1) || StringUtil.isBlank(ip2) || StringUtil.isBlank(ip3) || StringUtil.isBlank(ip4) || StringUtil.isBlank(portString)) {
                    lastError = Translation.get("Please_enter_a_valid_address");
                    lastMessage = "";
                    lastResult = false;
                    return false;
                }

                // check that address is filled out correctly
                try {
                    // Each part only has to parse as an integer, and the octet values are then
                    // discarded. For example "192","168","1","20" with port "8080" passes and sets
                    // port to 8080, while "1a" goes to the catch.
                    Integer.parseInt(ip1);
                    Integer.parseInt(ip2);
                    Integer.parseInt(ip3);
                    Integer.parseInt(ip4);

                    port = Integer.parseInt(portString);
                } catch (NumberFormatException e) {
                    lastError = Translation.get("Please_enter_a_valid_address");
                    lastMessage = "";
                    lastResult = false;
                    return false;
                }

                Logger.log(null, "Storing address info");

                //store local address information
                host = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
                // Realm and user name go into the AuthScope, so the credentials are offered only
                // when the peer challenges with this exact realm on this host and port.
                username = DIGEST_USERNAME;
                realm = "Keeper Authentication";

                //start with the master password of the current session
                password = MasterPasswordLogic.getSession().getMasterPassword();

                //get a remote copy of the database
                Logger.log(null, "Getting remote file");

                //create the remote filename - based upon date-time
                StringBuilder remoteFileName = new StringBuilder("remote_before_sync_");

                //get remote database
                while (!getRemoteDatabase(remoteFileName)) {
                    //if this is not a successful result, maybe it is bad password
                    try {
                        // The dialog has to run on the Swing event thread. invokeAndWait blocks
                        // this worker until the user answers, so password is set before the null
                        // check below. The loop then retries the download with the new password;
                        // cancelling ends the sync, and lastError keeps the text set by the failed
                        // download.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                String s = SimpleDialog.showPasswordDialog("", Translation.get("Please_enter_password"));
                                if (s == null) {

                                    lastResult = false;
                                    password = null;
                                } else {
                                    password = s.toCharArray();
                                }
                            }
                        });

                        // Null means the user cancelled the dialog.
                        if (password == null) {
                            return false;
                        }

                    } catch (InterruptedException e) {

                        // After an interrupt or a failure inside the dialog, the loop retries the
                        // download with the unchanged password.
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {

                        e.printStackTrace();
                    }

                }

                //need to login into the remote file
                Database remoteDatabase = new Database(Global.getDataPath(), remoteFileName.toString(), null);
                // If the downloaded file has no encryption parameters of its own, the local
                // database's parameters are used to open it.
                EncryptionParams remoteParams = remoteDatabase.getEncryptionParams();
                if (remoteParams == null) {
                    remoteParams = MasterPasswordLogic.getSession().getDatabase().getEncryptionParams();
                }

                // Logs in with the password that succeeded for the download, which is either the
                // master password or the one the user typed.
                if (!remoteDatabase.login(password, remoteParams)) {
                    Logger.log(null, "Password does not match");
                    lastError = Translation.get("PasswordDoesNotMatch");
                    lastResult = false;
                    return false;
                }

                //need to make sure it is the same email addresses
                //convert email to lower case to compare
                if (!remoteDatabase.getAccountId(null).toLowerCase().equals(MasterPasswordLogic.getSession().getAccountId().toLowerCase())) {
                    // Account ids are compared in lower case, so ids that differ only in letter
                    // case count as the same account.
                    Logger.log(null, "wrong account");
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                // A return of 0 (yes) switches to import only; any other answer
                                // ends the sync with email_dont_match.
                                int s = SimpleDialog.showYesNoConfirmDialog(Translation.get("titleWarning"), Translation.get("desktop_importonly"));
                                if (s == 0) {
                                    // import only

                                    importOnly = true;

                                } else {
                                    lastError = Translation.get("email_dont_match");
                                    lastResult = false;
                                    password = null;
                                }
                            }
                        });

                        // On this path, password is null only when the user declined the import.
                        if (password == null) {
                            return false;
                        }

                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    } catch (InvocationTargetException e) {

                        e.printStackTrace();
                    }

                }

                // The import path copies the remote device's own non-deleted records into the
                // local database and uploads nothing.
                if (importOnly) {
                    //get the remote passwords
                    KeeperRecordDAO remoteDAO = new KeeperRecordDAO(remoteDatabase);
                    // Works on the downloaded working copy, which is deleted once the sync
                    // finishes.
                    remoteDAO.removeAllServerIds();
                    Set<KeeperRecord> remotePasswords = remoteDAO.getOwnRecordsWithoutDeletions();

                    //reset all the ids
                    for (KeeperRecord r : remotePasswords) {
                        // Remote row ids have no meaning in the local database, so they are zeroed
                        // before saveAll.
                        r.setId(0);
                    }

                    //save local record
                    try {

                        MasterPasswordLogic.getSession().getKeeperRecordDAO().saveAll(remotePasswords, true, true);

                        // The count includes every imported record.
                        lastMessage = Translation.get("sync_success4") + " " + remotePasswords.size();
                        lastError = "";
                        lastResult = true;

                    } catch (Exception e) {
                        Logger.log(null, "Failed to save the records. ", e);
                        lastResult = false;
                        lastError = e.getMessage();
                    }

                } else {
                    // Null means the merge failed and lastError is already set; an empty list
                    // means there was nothing to merge.
                    ArrayList<KeeperRecord> mergedPasswords = mergeDatabases(winner, remoteDatabase);

                    if (mergedPasswords != null) {
                        if (mergedPasswords.size() == 0) {
                            lastError = "";
                            lastResult = true;
                            lastMessage = Translation.get("sync_success1");
                        } else {
                            lastError = "";
                            lastResult = true;

                            // Records marked for delete are left out of the count. For example, 10
                            // merged records with 2 marked give a count of 8.
                            int countrecords = 0;
                            for (KeeperRecord r : mergedPasswords) {
                                if (!r.isMarkedForDelete()) {
                                    countrecords++;
                                }
                            }

                            lastMessage = Translation.get("sync_success4") + " " + countrecords + "\n" + Translation.get("sync_success5") + " " + numDuplicates;
                        }
                    }

                    // The merged working file is posted back only after a successful merge. A push
                    // failure sets lastResult to false even though lastMessage already holds the
                    // success text.
                    if (mergedPasswords != null) {
                        pushDatabase(remoteFileName.toString());
                    }

                }

                //delete remote file
                File deleteRemoteFile = new File(Global.getDataPath() + File.separator + remoteFileName.toString());
                // The working copy is removed on both the import and the merge paths; a failed
                // delete is only logged.
                if (!deleteRemoteFile.delete()) {
                    Logger.log(null, "Unable to delete remote working file");
                }

                // handle auto_sync
                if (MasterPasswordLogic.getSession().getDatabase().getBooleanSetting("auto_sync")) {
                    // When the local database has auto_sync enabled, an internet sync of the
                    // current session follows the Wi-Fi sync.
                    InternetSync internetSync = new InternetSync();
                    internetSync.executeSync(MasterPasswordLogic.getSession(), false);
                }

                Logger.log(null, "Done");

                // The tree reload event is sent whatever the result.
                GlobalEventBus.sendEvent(new LoadTreeEvent());
                return lastResult;
            }
        }, false);
    }


    /**
     * Loads both sides including records marked for deletion, merges them with the winner setting,
     * replaces all local own records with the result, and then rewrites the remote working copy
     * with the same set. Every failure returns null with lastError and lastResult set.
     */
    private ArrayList<KeeperRecord> mergeDatabases(int winner, Database remoteDatabase) {

        //get the remote passwords
        KeeperRecordDAO remoteDAO = new KeeperRecordDAO(remoteDatabase);
        Set<KeeperRecord> remotePasswords = null;

        try {
            // Deletion marks are loaded too, so the merge can carry deletions between the two
            // sides.
            remotePasswords = remoteDAO.getOwnRecordsWithDeletions(false);
        } catch (Exception e) {
            Logger.log(null, "Failed load of remote records: ", e);

            lastError = "Wi-Fi Sync Failed.  Please use Internet Sync instead.";
            lastResult = false;
            return null;
        }

        //get the local passwords
        Set<KeeperRecord> localPasswords;
        try {
            localPasswords = MasterPasswordLogic.getSession().getKeeperRecordDAO().getOwnRecordsWithDeletions(false);
        } catch (Exception e) {
            Logger.log(null, "Failed load of local records: ", e);

            lastError = "Wi-Fi Sync Failed.  Please use Internet Sync instead.";
            lastResult = false;
            return null;
        }

        //now merge the local and remote records
        Merge merge = new Merge(winner);
        // winner is handed to Merge, which decides conflicts between the two sides.
        if (!merge.execute(localPasswords, remotePasswords)) {
            lastError = "Wi-Fi Sync Failed.  Please use Internet Sync instead.";
            lastResult = false;
            return null;
        }

        ArrayList<KeeperRecord> mergedPasswords = merge.getMergedPasswords();
        Logger.log(null, "Number of merged records after remote: " + mergedPasswords.size());

        //delete the local records
        //reset id in merged records
        try {
            // The local own records are deleted and the database vacuumed before the merged set is
            // saved with ids reset to 0.
            MasterPasswordLogic.getSession().getKeeperRecordDAO().deleteOwnRecords(true);
            MasterPasswordLogic.getSession().getKeeperRecordDAO().vacuum();
            resetIds(mergedPasswords);
            MasterPasswordLogic.getSession().getKeeperRecordDAO().saveAll(mergedPasswords, false, true);
        } catch (Exception e) {
            Logger.log(null, "Failed copy to merged passwords: ", e);

            lastError = "Wi-Fi Sync Failed.  Please use Internet Sync instead.";
            lastResult = false;
            return null;
        }

        try {
            // The remote working copy is cleared and refilled the same way. This rewritten file is
            // the one pushDatabase uploads.
            remoteDAO.deleteOwnRecords(true);
            remoteDAO.vacuum();

            // Ids are zeroed again because the local saveAll just ran on the same record objects.
            resetIds(mergedPasswords);
            remoteDAO.saveAll(mergedPasswords, false, false);
        } catch (Exception e) {
            Logger.log(null, "Failed during resave: ", e);

            lastError = "Failed resaving records to the database";
            lastResult = false;
            return null;
        }

        return mergedPasswords;
    }

    /**
     * postDatabase's specific error is written to the log first, then replaced by a generic
     * message for the user.
     */
    private void pushDatabase(String remoteFileName) {
        //now post file to remote side
        if (!postDatabase(remoteFileName)) {
            Logger.log(null, "Failed remote post: " + getLastError());

            lastError = "Failed to push database to remote device";
            lastResult = false;

        }
    }

    /**
     * Sets every record's id to 0 in place.
     */
    private void resetIds(ArrayList<KeeperRecord> mergedPasswords) {

        for (KeeperRecord record : mergedPasswords) {
            record.setId(0);
        }
    }


    /**
     * Builds a new client on every call, so a password typed in the retry dialog takes effect. The
     * value 120000 ms gives 120 seconds for both connecting and reading.
     */
    private void initializeHttpClient() {
        // create a new default HttpClient
        client = new DefaultHttpClient();

        // Set a 120 second timeout just in case the site
        // is too slow or not responding
        HttpParams params = client.getParams();
        params.setParameter("http.connection.timeout", 120000);
        params.setParameter("http.socket.timeout", 120000);

        // register authentication credentials
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // new String(password) needs a non-null password; getRemoteDatabase checks this before
        // calling.
        Credentials creds = new UsernamePasswordCredentials(username, new String(password));
        credsProvider.setCredentials(new AuthScope(host, port, realm), creds);

        // Create the HTTP context holding the credentials, preferring Digest auth
        httpContext = new BasicHttpContext();
        httpContext.setAttribute("http.auth.credentials-provider", credsProvider);
        // Digest is listed as the only preferred scheme for answering the server's challenge.
        params.setParameter("http.auth.target-scheme-pref", Collections.singletonList("Digest"));

    }


    /**
     * Appends the working file name, checks the connection parameters, then GETs /keeper.sql from
     * the peer and saves it under the data path. Returns true only on status 200 once the file is
     * written; a 401 sets Bad_remote_password, and execute answers that by prompting for a
     * password.
     */
    private boolean getRemoteDatabase(StringBuilder remoteFileName) {

        //create the remote filename
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddhhmmss");
        Date currentDate = new Date();
        // The builder shared with execute ends up as "remote_before_sync_keeper_" followed by 14
        // timestamp digits and ".sql".
        remoteFileName.append("keeper_");
        remoteFileName.append(sdf1.format(currentDate));
        remoteFileName.append(".sql");

        String filePath = Global.getDataPath() + File.separator + remoteFileName.toString();

        //if some parameter is not filled out
        if (StringUtil.isBlank(host) || port == 0 || StringUtil.isBlank(realm) || StringUtil.isBlank(username) || password == null || password.length == 0) {
            Logger.log(null, "Some parameters in getRemoteDatabase are not filled in!");
            lastError = Translation.get("Unable_to_connect");
            lastMessage = "";
            return false;
        }

        HttpGet httpget = new HttpGet("http://" + host + ":" + port + "/keeper.sql");

        HttpResponse response = null;

        try {

            // A fresh client is built for each attempt, so a retyped password takes effect.
            initializeHttpClient();

            // execute the method
            response = client.execute(httpget, httpContext);

            StatusLine statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();


            if (status == 200) {
                // write the downloaded database to file
                File f = new File(filePath);
                InputStream in = null;

                HttpEntity responseEntity = response.getEntity();
                in = responseEntity.getContent();
                try {
                    OutputStream out = new FileOutputStream(f);
                    // Copies the body in 1024-byte chunks; read returns -1 at end of stream, which
                    // ends the loop.
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                } finally {
                    in.close();
                }
            } else if (status == 401) {
                // bad password
                Logger.log(null, "Error: bad password");
                lastError = Translation.get("Bad_remote_password");
                lastMessage = "";

                return false;
            } else {
                Logger.log(null, "Error: Status of getting keeper.sql: " + statusLine);
                lastError = Translation.get("Unable_to_connect") + ": " + statusLine.getReasonPhrase();
                lastMessage = "";

                return false;
            }
        } catch (ConnectException e) {
            Logger.log(null, "Got exception in executeMethod: ", e);
            lastError = Translation.get("Unable_to_connect_refused");
            lastMessage = "";

            return false;

        } catch (ConnectTimeoutException e) {
            Logger.log(null, "Got exception in executeMethod: ", e);
            lastError = Translation.get("Unable_to_connect_timeout");
            lastMessage = "";

            return false;

        } catch (Exception e) {
            Logger.log(null, "Got exception in executeMethod: ", e);
            lastError = Translation.get("Unable_to_connect_unknown");
            lastMessage = "";

            return false;
        } finally {
            if (response != null) {
                // Consuming the entity releases the connection whatever the outcome, including
                // after an error status.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
        return true;
    }


    /**
     * Relies on the client and httpContext left by the last getRemoteDatabase call. Uploads the
     * file as multipart field "remote_file" named keeper.sql and returns true only on status 200.
     */
    private boolean postDatabase(String filenameToSend) {


        HttpPost filePost = new HttpPost("http://" + host + ":" + port + "/");
        // With expect-continue, the request asks the server to accept it before sending the file
        // body, so a 401 challenge can be answered before the upload goes out.
        filePost.getParams().setBooleanParameter("http.protocol.expect-continue", true);

        HttpEntity responseEntity = null;

        try {

            File fileToSend = new File(Global.getDataPath() + File.separator + filenameToSend);

            MultipartEntity entity = new MultipartEntity();
            entity.addPart("remote_file", new FileBody(fileToSend, "keeper.sql", "application/octet-stream", "UTF-8"));
            filePost.setEntity(entity);

            // execute the method
            HttpResponse response = client.execute(filePost, httpContext);

            StatusLine statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            responseEntity = response.getEntity();

            // Status 200 means the peer accepted the file, and nothing more is read from the
            // response.
            if (status == 200) {

            } else if (status == 401) {
                // bad password
                Logger.log(null, "Error: bad password");
                lastError = Translation.get("Bad_remote_password");
                lastMessage = "";

                return false;
            } else {
                // some error
                Logger.log(null, "Error in post: " + statusLine);
                lastError = Translation.get("Unable_to_connect") + ": " + statusLine.getReasonPhrase();
                lastMessage = "";

                return false;
            }


        } catch (ConnectException e) {
            Logger.log(null, "Got exception in executeMethod: ", e);
            lastError = Translation.get("Unable_to_connect_refused");
            lastMessage = "";

            return false;

        } catch (ConnectTimeoutException e) {
            Logger.log(null, "Got exception in executeMethod: ", e);
            lastError = Translation.get("Unable_to_connect_timeout");
            lastMessage = "";

            return false;

        } catch (Exception e) {
            Logger.log(null, "Got exception in executeMethod: ", e);
            lastError = Translation.get("Unable_to_connect_unknown");
            lastMessage = "";

            return false;
        } finally {
            try {
                // responseEntity is still null if execute threw; an IOException while consuming is
                // ignored.
                EntityUtils.consume(responseEntity);
            } catch (IOException e) {
            }
        }

        // A successful post clears any earlier error text.
        lastError = "";
        return true;
    }


    /**
     * Holds the last failure text, or an empty string after a successful run.
     */
    public String getLastError() {
        return lastError;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Holds the final result of the last execute, including a push failure that followed a merge.
     */
    public boolean getLastResult() {
        return lastResult;
    }


}
