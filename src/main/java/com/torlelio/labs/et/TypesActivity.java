/*
 * Screen that lists every Type returned by the database helper and opens DrillsActivity for the
 * one tapped, passing its name under TYPE_NAME. A private ArrayAdapter fills each row's name and
 * description, reusing recycled rows through a view holder stored in the row's tag.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class TypesActivity extends BaseActivity {
	private Type[] types;
	/**
	 * Extra key under which the chosen type's name is sent to DrillsActivity.
	 */
	public static final String TYPE_NAME = "TypeName";
	private ListView listView;
	private ArrayAdapter<Type> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		listView = findViewById(R.id.list_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header rows, so the position indexes the adapter directly.
				Type type = adapter.getItem(position);
				
				Intent intent = new Intent(TypesActivity.this, DrillsActivity.class);
				intent.putExtra(TYPE_NAME, type.getName());
				startActivity(intent);
			}
		});
		// Types are read once in onCreate, so the list does not refresh while the screen stays
		// open.
		types = MainActivity.getDBHelper(this).getDBSelect().getTypes();
		adapter = new TypeArrayAdapter(getApplicationContext(), types);
		listView.setAdapter(adapter);
	}
	
	private class TypeArrayAdapter extends ArrayAdapter<Type>
	{
		private LayoutInflater inflater;
		public TypeArrayAdapter(Context context, Type[] types) {
			// getView below builds the rows itself in place of the base class's own row building.
			super(context, R.layout.item_type, R.id.type_name, types);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Type type = getItem(position);
			TextView nameText;
			TextView descriptionText;
			// A new row is inflated and its two text views are cached in a holder in its tag; a
			// recycled row reuses that holder and skips the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_type, null);
				nameText = convertView.findViewById(R.id.type_name);
				descriptionText = convertView.findViewById(R.id.type_description);
				ViewHolder holder = new ViewHolder(nameText, descriptionText);
				convertView.setTag(holder);
			}
			else
			{
				ViewHolder holder = (ViewHolder)convertView.getTag();
				nameText = holder.getName();
				descriptionText = holder.getDescription();
			}

			nameText.setText(type.getName());
			descriptionText.setText(type.getDescription());
			return convertView;
		}
		private class ViewHolder {
			private TextView name;
			private TextView description;
			
			public ViewHolder(TextView name, TextView description)
			{
				this.name = name;
				this.description = description;
			}

			public TextView getName() {
				return name;
			}

			public TextView getDescription() {
				return description;
			}
		}
	}
}
