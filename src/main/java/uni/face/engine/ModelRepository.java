/*
 * Resolves the model file path local-first on a single background thread. A Task copies the
 * bundled asset into app storage and then either reports that copy, or, for an HTTPS request with
 * a 64-character SHA-256, reuses a verified cached copy or downloads, verifies and unzips a
 * package into a per-version directory. prepare shares one running Task among callers with the
 * same request key and cancels a Task whose key differs. Each Task sends progress and outcome to
 * its DownloadListeners and a path or failure to its Callbacks. On most failures that come after
 * the bundled copy exists, Callbacks are also offered the bundled path.
 */
package uni.face.engine;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** 本地优先的模型准备器。 */
final class ModelRepository {
    /**
     * onReady carries an absolute model path and whether it came from local storage; a failing
     * Task may call onFailed and then onReady with the bundled path, so receivers must handle both
     * arriving.
     */
    interface Callback {
        void onReady(String modelPath, boolean local);
        void onFailed(String code, String message);
    }

    /**
     * Minimum gap between progress reports; only the final frame bypasses it.
     */
    private static final long PROGRESS_INTERVAL_MS = 200L;
    /**
     * Cap of 20,971,520 bytes on what readLimited reads from one zip entry, because each entry is
     * buffered whole in memory.
     */
    private static final int MAX_UNZIP_BYTES = 20 * 1024 * 1024;

    private final Context app;
    /**
     * Single worker thread, so Tasks run one at a time in submission order and a replaced Task
     * finishes before the next one starts.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    /**
     * Latest submitted Task, possibly already finished; it is read and replaced only under lock.
     */
    private Task task;

    ModelRepository(Context context) {
        this.app = context;
    }

    /**
     * Joins the current Task when it is running, not cancelled and has an equal key, so duplicate
     * requests share one download and all get its events; a listener that joins late misses
     * onStart and any earlier progress. Otherwise the previous Task is cancelled and a new one is
     * queued.
     */
    void prepare(PrepareRequest request,
                 DownloadListener listener,
                 Callback callback) {
        synchronized (lock) {
            Task current = task;
            if (current != null && !current.cancelled
                    && current.request.key().equals(request.key())
                    && current.add(listener, callback)) {
                return;
            }
            // Cancelling only sets a flag: the old Task stops at its next check in or after
            // download, and a finished Task ignores it.
            if (current != null) current.cancel();
            task = new Task(request);
            task.add(listener, callback);
            io.execute(task);
        }
    }

    /**
     * Takes effect only while the latest Task is downloading or has just finished downloading,
     * because the cancelled flag is checked nowhere else.
     */
    void cancel() {
        synchronized (lock) {
            if (task != null) task.cancel();
        }
    }

    private final class Task implements Runnable {
        final PrepareRequest request;
        /**
         * Both lists are guarded by the Task's own monitor, so add can run on the caller's thread
         * while run iterates snapshots on the io thread.
         */
        final List<DownloadListener> listeners = new ArrayList<>();
        final List<Callback> callbacks = new ArrayList<>();
        /**
         * Volatile because prepare reads these flags under lock on the caller's thread while the
         * io thread writes them.
         */
        volatile boolean cancelled;
        volatile boolean finished;
        /**
         * Starts at zero and elapsedRealtime counts from boot, so the first progress report is
         * never throttled.
         */
        private long lastProgressAt;

        Task(PrepareRequest request) {
            this.request = request;
        }

        /**
         * Returns false once the Task has finished, because its results have already gone out.
         */
        boolean add(DownloadListener listener, Callback callback) {
            synchronized (this) {
                if (finished) return false;
                if (listener != null) listeners.add(listener);
                if (callback != null) callbacks.add(callback);
                return true;
            }
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // onStart goes out before any check, so even an ABI failure is preceded by it.
            emitStart(request.version, OpenCvNative.primaryAbi());
            File bundled = null;
            try {
                if (!OpenCvNative.isSupportedAbi()) {
                    fail(request.version, DownloadListener.CODE_ABI, "当前 ABI 没有对应的 OpenCV 库");
                    return;
                }
                // The bundled copy is made before the remote branch so that later failures can
                // fall back to it.
                bundled = ensureBundled();
                // Without an HTTPS URL, a non-empty URL with another scheme is reported as a
                // network error, yet the bundled model is still handed to Callbacks; an empty URL
                // simply succeeds with the bundled model and local=true.
                if (!request.hasRemote()) {
                    if (request.url.length() > 0) {
                        fail(request.version, DownloadListener.CODE_NETWORK, "模型地址只接受 HTTPS");
                        readyBundled(bundled);
                        return;
                    }
                    if (bundled == null) {
                        fail(request.version, DownloadListener.CODE_LOAD, "包内模型不存在");
                    } else {
                        succeed(request.version, bundled.getAbsolutePath(), true);
                    }
                    return;
                }
                // A SHA-256 hex digest is 64 characters; with any other length the package could
                // not be verified, so no download is attempted.
                if (request.sha256.length() != 64) {
                    fail(request.version, DownloadListener.CODE_CHECKSUM, "缺少 SHA-256");
                    readyBundled(bundled);
                    return;
                }

                // Per-version cache directory, for example files/face_native/4.12.0 for the
                // default version.
                File versionDir = new File(app.getFilesDir(),
                        "face_native/" + request.version);
                File cachedModel = new File(versionDir, EngineVersions.MODEL_FILE);
                File checksumFile = new File(versionDir, "sha256.txt");
                // A cache hit needs both files and a stored digest equal to the requested one;
                // readSmall trims, so a trailing newline in sha256.txt still matches.
                if (cachedModel.isFile() && checksumFile.isFile()
                        && request.sha256.equals(readSmall(checksumFile))) {
                    succeed(request.version, cachedModel.getAbsolutePath(), true);
                    return;
                }
                if (!versionDir.exists() && !versionDir.mkdirs()) {
                    fail(request.version, DownloadListener.CODE_DISK, "无法创建模型目录");
                    readyBundled(bundled);
                    return;
                }
                // The download goes to a .part file, which is deleted after unzip, on checksum
                // mismatch or on cancellation.
                File part = new File(versionDir, "model.zip.part");
                download(request.url, part, request.version);
                // Catches a cancel that arrives after the read loop has ended, since a cancel
                // during the loop throws Cancelled instead; this path offers no bundled fallback.
                if (cancelled) {
                    part.delete();
                    fail(request.version, DownloadListener.CODE_CANCELLED, "已取消");
                    return;
                }
                // The digest covers the zip archive itself, not the extracted model.
                String actual = sha256(part);
                if (!request.sha256.equals(actual)) {
                    part.delete();
                    fail(request.version, DownloadListener.CODE_CHECKSUM,
                            "SHA-256 不一致");
                    readyBundled(bundled);
                    return;
                }
                // unzipModel reports its own failures through fail and returns null, so only the
                // bundled fallback remains to do here.
                File model = unzipModel(part, versionDir);
                part.delete();
                if (model == null) {
                    readyBundled(bundled);
                    return;
                }
                // sha256.txt is written after the model file, so the cache check at the top passes
                // only once an earlier run has written the model.
                writeSmall(checksumFile, request.sha256);
                succeed(request.version, model.getAbsolutePath(), false);
            } catch (Cancelled cancelledNow) {
                File part = new File(app.getFilesDir(),
                        "face_native/" + request.version + "/model.zip.part");
                part.delete();
                fail(request.version, DownloadListener.CODE_CANCELLED, "已取消");
            } catch (DiskException diskFailure) {
                fail(request.version, DownloadListener.CODE_DISK, diskFailure.getMessage());
                readyBundled(bundled);
            } catch (IOException network) {
                String message = network.getMessage() == null
                        ? "下载失败" : network.getMessage();
                String code = message.toLowerCase(Locale.US).contains("space")
                        ? DownloadListener.CODE_DISK : DownloadListener.CODE_NETWORK;
                fail(request.version, code, message);
                readyBundled(bundled);
            } catch (RuntimeException unzip) {
                fail(request.version, DownloadListener.CODE_UNZIP,
                        unzip.getMessage() == null ? "模型包无效" : unzip.getMessage());
                readyBundled(bundled);
            }
        }

        /**
         * Gives the bundled path to Callbacks only, with local=true, because listeners have
         * already had onError and get no onSuccess; does nothing when the bundled copy was never
         * made.
         */
        private void readyBundled(File bundled) {
            if (bundled == null) return;
            for (Callback callback : copyCallbacks()) {
                callback.onReady(bundled.getAbsolutePath(), true);
            }
        }

        /**
         * Copies the model asset to files/face_native/bundled once, and reuses an existing
         * non-empty file without checking its content; a missing asset raises IOException, so
         * bundled stays null in run.
         */
        private File ensureBundled() throws IOException {
            File dir = new File(app.getFilesDir(), "face_native/bundled");
            File model = new File(dir, EngineVersions.MODEL_FILE);
            if (model.isFile() && model.length() > 0) return model;
            if (!dir.exists() && !dir.mkdirs()) {
                throw new DiskException("无法创建模型目录");
            }
            // Copied under a temporary name and renamed once whole, so a copy cut short is never
            // taken for the bundled model.
            File part = new File(dir, EngineVersions.MODEL_FILE + ".part");
            try (InputStream input = app.getAssets().open(EngineVersions.ASSET_MODEL)) {
                copy(input, part);
            }
            if (!part.renameTo(model)) throw new DiskException("无法保存模型");
            return model;
        }

        private void download(String url, File output, String version) throws IOException {
            HttpURLConnection connection = null;
            String current = url;
            for (int i = 0; i < 5; i++) {
                if (!current.startsWith("https://")) {
                    throw new IOException("模型地址只接受 HTTPS");
                }
                HttpURLConnection next =
                        (HttpURLConnection) new URL(current).openConnection();
                next.setInstanceFollowRedirects(false);
                next.setConnectTimeout(15_000);
                next.setReadTimeout(30_000);
                next.connect();
                int code = next.getResponseCode();
                // Codes 301, 302, 303, 307 and 308 all move on to the Location header; any other
                // code that is not 200 fails as "HTTP <code>".
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    current = next.getHeaderField("Location");
                    next.disconnect();
                    if (current == null) throw new IOException("重定向无效");
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    next.disconnect();
                    throw new IOException("HTTP " + code);
                }
                connection = next;
                break;
            }
            // connection is still null only when all five attempts were redirects.
            if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (connection != null) connection.disconnect();
                throw new IOException("重定向过多");
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream out = new FileOutputStream(output)) {
                // getContentLength returns -1 when the server sends no length, and emitProgress
                // then reports 0 percent until the closing call.
                long total = connection.getContentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    // Checked after every read of up to 8 KiB, so a cancel takes effect within one
                    // buffer.
                    if (cancelled) throw new Cancelled();
                    out.write(buffer, 0, n);
                    done += n;
                    emitProgress(version, done, total);
                }
                out.flush();
                // Passing done as total makes this the final frame, so it bypasses throttling and
                // reaches 100 percent even when the length was unknown.
                emitProgress(version, done, done);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Scans every entry and matches on the base name, so pkg/manifest.json also counts; the
         * model is accepted under either file name, and a later entry with the same name replaces
         * an earlier one. An entry containing "..", starting with "/" or containing a backslash
         * aborts the whole package.
         */
        private File unzipModel(File zip, File target) throws IOException {
            byte[] model = null;
            JSONObject manifest = null;
            try (ZipInputStream zin = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zip)))) {
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    String name = entry.getName();
                    if (name.contains("..") || name.startsWith("/") || name.indexOf('\\') >= 0) {
                        throw new IllegalStateException("模型包路径非法");
                    }
                    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                    if (slash >= 0) name = name.substring(slash + 1);
                    // Every non-directory entry is read in full, including ignored ones, so any
                    // oversized entry fails the package.
                    byte[] bytes = readLimited(zin);
                    if ("manifest.json".equals(name)) {
                        manifest = new JSONObject(new String(bytes, "UTF-8"));
                    } else if (EngineVersions.MODEL_FILE.equals(name)
                            || "model.onnx".equals(name)) {
                        model = bytes;
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException("manifest.json 无法解析");
            }
            if (manifest == null) {
                fail(request.version, DownloadListener.CODE_UNZIP, "缺少 manifest.json");
                return null;
            }
            String engine = manifest.optString("engine", "");
            String packageVersion = manifest.optString("engineVersion", "");
            // The package must declare engine opencv-yunet and engineVersion 4.12.0, matching
            // EngineVersions, or it is rejected with CODE_LOAD.
            if (!EngineVersions.ENGINE_NAME.equals(engine)
                    || !EngineVersions.ENGINE_VERSION.equals(packageVersion)) {
                fail(request.version, DownloadListener.CODE_LOAD,
                        "模型版本与 OpenCV 4.12.0 不一致");
                return null;
            }
            if (model == null) {
                fail(request.version, DownloadListener.CODE_UNZIP, "缺少模型文件");
                return null;
            }
            // The model is written under MODEL_FILE whatever the entry was named, so the cache
            // check in run can find it.
            File out = new File(target, EngineVersions.MODEL_FILE);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(model);
            }
            return out;
        }

        /**
         * Reads the current entry to its end while counting bytes, so an entry of 20,971,521 bytes
         * throws partway through, once the running total passes the cap.
         */
        private byte[] readLimited(InputStream input) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int total = 0, n;
            while ((n = input.read(buffer)) != -1) {
                total += n;
                if (total > MAX_UNZIP_BYTES) throw new IllegalStateException("模型包过大");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        private void emitStart(String version, String abi) {
            for (DownloadListener listener : copyListeners()) listener.onStart(version, abi);
        }

        /**
         * Sends at most one report per 200 ms, except the final frame, which is the point where a
         * known total has been reached. For example, done=512000 of total=1024000 gives 50; with
         * total=-1 the percent stays 0; the closing call with done equal to a positive total gives
         * 100. A zero-byte download never forms a final frame.
         */
        private void emitProgress(String version, long done, long total) {
            long now = SystemClock.elapsedRealtime();
            boolean finalFrame = total > 0 && done >= total;
            if (!finalFrame && now - lastProgressAt < PROGRESS_INTERVAL_MS) return;
            lastProgressAt = now;
            int percent = total > 0 ? (int) Math.min(100, done * 100 / total)
                    : (finalFrame ? 100 : 0);
            for (DownloadListener listener : copyListeners()) {
                listener.onProgress(version, done, total, percent);
            }
        }

        /**
         * Takes a snapshot under the Task monitor, so listeners run without holding it and an add
         * from another thread cannot disturb the iteration.
         */
        private List<DownloadListener> copyListeners() {
            synchronized (this) {
                return new ArrayList<>(listeners);
            }
        }

        private List<Callback> copyCallbacks() {
            synchronized (this) {
                return new ArrayList<>(callbacks);
            }
        }

        /**
         * Sets finished first so that prepare stops joining this Task; Callbacks get the path
         * before listeners get onSuccess.
         */
        private void succeed(String version, String path, boolean local) {
            synchronized (this) {
                finished = true;
            }
            for (Callback callback : copyCallbacks()) callback.onReady(path, local);
            for (DownloadListener listener : copyListeners()) {
                listener.onSuccess(version, local);
            }
        }

        /**
         * Listeners are told before Callbacks here, the reverse of succeed; a null message becomes
         * an empty string for listeners only.
         */
        private void fail(String version, String code, String message) {
            synchronized (this) {
                finished = true;
            }
            for (DownloadListener listener : copyListeners()) {
                listener.onError(version, code, message == null ? "" : message);
            }
            for (Callback callback : copyCallbacks()) {
                callback.onFailed(code, message);
            }
        }
    }

    /**
     * Unchecked, so it can leave download's read loop despite the IOException-only signature; run
     * catches it in its own branch.
     */
    private static final class Cancelled extends RuntimeException {}
    /**
     * An IOException subtype, so it passes through IOException signatures while still letting run
     * report CODE_DISK without inspecting the message.
     */
    private static final class DiskException extends IOException {
        DiskException(String message) { super(message); }
    }

    private static void copy(InputStream input, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        }
    }

    /**
     * Streams the file through SHA-256 and renders lowercase hex, two digits per byte, which gives
     * 64 characters that can be compared with PrepareRequest's lowercased sha256.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) digest.update(buffer, 0, n);
            }
            byte[] bytes = digest.digest();
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) out.append(String.format(Locale.US, "%02x", item));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 不可用");
        }
    }

    /**
     * Reads the whole file as UTF-8 and trims surrounding whitespace.
     */
    private static String readSmall(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[128];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), "UTF-8").trim();
        }
    }

    private static void writeSmall(File file, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value.getBytes("UTF-8"));
        }
    }
}
