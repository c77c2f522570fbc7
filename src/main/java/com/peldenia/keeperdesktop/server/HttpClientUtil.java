/*
 * Sends HTTPS POST requests and reads their replies, optionally through a proxy. Each send
 * overload builds a body, either JSON text or form fields. It gets a connection from
 * establishConnection using the given or stored proxy settings, sets the method and headers, hands
 * the connection to sendRequest, and disconnects it in a finally block. Failures are logged rather
 * than thrown. Callers instead receive an HttpResponseObject whose empty body and status code, 0
 * when no status was read, show what happened. readFileAsString prefers a local copy in the data
 * directory over a download.
 */
package com.peldenia.keeperdesktop.server;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.ProxySettings;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.util.Logger;
import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class HttpClientUtil {
    private static final String USER_AGENT = "User-Agent";

    /**
     * Sends JSONObject using HttpsURLConnection.
     */
    public HttpResponseObject send(JSONObject json, ProxySettings proxySettings, KeeperSession keeperSession) {

        String requestObject = json.toString();
        // Default result when no connection is made or an exception escapes: empty body, code 0.
        HttpResponseObject response = new HttpResponseObject(HttpConstants.EMPTY_RESPONSE, HttpConstants.REPONSE_CODE);
        Logger.log(HttpClientUtil.class, "request json: " + requestObject);
        HttpsURLConnection httpsConnection = null;
        try {
            // The target is always the session's JSON API URL, not a caller-supplied one.
            httpsConnection = establishConnection(getJsonAPIUrl(keeperSession), proxySettings);
            if (httpsConnection != null) {
                //set the HttpsURLConnection attributes and send the request and receive the response
                setHttpsURLConnectionAttributes(httpsConnection, "POST", "application/json; charset=UTF-8");
                response = sendRequest(httpsConnection, new StringBuilder(requestObject), keeperSession);
            }
        } catch (Exception e) {
            Logger.log(HttpClientUtil.class, "exception during setting https connection attributes ", e);
        } finally {
            closeConnection(httpsConnection);
        }
        return response;
    }

    /**
     * Sends URL parameter using HttpsURLConnection.
     */
    public HttpResponseObject send(String urlString, Map<String, String> requestObject, KeeperSession keeperSession) {
        HttpResponseObject response = new HttpResponseObject(HttpConstants.EMPTY_RESPONSE, HttpConstants.REPONSE_CODE);
        Logger.log(HttpClientUtil.class, "request parameter : " + requestObject);

        String urlParameters = HttpConstants.EMPTY_RESPONSE;
        HttpsURLConnection httpsConnection = null;
        StringBuilder urlParameter = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : requestObject.entrySet()) {
                // Values are URL-encoded as UTF-8 while keys are written as given; for example an
                // email "a b@x" is sent as "a+b%40x".
                urlParameters = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                if (requestObject.entrySet().size() > 1) {
                    urlParameter.append(urlParameters + "&");
                } else {
                    urlParameter.append(urlParameters);
                }
            }
            // setting the connection for sending request
            httpsConnection = establishConnection(urlString, ProxySettings.fromDatabase());

            //set the HttpsURLConnection attributes and send the request and receive the response
            if (httpsConnection != null) {
                setHttpsURLConnectionAttributes(httpsConnection, "POST", "application/x-www-form-urlencoded");
                response = sendRequest(httpsConnection, urlParameter, keeperSession);
            }
        } catch (Exception e) {
            Logger.log(HttpClientUtil.class, "exception during setting https connection attributes ", e);
        } finally {
            closeConnection(httpsConnection);
        }

        return response;
    }

    /**
     * Same as the JSON send above, with proxy settings read from the database.
     */
    public HttpResponseObject send(JSONObject jsonObj, KeeperSession keeperSession) {
        return send(jsonObj, ProxySettings.fromDatabase(), keeperSession);
    }

    /**
     * Get the Json Api URL
     */
    private String getJsonAPIUrl(KeeperSession keeperSession) {
        return keeperSession.getkeeperAPIUrl();
    }

    /**
     * Looks for file in the data directory first and fetches url + file only when it is absent, so
     * url must end with the path separator. Returns the UTF-8 text, or an empty string when
     * neither source could be read.
     */
    public String readFileAsString(String url, String file) {
        InputStream inputStream = null;
        String read = HttpConstants.EMPTY_RESPONSE;
        HttpsURLConnection httpsURLConnection;

        File inFile = new File(Global.getDataPath(), file);

        try {
            if (inFile.exists()) {
                inputStream = new FileInputStream(inFile);
            } else {
                try {
                    // establishConnection can return null; the resulting exception lands in the
                    // catch below and leaves inputStream null.
                    httpsURLConnection = establishConnection(url + file, ProxySettings.fromDatabase());
                    inputStream = httpsURLConnection.getInputStream();
                } catch (Exception e) {
                    Logger.log(HttpClientUtil.class, "Unable to get file: " + url + file + ", " + e.getMessage());
                }
            }

            if (inputStream != null) {
                read = IOUtils.toString(inputStream, "UTF-8");
            }

        } catch (Exception e1) {
            Logger.log(HttpClientUtil.class, "Unable to read file: " + file, e1);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // exists() is checked again here only to record in the log which source was used.
        Logger.log(HttpClientUtil.class, "Done retrieving: " + read + " from: " + (inFile.exists() ? "File: " + file : url + file));
        return read;
    }

    /**
     * Returns an unconnected connection, or null when setup throws, for example when the URL is
     * not https and the cast fails. Auto-detection takes precedence over a manual proxy. With
     * neither, or when no detected proxy has an address, a direct connection is opened.
     */
    public HttpsURLConnection establishConnection(String url, ProxySettings proxySettings) {
        HttpsURLConnection httpsConnection = null;
        try {
            if (proxySettings != null) {
                if (proxySettings.isAutoDetectProxy()) {
                    ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
                    List<Proxy> proxyList = proxySearch.getProxySelector().select(new URI(url));
                    // Each detected proxy with an address replaces the previous connection, so the
                    // last such proxy in the list is the one used; entries without an address are
                    // only logged.
                    for (Proxy proxy : proxyList) {
                        InetSocketAddress isa = (InetSocketAddress) proxy.address();
                        if (isa == null) {
                            Logger.log(HttpClientUtil.class, "proxy is not configured on this machine");
                        } else {
                            // This and the system properties set below change JVM-wide settings,
                            // so they also affect other connections in the process.
                            System.setProperty("java.net.useSystemProxies", "true");
                            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(isa.getHostName(), isa.getPort()));
                            URL targetURL = new URL(url);
                            //establish connection using the proxy
                            httpsConnection = (HttpsURLConnection) targetURL.openConnection(proxy);
                        }
                    }

                } else if (proxySettings.isProxyEnabled()) {
                    // manually configured proxy; its credentials are set only when a password is set
                    System.setProperty("java.net.useSystemProxies", "true");
                    final String proxyHost = proxySettings.getHost();
                    final int proxyPort = proxySettings.getPort();
                    final String authUser = proxySettings.getUsername();
                    final String authPassword = proxySettings.getPassword();

                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

                    if (!StringUtil.isBlank(authPassword)) {
                        // The default Authenticator is global to the JVM and stays installed until
                        // something replaces it.
                        Authenticator.setDefault(new Authenticator() {
                            @Override
                            public PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(authUser, authPassword.toCharArray());
                            }
                        });
                    }

                    System.setProperty("http.proxyHost", proxyHost);
                    System.setProperty("http.proxyPort", String.valueOf(proxyPort));
                    URL targetURL = new URL(url);
                    //establish connection using the proxy
                    httpsConnection = (HttpsURLConnection) targetURL.openConnection(proxy);
                }
            }

            // Fallback when no proxy applies or no detected proxy was usable: a direct connection.
            if (httpsConnection == null) {
                URL targetURL = new URL(url);
                httpsConnection = (HttpsURLConnection) targetURL.openConnection();
            }

        } catch (Exception e) {
            Logger.log(HttpClientUtil.class, "exception while establishing connection ", e);
        }
        return httpsConnection;
    }

    public void closeConnection(HttpsURLConnection httpsConnection) {
        if (httpsConnection != null) {
            httpsConnection.disconnect();
        }
    }

    /**
     * Writes the body, then reads the reply, ending each line with '\r', so a reply "a\nb" becomes
     * "a\rb\r". Only status 200 returns the body; any other status returns an empty body with that
     * status. The connection must already have its method and headers set.
     */
    public HttpResponseObject sendRequest(HttpsURLConnection httpsConnection, StringBuilder urlParameters, KeeperSession keeperSession) {
        StringBuilder response = new StringBuilder();
        int responseCode = HttpConstants.REPONSE_CODE;
        try {
            //sending request to server
            DataOutputStream dataOutStream = new DataOutputStream(httpsConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dataOutStream, "UTF-8"));
            writer.write(urlParameters.toString());
            writer.flush();
            writer.close();

            //Get Response
            InputStream dataInStream = httpsConnection.getInputStream();

            // For error statuses such as 4xx or 5xx, getInputStream throws IOException, which
            // sends control to the IOException branch below.
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(dataInStream, "UTF-8"));
            String line;
            while ((line = bufferReader.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            bufferReader.close();

            //getting responseCode
            responseCode = httpsConnection.getResponseCode();
            // handle any issues
            if (responseCode == 200) {
                Logger.log(HttpClientUtil.class, "response json: " + response);
                HttpResponseObject responseObject = new HttpResponseObject(response.toString(), responseCode);
                return responseObject;
            } else {
                Logger.log(HttpClientUtil.class, "Unexpected HTTP status: " + responseCode);
            }
            if (dataInStream != null) {
                dataInStream.close();
            }
            // Reached only for a non-200 status whose reply stream could still be read.
            HttpResponseObject responseObject = new HttpResponseObject(HttpConstants.EMPTY_RESPONSE, responseCode);
            return responseObject;
        } catch (IOException e) {
            // on failure, take the status code of the failed request itself
            try {
                // Reading the status can itself fail, for example when the server was never
                // reached; control then falls through to the final return with code 0.
                responseCode = httpsConnection.getResponseCode();
                Logger.log(HttpClientUtil.class, "response code ", httpsConnection.getResponseCode());
                HttpResponseObject responseObject = new HttpResponseObject(HttpConstants.EMPTY_RESPONSE, responseCode);
                return responseObject;
            } catch (IOException ioException) {
                Logger.log(HttpClientUtil.class, "exception during sending/receiving the responses ", ioException);
            }
        } catch (Exception e) {
            Logger.log(HttpClientUtil.class, "exception during sending/receiving the responses ", e);
        }
        // The code is 0 unless a status was read before the exception.
        return new HttpResponseObject(HttpConstants.EMPTY_RESPONSE, responseCode);
    }

    /**
     * set the HttpsURLConnection attributes for sending and receiving the request and response.
     */
    private void setHttpsURLConnectionAttributes(HttpsURLConnection httpsConnection, String requestMethod, String requestProperty) {
        // Must run before the connection opens: setRequestMethod fails with ProtocolException once
        // connected, and setDoOutput(true) is what allows sendRequest to write the body.
        httpsConnection.setRequestProperty(USER_AGENT, Global.HTTP_USER_AGENT);
        try {
            httpsConnection.setRequestMethod(requestMethod);
        } catch (ProtocolException e) {
            Logger.log(HttpClientUtil.class, "exception setting protocol ", e);
        }
        httpsConnection.setRequestProperty("Content-Type", requestProperty);
        httpsConnection.setUseCaches(false);
        httpsConnection.setDoInput(true);
        httpsConnection.setDoOutput(true);
    }
}
