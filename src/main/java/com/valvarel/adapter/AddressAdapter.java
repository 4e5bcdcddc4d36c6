/*
 * Drives the delivery-address list in ManageAddressActivity, binding each Address into a row with
 * receiver, full address, default marker and self-pickup icon. Row buttons act on the shared
 * addresses list. Setting a default changes the list locally, redraws it and sends a modify
 * request without waiting for the reply. Deleting asks for confirmation, sends a remove request
 * and drops the row only when updateUI reports success. Editing opens AddressActivity for a
 * result. Both change paths set activity.addressChanged so the activity knows the list was
 * altered.
 */
package com.valvarel.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarel.R;
import com.valvarel.model.Address;
import com.valvarel.ui.mine.AddressActivity;
import com.valvarel.ui.mine.ManageAddressActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;

import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ResponseHandler.UiCallback{

    /**
     * Owning screen, used for resources, starting activities, the progress indicator and the
     * addressChanged flag.
     */
    ManageAddressActivity activity;

    /**
     * Same list object the activity passed in; the adapter changes it directly when setting a
     * default or deleting.
     */
    List<Address> addresses;

    /**
     * Row index of the latest confirmed delete. It is written just before the remove request and
     * read in updateUI to choose which item to drop.
     */
    private int deletePosition;

    private int iconSize;

    public AddressAdapter(ManageAddressActivity activity, List<Address> addresses) {
        this.activity = activity;
        this.addresses = addresses;

        // 20 dp converted to pixels, e.g. 60 px at density 3.0. It is used as drawable bounds
        // because setCompoundDrawables draws a drawable only within its set bounds.
        iconSize = ViewUtils.dpToPx(activity, 20f);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, since RecyclerView attaches item views
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_delivery_address_item, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AddressViewHolder viewHolder = (AddressViewHolder) holder;

        final Address address = addresses.get(position);

        viewHolder.txtNamePhone.setText("收件人: "+ address.receiver+"    "+address.receiverPhone);
        viewHolder.txtAddress.setText("收货地址: "+address.province+address.city+address.district+address.address);

        //显示自提
        if (address.isDefault != 1
                && address.isSelfPickUp == 1) {
            // The self-pickup icon appears only for non-default addresses with isSelfPickUp == 1,
            // so the default address never shows it.
            viewHolder.imageSelfPickup.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageSelfPickup.setVisibility(View.GONE);
        }

        //省标识始终隐藏
        if(TextUtils.isEmpty(address.idCardNum)){
            viewHolder.imageSheng.setVisibility(View.GONE);
        }else{
            viewHolder.imageSheng.setVisibility(View.GONE);
        }

        // Default rows get the checked drawable and the extra default label; all other rows get
        // the unchecked drawable and hide the label.
        if(address.isDefault== 1){
            Drawable drawable = activity.getResources().getDrawable(R.drawable.common_body_choose_h);
            drawable.setBounds(0, 0, iconSize, iconSize);
            viewHolder.txtDefault.setCompoundDrawables(drawable, null, null, null);
            viewHolder.txtIsDefault.setVisibility(View.VISIBLE);
        }else {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.edit_feeds_nomal);
            drawable.setBounds(0, 0, iconSize, iconSize);
            viewHolder.txtDefault.setCompoundDrawables(drawable, null, null, null);
            viewHolder.txtIsDefault.setVisibility(View.GONE);
        }

        viewHolder.txtDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping the current default does nothing, so no request is sent.
                if(address.isDefault==1){
                    return;
                }

                // Clearing every entry first leaves at most one default; e.g. flags [1,0,0] become
                // [0,0,1] when the third row is tapped.
                for(Address add : addresses){
                    add.isDefault = 0;
                }

                address.isDefault = 1;

                activity.addressChanged = true;

                EasyMap params = new EasyMap();
                params.put("id", address.getId());
                params.put("province", address.getProvince());
                params.put("city", address.getCity());
                params.put("district", address.getDistrict());
                params.put("address", address.getAddress());
                params.put("zip", address.getZip());
                params.put("is_default", address.getIsDefault());
                params.put("receiver", address.getReceiver());
                params.put("receiver_phone", address.getReceiverPhone());
                // Sends the full address with is_default now 1. The reply reaches updateUI, which
                // ignores this service code.
                RequestManager.getInstance(activity).sendRequest(HostSet.MODIFY_USER_ADDRESS_INFO, null, AddressAdapter.this, new Object[]{params});

                // Redraws all rows at once, so the old default loses its check before the server
                // replies.
                notifyDataSetChanged();
            }
        });

        viewHolder.txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(activity, AddressActivity.class);
                intent.putExtra("PARAM_ADDRESS_INFO", address);
                // Request code 1 lets ManageAddressActivity recognise the result of this edit.
                activity.startActivityForResult(intent, 1);
            }
        });

        viewHolder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final TextAlertDialog alertDialog = new TextAlertDialog(activity);
                alertDialog.build().setContent("确定要删除该地址吗?").setSureText("确定");
                alertDialog.getSureView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.getDialog().dismiss();

                        EasyMap params = new EasyMap();
                        params.put("id", address.getId());

                        // position was captured when this row was bound, so it is the index the
                        // delete refers to.
                        deletePosition = position;
                        activity.showProgress(-1);
                        RequestManager.getInstance(activity).sendRequest(HostSet.REMOVE_USER_ADDRESS_INFO, EasyMap.class, AddressAdapter.this, new Object[]{params});
                    }
                });

                alertDialog.show();
            }
        });
    }

    class AddressViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout llDetail;
        TextView txtNamePhone;
        TextView txtAddress;
        TextView txtDefault;
        TextView txtEdit;
        TextView txtDelete;
        TextView txtIsDefault;
        View viewLine;
        //自提图标
        ImageView imageSelfPickup;
        //分界 图片
        ImageView imageSheng;

        public AddressViewHolder(View itemView) {
            super(itemView);

            llDetail = (LinearLayout) itemView.findViewById(R.id.ll_detail);
            txtNamePhone = (TextView) itemView.findViewById(R.id.txt_name_phone);
            txtAddress = (TextView) itemView.findViewById(R.id.txt_address);
            txtDefault = (TextView) itemView.findViewById(R.id.txt_default);
            txtEdit = (TextView) itemView.findViewById(R.id.txt_edit);
            txtDelete = (TextView) itemView.findViewById(R.id.txt_delete);
            txtIsDefault = (TextView) itemView.findViewById(R.id.txt_is_default);

            viewLine = itemView.findViewById(R.id.view_line);
            imageSelfPickup = (ImageView) itemView.findViewById(R.id.image_self_pickup);
            imageSheng = (ImageView) itemView.findViewById(R.id.image_sheng);
        }
    }

    @Override
    public void updateUI(Object data, int serviceCode, int resultCode) {
        // Only remove replies are handled; modify replies from setting a default fall through.
        if(serviceCode == HostSet.REMOVE_USER_ADDRESS_INFO.getCode()){
            // Progress is dismissed on both success and failure.
            activity.dismissProgress();

            if(resultCode == 1){
                //成功删除
                addresses.remove(deletePosition);
                notifyDataSetChanged();
                activity.addressChanged = true;
            }else{
                // On failure, data is taken as an error message string and shown in a short toast.
                Toast.makeText(activity,(String)data,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
