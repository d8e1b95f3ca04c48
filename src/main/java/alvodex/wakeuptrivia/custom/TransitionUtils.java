/*
 * Builds the transitions for entering the alarm config screen. It returns a plain fade for the
 * screen content, and a set that runs a bounds change and a text-size change together on the time
 * view. That view is targeted both by its view id and by the shared element's transition name.
 */
package alvodex.wakeuptrivia.custom;

import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionSet;

import alvodex.wakeuptrivia.R;

/**
 * Utilities for creating transitions
 */
public final class TransitionUtils {

    public static Transition makeEnterTransition() {
        Transition transition = new Fade();
        // The status and navigation bar backgrounds are excluded so they stay in place instead of
        // fading with the content.
        transition.excludeTarget(android.R.id.navigationBarBackground, true);
        transition.excludeTarget(android.R.id.statusBarBackground, true);
        return transition;
    }

    public static Transition makeSharedElementEnterTransition(String sharedElementTransitionName) {
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
        // View bounds change
        Transition transition = new ChangeBounds();
        transition.addTarget(R.id.alarm_config_time_text_view);
        // Adding the transition name as well as the id lets the transition match the shared view
        // when it carries that name.
        transition.addTarget(sharedElementTransitionName);
        transitionSet.addTransition(transition);

        // Text size transition, run together with the bounds change
        transition = new TextSizeTransition();
        transition.addTarget(R.id.alarm_config_time_text_view);
        transition.addTarget(sharedElementTransitionName);

        transitionSet.addTransition(transition);
        return transitionSet;
    }

    private TransitionUtils() {
    }
}
