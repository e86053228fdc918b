/*
 * Pages a ViewPager through a list of ready-made GridViews, one per page, with each view serving
 * as its own page key.
 */
package com.zenvovan.vend.spring.function.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<GridView> gridList = new ArrayList<>();
    /**
     * Replaces the whole page list with the given grids and tells the pager to refresh.
     */
    public void add(List<GridView> gridViewList) {

        if (gridList.size() > 0) {
            this.gridList.clear();
        }
        this.gridList.addAll(gridViewList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return gridList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(gridList.get(position));

        return gridList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
