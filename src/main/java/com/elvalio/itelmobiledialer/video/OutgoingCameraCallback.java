/*
 * Opens a camera and shows its preview on the outgoing video call screen as soon as the preview
 * surface exists, and closes the camera when the surface is destroyed. If the camera cannot be
 * opened, the user is told, a reject response is sent and the activity finishes.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class OutgoingCameraCallback implements SurfaceHolder.Callback
{
	final OutgoingVideoCallerAcitivity activity;

	OutgoingCameraCallback(OutgoingVideoCallerAcitivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{

	}

	@Override
	public final void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		Log.d("VideoCallerAcitivity", "initialCameraPreview surface created");

		activity.surfaceHolder = surfaceHolder;

		// Camera 1 is used when it is available, otherwise camera 0.
		if (OutgoingVideoCallerAcitivity.isCameraAvailable(1))
			OutgoingVideoCallerAcitivity.cameraId = 1;
		else
			OutgoingVideoCallerAcitivity.cameraId = 0;

		if (!activity.openCamera(OutgoingVideoCallerAcitivity.cameraId))
		{
			Log.e("cameraLog", "Could not open Camera!!");
			Toast.makeText(activity, R.string.failed_camera_open, Toast.LENGTH_SHORT).show();
			activity.sendCallResponse("from_call", "reject");
			activity.finish();
		}
		else
		{
			try
			{
				activity.camera.setPreviewDisplay(surfaceHolder);

				activity.camera.startPreview();
				// The previewing flag is set only after startPreview returns; an exception here is
				// only logged, so the activity keeps running without a preview.
				activity.previewing = true;
			}
			catch (Exception ex)
			{
				Log.e("cameraLog", "error while setting null in setPreviewDisplay of camera");
				ex.printStackTrace();
			}
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		activity.closeCamera();
	}
}
