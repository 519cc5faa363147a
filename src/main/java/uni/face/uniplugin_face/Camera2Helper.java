/*
 * Drives one Camera2 camera behind a TextureView: it picks a camera by lens facing, chooses
 * preview and JPEG sizes, opens the device and a capture session on a private handler thread, and
 * keeps a repeating preview running. A photo runs through a small state machine in which
 * lockFocus, the shared mCaptureCallback and a timeout lead to captureStillPicture. The
 * ImageReader listener then delivers a file path or a Base64 string, and unlockFocus restarts the
 * preview. Face detection either reads Camera2 face statistics from every preview frame and maps
 * them to view coordinates, or adds an analysis surface for ThirdPartyDetectBridge. The flags
 * mState, isDoingTakePic and isCaptureStillPicture are shared by these paths and reset together in
 * releaseCamera. Any change of lens, face engine or detection takes effect through releaseCamera
 * followed by initCameraInfo.
 */
package uni.face.uniplugin_face;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Camera2Helper {

    /**
     * Reports the result of opening the device: onOpenStatus(true, 0, "") once the device opens,
     * or false with the Camera2 error code or exception text; onClose runs when the device
     * disconnects.
     */
    interface CameraListener {
        void onOpenStatus(boolean open, int errorCode, String reason);
        void onClose();
    }

    /**
     * Receives the saved file path on success, or false with an empty string when saving fails.
     */
    interface TakePicListener {
        void onTakePic(boolean success, String path);
    }

    /**
     * Receives the photo as a Base64 string; the shown code always passes true, and the string is
     * null when bitmapToBase64 gets a null bitmap or fails.
     */
    interface TakePicBase64Listener {
        void onTakePicByBase64(boolean success, String base64Url);
    }


    /**
     * Receives progress strings from init, initCameraInfo, openCamera and the image listener.
     */
    interface LogListener {
        void onLog(String log);
    }

    /**
     * Gets the raw Camera2 faces of one frame together with their rectangles mapped into view
     * coordinates, in the same order.
     */
    interface FaceDetectListener {
        void onFaceDetect(Face[] faces, List<RectF> rects);
    }

    /**
     * Flash mode strings accepted by setFlashMode, which ignores any other string;
     * applyFlashSettings treats off as plain auto-exposure with the flash unit off.
     */
    public static final String MODE_FLASH_OFF = "off";
    /** 预览自动计算闪光，拍照复用同一策略。 */
    public static final String MODE_FLASH_AUTO = "auto";
    public static final String MODE_FLASH_ON = "on";
    /** 预览即点亮。 */
    public static final String MODE_FLASH_TORCH = "torch";

    /**
     * Output choice for the next photo, set by setPic or setBase64Pic: isBase64Pic sends the image
     * to the Base64 listener instead of a file, and compress adds downsampling before encoding.
     */
    boolean compress;
    boolean  isBase64Pic;
    /**
     * Volatile because setFlashMode may run on any thread while applyFlashSettings reads the value
     * on the camera thread.
     */
    private volatile String mFlashMode = MODE_FLASH_OFF;

    /**
     * Pending fallback posted by startCaptureTimeout: if captureStillPicture is not reached within
     * CAPTURE_TIMEOUT_MS, it forces the capture so a focus or exposure step that never settles
     * cannot hold the photo forever.
     */
    private Runnable mCaptureTimeoutRunnable;
    private static final long CAPTURE_TIMEOUT_MS = 3000L;


    String TAG = "Camera2Helper";


    Activity mActivity;
    AutoFitTextureView mTextureView;
    private CameraManager mCameraManager;
    private CameraCharacteristics mCameraCharacteristics;
    public CameraDevice mCameraDevice; //用于打开预览的相机对象
    private CameraCaptureSession mCameraCaptureSession; //负责相机预览的回话
    private CaptureRequest.Builder mPreviewRequestBuilder; //获取预览请求构建者
    private CaptureRequest mPreviewRequest; //相机预览请求
    /**
     * Size of the TextureView in pixels, filled from the view only while zero and refreshed by
     * mapUprightDetectionToView; getFaceShowX and getFaceShowY return coordinates unchanged while
     * width is 0.
     */
    int width;
    int height;
    /**
     * Preview size turned to match the screen orientation: in portrait preWidth is the preview
     * height, so a 1440x1080 preview gives preWidth 1080 and preHeight 1440. Used for the view
     * aspect ratio and for face mapping.
     */
    int preWidth;
    int preHeight;


    /**
     * 预览和保存图片的目标尺寸
     */
    int PREVIEW_WIDTH = 1080;
    /**
     * Targets given to getBestSize as the preferred size before swapping for sensor orientation;
     * the camera sizes chosen from them replace mPreviewSize and mSavePicSize in initCameraInfo.
     */
    int PREVIEW_HEIGHT = 1440;
    int SAVE_WIDTH = 720;
    int SAVE_HEIGHT = 1280;

    /**
     * 相机 ID 一般来说后摄是 0  前置是 1
     */
    private  String mCameraId = "0";

    /**
     * 照相机拍照成功，监听器
     */
    Camera2Helper.TakePicListener takePicListener;
    Camera2Helper.TakePicBase64Listener takePicBase64Listener;
    Camera2Helper.LogListener logListener;
    Camera2Helper.CameraListener cameraListener;

    /**
     * Sensor rotation in degrees read in initCameraInfo; it drives size swapping,
     * JPEG_ORIENTATION, the face matrix and detectionRotation.
     */
    private int mCameraSensorOrientation = 0;
    /**
     * Requested lens facing; initCameraInfo opens the first camera with this facing, and the
     * surface callback and exchangeCamera flip it when the wanted side is absent.
     */
    private  int mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
    /**
     * Maps Camera2 face bounds from active-array coordinates toward preview coordinates; rebuilt
     * in initFaceDetect for each opened camera.
     */
    private Matrix mFaceDetectMatrix = new Matrix();
    private float faceScaleShowW = 1f; // 宽边完全填充时 普通绘制的缩放比例
    private float faceScaleShowH = 1f; // 长边完全填充时 普通绘制的缩放比例
    /**
     * Reused on every face frame: handleFaces clears and refills this same list before passing it
     * to the listener, so a listener that keeps the rectangles must copy them.
     */
    private List<RectF> mFacesRect =  new ArrayList<RectF>();  //向外暴露的人脸数据
    /**
     * Face statistics mode requested in the preview; left OFF when detection is disabled or the
     * third-party engine is chosen, so mCaptureCallback then never calls handleFaces.
     */
    private int mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;//人脸检测模式，默认是关闭
    private FaceDetectListener mFaceDetectListener;
    /**
     * canTakePic and canExchangeCamera are set by every completed frame, so takePic and
     * exchangeCamera do nothing until the first preview result; releaseCamera clears
     * canExchangeCamera.
     */
    private boolean canTakePic = true;
    private boolean canExchangeCamera = false;
    /**
     * isDoingTakePic spans a whole photo, from takePic until the image is handled or a step fails;
     * it blocks a second takePic and preview flash updates meanwhile.
     */
    private boolean isDoingTakePic = false;
    private boolean openFaceDetect = false;


    /**
     * States of the photo sequence read by process(): PREVIEW ignores results, WAITING_LOCK waits
     * for autofocus, the two precapture states wait for auto-exposure to start and then settle,
     * and PICTURE_TAKEN stops further steps until unlockFocus returns to PREVIEW.
     */
    private static final int STATE_PREVIEW = 0; //正在预览
    private static final int STATE_WAITING_LOCK = 1; //等待焦点被锁定
    private static final int STATE_WAITING_PRECAPTURE = 2; //等待曝光状态
    private static final int STATE_WAITING_NON_PRECAPTURE = 3; //等待曝光状态
    private static final int STATE_PICTURE_TAKEN = 4; //已经拍照
    private int mState = STATE_PREVIEW;

    /**
     * Engine names after normalizeFaceEngine: system uses Camera2 face statistics, third always
     * uses the bridge, and auto uses the bridge only when the camera lists no SIMPLE or FULL face
     * mode.
     */
    private static final String FACE_ENGINE_SYSTEM = "system";
    private static final String FACE_ENGINE_AUTO = "auto";
    private static final String FACE_ENGINE_THIRD = "third";

    /**
     * Display rotation captured once in init; configureTransform reads the current rotation
     * instead, so later rotations change the view transform but not size swapping or
     * detectionRotation.
     */
    private int mDisplayRotation;
    /**
     * Guards captureStillPicture, which can be reached both from the exposure callback and from
     * the timeout; only the first arrival proceeds until unlockFocus or a failure clears it.
     */
    boolean isCaptureStillPicture = false;

    private ThirdPartyDetectBridge thirdPartyBridge;
    /**
     * useThirdParty is decided in initFaceDetect for each opened camera.
     * sessionRetryWithoutAnalysis is set after a session with the analysis surface fails to
     * configure, so the retry goes once without it; releaseCamera, setFaceEngine and
     * initOpenFaceDetect clear it.
     */
    private boolean useThirdParty;
    private boolean sessionRetryWithoutAnalysis;

    /**
     * Camera callbacks, image callbacks and the capture timeout all run on the looper of
     * handlerThread; a HandlerThread can be started only once, so init must run once per instance,
     * and releaseThread ends it.
     */
    private Handler mCameraHandler;
    //线程
    private HandlerThread handlerThread = new HandlerThread("CameraThread");


    /**
     * Start values only; initCameraInfo replaces both with sizes the camera reports.
     */
    private Size mPreviewSize = new Size(PREVIEW_WIDTH,PREVIEW_HEIGHT);
    private Size mSavePicSize = new Size(SAVE_WIDTH,SAVE_HEIGHT);

    /**
     * Only stores the references; nothing touches the camera until init runs.
     */
    public Camera2Helper(Activity activity, AutoFitTextureView autoFitTextureView) {
        this.mActivity = activity;
        this.mTextureView = autoFitTextureView;
    }

    /**
     * Must run before the TextureView surface becomes available, because the camera is opened only
     * from the onSurfaceTextureAvailable callback installed here.
     */
    public void init() {
        mDisplayRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        //启动相机线程
        handlerThread.start();
        // The Handler needs the looper that exists only after start, so these two steps must stay
        // in this order.
        mCameraHandler = new Handler(handlerThread.getLooper());

        if(logListener!=null){
            logListener.onLog("init");
        }

        //  SurfaceTexture 是否已经创建
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                showTag("onSurfaceTextureAvailable");
                // Uses the current mPreviewSize, which on first open is still the start value
                // built from PREVIEW_WIDTH and PREVIEW_HEIGHT.
                configureTransform(width,height);
                // 查看设备上是否有指定摄像头
                boolean support = supportCameraID(mCameraFacing);
                // If the requested side is absent, the other side is tried; if that is absent too,
                // the facing flips back, so with neither side present mCameraFacing ends where it
                // started and initCameraInfo reports the failure.
                if(!support){
                    if(mCameraFacing == CameraCharacteristics.LENS_FACING_BACK){
                        mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
                    }else if(mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT){
                        mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
                    }
                    support = supportCameraID(mCameraFacing);
                    if(!support){
                        if(mCameraFacing == CameraCharacteristics.LENS_FACING_BACK){
                            mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
                        }else if(mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT){
                            mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
                        }
                    }
                }
                if(logListener!=null){
                    logListener.onLog("onSurfaceTextureAvailable support:"+support);
                }
                initCameraInfo();
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                showTag("onSurfaceTextureSizeChanged");
                // Only the view transform follows size changes; the session and the chosen sizes
                // stay as they are.
                configureTransform(width,height);
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                showTag("onSurfaceTextureDestroyed");
                // Returning true lets TextureView release the SurfaceTexture, so the camera and
                // session are closed first.
                releaseCamera();
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        showTag("init");
    }

    /**
     * Only records the choice; it applies at the next initCameraInfo, for example when the surface
     * first appears.
     */
    public void initCameraFacing(boolean front){
        if(front){
            mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
        }else{
            mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
        }
    }

    /**
     * Chooses a camera and sizes, prepares the ImageReader and face detection, then opens the
     * camera; every restart path calls releaseCamera before it. Expects the TextureView surface to
     * exist, since it sets that surface's buffer size.
     */
    public void initCameraInfo(){
        // 拿到摄像头信息
        showTag("initCameraInfo");
        // Stays empty if listing fails, which leads to the no-camera toast below.
        String[] cameraIdList = new String[0];
        try {
            cameraIdList = getCameraManager().getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            if(logListener!=null){
                logListener.onLog("initCameraInfo 1111:" + e);
            }
        }
        if(cameraIdList==null ||  cameraIdList.length==0){
            Toast.makeText(mActivity,"没有可用相机",Toast.LENGTH_SHORT).show();
            return;
        }

        if(logListener!=null){
            logListener.onLog("initCameraInfo 2222:");
        }

        // The first camera whose facing matches and that can output both JPEG and SurfaceTexture
        // wins; later matches are skipped by the break.
        for (String id : cameraIdList) {
            CameraCharacteristics characteristics = null;
            try {
                characteristics = getCameraManager().getCameraCharacteristics(id);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            //这里可以通过 CameraCharacteristics 的键 LENS_FACING 获取相机方向(mCameraFacing)
            //如果和我们打开的相机方向一致，则允许获取;
            if (characteristics != null) {
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == mCameraFacing) {
                    //StreamConfigurationMap 为管理相机支持的所有输出格式和尺寸的容器
                    StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (streamConfigurationMap.isOutputSupportedFor(ImageFormat.JPEG)
                            && streamConfigurationMap.getOutputSizes(ImageFormat.JPEG) != null)
                         //支持预览格式
                            {
                        if(streamConfigurationMap.getOutputSizes(SurfaceTexture.class) != null) {
                            mCameraId = id;
                            mCameraCharacteristics = characteristics;
                            mCameraSensorOrientation  = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                            showTag( "设备中的摄像头 " + id);
                            break;
                        }
                    }
                }
            }
        }

        if(logListener!=null){
            logListener.onLog("initCameraInfo 3333:" + mCameraCharacteristics);
        }

        //找不到，提示并返回
        if (mCameraCharacteristics == null) {
            Toast.makeText(mActivity, "获取相机失败", Toast.LENGTH_SHORT).show();
            return;
        }


        int supportLevel = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        showTag( "supportLevel " + supportLevel);

        mCameraSensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        //节点信息
        StreamConfigurationMap streamConfigurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        //拍照图片输出尺寸
        Size[] savePicSize = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);

        //预览输出尺寸
        Size[] previewSize = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

        showTag( "savePicSize ："+savePicSize+" previewSize ："+previewSize);

        //如果 WindowManager 的 display 的长宽和 CameraCharacteristics 获取的 sensor 的方向不一致
        //   则交换宽高
        boolean swappedDimensions = exchangeWidthAndHeight(mDisplayRotation,mCameraSensorOrientation );//正常竖
        showTag( "exchange ："+swappedDimensions +" mCameraSensorOrientation ："+mCameraSensorOrientation );

        //获得最优的预览尺寸、最优的拍照尺寸
        mSavePicSize = new Size(SAVE_WIDTH,SAVE_HEIGHT);
        // Sizes are swapped when the sensor is a quarter turn from the display: with rotation 0
        // and sensor 90 the target becomes 1280x720, so a reported 1280x720 is chosen, or else the
        // largest size of that ratio within it, such as 960x540.
        mSavePicSize = getBestSize(
                swappedDimensions ? mSavePicSize.getHeight() : mSavePicSize.getWidth(),
                swappedDimensions ? mSavePicSize.getWidth() : mSavePicSize.getHeight(),
                swappedDimensions ? mSavePicSize.getHeight() : mSavePicSize.getWidth(),
                swappedDimensions ? mSavePicSize.getWidth() : mSavePicSize.getHeight(),
                Arrays.asList(savePicSize));

        // Only a zero value is replaced, so the view size recorded on first open stays until
        // mapUprightDetectionToView refreshes it.
        if(width == 0) {
            width = mTextureView.getWidth();
        }
        if(height == 0) {
            height = mTextureView.getHeight();
        }

        //以TextureView的宽高为最大预览尺寸，获得最佳宽高比的尺寸
        mPreviewSize = new Size(PREVIEW_WIDTH,PREVIEW_HEIGHT);
        // The target ratio comes from PREVIEW_WIDTH x PREVIEW_HEIGHT and the limit from the view:
        // for a 1080x1920 portrait view and a 90-degree sensor the target is 1440x1080 and the
        // limit 1920x1080, so 1440x1080 is taken if the camera reports it.
        mPreviewSize = getBestSize(
                swappedDimensions ? mPreviewSize.getHeight() : mPreviewSize.getWidth(),
                swappedDimensions ? mPreviewSize.getWidth() : mPreviewSize.getHeight(),
                swappedDimensions ? height : width,
                swappedDimensions ? width : height,
                Arrays.asList(previewSize));

        //设置预览的Buffer大小
        mTextureView.getSurfaceTexture().setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

        showTag( "width:"+width+" height:"+height);
        showTag( "预览最优尺寸 ："+mPreviewSize.getWidth() +" * "+mPreviewSize.getHeight()+", 比例  "+((mPreviewSize.getWidth()*1f)/(mPreviewSize.getHeight())));
        showTag( "保存图片最优尺寸 ："+mSavePicSize.getWidth() +" * "+mSavePicSize.getHeight()+", 比例  "+((mSavePicSize.getWidth()*1f)/(mSavePicSize.getHeight())));


        if(logListener!=null){
            logListener.onLog("initCameraInfo 444: width"+width+" height:"+height);
        }

        //设置TextureView的宽高比
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the view ratio follows the sensor-oriented preview size; in portrait
            // width and height are exchanged, so a 1440x1080 preview asks for a 1080x1440 view.
            preWidth = mPreviewSize.getWidth();
            preHeight = mPreviewSize.getHeight();
        }else {
            preWidth = mPreviewSize.getHeight();
            preHeight = mPreviewSize.getWidth();
        }
        mTextureView.setAspectRatio(
                preWidth,
                preHeight);


        if(logListener!=null){
            logListener.onLog("initCameraInfo 555: preWidth"+preWidth+" preHeight:"+preHeight);
        }

        //初始化ImageReader，拍照得到的图像在 onImageAvailable() 中获取
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.JPEG, /*maxImages*/ 1);
        // Created with the preview dimensions and room for one image, so each image must be closed
        // before another can be acquired; its callback runs on the camera thread.
        mImageReader.setOnImageAvailableListener(onImageAvailableListener, mCameraHandler);

        // Face mode and the third-party choice are set before openCamera because
        // createCaptureSession reads them when building the preview request and the surface list.
        if (openFaceDetect) {
            initFaceDetect();
        } else {
            useThirdParty = false;
            mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        }
        //打开摄像头
        openCamera();
    }


    /**
     * 设备是否支持各种人脸识别功能 通过 CameraCharacteristics 静态信息
     * 打开或关闭人脸识别功能 通过 CaptureRequest.STATISTICS_FACE_DETECT_MODE
     * 获取设备的识别到的人脸个数以及人脸数据 通过 TotalCaptureResult.STATISTICS_FACES
     * //CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF  关闭人脸检测功能。
     * //CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE  提供最基本的人脸识别，只有 Rect 和 score
     * //CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL  提供最完整的人脸识别功能，包含：眼睛、嘴巴、人脸轮廓，人脸 id等信息
     * 打开人脸识别功能
     */
    private void initFaceDetect() {
        // The third-party engine needs detection on and a bridge; with third it is always chosen,
        // with auto only when systemFaceSupported is false. Otherwise Camera2 statistics are
        // configured below.
        boolean systemFaceSupported = systemFaceSupported();
        //是否必须使用 第三方引擎（用于系统不识别时回调）
        useThirdParty = openFaceDetect
                && thirdPartyBridge != null
                && (FACE_ENGINE_THIRD.equals(faceEngine)
                || (FACE_ENGINE_AUTO.equals(faceEngine) && !systemFaceSupported));
        // Camera2 face statistics stay off, so mCaptureCallback never calls handleFaces; the
        // bridge is prepared now, and createCaptureSession adds its analysis surface.
        if (useThirdParty) {
            //第三方检测：不向系统相机请求 Camera2 人脸统计
            mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
            thirdPartyBridge.ensurePrepared();
            return;
        }
        //同时检测到的人脸最大数量
        int maxFaceCount = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        // CaptureRequest.STATISTICS_FACE_DETECT_MODE
        int[] faceModes = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        // Boxed copy so List.contains can test the mode constants; a null array leaves it empty,
        // which selects OFF.
        List<Integer> modes = new ArrayList<Integer>();
        if (faceModes != null) {
            for (int i = 0; i < faceModes.length; i++) {
                modes.add(faceModes[i]);
            }
        }
        //只要支持 SIMPLE 或 FULL，就开启人脸检测
        if (modes.contains(CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL)) {
            mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
        } else if (modes.contains(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)) {
            mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
        } else {
            mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        }

        // Leaves the face matrix untouched when the camera has no face mode, so handleFaces is
        // never reached for this camera.
        if (mFaceDetectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            Toast.makeText(mActivity, "相机硬件不支持人脸检测", Toast.LENGTH_SHORT).show();
            return;
        }
        //成像区域的宽
        Rect activeArraySizeRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        //阵列尺寸 与 预览尺寸 的 缩放比例
        float scaledWidth = mPreviewSize.getWidth() * 1f / activeArraySizeRect.width();
        float scaledHeight = mPreviewSize.getHeight() * 1f / activeArraySizeRect.height();



        boolean isMirror = mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT;

        // setRotate resets the matrix, and the steps then apply in order: rotate by the sensor
        // angle, scale to the preview size with a negative x scale for the front lens, and shift
        // by the swapped preview size when the sensor is a quarter turn from the display.
        mFaceDetectMatrix.setRotate(mCameraSensorOrientation);

        //相机成像的坐标系 = 图像预览 scale * 相机成像的坐标系
        //需要注意的是，对于前置摄像头成像还有做了镜像
        mFaceDetectMatrix.postScale(isMirror ? -scaledWidth : scaledWidth, scaledHeight);

        showTag( " scaledWidth:"+scaledWidth+" mCameraSensorOrientation:"+ mCameraSensorOrientation+"  scaledHeight:"+scaledHeight);

        //根据屏幕尺寸的长宽和相机的长宽情况，这里应该调换宽和高
        if (exchangeWidthAndHeight(mDisplayRotation,mCameraSensorOrientation )) {
            showTag( "exchangeWidthAndHeight ");
            mFaceDetectMatrix.postTranslate(mPreviewSize.getHeight(), mPreviewSize.getWidth());
        }
        // Records which preview side fills the view: with a 1080x1920 view and a 1440x1080
        // preview, 1080 is below 1920*1440/1080 = 2560, so faceScaleShowW becomes 1.333 and
        // faceScaleShowH 1.
        if(width < height*mPreviewSize.getWidth()/mPreviewSize.getHeight()){
            // 根据相机比例计算 宽度完全填充时 普通绘制的缩放倍数
            // 普通绘制时传入的是 TextureView 实际长宽值
            showTag( "缩放1111");
            faceScaleShowW =  mPreviewSize.getWidth()*1.0f/mPreviewSize.getHeight();
            faceScaleShowH = 1;
        } else {
            // 根据相机比例计算 长度完全填充时 普通绘制的缩放倍数
            faceScaleShowW =  1;
            faceScaleShowH = mPreviewSize.getHeight()*1.0f/mPreviewSize.getWidth();
            showTag( "缩放2222");
        }
        showTag( "成像区域  "+activeArraySizeRect.width()+"  "+activeArraySizeRect.height()+" 比例: "+
                (activeArraySizeRect.width()* 1.0f)/(activeArraySizeRect.height()));
        showTag( "预览区域  "+mPreviewSize.getWidth()+"  "+mPreviewSize.getHeight()+" 比例 "+
                (mPreviewSize.getWidth()* 1.0f)/mPreviewSize.getHeight());
        //支持的人脸检测模式
        for (int i : faceModes) {
            showTag("支持的人脸检测模式 " + i);
        }
        //同时检测到的人脸数量
        showTag("同时检测到的人脸数量 " + maxFaceCount);

    }

    /**
     * True only when the camera reports a positive maximum face count and lists SIMPLE or FULL
     * among its modes; null values count as unsupported.
     */
    private boolean systemFaceSupported() {
        Integer maxFaceCount = mCameraCharacteristics
                .get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        if (maxFaceCount == null || maxFaceCount <= 0) {
            return false;
        }
        int[] faceModes = mCameraCharacteristics
                .get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        if (faceModes == null) {
            return false;
        }
        for (int mode : faceModes) {
            if (mode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE
                    || mode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL) {
                return true;
            }
        }
        return false;
    }


    /**
     * PS：拍照过程说明：首先当键按下时执行 {@link #lockFocus()},表示锁定焦点，然后会接
     * 着在 {@link #mCaptureCallback} 的 process() 方法中调用 {@link #runPrecaptureSequence()} 表示开始曝光,
     * 接着会在该 capture() 方法中调用 {@link #captureStillPicture()} 开始执行静态图片的捕获，也就是拍照，
     * 最后调用{@link #unlockFocus()}释放焦点。另外{@link #mCaptureCallback}是处理拍照过程中的回调
     * <p/>
     * 锁定焦点（对焦)  只是进行对焦
     */
    private void lockFocus() {
        // Starts a photo: sets the autofocus start trigger on the shared preview builder, enters
        // STATE_WAITING_LOCK so mCaptureCallback drives the next steps, and arms the timeout. The
        // trigger stays set in the builder, which is why unlockFocus and rebuildPreviewRequest
        // reset it later.
        showTag("lockFocus");
        try {
            // 主动对焦并设置监听
            // This is how to tell the camera to lock focus.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);

            // 锁定焦点
            mState = STATE_WAITING_LOCK;

            // Armed before the request is sent, so a focus result that never arrives still ends in
            // captureStillPicture after CAPTURE_TIMEOUT_MS.
            startCaptureTimeout();

            //对焦结果在 mCaptureCallback 中处理
            mCameraCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // Undoes the timeout and the flags so a request that could not be sent leaves the
            // helper ready for another takePic.
            e.printStackTrace();
            cancelCaptureTimeout();
            mState = STATE_PREVIEW;
            isDoingTakePic = false;
        }
    }

    /**
     * 运行拍照前的预曝光（预事件序列）
     * 以用于后续的拍照
     */
    private void runPrecaptureSequence() {
        // Called from process() once focus is settled or not reported; sets the precapture trigger
        // on the shared builder and moves to STATE_WAITING_PRECAPTURE. A failure here only prints
        // the error, leaving the timeout to finish the photo.
        showTag("runPrecaptureSequence");
        try {
            // This is how to tell the camera to trigger.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // 标记自动曝光状态
            mState = STATE_WAITING_PRECAPTURE;
            // 发送请求
            mCameraCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback,
                    mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 捕获静止图片 拍照
     */
    private void captureStillPicture() {
        // Reached from STATE_WAITING_NON_PRECAPTURE or from the timeout; the guard keeps a second
        // arrival from starting another still capture.
        showTag("captureStillPicture");
        if (isCaptureStillPicture) {
            return;
        }
        isCaptureStillPicture = true;
        // The capture is now under way, so the fallback must not fire again.
        cancelCaptureTimeout();
        try {
            if (null == mCameraDevice) {
                isCaptureStillPicture = false;
                return;
            }
            //创建拍照请求
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            //拿到 拍照数据的 渲染器
            captureBuilder.addTarget(mImageReader.getSurface());

            //和预览的配置一致   自动对焦
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Uses the same flash mode as the preview, so auto and on also apply to the still.
            applyFlashSettings(captureBuilder);

            //设置拍照方向
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,mCameraSensorOrientation);
            //拍照停止监听
            CameraCaptureSession.CaptureCallback stillCaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    // Completion of the still request restarts the preview through unlockFocus;
                    // the JPEG itself arrives separately in onImageAvailableListener.
                    unlockFocus();
                }
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    // On failure all photo flags are cleared and the preview is restarted
                    // directly, without the focus cancel request that unlockFocus sends.
                    showTag("captureStillPicture onCaptureFailed");
                    isCaptureStillPicture = false;
                    isDoingTakePic = false;
                    mState = STATE_PREVIEW;
                    try {
                        rebuildPreviewRequest();
                        session.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mCameraHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };
            if (mCameraCaptureSession != null) {
                // Stopping the repeating preview means no preview results reach process() while
                // the still is taken; unlockFocus starts it again.
                mCameraCaptureSession.stopRepeating();    //停止预览
                //开始拍照，注意拍照结束的监听
                mCameraCaptureSession.capture(captureBuilder.build(), stillCaptureCallback, null);   //拍照
            } else {
                // Without a session the photo is abandoned and the flags are reset so takePic
                // works again.
                Toast.makeText(mActivity,"拍照异常！",Toast.LENGTH_SHORT).show();
                isCaptureStillPicture = false;
                isDoingTakePic = false;
                mState = STATE_PREVIEW;
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            isCaptureStillPicture = false;
            isDoingTakePic = false;
            mState = STATE_PREVIEW;
        }
    }

    /**
     * 解除锁定焦点
     */
    private void unlockFocus() {
        // Ends a photo: clears the capture guard and timeout, sends one request that cancels the
        // autofocus trigger and idles the precapture trigger, then returns to STATE_PREVIEW and
        // restarts the repeating preview.
        showTag("unlockFocus");
        isCaptureStillPicture = false;
        cancelCaptureTimeout();
        try {
            //CONTROL_AF_TRIGGER 设置自动对焦触发动作为取消
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            //设置自动补偿为普通动作
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

            applyFlashSettings(mPreviewRequestBuilder);
            //设置普通的自动对焦模式
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // After this, the camera will go back to the normal state of preview.
            mCameraCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback,
                    mCameraHandler);
            // The state returns to PREVIEW before the repeating request restarts, so new preview
            // results are ignored by process() instead of continuing the photo sequence.
            mState = STATE_PREVIEW;
            // rebuildPreviewRequest sets both triggers back to idle, so the cancel sent just above
            // is not repeated on every preview frame.
            rebuildPreviewRequest();
            //恢复预览
            mCameraCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback,
                    mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Jpeg图片即照相机捕获的图片, 实现OnImageAvailableListener接口即可获得照相机返回的图片
     */
    private  ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {

            // The reader holds one image, so both paths below close it; each also clears
            // isDoingTakePic at its end to allow the next photo.
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // Sized to the bytes left in the first plane, which holds the whole JPEG.
            byte[] bytes = new byte[buffer.remaining()];
            if (isBase64Pic) {
                buffer.get(bytes);
                if(logListener!=null){
                    logListener.onLog("compress:"+compress+ " length:"+bytes.length);
                }
                // First decode at half size, then pick a new sample size from the pixel count: a
                // 1440x1080 JPEG decodes to 720x540, 720*540*4/(480*320) is 10 in integer math,
                // sqrt(10) rounds to 3, so the bytes are decoded again at one third.
                if (compress) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                    int sampleSize = (int) Math.rint(Math.sqrt(bitmap.getWidth() * bitmap.getHeight() * 4 / (480 * 320)));
                    if(logListener!=null){
                        logListener.onLog(" temp" + sampleSize + " bitmap.getByteCount():" + bitmap.getAllocationByteCount());
                    }
                    // With sampleSize of 0 or 1 the half-size bitmap is kept.
                    if (sampleSize > 1) {
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inSampleSize = sampleSize;
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                    }
                    // The bitmap from BitmapUtils.mirror is recycled once the listener returns, so
                    // only the Base64 string may be kept by the listener.
                    Bitmap photo = BitmapUtils.mirror(bitmap, mCameraSensorOrientation);
                    if(takePicBase64Listener!=null){
                        takePicBase64Listener.onTakePicByBase64(true,bitmapToBase64(photo));
                    }
                    if (photo != null && !photo.isRecycled()) {
                        photo.recycle();
                    }
                }else{
                    // Without compress the full JPEG is decoded, passed through BitmapUtils.mirror
                    // with the sensor orientation, turned back into bytes by
                    // BitmapUtils.toByteArray and Base64 encoded with default flags.
                    Bitmap photo = BitmapUtils.mirror(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), mCameraSensorOrientation);
                    if(takePicBase64Listener!=null){
                        takePicBase64Listener.onTakePicByBase64(true,new String(Base64.encode(BitmapUtils.toByteArray(photo), Base64.DEFAULT)));
                    }
                }
                image.close();
                isDoingTakePic = false;
                return;
            }
            // Every photo overwrites the same pic.jpg in the app files directory, so a caller that
            // needs several photos must copy or move the file first.
            File file = new File(mActivity.getApplication().getFilesDir(),"pic.jpg");
            buffer.get(bytes);

            try {
                // A false save result and a thrown exception both report false with an empty path;
                // the finally block closes the image either way.
                boolean ok = BitmapUtils.savePic(bytes, file, mCameraSensorOrientation);
                if (ok) {
                    if(takePicListener!=null){
                        takePicListener.onTakePic(true,file.getPath());
                    }
                }else{
                    Toast.makeText(mActivity,"图片保存失败！",Toast.LENGTH_SHORT).show();
                    if(takePicListener!=null){
                        takePicListener.onTakePic(false,"");
                    }
                }

            } catch (Exception e) {
                Toast.makeText(mActivity,"图片保存失败！",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                if(takePicListener!=null){
                    takePicListener.onTakePic(false,"");
                }
            } finally {
                image.close();
            }
            // 拍照完成，恢复中间状态
            isDoingTakePic = false;
        }
    };
    /**
     * Created in initCameraInfo and closed in releaseCamera; null between those calls.
     */
    private ImageReader mImageReader;

    /**
     * Picks a YUV size for the third-party analysis stream: among sizes whose longer side is 240
     * to 640, the one nearest 320 wins, so 320x240 beats 640x480, and ties keep the earlier size.
     * If none is in range the first reported size is used; null means no YUV output.
     */
    private Size chooseAnalysisSize() {
        if (mCameraCharacteristics == null) return null;
        StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) return null;
        Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (yuvSizes == null || yuvSizes.length == 0) return null;
        Size best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Size size : yuvSizes) {
            int side = Math.max(size.getWidth(), size.getHeight());
            if (side < 240 || side > 640) continue;
            int distance = Math.abs(side - 320);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = size;
            }
        }
        return best != null ? best : yuvSizes[0];
    }

    /**
     * 根据屏幕和相机方向计算：是否调换宽高
     *
     * @return
     */
    private boolean exchangeWidthAndHeight(int displayRotation, int sensorOrientation) {
        // True when display and sensor are a quarter turn apart: display rotation 0 or 180 with
        // sensor 90 or 270, or display rotation 90 or 270 with sensor 0 or 180; any other rotation
        // value gives false.
        boolean exchange = false;
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    exchange = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    exchange = true;
                }
                break;
        }
        showTag("屏幕方向  " + displayRotation);
        showTag("相机方向  " + sensorOrientation);
        return exchange;
    }

    /**
     * 获得最优的预览尺寸、最优的拍照尺寸
     * @param targetWidth  目标尺寸 width
     * @param targetHeight 目标尺寸 height
     * @return
     */
    private Size getBestSize(int targetWidth, int targetHeight, int maxWidth, int maxHeight, List<Size> sizes) {
        // Keeps sizes with exactly the target ratio that fit within the maximum, tested in integer
        // math: target 1440x1080 keeps 1280x960 because 960*1440/1080 is 1280. Fitting sizes at
        // least as large as the target go to bigEnough, the rest to notBigEnough.
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();
        for (Size option : sizes) {

            //size与preview宽高比一致,且不超过最大宽高
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight&&option.getWidth () == option.getHeight () *targetWidth / targetHeight){
                //size小于预览宽高时，添加到 notBigEnough中
                if (option.getWidth() >= targetWidth && option.getHeight() >= targetHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
            showTag("系统支持的尺寸: " + option.getWidth() + " * " + option.getHeight()
                            + " ,  比例 ：" + (option.getWidth() * 1.0f / option.getHeight())
            );
        }
        float inputRatio = targetWidth * 1.0f / targetHeight;
        showTag("最大尺寸 ：" + maxWidth + " * " + maxHeight + ", 比例 ：" + inputRatio);
        showTag("目标尺寸 ：" + targetWidth + " * " + targetHeight + ", 比例 ：" + inputRatio);
        // Prefers the smallest size covering the target, else the largest smaller one; with no
        // size of the ratio the first reported size is returned whatever its shape, and an empty
        // list throws here.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());//从小中选最小
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());//从大中选最大
        } else {
            return sizes.get(0);
        }
    }

    //以较小的宽作为基准，进行等比例的缩放到完全适应尺寸
    //计算方法为： 成像尺寸 转换值 =  人脸尺寸 *  转换值;
    private float getFaceShowX(float x) {
        // Scales a preview-space x value into the view with one factor for both axes: view width
        // over preWidth when the view is relatively wider, else view height over preHeight. For a
        // 1080x1920 view and a 1080x1440 preview, 1920*1080/1440 = 1440 exceeds 1080, so the
        // factor is 1920/1440 and x = 540 becomes 720.
        if (0 == width) {
            // 当前还没有尺寸，不用后续处理
            return x;
        }
        if (width > height * preWidth * 1.0f / preHeight) {
            // 宽比较小，缩放到完全适应后效果
            return (x * width) / preWidth;
        } else {
            return (x * height) / preHeight;//处理后的数值为原始数值的 * (height/preHeight) 倍
        }
    }

    /**
     * Same test and factor as getFaceShowX, so x and y scale alike and the rectangle keeps its
     * shape.
     */
    private float getFaceShowY(float y) {
        if (0 == width) {
            // 当前还没有尺寸，不用后续处理
            return y;
        }
        if (width > height * preWidth * 1.0f / preHeight) {
            // 宽比较小，缩放到完全适应后效果
            return (y * width) / preWidth;
        } else {
            return (y * height) / preHeight;//处理后的数值为原始数值的 * (height/preHeight) 倍
        }
    }

    /**
     * Maps a face found in an upright detection image to view coordinates: first stretch it to
     * preWidth x preHeight, then apply getFaceShowX and getFaceShowY. A 240x320 detection image
     * with a 1080x1440 preview gives a factor of 4.5 on both axes. Returns an empty rectangle on
     * null input or any zero size.
     */
    RectF mapUprightDetectionToView(RectF uprightFaceRect, int detectionWidth, int detectionHeight) {
        // Refreshes the stored view size from the live TextureView so later layout changes are
        // used; a zero reading keeps the previous value.
        if (mTextureView != null) {
            if (mTextureView.getWidth() > 0) {
                width = mTextureView.getWidth();
            }
            if (mTextureView.getHeight() > 0) {
                height = mTextureView.getHeight();
            }
        }
        if (uprightFaceRect == null || detectionWidth <= 0 || detectionHeight <= 0
                || preWidth <= 0 || preHeight <= 0) {
            return new RectF();
        }
        float scaleX = (float) preWidth / detectionWidth;
        float scaleY = (float) preHeight / detectionHeight;
        return new RectF(getFaceShowX(uprightFaceRect.left * scaleX),
                getFaceShowY(uprightFaceRect.top * scaleY),
                getFaceShowX(uprightFaceRect.right * scaleX),
                getFaceShowY(uprightFaceRect.bottom * scaleY));
    }

    /**
     * Orders sizes by pixel area; the products are taken as long so large sizes cannot overflow
     * int, and signum reduces the difference to -1, 0 or 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }


    /**
     * Returns the shared builder to steady preview with the current flash mode, continuous
     * autofocus and both triggers idle, then builds mPreviewRequest. Runs before each
     * setRepeatingRequest because lockFocus and runPrecaptureSequence leave trigger values set in
     * the same builder.
     */
    private void rebuildPreviewRequest() {
        applyFlashSettings(mPreviewRequestBuilder);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        mPreviewRequest = mPreviewRequestBuilder.build();
    }

    /**
     * 设置拍照/预览闪光模式。
     */
    private void applyFlashSettings(CaptureRequest.Builder builder) {
        // Auto and on select the auto-exposure flash modes and keep the flash unit off; torch
        // keeps plain auto-exposure and sets FLASH_MODE_TORCH so the lamp stays lit; off and any
        // other value use plain auto-exposure without flash.
        if (MODE_FLASH_AUTO.equals(mFlashMode)) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        } else if (MODE_FLASH_ON.equals(mFlashMode)) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }
        if (MODE_FLASH_TORCH.equals(mFlashMode)) {
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
    }

    /**
     * Cancels any earlier fallback first so only one is pending; when it fires it jumps to
     * STATE_PICTURE_TAKEN so later results stop driving process(), then captures.
     */
    private void startCaptureTimeout() {
        cancelCaptureTimeout();
        mCaptureTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                showTag("captureTimeout");
                mState = STATE_PICTURE_TAKEN;
                captureStillPicture();
            }
        };
        mCameraHandler.postDelayed(mCaptureTimeoutRunnable, CAPTURE_TIMEOUT_MS);
    }

    /**
     * Does nothing when no fallback is pending or before init has created the handler.
     */
    private void cancelCaptureTimeout() {
        if (mCaptureTimeoutRunnable != null && mCameraHandler != null) {
            mCameraHandler.removeCallbacks(mCaptureTimeoutRunnable);
            mCaptureTimeoutRunnable = null;
        }
    }


    /**
     * 监听拍照情况
     * PS：拍照过程说明：首先当键按下时执行 lockFocus(),表示锁定焦点，然后会接
     * 着在 {@link #mCaptureCallback} 的 process() 方法中调用 runPrecaptureSequence() 表示开始曝光,
     * 接着会在该 capture() 方法中调用 captureStillPicture() 开始执行静态图片的捕获，也就是拍照，
     * 最后调用unlockFocus()释放焦点。
     * <p/>
     * 该捕获会话监听是：a)处理对焦、曝光 的 流程 （1->2->3->4）
     * b)标记拍照结束 ，同时发起拍照请求
     * c)处理预览中的人脸检测数据
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {


        private void process(CaptureResult result) {
            // Advances the photo sequence from each partial or full result; each step changes
            // mState before the next result arrives, so a step is not repeated.
            switch (mState) {
                case STATE_PREVIEW: {
                    // We have nothing to do when the camera preview is working normally.
                    break;
                }
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE); //当前的对焦状态(AutoFoucusState)
                    showTag("afState:" + afState);
                    // A camera without autofocus reports null, so exposure starts at once;
                    // otherwise the sequence waits for a locked or passively focused state,
                    // leaving other states to a later result or the timeout.
                    if (afState == null) {
                        runPrecaptureSequence();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState //对焦成功并锁定  state(4)
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState //焦点不能完成自动设置并锁定 state(5)
                            || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState) {//被动对焦后的状态 state(2)
                        //曝光预处理
                        runPrecaptureSequence();
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    //当前的曝光状态
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    //曝光预处理状态
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        // Any of these states means precapture has started or is not needed, so
                        // later results are checked for convergence.
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    //当前的曝光状态
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // CONTROL_AE_STATE 2, or 4 when the flash must fire
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        //预处理done ，可以释放焦点拍照了
                        //曝光预处理后就开始拍照
                        mState = STATE_PICTURE_TAKEN;
                        // State moves to PICTURE_TAKEN before the capture so further results in
                        // this sequence do nothing.
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        //该回调通过 callback 的方式，将Session的结果一帧一帧的返回
        //该回调会频繁调用
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Every completed frame, preview or photo, runs the state machine first; face handling
            // runs only when Camera2 statistics were requested.
            process(result);
            if (openFaceDetect && mFaceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                //人脸检测数据处理
                handleFaces(result);
            }
            // A delivered frame shows the session works; exchangeCamera and takePic wait for this.
            canExchangeCamera = true;
            canTakePic = true;
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            showTag("onCaptureFailed");
            // Any failed frame shows this toast, also during a photo; no flags change here.
            Toast.makeText(mActivity,"开启预览失败！",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            // Partial results may carry focus or exposure state early, so the sequence can advance
            // before the full result.
            process(partialResult);
        }

    };

    /**
     * 处理人脸检测数据
     *
     * @param captureResult
     */
    private void handleFaces(TotalCaptureResult captureResult) {
        // Each face's bounds are in active-array coordinates; they pass through mFaceDetectMatrix,
        // then a back-lens shift on y, then getFaceShowX and getFaceShowY into view coordinates.
        Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
        mFacesRect.clear();

        //人脸个体信息
        for (Face face : faces) {
            Rect bounds = face.getBounds();

            //人脸识别的 人脸区域 的实际对象 大小 基于成像个坐标系！！！

            //不经过处理的相机数据
            RectF rawFaceRect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);

            //通过该 方法 将 人脸识别的 人脸区域 的实际对象 大小转换为 基于屏幕的大小 、实际呈现在屏幕上的人脸区域

            mFaceDetectMatrix.mapRect(rawFaceRect);

            RectF resultFaceRect ;

            if(mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT){
                resultFaceRect = rawFaceRect ;
            }else{
                // For the back lens the mapped rectangle is moved up by the preview width; the
                // front lens result is used as mapped.
                resultFaceRect = new RectF(rawFaceRect.left, rawFaceRect.top - mPreviewSize.getWidth(), rawFaceRect.right, rawFaceRect.bottom - mPreviewSize.getWidth());
            }

            showTag("rawFaceRect11: " + rawFaceRect.width() + " * " +
                    rawFaceRect.height()  + "   " + rawFaceRect.left + "   " + rawFaceRect.top + " " +
                    rawFaceRect.right + " " + rawFaceRect.bottom  + "   分数: " + face.getScore());


            //是一个相对于原图比例的值！ 注意处理 人脸对象比普通对象小时 ；
            RectF showFaceRect = new RectF(getFaceShowX(resultFaceRect.left), getFaceShowY(resultFaceRect.top),
                    getFaceShowX(resultFaceRect.right), getFaceShowY(resultFaceRect.bottom));

            //加入待匹配预览的集合 ！！
            mFacesRect.add(showFaceRect);

            showTag("rawFaceRect22: " + rawFaceRect.width() + " * " +
                    rawFaceRect.height()  + "   " + rawFaceRect.left + "   " + rawFaceRect.top + " " +
                    rawFaceRect.right + " " + rawFaceRect.bottom  + "   分数: " + face.getScore());


            showTag("width:"+width+" height:"+height+" preWidth:"+mPreviewSize.getWidth() +" preHeight:" +mPreviewSize.getHeight());

            showTag("原始人脸位置: " + bounds.width() + " * " + bounds.height() + "   " + bounds.left + " " + bounds.top + "   " + bounds.right + " " + bounds.bottom + "   分数: " + face.getScore());
            showTag("转换后人脸位置: " + resultFaceRect.width() + " * " + resultFaceRect.height() + "   " + resultFaceRect.left + "   " + resultFaceRect.top + "   " + resultFaceRect.right + "   " + resultFaceRect.bottom + "   分数:" + face.getScore());
            showTag("转换后人脸位置2: " + showFaceRect.width() + " * " + showFaceRect.height() + "   " + showFaceRect.left + "   " + showFaceRect.top + "   " + showFaceRect.right + "   " + showFaceRect.bottom + "   分数:" + face.getScore());

        }
        // The listener runs on the camera thread with the raw faces and the reused list.
        if(mFaceDetectListener!=null) {
            mFaceDetectListener.onFaceDetect(faces, mFacesRect);
        }
        if (faces.length != 0) {
            showTag("onCaptureCompleted  检测到 " + faces.length + " 张人脸");
        }
    }


    /**
     * Turns detection on; with an open camera and a ready view it restarts so the new face mode
     * and surfaces take effect, otherwise the flag applies at the next initCameraInfo.
     */
    void openFaceDetect(){
        //开始人脸识别
        openFaceDetect = true;
        if (mCameraDevice == null || !mTextureView.isAvailable()) {
            return;
        }
        releaseCamera();
        initCameraInfo();
    }

    void initOpenFaceDetect(boolean open){
        // Repeating the current value does nothing, so no restart happens.
        if (openFaceDetect == open) {
            return;
        }
        openFaceDetect = open;
        // A changed choice gets a fresh attempt with the analysis surface.
        sessionRetryWithoutAnalysis = false;
        if (mCameraDevice == null || mTextureView == null || !mTextureView.isAvailable()) {
            return;
        }
        releaseCamera();
        initCameraInfo();
    }

    public boolean isOpenFaceDetect(){
        return openFaceDetect;
    }

    private String faceEngine = FACE_ENGINE_SYSTEM;

    /**
     * Unknown or null names become system; only an actual change resets the analysis retry and,
     * with an open camera, restarts it so initFaceDetect decides the engine again.
     */
    void setFaceEngine(String engine) {
        String normalized = normalizeFaceEngine(engine);
        if (normalized.equals(faceEngine)) {
            return;
        }
        faceEngine = normalized;
        sessionRetryWithoutAnalysis = false;
        if (mCameraDevice != null && mTextureView != null && mTextureView.isAvailable()) {
            releaseCamera();
            initCameraInfo();
        }
    }

    /**
     * Reports the engine in effect and never auto: third while the bridge is used, system
     * otherwise, including when detection is off.
     */
    String reportedEngine() {
        return useThirdParty ? FACE_ENGINE_THIRD : FACE_ENGINE_SYSTEM;
    }

    /**
     * Forwards the bridge status only while the bridge is in use; otherwise returns idle.
     */
    String thirdPartyStatus() {
        if (useThirdParty && thirdPartyBridge != null) {
            return thirdPartyBridge.status();
        }
        return "idle";
    }

    private static String normalizeFaceEngine(String engine) {
        if (engine == null) {
            return FACE_ENGINE_SYSTEM;
        }
        // Trimmed and lower-cased, so " AUTO " becomes auto; every other value falls back to
        // system.
        String value = engine.trim().toLowerCase();
        if (FACE_ENGINE_AUTO.equals(value) || FACE_ENGINE_THIRD.equals(value)) {
            return value;
        }
        return FACE_ENGINE_SYSTEM;
    }

    void setFaceDetectListener(FaceDetectListener faceDetectListener) {
        mFaceDetectListener = faceDetectListener;
    }

    /**
     * Must be set before the camera opens for initFaceDetect to consider the third-party engine;
     * without it the Camera2 path is used.
     */
    void setThirdPartyBridge(ThirdPartyDetectBridge bridge) {
        this.thirdPartyBridge = bridge;
    }

    /**
     * Switches between front and back lens; does nothing until a preview frame has arrived, and
     * shows a toast and keeps the current lens when the other side is absent.
     */
    void exchangeCamera(){
        if(mCameraDevice!=null&&canExchangeCamera && mTextureView.isAvailable()){
            if(mCameraFacing == CameraCharacteristics.LENS_FACING_BACK){
                if(supportCameraID(CameraCharacteristics.LENS_FACING_FRONT)){
                    mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
                }else{
                    Toast.makeText(mActivity,"当前手机不支持前置摄像头",Toast.LENGTH_SHORT).show();
                    return;
                }
            }else{
                if(supportCameraID(CameraCharacteristics.LENS_FACING_BACK)){
                    mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
                }else{
                    Toast.makeText(mActivity,"当前手机不支持后置摄像头",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            mPreviewSize = new Size(PREVIEW_WIDTH,PREVIEW_HEIGHT);
            releaseCamera();
            initCameraInfo();
        }
    }

    /**
     * 查看设备上是否有指定摄像头
     *
     * @param lensFacing
     * @return
     */
    public boolean supportCameraID(int lensFacing) {
        // True if any camera reports the given LENS_FACING value; a listing failure or an empty
        // list gives false, and a camera whose characteristics cannot be read is skipped.
        String[] cameraIds = new String[0];
        try {
            cameraIds = getCameraManager().getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        if(cameraIds==null ||  cameraIds.length==0){
            return false;
        }
        boolean hasTarget = false;
        for (String id : cameraIds) {
            CameraCharacteristics characteristics = null;
            try {
                characteristics = getCameraManager().getCameraCharacteristics(id);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            if (characteristics != null) {
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == lensFacing) {
                    hasTarget = true;
                }
                showTag("设备中的摄像头 " + id);
            }
        }

        return hasTarget;
    }

    public void showTag(String log){
        Log.e(TAG, log);
    }

    /**
     * Created lazily from the activity on first use and reused afterwards.
     */
    public CameraManager getCameraManager() {
        if (mCameraManager == null) {
            mCameraManager = (CameraManager) mActivity.getSystemService(mActivity.CAMERA_SERVICE);
        }
        return mCameraManager;
    }

    /**
     * Selects file output for the next photo.
     */
    public void setPic(){
        this.isBase64Pic = false;
    }

    /**
     * Selects Base64 output; compress adds downsampling before encoding.
     */
    public void setBase64Pic(boolean compress){
        this.isBase64Pic = true;
        this.compress = compress;
    }

    public void setTakePicListener(Camera2Helper.TakePicListener takePicListener) {
        this.takePicListener = takePicListener;
    }

    public void setTakePicBase64Listener(Camera2Helper.TakePicBase64Listener takePicBase64Listener) {
        this.takePicBase64Listener = takePicBase64Listener;
    }

    public void setLogListener(Camera2Helper.LogListener logListener) {
        this.logListener = logListener;
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * Lets already queued messages finish, then stops the camera thread; init cannot start it
     * again afterwards.
     */
    void releaseThread(){
        handlerThread.quitSafely();
    }

    /**
     * Stops everything tied to the current device: pending timeout and photo flags first, then the
     * session before the device, then the ImageReader, then the bridge. mCameraCharacteristics and
     * the chosen sizes stay for the next initCameraInfo.
     */
    void releaseCamera() {

        showTag("releaseCamera");
        cancelCaptureTimeout();
        mState = STATE_PREVIEW;
        isDoingTakePic = false;
        isCaptureStillPicture = false;
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
        }
        mCameraCaptureSession = null;
        if (mCameraDevice != null) {
            mCameraDevice.close();
        }
        mCameraDevice = null;
        if (mImageReader != null) {
            mImageReader.close();
        }
        mImageReader = null;
        if (thirdPartyBridge != null) {
            thirdPartyBridge.onCameraReleased();
        }
        sessionRetryWithoutAnalysis = false;
        // A new preview frame must arrive before exchangeCamera works again.
        canExchangeCamera = false;
    }

    /**
     * Restarts the open camera with the current settings, for example after a view size change;
     * does nothing until a device has been opened and the view is ready.
     */
    public void initOpenCamera() {
        showTag("initOpenCamera");
        //TextureView没有初始化完成，则不处理
        if (mCameraDevice == null || !mTextureView.isAvailable()) {
            return;
        }
        //关闭当前相机
        releaseCamera();
        //用新的宽高获得新的相机
        initCameraInfo();
    }

    /**
     * Opens mCameraId asynchronously, with results on the camera thread through the callback
     * below; without CAMERA permission it only shows a toast and no listener is called.
     */
    private void openCamera() {
        showTag("openCamera");
        if(logListener!=null){
            logListener.onLog("openCamera") ;
        }
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(mActivity,"没有相机权限！",Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            getCameraManager().openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    showTag("onOpened");
                    // The device is stored before the session is built, so takePic and restarts
                    // see it at once.
                    mCameraDevice = cameraDevice;
                    //成功回调
                    Camera2Helper.this.createCaptureSession(cameraDevice);
                    // The listener hears that the camera opened as soon as the session is
                    // requested, before its configuration finishes.
                    if(cameraListener!=null){
                        cameraListener.onOpenStatus(true,0,"");
                    }
                    //释放对象，进行下一次预览
                    isDoingTakePic = false;
                }
                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    showTag("onDisconnected");
                    if(cameraListener!=null){
                        cameraListener.onClose();
                    }
                }
                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    //失败回调,error 为失败的原因码
                    showTag("onError " + error);
                    if(cameraListener!=null){
                        cameraListener.onOpenStatus(false,error,"mCameraId:"+mCameraId);
                    }
                }
            }, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            if(cameraListener!=null){
                // A CameraAccessException from openCamera is reported with code 999 and the
                // exception text.
                cameraListener.onOpenStatus(false,999,"mCameraId:"+mCameraId +" "+e.getMessage());
            }
        }
    }
    /**
     * 根据照相机设备和Session状态配置最优预览的构造器
     */
    private void createCaptureSession(CameraDevice cameraDevice) {
        // Builds the preview request on a new builder and asks for a session with the preview
        // surface, the ImageReader surface and, for the third-party engine, an analysis surface. A
        // surface not listed when the session is created cannot be a request target later, which
        // is why the still-capture reader is included now.
        try {
            //实例化预览请求的builder
            mPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //创建SurfaceTexture  用于广播由GL纹理作为支撑的流
            Surface surface = new Surface(mTextureView.getSurfaceTexture());

            //给预览请求的 builder添加 目标 surface , 这一步如果遗漏，会导致预览语句立即返回 !!!!
            mPreviewRequestBuilder.addTarget(surface);
            // Flash and continuous autofocus are set here and again by rebuildPreviewRequest in
            // onConfigured.
            applyFlashSettings(mPreviewRequestBuilder);
            // 设置自动对焦模式
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            //个性化功能 ：人脸识别
            if (openFaceDetect && mFaceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                // Statistics are requested only when initFaceDetect chose a mode, so the
                // third-party path never asks Camera2 for faces.
                mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                        CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
            }
            List<Surface> surfaceList = new ArrayList<>();
            surfaceList.add(surface);

            if (mImageReader != null) {
                surfaceList.add(mImageReader.getSurface());
            }

            Surface analysisSurface = null;
            boolean sessionUsesAnalysis = false;
            // The analysis stream is tried only while no failed configuration has been seen; the
            // retry after a failure goes without it.
            if (useThirdParty && thirdPartyBridge != null && !sessionRetryWithoutAnalysis) {
                Size analysisSize = chooseAnalysisSize();
                if (analysisSize != null) {
                    // The bridge gets the view size, the analysis size, the angle from
                    // detectionRotation and whether the lens faces front.
                    thirdPartyBridge.updateViewSize(width, height);
                    analysisSurface = thirdPartyBridge.openAnalysis(
                            analysisSize.getWidth(),
                            analysisSize.getHeight(),
                            detectionRotation(),
                            mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT
                    );
                }
                if (analysisSurface != null) {
                    surfaceList.add(analysisSurface);
                    // As a target of the repeating preview request, the analysis surface receives
                    // every preview frame.
                    mPreviewRequestBuilder.addTarget(analysisSurface);
                    sessionUsesAnalysis = true;
                } else {
                    // With no analysis surface, the bridge is given the TextureView through
                    // enableBitmapFallback instead.
                    thirdPartyBridge.enableBitmapFallback(mTextureView);
                }
            }
            // Final copy so the anonymous callback can tell whether this attempt included
            // analysis.
            final boolean sessionWithAnalysis = sessionUsesAnalysis;

            cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    //该 Session 配置 成功 回调
                    showTag("onConfigured");
                    // The session is stored before the first repeating request; takePic refuses to
                    // start until it is set.
                    mCameraCaptureSession = session;
                    try {
                        rebuildPreviewRequest();
                        //实现相机预览
                        mCameraCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mCameraHandler);

                    } catch (CameraAccessException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A failed session that included analysis is retried once on the same device
                    // without it; the flag stops a second retry, and a failure without analysis
                    // only shows a toast.
                    if (sessionWithAnalysis && !sessionRetryWithoutAnalysis) {
                        sessionRetryWithoutAnalysis = true;
                        if (thirdPartyBridge != null) {
                            thirdPartyBridge.onCameraReleased();
                            thirdPartyBridge.enableBitmapFallback(mTextureView);
                        }
                        createCaptureSession(cameraDevice);
                        return;
                    }
                    //该 Session 配置 失败 回调
                    Toast.makeText(mActivity,"开启预览会话失败！",Toast.LENGTH_SHORT).show();
                }
            }, mCameraHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Angle for the analysis frames: the display rotation in degrees is added to the sensor angle
     * for the front lens and subtracted for the back lens, modulo 360. Front sensor 270 with
     * display 0 gives 270; back sensor 90 with display 90 gives 0.
     */
    private int detectionRotation() {
        int deviceDegrees = 0;
        switch (mDisplayRotation) {
            case Surface.ROTATION_0:
                deviceDegrees = 0;
                break;
            case Surface.ROTATION_90:
                deviceDegrees = 90;
                break;
            case Surface.ROTATION_180:
                deviceDegrees = 180;
                break;
            case Surface.ROTATION_270:
                deviceDegrees = 270;
                break;
            default:
                deviceDegrees = 0;
                break;
        }
        if (mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (mCameraSensorOrientation + deviceDegrees) % 360;
        }
        return (mCameraSensorOrientation - deviceDegrees + 360) % 360;
    }

    /**
     * 配置以进行相机预览的转换
     * TextureView发生更改时进行的调用。
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Fits the camera buffer into the view: for rotation 90 or 270 it maps the view onto a
        // centred preview rectangle, scales by the larger ratio so the view is covered, and
        // rotates by (rotation - 2) * 90, which is -90 for ROTATION_90 and 90 for ROTATION_270;
        // rotation 180 only turns 180 degrees, and rotation 0 keeps the identity.
        showTag("configureTransform viewWidth:"+viewWidth+ " viewHeight:"+viewHeight);
        //基于PreviewSize计算CameraPreview
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();
        RectF textureViewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are exchanged, so this rectangle is the preview in portrait terms.
        RectF previewRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());

        float centerX = textureViewRect.centerX();
        float centerY = textureViewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
            matrix.setRectToRect(textureViewRect, previewRect, Matrix.ScaleToFit.FILL);
            //取较大的缩放倍数，避免产生黑边
            float scale = Math.max(
                    viewHeight * 1.0f / mPreviewSize.getHeight(),
                    viewWidth * 1.0f / mPreviewSize.getWidth()
            );
            //在setRectToRect()后调用   缩放 后 再调用旋转方法
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate((rotation - 2) * 90, centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            //旋转
            matrix.postRotate(180, centerX, centerY);
        }

        mTextureView.setTransform(matrix);
        showTag("configureTransform "+ viewWidth+"  "+viewHeight);
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, then Base64 with default flags; returns null for
     * a null bitmap or an IOException. Closing a ByteArrayOutputStream has no effect, so the
     * repeated flush and close in finally change nothing.
     */
    public String bitmapToBase64(Bitmap bm) {
        ByteArrayOutputStream baos = null;
        String result = null;
        try {
            if (bm != null) {

                baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();
                byte[] jpegBytes = baos.toByteArray();
                if(logListener!=null) {
                    logListener.onLog(" compress.length:" + jpegBytes.length);
                }
                result = Base64.encodeToString(jpegBytes, Base64.DEFAULT);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    //拍照
    public void takePic() {
        showTag("takePic:"+isDoingTakePic);
        // Ignored while no session runs, the view is not ready, no preview frame has arrived or a
        // photo is in progress; results arrive only through the listeners.
        if (mCameraDevice == null
                || mCameraCaptureSession == null
                || !mTextureView.isAvailable()
                || !canTakePic||isDoingTakePic) {
            return;
        }
        //改变拍照的状态为正在拍照
        isDoingTakePic = true;
        // The flag is set before lockFocus so a second call is ignored; lockFocus clears it again
        // if its request cannot be sent.
        lockFocus();
    }

    public void setFlashMode(String mode) {
        showTag("setFlashMode:" + mode);
        // Unknown strings leave the mode unchanged; a valid one is stored even without a session
        // and applies to the next preview or still request.
        if (!MODE_FLASH_OFF.equals(mode) && !MODE_FLASH_AUTO.equals(mode)
                && !MODE_FLASH_ON.equals(mode) && !MODE_FLASH_TORCH.equals(mode)) {
            return;
        }
        mFlashMode = mode;
        updatePreviewFlashMode();
    }

    private void updatePreviewFlashMode() {
        // While a photo is in progress the preview is left alone; unlockFocus applies mFlashMode
        // when the preview resumes, so the new mode still takes effect.
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null || isDoingTakePic) {
            return;
        }
        // Posted to the camera thread so the shared builder changes on the same thread as the
        // photo sequence; the checks repeat there because the state may change before the task
        // runs.
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDoingTakePic || mCameraCaptureSession == null) return;
                try {
                    rebuildPreviewRequest();
                    mCameraCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mCameraHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }
 
}
