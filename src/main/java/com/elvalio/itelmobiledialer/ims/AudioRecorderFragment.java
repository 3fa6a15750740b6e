/*
 * Records microphone audio to a timestamped file in a Recordings folder on external storage and
 * hands the finished file's path to the host activity, which must implement
 * AudioRecordingListener. The static startRecording and stopRecording methods share state through
 * the recorder, outputFile and recordingTime fields, and a non-null recorder means a recording is
 * running. startRecording must run first, because stopRecording reads the start time it stored.
 * onPause cancels a running recording without telling the listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AudioRecorderFragment extends Fragment
{
	ImageView recordButton;
	/**
	 * Non-null only from a successful prepare in startRecording until the release in stopRecording
	 * or onPause.
	 */
	MediaRecorder recorder = null;
	AudioRecordingListener listener;
	File outputFile = null;
	/**
	 * Holds the start time in milliseconds while recording, then briefly the elapsed duration, and
	 * is set back to 0 after every stop.
	 */
	long recordingTime = 0;

	public AudioRecorderFragment()
	{
	}

	static void startRecording(AudioRecorderFragment fragment)
	{
		Log.d("AudioRecorder", "start recording");
		fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_stop);
		fragment.recorder = new MediaRecorder();
		// MediaRecorder needs the source, then the format, then the output file and encoder, then
		// prepare, then start. Here 1 is AudioSource.MIC, and below it stands for
		// OutputFormat.THREE_GPP and AudioEncoder.AMR_NB.
		fragment.recorder.setAudioSource(1);
		fragment.recorder.setOutputFormat(1);
		// The timestamp has one-second resolution, so two recordings started within the same
		// second get the same name.
		String fileName = "RECORDING_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp3";
		File directory = new File(Environment.getExternalStorageDirectory() + "/Recordings");
		if(!directory.exists())
		{
			directory.mkdir();
		}
		fragment.outputFile = new File(directory, fileName);
		fragment.recorder.setOutputFile(fragment.outputFile.getAbsolutePath());
		fragment.recorder.setAudioEncoder(1);
		try
		{
			fragment.recorder.prepare();
		}
		catch(IOException e)
		{
			// Nothing is recorded: the recorder is released and the button shows start again.
			Log.e("AudioRecorder", "prepare() failed");
			fragment.recorder.release();
			fragment.recorder = null;
			fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
			return;
		}
		fragment.recorder.start();
		// The start time is taken after start() returns, so the measured duration leaves out
		// preparation.
		fragment.recordingTime = System.currentTimeMillis();
	}

	static void stopRecording(AudioRecorderFragment fragment)
	{
		Log.d("AudioRecorder", "stop recording");
		try
		{
			// The start time becomes the elapsed milliseconds. For example, a start at 10,000 and
			// a stop at 10,600 give 600, which is under 1000, so the file is deleted and the
			// listener is not called.
			fragment.recordingTime = System.currentTimeMillis() - fragment.recordingTime;
			fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
			fragment.recorder.stop();
			fragment.recorder.release();
			fragment.recorder = null;
			fragment.outputFile.getAbsolutePath();
			// recordings shorter than a second are discarded
			if(fragment.recordingTime < 1000)
			{
				if((fragment.outputFile != null) && (fragment.outputFile.exists()))
				{
					fragment.outputFile.delete();
				}
			}
			else if(fragment.listener != null)
			{
				// Only recordings of a second or longer reach the listener, and only while the
				// fragment is attached, since onDetach clears the listener.
				fragment.listener.onAudioRecorded(fragment.outputFile.getAbsolutePath());
			}
			fragment.recordingTime = 0;
		}
		catch(Exception e)
		{
			// stop() throws when nothing was recorded yet: the recorder is released and the
			// partial file deleted, as on pause.
			if(fragment.recorder != null)
			{
				// The recorder is still non-null here when stop() itself threw. If the failure
				// came from a null recorder, there is nothing to release.
				fragment.recorder.release();
				fragment.recorder = null;
				if((fragment.outputFile != null) && (fragment.outputFile.exists()))
				{
					fragment.outputFile.delete();
				}
			}
			fragment.recordingTime = 0;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
		recordButton = (ImageView)rootView.findViewById(R.id.recordSound);
		recordButton.setOnTouchListener(new RecordTouchListener(this));
		return rootView;
	}

	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement AudioRecordingListener; any other activity fails
			// attachment with a ClassCastException.
			listener = (AudioRecordingListener)activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement " +
									"OnFragmentInteractionListener");
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();
		// Once this is cleared, stopRecording skips the callback after detach.
		listener = null;
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		Log.d("AudioRecorder", "Audio recorder dialog on Pause");
		if(recorder != null)
		{
			// A running recording is cancelled here. The listener is never told of it, and when
			// stop() succeeds the file stays on disk.
			Toast.makeText(getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT).show();
			try
			{
				recorder.stop();
			}
			catch(RuntimeException e)
			{
				if((outputFile != null) && (outputFile.exists()))
				{
					outputFile.delete();
				}
				e.printStackTrace();
			}
			// Release runs whether or not stop() threw, so the recorder's resources are freed
			// either way.
			recorder.release();
			recorder = null;
		}
	}

}
