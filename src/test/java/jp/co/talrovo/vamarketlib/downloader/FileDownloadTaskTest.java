/*
 * Runs the downloader against a local CDN server over temporary folders. serve writes the files
 * and the ___DL.json list, download runs FileDownloadTask on a worker thread while the test thread
 * answers its wait, and the callback leaves the result in outcome. The CDN handler records each
 * request path, so tests check both what was saved and what was fetched. One test drives
 * FileDownloader directly against a server that ignores ranges, and one reads DownloadController's
 * size text by reflection.
 */
package jp.co.talrovo.vamarketlib.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CdnServer;
import standin.LoopbackServer;

/** The file-list and MD5 rules of the download task, and the size text of the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File served;
	private File saveDir;
	private CdnServer cdn;
	/**
	 * Server handler threads add to this while the test thread reads it, hence the synchronized
	 * list; download clears it so each check sees the requests of one run only.
	 */
	private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set by whichever callback the task calls: a fixed word for complete, skipped or cancelled,
	 * or the failure message itself.
	 */
	private String outcome;

	@Before
	public void setUp() throws IOException {
		served = tmp.newFolder("cdn");
		saveDir = tmp.newFolder("save");
		// The subclass logs the path before serving, so a skipped or partial run can be told from
		// a full one.
		cdn = new CdnServer(served) {
			@Override
			protected boolean handle(HttpExchange exchange) throws IOException {
				requested.add(exchange.getRequestURI().getPath());
				return super.handle(exchange);
			}
		};
		cdn.start();
	}

	@After
	public void tearDown() {
		cdn.stop();
	}

	private static String md5(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// The sign argument 1 keeps the digest positive and %032x pads to 32 digits, so a digest
		// with leading zero bytes still gives full-length hex.
		return String.format("%032x", new BigInteger(1, d));
	}

	private static String entry(String name, String text, String md5) {
		// file_size is the character count, which equals the byte count only for ASCII texts such
		// as those served here.
		return "{\"in_file_name\":\"" + name + "\",\"file_name\":\"" + name + "\",\"version_code\":\"1\",\"file_size\":"
				+ text.length() + ",\"md5\":\"" + md5 + "\"}";
	}

	/** Serves the files; the list holds them for version 1, and c.txt for version 2 only. */
	private void serve(String a, String b, String bMd5) throws Exception {
		Files.write(new File(served, "a.txt").toPath(), a.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(served, "b.txt").toPath(), b.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(served, "c.txt").toPath(), "c".getBytes(StandardCharsets.UTF_8));
		// The version 2 set is listed first, so the later check that c.txt is not saved shows the
		// set is picked by version, not by position.
		Files.write(new File(served, "___DL.json").toPath(), ("{\"data_set\":[{\"version_code\":2,\"data\":["
				+ entry("c.txt", "c", md5("c")) + "]},{\"version_code\":1,\"data\":[" + entry("a.txt", a, md5(a)) + ","
				+ entry("b.txt", b, bMd5) + "]}]}").getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the task as the service would, starting the download when it waits for the go-ahead. */
	private void download() throws Exception {
		requested.clear();
		FileDownloadTask task = new FileDownloadTask(RuntimeEnvironment.getApplication(), 1, cdn.url(), "___DL.json",
				saveDir.getPath(), null, true, new DownloadCallback() {
					public void onComplete() { outcome = "complete"; }
					public void onSkipped() { outcome = "skipped"; }
					public void onCancelled() { outcome = "cancelled"; }
					public void onFailure(String message) { outcome = message; }
				});
		// A one-slot array carries the result out of the lambda; once isAlive returns false, the
		// worker's write is visible to this thread under the Java memory model.
		Boolean[] result = new Boolean[1];
		Thread worker = new Thread(() -> result[0] = task.downloadInBackground());
		worker.start();
		// Polls every 5 ms for at most 60 s, calling stopWaiting on each poll that finds the task
		// waiting, whenever in the run that happens.
		for (long end = System.currentTimeMillis() + 60000; worker.isAlive() && System.currentTimeMillis() < end; ) {
			if (task.getState() == 4) {
				task.stopWaiting();
			}
			Thread.sleep(5);
		}
		assertFalse(worker.isAlive());
		// The worker's result is handed on here, on the test thread, only after the worker has
		// ended.
		task.handleResult(result[0]);
	}

	private String saved(String name) throws IOException {
		return new String(Files.readAllBytes(new File(saveDir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadsTheListedVersionOnceAndRefetchesOnlyChangedFiles() throws Exception {
		serve("alpha", "beta", md5("beta"));
		download();
		assertEquals("complete", outcome);
		assertEquals("alpha", saved("a.txt"));
		assertEquals("beta", saved("b.txt"));
		assertFalse(new File(saveDir, "c.txt").exists());
		assertTrue(FileDownloadTask.isComplete("___DL.json", saveDir.getPath()));

		// A second run with nothing changed fetches only the list and reports skipped.
		download();
		assertEquals("skipped", outcome);
		assertEquals(List.of("/___DL.json"), requested);

		// Only b.txt changes, in text and checksum, so the third run fetches the list and b.txt
		// alone while a.txt keeps its saved copy.
		serve("alpha", "beta2", md5("beta2"));
		download();
		assertEquals("complete", outcome);
		assertEquals(List.of("/___DL.json", "/b.txt"), requested);
		assertEquals("beta2", saved("b.txt"));
	}

	/** A server that ignores the range answers 200 with the whole file: a partial file is written anew. */
	@Test
	public void aResumeAnsweredWithTheWholeFileWritesItAnew() throws Exception {
		serve("alpha", "beta", md5("beta"));
		LoopbackServer plain = new LoopbackServer(served).start();
		try {
			// A two-byte head of alpha, with offset 2 and length 5, sets up a resume from byte 2.
			File part = new File(saveDir, "a.txt");
			Files.write(part.toPath(), "al".getBytes(StandardCharsets.UTF_8));
			FileDownloader downloader = new FileDownloader();
			DownloadTask task = new DownloadTask(downloader);
			task.url = plain.url() + "/a.txt";
			task.name = "a.txt";
			task.length = 5;
			task.offset = 2;
			task.path = part.getPath();
			List<Long> progress = new ArrayList<>();
			downloader.downloadList(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(task)), new ProgressListener() {
				public void onProgress(String userData, long currentLength) { progress.add(currentLength); }
				public boolean isCancelled2() { return false; }
			});
			// Appending the 200 body to the two bytes already there would give alalpha; the file
			// holds alpha alone, and progress is reported once, at the full 5.
			assertEquals("alpha", saved("a.txt"));
			assertEquals(List.of(5L), progress);
		} finally {
			plain.stop();
		}
	}

	@Test
	public void aWrongMd5FailsAndDeletesTheFile() throws Exception {
		// The listed checksum of b.txt is that of other while the served text is beta, so the
		// message shows the listed digest after 正 and the computed one after 現.
		serve("alpha", "beta", md5("other"));
		download();
		assertEquals("ファイルが破損しています！ (/b.txt)\n正: " + md5("other") + "\n現: " + md5("beta"), outcome);
		// The bad file is removed and the run is not recorded as complete.
		assertFalse(new File(saveDir, "b.txt").exists());
		assertFalse(FileDownloadTask.isComplete("___DL.json", saveDir.getPath()));
	}

	@Test
	public void aFileNameOutsideTheSaveDirectoryIsRefused() throws Exception {
		// A list with a single entry whose name climbs out of the save folder through ../.
		Files.write(new File(served, "___DL.json").toPath(), ("{\"data_set\":[{\"version_code\":1,\"data\":["
				+ entry("../evil.txt", "x", md5("x")) + "]}]}").getBytes(StandardCharsets.UTF_8));
		download();
		assertTrue(outcome, outcome.startsWith("情報の解析に失敗しました。"));
		// Only the list is requested: the entry is refused before any file is fetched.
		assertEquals(List.of("/___DL.json"), requested);
	}

	@Test
	public void sizesAreShownWithTwoTruncatedDecimals() throws Exception {
		// formatSize is looked up by reflection and made accessible before it is called.
		Method format = DownloadController.class.getDeclaredMethod("formatSize", long.class);
		format.setAccessible(true);
		DownloadController controller = new DownloadController();
		// Below 1024 the count is shown whole with byte; 1536/1024 = 1.5 gives 1.50KB;
		// 1048575/1024 = 1023.999 is cut to 1023.99, not rounded to 1024.00.
		assertEquals("1023 byte", format.invoke(controller, 1023L));
		assertEquals("1.50KB", format.invoke(controller, 1536L));
		assertEquals("1023.99KB", format.invoke(controller, 1048575L));
		// 2150000/1048576 is 2.0504, yet 2.04 is expected; that matches whole kilobytes first,
		// 2150000/1024 = 2099, then 2099/1024 = 2.0498 cut to 2.04.
		assertEquals("2.04MB", format.invoke(controller, 2150000L));
		// 3L << 30 is exactly 3 × 1024³, so the GB text is 3.00.
		assertEquals("3.00GB", format.invoke(controller, 3L << 30));
	}
}
