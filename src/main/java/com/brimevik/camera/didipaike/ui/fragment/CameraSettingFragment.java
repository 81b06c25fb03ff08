/*
 * Shows the camera settings menu as a list. The list is built from two parallel arrays of string
 * and icon resources, and each pair becomes a SettingBean that is handed to SettingAdapter. Taps
 * go to ItemClickListener, which chooses the page to open by the row position.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import android.widget.ListView;

import annotation.ActivityLayout;

import base.BaseFragment;

import butterknife.BindView;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.SettingBean;
import com.brimevik.camera.didipaike.ui.adapter.SettingAdapter;

import java.util.ArrayList;
import java.util.List;

@ActivityLayout(contentViewId = R.layout.frag_camera_setting)

public class CameraSettingFragment extends BaseFragment {

    @BindView(R.id.listview)
    public ListView mListView;


    /**
     * titleIds and iconIds are parallel arrays paired by index. Their order fixes the row
     * positions 0 to 3 that ItemClickListener switches on, so reordering them changes which page
     * each row opens.
     */
    public int[] titleIds = new int[]{
            R.string.record,
            R.string.device,
            R.string.user_terms,
            R.string.about
    };

    public int[] iconIds = new int[]{
            R.mipmap.ic_setting_record,
            R.mipmap.ic_setting_device,
            R.mipmap.ic_setting_terms,
            R.mipmap.ic_about
    };


    @Override
    public void initView() {
        List<SettingBean> sbs = new ArrayList<SettingBean>();
        // The loop runs over titleIds.length. iconIds must be at least as long, or iconIds[i]
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titleIds.length; i++) {
            SettingBean s = new SettingBean();
            s.setIconId(iconIds[i]);
            s.setTitleId(titleIds[i]);
            sbs.add(s);
        }
        SettingAdapter settingAdapter = new SettingAdapter(getActivity(), sbs);
        mListView.setAdapter(settingAdapter);
    }

    @Override
    public void initListener() {
        mListView.setOnItemClickListener(new ItemClickListener(this));
    }
}
