/*
 * Runs the number-pad screen that is hosted inside a parent RootActivity, and hands calls,
 * registration, messages and exit to that parent through getParent(). Key presses from the
 * on-screen buttons and from hardware keys play a DTMF tone and edit the number field, which is
 * capped at 22 characters. The call key goes through dialNumber, which either redials the last
 * logged number, asks for a routing choice with dialog 14, or passes the number to the parent's
 * makeCall. Most UI updates from other code store a value in a field and post a prebuilt Runnable
 * to mainHandler. Those Runnables are created in onCreate, so the setters must not be used before
 * it runs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.ViewSetup;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForegroundState;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.itelmobiledialer.util.PhoneNumberLoader;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.util.List;

/**
 * Dialer screen with the number pad, shown as a tab inside RootActivity.
 */


public class ITelMobileDialerGUI extends FragmentActivity
implements View.OnLongClickListener {
	
	
	///////////////////////////////////////////
	// static members
	///////////////////////////////////////////
	
	public static boolean enabled = true;
	
	/**
	 * Static, so other screens can read it without a reference to this activity;
	 * InviteFriendsActivity shows it as its initial status text.
	 */
	public static String statusMessage;
	public static String scrollTarget;
	
    ///////////////////////////////////////////
    // instance members
    ///////////////////////////////////////////

    
	/** preferences to read user and call options from */
    public SharedPreferences preferences;
    /** contact name followed by the phone numbers associated with that contact */ 
    List phoneNumbers;
    /**
     * Set to true only by exitDialer, just before the parent is asked to exit.
     */
    boolean exiting;

	/** refers to the textbox which shows the phone number in the dialer */
	public NumberView numberView;

    Button pressButton;
    Button actionButton;
    Button secondaryButton;

    PopupWindow popupWindow;

    public Handler mainHandler;

    /**
     * Tone indices used in this class: 0 to 9 for the digits, 10 for '*' and 11 for '#'.
     */
    DtmfTonePlayer toneGenerator;

    /**
     * Set by markReconnectPending; onResume calls reRegister once and then clears it, so several
     * requests made while paused lead to a single re-registration.
     */
    boolean reconnectPending = false;
    
    /**
     * pendingNumber and pendingMode are stored just before dialog 14 is shown; that dialog's
     * listeners are given this activity.
     */
    String pendingNumber;
    int pendingMode;
    /**
     * Last text passed to showMessage; it is also forwarded at once to the parent through
     * setRootMessage.
     */
    String pendingMessage;
	
	StringBuilder textBuilder;	
	
	TextView rateView;
	TextView costView;
	DynamicTextView statusView;
	DynamicTextView upperText;
	DynamicTextView displayText;
	
	View container;

	
	String statusText;
	String infoText;
	
	/**
	 * Each task is created once in onCreate and posted again on every update. A task therefore
	 * reads the shared fields when it runs, not when it was posted.
	 */
	private InfoTask infoTask;
	private RateTask rateTask;
    private StatusTask statusTask;
    private DisplayTask displayTask;
    private RegistrationTask registrationTask;
    private ResetTask resetTask;
    private HideTask hideTask;
    private StartupTask startupTask;

    /**
     * The index is passed straight through; callers choose it using the mapping noted on
     * toneGenerator.
     */
    private void playTone (int buttonValue) {
        toneGenerator.playTone(buttonValue);
    }

    /** dials the given number with call mode 1 */
    static void dial(ITelMobileDialerGUI gui, String number) {
        // Mode 1 is the call mode used by the call button and the hardware call key.
        gui.dialNumber(number, 1);
    }
    
	/**
	 * A number longer than 22 characters is rejected with a message, and nothing is dialed. An
	 * empty number does not place a call: it loads the last logged number into the field, so a
	 * second press dials it. If the log also returns an empty string, nothing happens.
	 */
	final void dialNumber(String number, int mode){
	       if(number.length()>22){
		    	showMessage(this.getString(R.string.dialed_number_too_long));
	    		return;
	    	}
	        if(number.length() == 0){
	            // redial the last number when nothing was entered
	            CallLogDatabase database = CallLogDatabase.getInstance(this);
	            String lastNumber = database.getLastNumber();
	            if(lastNumber.length()!=0){
	                setNumber(lastNumber);
	            }
	        }
	        else{
	            // The preference stores the view id of the chosen option; when it is absent, the
	            // default always_ask_no leads to a direct call.
	            switch(preferences.getInt("alwaysask", R.id.always_ask_no)){
	                case R.id.always_ask_yes:
	                    pendingNumber = number;
	                    pendingMode = mode;
	                    showDialog(14);
	                	break;
	                default:
	                    // Any stored value other than always_ask_yes places the call without
	                    // asking.
	                    placeCall(number, mode);
	                    break;
	            }
	        }
	    }

	    static void passNumberToRoot(ITelMobileDialerGUI gui, String number) {
	        ((RootActivity) gui.getParent()).processNumber(number);
	    }
	    
	    final void placeCall( String number, int callMode ) {
	        ((RootActivity) this.getParent()).makeCall(number,callMode);
	        // Clears the field only after the parent has taken the number.
	        setNumber("");
	    }

	    static void refreshInfo(ITelMobileDialerGUI gui) {
	        // Pulls the info text from the parent, then also queues a rate refresh. Both go
	        // through mainHandler.
	        gui.setInfoText(((RootActivity) gui.getParent()).getInfoText());
	        gui.updateRates();
	    }

    	    
	    final synchronized void reRegister(){
	       ((RootActivity) this.getParent()).register();
	    }
	    
	    /**
	     * Lets a new digit replace the whole number when all of it is selected. For example, with
	     * "123" selected from 0 to 3, the field is cleared and the next insertDigit appends to an
	     * empty field. An empty field is excluded because its selection has start equal to end.
	     */
	    private void clearIfAllSelected(){
	        int numberLength = numberView.getText().length();
	        int selectionStartIndex = numberView.getSelectionStart();
	        int selectionEndIndex = numberView.getSelectionEnd();
	        if(selectionStartIndex == 0 && selectionEndIndex == numberLength && selectionStartIndex!=selectionEndIndex){
	            numberView.setText("");
	        }
	    }
	    
	    /**
	     * Inserts at the cursor while the text is shorter than 22 characters. For example, "125"
	     * with the cursor at 2 becomes "1245" with the cursor moved to 3. A cursor at the end uses
	     * append. A selection start of -1, meaning no cursor, inserts nothing.
	     */
	    private synchronized void insertDigit(String digit){
	        String editNumber = numberView.getText().toString();
	        int length = editNumber.length();
	        int selectionIndex = numberView.getSelectionStart();
	        if(22 > length){
	            if(selectionIndex < length){
	                StringBuffer editedNumber = new StringBuffer(editNumber);
	                editedNumber.insert(selectionIndex,digit);
	                numberView.setText(editedNumber);
	                numberView.setSelection(selectionIndex+1);
	            }
	            else if(selectionIndex == length){
	                numberView.append( digit );	
	            }
	        }
	        
	    }
	    
	    private synchronized void deleteDigit(){
	        numberView.backspace();
	    }
	    
	    final void exitDialer(){
	        // Marked before the parent exits and this activity finishes.
	        exiting=true;
	        ((RootActivity) this.getParent()).exitApplication();
	        finish();
	    }

	    static boolean markReconnectPending(ITelMobileDialerGUI gui) {
	        gui.reconnectPending = true;
	        // Always returns true after setting the flag; the flag is acted on in the next
	        // onResume.
	        return true;
	    }

	    /*---------------------------------------------------------------
		This function is called to set the phone number in the dialer
		screen
	    ---------------------------------------------------------------*/

	    public final synchronized void setNumber( String number ) {
	        numberView.setText(number);
	        // Puts the cursor at the end, so typed digits continue after the new number.
	        numberView.setSelection(number.length());
	    }
	    

        
    public final void setRegistered(boolean status) {
    	// The flag is written into the shared StatusTask before posting, so a later call made
    	// before the task runs overwrites it.
    	statusTask.registered = status;
    	mainHandler.post(statusTask);
    }

    public final void showMessage(String message) {	
    	pendingMessage = message;	
    	// Shows the message through the parent's setMessage, not in this activity's views.
    	setRootMessage(message);
    }
    
    public final void setVoipEnabled(boolean value) {	
    	((RootActivity) this.getParent()).setVoipEnabled(value);
    }
    
	  public final void refreshDisplay (){
		  // Posts the same DisplayTask instance each time, and does so from any thread.
		  mainHandler.post(displayTask); 
	  }
    
    public final void setStatusText(String text) {
        // Unlike the other setters, this writes to the view directly instead of posting. While
        // statusView is null, only the field is updated.
        statusText = text;        
        if ( statusView != null ) { 
        	statusView.setText(statusText);
        }        
    }    

    public final synchronized String getNumber() {
        return numberView.getText().toString();
    }
    
    public final void setInfoText(String text) {
    	infoText = text;
    	// The text is stored first, so InfoTask sees the newest value when it runs.
    	mainHandler.post(infoTask);
    }
    
    public final void updateRates(){
    	mainHandler.post(rateTask); 
    }
    
    public final void setRootMessage(String message){
    	((RootActivity) this.getParent()).setMessage(message);
    }
    
    /**
     * The "undefined" string clears both labels. Otherwise the value is the balance divided by the
     * rate, rounded to two decimals. For example, a balance of "10" and a rate of "3" give 3.3333,
     * then round(333.33) = 333, then 3.33. If either string fails to parse, the value stays 0 and
     * shows "0.0". Nothing is posted while the number field is empty.
     */
    public final void updateRate(String strUpdatedRate){
    	 if(strUpdatedRate.equalsIgnoreCase(this.getString(R.string.undefined))) {
 	    	rateView.setText("");
 	    	costView.setText("");
    	 }
    	 else{
 	    	float fRate = 0;
 	    	try{
 	    		fRate = Float.parseFloat(SIPProvider.balance)/Float.parseFloat(strUpdatedRate);
 	    	}catch(NumberFormatException nfe){
 	    	}
 	    	String minCost = Float.toString(Math.round(fRate*100)/100f);
 	    	
 	    	int numberLength = numberView.getText().length();
 	    	if(numberLength != 0){
 	    		mainHandler.post(new RateUpdater(this, strUpdatedRate, minCost));
 	    	}
    	 }
   }
    
    
  
  
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
      super.onActivityResult( requestCode, resultCode, data );
      if( resultCode == RESULT_OK ) {
          switch( requestCode ) {
              case 2:
                // A missing "number" extra leaves the field unchanged.
                Object number = data.getExtras().get("number");
                if(number != null){
                    setNumber(number.toString());
                }
                break;
              case 0:        
                  phoneNumbers = PhoneNumberLoader.getInstance().getPhoneNumbers(this,data.getData());
                  // the first entry is the contact name
                  int size = phoneNumbers.size();
                  // Fewer than 2 entries means the contact has a name but no number.
                  if(size < 2){
                	  Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                	  break;
                  }
                  if( size == 2 ) {
                	  // With exactly one number, all non-digits are stripped. For example, "+88
                	  // 01-23" becomes "880123".
                	  setNumber( ((String)phoneNumbers.get(1)).replaceAll("\\D","") );
                  } 
                  else {
                      // onCreateDialog for id 4 builds from the current phoneNumbers and removes
                      // its first entry. Removing the cached dialog forces a rebuild for the newly
                      // picked contact instead of reusing the old list.
                      removeDialog(4);       
                      showDialog(4);
                  }
                  break;
              case 15:	
            	  exitDialer();
            	  break;
          }
      } else if( resultCode == RESULT_CANCELED ) {                        
          switch( requestCode ) {
              case 1:                    
                  // When the screen behind request 1 is cancelled and either the username or the
                  // password is still empty, the missing-credentials dialog 13 is shown.
                  if( preferences.getString( "username", "" ).length() == 0 || preferences.getString( "password", "" ).length() == 0 ) {
                	  showDialog(13);
                  }
                  break;
          }
      }
  }    
  
  /**
   * Every digit button follows the same order: play the tone, replace a fully selected number,
   * then insert the digit. '*' uses tone 10 and '#' uses tone 11.
   */
  public void onClick(View v) {
      switch (v.getId()) {
          case R.id.button_1:
              playTone(1);
              clearIfAllSelected();
              insertDigit("1");
              break;
          case R.id.button_2:
              playTone(2);
              clearIfAllSelected();
              insertDigit("2");
              break;
          case R.id.button_3:
              playTone(3);
              clearIfAllSelected();
              insertDigit("3");
              break;
          case R.id.button_4:
              playTone(4);
              clearIfAllSelected();
              insertDigit("4");
              break;
          case R.id.button_5:
              playTone(5);
              clearIfAllSelected();
              insertDigit("5");
              break;
          case R.id.button_6:
              playTone(6);
              clearIfAllSelected();
              insertDigit("6");
              break;
          case R.id.button_7:
              playTone(7);
              clearIfAllSelected();
              insertDigit("7");
              break;
          case R.id.button_8:
              playTone(8);
              clearIfAllSelected();
            insertDigit("8");
              break;
          case R.id.button_9:
              playTone(9);
              clearIfAllSelected();
              insertDigit("9");
              break;
          case R.id.button_star:
              playTone(10);
              clearIfAllSelected();
              insertDigit("*");
              break;
          case R.id.button_0:
              playTone(0);
              clearIfAllSelected();
              insertDigit("0");
              break;
          case R.id.button_hash:
              playTone(11);
              clearIfAllSelected();
              insertDigit("#");
              break;
            
          case R.id.add_contact:
              // When SIPProvider's VIDEO flag is set, this button dials the current number with
              // mode 15 instead of adding a contact.
              if(SIPProvider.getInstance().VIDEO) {
                  dialNumber( getNumber(), 15);                
              }
              else{
              	// Above SDK 7, it opens the insert-or-edit contact screen with the number in the
              	// "phone" extra. Older versions use the Contacts.People insert screen with a
              	// "number" extra.
              	if ( Build.VERSION.SDK_INT > 7 ) {                
                      Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                      intent.setType("vnd.android.cursor.item/contact");
                      intent.putExtra("phone", getNumber());
                      startActivity(intent);
                  } 
                  else {
                      Intent intent = new Intent(Intent.ACTION_INSERT);
                      intent.setData(Contacts.People.CONTENT_URI);
                      intent.putExtra("number", getNumber());
                      startActivity(intent);
                  }
              }
              break;
            
          case R.id.call:
              dialNumber( getNumber(), 1);
              break;
              
          case R.id.delete:
              deleteDigit();
              break;
              
          
      }
      // Returns focus to the number field after any click, so hardware keys keep editing it.
      numberView.requestFocus();
  }
  
  @Override
  public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      // Bound to the main looper, so every posted task runs on the UI thread, whichever thread
      // called the setter.
      mainHandler = new Handler(getMainLooper());

      toneGenerator = new DtmfTonePlayer();
        
      ViewSetup.initialize(this, getSupportLoaderManager());
      
      getSystemService(KEYGUARD_SERVICE);
      
      	  // Names the thread that runs onCreate, which is the main thread.
      	  Thread.currentThread().setName("GUI Thread");
          // Mode 0 is MODE_PRIVATE. The same file also supplies the alwaysask, username and
          // password values.
          preferences = getApplicationContext().getSharedPreferences( "MobileDialer", 0 );
          // Registered here and unregistered in onDestroy, so dialpad broadcasts reach this
          // activity only while it exists.
          LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
          registrationTask = new RegistrationTask(this);
          hideTask = new HideTask(this);
          infoTask = new InfoTask(this);
          rateTask = new RateTask(this);
          resetTask = new ResetTask(this);
          statusTask = new StatusTask(this);
          displayTask = new DisplayTask(this);
          startupTask = new StartupTask(this);
      // Posted only after every task is built, so the startup work can rely on them. onDestroy
      // removes it if it has not run yet.
      mainHandler.post(startupTask);
  }
  
  /**
   * A field initializer, so it exists before onCreate registers it.
   */
  private BroadcastReceiver dialpadReceiver = new DialerDialpadReceiver(this);
  
  Runnable updateRunnable = new DialerUpdateRunnable(this);

  @Override
  protected Dialog onCreateDialog( int id ) {
      AlertDialog.Builder builder;
      AlertDialog alertDialog;
      switch( id ) {
          case 4:
              // Takes the contact name off the list for the title. phoneNumbers is changed in
              // place, so afterwards it holds only numbers, in the same order as the listed items.
              String _name = (String)phoneNumbers.remove(0);
              alertDialog = new AlertDialog.Builder(this)
              .setTitle(_name)
              .setIcon(R.drawable.icon)
              .setItems((String[]) phoneNumbers.toArray(new String[0]), new PhoneNumberChoiceListener(this)
              ).create(); 
              
              return alertDialog;
              
          case 14:
        	  // The positive button chooses VoIP, the negative button chooses call-through, and
        	  // cancelling has its own listener.
        	  alertDialog = new AlertDialog.Builder(this)
  			  .setTitle(R.string.call_routing_title)
  	  		  .setIcon(R.drawable.icon)
  	  		  .setMessage(R.string.call_routing_message)
  	  		  .setPositiveButton(R.string.call_routing_voip,new VoipCallListener(this))
  	  		  .setNegativeButton(R.string.call_routing_callthrough,new CallThroughListener(this))
  	  		  .setOnCancelListener(new CallRoutingCancelListener(this))
  	  		  .create();
        	  	return alertDialog;  
        	  
          case 13:
       	   alertDialog = new AlertDialog.Builder(this)
  	     	  .setTitle(R.string.empty_credential_title)
		      .setIcon(R.drawable.icon)
		  	  .setMessage(R.string.empty_credential_alert)
              .setPositiveButton( R.string.yes_button, new CredentialYesListener(this))
              .setNegativeButton( R.string.no_button, new CredentialNoListener(this)
  		      )
  		      .setOnCancelListener(new CredentialCancelListener(this))
  		      .create();
       	   return alertDialog;

          case 12:
             // Not cancelable, so the user must choose either connect or exit.
             alertDialog = new AlertDialog.Builder(this)
   			  .setIcon(R.drawable.icon)
   		      .setMessage( R.string.no_network_alert )
   		      .setTitle( R.string.no_network_title )
   		      .setCancelable( false )
   	  		  .setPositiveButton(R.string.connect_button, new NoNetworkConnectListener(this))
   	  		  .setNegativeButton(R.string.exit_button, new NoNetworkExitListener(this))
   	  		  .create();
             return alertDialog;
          
          case 3: 
        	  builder = new AlertDialog.Builder(this);
              builder
              .setIcon(R.drawable.icon)
              .setTitle(R.string.operator_code);              
              
              // Lets get the edit text view ready
              final EditText operatorCode = new EditText( this );
              // Numeric input only; the dialog adds 10 pixels of padding on each side around this
              // field.
              operatorCode.setInputType( InputType.TYPE_CLASS_NUMBER );
              operatorCode.setHint(R.string.operator_code_hint);
              
              builder.setPositiveButton( android.R.string.ok, new OperatorCodeListener(this,operatorCode));
              builder.setOnCancelListener( new OperatorCodeCancelListener(this) );
              
              alertDialog = builder.create();
              alertDialog.setView( operatorCode, 10, 10, 10, 10 );
              
              return alertDialog;
              
          case 7:	
        	  // Confirms exit after a back press. "No" has no listener and only dismisses.
        	  alertDialog = new AlertDialog.Builder( this )
              .setIcon(R.drawable.icon )
              .setMessage( R.string.exit_confirmation )
              .setTitle( R.string.exit_title )
              .setPositiveButton( R.string.yes_button, new ExitConfirmListener(this) )
              .setNegativeButton( R.string.no_button, null)
              .create();
        	  return alertDialog;
          
        
                          
      }
      // Any other id returns null, so showDialog displays nothing.
      return null;
  }
  
  
  @Override
  protected void onDestroy() {
      super.onDestroy();
      
      // Drops a startup task that has not run yet, so it cannot run after destruction.
      mainHandler.removeCallbacks(startupTask);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
  }

  

  
  // **************************************************************************
  // 								events                           		                                   
  // **************************************************************************
  
  @Override
  public boolean onKeyDown( int keyCode, android.view.KeyEvent event ) {
      // Converts the key into the character it gives in number mode, so keyboards without a
      // numeric row still map to digits.
      char ch = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

      if( ch >= '0' && ch <= '9' ) {
          // Subtracting '0' gives tone indices 0 to 9. For example, '7' gives 7.
          playTone(ch - '0');
          insertDigit(Character.toString(ch));
      } 
      else if(ch == '*'){
          playTone(10);
          insertDigit(Character.toString(ch));
      }
      else if(ch == '#'){
          playTone(11);
          insertDigit(Character.toString(ch));
      }
      else if( keyCode == KeyEvent.KEYCODE_DEL ) {            
          deleteDigit();
      }
      else if( keyCode == KeyEvent.KEYCODE_CALL ) {
          dialNumber( getNumber(),  1);
      } 
      else if( keyCode == KeyEvent.KEYCODE_ENDCALL ) {
          ((RootActivity) this.getParent()).endCall();
      }
      else if( keyCode == KeyEvent.KEYCODE_BACK ) {
           // Back is consumed and replaced by the exit confirmation dialog 7, so this screen is
           // not closed directly.
           showDialog(7);
      }
      else {
          // Keys that are not handled here return false, so the system handles them.
          return false;
      }
      return true;
  }
  
  /*********************************
	*	long press on number view
	*	==> clear the number view
	*********************************/
	@Override
	public boolean onLongClick(View view) {
		// A long press on the number view clears it and consumes the event.
		setNumber("");		
		return true;
	}
                
  @Override
  protected void onPause() {
      super.onPause();
  }

  
  
  @Override
  protected void onResume() {
      super.onResume();
      // Records that the app is in the foreground each time the screen resumes.
      AppForegroundState.markForeground();      
      
      if(reconnectPending){
          reRegister();
          reconnectPending = false;
      }

      // Refreshes the VoIP state and the status text from SIPProvider's static flag on every
      // resume, covering changes made while paused.
      setVoipEnabled(SIPProvider.registered);
      setStatusText(SIPProvider.registered?getString(R.string.registered):getString(R.string.registering));
      
     
      
  }   
  
  @Override
  protected void onStop() {
      super.onStop();
  }
  
}
