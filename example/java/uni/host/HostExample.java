/*
 * The start: plays the host runtime's part under Robolectric. It loads each plugin as the host
 * does and calls it, printing every event, callback answer and what the stand-ins received.
 * Run it with the README's start command.
 */
package uni.host;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uts.UTSJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import uni.face.engine.DownloadListener;
import uni.face.engine.Engine;
import uni.face.engine.FaceEngines;
import uni.face.engine.PrepareRequest;
import uni.face.uniplugin_face.FaceCamera;
import uni.image.uniplugin_rotate.RotateModule;
import uts.sdk.modules.xuechanUmstatistic.IndexKt;
import uts.sdk.modules.xuechanUmstatistic.UmengInitOptionsJSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Everything runs in one test method, so state set in one section carries into the next: files,
 * the installed launcher, granted permissions and the open camera. The sections must keep their
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The shared.data property must name the folder holding the sample photo and the ONNX
        // model; if it is unset, new File(null) throws NullPointerException.
        File data = new File(System.getProperty("shared.data"));
        // decodeFile returns null for a missing or unreadable file, and every later use of scene
        // would then fail.
        Bitmap scene = BitmapFactory.decodeFile(new File(data, "messi5.jpg").getPath());
        HostRuntime host = new HostRuntime();
        Application app = host.activity.getApplication();

        section("Rotate module");
        // The folder is assigned before the provider is set up and before any URI is built from
        // it.
        PhotoProvider.folder = app.getFilesDir();
        Robolectric.setupContentProvider(PhotoProvider.class, PhotoProvider.AUTHORITY);
        // The two JPEGs hold the same pixels and differ only in the EXIF orientation tag: a
        // quarter turn, and upright.
        File rotated = photo(scene, new File(app.getFilesDir(), "rotated.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
        File upright = photo(scene, new File(app.getFilesDir(), "upright.jpg"), ExifInterface.ORIENTATION_NORMAL);
        RotateModule rotate = host.module(new RotateModule());
        rotate.needFixImage(json("image_path", rotated.getPath()), new HostRuntime.Answers("needFixImage rotated.jpg"));
        rotate.needFixImage(json("image_path", "file://" + upright.getPath()), new HostRuntime.Answers("needFixImage upright.jpg"));
        rotate.needFixImage(json("image_path", PhotoProvider.uri("rotated.jpg").toString()),
                new HostRuntime.Answers("needFixImage content URI"));
        HostRuntime.Answers fixed = new HostRuntime.Answers("fixImage rotated.jpg");
        // An empty save_path leaves the output location to the module, which reports it back as
        // save_file_path.
        rotate.fixImage(json("image_path", rotated.getPath(), "save_path", ""), fixed);
        Bitmap written = BitmapFactory.decodeFile(((JSONObject) fixed.last()).getString("save_file_path").substring(7));
        // Both sizes are printed, so a quarter turn shows up as width and height swapped, for
        // example 548x342 against 342x548.
        System.out.println("written " + written.getWidth() + "x" + written.getHeight() + " from " + scene.getWidth() + "x" + scene.getHeight());
        // An empty path and a path to no file exercise the failure answers.
        rotate.fixImage(json("image_path", "", "save_path", ""), new HostRuntime.Answers("fixImage no path"));
        rotate.fixImage(json("image_path", "/no/such.jpg", "save_path", ""), new HostRuntime.Answers("fixImage no file"));

        section("Analytics module");
        UmengInitOptionsJSONObject options = new UmengInitOptionsJSONObject();
        options.setAppKey("5f0c1e2a");
        options.setChannel("web-cloud");
        // These calls are made before any init, to print what each entry point returns while
        // uninitialised.
        System.out.println("before init:");
        IndexKt.eventTrigByJs("open", null);
        System.out.println("onAppResumeByJs -> " + IndexKt.onAppResumeByJs() + ", onAppPauseByJs -> " + IndexKt.onAppPauseByJs()
                + ", onPageStartByJs -> " + IndexKt.onPageStartByJs("home") + ", onPageEndByJs -> " + IndexKt.onPageEndByJs("home"));
        // The order is pre-init, then the policy grant, then init; isInitedByJs then reports the
        // result.
        IndexKt.preInitUMByJs(options);
        IndexKt.submitPolicyGrantResultByJs(true);
        IndexKt.initUMByJs(options);
        System.out.println("isInitedByJs -> " + IndexKt.isInitedByJs());
        IndexKt.eventTrigByJs("open", null);
        UTSJSONObject params = new UTSJSONObject();
        params.set("item", "ball");
        params.set("count", 2);
        // A parameterised event: a string value and an int value in one UTSJSONObject.
        IndexKt.eventTrigByJs("buy", params);
        System.out.println("onPageStartByJs(home) -> " + IndexKt.onPageStartByJs("home"));
        System.out.println("onAppResumeByJs -> " + IndexKt.onAppResumeByJs());
        System.out.println("onPageEndByJs(home) -> " + IndexKt.onPageEndByJs("home"));
        System.out.println("onAppPauseByJs -> " + IndexKt.onAppPauseByJs());

        section("Badge module");
        // Called before Launcher.install, so there is no launcher to receive the badge.
        System.out.println("setBadgeByJs(3) without a badge launcher -> "
                + uts.sdk.modules.xiaoxinBadge.IndexKt.setBadgeByJs(3));
        Launcher.install(app);
        // lastCount reads back what the installed launcher received, so the printed return value
        // can be compared with what actually arrived.
        System.out.println("setBadgeByJs(5) -> " + uts.sdk.modules.xiaoxinBadge.IndexKt.setBadgeByJs(5)
                + ", launcher got " + Launcher.lastCount(app));
        System.out.println("removeBadgeByJs() -> " + uts.sdk.modules.xiaoxinBadge.IndexKt.removeBadgeByJs()
                + ", launcher got " + Launcher.lastCount(app));
        System.out.println("isSupportedByJs() -> " + uts.sdk.modules.xiaoxinBadge.IndexKt.isSupportedByJs());
        System.out.println("getManufacturerByJs() -> " + uts.sdk.modules.xiaoxinBadge.IndexKt.getManufacturerByJs());

        section("Face camera: system face detection on the camera stand-in");
        FakeCamera.install(app, scene, true, true, true);
        // The camera is built before CAMERA is granted, so the toast printed next is the one shown
        // without permission.
        FaceCamera camera = host.faceCamera("initCameraFacing", true, "openFaceDetect", true);
        System.out.println("without the CAMERA permission: toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // openCamera is called again after the grant; the await count 1 is the first
        // openCameraResult of the run.
        camera.openCamera();
        host.await("openCameraResult", 1);
        // Two face rects are set for the camera to report; the run waits for the first
        // facesResult.
        FakeCamera.faces = new Rect[]{new Rect(1200, 900, 1800, 1500), new Rect(2400, 1000, 2900, 1500)};
        host.await("facesResult", 1);
        FakeCamera.faces = new Rect[0];
        // After clearing the faces, three frame periods are run so the empty detection can pass
        // through.
        HostRuntime.run(3 * FakeCamera.FRAME_MS);
        for (String mode : new String[]{"auto", "on", "off", "torch", "strobe"}) {
            camera.setFlashMode(mode);
            // settle lets the preview request be rebuilt, so the printed AE and flash modes belong
            // to this mode.
            HostRuntime.settle();
            System.out.println("setFlashMode(" + mode + ") -> preview AE mode "
                    + FakeCamera.repeatingRequest.get(CaptureRequest.CONTROL_AE_MODE)
                    + ", flash mode " + FakeCamera.repeatingRequest.get(CaptureRequest.FLASH_MODE));
        }
        camera.takePic();
        Map<String, Object> pic = host.await("picResult", 1);
        Bitmap saved = BitmapFactory.decodeFile((String) pic.get("url"));
        System.out.println("pic.jpg " + saved.getWidth() + "x" + saved.getHeight() + ", still flash mode "
                + FakeCamera.stillRequest.get(CaptureRequest.FLASH_MODE));
        // With focus never locking, the elapsed simulated time shows how long takePic waits before
        // shooting anyway.
        FakeCamera.afSettles = false;
        long start = SystemClock.uptimeMillis();
        camera.takePic();
        // This is the second picResult of the run.
        host.await("picResult", 2);
        System.out.println("focus never locked: photo after " + (SystemClock.uptimeMillis() - start) + " ms");
        FakeCamera.afSettles = true;
        for (int i = 1; i <= 2; i++) {
            // The first pass runs uncompressed and the second compressed; each decoded width is
            // printed so the two can be compared.
            camera.takePicByBase64(json("compress", i == 2));
            byte[] jpeg = Base64.decode((String) host.await("picBase64Result", i).get("base64"), Base64.DEFAULT);
            System.out.println("picBase64Result " + i + " decodes to "
                    + BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() + " px wide");
        }
        // Switching lenses yields the second openCameraResult, and close-then-open the third.
        camera.exchangeCamera();
        host.await("openCameraResult", 2);
        camera.closeCamera();
        camera.openCamera();
        host.await("openCameraResult", 3);

        section("Face engine: bundled model and detectBitmap");
        Engine engine = FaceEngines.create(app);
        engine.setListener((rects, width, height, mirrored) ->
                System.out.println("[faces] " + rects + " in " + width + "x" + height + " mirrored=" + mirrored));
        // A one-element array lets the anonymous listener store a result that the await lambda can
        // read.
        String[] outcome = new String[1];
        // An empty request prepares the bundled model.
        engine.prepare(new PrepareRequest("", "", ""), new DownloadListener() {
            @Override public void onStart(String version, String abi) { }
            @Override public void onProgress(String version, long downloaded, long total, int percent) { }
            @Override public void onSuccess(String version, boolean local) { outcome[0] = "success " + version + " local=" + local; }
            @Override public void onError(String version, String code, String message) { outcome[0] = "error " + code; }
        });
        HostRuntime.await(() -> outcome[0] != null);
        System.out.println("prepare -> " + outcome[0]);
        // An ARGB_8888 copy is passed, and one frame period is run so the listener can print a
        // result.
        engine.detectBitmap(scene.copy(Bitmap.Config.ARGB_8888, false));
        HostRuntime.run(FakeCamera.FRAME_MS);

        section("Face engine: model pack from a local HTTPS server, an error, third-party detection");
        // try-with-resources closes the server after both prepares, before the engine switch
        // below.
        try (PackServer server = new PackServer(app.getCacheDir())) {
            // LinkedHashMap keeps manifest.json first in the zip.
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("manifest.json", "{\"engine\":\"opencv-yunet\",\"engineVersion\":\"4.12.0\"}".getBytes("UTF-8"));
            entries.put("face_detection_yunet_2023mar.onnx", Files.readAllBytes(new File(data, "face_detection_yunet_2023mar.onnx").toPath()));
            byte[] pack = PackServer.zip(entries);
            HostRuntime.Answers prepared = new HostRuntime.Answers("prepareFaceEngine pack-1");
            camera.prepareFaceEngine(json("url", server.serve("/pack-1.zip", pack), "sha256", PackServer.sha256(pack),
                    "version", "pack-1"), prepared);
            // The wait checks for a non-empty list before last(), then waits for a final answer,
            // one that is neither start nor progress.
            HostRuntime.await(() -> prepared.values.size() > 0 && !((JSONObject) prepared.last()).getString("type").equals("progress")
                    && !((JSONObject) prepared.last()).getString("type").equals("start"));
            HostRuntime.Answers refused = new HostRuntime.Answers("prepareFaceEngine http://");
            // A plain http URL with no checksum is expected to end in an error answer.
            camera.prepareFaceEngine(json("url", "http://127.0.0.1/pack.zip", "sha256", "", "version", "pack-2"), refused);
            HostRuntime.await(() -> refused.values.size() > 0 && "error".equals(((JSONObject) refused.last()).getString("type")));
        }
        // The current count is saved first, so the wait only accepts a facesResult that arrives
        // after the engine switch and is tagged "third".
        int before = host.events("facesResult").size();
        camera.updateProperty("faceEngine", "third");
        HostRuntime.await(() -> host.events("facesResult").size() > before
                && "third".equals(host.events("facesResult").get(host.events("facesResult").size() - 1).get("engine")));
        camera.onActivityDestroy();
        // settle lets the teardown work finish before the next section installs another camera.
        HostRuntime.settle();

        section("Face camera: one back lens without face detection");
        FakeCamera.install(app, scene, false, false, true);
        FaceCamera single = host.faceCamera("openFaceDetect", true);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        // This is the fifth openCameraResult counted across the run, not the first of this
        // section.
        host.await("openCameraResult", 5);
        single.exchangeCamera();
        // Two frame periods are given for exchangeCamera to react before its toast is read.
        HostRuntime.run(2 * FakeCamera.FRAME_MS);
        System.out.println("exchangeCamera: toast " + ShadowToast.getTextOfLatestToast());
        single.onActivityDestroy();
        HostRuntime.settle();
        System.out.println("done");
    }

    private static void section(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /**
     * The arguments alternate key and value: json("a", 1, "b", 2) gives {a:1, b:2}. An odd count
     * throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
     * repeated key keeps its last value.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    /** Writes the scene as a JPEG whose EXIF says how it is turned. */
    private static File photo(Bitmap scene, File file, int orientation) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Bitmap.compress writes no orientation tag, so it is added afterwards.
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file in place, so the tag must be set after the JPEG is
        // fully written and closed.
        exif.saveAttributes();
        return file;
    }
}
