package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

/**
 * Ringing screen of an outgoing video call ("number"): the own camera preview and a cancel button.
 * When the call is answered the camera is closed and the video call screen takes over.
 */
public class OutgoingVideoCallerAcitivity extends Activity
{
	static int cameraId;
	SurfaceHolder surfaceHolder;
	Camera camera;
	boolean previewing;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String state = intent.getStringExtra("state");
			if ("connected".equals(state))
			{
				// the camera must be free before the call screen opens it
				closeCamera();
				startActivity(new Intent(OutgoingVideoCallerAcitivity.this, VideoCallFrameActivity.class).putExtras(getIntent()));
				finish();
			}
			else if ("ended".equals(state))
				finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_video);
		((TextView) findViewById(R.id.video_number)).setText(getIntent().getStringExtra("number"));
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(new OutgoingCameraCallback(this));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}

	/** The cancel button. */
	public void onClick(View view)
	{
		sendCallResponse("from_call", "reject");
		finish();
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		closeCamera();
		super.onDestroy();
	}

	static boolean isCameraAvailable(int id)
	{
		return Camera.getNumberOfCameras() > id;
	}

	boolean openCamera(int id)
	{
		try
		{
			camera = Camera.open(id);
		}
		catch (RuntimeException e)
		{
			camera = null;
		}
		return camera != null;
	}

	void closeCamera()
	{
		if (camera == null)
			return;
		if (previewing)
			camera.stopPreview();
		camera.release();
		camera = null;
		previewing = false;
	}

	void sendCallResponse(String key, String value)
	{
		send(this, key, value);
	}

	/** One command to the dialer (local broadcast on dialerguiintent). */
	static void send(Context context, String key, String value)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
	}
}
