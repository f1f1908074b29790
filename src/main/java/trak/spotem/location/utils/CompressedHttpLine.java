/*
 * Compresses the file at filePath into memory with gzip, posts those bytes to url as one
 * fixed-length request, and returns the reply body as text. No exception leaves Upload. A failure
 * anywhere from opening the file to reading the reply becomes an "ER:" string. An opened
 * connection is disconnected in the finally block.
 */
package trak.spotem.location.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads one file to the backend in a single POST. The body is the file's bytes compressed with
 * gzip, sent with Content-Encoding gzip and the file's MIME type as Content-Type.
 */
public class CompressedHttpLine {
	private static final String TAG = "CompressedHttpLine";
	/**
	 * Connect timeout 30 s and read timeout 60 s, both in milliseconds, for the HttpURLConnection.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;
	private String url = "";
	private String filePath = "";

	public CompressedHttpLine(String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}

	/**
	 * Returns the server's reply, trimmed: "OK" when the backend took the file. A reply with a
	 * status other than 200 gives "ER:" and the status code; a failure before any reply gives
	 * "ER:" and the exception text.
	 */
	public String Upload() {
		HttpURLConnection conn = null;
		try {
			// The whole file is compressed first, so the request carries a Content-Length.
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(compressed);
			FileInputStream fis = new FileInputStream(filePath);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = fis.read(buffer)) != -1) {
					gzos.write(buffer, 0, len);
				}
			} finally {
				fis.close();
			}
			// close finishes the gzip stream and writes its trailer; taking the bytes before it
			// would give a truncated body.
			gzos.close();
			byte[] body = compressed.toByteArray();

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", MimeUtils.getMimeType(filePath));
			conn.setRequestProperty("Content-Encoding", "gzip");
			// Fixed-length mode sends a Content-Length equal to the compressed size and streams
			// the body without buffering it again.
			conn.setFixedLengthStreamingMode(body.length);

			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.flush();
			os.close();

			int status = conn.getResponseCode();
			// A non-200 reply returns before its body is read, so any error text from the server
			// is not part of the result.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Error@Upload- HTTP status= " + status);
				return "ER:" + status;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				reply.write(buffer, 0, len);
			}
			is.close();
			// Trimmed so that a trailing newline in the reply still compares equal to "OK".
			return new String(reply.toByteArray(), "UTF-8").trim();
		} catch (Exception e) {
			Log.e(TAG, "Error@Upload- Exception= " + e.toString());
			return "ER:" + e.toString();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
