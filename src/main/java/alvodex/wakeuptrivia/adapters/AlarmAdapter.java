/*
 * Shows one alarm per cursor row and writes user toggles straight back to the alarms content
 * provider. newView inflates a row and caches its child views in a ViewHolder. bindView fills them
 * from fixed cursor column indices. The default shared-preference flag "DELETE_CHECKBOX_PREF" is
 * read in both getView and bindView to switch rows between delete mode and normal mode. Turning
 * the enable switch off cancels the alarm's pending intents and pre-alarm notification, and
 * disables the boot receiver once no active alarm remains.
 */
package alvodex.wakeuptrivia.adapters;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;
import alvodex.wakeuptrivia.fragments.AlarmListFragment;

/**
 * Every row read here depends on the cursor's column order: 0 id, 1 active, 2 label, 3 hour, 4
 * minute, 5 civilian flag, 6 recurrence, 7 to 13 Sunday to Saturday, and 14 flagged for deletion.
 */
public class AlarmAdapter extends CursorAdapter {

    public AlarmAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    /**
     * Runs only when no recycled view is available. bindView reads the ViewHolder back with
     * getTag, so every row view must come from here.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder viewHolder;
            View itemView = LayoutInflater.from(context).inflate
                    (R.layout.alarm_list_item_main, parent, false);
            viewHolder = new ViewHolder(itemView);
            itemView.setTag(viewHolder);
            return itemView;
    }

    /**
     * super.getView reuses or inflates the row and calls bindView. Only after that is the delete
     * checkbox visibility applied, so the preference decides it on every call. With no stored
     * value, the default false hides the checkbox with GONE, which also removes its space.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        // If the delete checkbox should be shown or not
        boolean deleteCheckboxPref = pref.getBoolean("DELETE_CHECKBOX_PREF", false);

        CheckBox delCheckbx = view.findViewById(R.id.alarm_list_delete_checkbox);
        if (deleteCheckboxPref) {
            delCheckbx.setVisibility(View.VISIBLE);
        } else {
            delCheckbx.setVisibility(View.GONE);
        }

        return view;
    }


    /**
     * Every branch sets both outcomes (colour, typeface, background, elevation). This matters
     * because a recycled view still carries the previous row's state, and any attribute left unset
     * would leak into this row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Text colors for active and inactive alarms
        int fadedTextColor = context.getResources().getColor(R.color.fadedText);
        int activeTextColor = context.getResources().getColor(R.color.activeText);

        // Use cursor.getXXX() to populate the list item views for this cursor row
        final boolean active = (cursor.getInt(AlarmListFragment.COL_ALARM_ACTIVE_STATE) > 0);


        // Bind the enable/disable switch
        holder.alarmEnableSwitch.setOnCheckedChangeListener(null);
        // The listener was detached just above, so this setChecked on a recycled view does not
        // fire the previous row's listener and write a stray update to the database.
        holder.alarmEnableSwitch.setChecked(active);
        // The row position is kept in the tag instead of the cursor itself. The adapter's cursor
        // moves as other rows are bound, so the listener has to look the row up again when it
        // fires.
        holder.alarmEnableSwitch.setTag(cursor.getPosition());
        holder.alarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Stores the new active state; schedules the alarm when turned on,
            // cancels its pending intents and notification when turned off
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getItem moves the adapter's cursor to the stored position and returns that
                // cursor. Column 0 then gives the id that builds the alarm's content URI.
                int adapterPosition = (int) buttonView.getTag();

                Uri alarmForUpdate = AlarmsContract.AlarmsEntry.buildAlarmUri(
                        ((Cursor) getItem(adapterPosition)).getLong(AlarmListFragment.COL_ALARM_ID));

                ContentValues updateValues = new ContentValues();
                // The boolean is stored under "active_state". This is the same value bindView
                // later reads from column 1 once the cursor is refreshed.
                updateValues.put("active_state", isChecked);
                buttonView.getContext().getContentResolver()
                        .update(alarmForUpdate, updateValues, null, null);

                if (isChecked) {
                    // Scheduling happens only after the provider update, so the stored state
                    // already reads as active when the alarm is set.
                    Utility.scheduleAlarm(buttonView.getContext(), alarmForUpdate, true, false);
                } else {
                    // Both pending intents are obtained from Utility for this same URI.
                    // AlarmManager.cancel only removes alarms whose pending intent matches one of
                    // them.
                    PendingIntent pi = Utility.getPendingIntentForAlarm(buttonView.getContext(), alarmForUpdate);

                    PendingIntent pendingForPreAlarmNotif =
                            Utility.getPendingIntentForPreAlarm(buttonView.getContext(), alarmForUpdate, null);

                    AlarmManager alarmMgr = (AlarmManager) buttonView.getContext().getSystemService(Context.ALARM_SERVICE);
                    alarmMgr.cancel(pi);
                    alarmMgr.cancel(pendingForPreAlarmNotif);

                    // Also cancel the pre-alarm notification; get the integer from sharedPrefs
                    SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(buttonView.getContext());
                    // The notification id is stored per alarm under a key made of this prefix plus
                    // the URI string. If nothing was stored, the default 0 is used, and cancel(0)
                    // is called.
                    int notifId = settingsPref.getInt("alvodex.wakeuptrivia.pre_notification_id" +
                            alarmForUpdate.toString(), 0);
                    NotificationManager notificationMgr = (NotificationManager) buttonView.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationMgr.cancel(notifId);

                    // Check if there are any active alarms remaining; if not then remove reboot listener
                    if (!Utility.checkForActiveAlarms(buttonView.getContext())) {
                        // Runs only on the switch-off path and only after the database update
                        // above. That order lets checkForActiveAlarms see this alarm as inactive.
                        Utility.disableBootReceiver(buttonView.getContext());
                    }


                }

            }
        });


        // Background color of this item
        if (active) {
            // Only the active branch passes the theme to getDrawable. The faded branch uses the
            // single-argument form.
            holder.alarmListItemRoot.setBackground(context.getResources()
                    .getDrawable(R.drawable.alarm_list_item_background_color, context.getTheme()));
        } else {    // faded
            holder.alarmListItemRoot.setBackground(context.getResources()
                    .getDrawable(R.drawable.alarm_list_item_background_faded));
        }

        // Read again here, separately from getView, because bindView styles the shadow frame while
        // getView only controls the checkbox.
        boolean deleteCheckboxPref = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("DELETE_CHECKBOX_PREF", false);

        // Flatten this item if the delete checkbox is visible
        // Give it a shadow if the delete checkbox isn't visible
        if (deleteCheckboxPref) {
            // Elevation works out as follows. Active with delete mode off gives 10. Delete mode on
            // gives 0 with a borderless background. Inactive always ends at 0, because the
            // override below runs last.
            holder.shadowFrame.setElevation(0);
            holder.shadowFrame.setBackground(context.getResources()
                    .getDrawable(R.drawable.alarm_list_item_background_borderless_faded));
        } else {// Add shadow and increase elevation
            holder.shadowFrame.setBackground(context.getResources()
                    .getDrawable(R.drawable.alarm_list_item_background_shadow));
            holder.shadowFrame.setElevation(AlarmListFragment.ALARM_LIST_ITEM_ELEVATION);
        }

        // If this is not active, remove elevation in all cases
        if (!active) {
            // This runs after the delete-mode branch on purpose, so it wins. For example, an
            // inactive row with delete mode off first gets the shadow background and elevation 10,
            // then ends at elevation 0 and keeps the shadow background.
            holder.shadowFrame.setElevation(0);
        }


        // Bind the deletion checkbox
        final boolean flagged_for_deletion =
                (cursor.getInt(AlarmListFragment.COL_ALARM_FLAGGED_FOR_DELETION) > 0);
        // Same detach, set, tag, attach order as the enable switch. Column 14 being positive means
        // the row is already flagged, so the checkbox restores that state without writing it back.
        holder.mDeleteCheckbox.setOnCheckedChangeListener(null);
        holder.mDeleteCheckbox.setChecked(flagged_for_deletion);
        holder.mDeleteCheckbox.setTag(cursor.getPosition());
        holder.mDeleteCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Looks the row up by stored position the same way the switch listener does.
                // Ticking or unticking writes "alarm_flagged_for_deletion" at once, rather than
                // collecting a batch first.
                int adapterPosition = (int) compoundButton.getTag();

                Uri alarmForUpdate = AlarmsContract.AlarmsEntry.buildAlarmUri(
                        ((Cursor) getItem(adapterPosition)).getLong(AlarmListFragment.COL_ALARM_ID));

                ContentValues updateValues = new ContentValues();
                updateValues.put("alarm_flagged_for_deletion", b);
                compoundButton.getContext().getContentResolver()
                        .update(alarmForUpdate, updateValues, null, null);

            }
        });


        // Bind the label
        String label = cursor.getString(AlarmListFragment.COL_ALARM_LABEL);
        // Column 2 is set as text directly. Its colour follows only the active state.
        holder.labelTextView.setText(label);
        // Set label color based on active state
        if (active) {
            holder.labelTextView.setTextColor(activeTextColor);
        } else {
            holder.labelTextView.setTextColor(fadedTextColor);
        }


        // Bind the time
        int alarm_time_hour = cursor.getInt(AlarmListFragment.COL_ALARM_TIME_HOURS);
        // Columns 3 and 4 are passed unformatted. Utility.getDisplayableTime formats them, and the
        // civilian flag from column 5 is passed along with them.
        int alarm_time_minute = cursor.getInt(AlarmListFragment.COL_ALARM_TIME_MINUTES);
        boolean isCivilian = (cursor.getInt(AlarmListFragment.COL_ALARM_TIME_AM_PM) > 0);
        holder.alarmTimeTextView.setText(Utility.getDisplayableTime(alarm_time_hour,
                alarm_time_minute, isCivilian, context));
        // Set alarm time color based on active state
        if (active) {
            holder.alarmTimeTextView.setTextColor(activeTextColor);
        } else {
            holder.alarmTimeTextView.setTextColor(fadedTextColor);
        }


        // Bind recurrence; sets the on or off state of the each view
        final boolean recurrenceOn = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_STATE) > 0);

        // If recurrenceOn and active, the recurrence icon is tinted dark
        // Otherwise, it is tinted light
        if (recurrenceOn && active) {
            // Only the icon tint depends on recurrence and active together. The tint colour itself
            // is the same string literal each time the row is bound.
            holder.recurrence_icon.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.SRC_IN);
        } else {    // faded
            holder.recurrence_icon.setColorFilter(Color.parseColor("#42000000"), PorterDuff.Mode.SRC_IN);
        }

        // The typeface reflects only the day's own flag, while the colour needs all three
        // conditions. For example, a row with Sunday on but recurrence off shows "Sunday" bold but
        // in the faded colour.
        final boolean recurrence_sunday_on = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_SUNDAY) > 0);
        if (recurrence_sunday_on) {
            holder.sunRecurrenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.sunRecurrenceTextView.setTypeface(Typeface.DEFAULT);
        }

        if ((recurrence_sunday_on) && (recurrenceOn) && active) {
            holder.sunRecurrenceTextView.setTextColor(activeTextColor);
        } else {
            holder.sunRecurrenceTextView.setTextColor(fadedTextColor);
        }

        // Monday through Saturday repeat the Sunday pattern on columns 8 to 13, each with its own
        // bold rule and its own three-condition colour rule.
        final boolean recurrence_monday_on = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_MONDAY) > 0);
        if (recurrence_monday_on) {
            holder.monRecurrenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.monRecurrenceTextView.setTypeface(Typeface.DEFAULT);
        }

        if ((recurrence_monday_on) && (recurrenceOn) && active) {
            holder.monRecurrenceTextView.setTextColor(activeTextColor);
        } else {
            holder.monRecurrenceTextView.setTextColor(fadedTextColor);
        }

        final boolean recurrence_tuesday_on = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_TUESDAY) > 0);
        if (recurrence_tuesday_on) {
            holder.tueRecurrenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.tueRecurrenceTextView.setTypeface(Typeface.DEFAULT);
        }

        if ((recurrence_tuesday_on) && (recurrenceOn) && active) {
            holder.tueRecurrenceTextView.setTextColor(activeTextColor);
        } else {
            holder.tueRecurrenceTextView.setTextColor(fadedTextColor);
        }

        final boolean recurrence_wednesday_on = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_WEDNESDAY) > 0);
        if (recurrence_wednesday_on) {
            holder.wedRecurrenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.wedRecurrenceTextView.setTypeface(Typeface.DEFAULT);
        }

        if ((recurrence_wednesday_on) && (recurrenceOn) && active) {
            holder.wedRecurrenceTextView.setTextColor(activeTextColor);
        } else {
            holder.wedRecurrenceTextView.setTextColor(fadedTextColor);
        }

        final boolean recurrence_thursday_on = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_THURSDAY) > 0);
        if (recurrence_thursday_on) {
            holder.thuRecurrenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.thuRecurrenceTextView.setTypeface(Typeface.DEFAULT);
        }

        if ((recurrence_thursday_on) && (recurrenceOn) && active) {
            holder.thuRecurrenceTextView.setTextColor(activeTextColor);
        } else {
            holder.thuRecurrenceTextView.setTextColor(fadedTextColor);
        }

        final boolean recurrence_friday_on = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_FRIDAY) > 0);
        if (recurrence_friday_on) {
            holder.friRecurrenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.friRecurrenceTextView.setTypeface(Typeface.DEFAULT);
        }

        if ((recurrence_friday_on) && (recurrenceOn) && active) {
            holder.friRecurrenceTextView.setTextColor(activeTextColor);
        } else {
            holder.friRecurrenceTextView.setTextColor(fadedTextColor);
        }

        // Column 13 is the last weekday. Column 14, read earlier for the delete checkbox, closes
        // the fixed layout this method expects.
        final boolean recurrence_saturday_on = (cursor.getInt(AlarmListFragment.COL_ALARM_RECURRENCE_SATURDAY) > 0);
        if (recurrence_saturday_on) {
            holder.satRecurrenceTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.satRecurrenceTextView.setTypeface(Typeface.DEFAULT);
        }

        if ((recurrence_saturday_on) && (recurrenceOn) && active) {
            holder.satRecurrenceTextView.setTextColor(activeTextColor);
        } else {
            holder.satRecurrenceTextView.setTextColor(fadedTextColor);
        }

    }

    // Caches the views associated with the item so the view hierarchy
    // isn't searched every time a row is bound
    private static class ViewHolder {
        final CheckBox mDeleteCheckbox;
        final TextView labelTextView;
        final TextView alarmTimeTextView;
        final Switch alarmEnableSwitch;
        final ImageView recurrence_icon;
        final TextView sunRecurrenceTextView;
        final TextView monRecurrenceTextView;
        final TextView tueRecurrenceTextView;
        final TextView wedRecurrenceTextView;
        final TextView thuRecurrenceTextView;
        final TextView friRecurrenceTextView;
        final TextView satRecurrenceTextView;

        final int labelOriginalTextColor;
        final int timeOriginalTextColor;
        final int recurrenceOriginalTextColor;


        final FrameLayout alarmListItemRoot;       // Main background
        final LinearLayout shadowFrame;     // Frame holding the item's shadow or border


        /**
         * Each findViewById runs once per inflated row. The lookups assume the types declared in
         * alarm_list_item_main, and an id missing from that layout leaves its field null.
         */
        ViewHolder(View view) {
            mDeleteCheckbox =
                    view.findViewById(R.id.alarm_list_delete_checkbox);
            labelTextView = view.findViewById(R.id.label_text_view);
            alarmTimeTextView = view.findViewById(R.id.alarm_time_text_view);
            alarmEnableSwitch = view.findViewById(R.id.alarm_enable_switch);
            recurrence_icon = view.findViewById(R.id.recurrence_ic);
            sunRecurrenceTextView = view.findViewById(R.id.recurrence_text_sunday);
            monRecurrenceTextView = view.findViewById(R.id.recurrence_text_monday);
            tueRecurrenceTextView = view.findViewById(R.id.recurrence_text_tuesday);
            wedRecurrenceTextView = view.findViewById(R.id.recurrence_text_wednesday);
            thuRecurrenceTextView = view.findViewById(R.id.recurrence_text_thursday);
            friRecurrenceTextView = view.findViewById(R.id.recurrence_text_friday);
            satRecurrenceTextView = view.findViewById(R.id.recurrence_text_saturday);

            labelOriginalTextColor = labelTextView.getCurrentTextColor();
            timeOriginalTextColor = alarmTimeTextView.getCurrentTextColor();
            recurrenceOriginalTextColor = sunRecurrenceTextView.getCurrentTextColor();

            alarmListItemRoot = view.findViewById(R.id.alarm_list_item_root);
            shadowFrame = view.findViewById(R.id.alarm_list_item_shadow_frame);

        }
    }

}
