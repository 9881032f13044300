package com.example.paymentplugin;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayerActivity;

public class PaymentPlugin  extends UnityPlayerActivity{
	//Package names of superuser apps.
	private static final String 
	APP_NAME_SUPERUSER_1 = "com.noshufou.android.su",
	APP_NAME_SUPERUSER_2 = "eu.chainfire.libsuperuser",
	APP_NAME_SUPERUSER_3 = "eu.chainfire.supersu";
	
	
	private static final int LOCAL_NOTIFICATION_ID = 1;
	private static final int INIT_NOTIFICATION_ID = 2;

	public static PaymentPlugin sInstance;		//The instance of this applicaiton class.
	private static String mGCMRegisterID = "";
	private static int mNotificationID = INIT_NOTIFICATION_ID;

	private Handler mHandler;
	private UnityGooglePlayPaymment mPaymment;
	private String mDialogMessage = "";	//A message to show dialog.
	private String mDialogTitleMessage = "";	//A title message to show dialog.
	private ClipboardManager mClipboardMng = null;
	private String mGCMSenderID = "";		//A sender id of GCM maded by Google Cloud Message


	//When this app was started.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		//Call of super class.

		sInstance = this;						//update instance to this object.
		mHandler = new Handler();
		mPaymment = new UnityGooglePlayPaymment(this);
		mClipboardMng = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	}

	//When this app is restarted.
	@Override
	protected void onResume() {
		super.onResume();
	}

	//When termination of this app.
	@Override
	public void onDestroy(){
		super.onDestroy();
		mPaymment.destroy();
	}

	//Called when the application needs to be finished.
	public void endApplication(){
		finish();
	}

	//A callback for CallStartActivityForResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!mPaymment.handleActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//initialize payment service.
	public void initializePayment(String publickey){
		mPaymment = new UnityGooglePlayPaymment(this);
	}

	//buy.
	public boolean buy(String itemId){
		return mPaymment.buy(itemId);
	}

	//if there is no error, this returns ConstsVariables.GP_REQUEST_COMPLEATE.
	public int getRequest(){
		return mPaymment.getRequest();
	}

	//if there is no error, this returns -1.
	public int getPurchaseState(){
		return mPaymment.getPurchaseState();
	}

	//if there is no error, this returns -1.
	public int getResponseCode(){
		return mPaymment.getResponseCode();
	}

	//restore.
	public boolean restore(){
		return mPaymment.restore(); 
	}

	//get record of receipt data.
	public String getReceipt(){
		return mPaymment.getReceipt();
	}

	//get record of signature data.
	public String getSignedData(){
		return mPaymment.getSignedData();
	}

	//create a product list.
	public void createPriceList(String[] itemIds){
		mPaymment.createPriceList(itemIds);
	}

	//get a value.
	public String getValue(String itemId){
		return mPaymment.getValue(itemId);
	}

	//Request an inventory of the availability of specific products.
	public boolean product(String[] array, int array_length){
		return mPaymment.product(array, array_length);
	}

	//Get a counter of store data for restore.
	public int getRestoreCount(){
		return mPaymment.getRestoreCount();
	}

	//Get a restored product ID.
	public String getRestoreProductId(int i){
		return mPaymment.getRestoreProductId(i);
	}

	//Request consume all of items.
	public void consumeAll(){
		mPaymment.consumeAll();
	}

	//Return a state whether had finished consumption or not.
	//If result is "0", consume all has finished.
	//If result is not "0", this means that "Consume all" is not finished yet.
	public int isFinishedConsume(){
		return mPaymment.isFinishedConsume();
	}

	//Display alert dialog.
	public void alert(String message, String title){
		mDialogMessage = message;
		mDialogTitleMessage = title;
		mHandler.post(new Thread(){
			public void run(){				
				AlertDialog.Builder bld = new AlertDialog.Builder(sInstance);
				bld.setTitle(title);
				bld.setMessage(message);  
				bld.setNeutralButton("OK", null);
				AlertDialog dialog = bld.create();
				dialog.show();

			}
		});
	}

	//Copy string to Android clipboard.
	public void copyClipboard(String str){
		mClipboardMng.setText(str);
	}

	//Return copied string in Android clipboard.
	public String getClipboard(){
		return mClipboardMng.hasText()? mClipboardMng.getText().toString(): "";
	}

	//Initialize push notification with GCM.
	public void initNotification(String sender_id){
		mGCMSenderID = sender_id;
	}

	public void register(){
		GCMRegistrar.register(this, mGCMSenderID);
	}

	public void unregister(){
		GCMRegistrar.unregister(this);
	}

	//Get registered GCM ID.
	public String getRegisterID(){
		return mGCMRegisterID;
	}

	public static void setRegisterID(String new_id){
		mGCMRegisterID = new_id;
	}

	//Receive notification when new message got.
	public static void receiveNotification(Context c, Intent intent, Boolean is_local){
		NotificationManager mng = (NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
		Intent appIntent =new Intent();    
		appIntent.setClassName(c.getPackageName(),"com.example.paymentplugin.PaymentPlugin"); 
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, appIntent, 0); 
		Bundle bundle = intent.getExtras();										 

		Notification notif = new Notification();
		notif.icon = com.example.paymentplugin.R.drawable.ic_launcher;      //title icon
		notif.tickerText = bundle.getString("title");							//a short title shown on the notification bar
		notif.setLatestEventInfo(c,
				bundle.getString("title"),			//title message 
				bundle.getString("message"),  		//message 
				contentIntent);

		if(is_local){
			mng.notify(LOCAL_NOTIFICATION_ID, notif); 
		}else{
			mng.notify(mNotificationID, notif);			//Show notifications.
			addGCMID();									//Add a CMG Notification ID.
		}
	}

	//Add GCM notification ID. If ID is limited, this return 2.
	static void addGCMID(){
		mNotificationID = (++mNotificationID > 999999)? INIT_NOTIFICATION_ID: mNotificationID;
	}
	
	// Code for rooted-device detection.
		public boolean isRogueDevice(){
		       
		        try {
		        getPackageManager().getApplicationInfo(APP_NAME_SUPERUSER_1, 0);
		        return true;
		        } catch (PackageManager.NameNotFoundException  e) {
		        }catch (Exception ex){
		        }
		       
		        try {
		        getPackageManager().getApplicationInfo(APP_NAME_SUPERUSER_2, 0);
		        return true;
		        } catch (PackageManager.NameNotFoundException  e) {
		        }catch (Exception ex){
		        }
		       
		        try {
		        getPackageManager().getApplicationInfo(APP_NAME_SUPERUSER_3, 0);
		        return true;
		        } catch (PackageManager.NameNotFoundException  e) {
		        }catch (Exception ex){
		        }
		       
		        return false;
		}

}
