package com.elvalio.itelmobiledialer.customview;

/** Told when the DTMF pad closes. */
public interface DtmfPadListener
{
	void onDtmfPadClosed();
}
