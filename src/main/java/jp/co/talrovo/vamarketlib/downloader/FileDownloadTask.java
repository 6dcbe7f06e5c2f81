/*
 * Keeps files under saveDir/subDir in step with a remote JSON file list, working on an AsyncTask
 * background thread, resuming partial downloads and checking MD5 digests. downloadInBackground
 * imports any legacy tab-separated list and fetches the remote list. It then hands the list to
 * runDownload, which keeps the entries for versionCode, compares them with the local list to
 * decide what to fetch, waits for stopWaiting, downloads, then verifies. Three maps hold the
 * shared state: remoteFiles from the server, localFiles saved as the local list JSON, and
 * pendingFiles, which drives the downloader and the byte counts. The outcome reaches
 * DownloadCallback through onPostExecute or onCancelled.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jp.co.talrovo.vamarketlib.MarketException;
import jp.co.talrovo.vamarketlib.MarketUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ファイル一覧に従ってファイルをダウンロードし、MD5 を検証するタスク
 */
public class FileDownloadTask extends AsyncTask implements ProgressListener {

    /**
     * Name of the older tab-separated list that importLegacyList converts once into the "download"
     * preference.
     */
    private String legacyListFileName;
    /**
     * Name under saveDir that saveDownloadState writes the imported list to when no file is there
     * yet.
     */
    private String listFileName;
    /**
     * Version marker given to imported entries; prepareFiles accepts such entries whatever the
     * remote version code is.
     */
    private String defaultVersion;
    /**
     * Poll interval of waitLoop, in milliseconds.
     */
    private int waitMillis;
    private Context context;

    private int versionCode;
    private String baseUrl;
    private String listName;
    private String saveDir;
    private String subDir;
    private DownloadCallback callback;

    /**
     * Last reported amount in KB, set by onProgressUpdate on the main thread.
     */
    private int progress;
    /**
     * Sum over pendingFiles of each size in whole KB, rounded down per file.
     */
    private int totalKb;
    /**
     * Phase marker: 0 after construction, 1 on start, 4 while waiting, 2 while downloading, 3
     * while verifying.
     */
    private int state;
    private String errorMessage;
    private boolean running;
    /**
     * Holds waitLoop until stopWaiting clears it or the task is cancelled.
     */
    private boolean waiting;
    /**
     * Set when nothing needs downloading, so handleResult calls onSkipped instead of onComplete.
     */
    private boolean upToDate;

    private FileDownloader downloader;
    private String currentPath;
    /**
     * Entries for this versionCode, keyed by their file_name.
     */
    private HashMap<String, RemoteFile> remoteFiles;
    /**
     * Local list entries keyed by path relative to saveDir; for rebuilt entries that path is
     * subDir + "/" + file name.
     */
    private HashMap<String, LocalFile> localFiles;
    /**
     * One entry per remote file, keyed by file name, with the offset to resume from; feeds
     * startDownloads and the byte totals.
     */
    private HashMap<String, PendingFile> pendingFiles;
    /**
     * When set, local entries no longer on the server become non-essential and rebuilt entries
     * become essential, which changes what isComplete reports.
     */
    private boolean forceCheck;

    /**
     * Keeps the application context rather than the one passed in, and turns a null subDir into an
     * empty string so joined paths never contain "null".
     */
    public FileDownloadTask(Context context, int versionCode, String baseUrl, String listName, String saveDir, String subDir, boolean forceCheck, DownloadCallback callback) {
        this.legacyListFileName = "___DL.txt";
        this.listFileName = "___DL.json";
        this.defaultVersion = "any_version";
        this.waitMillis = 300;

        this.context = null;
        this.versionCode = 0;
        this.baseUrl = null;
        this.listName = null;
        this.saveDir = null;
        this.subDir = null;
        this.callback = null;

        this.progress = 0;
        this.totalKb = 0;
        this.state = 0;
        this.errorMessage = null;
        this.running = false;
        this.waiting = false;
        this.upToDate = false;

        this.downloader = null;
        this.currentPath = null;
        this.remoteFiles = null;
        this.localFiles = null;
        this.pendingFiles = null;
        this.forceCheck = false;

        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.listName = listName;
        this.saveDir = saveDir;
        this.subDir = subDir;
        this.forceCheck = forceCheck;
        this.callback = callback;
        this.versionCode = versionCode;
        if (this.subDir == null) this.subDir = "";
        this.state = 0;
        this.localFiles = new HashMap<>();
        this.pendingFiles = new HashMap<>();
    }

    /**
     * Builds remoteFiles from the data_set blocks whose integer version_code equals
     * this.versionCode and ignores the other blocks. If several blocks match, a later entry with
     * the same file_name replaces an earlier one. An unsafe file_name aborts the whole parse with
     * a JSONException, which downloadInBackground reports as a parse failure.
     */
    private void parseRemoteList(String remoteListJson) throws JSONException {
        this.remoteFiles = new HashMap<>();
        JSONObject root = new JSONObject(remoteListJson);
        JSONArray versionArr = root.getJSONArray("data_set");

        for (int i = 0; i < versionArr.length(); i++) {
            JSONObject versionEntry = versionArr.getJSONObject(i);
            if (versionEntry.getInt("version_code") == this.versionCode) {
                JSONArray fileArr = versionEntry.getJSONArray("data");
                for (int j = 0; j < fileArr.length(); j++) {
                    JSONObject fileEntry = fileArr.getJSONObject(j);
                    RemoteFile rf = new RemoteFile(this);
                    rf.inFileName = fileEntry.getString("in_file_name");
                    rf.fileName = fileEntry.getString("file_name");
                    // Rejects names that resolve outside saveDir/subDir, for example "../x",
                    // before they can become a write path.
                    if (!this.isInsideSaveDir(rf.fileName)) {
                        throw new JSONException("Invalid file_name: " + rf.fileName);
                    }
                    rf.versionCode = fileEntry.getString("version_code");
                    rf.fileSize = fileEntry.getLong("file_size");
                    rf.md5 = fileEntry.getString("md5");
                    this.remoteFiles.put(rf.fileName, rf);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; any IOException
     * counts as outside.
     */
    private boolean isInsideSaveDir(String fileName) {
        try {
            String base = new File(this.saveDir + "/" + this.subDir).getCanonicalPath();
            String target = new File(this.saveDir + "/" + this.subDir + "/" + fileName).getCanonicalPath();
            // The trailing separator stops a sibling such as target "/d/ab/f" from matching base
            // "/d/a", and it also rejects a name that resolves to the base itself.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Runs the phases in order: compare lists, wait for stopWaiting, download, verify, checking
     * cancellation between phases. When prepareFiles finds nothing to fetch, the wait is skipped
     * and the run ends as skipped. A checksum mismatch shows up only through errorMessage, which
     * makes downloadInBackground return false.
     */
    private void runDownload(String token, String key, String remoteListJson) throws IOException, NoSuchAlgorithmException, JSONException {
        logMessage("download_step_2");
        parseRemoteList(remoteListJson);

        if (this.prepareFiles(this.listName, this.saveDir, this.subDir)) {
            this.state = 4;
            this.waitLoop();
            if (!this.isCancelled()) {
                this.state = 2;
                this.startDownloads(token, key);
            }
            if (!this.isCancelled()) {
                this.state = 3;
                this.verifyChecksums(this.listName, this.saveDir, this.subDir);
            }
        } else {
            this.upToDate = true;
        }
    }

    private static void logMessage(String msg) {
        MarketUtils.logError("[VAMarketDownloadTask3]", msg);
    }

    /**
     * Rebuilds localFiles from the list JSON at saveDir/listFileName and keeps only the entries
     * whose file still exists. A missing or empty list yields an empty map. A missing essential
     * flag defaults to true, and a missing completed flag defaults to false.
     */
    private void loadLocalList(String listFileName, String saveDir) throws IOException, JSONException {
        this.localFiles = new HashMap<>();
        String fullPath = saveDir + "/" + listFileName;
        try {
            if (MarketUtils.fileExists(fullPath)) {
                String existingJson = MarketUtils.readFile(fullPath);
                if (!existingJson.equals("")) {
                    JSONObject root = new JSONObject(existingJson);
                    JSONArray fileArr = root.getJSONArray("file_list");
                    for (int i = 0; i < fileArr.length(); i++) {
                        JSONObject entry = fileArr.getJSONObject(i);
                        File fs = new File(saveDir + "/" + entry.getString("file_name"));
                        if (fs.exists()) {
                            // available() on a freshly opened local file stream serves as the
                            // file's length, which becomes the resume offset for unfinished files.
                            FileInputStream inStream = new FileInputStream(fs);
                            long fileLen = inStream.available();
                            inStream.close();

                            LocalFile e = new LocalFile(this);
                            e.fileName = entry.getString("file_name");
                            e.versionCode = entry.getString("version_code");
                            e.originalSize = entry.getInt("original_size");
                            e.md5 = entry.getString("md5");
                            e.localSize = fileLen;
                            e.essential = true;
                            e.completed = false;
                            if (entry.has("essential")) {
                                e.essential = entry.getBoolean("essential");
                            }
                            if (entry.has("completed")) {
                                e.completed = entry.getBoolean("completed");
                            }
                            this.localFiles.put(e.fileName, e);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // A corrupt list is deleted before the exception is rethrown, so the next run treats
            // every existing file as unknown and downloads it again.
            MarketUtils.deleteFile(fullPath);
            throw ex;
        }
    }

    /**
     * Decides for each remote file whether to fetch it fresh, resume it or keep it, then rewrites
     * localFiles and pendingFiles and saves the list. Returns true if anything must be downloaded.
     * In a non-force run every rebuilt entry is saved with essential false.
     */
    private boolean prepareFiles(String listFileName, String saveDir, String subDir) throws IOException, JSONException {
        boolean needDownload = false;
        if (this.forceCheck) {
            for (Map.Entry<String, LocalFile> mapEntry : this.localFiles.entrySet()) {
                LocalFile lf = mapEntry.getValue();
                if (!this.remoteFiles.containsKey(lf.fileName)) {
                    lf.essential = false;
                }
            }
        }

        for (Map.Entry<String, RemoteFile> remoteMapEntry : this.remoteFiles.entrySet()) {
            RemoteFile rf = remoteMapEntry.getValue();
            LocalFile lf = new LocalFile(this);
            String nextFile = subDir + "/" + rf.fileName;
            lf.fileName = nextFile;
            lf.versionCode = rf.versionCode;
            lf.originalSize = rf.fileSize;
            lf.localSize = 0L;
            lf.md5 = rf.md5;
            lf.essential = this.forceCheck;
            lf.completed = false;
            boolean pending = false;

            if (!MarketUtils.fileExists(saveDir + "/" + nextFile)) {
                needDownload = true;
                pending = true;
            } else if (!this.localFiles.containsKey(nextFile)) {
                // The file exists but no list entry knows it, so it is fetched again from byte 0.
                MarketUtils.deleteFile(saveDir + "/" + nextFile);
                needDownload = true;
                pending = true;
            } else if (!this.localFiles.get(nextFile).versionCode.equals(this.defaultVersion)
                    && !this.localFiles.get(nextFile).versionCode.equals(rf.versionCode)) {
                // Version mismatch; this check is skipped when the local entry carries
                // defaultVersion from a legacy import. E.g. local "3" and remote "4" → deleted and
                // refetched; a local "any_version" goes on to the MD5 check.
                MarketUtils.deleteFile(saveDir + "/" + nextFile);
                needDownload = true;
                pending = true;
            } else if (!this.localFiles.get(nextFile).md5.equals(rf.md5)) {
                // Same version but a different expected MD5 means the remote content changed, so
                // the file is refetched from byte 0.
                MarketUtils.deleteFile(saveDir + "/" + nextFile);
                needDownload = true;
                pending = true;
            } else if (!this.localFiles.get(nextFile).completed) {
                // A known but unfinished file is resumed: its on-disk length becomes the offset,
                // and pending stays false so pf.downloaded keeps that length.
                lf.localSize = this.localFiles.get(nextFile).localSize;
                lf.completed = false;
                needDownload = true;
                pending = false;
            } else {
                // A finished file is kept, needDownload is left unchanged, and its full length
                // counts as already downloaded.
                lf.localSize = this.localFiles.get(nextFile).localSize;
                lf.completed = true;
            }

            PendingFile pf = new PendingFile(this);
            pf.inFileName = rf.inFileName;
            pf.fileName = rf.fileName;
            pf.size = rf.fileSize;
            // E.g. a partial file of 40960 bytes gives downloaded 40960, so startDownloads resumes
            // at that offset; a deleted or missing file gives 0.
            pf.downloaded = pending ? 0L : this.localFiles.get(nextFile).localSize;
            this.pendingFiles.put(pf.fileName, pf);
            this.localFiles.put(lf.fileName, lf);
        }

        // Saving here records the new entries before any download starts, so a later run reads
        // them with completed false.
        this.saveLocalList(listFileName, saveDir);
        return needDownload;
    }

    /**
     * Writes every localFiles entry as the file_list JSON that loadLocalList and isComplete read,
     * including old entries that were kept. localSize is not stored, because loadLocalList
     * measures it again from disk.
     */
    private void saveLocalList(String listFileName, String saveDir) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        JSONArray entArr = new JSONArray();
        root.put("file_list", entArr);

        for (Map.Entry<String, LocalFile> mapEntry : this.localFiles.entrySet()) {
            LocalFile e = mapEntry.getValue();
            JSONObject obj = new JSONObject();
            obj.put("file_name", e.fileName);
            obj.put("version_code", e.versionCode);
            obj.put("original_size", e.originalSize);
            obj.put("md5", e.md5);
            obj.put("essential", e.essential);
            obj.put("completed", e.completed);
            entArr.put(obj);
        }
        MarketUtils.writeFile(saveDir + "/" + listFileName, root.toString());
    }

    /**
     * Hashes each unfinished file in full and compares the result with the expected MD5. On the
     * first mismatch it deletes that file, sets errorMessage and returns false without saving, so
     * files that passed stay uncompleted in the stored list. When all files pass, each is marked
     * completed and the list is saved, which lets isComplete return true.
     */
    private boolean verifyChecksums(String listFileName, String saveDir, String subDir) throws IOException, NoSuchAlgorithmException, JSONException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[4096];

        for (Map.Entry<String, RemoteFile> mapEntry : this.remoteFiles.entrySet()) {
            RemoteFile rf = mapEntry.getValue();
            // Relies on prepareFiles having put an entry under this key for every remote file.
            LocalFile lf = this.localFiles.get(subDir + "/" + rf.fileName);
            if (!lf.completed) {
                String filePath = saveDir + "/" + lf.fileName;
                FileInputStream inStream = new FileInputStream(filePath);
                while (true) {
                    int bytesRead = inStream.read(buf, 0, buf.length);
                    if (bytesRead < 0) break;
                    digest.update(buf, 0, bytesRead);
                }
                inStream.close();

                String actualMd5 = MarketUtils.digestToHex(digest);
                if (!lf.md5.equals(actualMd5)) {
                    this.errorMessage = "ファイルが破損しています！ (" + lf.fileName + ")\n正: " + lf.md5 + "\n現: " + actualMd5;
                    MarketUtils.deleteFile(saveDir + "/" + lf.fileName);
                    return false;
                }
                lf.completed = true;
            }
        }
        this.saveLocalList(listFileName, saveDir);
        return true;
    }

    /**
     * Queues one DownloadTask for each pendingFiles entry, finished files included with their
     * stored length as offset, and passes this task as the progress listener. E.g. sizes of 1500
     * and 1000 bytes add 1 + 0 = 1 to totalKb.
     */
    private void startDownloads(String token, String key) {
        ArrayList<DownloadTask> taskList = new ArrayList<>();
        for (Map.Entry<String, PendingFile> mapEntry : this.pendingFiles.entrySet()) {
            PendingFile pf = mapEntry.getValue();
            this.totalKb += (int) (pf.size / 1024L);
        }

        for (Map.Entry<String, PendingFile> mapEntry : this.pendingFiles.entrySet()) {
            PendingFile pf = mapEntry.getValue();
            // downloader is assigned in downloadInBackground before runDownload is reached.
            DownloadTask dt = new DownloadTask(Objects.requireNonNull(this.downloader));
            dt.url = this.baseUrl + "/" + pf.inFileName;
            dt.name = pf.inFileName;
            dt.length = pf.size;
            dt.offset = pf.downloaded;
            dt.path = this.saveDir + "/" + this.subDir + "/" + pf.fileName;
            taskList.add(dt);
        }
        this.downloader.downloadList(this.context, taskList, this);
    }

    /**
     * Blocks the background thread, polling every waitMillis, until another thread calls
     * stopWaiting or the task is cancelled; running tells that caller the wait has begun.
     */
    private void waitLoop() {
        this.running = true;
        this.waiting = true;
        while (this.waiting && !this.isCancelled()) {
            MarketUtils.sleepQuietly(this.waitMillis);
        }
    }

    /**
     * Converts the legacy list into the "download" preference once, and does nothing if that
     * preference is already set or the legacy file is absent. Only lines with exactly four
     * tab-separated fields are kept, with fields 0, 2 and 3 used as name, size and MD5. Entries
     * get defaultVersion and completed false, so prepareFiles keeps matching files but resumes and
     * re-verifies them.
     */
    private void importLegacyList() throws IOException, JSONException {
        SharedPreferences prefs = this.context.getSharedPreferences("VAMarketPref", 0);
        if (prefs.getString("download", "").equals("")) {
            String oldFilePath = this.saveDir + "/" + this.legacyListFileName;
            if (MarketUtils.fileExists(oldFilePath)) {
                FileInputStream inStream = new FileInputStream(oldFilePath);
                InputStreamReader reader = new InputStreamReader(inStream);
                BufferedReader bufReader = new BufferedReader(reader);

                JSONObject root = new JSONObject();
                JSONArray entArr = new JSONArray();
                root.put("file_list", entArr);

                String line;
                while ((line = bufReader.readLine()) != null) {
                    String[] parts = line.split("\t");
                    if (parts.length == 4) {
                        JSONObject obj = new JSONObject();
                        obj.put("file_name", parts[0]);
                        obj.put("version_code", this.defaultVersion);
                        obj.put("original_size", Integer.parseInt(parts[2]));
                        obj.put("md5", parts[3]);
                        obj.put("completed", false);
                        obj.put("essential", true);
                        entArr.put(obj);
                    }
                }

                bufReader.close();
                reader.close();
                inStream.close();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("download", root.toString());
                // commit() writes synchronously, so the preference is in place before
                // saveDownloadState reads it.
                editor.commit();
            }
        }
    }

    /**
     * Copies the imported list from the preference to saveDir/listFileName and never overwrites an
     * existing file there.
     */
    private void saveDownloadState() throws IOException {
        SharedPreferences prefs = this.context.getSharedPreferences("VAMarketPref", 0);
        String dlStr = prefs.getString("download", "");
        if (!dlStr.equals("")) {
            String savePath = this.saveDir + "/" + this.listFileName;
            if (!MarketUtils.fileExists(savePath)) {
                MarketUtils.writeFile(savePath, dlStr);
            }
        }
    }

    /**
     * Runs on the background thread: resets counters, imports legacy state, then fetches the
     * remote list and runs the download phases. Each checked failure is turned into errorMessage,
     * and the result is true exactly when none occurred.
     */
    protected Boolean downloadInBackground(Void... voids) {
        this.progress = 0;
        this.totalKb = 0;
        this.errorMessage = null;
        this.state = 1;

        try {
            SharedPreferences prefs = this.context.getSharedPreferences("VAMarketPref", 0);
            String token = prefs.getString("token", "");
            String key = prefs.getString("key", "");

            this.importLegacyList();
            this.saveDownloadState();

            // When a check is forced on an already complete install, the list is fetched with
            // tryDownloadText, and a null result counts as up to date, so the run is reported as
            // skipped.
            if (forceCheck && isComplete(listName, saveDir)) {
                // forceCheck 指定かつ完了済み
                this.loadLocalList(listName, saveDir);
                this.downloader = new FileDownloader();
                String listUrl = this.baseUrl + "/" + this.listName;
                String remoteJson = downloader.tryDownloadText(context, listUrl, listName, null);
                if (remoteJson != null) {
                    runDownload(token, key, remoteJson);
                } else {
                    upToDate = true;
                }
            } else {
                // 未完了 or 非force → 通常ダウンロード
                this.loadLocalList(listName, saveDir);
                this.downloader = new FileDownloader();
                String listUrl = this.baseUrl + "/" + this.listName;
                // A null list here ends the run with no error and upToDate false, so handleResult
                // reports onComplete.
                String remoteJson = downloader.downloadText(context, listUrl, listName, null);
                if (remoteJson != null) {
                    runDownload(token, key, remoteJson);
                }
            }
        } catch (MarketException ex) {
            this.errorMessage = ex.toString();
        } catch (NoSuchAlgorithmException ex) {
            this.errorMessage = "アルゴリズムが見つかりませんでした。" + ex.toString();
        } catch (JSONException ex) {
            this.errorMessage = "情報の解析に失敗しました。" + ex.toString();
        } catch (IOException ex) {
            this.errorMessage = ex.toString();
        }

        return this.errorMessage == null;
    }

    /**
     * Maps the result to exactly one callback; onSkipped is used only when no download was needed.
     */
    protected void handleResult(Boolean result) {
        if (result) {
            if (this.upToDate) {
                this.callback.onSkipped();
            } else {
                this.callback.onComplete();
            }
        } else {
            this.callback.onFailure(this.errorMessage);
        }
    }

    @Override
    public void onProgress(String path, long downloaded) {
        this.currentPath = path;
        this.publishProgress(new Integer[]{(int) (downloaded / 1024L)});
    }

    protected void updateProgress(Integer... values) {
        this.progress = values[0];
    }

    @Override
    public boolean isCancelled2() {
        return this.isCancelled();
    }

    /**
     * Sums the full sizes of all pendingFiles entries; the map is empty, so the sum is 0, until
     * prepareFiles fills it.
     */
    public long getTotalBytes() {
        long total = 0L;
        if (pendingFiles != null) {
            for (Map.Entry<String, PendingFile> mapEntry : pendingFiles.entrySet()) {
                PendingFile pf = mapEntry.getValue();
                total += pf.size;
            }
            return total;
        }
        return 0L;
    }

    /**
     * E.g. sizes 1000 and 2000 with 500 bytes already present give 3000 - 500 = 2500. It uses the
     * offsets set in prepareFiles, not live download progress.
     */
    public long getRemainingBytes() {
        long remaining = 0L;
        if (pendingFiles != null) {
            for (Map.Entry<String, PendingFile> mapEntry : pendingFiles.entrySet()) {
                PendingFile pf = mapEntry.getValue();
                remaining += pf.size - pf.downloaded;
            }
            return remaining;
        }
        return 0L;
    }

    /**
     * True only when the list file exists, is not empty, and every essential entry has completed
     * true. A missing essential flag counts as essential, a missing completed flag counts as
     * unfinished, and an empty file_list counts as complete.
     */
    public static boolean isComplete(String listFileName, String saveDir) throws IOException, JSONException {
        boolean complete = false;
        String filePath = saveDir + "/" + listFileName;
        if (MarketUtils.fileExists(filePath)) {
            String fileContent = MarketUtils.readFile(filePath);
            if (!fileContent.equals("")) {
                complete = true;
                JSONObject listObj = new JSONObject(fileContent);
                JSONArray fileArr = listObj.getJSONArray("file_list");
                for (int i = 0; i < fileArr.length(); i++) {
                    JSONObject entry = fileArr.getJSONObject(i);
                    boolean essential = true;
                    if (entry.has("essential")) essential = entry.getBoolean("essential");
                    if (essential && (!entry.has("completed") || !entry.getBoolean("completed"))) {
                        complete = false;
                        break;
                    }
                }
            }
        }
        return complete;
    }

    public int getState() {
        return this.state;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getTotalKb() {
        return this.totalKb;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void clearRunning() {
        this.running = false;
    }

    /**
     * Calls made before waitLoop starts are lost, because waitLoop sets waiting to true on entry;
     * wait until isRunning returns true first.
     */
    public void stopWaiting() {
        this.waiting = false;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled run reaches
     * only onCancelled.
     */
    @Override
    protected void onCancelled() {
        this.callback.onCancelled();
    }

    /**
     * The raw AsyncTask entry points forward to the typed methods; the casts rely on
     * downloadInBackground returning Boolean and onProgress publishing Integer arrays.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return this.downloadInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        this.updateProgress((Integer[]) progress);
    }
}
