/*
 * Hosts the video list, image list and creation fragments as tabs in one container, switched by
 * showing and hiding them rather than replacing them. Fragment creation waits for storage
 * permission in initData. restoreFragments then either recovers the tagged fragments after a
 * restore or adds fresh ones, and permissionsGranted gates later tab switches. Tab clicks go
 * through onViewClick to switchFragment and updateTabSelection, while other buttons open settings,
 * the camera or the store dialog. An intent carrying VIEW=true brings the creation tab forward.
 */
package nice.mob.soft.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import co.musjoy.vidomix.pro.R;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import app.media.task.StatusBarMarginApplier;
import app.ui.base.BaseActivity;
import app.media.picker.CreationFragment;
import app.media.picker.ImageListFragment;
import app.media.picker.VideoListFragment;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.model.sticker.StickerStyle;

public class HomeActivity extends BaseActivity {

    public View settingButton;
    public View vipButton;
    public View takeCameraButton;
    public TextView messageText;

    public TextView tabVideoText;
    public TextView tabImageText;
    public TextView tabMyText;

    /**
     * Set only after the fragments exist; tab clicks skip fragment switching while it is false.
     */
    public boolean permissionsGranted;

    public Fragment videoFragment;
    public Fragment imageFragment;
    public Fragment myFragment;
    /**
     * The fragment now shown; switchFragment hides it when another tab is chosen.
     */
    public Fragment currentFragment;

    /**
     * After a restore, the three tab fragments are looked up by their class-name tags and the last
     * visible one becomes current; if more than one is visible, the my tab wins over image, and
     * image over video. A fresh start, or a restore from before they were added, adds all three,
     * then shows video and hides the other two.
     */
    public static void restoreFragments(HomeActivity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null && activity.getSupportFragmentManager()
                .findFragmentByTag(VideoListFragment.class.getSimpleName()) != null) {
            activity.videoFragment = activity.getSupportFragmentManager()
                    .findFragmentByTag(VideoListFragment.class.getSimpleName());
            activity.imageFragment = activity.getSupportFragmentManager()
                    .findFragmentByTag(ImageListFragment.class.getSimpleName());
            activity.myFragment = activity.getSupportFragmentManager()
                    .findFragmentByTag(CreationFragment.class.getSimpleName());

            if (!activity.videoFragment.isHidden()) {
                activity.currentFragment = activity.videoFragment;
                activity.updateTabSelection(1);
            }

            if (!activity.imageFragment.isHidden()) {
                activity.currentFragment = activity.imageFragment;
                activity.updateTabSelection(2);
            }

            if (!activity.myFragment.isHidden()) {
                activity.currentFragment = activity.myFragment;
                activity.updateTabSelection(3);
            }

        } else {
            activity.videoFragment = new VideoListFragment();
            activity.imageFragment = new ImageListFragment();
            activity.myFragment = new CreationFragment();

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(
                    R.id.container_content,
                    activity.videoFragment,
                    VideoListFragment.class.getSimpleName());
            transaction.add(
                    R.id.container_content,
                    activity.imageFragment,
                    ImageListFragment.class.getSimpleName());
            transaction.add(
                    R.id.container_content,
                    activity.myFragment,
                    CreationFragment.class.getSimpleName());
            transaction.commit();

            // A second transaction, committed after the adds, sets the starting visibility so only
            // the video list shows.
            transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.show(activity.videoFragment);
            transaction.hide(activity.imageFragment);
            transaction.hide(activity.myFragment);
            transaction.commit();

            activity.currentFragment = activity.videoFragment;
            activity.updateTabSelection(1);
        }
    }

    /**
     * Does nothing when toFragment is already current. Otherwise it hides fromFragment and either
     * shows toFragment or, if it was never added, adds it tagged with its simple class name, the
     * tag restoreFragments looks up. currentFragment changes before the commit, which the fragment
     * manager carries out later.
     */
    public void switchFragment(Fragment fromFragment, Fragment toFragment) {
        if (currentFragment != toFragment) {
            currentFragment = toFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!toFragment.isAdded()) {
                transaction.hide(fromFragment);
                transaction.add(R.id.container_content, toFragment, toFragment.getClass().getSimpleName());
            } else {
                transaction.hide(fromFragment);
                transaction.show(toFragment);
            }
            transaction.commit();
        }
    }

    @Override
    public void initViews() {
        settingButton = findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);

        vipButton = findViewById(R.id.btn_vip);
        vipButton.setOnClickListener(this);

        messageText = findViewById(R.id.text_message);

        takeCameraButton = findViewById(R.id.btn_take_camera);
        takeCameraButton.setOnClickListener(this);

        View mainLayout = findViewById(R.id.container_main);
        // Posted so StatusBarMarginApplier works on the main layout after it has been laid out.
        mainLayout.post(new StatusBarMarginApplier(this, mainLayout));

        tabVideoText = findViewById(R.id.tab_video_button);
        tabImageText = findViewById(R.id.tab_image_button);
        tabMyText = findViewById(R.id.tab_my_button);
        tabVideoText.setOnClickListener(this);
        tabImageText.setOnClickListener(this);
        tabMyText.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // Requests the storage group; the fragments are built only when it is granted, and the
        // saved state is passed along so a restore reuses existing fragments. If it is denied,
        // nothing is built, permissionsGranted stays false and tab clicks only change the
        // highlight.
        AndPermission.with(this).runtime()
                .permission(Permission.Group.STORAGE)
                .onGranted(new Action() {
                    @Override
                    public void onAction(Object data) {
                        restoreFragments(HomeActivity.this, savedInstanceState);
                        permissionsGranted = true;
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(Object data) {
                        // The permission is denied.
                    }
                })
                .start();
    }

    /**
     * Clears all three tabs, then selects one: 1 for video, 2 for image, 3 for creations.
     * messageText shows for the first two and is hidden, keeping its space, for the third; any
     * other value leaves no tab selected and the message as it was.
     */
    public final void updateTabSelection(int pos) {
        tabImageText.setSelected(false);
        tabVideoText.setSelected(false);
        tabMyText.setSelected(false);
        if (pos == 1) {
            tabVideoText.setSelected(true);
            messageText.setVisibility(View.VISIBLE);
        } else if (pos == 2) {
            tabImageText.setSelected(true);
            messageText.setVisibility(View.VISIBLE);
        } else if (pos == 3) {
            tabMyText.setSelected(true);
            messageText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the creation-tab click path so the fragment switch and the highlight stay in
        // step.
        if (intent.getBooleanExtra("VIEW", false)) {
            onViewClick(R.id.tab_my_button);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StickerStyle style) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void onViewClick(int resId) {
        // Stays null for tab clicks, so only the settings and camera buttons start an activity.
        Intent intent = null;
        switch (resId) {

            case R.id.btn_setting:
                intent = new Intent(this, SettingActivity.class);
                break;

            case R.id.btn_take_camera:
                intent = new Intent(this, CameraActivity.class);
                break;

            case R.id.btn_vip:
                // Returns early, passing a source label that names this screen and the button.
                showStoreDialog(HomeActivity.class.getSimpleName() + "(vip_button)");
                return;

            case R.id.tab_video_button:
                // Before permission is granted the fragments do not exist, so only the highlight
                // changes.
                if (permissionsGranted) {
                    switchFragment(currentFragment, videoFragment);
                }
                updateTabSelection(1);
                break;

            case R.id.tab_image_button:
                if (permissionsGranted) {
                    switchFragment(currentFragment, imageFragment);
                }
                updateTabSelection(2);
                break;

            case R.id.tab_my_button:
                if (permissionsGranted) {
                    switchFragment(currentFragment, myFragment);
                }
                updateTabSelection(3);
                break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

}
