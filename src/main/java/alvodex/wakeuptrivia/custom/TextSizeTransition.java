/*
 * Animates a TextView's text size between the pixel sizes captured before and after a scene
 * change. The framework calls captureStartValues and captureEndValues, and both store
 * getTextSize() under one key. createAnimator then reads the two values and returns an
 * ObjectAnimator that steps the end view through TEXT_SIZE_PROPERTY. Views that are not TextViews
 * record nothing, so they get no animator.
 */
package alvodex.wakeuptrivia.custom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.Property;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Animates a TextView's text size, in pixels, from the size captured at the start of the
 * transition to the size captured at its end.
 */
public class TextSizeTransition extends Transition {
    /**
     * Both capture passes use this key, and getTransitionProperties reports it so the framework
     * compares only this value between the start and end scenes.
     */
    private static final String PROPNAME_TEXT_SIZE = "alvodex.wakeuptrivia:transition:textsize";
    private static final String[] TRANSITION_PROPERTIES = {PROPNAME_TEXT_SIZE};

    /**
     * Reads and writes pixels on both sides. getTextSize returns pixels, so set must pass
     * COMPLEX_UNIT_PX; otherwise a frame value such as 42 would be taken as 42 sp and scaled
     * again.
     */
    private static final Property<TextView, Float> TEXT_SIZE_PROPERTY =
            new Property<TextView, Float>(Float.class, "textSize") {
                @Override
                public Float get(TextView textView) {
                    return textView.getTextSize();
                }

                @Override
                public void set(TextView textView, Float textSizePixels) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
                }
            };

    @Override
    public String[] getTransitionProperties() {
        return TRANSITION_PROPERTIES;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    private void captureValues(TransitionValues transitionValues) {
        // Only TextViews are recorded, which is what makes the cast in createAnimator hold
        // whenever both values are present.
        if (transitionValues.view instanceof TextView) {
            TextView textView = (TextView) transitionValues.view;
            transitionValues.values.put(PROPNAME_TEXT_SIZE, textView.getTextSize());
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
                                   TransitionValues endValues) {
        // A view that appears in only one of the two scenes has no start or end values, so it is
        // not animated.
        if (startValues == null || endValues == null) {
            return null;
        }
        Float startSize = (Float) startValues.values.get(PROPNAME_TEXT_SIZE);
        Float endSize = (Float) endValues.values.get(PROPNAME_TEXT_SIZE);
        // Equal sizes, for example 42 px to 42 px, need no animation. A missing value means the
        // view was not a TextView when it was captured.
        if (startSize == null || endSize == null || startSize.floatValue() == endSize.floatValue()) {
            return null;
        }
        TextView view = (TextView) endValues.view;
        // The end view already has its final size when createAnimator runs, so it is reset to the
        // start size to keep the first frame from jumping.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, startSize);
        return ObjectAnimator.ofFloat(view, TEXT_SIZE_PROPERTY, startSize, endSize);
    }
}
