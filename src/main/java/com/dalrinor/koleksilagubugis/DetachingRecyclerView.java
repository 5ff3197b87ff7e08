/*
 * A RecyclerView that gives up its adapter each time it is detached from its window, removing and
 * recycling the item views it was showing.
 */
package com.dalrinor.koleksilagubugis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
	{
	public DetachingRecyclerView(Context context)
		{
		super(context);
		}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
		{
		super(context, attrs, defStyle);
		}

	/**
	 * Called when the scrolling view is detached from window.
	 */
	@Override
	protected void onDetachedFromWindow()
		{
		super.onDetachedFromWindow();
		
		// Passing true removes and recycles the existing item views instead of keeping them; after
		// reattaching, the list stays empty until an adapter is set again.
		swapAdapter(null, true); // clear the adapter
		}
	}
