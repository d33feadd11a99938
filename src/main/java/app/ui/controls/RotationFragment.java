/*
 * Binds btn_r_left and btn_r_right from R.layout.fragment_rotation in initViews and routes both
 * clicks to onClick, which posts on the default EventBus: left sends 270, right 90. No angle is
 * kept or summed here, so every click posts the same value for its button.
 */
package app.ui.controls;

import android.view.View;

import app.model.sticker.RotateEvent;
import app.ui.base.BaseFragment;

import co.musjoy.vidomix.pro.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Two rotate buttons that each post a RotateEvent with a fixed angle.
 */
public class RotationFragment extends BaseFragment implements View.OnClickListener {
    public View rotateLeftButton;
    public View rotateRightButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_rotation;
    }

    @Override
    public void initViews(View parent) {
        rotateLeftButton = parent.findViewById(R.id.btn_r_left);
        rotateRightButton = parent.findViewById(R.id.btn_r_right);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_r_left:
                // Left is 270 rather than -90, so every posted angle is positive.
                EventBus.getDefault().post(new RotateEvent(270));
                break;
            case R.id.btn_r_right:
                EventBus.getDefault().post(new RotateEvent(90));
                break;
        }
    }
}
