/*
 * Turns camera output into rotation angles and saved JPEG files. getNaturalOrientation walks raw
 * JPEG bytes to the APP1 EXIF block and reads the orientation entry with readUnsigned.
 * readPictureDegree gets the same kind of angle from a file through ExifInterface. savePic and
 * saveBitmap write either the data as given or a copy rotated by mirror (and flipped as well at
 * 270 degrees), which toByteArray re-encodes as JPEG at quality 100.
 */
package uni.face.uniplugin_face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    // 从 JPEG 数据的 EXIF 信息中读取图片方向
    public static int getNaturalOrientation(byte[] imageData) {
        // Null input gives 0, the same "no rotation" value that every parse failure below returns.
        if (imageData == null) return 0;
        int offset = 0;
        int length = 0;

        // The condition consumes one byte that must be 0xFF, so any other byte ends the scan with
        // length 0 and a result of 0. With p as that byte's index, p+3 < length keeps the marker
        // at p+1 and the two length bytes at p+2 and p+3 inside the array.
        while (offset + 3 < imageData.length && (imageData[offset++] & 0xFF) == 0xFF) {
            int marker = imageData[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                // A second 0xFF is fill, so offset stays on it and the next pass treats it as the
                // marker prefix.
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                // These markers carry no length field, so scanning resumes right after the marker
                // byte.
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                // No metadata segments follow these markers, and length is still 0 from the last
                // skip, so the method returns 0.
                break;
            }

            // Get the length and check if it is reasonable.
            length = readUnsigned(imageData, offset, 2, false);
            if (length < 2 || offset + length > imageData.length) {
                Log.e(TAG, "Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8
                    && readUnsigned(imageData, offset + 2, 4, false) == 0x45786966
                    && readUnsigned(imageData, offset + 6, 2, false) == 0) {
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // The 8-byte TIFF header (byte-order signature plus first-IFD offset) must fit with room
        // to spare.
        if (length > 8) {
            // Identify the byte order.
            int tag = readUnsigned(imageData, offset, 4, false);
            // Read big-endian, the first four bytes match one of two signatures, and the one that
            // matches selects how every later field is read.
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.e(TAG, "Invalid byte order");
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = readUnsigned(imageData, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                Log.e(TAG, "Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Get the count and go through all the elements.
            count = readUnsigned(imageData, offset - 2, 2, littleEndian);
            // Each entry is 12 bytes (tag 2, type 2, count 4, value 4), and the loop stops when
            // the declared entries run out or fewer than 12 bytes remain.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = readUnsigned(imageData, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    // The 2-byte value sits at the start of the entry's value field, 8 bytes in.
                    int orientation = readUnsigned(imageData, offset + 8, 2, littleEndian);
                    switch (orientation) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                    }
                    // Every other orientation value also falls back to 0.
                    Log.i(TAG, "Unsupported orientation");
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        return 0;
    }

    // 镜像处理
    static Bitmap mirror(Bitmap old, int degree) {
        // Rotates clockwise by degree, and only at 270 adds a horizontal flip after the rotation,
        // so only that angle yields a mirrored image; the result is always a new filtered bitmap.
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);// 顺时针旋转
        if (degree == 270) {
            matrix.postScale(-1, 1);// 镜像水平翻转
        }
        return Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), matrix, true);
    }

    // 按字节序读取无符号整数
    private static int readUnsigned(byte[] data, int offset, int length, boolean littleEndian) {
        // Packs length bytes into an int, most significant first: big-endian reads forward and
        // little-endian reads backward from the last byte, so bytes 0x12 0x34 give 0x1234 or
        // 0x3412. There is no bounds check, so callers must keep offset+length within data.
        int result = 0;
        if (littleEndian) {
            for (int i = offset + length - 1; length-- > 0; --i) {
                result = (result << 8) | (data[i] & 0xFF);
            }
        } else {
            for (int i = offset; length-- > 0; ++i) {
                result = (result << 8) | (data[i] & 0xFF);
            }
        }
        return result;
    }

    // 获取图片的角度
    public static int readPictureDegree(String path) {
        // A missing tag defaults to normal, and that value, any unlisted value and an IOException
        // all leave degree at 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int state = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (state) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    // 将图片按照某个角度进行旋转
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        // On OutOfMemoryError the unrotated input is returned. Otherwise the input is recycled
        // whenever a different bitmap came back, so callers must use only the returned bitmap
        // afterwards.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap resultBitmap = null;
        try {
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {
        }
        if (resultBitmap == null) {
            resultBitmap = bitmap;
        }
        if (bitmap != resultBitmap) {
            bitmap.recycle();
        }
        return resultBitmap;
    }

    /**
     * Degree 0 re-encodes the bitmap as it is, and any other degree writes the mirror result. The
     * file is opened before the write, so a failed write can leave it truncated. Any exception
     * gives false, and the stream is closed in finally either way.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, int degree) {
        boolean isSuccess = true;
        FileOutputStream stream = null;
        try {
            Log.e(TAG, "angle:" + degree);
            if (degree != 0) {
                Bitmap mirror = mirror(bitmap, degree);
                stream = new FileOutputStream(file);
                stream.write(toByteArray(mirror));
            } else {
                stream = new FileOutputStream(file);
                stream.write(toByteArray(bitmap));
            }
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Degree 0 copies the original bytes to the file without decoding them. Any other degree
     * decodes, transforms and re-encodes from pixels. If decoding yields null, mirror throws, and
     * the catch turns that into false.
     */
    public static boolean savePic(byte[] data, File file, int degree) {
        boolean isSuccess = true;
        FileOutputStream stream = null;
        try {
            Log.e(TAG, "angle:" + degree);
            if (degree != 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Bitmap mirror = mirror(bitmap, degree);
                stream = new FileOutputStream(file);
                stream.write(toByteArray(mirror));
            } else {
                stream = new FileOutputStream(file);
                stream.write(data);
            }
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }


    /**
     * Holds the whole JPEG in memory.
     */
    static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }
}
