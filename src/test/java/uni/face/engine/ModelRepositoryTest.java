/*
 * Drives ModelRepository.prepare against a local PackServer. It covers a download through a
 * redirect, reuse of the cache, refused requests that fall back to the bundled model, malformed
 * packs, cancellation and an unsupported ABI. The prepare helper records, in one ordered list, the
 * events from both the DownloadListener and the ModelRepository.Callback. It waits on a latch that
 * onSuccess or onError releases. Expected strings therefore interleave the two: for a refusal, the
 * listener's error comes before the callback's failed and ready entries.
 */
package uni.face.engine;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uni.host.PackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRepositoryTest {
    /**
     * The engine version in this manifest matches the OpenCV version the repository accepts; the
     * 4.9.0 variant below is rejected at the load stage.
     */
    private static final String MANIFEST = "{\"engine\":\"opencv-yunet\",\"engineVersion\":\"4.12.0\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ModelRepository repository = new ModelRepository(app);
    /**
     * Both lists are synchronized, since the listener and a separate cancelling thread touch them.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> percents = Collections.synchronizedList(new ArrayList<>());
    private byte[] model;
    private PackServer server;
    /**
     * A new latch is made for each prepare, so every run waits for its own terminal event.
     */
    private CountDownLatch done;

    @Before
    public void setUp() throws Exception {
        model = Files.readAllBytes(new File(System.getProperty("shared.data"), EngineVersions.MODEL_FILE).toPath());
        server = new PackServer(app.getCacheDir());
        // A device has been up for a while; the throttle measures from the last report.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    @After
    public void tearDown() {
        // Closes the server, so no served path outlives its test.
        server.close();
    }

    private static byte[] pack(String manifest, String modelName, byte[] model) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // A null manifest is passed through as a null entry; the first bad pack below expects a
        // missing-manifest error from it.
        entries.put("manifest.json", manifest == null ? null : manifest.getBytes("UTF-8"));
        entries.put(modelName, model);
        return PackServer.zip(entries);
    }

    /** Runs one prepare to its end and returns what the listener and the callback heard, in order. */
    private List<String> prepare(String url, String sha256, String version) throws Exception {
        heard.clear();
        percents.clear();
        done = new CountDownLatch(1);
        repository.prepare(new PrepareRequest(url, sha256, version), new DownloadListener() {
            @Override public void onStart(String v, String abi) { heard.add("start"); }
            @Override public void onProgress(String v, long downloaded, long total, int percent) { percents.add(percent); }
            @Override public void onSuccess(String v, boolean local) { heard.add("success local=" + local); done.countDown(); }
            @Override public void onError(String v, String code, String message) { heard.add("error " + code + " " + message); done.countDown(); }
        }, new ModelRepository.Callback() {
            @Override public void onReady(String path, boolean local) { heard.add("ready " + new File(path).getParentFile().getName()); }
            @Override public void onFailed(String code, String message) { heard.add("failed " + code); }
        });
        // If no terminal event comes within 20 seconds, the test fails instead of hanging.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Callback entries such as "ready bundled" can arrive after onError has released the
        // latch, so a short wait lets them land before the list is copied.
        Thread.sleep(50);
        return new ArrayList<>(heard);
    }

    @Test
    public void downloadsVerifiesAndCachesAPack() throws Exception {
        byte[] zip = pack(MANIFEST, "model.onnx", model);
        // The request starts at a 302 redirect, so following redirects is part of what passes.
        String url = server.redirect("/latest", 302, server.serve("/pack.zip", zip));
        // An upper-case checksum is accepted, because PrepareRequest lower-cases it.
        assertEquals("[start, ready pack-1, success local=false]", prepare(url, PackServer.sha256(zip).toUpperCase(), "pack-1").toString());
        File dir = new File(app.getFilesDir(), "face_native/pack-1");
        // The pack entry is named model.onnx, but the cached copy is read from
        // EngineVersions.MODEL_FILE in the version folder.
        assertEquals(model.length, new File(dir, EngineVersions.MODEL_FILE).length());
        // The cached checksum is stored in lower-case hex, as PackServer.sha256 returns it.
        assertEquals(PackServer.sha256(zip), new String(Files.readAllBytes(new File(dir, "sha256.txt").toPath()), "UTF-8"));
        assertTrue(!new File(dir, "model.zip.part").exists());
        // Progress: the first report and the final frame get through the throttle; the clock stands still.
        assertTrue(percents.get(0) < 100);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // With the clock still, at most three progress reports pass the throttle.
        assertTrue(percents.toString(), percents.size() <= 3);

        // The same request again is served from the cache: the server no longer has the pack.
        String gone = server.url("/gone.zip");
        // The same version and checksum hit the cache, so a URL the server never served still
        // succeeds, with local=true.
        assertEquals("[start, ready pack-1, success local=true]", prepare(gone, PackServer.sha256(zip), "pack-1").toString());
        assertEquals("[start, ready bundled, success local=true]", prepare("", "", "").toString());
    }

    @Test
    public void refusedDownloadsFallBackToTheBundledModel() throws Exception {
        byte[] zip = pack(MANIFEST, EngineVersions.MODEL_FILE, model);
        String url = server.serve("/pack.zip", zip);
        // Plain http is refused before any request is made. The listener reports a network error,
        // and then the callback falls back to the bundled model.
        assertEquals("[start, error network 模型地址只接受 HTTPS, failed network, ready bundled]",
                prepare("http://127.0.0.1/pack.zip", PackServer.sha256(zip), "v").toString());
        // "abc" is not a well-formed SHA-256, so the request fails with a checksum error before
        // download.
        assertEquals("[start, error checksum 缺少 SHA-256, failed checksum, ready bundled]", prepare(url, "abc", "v").toString());
        // A well-formed digest, of one zero byte, that cannot match the pack, so the download
        // completes and then fails verification.
        String wrong = PackServer.sha256(new byte[1]);
        assertEquals("[start, error checksum SHA-256 不一致, failed checksum, ready bundled]", prepare(url, wrong, "v").toString());
        // The 404 is reported as a network error before any checksum comparison, even though the
        // digest given is wrong.
        assertEquals("[start, error network HTTP 404, failed network, ready bundled]",
                prepare(server.url("/missing.zip"), wrong, "v").toString());
    }

    @Test
    public void badPackagesAreRejected() throws Exception {
        Map<String, String> expected = new LinkedHashMap<>();
        // The six packs cover, in order: no manifest, no model entry, an engine version mismatch,
        // an entry path escaping the folder, an unparsable manifest, and a model of 20 MiB + 1 =
        // 20,971,521 bytes.
        byte[][] zips = {
                pack(null, EngineVersions.MODEL_FILE, model),
                pack(MANIFEST, "readme.txt", model),
                pack("{\"engine\":\"opencv-yunet\",\"engineVersion\":\"4.9.0\"}", EngineVersions.MODEL_FILE, model),
                pack(MANIFEST, "../" + EngineVersions.MODEL_FILE, model),
                pack("not json", EngineVersions.MODEL_FILE, model),
                pack(MANIFEST, EngineVersions.MODEL_FILE, new byte[20 * 1024 * 1024 + 1]),
        };
        // Each expected string starts with the error code, which the failed entry repeats through
        // split(" ")[0]; for example, "load ..." expects "failed load".
        String[] codes = {"unzip 缺少 manifest.json", "unzip 缺少模型文件", "load 模型版本与 OpenCV 4.12.0 不一致",
                "unzip 模型包路径非法", "unzip manifest.json 无法解析", "unzip 模型包过大"};
        for (int i = 0; i < zips.length; i++) {
            String url = server.serve("/bad" + i + ".zip", zips[i]);
            assertEquals("[start, error " + codes[i] + ", failed " + codes[i].split(" ")[0] + ", ready bundled]",
                    prepare(url, PackServer.sha256(zips[i]), "bad" + i).toString());
            // No sha256.txt is left behind, so a rejected pack is never taken for a cached one on
            // a later prepare.
            assertTrue(!new File(app.getFilesDir(), "face_native/bad" + i + "/sha256.txt").exists());
        }
    }

    @Test
    public void cancelStopsADownloadAndAnUnsupportedAbiStopsAtOnce() throws Exception {
        byte[] zip = pack(MANIFEST, EngineVersions.MODEL_FILE, model);
        CountDownLatch gate = new CountDownLatch(1);
        // The server holds the response until the gate opens.
        String url = server.serveStalled("/slow.zip", zip, gate);
        // The helper thread waits for the first progress report, cancels, and only then releases
        // the gate, so cancel lands mid-download.
        new Thread(() -> {
            while (percents.isEmpty()) Thread.yield();
            repository.cancel();
            gate.countDown();
        }).start();
        // Unlike the other failures, cancellation ends without a "ready bundled" fallback.
        assertEquals("[start, error cancelled 已取消, failed cancelled]", prepare(url, PackServer.sha256(zip), "slow").toString());
        // The partial download file is removed after cancel.
        assertTrue(!new File(app.getFilesDir(), "face_native/slow/model.zip.part").exists());

        // With only x86_64 reported as supported, even the empty request stops with an abi error
        // and no fallback.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        assertEquals("[start, error abi 当前 ABI 没有对应的 OpenCV 库, failed abi]", prepare("", "", "").toString());
    }
}
