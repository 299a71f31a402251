/*
 * Tints an ImageView's drawable from an XML color or color-state-list attribute. The constructors
 * that take attributes load it into tintList and apply it as a color filter. drawableStateChanged
 * applies it again whenever the view state changes and the list has per-state colors, so states
 * such as pressed update the tint.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

  private ColorStateList tintList;
  /**
   * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
   */
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  /**
   * Reads no attributes, so a view built this way starts untinted.
   */
  public TintableImageView(Context context) {
    super(context);
  }

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadTintAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadTintAttributes(context, attrs, defStyleAttr);
  }

  private void applyTint() {
    if (tintList != null) {
      // Picks the color for the current drawable states, or transparent when no entry matches.
      int tintColor = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
      setColorFilter(tintColor, tintMode);
    }
  }

  private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    try {
      if (context != null) {
        TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, ViewStyles.StyleableAttrs.TintableImageView, defStyleAttr, 0);
        // A resource id of 0 means the attribute holds an inline color or is absent.
        int tintColorId = ta.getResourceId(0, 0);

        // Prefer a referenced color resource, otherwise read the inline color value
        if (tintColorId != 0)
          tintList = AppCompatResources.getColorStateList(context, tintColorId);
        else
          tintList = ta.getColorStateList(0);

        ta.recycle();
        applyTint();
      }
    } catch (Resources.NotFoundException e) {
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // A non-stateful list has a single color, which was already applied at load time, so it is
    // skipped here.
    if (tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }
}
