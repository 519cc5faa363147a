/*
 * A uni-app native view component that shows a camera preview with a face overlay and passes
 * camera, photo, face and engine-download results to JS as events. initComponentHostView builds
 * the layout, creates Camera2Helper and ThirdPartyDetectBridge and links them, so the properties
 * and methods that use camera2Helper need the host view to exist first. Camera and bridge
 * callbacks are posted to the main-looper handler before fireEvent. Face results reach
 * publishFaces from either the helper or the bridge.
 */
package uni.face.uniplugin_face;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uni.face.engine.DownloadListener;

public class FaceCamera extends UniComponent<FrameLayout> implements ThirdPartyDetectBridge.Host{

    String TAG = "FaceCamera";

    List<String> logList = new ArrayList<>();
    /**
     * Null until initComponentHostView runs.
     */
    Camera2Helper camera2Helper;
    /** JS 侧引擎准备回调 */
    private UniJSCallback engineCallback;
    /**
     * Tells whether the last face event had faces, so that only one empty result is sent after
     * faces disappear.
     */
    private boolean lastHadFaces;
    private ThirdPartyDetectBridge thirdPartyBridge;
    /**
     * Pack settings use "" for unset because the setters map null to "". They are kept here so
     * they can be pushed to the bridge once it exists.
     */
    private String packUrl = "";
    private String packSha256 = "";
    private String packVersion = "";
    /** 人脸引擎模式，默认 system */
    private String faceEngineName = "system";
    /**
     * Bound to the main looper; every event and callback to JS is posted through it.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public void setTemp(){}
    
    public FaceCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * camera2Helper is used with no null check, so this and the other camera methods need the host
     * view to be built already.
     */
    @UniJSMethod
    public void setFlashMode(String flashMode){
        logBack("setFlashMode："+flashMode);
        camera2Helper.setFlashMode(flashMode);
    }
    @UniComponentProp(name = "initCameraFacing")
    public void initCameraFacing(boolean initCameraFacing){
        logBack("setInitCamera："+initCameraFacing);
        camera2Helper.initCameraFacing(initCameraFacing);
    }

    //是否开启人脸检测
    @UniComponentProp(name = "openFaceDetect")
    public void setOpenFaceDetect(boolean enabled){
        logBack("setOpenFaceDetect："+enabled);
        camera2Helper.initOpenFaceDetect(enabled);
        faceListener();
    }

    @UniComponentProp(name = "faceEngine")
    public void setFaceEngine(String engine){
        logBack("setFaceEngine："+engine);
        if(engine == null) engine = "system";
        faceEngineName = engine;
        if(camera2Helper != null){
            camera2Helper.setFaceEngine(engine);
        }
    }

    @UniComponentProp(name = "thirdPartyPackUrl")
    public void setThirdPartyPackUrl(String url){
        packUrl = url == null ? "" : url;
        updatePack();
    }

    @UniComponentProp(name = "thirdPartyPackSha256")
    public void setThirdPartyPackSha256(String sha){
        packSha256 = sha == null ? "" : sha;
        updatePack();
    }

    @UniComponentProp(name = "thirdPartyPackVersion")
    public void setThirdPartyPackVersion(String version){
        packVersion = version == null ? "" : version;
        updatePack();
    }

    /** 准备人脸引擎：终态回调 JS，中间进度使用 invokeAndKeepAlive 保活 */
    @UniJSMethod(uiThread = false)
    public void prepareFaceEngine(JSONObject options, UniJSCallback callback) {
        engineCallback = callback;
        if (options != null) {
            if (options.containsKey("url")) packUrl = options.getString("url");
            if (options.containsKey("sha256")) packSha256 = options.getString("sha256");
            if (options.containsKey("version")) packVersion = options.getString("version");
        }
        if (thirdPartyBridge == null) {
            emitEngineDownload(errorDetail(DownloadListener.CODE_LOAD, "相机未创建"), true);
            return;
        }
        thirdPartyBridge.setPack(packUrl, packSha256, packVersion);
        thirdPartyBridge.prepareFromJs();
    }

    /** 取消引擎准备 */
    @UniJSMethod(uiThread = false)
    public void cancelPrepareFaceEngine() {
        if (thirdPartyBridge != null) {
            thirdPartyBridge.cancel();
        }
    }

    @UniJSMethod
    public void openCamera() {
        logBack("openCamera");
        camera2Helper.setCameraListener(new Camera2Helper.CameraListener() {
            @Override
            public void onOpenStatus(boolean open, int errorCode, String reason) {
                // The result is posted to the main looper before the openCameraResult event is
                // fired.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Map map = new HashMap<String, Object>();
                        Map<String, Object> data = new HashMap<>();
                        putOpenStatus(map, open, errorCode, reason);
                        data.put("detail", map);
                        fireEvent("openCameraResult", data);
                        logBack("onOpenStatus " + open +" error:"+errorCode + " msg:"+reason);
                    }
                });
            }
            @Override
            public void onClose() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logBack("onClose");
                        HashMap<String, Object> hashMap = new HashMap<>();
                        fireEvent("cameraClose", hashMap);
                    }
                });
            }
        });
        //已开启人脸检测时先设置人脸监听
        if(camera2Helper.isOpenFaceDetect()){
            faceListener();
        }
        if(camera2Helper.mCameraDevice==null){
            //相机未打开时先初始化相机信息
            camera2Helper.initCameraInfo();
        }else {
            camera2Helper.initOpenCamera();
        }
    }

    @UniJSMethod
    public void closeCamera() {
        logBack("closeCamera");
        camera2Helper.releaseCamera();
    }

    @UniJSMethod
    public void exchangeCamera() {
        Log.e(TAG, "exchangeCamera");
        camera2Helper.exchangeCamera();
    }

    @UniJSMethod
    public void openFace() {
        Log.e(TAG, "openFace");
        faceListener();
        camera2Helper.openFaceDetect();
    }

    @UniJSMethod
    public void takePic() {
        Log.e(TAG, "takePic");
        camera2Helper.setPic();
        camera2Helper.setTakePicListener(new Camera2Helper.TakePicListener() {
            @Override
            public void onTakePic(boolean success, String path) {
                Log.e(TAG, "takePic success:" + success + " url:" + path);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                     Map<String, Object> data = new HashMap<>();
                        Map map = new HashMap<String, Object>();
                        map.put("url", path);
                        map.put("success", success);
                        data.put("detail",map);
                        fireEvent("picResult", data);
                    }
                });
            }
        });
        camera2Helper.takePic();
    }

    @UniJSMethod
    public void takePicByBase64(JSONObject data){
        Log.e(TAG, "takePicByBase64");
        boolean compress = data.getBooleanValue("compress");
        camera2Helper.setBase64Pic(compress);
        camera2Helper.setTakePicBase64Listener(new Camera2Helper.TakePicBase64Listener(){
            @Override
            public void onTakePicByBase64(boolean success, String base64String) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> data = new HashMap<>();
                        Map map = new HashMap<String, Object>();
                        map.put("base64",base64String);
                        map.put("success",success);
                        data.put("detail", map);
                        fireEvent("picBase64Result", data);
                    }
                });

            }

        });
        camera2Helper.takePic();

    }

    @Override
    public RectF mapUpright(RectF detectionRect, int w, int h) {
        if (camera2Helper == null) {
            return new RectF();
        }
        return camera2Helper.mapUprightDetectionToView(detectionRect, w, h);
    }

    @Override
    public void onFaces(List<RectF> faceRects) {
        publishFaces(new Face[0], faceRects);
    }

    @Override
    public void onDownload(Map<String, Object> detail, boolean terminal) {
        emitEngineDownload(detail, terminal);
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override 
    public void onActivityDestroy(){
        super.onActivityDestroy();
        if (thirdPartyBridge != null) {
            thirdPartyBridge.cancel();
        }
        engineCallback = null;
        camera2Helper.releaseCamera();
        camera2Helper.releaseThread();
    }

    public void logBack(String s){
        Log.e(TAG, s);
    }

    /**
     * Routes the helper's face results through publishFaces.
     */
    public void faceListener(){
        camera2Helper.setFaceDetectListener(new Camera2Helper.FaceDetectListener() {
            @Override
            public void onFaceDetect(Face[] faces, List<RectF> viewRects) {
                publishFaces(faces, viewRects);
            }
        });
    }

    /**
     * Has the same keys as a progress detail, with zeroed counters and type "error", so JS can
     * parse both the same way.
     */
    private Map<String, Object> errorDetail(String code, String message) {
        Map<String, Object> d = new HashMap<>();
        d.put("type", "error");
        d.put("version", packVersion);
        d.put("abi", "");
        d.put("loaded", 0);
        d.put("total", 0);
        d.put("percent", 0);
        d.put("cached", false);
        d.put("code", code);
        d.put("message", message);
        return d;
    }

    /**
     * The engineDownload event always fires. A terminal detail invokes the callback once and
     * clears it, so later emits only fire the event. A non-terminal detail uses invokeAndKeepAlive
     * so the same callback can receive more progress.
     */
    private void emitEngineDownload(final Map<String, Object> detail, final boolean terminal) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                data.put("detail", detail);
                fireEvent("engineDownload", data);
                if (engineCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject(detail);
                if (terminal) {
                    engineCallback.invoke(json);
                    engineCallback = null;
                } else {
                    engineCallback.invokeAndKeepAlive(json);
                }
            }
        });
    }

    /**
     * Every FaceView child gets each result, empty ones included, on the caller's thread, and only
     * the event is posted. The sequence faces, faces, empty, empty sends three events, while
     * empties before any face send none because lastHadFaces starts false. Rects and the host view
     * size are sent as JSON strings.
     */
    private void publishFaces(final Face[] faces, final List<RectF> faceRects) {
        if(getHostView() == null) return;
        for (int i = 0; i < getHostView().getChildCount(); i++) {
            View view = getHostView().getChildAt(i);
            if(view instanceof FaceView){
                FaceView faceView= (FaceView)view;
                faceView.onFaceDetect(faces, faceRects);
            }
        }
        // 有人脸时照常上报；无人脸时仅上报一次空结果
        boolean hasFaces = faceRects != null && !faceRects.isEmpty();
        if (!hasFaces && !lastHadFaces) {
            return;
        }
        lastHadFaces = hasFaces;
        final Map map = new HashMap<String, Object>();
        final Map<String, Object> data = new HashMap<>();
        map.put("facesRect", JSON.toJSONString(faceRects == null ? new ArrayList<RectF>() : faceRects));
        map.put("engine", camera2Helper == null ? "system" : camera2Helper.reportedEngine());
        Map textureMap = new HashMap<String, Object>();
        textureMap.put("width", getHostView().getWidth());
        textureMap.put("height",getHostView().getHeight());
        map.put("cameraPreSize", JSON.toJSONString(textureMap));
        data.put("detail",map);
        handler.post(new Runnable() {
            @Override
            public void run() {
                fireEvent("facesResult", data);
            }
        });
    }

    /**
     * error and msg are added only when opening failed; engine and thirdPartyStatus are added only
     * when the helper exists.
     */
    private void putOpenStatus(Map<String, Object> map, boolean open, int errorCode, String reason) {
        map.put("openStatus", open);
        if(!open){
            map.put("error", errorCode);
            map.put("msg", reason);
        }
        if (camera2Helper != null) {
            map.put("engine", camera2Helper.reportedEngine());
            map.put("thirdPartyStatus", camera2Helper.thirdPartyStatus());
        }
    }

    private void updatePack() {
        // Before the host view exists the bridge is null, so values are only stored and
        // initComponentHostView pushes them later. Preparation starts here only while the reported
        // engine is "third".
        if (thirdPartyBridge == null) {
            return;
        }
        thirdPartyBridge.setPack(packUrl, packSha256, packVersion);
        if (camera2Helper != null && "third".equals(camera2Helper.reportedEngine())) {
            thirdPartyBridge.ensurePrepared();
        }
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        AutoFitTextureView textureView = new AutoFitTextureView(context);
        frameLayout.addView(textureView);
        FaceView faceView = new FaceView(context);
        frameLayout.addView(faceView);
        camera2Helper = new Camera2Helper((Activity) getContext(), textureView);
        thirdPartyBridge = new ThirdPartyDetectBridge(context, this);
        thirdPartyBridge.setPack(packUrl, packSha256, packVersion);
        camera2Helper.setThirdPartyBridge(thirdPartyBridge);
        camera2Helper.setFaceEngine(faceEngineName);
        Log.e(TAG, "initComponentHostView");
        logBack("initComponentHostView");
        camera2Helper.setCameraListener(new Camera2Helper.CameraListener() {
            @Override
            public void onOpenStatus(boolean open, int errorCode, String reason) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Map map = new HashMap<String, Object>();
                        Map<String, Object> data = new HashMap<>();
                        putOpenStatus(map, open, errorCode, reason);
                        data.put("detail", map);
                        fireEvent("openCameraResult", data);
                        logBack("onOpenStatus " + open +" error:"+errorCode + " msg:"+reason);
                    }
                });
            }
            @Override
            public void onClose() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logBack("onClose");
                        HashMap<String, Object> hashMap = new HashMap<>();
                        fireEvent("cameraClose", hashMap);
                    }
                });
            }
        });
        camera2Helper.setLogListener(new Camera2Helper.LogListener() {
            @Override
            public void onLog(String msg) {
                logBack(msg);
            }
        });
        camera2Helper.init();
        return frameLayout;
    }
    
}
