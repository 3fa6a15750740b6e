package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.media.VideoStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The video-call camera: one open camera for the app, preview frames fed to the encoder. */
public class CameraHelper implements Camera.PreviewCallback
{
	private static Camera camera;
	private MediaCodec encoder;

	public CameraHelper(Context context) {}

	public static boolean isCameraOpen()
	{
		return camera != null;
	}

	public static boolean isCameraAvailable(int cameraId)
	{
		return Camera.getNumberOfCameras() > cameraId;
	}

	public boolean openCamera(int cameraId)
	{
		if (camera != null)
			release();
		try
		{
			camera = Camera.open(cameraId);
		}
		catch (RuntimeException e)
		{
			camera = null;
		}
		return camera != null;
	}

	/** Sets the preview size when the camera supports it. */
	public boolean setPreviewSize(int width, int height)
	{
		Camera.Parameters params = camera.getParameters();
		for (Camera.Size size : params.getSupportedPreviewSizes())
			if (size.width == width && size.height == height)
			{
				params.setPreviewSize(width, height);
				camera.setParameters(params);
				return true;
			}
		return false;
	}

	public void setEncoder(MediaCodec encoder)
	{
		this.encoder = encoder;
		camera.setPreviewCallback(this);
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException
	{
		camera.setPreviewDisplay(holder);
	}

	public void startPreview()
	{
		camera.startPreview();
	}

	/** Copies each preview frame into a free encoder input buffer (dropped when none is free); sends the encoded output. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam)
	{
		if (encoder == null || data == null)
			return;
		int index = encoder.dequeueInputBuffer(0);
		if (index < 0)
			return;
		ByteBuffer buffer = encoder.getInputBuffer(index);
		buffer.clear();
		int length = Math.min(data.length, buffer.remaining());
		buffer.put(data, 0, length);
		encoder.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
		// what the encoder has ready goes to the other side
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		for (int out; (out = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; )
			if (out >= 0)
			{
				byte[] frame = new byte[info.size];
				encoder.getOutputBuffer(out).get(frame);
				encoder.releaseOutputBuffer(out, false);
				VideoStream.sendFrame(frame, info.presentationTimeUs);
			}
	}

	public void release()
	{
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		encoder = null;
	}
}
