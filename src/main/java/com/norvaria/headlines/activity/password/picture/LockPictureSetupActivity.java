/*
 * Builds the keypad of the chosen picture unlock style and lets the picture behind each key be
 * replaced. showKeys builds one of three keypad views from unlockStyle; a key press stores the key
 * in pickedKey and opens the image picker. onActivityResult forwards the picked image to a crop
 * screen, and when the crop returns it rebuilds the keypad so the new picture shows. pickedKey is
 * the only state carried from the press to the crop, so a second press before the crop returns
 * replaces it. Next returns OK to the caller with the intent this screen was started with.
 */
package com.norvaria.headlines.activity.password.picture;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.custom.CropGridPictureActivity;
import com.norvaria.headlines.custom.CropPictureActivity;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.ztui.LockGridPictureView;
import com.norvaria.headlines.ztui.LockPatternPictureView;
import com.norvaria.headlines.ztui.LockPictureView;

import java.io.File;
import java.util.List;

/**
 * The pictures of a picture unlock style (UNLOCK_STYLE 3, 5 to 8), shown as the lock screen draws
 * them. A tapped key (style 8: the grid) opens the gallery; the picked picture is cropped into the
 * key's file (CropPictureActivity) or into the 12 grid pieces (CropGridPictureActivity). Next
 * answers OK, and the PIN or pattern set-up goes on.
 */
public class LockPictureSetupActivity extends BaseActivity {
    private FrameLayout keysLayout;
    private int unlockStyle;
    /** The key whose picture is being picked, until the crop comes back. */
    private String pickedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_picture_setup);
        setTitle(R.string.picture_setup_title);
        // Without the extra the style is 5, which takes the plain key view below and the
        // getPninPath files.
        unlockStyle = getIntent().getIntExtra("UNLOCK_STYLE", 5);
        keysLayout = (FrameLayout) findViewById(R.id.picture_keys);
        findViewById(R.id.btn_picture_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getIntent is the starting intent, so the caller gets its own extras back
                // unchanged.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
        // Runs after unlockStyle is read, because showKeys and getKeyPath both branch on it.
        showKeys();
    }

    /** A new keypad each time, so the pictures are read again from their files. */
    private void showKeys() {
        // Without this, rebuilding after a crop would stack a second keypad over the first.
        keysLayout.removeAllViews();
        if (unlockStyle == 3) {
            final LockPatternPictureView pattern = new LockPatternPictureView(this);
            pattern.configure(0.8f, 1f, false);
            pattern.setOnPatternListener(new LockPatternPictureView.OnPatternListener() {
                @Override
                public void onPatternStart() {
                }

                @Override
                public void onPatternCleared() {
                }

                @Override
                public void onPatternCellAdded(List<PluginItem> cells) {
                }

                @Override
                public void onPatternDetected(List<PluginItem> cells) {
                    // cells 1-9, row by row
                    pattern.clearPattern();
                    pickPicture(String.valueOf(cells.get(0).row * 3 + cells.get(0).column + 1));
                }
            });
            keysLayout.addView(pattern);
        } else if (unlockStyle == 8) {
            LockGridPictureView grid = new LockGridPictureView(this);
            grid.configure(0.8f, 1f, Color.WHITE, false);
            grid.setOnPictureListener(new LockGridPictureView.OnPictureListener() {
                @Override
                public void onInput(int digit) {
                }

                @Override
                public void onInputFinished(int digit) {
                    // The grid has one picture cut into pieces, not a picture per key, so the key
                    // is null; style 8 never reaches getKeyPath, so the null is never read.
                    pickPicture(null);
                }
            });
            keysLayout.addView(grid);
        } else {
            LockPictureView keys = new LockPictureView(this);
            // Falls back to 4 digits when no digit count is stored.
            keys.setPasswordDigit(preferences.getInt("UNLOCK_PASSWORD_DIGIT", 4));
            keys.configure(unlockStyle, 0.8f, 1f, Color.WHITE, false);
            keys.setOnPictureListener(new LockPictureView.OnPictureListener() {
                @Override
                public void onInput(String text) {
                }

                @Override
                public void onDelete(String text) {
                    // on release; the Cancel key has no picture
                    if (text != null && !"Cancel".equals(text)) {
                        pickPicture(text);
                    }
                }
            });
            keysLayout.addView(keys);
        }
    }

    private void pickPicture(String key) {
        // Must be set before the picker opens, since onActivityResult reads it when the crop
        // request is built.
        pickedKey = key;
        LockerUtils.pickImage(this);
    }

    /** The key's picture file, as the lock screen reads it. */
    private String getKeyPath(String key) {
        // Style 3 uses the ppin files, 6 the lnin files, 7 the cnin files, and 5 or any other
        // value the pnin files.
        switch (unlockStyle) {
            case 3:
                return LockerUtils.getPpinPath(this, key);
            case 6:
                return LockerUtils.getLninPath(this, key);
            case 7:
                return LockerUtils.getCninPath(this, key);
            default:
                return LockerUtils.getPninPath(this, key);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop changes nothing: the keypad keeps its old pictures and
        // pickedKey its old value.
        if (resultCode != RESULT_OK) {
            return;
        }
        // As LockOnlineStyleActivity does: the gallery's answer goes on to the crop screen.
        if (requestCode == 16 && data != null) {
            if (unlockStyle == 8) {
                // The picker's own result intent is reused as the crop request, so whatever the
                // picker put in it reaches the crop screen unchanged.
                data.setClass(this, CropGridPictureActivity.class);
            } else {
                data.setClass(this, CropPictureActivity.class);
                // a name in the data folder (LockerUtils.getDataPath), where the key files are
                data.putExtra("UNLOCK_BITMAP_PATH", new File(getKeyPath(pickedKey)).getName());
            }
            // The crop answers with request code 256, which the branch below handles.
            startActivityForResult(data, 256);
        } else if (requestCode == 256) {
            // Rebuilding makes the keypad read the new picture from the key's file.
            showKeys();
        }
    }
}
