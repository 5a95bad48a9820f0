/*
 * Builds a menu from the home_classes array plus one email row. A tap starts the screen whose
 * class name has the row's index, or runs the email action for the extra row.
 */
package com.synobex.order.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the app's screens by their titles, and the email action.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
	private String[] classNames;
	private ListView list;

	@Override
	protected void setContentView() {
		list = new ListView(this);
		setContentView(list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		classNames = getResources().getStringArray(R.array.home_classes);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < classNames.length; i++) {
			titles.add(ThemeHelper.getActivityName(this, i));
		}
		// Appended last, so its position equals classNames.length, which onItemClick treats as the
		// email row.
		titles.add(getString(R.string.Email27316_title));

		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With 3 class names, rows 0 to 2 open screens and row 3 sends email.
		if (position < classNames.length) {
			startActivity(new Intent().setClassName(this, classNames[position]));
		} else {
			new Email27316().runIntent(this);
		}
	}
}
