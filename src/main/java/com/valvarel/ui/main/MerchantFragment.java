/*
 * Lists suppliers, with a horizontal strip of hot suppliers pinned as the first row. Requests run
 * in a fixed order: the supplier list is fetched when the view is created, and the hot-supplier id
 * list is fetched only after that succeeds, because hot entries are found by looking their ids up
 * in the supplier list. The outer MerchantAdapter reads supplierListResult directly, while the
 * nested HotSupplierAdapter reads the shared suppliers list. Updating a field and notifying the
 * matching adapter is what refreshes the screen. Tapping any supplier, hot or not, opens a web
 * page built from that supplier's id.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Supplier;
import com.valvarel.model.result.FindHotSupplierResult;
import com.valvarel.model.result.FindSupplierListResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class MerchantFragment extends BaseFragment {
    /**
     * Kept from mainCode so the adapters can inflate their row layouts later; view holders are
     * created only after mainCode has run.
     */
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    /**
     * Hot suppliers matched from the hot-id reply; each reply replaces the previous entries.
     */
    private List<Supplier> suppliers = new ArrayList<Supplier>();
    /**
     * Created once with the fragment, so the header row's inner list and the hot-id reply always
     * refer to the same adapter instance.
     */
    private HotSupplierAdapter hotAdapter = new HotSupplierAdapter();

    /**
     * Null until the supplier list reply succeeds. The outer adapter's row count and binding, and
     * the hot-id matching, all read it.
     */
    private FindSupplierListResult supplierListResult;

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_merchant, null, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent from onViewCreated, after mainCode has set up recyclerView, so the reply can attach
        // an adapter to it.
        RequestManager.getInstance(getActivity()).request(HostSet.FIND_SUPPLIER_LIST, FindSupplierListResult.class, this,
                new Object[]{EasyMap.call()});
    }

    @Override
    public void updateUI(Object obj, int requestId, int errorCode) {
        if(requestId == HostSet.FIND_SUPPLIER_LIST.getCode() && errorCode == 1) {
            supplierListResult = (FindSupplierListResult) obj;
            // A new outer adapter is set on each successful reply. The hot-id request follows only
            // on success, so a failed list leaves the strip empty.
            recyclerView.setAdapter(new MerchantAdapter());
            RequestManager.getInstance(getActivity()).request(HostSet.FIND_HOT_SUPPLIER_LIST, FindHotSupplierResult.class, this,
                    new Object[]{EasyMap.call()});
        }

        if(requestId == HostSet.FIND_HOT_SUPPLIER_LIST.getCode() && errorCode == 1) {
            FindHotSupplierResult result = (FindHotSupplierResult) obj;
            if (result.ids != null && supplierListResult != null && supplierListResult.supplierList != null) {
                suppliers.clear();
                // Keeps the order of result.ids and skips ids with no matching supplier. With ids
                // [7, 3, 9] and suppliers 3 and 7, the strip shows 7 then 3. The inner loop stops
                // at the first match, and a repeated id adds the same supplier again.
                for (int id : result.ids) {
                    for (int i = 0; i < supplierListResult.supplierList.size(); i++) {
                        Supplier supplier = supplierListResult.supplierList.get(i).supplier;
                        if (supplier.id == id) {
                            suppliers.add(supplier);
                            break;
                        }
                    }
                }

                // Only the inner adapter is notified; the header row already holds hotAdapter, so
                // the strip updates in place.
                hotAdapter.notifyDataSetChanged();
            }
        }
    }

    class MerchantAdapter extends RecyclerView.Adapter {
        private final int headType = 1;
        private final int itemType = 2;

        @Override
        public int getItemCount() {
            // Adds one row for the hot-strip header: three suppliers give four rows, and a missing
            // list still gives the header alone.
            if(supplierListResult != null && supplierListResult.supplierList != null)
                return 1 + supplierListResult.supplierList.size();
            else
                return 1;

        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0)
                return headType;
            else
                return itemType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header rows get the holder that sets up a horizontal list; every other row gets a
            // supplier card holder.
            if(viewType == headType)
                return new HotListViewHolder(inflater.inflate(R.layout.item_merchant_head, parent, false));
            else
                return new SupplierViewHolder(inflater.inflate(R.layout.item_merchant, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);

            if(type == headType) {
                HotListViewHolder hotHolder = (HotListViewHolder) holder;
                // Binding the header only attaches the shared hotAdapter; its contents come from
                // suppliers.
                hotHolder.recyclerView.setAdapter(hotAdapter);
            } else if(type == itemType) {

                SupplierViewHolder supplierHolder = (SupplierViewHolder) holder;
                // The position is shifted by one for the header, so row 1 shows supplierList entry
                // 0.
                final Supplier supplier = supplierListResult.supplierList.get(position - 1).supplier;

                ViewUtils.displayImage(supplier.picUrl, supplierHolder.pictureView);
                supplierHolder.nameText.setText(supplier.name);
                supplierHolder.descText.setText(supplier.description);
                supplierHolder.tagText.setText(supplier.tag);

                supplierHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        // The supplier id is appended to a fixed catalog page address; hot
                        // suppliers use the same address.
                        intent.putExtra("url", "http://m.shop.example/catalog/officialDetail.html?id=" + supplier.id);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    class SupplierViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView pictureView;
        private TextView nameText;
        private TextView descText;
        private TextView tagText;

        public SupplierViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            pictureView = (ImageView) itemView.findViewById(R.id.image_pic);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            descText = (TextView) itemView.findViewById(R.id.txt_desc);
            tagText = (TextView) itemView.findViewById(R.id.txt_tag);
        }
    }

    /**
     * Holds the nested list shown in row 0, laid out horizontally and not reversed.
     */
    class HotListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;

        HotListViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    class HotSupplierViewHolder extends RecyclerView.ViewHolder {

        ImageView pictureView;
        TextView nameText;
        View rootView;

        public HotSupplierViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            pictureView = (ImageView) itemView.findViewById(R.id.image_pic);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
        }
    }

    class HotSupplierAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return suppliers.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHotViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HotSupplierViewHolder) holder, position);
        }

        public void bindHolder(HotSupplierViewHolder holder, int position) {
            // Position indexes suppliers directly, because this inner list has no header row.
            final Supplier supplier = suppliers.get(position);
            holder.nameText.setText(supplier.name);
            ViewUtils.displayImage(supplier.picUrl, holder.pictureView);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", "http://m.shop.example/catalog/officialDetail.html?id=" + supplier.id);
                    startActivity(intent);
                }
            });
        }

        public HotSupplierViewHolder createHotViewHolder(ViewGroup parent, int viewType) {
            HotSupplierViewHolder holder = new HotSupplierViewHolder(inflater.inflate(R.layout.item_merchant_hot, parent, false));
            return holder;
        }
    }
}
