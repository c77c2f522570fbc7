/*
 * Keeps one push-notification WebSocket and turns incoming JSON messages into local actions.
 * connect first tears down any earlier client and session through shutdown, then builds a Tyrus
 * client, adding proxy properties when a manual proxy is configured. It registers an endpoint
 * whose text handler parses each message. Messages tagged with this vault's UID, or arriving with
 * no vault open, are dropped; otherwise an optional sync runs to completion before the matching
 * PushNotification executes. The client and session fields are shared by connect and shutdown, so
 * reconnecting is just another connect call.
 */
package com.peldenia.keeperdesktop.notifications;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.ProxySettings;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.gui.ProxyConfigPanel;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.event.ShareEvent;
import com.peldenia.keeperdesktop.server.clientencryption.GetPushInfoCommand;
import com.peldenia.keeperdesktop.sync.InternetSyncTask;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

public class NotificationManager {
  /**
   * Tyrus client that owns the connection; it is replaced on every connect and set to null by a
   * successful shutdown.
   */
  private ClientManager client;
  private KeeperSession keeperSession;
  /**
   * Session returned by connectToServer; shutdown closes it if it is still open.
   */
  private Session websocketSession;

  public NotificationManager(KeeperSession keeperSession) {
    this.keeperSession = keeperSession;
  }

  /**
   * Can be called repeatedly, since the client is skipped once it is null and the session once it
   * is closed. Each failure is logged, and a failure to shut down the client does not stop the
   * session from being closed.
   */
  public void shutdown() {
    if (client != null) {
      try {
        Logger.log(NotificationManager.class, "Shutting down ClientManager");
        client.shutdown();
        client = null;
      } catch (Exception e) {
        Logger.log(NotificationManager.class, e);
      }
    }

    if (websocketSession != null && websocketSession.isOpen()) {
      try {
        Logger.log(NotificationManager.class, "Shutting down (WebSocket) Session");
        // NORMAL_CLOSURE with the reason "Logout" marks the close as intended on the server side.
        websocketSession.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Logout"));
      } catch (IOException e) {
        Logger.log(NotificationManager.class, e);
      }
    }
  }

  /**
   * Asks the server for the push endpoint through GetPushInfoCommand on the logged-in session,
   * then connects to the URI it returns.
   */
  public void makeWebSocketConnection() {
    GetPushInfoCommand info = new GetPushInfoCommand(LoginLogic.getSession());
    URI uri = info.send();
    connect(uri);
  }

  /**
   * Connects to a URI the caller already has, skipping the push-info request.
   */
  public void makeWebSocketConnection(URI uri) {
    connect(uri);
  }

  private void connect(URI uri) {
    Logger.log(NotificationManager.class, "NotificationManager starting, uri = ", uri);
    ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
    ProxySettings settings = null;
    try {
      // shutdown ClientManager in case we're reconnecting
      shutdown();

      // A fresh client is created on each connect, so proxy properties from an earlier
      // configuration do not carry over.
      client = ClientManager.createClient();
      settings = ProxySettings.fromDatabase();
      // Proxy properties are set only for a manual proxy; with auto-detect or a disabled proxy,
      // the client connects with its defaults.
      if (isProxyEnabled(settings)) {
        Logger.log(NotificationManager.class, " running web socket through proxy ");
        client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);
        client.getProperties().put("weblogic.websocket.client.PROXY_USERNAME", settings.getUsername());
        client.getProperties().put("weblogic.websocket.client.PROXY_PASSWORD", settings.getPassword());
        client.getProperties().put("weblogic.websocket.client.PROXY_HOST", settings.getHost());
        client.getProperties().put("weblogic.websocket.client.PROXY_PORT", settings.getPort());
      }

      Logger.log(NotificationManager.class, "Creating message handler");
      // connectToServer returns the session once the handshake succeeds and throws otherwise.
      // onOpen then registers a whole-message String handler, so each text message reaches
      // onMessage complete.
      websocketSession = client.connectToServer(new Endpoint() {
        @Override
        public void onOpen(Session session, EndpointConfig config) {
          session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String message) {
              Logger.log(NotificationManager.class, "Received message: ", message);

              try {
                JSONObject jsonObj = new JSONObject(message);
                // optString returns an empty string when "pt" is absent, so such messages skip the
                // vault check.
                String passThrough = jsonObj.optString("pt");
                if (!StringUtil.isBlank(passThrough)) {
                  // Ignore event if passThrough value names this vault (or no vault is open).
                  if (keeperSession.getDatabase() == null || keeperSession.getDatabase().getUID().equals(passThrough)) {
                    return;
                  }
                }

                // getString throws when "event" is missing; the catch below logs it and the
                // message is dropped.
                String event = jsonObj.getString("event");
                // A missing "sync" key defaults to false. A present non-boolean value fails the
                // Boolean assignment with ClassCastException, which the catch below logs.
                Boolean sync = getOptionalProperty(jsonObj, "sync", false);
                // An unknown event name gives null, yet a requested sync still runs for it.
                PushNotification pushCommand = PushNotification.getPushNotification(event);

                if (sync) {
                  Logger.log(NotificationManager.class, "Starting InternetSyncTask");
                  InternetSyncTask task = InternetSyncTask.sync(false, false, LoginLogic.getSession());
                  if (task != null && task.getThread() != null) {
                    try {
                      Logger.log(NotificationManager.class, "Waiting for InternetSyncTask to complete...");
                      // join blocks this handler thread until the sync thread ends, so the command
                      // below runs against the refreshed data.
                      task.getThread().join();
                      Logger.log(NotificationManager.class, "InternetSyncTask is done");
                    } catch (InterruptedException e) {
                      // If we get interrupted then we probably won't have updates to display but we'll at least try.
                      Logger.log(NotificationManager.class, "Error waiting for InternetSyncTask thread to complete. ", e);
                    }
                  }
                }

                if (pushCommand != null) {
                  Logger.log(NotificationManager.class, "Executing PushNotification ", pushCommand.name());
                  pushCommand.execute(jsonObj);

                  // Once execute returns for share_denied or share_accepted, a ShareEvent is also
                  // posted on the global event bus.
                  if (pushCommand.name().equalsIgnoreCase("share_denied") || pushCommand.name().equalsIgnoreCase("share_accepted")) {
                    GlobalEventBus.sendEvent(new ShareEvent());
                  }
                }
              } catch (Exception e) {
                // Any failure, parsing included, is logged here, so it does not propagate out of
                // onMessage.
                Logger.log(NotificationManager.class, "Error handling notification. ", e);
              }
            }
          });
        }
      }, cec, uri);
    } catch (Exception e) {
      // Only a DeploymentException with a manual proxy configured prompts the user. Choice 0, the
      // first option, opens proxy configuration; any other choice just logs, and the next connect
      // uses the same settings.
      if (isProxyEnabled(settings) && e instanceof DeploymentException) {
        Logger.log(NotificationManager.class, " error connecting the web socket through proxy ", e);
        String[] options = {Translation.proxyConfigTitle(), Translation.get("Cancel")};
        int choice = SimpleDialog.showErrorDialogOptions(Translation.get("titleError"),
                Translation.get("Network_error_activation"), options);
        if (choice == 0) {
          GlobalEventBus.showPanel(new ProxyConfigPanel());
        } else {
          Logger.log(NotificationManager.class, "User wants to try again without updating proxy settings");
        }
      }
    }
  }

  /**
   * True only for non-null settings with manual (not auto-detect) proxying switched on. Settings
   * stay null when the exception came before ProxySettings.fromDatabase returned.
   */
  private boolean isProxyEnabled(ProxySettings settings) {
    return (settings != null && !settings.isAutoDetectProxy() && settings.isProxyEnabled());
  }

  /**
   * org.json's get throws JSONException for a missing key, which becomes defaultValue. The cast to
   * T is unchecked at runtime, so a value of the wrong type fails only where the caller stores the
   * result.
   */
  private <T> T getOptionalProperty(JSONObject json, String key, T defaultValue) {
    T value;
    try {
      value = (T) json.get(key);
    } catch (Exception e) {
      Logger.log(NotificationManager.class, "Optional JSON property '", key, "' not found.  Defaulting to ", defaultValue);
      value = defaultValue;
    }
    return value;
  }

  private String getProxyUri(String url) {
    String proxyUri = "";
    try {
      // create the ProxySearch instance
      ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

      // Now get a ProxySelector which you can use to search proxies for given URIs
      java.net.ProxySelector myProxySelector = proxySearch.getProxySelector();
      List<Proxy> proxyList = myProxySelector.select(new URI(url));

      //iterate over the proxies
      for (Iterator<Proxy> iter = proxyList.iterator(); iter.hasNext(); ) {
        Proxy proxy = iter.next();
        InetSocketAddress socketAddress = (InetSocketAddress) proxy.address();
        if (socketAddress == null) {
          System.out.println("proxy is not configured on this machine");
        } else {

          // System property for using the system configured proxy
          System.setProperty("java.net.useSystemProxies", "true");
          proxyUri = "https://" + socketAddress;
          Logger.log(NotificationManager.class, proxyUri, ", ", proxy.type());
        }
      }
    } catch (URISyntaxException e) {
      Logger.log(NotificationManager.class, "exception getting proxy uri ", e);
    }
    return proxyUri;
  }
}
