/*
 * Builds one ImageView per board up front and hands those same views to the ViewPager on demand.
 * The constructor fills pageViews in board order, so a page's position equals its board index.
 * instantiateItem adds the prebuilt view to the container and returns it as the page key, and
 * destroyItem removes it again. isViewFromObject matches views by identity. Views are never
 * recreated, so the page count is fixed at construction.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvarel.model.home.Board;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Home banner pages, one picture per board. Pages are built once in the constructor from the board
 * list; a tap opens the board's target through JumpActivity.
 */
public class BoardPagerAdapter extends PagerAdapter {

    private List<View> pageViews = new ArrayList<>();

    private Context context;

    private List<Board> boards;

    public BoardPagerAdapter(final Context context, List<Board> boards) {
        this.context = context;
        this.boards = boards;
        // A null board list leaves no pages, and getCount returns 0.
        if (boards == null) {
            return;
        }
        for (int i = 0; i < boards.size(); i++) {
            // Held in a final local so the click listener below keeps this board rather than
            // reading the loop index later.
            final Board board = boards.get(i);
            ImageView image = new ImageView(context);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewUtils.displayImage(board.picUrl, image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A board without a target is only a picture.
                    if (!TextUtils.isEmpty(board.targetUrl)) {
                        Intent intent = new Intent(context, JumpActivity.class);
                        intent.putExtra(JumpActivity.TARGET_KEY, board.targetUrl);
                        context.startActivity(intent);
                    }
                }
            });

            pageViews.add(image);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The position indexes the prebuilt list, and the view stays in pageViews so it can be
        // added again when the page returns.
        container.removeView(pageViews.get(position));
    }

    @Override
    public int getCount() {
        return pageViews == null ? 0 : pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        // The view itself is the page key that isViewFromObject later compares against.
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        return view == arg1;
    }

}
