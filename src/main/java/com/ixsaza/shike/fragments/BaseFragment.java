/*
 * Template for fragments: onCreateView stores the activity as context and inflates the subclass
 * layout, then onViewCreated calls findViews, init and setListeners in that order. Views therefore
 * exist before init uses them, and init's objects exist before listeners are attached. It also
 * forwards a configured back-text resource ID to every activity started through this fragment, and
 * builds one progress dialog lazily and reuses it.
 */
package com.ixsaza.shike.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ixsaza.shike.R;

/**
 * 统一管理Fragment
 */
public abstract class BaseFragment extends Fragment {
    protected Context context;
    private int mChildBackTextId;
    private MaterialDialog mProgressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The inflate call passes a null parent, so the container is not used and the layout root
        // gets no layout params from it.
        return inflater.inflate(getLayoutId(),null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViews(view);
        init();
        setListeners();
    }

    protected abstract int getLayoutId();

    protected abstract void findViews(View view);

    protected abstract void init();

    protected abstract void setListeners();

    /**
     * 设置启动的子页面返回按钮的文字ID
     */
    public void setChildBackTextId(int id) {
        mChildBackTextId = id;
    }

    @Override
    public void startActivity(Intent intent) {
        // Zero means no ID was set, so the BackTextID extra is only attached for a non-zero ID.
        if (mChildBackTextId!=0)
            intent.putExtra("BackTextID",mChildBackTextId);
        super.startActivity(intent);
    }

    /**
     * 显示进度条/加载框
     */
    protected void showProgress(){
        // The dialog is built on the first call and reused by later calls; dismissProgress before
        // any showProgress does nothing.
        if (mProgressDialog==null){
            mProgressDialog = new MaterialDialog.Builder(getActivity())
                    .theme(Theme.LIGHT)
                    .title(R.string.progress_title)
                    .content(R.string.progress_wait)
                    .progress(true,0)
                    .build();
        }
        mProgressDialog.show();

    }

    /**
     * 隐藏进度条,关闭加载框
     */
    protected void dismissProgress(){
        if (mProgressDialog!=null)
        mProgressDialog.dismiss();
    }
}
