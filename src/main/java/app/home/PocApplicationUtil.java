/*
 * Checks runtime permissions on an Activity and asks for the missing ones. Each check returns true
 * on API 22 or lower, or when every permission it covers is already granted. Otherwise it starts a
 * system request and returns false, so the caller must carry on from the activity's
 * permission-result callback. The request codes are 201 for accounts, 301 for camera, 123 for the
 * intro batch and, by default, 102 for storage.
 */
package app.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

import app.dialog.SafeDialogBuilder;
import app.util2.DebugLog;
import app.util2.AppUtils;
import androidx.core.app.ActivityCompat;

public class PocApplicationUtil {
	String tag = "PocApplicationUtil";
	Activity activity;
	public static final int REQ_PERMISSION_LOC_MAP = 3; // 요청하는 권한의 식별코드

	public PocApplicationUtil(Activity activity) {
		new SafeDialogBuilder(activity);
		this.activity = activity;
	}

	/**
	 * The context must be an Activity; any other Context makes this cast throw ClassCastException.
	 */
	public PocApplicationUtil(Context context) {
		this.activity = (Activity) context; // the permission checks and requests need the activity
		new SafeDialogBuilder(context);
	}
	
	public void setStatusinit(){}	

	@SuppressLint("NewApi")
	public boolean checkAccountPermission(){
		//권한 ACCOUNT
		DebugLog.logInfo(tag, "Check permission GET_ACCOUNTS");
		// Runtime permissions begin at API 23. On 22 and below the grant is made at install, so
		// nothing is checked and true is returned.
		if(AppUtils.getSdkVersion()>Build.VERSION_CODES.LOLLIPOP_MR1){
			if(activity.checkSelfPermission("android.permission.GET_ACCOUNTS")!= PackageManager.PERMISSION_GRANTED) {
				DebugLog.logInfo(tag, "GET_ACCOUNTS permission is not granted and this is First request ACCOUNTS permission");
				// false means a request is now pending, and the user's answer comes back later
				// under code 201.
				activity.requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"},201);
				return false;
			} else {
				DebugLog.logInfo(tag, "GET_ACCOUNTS permission is granted");
				return true;
			}
		} else {
			DebugLog.logInfo(tag, "This device no have to check permission. SDK : "+AppUtils.getSdkVersion());
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	public boolean checkCameraPermission(){
		//권한 CAMERA
		DebugLog.logInfo(tag, "Check permission CAMERA");
		if(AppUtils.getSdkVersion()>Build.VERSION_CODES.LOLLIPOP_MR1){
			if(activity.checkSelfPermission("android.permission.CAMERA")!= PackageManager.PERMISSION_GRANTED) {
				DebugLog.logInfo(tag, "GET_ACCOUNTS permission is not granted and this is First request ACCOUNTS permission");
				activity.requestPermissions(new String[]{"android.permission.CAMERA"},301);
				return false;
			} else {
				DebugLog.logInfo(tag, "GET_ACCOUNTS permission is granted");
				return true;
			}
		} else {
			DebugLog.logInfo(tag, "This device no have to check permission. SDK : "+AppUtils.getSdkVersion());
		}
		return true;
	}

	/**
	 * 필요한 permission list 한번에 요청
	 */
	@SuppressLint("NewApi")
	public boolean checkIntroPermission(){
		// Only the permissions still missing go into the list, and all of them are requested in
		// one call under code 123. Example: camera granted and both storage permissions missing
		// gives a request for WRITE then READ, and the method returns false. With none missing it
		// returns true and no dialog appears.
		if(AppUtils.getSdkVersion()>Build.VERSION_CODES.LOLLIPOP_MR1){
			ArrayList<String> permList = new ArrayList<String>();
			if(activity.checkSelfPermission("android.permission.CAMERA")!= PackageManager.PERMISSION_GRANTED) {
				permList.add("android.permission.CAMERA");
			}

			if(activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
				permList.add("android.permission.WRITE_EXTERNAL_STORAGE");
			}

			if(activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
				permList.add("android.permission.READ_EXTERNAL_STORAGE");
			}

			String[] permNeeded = new String[permList.size()];
			if(permNeeded.length > 0){
				permList.toArray(permNeeded);
				ActivityCompat.requestPermissions(activity, permNeeded, 123);
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	public boolean checkStoragePermission(){
		// Storage check under the default request code 102.
		return checkStoragePermission(102);
	}

	@SuppressLint("NewApi")
	public boolean checkStoragePermission(int requestCode){
		//권한 WRITE_STORAGE
		DebugLog.logInfo(tag, "Check permission WRITE_EXTERNAL_STORAGE");
		if(AppUtils.getSdkVersion()>Build.VERSION_CODES.LOLLIPOP_MR1){
			ArrayList<String> permList = new ArrayList<String>();

			if(activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
				permList.add("android.permission.WRITE_EXTERNAL_STORAGE");
			}

			if(activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
				permList.add("android.permission.READ_EXTERNAL_STORAGE");
			}

			String[] permNeeded = new String[permList.size()];
			if(permNeeded.length > 0){
				permList.toArray(permNeeded);
				// Pending request under the caller's code (102: file upload, 103: image download).
				ActivityCompat.requestPermissions(activity, permNeeded, requestCode);
				return false;
			} else {
				return true;
			}
		}
		return true;
	}	
}
