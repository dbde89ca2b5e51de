/*
 * Stand-in for the journal's sync server, which cannot be had. It serves the app's SyncService
 * (com.quavetro.journal3.SyncService) over plain HTTP with JSON bodies, on the loopback address:
 * accounts with passwords (register, log in, change, reset), each account's records per table with
 * the hash the app stores beside them, the media files, and a mail outbox file (outbox.txt in the
 * data folder) where it "mails" a reset sync password or a new access password.
 *
 * Start: mvn -q -f stubs/sync-server/pom.xml compile exec:java -Dexec.args="PORT DATADIR"
 *
 * Every request is a POST of a JSON object naming "account" and, but for resetSyncPassword, its
 * "password"; the path names the operation. Answers: 200 done, 400 malformed,
 * 403 unknown account or wrong password, 404 unknown operation, 409 account already registered.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncServer implements HttpHandler {

	private static final String TABLES = " tableAddressPool tableCategoryDiary tableEntryTemplate tableDiary tableMedia tableWeatherDiary ";
	private static final String PASSWORD_LETTERS = "abcdefghjkmnpqrstuvwxyz23456789";

	private final File dataDir;
	private final File stateFile;
	// account name -> {salt, password (SHA-256), revision, top: {table: highest id},
	//                  tables: {table: {id: record}, table + " deleted": {id: id} (the ids a push deleted)}}
	private final JSONObject accounts;
	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: SyncServer PORT DATADIR");
			System.exit(2);
		}
		SyncServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Sync server stand-in on http://" + server.getAddress().getHostString() + ":"
				+ server.getAddress().getPort() + "/ with data in " + args[1]);
	}

	/** Starts serving on the loopback address; port 0 takes a free one. */
	public static SyncServer start(int port, File dataDir) throws IOException, JSONException {
		return new SyncServer(port, dataDir);
	}

	private SyncServer(int port, File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		stateFile = new File(dataDir, "accounts.json");
		accounts = stateFile.exists() ? new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public InetSocketAddress getAddress() {
		return http.getAddress();
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		int status;
		try {
			JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			status = serve(exchange.getRequestURI().getPath().substring(1), request, answer);
			if (status == 200) {
				save();
			}
		} catch (JSONException | IllegalArgumentException e) {
			status = 400;
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private int serve(String operation, JSONObject request, JSONObject answer) throws JSONException, IOException {
		String name = request.getString("account");
		JSONObject account = accounts.optJSONObject(name);
		if ("register".equals(operation)) {
			String password = request.getString("password");
			if (account != null) {
				return 409;
			}
			if (name.isEmpty() || password.isEmpty()) {
				return 400;
			}
			account = new JSONObject().put("revision", 0).put("tables", new JSONObject()).put("top", new JSONObject());
			setPassword(account, password);
			accounts.put(name, account);
			return 200;
		}
		if (account == null) {
			return 403;
		}
		if ("resetSyncPassword".equals(operation)) {
			String password = newPassword();
			setPassword(account, password);
			mail(name, "Your new sync password", "Your sync password was reset. The new one is: " + password);
			return 200;
		}
		if (!digest(account.getString("salt") + request.getString("password")).equals(account.getString("password"))) {
			return 403;
		}
		switch (operation) {
		case "login":
			return 200;
		case "changePassword":
			String password = request.getString("newPassword");
			if (password.isEmpty()) {
				return 400;
			}
			setPassword(account, password);
			return 200;
		case "resetAccessPassword":
			String access = newPassword();
			mail(name, "Your new access password", "The journal's access password was reset. The new one is: " + access);
			answer.put("accessPassword", access);
			return 200;
		case "push":
			// On a copy, kept only when every record was taken.
			JSONObject copy = new JSONObject(account.toString());
			push(copy, name, table(request), request.getJSONArray("data"), answer);
			accounts.put(name, copy);
			return 200;
		case "summary":
			JSONArray list = new JSONArray();
			for (JSONObject record : sorted(records(account, table(request))).values()) {
				list.put(new JSONObject().put("id", record.getInt("id")).put("hash", record.getInt("hash")));
			}
			JSONArray gone = new JSONArray();
			for (Integer id : sorted(records(account, table(request) + " deleted")).keySet()) {
				gone.put(id);
			}
			answer.put("data", list).put("deleted", gone);
			return 200;
		case "fetch":
			JSONObject records = records(account, table(request));
			JSONArray ids = request.getJSONArray("ids"), data = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				if (records.has(String.valueOf(ids.getInt(i)))) {
					data.put(records.getJSONObject(String.valueOf(ids.getInt(i))));
				}
			}
			answer.put("data", data);
			return 200;
		case "missingFiles":
			JSONArray paths = request.getJSONArray("paths"), missing = new JSONArray();
			for (int i = 0; i < paths.length(); i++) {
				if (!file(name, paths.getString(i)).isFile()) {
					missing.put(paths.getString(i));
				}
			}
			answer.put("paths", missing);
			return 200;
		case "putFile":
			File target = file(name, request.getString("path"));
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), Base64.getMimeDecoder().decode(request.getString("data")));
			return 200;
		case "getFile":
			File source = file(name, request.getString("path"));
			if (source.isFile()) {
				answer.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(source.toPath())));
			}
			return 200;
		default:
			return 404;
		}
	}

	/**
	 * Takes the groups the app's collectAsJS builds (actionType 1 create, 2 update, 3 delete).
	 * Each stored record gets the account's next revision as its hash; a created record whose id
	 * the server already holds gets a new id above every id seen. The answer lists what was saved
	 * ({id, newId, hash}) and the ids deleted; those the server held are kept as deleted for the
	 * summary. The files of deleted media go once every record was taken.
	 */
	private void push(JSONObject account, String name, String table, JSONArray groups, JSONObject answer) throws JSONException, IOException {
		JSONObject records = records(account, table);
		JSONArray saved = new JSONArray(), deleted = new JSONArray();
		ArrayList<File> files = new ArrayList<>();
		int top = account.getJSONObject("top").optInt(table);
		for (int g = 0; g < groups.length(); g++) {
			JSONArray data = groups.getJSONObject(g).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				top = Math.max(top, data.getJSONObject(i).optInt("id"));
			}
		}
		for (int g = 0; g < groups.length(); g++) {
			int action = groups.getJSONObject(g).getInt("actionType");
			JSONArray data = groups.getJSONObject(g).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject record = data.getJSONObject(i);
				if (!record.has("id")) {
					continue;
				}
				int id = record.getInt("id"), newId = id;
				if (action == 3) {
					Object old = records.remove(String.valueOf(id));
					if (old != null) {
						records(account, table + " deleted").put(String.valueOf(id), new JSONObject().put("id", id));
						if ("tableMedia".equals(table) && !((JSONObject) old).optString("svph").isEmpty()) {
							files.add(file(name, ((JSONObject) old).optString("svph")));
						}
					}
					deleted.put(id);
					continue;
				}
				if (action == 1 && records.has(String.valueOf(id))) {
					top += top % 2 == 0 ? 2 : 1;
					newId = top;
				}
				int hash = account.getInt("revision") + 1;
				account.put("revision", hash);
				records.put(String.valueOf(newId), record.put("id", newId).put("hash", hash));
				saved.put(new JSONObject().put("id", id).put("newId", newId).put("hash", hash));
			}
		}
		account.getJSONObject("top").put(table, top);
		answer.put("saved", saved).put("deleted", deleted);
		for (File file : files) {
			file.delete();
		}
	}

	private static String table(JSONObject request) throws JSONException {
		String table = request.getString("table");
		if (table.isEmpty() || !TABLES.contains(" " + table + " ")) {
			throw new IllegalArgumentException(table);
		}
		return table;
	}

	private static JSONObject records(JSONObject account, String table) throws JSONException {
		JSONObject tables = account.getJSONObject("tables");
		if (!tables.has(table)) {
			tables.put(table, new JSONObject());
		}
		return tables.getJSONObject(table);
	}

	private static TreeMap<Integer, JSONObject> sorted(JSONObject records) throws JSONException {
		TreeMap<Integer, JSONObject> result = new TreeMap<>();
		for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
			String key = keys.next();
			result.put(Integer.valueOf(key), records.getJSONObject(key));
		}
		return result;
	}

	/** An account's file by the path the app stores, kept inside the account's folder. */
	private File file(String account, String path) throws IOException {
		File base = new File(dataDir, "files" + File.separator + hex(account.getBytes(StandardCharsets.UTF_8)));
		File file = new File(base, path);
		if (path.isEmpty() || !file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new IllegalArgumentException(path);
		}
		return file;
	}

	private void mail(String to, String subject, String text) throws IOException {
		String letter = "To: " + to + "\nSubject: " + subject + "\nDate: " + new Date() + "\n\n" + text + "\n\n";
		Files.write(new File(dataDir, "outbox.txt").toPath(), letter.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private void setPassword(JSONObject account, String password) throws JSONException {
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		account.put("salt", hex(salt)).put("password", digest(hex(salt) + password));
	}

	private String newPassword() {
		char[] password = new char[8];
		for (int i = 0; i < password.length; i++) {
			password[i] = PASSWORD_LETTERS.charAt(random.nextInt(PASSWORD_LETTERS.length()));
		}
		return new String(password);
	}

	private void save() throws IOException {
		File temp = new File(dataDir, "accounts.json.new");
		Files.write(temp.toPath(), accounts.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String digest(String text) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
