package com.sylarel.webapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sylarel.webapp.R;

/** The view binding of layout/dialog_edit_app.xml, as view binding generates it. */
public final class DialogEditAppBinding {
  private final LinearLayout rootView;
  public final Button btnAdd;
  public final TextView cross;
  public final EditText edtAppName;
  public final EditText edtWebsiteUrl;

  private DialogEditAppBinding(LinearLayout rootView, Button btnAdd, TextView cross, EditText edtAppName, EditText edtWebsiteUrl) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.cross = cross;
    this.edtAppName = edtAppName;
    this.edtWebsiteUrl = edtWebsiteUrl;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogEditAppBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogEditAppBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_edit_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogEditAppBinding bind(View rootView) {
    return new DialogEditAppBinding((LinearLayout) rootView, (Button) rootView.findViewById(R.id.btn_add), (TextView) rootView.findViewById(R.id.cross), (EditText) rootView.findViewById(R.id.edt_app_name), (EditText) rootView.findViewById(R.id.edt_website_url));
  }
}
