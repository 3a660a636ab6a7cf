package com.sylarel.webapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sylarel.webapp.R;

/** The view binding of layout/row_main.xml, as view binding generates it. */
public final class RowMainBinding {
  private final TextView rootView;
  public final TextView title;

  private RowMainBinding(TextView rootView, TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  public TextView getRoot() {
    return rootView;
  }

  public static RowMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static RowMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static RowMainBinding bind(View rootView) {
    return new RowMainBinding((TextView) rootView, (TextView) rootView);
  }
}
