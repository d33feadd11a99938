/*
 * Keeps one root view per fragment instance, reusing it across onCreateView calls and running
 * initViews on it each time.
 */
package app.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public View mRootView;

    public abstract int getLayoutId();

    public abstract void initViews(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(getLayoutId(), null);
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            // A view can have only one parent, so the cached root is detached before it is
            // returned again.
            parent.removeView(mRootView);
        }
        initViews(mRootView);
        return mRootView;
    }
}
