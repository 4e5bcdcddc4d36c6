/*
 * Feeds a ListView for a product detail page: picture rows taken from headerItems, then a
 * horizontal product strip (only when the recommend result holds products), then a footer, then
 * rows that each show two topic items side by side. getItemViewType decides a row's type from its
 * position alone. getCount, getTopicLeft and getTopicRight each call it at index
 * headerItems.size() to learn whether the strip takes an extra slot, so all four must change
 * together. getView inflates and tags one holder per type once, then binds data on every call. The
 * nested ProductCardAdapter fills the strip's RecyclerView.
 */
package com.valvarel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Product;
import com.valvarel.model.TopicItem;
import com.valvarel.model.result.FindRecommendProductsResult;
import com.valvarel.model.result.GetProductResult;
import com.valvarel.ui.common.GalleryActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GoodsDetailAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Joined with the topic name to form the extra_key entry sent when a recommended topic is
     * opened.
     */
    private int sourceId;

    /**
     * Each entry is cast to GetProductResult.Pic when bound, so only such pictures can be stored
     * here; its size marks where non-picture rows begin.
     */
    private List<Object> headerItems;

    /**
     * Laid out two per row, left then right, in list order.
     */
    private List<TopicItem> topicItems;

    /**
     * Passed whole to GalleryActivity whenever any picture is tapped.
     */
    private ArrayList<String> picUrls;

    private LayoutInflater inflater;

    /**
     * When this is null or its recommendProductList is null or empty, the strip row is left out
     * and the footer moves up one slot.
     */
    private FindRecommendProductsResult recommendResult;

    public GoodsDetailAdapter(Activity activity, int sourceId, List<Object> headerItems, List<TopicItem> topicItems, ArrayList<String> picUrls,
                              FindRecommendProductsResult result) {
        this.activity = activity;
        this.headerItems = headerItems;
        this.topicItems = topicItems;
        this.picUrls = picUrls;
        this.sourceId = sourceId;
        this.recommendResult = result;
        inflater = activity.getLayoutInflater();
    }

    /**
     * Maps a list position to its row's left topic: subtract the pictures and the one or two fixed
     * rows before the topic rows, then double. With 3 pictures and a strip, position 5 gives
     * (5-3-2)*2 = 0.
     */
    private TopicItem getTopicLeft(int position) {
        return topicItems.get((position - headerItems.size() - (getItemViewType(headerItems.size()) == 3 ? 2 : 1)) * 2);
    }

    /**
     * Same index plus one. Returns null when the topic count is odd and this is the last row; with
     * 5 topics the third row gives index 5.
     */
    private TopicItem getTopicRight(int position) {
        int index = (position - headerItems.size() - (getItemViewType(headerItems.size()) == 3 ? 2 : 1)) * 2 + 1;
        if (index < topicItems.size()) {
            return topicItems.get(index);
        }
        return null;
    }

    @Override
    public int getCount() {
        // Pictures, then strip and footer (2) or footer alone (1), then topics rounded up to
        // pairs. 3 pictures, a strip and 5 topics give 3 + 2 + 3 = 8 rows.
        return headerItems.size() + (getItemViewType(headerItems.size()) == 3 ? 2 : 1) + (topicItems.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        // Only picture rows carry a real item; every other position gets a fresh placeholder
        // object.
        return position < headerItems.size() ? headerItems.get(position) : new Object();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerItems.size()) {
            return 0; // Image
        }
        // With products to recommend, the slot right after the pictures is the strip and the next
        // is the footer. Without them the footer takes that first slot. Every later position is a
        // topic row.
        if (recommendResult != null && recommendResult.recommendProductList != null
                && recommendResult.recommendProductList.size() > 0 && position == headerItems.size()) {
            return 3; // See more
        } else if (((recommendResult != null && recommendResult.recommendProductList != null
                && recommendResult.recommendProductList.size() != 0)
                || position != headerItems.size())
                && (recommendResult == null || recommendResult.recommendProductList == null
                || recommendResult.recommendProductList.size() <= 0 || position != headerItems.size() + 1)) {
            return 2; // Recommend
        }
        return 1; // Footer
    }

    @Override
    public int getViewTypeCount() {
        // Must cover types 0 to 3 so the ListView keeps a separate recycle pool for each type.
        return 4;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        int itemType = getItemViewType(i);
        // Holders are made only for fresh views. A recycled convertView comes from the same type's
        // pool, so its tag already holds the matching holder class.
        if (view == null) {
            switch (itemType) {
                case 0:
                    view = inflater.inflate(R.layout.view_groupon_detail_item, null);
                    GoodsPicHolder goodsPicHolder = new GoodsPicHolder(view);
                    view.setTag(goodsPicHolder);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.goods_content_list_footer, null);
                    GoodsFooterHolder footerHolder = new GoodsFooterHolder(view);
                    view.setTag(footerHolder);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.item_goods_recommend, null);
                    RecommendHolder recommendHolder = new RecommendHolder(view);
                    view.setTag(recommendHolder);
                    break;
                case 3:
                    view = inflater.inflate(R.layout.view_see, null);
                    SeeMoreHolder seeMoreHolder = new SeeMoreHolder(view);
                    view.setTag(seeMoreHolder);
                    break;
            }
        }
        switch (itemType) {
            case 0:
                final GoodsPicHolder goodsPicHolder = (GoodsPicHolder)view.getTag();
                final GetProductResult.Pic pic = (GetProductResult.Pic)headerItems.get(i);
                // The row index plus one. It is the position sent to the gallery, and it also
                // marks which row currently owns this recycled ImageView.
                final int picTag = i + 1;
                goodsPicHolder.image.setTag(picTag);
                goodsPicHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(v.getTag().toString())) {
                            int pos = (int)v.getTag();
                            activity.startActivity(new Intent(activity, GalleryActivity.class)
                                    .putStringArrayListExtra("extra_url_list", picUrls)
                                    .putExtra("extra_position", pos));
                        }
                    }
                });
                // Hidden when empty so a recycled row doesn't keep a previous caption.
                if (TextUtils.isEmpty(pic.des)) {
                    goodsPicHolder.desText.setVisibility(View.GONE);
                } else {
                    goodsPicHolder.desText.setVisibility(View.VISIBLE);
                    goodsPicHolder.desText.setText(pic.des);
                }
                // Size is expected as width "x" height. With exactly two parts the slot is sized
                // before loading; otherwise the picture is fitted to width after it downloads.
                if (!TextUtils.isEmpty(pic.size) && pic.size.split("x").length == 2) {
                    String[] sizes = pic.size.split("x");
                    int picWidth = Integer.valueOf(sizes[0]);
                    int picHeight = Integer.valueOf(sizes[1]);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)goodsPicHolder.image.getLayoutParams();
                    // Slot width is the screen width less 20dp.
                    lp.width = ViewUtils.getActivityScreenWidth(activity) - ViewUtils.dpToPx(activity, 20.0F);
                    // Height keeps the aspect ratio, capped at 1.2 times the width and never above
                    // the picture's own height. With a 1020px slot, 800x1200 gives 1530, capped to
                    // 1224 and then 1200, using FIT_CENTER; 2000x1000 gives 510 with CENTER_CROP.
                    int suitHeight = lp.width * picHeight / picWidth;
                    if ((float)suitHeight / lp.width > 1.2) {
                        suitHeight = (int)(lp.width * 1.2);
                        suitHeight = suitHeight > picHeight ? picHeight : suitHeight;
                        goodsPicHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        // The picture is shorter than its scaled slot, so the slot shrinks to the
                        // picture's height and FIT_CENTER shows it whole.
                        if (suitHeight > picHeight) {
                            goodsPicHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            suitHeight = picHeight;
                        } else {
                            goodsPicHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                    lp.height = suitHeight;
                    goodsPicHolder.image.setLayoutParams(lp);
                    ImageLoader.getInstance().displayImage(pic.picUrl, goodsPicHolder.image, ViewUtils.defaultOptions);
                } else {
                    ImageLoader.getInstance().loadImage(pic.picUrl, ViewUtils.defaultOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {}

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The ImageView may have been recycled for another row while the
                            // download ran, so the bitmap is applied only if the tag still matches
                            // this row.
                            if (Integer.valueOf(picTag).equals(goodsPicHolder.image.getTag())) {
                                ViewUtils.setImageFitWidth(activity, goodsPicHolder.image, loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {}
                    });
                }
                break;
            case 1:
                // The footer has nothing to bind.
                break;
            case 2:
                RecommendHolder recommendHolder = (RecommendHolder)view.getTag();
                // Every topic row has a left item because the row count rounds the topic count up.
                final TopicItem topicLeft = getTopicLeft(i);
                ImageLoader.getInstance().displayImage(topicLeft.getIndexPic(), recommendHolder.leftImage, ViewUtils.defaultOptions);
                recommendHolder.leftName.setText(topicLeft.getName());
                // The price is parsed to an integer, formatted by CommonUtils and prefixed with a
                // currency sign.
                recommendHolder.leftPrice.setText("\u00a5" + CommonUtils.formatPrice(Integer.valueOf(topicLeft.getPrice())));
                recommendHolder.leftContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, GoodsActivity.class);
                        intent.putExtra("extra_goods_id", topicLeft.getId());
                        intent.putExtra("extra_refer", "PageDetailRecommend");
                        ArrayList<String> stringArrayList = new ArrayList<>();
                        // extra_key holds one entry: sourceId and the topic name joined by an
                        // underscore.
                        stringArrayList.add(sourceId + "_" + topicLeft.getName());
                        intent.putExtra("extra_key", stringArrayList);
                        activity.startActivity(intent);
                    }
                });

                final TopicItem topicRight = getTopicRight(i);
                // A missing right item hides its container. The VISIBLE branch restores it when
                // this view is recycled for a full row.
                if (topicRight == null) {
                    recommendHolder.rightContainer.setVisibility(View.GONE);
                } else {
                    recommendHolder.rightContainer.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(topicRight.getIndexPic(),recommendHolder.rightImage, ViewUtils.defaultOptions);
                    recommendHolder.rightName.setText(topicRight.getName());
                    recommendHolder.rightPrice.setText("\u00a5" + CommonUtils.formatPrice(Integer.valueOf(topicRight.getPrice())));
                    recommendHolder.rightContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, GoodsActivity.class);
                            intent.putExtra("extra_goods_id", topicRight.getId());
                            intent.putExtra("extra_refer", "PageDetailRecommend");
                            ArrayList<String> stringArrayList = new ArrayList<>();
                            stringArrayList.add(sourceId + "_" + topicRight.getName());
                            intent.putExtra("extra_key", stringArrayList);
                            activity.startActivity(intent);
                        }
                    });
                }
                break;
            case 3:
                SeeMoreHolder seeMoreHolder = (SeeMoreHolder) view.getTag();
                // An empty listDesc leaves whatever text the title already had, including text
                // from an earlier bind.
                if (!TextUtils.isEmpty(recommendResult.listDesc)) {
                    seeMoreHolder.titleText.setText(recommendResult.listDesc);
                }
                seeMoreHolder.recyclerView.setVisibility(View.VISIBLE);
                // A new card adapter is built on every bind; sourceType 1 selects the engine refer
                // when a card is tapped.
                seeMoreHolder.recyclerView.setAdapter(new ProductCardAdapter(recommendResult.recommendProductList, 1));
                break;
        }
        return view;
    }

    public class GoodsPicHolder {

        public TextView desText;

        public ImageView image;

        public GoodsPicHolder(View view) {
            desText = (TextView)view.findViewById(R.id.txt_item_des);
            image = (ImageView)view.findViewById(R.id.image_item);
        }
    }

    public class GoodsFooterHolder {

        public GoodsFooterHolder(View view) {
        }
    }

    public class RecommendHolder {

        public LinearLayout leftContainer;

        public LinearLayout rightContainer;

        public ImageView leftImage;

        public ImageView rightImage;

        public TextView leftName;

        public TextView rightName;

        public TextView leftPrice;

        public TextView rightPrice;

        public RecommendHolder(View view) {
            // Each image is a square, half of the screen width less 40dp. If 40dp is 120px on a
            // 1080px screen, that is (1080-120)/2 = 480px.
            int widthPix = (ViewUtils.getActivityScreenWidth(activity) - ViewUtils.dpToPx(activity, 40.0F)) / 2;
            leftContainer = (LinearLayout) view.findViewById(R.id.ll_left);
            rightContainer = (LinearLayout) view.findViewById(R.id.ll_right);
            leftImage = (ImageView) view.findViewById(R.id.image_left);
            LinearLayout.LayoutParams layoutLeftParams = (LinearLayout.LayoutParams)leftImage.getLayoutParams();
            layoutLeftParams.width = widthPix;
            layoutLeftParams.height = widthPix;
            leftImage.setLayoutParams(layoutLeftParams);
            rightImage = (ImageView) view.findViewById(R.id.image_right);
            LinearLayout.LayoutParams layoutRightParams = (LinearLayout.LayoutParams)rightImage.getLayoutParams();
            layoutRightParams.width = widthPix;
            layoutRightParams.height = widthPix;
            rightImage.setLayoutParams(layoutRightParams);
            leftName = (TextView) view.findViewById(R.id.txt_name_left);
            rightName = (TextView) view.findViewById(R.id.txt_name_right);
            leftPrice = (TextView) view.findViewById(R.id.txt_price_left);
            rightPrice = (TextView) view.findViewById(R.id.txt_price_right);
        }
    }

    public class SeeMoreHolder {

        public TextView titleText;
        public RecyclerView recyclerView;

        public SeeMoreHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.txt_see);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_see);
            // Cards scroll sideways. The layout manager is set once per inflated view, not on each
            // bind.
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    public class ProductCardHolder extends RecyclerView.ViewHolder {

        public ImageView picture;
        public TextView title;
        public TextView price;
        public TextView originalPrice;

        public ProductCardHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.discover_sub_goods_picture);
            title = (TextView) itemView.findViewById(R.id.discover_sub_goods_title);
            price = (TextView) itemView.findViewById(R.id.discover_sub_goods_price);
            originalPrice = (TextView) itemView.findViewById(R.id.discover_sub_goods_pricex);
        }

    }

    /**
     * Binds the recommended products into the strip's horizontal RecyclerView. All items share one
     * card layout and the viewType is ignored.
     */
    public class ProductCardAdapter extends RecyclerView.Adapter {
        private List<Product> products;
        private int sourceType; //0-品牌，1-引擎

        public ProductCardAdapter(List<Product> products, int sourceType) {
            this.products = products;
            this.sourceType = sourceType;
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindProductCard((ProductCardHolder)holder, position);
        }

        public void bindProductCard(ProductCardHolder holder, int position) {
            final Product product  = products.get(position);
            ImageLoader.getInstance().displayImage(product.firstPic, holder.picture, ViewUtils.defaultOptions);
            holder.title.setText(product.title);
            holder.price.setText(CommonUtils.formatPriceYuan(Integer.valueOf(product.price)));
            // The struck-through original price shows only when it exists and exceeds the selling
            // price. Otherwise it is hidden so a recycled card doesn't keep an old value.
            if (product.originalPrice != null && product.originalPrice > product.price) {
                holder.originalPrice.setVisibility(View.VISIBLE);
                holder.originalPrice.setText(CommonUtils.formatPriceYuan(product.originalPrice));
                // setFlags replaces all paint flags, so antialiasing is switched back on right
                // after.
                holder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.originalPrice.getPaint().setAntiAlias(true);
            } else {
                holder.originalPrice.setVisibility(View.GONE);
            }
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent n = new Intent(activity, GoodsActivity.class);
                    n.putExtra("extra_goods_id", product.id);
                    n.putExtra("extra_refer", "PageDailyRecommendActivity");
                    // This second put on the same key replaces the first, so the refer sent
                    // depends only on sourceType.
                    n.putExtra("extra_refer", sourceType == 0 ? "PageDetailBrandRecommend" : "PageDetailEngineRecommend");
                    ArrayList<String> arrayList = new ArrayList<String>();
                    // Unlike topic rows, extra_key here joins the product id, not sourceId, with
                    // the product name.
                    arrayList.add(product.id + "_" + product.name);
                    n.putExtra("extra_key", arrayList);
                    activity.startActivity(n);
                }
            });
        }

        public ProductCardHolder createCardHolder(ViewGroup parent, int viewType) {
            return new ProductCardHolder(activity.getLayoutInflater().inflate(R.layout.view_discover_sub_goods, null));
        }
    }

}
