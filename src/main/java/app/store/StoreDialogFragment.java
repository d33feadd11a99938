/*
 * Full-screen store dialog built from the product config held by FeatureProductManager: two
 * titles, a product list, a cancel button, a subscription-info button and a background video.
 * onCreate reads a caller code from its arguments, onCreateView builds the views only when the
 * manager is ready, and onStart begins playback. Cancel dismisses the dialog and posts a
 * PlayEvent, and the info button opens a web page. Product taps go to StoreItemClickListener. The
 * video listeners restart playback or whiten the view on error.
 */
package app.store;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import app.model.sticker.PlayEvent;
import app.feature.FeatureProductManager;
import app.main.core.store.feature.ProductConfig;

import android.support.v4.app.DialogFragment;
import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import io.candy.api.web.WebActivity;

import org.greenrobot.eventbus.EventBus;

public class StoreDialogFragment extends DialogFragment implements View.OnClickListener {

    public TextView titleView1;
    public TextView titleView2;
    public RecyclerView productList;
    public StoreAdapter adapter;
    public VideoView videoView;
    /**
     * Stays -1 without arguments. If arguments exist but lack EXTRA_WHAT, getInt gives 0.
     */
    public int what = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.Theme_FullDialogFragment);
        Bundle args = getArguments();
        if(args!=null){
            what = args.getInt("EXTRA_WHAT");
            args.getString("EXTRA_CALLER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            // 使背景透明
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
        ScreenUtils.setFullScreen(getDialog());
        View view = inflater.inflate(R.layout.fragment_store,container);

        // When the manager isn't ready the dialog closes itself, and the inflated view is returned
        // unfilled. videoView then stays null, which onStart and onDestroy check for.
        if(!FeatureProductManager.getInstance().ready){
            dismissAllowingStateLoss();
        }else{
            titleView1 = (TextView) view.findViewById(R.id.text_title1);
            FeatureProductManager productManager = FeatureProductManager.getInstance();
            ProductConfig productInfo;
            try {
                // Only taking the config reference is guarded by configLock. The fields below are
                // read after unlocking, from whichever config object was current at that moment.
                productManager.configLock.lock();
                productInfo = productManager.productConfig;
            } finally {
                productManager.configLock.unlock();
            }
            String text_title1 = FeatureProductManager.getInstance().getLocalizedString(productInfo.title1);
            // Concatenating with "" turns a null lookup result into the text "null" instead of
            // passing null.
            titleView1.setText(""+text_title1);
            String titleColor1 = productInfo.title1Color;
            // A color is applied only when set. parseColor accepts forms such as #RRGGBB and
            // throws on text it can't parse.
            if(!TextUtils.isEmpty(titleColor1)){
                titleView1.setTextColor(Color.parseColor(titleColor1));
            }

            titleView2 = (TextView) view.findViewById(R.id.text_title2);
            String text_title2 = FeatureProductManager.getInstance().getLocalizedString(productInfo.title2);
            titleView2.setText(""+text_title2);
            String titleColor2 = productInfo.title2Color;
            if(!TextUtils.isEmpty(titleColor2)){
                titleView2.setTextColor(Color.parseColor(titleColor2));
            }

            productList = (RecyclerView) view.findViewById(R.id.recycle_product);
            productList.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The adapter holds the config's product list directly. StoreItemClickListener reads
            // the tapped entry back through this adapter field.
            adapter = new StoreAdapter(productInfo.products);
            productList.setAdapter(adapter);
            adapter.setOnItemClickListener(new StoreItemClickListener(this));

            Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(this);
            String text_cancel = FeatureProductManager.getInstance().getLocalizedString(productInfo.cancelText);
            cancelButton.setText(text_cancel);

            Button subsInfoButton = (Button) view.findViewById(R.id.btn_subs_info);
            subsInfoButton.setOnClickListener(this);
            String text_subs_info = FeatureProductManager.getInstance().getLocalizedString(productInfo.subsInfoText);
            subsInfoButton.setText(text_subs_info);

            videoView = (VideoView) view.findViewById(R.id.video_view);
            // Builds an android.resource URI of package name and resource id, pointing at the
            // bundled vip raw video.
            String uriStr = new StringBuilder("android.resource://")
                    .append(getActivity().getPackageName()).append("/")
                    .append(R.raw.vip).toString();
            videoView.setVideoURI(Uri.parse(uriStr));
            videoView.setOnCompletionListener(new VideoCompletionListener(this));
            videoView.setOnErrorListener(new VideoErrorListener(this));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the dialog comes back to the foreground, so playback starts only
        // if it isn't already running.
        if(videoView!=null && !videoView.isPlaying()){
            videoView.start();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_cancel){
            dismissAllowingStateLoss();
            // The event is built from the code read in onCreate, which is -1 when no arguments
            // were given.
            EventBus.getDefault().post(new PlayEvent(what));
        }else if(id == R.id.btn_subs_info){

            FeatureProductManager productManager = FeatureProductManager.getInstance();
            ProductConfig productInfo;
            try {
                productManager.configLock.lock();
                productInfo = productManager.productConfig;
            } finally {
                productManager.configLock.unlock();
            }
            String subsUrl = productInfo.subsUrl;
            // A missing or empty subsUrl falls back to a fixed subscription-info page.
            if(TextUtils.isEmpty(subsUrl)){
                subsUrl = "https://app.example/html/subscription_info.html";
            }
            startActivity(WebActivity.newIntent(getActivity(), "", subsUrl));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // suspend frees the video's playback resources. The null check matters because the
            // view is only built when the manager was ready.
            videoView.suspend();
        }
    }

}
