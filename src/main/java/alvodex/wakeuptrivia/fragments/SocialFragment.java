/*
 * Shows a fixed social section: newInstance records the section number in the argument bundle, and
 * onCreateView only inflates the layout, with no other state or listeners.
 */
package alvodex.wakeuptrivia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import alvodex.wakeuptrivia.R;

public class SocialFragment extends Fragment {

    /**
     * Create a new instance of SocialFragment
     */
    public static SocialFragment newInstance(int sectionNumber) {
        // Uses the same section-number argument key as the other section fragments.
        SocialFragment socialFragment = new SocialFragment();
        Bundle args = new Bundle();
        args.putInt("com.alvodex.wakeuptrivia.mainActivity.section_number", sectionNumber);
        socialFragment.setArguments(args);
        return socialFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_social, container, false);
    }
}
