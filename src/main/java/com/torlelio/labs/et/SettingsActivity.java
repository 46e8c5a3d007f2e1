/*
 * Settings screen that loads its preference entries, applies the chosen interface language to the
 * app's resources and runs an unlock flow. Changing the language updates the locale, sets a result
 * for the calling screen and rebuilds the preference list so every title is reloaded. Unlocking
 * goes from a Google account chooser to a key dialog, then to a KeyModuleTask run through a
 * TaskManager, whose completion shows the outcome in a toast. The account name and any running
 * task are carried across recreation through the saved state and the retained non-configuration
 * instance.
 */
package com.torlelio.labs.et;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Preference keys; they must match the keys in R.xml.preferences, because init looks each one
     * up with findPreference and uses the result without a null check.
     */
    public static String PREFERENCES_LANGUAGE = "preferences_language";
    public static String PREFERENCES_NOTIFICATIONS = "preferences_notifications";
    public static String PREFERENCES_NOTIFICATIONS_TIME = "preferences_notifications_time";
    private static String PREFERENCES_UNLOCK = "preferences_unlock";
    private static String PREFERENCES_PRIVACY_POLICY = "preferences_privacyPolicy";

    public static String PRIVACY_POLICY_PAGE = "https://vendor.example/privacy-policy.html";

    /**
     * Request code that lets onActivityResult tell the account chooser's result apart from any
     * other result.
     */
    private static int ACCOUNT_REQUEST_CODE = 5500;
    /**
     * Account picked in the chooser, or a random 32-character hex string when none was given; it
     * is passed with the key to KeyModuleTask.
     */
    protected String accountName;
    private static String ACCOUNT_NAME_SAVE_KEY = "accountName";
    protected AlertDialog enterKeyDialog;
    private TaskManager taskManager;
    /**
     * Task run by taskManager; set when it is started or restored, and cleared by the completion
     * or cancel callback.
     */
    private ITask currentTask;
    private ListPreference listPreference;

    /**
     * Result intent for the caller, created on the first language change and reused after that.
     */
    private Intent resultData;

    /**
     * Resolves the language code to apply: the value just chosen, else the stored preference, else
     * "automatic". "automatic" becomes the device locale's language, so on a German device it
     * yields "de".
     */
    private String getLanguage(String valueFromChoose)
    {
        String language;
        if (valueFromChoose != null)
            language = valueFromChoose;
        else
            language = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(PREFERENCES_LANGUAGE, "automatic");
        if (language.equals("automatic"))
            language = Locale.getDefault().getLanguage();
        return language;
    }

    private void setLanguage(String language)
    {
        Locale locale = new Locale(language);
        Configuration config = getResources().getConfiguration();
        config.locale = locale;
        // Updates the base context's resources in place, so strings and layouts loaded afterwards
        // use the new language; views that are already built keep their text.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful chooser result goes on, so a cancelled chooser ends the unlock flow
        // with no message; a missing intent counts as no account name.
        if (requestCode == ACCOUNT_REQUEST_CODE && resultCode == RESULT_OK) {
            onAccountNameObtained(data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the preference screen and wires its listeners. It runs from onCreate and again after
     * each language change, once the screen has been emptied, so the entries are inflated in the
     * new locale.
     */
    @SuppressWarnings("deprecation")
    private void init() {
        addPreferencesFromResource(R.xml.preferences);

        setContentView(R.layout.activity_settings);
        listPreference = (ListPreference)findPreference(PREFERENCES_LANGUAGE);
        // The summary shows the label of the chosen entry, taken from resources in the current
        // locale.
        listPreference.setSummary(listPreference.getEntry());
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The result intent is created only once. The caller then gets RESULT_OK with a
                // true flag under the key String.valueOf(MainActivity.SETTINGS_REQUEST).
                if (resultData == null)
                {
                    resultData = new Intent();
                    resultData.putExtra(String.valueOf(MainActivity.SETTINGS_REQUEST), true);
                    setResult(RESULT_OK, resultData);
                }
                // The new language is applied before the rebuild so that init reloads the titles
                // with it.
                setLanguage(getLanguage(newValue.toString()));
                // Emptying the screen first keeps init from adding a second copy of every entry.
                getPreferenceScreen().removeAll();
                // Storing the value before init lets the newly inflated ListPreference read it
                // back, so its summary shows the new choice.
                listPreference.setValue(newValue.toString());
                init();
                return true;
            }
        });
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(PREFERENCES_NOTIFICATIONS);
        checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only switching off acts here, by telling NotificationHelper to disable
                // notifications; switching on just stores the value because true is returned.
                if (!(boolean)newValue)
                    NotificationHelper.disableNotification(getApplicationContext());
                return true;
            }
        });
        Preference preference = findPreference(PREFERENCES_UNLOCK);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The chooser lists only accounts of type com.google, and the pick arrives in
                // onActivityResult.
                Intent intent = AccountManager.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, false, null, null, null, null);
                try {
                    startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
                } catch (Exception e) {
                    onAccountNameObtained(null);
                }
                return true;
            }
        });
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // A value set on this entry is treated as an unlock key; returning false keeps it
                // out of the stored preferences.
                if (value != null) {
                    String key = String.valueOf(value);
                    onUnlockKeyObtained(key);
                }
                return false;
            }
        });
        Preference privacy_policyPreference = findPreference(PREFERENCES_PRIVACY_POLICY);
        privacy_policyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_PAGE));
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Falls back to a UUID with its dashes removed when the name is null or empty, then asks for
     * the key.
     */
    protected void onAccountNameObtained(String name) {
        accountName = TextUtils.isEmpty(name) ? UUID.randomUUID().toString().replace("-", "") : name;
        showEnterKeyDialog();
    }

    protected void showEnterKeyDialog() {
        // The dialog's only view; the OK handler reads its text when the button is pressed.
        final EditText unlockKeyEditText = new EditText(this);
        enterKeyDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.preferences_unlockTitle)
                .setView(unlockKeyEditText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String key = unlockKeyEditText.getText().toString();
                        onUnlockKeyObtained(key);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
        enterKeyDialog.show();
        // Called after show, because an AlertDialog creates its buttons only when it is shown.
        Utils.fixAlertDialogButtonsPosition(enterKeyDialog);

    }

    protected void onUnlockKeyObtained(String key) {
        // A key is accepted only if it is non-empty and holds nothing but ASCII letters and
        // digits: "AB12" starts a KeyModuleTask, while "AB-12" or "" shows the error toast.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        if (key != null && key.length() != 0 && !pattern.matcher(key).find()) {
            currentTask = new KeyModuleTask(this, key, accountName);
            taskManager.startTask(currentTask);
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.key_key_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The locale is set before init so the preference titles inflate in the chosen language.
        setLanguage(getLanguage(null));
        init();
        // Restores the account chosen before recreation, so a key entered after a rotation still
        // goes with it.
        if (bundle != null && accountName == null) {
            accountName = bundle.getString(ACCOUNT_NAME_SAVE_KEY);
        }
        taskManager = new TaskManager(this, new ITaskProgressListener() {
            @Override
            public void onComplete(TaskResult result) {
                // Only KeyModuleTask outcomes are shown, as either the result text or the error;
                // in both cases the task reference is dropped.
                if (currentTask instanceof KeyModuleTask) {
                    if (result.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), result.getResult().toString(), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), result.getError(), Toast.LENGTH_LONG).show();
                    }
                }
                currentTask = null;
            }

            @Override
            public void onCancel() {
                currentTask = null;
            }

            @Override
            public void onProgress(String message, Integer percent) {
            }
        }, true);

        // A task kept by the previous instance is reattached so that its remaining callbacks reach
        // this activity's manager.
        if (getLastNonConfigurationInstance() != null) {
            currentTask = (ITask)getLastNonConfigurationInstance();
            taskManager.handleRetainedTask(currentTask);
        }
    }

    @Override
    protected void onDestroy() {
        // The key dialog is closed together with the activity; any exception thrown by dismiss is
        // ignored.
        if (enterKeyDialog != null) {
            try {
                enterKeyDialog.dismiss();
            } catch (Throwable e) {
            }
            enterKeyDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so that onCreate can bring the account back after recreation.
        outState.putString(ACCOUNT_NAME_SAVE_KEY, accountName);

        // Only the dialog is closed and the task keeps running; the next progress report shows a
        // dialog again from the recreated activity's manager.
        if (taskManager != null && taskManager.isWorking())
            taskManager.dismissDialog();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the task from this manager before handing it over, so its callbacks stop
        // reaching the instance being destroyed; returns null when no manager exists.
        if (taskManager != null) {
            taskManager.retainTask();
            return currentTask;
        }
        return null;
    }
}
