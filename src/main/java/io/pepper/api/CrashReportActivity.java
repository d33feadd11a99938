package io.pepper.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.crash.CrashUtils;

import co.musjoy.vidomix.pro.R;

/**
 * The crash screen that CrashHandler opens: says the app has stopped, offers to e-mail the report
 * (the stack trace, when the handler put one in) and to exit.
 */
public class CrashReportActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_report);
        findViewById(R.id.btn_crash_email).setOnClickListener(this);
        findViewById(R.id.btn_crash_exit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_crash_email) {
            // ACTION_SENDTO with a bare mailto: URI offers only e-mail apps and leaves the
            // recipient empty.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_crash_message));
            // Null when CrashHandler put no stack trace in.
            intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("intent_key_exception"));
            startActivity(Intent.createChooser(intent, getString(R.string.action_crash_email)));
        } else {
            // Any click other than e-mail exits: the screen finishes first, then
            // CrashUtils.killApp() runs.
            finish();
            CrashUtils.killApp();
        }
    }
}
