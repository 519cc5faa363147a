/*
 * Tests the face camera component's third-party engine path. It covers preparing a detection pack
 * downloaded from a local PackServer, the code reported for each kind of failure, face detection
 * in analysis frames, and the engine chosen in auto mode. Each test shows the component inside a
 * HostRuntime activity over a FakeCamera scene and waits for the first openCameraResult event
 * before driving it. Answers from prepareFaceEngine are gathered through a HostRuntime.Answers
 * callback, and download progress appears as engineDownload events. A prepare call counts as
 * finished once a success or error answer has arrived, and the server is closed after every test.
 */
package uni.face.uniplugin_face;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import uni.host.FakeCamera;
import uni.host.HostRuntime;
import uni.host.PackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceCameraEngineTest {
    private HostRuntime host;
    private PackServer server;
    /**
     * A zip holding the manifest and the model file, rebuilt before every test from the folder
     * named by the shared.data system property.
     */
    private byte[] pack;

    @Before
    public void setUp() throws Exception {
        host = new HostRuntime();
        server = new PackServer(host.activity.getCacheDir());
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("manifest.json", "{\"engine\":\"opencv-yunet\",\"engineVersion\":\"4.12.0\"}".getBytes("UTF-8"));
        entries.put("face_detection_yunet_2023mar.onnx",
                Files.readAllBytes(new File(System.getProperty("shared.data"), "face_detection_yunet_2023mar.onnx").toPath()));
        pack = PackServer.zip(entries);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Grants the camera permission first, because without it the camera is not opened. The
     * systemFaces flag sets whether the fake camera reports hardware face detection, and yuv sets
     * whether it delivers YUV analysis frames. The props are key and value pairs handed to the
     * component, and the method returns only after the first openCameraResult event.
     */
    private <C extends FaceCamera> C open(C camera, boolean systemFaces, boolean yuv, Object... props) throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bitmap scene = BitmapFactory.decodeFile(System.getProperty("shared.data") + "/messi5.jpg");
        FakeCamera.install(host.activity, scene, true, systemFaces, yuv);
        host.show(camera, props);
        host.await("openCameraResult", 1);
        return camera;
    }

    private FaceCamera open(boolean systemFaces, boolean yuv, Object... props) throws Exception {
        return open(new FaceCamera(host.instance, null, new AbsComponentData()), systemFaces, yuv, props);
    }

    /**
     * These are the three keys prepareFaceEngine reads: the pack's URL, the expected SHA-256 of
     * the zip, and the version that names the install folder under face_native.
     */
    private static JSONObject request(String url, String sha256, String version) {
        JSONObject options = new JSONObject();
        options.put("url", url);
        options.put("sha256", sha256);
        options.put("version", version);
        return options;
    }

    /** Prepares through the component and returns the callback's answers once a terminal one came. */
    private List<Object> prepare(FaceCamera camera, JSONObject options) {
        HostRuntime.Answers answers = new HostRuntime.Answers("prepareFaceEngine");
        camera.prepareFaceEngine(options, answers);
        // The wait is on a terminal answer rather than a fixed count, because start and progress
        // answers arrive first and their number depends on how the download is chunked.
        HostRuntime.await(() -> answers.values.stream().anyMatch(this::terminal));
        return answers.values;
    }

    /**
     * An answer is terminal when its type is success or error; start and progress answers are not.
     */
    private boolean terminal(Object detail) {
        String type = ((JSONObject) detail).getString("type");
        return "success".equals(type) || "error".equals(type);
    }

    private static JSONObject last(List<Object> answers) {
        return (JSONObject) answers.get(answers.size() - 1);
    }

    @Test
    public void prepareFaceEngineDownloadsAPackThenReusesIt() throws Exception {
        FaceCamera camera = open(true, true);
        String url = server.serve("/pack.zip", pack);
        List<Object> answers = prepare(camera, request(url, PackServer.sha256(pack), "pack-1"));
        List<Map<String, Object>> events = host.events("engineDownload");
        // Every answer is mirrored by one engineDownload event, so the two counts match.
        assertEquals(answers.size(), events.size());
        assertEquals("start", events.get(0).get("type"));
        List<Integer> percents = new ArrayList<>();
        for (Map<String, Object> event : events) if ("progress".equals(event.get("type"))) percents.add((Integer) event.get("percent"));
        // There must be at least two progress steps, the first below 100 and the last exactly 100,
        // and they must never go down, which is checked by comparing them with a sorted copy.
        assertTrue(percents.toString(), percents.size() >= 2 && percents.get(0) < 100);
        assertEquals(percents.toString(), 100, (int) percents.get(percents.size() - 1));
        assertEquals(percents, percents.stream().sorted().collect(java.util.stream.Collectors.toList()));
        JSONObject success = last(answers);
        assertEquals("success", success.getString("type"));
        assertEquals(false, success.get("cached"));
        assertEquals("pack-1", success.get("version"));
        File dir = new File(host.activity.getFilesDir(), "face_native/pack-1");
        assertTrue(new File(dir, "face_detection_yunet_2023mar.onnx").isFile());
        assertTrue(new File(dir, "sha256.txt").isFile());

        // This URL was never served, yet the same version and checksum succeed with cached set to
        // true and exactly two answers, so the installed folder is reused without a fetch.
        answers = prepare(camera, request(server.url("/gone.zip"), PackServer.sha256(pack), "pack-1"));
        assertEquals(2, answers.size());
        assertEquals(true, last(answers).get("cached"));

        // Empty options still succeed as cached, because pack-1 is already installed.
        answers = prepare(camera, new JSONObject());
        assertEquals(true, last(answers).get("cached"));
    }

    @Test
    public void prepareFaceEngineReportsEachFailure() throws Exception {
        // This component was never shown, so prepare answers with the load code; settle lets the
        // posted work run before the check.
        FaceCamera unbuilt = new FaceCamera(host.instance, null, new AbsComponentData());
        HostRuntime.Answers early = new HostRuntime.Answers("prepareFaceEngine");
        unbuilt.prepareFaceEngine(new JSONObject(), early);
        HostRuntime.settle();
        assertEquals("load", ((JSONObject) early.last()).get("code"));

        FaceCamera camera = open(true, true);
        String url = server.serve("/pack.zip", pack);
        String sha = PackServer.sha256(pack);
        // A loopback URL without the server's port is expected to fail with the network code.
        assertEquals("network", last(prepare(camera, request("http://127.0.0.1/pack.zip", sha, "a"))).get("code"));
        // The checksum of a single zero byte cannot match the pack, so the call fails with the
        // checksum code.
        assertEquals("checksum", last(prepare(camera, request(url, PackServer.sha256(new byte[1]), "b"))).get("code"));
        // A path the server does not know returns 404, which is reported as a network failure with
        // the message "HTTP 404".
        JSONObject missing = last(prepare(camera, request(server.url("/missing.zip"), sha, "c")));
        assertEquals("network", missing.get("code"));
        assertEquals("HTTP 404", missing.get("message"));

        // The stalled URL holds back the body until the gate opens. The test cancels after the
        // first progress event for version d, then opens the gate so the download can end, and the
        // terminal answer carries the cancelled code.
        CountDownLatch gate = new CountDownLatch(1);
        HostRuntime.Answers slow = new HostRuntime.Answers("prepareFaceEngine");
        camera.prepareFaceEngine(request(server.serveStalled("/slow.zip", pack, gate), sha, "d"), slow);
        HostRuntime.await(() -> host.events("engineDownload").stream().anyMatch(e -> "d".equals(e.get("version")) && "progress".equals(e.get("type"))));
        camera.cancelPrepareFaceEngine();
        gate.countDown();
        HostRuntime.await(() -> slow.values.stream().anyMatch(this::terminal));
        assertEquals("cancelled", ((JSONObject) slow.last()).get("code"));

        // When the only supported ABI is x86_64, a new version fails with the abi code and the
        // answer repeats that ABI.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        JSONObject abi = last(prepare(camera, request(url, sha, "e")));
        assertEquals("abi", abi.get("code"));
        assertEquals("x86_64", abi.get("abi"));
    }

    @Test
    public void theThirdEngineFindsTheFaceInTheAnalysisFrames() throws Exception {
        // The props choose the back lens, the third engine and face detection from the start, and
        // both the open event and each faces event name the third engine.
        FaceCamera camera = open(true, true, "initCameraFacing", false, "faceEngine", "third", "openFaceDetect", true);
        assertEquals("third", host.events("openCameraResult").get(0).get("engine"));
        HostRuntime.await(() -> host.events("facesResult").size() > 0);
        Map<String, Object> found = host.events("facesResult").get(0);
        assertEquals("third", found.get("engine"));
        List<RectF> rects = JSON.parseArray((String) found.get("facesRect"), RectF.class);
        assertEquals(1, rects.size());
        // Where the face stands in the upright preview, as the photo is framed by the back camera.
        assertEquals(401, rects.get(0).centerX(), 20);
        assertEquals(482, rects.get(0).centerY(), 20);
        // Once the pack is loaded and detecting, the helper reports its third-party status as
        // ready.
        assertEquals("ready", camera.camera2Helper.thirdPartyStatus());

        // The same pack again is not prepared twice; a call from JS always is.
        int starts = host.events("engineDownload").size();
        // Setting the same pack version again starts no download within 200 ms. A prepare call
        // from JS does start one, and its first event, at index starts, is of type start.
        camera.setThirdPartyPackVersion("");
        HostRuntime.run(200);
        assertEquals(starts, host.events("engineDownload").size());
        prepare(camera, new JSONObject());
        assertEquals("start", host.events("engineDownload").get(starts).get("type"));
    }

    @Test
    public void autoTakesTheThirdEngineOnlyWithoutCameraFaceDetection() throws Exception {
        // Without hardware face detection, auto picks the third engine; with it, the helper
        // reports the system engine.
        open(false, true, "faceEngine", "auto", "openFaceDetect", true);
        assertEquals("third", host.events("openCameraResult").get(0).get("engine"));
        FaceCamera withFaces = open(true, true, "faceEngine", "auto", "openFaceDetect", true);
        assertEquals("system", withFaces.camera2Helper.reportedEngine());
    }

    @Test
    public void withoutYuvFramesThePreviewIsPolled() throws Exception {
        List<List<RectF>> polled = Collections.synchronizedList(new ArrayList<>());
        // This subclass records each list passed to onFaces before handing it on; the list is
        // synchronized so that appends from the calling thread are seen by the waiting test.
        open(new FaceCamera(host.instance, null, new AbsComponentData()) {
            @Override
            public void onFaces(List<RectF> faceRects) {
                polled.add(faceRects);
                super.onFaces(faceRects);
            }
        }, true, false, "faceEngine", "third", "openFaceDetect", true);
        // Without YUV frames, detection polls the preview, so the test waits for four polls.
        HostRuntime.await(() -> polled.size() >= 4);
        // The preview has no renderer here, so its bitmaps are blank.
        assertTrue(polled.stream().allMatch(List::isEmpty));
        // Empty detections send no facesResult event at all.
        assertTrue(host.events("facesResult").isEmpty());
    }
}
