// Stand-in for the device camera behind CameraX's ImageCapture (there is no camera here): a
// Robolectric shadow of ImageCapture.takePicture(Executor, OnImageCapturedCallback) that hands the
// app the JPEG picture the run chooses, as an ImageProxy of format JPEG with one plane, its size
// read from the JPEG header and rotation 0. With no picture chosen the capture fails, as an
// unbound camera does. The rest of CameraX stays real.
package stubs.device;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageCapture.class)
public class ShadowImageCapture {
    private static volatile byte[] picture;

    /** The JPEG bytes every following capture delivers; null makes captures fail. */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    /** The JPEG at [name] on the test class path, e.g. "faces/face_a.jpg". */
    public static void setPictureResource(String name) {
        try (InputStream in = ShadowImageCapture.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalArgumentException("No resource " + name);
            picture = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Call before each test: the static picture outlives a test. */
    public static void reset() {
        picture = null;
    }

    @Implementation
    public void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        byte[] jpeg = picture;
        if (jpeg == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(
                    ImageCapture.ERROR_CAMERA_CLOSED, "No picture chosen for the camera", null)));
            return;
        }
        executor.execute(() -> callback.onCaptureSuccess(new JpegImageProxy(jpeg)));
    }

    /** One JPEG frame as CameraX hands it over. */
    private static final class JpegImageProxy implements ImageProxy {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;
        private Rect cropRect;

        JpegImageProxy(byte[] jpeg) {
            buffer = ByteBuffer.wrap(jpeg);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            width = bounds.outWidth;
            height = bounds.outHeight;
            cropRect = new Rect(0, 0, width, height);
        }

        @Override public void close() {}
        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect != null ? rect : new Rect(0, 0, width, height); }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public Image getImage() { return null; }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] {
                new PlaneProxy() {
                    @Override public int getRowStride() { return 0; }
                    @Override public int getPixelStride() { return 0; }
                    @Override public ByteBuffer getBuffer() { return buffer; }
                }
            };
        }

        @Override
        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return 0L; }
                @Override public int getRotationDegrees() { return 0; }
                @Override public Matrix getSensorToBufferTransformMatrix() { return new Matrix(); }
                @Override public void populateExifData(ExifData.Builder exifBuilder) { exifBuilder.setOrientationDegrees(0); }
            };
        }
    }
}
