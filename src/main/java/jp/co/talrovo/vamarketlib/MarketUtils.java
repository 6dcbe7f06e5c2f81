package jp.co.talrovo.vamarketlib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lib.common.io.util.StreamUtils;

/**
 * Shared settings and helpers of the market library: logging, device and version info, hashes,
 * dialogs and file access. initialize must run once before the flows use userAgent.
 */
public class MarketUtils {
	
	/** Turns on debug logging and the debug screens of the app. */
	public static boolean debug = false;
	
	/** User-Agent of every HTTP request; set by initialize. */
	public static String userAgent = "VAMarket";
	
	/** URL the update check posts to. */
	public static String versionCheckUrl = "http://version.example/version_check";
	
	/** End of the byte range asked for; larger than any file of a data set. */
	public static int maxFileSize = Integer.MAX_VALUE;
	
	/**
	 * Sets the User-Agent from the package name and version of the app. The number the app passes
	 * (10000) is not read by anything here.
	 */
	public static void initialize(Context context, int reserved) {
		// Gives "<package>/<versionName> (Linux; Android <release>)". An unreadable version leaves
		// "<package>/ (Linux; ...)".
		userAgent = context.getPackageName() + "/" + getVersionName(context)
				+ " (Linux; Android " + Build.VERSION.RELEASE + ")";
	}
	
	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}
	
	/** Logs only while debug is on. */
	public static void logDebug(String message) {
		if(debug) {
			Log.d("[VAMarket]", message);
		}
	}
	
	/**
	 * A SHA-256 of the device's Android id and the package name, so the same device gives the
	 * same hash for this app and a different one for another device.
	 */
	public static String getDeviceHash(Context context) throws NoSuchAlgorithmException {
		// If the id is null, it joins as the text "null", giving one hash per package.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return sha256Of(androidId + context.getPackageName());
	}
	
	/** 0 when the package cannot be read. */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		}
		catch(PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
	
	/** "" when the package cannot be read. */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName != null ? info.versionName : "";
		}
		catch(PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	/** Lower-case hex SHA-256 of the UTF-8 text. */
	public static String sha256Of(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return digestToHex(digest);
	}
	
	/**
	 * Completes the digest (which resets it for the next use) and gives it as lower-case hex.
	 */
	public static String digestToHex(MessageDigest digest) {
		byte[] hash = digest.digest();
		StringBuilder builder = new StringBuilder();
		for(byte b : hash) {
			// The & 0xff turns negative bytes into 0..255, so each byte becomes exactly two
			// digits: -1 gives "ff", and 32 bytes give 64 characters.
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
	
	@SuppressWarnings("deprecation")
	public static void showDialog(Activity activity, int id) {
		activity.showDialog(id);
	}
	
	/** The activity's onCreateDialog and onPrepareDialog get the same args. */
	@SuppressWarnings("deprecation")
	public static void showDialogWithArgs(Activity activity, int id, Bundle args) {
		activity.showDialog(id, args);
	}
	
	/** Free bytes on the volume that holds the directory. */
	@SuppressWarnings("deprecation")
	public static long getAvailableBytes(String path) {
		StatFs stat = new StatFs(path);
		// Cast before multiplying so the product is a long: 1,000,000 blocks × 4096 =
		// 4,096,000,000, which exceeds Integer.MAX_VALUE.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
	
	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String readStream(InputStream input) throws IOException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int bytesRead;
			// A zero-byte read keeps the loop going. Only -1 ends it.
			while((bytesRead = input.read(buf)) >= 0) {
				output.write(buf, 0, bytesRead);
			}
			// Decoding once at the end keeps multi-byte characters intact even when a buffer
			// boundary splits them.
			return output.toString("UTF-8");
		}
		finally {
			StreamUtils.close(input);
		}
	}
	
	public static String readFile(String path) throws IOException {
		// readStream closes the stream, on success or error.
		return readStream(new FileInputStream(path));
	}
	
	/** Writes the text as UTF-8, replacing the file and creating its directory. */
	public static void writeFile(String path, String text) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		if(dir != null) {
			// The mkdirs result is not checked. A failure surfaces as FileNotFoundException from
			// the stream below.
			dir.mkdirs();
		}
		FileOutputStream output = new FileOutputStream(file);
		try {
			output.write(text.getBytes("UTF-8"));
		}
		finally {
			// A write error still propagates. Only an error on close is dropped.
			StreamUtils.close(output);
		}
	}
	
	public static boolean fileExists(String path) {
		// False for a directory as well as for a missing path.
		return new File(path).isFile();
	}
	
	public static void deleteFile(String path) {
		// The result is ignored, so a missing file is no error.
		new File(path).delete();
	}
	
	/** Sleeps; an interrupt ends the sleep early. */
	public static void sleepQuietly(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch(InterruptedException e) {
		}
	}

}
