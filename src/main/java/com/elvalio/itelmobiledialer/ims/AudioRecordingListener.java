package com.elvalio.itelmobiledialer.ims;

/** Host of AudioRecorderFragment: gets the path of each finished recording. */
interface AudioRecordingListener {
	void onAudioRecorded(String filePath);
}
