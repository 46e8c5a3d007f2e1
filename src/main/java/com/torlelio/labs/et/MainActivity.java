/*
 * Home screen that shows a logo and a five-entry menu and opens the matching screen for a tapped
 * entry. It also owns the process-wide database helper that callers get through getDBHelper.
 * onCreate sets the logo, with a downsampled fallback, opens the database, builds the menu,
 * refreshes the daily special-offer state and asks for the notifications permission, and onResume
 * reschedules the reminder. A back press can show a rating prompt first. Both dialogs are built on
 * demand by onCreateDialog through showDialog and are dismissed on pause, and the shared helper is
 * closed when this activity is destroyed.
 */
package com.torlelio.labs.et;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/* Main activity */
public class MainActivity extends BaseActivity {
    /**
     * RATE_DIALOG and DATABASE_ERROR_DIALOG are showDialog IDs. SETTINGS_REQUEST is a request
     * code, so it can share the value 1 with a dialog ID without clashing.
     */
    public static final int RATE_DIALOG = 2;
    public static final int DATABASE_ERROR_DIALOG = 1;
    /**
     * Besides the request code, String.valueOf of this value, "1", is the boolean extra that
     * Settings sets to ask for a menu refresh.
     */
    public static final int SETTINGS_REQUEST = 1;
    /**
     * A single helper is shared by every caller of getDBHelper and is replaced lazily when it is
     * missing or its database is closed.
     */
    private static DBHelper dbHelper = null;

    public static final String ALL_COURSES_ID = "all";
    public static final String[] RESOURCES_SERVERS_LIST_ADDRESSES =
    {
            "https://resources-host.example/eTeacher/slist.txt",
            "https://pastebin.com/raw/PASTE_ID"
    };

    public static final String[] DEFAULT_RESOURCES_SERVERS =
            {
                    "https://resources-host.example/eTeacher/"
            };

    public static final String[] SPECIAL_OFFER_ADDRESSES =
            {
                    "https://resources-host.example/eTeacher/offer.txt"
            };

    public static final String PREFERENCES_NAME = "eTeacherPreferences";
    public static final String LANGUAGE_EN = "en";
    public static final String DAY_YEAR_PREF_KEY = "dayYear";

    /**
     * The old helper is closed before a new one is made. If opening fails with an IOException or
     * SQLiteException, the new helper is still returned, and the error dialog appears only when
     * the caller is a MainActivity. Other callers get the helper back without any signal.
     */
    public static DBHelper getDBHelper(Context context) {
        if ((dbHelper == null) || (!dbHelper.isDBOpen())) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            dbHelper = new DBHelper(context);
            try {
                dbHelper.openDatabase();
            }
            catch (IOException e) {
                if (context instanceof MainActivity) {
                    ((MainActivity)context).showDialog(DATABASE_ERROR_DIALOG);
                }
            }
            catch (SQLiteException e) {
                if (context instanceof MainActivity) {
                    ((MainActivity)context).showDialog(DATABASE_ERROR_DIALOG);
                }
            }
        }
        return dbHelper;
    }

    /**
     * Converts a dimension resource from pixels to sp by dividing by scaledDensity; for example,
     * 32 px at a scaledDensity of 2.0 gives 16.
     */
    public static float getDimensionInSp(int dimensionResID, Context context) {
        return context.getResources().getDimension(dimensionResID) /
                context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Converts a dimension resource from pixels to dp by dividing by density; for example, 48 px
     * at a density of 3.0 gives 16.
     */
    public static float getDimensionInDp(int dimensionResID, Context context) {
        return context.getResources().getDimension(dimensionResID) /
                context.getResources().getDisplayMetrics().density;
    }

    // Main list
    private ListView mainListView;
    private ArrayAdapter<Item> adapter;
    private Item[] items;


    /**
     * One menu entry: string resource IDs for its title and description, plus a numeric value that
     * picks both its icon file and the screen it opens.
     */
    private class Item {
        private int nameResID;
        private int descriptionResID;
        private int value;

        public Item(int name, int description, int value) {
            this.nameResID = name;
            this.descriptionResID = description;
            this.value = value;
        }

        public int getNameResID() {
            return nameResID;
        }

        public int getDescriptionResID() {
            return descriptionResID;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Inflates item_main rows and reuses recycled rows through a ViewHolder kept in each row's
     * tag, so child views are looked up only once per row.
     */
    private static class ItemArrayAdapter extends ArrayAdapter<Item> {
        private LayoutInflater inflater;
        private MainActivity mainActivity;

        public ItemArrayAdapter(MainActivity context, Item[] objects) {
            super(context, R.layout.item_main, R.id.main_itemName, objects);
            inflater = LayoutInflater.from(context);
            mainActivity = context;
        }

        private class ViewHolder {
            private ImageView image;
            private TextView name;
            private TextView description;

            public ViewHolder(ImageView image, TextView name, TextView description) {
                this.image = image;
                this.name = name;
                this.description = description;
            }

            public ImageView getImage() {
                return image;
            }

            public TextView getName() {
                return name;
            }

            public TextView getDescription() {
                return description;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            Item item = this.getItem(position);
            // A null convertView means a fresh row, which is inflated and given a new holder; a
            // recycled row already carries its holder in the tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_main, parent, false);
                ImageView img = view.findViewById(R.id.main_itemImage);
                TextView name = view.findViewById(R.id.main_itemName);
                TextView description = view.findViewById(R.id.main_itemDescription);
                holder = new ViewHolder(img, name, description);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            // If the activity's language field no longer matches the current configuration's
            // language, updateLanguage runs before any text is bound.
            if (!mainActivity.language.equals(
                    mainActivity.getResources().getConfiguration().locale.getLanguage())) {
                mainActivity.updateLanguage();
            }

            // Usable width is the list width minus the list's and the row's left and right
            // padding. For example, a width of 1080 with 16 px on each of those four sides leaves
            // 1016, and the icon gets 20% of that, 203 px.
            int parentContentWidth = parent.getWidth() - parent.getPaddingLeft() -
                    parent.getPaddingRight() - view.getPaddingLeft() -
                    view.getPaddingRight();
            // Before the list is laid out its width can be 0, which makes this negative; the row
            // is then returned without an icon or text.
            if (parentContentWidth < 0) {
                return view;
            }

            ViewGroup.LayoutParams params = holder.getImage().getLayoutParams();
            params.width = (int)(parentContentWidth * 0.2);
            // The icon file is named after the entry's value, so value 3 loads icons/main/3.png;
            // if the asset is missing, the IOException is caught and the image is left as it was.
            String iconPath = "icons/main/" + item.getValue() + ".png";
            try (InputStream is = mainActivity.getAssets().open(iconPath)) {
                holder.getImage().setImageDrawable(Drawable.createFromStream(is, null));
            } catch (IOException e) {
            }

            holder.getName().setText(item.getNameResID());
            holder.getDescription().setText(item.getDescriptionResID());

            return view;
        }
    }

    /**
     * Builds a dialog the first time showDialog is called with its ID. Every button and cancel
     * path finishes the activity, because the rating prompt comes from a back press and the
     * database error leaves nothing usable.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case RATE_DIALOG:
                rateDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.main_rateTitle)
                        .setMessage(R.string.main_rateMessage)
                        .setPositiveButton(R.string.main_ratePositive, new
                                DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The store link is built from this app's package name and is
                                // started only if some installed activity can handle it; the
                                // activity finishes either way.
                                final String appPackageName = getApplicationContext().getPackageName();
                                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                                    startActivity(goToMarket);
                                }
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.main_rateNegative, new
                                DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining clears the stored flag, so later back presses skip the
                                // prompt and leave directly.
                                getDBHelper(MainActivity.this).getDBSelect().setShowRateRequest(false);
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
                return rateDialog;
            case DATABASE_ERROR_DIALOG:
                dbDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.main_dbErrorTitle)
                        .setMessage(R.string.main_dbErrorMessage)
                        .setNeutralButton(R.string.main_dbErrorButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
                return dbDialog;
        }
        // IDs other than the two handled here fall through to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * The built dialogs are kept so onPause can dismiss them.
     */
    private AlertDialog dbDialog;
    private AlertDialog rateDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The menu is redrawn only when Settings returned with the "1" extra set to true;
        // invalidateViews rebinds the rows, and that rebinding makes getView recheck the language.
        if ((requestCode == SETTINGS_REQUEST) && (data != null) &&
                data.getBooleanExtra(String.valueOf(SETTINGS_REQUEST), false)) {
            mainListView.invalidateViews();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void prepareMainList() {
        mainListView = findViewById(R.id.main_list);

        mainListView.setOnItemClickListener
                (new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemClicked,
                                            int position, long id) {
                        // The tapped entry's value is compared with each integer string resource
                        // in turn; a value that matches none of them does nothing.
                        Item item = adapter.getItem(position);
                        if (item.getValue() == Integer.parseInt(
                                getResources().getString(R.string.main_courses_topics_int))) {
                            Intent intent = new Intent(MainActivity.this, CoursesActivity.class);
                            intent.putExtra("CourseType", Course.COURSE_TYPE_NORMAL);
                            startActivity(intent);
                        }
                        else if (item.getValue() ==
                                Integer.parseInt(getResources().
                                        getString(R.string.main_courses_levels_int))) {
                            Intent intent = new Intent(MainActivity.this, CoursesActivity.class);
                            intent.putExtra("CourseType", Course.COURSE_TYPE_DIFFICULTY);
                            startActivity(intent);
                        }
                        else if (item.getValue() ==
                                Integer.parseInt(getResources().
                                        getString(R.string.main_settings_int))) {
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            // Settings is started for a result so onActivityResult can refresh the
                            // menu when it returns.
                            startActivityForResult(intent, SETTINGS_REQUEST);
                        }
                        else if (item.getValue() ==
                                Integer.parseInt(getResources().
                                        getString(R.string.main_about_int))) {
                            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                            startActivity(intent);
                        }
                        else if (item.getValue() ==
                                Integer.parseInt(getResources().
                                        getString(R.string.main_types_int))) {
                            Intent intent = new Intent(MainActivity.this, TypesActivity.class);
                            startActivity(intent);
                        }
                    }
                });

        // Fill the list
        items = new Item[]{
                new Item(R.string.main_courses_levels, R.string.main_courses_levels_desc,
                        Integer.parseInt(getResources().getString(R.string.main_courses_levels_int))),
                new Item(R.string.main_courses_topics, R.string.main_courses_topics_desc,
                        Integer.parseInt(getResources().getString(R.string.main_courses_topics_int))),
                new Item(R.string.main_types, R.string.main_types_desc,
                        Integer.parseInt(getResources().getString(R.string.main_types_int))),
                new Item(R.string.main_settings, R.string.main_settings_desc,
                        Integer.parseInt(getResources().getString(R.string.main_settings_int))),
                new Item(R.string.main_about, R.string.main_about_desc,
                        Integer.parseInt(getResources().getString(R.string.main_about_int)))
        };

        // Menu order is fixed by the items array (levels, topics, types, settings, about), and the
        // integer values only decide icons and targets.
        adapter = new ItemArrayAdapter(this, items);
        mainListView.setAdapter(adapter);
    }

    /**
     * Compares the current UTC day of the year (0 to 365) with the stored day. On a mismatch, or
     * when no day is stored (the default -1), the saved offer is reset to an empty one and
     * SpecialOfferService is started.
     */
    private void checkSpecialOffer() {
        // Once per day we update the special offer info
        Time time = new Time("UTC");
        time.setToNow();
        if (time.yearDay != getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).
                getInt(DAY_YEAR_PREF_KEY, -1)) {
            SpecialOffer.updateOfferInPreferences(new SpecialOffer(false, null),
                    getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE));
            startService(new Intent(getApplicationContext(), SpecialOfferService.class));
        }
    }

    /**
     * Writes the screen size class and density bucket to the debug log; size classes or densities
     * outside the listed ones produce no line for that check.
     */
    private void logScreenInfo() {
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL) {
            Log.d("Screen size", "small size");
        }
        else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            Log.d("Screen size", "normal size");
        }
        else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Log.d("Screen size", "large size");
        }
        else if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            Log.d("Screen size", "extra large size");
        }

        if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
            Log.d("Density", "low density");
        }
        else if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            Log.d("Density", "medium density");
        }
        else if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH) {
            Log.d("Density", "high density");
        }
        else if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            Log.d("Density", "extra high density");
        }

        // density times 160 gives the approximate dpi; for example, a density of 2.625 logs 420.0.
        Log.d("Exact density", "" + getResources().getDisplayMetrics().density * 160.0f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        asyncTaskNoClassDefFoundWorkaround();

        ImageView img = findViewById(R.id.main_image);
        // Decoding the large logo can throw an Error such as OutOfMemoryError, so Throwable is
        // caught and the logo is decoded again with inSampleSize 2, which halves width and height
        // and quarters the pixel count.
        try {
            img.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        } catch (Throwable t) {
            // Fall back to a downsampled bitmap
            Log.d("LogoMA", "" + t);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 2;
            img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo, options));
        }
        // The database is opened here with this activity as the context, so an open failure shows
        // the error dialog straight away.
        getDBHelper(this);
        prepareMainList();
        checkSpecialOffer();
        // Request the notifications permission.
        requestPermissionOrRun(Manifest.permission.POST_NOTIFICATIONS, null, null);
    }

    /**
     * Class.forName loads and initialises AsyncTask on the thread running onCreate, before other
     * work; any failure is ignored.
     */
    private void asyncTaskNoClassDefFoundWorkaround() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // While the stored flag is set, back shows the rating prompt instead of leaving, and every
        // path out of that prompt finishes the activity.
        if (getDBHelper(this).getDBSelect().getShowRateRequest()) {
            showDialog(RATE_DIALOG);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reschedules the reminder from the current time when notifications are
        // enabled, so the next reminder moves forward while the app is in use.
        NotificationHelper.scheduleDefaultNotification(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both dialogs are dismissed on pause so none stays on screen while the activity is not in
        // the foreground.
        if (dbDialog != null) {
            dbDialog.dismiss();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // This closes the helper shared with other screens; a later getDBHelper call makes a new
        // one if this one reports its database is not open.
        if (dbHelper != null) {
            Log.d("CLOSE", "CLOSE");
            dbHelper.close();
        }
        super.onDestroy();
    }
}
