/*
 * Runs a connected video call screen. onCreate puts an EncodingSurfaceCallback on the preview
 * surface and listens for the dialer's state broadcasts. createEncoder builds the H.264 codec, and
 * switchCamera hands the current encoder to CameraHelper. The ended flag links the two ways out:
 * an "ended" broadcast sets it before finishing, so no reject goes back, while any other finish
 * first sends one reject. Exits of the second kind include End, back, or an error through
 * reportError. Other buttons on the DTMF pad send their label as a send_dtmf command.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CameraHelper;
import com.elvalio.itelmobiledialer.customview.DtmfPadListener;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.IOException;

/**
 * A connected video call: the own camera preview goes to an H.264 encoder; camera switch, DTMF
 * pad and end call. Closes when the dialer reports the call ended; closing it otherwise ends the call.
 */
public class VideoCallFrameActivity extends Activity implements View.OnClickListener
{
	static SurfaceView previewSurfaceView;
	/**
	 * Static, so the chosen camera, 0 or 1 after a switch, carries over to the next call screen.
	 */
	static int cameraId;
	CameraHelper cameraHelper;
	MediaCodec encoder;
	/**
	 * The encoder format and the camera preview both use this 320x240 size; switchCamera requests
	 * it again on the new camera.
	 */
	int previewWidth = 320, previewHeight = 240;
	ImageView dtmfIcon;
	View dtmfButton;
	private ViewGroup dtmfPad;
	private final DtmfPadListener dtmfPadListener = new CallFrameDtmfListener(this);
	/**
	 * Once true, finish sends no further reject, so each screen sends at most one.
	 */
	private boolean ended;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only "ended" is handled here; other states are ignored.
			if ("ended".equals(intent.getStringExtra("state")))
			{
				// Set before finish so that no reject is sent for a call the dialer already ended.
				ended = true;
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_call_frame);
		((TextView) findViewById(R.id.video_number)).setText(getIntent().getStringExtra("number"));
		previewSurfaceView = (SurfaceView) findViewById(R.id.preview);
		previewSurfaceView.getHolder().addCallback(new EncodingSurfaceCallback(this));
		dtmfButton = findViewById(R.id.dtmf_button);
		dtmfIcon = (ImageView) findViewById(R.id.dtmf_icon);
		dtmfPad = (ViewGroup) findViewById(R.id.dtmf_pad);
		// Every child of the pad gets this activity as its click listener; onClick sends the
		// Button text of any view it does not recognise.
		for (int i = 0; i < dtmfPad.getChildCount(); i++)
			dtmfPad.getChildAt(i).setOnClickListener(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}

	/** A screen closing on the user's or an error's account (camera, encoder) ends the call as End does. */
	@Override
	public void finish()
	{
		// A reject goes out unless the dialer already reported the end.
		if (!ended)
			OutgoingVideoCallerAcitivity.send(this, "from_call", "reject");
		ended = true;
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** H.264 encoder for the preview frames, configured and started; null when none can be made. */
	MediaCodec createEncoder()
	{
		try
		{
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", previewWidth, previewHeight);
			// The lookup runs on the bare format, before the rate and color keys are added, so
			// only the mime type and size constrain the match.
			String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
			if (name == null)
				return null; // the phone has no encoder for it
			MediaCodec codec = MediaCodec.createByCodecName(name);
			// 256 kbit/s at 15 frames per second, with a key frame every second.
			format.setInteger(MediaFormat.KEY_BIT_RATE, 256000);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			// Input frames are given as semi-planar YUV 4:2:0 buffers.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			// With no surface and no crypto, frames are queued as byte buffers; the encode flag
			// makes the codec an encoder.
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			return codec;
		}
		catch (Exception e)
		{
			// Any failure in creating, configuring or starting the codec is logged and turns into
			// null.
			Log.e("VideoCallFrameActivity", "no encoder", e);
			return null;
		}
	}

	static void reportError(VideoCallFrameActivity activity, String message)
	{
		Log.e("VideoCallFrameActivity", "video error " + message);
		// Going through finish means an error also sends the reject that ends the call.
		activity.finish();
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		// The two dtmf_button checks must come before the last branch, which casts every other
		// view to Button.
		if (id == R.id.video_end)
			finish();
		else if (id == R.id.cameraSwitchButton)
			switchCamera();
		else if (id == R.id.dtmf_button && dtmfPad.getVisibility() == View.VISIBLE)
		{
			dtmfPad.setVisibility(View.GONE);
			dtmfPadListener.onDtmfPadClosed();
		}
		else if (id == R.id.dtmf_button)
		{
			// Opening swaps the icon and removes the background; the closing branch calls
			// onDtmfPadClosed instead of undoing these here.
			dtmfPad.setVisibility(View.VISIBLE);
			dtmfIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			dtmfButton.setBackgroundResource(0);
		}
		else
			OutgoingVideoCallerAcitivity.send(this, "send_dtmf", ((Button) view).getText().toString());
	}

	/** Reopens the preview on the other camera, feeding the same encoder. */
	private void switchCamera()
	{
		// Nothing to switch before the camera helper exists.
		if (cameraHelper == null)
			return;
		cameraHelper.release();
		// Toggles between cameras 0 and 1: 0 becomes 1 and 1 becomes 0.
		cameraId = 1 - cameraId;
		try
		{
			// A failure to open or to set 320x240 becomes an IOException, so one catch handles it
			// along with IOException from the calls below.
			if (!cameraHelper.openCamera(cameraId) || !cameraHelper.setPreviewSize(previewWidth, previewHeight))
				throw new IOException("camera " + cameraId);
			// The same encoder keeps receiving frames, so no new codec is built for the other
			// camera.
			cameraHelper.setEncoder(encoder);
			cameraHelper.setPreviewDisplay(previewSurfaceView.getHolder());
			cameraHelper.startPreview();
		}
		catch (IOException e)
		{
			// The old camera is already released, so a failed switch ends the call instead of
			// leaving it without video.
			reportError(this, e.getMessage());
		}
	}
}
