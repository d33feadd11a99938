/*
 * Fragment with five aspect-ratio buttons, bound from R.layout.fragment_ratio in initViews, that
 * post a RatioEvent on the default EventBus for each click. The code is fixed per button:
 * ratio11Button sends 1, ratio916Button 2, ratio169Button 3, ratio34Button 4, ratio43Button 5. The
 * chosen ratio lives only in the buttons' selected flags; no field stores it.
 */
package app.ui.controls;

import android.view.View;
import android.widget.ImageView;

import app.model.sticker.RatioEvent;
import app.ui.base.BaseFragment;

import co.musjoy.vidomix.pro.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Five aspect-ratio buttons that act as a single-choice group: exactly one is selected after any
 * click, and each click posts a RatioEvent carrying that button's code.
 */
public class RatioFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bound in initViews; every click sets all five flags, so each must be non-null by then.
     */
    public ImageView ratio11Button, ratio34Button, ratio43Button, ratio916Button, ratio169Button;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ratio;
    }

    /**
     * A new view starts with 9:16 selected and the other four cleared, so the initial state
     * matches the button for code 2.
     */
    @Override
    public void initViews(View parent) {
        ratio11Button = parent.findViewById(R.id.btn_ratio_11);
        ratio916Button = parent.findViewById(R.id.btn_ratio_916);
        ratio169Button = parent.findViewById(R.id.btn_ratio_169);
        ratio34Button = parent.findViewById(R.id.btn_ratio_34);
        ratio43Button = parent.findViewById(R.id.btn_ratio_43);
        // All five share this fragment as their listener, and onClick tells them apart by view id.
        ratio11Button.setOnClickListener(this);
        ratio916Button.setOnClickListener(this);
        ratio169Button.setOnClickListener(this);
        ratio34Button.setOnClickListener(this);
        ratio43Button.setOnClickListener(this);

        // A reused root view keeps the ratio picked last.
        if (ratio11Button.isSelected() || ratio169Button.isSelected() || ratio34Button.isSelected()
                || ratio43Button.isSelected()) return;
        // Reached when none of the other four is selected, including when 9:16 already is, which
        // leaves the same state; no event is posted for this default.
        ratio916Button.setSelected(true);
        ratio11Button.setSelected(false);
        ratio169Button.setSelected(false);
        ratio34Button.setSelected(false);
        ratio43Button.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // Each case sets all five flags before posting, so the view state already matches the
        // event; clicking the already selected button posts its code again, and other ids are
        // ignored.
        switch (v.getId()){
            case R.id.btn_ratio_11:
                ratio11Button.setSelected(true);
                ratio916Button.setSelected(false);
                ratio169Button.setSelected(false);
                ratio34Button.setSelected(false);
                ratio43Button.setSelected(false);
                // Codes 1 to 5 follow the switch order 11, 916, 169, 34, 43, not the order the
                // buttons are bound in.
                EventBus.getDefault().post(new RatioEvent(1));
                break;
            case R.id.btn_ratio_916:
                ratio11Button.setSelected(false);
                ratio916Button.setSelected(true);
                ratio169Button.setSelected(false);
                ratio34Button.setSelected(false);
                ratio43Button.setSelected(false);
                EventBus.getDefault().post(new RatioEvent(2));
                break;
            case R.id.btn_ratio_169:
                ratio11Button.setSelected(false);
                ratio916Button.setSelected(false);
                ratio169Button.setSelected(true);
                ratio34Button.setSelected(false);
                ratio43Button.setSelected(false);
                EventBus.getDefault().post(new RatioEvent(3));
                break;
            case R.id.btn_ratio_34:
                ratio11Button.setSelected(false);
                ratio916Button.setSelected(false);
                ratio169Button.setSelected(false);
                ratio34Button.setSelected(true);
                ratio43Button.setSelected(false);
                EventBus.getDefault().post(new RatioEvent(4));
                break;
            case R.id.btn_ratio_43:
                ratio11Button.setSelected(false);
                ratio916Button.setSelected(false);
                ratio169Button.setSelected(false);
                ratio34Button.setSelected(false);
                ratio43Button.setSelected(true);
                EventBus.getDefault().post(new RatioEvent(5));
                break;
        }
    }
}
