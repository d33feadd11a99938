package nice.mob.soft.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.b.h.a.f_2;
import b.b.h.a.l;

import co.musjoy.vidomix.pro.R;

import d.j.a.f.h_2;

import app.media.task.StatusBarMarginApplier;
import app.ui.base.BaseActivity;
import app.media.core.ui.home.tab.ImageTabFragment;
import app.media.core.ui.home.tab.MyTabFragment;
import app.media.core.ui.home.tab.VideoTabFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import k.a.a.j_2;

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

    public boolean permissionsGranted;

    public f_2 videoFragment;
    public f_2 imageFragment;
    public f_2 myFragment;
    public f_2 currentFragment;

    /**
     * After a restore, the three tab fragments are looked up by their class-name tags and the last
     * visible one becomes current; if more than one is visible, the my tab wins over image, and
     * image over video. A fresh start adds all three, then shows video and hides the other two.
     */
    public static void restoreFragments(HomeActivity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            activity.videoFragment = activity.k()
                    .b(VideoTabFragment.class.getSimpleName());
            activity.imageFragment = activity.k()
                    .b(ImageTabFragment.class.getSimpleName());
            activity.myFragment = activity.k()
                    .b(MyTabFragment.class.getSimpleName());

            // The tags must match the ones used when the fragments were added below, or these
            // lookups find nothing.
            if (!activity.videoFragment.B) {
                activity.currentFragment = activity.videoFragment;
                activity.updateTabSelection(1);
            }

            if (!activity.imageFragment.B) {
                activity.currentFragment = activity.imageFragment;
                activity.updateTabSelection(2);
            }

            if (!activity.myFragment.B) {
                activity.currentFragment = activity.myFragment;
                activity.updateTabSelection(3);
            }

        } else {
            activity.videoFragment = new VideoTabFragment();
            activity.imageFragment = new ImageTabFragment();
            activity.myFragment = new MyTabFragment();

            b.b.h.a.b_2 transaction = new b.b.h.a.b_2((l) activity.k());
            transaction.g(
                    R.id.container_content,
                    activity.videoFragment,
                    VideoTabFragment.class.getSimpleName(), 1);
            transaction.g(
                    R.id.container_content,
                    activity.imageFragment,
                    ImageTabFragment.class.getSimpleName(), 1);
            transaction.g(
                    R.id.container_content,
                    activity.myFragment,
                    MyTabFragment.class.getSimpleName(), 1);
            // The add and show/hide steps run as two separate transactions, so all three fragments
            // exist before the visibility is set.
            transaction.b();

            transaction = new b.b.h.a.b_2((l) activity.k());
            // op 5 shows the fragment
            transaction.d(new b.b.h.a.b_2.a(5, activity.videoFragment));
            transaction.c(activity.imageFragment);
            transaction.c(activity.myFragment);
            transaction.b();

            activity.currentFragment = activity.videoFragment;
            activity.updateTabSelection(1);
        }
    }

    /**
     * Selecting the tab that is already current does nothing. A target that has not yet been added
     * is added at this point; otherwise it is only shown.
     */
    public void switchFragment(f_2 fromFragment, f_2 toFragment) {
        if (currentFragment != toFragment) {
            currentFragment = toFragment;
            b.b.h.a.b_2 transaction = new b.b.h.a.b_2((l) k());
            // op 4 hides the current fragment, op 5 shows the target one
            if (!toFragment.x()) {
                transaction.d(new b.b.h.a.b_2.a(4, fromFragment));
                transaction.g(R.id.container_content, toFragment, toFragment.getClass().getSimpleName(), 1);
            } else {
                transaction.d(new b.b.h.a.b_2.a(4, fromFragment));
                transaction.d(new b.b.h.a.b_2.a(5, toFragment));
            }
            transaction.b();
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
        mainLayout.post(new StatusBarMarginApplier(this, mainLayout));

        tabVideoText = findViewById(R.id.tab_video_button);
        tabImageText = findViewById(R.id.tab_image_button);
        tabMyText = findViewById(R.id.tab_my_button);
        tabVideoText.setOnClickListener(this);
        tabImageText.setOnClickListener(this);
        tabMyText.setOnClickListener(this);

        LinearLayout adLayout = findViewById(R.id.container_banner);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // Fails fast when the requested permissions are not declared in the manifest. The declared
        // list is read once and then cached for later calls.
        d.j.a.g.a request = new d.j.a.g.a(HomeActivity.this);
        String[] perm = d.j.a.f.f_2.a;
        if (h_2.b == null) {
            Context context = request.a;
            List<String> registered;
            try {
                String[] requestedPermissions = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                if (requestedPermissions == null || requestedPermissions.length == 0) {
                    throw new IllegalStateException("You did not register any permissions in the manifest.xml.");
                }
                registered = Collections.unmodifiableList(Arrays.asList(requestedPermissions));
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError("Package name cannot be found.");
            }
            h_2.b = registered;
        }
        if (perm.length == 0) {
            throw new IllegalArgumentException("Please enter at least one permission.");
        }
        for (String permission : perm) {
            // A voicemail permission also passes when the manifest declares the android.permission
            // form instead.
            if (!h_2.b.contains(permission) && (!"com.android.voicemail.permission.ADD_VOICEMAIL".equals(permission)
                    || !h_2.b.contains("android.permission.ADD_VOICEMAIL"))) {
                throw new IllegalStateException(String.format("The permission %1$s is not registered in manifest.xml",
                        permission));
            }
        }
        h_2.a.a(request)
                .a(perm)
                .b(new d.j.a.a() {
                    @Override
                    public void a(Object data) {
                        // Fragments are only created or restored after permission is granted,
                        // which is why the tab clicks check permissionsGranted first.
                        restoreFragments(HomeActivity.this, savedInstanceState);
                        permissionsGranted = true;
                    }
                })
                .c(new d.j.a.a() {
                    @Override
                    public void a(Object data) {
                        // The permission is denied.
                    }
                })
                .start();
    }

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
        // With the VIEW extra set to true, the activity opens on the my tab.
        if (intent.getBooleanExtra("VIEW", false)) {
            onViewClick(R.id.tab_my_button);
        }
    }

    @j_2(threadMode = ThreadMode.MAIN)
    public void onEvent(StickerStyle style) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void onViewClick(int resId) {
        Intent intent = null;
        switch (resId) {

            case R.id.btn_setting:
                intent = new Intent(this, SettingActivity.class);
                break;

            case R.id.btn_take_camera:
                intent = new Intent(this, CameraActivity.class);
                break;

            case R.id.btn_vip:
                showStoreDialog(HomeActivity.class.getSimpleName() + "(vip_button)");
                return;

            // The tab highlight updates even before permission is granted, while the fragments
            // stay unchanged.
            case R.id.tab_video_button:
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
