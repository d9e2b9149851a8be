/*
 * Shows a title-less notice whose button closes it, and reveals one of four explanation views
 * chosen by the EXTRA_CLEAN string extra. A missing or unknown value leaves all four hidden.
 */
package com.norvaria.headlines.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.norvaria.headlines.R;

public class CleanNoticeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clean_notice);
		findViewById(R.id.button_know).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Any error while reading the extra or finding views is ignored, leaving the notice with
		// no section shown.
		try {
			String extra = getIntent().getStringExtra("EXTRA_CLEAN");
			if ("EXTRA_CM_CLEAN".equals(extra)) {
				findViewById(R.id.cm_clean).setVisibility(View.VISIBLE);
			} else if ("EXTRA_OM_CLEAN".equals(extra)) {
				findViewById(R.id.om_clean).setVisibility(View.VISIBLE);
			} else if ("EXTRA_QIHU_CLEAN".equals(extra)) {
				findViewById(R.id.qihu_clean).setVisibility(View.VISIBLE);
			} else if ("EXTRA_OPDA_CLEAN".equals(extra)) {
				findViewById(R.id.opda_clean).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}
}
