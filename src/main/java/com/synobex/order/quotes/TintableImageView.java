/*
 * ImageView that tints its image with a color filter, using the color a ColorStateList gives for
 * the current drawable state and reapplying it when that state changes. The tint comes from the
 * custom tint attribute at inflation or from setTint.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha and replaces its color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attributeSet)
	{
		super(context, attributeSet);
		this.loadAttributes(context, attributeSet, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attributeSet, final int defAttributeStyle)
	{
		super(context, attributeSet, defAttributeStyle);
		this.loadAttributes(context, attributeSet, defAttributeStyle);
	}

	private void applyTint()
	{
		if (this.tintList != null) {
			// If no state in the list matches, 0 (transparent) is used.
			this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
		}
	}

	private void loadAttributes(final Context context, final AttributeSet attributeSet, final int defAttributeStyle)
	{
		if (context != null) {
			try {
				final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(
						context,
						attributeSet,
						R.styleable.TintableImageView,
						defAttributeStyle,
						0);
				// A nonzero resource id is loaded through AppCompatResources so selector resources
				// resolve; 0 means an inline color, which is read straight from the attributes.
				final int tintID = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);

				if (tintID != 0) {
					this.tintList = AppCompatResources.getColorStateList(context, tintID);
				} else {
					this.tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
				}

				// Recycled before tinting; a missing resource skips tinting and leaves the image
				// untinted.
				attributes.recycle();
				this.applyTint();
			} catch (final Resources.NotFoundException e) {
				// Something went wrong here, but we can at least display the ImageView normally.
			}
		}
	}

	public final void setTint(final ColorStateList tint, final PorterDuff.Mode mode)
	{
		this.tintList = tint;
		this.tintMode = mode;
		if (this.tintList != null) {
			// A null tint clears any filter instead of applying one.
			super.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
			this.invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// A stateless list has one color, so nothing needs reapplying.
		if (this.tintList != null && this.tintList.isStateful()) {
			this.applyTint();
		}

	}
}
