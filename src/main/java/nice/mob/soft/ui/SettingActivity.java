/*
 * A settings screen with a back button and two links, each of which opens WebActivity on a fixed
 * page.
 */
package nice.mob.soft.ui;

import app.ui.base.BaseActivity;

import co.musjoy.vidomix.pro.R;

import io.candy.api.web.WebActivity;

/**
 * Settings: back, and the terms of service and privacy policy pages that the consent links to.
 */
public class SettingActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_terms).setOnClickListener(this);
        findViewById(R.id.btn_privacy).setOnClickListener(this);
    }

    /**
     * Terms and privacy each pass a localized title and a hard-coded page address to
     * WebActivity.newIntent, which stores them in the extras that WebActivity reads when it builds
     * its views.
     */
    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_back) {
            onBackPressed();
        } else if (viewId == R.id.btn_terms) {
            startActivity(WebActivity.newIntent(this, getString(R.string.label_terms),
                    "http://apps.example/html/terms_of_service.html"));
        } else if (viewId == R.id.btn_privacy) {
            startActivity(WebActivity.newIntent(this, getString(R.string.label_privacy),
                    "http://apps.example/html/privacy_policy.html"));
        }
    }
}
