/*
 * Shows a list of settings rows from SettingBean items. Each row has an icon, a title, an optional
 * content text and either an arrow or an on/off switch. Four known titles show a switch, three
 * others show neither switch nor arrow, and the rest show an arrow. A switch tap is passed to the
 * one registered listener, with the row's title id as the key. updateSwitchStatus lets callers
 * change the stored state, keyed the same way.
 */
package com.brimevik.camera.didipaike.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.SettingBean;

import java.util.List;

public class SettingAdapter extends BaseAdapter {

    public Context context;//上下文
    public List<SettingBean> settings;//设置项


    /**
     * Optional; switch taps are dropped while it is null.
     */
    public OnSwitchChangeListener listener;//开关监听

    public SettingAdapter(Context context, List<SettingBean> settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public SettingBean getItem(int i) {
        return settings.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;//初始化ViewHolder

        // A recycled view already carries its holder as its tag, so the holder is read from the
        // tag in both cases.
        if (view == null) {//如果view为空，则新建
            view = View.inflate(context, R.layout.item_server_location, null);

            viewHolder = new ViewHolder(view);//把view初始化为ViewHolder
            view.setTag(viewHolder);//设置标签
        }
        //对viewHolder进行绑定
        bindViewHolder(position, (ViewHolder) view.getTag());

        return view;
    }

    //绑定viewHolder视图
    public final void bindViewHolder(int position, final ViewHolder viewHolder) {
        final SettingBean setting = getItem(position);//根据position对setting实例化
        // A zero icon or title id is skipped, so a recycled row keeps the icon or title of the
        // setting it showed before.
        if (setting.getIconId() != 0) {//判断里面的数据不为0
            viewHolder.icon.setImageResource(setting.getIconId());//对viewHolder的icon数据进行赋值
        }
        if (setting.getTitleId() != 0) {
            viewHolder.title.setText(setting.getTitleId());//设置标题
        }
        if (!TextUtils.isEmpty(setting.getContent())) {
            //设置文字
            viewHolder.content.setText(setting.getContent());
        } else {
            // Content is always set, even to an empty string, so a recycled row never shows a
            // previous row's text.
            viewHolder.content.setText("");
        }
        //判断
        if (setting.getTitleId() == R.string.parking_monitoring || setting.getTitleId() == R.string.time_the_watermark
                || setting.getTitleId() == R.string.tv_motion_detection || setting.getTitleId() == R.string.audio_switch) {
            //各个视图属性设置

            viewHolder.arrow.setVisibility(View.GONE);
            viewHolder.theSwitch.setVisibility(View.VISIBLE);
            viewHolder.theSwitch.setChecked(setting.isSwitchStatus());
            // The listener is replaced on every bind, so a recycled row reports its current
            // setting. The Switch has already toggled by the time onClick runs, so isChecked gives
            // the new state.
            viewHolder.theSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onSwitchChanged(viewHolder.theSwitch.isChecked(), setting.getTitleId());
                }
            });
        } else {
            if (setting.getTitleId() == R.string.about || setting.getTitleId() == R.string.version_check || setting.getTitleId() == R.string.guide) {
                viewHolder.arrow.setVisibility(View.GONE);
            } else {
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }
            viewHolder.theSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Every setting whose title id matches is updated; the rows show the new state on their next
     * bind.
     */
    public void updateSwitchStatus(int id, boolean status) {
        for (SettingBean setting : settings) {
            if (id == setting.getTitleId()) {
                setting.setSwitchStatus(status);
            }
        }
    }

    public void setListener(OnSwitchChangeListener listener) {
        this.listener = listener;
    }

    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean isChecked, int titleId);
    }

    public static class ViewHolder {
        @BindView(R.id.icon)
        public ImageView icon;//图标
        @BindView(R.id.title)
        public TextView title;//标题
        @BindView(R.id.content)
        public TextView content;//正文
        @BindView(R.id.arrow)
        public ImageView arrow;//箭头
        @BindView(R.id.the_switch)
        public Switch theSwitch;//开关

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);//viewHolder与view绑定
        }
    }
}
