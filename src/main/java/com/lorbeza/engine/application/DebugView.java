/*
 * Draws a debug overlay of text stats and line graphs. Game code adds entries to pending lists
 * through the synchronized add methods, then flushStat moves them into the display lists. onDraw
 * renders those under the same lock: a page header, one stat per text row on the left, and graphs
 * in a box over the top-right half. The paint and text metrics are built lazily on the first draw.
 */
package com.lorbeza.engine.application;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class DebugView extends View {
	/**
	 * Every graph history array is read for exactly this many entries, so a shorter array throws
	 * during drawing.
	 */
	private static final int HISTORY_SIZE = 120;
	private static final int COLOR_SHADOW = 0xFF000000;
	private static final int COLOR_FOREGROUND = 0xFFFFFFFF;
	private static final int COLOR_GRAPH = 0xC0000000;

	// Graph drawing temporary buffers (used to avoid allocations during
	// stat-keeping).
	private WeakReference<float[]> m_graphLineBuffer;

	// Accumulate stats here from the game.
	private ArrayList<Stat> m_stats = new ArrayList<Stat>();
	/**
	 * Pending graphs; they are not shown until flushStat moves them.
	 */
	private ArrayList<Graph> m_graphs = new ArrayList<Graph>();

	// Last used stats for display
	private ArrayList<Stat> m_currentStats = new ArrayList<Stat>();
	/**
	 * Snapshot drawn by onDraw, replaced as a whole on each flush.
	 */
	private ArrayList<Graph> m_currentGraphs = new ArrayList<Graph>();

	private Paint m_paint;
	/**
	 * Distance from a row's top to the text baseline, the negated font ascent.
	 */
	private int m_lineOffset;
	private int m_lineHeight;
	private int m_shadowOffset;

	private Xfermode m_xferNormal;
	private Xfermode m_xferAdditive;

	/**
	 * Selects which single value field of a Stat is printed.
	 */
	public enum STAT_TYPE {STAT_TYPE_INT, STAT_TYPE_FLOAT, STAT_TYPE_BOOL, STAT_TYPE_STRING}
	private static class Stat {
		public String m_statName;
		int m_color;
		public STAT_TYPE m_statType;
		public int m_iValue;
		public float m_fValue;
		public boolean m_bValue;
		public String m_sValue;
	}

	private static class Graph {
		public float[] m_history;
		public float m_max;
		public int m_color;
	}

	public DebugView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//
		// Construct and configure tools we'll need.
		//

		if (m_paint == null) {

			DisplayMetrics display_metrics = new DisplayMetrics();

			WindowManager wm = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);

			wm.getDefaultDisplay().getMetrics(display_metrics);

			m_paint = new Paint();
			m_paint.setAntiAlias(true);
			m_paint.setStrokeWidth(2.0f);
			m_paint.setStyle(Paint.Style.FILL);

			m_paint.setTextSize(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 15,
					display_metrics));

			m_paint.setTypeface(Typeface.MONOSPACE);

			m_xferNormal = m_paint.getXfermode();
			m_xferAdditive = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);

			Paint.FontMetricsInt fmi = m_paint.getFontMetricsInt();
			// Row spacing, e.g. ascent -12, descent 4 and leading 1 give 17 pixels.
			m_lineHeight = Math.abs(fmi.descent - fmi.ascent) + fmi.leading;
			m_lineOffset = -fmi.ascent;

			// A 2dp shadow shift, clamped to at least 1 pixel so the shadow stays visible on
			// low-density screens.
			m_shadowOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, display_metrics);
			if (m_shadowOffset < 1)
				m_shadowOffset = 1;
		}

		//
		// Render the stats.
		//

		synchronized (this) {
			drawString(canvas, "Page: " + m_showGroup, 0, 0, COLOR_FOREGROUND);
			// Stats start at row 3, leaving the rows under the header empty.
			printStats(3, canvas);

			// Right half of the view, four rows tall. The offset moves it 1 pixel left and 1 down
			// so the right border line lands inside the view.
			Rect rcGraph = new Rect(getWidth() / 2, 0, getWidth(),
					m_lineHeight * 4);
			rcGraph.offset(-1, 1);

			m_paint.setColor(COLOR_GRAPH);
			canvas.drawRect(rcGraph, m_paint);

			// LIGHTEN makes overlapping graph lines keep the brighter colour; normal mode is
			// restored before drawing the borders.
			m_paint.setXfermode(m_xferAdditive);
			printGraphs(canvas, rcGraph);
			m_paint.setXfermode(m_xferNormal);

			m_paint.setColor(COLOR_FOREGROUND);
			canvas.drawLine(rcGraph.left, rcGraph.bottom, rcGraph.right,
					rcGraph.bottom, m_paint);
			canvas.drawLine(rcGraph.right, rcGraph.bottom, rcGraph.right,
					rcGraph.top, m_paint);
		}
	}

	// Adapt color : force alpha at 0xFF
	private int adaptColor(int color){
		// ORing forces full alpha and replaces any alpha passed in, e.g. 0x8000FF00 becomes
		// 0xFF00FF00.
		return 0xFF000000 | color;
	}


	public synchronized void addStatInt(String statName, int statValue, int color){
		Stat newStat = new Stat();
		newStat.m_statName = statName;
		newStat.m_statType = STAT_TYPE.STAT_TYPE_INT;
		newStat.m_iValue = statValue;
		newStat.m_color = adaptColor(color);

		m_stats.add(newStat);
	}

	public synchronized void addStatFloat(String statName, float statValue, int color)
	{
		Stat newStat = new Stat();
		newStat.m_statName = statName;
		newStat.m_statType = STAT_TYPE.STAT_TYPE_FLOAT;
		newStat.m_fValue = statValue;
		newStat.m_color = adaptColor(color);

		m_stats.add(newStat);
	}

    public synchronized void addStatBoolean(String statName, boolean statValue, int color)
	{
		Stat newStat = new Stat();
		newStat.m_statName = statName;
		newStat.m_statType = STAT_TYPE.STAT_TYPE_BOOL;
		newStat.m_bValue = statValue;
		newStat.m_color = adaptColor(color);

		m_stats.add(newStat);
	}
    
    public synchronized void addStatString(String statName, String statValue, int color)
	{
		Stat newStat = new Stat();
		newStat.m_statName = statName;
		newStat.m_statType = STAT_TYPE.STAT_TYPE_STRING;
		newStat.m_sValue = statValue;
		newStat.m_color = adaptColor(color);

		m_stats.add(newStat);
	}

	public synchronized void addGraph(float[] history, float max, int color) {
		Graph newGraph = new Graph();
		newGraph.m_history = history;
		newGraph.m_max = max;
		newGraph.m_color = adaptColor(color);

		m_graphs.add(newGraph);
	}

	/**
	 * Stats added after this call appear only after the next flush. Until then onDraw keeps
	 * showing the last flushed set.
	 */
	public synchronized void flushStat(){
		m_currentStats = new ArrayList<Stat>(m_stats);
		m_currentGraphs = new ArrayList<Graph>(m_graphs);
		m_stats.clear();
		m_graphs.clear();
	}

	/**
	 * Not synchronized itself; onDraw calls it while holding the lock. statLine is a row index,
	 * advanced once for each drawn stat.
	 */
	public void printStats(int statLine, Canvas canvas){
        for (Stat stat : m_currentStats){
			switch(stat.m_statType){
				case STAT_TYPE_INT:
					drawString(canvas, stat.m_statName + ": " + stat.m_iValue, 0, m_lineHeight*statLine++, stat.m_color);
					break;
				case STAT_TYPE_FLOAT:
					drawString(canvas, String.format("%s: %.2f", stat.m_statName, stat.m_fValue), 0, m_lineHeight*statLine++, stat.m_color);
					break;
				case STAT_TYPE_BOOL:
					if (stat.m_bValue)
						drawString(canvas, stat.m_statName + ": true", 0, m_lineHeight*statLine++, stat.m_color);
					else
						drawString(canvas, stat.m_statName + ": false", 0, m_lineHeight*statLine++, stat.m_color);
					break;
                case STAT_TYPE_STRING:
                    drawString(canvas, stat.m_statName + ": " + stat.m_sValue, 0, m_lineHeight*statLine++, stat.m_color);
                    break;
				default:
					continue;
			}
		}
	}

	public void printGraphs(Canvas canvas, Rect rcGraph){
        for (Graph graph : m_currentGraphs)
			drawStatGraph(canvas, rcGraph, graph.m_history, graph.m_max, graph.m_color);
	}

	/**
	 * Draws a black copy shifted down-right, then the coloured text. y is a row top, and
	 * m_lineOffset moves it to the baseline.
	 */
	private void drawString(Canvas canvas, String s, int x, int y, int color) {
		m_paint.setColor(COLOR_SHADOW);
		canvas.drawText(s, x + m_shadowOffset, y + m_lineOffset + m_shadowOffset,
				m_paint);

		m_paint.setColor(color);
		canvas.drawText(s, x, y + m_lineOffset, m_paint);
	}

	private void drawStatString(Canvas canvas, String fmt, float value, int x, int y, int color) {
		drawString(canvas, String.format(fmt, value), x, y, color);
	}

	/**
	 * Turns 120 points into at most 119 segments stored as x0,y0,x1,y1 quadruples. The buffer is
	 * held weakly so it is reused while reachable and rebuilt if collected. Values are scaled so
	 * max reaches the rect top, and negative values are clamped to the bottom.
	 */
	private void drawStatGraph(Canvas canvas, Rect rect, float[] history,
			float max, int color) {

		float[] lines = (m_graphLineBuffer == null ? null : m_graphLineBuffer
				.get());
		if (lines == null) {
			lines = new float[(HISTORY_SIZE - 1) * 4];
			m_graphLineBuffer = new WeakReference<float[]>(lines);
		}

		// Points are spaced width apart from the left, so the last point lands one step short of
		// the right edge.
		float width = (float) (rect.right - rect.left) / HISTORY_SIZE;
		float height = (float) (rect.bottom - rect.top) / max;
		int lineOffset = 0;

		for (int i = 0; i < HISTORY_SIZE; i++) {
			float value = history[i];
			if (value < 0)
				value = 0;

			float x = (float) Math.round(rect.left + i * width);
			float y = (float) Math.round(rect.bottom - value * height);

			if (i == 0) {
				lines[lineOffset] = x;
				lines[lineOffset + 1] = y;
			} else if (i == HISTORY_SIZE - 1) {
				// The final point only closes the open segment and starts no new one, so
				// lineOffset does not advance.
				lines[lineOffset - 2] = x;
				lines[lineOffset - 1] = y;
				continue;
			} else if (lineOffset >= 8 && lines[lineOffset - 7] == y
					&& lines[lineOffset - 3] == y) {
				// Coalesce lines that vertically overlap.
				lines[lineOffset - 4] = x;
				// When the segment before the open one is flat at this y and the open one also
				// starts at y, both are stretched to x instead of adding a segment. For example,
				// three equal values yield one horizontal segment.
				lines[lineOffset - 6] = x;
				continue;
			} else {
				// A middle point ends the open segment and starts the next one at the same spot.
				lines[lineOffset - 2] = lines[lineOffset] = x;
				lines[lineOffset + 1] = y;
				lines[lineOffset - 1] = y;
			}

			lineOffset += 4;
		}

		m_paint.setColor(color);

		// lineOffset counts the floats written, four per finished segment.
		canvas.drawLines(lines, 0, lineOffset, m_paint);
	}

	int m_showGroup = 0;
	
	/**
	 * Changes only the page number in the header, which shows on the next onDraw.
	 */
	public void setShowGroup(int group){
		
		m_showGroup = group;

	}

}
