/*
 * Keeps a group of TextFitTextViews at one shared text size that can only shrink. When any view
 * has to go below the shared size, every view is capped at that smaller size and set to it, e.g.
 * shared 30 and one view fitting at 24 moves all of them to 24.
 */
package com.torlelio.labs.et;

import java.util.HashSet;

public class TextFitTextViewAggr implements TextFitTextView.OnTextSizeChanged {
	private HashSet<TextFitTextView> views;
	private float textSize;

	public TextFitTextViewAggr(float textSize) {
		views = new HashSet<TextFitTextView>();
		this.textSize = textSize;
	}
	
	public void addView(TextFitTextView textView) {
		views.add(textView);
		textView.setMaxSize(textSize);
		textView.setOnTextSizeListener(this);
	}

	@Override
	public void onChange(float size) {
		if (size < textSize) {
			textSize = size;
			for (TextFitTextView v : views) {
				v.setMaxSize(size);
				v.setTextSize(textSize);
			}
		}
	}
}
