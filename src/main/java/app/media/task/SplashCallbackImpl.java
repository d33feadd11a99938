/*
 * Keeps a reference to the splash activity for the user agreement dialog's listener interface; it
 * declares no methods of its own.
 */
package app.media.task;

import app.ui.dialog.UserAgreementDialog.AgreementListener;
import nice.mob.soft.ui.SplashActivity;

public class SplashCallbackImpl implements AgreementListener {

    public final SplashActivity activity;
    public SplashCallbackImpl(SplashActivity activity) {
        super();

        this.activity = activity;
    }
}
