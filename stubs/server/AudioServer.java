// Replacement for the audio processing server that Audio talks to, serving only what Audio.run
// calls: upload, call/process_audio with its event stream, and file=. The silence removal itself
// is handed on to sox (Debian's sox package).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioServer {
  static final String ROOT = "/gradio_api/";

  /**
   * A processing job: the worker puts its events here, and the event stream sends them in order.
   */
  static final class Job {
    final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<>();
    void emit(String kind, Object data) { events.add(new String[]{kind, String.valueOf(data)}); }
  }

  final File folder;
  final Map<String, Job> jobs = new ConcurrentHashMap<>();
  final ExecutorService workers = Executors.newCachedThreadPool();
  final HttpServer http;

  /**
   * Serves on 127.0.0.1:port and keeps uploads and results under folder.
   */
  public AudioServer(int port, File folder) throws IOException {
    this.folder = folder.getCanonicalFile();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(workers);
    http.createContext(ROOT, this::handle);
    http.start();
  }

  public void stop() { http.stop(0); }

  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(ROOT.length());
    try {
      boolean post = "POST".equals(exchange.getRequestMethod());
      // Only these four routes exist here; other endpoints of a Gradio server, such as its config
      // and API info, answer 404.
      if (post && path.equals("upload")) upload(exchange);
      else if (post && path.equals("call/process_audio")) call(exchange);
      else if (!post && path.startsWith("call/process_audio/")) stream(exchange, jobs.get(path.substring(19)));
      else if (!post && path.startsWith("file=")) download(exchange, stored(path.substring(5)));
      else DatasetServer.send(exchange, 404, "{\"detail\":\"Not Found\"}");
    } catch (Exception e) {
      DatasetServer.send(exchange, 400, "{\"detail\":\"Bad request\"}");
    }
  }

  /**
   * A file of this server's folder, else null, so no path outside it is served or processed.
   */
  File stored(String path) throws IOException {
    File file = new File(path).getCanonicalFile();
    return file.getPath().startsWith(folder.getPath() + File.separator) && file.isFile() ? file : null;
  }

  /**
   * Takes the "files" part of a multipart body and answers a JSON array with its stored path.
   */
  void upload(HttpExchange exchange) throws Exception {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    byte[] body = exchange.getRequestBody().readAllBytes();
    String text = new String(body, StandardCharsets.ISO_8859_1);
    // Only the first part named files is stored, whereas Gradio's upload stores every files part
    // and lists each path.
    int part = text.indexOf("name=\"files\"");
    int start = text.indexOf("\r\n\r\n", part) + 4;
    int end = text.indexOf("\r\n" + boundary, start);
    if (part < 0 || start < 4 || end < 0) throw new IOException("No file part.");
    String name = "upload";
    int quoted = text.indexOf("filename=\"", part);
    if (quoted >= 0 && quoted < start) name = text.substring(quoted + 10, text.indexOf('"', quoted + 10));
    File directory = new File(folder, UUID.randomUUID().toString());
    if (!directory.mkdirs()) throw new IOException("Cannot store the upload.");
    File file = new File(directory, new File(name.replaceAll("[^a-zA-Z0-9._-]", "_")).getName());
    Files.write(file.toPath(), Arrays.copyOfRange(body, start, end));
    DatasetServer.send(exchange, 200, new JSONArray().put(file.getPath()).toString());
  }

  /**
   * Starts a job on an uploaded file with the gap in seconds, and answers its event id.
   */
  void call(HttpExchange exchange) throws Exception {
    JSONArray data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
      .getJSONArray("data");
    File input = stored(data.getJSONObject(0).getString("path"));
    double gap = data.getDouble(1);
    if (input == null || !(gap >= 0)) throw new IOException("Unknown file or gap.");
    String id = UUID.randomUUID().toString().replace("-", "");
    Job job = new Job();
    jobs.put(id, job);
    workers.execute(() -> process(job, input, gap));
    DatasetServer.send(exchange, 200, new JSONObject().put("event_id", id).toString());
  }

  /**
   * Cuts every silence in input down to the gap with sox and reports the result as the last event.
   */
  void process(Job job, File input, double gap) {
    try {
      job.emit("generating", stage("Reading the upload"));
      File output = new File(input.getParentFile(), "clean-" + UUID.randomUUID() + ".wav");
      job.emit("generating", stage(String.format(Locale.US, "Removing silence, keeping %.2f s gaps", gap)));
      // Leading silence above 0.1 s is cut, then every later silence is kept to the gap.
      Process sox = new ProcessBuilder("sox", input.getPath(), "-b", "16", output.getPath(), "silence", "-l",
        "1", "0.1", "1%", "-1", String.format(Locale.US, "%.3f", Math.max(gap, 0.001)), "1%")
        .redirectErrorStream(true).start();
      sox.getInputStream().readAllBytes();
      if (sox.waitFor() != 0 || output.length() <= 44) throw new IOException("sox could not process this audio.");
      job.emit("generating", stage("Writing the clean WAV"));
      job.emit("complete", new JSONArray().put(new JSONObject().put("path", output.getPath())
        .put("orig_name", output.getName()).put("meta", new JSONObject().put("_type", "gradio.FileData"))));
    } catch (Exception e) {
      job.emit("error", JSONObject.quote(String.valueOf(e.getMessage())));
    }
  }

  /**
   * The fifth data item is the stage text that the app shows.
   */
  static JSONArray stage(String text) {
    return new JSONArray().put(JSONObject.NULL).put(JSONObject.NULL).put(JSONObject.NULL).put(JSONObject.NULL).put(text);
  }

  void stream(HttpExchange exchange, Job job) throws Exception {
    if (job == null) { DatasetServer.send(exchange, 404, "{\"detail\":\"Session not found.\"}"); return; }
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      while (true) {
        String[] event = job.events.poll(10, TimeUnit.MINUTES);
        if (event == null) return;
        out.write(("event: " + event[0] + "\ndata: " + event[1] + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (!"generating".equals(event[0])) return;
      }
    }
  }

  void download(HttpExchange exchange, File file) throws IOException {
    if (file == null) { DatasetServer.send(exchange, 404, "{\"detail\":\"File not found.\"}"); return; }
    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
    DatasetServer.send(exchange, 200, Files.readAllBytes(file.toPath()));
  }
}
