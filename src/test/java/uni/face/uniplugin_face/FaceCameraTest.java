/*
 * Drives FaceCamera and Camera2Helper against FakeCamera. It covers opening and switching lenses,
 * refusals without permission or without a second lens, flash modes, photo and base64 capture, and
 * the mapping and drawing of hardware faces, plus the mapUpright and getBestSize helpers. The open
 * helper grants the permission, installs the fake camera over a fixed scene, builds the component
 * through HostRuntime with the given props and waits for openCameraResult. Tests then read the
 * events recorded by the host, the helper's open device, and the preview and still requests the
 * fake captured. Time is advanced in steps through HostRuntime.run, so timeouts are checked
 * without real waiting.
 */
package uni.face.uniplugin_face;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CaptureRequest;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Size;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import uni.host.FakeCamera;
import uni.host.HostRuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceCameraTest {
    private HostRuntime host;

    @Before
    public void setUp() {
        host = new HostRuntime();
    }

    /**
     * bothLenses set to false installs only the back lens, and systemFaces sets whether hardware
     * face detection is reported; YUV frames are always on here.
     */
    private FaceCamera open(boolean bothLenses, boolean systemFaces, Object... props) throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bitmap scene = BitmapFactory.decodeFile(System.getProperty("shared.data") + "/messi5.jpg");
        FakeCamera.install(host.activity, scene, bothLenses, systemFaces, true);
        FaceCamera camera = host.faceCamera(props);
        host.await("openCameraResult", 1);
        return camera;
    }

    /**
     * Returns the id of the open device, which tests compare with FakeCamera.FRONT or BACK.
     */
    private static String lens(FaceCamera camera) {
        return camera.camera2Helper.mCameraDevice.getId();
    }

    /**
     * Draws the FaceView, child 1, onto a small canvas and counts the rectangles the canvas shadow
     * recorded, one per face box. It settles first so that a pending redraw is applied before
     * drawing.
     */
    private static int drawnBoxes(FaceCamera camera) {
        HostRuntime.settle();
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        camera.getHostView().getChildAt(1).draw(canvas);
        return shadowOf(canvas).getRectPaintHistoryCount();
    }

    @Test
    public void theCameraOpensWhenThePreviewSurfaceIsAvailable() throws Exception {
        // With no props the front lens opens on the system engine, and the third-party status is
        // idle.
        FaceCamera camera = open(true, true);
        Map<String, Object> opened = host.events("openCameraResult").get(0);
        assertEquals(true, opened.get("openStatus"));
        assertEquals("system", opened.get("engine"));
        assertEquals("idle", opened.get("thirdPartyStatus"));
        ViewGroup view = camera.getHostView();
        assertTrue(view.getChildAt(0) instanceof AutoFitTextureView);
        assertTrue(view.getChildAt(1) instanceof FaceView);
        assertEquals(FakeCamera.FRONT, lens(camera));
        // The 1440x1080 preview stands upright at its own ratio inside the 1080x1752 view.
        assertEquals(1080, view.getChildAt(0).getWidth());
        assertEquals(1440, view.getChildAt(0).getHeight());
    }

    @Test
    public void withoutCameraPermissionNothingOpens() throws Exception {
        // The permission is not granted here, so the only effects are a toast, no open event and
        // no device.
        FakeCamera.install(host.activity, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), true, true, true);
        FaceCamera camera = host.faceCamera();
        // Runs 200 ms so that any opening attempt would have finished before the checks.
        HostRuntime.run(200);
        assertEquals("没有相机权限！", ShadowToast.getTextOfLatestToast());
        assertTrue(host.events("openCameraResult").isEmpty());
        assertNull(camera.camera2Helper.mCameraDevice);
    }

    @Test
    public void closeOpenAndExchangeSwitchLenses() throws Exception {
        // initCameraFacing set to false opens the back lens. Closing clears the device, reopening
        // keeps the back lens, and exchangeCamera moves to the front; every open adds one
        // openCameraResult, which is why the awaits count 2 and then 3.
        FaceCamera camera = open(true, true, "initCameraFacing", false);
        assertEquals(FakeCamera.BACK, lens(camera));
        camera.closeCamera();
        assertNull(camera.camera2Helper.mCameraDevice);
        camera.openCamera();
        assertEquals(true, host.await("openCameraResult", 2).get("openStatus"));
        assertEquals(FakeCamera.BACK, lens(camera));
        camera.exchangeCamera();
        host.await("openCameraResult", 3);
        assertEquals(FakeCamera.FRONT, lens(camera));
    }

    @Test
    public void withOneLensTheOtherSideIsNeverOpened() throws Exception {
        // With a single lens, exchangeCamera only shows a toast: no new open event follows and the
        // back lens stays open.
        FaceCamera camera = open(false, true);
        assertEquals(FakeCamera.BACK, lens(camera));
        camera.exchangeCamera();
        HostRuntime.run(200);
        assertEquals("当前手机不支持前置摄像头", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.events("openCameraResult").size());
        assertEquals(FakeCamera.BACK, lens(camera));
    }

    @Test
    public void flashModesReachThePreviewAndTheStill() throws Exception {
        FaceCamera camera = open(true, true);
        // Each row holds a mode name and the AE mode and flash mode expected in the repeating
        // preview request; both torch and strobe keep AE on and light the torch.
        Object[][] modes = {
                {"auto", CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, CaptureRequest.FLASH_MODE_OFF},
                {"on", CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CaptureRequest.FLASH_MODE_OFF},
                {"off", CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.FLASH_MODE_OFF},
                {"torch", CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.FLASH_MODE_TORCH},
                {"strobe", CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.FLASH_MODE_TORCH},
        };
        for (Object[] mode : modes) {
            camera.setFlashMode((String) mode[0]);
            HostRuntime.settle();
            assertEquals(mode[0] + "", mode[1], FakeCamera.repeatingRequest.get(CaptureRequest.CONTROL_AE_MODE));
            assertEquals(mode[0] + "", mode[2], FakeCamera.repeatingRequest.get(CaptureRequest.FLASH_MODE));
        }
        // The last mode set was strobe, so the still request carries the torch flash mode and a
        // JPEG orientation of 270 for the front lens.
        camera.takePic();
        host.await("picResult", 1);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) FakeCamera.stillRequest.get(CaptureRequest.FLASH_MODE));
        assertEquals(270, (int) FakeCamera.stillRequest.get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void takePicSavesThePhotoTurnedUpright() throws Exception {
        FaceCamera camera = open(true, true);
        long start = SystemClock.uptimeMillis();
        camera.takePic();
        Map<String, Object> pic = host.await("picResult", 1);
        // Focus locked and exposure settled: no wait for the 3 s timeout.
        assertTrue(SystemClock.uptimeMillis() - start < 1000);
        assertEquals(true, pic.get("success"));
        // The photo is written as pic.jpg in the app's files directory, and its path comes back as
        // the url.
        assertEquals(new File(host.activity.getFilesDir(), "pic.jpg").getPath(), pic.get("url"));
        // The sensor gave 1440x1080 at 270 degrees; the saved photo stands upright.
        Bitmap saved = BitmapFactory.decodeFile((String) pic.get("url"));
        assertEquals(1080, saved.getWidth());
        assertEquals(1440, saved.getHeight());
    }

    @Test
    public void aPhotoIsTakenAfterTheTimeoutWhenFocusNeverLocks() throws Exception {
        FaceCamera camera = open(true, true);
        // Focus never locks, and a second takePic comes while the first is pending. Nothing
        // arrives by 2900 ms, exactly one picResult arrives by 3200 ms, and none follows later, so
        // the pending call is not doubled. Once focus settles again, capture works.
        FakeCamera.afSettles = false;
        camera.takePic();
        camera.takePic();
        HostRuntime.run(2900);
        assertTrue(host.events("picResult").isEmpty());
        HostRuntime.run(300);
        assertEquals(1, host.events("picResult").size());
        HostRuntime.run(500);
        assertEquals(1, host.events("picResult").size());

        FakeCamera.afSettles = true;
        camera.takePic();
        host.await("picResult", 2);
    }

    @Test
    public void takePicByBase64GivesTheJpegWholeOrSmaller() throws Exception {
        FaceCamera camera = open(true, true);
        // Without a compress key the photo comes back whole.
        JSONObject options = new JSONObject();
        // The whole photo decodes 1080 wide, and with compress set to true it comes back 360 wide,
        // a third of that.
        camera.takePicByBase64(options);
        byte[] whole = Base64.decode((String) host.await("picBase64Result", 1).get("base64"), Base64.DEFAULT);
        options.put("compress", true);
        camera.takePicByBase64(options);
        Map<String, Object> small = host.await("picBase64Result", 2);
        assertEquals(true, small.get("success"));
        byte[] compressed = Base64.decode((String) small.get("base64"), Base64.DEFAULT);
        assertEquals(1080, BitmapFactory.decodeByteArray(whole, 0, whole.length).getWidth());
        assertEquals(360, BitmapFactory.decodeByteArray(compressed, 0, compressed.length).getWidth());
    }

    @Test
    public void systemFacesAreMappedDrawnAndEndWithOneEmptyResult() throws Exception {
        FaceCamera camera = open(true, true);
        camera.openFace();
        // Two 400-pixel sensor squares; each maps into the view as a square of 175.2 pixels, as
        // the asserted edges show.
        FakeCamera.faces = new Rect[]{new Rect(1000, 1000, 1400, 1400), new Rect(2000, 1000, 2400, 1400)};
        Map<String, Object> found = host.await("facesResult", 1);
        assertEquals("system", found.get("engine"));
        // The reported preview size is the view's size, 1080x1752.
        assertEquals("{\"width\":1080,\"height\":1752}", found.get("cameraPreSize"));
        List<RectF> rects = JSON.parseArray((String) found.get("facesRect"), RectF.class);
        assertEquals(2, rects.size());
        // Front lens at 270 degrees: sensor x runs up the view, sensor y runs right to left.
        RectF first = rects.get(0);
        assertEquals(700.8f, first.left, 0.5f);
        assertEquals(1138.8f, first.top, 0.5f);
        assertEquals(876f, first.right, 0.5f);
        assertEquals(1314f, first.bottom, 0.5f);
        assertEquals(2, drawnBoxes(camera));

        // When the faces vanish, exactly one facesResult with an empty list follows over 500 ms
        // instead of one per frame, and no boxes are drawn any more.
        FakeCamera.faces = new Rect[0];
        int before = host.events("facesResult").size();
        HostRuntime.run(500);
        List<Map<String, Object>> after = host.events("facesResult").subList(before, host.events("facesResult").size());
        assertEquals(1, after.size());
        assertEquals("[]", after.get(0).get("facesRect"));
        assertEquals(0, drawnBoxes(camera));
    }

    @Test
    public void aCameraWithoutFaceDetectionReportsNoFaces() throws Exception {
        // When the hardware lacks face detection, a toast is shown and faces from the fake never
        // reach JS.
        open(true, false, "openFaceDetect", true);
        assertEquals("相机硬件不支持人脸检测", ShadowToast.getTextOfLatestToast());
        FakeCamera.faces = new Rect[]{new Rect(1000, 1000, 1400, 1400)};
        HostRuntime.run(300);
        assertTrue(host.events("facesResult").isEmpty());
    }

    @Test
    public void uprightDetectionsMapIntoTheView() throws Exception {
        FaceCamera camera = open(true, true);
        // 240x320 detection image -> 1080x1440 preview (x4.5) -> the 1080x1440 preview view (x1).
        RectF mapped = camera.mapUpright(new RectF(24, 32, 48, 64), 240, 320);
        assertEquals(new RectF(108, 144, 216, 288), mapped);
        // A null rectangle or a zero image width gives an empty rectangle rather than an
        // exception.
        assertTrue(camera.mapUpright(null, 240, 320).isEmpty());
        assertTrue(camera.mapUpright(new RectF(24, 32, 48, 64), 0, 320).isEmpty());
    }

    @Test
    public void bestSizeKeepsTheRatioWithinTheLimit() throws Exception {
        Camera2Helper helper = new Camera2Helper(host.activity, null);
        // The method is private, so it is reached through reflection; its arguments are the target
        // width and height, the maximum width and height, and the candidate sizes.
        Method best = Camera2Helper.class.getDeclaredMethod("getBestSize", int.class, int.class, int.class, int.class, List.class);
        best.setAccessible(true);
        List<Size> sizes = Arrays.asList(new Size(1920, 1080), new Size(1600, 1200), new Size(1440, 1080), new Size(1280, 960));
        // The 4:3 target within 1920x1200 gives 1440x1080. Lowering the limit to 1300x1000 rules
        // that out and gives 1280x960. A square target that no size matches comes back as
        // 1920x1080.
        assertEquals(new Size(1440, 1080), best.invoke(helper, 1440, 1080, 1920, 1200, sizes));
        assertEquals(new Size(1280, 960), best.invoke(helper, 1440, 1080, 1300, 1000, sizes));
        assertEquals(new Size(1920, 1080), best.invoke(helper, 1000, 1000, 1920, 1080, sizes));
    }

    @Test
    public void destroyReleasesTheCameraAndItsThread() throws Exception {
        FaceCamera camera = open(true, true);
        // The private handler thread is read by reflection; after onActivityDestroy it must end
        // within 5 s and the device must be cleared.
        HandlerThread thread = ReflectionHelpers.getField(camera.camera2Helper, "handlerThread");
        camera.onActivityDestroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(camera.camera2Helper.mCameraDevice);
    }
}
