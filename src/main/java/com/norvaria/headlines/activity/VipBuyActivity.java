/*
 * Asks the user to confirm a VIP purchase, showing the price from the VIP_BUY_PRICE extra as the
 * confirm button's text. The confirm button finishes with RESULT_OK. The close image finishes
 * without setting a result, so the caller sees the default RESULT_CANCELED.
 */
package com.norvaria.headlines.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.norvaria.headlines.R;
import com.norvaria.headlines.ztui.RecyclingImageView;

public class VipBuyActivity extends BaseActivity implements View.OnClickListener {
    private RecyclingImageView closeImage;
    private Button positiveButton;

    /**
     * Stays empty when there is no intent; otherwise it is replaced by the extra.
     */
    private String price = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_buy);
        Intent intent = getIntent();
        if(intent != null) {
            price = intent.getStringExtra("VIP_BUY_PRICE");
        }
        broadcastLockerUpdate();
    }

    /**
     * Binds the close image and the confirm button. The click listener and the price are attached
     * only to views that were found.
     */
    private void broadcastLockerUpdate() {
        closeImage = (RecyclingImageView) findViewById(R.id.img_close);
        positiveButton = (Button) findViewById(R.id.btn_positive);
        if(closeImage != null)
            closeImage.setOnClickListener(this);
        if(positiveButton != null)
            positiveButton.setOnClickListener(this);
        if(positiveButton != null)
            positiveButton.setText(price);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_close:
                // cancel
                finish();
                break;
            case R.id.btn_positive:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }
}
