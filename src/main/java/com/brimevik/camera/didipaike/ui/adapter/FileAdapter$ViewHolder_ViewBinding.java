/*
 * Connects a FileAdapter row holder to its four child views: thumbnail, name, play icon and size.
 * The constructor finds each view by id under the row's root, checks its type and throws if any
 * one is missing. unbind nulls the holder reference and all four fields so the row views can be
 * freed, and a second call throws.
 */
package com.brimevik.camera.didipaike.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class FileAdapter$ViewHolder_ViewBinding implements Unbinder {
  public FileAdapter.ViewHolder target;

  public FileAdapter$ViewHolder_ViewBinding(FileAdapter.ViewHolder target, View source) {
    this.target = target;

    target.thumb = Utils.findRequiredViewAsType(source, R.id.thumb, "field 'thumb'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.play_icon, "field 'playIcon'", ImageView.class);
    // The size text view has the id size but is stored in the mSize field.
    target.mSize = Utils.findRequiredViewAsType(source, R.id.size, "field 'mSize'", TextView.class);
  }

  @Override
  public void unbind() {
    FileAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumb = null;
    target.name = null;
    target.playIcon = null;
    target.mSize = null;
  }
}
