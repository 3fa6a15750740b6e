/*
 * Binds chat messages to rows and handles taps and long presses on them. bindView reads one
 * message row, aligns the bubble by direction and shows either formatted text or a file thumbnail.
 * It adds a time and delivery line under each message. mimeType chooses both the thumbnail kind
 * and the click action, and openFile uses it to pick a viewer. A long press stores the message's
 * id and text in SendMessageActivity's static fields and opens that activity's options popup near
 * the bubble.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.MessageTextFormatter;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;

/** The chat's message list (an adapter despite its name): one bubble per message, files as tappable thumbnails. */
final class ImsChatFragment extends CursorAdapter implements View.OnLongClickListener {

	final SendMessageActivity activity;
	final Context context;

	ImsChatFragment(SendMessageActivity activity) {
		super(activity, null, false);
		this.activity = activity;
		context = activity;
	}

	/** Recordings are 3GPP named .mp3, so any audio player is asked for .mp3. */
	static String mimeType(String path) {
		// Everything after the last dot is taken as the extension; for a name with no dot,
		// lastIndexOf gives -1, so the whole name is used.
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String type = extension.equals("mp3") ? "audio/*" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type == null) type = URLConnection.guessContentTypeFromName(path);
		// The wildcard type keeps the view intent valid when neither lookup knows the name.
		return type == null ? "*/*" : type;
	}

	static void openFile(ImsChatFragment owner, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType(file.getName()));
		try {
			// The catch covers the case where no installed app accepts the type
			// (ActivityNotFoundException is a RuntimeException), which is reported with a toast.
			owner.context.startActivity(intent);
		} catch (RuntimeException e) {
			Toast.makeText(owner.context, R.string.ims_no_app_for_file, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.ims_chat_fragment, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String number = cursor.getString(cursor.getColumnIndex("number"));
		String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
		int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
		// A messagetype of 0 means the user sent it. This decides the side, colour, sender label
		// and delivery text.
		boolean outgoing = cursor.getInt(cursor.getColumnIndex("messagetype")) == 0;
		((LinearLayout) view).setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
		View bubble = view.findViewById(R.id.chat_bubble);
		bubble.setBackgroundColor(outgoing ? 0xFFDCF8C6 : 0xFFEEEEEE);
		// The tag carries the id and text to onLongClick, because a recycled view cannot rely on
		// the cursor's position.
		bubble.setTag(new String[] { cursor.getString(cursor.getColumnIndex("_id")), content });
		bubble.setOnLongClickListener(this);
		TextView sender = (TextView) view.findViewById(R.id.chat_sender);
		Object name = activity.displayNames.get(number);
		// The sender line appears only for other people's messages in a group chat, and falls back
		// to the raw number when no display name is known.
		sender.setVisibility(SendMessageActivity.isGroupChat && !outgoing ? View.VISIBLE : View.GONE);
		sender.setText(name != null ? name.toString() : number);
		TextView text = (TextView) view.findViewById(R.id.chat_text);
		text.setMaxWidth(activity.maxBubbleWidth);
		ImageView file = (ImageView) view.findViewById(R.id.chat_file);
		String info = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
				.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
		// File messages carry a 7-character prefix followed by a path, for example
		// "[file]:/sdcard/a.jpg" gives "/sdcard/a.jpg".
		if (content.startsWith("[file]:")) {
			String path = content.substring(7);
			String type = mimeType(path);
			text.setText(new File(path).getName());
			file.setVisibility(View.VISIBLE);
			file.setMaxWidth(activity.thumbnailSize);
			file.setMaxHeight(activity.thumbnailSize);
			// Only images get a real thumbnail loaded; video, audio and other files get a shared
			// placeholder bitmap.
			if (type.startsWith("image/")) activity.imageLoader.loadImage(path, file);
			else file.setImageBitmap(type.startsWith("video/") ? activity.videoPlaceholderBitmap
					: type.startsWith("audio/") ? activity.audioPlaceholderBitmap : activity.filePlaceholderBitmap);
			// Media files get the play listener and every other file gets the view listener.
			file.setOnClickListener(type.startsWith("video/") || type.startsWith("audio/")
					? new FilePlayClickListener(this, path) : new FileViewClickListener(this, path));
			// Transfer codes as in the history list.
			int state = outgoing ? (status == 200 ? R.string.ft_sending_successful
					: status == 404 ? R.string.ft_sending_failed : R.string.ft_sending_ongoing)
					: (status == 200 ? R.string.ft_receiving_sucessful
					: status == 404 ? R.string.ft_receiving_failed : R.string.ft_receiving_ongoing);
			info += "  " + context.getString(state);
		} else {
			file.setVisibility(View.GONE);
			text.setText(MessageTextFormatter.format(context, content));
			// Incoming text messages show only the date. Outgoing ones add 200 delivered, 404 not
			// delivered, or otherwise sending.
			if (outgoing) info += "  " + context.getString(status == 200 ? R.string.ims_delivered
					: status == 404 ? R.string.ims_not_delivered : R.string.ims_sending);
		}
		((TextView) view.findViewById(R.id.chat_info)).setText(info);
	}

	/** Long press: the message's id and text go to the options popup, shown above the bubble. */
	@Override
	public boolean onLongClick(View bubble) {
		String[] message = (String[]) bubble.getTag();
		SendMessageActivity.messageId = Long.valueOf(message[0]);
		SendMessageActivity.pendingText = message[1];
		Rect rect = SendMessageActivity.getViewScreenRect(bubble);
		int top = activity.statusBarHeight + activity.popupMargin;
		// y is kept between the top under the status bar and screenHeight plus the offset. For
		// example, with top 32 and rect.top + offset = -90, the popup is drawn at 32.
		int y = Math.max(top, Math.min(rect.top + activity.popupYOffset, activity.screenHeight + activity.popupYOffset));
		activity.messageOptionsPopup.showAtLocation(bubble, Gravity.TOP | Gravity.LEFT,
				Math.max(0, rect.centerX() + activity.popupXOffset), y);
		// Returning true consumes the press, so no click fires after the popup opens.
		return true;
	}
}
