/*
 * Holds a Gson-parsed product detail: the product, its supplier, its country and its pictures,
 * plus nested blocks for the viewer's state, sale rules, recommendation, sharing, FAQ, promotion
 * and service contact. Every nested type is a non-static inner class implementing Serializable, so
 * Java serialization of one of them also writes its outer result. Fixed serialVersionUID values
 * keep serialized forms compatible only while they stay unchanged.
 */
package com.valvarel.model.result;

import com.valvarel.model.Country;
import com.valvarel.model.Product;
import com.valvarel.model.Supplier;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetProductResult implements Serializable {
    /**
     * Changing this value makes previously serialized results unreadable by this class.
     */
    private static final long serialVersionUID = 1420763433536200618L;

    @SerializedName("product")
    public Product product;

    @SerializedName("current_user")
    public CurrentUser currentUser;

    @SerializedName("sale_rule")
    public SaleRule saleRule;

    @SerializedName("recommend")
    public Recommend recommend;

    @SerializedName("supplier")
    public Supplier supplier;

    @SerializedName("share_wx")
    public ShareWX shareWX;

    @SerializedName("last_faq")
    public LastFAQ lastFAQ;

    @SerializedName("share_info")
    public Share shareInfo;

    @SerializedName("theme_activity")
    public ThemeActivity themeActivity;

    @SerializedName("promotion")
    public Promotion promotion;

    @SerializedName("service_user")
    public ServiceUser serviceUser;

    @SerializedName("product_pics")
    public List<Pic> picList;

    @SerializedName("country")
    public Country country;

    @SerializedName("server_time")
    public String serverTime;

    @SerializedName("url")
    public String url;


    /**
     * State of the viewing user for this product; each int here defaults to 0 when its key is
     * absent.
     */
    public class CurrentUser implements Serializable {

        private static final long serialVersionUID = 1420763733536200618L;
        /**
         * An int rather than a boolean, so Gson needs a numeric JSON value here.
         */
        @SerializedName("favorite")
        public int favorite;

        @SerializedName("is_buy")
        public int isBuy;

        @SerializedName("purchased_count")
        public int purchasedCount;

        @SerializedName("level")
        public int level;

        @SerializedName("id")
        public int id;
    }

    /**
     * Purchase limits and postage and eligibility flags for the product.
     */
    public class SaleRule implements Serializable {

        private static final long serialVersionUID = 1420763633536200618L;

        @SerializedName("international_postage_free")
        public int internationalPostageFree;

        @SerializedName("domestic_postage_free")
        public int domesticPostageFree;

        @SerializedName("only_vip")
        public int onlyVip;

        /**
         * Boxed, so an absent key leaves null rather than 0, which keeps "not sent" distinct from
         * zero.
         */
        @SerializedName("max_buy_num")
        public Integer limitedMaxNum;

        /**
         * Boxed for the same reason as the maximum.
         */
        @SerializedName("min_buy_num")
        public Integer limitedMinNum;

        @SerializedName("only_new")
        public int onlyNew;
    }

    /**
     * Who recommended the product and why; the JSON keys carry a recommend_user_ prefix that the
     * field names drop.
     */
    public class Recommend implements Serializable {

        private static final long serialVersionUID = 1420763333536200618L;

        @SerializedName("recommend_user_id")
        public int userId;

        @SerializedName("recommend_user_head_pic")
        public String headPic;

        @SerializedName("recommend_user_nickname")
        public String name;

        @SerializedName("recommend_reason")
        public String reason;
    }


    /**
     * One product picture with its URL, description, size text, type code and first-picture flag.
     */
    public class Pic implements Serializable {

        private static final long serialVersionUID = 1420763233536200618L;

        @SerializedName("pic_url")
        public String picUrl;

        @SerializedName("description")
        public String des;

        @SerializedName("size")
        public String size;

        @SerializedName("type")
        public int type;

        /**
         * An int flag, so a missing key gives 0.
         */
        @SerializedName("is_first_pic")
        public int isFirstPic;
    }


    /**
     * Title and URL for sharing the product, read from "share_wx".
     */
    public class ShareWX implements Serializable {

        private static final long serialVersionUID = 1420763833536200618L;

        @SerializedName("title")
        public String title;

        @SerializedName("url")
        public String url;
    }

    /**
     * The latest FAQ entry: its own id, an object id, and the question and answer text.
     */
    public class LastFAQ implements Serializable {

        private static final long serialVersionUID = 1420763933536200618L;

        @SerializedName("object_id")
        public int objectId;

        @SerializedName("question")
        public String question;

        @SerializedName("id")
        public int id;

        @SerializedName("answer")
        public String answer;
    }

    /**
     * Share card content, separate from ShareWX, with its own picture, description and share URL.
     */
    public  class Share implements Serializable {

        private static final long serialVersionUID = -5942454655309207094L;

        @SerializedName("id")
        public int id;

        @SerializedName("pic_url")
        public String picUrl;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        @SerializedName("share_url")
        public String shareUrl;

    }

    /**
     * Service contact given as a user's avatar, id and nickname.
     */
    public class ServiceUser implements Serializable{
        private static final long serialVersionUID = 1420764033536200618L;
        @SerializedName("head_pic")
        public String headPic;
        @SerializedName("id")
        public int id;
        @SerializedName("nickname")
        public String nickname;
    }

    /**
     * Banner picture and link for a theme activity.
     */
    public class ThemeActivity implements Serializable{
        private static final long serialVersionUID = -5942454655309207102L;
        @SerializedName("target_url")
        public String targetUrl;
        @SerializedName("pic_url")
        public String picUrl;
    }

    /**
     * Promotion badge icon plus its begin and end times, kept as strings as received.
     */
    public class Promotion implements Serializable{
        private static final long serialVersionUID = -5942454655309207103L;
        @SerializedName("icon_url")
        public String iconUrl;
        @SerializedName("begin_time")
        public String beginTime;
        @SerializedName("end_time")
        public String endTime;
    }

}
