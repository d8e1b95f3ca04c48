/*
 * Makes a time text view change size during a shared-element enter transition. At the start it
 * shows the text at the list screen's pixel size. At the end it switches to the config screen's
 * size, re-measures, and lays the view out again, growing or shrinking evenly about its old
 * center. The transition can then capture two different sizes and bounds. Both sizes are read once
 * from dimension resources in the constructor and never change.
 */
package alvodex.wakeuptrivia.custom;

import android.app.SharedElementCallback;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import alvodex.wakeuptrivia.R;

public class EnterSharedElementCallback extends SharedElementCallback {
    private static final String TAG = SharedElementCallback.class.getSimpleName();

    private final float mStartTextSize;
    private final float mEndTextSize;

    public EnterSharedElementCallback(Context context) {
        Resources res = context.getResources();
        // getDimensionPixelSize rounds to whole pixels; both sizes are later applied with
        // COMPLEX_UNIT_PX, so no further density scaling happens.
        mStartTextSize = res.getDimensionPixelSize(R.dimen.alarm_list_time_text_size);
        mEndTextSize = res.getDimensionPixelSize(R.dimen.alarm_config_time_text_size);
    }

    @Override
    public void onSharedElementStart(List<String> sharedElementNames,
                                     List<View> sharedElements,
                                     List<View> sharedElementSnapshots) {
        Log.i(TAG, "onSharedElementStart()");
        // Only the first shared element is resized here. It must exist and be a TextView, or the
        // get or the cast throws.
        TextView textView = (TextView) sharedElements.get(0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStartTextSize);
    }

    @Override
    public void onSharedElementEnd(List<String> sharedElementNames,
                                   List<View> sharedElements,
                                   List<View> sharedElementSnapshots) {
        Log.i(TAG, "=== onSharedElementEnd(List<String>, List<View>, List<View>)");
        for (View element : sharedElements) {
            TextView textView = (TextView) element;
            // The old measured size is read before setTextSize and measure, because measure
            // overwrites it.
            int widthBefore = textView.getMeasuredWidth();
            int heightBefore = textView.getMeasuredHeight();

            // Measure the text based on the new font size
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEndTextSize);
            // UNSPECIFIED in both directions lets the view take its natural size for the new text,
            // free of any parent limit.
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Set the bounds of the view to be what they will be at the end
            int widthAfter = textView.getMeasuredWidth();
            int heightAfter = textView.getMeasuredHeight();
            // Half of each change goes to each side to keep the center fixed. For example, a width
            // going from 200 to 300 moves left by 50 and right by 50. An odd change such as 101
            // gives 50 per side, so the view grows by 100.
            int left = textView.getLeft() - (widthAfter - widthBefore) / 2;
            int top = textView.getTop() - (heightAfter - heightBefore) / 2;
            int right = textView.getRight() + (widthAfter - widthBefore) / 2;
            int bottom = textView.getBottom() + (heightAfter - heightBefore) / 2;
            // Calling layout directly sets the end bounds now, without waiting for a layout pass.
            textView.layout(left, top, right, bottom);
        }
    }
}
