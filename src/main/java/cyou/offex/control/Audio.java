/*
 * Sends a recording to a remote audio-cleaning server and writes the cleaned audio to a file,
 * reporting progress through the Progress callback. run makes four HTTP steps in order: a
 * multipart upload that returns a server path, a JSON call that returns an event ID, an event
 * stream read until a complete event names the result, and a download of that result. Progress
 * moves through fixed bands: 1–32 for the upload, 35–82 while waiting and processing, 86–99 for
 * the download.
 */
package cyou.offex.control;

final class Audio {
    interface Progress { void update(int progress, String stage); }

    // The system property offex.audio points the processing calls at another server.
    static final String API = System.getProperty("offex.audio", "https://audio-cleaner.example/gradio_api/");

    static void copy(java.io.InputStream input, java.io.OutputStream output) throws java.io.IOException {
        transfer(input, output, -1, null, 0, 0, "");
    }

    /**
     * Copies in 64 KiB chunks. When total is positive and a callback is given, it maps bytes
     * copied onto start..end and reports only when the integer changes: start 1, end 32, total
     * 1000 and copied 500 give 1 + 31*500/1000 = 16. Math.min caps the value at end if more bytes
     * arrive than total.
     */
    static void transfer(java.io.InputStream input, java.io.OutputStream output, long total,
                         Progress progress, int start, int end, String stage) throws java.io.IOException {
        byte[] buffer = new byte[65536];
        int read;
        int last = -1;
        long copied = 0;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            copied += read;
            if (total > 0 && progress != null) {
                int value = start + (int) Math.min(end - start, (end - start) * copied / total);
                if (last != value) {
                    progress.update(value, stage);
                    last = value;
                }
            }
        }
    }

    static java.net.HttpURLConnection conn(String url) throws java.io.IOException {
        java.net.HttpURLConnection connection = Hub.open(url);
        // This 150-second read timeout applies to every connection in run, including the event
        // stream.
        connection.setReadTimeout(150000);
        return connection;
    }

    static String response(java.net.HttpURLConnection connection) throws java.io.IOException {
        try {
            return Hub.read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static void run(java.io.InputStream video, long size, String name, double noise,
                    java.io.File output, Progress progress) throws Exception {
        String boundary = java.util.UUID.randomUUID().toString();
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my clip.mp4" becomes "my_clip.mp4" and cannot break the quoted filename
        // header.
        name = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        java.net.HttpURLConnection upload = conn(API + "upload");
        upload.setDoOutput(true);
        upload.setChunkedStreamingMode(65536);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String path;
        try {
            try (java.io.OutputStream body = upload.getOutputStream()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\""
                        + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                transfer(video, body, size, progress, 1, 32, "Uploading");
                body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            // The upload reply is a JSON array whose first string is the server-side path put into
            // the call payload.
            path = new org.json.JSONArray(response(upload)).getString(0);
        } finally {
            upload.disconnect();
        }
        progress.update(35, "Waiting for the server");
        org.json.JSONObject file = new org.json.JSONObject().put("path", path).put("orig_name", name)
                .put("meta", new org.json.JSONObject().put("_type", "gradio.FileData"));
        org.json.JSONObject payload = new org.json.JSONObject().put("data", new org.json.JSONArray()
                .put(file).put(noise).put("Custom value").put("Balanced"));
        java.net.HttpURLConnection call = conn(API + "call/process_audio");
        String event;
        try {
            call.setDoOutput(true);
            call.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream body = call.getOutputStream()) {
                body.write(payload.toString().getBytes("UTF-8"));
            }
            event = new org.json.JSONObject(response(call)).getString("event_id");
        } finally {
            call.disconnect();
        }
        java.net.HttpURLConnection stream = conn(API + "call/process_audio/" + android.net.Uri.encode(event));
        String kind = "";
        String resultPath = null;
        int percent = 40;
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(stream.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // An event line sets kind for the data lines that follow it; lines that are
                // neither event nor data are skipped.
                if (line.startsWith("event:")) kind = line.substring(6).trim();
                if (!line.startsWith("data:")) continue;
                if ("error".equals(kind)) throw new java.io.IOException("The audio server could not process this recording.");
                if ("generating".equals(kind)) {
                    // Each generating message raises progress by 6 from 40, capped at 82 (46, 52 …
                    // 82). The fifth array item, when it is a string, becomes the stage text, cut
                    // to 90 characters.
                    percent = Math.min(82, percent + 6);
                    Object item = new org.json.JSONArray(line.substring(5)).opt(4);
                    String detail = item instanceof String ? ((String) item).trim() : "";
                    progress.update(percent, detail.isEmpty() ? "Removing silence"
                            : detail.substring(0, Math.min(detail.length(), 90)));
                }
                if ("complete".equals(kind)) {
                    resultPath = new org.json.JSONArray(line.substring(5)).getJSONObject(0).getString("path");
                    break;
                }
            }
        } finally {
            stream.disconnect();
        }
        if (resultPath == null) throw new java.io.IOException("The server closed this job early.");
        progress.update(86, "Receiving clean audio");
        // Uri.encode keeps slashes here, so the result path is sent with its separators intact.
        java.net.HttpURLConnection download = conn(API + "file=" + android.net.Uri.encode(resultPath, "/"));
        try (java.io.InputStream input = download.getInputStream();
             java.io.OutputStream destination = new java.io.FileOutputStream(output)) {
            // An unknown length gives -1, and transfer then reports no progress.
            transfer(input, destination, download.getContentLength(), progress, 86, 99, "Receiving clean audio");
        } finally {
            download.disconnect();
        }
        if (output.length() == 0) throw new java.io.IOException("Empty audio result.");
    }
}
