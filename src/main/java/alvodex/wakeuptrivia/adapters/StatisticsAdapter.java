/*
 * Lists trivia statistics with one row per category string. Each row's numbers come from default
 * shared preferences under keys built from the category name. getView inflates or reuses a row and
 * sets mHandlingOverallChart when the category is "Overall". It then calls getStatistics, which
 * reads that flag to choose between overall totals and per-category counters. Accuracy is derived
 * from the correct and incorrect counts.
 */
package alvodex.wakeuptrivia.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;
import java.util.ArrayList;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;

public class StatisticsAdapter extends ArrayAdapter<String> {

    /**
     * Set by getView on every call and read only by getStatistics right after. It carries per-row
     * state on the adapter instance, so the two calls must stay in that order.
     */
    private boolean mHandlingOverallChart;


    /**
     * Passes 0 as the layout resource because getView inflates statistics_adapter_item itself.
     */
    public StatisticsAdapter(@NonNull Context context, ArrayList<String> categories) {
        super(context, 0, categories);

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        String category = getItem(position);
        ViewHolder viewHolder;
        View returnView;

        // A new row does every findViewById lookup once and keeps the results in the tag. Reused
        // rows read the holder back and skip the lookups.
        if (convertView == null) {  // Never before seen

            viewHolder = new ViewHolder();
            returnView = LayoutInflater.from(getContext())
                    .inflate(R.layout.statistics_adapter_item, parent, false);

            viewHolder.mCatLabel = returnView
                    .findViewById(R.id.trivia_statistics_category_text_label);
            viewHolder.mAccuracyLabel = returnView
                    .findViewById(R.id.trivia_statistics_category_accuracy_text_label);
            viewHolder.mQuestionCountLabel = returnView
                    .findViewById(R.id.trivia_statistics_category_question_count_text_label);
            viewHolder.mCurrentStreakLabel = returnView
                    .findViewById(R.id.trivia_statistics_category_current_streak_text_label);
            viewHolder.mBestStreakLabel = returnView
                    .findViewById(R.id.trivia_statistics_category_best_streak_text_label);

            viewHolder.mAccuracyValue = returnView
                    .findViewById(R.id.trivia_statistics_category_accuracy_text_value);
            viewHolder.mQuestionCountValue = returnView
                    .findViewById(R.id.trivia_statistics_category_question_count_text_value);
            viewHolder.mCurrentStreakValue = returnView
                    .findViewById(R.id.trivia_statistics_category_current_streak_text_value);
            viewHolder.mBestStreakValue = returnView
                    .findViewById(R.id.trivia_statistics_category_best_streak_text_value);

            // Toss this baby in the tag
            returnView.setTag(viewHolder);
        } else {    // Been here before!
            // Update reference to viewHolder from tag
            viewHolder = (ViewHolder) convertView.getTag();
            returnView = convertView;
        }

        // A null item goes to the per-category branch, because the null check stops the equals
        // call from throwing.
        if (category != null && category.equals("Overall")) {

            mHandlingOverallChart = true;

            // Also update the last two statistics bar labels
            // Current streak label will now say "Best Time"
            // Best streak label will say "Avg Time"

            viewHolder.mCatLabel.setText("Overall");
            viewHolder.mCurrentStreakLabel.setText("Best Time");
            viewHolder.mBestStreakLabel.setText("Avg Time");

        }

        else {
            mHandlingOverallChart = false;
            // A row reused from the Overall row gets its streak labels back.
            viewHolder.mCurrentStreakLabel.setText("Current Streak");
            viewHolder.mBestStreakLabel.setText("Best Streak");
        }

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        getStatistics(category, sharedPreferences, viewHolder);

        return returnView;
    }


    private void getStatistics(String category,
                               SharedPreferences sharedPreferences, ViewHolder viewHolder) {
        float correctCount;
        float incorrectCount;

        // If the user is on an "Overall" chart, we need to pull those numbers
        if (mHandlingOverallChart) {
            // The overall totals come from dedicated keys rather than a sum over categories. Both
            // default to 0.
            correctCount = sharedPreferences.getInt("com.alvodex.wakeuptrivia.utility.overall_correct", 0);
            incorrectCount = sharedPreferences.getInt("com.alvodex.wakeuptrivia.utility.overall_incorrect", 0);

            viewHolder.mAccuracyValue.setText(getAccuracy(correctCount,
                    incorrectCount));
            viewHolder.mQuestionCountValue.setText(String
                    .valueOf((int) (correctCount + incorrectCount)));
            // These are the two bars that change function if "overall" was selected
            long avgTime = sharedPreferences.getLong("alvodex.wakeuptrivia.utility.average_time_to_dismiss_corrected", 0);
            // For "Overall", the best-streak slot shows average time and the current-streak slot
            // shows best time. This matches the relabelling done in getView.
            viewHolder.mBestStreakValue.setText(Utility.formatTimeToDismissShort(avgTime));

            long bestTime = sharedPreferences.getLong("alvodex.wakeuptrivia.utility.best_time_to_dismiss_corrected", 0);
            viewHolder.mCurrentStreakValue.setText(Utility.formatTimeToDismissShort(bestTime));

        } else { // Getting info for a specific chart

            // The per-category keys append the raw category string. A category with no stored
            // counts shows 0 streaks and a count of 0.
            correctCount = sharedPreferences.getInt(
                    "com.alvodex.wakeuptrivia.utility.correct_count_base_" + category, 0);
            incorrectCount = sharedPreferences.getInt(
                    "com.alvodex.wakeuptrivia.utility.incorrect_count_base_" + category,
                    0);
            int streak = sharedPreferences.getInt(
                    "com.alvodex.wakeuptrivia.utility.streak_count_base_" + category, 0);
            int bestStreak = sharedPreferences.getInt(
                    "com.alvodex.wakeuptrivia.utility.streak_high_base_" + category, 0);

            viewHolder.mCatLabel.setText(category);
            viewHolder.mAccuracyValue.setText(getAccuracy(correctCount,
                    incorrectCount));
            viewHolder.mCurrentStreakValue.setText(String.valueOf(streak));
            viewHolder.mBestStreakValue.setText(String.valueOf(bestStreak));
            viewHolder.mQuestionCountValue.setText(String
                    .valueOf((int) (correctCount + incorrectCount)));
        }

    }

    // Formats the share of correct answers as a percentage
    private String getAccuracy(float correct, float incorrect) {
        // The % pattern multiplies by 100 and keeps at most one decimal. For example, 2 correct
        // and 1 incorrect gives 0.6667, shown as "66.7%". With both counts at 0 it shows "0%".
        DecimalFormat df = new DecimalFormat("##.#%");

        return df.format(correct + incorrect > 0 ? correct / (correct + incorrect) : 0);
    }


    // Caches the views associated with the item so getView() doesn't
    // search the view hierarchy every time
    private static class ViewHolder {
        /**
         * Filled once per inflated row in getView and then reused through the view tag.
         */
        TextView mCatLabel, mCurrentStreakLabel, mBestStreakLabel, mQuestionCountLabel,
                mAccuracyLabel, mCurrentStreakValue, mBestStreakValue, mQuestionCountValue,
                mAccuracyValue;
    }
}
