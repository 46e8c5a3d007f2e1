/*
 * Lists courses read from the database, either all of them or only those of one type passed in the
 * launching intent, and opens a drill list for the tapped course. While the database's
 * all-purchased value is 0, a panel offering every course at once is shown; tapping it starts the
 * "all" purchase through the billing base class. The bulk purchase callback hides the panel. Offer
 * text is reloaded from shared preferences on each resume. An inner adapter builds each row,
 * sizing the icon to the row width and loading it from assets by course ID.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class CoursesActivity extends BaseBillingActivity {
	
	/**
	 * Intent extra key for the type filter; when it is absent the activity uses -1, meaning no
	 * filter.
	 */
	public static final String COURSE_TYPE = "CourseType";
	
	public static final String COURSE_ID = "CourseID";
	private static final String TAG = "CoursesActivity";

	private int courseType;
	
	private ArrayAdapter<Course> adapter;
	private ListView listView;
	private Course[] courses;
	
	private LinearLayout buyPanel;
	private ImageView buyImage;
	private TextFitTextView buyText;
	private TextFitTextView offerText;

	/**
	 * The first call looks the views up, fills them and sets the click handler; later calls only
	 * make the existing panel visible.
	 */
	private void showBuyPanel(){
		final int purchased = MainActivity.getDBHelper(this).getDBSelect().getAllPurchased();
		if(purchased == 0){
			if(buyPanel != null){
				buyPanel.setVisibility(View.VISIBLE);
			} else{
				buyPanel = findViewById(R.id.list_buyPanel);
				buyImage = findViewById(R.id.list_buyImage);
				buyText = findViewById(R.id.list_buyText);
				offerText = findViewById(R.id.list_offerText);
				updateOffer();
				buyImage.setImageDrawable(getResources().getDrawable(R.drawable.buy_all_courses));
				buyPanel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						purchaseItem("all");
					}
				});
				buyPanel.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Both views are null until showBuyPanel has found them, so each is checked, and onResume can
	 * call this before the panel exists.
	 */
	private void updateOffer(){
		if(offerText != null){
			SharedPreferences preferences = getSharedPreferences("eTeacherPreferences", MODE_PRIVATE);
			boolean showFlag = SpecialOffer.getShowOfferFlagFromPreferences(preferences);
			if(showFlag){
				offerText.setVisibility(View.VISIBLE);
				offerText.setText(SpecialOffer
						.getLocalizedOfferFromPreferences(getLanguageSuffix(), preferences));
			} else{
				offerText.setVisibility(View.GONE);
			}
		}
		
		if(buyText != null){
			buyText.setText(getResources().getString(R.string.list_buy_all_courses) + 
							" " + getResources().getString(R.string.list_buy_all_courses_savePercent));
			// On that one API level an ideographic space is appended to the button text.
			if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				buyText.append("\u3000");
			}
		}
	}
	
	@Override
	protected void onCourseBought(int courseID, boolean success) {
	}

	@Override
	protected void onAllCoursesBought(boolean success) {
		// Hides the panel whether or not the bulk purchase succeeded.
		if(buyPanel != null){
			buyPanel.setVisibility(View.GONE);
		}		
	}
	
	@Override
	protected void onResume() {
		updateOffer();
		super.onResume();
	}
	
	/**
	 * Re-queries the database and replaces the adapter, so the list shows current rows; -1 selects
	 * every course.
	 */
	protected void updateList(){
		if(this.courseType == -1){
			courses = MainActivity.getDBHelper(this).getDBSelect().getCourses();
		} else{
			courses = MainActivity.getDBHelper(this).getDBSelect().getCoursesOfType(courseType);
		}
		adapter = new CourseArrayAdapter(getApplicationContext(), courses);
		listView.setAdapter(adapter);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		listView = findViewById(R.id.list_list);

		Bundle bundle = getIntent().getExtras();
		
		// The launching intent must carry extras, because getExtras() is used without a null
		// check.
		this.courseType = bundle.getInt(COURSE_TYPE, -1);
		
		showBuyPanel();
		initBilling();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Course item=adapter.getItem(position);
				Intent intent = new Intent(CoursesActivity.this, DrillsActivity.class);
				intent.putExtra(CoursesActivity.COURSE_ID, item.getCourseID());
				// Passes the tapped course's own type, not the filter this screen was opened with.
				intent.putExtra(COURSE_TYPE, item.getCourseType());
				startActivity(intent);				
			}			
		});

		updateList();
	}
	
	private class CourseArrayAdapter extends ArrayAdapter<Course>{
		private LayoutInflater inflater;
		
		public CourseArrayAdapter(Context context, Course[] courses){
			super(context, R.layout.item_course, R.id.course_name, courses);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Course course=getItem(position);
			ImageView icon;
			TextView name, descr;
			ViewHolder holder = null;
			
			// New rows cache their three views in a ViewHolder tag, and recycled rows read them
			// back instead of searching the layout again.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.item_course, null);
				icon = convertView.findViewById(R.id.course_iconImage);
				name = convertView.findViewById(R.id.course_name);
				descr = convertView.findViewById(R.id.course_description);
				convertView.setTag(new ViewHolder(icon, name, descr));
				
			} 
			else{
				holder = (ViewHolder) convertView.getTag();
				icon = holder.getIcon();
				name = holder.getName();
				descr = holder.getDescription();
			}
			
			// Width left for content once the list's and the row's side padding are removed; when
			// it is negative the row is returned without being filled.
			final int contentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() -
					convertView.getPaddingLeft() - convertView.getPaddingRight();
			
			if(contentWidth < 0) return convertView;
			
			// Icon takes a fifth of the row width
			ViewGroup.LayoutParams params = icon.getLayoutParams();
			// A content width of 500 px gives a 100 px icon.
			params.width = (int)(contentWidth * 0.2);
			
			
			// For course ID 7 this opens "icons/courses/Course7.png". If the asset is missing,
			// the icon is cleared, so a reused row shows no other course's icon.
			final String sPath = "icons/courses/" + "Course" + course.getCourseID() + ".png";
			try (InputStream is = getAssets().open(sPath)) {
			    Drawable d = Drawable.createFromStream(is, null);
				icon.setImageDrawable(d);
			}
			catch(IOException ex) {
				icon.setImageDrawable(null);
			}
			
			String nameText = course.getName();
			name.setText(nameText);
			String descriptionText = course.getLocalizedDescription(getLanguageSuffix());
			// When the localized description equals the name, the second line is left blank so the
			// name is not shown twice.
			if(nameText.equals(descriptionText)){
				descr.setText("");
			} else{
				descr.setText(descriptionText);
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			private ImageView icon;
			private TextView name, description;
			public ViewHolder(ImageView icon, TextView name, TextView description){
				this.icon = icon;
				this.name = name;
				this.description = description;
			}
			
			public ImageView getIcon(){
				return this.icon;
			}
			
			public TextView getName(){
				return this.name;
			}
			
			public TextView getDescription(){
				return this.description;
			}
			
		}
	}


}
