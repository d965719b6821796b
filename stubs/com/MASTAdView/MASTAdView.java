/*
 * Stand-in for the MAST ad SDK's banner view, which is not rebuilt here. It has only what the app
 * calls, fetches no ad and shows a plain grey box of the maximum size that it is given.
 */
package com.MASTAdView;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MASTAdView extends View {

	private int maxSizeX;
	private int maxSizeY;

	public MASTAdView(Context context, int site, int zone) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setMaxSizeX(int maxSizeX) {
		this.maxSizeX = maxSizeX;
	}

	public void setMaxSizeY(int maxSizeY) {
		this.maxSizeY = maxSizeY;
	}

	public void update() {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(maxSizeX, widthMeasureSpec), resolveSize(maxSizeY, heightMeasureSpec));
	}
}
