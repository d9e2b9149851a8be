/*
 * Shows the lock-style chooser as a list: row 0 is a password-setting header, and each later row
 * is a titled grid of style ids taken from mStyleGroups. Tapping a cell records
 * lockSettings.selectedStyle and then does one of three things: shows the close dialog, sends the
 * user to verify the stored password or pattern, or opens setup through UnlockStyleUtils intents.
 * onResume reloads the stored unlock and password styles, and these drive the selection marks and
 * whether the header is visible. Closing runs through the dialog, then verifyToClose with request
 * 48, then onActivityResult, which resets both styles to 0. StyleHandler re-enables cell taps 500
 * ms after each tap.
 */
package com.norvaria.headlines.activity.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseFragment;
import com.norvaria.headlines.activity.MainActivity;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.UnlockStyleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PasswordStyleFragment extends BaseFragment {
    /**
     * Style ids per list row: onCreate adds these groups in this order, so row i shows
     * mStyleGroups.get(i), and SYS_GROUP sits at row 0, which draws the header rather than a grid.
     */
    private static final int[] SYS_GROUP = {9};
    private static final int[] LOCK_GROUP = {1, 2, 3};
    private static final int[] APP_GROUP = {4, 5, 6, 7, 8};
    private static final int[] INSTALL_GROUP = {0};
    /**
     * String resources indexed by row. Rows 1 to 3 read entries 1 to 3 (gesture, number, none).
     * Row 0 takes the header branch and never reads its entry.
     */
    private static final int[] TITLES = {9, R.string.lock_style_gesture, R.string.lock_style_number, R.string.lock_style_none};
    private MainActivity mActivity;
    private StyleListAdapter mAdapter;
    private ListView mListView;
    private StyleHandler mHandler;
    /**
     * Stored UNLOCK_STYLE. Each cell compares it with its styleId to show the selection mark, and
     * the header row passes it to isSlideStyle.
     */
    private int unlockStyle;
    /**
     * Stored UNLOCK_PASSWORD_STYLE. It picks the digit or pattern branch in startVerify and
     * verifyToClose.
     */
    private int mPasswordStyle;
    /**
     * Cleared by each cell tap and set back when StyleHandler receives message 1. Both run on the
     * main thread, which is the looper mHandler binds to in onCreate.
     */
    private boolean canClick = true;
    private ArrayList<int[]> mStyleGroups = new ArrayList<>();

    public static PasswordStyleFragment newInstance() {
        return new PasswordStyleFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cast needs the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        this.mActivity = (MainActivity) getActivity();
        this.mHandler = new StyleHandler(this);
        // The order of these adds fixes the row order, which also has to match TITLES and the
        // view-type split in StyleListAdapter.
        this.mStyleGroups.add(SYS_GROUP);
        this.mStyleGroups.add(LOCK_GROUP);
        this.mStyleGroups.add(APP_GROUP);
        this.mStyleGroups.add(INSTALL_GROUP);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return inflateView(layoutInflater, viewGroup, R.layout.fragment_password);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        initListView(view);
    }

    private void initListView(View view) {
        this.mListView = view.findViewById(R.id.lv_style_password);
        // A bottom padding of bottom_navigation_height lets the last grid row scroll above that
        // much space at the bottom of the screen.
        this.mListView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_navigation_height));
        this.mAdapter = new StyleListAdapter();
        this.mListView.setAdapter(this.mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload both styles from prefs and rebind, so the selection marks and the header
        // row follow the stored values.
        this.unlockStyle = prefs.getInt("UNLOCK_STYLE");
        this.mPasswordStyle = prefs.getInt("UNLOCK_PASSWORD_STYLE");
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears Glide's whole memory cache, which includes the preview images the grids loaded.
        Glide.get(getActivity()).clearMemory();
        // Drops any pending re-enable message, so no message 1 is handled after the fragment is
        // destroyed.
        this.mHandler.removeMessages(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than OK is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // 48 is the request code verifyToClose uses. A passed check there turns the lock off:
            // fingerprint off, and both styles set to 0 in lockSettings and in prefs.
            if (requestCode == 48) {
                mPrefs.putBoolean("PASSWORD_FINGERPRINT", false);
                this.unlockStyle = 0;
                lockSettings.unlockStyle = this.unlockStyle;
                this.mPasswordStyle = 0;
                lockSettings.unlockPasswordStyle = this.mPasswordStyle;
                prefs.putInt("UNLOCK_STYLE", this.unlockStyle);
                prefs.putInt("UNLOCK_PASSWORD_STYLE", this.mPasswordStyle);
                // ApplockService is started again only when APPLOCK_START is true in prefs.
                if (prefs.getBoolean("APPLOCK_START")) {
                    Intent serviceIntent = new Intent(this.mActivity, ApplockService.class);
                    this.mActivity.startService(serviceIntent);
                }
                if (this.mAdapter != null) {
                    this.mAdapter.notifyDataSetChanged();
                }
                ToastUtils.showToast(this.mActivity, R.string.password_close);
            } else if ((requestCode == 7 || requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4 || requestCode == 5 || requestCode == 6 || requestCode == 8 || requestCode == 9) && this.mActivity != null) {
                this.mActivity.onPasswordSet();
            }
        }
    }

    public void launchSetting(int style) {
        // UnlockStyleUtils supplies both the request code and the intent for the style. A null
        // intent launches nothing, so no result returns.
        int requestCode = UnlockStyleUtils.getRequestCode(style);
        Intent intent = UnlockStyleUtils.getStyleIntent(this.mActivity, style);
        if (intent != null) {
            // verify_password false means setup rather than verification. LockPatternActivity
            // reads this same extra into its verifyMode.
            intent.putExtra("verify_password", false);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * If a password of the stored style already exists, the user must verify it first. Otherwise
     * setup for lockSettings.selectedStyle opens directly. VERIFY_TYPE is 2 from the header row and
     * 1 from grid cells. startActivity is used, so no result returns here.
     */
    public void startVerify(int verifyType) {
        // Read from prefs so the choice uses stored values, not the ones cached at the
        // last rebind.
        this.unlockStyle = prefs.getInt("UNLOCK_STYLE");
        this.mPasswordStyle = prefs.getInt("UNLOCK_PASSWORD_STYLE");
        // The digit branch is checked first. A style only counts when a secret of that kind is
        // stored, so a pattern style with no saved pattern falls through to setup.
        if (UnlockStyleUtils.isDigitStyle(this.mPasswordStyle) && passwordManager.hasPassword()) {
            // The intent is built from the stored unlockStyle, not the tapped style, so the user
            // verifies against the lock that is currently in place.
            Intent intent = UnlockStyleUtils.getDigitIntent(getActivity(), this.unlockStyle);
            if (intent != null) {
                intent.putExtra("verify_password", true);
                intent.putExtra("VERIFY_TYPE", verifyType);
                startActivity(intent);
            }
        } else if (UnlockStyleUtils.isPatternStyle(this.mPasswordStyle) && passwordManager.hasPattern()) {
            Intent intent = UnlockStyleUtils.getPatternIntent(getActivity(), this.unlockStyle);
            if (intent != null) {
                intent.putExtra("verify_password", true);
                intent.putExtra("VERIFY_TYPE", verifyType);
                startActivity(intent);
            }
        } else {
            // selectedStyle holds whatever was last assigned to it. Grid taps set it just before
            // calling here, but the header row does not set it.
            launchSetting(lockSettings.selectedStyle);
        }
    }

    /**
     * If the style is already 0, only a toast is shown. Otherwise a confirm dialog leads to
     * verifyToClose.
     */
    private void showClosePasswordDialog() {
        if (this.unlockStyle == 0) {
            ToastUtils.showToast(this.mActivity, R.string.password_close);
        } else if (!this.mActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
            builder.setTitle(R.string.backup_notice);
            builder.setMessage(NetworkUtils.getColoredText(this.mActivity, R.string.password_close_content, R.color.rate_content));
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    PasswordStyleFragment.this.verifyToClose();
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            // With cancel disabled, back presses and outside touches do nothing; only the two
            // buttons close the dialog.
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();
            // AlertDialog only creates its buttons once it is shown, so the colours have to be set
            // after builder.show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.md_dialog_ok_button));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.md_dialog_cancel_button));
        }
    }

    /**
     * Uses the same branch order as startVerify, but adds CLOSE_DIYLOCKER and request 48 so that
     * onActivityResult turns the lock off. When neither a password nor a pattern is stored,
     * nothing is launched and the lock stays as it is.
     */
    private void verifyToClose() {
        this.unlockStyle = prefs.getInt("UNLOCK_STYLE");
        this.mPasswordStyle = prefs.getInt("UNLOCK_PASSWORD_STYLE");
        if (UnlockStyleUtils.isDigitStyle(this.mPasswordStyle) && passwordManager.hasPassword()) {
            Intent intent = UnlockStyleUtils.getDigitIntent(this.mActivity, this.unlockStyle);
            if (intent != null) {
                intent.putExtra("verify_password", true);
                intent.putExtra("CLOSE_DIYLOCKER", true);
                startActivityForResult(intent, 48);
            }
        } else if (UnlockStyleUtils.isPatternStyle(this.mPasswordStyle) && passwordManager.hasPattern()) {
            Intent intent = UnlockStyleUtils.getPatternIntent(this.mActivity, this.unlockStyle);
            if (intent != null) {
                intent.putExtra("verify_password", true);
                intent.putExtra("CLOSE_DIYLOCKER", true);
                startActivityForResult(intent, 48);
            }
        }
    }

    /**
     * One list row per entry in mStyleGroups; the row position chooses both the view type and the
     * style group.
     */
    public class StyleListAdapter extends BaseAdapter {
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // Position 0 is the header (type 0) and every other position is a grid row (type 1).
            // Together with getViewTypeCount this ensures a recycled view always holds the
            // matching holder fields.
            return i != 0 ? 1 : 0;
        }

        @Override
        public Object getItem(int i) {
            return PasswordStyleFragment.this.mStyleGroups.get(i);
        }

        @Override
        public int getCount() {
            return PasswordStyleFragment.this.mStyleGroups.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ListViewHolder listViewHolder;
            int itemViewType = getItemViewType(i);
            if (view == null) {
                listViewHolder = new ListViewHolder();
                switch (itemViewType) {
                    case 0:
                        // With a null parent, the root layout params of the row layout are not
                        // applied.
                        view = PasswordStyleFragment.this.mInflater.inflate(R.layout.item_lock_style_setting, null);
                        listViewHolder.passwordSetting = view.findViewById(R.id.rl_password_setting);
                        break;
                    case 1:
                        view = PasswordStyleFragment.this.mInflater.inflate(R.layout.item_lock_style, null);
                        listViewHolder.styleTitle = view.findViewById(R.id.style_title);
                        listViewHolder.defaultGrid = view.findViewById(R.id.default_grid);
                        break;
                }
                view.setTag(listViewHolder);
            } else {
                listViewHolder = (ListViewHolder) view.getTag();
            }
            switch (itemViewType) {
                case 0:
                    // The listener is set again on every bind. A tap on the header verifies with
                    // VERIFY_TYPE 2.
                    listViewHolder.passwordSetting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PasswordStyleFragment.this.startVerify(2);
                        }
                    });
                    // The password-setting row is GONE for styles where
                    // isSlideStyle is true (no password).
                    if (UnlockStyleUtils.isSlideStyle(PasswordStyleFragment.this.unlockStyle)) {
                        listViewHolder.passwordSetting.setVisibility(View.GONE);
                        break;
                    } else {
                        listViewHolder.passwordSetting.setVisibility(View.VISIBLE);
                        break;
                    }
                case 1:
                    listViewHolder.styleTitle.setText(PasswordStyleFragment.TITLES[i]);
                    // A new grid adapter is made on every bind. Because of this,
                    // notifyDataSetChanged in onResume redraws the selection marks with the
                    // reloaded unlockStyle.
                    listViewHolder.defaultGrid.setAdapter(new StyleGridAdapter(i));
                    break;
            }
            return view;
        }

        private class ListViewHolder {
            public GridView defaultGrid;
            public RelativeLayout passwordSetting;
            public TextView styleTitle;

            private ListViewHolder() {
            }
        }
    }

    /**
     * Holds the fragment only weakly, so a delayed message still queued does not keep it alive.
     * Messages with other codes go to the base Handler.
     */
    private static class StyleHandler extends Handler {
        private final WeakReference<PasswordStyleFragment> fragmentRef;

        public StyleHandler(PasswordStyleFragment passwordStyleFragment) {
            this.fragmentRef = new WeakReference<>(passwordStyleFragment);
        }

        @Override
        public void handleMessage(Message message) {
            PasswordStyleFragment passwordStyleFragment = this.fragmentRef.get();
            if (passwordStyleFragment != null) {
                if (message.what == 1) {
                    passwordStyleFragment.canClick = true;
                } else {
                    super.handleMessage(message);
                }
            }
        }
    }

    /**
     * Lays out one cell per style id of a single group, looked up by list row in the constructor.
     */
    public class StyleGridAdapter extends BaseAdapter {
        private int[] styleIds;

        @Override
        public long getItemId(int i) {
            return i;
        }

        public StyleGridAdapter(int i) {
            this.styleIds = PasswordStyleFragment.this.mStyleGroups.get(i);
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the style id at that position.
            return i;
        }

        @Override
        public int getCount() {
            return this.styleIds.length;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GridViewHolder gridViewHolder;
            // Declared final so the click listener below captures the id of this cell.
            final int styleId = this.styleIds[i];
            if (view == null) {
                gridViewHolder = new GridViewHolder();
                view = PasswordStyleFragment.this.mInflater.inflate(R.layout.item_lock_style_grid, viewGroup, false);
                gridViewHolder.backgroundLayout = view.findViewById(R.id.background_layout);
                gridViewHolder.backgroundImage = view.findViewById(R.id.background_image);
                gridViewHolder.selectImage = view.findViewById(R.id.select_image);
                gridViewHolder.newImage = view.findViewById(R.id.style_new);
                view.setTag(gridViewHolder);
            } else {
                gridViewHolder = (GridViewHolder) view.getTag();
            }
            gridViewHolder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PasswordStyleFragment.this.canClick) {
                        // Ignore further clicks until the handler re-enables them after 500 ms
                        PasswordStyleFragment.this.canClick = false;
                        PasswordStyleFragment.this.mHandler.sendEmptyMessageDelayed(1, 500L);
                        // Recorded before the switch, so a startVerify that falls through to
                        // launchSetting opens setup for this cell's style.
                        lockSettings.selectedStyle = styleId;
                        switch (styleId) {
                            // Style 0 is the only id in the row titled none, and tapping it starts
                            // the close flow.
                            case 0:
                                PasswordStyleFragment.this.showClosePasswordDialog();
                                return;
                            case 1:
                            case 4:
                                PasswordStyleFragment.this.startVerify(1);
                                return;
                            case 2:
                                // The first tap on style 2 clears its badge flag, so its new-badge
                                // disappears the next time the grid is bound.
                                PasswordStyleFragment.this.mPrefs.putBoolean("SHOW_NEW_STYLE_MIX_PATTERN", false);
                                // SHARE_PHOTO_DIALOG defaults to true and is shared by styles 2,
                                // 3, 5, 6, 7 and 8. Example: the first tap on style 5 shows the
                                // share dialog and clears the flag without verifying, and the next
                                // tap on any of these styles goes to startVerify(1).
                                if (PasswordStyleFragment.this.mPrefs.getBoolean("SHARE_PHOTO_DIALOG", true)) {
                                    PasswordStyleFragment.this.mPrefs.putBoolean("SHARE_PHOTO_DIALOG", false);
                                    if (PasswordStyleFragment.this.mActivity != null) {
                                        PasswordStyleFragment.this.mActivity.showSharePhotoDialog();
                                        return;
                                    }
                                    // When no activity is attached, the flag has already been
                                    // cleared but no dialog is shown.
                                    return;
                                }
                                PasswordStyleFragment.this.startVerify(1);
                                return;
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (PasswordStyleFragment.this.mPrefs.getBoolean("SHARE_PHOTO_DIALOG", true)) {
                                    PasswordStyleFragment.this.mPrefs.putBoolean("SHARE_PHOTO_DIALOG", false);
                                    if (PasswordStyleFragment.this.mActivity != null) {
                                        PasswordStyleFragment.this.mActivity.showSharePhotoDialog();
                                        return;
                                    }
                                    return;
                                }
                                PasswordStyleFragment.this.startVerify(1);
                                return;
                            // Any other id leaves taps disabled for the 500 ms window and does
                            // nothing more.
                            default:
                                return;
                        }
                    }
                }
            });
            // stylePreviews is indexed by style id, so it needs an entry for each id shown, 0 to 8.
            Glide.with(PasswordStyleFragment.this).load(AppConstants.stylePreviews[styleId]).into(gridViewHolder.backgroundImage);
            // Only the cell whose id equals the stored unlockStyle shows the mark.
            if (PasswordStyleFragment.this.unlockStyle == styleId) {
                gridViewHolder.selectImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the mark's space, so cells stay the same size.
                gridViewHolder.selectImage.setVisibility(View.INVISIBLE);
            }
            // Only style 2 can show the new-badge, and only while SHOW_NEW_STYLE_MIX_PATTERN is
            // unset or true.
            if (styleId == 2) {
                if (PasswordStyleFragment.this.mPrefs.getBoolean("SHOW_NEW_STYLE_MIX_PATTERN", true)) {
                    gridViewHolder.newImage.setVisibility(View.VISIBLE);
                } else {
                    gridViewHolder.newImage.setVisibility(View.GONE);
                }
            } else {
                gridViewHolder.newImage.setVisibility(View.GONE);
            }
            return view;
        }

        class GridViewHolder {
            FrameLayout backgroundLayout;
            ImageView backgroundImage;
            ImageView newImage;
            ImageView selectImage;

            GridViewHolder() {
            }
        }
    }
}
