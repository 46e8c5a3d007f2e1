/*
 * Lists the drills of one course or of one drill type and routes a tap on a drill to purchase,
 * download or the exercise itself. updateList queries the database helper and builds a
 * DrillArrayAdapter; updateListItemsSize then lays out a hidden sample row and hands its measured
 * image rects and buy-text size to that adapter, which scales row images with them. A tap on an
 * unlocked drill loads its questions, downloads the course zip through the TaskManager if content
 * is missing, then asks for learn or test mode and starts the activity named after the drill type.
 * Locked drills lead to the pending, billing-unsupported or purchase-confirmation paths of
 * BaseBillingActivity, and the purchase callbacks hide the buy panel and reload the list. The
 * lookup caches and the selected drill are static, so every instance in the process shares them.
 */
package com.torlelio.labs.et;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

public class DrillsActivity extends BaseBillingActivity {
	
	private static final String TAG = "DrillsActivity";
	/**
	 * Used both as the Intent extra passed to the exercise activity and as the key for the
	 * selected drill in the saved instance state.
	 */
	public static final String SELECTED_DRILL_ID = "SELECTED_DRILL_ID";
	public static final String SELECTED_DRILL_MODE = "SELECTED_DRILL_MODE";
	
	//Dialogs
	private static final int PURCHASE_CONFIRMATION_DIALOG = 1;
	/**
	 * Dialog IDs for the managed showDialog/onCreateDialog mechanism. Each must be distinct and
	 * must not clash with IDs handled by super.onCreateDialog.
	 */
	private static final int PURCHASE_PENDING_DIALOG = 2;
	private static final int CHOOSE_MODE_DIALOG = 3;
	private static final int DOWNLOADING_FAILURE_DIALOG = 4;
	
	/**
	 * Bundle key carrying the TaskResult error string from onComplete to onPrepareDialog.
	 */
	private static final String DOWNLOADING_FAILURE_KEY = "MESSAGE_KEY";
	
	/**
	 * Only results with this request code trigger a list reload in onActivityResult.
	 */
	private static final int EXERCISE_REQUEST_CODE = 1;
	/**
	 * Prefix for Class.forName in startQuestionActivity. The drill type name plus "Activity" is
	 * appended to it.
	 */
	private static final String QUESTION_ACTIVITIES_PACKAGE_NAME = "com.torlelio.labs.et";
	
	private ListView listView;
	private Drill[] drills;
	
	/**
	 * Static, so it outlives activity recreation within the process. onCreate reloads it from the
	 * saved ID only when it is null.
	 */
	private static Drill selectedDrill;
	
	/**
	 * Lazily filled lookup caches keyed by type name, difficulty ID and mark ID. LinkedHashMap
	 * keeps the database order. They are never cleared here.
	 */
	private static LinkedHashMap<String, Type> types = new LinkedHashMap<String, Type>();
	private static LinkedHashMap<Integer, Difficulty> difficulties = new LinkedHashMap<Integer, Difficulty>();
	private static LinkedHashMap<Integer, Mark> marks = new LinkedHashMap<Integer, Mark>();
	/**
	 * Intent extras. They choose the list source (TypeName or CourseID) and the CourseType that
	 * hides the difficulty column.
	 */
	private Bundle extras;
	
	private DrillArrayAdapter adapter;
	
	/**
	 * The download in flight. onComplete checks it, and it is nulled on completion or cancel.
	 */
	private ITask currentTask;
	private TaskManager taskManager;
	
	/**
	 * Queries the database only while the cache is empty. If the query returns no types, each
	 * later call queries again. Duplicate names keep the last entry.
	 */
	public static LinkedHashMap<String, Type> getTypes(Context context){
		if(types.size() == 0) {
			Type[] typesArray = MainActivity.getDBHelper(context).getDBSelect().getTypes();
			for(Type t : typesArray)
				types.put(t.getName(), t);
		}
		return types;
	}
	
	/**
	 * The getView code looks up each drill's difficulty here by ID to get its description, color
	 * and the digit used in the type icon path.
	 */
	public static LinkedHashMap<Integer, Difficulty> getDifficulties(Context context){
		if(difficulties.size() == 0) {
			Difficulty[] difficultiesArray = MainActivity.getDBHelper(context).getDBSelect().getDifficulties();
			for(Difficulty d : difficultiesArray)
				difficulties.put(d.getDifficultyID(), d);
		}
		return difficulties;
	}
	
	/**
	 * getView reads this map only for drills with a nonzero test mark, to color the mark.
	 */
	public static LinkedHashMap<Integer, Mark> getMarks(Context context){
		if(marks.size() == 0) {
			Mark[] marksArray = MainActivity.getDBHelper(context).getDBSelect().getMarks();
			for(Mark m : marksArray) {
				marks.put(m.getMarkID(), m);
			}
		}
		return marks;
	}
	
	/**
	 * Exercise activities can read the drill that was tapped here, which already has its questions
	 * and mode set by this activity.
	 */
	public static Drill getSelectedDrill() {
		return selectedDrill;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		 // Each case builds its dialog once. The framework caches it until removeDialog, so later
		 // shows reuse it unless onPrepareDialog changes it.
		 Dialog dialog;
		 AlertDialog.Builder builder;

		 switch(id) {
		 case PURCHASE_CONFIRMATION_DIALOG:
			 	// Built anew on each tap, which removes the last one, so it names the tapped drill's
			 	// course. The message lists the course name, adds the localized name only when it
			 	// differs, and then gives the drill count.
			 	CourseInfo ci = MainActivity.getDBHelper(DrillsActivity.this).getDBSelect().getCourseInfo(selectedDrill.getCourseID());
				String msg = getResources().getString(R.string.drills_confirmationMessage0) + "\n";
			 	String name = ci.getName();
			 	String locName = ci.getLocalizedDescription(getLanguageSuffix());
			 	// When the localized name matches the base name, only the base name is shown,
			 	// followed by a newline.
			 	if (!name.equals(locName))
			 		name += " (" +locName+ ")\n";
			 	else
			 		name += "\n";
		 		msg += getResources().getString(R.string.drills_confirmationMessage1) + " " +name;
		 		msg += getResources().getString(R.string.drills_confirmationMessage2) + " " +ci.getDrillsCount();

		         builder = new AlertDialog.Builder(this);
		         builder.setTitle(getResources().getString(R.string.drills_confirmationTitle));
		         builder.setMessage(msg);
		         builder.setPositiveButton(getResources().getString(R.string.drills_yesButton), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The course ID is passed as the purchase item identifier in string form,
						// for example course 7 becomes "7".
						purchaseItem(String.valueOf(selectedDrill.getCourseID()));
					}
		         });
		         builder.setNegativeButton(getResources().getString(R.string.drills_noButton), null);
		         dialog = builder.create();
		    break;
		    // Shown for a drill whose course, or the whole catalogue, is in purchase state 2.
		    case PURCHASE_PENDING_DIALOG:
		         builder = new AlertDialog.Builder(this);
		         builder.setTitle(getResources().getString(R.string.drills_pendingTitle));
		         builder.setMessage(getResources().getString(R.string.drills_pendingMessage) + "\n\n" + 
		        		 			getResources().getString(R.string.drills_pendingWarning));
		         builder.setPositiveButton(android.R.string.ok, null);
		         builder.setNegativeButton(R.string.drills_pendingCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reset the course to the unpurchased state
						MainActivity.getDBHelper(DrillsActivity.this).getDBSelect()
						.changeCoursePurchaseState(selectedDrill.getCourseID(), 0);
						// Refresh after the reset so the rows turn locked again and the buy panel
						// returns for the current course.
						updateList();
						showBuyPanel();
					}
				});
		         dialog = builder.create();
		    break;
		    // The positive button chooses learn mode and the negative button chooses test mode.
		    // Each stores the mode on selectedDrill before startQuestionActivity reads it.
		    case CHOOSE_MODE_DIALOG:
		    	builder = new AlertDialog.Builder(this);
		         builder.setTitle(getResources().getString(R.string.drills_modeTitle));
		         builder.setMessage(getResources().getString(R.string.drills_modeMessage));
		         builder.setPositiveButton(getResources().getString(R.string.drills_modeLearn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						selectedDrill.setMode(Drill.MODE_LEARN);
						startQuestionActivity();
					}
		         });
		         builder.setNegativeButton(getResources().getString(R.string.drills_modeTest), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						selectedDrill.setMode(Drill.MODE_TEST);
						startQuestionActivity();
					}
		         });
		         dialog = builder.create();
		         break;
		    case DOWNLOADING_FAILURE_DIALOG:
		    	builder = new AlertDialog.Builder(this);
		    	builder.setTitle(getResources().getString(R.string.drills_downloadingFailureTitle));
		    	// The real text is set in onPrepareDialog each time the dialog is shown, from the
		    	// error passed in args.
		    	builder.setMessage("");
		    	builder.setNeutralButton(android.R.string.ok, null);
		    	dialog = builder.create();
		    	break;
		    default:
		         dialog = super.onCreateDialog(id);
		    break;
		 }
		 return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
			// The error "DOWNLOAD_FAILURE" selects the download message. Any other error string
			// selects the unzipping message.
			if (id == DOWNLOADING_FAILURE_DIALOG) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				String error = args.getString(DOWNLOADING_FAILURE_KEY);
				if (error.equals("DOWNLOAD_FAILURE"))
					alertDialog.setMessage(getString(R.string.drills_downloadingFailureMessage));
				else
					alertDialog.setMessage(getString(R.string.drills_unzippingFailureMessage));
			}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
   		super.onConfigurationChanged(newConfig);
   		// The display width changes with rotation, so the sample row is measured again and the
   		// adapter gets new rects.
   		updateLanguage();
   		updateListItemsSize();  
   	}
	
	private int getCourseID(){
		// Returns -1 when no CourseID extra is present. showBuyPanel treats -1 as "no course
		// selected".
		return extras.getInt("CourseID", -1);
	}
	
	/**
	 * Rebuilds the adapter from fresh database data so purchase state, marks and completion are up
	 * to date.
	 */
	protected void updateList() {
		// A TypeName extra takes precedence over CourseID: the list then spans drills of that type
		// across courses.
		if (extras.getString("TypeName") != null) {
			drills = MainActivity.getDBHelper(DrillsActivity.this).getDBSelect().getDrillsOfType(extras.getString("TypeName"));
		} else {
			drills = MainActivity.getDBHelper(DrillsActivity.this).getDBSelect().getDrillsFromCourse(getCourseID());
		}
		// The scroll state is captured before the adapter is replaced and restored afterwards, so
		// reloading does not jump back to the top.
		Parcelable state = listView.onSaveInstanceState();
		adapter = new DrillArrayAdapter(getApplicationContext(), drills);
		
		listView.setAdapter(adapter);
		// Needed after every new adapter, because a fresh adapter has no rects and handleImage
		// would fall back to FIT_CENTER.
		updateListItemsSize();
		if(state != null)
			listView.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after an exercise returns, whatever the result code, so the learnt, test and
		// mark columns reflect the exercise just done.
		if(requestCode == EXERCISE_REQUEST_CODE)
			updateList();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looked up from the layout on the first showBuyPanel that passes its checks, and null until
	 * then. updateOffer and the purchase callbacks check them for null.
	 */
	private LinearLayout buyPanel;
	private ImageView buyImage;
	private TextFitTextView buyText;
	private TextFitTextView offerText;

	private void showBuyPanel() {
		final int courseID = getCourseID();
		// Shown only when nothing is bought, a course is selected and that course is unpurchased
		if (MainActivity.getDBHelper(this).getDBSelect().getAllPurchased() == 0
				&& courseID != -1
				&& MainActivity.getDBHelper(this).getDBSelect().getCoursePurchaseState(courseID) == 0) {
			// After the first time, only visibility changes. The views, listener and offer text
			// are already set up.
			if (buyPanel != null) {
				buyPanel.setVisibility(View.VISIBLE);
			} else {
				buyPanel = findViewById(R.id.list_buyPanel);
				buyImage = findViewById(R.id.list_buyImage);
				buyText = findViewById(R.id.list_buyText);
				offerText = findViewById(R.id.list_offerText);
				updateOffer();
				buyImage.setImageDrawable(getResources().getDrawable(R.drawable.buy_this_course));
				buyPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// courseID is captured when the listener is created, so taps always buy
						// the course this activity was opened for.
						purchaseItem(String.valueOf(courseID));
					}
				});
				buyPanel.setVisibility(View.VISIBLE);				
			}
		}
	}
	
	private void updateOffer() {
		if (offerText != null) {
			// Offer visibility and text come from this preferences file through SpecialOffer,
			// localized by the current language suffix.
			SharedPreferences preferences = getSharedPreferences("eTeacherPreferences", Context.MODE_PRIVATE);
			if (SpecialOffer.getShowOfferFlagFromPreferences(preferences)) {
				offerText.setVisibility(View.VISIBLE);
				offerText.setText(SpecialOffer.getLocalizedOfferFromPreferences(getLanguageSuffix(), preferences));
			} else {
				offerText.setVisibility(View.GONE);
			}
		}
		if (buyText != null) {
			buyText.setText(getResources().getString(R.string.list_buy_this_course));
			// On that one API level, a single extra character is appended after the buy text.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				buyText.append("　");
		}
	}

	@Override
	protected void onAllCoursesBought(boolean wasPurchase) {
		// Hides the panel if it was ever shown, then reloads so rows of the now-owned courses
		// unlock.
		if (buyPanel != null)
			buyPanel.setVisibility(View.GONE);
		updateList();
	}

	@Override
	protected void onCourseBought(int courseID, boolean wasPurchase) {
		if (buyPanel != null)
			buyPanel.setVisibility(View.GONE);
		updateList();
	}
	
	@Override
	protected void onResume() {
		// Runs before super.onResume. It refreshes the offer text and rebinds visible rows, which
		// may have changed while the activity was paused.
		updateOffer();
		listView.invalidateViews();
		super.onResume();
	}
	
	// Lays out an invisible sample item to measure the image rects and text size used by the adapter
	private void updateListItemsSize() {
	    // Inflated with listView as parent so its layout params match a real row, but not attached
	    // to it.
	    final View item = LayoutInflater.from(this).inflate(R.layout.item_drills, listView, false);
	    
	    final ImageView type = item.findViewById(R.id.drill_typeImage);
	    
	    final RelativeLayout middleLayout = item.findViewById(R.id.drill_middleLayout);
	    final TextView name = item.findViewById(R.id.drill_nameText);
	    final TextView localizedName = item.findViewById(R.id.drill_localizedNameText);
	    final TextView difficulty = item.findViewById(R.id.drill_difficultyText);
	    final View separator = item.findViewById(R.id.drill_separatorView);
	    
	    final RelativeLayout unpurchasedLayout = item.findViewById(R.id.drill_unpurchasedLayout);
	    final ImageView buyImage = item.findViewById(R.id.drill_buyImage);
	    final TextFitTextView buyText = item.findViewById(R.id.drill_buyText);
	    
	    final LinearLayout purchasedLayout = item.findViewById(R.id.drill_purchasedLayout);
	    final TextFitTextView learntLabelText = item.findViewById(R.id.drill_learntLabelText);
	    final TextFitTextView testLabelText = item.findViewById(R.id.drill_testLabelText);
	    final TextFitTextView markLabelText = item.findViewById(R.id.drill_markLabelText);
	    final TextView markText = item.findViewById(R.id.drill_markText);
	    final ImageView learntImage = item.findViewById(R.id.drill_learntImage);
	    final ImageView testImage = item.findViewById(R.id.drill_testImage);
	
	    Display display = getWindowManager().getDefaultDisplay();
	    // Uses the full display width minus list and row padding. getView uses the parent's actual
	    // width instead.
	    int elementWidth = display.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight()
	    		- item.getPaddingLeft() - item.getPaddingRight();
		
	    // Dips to pixels. At density 3, both the 2 dp width and the 2 dp margin become 6 px.
	    final int dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DrillArrayAdapter.SEPARATOR_WIDTH_DP, getResources().getDisplayMetrics());
		final int dividerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DrillArrayAdapter.SEPARATOR_MARGIN_DP, getResources().getDisplayMetrics());
		
	    separator.getLayoutParams().width = dividerWidth;
	    ((ViewGroup.MarginLayoutParams) separator.getLayoutParams()).setMargins(dividerMargin, dividerMargin, dividerWidth, dividerMargin);
	    separator.requestLayout();
	    // The same 17/58/25 split as getView. Example: 1080 px with no padding at density 3 leaves
	    // 1080 - 6 - 12 = 1062, giving 180, 615 and 265 px after truncation.
	    type.getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.17);
	    middleLayout.getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.58);
	    unpurchasedLayout.getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.25);
	    purchasedLayout.getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.25);
	    
	    name.setText("");
	    localizedName.setText("");
	    // Matches getView: the difficulty text is hidden for difficulty-type courses, so the
	    // measured middle column matches real rows.
	    if (extras.getInt("CourseType", Course.COURSE_TYPE_NORMAL) != Course.COURSE_TYPE_DIFFICULTY) {
	    	difficulty.setVisibility(View.VISIBLE);
	    	difficulty.setText("");
	    } else {
	    	difficulty.setVisibility(View.GONE);
	    }
	    
	    // Both right-hand layouts are made visible so their images and buy text can be measured in
	    // the same pass.
	    purchasedLayout.setVisibility(View.VISIBLE);
	    unpurchasedLayout.setVisibility(View.VISIBLE);
	    buyImage.setImageDrawable(getResources().getDrawable(R.drawable.unpurchased));
	    buyText.setMaxSize(getResources().getDimension(R.dimen.drills_buyNow_text));
	    buyText.setMaxLines(1);
	    buyText.setText(R.string.drills_buyText);
	    learntLabelText.setText(R.string.drills_learntText);
	    testLabelText.setText(R.string.drills_testText);
	    markLabelText.setText(R.string.drills_markText);
	    markText.setText("");
	    
	    // A failed asset load is ignored. That image view then measures without a drawable.
	    try (InputStream is = getAssets().open("icons/completed.png")) {
	    	learntImage.setImageDrawable(Drawable.createFromStream(is, null));
        } catch (IOException ex) {}
	    try (InputStream is = getAssets().open("icons/incompleted.png")) {
	    	testImage.setImageDrawable(Drawable.createFromStream(is, null));
        } catch (IOException ex) {}
	    try (InputStream is = getAssets().open("icons/types/MLT1.png")) {
            type.setImageDrawable(Drawable.createFromStream(is, null));
        } catch (IOException ex) {}
	    
	    // Invisible but attached to the window's root so it goes through a real layout pass
	    // without being seen.
	    item.setVisibility(View.INVISIBLE);
	    final ViewGroup rootViewGroup = (ViewGroup)getWindow().getDecorView().getRootView();
	    rootViewGroup.addView(item);
	    // The sizes are only known after layout, so they are read in the global layout callback.
	    // The listener and the sample view are then removed, so this runs once per call.
	    item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				RectF typeRect = new RectF(0, 0, type.getWidth(), type.getHeight());
				purchasedLayout.bringToFront();
				RectF learntRect = new RectF(0, 0, learntImage.getWidth(), learntImage.getHeight());
				RectF testRect = new RectF(0, 0, testImage.getWidth(), testImage.getHeight());
				unpurchasedLayout.bringToFront();
				RectF buyRect = new RectF(0, 0, buyImage.getWidth(), buyImage.getHeight());
				float buyTextSize = buyText.getTextSize();
				// Writes into the adapter current at callback time. If updateList replaced it
				// after this method was called, the newer adapter gets the values.
				adapter.setTypeRect(typeRect);
				adapter.setCompletedRect(learntRect);
				adapter.setIncompletedRect(testRect);
				adapter.setBuyTextSize(buyTextSize);
				adapter.setBuyRect(buyRect);
				// Rebinds visible rows so they pick up the new rects and buy text size.
				listView.invalidateViews();
				try {
	            	item.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    } catch (NullPointerException ex) {}
				rootViewGroup.removeView(item);
			}
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the findViewById calls, and extras must be read before showBuyPanel and
        // updateList, which both use them.
        setContentView(R.layout.activity_list);
        
        listView = findViewById(R.id.list_list);
        
        extras = getIntent().getExtras();
        
        if (savedInstanceState != null) {
        	// Only needed when the process was restarted and the static field is empty. Otherwise
        	// the existing static drill is kept.
        	int drillID = savedInstanceState.getInt(SELECTED_DRILL_ID, -1);
        	if(selectedDrill == null && drillID != -1)
        		selectedDrill = MainActivity.getDBHelper(DrillsActivity.this).getDBSelect().getDrill(drillID);
        }
        
        showBuyPanel();
        
        initBilling();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            	// Stored in the static field because the dialogs, the download callback and
            	// startQuestionActivity all act on it later.
            	selectedDrill = adapter.getItem(position);
        		int all = MainActivity.getDBHelper(DrillsActivity.this).getDBSelect().getAllPurchased();
        		int state = MainActivity.getDBHelper(DrillsActivity.this).getDBSelect().getCoursePurchaseState(selectedDrill.getCourseID());
            	
            	// Purchase states: 0 - unpurchased, 1 - purchased, 2 - pending
            	if ((all == 1) || (state == 1) || (selectedDrill.getFree() == 1)) {
            		// Questions are loaded here so ContentChecker can check the assets they need,
            		// and the exercise can later read them through getSelectedDrill.
            		selectedDrill.setQuestions(MainActivity.getDBHelper(DrillsActivity.this).getDBSelect().getQuestionsFromDrill(selectedDrill.getDrillID()));
            		if(!ContentChecker.isAllContentAvailable(selectedDrill, getApplicationContext())) {
            			// The archive is named by course ID. Course 12, for example, downloads
            			// "12.zip". onComplete opens the mode dialog on success.
            			String resourceName = String.valueOf(selectedDrill.getCourseID()) + ".zip";
            			currentTask = new DownloadFileTask(MainActivity.RESOURCES_SERVERS_LIST_ADDRESSES, MainActivity.DEFAULT_RESOURCES_SERVERS, 
				           		 resourceName, DrillsActivity.this);
            			taskManager.startTask(currentTask);
            		} else
            			showDialog(CHOOSE_MODE_DIALOG);
            	}else{
            		
            		// Pending is checked before billing support, so a pending purchase shows its
            		// dialog even where billing is unavailable.
            		if(all == 2 || state == 2)
            			showDialog(PURCHASE_PENDING_DIALOG);
            		else if(!billingSupported)
                		onBillingNotSupported();
            		else if((all == 0) || (state == 0) || (selectedDrill.getFree() == 0)) {
            			// Removing the cached dialog forces onCreateDialog to run again for the
            			// newly tapped drill.
            			removeDialog(PURCHASE_CONFIRMATION_DIALOG);
                	showDialog(PURCHASE_CONFIRMATION_DIALOG);
            		}
            	}
            }
        });
        
        // Runs after the click listener is set. The task manager is created below, before any tap
        // can reach it.
        updateList();
		
        taskManager = new TaskManager(this,
				new ITaskProgressListener() {
					
					@Override
					public void onProgress(String text, Integer percents) {
						
					}
					
					@Override
					public void onComplete(TaskResult result) {
						// Only download results open a dialog. Any other task type just clears
						// currentTask.
						if (currentTask instanceof DownloadFileTask) {
							if (result.isSuccessful()) {
								showDialog(CHOOSE_MODE_DIALOG);
							} else {
								Bundle args = new Bundle();
								args.putString(DOWNLOADING_FAILURE_KEY, result.getError());
								// The error string is carried in args because the dialog's message
								// is chosen in onPrepareDialog.
								showDialog(DOWNLOADING_FAILURE_DIALOG, args);
							}
						}
						currentTask = null;
					}
					
					@Override
					public void onCancel() {
						currentTask = null;
					}
				}, false);

    }
    
    private void startQuestionActivity(){
    	Class<?> cls = null;
		try {
			// The activity class is derived from the drill type. For example, type "MLT" resolves
			// to com.torlelio.labs.et.MLTActivity. If no such class exists, nothing starts.
			cls = Class.forName(QUESTION_ACTIVITIES_PACKAGE_NAME + "." + selectedDrill.getTypeName() + "Activity");
		} catch (ClassNotFoundException e) {}
		if (cls != null) {
    		Intent intent = new Intent(DrillsActivity.this, cls);
    		intent.putExtra(SELECTED_DRILL_ID, selectedDrill.getDrillID());
    		intent.putExtra(SELECTED_DRILL_MODE, selectedDrill.getMode());
    		// Started for a result so onActivityResult reloads the list when the exercise
    		// finishes.
    		startActivityForResult(intent, EXERCISE_REQUEST_CODE);
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	// Only the ID is saved. onCreate reloads the drill from the database if the static field
    	// was lost.
    	if(selectedDrill != null)
    		outState.putInt(SELECTED_DRILL_ID, selectedDrill.getDrillID());

   		// Asks the task manager to dismiss its dialog while a task is running, before the activity
   		// state is saved.
   		if (taskManager != null && taskManager.isWorking()) {
    		taskManager.dismissDialog();
    	}
   		
    }
	
	/**
	 * Binds drills to rows and sizes the columns in proportion to the parent width. Its image
	 * rects and buy text size stay unset until updateListItemsSize's layout callback calls the
	 * setters.
	 */
	private class DrillArrayAdapter extends ArrayAdapter<Drill> {
	    private LayoutInflater inflater;
	    private Context context;
	    
	    /**
	     * Shared with updateListItemsSize, so the sample row and the real rows use the same
	     * divider geometry.
	     */
	    private static final int SEPARATOR_WIDTH_DP = 2;
	    private static final int SEPARATOR_MARGIN_DP = 2;
	    
	    /**
	     * Maximum label text size in sp, read once in the constructor and passed to the label
	     * aggregate in every getView.
	     */
	    private float maxLabelsSize;
	    
	    /**
	     * Target boxes for each image kind, taken from the sample row. While one is null,
	     * handleImage uses FIT_CENTER for that image.
	     */
	    private RectF typeRect;
	    private RectF completedRect;
	    private RectF incompletedRect;
	    private RectF buyRect;
	    /**
	     * Measured buy text size in pixels. Zero until measured, and getView only uses it when it
	     * is above zero.
	     */
	    private float buyTextSize;
	    
	    public void setTypeRect(RectF typeRect) {
	    	this.typeRect = typeRect;
	    }
	    
	    public void setCompletedRect(RectF completedRect) {
	    	this.completedRect = completedRect;
	    }
	    
	    public void setIncompletedRect(RectF incompletedRect) {
	    	this.incompletedRect = incompletedRect;
	    }
	    
	    public void setBuyTextSize(float buyTextSize) {
	    	this.buyTextSize = buyTextSize;
	    }
	    
	    public void setBuyRect(RectF buyRect) {
	    	this.buyRect = buyRect;
	    }
	    
	    @SuppressWarnings("unused")
	    private class ViewHolder {
	    	private ImageView type;
	    	private RelativeLayout middleLayout;
		    private TextView name;
		    private TextView localizedName;
		    private TextView difficulty;
		    private View separator;
		    private RelativeLayout unpurchasedLayout;
		    private ImageView buyImage;
		    private TextFitTextView buyText;
		    private LinearLayout purchasedLayout;
		    private LinearLayout purchasedLeftLayout;
		    private LinearLayout purchasedRightLayout;
		    private TextFitTextView learntLabelText;
		    private TextFitTextView testLabelText;
		    private TextFitTextView markLabelText;
		    private TextView markText;
		    private ImageView learntImage;
		    private ImageView testImage;
		    
		    public ViewHolder(ImageView type, RelativeLayout middleLayout,
		    		TextView name, TextView localizedName, TextView difficulty, View separator,
					RelativeLayout unpurchasedLayout, ImageView buyImage, TextFitTextView buyText,
					LinearLayout purchasedLayout, LinearLayout purchasedLeftLayout,
					LinearLayout purchasedRightLayout, TextFitTextView learntLabelText,
					TextFitTextView testLabelText, TextFitTextView markLabelText,
					TextView markText, ImageView learntImage,
					ImageView testImage) {
				super();
				this.type = type;
				this.middleLayout = middleLayout;
				this.name = name;
				this.localizedName = localizedName;
				this.difficulty = difficulty;
				this.separator = separator;
				this.unpurchasedLayout = unpurchasedLayout;
				this.buyImage = buyImage;
				this.buyText = buyText;
				this.purchasedLayout = purchasedLayout;
				this.purchasedLeftLayout = purchasedLeftLayout;
				this.purchasedRightLayout = purchasedRightLayout;
				this.learntLabelText = learntLabelText;
				this.testLabelText = testLabelText;
				this.markLabelText = markLabelText;
				this.markText = markText;
				this.learntImage = learntImage;
				this.testImage = testImage;
			}
		    
			public ImageView getType() {
				return type;
			}
			public RelativeLayout getMiddleLayout() {
				return middleLayout;
			}
			public TextView getName() {
				return name;
			}
			public TextView getLocalizedName() {
				return localizedName;
			}
		    public TextView getDifficulty() {
		        return difficulty;
		    }
		    public View getSeparator() {
		    	return separator;
		    }
		    public RelativeLayout getUnpurchasedLayout() {
		    	return unpurchasedLayout;
			}
		    public ImageView getBuyImage() {
		    	return buyImage;
		    }
		    public TextFitTextView getBuyText() {
		    	return buyText;
		    }
			public LinearLayout getPurchasedLayout() {
				return purchasedLayout;
			}
			public LinearLayout getPurchasedLeftLayout() {
				return purchasedLeftLayout;
			}
			public LinearLayout getPurchasedRightLayout() {
				return purchasedRightLayout;
			}
			public TextFitTextView getLearntLabelText() {
				return learntLabelText;
			}
			public TextFitTextView getTestLabelText() {
				return testLabelText;
			}
			public TextFitTextView getMarkLabelText() {
				return markLabelText;
			}
			public TextView getMarkText() {
		    	return markText;
		    }
			public ImageView getLearntImage() {
				return learntImage;
			}
			public ImageView getTestImage() {
				return testImage;
			}
	    }
	     
	    public DrillArrayAdapter(Context context, Drill[] drills) {
	        // Passes the row layout and name text ID to ArrayAdapter, but getView is overridden
	        // and does its own inflation and binding.
	        super(context, R.layout.item_drills, R.id.drill_nameText, drills);
	        inflater = LayoutInflater.from(context);
	        this.context = context;
	        
	        // Converted once through MainActivity.getDimensionInSp and reused for every row.
	        maxLabelsSize = MainActivity.getDimensionInSp(R.dimen.drills_labels_text_max, context);
	    }
	    
	    private int getCourseType() {
	    	// Reads the activity's extras. COURSE_TYPE_NORMAL is the default when the extra is
	    	// absent.
	    	return extras.getInt("CourseType", Course.COURSE_TYPE_NORMAL);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        Drill drill = getItem(position);
	         
	        // A new row is inflated only when there is no recycled view. Otherwise the holder
	        // comes back from the tag.
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.item_drills, null);
	             
	            holder = new ViewHolder(
	            		convertView.findViewById(R.id.drill_typeImage),
	            		convertView.findViewById(R.id.drill_middleLayout),
	            		convertView.findViewById(R.id.drill_nameText),
	            		convertView.findViewById(R.id.drill_localizedNameText),
	            		convertView.findViewById(R.id.drill_difficultyText),
	            		convertView.findViewById(R.id.drill_separatorView),
	            		convertView.findViewById(R.id.drill_unpurchasedLayout),
	            		convertView.findViewById(R.id.drill_buyImage),
	            		convertView.findViewById(R.id.drill_buyText),
	            		convertView.findViewById(R.id.drill_purchasedLayout),
	            		convertView.findViewById(R.id.drill_purchasedLeftLayout),
	            		convertView.findViewById(R.id.drill_purchasedRightLayout),
	            		convertView.findViewById(R.id.drill_learntLabelText),
	            		convertView.findViewById(R.id.drill_testLabelText),
	            		convertView.findViewById(R.id.drill_markLabelText),
	            		convertView.findViewById(R.id.drill_markText),
	            		convertView.findViewById(R.id.drill_learntImage),
	            		convertView.findViewById(R.id.drill_testImage));
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        int elementWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()
	        		- convertView.getPaddingLeft() - convertView.getPaddingRight();
	        // A negative width means the parent's width is smaller than its padding, as before it
	        // has a size. The row is then returned without binding.
	        if(elementWidth < 0)
	        	return convertView;
	        
	        final int dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	        		SEPARATOR_WIDTH_DP, getResources().getDisplayMetrics());
	        final int dividerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	        		SEPARATOR_MARGIN_DP, getResources().getDisplayMetrics());
	        
	        holder.getSeparator().getLayoutParams().width = dividerWidth;
	        ((ViewGroup.MarginLayoutParams) holder.getSeparator().getLayoutParams()).setMargins(
	        		dividerMargin, dividerMargin, dividerWidth, dividerMargin);
	        holder.getSeparator().requestLayout();
	        // Columns take 17%, 58% and 25% of the width left after the divider and its two
	        // margins. The purchased and unpurchased layouts share the same slot, and only one is
	        // visible.
	        holder.getType().getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.17);
	        holder.getMiddleLayout().getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.58);
	        holder.getUnpurchasedLayout().getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.25);
	        holder.getPurchasedLayout().getLayoutParams().width = (int) ((elementWidth - dividerWidth - 2 * dividerMargin) * 0.25);
	        
	        String name = drill.getDescription();
	        // Rows are numbered from 1 by list position, for example "3. " for position 2.
	        holder.getName().setText((position + 1) + ". " + name);
	        
	        String localizedName = drill.getLocalizedDescription(getLanguageSuffix());
	        // The second line is emptied rather than hidden when there is no distinct translation,
	        // so a recycled row never keeps stale text.
	        if (name.equals(localizedName))
	        	holder.getLocalizedName().setText("");
	        else
	        	holder.getLocalizedName().setText(localizedName);
	        
	        // Looked up even for difficulty-type courses, because the type icon path below needs
	        // the difficulty ID.
	        Difficulty difficulty = getDifficulties(context).get(drill.getDifficulty());
	        if (getCourseType() != Course.COURSE_TYPE_DIFFICULTY) {
	        	holder.getDifficulty().setVisibility(View.VISIBLE);
	        	holder.getDifficulty().setText(difficulty.getDescription());	        
	        	holder.getDifficulty().setTextColor(Color.parseColor(difficulty.getColorHex()));
	        } else {
	        	holder.getDifficulty().setVisibility(View.GONE);
	        }
	        
	        holder.getLearntLabelText().setMaxLines(1);
	        holder.getTestLabelText().setMaxLines(1);
	        holder.getMarkLabelText().setMaxLines(1);
	        
	        // A new aggregate is built on each bind, with the three label views registered in it
	        // and maxLabelsSize as its limit.
	        TextFitTextViewAggr textFitTextViewAggr = new TextFitTextViewAggr(maxLabelsSize);
	        textFitTextViewAggr.addView(holder.getLearntLabelText());
	        textFitTextViewAggr.addView(holder.getTestLabelText());
	        textFitTextViewAggr.addView(holder.getMarkLabelText());
	        
	        int all = MainActivity.getDBHelper(context).getDBSelect().getAllPurchased();
    		int state = MainActivity.getDBHelper(context).getDBSelect().getCoursePurchaseState(drill.getCourseID());
	        
	        // A row is locked only when all three values are 0. A pending state of 2 therefore
	        // shows the purchased layout.
	        if ((all == 0) && (state == 0) && (drill.getFree() == 0)) {
	        	holder.getName().setTextColor(Color.GRAY);
	        	holder.getPurchasedLayout().setVisibility(View.GONE);
	        	holder.getUnpurchasedLayout().setVisibility(View.VISIBLE);
	        	Drawable buyImageDrawable = getResources().getDrawable(R.drawable.unpurchased);
	        	holder.getBuyText().setMaxSize(getResources().getDimension(R.dimen.drills_buyNow_text));
	        	// The measured pixel size becomes the maximum in sp. Example: 42 px at
	        	// scaledDensity 3 gives 14. The text is then set to the measured size itself.
	        	if (buyTextSize > 0) {
	        		holder.getBuyText().setMaxSize(buyTextSize / context.getResources().getDisplayMetrics().scaledDensity);
	        		holder.getBuyText().setTextSize(TypedValue.COMPLEX_UNIT_PX, buyTextSize);
	        	}
	        	holder.getBuyText().setMaxLines(1);
	        	holder.getBuyText().setTextColor(Color.parseColor("#008000"));
	        	holder.getBuyText().setText(R.string.drills_buyText);
	        	handleImage(holder.getBuyImage(), buyImageDrawable, buyRect);
	            
	        } else {
	        	holder.getName().setTextColor(Color.BLACK);
	        	holder.getUnpurchasedLayout().setVisibility(View.GONE);
	        	holder.getPurchasedLayout().setVisibility(View.VISIBLE);
	
		        holder.getLearntLabelText().setText(R.string.drills_learntText);
		        holder.getLearntLabelText().setTextColor(Color.BLUE);
		        holder.getTestLabelText().setText(R.string.drills_testText);
		        holder.getTestLabelText().setTextColor(Color.BLUE);
		        holder.getMarkLabelText().setText(R.string.drills_markText);
		        holder.getMarkLabelText().setTextColor(Color.BLUE);
		        int idMark = drill.getTestMark();
		        // A mark ID of 0 means no test mark. Otherwise the ID is shown as the number, and
		        // the color comes from the cached Mark.
		        if (idMark != 0) {
		        	holder.getMarkText().setText(String.valueOf(idMark));
		        	Mark mark = getMarks(context).get(idMark);
		        	holder.getMarkText().setTextColor(Color.parseColor(mark.getColorHex()));
			    } else {
			    	holder.getMarkText().setText("");
			    }
	            
	            try {
	                // The learnt icon shows completion. The test icon below is "completed" only
	                // when the test mark is above 0.
	                if(!(drill.isCompleted())) {
	                	InputStream is = context.getAssets().open("icons/incompleted.png");
	    	            handleImage(holder.getLearntImage(), Drawable.createFromStream(is, null), incompletedRect);
	    	            is.close();
	                } else {
	                	InputStream is = context.getAssets().open("icons/completed.png");
	    	            handleImage(holder.getLearntImage(), Drawable.createFromStream(is, null), completedRect);
	    	            is.close();
	                }
	                
	            } catch (IOException ex) {
	            	Log.d("IOException", ex + "");
	            }
	            
	            try {
	            	if(drill.getTestMark() > 0) {
		                InputStream is = context.getAssets().open("icons/completed.png");
		                handleImage(holder.getTestImage(), Drawable.createFromStream(is, null), completedRect);
		                is.close();
	            	} else {
	            		InputStream is = context.getAssets().open("icons/incompleted.png");
		                handleImage(holder.getTestImage(), Drawable.createFromStream(is, null), incompletedRect);
		                is.close();
	            	}
	                
	            } catch (IOException ex) {
	            	Log.d("IOException", ex + "");
	            }
	        }
	        
	        try {
            	String typeName = drill.getTypeName();
                // The icon file combines type name and difficulty ID. Type "MLT" at difficulty 1
                // loads icons/types/MLT1.png. A missing file is logged and the view keeps its
                // previous image.
                InputStream is = context.getAssets().open("icons/types/" +
                		typeName + difficulty.getDifficultyID() + ".png");
                handleImage(holder.getType(), Drawable.createFromStream(is, null), typeRect);
                is.close();
            } catch (IOException ex) {
            	Log.d("IOException", ex + "");
            }
	        
	        return convertView;
	    }
	    
	    /**
	     * With a rect, the drawable is scaled to fit that box and centered inside the view's own
	     * bounds through an image matrix. Without one, FIT_CENTER is used.
	     */
	    private void handleImage(final ImageView imageView, final Drawable drawable, final RectF rectF) {
	    	if (rectF != null) {
			    // The view's size is only known at draw time, so the matrix is computed in a
			    // pre-draw listener. The listener stays registered until the view has a nonzero
			    // size.
			    imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			        @Override
			        public boolean onPreDraw() {
			            int imageWidth = imageView.getWidth();
			            int imageHeight = imageView.getHeight();
			            
			            if (imageWidth != 0 && imageHeight != 0) {
			                int drawableWidth = drawable.getIntrinsicWidth();
			                int drawableHeight = drawable.getIntrinsicHeight();
			
			                float scaleWidth = rectF.width() / drawableWidth;
			                float scaleHeight = rectF.height() / drawableHeight;
			                // The smaller ratio keeps the aspect ratio inside the rect. Example: a
			                // 64x48 rect and a 128x128 drawable give 0.5 and 0.375, so the image
			                // is drawn 48x48.
			                float scale = Math.min(scaleWidth, scaleHeight);
			
			                float scaledWidth = drawableWidth * scale;
			                float scaledHeight = drawableHeight * scale;
			                // imageWidth / 2 is integer division. Example: a 100x40 view with a
			                // 32x32 result gives dx = 50 - 16 = 34 and dy = 20 - 16 = 4.
			                float dx = imageWidth / 2 - scaledWidth / 2;
			                float dy = imageHeight / 2 - scaledHeight / 2;
			                int left = Math.round(dx);
			                int top = Math.round(dy);
			
			                Matrix matrix = new Matrix();
			                matrix.postScale(scale, scale);
			                matrix.postTranslate(left, top);
			                
			                imageView.setScaleType(ImageView.ScaleType.MATRIX);
			                imageView.setImageMatrix(matrix);
			                
			            	try {
			            	    imageView.getViewTreeObserver().removeOnPreDrawListener(this); 
						    } catch (NullPointerException ex) {}
			            }
			
			            // Returning false cancels the current draw pass, so the first frame is
			            // never drawn with the old matrix. Once set, the removed listener lets the
			            // next pass draw.
			            return false;
			        }
			    });
	    	} else {
	    		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	}
		    // The drawable is set after the listener is registered. invalidate then requests the
		    // draw that fires it.
		    imageView.setImageDrawable(drawable);
		    imageView.invalidate();
	    }
	 
	}
}
