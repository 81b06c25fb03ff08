/*
 * The layout is inflated without attaching it to the container, the views are bound, and then the
 * three hooks run in order, so initListener and initData can rely on views prepared by initView.
 * The binder is released in onDestroyView, after which bound fields must not be used.
 */
package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brimevik.camera.didipaike.DidiPaiKeApp;

import annotation.ActivityLayout;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * A tab of the main screen. Its content is the layout its @ActivityLayout names, bound by ButterKnife; then initView(),
 * initListener() and initData() run (a hook a tab does not override does nothing).
 */
public abstract class BaseFragment extends Fragment {
	public DidiPaiKeApp app;
	private Unbinder unbinder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActivityLayout layout = getClass().getAnnotation(ActivityLayout.class);
		if (layout == null) {
			// A fragment missing the annotation fails when its view is created, not when it is
			// constructed.
			throw new RuntimeException("Class must add annotation of ActivityLayout.class");
		}
		View view = inflater.inflate(layout.contentViewId(), container, false);
		// Set before the hooks run, so they may use it.
		app = DidiPaiKeApp.getInstance();
		unbinder = ButterKnife.bind(this, view);
		initView();
		initListener();
		initData();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (unbinder != null) {
			unbinder.unbind();
			unbinder = null;
		}
	}

	public abstract void initView();

	public void initListener() {
	}

	public void initData() {
	}

	public void showToast(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}
}
