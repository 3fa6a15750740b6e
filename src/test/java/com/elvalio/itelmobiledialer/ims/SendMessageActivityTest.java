/*
 * Drives the chat screen SendMessageActivity end to end against the server. chat opens it the way
 * RootActivity does for a contact, and SipPeer accounts on the other side send messages and record
 * what they receive. The nested Provider answers queries for both the contacts authority and
 * media. Tests steer the attachment pad, emoticon pad, recorder and long-press popup through the
 * activity's fields and feed activity results back through the shadow. Rows are built straight
 * from chatAdapter, and traffic is checked through the last MESSAGE body a peer received that
 * contains a given text.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import com.elvalio.itelmobiledialer.*;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

public class SendMessageActivityTest extends AppTest {
	RootActivity root;

	@Before
	public void phone() {
		// Registering Provider under both authorities means contact lookups and media Uris in
		// these tests are answered by its query method.
		Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Provider.class, "media");
	}

	/** The chat as RootActivity opens it for a contact's IMS option. */
	SendMessageActivity chat(String number) throws Exception {
		// RootActivity is started and registered only once per test; later calls reuse it.
		if (root == null) root = startRegistered("1001");
		// A local broadcast carrying startims asks RootActivity to open the chat, and idle(0) runs
		// the main-looper work it queued so the started intent can be read.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", number));
		idle(0);
		return open(shadowOf(root).getNextStartedActivity());
	}

	static SendMessageActivity open(Intent i) {
		return Robolectric.buildActivity(SendMessageActivity.class, i).setup().get();
	}

	static View view(SendMessageActivity a, int row, int id) {
		// Passing null as convertView makes the adapter inflate a fresh row, so rows can be read
		// without the ListView laying them out.
		return a.chatAdapter.getView(row, null, a.messageList).findViewById(id);
	}

	static String text(SendMessageActivity a, int row, int id) {
		return ((TextView) view(a, row, id)).getText().toString();
	}

	void toast(int id) {
		assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
	}

	static void send(SendMessageActivity a, String text) {
		a.messageInput.setText(text);
		a.findViewById(R.id.button_send).performClick();
	}

	static int n(SendMessageActivity a) {
		return a.chatAdapter.getCount();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due by then, including
		// delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	SipPeer peer(String user) throws Exception {
		var p = new SipPeer(server.port(), user, "secret" + user);
		p.register();
		return p;
	}

	/** Last text the peer got holding part, or "". */
	static String got(SipPeer p, String part) {
		var r = "";
		// Later matches overwrite earlier ones, so the newest matching body wins; "" means nothing
		// matched.
		for (String m : p.received) if (m.startsWith("MESSAGE") && SipPeer.body(m).contains(part)) r = SipPeer.body(m);
		return r;
	}

	static boolean has(SipPeer p, String part) {
		return !got(p, part).isEmpty();
	}

	void resolve(String action) {
		// Makes the package manager report an activity, cam.A in package cam, for the action.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), ShadowResolveInfo.newResolveInfo(action, "cam", "cam.A"));
	}

	/** Picks an attachment type; gives its request. */
	static Intent attach(SendMessageActivity a, int type) {
		// The file-transfer button is clicked only while the pad is hidden, so repeated attach
		// calls reuse a pad that is already open.
		if (a.emoPadContainer.getVisibility() != View.VISIBLE) a.findViewById(R.id.button_filetransfer).performClick();
		idle(100);
		((GridView) a.findViewById(R.id.multimedia_share_grid_view)).getChildAt(type).performClick();
		// Grid order, as the cancel toasts in otherSourcesRecordingsAndCancels show: 0 image
		// capture, 1 video capture, 2 image selection, 3 file selection.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void sendsAndReceivesText() throws Exception {
		try (var peer = peer("1002")) {
			var a = chat("1002");
			send(a, "hello");
			// A sent text adds one row whose info line must end with Delivered.
			waitFor(() -> has(peer, "hello") && n(a) == 1 && text(a, 0, R.id.chat_info).endsWith("Delivered"));
			peer.message("1001", "hi back");
			waitFor(() -> n(a) == 2);
			assertEquals("hi back", text(a, 1, R.id.chat_text));
			// another chat opened over this one and closed: this one still writes to 1002
			ActivityController<SendMessageActivity> first = getField(shadowOf(a), "controller");
			first.pause();
			var other = Robolectric.buildActivity(SendMessageActivity.class, new Intent(app, SendMessageActivity.class).putExtra("number", "1003")).setup();
			first.stop();
			other.pause().stop().destroy();
			first.restart().resume();
			send(a, "again");
			waitFor(() -> has(peer, "again"));
			// After unregistering, send must refuse with the not-registered toast and leave the
			// typed text in the input.
			SIPProvider.getInstance().unregister();
			waitFor(() -> !SIPProvider.registered);
			send(a, "later");
			toast(R.string.dialer_not_registered);
			assertEquals("later", a.messageInput.getText().toString());
		}
	}

	@Test
	public void scrollingUpLoadsOlderPages() throws Exception {
		// Touch mode is switched on through the shadow's static method so the injected gestures
		// act as touches.
		callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ClassParameter.from(boolean.class, true));
		// 60 messages with times 1000 to 1059 make m0 the oldest; the first load shows 50,
		// scrolled so that row 49, the newest, is the last visible.
		for (int i = 0; i < 60; i++) CallLogDatabase.getInstance(app).addMessage("1002", "m" + i, 1, 1000 + i, null, 200, true);
		var a = chat("1002");
		waitFor(() -> n(a) == 50 && a.loaderFinishedFlag);
		idle(100);
		assertEquals(49, a.messageList.getLastVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// A drag from y 150 to 5950 in 100-pixel steps: action 0 (down) at 150, 2 (move) up to
		// 5850, then 1 (up) at 5950, each timestamped t plus y; pulling downward scrolls the list
		// to its top, which loads the 10 older messages.
		for (int y = 150; y < 6000; y += 100)
			ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t + y, y == 150 ? 0 : y > 5900 ? 1 : 2, 50, y, 0));
		waitFor(() -> n(a) == 60);
		// The older page goes above the rest, so the oldest message becomes row 0.
		assertEquals("m0", text(a, 0, R.id.chat_text));
	}

	@Test
	public void emoticonsInsertAndShowAsImages() throws Exception {
		var a = chat("1002");
		a.findViewById(R.id.button_emoticon).performClick();
		idle(100);
		((GridView) a.findViewById(R.id.emo_pad_grid)).getChildAt(0).performClick();
		// The first cell of the emoticon grid types ":)".
		assertEquals(":)", a.messageInput.getText().toString());
		a.findViewById(R.id.button_send).performClick();
		waitFor(() -> n(a) == 1);
		// The sent text is shown with one ImageSpan covering its two characters.
		assertEquals(1, ((Spanned) ((TextView) view(a, 0, R.id.chat_text)).getText()).getSpans(0, 2, ImageSpan.class).length);
	}

	@Test
	public void photoReachesPeerAndReceivedFileOpens() throws Exception {
		resolve(MediaStore.ACTION_IMAGE_CAPTURE);
		try (var peer = peer("1002")) {
			var a = chat("1002");
			var shot = attach(a, 0);
			// The photo's path comes from the EXTRA_OUTPUT Uri the chat handed to the capture
			// intent; writing bytes there does the camera's part.
			var photo = Path.of(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			Files.write(photo, "JPEG".getBytes());
			// RESULT_OK with an empty intent, since a capture returns no data, must make the chat
			// send the file at that path.
			shadowOf(a).receiveResult(shot, RESULT_OK, new Intent());
			waitFor(() -> has(peer, "[file]:"));
			resolve(MediaStore.ACTION_VIDEO_CAPTURE); // a video cancelled after it keeps the photo
			shadowOf(a).receiveResult(attach(a, 1), RESULT_CANCELED, null);
			assertTrue(Files.exists(photo));
			// substring(7) drops the seven characters of "[file]:" to leave the URL the peer was
			// sent; fetching it must return the bytes written.
			var url = got(peer, "[file]:").substring(7);
			assertEquals("JPEG", new String(new URL(url).openStream().readAllBytes()));
			// Sending the same URL back as an incoming file adds a second row marked File
			// received.
			peer.message("1001", "[file]:" + url);
			waitFor(() -> n(a) == 2 && text(a, 1, R.id.chat_info).endsWith("File received"));
			view(a, 1, R.id.chat_file).performClick();
			var view = shadowOf(a).getNextStartedActivity();
			// Opening the received file starts a viewer for image/jpeg whose Uri points at a local
			// file that exists.
			assertTrue(view.getType().equals("image/jpeg") && new File(view.getData().getPath()).exists());
		}
	}

	@Test
	@Config(instrumentedPackages = "com.elvalio.itelmobiledialer.ims")
	public void otherSourcesRecordingsAndCancels() throws Exception {
		resolve(MediaStore.ACTION_IMAGE_CAPTURE);
		resolve(MediaStore.ACTION_VIDEO_CAPTURE);
		try (var peer = peer("1002")) {
			var a = chat("1002");
			int[] cancel = {R.string.image_capture_cancelled, R.string.video_capture_cancelled,
					R.string.image_selection_cancelled, R.string.file_selection_cancelled};
			for (int i = 0; i < 4; i++) {
				// Each pass writes i bytes to fi.mp4, so f0 is empty, and points Provider.path at
				// it so a media query resolves to that file.
				var f = new File(app.getFilesDir(), "f" + i + ".mp4");
				Files.write(f.toPath(), new byte[i]);
				Provider.path = f.getPath();
				var req = attach(a, i);
				shadowOf(a).receiveResult(req, RESULT_CANCELED, null);
				toast(cancel[i]);
				// Image capture is only cancelled here; its success path is covered by
				// photoReachesPeerAndReceivedFileOpens.
				if (i == 0) continue;
				shadowOf(a).receiveResult(req, RESULT_OK, new Intent().setData(i == 3 ? Uri.fromFile(f) : Uri.parse("content://media/external/1")));
				// Each success must send a URL ending in that file's name.
				waitFor(() -> got(peer, "[file]:").endsWith("/" + f.getName()));
			}
			a.findViewById(R.id.button_sound).performClick();
			idle(100);
			var rec = (AudioRecorderFragment) a.getSupportFragmentManager().findFragmentByTag("soundrecorderfragment");
			// A 500 ms press must discard the recording, deleting its file and leaving the pad
			// open, while a 1500 ms press must send it.
			for (long ms : new long[] {500, 1500}) {
				long t = SystemClock.uptimeMillis();
				rec.recordButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
				// The recording's bytes are written by the test after the press begins.
				Files.write(rec.outputFile.toPath(), "AMR".getBytes());
				idle(ms);
				rec.recordButton.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 0, 0, 0));
				if (ms < 1000) assertTrue(!rec.outputFile.exists() && a.emoPadContainer.getVisibility() == View.VISIBLE);
			}
			waitFor(() -> got(peer, "[file]:").endsWith("/" + rec.outputFile.getName()));
		}
	}

	@Test
	public void longPressCopiesDeletesForwards() throws Exception {
		try (var peer = peer("1003")) {
			var a = chat("1002");
			send(a, "one");
			send(a, "two");
			waitFor(() -> n(a) == 2);
			var popup = a.messageOptionsPopup;
			// Each option follows a fresh long press on row 0: copy takes "one", delete then
			// removes it, and forward acts on "two", which is now row 0.
			for (Button option : new Button[] {popup.copyButton, popup.deleteButton, popup.forwardButton}) {
				idle(100);
				a.messageList.getChildAt(0).findViewById(R.id.chat_bubble).performLongClick();
				assertTrue(popup.isShowing());
				option.performClick();
			}
			assertEquals("one", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
			assertEquals(1, n(a));
			var pick = shadowOf(a).getNextStartedActivityForResult().intent;
			// Contact 1's Uri has no lookup segment, so Provider returns both of Bob's numbers and
			// the chat asks which one through ConfirmDialogue.
			shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
			var choose = shadowOf(a).getNextStartedActivityForResult().intent;
			var dialogue = Robolectric.buildActivity(ConfirmDialogue.class, choose).setup().get();
			((ListView) ((ViewGroup) dialogue.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
			// Item 1 of the dialogue's list is 1003, the peer in this test, and feeding the
			// dialogue's result back makes the chat open a chat to that number.
			shadowOf(a).receiveResult(choose, RESULT_OK, shadowOf(dialogue).getResultIntent());
			var b = open(shadowOf(a).getNextStartedActivity());
			// The forwarded text arrives typed but unsent, with the send button shown, and goes
			// out only when that button is pressed.
			assertEquals("two", b.messageInput.getText().toString());
			assertEquals(View.VISIBLE, b.findViewById(R.id.button_send).getVisibility());
			b.findViewById(R.id.button_send).performClick();
			waitFor(() -> has(peer, "two"));
		}
	}

	@Test
	public void groupOnServerAndMembersFollow() throws Exception {
		root = startRegistered("1001");
		try (var b = peer("1002"); var c = peer("1003")) {
			var a = open(new Intent(app, SendMessageActivity.class).putExtra("selectednumbers",
					new String[] {"1002", "1003"}).putExtra("groupname", "Team").putExtra("create_group", true));
			// The input stays disabled until the group exists, and groupId then holds its id.
			assertFalse(a.messageInput.isEnabled());
			idle(100);
			waitFor(() -> a.messageInput.isEnabled());
			var g = SendMessageActivity.groupId;
			send(a, "hi all");
			waitFor(() -> has(b, "hi all") && has(c, "hi all"));
			a.findViewById(R.id.contact_info_bar).performClick();
			idle(100);
			// The info bar's dialog lists the two other members.
			assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
			for (int n = 1; n < 3; n++) {
				// Pass 1 removes 1003 and pass 2 adds it back, both answered with the same
				// selection list.
				a.findViewById(n == 1 ? R.id.textViewRemovePeople : R.id.textViewAddPeople).performClick();
				shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK,
						new Intent().putStringArrayListExtra("selectednumbers", new ArrayList<>(List.of("1003"))));
				// Each change reaches 1003 as a body of id, name, 1001 and the member list:
				// "1001;1002" after removal and "1001;1002;1003" after adding, with
				// participants.length 1 and then 2.
				var want = g + "\nTeam\n1001\n1001;1002" + (n == 1 ? "" : ";1003");
				// Copied into an effectively final local so the lambda can read it.
				int m = n;
				waitFor(() -> got(c, g + "\nTeam").equals(want) && a.participants.length == m);
			}
			a.findViewById(R.id.textViewChangeGroupName).performClick();
			var rename = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(rename).getView()).setText("Crew");
			rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Renaming sends the id followed by the new name to the members.
			waitFor(() -> has(b, g + "\nCrew\n"));
			assertEquals(View.VISIBLE, a.findViewById(R.id.textViewRemovePeople).getVisibility());
			// 1002 creates a group Peers with 1001, and its id is the first line of the matching
			// body 1002 then holds.
			b.send("MESSAGE", null, SipPeer.id(), "", "application/x-group", "create\nPeers\n1001");
			waitFor(() -> CallLogDatabase.getInstance(app).getGroupName(got(b, "\nPeers\n").split("\n")[0]) != null);
			var d = open(new Intent(app, SendMessageActivity.class).putExtra("groupid", got(b, "Peers").split("\n")[0])
					.putExtra("selectednumbers", new String[] {"1002"}));
			// In a group created by 1002, 1001 is not offered Remove People.
			assertEquals(View.GONE, d.findViewById(R.id.textViewRemovePeople).getVisibility());
		}
	}

	@Test
	public void contactBarShowsNameAndPresence() throws Exception {
		try (var peer = peer("1002")) {
			var a = chat("1002");
			// The contact lookup for 1002 returns Bob, so the bar shows the name.
			assertEquals("Bob", a.nameView.getText().toString());
			peer.send("MESSAGE", null, SipPeer.id(), "", "application/x-presence", "busy\nout");
			waitFor(() -> shadowOf(a.statusIcon.getDrawable()).getCreatedFromResId() == android.R.drawable.presence_busy);
			// 5550 has no contact because Provider's lookup path must end with 1002 or 1003, so
			// the bar falls back to the number.
			assertEquals("5550", chat("5550").nameView.getText().toString());
		}
	}

	/** The phone's contacts (Bob: 1002, 1003) and media (each item: the file at path). */
	public static class Provider extends ContentProvider {
		/**
		 * The file path every media query returns, set by the test before each pick.
		 */
		static String path;

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			// A media query gets one row holding path, so its projection must have exactly one
			// column or MatrixCursor.addRow rejects the row.
			if (u.getAuthority().equals("media")) c.addRow(new Object[] {path});
			else for (String n : new String[] {"1002", "1003"})
				if (!u.getPath().contains("lookup") || u.getPath().endsWith(n)) {
					// A Uri without lookup in its path lists both numbers, while a lookup path
					// keeps only the number it ends with.
					Object[] row = new Object[p.length];
					// data1 holds the number, _id is always "1" and every other column reads Bob,
					// so both numbers belong to one contact.
					for (int i = 0; i < p.length; i++) row[i] = p[i].equals("data1") ? n : p[i].equals("_id") ? "1" : "Bob";
					c.addRow(row);
				}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
