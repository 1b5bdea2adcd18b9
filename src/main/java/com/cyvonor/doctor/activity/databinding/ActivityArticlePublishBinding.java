/*
 * Gives typed access to the views of the activity_article_publish layout, which includes a
 * RichEditor, an EditText and several ImageView, TextView and layout controls. The static inflate
 * and bind methods build an instance through the data binding library, either by inflating the
 * layout or by wrapping an existing view, and a concrete subclass supplies the listener wiring. A
 * single click listener is the only bindable state; once set, one handler serves every clickable
 * control.
 */
package com.cyvonor.doctor.activity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyvonor.doctor.activity.R;
import com.leo.copytoutiao.view.RichEditor;

public abstract class ActivityArticlePublishBinding extends ViewDataBinding {
  @NonNull
  public final ImageView buttonBold;

  @NonNull
  public final ImageView buttonImage;

  @NonNull
  public final ImageView buttonListOl;

  @NonNull
  public final ImageView buttonListUl;

  @NonNull
  public final ImageView buttonRichDo;

  @NonNull
  public final ImageView buttonRichUndo;

  @NonNull
  public final ImageView buttonUnderline;

  @NonNull
  public final View dottedLine;

  @NonNull
  public final EditText editName;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final LinearLayout leoBar;

  @NonNull
  public final TextView line;

  @NonNull
  public final RichEditor richEditor;

  @NonNull
  public final RelativeLayout rlConsultTip;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView txtFinish;

  @NonNull
  public final TextView txtPublish;

  /**
   * Bindable click listener, read back by getOnClickListener; only subclasses assign it, through
   * setOnClickListener.
   */
  @Bindable
  protected View.OnClickListener mOnClickListener;

  /**
   * Receives views the subclass has already located; each is stored once in a final field for the
   * lifetime of the binding.
   */
  protected ActivityArticlePublishBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView buttonBold, ImageView buttonImage, ImageView buttonListOl, ImageView buttonListUl,
      ImageView buttonRichDo, ImageView buttonRichUndo, ImageView buttonUnderline, View dottedLine,
      EditText editName, ImageView imageView1, LinearLayout leoBar, TextView line,
      RichEditor richEditor, RelativeLayout rlConsultTip, TextView textView1, TextView tvTitle,
      TextView txtFinish, TextView txtPublish) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonBold = buttonBold;
    this.buttonImage = buttonImage;
    this.buttonListOl = buttonListOl;
    this.buttonListUl = buttonListUl;
    this.buttonRichDo = buttonRichDo;
    this.buttonRichUndo = buttonRichUndo;
    this.buttonUnderline = buttonUnderline;
    this.dottedLine = dottedLine;
    this.editName = editName;
    this.imageView1 = imageView1;
    this.leoBar = leoBar;
    this.line = line;
    this.richEditor = richEditor;
    this.rlConsultTip = rlConsultTip;
    this.textView1 = textView1;
    this.tvTitle = tvTitle;
    this.txtFinish = txtFinish;
    this.txtPublish = txtPublish;
  }

  /**
   * Abstract so the subclass can both store the listener and schedule a rebind that applies it to
   * the views.
   */
  public abstract void setOnClickListener(@Nullable View.OnClickListener onClickListener);

  @Nullable
  public View.OnClickListener getOnClickListener() {
    return mOnClickListener;
  }

  /**
   * Convenience overload using the default binding component; with attachToRoot true the inflated
   * layout is added to root.
   */
  @NonNull
  public static ActivityArticlePublishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates R.layout.activity_article_publish and returns its typed binding; the component
   * argument is passed straight through to the data binding library.
   */
  @NonNull
  @Deprecated
  public static ActivityArticlePublishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityArticlePublishBinding>inflateInternal(inflater, R.layout.activity_article_publish, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityArticlePublishBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and no attachment, so layout parameters that depend on a container are
   * not applied.
   */
  @NonNull
  @Deprecated
  public static ActivityArticlePublishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityArticlePublishBinding>inflateInternal(inflater, R.layout.activity_article_publish, null, false, component);
  }

  /**
   * Wraps an existing view of this layout instead of inflating a new one.
   */
  public static ActivityArticlePublishBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityArticlePublishBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityArticlePublishBinding)bind(component, view, R.layout.activity_article_publish);
  }
}
