/*
 * Shows a web page inside this screen by hosting an AgentWeb view in the bound container. onCreate
 * binds the views, sets the status bar mode and then builds and loads the web view. The pause,
 * resume and destroy callbacks pass each lifecycle step on to the web view's own lifecycle object.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brimevik.camera.didipaike.R;
import com.just.agentweb.AgentWeb;

import app.camera2.StatusBarUtils;

/**
 * 用户协议
 */
public class WebActivity extends AppCompatActivity {

    /**
     * Set only by loadProtocolPage; each lifecycle override below calls into it.
     */
    public AgentWeb agentWeb;
    @BindView(R.id.mContainer)
    public LinearLayout mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Must run before loadProtocolPage, because the web view is attached to mContainer, which
        // is null until ButterKnife fills it.
        ButterKnife.bind(this);
        StatusBarUtils.setStatusBarMode(this, true);

        loadProtocolPage();
    }

    /**
     * Builds the AgentWeb instance that onPause, onResume and onDestroy use, so it has to run from
     * onCreate.
     */
    public final void loadProtocolPage() {
        String protocolUrl = "http://docs.example/ws/userProtocol.html";
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(mContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator(0xFF1E90FF)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .createAgentWeb()
                .ready()
                .go(protocolUrl);

    }


    @Override
    public void onDestroy() {
        // Clears the web cache first, while the web view still exists, then destroys it, and only
        // then lets the activity finish its own teardown.
        agentWeb.clearWebCache();
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The web view is paused before the activity's own pause work runs.
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

}
