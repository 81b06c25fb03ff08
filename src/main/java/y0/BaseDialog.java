/*
 * onCreateView reads the subclass's @ActivityLayout and inflates contentViewId without attaching
 * it. It binds the ButterKnife fields, then calls the initListener and updateView hooks. Both
 * hooks run before the view is returned, so they can't rely on the dialog being shown.
 * onDestroyView unbinds, so bound fields must not be used after the view is gone.
 */
package y0;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import annotation.ActivityLayout;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * A dialog whose content is the layout its @ActivityLayout names, bound by ButterKnife. After the views are bound,
 * initListener() and then updateView() run.
 */
public abstract class BaseDialog extends DialogFragment {
	private Unbinder unbinder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActivityLayout layout = getClass().getAnnotation(ActivityLayout.class);
		if (layout == null) {
			// A subclass without the annotation fails at its first onCreateView.
			throw new RuntimeException("Class must add annotation of ActivityLayout.class");
		}
		View view = inflater.inflate(layout.contentViewId(), container, false);
		unbinder = ButterKnife.bind(this, view);
		initListener();
		updateView();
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

	public void initListener() {
	}

	public void updateView() {
	}

	public void showDialog(FragmentManager manager, String tag) {
		show(manager, tag);
	}

	/**
	 * False before the dialog is created and after it is destroyed.
	 */
	public boolean isShowing() {
		return getDialog() != null && getDialog().isShowing();
	}

	/**
	 * Also safe after the activity saved its state, as when a connection drops while the app goes to the background.
	 */
	public void dismissDialog() {
		// A fragment that isn't added yet, or is already removed, has nothing to dismiss.
		if (isAdded()) {
			dismissAllowingStateLoss();
		}
	}
}
