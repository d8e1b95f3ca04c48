/*
 * Lists per-category trivia statistics read from the default SharedPreferences. Each time the
 * fragment starts, configureAdapter gathers the stored category names, sorts them by how many
 * questions were answered in each, puts Overall first when it is missing, and hands the list to
 * StatisticsAdapter. If Overall is the only entry, the list is hidden and a no-statistics message
 * is shown instead. While resumed, the fragment also rebuilds the list when the
 * color_theme_received preference changes.
 */
package alvodex.wakeuptrivia.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.adapters.StatisticsAdapter;

public class TriviaStatisticsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOG_TAG = TriviaStatisticsFragment.class.getSimpleName();

    private ListView mStatisticsListView;
    /**
     * Replaced by a new adapter on every configureAdapter call rather than updated in place.
     */
    private StatisticsAdapter mStatsAdapter;

    private TextView mNoStatsTextView;

    /**
     * Create a new instance of TriviaStatisticsFragment
     */
    public static TriviaStatisticsFragment newInstance(int sectionNumber) {
        TriviaStatisticsFragment triviaStatisticsFragment = new TriviaStatisticsFragment();
        Bundle args = new Bundle();
        args.putInt("com.alvodex.wakeuptrivia.mainActivity.section_number", sectionNumber);
        triviaStatisticsFragment.setArguments(args);
        return triviaStatisticsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_trivia_statistics, container, false);

        // Cached for configureAdapter, which first runs in onStart after this view exists.
        mStatisticsListView = v.findViewById(R.id.listview_statistics_list);
        mNoStatsTextView = v.findViewById(R.id.trivia_statistics_no_stats_text_view);

        return v;
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "onStart called");
        // Rebuilding on every start picks up statistics recorded while the fragment was stopped.
        configureAdapter();
        super.onStart();

    }

    private void configureAdapter(){
        ArrayList<String> categoriesWithStats = getSortedCatsWithStats();
        // A size of 1 means only Overall is present, which includes the case where no category has
        // stats, because getSortedCatsWithStats adds Overall to an empty list.
        if(categoriesWithStats.size() == 1){
            //Only the overall entry is present
            mStatisticsListView.setVisibility(View.GONE);       //Don't show the listview
            mNoStatsTextView.setVisibility(View.VISIBLE);       //show the empty text view
        }
        else{
            mStatisticsListView.setVisibility(View.VISIBLE);
            mNoStatsTextView.setVisibility(View.GONE);
        }

        //Create the adapter
        mStatsAdapter = new StatisticsAdapter(getContext(), categoriesWithStats);
        // The adapter gets the full list, Overall included, even when the list view is hidden.
        mStatisticsListView.setAdapter(mStatsAdapter);
    }

    //Pull the categories with stats and sort by the total # of questions answered
    private ArrayList<String> getSortedCatsWithStats(){
        // A missing category set falls back to an empty HashSet, which yields a list holding only
        // Overall.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Grab the categories with stats saved
        Set<String> categoryWithStats = sharedPrefs.getStringSet("com.alvodex.wakeuptrivia.utility.categories_with_stats", new HashSet<String>());

        //Convert the set to an arraylist for easy sorting
        ArrayList<String> categoriesWithStats = new ArrayList<>(categoryWithStats);
        // Sorts by correct plus incorrect answers in descending order, with both counts defaulting
        // to 0. For example, A with 3 correct and 2 incorrect totals 5 and B totals 7, so compare
        // returns 1 and B goes before A. Equal totals return 0 and keep the order in which the set
        // was iterated.
        Collections.sort(categoriesWithStats, new Comparator<String>() {
            @Override
            public int compare(String lItemA, String lItemB) {
                //Descending sort on total number of questions answered in specific category
                int totalQuestionCountA, totalQuestionCountB;
                // The preferences are read again on every comparison, so a long list does many
                // lookups while sorting.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                //Calculate total for item A
                totalQuestionCountA = sharedPrefs.getInt("com.alvodex.wakeuptrivia.utility.correct_count_base_" + lItemA, 0) +
                    sharedPrefs.getInt("com.alvodex.wakeuptrivia.utility.incorrect_count_base_" + lItemA, 0);

                //Calculate total for item B
                totalQuestionCountB = sharedPrefs.getInt("com.alvodex.wakeuptrivia.utility.correct_count_base_" + lItemB, 0) +
                    sharedPrefs.getInt("com.alvodex.wakeuptrivia.utility.incorrect_count_base_" + lItemB, 0);

                //Do Check
                if(totalQuestionCountA < totalQuestionCountB)
                    return 1;
                else if(totalQuestionCountA > totalQuestionCountB)
                    return -1;
                else
                    return 0;
            }
        });

        //Make sure the Overall one is always at the top of the list
        if(!categoriesWithStats.contains("Overall"))
            categoriesWithStats.add(0, "Overall");

        // Overall is inserted at index 0 only when it is absent; if the stored set already holds
        // it, it stays where the sort placed it.
        return categoriesWithStats;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a color_theme_received change made while paused does
        // not rebuild the list until configureAdapter next runs in onStart.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop(){
        Log.d(LOG_TAG, "onStop called");
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key rebuilds the list; other preference changes, including statistics updates,
        // are picked up in onStart.
        if(key.equals("alvodex.wakeuptrivia.color_theme_received")){
            configureAdapter();
        }
    }
}
