/*
 * Runs a three-step subscription guide: the user picks a gender, then labels, then brands, and
 * each step hides the previous layout and inflates a ViewStub for the next. A gender tap sends a
 * label request, and updateUI builds the label list from the response. Submitting labels requests
 * recommended brands, and updateUI builds a four-column grid with every brand preselected.
 * Submitting brands either sends a subscription request for a logged-in user or writes the choice
 * to a cache file. Every exit marks the guide as shown and opens MainActivity. The two result
 * fields, gender, labelIds and selectedBrands are shared between the click handlers and the
 * adapters.
 */
package com.valvarel.ui.activity;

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
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubscribeGuideActivity extends BaseActivity {

    private PercentRelativeLayout genderLayout;
    private View labelLayout;
    private View brandLayout;
    private RecyclerView labelRecycler;
    private RecyclerView brandRecycler;
    private TagAdapter labelAdapter;
    private BrandAdapter brandAdapter;
    /**
     * Set to 1 by the man button and 2 by the woman button before loadLabels runs; any other
     * value, including the unset 0, selects the woman header image.
     */
    private int gender;
    /**
     * Both result fields are assigned before their adapter is created, because the adapters read
     * their lists from these fields on every count and bind.
     */
    private GetRecommendLabelResult labelResult;
    private GetRecommendBrandResult brandResult;

    /**
     * Ids of the labels toggled on in the label list; HashSet iteration order is unspecified, so
     * the label_id list sent to the server has no fixed order.
     */
    Set<Integer> labelIds = new HashSet<>();
    /**
     * Membership uses Brand's equals and hashCode; the set is filled with every recommended brand
     * when the brand step appears, so tapping a brand deselects it.
     */
    Set<Brand> selectedBrands = new HashSet<>();

    /**
     * The response arrives through updateUI under RECOMMEND_LABEL's request code.
     */
    private void loadLabels() {
        EasyMap param = EasyMap.call().chainPut("gender", gender);
        RequestSender.getInstance(this).sendRequest(HostSet.RECOMMEND_LABEL, GetRecommendLabelResult.class, this, param);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // The check runs before setContentView, so a returning user is sent on without the guide
        // layout being inflated; the return skips all setup below.
        if (UserManager.hasShownSubscribeGuide(SubscribeGuideActivity.this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        hideActionbar();
        setContentView(R.layout.activity_subscribe_guide);
        genderLayout = (PercentRelativeLayout) findViewById(R.id.include0);
        // Only the gender-step buttons exist now; the later steps' buttons are wired in updateUI
        // after their stubs inflate.
        findViewById(R.id.txt_woman).setOnClickListener(this);
        findViewById(R.id.txt_man).setOnClickListener(this);
        findViewById(R.id.txt_skip0).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_woman:
                gender = 2;
                // Tapping a gender again before the response arrives sends another request; only
                // the first successful response builds the label step.
                loadLabels();
                break;
            case R.id.txt_man:
                gender = 1;
                loadLabels();
                break;
            case R.id.txt_skip0:
            case R.id.txt_skip1:
                // Skip is available on both the gender and label steps, and marking the guide
                // shown makes mainCode redirect on the next launch.
                UserManager.setSubscribeGuideShown(SubscribeGuideActivity.this, true);
                finish();
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.txt_submit1: {
                List<Integer> labelIdList = new ArrayList<>();
                Iterator<Integer> iterator = labelIds.iterator();
                while (iterator.hasNext()) {
                    labelIdList.add(iterator.next());
                }
                // An empty selection shows a tip and sends no request, so the brand step is
                // reached only with at least one label.
                if (labelIdList.size() == 0) {
                    this.showTips("至少选择一个");
                    return;
                }
                EasyMap param = EasyMap.call().chainPut("label_id", labelIdList);
                RequestSender.getInstance(this).sendRequest(HostSet.RECOMMEND_BRAND, GetRecommendBrandResult.class, this, param);
            }
            break;
            case R.id.txt_submit2:
                List<EasyMap> maps = new ArrayList<>();
                Iterator<Brand> iterator1 = selectedBrands.iterator();
                while (iterator1.hasNext()) {
                    // Each brand becomes a map of type 14 with the brand id as value; for example,
                    // two selected brands give a list of two such maps.
                    maps.add(EasyMap.call().chainPut("type", 14).chainPut("value", iterator1.next().id));
                }
                // With nothing selected, the guide ends without any request or cache write.
                if (maps.size() == 0) {
                    finish();
                    UserManager.setSubscribeGuideShown(SubscribeGuideActivity.this, true);
                    startActivity(new Intent(this, MainActivity.class));
                    return;
                }
                if (getUser() != null) {
                    // The guide finishes only when updateUI sees CREATE_SUBSCRIBE succeed; on
                    // failure the user stays on this step with a tip.
                    RequestSender.getInstance(this).sendRequest(HostSet.CREATE_SUBSCRIBE, EasyMap.class, SubscribeGuideActivity.this, maps);
                } else {
                    // Not logged in: keep the chosen brands in a local cache file
                    try {
                        CacheUtil.writeObject(maps,
                                CacheUtil.getRootDir() + "/.com.first/subscribebrand.cache");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        finish();
                        UserManager.setSubscribeGuideShown(SubscribeGuideActivity.this, true);
                        startActivity(new Intent(this, MainActivity.class));
                    }
                }
                break;
        }
    }

    @Override
    public void updateUI(Object result, int requestCode, int resultCode) {
        if (requestCode == HostSet.RECOMMEND_LABEL.getCode()) {
            // In every branch, resultCode 1 counts as success; any other code shows the result's
            // text as a tip and leaves the current step visible.
            if (resultCode == 1) {
                if (labelLayout != null) {
                    return;
                }
                labelResult = (GetRecommendLabelResult) result;
                // The gender step is hidden before the stub inflates, so only the label layout is
                // visible.
                genderLayout.setVisibility(View.GONE);
                // ViewStub.inflate() replaces the stub, so a later successful label response is
                // ignored above once the layout exists.
                labelLayout = ((ViewStub) findViewById(R.id.view_stub1)).inflate();
                labelLayout.findViewById(R.id.txt_skip1).setOnClickListener(this);
                labelLayout.findViewById(R.id.txt_submit1).setOnClickListener(this);
                labelRecycler = (RecyclerView) labelLayout.findViewById(R.id.recycler1);
                labelRecycler.setLayoutManager(new LinearLayoutManager(this));
                labelAdapter = new TagAdapter();
                labelRecycler.setAdapter(labelAdapter);

                ImageView view = (ImageView) labelLayout.findViewById(R.id.image1);
                if (gender == 1) {
                    view.setImageResource(R.mipmap.yindao_man);
                } else {
                    view.setImageResource(R.mipmap.yindao_woman);
                }
            } else {
                this.showTips(result.toString());
            }
        }

        if (requestCode == HostSet.RECOMMEND_BRAND.getCode()) {
            if (resultCode == 1) {
                if (brandLayout != null) {
                    return;
                }
                brandResult = (GetRecommendBrandResult) result;
                // labelLayout exists here because the brand request is sent only from the label
                // step's submit button.
                labelLayout.setVisibility(View.GONE);
                brandLayout = ((ViewStub) findViewById(R.id.view_stub2)).inflate();

                ImageView view = (ImageView) brandLayout.findViewById(R.id.image2);
                if (gender == 1) {
                    view.setImageResource(R.mipmap.yindao_man);
                } else {
                    view.setImageResource(R.mipmap.yindao_woman);
                }

                brandLayout.findViewById(R.id.txt_submit2).setOnClickListener(this);
                brandRecycler = (RecyclerView) brandLayout.findViewById(R.id.recycler2);
                // Four columns match the four-per-row item size computed in bindBrand.
                brandRecycler.setLayoutManager(new StaggeredGridLayoutManager(4,
                        StaggeredGridLayoutManager.VERTICAL));
                // Every recommended brand starts selected, so submitting without tapping
                // subscribes to all of them.
                if (brandResult.brandList != null) {
                    for (Brand brand : brandResult.brandList) {
                        selectedBrands.add(brand);
                    }
                }
                brandAdapter = new BrandAdapter();
                brandRecycler.setAdapter(brandAdapter);
            } else {
                this.showTips(result.toString());
            }
        }

        if (requestCode == HostSet.CREATE_SUBSCRIBE.getCode()) {
            if (resultCode == 1) {
                finish();
                UserManager.setSubscribeGuideShown(SubscribeGuideActivity.this, true);
                startActivity(new Intent(this, MainActivity.class));
            } else {
                this.showTips(result.toString());
            }
        }
    }

    /**
     * Shows two labels per row; the count rounds up, so 5 labels give (5 + 1) / 2 = 3 rows, the
     * last holding one label.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagHolder> {
        @Override
        public int getItemCount() {
            return (labelResult.labelList.size() + 1) / 2;
        }

        @Override
        public void onBindViewHolder(TagHolder holder, int position) {
            bindTags(holder, position);
        }

        @Override
        public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTagHolder(parent, viewType);
        }

        public TagHolder createTagHolder(ViewGroup parent, int viewType) {
            // The view is inflated without a parent, so its layout params are set here to the full
            // screen width and wrap-content height.
            View view = getLayoutInflater().inflate(R.layout.subscribe_tag_item, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(SubscribeGuideActivity.this), ViewGroup.LayoutParams.WRAP_CONTENT));

            final TagHolder holder = new TagHolder(view);

            return holder;
        }

        public void bindTags(TagHolder holder, int position) {
            // Row p holds labels 2p and 2p + 1; for example, row 2 shows labels 4 and 5.
            final GetRecommendLabelResult.Label tag1 = labelResult.labelList.get(position * 2);

            holder.firstTag.setText(tag1.name);
            holder.firstTag.setSelected(labelIds.contains(tag1.id));
            holder.firstTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (labelIds.contains(tag1.id)) {
                        labelIds.remove(tag1.id);
                        // labelIds is the source of truth; the selected state is set from it on
                        // every bind, so a recycled row shows its own labels' state.
                        v.setSelected(false);
                    } else {
                        labelIds.add(tag1.id);
                        v.setSelected(true);
                    }
                }
            });

            // For an odd label count, the last row's second tag keeps its space but is invisible,
            // and its listener is cleared so a recycled holder cannot toggle the label it showed
            // before.
            if ((position * 2 + 1) < labelResult.labelList.size()) {
                final GetRecommendLabelResult.Label tag2 = labelResult.labelList.get(position * 2 + 1);
                holder.secondTag.setVisibility(View.VISIBLE);
                holder.secondTag.setSelected(labelIds.contains(tag2.id));

                holder.secondTag.setText(tag2.name);
                holder.secondTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (labelIds.contains(tag2.id)) {
                            labelIds.remove(tag2.id);
                            v.setSelected(false);
                        } else {
                            labelIds.add(tag2.id);
                            v.setSelected(true);
                        }
                    }
                });
            } else {
                holder.secondTag.setVisibility(View.INVISIBLE);
                holder.secondTag.setOnClickListener(null);
            }
        }
    }

    public class TagHolder extends RecyclerView.ViewHolder {
        public TextView firstTag;
        public TextView secondTag;

        public TagHolder(View itemView) {
            super(itemView);
            firstTag = (TextView) itemView.findViewById(R.id.txt_tag0);
            secondTag = (TextView) itemView.findViewById(R.id.txt_tag1);
        }
    }

    public class BrandAdapter extends RecyclerView.Adapter<BrandHolder> {
        @Override
        public int getItemCount() {
            // A null brand list shows an empty grid.
            return brandResult.brandList != null ? brandResult.brandList.size() : 0;
        }

        @Override
        public BrandHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBrandHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BrandHolder holder, int position) {
            bindBrand(holder, position);
        }

        public BrandHolder createBrandHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.subscribe_brand_item, null);
            final BrandHolder holder = new BrandHolder(view);
            return holder;
        }

        public void bindBrand(final BrandHolder holder, int position) {
            final Brand brand = brandResult.brandList.get(position);

            // Screen width minus 24 dp, split four ways; if dip2px(24) returns 72, a
            // 1080-pixel-wide screen gives (1080 - 72) / 4 = 252 pixels per square image.
            int itemSize = (DisplayUtil.getScreenWidth(SubscribeGuideActivity.this) - DisplayUtil.dip2px(SubscribeGuideActivity.this, 24.0F)) / 4;
            // The cast expects the image's parent to be a RelativeLayout; the existing params
            // object is changed in place to make the image square.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            params.width = itemSize;
            params.height = itemSize;

            ImageLoader.getInstance().displayImage(brand.picUrl, holder.image, DisplayUtil.imageOptions);

            // Selection is restored from selectedBrands on every bind, so a recycled holder shows
            // its current brand's state.
            if (selectedBrands.contains(brand)) {
                holder.statusImage.setSelected(true);
            } else {
                holder.statusImage.setSelected(false);
            }

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedBrands.contains(brand)) {
                        selectedBrands.remove(brand);
                        holder.statusImage.setSelected(false);
                    } else {
                        selectedBrands.add(brand);
                        holder.statusImage.setSelected(true);
                    }
                    // Submit is visible only while at least one brand is selected.
                    if (selectedBrands.size() > 0) {
                        brandLayout.findViewById(R.id.txt_submit2).setVisibility(View.VISIBLE);
                    } else {
                        brandLayout.findViewById(R.id.txt_submit2).setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    public class BrandHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public ImageView statusImage;

        public BrandHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            statusImage = (ImageView) itemView.findViewById(R.id.image_status);
        }
    }
}
