/*
 * Ties the local camera preview and the encoder to the life of the video call screen's preview
 * surface. When the surface is created, it opens a camera if none is open, builds an encoder,
 * attaches it to the camera helper and starts the preview. Any failure along that path finishes
 * the activity. When the surface is destroyed, it releases the camera helper and then stops and
 * releases the encoder. All of this state lives in fields of the activity, some of them static.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraHelper;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class EncodingSurfaceCallback implements SurfaceHolder.Callback
{
	final VideoCallFrameActivity activity;

	EncodingSurfaceCallback(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
		VideoCallFrameActivity.previewSurfaceView.setZOrderOnTop(true);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		Log.i("encodingCallback", "surfaceCreated");

		// A camera that is already open is reused; otherwise a new helper is made, and camera 1 is
		// preferred with camera 0 as the fallback.
		if (activity.cameraHelper == null || !CameraHelper.isCameraOpen())
        {
            activity.cameraHelper = new CameraHelper(activity.getApplicationContext());
            if (CameraHelper.isCameraAvailable(1))
            {
                VideoCallFrameActivity.cameraId = 1;
            }
            else
            {
                // With only camera 0 there is nothing to switch to, so the switch button is
                // hidden.
                VideoCallFrameActivity.cameraId = 0;
                ((ImageView) activity.findViewById(R.id.cameraSwitchButton)).setVisibility(View.GONE);
            }

            // Each failure returns right after finish, so no encoder is built for a camera that
            // failed to open or to take the preview size.
            if (!activity.cameraHelper.openCamera(VideoCallFrameActivity.cameraId))
            {
                Log.e("Camera", "Failed to open camera");
                activity.finish();
                return;
            }
            else if (!activity.cameraHelper.setPreviewSize(activity.previewWidth, activity.previewHeight))
            {
                Log.e("Camera", "Failed to access camera");
                activity.finish();
                return;
            }
        }

		// The encoder is rebuilt on every surface creation, even when the open camera was reused.
		activity.encoder = activity.createEncoder();

		if (activity.encoder == null)
		{
			Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
			Toast.makeText(activity.getApplicationContext(), R.string.could_not_load_encoder, Toast.LENGTH_LONG).show();
			activity.finish();
		}
		else
		{
			Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
			try
			{
				activity.cameraHelper.setEncoder(activity.encoder);
				activity.cameraHelper.setPreviewDisplay(surfaceHolder);
				activity.cameraHelper.startPreview();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				activity.finish();
			}
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		Log.w("VideoCallFrameActivity", "encodingCallback surfaceDestroyed");

		try
		{
			if (activity.cameraHelper != null)
			{
				activity.cameraHelper.release();
			}
			// The camera is released before the encoder is stopped; an exception in either step
			// skips what follows and reports an error with an empty message.
			if (activity.encoder != null)
			{
				activity.encoder.stop();
				activity.encoder.release();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			VideoCallFrameActivity.reportError(activity, "");
		}
	}
}
