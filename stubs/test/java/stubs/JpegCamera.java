package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera in runs and tests (stubs/, see README): a shadow of
 * android.hardware.Camera. Robolectric's own ShadowCamera hands takePicture's jpeg callback an
 * empty array; this one hands it a real JPEG, a small Bitmap compressed as the camera would. As on a
 * phone, a camera that is held (by this app or another: {@link #held}) can't be opened until it is
 * released.
 * Runs that use it take @GraphicsMode(NATIVE), where Bitmap.compress writes real JPEG bytes.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    /** Ids of the cameras that are open now. */
    public static final Set<Integer> held = new HashSet<>();

    @RealObject
    private Camera camera;
    private int cameraId;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (!held.add(cameraId)) throw new RuntimeException("Fail to connect to camera service");
        Camera camera = ShadowCamera.open(cameraId);
        ((JpegCamera) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Implementation
    @Override
    protected void release() {
        // Camera.finalize releases again a camera that was released long before.
        if (!isReleased()) held.remove(cameraId);
        super.release();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        if (shutter != null) shutter.onShutter();
        // The raw callback is never called here; Android calls it, with null data when no raw
        // buffer was added.
        if (jpeg != null) jpeg.onPictureTaken(picture(), camera);
    }

    public static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 190, 150));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
