/*
 * onAttach fills every protected field, so subclasses can use them from onAttach onward, for
 * example in onCreateView. The cast to MainActivity throws ClassCastException if the fragment is
 * attached to any other activity. inflateView keeps the inflater and inflates without attaching,
 * leaving the container to the fragment manager.
 */
package com.norvaria.headlines.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.ConfigStore;

/**
 * Base for the main screen's tabs: keeps the host activity and the shared stores, and inflates
 * the tab's layout.
 */
public abstract class BaseFragment extends Fragment {

    protected MainActivity activity;
    protected PrefDao prefs;
    protected BasePrefs mPrefs;
    protected LayoutInflater mInflater;
    protected UnlockSettings lockSettings;
    protected ConfigStore passwordManager;
    protected StatsManager analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) getActivity();
        prefs = PrefDao.getInstance(context);
        // BasePrefs and ConfigStore are built fresh on each attach, while the other three stores
        // come from getInstance.
        mPrefs = new BasePrefs(context);
        lockSettings = UnlockSettings.getInstance(context);
        passwordManager = new ConfigStore(context);
        analytics = StatsManager.getInstance(context);
    }

    protected View inflateView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        mInflater = inflater;
        return inflater.inflate(layoutId, container, false);
    }
}
