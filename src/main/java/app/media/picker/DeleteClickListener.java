package app.media.picker;

import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;

import nice.mob.soft.bean.CreationVideoBean;

public class DeleteClickListener implements View.OnClickListener {

    public final CreationFragment fragment;
    public final AlertDialog dialog;
    public final CreationVideoBean bean;

    public DeleteClickListener(CreationFragment fragment, AlertDialog dialog, CreationVideoBean bean) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.bean = bean;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        String path = bean.getPath();
        File file = new File(path);
        // A file that is already gone is not an error; the bean is still removed from the list.
        // A file that could not be deleted keeps its item.
        if (file.exists() && !file.delete()) {
            return;
        }
        fragment.creations.remove(bean);
        fragment.adapter.notifyDataSetChanged();
        // Runs after the removal so the count leaves out the deleted item.
        CreationFragment.updateEmptyHint(fragment);
    }
}
