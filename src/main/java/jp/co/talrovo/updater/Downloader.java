/*
 * Streams an HTTP GET response into a file or any output stream, 1024 bytes at a time.
 */
package jp.co.talrovo.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.common.io.util.StreamUtils;

public class Downloader {
	/**
	 * Returns the file's absolute path on success. On any exception it prints the trace and
	 * returns null, leaving whatever was written in the file for the caller to remove.
	 */
	public static String downloadToFile(String url, File localFile) {
		String localUrl = null;
		try {
			downloadToStream(url, new FileOutputStream(localFile));
			localUrl = localFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localUrl;
	}

	/**
	 * The output stream is closed in every case, including on failure, so the caller must not
	 * write to it afterwards.
	 */
	public static void downloadToStream(String url, OutputStream output) throws IOException {
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL downloadUrl = new URL(url);
			connection = (HttpURLConnection)downloadUrl.openConnection();
			connection.setRequestMethod("GET");
		   connection.connect();

		   input = connection.getInputStream();
		   byte[] buffer =new byte[1024];
		   int count;
		   // The loop stops when read returns -1 at end of stream.
		   while ((count = input.read(buffer)) > 0) {
		       output.write(buffer, 0, count);
		   }
		} finally {
			// A failure reaches the caller; the streams and the connection are released either way.
			StreamUtils.close(output);
			StreamUtils.close(input);
			if (connection != null) {
				connection.disconnect();
			}
		}
		
	}
}
