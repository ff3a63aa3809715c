// Stand-in for the host app's help ("about") screen (the real host can't run here): a fragment
// with a framework preference screen, whose onActivityCreated the module hooks.
package tv.danmaku.host;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class HelpFragment {
    private final Activity activity;
    private final PreferenceScreen screen;

    public HelpFragment(Activity activity) {
        this.activity = activity;
        screen = new PreferenceManager(activity, 100).createPreferenceScreen(activity);
    }

    public void onActivityCreated(Bundle savedInstanceState) {}

    public Activity getActivity() { return activity; }

    public PreferenceScreen getPreferenceScreen() { return screen; }

    public Preference findPreference(CharSequence key) { return screen.findPreference(key); }
}
