/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, and can cap the
 * space it fits into at a fraction of a chosen ancestor's size. The constructor copies two flag
 * bits, an ancestor id and two ratios from styled attributes into final fields. onMeasure first
 * shrinks the available content width and height to that cap, then derives one or both sides from
 * the drawable and hands exact specs to ImageView. With no drawable, no flag set or a non-positive
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 1 of the flag attribute; when set without matchHeight, the height follows the available
	 * width.
	 */
	private final boolean matchWidth;
	/**
	 * Bit 2 of the flag attribute; when set without matchWidth, the width follows the available
	 * height; both bits together fit the drawable inside both sides.
	 */
	private final boolean matchHeight;
	/**
	 * -1 when the attribute is absent, which turns the ancestor cap off.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width; with heightRatio also at its default of 1 the cap is
	 * skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Both flags come from one integer attribute read as a bit set, so a value of 3 sets both.
		this.matchWidth = (a.getInt(0, 0) & 1) == 1;
		this.matchHeight = (a.getInt(0, 0) & 2) == 2;
		this.parentId = a.getResourceId(2, -1);
		
		this.widthRatio = a.getFloat(3, 1f);
		this.heightRatio = a.getFloat(1, 1f);
		
		// Every value is copied into final fields before the TypedArray is returned.
		a.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		
		// Content size: the spec size minus padding, before any ancestor cap.
		double reqWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double reqHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		
		// Limit the available size to a fraction of the configured ancestor's size.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			
			// Walks up the parent chain until a view with parentId is found; only the first match
			// is used.
			View parent = (View) getParent();
			
			while (parent != null) {
				
				if (parent.getId() == parentId) {
					
					final ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					
					if (parentLayoutParams != null) {
						
						double newWidth = -1;
						double newHeight = -1;
						
						// A fixed layout width wins; MATCH_PARENT or WRAP_CONTENT fall back to the
						// ancestor's last measured width. Example: measured 400, ratio 0.5,
						// padding 20 gives 180.
						if (parentLayoutParams.width > 0) {
							newWidth = parentLayoutParams.width * widthRatio - paddingH;
						}
						else {
							newWidth = parent.getMeasuredWidth() * widthRatio - paddingH;
						}
						
						if (parentLayoutParams.height > 0) {
							newHeight = parentLayoutParams.height * heightRatio - paddingV;
						}
						else {
							newHeight = parent.getMeasuredHeight() * heightRatio - paddingV;
						}
						
						// A cap only ever shrinks the request and is ignored unless positive, e.g.
						// when the ancestor has not been measured yet.
						if (newHeight > 0) {
							if (reqHeight > newHeight) {
								reqHeight = newHeight;
							}
						}
						
						if (newWidth > 0) {
							if (reqWidth > newWidth) {
								reqWidth = newWidth;
							}
						}
					}
					
					break;
				}
				
				parent = (View) parent.getParent();
			}
		}
		
		final Drawable d = getDrawable();
		
		if (d != null) {
			
			// Scales by the smaller ratio. Example: 300x200 available, drawable 100x50, ratios 3
			// and 4, ratio 3, so 300x150 plus padding, both exact.
			if (matchWidth && matchHeight) {
				
				final double dW = d.getIntrinsicWidth();
				final double dH = d.getIntrinsicHeight();
				
				if (dW > 0 && dH > 0) {
					
					final double wRatio = reqWidth / dW;
					final double hRatio = reqHeight / dH;
					
					final double ratio = Math.min(Math.abs(wRatio), Math.abs(hRatio));
					final double w = dW * ratio;
					final double h = dH * ratio;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingV, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchWidth) {
				
				final double dW = d.getIntrinsicWidth();
				
				if (dW > 0) {
					
					// Example: drawable 200x100 with 300 available width gives height 150 plus
					// vertical padding, exact; the width spec passes unchanged.
					final int value = (int) (d.getIntrinsicHeight() * reqWidth / dW + 0.5) + paddingV;
					
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchHeight) {
				
				final double dH = d.getIntrinsicHeight();
				
				if (dH > 0) {
					
					// Example: drawable 200x100 with 50 available height gives width 100 plus
					// horizontal padding, exact; the height spec passes unchanged.
					final int value = (int) (d.getIntrinsicWidth() * reqHeight / dH + 0.5) + paddingH;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
