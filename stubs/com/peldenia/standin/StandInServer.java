/*
 * STAND-IN, NOT THE MAKER'S SERVER. The client speaks to its maker's server, which cannot be had;
 * this small program stands in for it on localhost, for tries and tests only (see
 * shared/notes/server.md). It keeps everything in memory and computes each answer from the
 * requests it has had. Its licence answers always refuse, and nothing makes them answer paid.
 */
package com.peldenia.standin;

import com.peldenia.encryption.EncryptionParams;
import com.peldenia.encryption.RSAEncryptionUtil;
import com.peldenia.encryption.PasswordBasedKeyDerivationFunction;
import com.peldenia.keeperdesktop.classes.SecurityQuestionAnswer;
import com.peldenia.util.URLSafeBase64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start for a user: {@code main(port [folder] [--2fa=email[:channel]] [--expired=email] [--enforce=email:names] [--invite=email] [--sso=domain] [--audit=email] [--old-backup=email]...)} writes {@code cacerts} and
 * {@code keeper.properties} into the folder (default {@code target}). Tests: {@link #start(int, Path)}.
 */
public class StandInServer {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static KeyStore keyStore;

	private interface Command {
		JSONObject run(JSONObject request, Account account) throws Exception;
	}

	private static final class Account {
		String email, encryptionParams, publicKey, encryptedPrivateKey;
		EncryptionParams verifier; // iterations, salt and the auth hash
		String question, answerHash, answerSalt, dataKeyBackup;
		int answerIterations;
		long dataKeyBackupDate; // seconds, 0 = none
		boolean emailVerified;
		final Set<String> deviceTokens = new HashSet<>();
	}

	private static final class Rec {
		String uid, owner, data = "", extra = "";
		JSONArray fileIds = new JSONArray();
		int version;
		long modified, rev, shareRev;
	}

	/** A user's key and rights to a record, or a folder's. */
	private static final class Access {
		String key;
		int keyType;
		boolean canEdit, canShare, owner;
		long rev;
		String pendingFrom; // the sharer, while the recipient has not accepted shares from them
	}

	private static final class Member {
		String key;
		int keyType;
		boolean manageRecords, manageUsers;
	}

	private static final class Folder {
		String uid, name = "";
		long rev;
		final Map<String, Member> users = new LinkedHashMap<>();
		final Map<String, Access> records = new LinkedHashMap<>();
		final Map<String, Member> teams = new LinkedHashMap<>();
	}

	private static final class Team {
		String uid, name, publicKey;
		final Set<String> users = new HashSet<>();
	}

	private final Map<String, Command> openCommands = new HashMap<>();
	private final Map<String, Command> authCommands = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Rec> records = new LinkedHashMap<>();
	private final Map<String, Map<String, Access>> access = new HashMap<>(); // email -> record uid -> access
	private final Map<String, Folder> folders = new LinkedHashMap<>();
	private final Map<String, Team> teams = new LinkedHashMap<>(); // none until something creates one
	private final Map<String, Set<String>> accepted = new HashMap<>(); // email -> sharers whose shares it accepted
	private final Map<String, Map<String, Long>> removals = new HashMap<>(); // email -> "r:uid"/"f:uid" -> rev
	private final Map<String, String> uploads = new HashMap<>(); // file id -> uploader
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, List<JSONObject>> backups = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>(); // purpose + email -> code
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Set<String> twoFactor = new HashSet<>();
	private final Set<String> expired = new HashSet<>(); // master password expired: login answers auth_expired
	private long rev;
	private int backupIds;

	private final HttpsServer server;
	private final PushServer pushServer; // wss, the url of get_push_info
	private final Map<String, String> pushIds = new HashMap<>(); // push url id -> email
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path trustStore;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		StandInServer s = start(port, Paths.get(args.length > 1 && !args[1].startsWith("--") ? args[1] : "target"));
		for (String arg : args) {
			if (arg.startsWith("--2fa=")) {
				String[] spec = arg.substring(6).split(":"); // EMAIL or EMAIL:channel (push, duo, ...)
				s.requireTwoFactor(spec[0], spec.length > 1 ? spec[1] : "email");
			}
			if (arg.startsWith("--expired=")) {
				s.expireMasterPassword(arg.substring(10));
			}
			if (arg.startsWith("--audit=")) {
				s.audit(arg.substring(8));
			}
			if (arg.startsWith("--old-backup=")) {
				s.ageDataKeyBackup(arg.substring(13));
			}
			if (arg.startsWith("--sso=")) {
				s.addSsoDomain(arg.substring(6));
			}
			if (arg.startsWith("--enforce=")) { // --enforce=EMAIL:restrict_export,restrict_offline_access,...
				s.enforce(arg.substring(10, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1).split(","));
			}
			if (arg.startsWith("--invite=")) {
				s.invite(arg.substring(9));
			}
		}
		log("listening on https://" + s.getHost() + "/ ; the client finds it through " + s.trustStore.getParent().resolve("keeper.properties").toAbsolutePath()
				+ " and " + s.trustStore.toAbsolutePath());
	}

	/**
	 * Starts the stand-in on localhost; port 0 picks a free one. Writes the trust store
	 * {@code cacerts} (JKS, password "changeit") and {@code keeper.properties} into the folder, or
	 * into a temporary one when it is null. One key pair serves every instance in a JVM.
	 */
	public static StandInServer start(int port, Path folder) throws Exception {
		return new StandInServer(port, folder == null ? Files.createTempDirectory("standin") : folder);
	}

	private StandInServer(int port, Path folder) throws Exception {
		KeyStore keys = keyStore();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
		pushServer = new PushServer(context);
		pushServer.start();
		pushServer.started.await();

		Files.createDirectories(folder);
		trustStore = folder.resolve("cacerts");
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("standin", keys.getCertificate("standin"));
		try (OutputStream out = Files.newOutputStream(trustStore)) {
			trust.store(out, PASSWORD);
		}
		Files.writeString(folder.resolve("keeper.properties"),
				"# Written by the stand-in server (stubs/); it is not the maker's server.\nkeeper.site=" + getHost() + "\n");

		openCommands.put("pre_register", this::preRegister);
		openCommands.put("register", this::register);
		openCommands.put("login", this::login);
		openCommands.put("ping", (r, a) -> ok());
		openCommands.put("sso_service_provider_list", this::ssoProviders);
		openCommands.put("send_key_verification_code", this::sendKeyVerificationCode);
		openCommands.put("get_data_key_backup", this::getDataKeyBackup);
		openCommands.put("send_verification_code", this::sendVerificationCode);
		openCommands.put("restore_list", this::restoreList);
		openCommands.put("restore", this::restore);
		openCommands.put("delete_backup", this::deleteBackup);
		authCommands.put("set_data_key_backup", this::setDataKeyBackup);
		authCommands.put("verify_security_q_and_a", this::verifySecurityQAndA);
		authCommands.put("change_master_password", this::changeMasterPassword);
		authCommands.put("account_summary", (r, a) -> ok().put("settings", settings(a).put("audit", audited.contains(a.email)))
				.put("license", new JSONObject().put("account_type", audited.contains(a.email) ? 2 : 0)));
		authCommands.put("send_email_verification_code", (r, a) -> {
			code("e-mail verification", a.email);
			return ok();
		});
		authCommands.put("verify_email", this::verifyEmail);
		authCommands.put("get_push_info", (r, a) -> ok().put("url", pushUrl(a.email)));
		authCommands.put("set_user_report_parameters", this::setUserReportParameters);
		authCommands.put("audit_event_client_logging", this::auditEventClientLogging);
		authCommands.put("get_devices", this::getDevices);
		authCommands.put("transfer_device", this::transferDevice);
		authCommands.put("sync_down", this::syncDown);
		authCommands.put("record_update", pushing(this::recordUpdate));
		authCommands.put("shared_folder_update", pushing(this::sharedFolderUpdate));
		authCommands.put("get_available_teams", this::availableTeams);
		authCommands.put("team_get_keys", this::teamKeys);
		authCommands.put("public_key", this::publicKey);
		authCommands.put("get_share_auto_complete", this::shareAutoComplete);
		authCommands.put("get_records", this::getRecords);
		authCommands.put("record_share_update", pushing(this::recordShareUpdate));
		authCommands.put("accept_share", pushing(this::acceptShare));
		authCommands.put("cancel_share", pushing(this::cancelShare));
		authCommands.put("resend_share_invite", this::resendShareInvite);
		authCommands.put("request_upload", this::requestUpload);
		authCommands.put("request_download", this::requestDownload);
		authCommands.put("simple_backup", this::simpleBackup);
		authCommands.put("accept_enterprise_invite", this::acceptEnterpriseInvite);
		authCommands.put("decline_enterprise_invite", this::declineEnterpriseInvite);
		authCommands.put("resend_my_invite", this::resendMyInvite);
		authCommands.put("execute", this::execute);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** "localhost:port", the value for keeper.site or -Dproperties_override. */
	public String getHost() {
		return "localhost:" + getPort();
	}

	/** The trust store with the stand-in's certificate (JKS, password "changeit"). */
	public Path getTrustStore() {
		return trustStore;
	}

	/** Logins of this account (registered now or later) then need a code from the log. */
	public synchronized void requireTwoFactor(String email) {
		twoFactor.add(email.toLowerCase());
	}

	/** Logins of this account then answer auth_expired until change_master_password. */
	public synchronized void expireMasterPassword(String email) {
		expired.add(email.toLowerCase());
	}

	/** The last verification code written to the log for this account, or null. */
	public synchronized String lastCode(String email) {
		return lastCodes.get(email.toLowerCase());
	}

	public void stop() {
		server.stop(0);
		try {
			pushServer.stop();
		} catch (InterruptedException e) {
			log("error: " + e);
		}
		executor.shutdownNow();
	}

	private static synchronized KeyStore keyStore() throws Exception {
		if (keyStore == null) {
			Path dir = Files.createTempDirectory("standin-key");
			Path file = dir.resolve("standin.p12");
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", file.toString(),
					"-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
					.redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(file)) {
				keys.load(in, PASSWORD);
			}
			Files.delete(file);
			Files.delete(dir);
			keyStore = keys;
		}
		return keyStore;
	}

	private static void log(String message) {
		System.out.println("[stand-in] " + message);
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.equals("/api/v2/") || path.equals("/api/v2")) {
				if (!"POST".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(405, -1);
				} else {
					reply(exchange, 200, "application/json; charset=UTF-8", api(new String(body, StandardCharsets.UTF_8)).toString());
				}
			} else if (path.equals("/emergency_check")) {
				reply(exchange, 200, "application/json", licenceRefusal().put("unauthorized_device", unauthorizedDevice(body)).toString());
			} else if (path.equals("/get_best")) {
				reply(exchange, 200, "application/json", "{\"best_code\":\"\"}");
			} else if (path.equals("/freelicense")) {
				reply(exchange, 200, "text/xml", "<result>expired</result><license_key></license_key>");
			} else if (path.startsWith("/desktop/desktop_version") && path.endsWith(".txt")) {
				reply(exchange, 200, "text/plain", "version2=" + clientVersion() + "\n");
			} else if (path.startsWith("/upload/") && "POST".equals(exchange.getRequestMethod())) {
				boolean stored = storeUpload(path.substring(8), exchange.getRequestHeaders().getFirst("Content-Type"), body);
				exchange.sendResponseHeaders(stored ? 201 : 404, -1);
			} else if (path.startsWith("/sso/")) {
				ssoPage(exchange, path, body);
			} else if (path.startsWith("/download/")) {
				byte[] file;
				synchronized (this) {
					file = files.get(path.substring(10));
				}
				if (file == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					exchange.sendResponseHeaders(200, file.length);
					exchange.getResponseBody().write(file);
				}
			} else {
				// Libraries, installers, update payloads and notices: not hosted here.
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			log("error: " + e);
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** The client's own version from build.properties on the classpath, as Global maps it. */
	private static String clientVersion() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("build.properties")) {
			if (in != null) {
				properties.load(in);
			}
		}
		String version = properties.getProperty("keeper.version", "");
		if (version.contains("$")) {
			return "dev";
		}
		return "@version@".equals(version) ? "10.3.1" : version; // Global.DEFAULT_VERSION_FOR_DEVELOPMENT
	}

	/** Always the well-formed refusal of versions.md §4; no switch changes it. */
	private static JSONObject licenceRefusal() {
		return new JSONObject().put("subscription_active", "no").put("free_trial", "no").put("file_plan_active", "no")
				.put("can_upload_files", "no").put("can_download_files", "no").put("can_view_files", "yes")
				.put("cp_id", "expired_desktop").put("unauthorized_device", "no").put("after_login_lockout", "no")
				.put("license_type", "0").put("best_code", "").put("files_plan", new JSONObject().put("id", 0))
				.put("after_login_title", "Subscription expired")
				.put("after_login_message", "This stand-in server has no subscriptions to offer.")
				.put("after_login_buy", "Buy").put("after_login_cancel", "Later")
				.put("in_app_title1", "Subscription expired")
				.put("in_app_message1", "This stand-in server has no subscriptions to offer.")
				.put("in_app_buy", "Buy").put("in_app_cancel", "Cancel")
				.put("upsell_message", "Subscription expired").put("upsell_button", "Renew");
	}

	/** Keeps the "file" part of a multipart upload for a file id that request_upload handed out. */
	private synchronized boolean storeUpload(String id, String contentType, byte[] body) {
		if (!uploads.containsKey(id) || contentType == null || !contentType.contains("boundary=")) {
			return false;
		}
		byte[] end = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		int part = indexOf(body, "name=\"file\"".getBytes(StandardCharsets.ISO_8859_1), 0);
		int start = part < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
		int stop = start < 0 ? -1 : indexOf(body, end, start + 4);
		if (stop < 0) {
			return false;
		}
		byte[] file = new byte[stop - start - 4];
		System.arraycopy(body, start + 4, file, 0, file.length);
		files.put(id, file);
		uploads.remove(id);
		log("stored file " + id + " (" + file.length + " bytes)");
		return true;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- Push (websocket) ----

	/** The push endpoint: a connection to /push/ID belongs to the account that ID was handed to. */
	private final class PushServer extends WebSocketServer {
		private final CountDownLatch started = new CountDownLatch(1);

		PushServer(SSLContext context) {
			super(new InetSocketAddress("localhost", 0));
			setWebSocketFactory(new DefaultSSLWebSocketServerFactory(context));
			setReuseAddr(true);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket socket, ClientHandshake handshake) {
			synchronized (StandInServer.this) {
				String id = socket.getResourceDescriptor().replaceFirst("^/push/", "");
				socket.setAttachment(pushIds.get(id));
				log("push connection opened for " + socket.getAttachment());
				onPushOpen(id, socket.getAttachment());
			}
		}

		@Override
		public void onClose(WebSocket socket, int code, String reason, boolean remote) {
		}

		@Override
		public void onMessage(WebSocket socket, String message) {
		}

		@Override
		public void onError(WebSocket socket, Exception e) {
			log("push error: " + e);
		}
	}

	/** A push url for the account, as get_push_info hands it out. */
	private String pushUrl(String email) {
		String id = newId();
		pushIds.put(id, email);
		return "wss://localhost:" + pushServer.getPort() + "/push/" + id;
	}

	/** Sends the event to every push connection of the account. */
	private void push(String email, JSONObject event) {
		for (WebSocket socket : pushServer.getConnections()) {
			if (email.equals(socket.getAttachment()) && socket.isOpen()) {
				log("push to " + email + ": " + event);
				socket.send(event.toString());
			}
		}
	}

	/** Called when a push connection opens. */
	private void onPushOpen(String id, String email) {
		if (twoFactorPushIds.remove(id)) {
			approve(email);
		}
	}

	// ---- two-factor ----

	private final Map<String, String> twoFactorChannels = new HashMap<>(); // email -> channel, when not e-mail
	private final Set<String> twoFactorPushIds = new HashSet<>(); // ids of the push urls handed out with need_totp
	private final Map<String, String> approvals = new HashMap<>(); // email -> code the user's other device sends

	/**
	 * Logins of this account then need a code, asked for in the channel: "email", "sms", "voice",
	 * "google" (the code is in the log), "push" (the stand-in plays the user's other device: it sends
	 * the code over the push url of the need_totp answer once the client connects) or "duo" (the
	 * stand-in plays Duo: a push or call is approved and its code sent the same way, a text
	 * message is the code in the log).
	 */
	public synchronized void requireTwoFactor(String email, String channel) {
		twoFactorChannels.put(email.toLowerCase(), "two_factor_channel_" + channel);
		requireTwoFactor(email);
	}

	/** twoFactorRefusal for a login, asking in the account's channel. */
	private JSONObject twoFactorLogin(Account account, JSONObject request) {
		JSONObject refusal = twoFactorRefusal(account, request.optString("2fa_type"), request.optString("2fa_token"));
		String channel = twoFactorChannels.get(account.email);
		if (refusal == null || !refusal.has("channel") || channel == null) {
			return refusal;
		}
		refusal.put("channel", channel);
		if (channel.equals("two_factor_channel_push") || channel.equals("two_factor_channel_duo")) {
			String url = pushUrl(account.email);
			twoFactorPushIds.add(url.substring(url.lastIndexOf('/') + 1));
			refusal.put("url", url).putOpt("phone", channel.equals("two_factor_channel_duo") ? "555-0100" : null);
		}
		String mode = request.optString("2fa_mode"); // Duo: push, sms (the code in the log) or phone
		if (!mode.isEmpty()) {
			log("Duo " + mode + " for " + account.email);
		}
		if (channel.equals("two_factor_channel_push") || mode.equals("push") || mode.equals("phone")) {
			approvals.put(account.email, codes.get("two-factor " + account.email));
		}
		if (mode.equals("push") || mode.equals("phone")) {
			approve(account.email); // Duo: the client listens on the url of the first answer already
		}
		return refusal;
	}

	/** The user approves on the other device a moment later: it sends the code to the account's push connections. */
	private void approve(String email) {
		String code = approvals.remove(email);
		if (code != null) {
			executor.execute(() -> {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (this) {
					push(email, new JSONObject().put("event", "received_totp").put("passcode", code));
				}
			});
		}
	}

	// ---- JSON API ----

	private synchronized JSONObject api(String body) {
		JSONObject request;
		try {
			request = new JSONObject(body);
		} catch (JSONException e) {
			return fail("Invalid request", "The request is not a JSON object");
		}
		String command = request.optString("command");
		try {
			if (openCommands.containsKey(command)) {
				return openCommands.get(command).run(request, null);
			}
			if (!authCommands.containsKey(command)) {
				return fail("Invalid request", "Unknown command: " + command);
			}
			String email = sessions.get(request.optString("session_token"));
			if (email == null || !email.equalsIgnoreCase(request.optString("username"))) {
				return fail("auth_failed", "The session is not valid; log in again");
			}
			return authCommands.get(command).run(request, accounts.get(email));
		} catch (Exception e) {
			log(command + " failed: " + e);
			return fail("Invalid request", String.valueOf(e.getMessage()));
		}
	}

	private static JSONObject ok() {
		return new JSONObject().put("result", "success").put("message", "");
	}

	private static JSONObject fail(String code, String message) {
		return new JSONObject().put("result", "fail").put("result_code", code).put("message", message);
	}

	private static String newId() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return URLSafeBase64.encode(bytes);
	}

	private String code(String purpose, String email) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(purpose + " " + email, code);
		lastCodes.put(email, code);
		// Codes are only written to this log and never sent by e-mail, text message or call,
		// unlike a real account service; tests read the newest one through lastCode.
		log(purpose + " code for " + email + ": " + code);
		return code;
	}

	private boolean codeMatches(String purpose, String email, String given) {
		return !given.isEmpty() && given.equals(codes.get(purpose + " " + email));
	}

	private static boolean includes(JSONObject request, String name) {
		JSONArray include = request.optJSONArray("include");
		for (int i = 0; include != null && i < include.length(); i++) {
			if (name.equals(include.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> objects(JSONObject request, String name) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = request.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/** A hash (URL-safe Base64) equal to the stored one, or a plain answer that hashes to it. */
	private static boolean answerMatches(String given, String salt, int iterations, String hash) {
		byte[] stored = URLSafeBase64.decode(hash == null ? "" : hash);
		if (stored.length == 0) {
			return false;
		}
		if (MessageDigest.isEqual(URLSafeBase64.decode(given), stored)) {
			return true;
		}
		return iterations > 0 && MessageDigest.isEqual(SecurityQuestionAnswer.generateAuthVerifier(given.toCharArray(),
				URLSafeBase64.decode(salt), iterations).getPbkdf2Result(), stored);
	}

	private JSONObject settings(Account account) {
		return enterpriseSettings(account, new JSONObject().put("email_verified", account.emailVerified));
	}

	/** Null when the account has no two-factor or the code is right; else the reply asking for a code. */
	private JSONObject twoFactorRefusal(Account account, String type, String token) {
		if (!twoFactor.contains(account.email)) {
			return null;
		}
		if ("device_token".equals(type)) {
			return account.deviceTokens.contains(token) ? null : fail("invalid_device_token", "The device is not trusted");
		}
		if (codeMatches("two-factor", account.email, token)) {
			codes.remove("two-factor " + account.email);
			return null;
		}
		if (token.isEmpty() || !codes.containsKey("two-factor " + account.email)) {
			code("two-factor", account.email);
		}
		return fail(token.isEmpty() ? "need_totp" : "invalid_totp", "Enter the code sent to your e-mail")
				.put("channel", "two_factor_channel_email");
	}

	// ---- account ----

	private JSONObject preRegister(JSONObject request, Account none) {
		Account account = accounts.get(request.optString("email").toLowerCase());
		if (account == null) {
			return fail("Failed_to_find_user", "No account for this e-mail address");
		}
		JSONObject reply = ok().put("result_code", "Found_user_by_email");
		if (includes(request, "security")) {
			reply.put("security", new JSONObject().put("security_question", account.question)
					.put("security_answer_salt", account.answerSalt).put("security_answer_iterations", account.answerIterations)
					.putOpt("data_key_backup_date", account.dataKeyBackupDate > 0 ? account.dataKeyBackupDate : null));
		}
		return reply;
	}

	private JSONObject register(JSONObject request, Account none) {
		String email = request.getString("email").toLowerCase();
		if (accounts.containsKey(email)) {
			return fail("Email_already_taken", "An account with this e-mail address exists already");
		}
		if (request.has("from_sp") && !ssoRegistration(email, request.optString("verification_code"))) {
			return fail("invalid_verification_code", "The identity provider did not send this registration");
		}
		Account account = new Account();
		account.email = email;
		account.verifier = new EncryptionParams(URLSafeBase64.decode(request.getString("auth_verifier")));
		account.encryptionParams = request.getString("encryption_params");
		account.publicKey = request.getString("public_key");
		account.encryptedPrivateKey = request.getString("encrypted_private_key");
		account.question = request.optString("security_question");
		account.answerHash = request.optString("security_answer_hash");
		account.answerSalt = request.optString("security_answer_salt");
		account.answerIterations = request.optInt("security_answer_iterations");
		accounts.put(email, account);
		log("registered " + email + (request.has("install_referrer") ? ", install referrer " + request.getString("install_referrer") : ""));
		referrers.put(email, request.optString("install_referrer", null));
		return ok();
	}

	private JSONObject login(JSONObject request, Account none) {
		Account account = accounts.get(request.optString("username").toLowerCase());
		if (account == null) {
			return fail("Failed_to_find_user", "No account for this e-mail address");
		}
		if (!request.has("auth_response")) {
			return fail("auth_response_needed", "Prove the master password")
					.put("salt", URLSafeBase64.encode(account.verifier.getSalt())).put("iterations", account.verifier.getIterations());
		}
		if (!MessageDigest.isEqual(URLSafeBase64.decode(request.getString("auth_response")), account.verifier.getEncryptedDataKey())) {
			return fail("auth_failed", "The master password is not correct");
		}
		JSONObject refusal = twoFactorLogin(account, request);
		if (refusal != null) {
			return refusal;
		}
		String token = newId();
		sessions.put(token, account.email);
		ageBackup(account);
		if (expired.contains(account.email)) {
			// the session serves only change_master_password; the keys let the client re-wrap its data key
			return fail("auth_expired", "The master password has expired; choose a new one").put("session_token", token)
					.put("keys", new JSONObject().put("encryption_params", account.encryptionParams));
		}
		String deviceToken = twoFactor.contains(account.email) ? newId() : null; // what lets the next login skip the code
		if (deviceToken != null) {
			account.deviceTokens.add(deviceToken);
		}
		JSONObject reply = ok().put("session_token", token).put("device_token", deviceToken).put("dt_scope", "expiration")
				.put("settings", settings(account)).putOpt("enforcements", includes(request, "enforcements") ? enforcements(account) : null);
		if (includes(request, "keys")) {
			reply.put("keys", new JSONObject().put("encryption_params", account.encryptionParams)
					.put("encrypted_private_key", account.encryptedPrivateKey)
					.putOpt("data_key_backup_date", account.dataKeyBackupDate > 0 ? account.dataKeyBackupDate : null));
		}
		log("login " + account.email);
		return reply;
	}

	private JSONObject setDataKeyBackup(JSONObject request, Account account) {
		account.question = request.getString("security_question");
		account.answerHash = request.getString("security_answer_hash");
		account.answerSalt = request.getString("security_answer_salt");
		account.answerIterations = request.getInt("security_answer_iterations");
		account.dataKeyBackup = request.getString("data_key_backup");
		account.dataKeyBackupDate = System.currentTimeMillis() / 1000;
		return ok();
	}

	private JSONObject verifySecurityQAndA(JSONObject request, Account account) {
		String answer = request.has("security_answer_hash") ? request.getString("security_answer_hash") : request.optString("security_answer");
		return answerMatches(answer, account.answerSalt, account.answerIterations, account.answerHash)
				? ok() : fail("security_q_and_a_failure", "The answer to the security question is not correct");
	}

	private JSONObject sendKeyVerificationCode(JSONObject request, Account none) {
		return sendCode(request, "account recovery");
	}

	/** Logs a new code of the given purpose for the e-mail address the request names, if it has an account. */
	private JSONObject sendCode(JSONObject request, String purpose) {
		String email = request.optString("email").toLowerCase();
		if (!accounts.containsKey(email)) {
			return fail("Failed_to_find_user", "No account for this e-mail address");
		}
		code(purpose, email);
		return ok();
	}

	private JSONObject getDataKeyBackup(JSONObject request, Account none) {
		Account account = accounts.get(request.optString("email").toLowerCase());
		if (account == null) {
			return fail("Failed_to_find_user", "No account for this e-mail address");
		}
		if (!codeMatches("account recovery", account.email, request.optString("verification_code"))) {
			return fail("invalid_verification_code", "The verification code is not correct");
		}
		if (!answerMatches(request.optString("security_answer_hash"), account.answerSalt, account.answerIterations, account.answerHash)) {
			return fail("security_q_and_a_failure", "The answer to the security question is not correct");
		}
		JSONObject refusal = twoFactorRefusal(account, "one_time", request.optString("2fa_token"));
		if (refusal != null) {
			return refusal;
		}
		if (account.dataKeyBackup == null) {
			return fail("no_data_key_backup", "This account has no backup of its data key");
		}
		String token = newId();
		sessions.put(token, account.email);
		return ok().put("session_token", token).put("data_key_backup", account.dataKeyBackup)
				.put("encrypted_private_key", account.encryptedPrivateKey)
				.put("keys", new JSONObject().put("encryption_params", account.encryptionParams));
	}

	private JSONObject changeMasterPassword(JSONObject request, Account account) {
		account.verifier = new EncryptionParams(URLSafeBase64.decode(request.getString("auth_verifier")));
		account.encryptionParams = request.getString("encryption_params");
		expired.remove(account.email);
		log("master password changed for " + account.email);
		return ok();
	}

	private JSONObject verifyEmail(JSONObject request, Account account) {
		if (!codeMatches("e-mail verification", account.email, request.optString("verification_code"))) {
			return fail("invalid_verification_code", "The verification code is not correct");
		}
		account.emailVerified = true;
		return ok();
	}

	// ---- enterprise ----

	private static final String ENTERPRISE = "Stand-In Enterprise";
	private static final String ROLE_ID = "1"; // the admin role that share_account_to names
	private final Map<String, Set<String>> enforcements = new HashMap<>(); // email -> its enterprise's enforcements
	private final Set<String> invited = new HashSet<>(); // invited to the enterprise until accepted or declined
	private final Map<String, String> transferKeys = new HashMap<>(); // email -> its data key encrypted to the role
	private RSAEncryptionUtil.KeyBytesPair roleKeys;

	/**
	 * Puts the account (registered now or later) in the enterprise with these enforcements:
	 * restrict_offline_access and restrict_sharing_all (the login answer's enforcements),
	 * restrict_export (settings.disallowExport), require_two_factor (settings.twoFactorRequired while
	 * the account has no two-factor), transfer_account (settings.share_account_to until share_account).
	 */
	public synchronized void enforce(String email, String... names) {
		enforcements.computeIfAbsent(email.toLowerCase(), e -> new HashSet<>()).addAll(List.of(names));
	}

	/** Invites the account to the enterprise; the code that accepts it is written to the log. */
	public synchronized void invite(String email) {
		invited.add(email.toLowerCase());
		code("enterprise invitation", email.toLowerCase());
	}

	private boolean enforced(Account account, String name) {
		return enforcements.getOrDefault(account.email, Set.of()).contains(name);
	}

	/** The login answer's enforcements, null for an account neither in the enterprise nor invited. */
	private JSONObject enforcements(Account account) {
		if (!enforcements.containsKey(account.email) && !invited.contains(account.email)) {
			return null;
		}
		return new JSONObject().put("restrict_offline_access", enforced(account, "restrict_offline_access"))
				.put("restrict_sharing_all", enforced(account, "restrict_sharing_all")).put("restrict_export", enforced(account, "restrict_export"))
				.putOpt("enterprise_invited", invited.contains(account.email) ? ENTERPRISE : null);
	}

	/** The account settings (login and account_summary) that the enforcements set. */
	private JSONObject enterpriseSettings(Account account, JSONObject settings) {
		if (enforced(account, "restrict_export")) {
			settings.put("disallowExport", true);
		}
		if (enforced(account, "require_two_factor") && !twoFactor.contains(account.email)) {
			settings.put("twoFactorRequired", true);
		}
		if (enforced(account, "transfer_account")) {
			if (roleKeys == null) {
				roleKeys = RSAEncryptionUtil.generateKeyPair();
			}
			settings.put("share_account_to", new JSONArray().put(new JSONObject().put("role_id", Long.parseLong(ROLE_ID))
					.put("public_key", URLSafeBase64.encode(roleKeys.publicKey))))
					.put("must_perform_account_share_by", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
		}
		return settings;
	}

	private JSONObject acceptEnterpriseInvite(JSONObject request, Account account) {
		if (!invited.contains(account.email)) {
			return fail("no_invitation", "This account has no invitation to an enterprise");
		}
		if (!codeMatches("enterprise invitation", account.email, request.optString("verification_code"))) {
			return fail("invalid_verification_code", "The verification code is not correct");
		}
		invited.remove(account.email);
		enforcements.putIfAbsent(account.email, new HashSet<>());
		log(account.email + " joined " + ENTERPRISE);
		return ok();
	}

	private JSONObject declineEnterpriseInvite(JSONObject request, Account account) {
		if (!invited.remove(account.email)) {
			return fail("no_invitation", "This account has no invitation to an enterprise");
		}
		log(account.email + " declined the invitation of " + ENTERPRISE);
		return ok();
	}

	private JSONObject resendMyInvite(JSONObject request, Account account) {
		if (!invited.contains(account.email)) {
			return fail("no_invitation", "This account has no invitation to an enterprise");
		}
		code("enterprise invitation", account.email);
		return ok();
	}

	/** A batch of commands; only share_account (the account transfer to the enterprise's role) is known. */
	private JSONObject execute(JSONObject request, Account account) {
		JSONArray results = new JSONArray();
		for (JSONObject inner : objects(request, "requests")) {
			if (!"share_account".equals(inner.optString("command"))) {
				results.put(fail("Invalid request", "Unknown command: " + inner.optString("command")));
			} else if (!enforced(account, "transfer_account") || !ROLE_ID.equals(inner.optString("to_role_id"))) {
				results.put(fail("access_denied", "No account transfer to this role is asked for"));
			} else if (roleKey(inner.optString("transfer_key")).length != 32) {
				results.put(fail("invalid_transfer_key", "The transfer key is not a data key encrypted to the role's public key"));
			} else {
				transferKeys.put(account.email, inner.getString("transfer_key"));
				enforcements.get(account.email).remove("transfer_account");
				log("account of " + account.email + " transferred to role " + ROLE_ID);
				results.put(ok());
			}
		}
		return ok().put("results", results);
	}

	/** The transfer key decrypted with the role's private key; empty when it does not decrypt. */
	private byte[] roleKey(String transferKey) {
		try {
			return RSAEncryptionUtil.decryptWithPrivateKey(roleKeys.privateKey, URLSafeBase64.decode(transferKey));
		} catch (RuntimeException e) {
			return new byte[0];
		}
	}

	// ---- records, shared folders, shares ----

	private Map<String, Access> rows(String email) {
		return access.computeIfAbsent(email, e -> new LinkedHashMap<>());
	}

	private void removed(String email, String key, long revision) {
		removals.computeIfAbsent(email, e -> new HashMap<>()).put(key, revision);
	}

	private void restored(String email, String key) {
		removals.getOrDefault(email, new HashMap<>()).remove(key);
	}

	private List<Folder> foldersOf(String email) {
		List<Folder> list = new ArrayList<>();
		for (Folder folder : folders.values()) {
			if (folder.users.containsKey(email)) {
				list.add(folder);
			}
		}
		return list;
	}

	private boolean may(String email, String uid, boolean edit) {
		Access row = rows(email).get(uid);
		if (row != null && row.pendingFrom == null && (row.owner || (edit ? row.canEdit : row.canShare))) {
			return true;
		}
		for (Folder folder : foldersOf(email)) {
			Access entry = folder.records.get(uid);
			if (entry != null && (edit ? entry.canEdit : entry.canShare)) {
				return true;
			}
		}
		return false;
	}

	private boolean visible(String email, String uid) {
		Access row = rows(email).get(uid);
		if (row != null && row.pendingFrom == null) {
			return true;
		}
		for (Folder folder : foldersOf(email)) {
			if (folder.records.containsKey(uid)) {
				return true;
			}
		}
		return false;
	}

	private boolean shared(String uid) {
		int users = 0;
		for (Map<String, Access> map : access.values()) {
			users += map.containsKey(uid) ? 1 : 0;
		}
		for (Folder folder : folders.values()) {
			users += folder.records.containsKey(uid) ? 2 : 0;
		}
		return users > 1;
	}

	private JSONObject syncDown(JSONObject request, Account account) {
		seeDevice(account.email, request.optString("device_id"), request.optString("device_name"));
		long since = request.optLong("revision");
		String me = account.email;
		JSONArray meta = new JSONArray(), sharedFolders = new JSONArray(), recordList = new JSONArray(), changes = new JSONArray();
		Set<String> send = new LinkedHashSet<>(), seen = new LinkedHashSet<>(), pending = new LinkedHashSet<>();
		for (Map.Entry<String, Access> entry : rows(me).entrySet()) {
			Access row = entry.getValue();
			if (row.pendingFrom != null) {
				pending.add(row.pendingFrom); // offered, not sent until accepted
				continue;
			}
			seen.add(entry.getKey());
			if (row.rev > since) {
				send.add(entry.getKey());
				meta.put(new JSONObject().put("record_uid", entry.getKey()).put("record_key_type", row.keyType).put("record_key", row.key)
						.put("can_edit", row.owner || row.canEdit).put("can_share", row.owner || row.canShare).put("owner", row.owner));
			}
		}
		for (Folder folder : foldersOf(me)) {
			seen.addAll(folder.records.keySet());
			if (folder.rev > since) {
				send.addAll(folder.records.keySet());
				Member member = folder.users.get(me);
				JSONArray folderRecords = new JSONArray(), users = new JSONArray(), folderTeams = new JSONArray();
				for (Map.Entry<String, Access> entry : folder.records.entrySet()) {
					folderRecords.put(new JSONObject().put("record_uid", entry.getKey()).put("record_key", entry.getValue().key)
							.put("can_edit", entry.getValue().canEdit).put("can_share", entry.getValue().canShare));
				}
				for (Map.Entry<String, Member> entry : folder.users.entrySet()) {
					users.put(new JSONObject().put("username", entry.getKey()).put("manage_records", entry.getValue().manageRecords)
							.put("manage_users", entry.getValue().manageUsers));
				}
				for (Map.Entry<String, Member> entry : folder.teams.entrySet()) {
					folderTeams.put(new JSONObject().put("team_uid", entry.getKey()).put("name", teams.get(entry.getKey()).name)
							.put("manage_records", entry.getValue().manageRecords).put("manage_users", entry.getValue().manageUsers));
				}
				sharedFolders.put(new JSONObject().put("shared_folder_uid", folder.uid).put("key_type", member.keyType)
						.put("shared_folder_key", member.key).put("manage_records", member.manageRecords)
						.put("manage_users", member.manageUsers).put("name", folder.name).put("revision", folder.rev)
						.put("full_sync", true).put("records", folderRecords).put("users", users).put("teams", folderTeams));
			}
		}
		for (String uid : seen) {
			Rec rec = records.get(uid);
			if (rec.rev > since) {
				send.add(uid);
			} else if (rec.shareRev > since && !send.contains(uid)) {
				changes.put(new JSONObject().put("record_uid", uid).put("shared", shared(uid)));
			}
		}
		for (String uid : send) {
			Rec rec = records.get(uid);
			recordList.put(new JSONObject().put("record_uid", uid).put("data", rec.data).put("extra", rec.extra)
					.put("udata", new JSONObject().put("file_ids", rec.fileIds)).put("revision", rec.rev).put("version", rec.version)
					.put("shared", shared(uid)).put("client_modified_time", rec.modified));
		}
		JSONArray removedRecords = new JSONArray(), removedFolders = new JSONArray();
		if (since > 0) {
			for (Map.Entry<String, Long> entry : removals.getOrDefault(me, new HashMap<>()).entrySet()) {
				if (entry.getValue() > since) {
					(entry.getKey().startsWith("r:") ? removedRecords : removedFolders).put(entry.getKey().substring(2));
				}
			}
		}
		return ok().put("full_sync", since == 0).put("revision", rev).put("removed_records", removedRecords)
				.put("removed_shared_folders", removedFolders).put("shared_folders", sharedFolders)
				.put("record_meta_data", meta).put("records", recordList).put("sharing_changes", changes)
				.put("pending_shares_from", new JSONArray(pending));
	}

	private static JSONObject status(String uid, String status) {
		return new JSONObject().put("record_uid", uid).put("status", status).put("result_code", status);
	}

	private static JSONArray fileIds(JSONObject entry) {
		JSONObject udata = entry.optJSONObject("udata");
		JSONArray ids = udata == null ? null : udata.optJSONArray("file_ids");
		return ids == null ? new JSONArray() : ids;
	}

	private JSONObject recordUpdate(JSONObject request, Account account) {
		String me = account.email;
		long now = ++rev;
		JSONArray added = new JSONArray(), updated = new JSONArray(), deleted = new JSONArray(), dropped = new JSONArray();
		for (JSONObject entry : objects(request, "add_records")) {
			String uid = entry.getString("record_uid");
			Rec rec = records.get(uid);
			if (rec != null && !rec.owner.equals(me)) {
				added.put(status(uid, "record_uid_exists"));
				continue;
			}
			rec = new Rec();
			rec.uid = uid;
			rec.owner = me;
			rec.data = entry.optString("data");
			rec.extra = entry.optString("extra");
			rec.fileIds = fileIds(entry);
			rec.version = entry.optInt("version");
			rec.modified = entry.optLong("client_modified_time");
			rec.rev = now;
			records.put(uid, rec);
			Access row = new Access();
			row.key = entry.getString("record_key");
			row.keyType = 1;
			row.owner = row.canEdit = row.canShare = true;
			row.rev = now;
			rows(me).put(uid, row);
			restored(me, "r:" + uid);
			added.put(status(uid, "success"));
		}
		for (JSONObject entry : objects(request, "update_records")) {
			String uid = entry.getString("record_uid");
			Rec rec = records.get(uid);
			Access row = rows(me).get(uid);
			if (rec == null) {
				updated.put(status(uid, "doesnt_exist"));
			} else if (entry.has("record_key")) {
				// KEY: this user's copy of the record key, now wrapped with the data key.
				if (row == null) {
					updated.put(status(uid, "access_denied"));
					continue;
				}
				row.key = entry.getString("record_key");
				row.keyType = 1;
				row.rev = now;
				if (entry.has("data")) {
					rec.data = entry.getString("data");
					rec.version = entry.optInt("version");
					rec.rev = now;
				}
				updated.put(status(uid, "success"));
			} else if (!may(me, uid, true)) {
				updated.put(status(uid, "access_denied"));
			} else if (entry.optLong("revision") != rec.rev) {
				updated.put(status(uid, "out_of_sync"));
			} else {
				rec.data = entry.optString("data");
				rec.extra = entry.optString("extra");
				rec.fileIds = fileIds(entry);
				rec.version = entry.optInt("version");
				rec.modified = entry.optLong("client_modified_time");
				rec.rev = now;
				updated.put(status(uid, "success"));
			}
		}
		JSONArray deletes = request.optJSONArray("delete_records");
		for (int i = 0; deletes != null && i < deletes.length(); i++) {
			String uid = deletes.getString(i);
			Rec rec = records.get(uid);
			if (rec == null) {
				deleted.put(status(uid, "doesnt_exist"));
			} else if (!rec.owner.equals(me)) {
				deleted.put(status(uid, "access_denied"));
			} else {
				records.remove(uid);
				for (Map.Entry<String, Map<String, Access>> entry : access.entrySet()) {
					if (entry.getValue().remove(uid) != null) {
						removed(entry.getKey(), "r:" + uid, now);
					}
				}
				for (Folder folder : folders.values()) {
					if (folder.records.remove(uid) != null) {
						folder.rev = now;
					}
				}
				deleted.put(status(uid, "success"));
			}
		}
		JSONArray removes = request.optJSONArray("remove_records");
		for (int i = 0; removes != null && i < removes.length(); i++) {
			String uid = removes.getString(i);
			Access row = rows(me).get(uid);
			if (row == null) {
				dropped.put(status(uid, "doesnt_exist"));
			} else if (row.owner) {
				dropped.put(status(uid, "access_denied"));
			} else {
				rows(me).remove(uid);
				removed(me, "r:" + uid, now);
				records.get(uid).shareRev = now;
				dropped.put(status(uid, "success"));
			}
		}
		return ok().put("revision", now).put("add_records", added).put("update_records", updated)
				.put("delete_records", deleted).put("remove_records", dropped);
	}

	/** Adds a status to the reply only when it is not a success, so a clean save shows no results panel. */
	private static void folderStatus(JSONObject reply, String array, String idName, String id, String status) {
		if (!"success".equals(status)) {
			if (!reply.has(array)) {
				reply.put(array, new JSONArray());
			}
			reply.getJSONArray(array).put(new JSONObject().put(idName, id).put("status", status));
		}
	}

	private JSONObject sharedFolderUpdate(JSONObject request, Account account) {
		String me = account.email, uid = request.getString("shared_folder_uid");
		Folder folder = folders.get(uid);
		if (folder == null && !"add".equals(request.optString("operation"))) {
			return fail("doesnt_exist", "The shared folder does not exist");
		}
		long now = ++rev;
		if (folder == null) {
			folder = new Folder();
			folder.uid = uid;
			folders.put(uid, folder);
		} else {
			Member member = folder.users.get(me);
			if (member == null) {
				return fail("access_denied", "You are not a member of this shared folder");
			}
			folder.rev = now;
			if ("delete".equals(request.optString("operation"))) {
				// Deleted for everyone by a full manager, else only the caller leaves.
				for (String user : member.manageUsers && member.manageRecords ? new ArrayList<>(folder.users.keySet()) : List.of(me)) {
					folder.users.remove(user);
					removed(user, "f:" + uid, now);
				}
				if (folder.users.isEmpty()) {
					folders.remove(uid);
				}
				for (String record : folder.records.keySet()) {
					records.get(record).shareRev = now;
				}
				return ok().put("revision", now);
			}
			boolean users = request.has("name") || request.has("add_users") || request.has("update_users") || request.has("remove_users")
					|| request.has("add_teams") || request.has("update_teams") || request.has("remove_teams");
			boolean folderRecords = request.has("name") || request.has("add_records") || request.has("update_records") || request.has("remove_records");
			if (users && !member.manageUsers || folderRecords && !member.manageRecords) {
				return fail("access_denied", "You may not make these changes to the shared folder");
			}
		}
		folder.rev = now;
		if (request.has("name")) {
			folder.name = request.getString("name");
		}
		JSONObject reply = ok().put("revision", now);
		for (JSONObject entry : objects(request, "add_users")) {
			String user = entry.getString("username").toLowerCase();
			if (!accounts.containsKey(user)) {
				folderStatus(reply, "add_users", "username", user, "invalid_user");
				continue;
			}
			Member member = new Member();
			member.key = entry.getString("shared_folder_key");
			member.keyType = user.equals(me) ? 1 : 2; // the caller's data key, or the user's RSA key
			member.manageRecords = entry.optBoolean("manage_records");
			member.manageUsers = entry.optBoolean("manage_users");
			folder.users.put(user, member);
			restored(user, "f:" + uid);
		}
		for (JSONObject entry : objects(request, "update_users")) {
			Member member = folder.users.get(entry.getString("username").toLowerCase());
			if (member == null) {
				folderStatus(reply, "update_users", "username", entry.getString("username"), "invalid_user");
			} else {
				member.manageRecords = entry.optBoolean("manage_records");
				member.manageUsers = entry.optBoolean("manage_users");
			}
		}
		for (JSONObject entry : objects(request, "remove_users")) {
			String user = entry.getString("username").toLowerCase();
			if (folder.users.remove(user) != null) {
				removed(user, "f:" + uid, now);
			}
		}
		for (JSONObject entry : objects(request, "add_records")) {
			String record = entry.getString("record_uid");
			if (!records.containsKey(record) || !folder.records.containsKey(record) && !may(me, record, false)) {
				folderStatus(reply, "add_records", "record_uid", record, "access_denied");
				continue;
			}
			Access row = new Access();
			row.key = entry.getString("record_key");
			row.canEdit = entry.optBoolean("can_edit");
			row.canShare = entry.optBoolean("can_share");
			folder.records.put(record, row);
			records.get(record).shareRev = now;
		}
		for (JSONObject entry : objects(request, "update_records")) {
			Access row = folder.records.get(entry.getString("record_uid"));
			if (row == null) {
				folderStatus(reply, "update_records", "record_uid", entry.getString("record_uid"), "access_denied");
			} else {
				row.canEdit = entry.optBoolean("can_edit");
				row.canShare = entry.optBoolean("can_share");
			}
		}
		for (JSONObject entry : objects(request, "remove_records")) {
			String record = entry.getString("record_uid");
			if (folder.records.remove(record) != null) {
				records.get(record).shareRev = now;
			}
		}
		for (String array : new String[] {"add_teams", "update_teams"}) {
			for (JSONObject entry : objects(request, array)) {
				String team = entry.optString("team_uid");
				boolean add = "add_teams".equals(array);
				Member member = add ? (teams.containsKey(team) ? new Member() : null) : folder.teams.get(team);
				if (member == null) {
					folderStatus(reply, array, "team_uid", team, "invalid_team");
					continue;
				}
				if (add) {
					member.key = entry.getString("shared_folder_key");
				}
				member.manageRecords = entry.optBoolean("manage_records");
				member.manageUsers = entry.optBoolean("manage_users");
				folder.teams.put(team, member);
			}
		}
		for (JSONObject entry : objects(request, "remove_teams")) {
			if (folder.teams.remove(entry.optString("team_uid")) == null) {
				folderStatus(reply, "remove_teams", "team_uid", entry.optString("team_uid"), "invalid_team");
			}
		}
		return reply;
	}

	/** The teams the caller belongs to. */
	private JSONObject availableTeams(JSONObject request, Account account) {
		JSONArray list = new JSONArray();
		for (Team team : teams.values()) {
			if (team.users.contains(account.email)) {
				list.put(new JSONObject().put("team_uid", team.uid).put("team_name", team.name));
			}
		}
		return ok().put("teams", list);
	}

	/** The public keys (type 3) of the named teams that exist. */
	private JSONObject teamKeys(JSONObject request, Account account) {
		JSONArray keys = new JSONArray(), uids = request.optJSONArray("teams");
		for (int i = 0; uids != null && i < uids.length(); i++) {
			Team team = teams.get(uids.getString(i));
			if (team != null) {
				keys.put(new JSONObject().put("team_uid", team.uid).put("type", 3).put("key", team.publicKey));
			}
		}
		return ok().put("keys", keys);
	}

	private JSONObject publicKey(JSONObject request, Account account) {
		Account owner = accounts.get(request.optString("key_owner").toLowerCase());
		return owner == null ? fail("Failed_to_find_user", "No account for " + request.optString("key_owner"))
				: ok().put("public_key", owner.publicKey);
	}

	private JSONObject shareAutoComplete(JSONObject request, Account account) {
		String prefix = request.optString("starts_with").toLowerCase();
		Set<String> with = new HashSet<>(), from = new HashSet<>();
		for (Map.Entry<String, Map<String, Access>> entry : access.entrySet()) {
			for (Map.Entry<String, Access> row : entry.getValue().entrySet()) {
				Rec rec = records.get(row.getKey());
				if (rec.owner.equals(account.email) && !entry.getKey().equals(account.email) && entry.getKey().startsWith(prefix)) {
					with.add(entry.getKey());
				} else if (entry.getKey().equals(account.email) && !row.getValue().owner && rec.owner.startsWith(prefix)) {
					from.add(rec.owner);
				}
			}
		}
		JSONArray withUsers = new JSONArray(), fromUsers = new JSONArray();
		with.forEach(email -> withUsers.put(new JSONObject().put("email", email)));
		from.forEach(email -> fromUsers.put(new JSONObject().put("email", email)));
		return ok().put("shares_with_users", withUsers).put("shares_from_users", fromUsers);
	}

	private JSONObject getRecords(JSONObject request, Account account) {
		JSONArray list = new JSONArray();
		for (JSONObject entry : objects(request, "records")) {
			String uid = entry.getString("record_uid");
			if (!records.containsKey(uid) || !visible(account.email, uid)) {
				continue;
			}
			JSONArray permissions = new JSONArray();
			for (Map.Entry<String, Map<String, Access>> user : access.entrySet()) {
				Access row = user.getValue().get(uid);
				if (row != null) {
					permissions.put(new JSONObject().put("username", user.getKey()).put("owner", row.owner && row.pendingFrom == null)
							.put("editable", row.owner || row.canEdit).put("shareable", row.owner || row.canShare)
							.put("awaiting_approval", row.pendingFrom != null));
				}
			}
			list.put(new JSONObject().put("record_uid", uid).put("user_permissions", permissions));
		}
		return ok().put("records", list);
	}

	private JSONObject recordShareUpdate(JSONObject request, Account account) {
		long now = ++rev;
		JSONArray adds = new JSONArray(), updates = new JSONArray(), removes = new JSONArray();
		for (JSONObject entry : objects(request, "add_shares")) {
			adds.put(share(entry, account.email, now, true));
		}
		for (JSONObject entry : objects(request, "update_shares")) {
			updates.put(share(entry, account.email, now, false));
		}
		for (JSONObject entry : objects(request, "remove_shares")) {
			String uid = entry.optString("record_uid"), to = entry.optString("to_username").toLowerCase();
			Rec rec = records.get(uid);
			Access row = rows(to).get(uid);
			String status = "access_denied";
			if (rec != null && rec.owner.equals(account.email) && row != null && !row.owner) {
				rows(to).remove(uid);
				removed(to, "r:" + uid, now);
				rec.shareRev = now;
				status = "success";
			}
			removes.put(new JSONObject().put("record_uid", uid).put("to_username", to).put("status", status).put("message", ""));
		}
		return ok().put("add_statuses", adds).put("update_statuses", updates).put("remove_statuses", removes);
	}

	/**
	 * One add or update share; a transfer makes the recipient owner and drops the old owner. A new
	 * share waits (pending_accept) until the recipient accepts shares from this sharer.
	 */
	private JSONObject share(JSONObject entry, String me, long now, boolean add) {
		String uid = entry.optString("record_uid"), to = entry.optString("to_username").toLowerCase();
		boolean transfer = entry.optBoolean("transfer");
		Rec rec = records.get(uid);
		Access row = rows(to).get(uid);
		String status;
		if (rec == null) {
			status = transfer ? "record_not_found" : "access_denied";
		} else if (!accounts.containsKey(to)) {
			status = "user_not_found";
		} else if (transfer ? !rec.owner.equals(me) : !may(me, uid, false)) {
			status = transfer ? "insufficient_permissions" : "not_allowed_to_share";
		} else if (add && row != null && !transfer) {
			status = "already_shared";
		} else if (!add && row == null) {
			status = transfer ? "not_shared" : "access_denied";
		} else {
			if (row == null) {
				row = new Access();
				row.key = entry.getString("record_key");
				row.keyType = 2;
				row.pendingFrom = accepted.getOrDefault(to, Set.of()).contains(me) ? null : me;
				rows(to).put(uid, row);
				restored(to, "r:" + uid);
			}
			if (transfer) {
				row.owner = row.canEdit = row.canShare = true;
				if (row.pendingFrom == null) { // else when the recipient accepts
					rows(me).remove(uid);
					removed(me, "r:" + uid, now);
					rec.owner = to;
				}
			} else {
				row.canEdit = entry.optBoolean("editable");
				row.canShare = entry.optBoolean("shareable");
			}
			row.rev = now;
			rec.shareRev = now;
			status = row.pendingFrom == null ? "success" : "pending_accept";
		}
		return new JSONObject().put("record_uid", uid).put("to_username", to).put("status", status).put("message", "");
	}

	private JSONObject cancelShare(JSONObject request, Account account) {
		long now = ++rev;
		boolean mine = request.has("to_email"); // the owner stops sharing with to_email, else the caller denies from_email
		String other = (mine ? request.getString("to_email") : request.optString("from_email")).toLowerCase();
		String owner = mine ? account.email : other, holder = mine ? other : account.email;
		for (Rec rec : records.values()) {
			Access row = rows(holder).get(rec.uid);
			if (row != null && (rec.owner.equals(owner) && !row.owner || other.equals(row.pendingFrom))) {
				rows(holder).remove(rec.uid);
				removed(holder, "r:" + rec.uid, now);
				rec.shareRev = now;
			}
		}
		return ok();
	}

	/** The caller accepts the shares waiting from from_email, and that sharer's later shares. */
	private JSONObject acceptShare(JSONObject request, Account account) {
		String from = request.optString("from_email").toLowerCase();
		long now = ++rev;
		accepted.computeIfAbsent(account.email, e -> new HashSet<>()).add(from);
		for (Map.Entry<String, Access> entry : rows(account.email).entrySet()) {
			Access row = entry.getValue();
			if (from.equals(row.pendingFrom)) {
				Rec rec = records.get(entry.getKey());
				row.pendingFrom = null;
				row.rev = now;
				rec.shareRev = now;
				if (row.owner) { // a waiting ownership transfer completes
					rows(rec.owner).remove(rec.uid);
					removed(rec.owner, "r:" + rec.uid, now);
					rec.owner = account.email;
				}
			}
		}
		return ok().put("result_code", "share_active");
	}

	private JSONObject resendShareInvite(JSONObject request, Account account) {
		String to = request.optString("to_email").toLowerCase();
		for (Access row : access.getOrDefault(to, new HashMap<>()).values()) {
			if (account.email.equals(row.pendingFrom)) {
				log("share invitation from " + account.email + " to " + to + " sent again");
				return ok();
			}
		}
		return fail("share_not_found", "No share to " + to + " waits to be accepted");
	}

	// ---- push events ----

	/**
	 * After the command, every account its change reaches gets one push (as PushNotification reads
	 * it): "sync"; a share waiting for the recipient "sharing_request", a share the recipient sees at
	 * once "sharing_notice"; the sharer, when the recipient accepts or denies, "share_accepted" or
	 * "share_denied". The request's "pt" names the device that made the change.
	 */
	private Command pushing(Command command) {
		return (request, account) -> {
			long before = rev;
			JSONObject reply = command.run(request, account);
			Map<String, JSONObject> events = new LinkedHashMap<>();
			for (String email : reached(before)) {
				events.put(email, new JSONObject().put("event", "sync").put("sync", true));
			}
			for (String array : new String[] {"add_statuses", "update_statuses"}) {
				for (JSONObject status : objects(reply, array)) {
					if ("pending_accept".equals(status.optString("status"))) {
						events.put(status.getString("to_username"), new JSONObject().put("event", "sharing_request")); // it starts a sync
					} else if ("success".equals(status.optString("status")) && "add_statuses".equals(array)) {
						events.put(status.getString("to_username"), new JSONObject().put("event", "sharing_notice")
								.put("sharer_email", account.email).put("sync", true));
					}
				}
			}
			String from = request.optString("from_email").toLowerCase(), name = request.optString("command");
			if (events.containsKey(from) && ("accept_share".equals(name) || "cancel_share".equals(name))) {
				events.put(from, new JSONObject().put("event", "accept_share".equals(name) ? "share_accepted" : "share_denied")
						.put("receiver_email", account.email).put("sync", true));
			}
			for (Map.Entry<String, JSONObject> event : events.entrySet()) {
				push(event.getKey(), event.getValue().putOpt("pt", request.optString("pt", null)));
			}
			return reply;
		};
	}

	/** The accounts that a sync_down from revision since would show something new. */
	private Set<String> reached(long since) {
		Set<String> emails = new LinkedHashSet<>();
		for (Map.Entry<String, Map<String, Long>> entry : removals.entrySet()) {
			if (entry.getValue().values().stream().anyMatch(removal -> removal > since)) {
				emails.add(entry.getKey());
			}
		}
		for (Map.Entry<String, Map<String, Access>> entry : access.entrySet()) {
			for (Map.Entry<String, Access> row : entry.getValue().entrySet()) {
				Rec rec = records.get(row.getKey());
				if (row.getValue().rev > since || row.getValue().pendingFrom == null && rec != null && (rec.rev > since || rec.shareRev > since)) {
					emails.add(entry.getKey());
				}
			}
		}
		for (Folder folder : folders.values()) {
			if (folder.rev > since || folder.records.keySet().stream().anyMatch(uid -> records.get(uid).rev > since || records.get(uid).shareRev > since)) {
				emails.addAll(folder.users.keySet());
			}
		}
		return emails;
	}

	// ---- reports and devices ----
	// An audited account is a business account (account_type 2) whose settings ask for audit: its client logs
	// each record it opens and sends password-strength reports. Devices are those seen in sync_down and in the
	// licence check; the first one holds the account's activation, the others are unauthorised until
	// transfer_device moves it to them.

	private final Set<String> audited = new HashSet<>();
	private final Map<String, List<JSONObject>> auditEvents = new HashMap<>(); // email -> item logs received
	private final Map<String, JSONObject> reports = new HashMap<>(); // email -> last set_user_report_parameters
	private final Map<String, String> referrers = new HashMap<>(); // email -> install_referrer of register
	private final Set<String> agedBackups = new HashSet<>(); // next login finds the data-key backup a year old
	private final Map<String, Map<String, JSONObject>> devices = new HashMap<>(); // email -> device uid -> device
	private final Map<String, String> activations = new HashMap<>(); // email -> uid of the device holding it

	/** The account (registered now or later) gets audit on and account_type 2 in account_summary. */
	public synchronized void audit(String email) {
		audited.add(email.toLowerCase());
	}

	/** The next login of this account answers a data-key backup date over a year back. */
	public synchronized void ageDataKeyBackup(String email) {
		agedBackups.add(email.toLowerCase());
	}

	/** The item logs audit_event_client_logging brought for this account. */
	public synchronized List<JSONObject> auditEvents(String email) {
		return new ArrayList<>(auditEvents.getOrDefault(email.toLowerCase(), new ArrayList<>()));
	}

	/** The last set_user_report_parameters request of this account, or null. */
	public synchronized JSONObject report(String email) {
		return reports.get(email.toLowerCase());
	}

	/** The install_referrer register carried for this account, or null. */
	public synchronized String installReferrer(String email) {
		return referrers.get(email.toLowerCase());
	}

	private void ageBackup(Account account) {
		if (account.dataKeyBackupDate > 0 && agedBackups.remove(account.email)) {
			account.dataKeyBackupDate -= 400L * 24 * 60 * 60;
			log("data-key backup of " + account.email + " dated " + new Date(account.dataKeyBackupDate * 1000));
		}
	}

	private JSONObject auditEventClientLogging(JSONObject request, Account account) {
		for (JSONObject item : objects(request, "item_logs")) {
			String type = item.getString("audit_event_type");
			JSONObject inputs = item.optJSONObject("inputs");
			auditEvents.computeIfAbsent(account.email, e -> new ArrayList<>()).add(item);
			log("audit " + account.email + " on device " + request.optString("device_id") + ": " + type + " " + (inputs == null ? "" : inputs));
		}
		return ok();
	}

	private JSONObject setUserReportParameters(JSONObject request, Account account) {
		JSONObject report = new JSONObject();
		for (String name : new String[]{"unique_record_passwords", "total_record_passwords", "weak_record_passwords", "strong_record_passwords"}) {
			report.put(name, request.getInt(name));
		}
		report.put("master_password_strength", request.getDouble("master_password_strength"));
		reports.put(account.email, report);
		log("password report of " + account.email + ": " + report);
		return ok();
	}

	private void seeDevice(String email, String uid, String name) {
		if (uid.isEmpty()) {
			return;
		}
		JSONObject device = devices.computeIfAbsent(email, e -> new LinkedHashMap<>()).computeIfAbsent(uid,
				u -> new JSONObject().put("platform", "desktop").put("activation_id", newId()));
		device.put("device_name", name);
		activations.putIfAbsent(email, uid);
	}

	/** "yes" when the licence check comes from a device of the account other than the one holding its activation. */
	private synchronized String unauthorizedDevice(byte[] body) {
		Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
		String email = form.getOrDefault("email", "").toLowerCase(), uid = form.getOrDefault("uid", "");
		if (!accounts.containsKey(email)) {
			return "no";
		}
		JSONObject device = devices.getOrDefault(email, new HashMap<>()).get(uid);
		seeDevice(email, uid, device == null ? form.getOrDefault("platform", "") : device.getString("device_name"));
		return uid.equals(activations.get(email)) ? "no" : "yes";
	}

	/** The device holding the account's activation: the one a transfer takes it from. */
	private JSONObject getDevices(JSONObject request, Account account) {
		JSONArray list = new JSONArray();
		if (activations.containsKey(account.email)) {
			list.put(devices.get(account.email).get(activations.get(account.email)));
		}
		return ok().put("devices", list);
	}

	private JSONObject transferDevice(JSONObject request, Account account) {
		JSONObject device = request.getJSONObject("new_device");
		String from = activations.get(account.email);
		if (from == null || !devices.get(account.email).get(from).getString("activation_id").equals(device.getString("activation_id"))) {
			return fail("invalid_activation", "No device of this account has that activation");
		}
		seeDevice(account.email, device.getString("uid"), device.getString("device_name"));
		activations.put(account.email, device.getString("uid"));
		String message = "The licence of " + devices.get(account.email).get(from).getString("device_name") + " moved to "
				+ device.getString("device_name");
		log("transfer_device for " + account.email + ": " + message);
		return ok().put("message", message);
	}

	// ---- files ----

	private JSONArray uploadSlots(int count, String email) {
		JSONArray slots = new JSONArray();
		for (int i = 0; i < count; i++) {
			String id = newId();
			uploads.put(id, email);
			slots.put(new JSONObject().put("file_id", id).put("url", "https://" + getHost() + "/upload/" + id)
					.put("max_size", 100L * 1024 * 1024).put("parameters", new JSONObject()));
		}
		return slots;
	}

	private JSONObject requestUpload(JSONObject request, Account account) {
		return ok().put("file_uploads", uploadSlots(request.optInt("file_count"), account.email))
				.put("thumbnail_uploads", uploadSlots(request.optInt("thumbnail_count"), account.email));
	}

	private JSONObject requestDownload(JSONObject request, Account account) {
		Rec rec = records.get(request.optString("record_uid"));
		if (rec == null || !visible(account.email, rec.uid)) {
			return fail("access_denied", "No access to this record");
		}
		JSONArray downloads = new JSONArray();
		JSONArray ids = request.getJSONArray("file_ids");
		for (int i = 0; i < ids.length(); i++) {
			String id = ids.getString(i);
			boolean held = files.containsKey(id) && rec.fileIds.toList().contains(id);
			downloads.put(held ? new JSONObject().put("success_status_code", 200).put("url", "https://" + getHost() + "/download/" + id)
					: new JSONObject().put("success_status_code", 404).put("message", "No such file"));
		}
		return ok().put("downloads", downloads);
	}

	// ---- backups ----

	private JSONObject simpleBackup(JSONObject request, Account account) {
		long now = System.currentTimeMillis();
		JSONObject backup = new JSONObject().put("id", ++backupIds).put("title", request.optString("title"))
				.put("num_records", request.optInt("num_records")).put("date_in_secs", now / 1000)
				.put("date_created", new Date(now).toString())
				.put("security_question", request.optString("security_question")).put("iterations", request.optInt("iterations"))
				.put("salt", request.optString("salt")).put("hash", request.optString("security_answer_hash"))
				.put("record_data", request.optString("record_data"));
		backups.computeIfAbsent(account.email, e -> new ArrayList<>()).add(backup);
		log("backup " + backup.getInt("id") + " stored for " + account.email);
		return ok();
	}

	private JSONObject sendVerificationCode(JSONObject request, Account none) {
		return sendCode(request, "backup restore");
	}

	private JSONObject restoreList(JSONObject request, Account none) {
		String email = request.optString("email").toLowerCase();
		if (!codeMatches("backup restore", email, request.optString("verification_code"))) {
			return fail("invalid_verification_code", "The verification code is not correct");
		}
		JSONArray list = new JSONArray();
		for (JSONObject backup : backups.getOrDefault(email, new ArrayList<>())) {
			JSONObject entry = new JSONObject();
			for (String key : new String[] {"id", "title", "num_records", "date_in_secs", "security_question", "iterations", "salt"}) {
				entry.put(key, backup.get(key));
			}
			list.put(entry);
		}
		return ok().put("backups", list);
	}

	/** The backup the request names, once its code and answer are right; else null. */
	private JSONObject backupFor(JSONObject request) {
		String email = request.optString("email").toLowerCase();
		if (!codeMatches("backup restore", email, request.optString("verification_code"))) {
			return null;
		}
		Object response = request.opt("security_question_response");
		String answer = "";
		if (response instanceof JSONArray) { // delete_backup sends the answer's characters
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < ((JSONArray) response).length(); i++) {
				text.append(((JSONArray) response).getString(i));
			}
			answer = text.toString();
		} else if (response != null) {
			answer = response.toString();
		}
		for (JSONObject backup : backups.getOrDefault(email, new ArrayList<>())) {
			if (backup.getInt("id") == request.optInt("backup_id")) {
				return answerMatches(answer, backup.getString("salt"), backup.getInt("iterations"), backup.getString("hash")) ? backup : null;
			}
		}
		return null;
	}

	private JSONObject restore(JSONObject request, Account none) {
		JSONObject backup = backupFor(request);
		if (backup == null) {
			return fail("restore_failed", "The code, the answer or the backup is not correct");
		}
		return ok().put("id", backup.getInt("id")).put("title", backup.getString("title")).put("date_created", backup.getString("date_created"))
				.put("num_records", backup.getInt("num_records")).put("record_data", backup.getString("record_data"));
	}

	private JSONObject deleteBackup(JSONObject request, Account none) {
		JSONObject backup = backupFor(request);
		if (backup == null) {
			return fail("delete_failed", "The code, the answer or the backup is not correct");
		}
		backups.get(request.optString("email").toLowerCase()).remove(backup);
		return ok();
	}

	// ---- SSO ----
	// The identity provider of each enterprise domain is a plain page on the stand-in: /sso/DOMAIN/login shows a
	// form for the e-mail (or, with the provider's session cookie, its answer); the answer is a page whose
	// script variable "token" hands the SSO panel the master password the provider keeps for that user
	// ("password"), a new one ("new_password": a new user's, or the next one once the server has expired the
	// current one) and, for a new user, the "verification_code" that register then carries with "from_sp".

	private final Set<String> ssoDomains = new LinkedHashSet<>();
	private final Map<String, String> ssoSessions = new HashMap<>(); // provider session cookie -> email
	private final Map<String, String> ssoPasswords = new HashMap<>(); // email -> master password the provider keeps
	private final Map<String, String> ssoPending = new HashMap<>(); // email -> new password not yet committed

	/** An enterprise domain that sso_service_provider_list names, with its identity provider here. */
	public synchronized void addSsoDomain(String domain) {
		ssoDomains.add(domain.toLowerCase());
	}

	private JSONObject ssoProviders(JSONObject request, Account none) {
		JSONArray providers = new JSONArray();
		for (String domain : ssoDomains) {
			providers.put(new JSONObject().put("name", domain).put("sp_url", "https://" + getHost() + "/sso/" + domain + "/login"));
		}
		return ok().put("service_providers", providers);
	}

	/** A register with from_sp is good when it carries the code the provider handed out with the new password. */
	private boolean ssoRegistration(String email, String code) {
		if (!codeMatches("SSO registration", email, code) || !ssoPending.containsKey(email)) {
			return false;
		}
		codes.remove("SSO registration " + email);
		ssoPasswords.put(email, ssoPending.remove(email));
		return true;
	}

	private void ssoPage(HttpExchange exchange, String path, byte[] body) throws IOException {
		String[] parts = path.split("/"); // "", "sso", domain, page
		String html;
		synchronized (this) {
			html = parts.length == 4 && ssoDomains.contains(parts[2]) ? ssoAnswer(exchange, parts[2], parts[3], new String(body, StandardCharsets.UTF_8)) : null;
		}
		if (html == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			reply(exchange, 200, "text/html; charset=UTF-8", "<html><head><title>" + parts[2] + " sign-in (stand-in)</title></head>" + html + "</html>");
		}
	}

	private String ssoAnswer(HttpExchange exchange, String domain, String page, String body) {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery()), form = form(body);
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		String email = null;
		for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
			email = cookie.startsWith("sso_session=") ? ssoSessions.get(cookie.substring(12)) : email;
		}
		if (page.equals("signin") && !form.getOrDefault("email", "").isBlank()) {
			email = form.get("email").trim().toLowerCase();
			String session = newId();
			ssoSessions.put(session, email);
			exchange.getResponseHeaders().add("Set-Cookie", "sso_session=" + session + "; Path=/sso/" + domain + "; Secure; HttpOnly");
		} else if (!page.equals("login") && !page.equals("signin")) {
			return null;
		} else if (page.equals("signin") || email == null || query.containsKey("relogin") || (query.containsKey("email") && !email.equalsIgnoreCase(query.get("email")))) {
			return "<body><h2>Sign in to " + domain + "</h2><form method=\"post\" action=\"signin\">E-mail <input name=\"email\" id=\"email\" size=\"30\">"
					+ " <input type=\"submit\" value=\"Sign in\"></form></body>";
		}
		String current = ssoPasswords.get(email), pending = ssoPending.get(email);
		if (query.containsKey("commit_password")) {
			Account account = accounts.get(email);
			if (pending != null && account != null && MessageDigest.isEqual(account.verifier.getEncryptedDataKey(), new PasswordBasedKeyDerivationFunction()
					.generateKey(pending.toCharArray(), account.verifier.getSalt(), account.verifier.getIterations(), 256))) {
				ssoPasswords.put(email, ssoPending.remove(email));
				log("SSO: " + domain + " committed the new master password of " + email);
			}
			return "<body><p>Done.</p></body>";
		}
		if (current == null && accounts.containsKey(email)) {
			return "<body><p>This account is not managed by " + domain + ".</p></body>";
		}
		JSONObject token = new JSONObject().put("result", "success").put("email", email).put("password", current);
		if (current == null || expired.contains(email) || "new_password".equals(query.get("action"))) {
			pending = pending == null ? newId() : pending;
			ssoPending.put(email, pending);
			token.put("new_password", pending);
			if (current == null) {
				token.put("password", pending).put("verification_code", code("SSO registration", email));
			}
		}
		log("SSO: " + domain + " signed in " + email);
		return "<script>var token = " + token + ";</script><body><p>Signed in.</p></body>";
	}

	/** The names and values of a form body or query string (application/x-www-form-urlencoded). */
	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			values.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}
}
