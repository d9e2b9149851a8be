/*
 * Feedback screen with two buttons. One copies the feedback_line_id string to the clipboard and
 * confirms with a toast. The other opens the app with package jp.naver.line.android through
 * LockerUtils.launchPackage.
 */
package com.norvaria.headlines.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;

public class LineFeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_feedback);
        findViewById(R.id.copy_line_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clipboard service is fetched on each click, not kept in a field.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is null; only the copied text matters when it is pasted.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, getString(R.string.feedback_line_id)));
                Toast.makeText(LineFeedbackActivity.this, getString(R.string.feedback_line_copyed), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.enter_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockerUtils.launchPackage(LineFeedbackActivity.this, "jp.naver.line.android");
            }
        });
    }
}
