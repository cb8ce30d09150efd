/*
 * Handles one download at a time on the IntentService worker thread. It reports the start before
 * connecting, then checks the status code and content type. It copies the body to the target file
 * in 16 KB chunks with throttled progress broadcasts, and then reports success or failure. On
 * failure the partial file is deleted, and every broadcast carries the request's extras so that a
 * receiver can match it to its request.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, refusing an answer whose content type is one of
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR, each
 * with the extras of the request.
 */
public class FileDownloader extends IntentService {

	/**
	 * At most one progress broadcast is sent per this many milliseconds, apart from the final one.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) return;
		String from = request.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
		String to = request.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH");
		// This is sent before connecting, so receivers learn of the attempt even if it fails at
		// once.
		AudioCacheSaver.broadcast(this, "id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.DOWNLOADING", request);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = request.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 2xx passes: 404 / 100 gives 4 and 304 / 100 gives 3, so both fail.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + from);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("id.torratia.sholawatnabipalingmerdu.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x"
			// becomes "audio/mpeg"; list entries must therefore be lower case and carry no
			// parameters.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type + " from " + from);
			}
			// getContentLength gives -1 when the length is unknown; then done never equals total,
			// and progress is reported only by time.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 means the first chunk always reports.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[16384];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Example: a 40000-byte body read as 16384, 16384 and 7232 bytes reports after
					// the first chunk, and after the last one whatever the time, because done then
					// equals total.
					if (done == total || now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						// A copy is used, so the added extras never reach later broadcasts of
						// request.
						AudioCacheSaver.broadcast(this, "id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.PROGRESS", new Intent(request)
							.putExtra("id.torratia.sholawatnabipalingmerdu.extra.PROGRESS_BYTES", done)
							.putExtra("id.torratia.sholawatnabipalingmerdu.extra.TOTAL_BYTES", total));
					}
				}
			}
			AudioCacheSaver.broadcast(this, "id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.DOWNLOADED", request);
		} catch (IOException e) {
			if (to != null) {
				// Removes whatever was written, so no partial file is left at the path.
				new File(to).delete();
			}
			AudioCacheSaver.broadcast(this, "id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.ERROR", new Intent(request)
				.putExtra("id.torratia.sholawatnabipalingmerdu.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) {
				// This runs on success and on failure alike.
				connection.disconnect();
			}
		}
	}

}
