/*
 * Lets the user set their presence state, presence note and profile picture. The four state boxes
 * and the note row share this fragment's onClick. A state tap goes through selectStatus, which
 * ticks only the chosen box and updates the current-state label. It then goes through postStatus,
 * which saves the note and state to the MobileDialer preferences and sends a local broadcast.
 * showImageSourceChooser starts a chooser with request code 100, and onActivityResult resolves the
 * picked or captured image to a path and hands it to ProfilePictureManager for upload. While the
 * view exists, a local uploadComplete broadcast reloads the stored picture.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.ImageFileUtil;
import com.elvalio.itelmobiledialer.util.MessageTextFormatter;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StatusChangeFragment extends Fragment implements View.OnClickListener{

	/**
	 * Shows the formatted note; postStatus reads its text back as the note to save.
	 */
	TextView statusTextView;
	private ImageView ownerImage;
	private SharedPreferences prefs; 
	private ViewGroup rootView = null;
	private TextView currentStateView;
	private String presenceStatus = "";
	private String presenceNote = "";
	private CheckedTextView availableCheck;
	private CheckedTextView busyCheck;
	private CheckedTextView awayCheck;
	private CheckedTextView offlineCheck;
	private LinearLayout statusLayout;
	private String imagePath;
	/**
	 * Target file for a camera capture; saved in onSaveInstanceState and restored in onCreateView.
	 */
	Uri imageUri;
	/**
	 * The box selectStatus last ticked; null until the first selection.
	 */
	private CheckedTextView selectedCheck = null;
	/**
	 * Reloads the picture on uploadComplete; registered in onCreateView.
	 */
	private BroadcastReceiver uploadReceiver;
	/**
	 * Read from preferences in onCreateView and passed with each upload.
	 */
	private String username;
	private String password;
	
	// offers the camera apps next to the gallery picker; the camera writes to a new image file
	static void showImageSourceChooser(StatusChangeFragment fragment) {
		try {
			// If the file can't be created, imageUri is null and a camera result shows no image.
			fragment.imageUri = Uri.fromFile(ImageFileUtil.createImageFile());
		} catch (IOException e) {
			fragment.imageUri = null;
			Log.e("Jdoe", "Expetion creating Image File " + e);
			e.printStackTrace();
		}
		
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Adds one intent for each installed camera activity, each pinned to its component and
		// told to write to imageUri.
		for (ResolveInfo info : fragment.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0)) {
			String packageName = info.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.imageUri);
			cameraIntents.add(intent);
		}
		
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		// The camera intents are added as extra chooser entries next to the gallery picker.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
		// Request code 100 is the only one onActivityResult handles.
		fragment.startActivityForResult(chooserIntent, 100);
	}
	
	/**
	 * Returns File.delete's result, which is false if nothing was deleted (or there is no path).
	 */
	private static boolean deleteFile(final String path){
		
		boolean status;

		if (path == null) return false;

		File fileObj = new File(path);

		status = fileObj.delete();

		return status;

	}
	
	@SuppressWarnings("deprecation")
	private void selectStatus(int id) {
		CheckedTextView checkedTextView = null;
		// Holds all four boxes so the loop below can untick every box except the chosen one.
		CheckedTextView[] checks = new CheckedTextView[4];
		checks[0] = availableCheck;
		checks[1] = busyCheck;
		checks[2] = awayCheck;
		checks[3] = offlineCheck;
		int stateDrawable = 0;
		// Each id maps to its box, the presence value that postStatus stores, and a platform
		// presence drawable; offline is stored as closed. Any other id returns with nothing
		// changed.
		switch(id){
		case R.id.ims_status_available_chek:
			checkedTextView = availableCheck;
			presenceStatus = "available";
			stateDrawable = android.R.drawable.presence_online;
			break;
		case R.id.ims_status_busy_chek:
			checkedTextView = busyCheck;
			presenceStatus = "busy";
			stateDrawable = android.R.drawable.presence_busy;
			break;
		case R.id.ims_status_away_chek:
			checkedTextView = awayCheck;
			presenceStatus = "away";
			stateDrawable = android.R.drawable.presence_away;
			break;
		case R.id.ims_status_offline_chek:
			checkedTextView = offlineCheck;
			presenceStatus = "closed";
			stateDrawable = android.R.drawable.presence_offline;
			break;
		default:
			return;
		}
		// Unticks every other box that is ticked.
		for(int i=0; i<4; i++) {
			if(checks[i] != checkedTextView) {
				if(checkedTextView.getId() != checks[i].getId()) {
					if(checks[i].isChecked())
						checks[i].toggle();
				}
			}
		}
		// Toggling only when the choice changed keeps a repeated tap on the same state from
		// unticking it.
		if(selectedCheck != checkedTextView){
			checkedTextView.toggle();
			selectedCheck = checkedTextView;
		}
		// The label shows the chosen box's text, with the state icon drawn at its right end.
		currentStateView.setText(checkedTextView.getText().toString());
		currentStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, stateDrawable, 0);;
	}

	public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_status_change_new_layout, null);
		// Restores the camera target saved by onSaveInstanceState, so a result that arrives after
		// the screen is recreated can still find the file.
		if (savedInstanceState != null)
			imageUri = savedInstanceState.getParcelable("imageUri");

		prefs = getActivity().getSharedPreferences("MobileDialer", 0);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		statusTextView = (TextView) rootView.findViewById(R.id.ims_status_textview);
		currentStateView = (TextView) rootView.findViewById(R.id.ims_status_current_state);
		// Defaults to available; a stored value other than the four known ones leaves every box
		// unticked by this code.
		presenceStatus = prefs.getString("presence_status", "available");
		availableCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);
		if(presenceStatus.equals("available"))
			selectStatus(R.id.ims_status_available_chek);
		else if(presenceStatus.equals("busy"))
			selectStatus(R.id.ims_status_busy_chek);
		else if(presenceStatus.equals("away"))
			selectStatus(R.id.ims_status_away_chek);
		else if(presenceStatus.equals("closed"))
			selectStatus(R.id.ims_status_offline_chek);
		
		statusLayout = (LinearLayout) rootView.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);
		statusTextView.setText(MessageTextFormatter.format(getActivity(), prefs.getString("presence_note", "")));
		ownerImage = (ImageView) rootView.findViewById(R.id.ownerImage);
		
		// The stored picture file is tried first; without a decodable bitmap, the owner's contact
		// photo is shown, and failing that a placeholder.
		String picturePath = ProfilePictureManager.getPictureFile(getActivity(), null).getAbsolutePath();
		
		Bitmap picture = ProfilePictureManager.loadBitmapFromPath(picturePath, ownerImage.getHeight(), ownerImage.getWidth());
				
		if (picture != null) {
			
			ownerImage.setImageBitmap(picture);
			
		} else {
		
			Uri imageUri = ContactHelper.getOwnerPhotoUri(getActivity());
			if (imageUri != null)
				ownerImage.setImageURI(imageUri);
			else
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
		ImageView uploadImageView = (ImageView) rootView.findViewById(R.id.upload_image);
		
		// With no picture base URL the upload icon is hidden, but its listener is still attached.
		if(SIPProvider.getInstance().profilePictureBaseUrl.isEmpty())
			uploadImageView.setVisibility(View.GONE);
		
		uploadImageView.setOnClickListener(new UploadImageClickListener(this));
		
		// The uploaded picture, stored as the own one, is shown when the upload completes.
		uploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads from the same path that was worked out when the view was created.
				ownerImage.setImageBitmap(ProfilePictureManager.loadBitmapFromPath(picturePath, ownerImage.getHeight(), ownerImage.getWidth()));
			}
		};
		// Unregistered in onDestroyView().
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, new IntentFilter("uploadComplete"));
		
		return rootView;
	}

	@Override
	public final void onPause() {
		super.onPause();

		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Closes any soft keyboard open on this window when the screen goes to the background.
		inputManager.hideSoftInputFromWindow(statusTextView.getWindowToken(), 0);

	}
	
	public final void postStatus() {
		presenceNote = statusTextView.getText().toString();
		// commit writes synchronously, so both values are stored before the broadcast goes out.
		prefs.edit().putString("presence_note", presenceNote).putString("presence_status", presenceStatus).commit();
		Intent broadCastIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// Only the presence of the changestatus key carries information here; its array is empty.
		broadCastIntent.putExtra("changestatus", new String[0]);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadCastIntent);
		statusTextView.setTextKeepState(MessageTextFormatter.format(getActivity(), presenceNote));
		Toast.makeText(getActivity(), R.string.status_posted , Toast.LENGTH_LONG).show();
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the chooser's request code is handled.
		if (requestCode == 100) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				
				Log.d("Jdoe", "On activity result");
				
				// With no result intent, with neither action nor picked data, or with the capture
				// action, the image is taken to be the camera's file at imageUri.
				boolean fromCamera = data == null;
				
				if (!fromCamera) {
					
					String action = data.getAction();
					fromCamera = action == null ? data.getData() == null : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
				
				Uri fileUri = null;
				
				if (fromCamera) {
					
					fileUri = imageUri;
					
				} else {
					
					// For a gallery pick, the camera file created for this chooser went unused, so
					// it is deleted.
					fileUri = data == null ? null : data.getData();
					
					deleteFile(FileChooserUtils.getPath(getActivity(), imageUri));
				}
				
				Log.d("Jdoe", "Image uri " + fileUri);

				if (fileUri == null) {
					Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
				} else {

					// The URI is turned into a file path; a path that can't be resolved or a
					// missing file stops the upload with a message.
					imagePath = FileChooserUtils.getPath(getActivity(), fileUri);
					
					File imageFile = imagePath == null ? null : new File(imagePath);

					if(imagePath == null || !imageFile.exists()) {
						Toast.makeText(getActivity(), R.string.selected_file_path_could_not_be_resolved, Toast.LENGTH_SHORT).show();
					} else {

						ProfilePictureManager pictureManager = new ProfilePictureManager(getActivity());
						
						// The upload uses the account credentials read in onCreateView and the
						// base URL from SIPProvider.
						pictureManager.uploadPicture(SIPProvider.getInstance().profilePictureBaseUrl.toString(), ownerImage, username, password, imagePath);

					}
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();

				// Cancelling also deletes the unused camera file.
				deleteFile(FileChooserUtils.getPath(getActivity(), imageUri));
			}
		}
	}
	
	/** Keeps the camera's file across a recreation of the screen while the camera is in front. */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when creating the camera file failed.
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	public final void onDestroyView() {
		// Pairs with the registration in onCreateView, so the receiver stops updating ownerImage
		// once the view is gone.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
		super.onDestroyView();
	}
	
	@Override
	public final void onClick(View view){
		// Only the note row and the four state boxes use this listener, so the default branch
		// covers exactly the boxes.
		switch(view.getId()){
		case R.id.ims_status_layout:
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        alert.setTitle(R.string.set_status);
	        // The edit field starts with the current note, is capped at 500 characters and has its
	        // cursor at the end.
	        final EditText input = new EditText(getActivity());
	        input.setText(statusTextView.getText().toString());
	        InputFilter[] filterArray = new InputFilter[1];
	        filterArray[0] = new InputFilter.LengthFilter(500);
	        input.setFilters(filterArray);
	        input.setSelection(input.getText().toString().length());
	        alert.setView(input);
	        // StatusSaveListener receives the edit field; StatusCancelListener receives only the
	        // fragment.
	        alert.setPositiveButton(R.string.ok_button, new StatusSaveListener(this, input));
	        alert.setNegativeButton(R.string.cancel, new StatusCancelListener(this));
	        AlertDialog alertDialog = alert.create();
	        alertDialog.show();
	        break;

		default:
			// A state tap is applied and posted at once, saving the note currently shown together
			// with it.
			selectStatus(view.getId());
			postStatus();
			break;
		}
	}
}
