/*
 * Lists the user's delivery and self-pickup addresses so one can be chosen and returned to the
 * caller. mainCode builds the list and adapter first and then starts a load; the reply arrives in
 * updateUI, which fills the addresses list in place. The title-bar button opens
 * ManageAddressActivity for request 2. An address that comes back from request 2 or request 3 is
 * passed to setResult before the screen finishes. The current list is written to a cache file in
 * onDestroy.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.valvarel.R;
import com.valvarel.a.ItemAdapter;
import com.valvarel.model.Address;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private List<Object> addresses = new ArrayList<>();
    private ItemAdapter adapter;
    /**
     * Set from the optional "address" extra; bindItem marks the row whose id matches it.
     */
    private Address selectedAddress;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        this.setTitle("选择收货地址");
        this.setContentView(R.layout.activity_list);
        // The right text view routes its clicks to onClick, where its id is actionbar_right.
        this.setRightText("管理").setOnClickListener(this);
        if(this.getIntent().hasExtra("address")){
            this.selectedAddress = (Address)this.getIntent().getSerializableExtra("address");
        }
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(R.color.swipe_a,R.color.swipe_b,R.color.swipe_c,R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        // The holder indices used in bindItem follow the order of these ids, so reordering them
        // changes which view each index reaches.
        this.adapter = new ItemAdapter(this.addresses
                                       ,R.layout.activity_choose_address
                                       ,new int[]{R.id.txt_name_phone
                                                 ,R.id.txt_is_default
                                                 ,R.id.txt_address
                                                 ,R.id.ll_choose_address
                                                 ,R.id.image_choose
                                                 ,R.id.view_line
                                                 ,R.id.image_self_pickup
                                                 ,R.id.txt_self_pickup_tip
                                                 ,R.id.image_triangle
                                                 ,R.id.image_sheng}
                                                 ,this);
        recyclerView.setAdapter(this.adapter);

        // Calling onRefresh directly does not show the spinner, so it is switched on by hand
        // first.
        this.swipeRefresh.setRefreshing(true);
        this.onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request 2 returns an address, it is passed straight back to this screen's caller;
        // when it returns none, the list is reloaded instead.
        if(requestCode==2&&resultCode==this.RESULT_OK){
            if(data!=null&&data.hasExtra("address")){
                this.setResult(this.RESULT_OK,data);
                this.finish();
            }else {
                this.swipeRefresh.setRefreshing(true);
                this.onRefresh();
            }
        }
        // Request 3 only passes on a returned address; a result without one leaves the screen as
        // it is.
        if(requestCode==3 && resultCode==this.RESULT_OK){
            if(data!=null&&data.hasExtra("address")){
                this.setResult(this.RESULT_OK,data);
                this.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.actionbar_right:
                Intent intent = new Intent(this,ManageAddressActivity.class);
                intent.putExtra("choose",true);
                this.startActivityForResult(intent,2);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any failure while writing the cache is only printed, so closing the screen is never
        // stopped by it.
        try {
            CacheUtil.save(this.addresses, CacheUtil.getCacheRoot() + "/.com.first/address.cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        EasyMap params = new EasyMap();
        // The query asks for self-pickup points as well as delivery addresses.
        params.put("is_self_pickup",1);
        RequestSender.getInstance(this).send(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new Object[]{params});
    }

    @Override
    public void updateUI(Object data, int requestCode, int resultCode) {
        // The spinner is stopped for every reply, including failures.
        this.swipeRefresh.setRefreshing(false);
        if(1 == resultCode) {
            if(HostSet.FIND_USER_ADDRESS_INFOS.getCode() == requestCode){
                UserAddressInfosResult result = ((UserAddressInfosResult) data);
                this.addresses.clear();
                // The list is cleared and refilled in place because the adapter holds this same
                // list object.
                this.addresses.addAll(result.list);
                this.adapter.c();
            }
        } else {
            // On failure data is cast to a String and shown as a tip.
            showTips((String)data);
        }
    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object item, int position) {
        // The address is read by position from the same list the adapter was built on.
        Address addr = (Address)this.addresses.get(position);
        // A null receiver or phone is shown as an empty string.
        holder.texts.get(0).setText("收件人: " + (addr.receiver==null?"":addr.receiver) + "    " + (addr.receiverPhone==null?"":addr.receiverPhone));
        // isSelfPickUp 0 means a delivery address and hides the second view; any other value uses
        // the pickup label and shows it.
        if(addr.isSelfPickUp==0) {
            holder.texts.get(2).setText("收货地址: " + addr.province + addr.city + addr.district + addr.address);
            holder.views.get(1).setVisibility(View.GONE);
        }else{
            holder.texts.get(2).setText("自取地址: " + addr.province + addr.city + addr.district + addr.address);
            holder.views.get(1).setVisibility(View.VISIBLE);
        }
        // This marker appears only for a self-pickup address that is not the default.
        if(addr.isDefault!=1 && addr.isSelfPickUp == 1){
            holder.images.get(1).setVisibility(View.VISIBLE);
        }else{
            holder.images.get(1).setVisibility(View.GONE);
        }
        // The pickup tip and its icon appear only for a self-pickup address that has no receiver
        // yet.
        if(addr.isSelfPickUp==1&&TextUtils.isEmpty(addr.getReceiver())){
            holder.texts.get(3).setVisibility(View.VISIBLE);
            holder.images.get(2).setVisibility(View.VISIBLE);
        }else{
            holder.texts.get(3).setVisibility(View.GONE);
            holder.images.get(2).setVisibility(View.GONE);
        }
        if(addr.isDefault == 1){
            holder.texts.get(1).setVisibility(View.VISIBLE);
        }else{
            holder.texts.get(1).setVisibility(View.GONE);
        }
        // This image is hidden on every row.
        holder.images.get(3).setVisibility(View.GONE);
        // Each bind attaches a new listener carrying this row's address, so reused holders never
        // keep an old address.
        holder.views.get(0).setOnClickListener(new AddressClickListener(this,addr));

        if(this.selectedAddress!=null&&this.selectedAddress.getId()==addr.getId()){
            holder.images.get(0).setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the check mark's space, so rows line up whether or not they are
            // selected.
            holder.images.get(0).setVisibility(View.INVISIBLE);
        }

    }
}
