/*
 * Listens to the call screen's DTMF pad and, when the pad closes, resets the activity's DTMF icon
 * and DTMF button background images.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.DtmfPadListener;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

final class CallFrameDtmfListener implements DtmfPadListener
{
	final VideoCallFrameActivity activity;

	CallFrameDtmfListener(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDtmfPadClosed()
	{
		activity.dtmfIcon.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
		activity.dtmfButton.setBackgroundResource(R.drawable.btn_rec_pressed);
	}
}
