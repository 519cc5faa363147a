package uni.image.uniplugin_rotate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

public class RotateModule extends UniModule {

    public String TAG = "RotateModule";

    @UniJSMethod(uiThread = true)
    public void fixImage(JSONObject data, UniJSCallback callback){
        showTag("compressImage--" + data);
        // A missing key yields null; a null or empty image_path is answered with result 2, and a
        // null save_path is treated as empty further down.
        String filePath = data.getString("image_path");
        String savePath = data.getString("save_path");
        showTag("compressImage--" + filePath);

        if (TextUtils.isEmpty(filePath)) {
            // 文件不存在
            if (callback != null) {
                JSONObject endData = new JSONObject();
                endData.put("error", "文件不存在");
                endData.put("image_path", filePath);
                endData.put("result", 2);
                callback.invoke(endData);
            }
            return;
        }
        if (filePath.startsWith("file://")){
            filePath = filePath.substring(7);
        }
        String path;
        if (FileUtils.isContent(filePath)){
            path = FileUtils.getPath(mUniSDKInstance.getContext(), Uri.parse(filePath));
        } else {
            path = filePath;
        }

        // Resolution order: FileUtils.getPath for content URIs; if that is empty, Uri2PathUtil; if
        // the result names no file, Uri2PathUtil again for content URIs or the stripped string
        // otherwise.
        if (TextUtils.isEmpty(path)) {
            path = Uri2PathUtil.getRealPathFromUri(mUniSDKInstance.getContext(), Uri.parse(filePath));
        } else {
            // 判断文件是否存在
            File file = new File(path);
            if (!file.exists()){
                if (FileUtils.isContent(filePath)){
                    path = Uri2PathUtil.getRealPathFromUri(mUniSDKInstance.getContext(), Uri.parse(filePath));
                } else {
                    path = filePath;
                }
            }
        }

        // Final existence check on the resolved path; failure reports result 3 with the stripped
        // input as image_path.
        File resolvedFile = new File(path);
        if (!resolvedFile.exists()){
            // 文件不存在
            if (callback != null) {
                JSONObject endData = new JSONObject();
                endData.put("error", "文件不存在");
                endData.put("image_path", filePath);
                endData.put("result", 3);
                callback.invoke(endData);
            }
            return;
        }

        int degree;//旋转角度

        try {//读取照片旋转度数
            degree = ImageCompressUtils.readPictureDegree(path);//返回的是角度值
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                JSONObject endData = new JSONObject();
                endData.put("error", e.toString());
                endData.put("image_path", filePath);
                endData.put("result", 3);
                callback.invoke(endData);
            }
            return;
        }

        // An empty save_path falls back to the app cache directory; the path actually written is
        // whatever compressBmpToFile returns, which replaces savePath.
        if(TextUtils.isEmpty(savePath)){
            savePath = mUniSDKInstance.getContext().getCacheDir().getAbsolutePath();
        }

        if (savePath.startsWith("file://")){
            savePath = savePath.substring(7);
        }

        // Decodes the whole image with default options.
        Bitmap bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());//将图片读取为bitmap

        showTag("degree = " + degree);
        Bitmap rotated = ImageCompressUtils.rotateBitmap(bitmap, degree);
        // The output format follows the source name: only a path ending in png, in any case, gives
        // isPNG = true.
        boolean isPNG = path.toLowerCase().endsWith("png");
        try {
            savePath = ImageCompressUtils.compressBmpToFile(rotated, savePath, isPNG);//将旋转后的bitmap存入文件
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                JSONObject endData = new JSONObject();
                endData.put("error", e.toString());
                endData.put("image_path", filePath);
                endData.put("save_path", savePath);
                endData.put("result", 3);
                callback.invoke(endData);
            }
            return;
        }
        showTag("save_file_path = " + savePath);
        if (callback != null) {
            JSONObject endData = new JSONObject();
            endData.put("save_file_path", "file://" + savePath);
            endData.put("result", 1);
            showTag("endData = " + endData);
            callback.invoke(endData);
        }

    }

    @UniJSMethod(uiThread = true)
    public void needFixImage(JSONObject data, UniJSCallback callback){
        showTag("compressImage--" + data);
        String filePath = data.getString("image_path");
        showTag("compressImage--" + filePath);

        if (TextUtils.isEmpty(filePath)) {
            // 文件不存在
            if (callback != null) {
                JSONObject endData = new JSONObject();
                endData.put("error", "文件不存在");
                endData.put("image_path", filePath);
                endData.put("result", 2);
                callback.invoke(endData);
            }
            return;
        }
        if (filePath.startsWith("file://")){
            filePath = filePath.substring(7);
        }
        String path;
        if (FileUtils.isContent(filePath)){
            path = FileUtils.getPath(mUniSDKInstance.getContext(), Uri.parse(filePath));
        } else {
            path = filePath;
        }

        if (TextUtils.isEmpty(path)) {
            path = Uri2PathUtil.getRealPathFromUri(mUniSDKInstance.getContext(), Uri.parse(filePath));
        } else {
            // 判断文件是否存在
            File file = new File(path);
            if (!file.exists()){
                if (FileUtils.isContent(filePath)){
                    path = Uri2PathUtil.getRealPathFromUri(mUniSDKInstance.getContext(), Uri.parse(filePath));
                } else {
                    path = filePath;
                }
            }
        }

        File resolvedFile = new File(path);
        if (!resolvedFile.exists()){
            // 文件不存在
            if (callback != null) {
                JSONObject endData = new JSONObject();
                endData.put("error", "文件不存在");
                endData.put("image_path", filePath);
                endData.put("result", 3);
                callback.invoke(endData);
            }
            return;
        }

        int degree;//旋转角度

        try {//读取照片旋转度数
            degree = ImageCompressUtils.readPictureDegree(path);//返回的是角度值
        } catch (IOException e) {
            if (callback != null) {
                JSONObject endData = new JSONObject();
                endData.put("error", e.toString());
                endData.put("image_path", filePath);
                endData.put("result", 3);
                callback.invoke(endData);
            }
            return;
        }

        showTag("degree--" + degree);

        if (callback != null) {
            JSONObject endData = new JSONObject();
            // Any non-zero degree sets needFix to true.
            endData.put("needFix", degree != 0);
            endData.put("result", 1);
            showTag("endData--" + endData);
            callback.invoke(endData);
        }
    }

    public void showTag(String msg){
        // Every message, including the full input JSON, is logged at error level under TAG.
        Log.e(TAG, msg);
    }
}
