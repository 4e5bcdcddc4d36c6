/*
 * Lists the user's shipping addresses in a pull-to-refresh list. It fetches them from the server
 * on start, on each pull and after AddressActivity returns, and writes them to a cache file when
 * the screen is destroyed. When started with a "choose" extra, an address returned by
 * AddressActivity is passed straight back to this screen's caller. The addressChanged flag makes
 * back navigation report RESULT_OK so the caller knows to reload.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvarel.R;
import com.valvarel.adapter.AddressAdapter;
import com.valvarel.model.Address;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.FileUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class ManageAddressActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("管理收货地址");
        setRightText("添加").setOnClickListener(this);
        // The toolbar back icon follows the same rule as onBackPressed: RESULT_OK is set only if a
        // successful result came back from AddressActivity while this screen was open.
        getLeftImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addressChanged) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("choose")) {
            chooseMode = true;
        }
        
        setContentView(R.layout.activity_list);
        sr = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        rv = (RecyclerView) findViewById(R.id.base_recycler);

		rv.setLayoutManager(new LinearLayoutManager(this));
		sr.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
          sr.setOnRefreshListener(this);

        adapter = new AddressAdapter(this, addresses);
        rv.setAdapter(adapter);
        // Calling onRefresh directly does not make the layout show its spinner, so the spinner is
        // turned on by hand first.
        sr.setRefreshing(true);
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the launch of AddressActivity in onClick. In choose mode, a
        // result carrying an "address" extra is forwarded unchanged and this screen closes. Any
        // other successful result reloads the list and marks it changed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if(chooseMode&& data!=null&&data.hasExtra("address")){
                setResult(RESULT_OK,data);
                finish();
            }else {
                sr.setRefreshing(true);
                onRefresh();
                addressChanged = true;
            }
        }
    }
    
    private boolean chooseMode = false;
    
    @Override
    public void onBackPressed() {
        if(addressChanged){
            setResult(RESULT_OK);
        }
        finish();
    }
    public boolean addressChanged=false;

    @Override
    public void onClick(View v) {
        // Only the right action bar text is handled; clicks from other views fall through.
        int now = v.getId();
        switch (now) {
            case R.id.actionbar_right: {
            	startActivityForResult(new Intent(this, AddressActivity.class), 1);
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failed cache write is only logged, so closing the screen never fails because of it.
        try {
            FileUtils.writeObjectToFile(addresses, getFilesDir() + "/.com.first/address.cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {

        // No request parameters are sent. The response arrives in updateUI with the action code of
        // FIND_USER_ADDRESS_INFOS.
        RequestManager.getInstance(this).request(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new EasyMap());
    }

    @Override
    public void updateUI(Object result, int actionCode, int success) {
        // The spinner stops on every response, whether it succeeded or failed.
        sr.setRefreshing(false);
        if (1 == success) {
            if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == actionCode) {
                UserAddressInfosResult listResult = (UserAddressInfosResult) result;
                // The list is cleared and refilled in place, so the object handed to the adapter
                // stays the same and notifyDataSetChanged shows the new rows.
                addresses.clear();
                addresses.addAll(listResult.list);
                adapter.notifyDataSetChanged();
                if (addresses.size() == 0) {
                    findViewById(R.id.ll_nothing).setVisibility(View.VISIBLE);
                    sr.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ll_nothing).setVisibility(View.GONE);
                    sr.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // On failure, the result is treated as a message string.
            showTips((String) result);
        }
    }

    private SwipeRefreshLayout sr;

    private RecyclerView rv;

    private AddressAdapter adapter;

    private List<Address> addresses = new ArrayList<>();

}
