/*
 * Screen for creating or editing a delivery address. mainCode reads an optional Address from the
 * intent and loads region data from the PCD cache or the bundled province_data.json. It then
 * builds the region picker popup before initViews, which preselects the address's province, city
 * and district in it. Picking a region fills the province, city, district and zip fields, and the
 * action bar button calls submit, which sends a modify or a create request. updateUI handles the
 * server replies, caching fresh region data and returning the result to the caller.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Address;
import com.valvarel.model.result.CreateUserAddressResult;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.github.wzq.wheel.view.AddressWheel;

/**
 * 增改地址
 */
public class AddressActivity extends BaseActivity {

    /**
     * Address passed in by the caller; null means a new address is being created.
     */
    private Address address;
    /**
     * province, city, district and zip hold the region that submit sends; pcdData is the region
     * text handed to the wheel.
     */
    private String province, city, district, zip, pcdData;
    private PopupWindow popupWindow;
    private AddressWheel wheelAdapter;
    private LinearLayout popupContent;
    private TextView areaView, cancelView, sureView;
    private EditText nameEdit, phoneEdit, detailEdit;

    /**
     * Must run before initViews, because that method calls select on the wheelAdapter built here;
     * both popup buttons are routed to this activity's onClick.
     */
    private void initPopup() {
        popupContent = (LinearLayout) getLayoutInflater().inflate(R.layout.view_pop_address, null);
        sureView = (TextView) popupContent.findViewById(R.id.address_sure);
        sureView.setOnClickListener(this);
        cancelView = (TextView) popupContent.findViewById(R.id.address_cancel);
        cancelView.setOnClickListener(this);
        wheelAdapter = new AddressWheel(this, pcdData);
        popupContent.addView(wheelAdapter.getView());
        popupWindow = new PopupWindow(popupContent, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.et_add_name);
        phoneEdit = (EditText) findViewById(R.id.et_add_phone);
        detailEdit = (EditText) findViewById(R.id.et_add_detail);
        areaView = (TextView) findViewById(R.id.tv_add_aera);
        areaView.setOnClickListener(this);

        if (address != null) {
            city = address.getCity();
            province = address.getProvince();
            district = address.getDistrict();

            nameEdit.setText(address.getReceiver());
            nameEdit.setSelection(nameEdit.getText().toString().length());
            phoneEdit.setText(address.getReceiverPhone());
            areaView.setText(address.getProvince() + " " + address.getCity() + " " + address.getDistrict());
            // Each select call matches by name at one wheel level, using the index passed first.
            wheelAdapter.select(0, address.getProvince());
            wheelAdapter.select(1, address.getCity());
            wheelAdapter.select(2, address.getDistrict());
            detailEdit.setText(address.getAddress());

            // For a self pick-up address the region and detail line can't be changed: the area
            // click handler is removed and the picker arrow is hidden.
            if (address.isSelfPickUp == 1) {
                areaView.setOnClickListener(null);
                detailEdit.setEnabled(false);
                findViewById(R.id.image_area_triangle).setVisibility(View.INVISIBLE);
            }
        } else {
            // A new address starts with the logged-in user's mobile number as the receiver phone.
            phoneEdit.setText(UserManager.getUser(this).getMobile());
        }
    }

    private void submit() {
        String receiver = nameEdit.getText().toString().trim();
        String receiverPhone = phoneEdit.getText().toString().trim();
        String mAddress = detailEdit.getText().toString().trim();
        // An id of 0 is treated like no address, so the create path is taken. Only the create path
        // carries is_self_pickup, and new addresses are sent with is_default 0.
        if (address != null && address.getId() != 0) {
            EasyMap map = new EasyMap();
            map.put("id", address.getId());
            map.put("province", province);
            map.put("city", city);
            map.put("district", district);
            map.put("address", mAddress);
            map.put("zip", zip);
            map.put("is_default", address.getIsDefault());
            map.put("receiver", receiver);
            map.put("receiver_phone", receiverPhone);
            RequestSender.getInstance(this).send(HostSet.MODIFY_USER_ADDRESS_INFO, EasyMap.class, this, new Object[]{map});
        } else {
            EasyMap map = new EasyMap();
            map.put("province", province);
            map.put("city", city);
            map.put("district", district);
            map.put("address", mAddress);
            map.put("zip", zip);
            map.put("is_default", 0);
            map.put("receiver", receiver);
            map.put("receiver_phone", receiverPhone);
            if (address != null && address.isSelfPickUp == 1) {
                map.put("is_self_pickup", 1);
            }
            RequestSender.getInstance(this).send(HostSet.CREATE_USER_ADDRESS_INFO, CreateUserAddressResult.class, this, new Object[]{map});
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("地址详情");
        setContentView(R.layout.activity_address);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("PARAM_ADDRESS_INFO"))
            address = (Address) intent.getSerializableExtra("PARAM_ADDRESS_INFO");
        setRightText("完成").setOnClickListener(this);
        // A cached PCD reply from an earlier FIND_PCD call takes precedence over the bundled file,
        // and its toString is used as the wheel data.
        Object obj = CacheUtil.readObject(this, "PCD");
        if (obj != null)
            pcdData = obj.toString();
        else
            pcdData = CacheUtil.readText(this, "province_data.json");
        initPopup();
        initViews();
        //发送检查版本请求
        RequestSender.getInstance(this).send(HostSet.FIND_PCD, String.class, this,
                EasyMap.call().chainPut("version", wheelAdapter.getData().getVersion()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.address_sure:
                // The wheel's own Address type is used here, and within this case it shadows the
                // address field.
                com.github.wzq.wheel.models.Address address = wheelAdapter.getSelectedAddress();
                province = address.getProvince();
                city = address.getCity();
                district = address.getDistrict();
                zip = address.getZip();
                areaView.setText(address.getProvince() + " " + address.getCity() + " " + address.getDistrict());
            // address_sure has no break, so after storing the picked region it falls through and
            // dismisses the popup the same way cancel does.
            case R.id.address_cancel:
                popupWindow.dismiss();
                break;
            case R.id.tv_add_aera:
                popupWindow.showAtLocation(findViewById(R.id.regist_scrollview), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.actionbar_right:
                submit();
                break;
        }
    }

    @Override
    public void updateUI(Object data, int what, int rel) {

        // A successful FIND_PCD reply replaces the cached region data that mainCode reads next
        // time; the current wheel is not rebuilt.
        if (HostSet.FIND_PCD.getCode() == what && 1 == rel)
            CacheUtil.saveObject(this, "PCD", data);
        if (HostSet.CREATE_USER_ADDRESS_INFO.getCode() == what) {
            dismissProgress();
            if (1 == rel) {
                showTips("创建收货地址成功");
                String receiver = nameEdit.getText().toString().trim();
                String receiverPhone = phoneEdit.getText().toString().trim();
                String mAddress = detailEdit.getText().toString().trim();
                CreateUserAddressResult result = (CreateUserAddressResult) data;
                // The created address is rebuilt locally from the form and the id returned by the
                // server, carries over the self pick-up flag, and is handed back under the extra
                // named address.
                Address add = new Address(result.id, UserManager.getUser(this).getId(), province, city, district, mAddress, "", 0, receiver, receiverPhone, "", "");
                if (address != null)
                    add.isSelfPickUp = address.isSelfPickUp;
                //返回结果
                Intent intent = new Intent();
                intent.putExtra("address", add);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // On failure, data is the error message as a String.
                showTips((String) data);
            }
        } else if (HostSet.MODIFY_USER_ADDRESS_INFO.getCode() == what) {
            dismissProgress();
            if (1 == rel) {
                showTips("修改收货地址成功");
                // An edit returns RESULT_OK without an intent, unlike create, which returns the
                // new Address.
                setResult(RESULT_OK);
                finish();
            } else {
                showTips((String) data);
            }
        } else if (HostSet.REMOVE_USER_ADDRESS_INFO.getCode() == what) {
            dismissProgress();
            if (1 == rel) {
                showTips("删除收货地址成功");
                setResult(RESULT_OK);
                finish();
            } else {
                showTips((String) data);
            }
        }
    }
}
