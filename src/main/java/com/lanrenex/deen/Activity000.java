/*
 * Builds the launcher list from the TITLES string resources, loads a header image with Glide, and
 * opens the screen chosen by tapping a row. SCREENS and TITLES are parallel arrays, so row i shows
 * TITLES[i] and a tap on it opens SCREENS[i]. The store entry is not started as an activity: it is
 * handed to its own runIntent.
 */
package com.lanrenex.deen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;

/**
 * The launcher: lists the app's screens by title and opens the one tapped.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {

    /** The screens in the order listed; {@link Market247672} is the store link. */
    static final Class<?>[] SCREENS = {
            Audio319145.class,
            Audio319146.class,
            Audio319147.class,
            Audio319148.class,
            Audio319149.class,
            Audio319150.class,
            Audio319151.class,
            Audio319152.class,
            Audio319153.class,
            Audio319154.class,
            Audio319155.class,
            Market247672.class };
    /**
     * Keep this in the same order and length as SCREENS, because a list position indexes both
     * arrays.
     */
    static final int[] TITLES = {
            R.string.Audio319145_activity_title,
            R.string.Audio319146_activity_title,
            R.string.Audio319147_activity_title,
            R.string.Audio319148_activity_title,
            R.string.Audio319149_activity_title,
            R.string.Audio319150_activity_title,
            R.string.Audio319151_activity_title,
            R.string.Audio319152_activity_title,
            R.string.Audio319153_activity_title,
            R.string.Audio319154_activity_title,
            R.string.Audio319155_activity_title,
            R.string.Market247672_activity_title };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        // The resource ids are resolved to strings once, so the list has TITLES.length rows (12
        // here).
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        // Each row inflates activity_000_row and puts its title into the R.id.title view.
        list.setAdapter(new ArrayAdapter<>(this, R.layout.activity_000_row, R.id.title, titles));
        list.setOnItemClickListener(this);
        Glide.with(this).load(R.drawable.header).into((ImageView) findViewById(R.id.header_image));
        // The panel is final so that the anonymous listener can reach it, and a tap on it
        // collapses it.
        final SlidingPanel header = (SlidingPanel) findViewById(R.id.header_panel);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                header.collapse();
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The first class name in this resource array is the parent that AndromoActivity uses for
        // up-navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapped rows are matched by class, so the store entry runs its intent with this activity,
        // while every other entry is started directly.
        if (SCREENS[position] == Market247672.class) {
            new Market247672().runIntent(this);
        } else {
            startActivity(new Intent(this, SCREENS[position]));
        }
    }
}
