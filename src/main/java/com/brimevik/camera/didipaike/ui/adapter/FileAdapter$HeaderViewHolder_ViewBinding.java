/*
 * Binds the title text view of a FileAdapter section header to its holder and releases it again.
 * The constructor looks the view up by id in the given root and throws if it is absent or not a
 * TextView. unbind drops both the holder reference and the view, and it may run only once.
 */
package com.brimevik.camera.didipaike.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.brimevik.camera.didipaike.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FileAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  public FileAdapter.HeaderViewHolder target;

  public FileAdapter$HeaderViewHolder_ViewBinding(FileAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    FileAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field so that a repeated call throws in the check above.
    this.target = null;

    target.title = null;
  }
}
