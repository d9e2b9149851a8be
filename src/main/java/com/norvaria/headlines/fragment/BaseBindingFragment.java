/*
 * Base for fragments whose subclass supplies a layout id and an init hook. onCreateView inflates
 * that layout without attaching it to the parent. onViewCreated then binds the annotated fields
 * with ButterKnife before calling initData, so subclasses can use bound views there. initData
 * receives the saved-instance bundle, which is null on first creation.
 */
package com.norvaria.headlines.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public abstract class BaseBindingFragment extends Fragment {

    protected View rootView;

    protected abstract void initData(Bundle arguments);

    protected abstract int getLayoutId();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutId(), parent, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this,view);
        initData(savedInstanceState);
    }

}
