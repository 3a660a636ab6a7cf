package com.sylarel.webapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.sylarel.webapp.R;

/** The view binding of layout/fragment_main.xml, as view binding generates it. */
public final class FragmentMainBinding {
  private final LinearLayout rootView;
  public final Button btnCreateNew;
  public final LinearLayout layoutAppNotFound;
  public final TextView layoutCreateBottom;
  public final RecyclerView list;
  public final FrameLayout parent;

  private FragmentMainBinding(LinearLayout rootView, Button btnCreateNew, LinearLayout layoutAppNotFound, TextView layoutCreateBottom, RecyclerView list, FrameLayout parent) {
    this.rootView = rootView;
    this.btnCreateNew = btnCreateNew;
    this.layoutAppNotFound = layoutAppNotFound;
    this.layoutCreateBottom = layoutCreateBottom;
    this.list = list;
    this.parent = parent;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMainBinding bind(View rootView) {
    return new FragmentMainBinding((LinearLayout) rootView, (Button) rootView.findViewById(R.id.btn_create_new), (LinearLayout) rootView.findViewById(R.id.layout_app_not_found), (TextView) rootView.findViewById(R.id.layout_create_bottom), (RecyclerView) rootView.findViewById(R.id.list), (FrameLayout) rootView.findViewById(R.id.parent));
  }
}
