/*
 * The outgoing-gain form of InControlListener, keyed by the "out_gain_" prefix.
 */
package com.elvalio.itelmobiledialer.dialer;

final class OutControlListener extends InControlListener {
	OutControlListener(CallFrameGUIActivity activity) {
		super(activity, "out_gain_");
	}
}
