// Replacement for the Hugging Face dataset server that Hub talks to, serving only what Hub calls:
// repo metadata, files at a revision, whoami and NDJSON commits. Its state lives in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DatasetServer {

  /**
   * One commit of the repo: its sha and every file as it stands at that commit.
   */
  static final class Revision {
    final String sha;
    final Map<String, byte[]> files;
    Revision(String sha, Map<String, byte[]> files) { this.sha = sha; this.files = files; }
  }

  final String repo;
  final Map<String, String> accounts;
  final List<Revision> history = new ArrayList<>();
  final HttpServer http;

  /**
   * Serves one repo ("owner/name") on 127.0.0.1:port. accounts maps each access token to its
   * account name. The repo starts with a first revision that holds no config.json.
   */
  public DatasetServer(int port, String repo, Map<String, String> accounts) throws IOException {
    this.repo = repo;
    this.accounts = accounts;
    history.add(new Revision(sha("initial " + repo), new LinkedHashMap<>()));
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", this::handle);
    http.start();
  }

  public void stop() { http.stop(0); }

  synchronized Revision head() { return history.get(history.size() - 1); }

  synchronized Revision at(String sha) {
    for (Revision revision : history) if (revision.sha.equals(sha)) return revision;
    return null;
  }

  static String sha(String text) {
    try {
      StringBuilder out = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
        out.append(String.format("%02x", b));
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String meta = "/api/datasets/" + repo;
      String files = "/datasets/" + repo + "/resolve/";
      boolean get = "GET".equals(exchange.getRequestMethod());
      // Answers only the account name, where the Hub's whoami-v2 also returns the account type,
      // organizations and more.
      if (get && path.equals("/api/whoami-v2")) {
        String account = account(exchange);
        if (account == null) send(exchange, 401, "{\"error\":\"Invalid credentials\"}");
        else send(exchange, 200, new JSONObject().put("name", account).toString());
      } else if (get && path.equals(meta)) {
        Revision head = head();
        JSONArray siblings = new JSONArray();
        for (String name : head.files.keySet()) siblings.put(new JSONObject().put("rfilename", name));
        // Only id, sha and the file list are returned, where the Hub's repo info carries many more
        // fields.
        send(exchange, 200, new JSONObject().put("id", repo).put("sha", head.sha).put("siblings", siblings).toString());
      } else if (get && path.startsWith(files)) {
        String rest = path.substring(files.length());
        int slash = rest.indexOf('/');
        // Only a commit sha is accepted as revision. A branch name such as main finds nothing
        // here, though the Hub resolves branch names too.
        Revision revision = slash < 0 ? null : at(rest.substring(0, slash));
        byte[] data = revision == null ? null : revision.files.get(rest.substring(slash + 1));
        if (data == null) send(exchange, 404, "Entry not found");
        else send(exchange, 200, data);
      } else if ("POST".equals(exchange.getRequestMethod()) && path.equals(meta + "/commit/main")) {
        commit(exchange);
      } else {
        send(exchange, 404, "{\"error\":\"Repository not found\"}");
      }
    } catch (Exception e) {
      send(exchange, 400, "{\"error\":\"Bad request\"}");
    }
  }

  String account(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    return header != null && header.startsWith("Bearer ") ? accounts.get(header.substring(7)) : null;
  }

  /**
   * Applies the header and file lines on top of the head, if the header names the head as its
   * parent commit.
   */
  void commit(HttpExchange exchange) throws Exception {
    String account = account(exchange);
    if (account == null) { send(exchange, 401, "{\"error\":\"Invalid credentials\"}"); return; }
    // Write access is granted only when the repo name begins with the account name, while the Hub
    // also lets organization members with write access commit.
    if (!repo.startsWith(account + "/")) { send(exchange, 403, "{\"error\":\"No write access\"}"); return; }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String parent = null;
    Map<String, byte[]> changed = new LinkedHashMap<>();
    for (String line : body.split("\n")) {
      if (line.trim().isEmpty()) continue;
      JSONObject entry = new JSONObject(line);
      JSONObject value = entry.getJSONObject("value");
      // Only header and file lines take effect; other keys, such as deletedFile or lfsFile, which
      // the Hub applies, are skipped here.
      if ("header".equals(entry.getString("key"))) parent = value.optString("parentCommit", null);
      else if ("file".equals(entry.getString("key")))
        changed.put(value.getString("path"), "base64".equals(value.optString("encoding"))
          ? Base64.getDecoder().decode(value.getString("content"))
          : value.getString("content").getBytes(StandardCharsets.UTF_8));
    }
    Revision next;
    synchronized (this) {
      Revision head = head();
      if (parent != null && !parent.equals(head.sha)) {
        send(exchange, 412, "{\"error\":\"A commit has happened since. Please refresh and try again.\"}");
        return;
      }
      Map<String, byte[]> tree = new LinkedHashMap<>(head.files);
      tree.putAll(changed);
      next = new Revision(sha(head.sha + "\n" + body), tree);
      history.add(next);
    }
    send(exchange, 200, new JSONObject().put("commitOid", next.sha).put("success", true).toString());
  }

  static void send(HttpExchange exchange, int code, String body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
    send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }
}
