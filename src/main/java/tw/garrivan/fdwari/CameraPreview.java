/*
 * Attaches the static camera in MainActivity to this surface and starts its preview once the
 * surface is created, and restarts the preview after a size or format change. Each step does
 * nothing while that camera is null. A failure to start is only logged, and destroying the surface
 * leaves the camera alone.
 */
package tw.garrivan.fdwari;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the preview of MainActivity.mCamera once its surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    public CameraPreview(Context context) {
        super(context);
        // Registering itself here is what routes the holder's surface events into the methods
        // below.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null || MainActivity.mCamera == null) return;
        MainActivity.mCamera.stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // MainActivity releases the camera itself.
    }

    private void startPreview(SurfaceHolder holder) {
        if (MainActivity.mCamera == null) return;
        try {
            MainActivity.mCamera.setPreviewDisplay(holder);
            MainActivity.mCamera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
}
