/*
 * Runs one chat screen, either with a single number or with a group, built on a message loader, a
 * list adapter and a panel area below the input. Outgoing text, files, group renames and
 * membership changes are not sent from here: each is packed into a local broadcast on the dialer
 * GUI action, while one receiver listens for message and dialpad broadcasts. Picked media,
 * contacts and people come back through onActivityResult, keyed by request code, and most of them
 * end in sendFile or a broadcast. The static number, group id and chat kind are shared with other
 * classes, so the lifecycle methods copy them aside in onPause and write them back in onRestart.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.asyncloading.CacheParams;
import com.elvalio.itelmobiledialer.asyncloading.DisplayUtils;
import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.itelmobiledialer.asyncloading.VersionUtils;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForegroundState;
import com.elvalio.itelmobiledialer.util.CallDurationFormatter;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.PhoneNumberLoader;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonStore;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as its own loader callback, popup dismiss listener, and listener for the audio recorder,
 * the emoticon pad and the attachment options, so those fragments and popups call straight back
 * into the methods below.
 */
public class SendMessageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, PopupWindow.OnDismissListener,
    AudioRecordingListener, OnEmoClickListener, OptionClickListener {
  /**
   * These statics are shared by every instance and by other classes. Opening another chat
   * overwrites them, and onDestroy resets number to "". A chat that comes back to the front puts
   * its own number, group id and kind back (onRestart), as they were when it was left.
   */
  public static String number = "";
  /**
   * Set by sendMessage and cleared at the end of each onLoadFinished with a cursor, so the next
   * load after a send scrolls to the last row.
   */
  public static boolean sendingMessage = false;
  /**
   * True from onResume until onPause.
   */
  public static boolean isVisible = false;
  public static boolean isGroupChat = false;
  /**
   * Null for a one-to-one chat and for a group whose creation has not been answered yet;
   * sendMessage chooses the group path or the direct path on this alone.
   */
  public static String groupId;

  /**
   * Carried into a new chat as its "compose" extra when the user picks another contact (results
   * 100 and 0).
   */
  public static String composeText = "";

  public static String pendingText = "";
  /**
   * When set, dismissing the message options popup opens the contacts picker (see onDismiss).
   */
  public static boolean pendingContactPick = false;
  /**
   * Absolute path of the file the camera was asked to write. Request 101 reads it, a video success
   * replaces it with the media column path, and a cancelled photo or video deletes it.
   */
  private static String capturedFilePath = null;
  /**
   * Copies of the shared statics, taken in onPause and written back in onRestart.
   */
  private String chatNumber, chatGroupId;
  private boolean chatIsGroup;
  public static Long lastTimestamp;
  public static Long messageId;
  String groupName;

  /**
   * Width in dp kept free beside each message bubble; see maxBubbleWidth in onCreate.
   */
  private static float thumbnailDp = 150f;
  private int screenWidth;
  int screenHeight;
  int maxBubbleWidth;
  ImsChatFragment chatAdapter;
  private Handler uiHandler;
  View optionsLayout;
  ImageView menuButton;
  /**
   * Margin and offsets are converted from dp to pixels in onCreate.
   */
  int popupMargin;
  int popupXOffset;
  int popupYOffset;
  int popupGap;
  public MessageOptionsPopup messageOptionsPopup;
  int statusBarHeight;

  Bitmap placeholderBitmap, videoPlaceholderBitmap, filePlaceholderBitmap;

  private ImageButton fileTransferButton;

  FrameLayout emoPadContainer;
  /**
   * Id of the button whose panel was opened last, so togglePanel can tell a second press of the
   * same button from a switch to another panel.
   */
  int lastPanelButtonId;
  /**
   * A quarter of the screen width in pixels, handed to the ImageLoader.
   */
  int thumbnailSize;
  Bitmap audioPlaceholderBitmap;
  ImageLoader imageLoader;
  /**
   * Maps each number to the name shown for it, or to the number itself when the contacts hold no
   * name.
   */
  HashMap displayNames;
  /**
   * Rows per page; onLoadFinished caps listPosition at this value.
   */
  private final int pageLimit = 50;
  CallLogDatabase callLogDatabase;
  /**
   * Cursor row count saved at the last scroll-handling load; compared with position to tell
   * whether older rows arrived.
   */
  private int lastCount = 0;
  int position = 0;
  /**
   * When loadCounter differs from previousLoadCounter, onLoadFinished treats the load as a new
   * page, then copies the value across.
   */
  int loadCounter = 1;
  private int previousLoadCounter = 1;
  /**
   * Turned on by onLoadFinished when the list sits within the first page or has reached its end.
   */
  boolean autoScroll = false;

  EditText messageInput = null;
  ListView messageList = null;
  private LinearLayout showOptionsLayout = null;
  private ImageView hiddenImage = null;
  ImageView statusIcon = null;
  TextView nameView = null;
  private TextView numberView = null;
  private LinearLayout contactInfoBar = null;
  ImageButton sendButton = null;
  private ImageButton emoticonButton = null;
  ImageButton soundButton = null;
  private boolean isLoading = false;
  boolean loaderFinishedFlag = false;
  /**
   * Row selected after a page load: position, capped at pageLimit.
   */
  int listPosition = 0;
  Map participantMap = new HashMap<>();
  String[] participants = null;
  HashSet selectedItems;
  /**
   * Both flags stay true for chats without a group id; onCreate sets them from the stored group
   * state otherwise.
   */
  private boolean canRemoveMembers = true;
  private boolean menuEnabled = true;
  private String composeMessage = "";
  CountDownTimer countDownTimer = null;
  /**
   * One receiver serves both filters registered in onCreate and is removed in onDestroy.
   */
  private BroadcastReceiver dialerReceiver = new MessageReceiver(this);

  /**
   * Returns the view's bounds in screen pixels, or null when the view is null or the location
   * lookup throws a NullPointerException. For example, a 100 by 40 view at screen point (10, 200)
   * gives left 10, top 200, right 110, bottom 240.
   */
  public static Rect getViewScreenRect(final View v) {
    Rect r = null;
    int[] l = new int[2];
    if (v != null) {
      try {
        v.getLocationOnScreen(l);
      } catch (NullPointerException e) {

        return r;
      }
      r = new Rect();
      r.left = l[0];
      r.top = l[1];
      r.right = r.left + v.getWidth();
      r.bottom = r.top + v.getHeight();
    }
    return r;
  }

  /**
   * Reads the "_data" column of the first row the content resolver returns for the uri, which for
   * media-store uris holds the file path. The cursor is closed in finally whether the read returns
   * or throws.
   */
  private static String getDataColumnPath(final Context context, final Uri uri) {
    Cursor cursor = null;
    String column = "_data";
    String[] projection = {column};
    try {
      cursor = context.getContentResolver().query(uri, projection, null, null,
          null);
      final int column_index = cursor.getColumnIndexOrThrow(column);
      cursor.moveToFirst();
      return cursor.getString(column_index);
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Reverses what onCreate does for a group the user is not a member of, showing the menu button
   * and the input area again.
   */
  final void showMessageSendingLayout() {
    menuButton.setVisibility(View.VISIBLE);
    findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
  }

  // Opens the panel that belongs to the pressed button, or closes it when the same button is pressed again.
  final void togglePanel(final View view) {
    // The panel closes only on a second press of the same button while it shows; pressing another
    // button keeps it open and swaps its content.
    if (lastPanelButtonId == view.getId() && emoPadContainer.getVisibility() == View.VISIBLE) {
      emoPadContainer.setVisibility(View.GONE);
    } else {
      lastPanelButtonId = view.getId();
      emoPadContainer.setVisibility(View.VISIBLE);
      // Each opening commits a new fragment into the same container, replacing whatever fragment
      // was there.
      if (view.getId() == R.id.button_emoticon) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.emo_pad_container, new EmoPadFragment(), "emopadfragment").commit();
      } else if (view.getId() == R.id.button_filetransfer) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.emo_pad_container, new MultimediaShareFragment(), "filetransferfragment").commit();
      } else if (view.getId() == R.id.button_sound) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.emo_pad_container, new AudioRecorderFragment(), "soundrecorderfragment").commit();
      }
    }
  }

  /**
   * Broadcasts the new name under "changegroupname" with the group id, then updates the title at
   * once without waiting for any reply.
   */
  final void renameGroup(final String name) {
    sendDialerBroadcast("changegroupname", groupId, name);
    groupName = name;
    nameView.setText(name);
  }

  /**
   * Unlike sendDialerBroadcast, the extra holds one plain string rather than a two-element array.
   */
  final void sendDialerExtra(final String key, final String value) {
    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    intent.putExtra(key, value);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  final void showParticipantsDialog(final String[] numbers) {
    // Removing any fragment tagged "dialog" first keeps at most one such dialog; adding to the
    // back stack lets Back dismiss it.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
    if (previous != null) {
      transaction.remove(previous);
    }
    transaction.addToBackStack(null);
    ParticipantsDialogFragment.newInstance(numbers, groupName, groupId).show(transaction, "dialog");
  }

  /**
   * Sends the members as one semicolon-joined string with the name as the second element: {"111",
   * "222"} and "Friends" give ["111;222", "Friends"].
   */
  final void createGroup(final String[] numbers, final String name) {
    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    intent.putExtra("creategroup", new String[]{CallDurationFormatter.join(";", numbers), name});
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * The action string becomes the extra's key and its value is a two-element array of target and
   * payload, the same shape createGroup uses.
   */
  private void sendDialerBroadcast(final String action, final String number,
      final String message) {
    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    intent.putExtra(action, new String[]{number, message});
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  final void sendMessage() {
    // Unregistered clients get a toast; when registered, empty input is ignored without a message.
    String msgBody = messageInput.getText().toString();
    if (SIPProvider.registered) {
      if (!messageInput.getText().toString().equals("")) {
        // Read by the next onLoadFinished, which then scrolls to the last row.
        sendingMessage = true;
        // A null groupId routes to the one-to-one action with the formatted number, otherwise to
        // the group action keyed by group id.
        if (groupId == null) {
          sendDialerBroadcast("outgoingmessage", callLogDatabase.formatNumber(number), msgBody);
        } else {
          sendDialerBroadcast("outgoinggroupmessage", groupId, msgBody);
        }
        // Clearing the input also fires the text watcher when it is installed, which brings back
        // the file and sound buttons.
        messageInput.setText("");
      }
    } else {
      Toast.makeText(this, R.string.dialer_not_registered,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Expects participants to be non-null. Each participant's contact name, or the raw number when
   * there is none, goes into displayNames; the subtitle shows the count, so three numbers give "3
   * participants", and zero participants hides the input.
   */
  final void updateParticipants() {
    String partiString = "";
    String partiName = "";
    for (int i = 0; i < participants.length; i++) {
      partiName = ContactHelper.getContactName(this, participants[i]);
      String comma = i < participants.length - 1 ? ", " : "";
      if (partiName == null || partiName.equals("")) {
        partiString += participants[i] + comma;
        displayNames.put(participants[i], participants[i]);
      } else {
        partiString += partiName + comma;
        displayNames.put(participants[i], partiName);
      }
    }
    numberView.setText(participants.length + " participants");
    if (participants.length <= 0) messageInput.setVisibility(View.GONE);
    else messageInput.setVisibility(View.VISIBLE);
  }

  /**
   * Always addressed to the formatted one-to-one number under "outgoingfile"; an unregistered
   * client gets a toast instead.
   */
  private void sendFile(final String filePath) {
    if (SIPProvider.registered)
      sendDialerBroadcast("outgoingfile", callLogDatabase.formatNumber(number), filePath);
    else {
      Toast.makeText(this, R.string.dialer_not_registered,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Only GONE counts as hidden here; VISIBLE or INVISIBLE both switch to GONE.
   */
  final void toggleOptionsLayout() {
    if (optionsLayout.getVisibility() == View.GONE)
      optionsLayout.setVisibility(View.VISIBLE);
    else
      optionsLayout.setVisibility(View.GONE);
  }

  /**
   * A null path is ignored. File.delete reports failure by returning false, so the catch only sees
   * exceptions such as a security error.
   */
  private static void deleteCapturedFile(final String filePath) {
    if (filePath == null) return;
    try {
      new File(filePath).delete();
    } catch (Exception e) {

      e.printStackTrace();
    }
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    // Drops the adapter's cursor when the loader is reset.
    chatAdapter.swapCursor(null);
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor c) {

    // A null cursor leaves the adapter, the scroll flags and previousLoadCounter untouched.
    if (c != null) {
      chatAdapter.swapCursor(c);
      // listPosition is the smaller of position and pageLimit: position 30 gives 30 with
      // autoScroll on, position 120 gives 50 with autoScroll off.
      if (position < pageLimit) {
        listPosition = position;
        autoScroll = true;
      } else {
        listPosition = pageLimit;
        autoScroll = false;
      }
      Log.d("Position", listPosition + "");

      // The scroll handling below runs only after loaderFinishedFlag has been set elsewhere.
      if (loaderFinishedFlag) {
        // Branch order: a just-sent message jumps to the last row; a new page with a changed row
        // count keeps the reader at listPosition; a new page with no new rows goes to the bottom;
        // otherwise autoScroll can still be switched on. Selections are posted so they run after
        // the list has taken the swapped cursor.
        if (sendingMessage) {
          messageList.post(new Runnable() {
            @Override
            public void run() {
              messageList.setSelection(chatAdapter.getCount() - 1);
            }
          });
          lastCount = c.getCount();
        } else if (loadCounter != previousLoadCounter
            && position != lastCount) {
          messageList.post(new Runnable() {
            @Override
            public void run() {
              messageList.setSelection(listPosition);
            }
          });
          lastCount = c.getCount();
        } else if (loadCounter != previousLoadCounter
            && position == lastCount) {
          autoScroll = true;
          messageList.post(new Runnable() {
            @Override
            public void run() {
              messageList.setSelection(chatAdapter.getCount() - 1);
            }
          });
        } else if (loadCounter == previousLoadCounter
            && position == previousLoadCounter) {
          autoScroll = true;
        }

      }
      // Reset after every non-null load, so one send forces only one jump; previousLoadCounter
      // catches up so a later load without a page request is not treated as new.
      sendingMessage = false;
      previousLoadCounter = loadCounter;
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
    // onCreate starts loader id 0; any id gets a MessageLoader built with this activity as context
    // and owner.
    return new MessageLoader(this, this);
  }

  @Override
  public void onEmoticonSelected(final int position) {
    // The position indexes EmoticonStore.emoticons; the symbol is appended to the end of the input
    // whatever the cursor position.
    Emoticon emoticon = (Emoticon) EmoticonStore.emoticons.get(position);
    messageInput.setTextKeepState(messageInput.getText()
        + emoticon.symbol);
  }

  @Override
  public void onAudioRecorded(final String filePath) {
    // A null path means nothing was recorded; otherwise the panel closes before the file goes out
    // through sendFile.
    if (filePath != null) {
      Log.d("MobileDialer", "Audio file path " + filePath);
      emoPadContainer.setVisibility(View.GONE);
      sendFile(filePath);
    }
  }

  public final void setStatusIcon(final boolean visibility) {
    // true picks the active drawable, false the inactive one. Posting through uiHandler, which
    // onCreate builds on the main thread, lets callers on other threads change the icon.
    final int activeIcon = visibility ? R.drawable.active
        : R.drawable.inactive;
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        statusIcon.setImageResource(activeIcon);
      }
    });
  }

  @Override
  public void onAttachmentTypeSelected(final int position) {

    // Positions: 0 camera photo (101), 1 camera video (103), 2 gallery image (104), 3 file chooser
    // (102); 4 does nothing.
    if (position == 0) {
      Intent takePictureIntent = new Intent(
          MediaStore.ACTION_IMAGE_CAPTURE);
      // resolveActivity returns null when no app can take the picture, and then nothing is
      // launched.
      if (takePictureIntent
          .resolveActivity(getPackageManager()) != null) {
        File photoFile = null;
        try {
          // The prefix is "JPEG_" plus a GMT timestamp and "_"; createTempFile adds a unique part
          // and ".jpg", so two shots in the same second still get separate files.
          SimpleDateFormat sdf = new SimpleDateFormat(
              "yyyyMMdd_HHmmss");
          sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
          String imageFileName = "JPEG_" + sdf.format(new Date()) + "_";
          File pictureDir;
          // Froyo and later use the public Pictures directory, older versions a Pictures folder at
          // the storage root; mkdir creates only the last level.
          if (VersionUtils.hasFroyo()) {
            pictureDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            if (!pictureDir.exists()) pictureDir.mkdir();
          } else {
            pictureDir = new File(Environment
                .getExternalStorageDirectory(), "Pictures");

            if (!pictureDir.exists()) pictureDir.mkdir();
          }

          photoFile = File.createTempFile(imageFileName, ".jpg",
              pictureDir);

          // Stored before launch so the 101 result handler knows which file the camera wrote.
          capturedFilePath = photoFile.getAbsolutePath();
        } catch (IOException ex) {
          Log.e("MobileDialer", String.valueOf(ex));
          photoFile = null;
        }

        // If the file could not be created, the camera is not started.
        if (photoFile != null) {
          // EXTRA_OUTPUT makes the camera write into this file, so the 101 handler ignores the
          // returned intent's data.
          takePictureIntent.putExtra(
              MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
          startActivityForResult(takePictureIntent, 101);
        }
      }
    } else if (position == 1) {
      Intent takeVideoIntent = new Intent(
          MediaStore.ACTION_VIDEO_CAPTURE);
      if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
        // The video app makes its own file, so a cancel has no file of ours to delete.
        capturedFilePath = null;
        startActivityForResult(takeVideoIntent, 103);
      }
    } else if (position == 4) {

    } else if (position == 3) {
      startActivityForResult(new Intent(this,
          FileChooserActivity.class), 102);
    } else if (position == 2) {

      // The gallery returns a content uri that the 104 handler turns back into a path; a launch
      // failure is only printed.
      Intent intent = new Intent(
          Intent.ACTION_PICK,
          android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      try {
        startActivityForResult(intent, 104);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void scrollToMessage(final String number) {
    // Posting queues the scroll behind pending UI work, such as the first layout after onCreate.
    uiHandler.post(new ScrollToMessageTask(this, number));
  }

  @Override
  protected void onActivityResult(final int requestCode,
      final int resultCode, final Intent data) {
    // For a group, the picked numbers are broadcast as one semicolon-joined string to add. For a
    // one-to-one chat, this screen finishes and a new one starts with the picked numbers plus the
    // current one and create_group set, which its onCreate treats as a new group and announces 100
    // ms later.
    if (requestCode == 1001) {
      if (resultCode == Activity.RESULT_OK) {

        final ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
        // This local groupName shadows the field and is only forwarded to the new screen.
        final String groupName = data.getStringExtra("groupname");
        if (isGroupChat) {
          sendDialerBroadcast("addgroupmember", groupId, CallDurationFormatter.join(
              ";", selectedNumbers.toArray(new String[selectedNumbers.size()])));
        } else {
          finish();
          selectedNumbers.add(number);
          Log.d("MobileDialer", "Selected numbers " + selectedNumbers);

          Intent intent = new Intent(this, SendMessageActivity.class);
          intent.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
          intent.putExtra("groupname", groupName);
          intent.putExtra("create_group", true);
          startActivity(intent);
        }
      }
    } else if (requestCode == 1002) {
      if (resultCode == Activity.RESULT_OK) {

        // Picked numbers are removed from the group, joined with ";" as for adding.
        final ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
        sendDialerBroadcast("removegroupmember", groupId,
            CallDurationFormatter.join(";",
                selectedNumbers.toArray(new String[selectedNumbers.size()])));
      }
    } else if (requestCode == 100) {
      // Fewer than two entries from PhoneNumberLoader count as no number; exactly two open a chat
      // with entry 1 stripped of non-digits, so "+1 (555) 010-2000" becomes "15550102000"; more
      // open ConfirmDialogue under request 0, whose answer the check at the end of this method
      // handles.
      if (resultCode == Activity.RESULT_OK) {
        List<String> numbers = new LinkedList<>();
        numbers = PhoneNumberLoader.getInstance().getPhoneNumbers(this, data.getData());
        int numCount = numbers.size();
        if (numCount < 2)
          Toast.makeText(this, R.string.no_number_found,
              Toast.LENGTH_LONG).show();

        else if (numCount == 2) {
          Intent pickContactIntent = new Intent(SendMessageActivity.this, SendMessageActivity.class);
          pickContactIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
          pickContactIntent.putExtra("number", numbers.get(1).replaceAll("\\D", ""));
          pickContactIntent.putExtra("compose", composeText);
          startActivity(pickContactIntent);
        } else {
          Bundle bundle = new Bundle();
          bundle.putSerializable("PhoneList", (Serializable) numbers);

          Intent intent = new Intent(SendMessageActivity.this, ConfirmDialogue.class);
          intent.putExtra("Action", "PickFromMultipleContactsForText");
          intent.putExtra("ListOfNumbers", bundle);

          startActivityForResult(intent, 0);
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        Toast.makeText(this, R.string.no_contacts_selected,
            Toast.LENGTH_SHORT).show();
      }
    } else if (requestCode == 101) {

      // Requires capturedFilePath from the launch; a media scan broadcast adds the file to the
      // gallery before it is sent, and a missing path shows an error toast.
      if (resultCode == Activity.RESULT_OK) {
        if (capturedFilePath != null) {
          String filePath = capturedFilePath;
          Intent mediaScanIntent = new Intent(
              Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          try {
            File f = new File(filePath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
          } catch (Exception e) {
            Log.e("MobileDialer",
                "Eexption in adding Image or video to gallery");
            e.printStackTrace();
          }

          Log.d("MobileDialer", "On activity result ok for image capture");
          Log.d("MobileDialer", "Current photo path : "
              + capturedFilePath);
          sendFile(capturedFilePath);
        } else {

          Toast.makeText(this, R.string.something_went_wrong,
              Toast.LENGTH_SHORT).show();
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        Toast.makeText(getApplicationContext(),
            R.string.image_capture_cancelled, Toast.LENGTH_SHORT).show();
        // Removes the empty file createTempFile made before launch.
        deleteCapturedFile(capturedFilePath);
        Log.d("MobileDialer", "Image capture canceled");
      }
    } else if (requestCode == 102) {
      if (resultCode == Activity.RESULT_OK) {
        // FileChooserUtils turns the uri into a path, which is sent and also shown in a toast.
        String filePath = FileChooserUtils.getPath(this,
            data.getData());
        sendFile(filePath);

        Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
      } else if (resultCode == Activity.RESULT_CANCELED) {
        Toast.makeText(this, R.string.file_selection_cancelled,
            Toast.LENGTH_SHORT).show();
      }
    } else if (requestCode == 103) {

      if (resultCode == Activity.RESULT_OK) {
        Log.d("MobileDialer", "On activity result ok for Video capture");
        // The path comes from the "_data" column of the returned uri; on cancel, capturedFilePath
        // is the null set at launch, so the delete does nothing.
        Uri videoUri = data.getData();
        capturedFilePath = getDataColumnPath(this, videoUri);
        Log.d("MobileDialer", "Current video path " + capturedFilePath);
        sendFile(capturedFilePath);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        Toast.makeText(getApplicationContext(),
            R.string.video_capture_cancelled, Toast.LENGTH_SHORT).show();
        deleteCapturedFile(capturedFilePath);
        Log.d("MobileDialer", "Video capture canceled");
      }
    } else if (requestCode == 104) {
      if (resultCode == Activity.RESULT_OK) {
        Uri uri = data.getData();
        Log.d("MobileDialer", "Uri " + uri);
        String photoPath = FileChooserUtils.getPath(this, uri);

        Log.d("MobileDialer", "File path " + photoPath);
        // A null, empty or non-local path (by FileChooserUtils.isLocal) is refused with a toast.
        if (photoPath == null || photoPath.length() == 0 || !FileChooserUtils.isLocal(photoPath)) {
          Toast.makeText(this, R.string.selected_file_is_not_locally_stored,
              Toast.LENGTH_LONG).show();
        } else sendFile(photoPath);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        Toast.makeText(this, R.string.image_selection_cancelled,
            Toast.LENGTH_SHORT).show();
      }
    }
    // Checked after every request code, not as one branch: a result whose "Return Action" is
    // "PickFromMultipleContactsForText" opens a chat with the picked number reduced to digits,
    // carrying the compose text.
    if (data != null && data.hasExtra("Return Action")
        && data.getStringExtra("Return Action")
            .equals("PickFromMultipleContactsForText")) {
      String numberPicked = data.getStringExtra("NumberPicked");
      Intent pickContactIntent = new Intent(SendMessageActivity.this, SendMessageActivity.class);
      pickContactIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      pickContactIntent.putExtra("number", numberPicked.replaceAll("\\D", ""));
      pickContactIntent.putExtra("compose", composeText);
      startActivity(pickContactIntent);
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes the panel first, then the show-options layout, and only then leaves the screen.
    if (this.findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE) {
      this.findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
    } else if (showOptionsLayout.getVisibility()
        == View.VISIBLE)
      showOptionsLayout.setVisibility(View.GONE);
    else
      super.onBackPressed();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ims_message);
    // The keyboard stays hidden when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    uiHandler = new Handler();
    callLogDatabase = CallLogDatabase.getInstance(this);
    // A missing groupid extra gives null, meaning a one-to-one chat or a group not yet created.
    groupId = getIntent().getStringExtra("groupid");
    groupName = getIntent().getStringExtra("groupname");
    // Falls back to the name "Group" when none is given.
    if (groupName == null || groupName.length() == 0) groupName = "Group";
    number = getIntent().getStringExtra("number");
    number = callLogDatabase.formatNumber(number);

    boolean createGroup = getIntent().getBooleanExtra("create_group", false);
    // At density 2 these give offsets of -80 and -380 pixels and a margin of 10 pixels.
    popupXOffset = -(int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
            .getDisplayMetrics());
    popupYOffset = -(int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 190, getResources()
            .getDisplayMetrics());
    popupMargin = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
            .getDisplayMetrics());
    messageOptionsPopup = new MessageOptionsPopup(this);
    messageOptionsPopup.setOnDismissListener(this);

    displayNames = new HashMap<>();
    // The number extra is read again; null means a group started from selected numbers, each
    // formatted into participants. With neither extra, isGroupChat keeps its previous static
    // value.
    if ((number = getIntent().getStringExtra("number")) == null) {
      String[] partList = getIntent().getStringArrayExtra("selectednumbers");
      if (partList != null) {
        isGroupChat = true;
        participants = new String[partList.length];
        Log.d("MobileDialer", "Group members ");
        for (int i = 0; i < partList.length; i++) {
          participants[i] = callLogDatabase.formatNumber(partList[i]);
          Log.d("MobileDialer", participants[i] + "");
        }
      }
    } else {
      isGroupChat = false;
      number = callLogDatabase.formatNumber(number);
    }

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // Before API 13 the deprecated getWidth is used; later versions fill a Point through getSize.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
      screenWidth = display.getWidth(); // deprecated
    else {
      Point size = new Point();
      display.getSize(size);
      screenWidth = size.x;
    }

    WindowManager wm1 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display1 = wm1.getDefaultDisplay();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
      screenHeight = display1.getHeight(); // deprecated
    else {
      Point size = new Point();
      display1.getSize(size);
      screenHeight = size.y;
    }

    // For 1080 pixels at density 3 this is 1080 - 450 = 630 pixels.
    maxBubbleWidth = screenWidth - DisplayUtils.dpToPx(thumbnailDp, this);
    showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
    showOptionsLayout.setVisibility(View.GONE);
    this.findViewById(R.id.emo_pad_container).setVisibility(View.GONE);

    messageInput = (EditText) findViewById(R.id.message_out);
    messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId,
          final KeyEvent event) {
        // The keyboard's send action only hides the keyboard; nothing is sent from here.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          InputMethodManager imm = (InputMethodManager) getSystemService(
              Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(getCurrentFocus()
              .getWindowToken(), 0);
          return true;
        }
        return false;
      }
    });
    // Installed only for one-to-one chats with file transfer: empty input shows the file and sound
    // buttons, any text shows send. The buttons it touches are looked up further down, before the
    // first text change in onCreate fires it.
    if (SIPProvider.getInstance().FILE_TRANSFER && !isGroupChat)
      messageInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(final Editable editable) {
          if (editable.length() == 0) {
            sendButton.setVisibility(View.GONE);
            fileTransferButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);
          } else {
            sendButton.setVisibility(View.VISIBLE);
            fileTransferButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
          }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {}

        @Override
        public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {}
      });
    messageList = (ListView) findViewById(R.id.message_list);
    messageList.requestFocus();

    // The adapter is set before the loader starts, so onLoadFinished always has one to swap into.
    chatAdapter = new ImsChatFragment(this);
    messageList.setAdapter(chatAdapter);
    getSupportLoaderManager().initLoader(0, null, this);

    sendButton = (ImageButton) findViewById(R.id.button_send);
    sendButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(final View v) {
        sendMessage();
      }
    });
    emoPadContainer = (FrameLayout) this.findViewById(R.id.emo_pad_container);

    fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
    fileTransferButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        togglePanel(v);
      }
    });

    emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
    emoticonButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        togglePanel(v);
      }
    });

    soundButton = (ImageButton) findViewById(R.id.button_sound);
    soundButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        togglePanel(v);
      }
    });
    statusIcon = (ImageView) findViewById(R.id.state);
    nameView = (TextView) findViewById(R.id.name);
    numberView = (TextView) findViewById(R.id.number);

    if (isGroupChat) statusIcon.setVisibility(View.GONE);
    // A first guess from the online flag; the presence codes below override it for values 1 to 4.
    if (callLogDatabase.getOnlineStatus(number) == 1)
      statusIcon.setImageResource(android.R.drawable.presence_online);
    else
      statusIcon.setImageResource(android.R.drawable.presence_offline);
    // One-to-one: title is the contact name with the number below it, or the number with the
    // "unknown" string when there is no name.
    if (!isGroupChat) {
      String name = ContactHelper.getContactName(this, number);
      if (name == null || name.equals("")) {
        nameView.setText(number);
        numberView.setText(R.string.unknown);
        displayNames.put(number, number);
      } else {
        nameView.setText(name);
        numberView.setText(number);
        displayNames.put(number, name);
      }
    } else {
      updateParticipants();
      // A group without an id is still being created, so input is disabled with a wait hint; an
      // existing group takes its stored name.
      if (groupId == null) {
        nameView.setText(groupName);
        messageInput.setEnabled(false);
        messageInput.setHint("Please wait...");
      } else {
        groupName = CallLogDatabase.getInstance(this).getGroupName(groupId);
        nameView.setText(groupName);
      }

    }

    int presence = callLogDatabase.getPresence(number);

    // Presence 1 is online, 2 busy, 3 away and 4 offline; other values keep the icon chosen above.
    if (presence == 1)
      statusIcon.setImageResource(android.R.drawable.presence_online);
    else if (presence == 4)
      statusIcon.setImageResource(android.R.drawable.presence_offline);
    else if (presence == 2)
      statusIcon.setImageResource(android.R.drawable.presence_busy);
    else if (presence == 3)
      statusIcon.setImageResource(android.R.drawable.presence_away);

    contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);

    contactInfoBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Tapping the contact bar does something only in a group chat.
        if (isGroupChat) showParticipantsDialog(participants);
      }
    });
    menuButton = (ImageView) findViewById(R.id.imageViewMenu);
    menuButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(final View v) {
        toggleOptionsLayout();
      }
    });
    optionsLayout = findViewById(R.id.include_options_layout);
    TextView addPeople = (TextView) findViewById(R.id.textViewAddPeople);
    TextView leaveChat = (TextView) findViewById(R.id.textViewLeaveChat);
    TextView removePeople = (TextView) findViewById(R.id.textViewRemovePeople);
    TextView changeGroupName = (TextView) findViewById(R.id.textViewChangeGroupName);

    // One-to-one chats keep only the "add people" option.
    if (isGroupChat == false) {
      leaveChat.setVisibility(View.GONE);
      removePeople.setVisibility(View.GONE);
      changeGroupName.setVisibility(View.GONE);
    }

    // Only an existing group reads its stored state; admin state 1 allows removing members, and
    // any membership state but 1 hides the menu and the sending area.
    if (groupId != null) {
      if (CallLogDatabase.getInstance(this).getGroupAdminState(groupId) == 1) {
        canRemoveMembers = true;
      } else {
        canRemoveMembers = false;
      }

      if (CallLogDatabase.getInstance(this).getGroupMembershipState(groupId) == 1) {
        menuEnabled = true;
      } else menuEnabled = false;
    }

    if (menuEnabled == false) {
      menuButton.setVisibility(View.GONE);
      findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
    }

    if (canRemoveMembers == false) {
      removePeople.setVisibility(View.GONE);
    }

    optionsLayout = findViewById(R.id.include_options_layout);

    // Extra 2 plus the group id for groups, 1 for one-to-one chats; the result comes back under
    // 1001, and the options layout closes right away.
    addPeople.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        Intent intent = new Intent(
            SendMessageActivity.this, IMSPeopleSelectionActivity.class);
        if (isGroupChat) {
          intent.putExtra("addpeople", 2);
          intent.putExtra("groupId", groupId);
        } else intent.putExtra("addpeople", 1);
        startActivityForResult(intent, 1001);
        toggleOptionsLayout();
      }
    });
    removePeople.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The current participants are passed for selection; the result comes back under 1002.
        Intent intent = new Intent(SendMessageActivity.this, IMSPeopleSelectionActivity.class);
        intent.putExtra("removepeople", 2);
        intent.putExtra("groupparticipants", participants);
        startActivityForResult(intent, 1002);
        toggleOptionsLayout();
      }
    });
    leaveChat.setOnClickListener(new View.OnClickListener() {

      public void onClick(final View v) {
      }
    });
    changeGroupName.setOnClickListener(new View.OnClickListener() {

      public void onClick(final View v) {
        // The dialog starts with the current name; an empty entry is ignored, and the options
        // layout closes while the dialog stays open.
        final EditText title = new EditText(SendMessageActivity.this);
        title.setText(groupName);
        new AlertDialog.Builder(SendMessageActivity.this)
            .setTitle("Change Group Name")
            .setView(title)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,
                  final int whichButton) {
                String name = title.getText().toString();
                if (name.length() != 0) renameGroup(name);
              }
            })
            .setNegativeButton("Cancel", null)
            .show();

        toggleOptionsLayout();
      }
    });

    // Placeholder bitmaps are decoded once here and kept for the screen's lifetime.
    placeholderBitmap = BitmapFactory.decodeResource(getResources(),
        R.drawable.placeholder_medium);
    videoPlaceholderBitmap = BitmapFactory.decodeResource(getResources(),
        R.drawable.video_placeholder);
    filePlaceholderBitmap = BitmapFactory.decodeResource(getResources(),
        R.drawable.ic_file_icon_big);
    audioPlaceholderBitmap = BitmapFactory.decodeResource(getResources(),
        R.drawable.ic_audio_file_icon);

    WindowManager wm2 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display2 = wm2.getDefaultDisplay();
    // A quarter of the width: 1080 pixels gives 270.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
      thumbnailSize = display2.getWidth() / 4;
    else {
      Point size = new Point();
      display2.getSize(size);
      thumbnailSize = size.x / 4;
    }

    messageList.setOnScrollListener(new MessageScrollListener(this));

    CacheParams cacheParams = new CacheParams(this, "thumbs");
    // Ten percent of the maximum heap in kilobytes: a 256 MB heap gives 268435456 × 0.1 / 1024 ≈
    // 26214.
    cacheParams.memoryCacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024);

    imageLoader = new ImageLoader(this, thumbnailSize);
    imageLoader.setLoadingImage(placeholderBitmap);
    // The cache is attached through the fragment manager before initialize is called.
    imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
    imageLoader.initialize();

    // A "compose" extra pre-fills the input; with the watcher installed this also swaps in the
    // send button.
    if (getIntent().hasExtra("compose")) {
      composeMessage = getIntent().getStringExtra("compose");
      messageInput.setText(composeMessage);
    }

    LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
        new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    // registration state and exit, as the dialer hears them
    LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
        new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    // Sent on the same action the receiver was just registered for, so this activity's receiver
    // gets it as well as any other listener on that action.
    Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
    intent.putExtra("changestatus", true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    scrollToMessage(ITelMobileDialerGUI.scrollTarget);
    // Posted, so it runs after onCreate and replaces the presence icon set above with the active
    // or inactive drawable, by registration state.
    setStatusIcon(SIPProvider.registered);
    statusBarHeight = CallDurationFormatter.getStatusBarHeight(this);
    if (createGroup) {
      // Runs 100 ms later, after onCreate has returned.
      uiHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          createGroup(participants, groupName);
        }
      }, 100);
    }

    selectedItems = new HashSet<>();
    // Without the watcher (groups, or no file transfer), send stays visible and the file and sound
    // buttons are hidden.
    if (SIPProvider.getInstance().FILE_TRANSFER && !isGroupChat) {
      sendButton.setVisibility(messageInput.length() == 0 ? View.GONE : View.VISIBLE);
    } else {
      fileTransferButton.setVisibility(View.GONE);
      soundButton.setVisibility(View.GONE);
    }

  }

  @Override
  protected void onDestroy() {
    // Unregistering removes the receiver from both filters; number then goes back to the empty
    // default.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
    number = "";
    super.onDestroy();
    imageLoader.closeCache();
  }

  @Override
  public void onDismiss() {

    // The flag is cleared before launching, so one pending request opens the contacts picker at
    // most once; the result arrives under 100.
    if (pendingContactPick) {
      pendingContactPick = false;

      Intent intent = new Intent(Intent.ACTION_PICK,
          ContactsContract.Contacts.CONTENT_URI);

      startActivityForResult(intent, 100);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the statics this chat set, since another chat screen may overwrite them before this
    // one comes back.
    chatNumber = number;
    chatGroupId = groupId;
    chatIsGroup = isGroupChat;

    isVisible = false;
    // Image work is not paused, running tasks are told to exit early, and the cache is flushed.
    imageLoader.setPauseWork(false);
    imageLoader.setExitTasksEarly(true);
    imageLoader.flushCache();
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Each time the options menu is prepared, the in-layout options panel toggles.
    toggleOptionsLayout();

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Writes back the values saved in onPause.
    number = chatNumber;
    groupId = chatGroupId;
    isGroupChat = chatIsGroup;
  }

  @Override
  protected void onResume() {
    isVisible = true;
    super.onResume();

    // The show-options layout is hidden every time the screen resumes.
    showOptionsLayout.setVisibility(View.GONE);
    AppForegroundState.markForeground();
    // Lets image tasks run again after onPause told them to exit early.
    imageLoader.setExitTasksEarly(false);

  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Marks the app as background when the user leaves by their own action, such as pressing Home.
    AppForegroundState.markBackground();
  }

}
