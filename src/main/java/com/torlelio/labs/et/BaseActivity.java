/*
 * Applies the user's chosen interface language when the activity is created, and wraps runtime
 * permission requests so that each request gets its own callback. onCreate calls updateLanguage.
 * It reads the "preferences_language" preference, uses the device language when the value is
 * "automatic", applies that locale to the resources configuration, and caches the applied language
 * code in the language field for getLanguageSuffix. requestPermissions stores each callback in a
 * map under a rotating request code. onRequestPermissionsResult removes that callback and invokes
 * it. requestPermissionOrRun builds on these two methods to run either an allow action or a deny
 * action.
 */
package com.torlelio.labs.et;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BaseActivity extends Activity {
	protected static final String PREF_PERMISSIONS_DIALOG_SHOWED_KEY = "permissionsShowed";
	protected static final String PREF_PERMISSIONS_ACCEPTED_KEY = "permissionsAccepted";

	/**
	 * Holds the language code read back from the applied configuration by updateLanguage. It is
	 * null until onCreate has run, so getLanguageSuffix must not be called before then.
	 */
	protected String language;

	/**
	 * Request codes cycle from 0 to 1023; after code 1023 the next code is 0. If a request is
	 * still waiting when its code comes round again, its callback is replaced in the map.
	 */
	private static final int MAX_PERMISSION_REQUEST_CODE = 1024;
	private int nextPermissionRequestCode;
	private Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();

	public interface PermissionCallback {
		void onRequestPermissionResult(String[] permissions, int[] grantResults);
	}

	/**
	 * Returns the given code; when the code is null, it reads the stored preference instead. The
	 * value "automatic" maps to the device locale's language, for example "de" on a device set to
	 * German.
	 */
	private String getLanguage(String languageCode) {
		// Read the language from preferences when none is given
		if (languageCode == null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			languageCode = sharedPref.getString("preferences_language", "automatic");
		}
		return languageCode.equals("automatic") ? Locale.getDefault().getLanguage() : languageCode;
	}

	private void setLanguage(String languageCode) {
		Locale locale = new Locale(languageCode);
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		// Updates the base context's resources so that strings loaded afterwards use the new
		// locale.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	protected void updateLanguage() {
		setLanguage(getLanguage(null));
		language = getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Returns an empty suffix for "en" and the upper-case code for any other language, for example
	 * "fr" gives "FR".
	 */
	protected String getLanguageSuffix() {
		if (language.equals("en")) {
			return "";
		}

		return language.toUpperCase();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// Fix the position of the dialog's buttons
		if (dialog instanceof AlertDialog) {
			Utils.fixAlertDialogButtonsPosition((AlertDialog) dialog);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateLanguage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected boolean isPermissionGranted(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	protected void requestPermissions(PermissionCallback permissionCallback, String... permissions) {
		int permissionRequestCode = nextPermissionRequestCode;
		permissionCallbacks.put(permissionRequestCode, permissionCallback);
		nextPermissionRequestCode = (nextPermissionRequestCode + 1) % MAX_PERMISSION_REQUEST_CODE;
		ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Removing the entry keeps the map from growing. A code that was not issued by
		// requestPermissions finds no callback and is ignored.
		PermissionCallback permissionCallback = permissionCallbacks.remove(requestCode);
		if (permissionCallback != null) {
			permissionCallback.onRequestPermissionResult(permissions, grantResults);
		}
	}

	/**
	 * If the permission is already granted, runs allowCallback at once and returns true. Otherwise
	 * returns false, and one of the two callbacks runs later, once per matching entry in the
	 * result. A null callback is skipped.
	 */
	protected boolean requestPermissionOrRun(final String permission, final Runnable allowCallback, final Runnable disallowCallback) {
		if (isPermissionGranted(permission)) {
			if (allowCallback != null) {
				allowCallback.run();
			}
			return true;
		}

		requestPermissions(new PermissionCallback() {
			@Override
			public void onRequestPermissionResult(String[] permissions, int[] grantResults) {
				// The loop stops at the shorter array's length, so an empty result runs neither
				// callback.
				for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
					if (permissions[i].equals(permission)) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							if (allowCallback != null) {
								allowCallback.run();
							}
						} else {
							if (disallowCallback != null) {
								disallowCallback.run();
							}
						}
					}
				}
			}
		}, permission);

		return false;
	}
}
