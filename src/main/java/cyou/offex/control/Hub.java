/*
 * Reads, checks and publishes a small JSON settings file kept in a Hugging Face dataset
 * repository. load fetches the repository metadata, takes its commit sha as the revision,
 * downloads config.json pinned to that revision (or falls back to empty defaults), and validates
 * it. login confirms that a token belongs to the OWNER account. publish sends the edited settings
 * as a commit whose parent is the revision from load, so a stale snapshot comes back as a
 * changed-settings error. Every network call goes through request, which caps response size
 * through read.
 */
package cyou.offex.control;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Hub {

  static final String OWNER = "studio-admin";
  static final String REPO = OWNER + "/offex-studio-config";
  /**
   * The system property offex.hub points the settings calls at another server.
   */
  static final String WEB = System.getProperty("offex.hub", "https://huggingface.co");
  /**
   * Dataset API endpoint, used both for the metadata read and as the base of the commit path.
   */
  static final String META = WEB+"/api/datasets/"+REPO;
  /**
   * Upper bound in bytes (256 KiB) on any response body read through read.
   */
  private static final int LIMIT = 256 * 1024;

  /**
   * Pairs the settings with the commit sha they were read at; that sha later becomes parentCommit
   * when publishing.
   */
  static class Snapshot {
    final String revision;
    final JSONObject data;
    Snapshot(String revision, JSONObject data) { this.revision = revision; this.data = data; }
  }

  /**
   * Defaults used when the repository has no config.json; with adEnabled and updateEnabled false,
   * the text and URL checks in validate do not apply to it.
   */
  static JSONObject empty() throws JSONException {
    return new JSONObject().put("schema", 1)
      .put("adEnabled", false).put("adTitle", "").put("adText", "").put("adUrl", "")
      .put("updateEnabled", false).put("versionCode", 3)
      .put("versionName", "").put("updateText", "").put("updateUrl", "");
  }

  static boolean https(String value) {
    try {
      URI uri = new URI(value);
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * getInt, getBoolean and getString throw JSONException for missing or mistyped keys, so
   * incomplete settings fail here too; the text and URL rules apply only to a feature that is
   * switched on.
   */
  static void validate(JSONObject data) throws Exception {
    AdSettings.validate(data);
    if (data.getInt("schema") != 1) throw new IOException("Unsupported settings version.");
    if (data.getBoolean("adEnabled")
      && (data.getString("adTitle").trim().isEmpty() || !https(data.getString("adUrl"))))
      throw new IOException("Add a sponsor name and a valid HTTPS destination.");
    if (data.getBoolean("updateEnabled")
      && (data.getInt("versionCode") <= 0
        || data.getString("versionName").trim().isEmpty()
        || !https(data.getString("updateUrl"))))
      throw new IOException("Enter a positive release code, version name and HTTPS download link.");
  }

  static HttpURLConnection open(String address) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(20000);
    connection.setUseCaches(false);
    return connection;
  }

  static String read(InputStream response) throws IOException {
    try (InputStream source = response; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int count; (count = source.read(buffer)) != -1; ) {
        // The size is checked before each write, so the buffer never grows past LIMIT; the try
        // block closes the stream either way.
        if (out.size() + count > LIMIT) throw new IOException("Response too large.");
        out.write(buffer, 0, count);
      }
      return out.toString("UTF-8");
    }
  }

  /**
   * Sends a GET, or a POST of body as NDJSON when body is non-null, and returns the 2xx body; any
   * other code becomes an IOException with a user-facing message.
   */
  static String request(String address, String token, String body) throws Exception {
    HttpURLConnection connection = open(address);
    try {
      if (token != null) {
        // With a token, a redirect is not followed, so a 3xx reply ends in the error branch
        // instead of being fetched.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-ndjson");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) {
        if (code == 401 || code == 403) throw new IOException("Access denied. Check your account and repository write permission.");
        // A conflict is shown as a concurrent change, so the user reloads and gets a fresh
        // revision to use as parent.
        if (code == 409 || code == 412) throw new IOException("Settings changed. Reopen the panel before publishing again.");
        throw new IOException("Hugging Face returned HTTP " + code + ".");
      }
      return read(connection.getInputStream());
    } finally {
      connection.disconnect();
    }
  }

  static Snapshot load() throws Exception {
    // The t query parameter makes each metadata URL unique, which together with
    // setUseCaches(false) means the current sha is read.
    JSONObject meta = new JSONObject(request(META + "?t=" + System.currentTimeMillis(), null, null));
    String revision = meta.getString("sha");
    JSONArray files = meta.getJSONArray("siblings");
    boolean found = false;
    for (int i = 0; i < files.length(); i++)
      if ("config.json".equals(files.getJSONObject(i).optString("rfilename"))) found = true;
    // Downloading at the sha rather than at a branch keeps data consistent with the revision
    // stored in the snapshot.
    JSONObject data = found
      ? new JSONObject(request(WEB + "/datasets/" + REPO + "/resolve/" + revision + "/config.json", null, null))
      : empty();
    validate(data);
    return new Snapshot(revision, data);
  }

  static void login(String token) throws Exception {
    // whoami-v2 returns the account the token belongs to; its name is compared with OWNER
    // case-insensitively.
    JSONObject account = new JSONObject(request(WEB + "/api/whoami-v2", token, null));
    if (!OWNER.equalsIgnoreCase(account.optString("name")))
      throw new IOException("Sign in as @" + OWNER + ".");
  }

  /**
   * Builds the two-line NDJSON commit payload: a header naming parentCommit, and a file entry that
   * replaces config.json with the settings pretty-printed (indent 2), UTF-8 encoded and Base64
   * encoded without line breaks.
   */
  static String commit(String parent, JSONObject data) throws Exception {
    validate(data);
    String content = Base64.encodeToString(data.toString(2).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    JSONObject header = new JSONObject().put("summary", "Publish Offex Studio settings").put("parentCommit", parent);
    JSONObject file = new JSONObject().put("path", "config.json").put("encoding", "base64").put("content", content);
    return new JSONObject().put("key", "header").put("value", header) + "\n"
      + new JSONObject().put("key", "file").put("value", file) + "\n";
  }

  static void publish(String token, String parent, JSONObject data) throws Exception {
    // Commits to the main branch; any non-2xx answer surfaces through request.
    request(META + "/commit/main", token, commit(parent, data));
  }
}
