/*
 * Shows a modal agreement prompt with linked text for two documents and two buttons. Agree
 * dismisses the dialog, stores two preferences and tells the listener's activity the agreement was
 * accepted. Disagree dismisses the dialog and finishes that activity. Neither a touch outside nor
 * the back key closes it, so one of the buttons must be used.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import app.media.task.SplashCallbackImpl;

import io.candy.api.web.WebActivity;

public class UserAgreementDialog extends Dialog {

    /**
     * Must be a SplashCallbackImpl: both button handlers cast to it and reach its activity, so any
     * other implementation throws ClassCastException on click.
     */
    public AgreementListener listener;

    public UserAgreementDialog(Context context, AgreementListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before the findViewById calls below, whose results are used without
        // null checks.
        setContentView(R.layout.dialog_user_agreement);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // 80% of the screen width, e.g. 864 pixels on a 1080-pixel-wide display.
        params.width = (int) (dm.widthPixels * 0.8);
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(R.drawable.bg_dialog_white);
        window.setGravity(Gravity.CENTER);

        setCanceledOnTouchOutside(false);

        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // key_show_agreement is stored before the activity callback, and
                // key_personalized_ad only after that callback returns.
                SplashCallbackImpl callback = (SplashCallbackImpl) listener;
                ScreenUtils.putPref("key_show_agreement", Boolean.TRUE);
                callback.activity.onAgreementAccepted();
                ScreenUtils.putPref("key_personalized_ad", Boolean.TRUE);
            }
        });

        findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((SplashCallbackImpl) listener).activity.finish();
            }
        });

        SpannableString ss = new SpannableString("\u5c0a\u656c\u7684\u7528\u6237\uff0c\u611f\u8c22\u60a8\u4e0b\u8f7d\u4f7f\u7528\u6211\u4eec\u7684App\u3002\n\u4f7f\u7528App\u8fc7\u7a0b\u4e2d\uff0c\u9700\u8981\u60a8\u6388\u6743\u4ee5\u4e0b\u6743\u9650\u4fdd\u8bc1\u6b63\u5e38\u529f\u80fd\u4f7f\u7528\uff1a\n1.\u8bfb\u53d6\u548c\u5199\u5165\u5b58\u50a8\u5668\uff1a\u7528\u4e8e\u5bfc\u5165\u624b\u673a\u7d20\u6750\u8d44\u6e90\uff0c\u5e76\u4fdd\u5b58\u7f16\u8f91\u540e\u7684\u89c6\u9891\u4f5c\u54c1;\n2.\u9ea6\u514b\u98ce\uff1a\u7528\u4e8e\u5f55\u5236\u89c6\u9891\u7684\u58f0\u97f3;\n3.\u76f8\u673a\uff1a\u8c03\u7528\u76f8\u673a\u62cd\u6444\u8fdb\u884c\u540e\u7eed\u89c6\u9891\u5904\u7406;\n4.\u8bbe\u5907\u4fe1\u606f\uff1a\u7528\u4e8e\u7edf\u8ba1\u4e0d\u540c\u578b\u53f7\u8bbe\u5907APP\u7684\u4f7f\u7528\u6027\u80fd\uff0c\u5e2e\u52a9\u6539\u5584\u4ea7\u54c1;\n\u60a8\u5c06\u901a\u8fc7\u300a\u7528\u6237\u534f\u8bae\u300b\u548c\u300a\u9690\u79c1\u653f\u7b56\u300b,\u8be6\u7ec6\u4e86\u89e3\u5230\u6211\u4eec\u4e3a\u60a8\u63d0\u4f9b\u7684\u670d\u52a1\uff0c\u53ca\u6536\u96c6\u3001\u5904\u7406\u4e2a\u4eba\u4fe1\u606f\u7684\u65b9\u5f0f\u3002\u5982\u60a8\u540c\u610f\u6388\u6743\uff0c\u8bf7\u70b9\u51fb\"\u540c\u610f\"\uff0c\u5f00\u59cb\u63a5\u53d7\u6211\u4eec\u7684\u670d\u52a1\u3002");
        // Both spans open a WebActivity with a title and page address, and draw in the same yellow
        // with no underline.
        ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                getContext().startActivity(WebActivity.newIntent(getContext(),
                        "\u7528\u6237\u534f\u8bae", "http://apps.example/html/terms_of_service.html"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FFEA00"));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                getContext().startActivity(WebActivity.newIntent(getContext(),
                        "\u9690\u79c1\u653f\u7b56",
                        "http://apps.example/html/privacy_policy.html"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FFEA00"));
                ds.setUnderlineText(false);
            }
        };
        // Offsets of the two bracketed document titles in the text above
        ss.setSpan(span1, 160, 166, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Offsets are end-exclusive, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // out of the span. If the text changes, these numbers must move with it, and an end past
        // the text length throws.
        ss.setSpan(span2, 167, 173, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = findViewById(R.id.text);
        textView.setText(ss);
        // LinkMovementMethod routes taps on the text to the ClickableSpan onClick methods.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Empty, so the back key does not cancel the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Declares no methods; this dialog holds it only as a reference that it casts to
     * SplashCallbackImpl.
     */
    public interface AgreementListener {
    }
}
