/*
 * Shows the app's settings screen and keeps it in step with the default SharedPreferences.
 * onCreateView finds each setting row, shows the current color theme, snooze duration and
 * snooze-disabled state, and attaches the click handlers. The theme and snooze rows open a shared
 * SelectItemDialogFragment, whose updateSetting writes the chosen value both to Utility's static
 * fields and to preferences. While the fragment is resumed it listens for preference changes, so
 * those writes come back through onSharedPreferenceChanged to refresh the text and swatches and,
 * for a theme change, to notify the host activity through Callback. The disable-snooze switch
 * saves its own value and restyles the rows directly.
 */
package alvodex.wakeuptrivia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;

/**
 * A fragment used to allow the user to configure application settings
 */
public class SettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Log tag used when the stored color theme matches none of the cases handled in
     * updateColorDisplayed.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();

    public final static int DEFAULT_SNOOZE_TIME = 5;
    /**
     * These strings are shown as dialog titles and are also the case labels in updateSetting that
     * decide which preference a selection writes, so each picker dialog needs its own distinct
     * title to be handled there.
     */
    private static final String SNOOZE_TIME_DIALOG = "Snooze Duration for Alarms:";
    private final static String COLOR_THEME_DIALOG = "Color Theme:";

    //The key for the settings to disable snooze altogether
    public final static String SNOOZE_DISABLED = "alvodex.wakeuptrivia.disable_snooze_setting";

    //The key for the settings to adjust the snooze time
    public final static String SNOOZE_TIME = "alvodex.wakeuptriviasnooze_duration";

    //The root view of this fragment
    private View mRootView;

    //The boolean specifying if snooze was disabled or enabled
    private boolean mSnoozeDisabled;

    /**
     * The color theme row: clicking it opens the theme picker, and its text view shows the current
     * theme's name.
     */
    private LinearLayout mColorThemeRoot;
    private TextView mColorThemeTextView;

    /**
     * Three swatches that updateColorDisplayed paints with the current theme's primary, primary
     * dark and accent colors.
     */
    private LinearLayout mColorSwatchRoot;
    private View mColorSwatchPrimary;
    private View mColorSwatchPrimaryDark;
    private View mColorSwatchAccent;

    /**
     * The snooze duration row; disableSnooze and enableSnooze turn it off or on and fade or
     * restore its title and value text.
     */
    private LinearLayout mSnoozeTimeRoot;
    private TextView mSnoozeTimeTextView;
    private TextView mSnoozeTimeTitle;

    /**
     * The disable-snooze row: clicking anywhere on it flips the switch, and its two text views are
     * restyled to match the switch's state.
     */
    private LinearLayout mDisableSnoozeRoot;
    private TextView mDisableSnoozeTextView;
    private TextView mDisableSnoozeTitle;
    private Switch mDisableSnoozeSwitch;

    /**
     * Row that asks for confirmation before clearing all trivia statistics.
     */
    private LinearLayout mResetStatsRoot;

    /**
     * Create a new instance of SettingsFragment
     */
    public static SettingsFragment newInstance(int sectionNumber) {
        // The section number is kept only in the argument bundle, under the same key the other
        // section fragments use; nothing shown here reads it back.
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("com.alvodex.wakeuptrivia.mainActivity.section_number", sectionNumber);
        settingsFragment.setArguments(args);
        return settingsFragment;
    }

    /**
     * Inflates the layout, caches the row views, shows the current values and attaches the
     * listeners. The saved snooze-disabled value is put on the switch before its change listener
     * is attached, so restoring it does not write preferences again; that is also why
     * disableSnooze or enableSnooze has to be called here explicitly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mColorThemeRoot = mRootView.findViewById(R.id.color_theme_setting_root);
        mColorThemeTextView = mRootView.findViewById(R.id.color_theme_text_view);

        mColorSwatchRoot = mRootView.findViewById(R.id.color_swatch_root);
        mColorSwatchPrimary = mRootView.findViewById(R.id.color_primary_view);
        mColorSwatchPrimaryDark = mRootView.findViewById(R.id.color_primary_dark_view);
        mColorSwatchAccent = mRootView.findViewById(R.id.color_accent_view);

        mDisableSnoozeRoot = mRootView.findViewById(R.id.disable_snooze_setting_root);
        mDisableSnoozeTitle = mRootView.findViewById(R.id.disable_snooze_title_text_view);
        mDisableSnoozeTextView = mRootView.findViewById(R.id.disable_snooze_text_view);
        mDisableSnoozeSwitch = mRootView.findViewById(R.id.disable_snooze_setting_switch);

        mSnoozeTimeRoot = mRootView.findViewById(R.id.snooze_time_setting_root);
        mSnoozeTimeTitle = mRootView.findViewById(R.id.snooze_time_setting_title_text_view);
        mSnoozeTimeTextView = mRootView.findViewById(R.id.snooze_time_text_view);

        mResetStatsRoot = mRootView.findViewById(R.id.reset_stats_setting_root);

        // Reads Utility.mColorTheme, so that static must already hold the current theme before
        // this view is built.
        updateColorDisplayed();

        //Update the text views, loading the snooze duration from the stored minutes
        Utility.mSnoozeTime = Utility.SnoozeTime.values()[java.util.Arrays.asList(3, 5, 10, 15, 30).indexOf(
                PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(SNOOZE_TIME, DEFAULT_SNOOZE_TIME))];
        mSnoozeTimeTextView.setText(Utility.AVAILABLE_SNOOZE_DURATIONS[Utility.mSnoozeTime.ordinal()]);
        // The snooze text above indexes AVAILABLE_SNOOZE_DURATIONS by the enum ordinal, so that
        // array must list durations in Utility.SnoozeTime declaration order. The disabled flag
        // defaults to false when it was never saved, which leaves snooze enabled.
        mSnoozeDisabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SNOOZE_DISABLED, false);
        mDisableSnoozeSwitch.setChecked(mSnoozeDisabled);
        if(mSnoozeDisabled)
            disableSnooze();
        else
            enableSnooze();

        // Opens the theme picker; the choice comes back to this fragment through
        // onSharedPreferenceChanged, not through a return value.
        mColorThemeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickDialog();
            }
        });

        mSnoozeTimeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSnoozePickDialog();
            }
        });

        mDisableSnoozeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the switch fires its change listener, so row clicks and direct taps on
                // the switch share one save path.
                mDisableSnoozeSwitch.setChecked(!mDisableSnoozeSwitch.isChecked());
            }
        });

        mDisableSnoozeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Reads the state from the switch itself rather than from the callback's boolean,
                // so both paths see the same value.
                updateSnoozeDisabledSetting(compoundButton.getContext());
            }
        });

        mResetStatsRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Both buttons share one listener, which acts only on the positive button.
                builder.setMessage("Resetting will remove ALL trivia related statistics. Are you sure you want to reset?")
                        .setPositiveButton("Yes", dialogResetStatsClickListener)
                        .setNegativeButton("No", dialogResetStatsClickListener)
                        .setTitle("Reset Statistics?")
                        .setIcon(R.drawable.ic_warning_24dp)
                        .show();
            }
        });
        return mRootView;
    }

    /**
     * Yes clears all statistics through Utility.resetStatistics; No does nothing, and the dialog
     * closes by itself either way.
     */
    DialogInterface.OnClickListener dialogResetStatsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            switch (i){
                case DialogInterface.BUTTON_POSITIVE:
                    //Clicked Yes
                    Utility.resetStatistics(getActivity());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //Clicked No
                    break;
            }
        }
    };

    DialogInterface.OnClickListener dialogRemoveAdsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            switch (i){
                case DialogInterface.BUTTON_POSITIVE:
                    //Clicked Yes, send the user to Google Play store
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=alvodex.wakeuptrivia.paid1"));
                    startActivity(intent);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //Clicked No
                    break;
            }
        }
    };

    /**
     * Checked means snooze is disabled. Restyles the rows to match, then saves the state under
     * SNOOZE_DISABLED with apply(), which writes to disk asynchronously. The context comes from
     * the switch that fired.
     */
    private void updateSnoozeDisabledSetting(Context context){
        boolean isChecked = mDisableSnoozeSwitch.isChecked();

        //When the user disables snooze, disable the time setting
        if(isChecked){
            disableSnooze();
        }
        else
            enableSnooze();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(SNOOZE_DISABLED, mDisableSnoozeSwitch.isChecked());
        editor.apply();
    }

    /**
     * Greys out the duration row and shows the disabled description, highlighting the
     * disable-snooze row instead; enableSnooze is the exact mirror, so a change to either needs
     * the matching change in the other.
     */
    private void disableSnooze(){
        // A disabled view does not perform clicks, so the duration picker cannot be opened while
        // snooze is off.
        mSnoozeTimeRoot.setEnabled(false);
        mDisableSnoozeTextView.setText(R.string.snooze_disabled_setting_text);

        mDisableSnoozeTitle.setTextColor(getResources().getColor(R.color.black));
        mDisableSnoozeTextView.setTextColor(getResources().getColor(R.color.configSettingText));

        mSnoozeTimeTitle.setTextColor(getResources().getColor(R.color.fadedText));
        mSnoozeTimeTextView.setTextColor(getResources().getColor(R.color.fadedText));
    }
    private void enableSnooze(){
        mSnoozeTimeRoot.setEnabled(true);
        mDisableSnoozeTextView.setText(R.string.snooze_enabled_setting_text);

        mDisableSnoozeTitle.setTextColor(getResources().getColor(R.color.fadedText));
        mDisableSnoozeTextView.setTextColor(getResources().getColor(R.color.fadedText));

        mSnoozeTimeTitle.setTextColor(getResources().getColor(R.color.black));
        mSnoozeTimeTextView.setTextColor(getResources().getColor(R.color.configSettingText));
    }

    /**
     * user clicked on color theme, show a dialog for them to choose the theme
     */
    private void showColorPickDialog(){
        SelectItemDialogFragment dialog = new SelectItemDialogFragment();
        // newInstance is called on a throwaway instance; it records the theme names, title and
        // current selection (the ordinal of Utility.mColorTheme) for the dialog that is then
        // shown.
        dialog = dialog.newInstance(Utility.AVAILABLE_COLOR_THEMES, COLOR_THEME_DIALOG, Utility.mColorTheme.ordinal());
        dialog.show(getFragmentManager(), "dialog_color_theme");
    }

    /**
     * user clicked on snooze setting, show the dialog for a setting
     */
    private void showSnoozePickDialog(){
        SelectItemDialogFragment snoozeDialog = new SelectItemDialogFragment();
        // Same flow as the theme picker, with the entry at the ordinal of Utility.mSnoozeTime
        // preselected.
        snoozeDialog = snoozeDialog.newInstance(Utility.AVAILABLE_SNOOZE_DURATIONS, SNOOZE_TIME_DIALOG, Utility.mSnoozeTime.ordinal());
        snoozeDialog.show(getFragmentManager(), "dialog_snooze");
    }

    /**
     * Shows the current theme's name and paints the three swatches from the color resources of the
     * matching case; a theme with no case only logs an error and leaves the swatches as they were.
     */
    private void updateColorDisplayed(){
        // Indexes AVAILABLE_COLOR_THEMES by the enum ordinal, so the names must be listed in
        // Utility.ColorTheme declaration order.
        mColorThemeTextView.setText(Utility.AVAILABLE_COLOR_THEMES[Utility.mColorTheme.ordinal()]);
        mDisableSnoozeSwitch.invalidate();

        switch (Utility.mColorTheme){
            case RED:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorRedPrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorRedPrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorRedAccent));
                break;
            case PINK:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPinkPrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPinkPrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPinkAccent));
                break;
            case PURPLE:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPurplePrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPurplePrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPurpleAccent));
                break;
            case BLUE:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorBluePrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorBluePrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorBlueAccent));
                break;
            case CYAN:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorCyanPrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorCyanPrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorCyanAccent));
                break;
            case TEAL:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorTealPrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorTealPrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorTealAccent));
                break;
            case GREEN:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorGreenPrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorGreenPrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorGreenAccent));
                break;
            case GOLD:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorGoldPrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorGoldPrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorGoldAccent));
                break;
            case ORANGE:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorOrangePrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorOrangePrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorOrangeAccent));
                break;
            case BROWN:
                mColorSwatchPrimary.setBackgroundColor(getActivity().getResources().getColor(R.color.colorBrownPrimary));
                mColorSwatchPrimaryDark.setBackgroundColor(getActivity().getResources().getColor(R.color.colorBrownPrimaryDark));
                mColorSwatchAccent.setBackgroundColor(getActivity().getResources().getColor(R.color.colorBrownAccent));
                break;
            default:
                Log.e(TAG, "onCreateView: didn't recognize the value stored in color them preference");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so preference changes made
        // while this fragment is paused do not refresh its views.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters from the same default preferences used in onResume, which stops the
        // callbacks.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Refreshes from Utility's static fields, not from the changed preference, which is why
     * updateSetting assigns those fields before calling apply().
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //Update the displayed value
        if(key.equals(SNOOZE_TIME)){
            mSnoozeTimeTextView.setText(Utility.AVAILABLE_SNOOZE_DURATIONS[Utility.mSnoozeTime.ordinal()]);
        }
        // This literal must match the key that updateSetting writes for the theme. The host
        // activity must implement Callback, otherwise the cast throws ClassCastException.
        if(key.equals("alvodex.wakeuptriviacolor_theme")){
            //Update the color swatches to the new color theme
            updateColorDisplayed();

            //Notify the MainActivity a color theme change occurred
            ((Callback)getActivity()).onColorThemeChange();
        }
    }

    // Container Activity must implement this interface
    public interface Callback {
        /**
         * Called after a new theme has been saved and the swatches have been refreshed.
         */
        void onColorThemeChange();
    }

    /**
     * A single-choice list dialog reused for both the theme picker and the snooze picker. Tapping
     * an item saves it at once, Ok only closes, and Cancel saves again the index the dialog opened
     * with, restoring the previous choice.
     */
    public static class SelectItemDialogFragment extends DialogFragment {
        /**
         * These are static, so every instance shares them; onCreateDialog sets them from the
         * dialog's own arguments, which the system keeps when it restores the dialog.
         */
        private static String[] mAvailableItems;
        private static String mDialogTitle;
        private static int mSelectedItemIdx;

        /**
         * Create a new instance of this dialog fragment
         */
        public SelectItemDialogFragment newInstance(String[] availableItems, String availableItemTitle, int selectedItemIdx){
            // Returns a new dialog with the arguments in its argument bundle.
            SelectItemDialogFragment dialog = new SelectItemDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putStringArray("items", availableItems);
            arguments.putString("title", availableItemTitle);
            arguments.putInt("selected", selectedItemIdx);
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mAvailableItems = getArguments().getStringArray("items");
            mDialogTitle = getArguments().getString("title");
            mSelectedItemIdx = getArguments().getInt("selected");
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(mDialogTitle)
                    .setSingleChoiceItems(mAvailableItems, mSelectedItemIdx, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves on every tap, so preference listeners see each choice while
                            // the dialog is still open.
                            updateSetting(mDialogTitle, dialog, which);
                        }
                    })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The choice was already saved when it was tapped, so Ok only closes
                            // the dialog.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel writes back mSelectedItemIdx, the index the dialog opened with.
                        // For example, opening at index 1, tapping 3 and then pressing Cancel
                        // saves 3 and then 1 again.
                        public void onClick(DialogInterface dialog, int id) {
                            //reset setting to the previous value
                            updateSetting(mDialogTitle, dialog, mSelectedItemIdx);
                            dialog.dismiss();
                        }
                    });
            return builder.create();
        }

        // Update the preference value when a new value is chosen or Cancel restores the previous one
        private void updateSetting(String dialogTitle, DialogInterface dialog, int which){
            // The title decides which preference the index applies to, and a title matching
            // neither case writes nothing. which is a position in the list the dialog showed and
            // is mapped through values(), so that list must follow the enum's declaration order.
            switch (dialogTitle){
                case SNOOZE_TIME_DIALOG:
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();

                    //Store the new value
                    Utility.mSnoozeTime = Utility.SnoozeTime.values()[which];

                    //Update the value stored in preferences
                    switch (Utility.mSnoozeTime){
                        // Stores the number matching each constant's name rather than its ordinal;
                        // for example, THIRTY writes 30. A constant with no case here still sets
                        // Utility.mSnoozeTime but puts nothing in the editor.
                        case FIVE:
                            editor.putInt(SNOOZE_TIME, 5);
                            break;
                        case TEN:
                            editor.putInt(SNOOZE_TIME, 10);
                            break;
                        case FIFTEEN:
                            editor.putInt(SNOOZE_TIME, 15);
                            break;
                        case THIRTY:
                            editor.putInt(SNOOZE_TIME, 30);
                            break;
                        case THREE:
                            editor.putInt(SNOOZE_TIME, 3);
                            break;
                    }
                    // When the stored value changed, apply() triggers onSharedPreferenceChanged in
                    // a resumed SettingsFragment, which refreshes the duration text.
                    editor.apply();
                    break;
                // The theme is stored by ordinal, so reordering Utility.ColorTheme would change
                // which theme a saved value means.
                case COLOR_THEME_DIALOG:
                    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    editor = prefs.edit();

                    //Store the new value
                    Utility.mColorTheme = Utility.ColorTheme.values()[which];

                    //Update the value stored in preferences
                    editor.putInt("alvodex.wakeuptriviacolor_theme", Utility.mColorTheme.ordinal());
                    editor.apply();

                    //Update the theme
                    Utility.setTheme(getActivity());
                    break;
            }
        }
    }
}
