/*
 * Runs a one-time subscription onboarding flow, or forwards straight to MainActivity when the
 * guide-shown preference is already set. Choosing a gender posts for recommended labels. A
 * successful reply replaces the gender panel with an inflated label panel. The selected label ids
 * are then posted for recommended brands, and the reply inflates a brand grid in which every brand
 * starts selected. Submitting the brands either posts subscriptions, when a user is logged in, or
 * writes them to a cache file. The skip, submit and subscribe-success paths set the preference
 * flag, finish and open MainActivity. Server replies come back through updateUI, matched by
 * request code. The adapters read the stored results and change the two selection sets.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Brand;
import com.valvarel.model.result.GetRecommendBrandResult;
import com.valvarel.model.result.GetRecommendLabelResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscribeGuideActivity extends BaseActivity {

    /**
     * Set to 1 by txt_man and 2 by txt_woman, and 0 until a choice is made. It is sent with the
     * label request, and both panels pick their background from it: 1 gives the man image and any
     * other value gives the woman image.
     */
    private int gender;

    /**
     * Assigned in updateUI just before LabelAdapter is created. The adapter reads labelList from
     * this field directly, so the order of those two steps matters.
     */
    private GetRecommendLabelResult labelResult;
    private GetRecommendBrandResult brandResult;

    private PercentRelativeLayout percentLayout;
    private View labelPanel;
    private View brandPanel;

    private RecyclerView labelList;
    private RecyclerView brandList;

    private LabelAdapter labelAdapter;
    private BrandAdapter brandAdapter;

    /**
     * Tag clicks add and remove ids here, and a Set cannot hold an id twice. HashSet iteration
     * order is unspecified, so the label_id list built from it has no fixed order.
     */
    private Set<Integer> selectedLabelIds = new HashSet<>();
    /**
     * Filled with every recommended brand when the brand panel opens, so all brands start
     * selected. Picture taps then remove and re-add entries.
     */
    private Set<Brand> selectedBrands = new HashSet<>();

    /**
     * The reply is handled in updateUI under the RECOMMEND_LABEL request code, because this
     * activity is passed as the callback.
     */
    private void requestRecommendLabels() {
        EasyMap params = EasyMap.call().chainPut("gender", gender);
        RequestManager.getInstance(this).post(HostSet.RECOMMEND_LABEL, GetRecommendLabelResult.class, this, params);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // Once the guide has been shown, the activity only forwards. Calling finish keeps it off
        // the back stack, and return skips the layout setup.
        if (SharedPrefs.isGuideBrandShown(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        hideActionbar();
        setContentView(R.layout.activity_subscribe_guide);

        // Holds the gender-choice panel, which is hidden when the label panel inflates.
        percentLayout = (PercentRelativeLayout) findViewById(R.id.include0);

        findViewById(R.id.txt_woman).setOnClickListener(this);
        findViewById(R.id.txt_man).setOnClickListener(this);
        findViewById(R.id.txt_skip0).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_woman: {
                // Tapping a gender again posts another request. The labelPanel null check in
                // updateUI ignores every success after the first.
                gender = 2;
                requestRecommendLabels();
                break;
            }
            case R.id.txt_man: {
                gender = 1;
                requestRecommendLabels();
                break;
            }
            // txt_skip0 is on the gender panel and txt_skip1 is on the label panel. The listener
            // for txt_skip1 is only attached once that panel has been inflated.
            case R.id.txt_skip0:
            case R.id.txt_skip1: {
                SharedPrefs.setGuideBrandShown(this, true);
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.txt_submit1: {
                // Copies the selected ids into a List to use as the label_id request value.
                List<Integer> labelIds = new ArrayList<>();
                for (int id : selectedLabelIds) {
                    labelIds.add(id);
                }

                // With nothing selected, only a tip is shown and no request is sent.
                if (labelIds.size() == 0) {
                    showTips("至少选择一个");
                } else {
                    EasyMap params = EasyMap.call().chainPut("label_id", labelIds);
                    RequestManager.getInstance(this).post(HostSet.RECOMMEND_BRAND, GetRecommendBrandResult.class, this, params);
                }
                break;
            }
            case R.id.txt_submit2: {
                // Builds one map per selected brand, each with type 14 and the brand id as value.
                List<EasyMap> subscribeEntries = new ArrayList<>();
                for (Brand brand : selectedBrands) {
                    subscribeEntries.add(EasyMap.call().chainPut("type", 14).chainPut("value", brand.id));
                }

                // If every brand was deselected, the flow ends the same way as skip, without a
                // request.
                if (subscribeEntries.size() == 0) {
                    finish();

                    SharedPrefs.setGuideBrandShown(this, true);

                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);

                    return;
                }

                // With a logged-in user, finishing and navigating wait for the CREATE_SUBSCRIBE
                // reply in updateUI.
                if (getCurrentUser() != null) {
                    RequestManager.getInstance(this).post(HostSet.CREATE_SUBSCRIBE, EasyMap.class, this, subscribeEntries);
                } else {
                    // Not logged in: keep the selection in a local cache file
                    try {
                        // The finally block still finishes, sets the flag and opens MainActivity
                        // if the write throws. The exception is only printed.
                        String path = FileUtils.getExternalStoragePath() + "/.com.first/subscribebrand.cache";
                        FileUtils.writeObjectToFile(subscribeEntries, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        finish();

                        SharedPrefs.setGuideBrandShown(this, true);

                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                    }
                }

                break;
            }
        }
    }

    @Override
    public void updateUI(Object result, int requestCode, int actionCode) {
        // Three independent checks keyed by request code. actionCode 1 is treated as success, and
        // for any other value the result's string is shown as a tip.
        if (HostSet.RECOMMEND_LABEL.getCode() == requestCode) {
            if (actionCode == 1) {
                // On inflate a ViewStub is replaced by its layout, so a second inflate would find
                // no stub. This guard keeps the label panel setup to a single run.
                if (labelPanel != null) {
                    return;
                }
                labelResult = (GetRecommendLabelResult) result;

                percentLayout.setVisibility(View.GONE);
                // The skip and submit views exist only after inflation, so their listeners are
                // attached here rather than in mainCode.
                labelPanel = ((ViewStub) findViewById(R.id.view_stub1)).inflate();
                labelPanel.findViewById(R.id.txt_skip1).setOnClickListener(this);
                labelPanel.findViewById(R.id.txt_submit1).setOnClickListener(this);

                labelList = (RecyclerView) labelPanel.findViewById(R.id.recycler1);
                labelList.setLayoutManager(new LinearLayoutManager(this));
                labelAdapter = new LabelAdapter();
                labelList.setAdapter(labelAdapter);

                ImageView backImg = (ImageView) labelPanel.findViewById(R.id.image1);
                if (gender == 1) {
                    backImg.setImageResource(R.mipmap.yindao_man);
                } else {
                    backImg.setImageResource(R.mipmap.yindao_woman);
                }
            } else {
                showTips(result.toString());
            }
        }

        if (HostSet.RECOMMEND_BRAND.getCode() == requestCode) {
            if (actionCode == 1) {
                // Same one-time guard as the label panel, for the second stub.
                if (brandPanel != null) {
                    return;
                }
                brandResult = (GetRecommendBrandResult) result;

                // RECOMMEND_BRAND is only posted from txt_submit1, which lives in the label panel,
                // so labelPanel has been inflated by this point.
                labelPanel.setVisibility(View.GONE);
                brandPanel = ((ViewStub) findViewById(R.id.view_stub2)).inflate();

                ImageView backImg = (ImageView) brandPanel.findViewById(R.id.image2);
                if (gender == 1) {
                    backImg.setImageResource(R.mipmap.yindao_man);
                } else {
                    backImg.setImageResource(R.mipmap.yindao_woman);
                }

                brandPanel.findViewById(R.id.txt_submit2).setOnClickListener(this);

                brandList = (RecyclerView) brandPanel.findViewById(R.id.recycler2);
                // Four columns, to match the division by 4 that bindBrand uses for the cell width.
                brandList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
                // Preselects every recommended brand before the adapter first binds, so each
                // status icon starts selected.
                if (brandResult.brandList != null) {
                    for (Brand brand : brandResult.brandList) {
                        selectedBrands.add(brand);
                    }
                }
                brandAdapter = new BrandAdapter();
                brandList.setAdapter(brandAdapter);
            } else {
                showTips(result.toString());
            }
        }

        // A successful subscribe completes the guide: the flag is set, this screen closes and
        // MainActivity opens.
        if (HostSet.CREATE_SUBSCRIBE.getCode() == requestCode) {
            if (actionCode == 1) {
                finish();

                SharedPrefs.setGuideBrandShown(this, true);

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                showTips(result.toString());
            }
        }
    }

    /**
     * Shows labels two per row. getItemCount rounds up, so 5 labels give (5+1)/2 = 3 rows, and the
     * last row shows only its first tag.
     */
    public class LabelAdapter extends RecyclerView.Adapter<LabelHolder> {

        @Override
        public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLabelHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(LabelHolder holder, int position) {
            bindLabelPair(holder, position);
        }

        @Override
        public int getItemCount() {
            return (labelResult.labelList.size() + 1) / 2;
        }

        /**
         * Row pos holds labels 2*pos and 2*pos+1. Holders are recycled, so the selected state is
         * restored from selectedLabelIds and the click listeners are replaced on every bind.
         */
        public void bindLabelPair(LabelHolder holder, int pos) {
            final GetRecommendLabelResult.Label first = labelResult.labelList.get(2 * pos);
            holder.firstTag.setText(first.name);
            holder.firstTag.setSelected(selectedLabelIds.contains(first.id));
            holder.firstTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's selected state decides the toggle, and the set is updated in step
                    // with it.
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        selectedLabelIds.add(first.id);
                    } else {
                        v.setSelected(false);
                        selectedLabelIds.remove(first.id);
                    }
                }
            });

            // With 5 labels, row 2 checks index 5 < 5, which fails, so the second slot is hidden.
            if (2 * pos + 1 < labelResult.labelList.size()) {
                final GetRecommendLabelResult.Label second = labelResult.labelList.get(2 * pos + 1);
                holder.secondTag.setText(second.name);
                holder.secondTag.setVisibility(View.VISIBLE);
                holder.secondTag.setSelected(selectedLabelIds.contains(second.id));
                holder.secondTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!v.isSelected()) {
                            v.setSelected(true);
                            selectedLabelIds.add(second.id);
                        } else {
                            v.setSelected(false);
                            selectedLabelIds.remove(second.id);
                        }
                    }
                });
            } else {
                // INVISIBLE keeps the slot's space in the row. Clearing the listener stops a
                // recycled holder from toggling a label from another row.
                holder.secondTag.setVisibility(View.INVISIBLE);
                holder.secondTag.setOnClickListener(null);
            }
        }

        public LabelHolder createLabelHolder(ViewGroup parent, int viewType) {
            // The view is inflated without a parent, so its layout params are set explicitly to
            // the activity screen width.
            View labelView = getLayoutInflater().inflate(R.layout.subscribe_tag_item, null);
            labelView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(SubscribeGuideActivity.this), ViewGroup.LayoutParams.WRAP_CONTENT));
            return new LabelHolder(labelView);
        }
    }

    /**
     * One brand per grid cell. getItemCount returns 0 when the list is null.
     */
    public class BrandAdapter extends RecyclerView.Adapter<BrandHolder> {

        @Override
        public BrandHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBrandHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BrandHolder holder, int position) {
            bindBrand(holder, position);
        }

        @Override
        public int getItemCount() {
            if (brandResult.brandList != null)
                return brandResult.brandList.size();

            return 0;
        }

        /**
         * Each cell is square, with side (screen width minus dpToPx(24)) / 4. For example, a width
         * of 1080 with dpToPx giving 72 yields (1080-72)/4 = 252.
         */
        public void bindBrand(final BrandHolder holder, int pos) {
            final Brand brand = brandResult.brandList.get(pos);
            int width = ViewUtils.getActivityScreenWidth(SubscribeGuideActivity.this);
            width = (width - ViewUtils.dpToPx(SubscribeGuideActivity.this, 24)) / 4;
            RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) holder.picture.getLayoutParams();
            pictureParams.width = width;
            pictureParams.height = width;
            ImageLoader.getInstance().displayImage(brand.picUrl, holder.picture, ViewUtils.defaultOptions);
            // Holders are recycled, so the icon state is taken from selectedBrands on every bind.
            holder.statusIcon.setSelected(selectedBrands.contains(brand));
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon's selected state decides whether the brand is removed or added.
                    if (holder.statusIcon.isSelected()) {
                        holder.statusIcon.setSelected(false);
                        selectedBrands.remove(brand);
                    } else {
                        holder.statusIcon.setSelected(true);
                        selectedBrands.add(brand);
                    }
                }
            });
        }

        public BrandHolder createBrandHolder(ViewGroup parent, int viewType) {
            View brandView = getLayoutInflater().inflate(R.layout.subscribe_brand_item, null);
            return new BrandHolder(brandView);
        }
    }

    /**
     * picture receives the taps, and statusIcon's selected state shows whether the brand is
     * chosen.
     */
    public class BrandHolder extends RecyclerView.ViewHolder {

        public ImageView picture;
        public ImageView statusIcon;

        public BrandHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.image);
            statusIcon = (ImageView) itemView.findViewById(R.id.image_status);
        }
    }

    /**
     * Two tag slots per row. secondTag is hidden on the last row when the label count is odd.
     */
    public class LabelHolder extends RecyclerView.ViewHolder {

        public TextView firstTag;
        public TextView secondTag;

        public LabelHolder(View itemView) {
            super(itemView);
            firstTag = (TextView) itemView.findViewById(R.id.txt_tag0);
            secondTag = (TextView) itemView.findViewById(R.id.txt_tag1);
        }
    }

}
