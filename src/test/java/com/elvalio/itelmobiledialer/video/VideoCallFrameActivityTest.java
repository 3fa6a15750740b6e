/*
 * Tests outgoing video calls on a simulated device. device declares the cameras and an optional
 * H.264 encoder through Robolectric shadows. dial signs account 1004 in once per test and starts a
 * call from the dialer screen; answered waits for the ringing screen to finish, checks that its
 * camera was released, and builds the in-call screen. The fields peer and root carry over between
 * dial calls within one test, and endCall closes the call and the peer after each test.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.hardware.Camera;
import android.media.*;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.view.*;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.*;
import com.elvalio.itelmobiledialer.customview.CameraHelper;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.*;
import com.elvalio.itelmobiledialer.media.VideoStream;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VideoCallFrameActivityTest extends AppTest {
    SipPeer peer;
    RootActivity root;

    /** A camera another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("in use");
        }
    }

    @After
    public void endCall() throws Exception {
        // Ends whatever call the test left open, then closes the peer if one was created.
        SIPProvider.getInstance().endCall();
        if (peer != null) peer.close();
    }

    /** Cameras 0 back, 1 front; an H.264 encoder making 3000 bytes of a frame. */
    static void device(int cameras, boolean encoder) {
        for (int i = 0; i < cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals the index, because CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is
            // 1.
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
        if (!encoder) return;
        CodecProfileLevel l = new CodecProfileLevel();
        l.level = CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setProfileLevels(new CodecProfileLevel[] {l}).setColorFormats(new int[] {21}).build()).build());
        // The shadow codec copies input into a 3000-byte output buffer until it is full, so each
        // encoded frame is 3000 bytes.
        ShadowMediaCodec.addEncoder("avc", new ShadowMediaCodec.CodecConfig(200_000, 3000, (in, out) -> {
            while (out.hasRemaining()) out.put(in.get());
        }));
    }

    /** The next screen, built as the system would, with its surface. */
    static <T extends Activity> T started(Activity from, Class<T> screen) {
        T a = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
        SurfaceView v = (SurfaceView) a.findViewById(R.id.preview);
        // Robolectric's fake holder does not fire surfaceCreated, so each registered callback is
        // called by hand.
        for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(v.getHolder());
        return a;
    }

    /** Signed in with the video account, number typed, add_contact. 1002 is a SipPeer; the server answers others in 1 s. */
    OutgoingVideoCallerAcitivity dial(String number) throws Exception {
        // Signing in happens only on the first dial of a test; later dials reuse root and peer.
        if (root == null) {
            if (number.equals("1002")) (peer = new SipPeer(server.port(), "1002", "secret1002")).register();
            root = startRegistered("1004");
        }
        // The INVITE the peer last received, kept so that the wait below can detect a new one by
        // reference.
        String invite = peer == null ? null : peer.request("INVITE");
        Activity gui = root.getLocalActivityManager().getActivity(ITelMobileDialerGUI.class.getName());
        ((TextView) gui.findViewById(R.id.number_view)).setText(number);
        gui.findViewById(R.id.add_contact).performClick();
        OutgoingVideoCallerAcitivity out = started(root, OutgoingVideoCallerAcitivity.class);
        if (peer != null) waitFor(() -> peer.request("INVITE") != invite);
        return out;
    }

    VideoCallFrameActivity answered(OutgoingVideoCallerAcitivity out) throws Exception {
        // Taken before answering, because the check after the ringing screen closes needs this
        // camera.
        Camera ringing = out.camera;
        if (peer != null) peer.answer();
        waitFor(out::isFinishing);
        assertTrue(shadowOf(ringing).isReleased());
        return started(out, VideoCallFrameActivity.class);
    }

    static ShadowCamera camera() {
        // The camera the in-call screen opened, read from CameraHelper's static field named
        // camera.
        return shadowOf((Camera) ReflectionHelpers.getStaticField(CameraHelper.class, "camera"));
    }

    @Test
    public void addContactPlacesAVideoCallShowingTheFrontCameraAndCancelRejects() throws Exception {
        device(2, true);
        OutgoingVideoCallerAcitivity out = dial("1002");
        // The INVITE's SDP carries a video media line.
        assertTrue(peer.request("INVITE").contains("m=video"));
        // Camera index 1, the front camera, is opened for the ringing preview.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(out.camera).isPreviewing());
        out.findViewById(R.id.video_cancel).performClick();
        waitFor(() -> peer.request("CANCEL") != null);
        assertTrue(out.isFinishing());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatCannotOpenIsToldAndRejects() throws Exception {
        device(2, true);
        OutgoingVideoCallerAcitivity out = dial("1002");
        assertEquals(out.getString(R.string.failed_camera_open), ShadowToast.getTextOfLatestToast());
        waitFor(() -> peer.request("CANCEL") != null);
        assertTrue(out.isFinishing());
    }

    @Test
    public void theAnsweredCallSendsTheEncodedPreviewAndSwitchesCamera() throws Exception {
        device(2, true);
        VideoCallFrameActivity v = answered(dial("5551234"));
        // One 4:2:0 frame at 320x240: 76800 luma bytes plus half as much chroma, 115200 bytes in
        // all.
        camera().invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        waitFor(() -> VideoStream.receivedCount == 3); // 3000 bytes: 3 packets, echoed
        v.findViewById(R.id.cameraSwitchButton).performClick();
        // Switching away from the front camera opens camera 0, the back one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void oneCameraHidesTheSwitchAndNoEncoderClosesTheScreenAndEndsTheCall() throws Exception {
        // With no encoder registered, the answered call has nothing to encode video with.
        device(1, false);
        VideoCallFrameActivity v = answered(dial("1002"));
        assertEquals(View.GONE, v.findViewById(R.id.cameraSwitchButton).getVisibility());
        assertEquals(v.getString(R.string.could_not_load_encoder), ShadowToast.getTextOfLatestToast());
        assertTrue(v.isFinishing());
        waitFor(() -> peer.request("BYE") != null);
    }

    @Test
    public void theDtmfPadSendsDigitsAndClosesToItsButton() throws Exception {
        device(2, true);
        VideoCallFrameActivity v = answered(dial("1002"));
        v.dtmfButton.performClick();
        ViewGroup pad = (ViewGroup) v.findViewById(R.id.dtmf_pad);
        // Child 4 of the pad is sent as a SIP INFO carrying Signal=5.
        pad.getChildAt(4).performClick();
        waitFor(() -> peer.request("INFO") != null && peer.request("INFO").contains("Signal=5"));
        v.dtmfButton.performClick();
        assertEquals(R.drawable.ic_callframe_dtmfpad_close, shadowOf(v.dtmfIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void endingFromEitherSideClosesTheScreenAndLogsTheCall() throws Exception {
        device(2, true);
        VideoCallFrameActivity v = answered(dial("1002"));
        v.findViewById(R.id.video_end).performClick();
        assertTrue(v.isFinishing());
        waitFor(() -> peer.request("BYE") != null);
        // The second call reuses root and peer; dial waits for its new INVITE.
        v = answered(dial("1002"));
        // The peer hangs up using the Call-ID of its latest INVITE, which ends this second call.
        peer.send("BYE", "1004", SipPeer.header(peer.request("INVITE"), "Call-ID"), "", null, "");
        waitFor(v::isFinishing);
        // Both calls are logged, the one ended locally and the one ended by the peer.
        assertEquals(2, CallLogDatabase.getInstance(app).getCallLogs(9).getCount());
    }
}
