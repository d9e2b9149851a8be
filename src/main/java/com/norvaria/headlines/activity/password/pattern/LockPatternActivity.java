/*
 * Lets the user choose how the pattern lock looks: the choice is made from pager tabs and
 * previewed on two views, mLocker and mPreview. The tabs come from PatternDao, which is seeded
 * with four built-in local categories the first time it is empty, and online patterns are added as
 * their downloads finish. The current choice lives in a PatternSelection, typed 1001 for a local
 * pattern and 1002 for an online one. Selection callbacks update it and refresh both previews.
 * savePattern writes it to prefs, sets the unlock style to 1 and the password style to 2, then
 * calls finishSetting. The verify_password extra, the one the style fragment sets, decides
 * verifyMode.
 */
package com.norvaria.headlines.activity.password.pattern;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.password.pattern.adapter.PatternAdapter;
import com.norvaria.headlines.activity.password.pattern.data.PatternDao;
import com.norvaria.headlines.activity.password.pattern.data.PatternItem;
import com.norvaria.headlines.activity.password.pattern.presenter.PatternPresenter;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.download.BaseDownloader;
import com.norvaria.headlines.ztui.LockPatternView;
import com.norvaria.headlines.ztui.TabPageIndicator;
import com.norvaria.headlines.ztui.lockstyle.LockPatternDemo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives pattern picks from the pager fragments through the onLocal/onOnline callbacks, clicks
 * through onClick, and download events as the presenter's DownloadListener.
 */
public class LockPatternActivity extends BasePatternActivity implements BaseDownloader.DownloadListener {
    private PatternAdapter mAdapter;
    private PatternDao mDao;
    private ImageButton mImageButton;
    private LockPatternDemo mLocker;
    private PatternSelection mPatternSelection;
    private PatternPresenter mPresenter;
    private LockPatternView mPreview;
    TabPageIndicator mTabPageIndicator;
    private ViewPager mViewPager;
    private Handler mHandler = new Handler();
    /**
     * Set from the verify_password extra and passed to finishSetting when request 1 returns OK.
     */
    private boolean verifyMode = false;

    /**
     * Progress updates are ignored; only onDownloadStatus acts on download events.
     */
    @Override
    public void onProgress(int state, int current, int total) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lock_pattern);
        Intent intent = getIntent();
        if (intent != null) {
            this.verifyMode = intent.getBooleanExtra("verify_password", false);
        }
        initTitleBar(true);
        this.mLocker = findViewById(R.id.locker);
        this.mPreview = findViewById(R.id.preview);
        // Must be created before restorePreview, which reads its resource type and category right
        // away.
        this.mPatternSelection = new PatternSelection(this.mPrefs);
        restorePreview();
        this.mPreview.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternCellAdded(List<PluginItem> list) {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternDetected(List<PluginItem> list) {
                // The preview only displays the style, so a finished pattern is cleared at once
                // and nothing is checked.
                LockPatternActivity.this.mPreview.clearPattern();
            }

            @Override
            public void onPatternStart() {
            }
        });
        // The presenter sends its download callbacks back to this activity through
        // onDownloadStatus.
        this.mPresenter = new PatternPresenter(this, false);
        this.mPresenter.setDownloadListener(this);
        this.mDao = new PatternDao(this);
        this.mViewPager = findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current tab alive, so nearby tabs are not
        // rebuilt while swiping.
        this.mViewPager.setOffscreenPageLimit(2);
        this.mTabPageIndicator = findViewById(R.id.indicator);
        this.mImageButton = findViewById(R.id.add_pattern);
        this.mImageButton.setOnClickListener(this);
        setupPagerAdapter();
        findViewById(R.id.float_button_share).setVisibility(View.VISIBLE);
        // Result starts as RESULT_CANCELED with the launching intent, so leaving without
        // saving reports a cancel.
        setResult(RESULT_CANCELED, getIntent());
    }

    private void restorePreview() {
        // A local type with category -1 means the default look, and both views are reset. Any
        // other selection is drawn through refreshPreview.
        if (this.mPatternSelection.getResourceType() == 1001 && this.mPatternSelection.getCategory() == -1) {
            this.mLocker.resetStyle();
            this.mLocker.invalidate();
            this.mPreview.setDefaultStyle(false, 1.0f);
            this.mPreview.invalidate();
            return;
        }
        refreshPreview();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // When request 1 returns OK, the unlock style is set to 1 and setup finishes using the
            // launch-time verifyMode.
            if (requestCode == 1) {
                mSettings.unlockStyle = 1;
                finishSetting(this.verifyMode);
            } else if (requestCode == 2) {
                // The manager activity (request 2) can change the stored patterns, so the tabs are
                // rebuilt from the DAO.
                setupPagerAdapter();
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.add_pattern:
            case R.id.float_button_share:
                // The add button and the floating share button both open the pattern manager with
                // request 2.
                startActivityForResult(new Intent(this, LockPatternManagerActivity.class), 2);
                return;
            case R.id.button_apply:
                applyLockStyle();
                return;
            case R.id.float_button_apply:
                savePattern();
                return;
            default:
                return;
        }
    }

    @Override
    protected void savePattern() {
        // Posting to mHandler runs the save on a later turn of the main loop rather than inside
        // the click callback.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                LockPatternActivity.this.mSettings.unlockStyle = 1;
                LockPatternActivity.this.mSettings.unlockPasswordStyle = 2;
                // Every selection field is written whatever the type, so both the local and the
                // online keys always hold the latest choice.
                LockPatternActivity.this.mPrefs.putInt("PATTERN_RESOURCE_TYPE", LockPatternActivity.this.mPatternSelection.getResourceType());
                LockPatternActivity.this.mPrefs.putInt("PATTERN_LOCAL_CATEGORY", LockPatternActivity.this.mPatternSelection.getCategory());
                LockPatternActivity.this.mPrefs.putInt("PATTERN_LOCAL_CATEGORY_INDEX", LockPatternActivity.this.mPatternSelection.getCategoryIndex());
                LockPatternActivity.this.mPrefs.putString("PATTERN_ONLINE_NORMAL", LockPatternActivity.this.mPatternSelection.getNormalImage());
                LockPatternActivity.this.mPrefs.putString("PATTERN_ONLINE_PRESSED", LockPatternActivity.this.mPatternSelection.getPressedImage());
                LockPatternActivity.this.mLocker.save();
                // finishSetting is called only when no result has been handled yet, so a second
                // save does not finish twice.
                if (!LockPatternActivity.this.isResultHandled()) {
                    LockPatternActivity.this.finishSetting(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mPresenter != null) {
            this.mPresenter.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.mPresenter != null) {
            this.mPresenter.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mLocker != null) {
            this.mLocker.release();
        }
        if (this.mPreview != null) {
            this.mPreview.release();
        }
        if (this.mPresenter != null) {
            this.mPresenter.destroy();
        }
    }

    private void setupPagerAdapter() {
        List<PatternItem> list = this.mDao.queryAll();
        // When the table is null or empty, four local items are built (type 1001, categories 0 to
        // 3, state 1, sortIndex equal to i) and stored with insertAll. The next queryAll returns
        // them, and defaultPatternResources needs at least four entries.
        if (list == null || (list != null && list.size() == 0)) {
            // No stored patterns yet: seed the four built-in ones
            list = new ArrayList<>();
            List<ContentValues> valuesList = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                PatternItem patternItem = new PatternItem();
                patternItem.resourceType = 1001;
                patternItem.resource = AppConstants.defaultPatternResources[i];
                patternItem.category = i;
                patternItem.state = 1;
                patternItem.sortIndex = i;
                list.add(patternItem);
                valuesList.add(this.mDao.toContentValues(patternItem));
            }
            this.mDao.insertAll(valuesList);
        }
        // The existing adapter is cleared and refilled so the ViewPager keeps the same adapter
        // object.
        if (this.mAdapter != null) {
            this.mAdapter.clear();
        } else {
            this.mAdapter = new PatternAdapter(getSupportFragmentManager());
        }
        for (PatternItem patternItem : list) {
            // Only items with state 1 get a tab. A local tab takes its title from
            // defaultPatternTitles[category], and an online tab takes it from its file name.
            if (patternItem.state == 1) {
                if (patternItem.resourceType == 1001) {
                    this.mAdapter.addPage(LocalPatternFragment.newInstance(patternItem.category), String.valueOf(AppConstants.defaultPatternTitles[patternItem.category]));
                } else {
                    this.mAdapter.addPage(OnlinePatternFragment.newInstance(patternItem.fileName), LockerUtils.getTitle(patternItem.fileName, 1));
                }
            }
        }
        // The adapter and tab indicator are attached only on the first call; later calls just
        // refresh the pages through notifyDataSetChanged.
        if (this.mViewPager.getAdapter() == null) {
            this.mViewPager.setAdapter(this.mAdapter);
            this.mTabPageIndicator.setViewPager(this.mViewPager, 2);
        }
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLocalPatternSelected(int category, int categoryIndex) {
        this.mPatternSelection.setResourceType(1001);
        this.mPatternSelection.setCategory(category);
        this.mPatternSelection.setCategoryIndex(categoryIndex);
        refreshPreview();
    }

    @Override
    public void onOnlinePatternSelected(String normalImage, String pressedImage) {
        // Switches the selection to an online pattern given by its normal and pressed images, then
        // redraws both previews.
        this.mPatternSelection.setResourceType(1002);
        this.mPatternSelection.setNormalImage(normalImage);
        this.mPatternSelection.setPressedImage(pressedImage);
        refreshPreview();
    }

    private void refreshPreview() {
        this.mLocker.applyPattern(this.mPatternSelection);
        this.mLocker.invalidate();
        this.mPreview.applyPattern(this.mPatternSelection);
        this.mPreview.invalidate();
    }

    @Override
    public void onDownloadStatus(String url, int state, int progress, String message) {
        // The file name is the last path segment of the URL; for example, a/b/x.zip gives x.zip.
        String fileName = Uri.parse(url).getLastPathSegment();
        // State 8: download finished
        if (state == 8) {
            // When state 8 arrives but no file exists at the pattern path, the download is started
            // again and no tab is added yet.
            if (!new File(LockerUtils.getPatternPath(this, fileName)).exists()) {
                this.mPresenter.startDownload(fileName, url);
                return;
            }
            // addPattern may return null, in which case no tab is added.
            PatternItem item = this.mPresenter.addPattern(fileName, url);
            if (item != null) {
                this.mAdapter.addPage(OnlinePatternFragment.newInstance(item.fileName), LockerUtils.getTitle(item.fileName, 1));
                this.mAdapter.notifyDataSetChanged();
            }
        }
    }
}
