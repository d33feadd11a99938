/*
 * Holds one applied effect's start and end times, bar color, state, filter and names. VideoSeekBar
 * reads startTime, endTime and barColor from the tracker's pending list to paint a colored span on
 * the timeline.
 */
package com.prilaren.nineties.model;

import app.effect.core.shader.EffectFilter;

/**
 * 用此类跟踪点上特效进度
 */

public class EffectProgressInfo {
    public long startTime;
    public long endTime;
    public int barColor;
    public int filterState;
    public String filterName;
    public EffectFilter filter;
    public String displayName;

    public EffectProgressInfo(long startTime, long endTime, int barColor, int filterState, String filterName, EffectFilter filter, String displayName) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.barColor = barColor;
        this.filterState = filterState;
        this.filterName = filterName;
        this.filter = filter;
        this.displayName = displayName;
    }
}
