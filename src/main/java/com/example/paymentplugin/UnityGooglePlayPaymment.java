package com.example.paymentplugin;

import static com.example.paymentplugin.ConstsVariables.*;

import android.app.Activity;
import android.content.Intent;

import com.example.paymentplugin.util.IabHelper;
import com.example.paymentplugin.util.IabResult;
import com.example.paymentplugin.util.Inventory;
import com.example.paymentplugin.util.Purchase;

public class UnityGooglePlayPaymment {
	//About In-app billing.
	IabHelper mHelper;
	static final int RC_REQUEST = 10001;			//A request code for the purchase flow.
	public String mSignature = "";					//Recept data signature.
	public String mReceipt = "";					//Recept and other original data.
	private int mRequestState = GP_REQUEST_COMPLEATE;	//A state for making request.
	private int mResponseState = GP_ERROR_NONE;			//A state for response.
	final String PAYLOAD_SIGNETURE = "FeXtbwdJEqqDigurPCy85h4yHPQQxBK7";		//A developer payload for Google In-app billing.
	private Activity mParentActivity;

	private String[] mRestoredIDs;

	// A class object that is called when the inventory information has been loaded.
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Does not have information on the product is now in inventory.
			if ( result.isFailure() ) {
				// Set the error code of the transaction failed.    
				mRequestState = GP_REQUEST_ERROR;
			}
		}
	};

	//A class object that is called when the purchase has finished successfully or not.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Is a purchase request failed.
			if (result.isFailure()) {
				mRequestState = GP_REQUEST_ERROR;
				switch(result.getResponse()){
				case IabHelper.IABHELPER_USER_CANCELLED:
				case 1:		//When Purchase was cancelled such as tapping "return of Backkey button" on purchase dialog.
					mResponseState = GP_ERROR_CANCELLED;		//The state was set to cancelled buying.
					break;
				case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
					mResponseState = GP_ERROR_NOT_ARROWED;
					break;
				case 4:
					mResponseState = GP_ERROR_INVALID_ITEM;
					break;
				case 5:
					mResponseState = GP_ERROR_CLIENT_INVALID;
					break;
				case 7:		//The item is already owned.
					mRequestState = GP_REQUEST_RESTORE;
					mResponseState = GP_ERROR_NONE;
					break;
				default:		//Other errors
					mResponseState = GP_ERROR_UNKNOWN;
					break;

				}
			}else{
				//Successed
				mRequestState = GP_REQUEST_COMPLEATE;
				mResponseState = GP_ERROR_NONE;
				//Get the recept data.
				mReceipt = purchase.getOriginalJson();			//The original JSON data.
				mSignature = purchase.getSignature();			//The signature.
				//check signature with developer.
				if(!verifyDeveloperPayload(purchase)){
					mRequestState = GP_REQUEST_ERROR;
					mResponseState = GP_ERROR_RECEIPT_INVALID;
				}
			}
		}
	};

	//A class object that is called when the purchase has consumed.
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
			new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Successful consumption.
			if ( result.isSuccess() ) {
				mRequestState = GP_REQUEST_COMPLEATE;
			}else {
				mRequestState = GP_REQUEST_ERROR;
				mResponseState = GP_ERROR_UNKNOWN;
			}                
		}
	};

	//Constructor of UnityGooglePlayPaymment class.
	public UnityGooglePlayPaymment(Activity activity) {
		//make a settings for in-App billing.
		mParentActivity = activity;
		mHelper = new IabHelper(mParentActivity);
		mHelper.enableDebugLogging(false);

		//Start setting up in-app billing.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				//It is not possible to connect to Google Play.
				if (!result.isSuccess()) {
					return;
				}
				//Loading information on the product.
				mHelper.queryInventoryAsync(mGotInventoryListener);         	
			}
		});
	}

	//Handles an activity result. 
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	//Verifies the developer payload of a purchase.
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		//check with token.
		return (payload.equals(PAYLOAD_SIGNETURE));       
	}

	//Cleans up the billing helper.
	public void destroy() {
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}  

	//purchase with setting of parent activity.
	public  boolean buy(String itemId){  
		if (mRequestState != GP_REQUEST_WAIT) {
			mRequestState = GP_REQUEST_WAIT;
			mHelper.launchPurchaseFlow(mParentActivity, itemId, RC_REQUEST, mPurchaseFinishedListener, PAYLOAD_SIGNETURE);
			return true;
		}else{
			return false;
		}
	}  

	//Return response state of current Request.
	public int getRequest(){  
		return mRequestState;
	}  

	//Return response state of current Response.
	public int getPurchaseState(){  
		return mResponseState;
	}  

	//Return response state of current Response.
	public int getResponseCode(){  
		return mResponseState;
	}  

	//Restore from the remaining records.
	public boolean restore(){
		mRestoredIDs = mHelper.getRestoreData(mParentActivity.getPackageName());
		if(mRestoredIDs == null){
			mRequestState = GP_REQUEST_ERROR;
			mResponseState = GP_ERROR_NONE;
			return false;
		}else{
			mRequestState = GP_REQUEST_RESTORE;
			mResponseState = GP_ERROR_NONE;
			return true;
		}
	}

	//Return response state of restore.
	public int getRestoreResponseCode(){
		return mResponseState;
	}

	//Send a request for the purchase of the data.
	public boolean product(String[] itemsArray, int itemsArrayLength){ 
		boolean ret = (mRequestState != GP_REQUEST_WAIT);
		// Complete a response to the query.
		if (ret){
			mRequestState = GP_REQUEST_COMPLEATE;
			mResponseState = GP_ERROR_NONE;
		}
		return ret;
	}

	// Get data from the recept. 
	public String getReceipt(){
		loadPaymentData();
		return mReceipt;
	}

	// Get signature data from the recept. 
	public String getSignedData(){
		loadPaymentData();
		return mSignature;  
	}

	//get custom parameter.
	public String getValue(String itemId) {
		return mHelper.getSkuItemValue(itemId);
	}

	//create a stock list.
	public void createPriceList(String[] itemsArray) {
		mRequestState = GP_REQUEST_WAIT;
		mHelper.createSkuValueList(itemsArray, mParentActivity.getPackageName());
		mRequestState = GP_REQUEST_COMPLEATE;
		mResponseState = GP_ERROR_NONE;
	}    

	//Get a counter of store data for restore.
	public int getRestoreCount() {
		return (mRestoredIDs == null)? 0: mRestoredIDs.length;
	}

	//Get a restored product ID.
	public String getRestoreProductId(int i) {
		return ((mRestoredIDs == null) || (mRestoredIDs.length <= i))? "": mRestoredIDs[i];
	}

	//Request consume all of items. 
	public void consumeAll(){
		mHelper.consumeAll(mParentActivity.getPackageName());
	}

	//Request consume the item of a specific ID.
	public void consume(String token){
		mHelper.consume(mParentActivity.getPackageName(), token);
	}

	//Result -->0: "Consume all" was executed and finished.
	//Result -->-1: "Consume all" is not finished yet.
	public int isFinishedConsume(){
		return (mHelper.isFinishedConsumeAll(mParentActivity.getPackageName()))? 0: -1;
	}

	//Load datas of recept.
	public void loadPaymentData(){
		String[] payment_info = mHelper.getReceiptData(mParentActivity.getPackageName());
		if(payment_info != null){
			mReceipt = payment_info[0];
			mSignature = payment_info[1];
		}else{
			mReceipt = "";
			mSignature = "";
		}
	}
}
