/*
 * Builds the logistics view for one package: a header listing the package's goods, then its
 * tracking entries, then one expandable row at the end. mainCode reads the package from the
 * "package" argument and copies its logisticss entries into logisticsItems. It appends an EasyMap
 * marker as the last item, then hands the list and a header built by createPackageHeader to a
 * HeaderRecyclerAdapter. The adapter calls back into onItemBind for every row, which tells the
 * marker row from a tracking entry by type and styles the first entry differently from the rest.
 * The underlined description text in the header opens a web page through onClick.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.result.FindLogisticssResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 物流信息列表
 */
public class DeliveryInfoFragment extends BaseFragment implements View.OnClickListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    /**
     * Inflates the header and adds one goods row per DeliveryGoods, showing its title, the
     * formatted price after "¥", the spec name, the quantity after "X" and the picture.
     */
    private View createPackageHeader(FindLogisticssResult.Package packages) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_delivery_header, null);
        // The width is set here because the view is inflated without a parent, so the root layout
        // params from the XML are not applied.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT));

        // Rows are inserted at positions 0, 1, 2 and so on, so the goods appear in list order
        // above the children the header layout already holds, such as txt_des.
        int index = 0;
        for (FindLogisticssResult.DeliveryGoods deliveryGoods : packages.deliveryGoodsList) {
            View itemView = inflater.inflate(R.layout.view_delivery_good_item, null);
            TextView titleText = (TextView) itemView.findViewById(R.id.txt_title);
            titleText.setText(deliveryGoods.title);
            TextView priceText = (TextView) itemView.findViewById(R.id.txt_price);
            priceText.setText("¥" + CommonUtils.formatPrice(deliveryGoods.price));
            TextView subclassText = (TextView) itemView.findViewById(R.id.txt_subclass);
            subclassText.setText(deliveryGoods.specName);
            TextView numText = (TextView) itemView.findViewById(R.id.txt_num);
            numText.setText("X" + deliveryGoods.quantity);
            ImageView pic = (ImageView) itemView.findViewById(R.id.image_pic);
            ImageLoader.getInstance().displayImage(deliveryGoods.picUrl, pic, ViewUtils.defaultOptions);
            view.addView(itemView, index);
            index++;

        }

        TextView desText = (TextView) view.findViewById(R.id.txt_des);
        // setFlags replaces every paint flag at once, which is why anti-aliasing has to be
        // switched back on in the next step.
        desText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        desText.getPaint().setAntiAlias(true); // 抗锯齿
        desText.setOnClickListener(this);

        return view;
    }

    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;

    /**
     * Backs the adapter: the Logisticss entries in the order received, followed by one EasyMap
     * marker that onItemBind draws as the toggle row.
     */
    private List<Object> logisticsItems = new ArrayList<>();

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deliver_info, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        Bundle bundle = getArguments();
        FindLogisticssResult.Package packages = (FindLogisticssResult.Package) bundle.getSerializable("package");
        // Cleared first so that building the view again does not append the same entries a second
        // time to this field's list.
        logisticsItems.clear();
        if (packages != null) {
            for (FindLogisticssResult.Logisticss logisticss : packages.logisticssList) {
                logisticsItems.add(logisticss);
            }
        }

        // The marker is always added last, even without a package, so the list is never empty and
        // the final row is always the toggle row.
        logisticsItems.add(new EasyMap());
        // The id array tells the adapter which child views to collect into the holder lists that
        // onItemBind then reads by index.
        adapter = new HeaderRecyclerAdapter(logisticsItems, R.layout.view_logistics_item,
                new int[]{R.id.txt_logistics_info, R.id.logistics_tips_title, R.id.logistics_v2, R.id.image_above_line,
                        R.id.image_point, R.id.image_bottom_line, R.id.logistics_v1, R.id.logistics_v3}, this);
        adapter.setHeaderView(createPackageHeader(packages));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void updateUI(Object object, int requestCode, int errorCode) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_des: {
                go(new Intent(getActivity(), WebActivity.class).putExtra("url", "http://m.shop.example/support/timeout-pay.html"));
            }
            break;
        }
    }

    @Override
    public void onItemBind(final HeaderRecyclerAdapter.ItemHolder holder, Object m, final int position) {
        // Holders are recycled, so every visibility that the branches below change is reset here
        // first; otherwise a reused row would keep views from its earlier item.
        holder.others.get(0).setVisibility(View.GONE);
        holder.texts.get(2).setVisibility(View.GONE);// 查看更多
        holder.others.get(1).setVisibility(View.GONE);// 查看更多文字
        // The two toggle views swap on click: tapping one hides it and shows the other, so exactly
        // one of them is visible at a time.
        if (m instanceof EasyMap) {
            holder.texts.get(2).setVisibility(View.VISIBLE);
            holder.texts.get(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.texts.get(2).setVisibility(View.GONE);
                    holder.others.get(1).setVisibility(View.VISIBLE);
                }
            });
            holder.others.get(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.others.get(1).setVisibility(View.GONE);
                    holder.texts.get(2).setVisibility(View.VISIBLE);
                }
            });
        } else if (m instanceof FindLogisticssResult.Logisticss) {
            holder.others.get(0).setVisibility(View.VISIBLE);
            // position indexes logisticsItems directly, matching m, so the header row is not
            // counted in it.
            FindLogisticssResult.Logisticss item = (FindLogisticssResult.Logisticss) logisticsItems.get(position);
            // The first entry gets no line above its dot, a green dot and green text; every later
            // entry keeps the upper line and uses a grey dot and grey text.
            if (position == 0) {
                holder.images.get(0).setVisibility(View.GONE);
                holder.images.get(1).setBackgroundResource(R.drawable.peifu_lvdian);
                holder.texts.get(0).setTextColor(getResources().getColor(R.color.main_text_green));

            } else {
                holder.images.get(0).setVisibility(View.VISIBLE);
                holder.images.get(1).setBackgroundResource(R.drawable.logistics_body_icon_n);
                holder.texts.get(0).setTextColor(getResources().getColor(R.color.text_grey));
            }

            if (position == logisticsItems.size() - 1) {
                holder.images.get(2).setVisibility(View.INVISIBLE);
            } else {
                holder.images.get(2).setVisibility(View.VISIBLE);
            }
            // Every "T" in createTime becomes a space, so a time written with a T between the date
            // part and the clock part reads as date then time, on its own line under the
            // description.
            holder.texts.get(0).setText(item.des + "\n" + item.createTime.replace("T", " "));
        }
    }
}
