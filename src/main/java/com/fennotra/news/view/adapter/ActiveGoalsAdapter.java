/*
 * Feeds an expandable list in which each group is one track. The group row shows the goal's name
 * and image, an average score and a progress value, and its single child row draws a line chart of
 * that track's score series. Groups come from the Track array and series from the map keyed by
 * track id, so getGroup and getChild index the same position into both. Ids are derived from
 * position with a fixed stride and reported as stable.
 */
package com.fennotra.news.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.model.Goal;
import com.fennotra.news.model.Track;

import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ActiveGoalsAdapter extends BaseExpandableListAdapter {

    /**
     * Spacing between consecutive group ids; a child id stays below the next group's id while a
     * group has fewer than 1024 children, and each group here has exactly one.
     */
    private static final int CHILD_ID_STRIDE = 1024;
    private LayoutInflater mLayoutInflater;
    /**
     * Score series keyed by track id; getChild looks up the id of the track at the same group
     * position, so every track is expected to have an entry here.
     */
    private HashMap<String, XYSeries> mTrackScores;
    private Context mContext;
    private Track[] mTracks;

    public ActiveGoalsAdapter(Context context, HashMap<String, XYSeries> trackScores, Track[] tracks) {

        // Views are inflated and resources read through the application-wide context from
        // AppController.
        this.mContext = AppController.Companion.get();
        this.mTracks = tracks;
        this.mTrackScores = trackScores;

        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getGroupCount() {
        // A null track array gives an empty list rather than an exception.
        return mTracks == null ? 0 : mTracks.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every track expands to exactly one child, the chart row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTracks[groupPosition].getGoal();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child position is not consulted: a group's one child is the whole score series of
        // its track.
        return mTrackScores.get(mTracks[groupPosition].getId());
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition * CHILD_ID_STRIDE; // To be consistent with getChildId
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // For group 2, child 0 this gives 2048.
        return groupPosition * CHILD_ID_STRIDE + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        Goal goal = (Goal) getGroup(groupPosition);
        // The group row needs the series too, because the average and the progress shown while
        // collapsed are computed from its points.
        XYSeries track = (XYSeries) getChild(groupPosition, 0);

        ParentViewHolder parentViewHolder;

        // A freshly inflated row caches its four views in a holder stored as the tag; a recycled
        // row reuses that holder, so the lookups run once per inflated row.
        if (convertView == null) {

            convertView = mLayoutInflater.inflate(R.layout.adapter_active_goals_parent_item, parent, false);
            parentViewHolder = new ParentViewHolder();
            parentViewHolder.title = (TextView) convertView.findViewById(R.id.txt_skill_units_active_goal_title);
            parentViewHolder.score = (TextView) convertView.findViewById(R.id.txt_skill_units_active_goal_score);
            parentViewHolder.icon = (ImageView) convertView.findViewById(R.id.img_skill_units_active_goal_image);
            parentViewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress_skill_units_active_goal_progress);
            convertView.setTag(parentViewHolder);
        } else {
            parentViewHolder = (ParentViewHolder) convertView.getTag();
        }
        double goalScore = 0;

        // Sums the Y value of every point; these are the same values the chart plots on its 0 to
        // 100 axis.
        for (int i = 0; i < track.getItemCount(); i++) {
            goalScore += track.getY(i);
        }

        // Rounds the mean to the nearest whole number, and an empty series gives 0 instead of
        // dividing by zero. For Y values 80, 90 and 95 the sum is 265, 265 / 3 is 88.33 and the
        // row shows 88% average.
        int goalAvgScore = (track.getItemCount() > 0) ? (int) Math.round(goalScore / track.getItemCount()) : 0;

        parentViewHolder.title.setText(goal.getDisplayName());
        parentViewHolder.score.setText(goalAvgScore+"% average");
        Picasso.get().load(goal.getImage()).into(parentViewHolder.icon);
        // The bar is set to the number of points in the series, not to the average score.
        parentViewHolder.progress.setProgress(track.getItemCount());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new child row is inflated on every call without using convertView, so the chart
        // container starts empty and receives exactly one chart.
        View view = mLayoutInflater.inflate(R.layout.adapter_active_goals_child_item, parent, false);
        LinearLayout skillUnitsLinearLayout = (LinearLayout) view.findViewById(R.id.chart_skill_units_active_goal_chart);
        XYSeries skillGroup = (XYSeries) this.getChild(groupPosition, childPosition);
        Track track = mTracks[groupPosition];
        XYMultipleSeriesDataset xyDataset = new XYMultipleSeriesDataset();                 //The dataset to be added to renderer
        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

        // The dataset holds only this track's series, paired by index with the single series
        // renderer added below.
        xyDataset.addSeries(skillGroup);

        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setLineWidth(4);
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setPointStyle(PointStyle.CIRCLE);
        seriesRenderer.setColor(mContext.getResources().getColor(R.color.secondary));
        mRenderer.addSeriesRenderer(seriesRenderer);

        Resources r = view.getContext().getResources();

        // Sizes are given in dp and converted to pixels for the screen density; at density 2.0,
        // 3dp becomes 6 pixels.
        mRenderer.setPointSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics()));

        // The Y axis is fixed at 0 to 100 so scores read as percentages, and the X axis runs from
        // 0 to the track's total lesson count, so the line's length shows how far through the
        // track the points reach.
        mRenderer.setYAxisMax(100);
        mRenderer.setYAxisMin(0);

        mRenderer.setXAxisMin(0);
        mRenderer.setXAxisMax(track.getTotalLessonCount());

        // A fully transparent margin color lets the row background show around the plot.
        mRenderer.setMarginsColor(Color.argb(0, 0, 0, 0));
        int base = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
        // Three margins are 12dp and the second is 26dp, leaving extra room on the left for the
        // right-aligned Y labels.
        mRenderer.setMargins(new int[]{base, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, r.getDisplayMetrics()), base, base});
        mRenderer.setShowGridX(true);
        // Panning and zooming are off and the chart is marked as inside a scroll, so touch
        // gestures are left to the surrounding list.
        mRenderer.setPanEnabled(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setPanEnabled(false);
        mRenderer.setMarginsColor(Color.argb(0, 0, 0, 0));

        mRenderer.setShowGridX(true);
        mRenderer.setPanEnabled(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setInScroll(true);
        mRenderer.setYLabelsColor(0, mContext.getResources().getColor(R.color.gray_light));
        mRenderer.setXLabelsColor(mContext.getResources().getColor(R.color.gray_light));

        mRenderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics()));

        mRenderer.setXLabels(16);
        mRenderer.setYLabels(10);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        mRenderer.setYLabelsPadding(5);
        mRenderer.setGridColor(mContext.getResources().getColor(R.color.gray_light));

        // The chart view keeps a reference to this renderer, so settings changed after this call
        // still apply when it next draws, which the repaint calls request.
        GraphicalView lineChartView = ChartFactory.getLineChartView(view.getContext(), xyDataset, mRenderer);
        mRenderer.setShowLegend(false);

        mRenderer.setPanEnabled(false);
        mRenderer.setMarginsColor(Color.argb(0, 0, 0, 0));

        mRenderer.setShowGridX(true);
        mRenderer.setPanEnabled(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setInScroll(true);

        lineChartView.repaint();
        mRenderer.setGridColor(mContext.getResources().getColor(R.color.gray_light));
        // The chart fills its container in both directions.
        skillUnitsLinearLayout.addView(lineChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        lineChartView.repaint();

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the group row's views so that a recycled row skips findViewById.
     */
    private class ParentViewHolder {
        TextView title;
        TextView score;
        ImageView icon;
        ProgressBar progress;
    }
}
