/*
 * Copies the Y, U and V planes of a YUV_420_888 Image into one NV21 byte array, honouring each
 * plane's row and pixel stride. It returns null instead of throwing when the frame has odd or
 * non-positive dimensions or fewer than three planes, or when a stride would read past a buffer's
 * limit.
 */
package uni.face.engine;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Converts Android YUV_420_888 frames to NV21 without assuming tightly packed planes. */
final class Yuv {
    private Yuv() {}

    static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Odd sizes are rejected because chroma is subsampled 2x2, and width/2 by height/2 must
        // cover the image exactly.
        if (width <= 0 || height <= 0 || (width & 1) != 0 || (height & 1) != 0) return null;
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length < 3) return null;

        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        // Full-resolution Y is followed by one V and U pair per 2x2 block: 640x480 needs 307200 +
        // 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height + (width * height / 2)];

        int offset = 0;
        for (int row = 0; row < height; row++) {
            int rowOffset = row * yRowStride;
            // With a pixel stride of 1, a row is contiguous and copied in bulk; any padding past
            // width is skipped by stepping with the row stride.
            if (yPixelStride == 1) {
                if (rowOffset + width > yBuffer.limit()) return null;
                ((Buffer) yBuffer).position(rowOffset);
                yBuffer.get(nv21, offset, width);
                offset += width;
            } else {
                for (int col = 0; col < width; col++) {
                    int inputOffset = rowOffset + col * yPixelStride;
                    if (inputOffset >= yBuffer.limit()) return null;
                    nv21[offset++] = yBuffer.get(inputOffset);
                }
            }
        }

        // NV21 orders each chroma pair V then U; reading each plane with its own strides handles
        // both interleaved and separate planar layouts.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int vOffset = row * vRowStride + col * vPixelStride;
                int uOffset = row * uRowStride + col * uPixelStride;
                if (vOffset >= vBuffer.limit() || uOffset >= uBuffer.limit()) return null;
                nv21[offset++] = vBuffer.get(vOffset);
                nv21[offset++] = uBuffer.get(uOffset);
            }
        }
        return nv21;
    }
}
