package com.teldatro.piechart.adapter;

import java.util.List;

import android.content.Context;

/**
 * Slices of a pie chart: one fraction of the whole (the fractions sum to 1) and one color each.
 */
public class PieChartAdapter {

    private static final int[] COLORS = {
        0xFF33B5E5, // blue
        0xFFFF8800, // orange
        0xFF99CC00, // green
        0xFFAA66CC, // purple
        0xFFFF4444, // red
        0xFFFFBB33, // yellow
        0xFF0099CC, // dark blue
        0xFF669900  // dark green
    };

    private List<Float> mSlices;

    public PieChartAdapter(Context context, List<Float> slices) {
        mSlices = slices;
    }

    public int getCount() {
        return mSlices.size();
    }

    public float getItem(int position) {
        return mSlices.get(position);
    }

    public int getColor(int position) {
        return COLORS[position % COLORS.length];
    }
}
