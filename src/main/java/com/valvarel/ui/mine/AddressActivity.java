/*
 * Edits an existing delivery address or creates a new one, then returns the outcome to the calling
 * screen. mainCode reads an optional Address from the PARAM_ADDRESS_INFO extra and loads province,
 * city and district data from the cached PCD file or the bundled province_data.json. It then
 * builds the wheel picker popup, fills the form and sends FIND_PCD with the data's version. The
 * finish button submits a modify or create request. updateUI caches fresh area data and, on
 * success, closes the screen with RESULT_OK.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Address;
import com.valvarel.model.result.CreateUserAddressResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.FileUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

/**
 * 收货地址编辑页面 Activity
 */
public class AddressActivity extends BaseActivity {

    private EditText nameEdit, phoneEdit, detailEdit;
    private TextView areaText, sureText, cancelText;
    private Address address;
    private com.github.wzq.wheel.view.AddressWheel pickerView;
    private PopupWindow popupWindow;
    /**
     * pcdData is the raw area data handed to the picker. province, city, district and zip hold the
     * area that is sent on submit. The first three are seeded from a passed address, while zip is
     * set only when the picker is confirmed.
     */
    private String province, city, district, zip, pcdData;
    private LinearLayout popupLayout;

    /**
     * Builds the bottom popup that holds the wheel picker and its confirm and cancel buttons. It
     * needs pcdData loaded first, and it must run before initViews, which selects entries in
     * pickerView.
     */
    private void initPopup() {
        popupLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_pop_address,
                null);
        sureText = (TextView) popupLayout.findViewById(R.id.address_sure);
        sureText.setOnClickListener(this);
        cancelText = (TextView) popupLayout.findViewById(R.id.address_cancel);
        cancelText.setOnClickListener(this);
        pickerView = new com.github.wzq.wheel.view.AddressWheel(this, pcdData);
        popupLayout.addView(pickerView.getView());

        // The final true makes the popup focusable, so it receives key and touch input while it is
        // shown.
        popupWindow = new PopupWindow(popupLayout, LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setFocusable(true);

        ColorDrawable cd = new ColorDrawable(0xffffffff);
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.et_add_name);
        phoneEdit = (EditText) findViewById(R.id.et_add_phone);
        detailEdit = (EditText) findViewById(R.id.et_add_detail);
        areaText = (TextView) findViewById(R.id.tv_add_aera);
        areaText.setOnClickListener(this);
        // A passed address fills the form and moves each picker wheel to its province, city and
        // district. Without one, the form starts empty except for the signed-in user's mobile
        // number.
        if (address != null) {
            city = address.getCity();
            province = address.getProvince();
            district = address.getDistrict();
            nameEdit.setText(address.getReceiver());
            nameEdit.setSelection(nameEdit.getText().toString().length());
            phoneEdit.setText(address.getReceiverPhone());
            areaText.setText(address.getProvince() + " " + address.getCity() + " " + address.getDistrict());
            pickerView.select(0, address.getProvince());
            pickerView.select(1, address.getCity());
            pickerView.select(2, address.getDistrict());
            detailEdit.setText(address.getAddress());
            // Removing the click listener stops the picker from opening, and hiding the triangle
            // removes the cue that the area can be tapped.
            if (address.isSelfPickUp == 1) {//自提地址不能编辑
                areaText.setOnClickListener(null);
                detailEdit.setEnabled(false);
                findViewById(R.id.image_area_triangle).setVisibility(View.INVISIBLE);
            }
        } else {
            phoneEdit.setText(SharedPrefs.getUser(this).getMobile());
        }
    }

    private void submitAddress() {
        String name, phone, detail;
        name = nameEdit.getText().toString().trim();
        phone = phoneEdit.getText().toString().trim();
        detail = detailEdit.getText().toString().trim();
        // A nonzero id means the address already exists on the server, so it is modified and keeps
        // its default flag. Otherwise, including when a passed address has id 0, a new address is
        // created as non-default.
        if (null != address && address.getId() != 0) {
            EasyMap args = new EasyMap();
            args.put("id", address.getId());
            args.put("province", province);
            args.put("city", city);
            args.put("district", district);
            args.put("address", detail);
            args.put("zip", zip);
            args.put("is_default", address.getIsDefault());
            args.put("receiver", name);
            args.put("receiver_phone", phone);
            RequestManager.getInstance(this).request(HostSet.MODIFY_USER_ADDRESS_INFO, EasyMap.class, this, args);
        } else {
            EasyMap args = new EasyMap();
            args.put("province", province);
            args.put("city", city);
            args.put("district", district);
            args.put("address", detail);
            args.put("zip", zip);
            args.put("is_default", 0);
            args.put("receiver", name);
            args.put("receiver_phone", phone);
            // Only a passed address without an id can reach this branch with the self-pickup flag,
            // and the flag is carried over to the created address.
            if (address != null && address.isSelfPickUp == 1) {
                args.put("is_self_pickup", 1);//自提地址
            }
            RequestManager.getInstance(this).request(HostSet.CREATE_USER_ADDRESS_INFO, CreateUserAddressResult.class, this, args);
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("地址详情");
        setContentView(R.layout.activity_address);
        Intent intent = getIntent();
        if (null != intent && intent.hasExtra("PARAM_ADDRESS_INFO")
                ) {
            address = (Address) intent
                    .getSerializableExtra("PARAM_ADDRESS_INFO");
        }
        setRightText("完成").setOnClickListener(this);
        Object objPcd = FileUtils.readObjectFromFile(this, "PCD");
        // Prefers the area data cached by an earlier FIND_PCD reply and falls back to the bundled
        // asset.
        pcdData = (objPcd != null) ? objPcd.toString() : FileUtils.readAssetAsString(this, "province_data.json");
        initPopup();
        initViews();
        RequestManager.getInstance(this).request(HostSet.FIND_PCD, String.class, this, EasyMap.call().chainPut("version", pickerView.getData().getVersion()));//检查或获取省市区版本号
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.actionbar_right://提交地址信息到服务器
                submitAddress();
                break;
            case R.id.tv_add_aera://弹出地址选择框
                popupWindow.showAtLocation((View) findViewById(R.id.regist_scrollview), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.address_sure:
                // Confirming copies the picked area into the submit fields and the label. It then
                // falls through to the cancel case, so both buttons close the popup.
                com.github.wzq.wheel.models.Address addressResult = pickerView.getSelectedAddress();
                province = addressResult.getProvince();
                city = addressResult.getCity();
                district = addressResult.getDistrict();
                zip = addressResult.getZip();
                areaText.setText(addressResult.getProvince() + " " + addressResult.getCity() + " " + addressResult.getDistrict());
            case R.id.address_cancel:
                popupWindow.dismiss();
                break;
            default:
                break;

        }

    }

    @Override
    public void updateUI(Object result, int requestCode, int status) {
        if (requestCode == HostSet.FIND_PCD.getCode()) {//省市区地址信息
            if (1 == status) {
                // Only a successful reply is cached, so the next visit starts from the server's
                // latest area data instead of the asset.
                FileUtils.writeObjectToPrivateFile(this, "PCD", result);
            }
        }

        if (HostSet.CREATE_USER_ADDRESS_INFO.getCode() == requestCode) {//添加收货地址
            dismissProgress();
            if (1 == status) {
                showTips("创建收货地址成功");
                String name, phone, detail;
                name = nameEdit.getText().toString().trim();
                phone = phoneEdit.getText().toString().trim();
                detail = detailEdit.getText().toString().trim();
                CreateUserAddressResult addResult = (CreateUserAddressResult) result;
                // The form values are read again to build the returned Address with the server's
                // new id and the signed-in user's id. The self-pickup flag is copied from the
                // passed address so the caller keeps it.
                Address addr = new Address(addResult.id, SharedPrefs.getUser(this).getId(), province, city,
                        district, detail, "", 0, name, phone, "", "");
                if (address != null) {
                    addr.isSelfPickUp = address.isSelfPickUp;
                }
                Intent intent = new Intent();
                intent.putExtra("address", addr);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
        } else if (HostSet.MODIFY_USER_ADDRESS_INFO.getCode() == requestCode) {//地址修改
            dismissProgress();
            if (1 == status) {
                showTips("修改收货地址成功");
                setResult(RESULT_OK);
                finish();
                return;
            }
        } else if (HostSet.REMOVE_USER_ADDRESS_INFO.getCode() == requestCode) {//删除地址
            dismissProgress();
            if (1 == status) {
                showTips("删除收货地址成功");
                setResult(RESULT_OK);
                finish();
                return;
            }
        } else {
            return;
        }
        // Reached only on a failed create, modify or remove. The result is shown as the error text
        // and the screen stays open.
        showTips((String) result);
    }
}
