/*
 * Shows the user's delivery and pickup addresses in a pull-to-refresh list and hands the tapped
 * one back to the calling screen through setResult. mainCode builds the list and calls onRefresh,
 * which sends a network request whose answer arrives in updateUI; updateUI refills the shared
 * addresses list and redraws it. The "管理" action opens a management screen with request code 2. A
 * pickup address without a receiver opens an edit screen with request code 3. When either screen
 * returns an "address" extra, it is passed on to the caller. The list is written to a cache file
 * when the activity is destroyed.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.Address;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.FileUtils;
import com.valvarel.util.network.ApiClient;
import com.valvarel.util.network.HostSet;

import java.util.ArrayList;
import java.util.List;

/**
 * C: 选择收货地址界面
 */
public class ChooseAddressActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        HeaderRecyclerAdapter.OnRecyclerItemBindListener
{

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;
    /**
     * The adapter is built with this list, and updateUI changes its contents in place rather than
     * assigning a new list.
     */
    private List<Object> addresses = new ArrayList<>();
    /**
     * Comes from the caller's "address" extra and stays null without it; onItemBind compares ids
     * with it to show the check mark.
     */
    private Address selectedAddress;

    @Override
    protected void mainCode(Bundle savedInstanceState)
    {
        setTitle("选择收货地址");
        setContentView(R.layout.activity_list);
        // Clicks on this action are handled in onClick, which opens the management screen.
        setRightText("管理").setOnClickListener(this);
        if (getIntent().hasExtra("address"))
            selectedAddress = (Address) getIntent().getSerializableExtra("address");
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);
        adapter = new HeaderRecyclerAdapter(addresses, R.layout.activity_choose_address, new int[]{R.id.txt_name_phone, R.id.txt_is_default, R.id.txt_address, R.id.ll_choose_address, R.id.image_choose, R.id.view_line, R.id.image_self_pickup, R.id.txt_self_pickup_tip, R.id.image_triangle, R.id.image_sheng}, this);
        recyclerView.setAdapter(adapter);

        // Calling onRefresh directly does not show the spinner, so it is turned on here; updateUI
        // turns it off again.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder itemHolder, Object o, int position)
    {
        // The row is read from addresses by position instead of from the passed object.
        final Address address = (Address) addresses.get(position);
        itemHolder.texts.get(0).setText("收件人: " + (address.receiver == null ? "" : address.receiver) + "    " + (address.receiverPhone == null ? "" : address.receiverPhone));
        // isSelfPickUp 0 gives a delivery label and hides the second "other" view; any other value
        // gives the pickup label and shows that view.
        if (address.isSelfPickUp == 0)
        {
            itemHolder.texts.get(2).setText("收货地址: " + address.province + address.city + address.district + address.address);
            itemHolder.others.get(1).setVisibility(View.GONE);
        }
        else
        {
            itemHolder.texts.get(2).setText("自取地址: " + address.province + address.city + address.district + address.address);
            itemHolder.others.get(1).setVisibility(View.VISIBLE);
        }
        // For example, isDefault 0 with isSelfPickUp 1 shows the image, while a default pickup
        // entry or any delivery entry hides it.
        if (address.isDefault != 1 && address.isSelfPickUp == 1)
        {
            itemHolder.images.get(1).setVisibility(View.VISIBLE);
        }
        else
        {
            itemHolder.images.get(1).setVisibility(View.GONE);
        }
        // A pickup entry with an empty receiver gets a tip naming the app plus an image. The same
        // test decides what a tap does at 105.
        if (address.isSelfPickUp == 1 && TextUtils.isEmpty(address.getReceiver()))
        {
            itemHolder.texts.get(3).setVisibility(View.VISIBLE);
            itemHolder.texts.get(3).setText(String.format("(如您在%s公司附近，可以选择上门取货节省运费)", getString(R.string.app_name)));
            itemHolder.images.get(2).setVisibility(View.VISIBLE);
        }
        else
        {
            itemHolder.texts.get(3).setVisibility(View.GONE);
            itemHolder.images.get(2).setVisibility(View.GONE);
        }

        if (address.isDefault == 1)
            itemHolder.texts.get(1).setVisibility(View.VISIBLE);
        else
            itemHolder.texts.get(1).setVisibility(View.GONE);
        // The fourth image is hidden for every row.
        itemHolder.images.get(3).setVisibility(View.GONE);
        {
            // The listener is set again on every bind, so a recycled holder acts on the current
            // row's address.
            itemHolder.others.get(0).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A pickup entry without a receiver must be completed first, so it opens
                    // AddressActivity with request code 3. Any other entry is returned to the
                    // caller at once.
                    if (address.isSelfPickUp == 1 && TextUtils.isEmpty(address.receiver))
                    {
                        Intent intent = new Intent(ChooseAddressActivity.this, AddressActivity.class);
                        intent.putExtra("PARAM_ADDRESS_INFO", address);
                        startActivityForResult(intent, 3);
                    }
                    else
                    {
                        Intent data = new Intent();
                        data.putExtra("address", address);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
        }


        // Rows are matched by id, not by reference. INVISIBLE keeps the mark's space so unselected
        // rows stay aligned.
        if (selectedAddress != null && selectedAddress.getId() == address.getId())
        {
            itemHolder.images.get(0).setVisibility(View.VISIBLE);
        }
        else
        {
            itemHolder.images.get(0).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 comes from the management screen. If it returned an address, that address is
        // forwarded and this screen closes. Otherwise the list may have changed, so it is
        // reloaded.
        if (requestCode == 2 && resultCode == RESULT_OK)
        {
            if (data != null && data.hasExtra("address"))
            {
                setResult(RESULT_OK, data);
                finish();
            }
            else
            {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        }

        // Code 3 comes from completing a pickup address. Without an "address" extra nothing
        // happens and the list stays as it is.
        if (requestCode == 3 && resultCode == RESULT_OK)
        {
            if (data != null && data.hasExtra("address"))
            {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if (v.getId() == R.id.actionbar_right)
        {
            // Request code 2 must match the branch in onActivityResult.
            Intent intent = new Intent(this, ManageAddressActivity.class);
            intent.putExtra("choose", true);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Failures are only printed, so a write error cannot break destruction.
            FileUtils.writeObjectToFile(addresses, getFilesDir() + "/.com.first/address.cache");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh()
    {
        EasyMap params = new EasyMap();
        // Every refresh sends this same fixed parameter. The response is delivered to updateUI.
        params.put("is_self_pickup", 1);
        ApiClient.getInstance(this).sendRequest(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new Object[]{params});
    }

    @Override
    public void updateUI(Object result, int resultId, int type)
    {
        // The spinner stops on success and on failure alike.
        refreshLayout.setRefreshing(false);
        // Type 1 casts result to UserAddressInfosResult. Any other type treats result as a message
        // string to show.
        if (1 == type)
        {
            if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == resultId)
            {
                UserAddressInfosResult addressesResult = (UserAddressInfosResult) result;
                // Clearing and then adding replaces the contents in place before the adapter is
                // notified.
                addresses.clear();
                addresses.addAll(addressesResult.list);
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            showTips((String) result);
        }
    }


}
