/*
 * Positions the watermark over the bottom-right corner of the preview area and shows or hides it
 * according to the watermark preference.
 */
package app.media.task;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.init.AppPrefs;
import nice.mob.soft.ui.PreviewActivity;
import app.util.ScreenUtils;

public class PreviewLayoutTask implements Runnable {

    public final PreviewActivity activity;
    public final RelativeLayout.LayoutParams params;

    public PreviewLayoutTask(PreviewActivity activity, RelativeLayout.LayoutParams layoutParams) {
        super();

        this.activity = activity;
        this.params = layoutParams;
    }

    @Override
    public void run() {
        FrameLayout.LayoutParams wmcParams = (FrameLayout.LayoutParams) activity.waterMarkContainer.getLayoutParams();
        // The preview is centered horizontally. For example, a 1080 px screen and a 720 px preview
        // give a right margin of 180.
        wmcParams.rightMargin = (ScreenUtils.getScreenWidth() - params.width) / 2;
        // Aligns the container's bottom with the preview's bottom. This relies on the container
        // already being laid out, since its height is 0 before layout.
        wmcParams.topMargin = params.topMargin + params.height - activity.waterMarkContainer.getHeight();
        activity.waterMarkContainer.setLayoutParams(wmcParams);
        boolean watermarkOff = AppPrefs.isWatermarkOff();
        activity.waterMarkImage.setVisibility(watermarkOff ? View.GONE : View.VISIBLE);
        activity.waterMarkContainer.setVisibility(watermarkOff ? View.GONE : View.VISIBLE);
    }
}
