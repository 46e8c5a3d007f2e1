/*
 * TextView that picks the largest text size, up to maxSize sp, at which its text fits inside its
 * padded height within maxLines lines. The fit is recomputed whenever the text or the view size
 * changes, by laying the text out with StaticLayout at decreasing sizes. A listener is told
 * whenever the chosen size is below maxSize.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextFitTextView extends android.widget.TextView {
	private float maxSize = 50;
	private int maxLines = 100;
	private OnTextSizeChanged listener;

	public TextFitTextView(Context context) {
		super(context);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
	}
	
	public void setOnTextSizeListener(OnTextSizeChanged listener) {
		this.listener = listener;
	}
	
	/**
	 * Only fitTextInView reads this limit; the TextView's own line limit is left unchanged because
	 * super is not called.
	 */
	public void setMaxLines(int lines) {
		maxLines = lines;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		fitTextInView(this, maxSize);
		super.onTextChanged(text, start, before, after);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		fitTextInView(this, maxSize);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void fitTextInView(TextView textView, float maxSize) {
		int targetHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// The width used is 95% of the content width: a 400 px view with 20 px side padding lays
		// the text out in 342 px.
		int targetWidth = (int) (0.95f * (getWidth() - getPaddingLeft() - getPaddingRight()));

		// Before the first layout the height is 0, so nothing is fitted until onSizeChanged brings
		// real dimensions.
		if ((targetHeight > 0)) {
			TextPaint textPaint = new TextPaint();
			// first pass tries maxSize itself, then shrinks by 1sp
			float maxSizeTmp = maxSize + 1f;
			// Steps down 1 sp at a time: a maxSize of 50 tries 50, 49, 48 and so on. The loop ends
			// when a size fits, or after 1 sp, leaving the size as it was when none fits.
			do {
				maxSizeTmp -= 1f;
				textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSizeTmp, getResources()
						.getDisplayMetrics()));

				StaticLayout staticLayout = new StaticLayout(getText(), textPaint, targetWidth,
						Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
				if (staticLayout.getHeight() <= targetHeight && staticLayout.getLineCount() <= maxLines) {
					
					// The size is applied in sp, the same unit used to measure it above.
					textView.setTextSize(maxSizeTmp);
					
					if (listener != null && maxSizeTmp != maxSize) {
						listener.onChange(maxSizeTmp);
					}

					break;
				}
			} while (maxSizeTmp > 1f);
		}
	}

	public interface OnTextSizeChanged {
		void onChange(float size);
	}
}
