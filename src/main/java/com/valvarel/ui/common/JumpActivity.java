/*
 * Routing screen: it takes a URI from the intent's data or, failing that, from the string extra
 * under TARGET_KEY, opens the matching screen and finishes. Web URIs go to WebActivity. The app's
 * own scheme is matched first by host, then by path, and query parameters are parsed into typed
 * extras. Unknown hosts or paths open nothing. Any exception during routing, such as a missing or
 * non-numeric id, is printed and the activity still finishes.
 */
package com.valvarel.ui.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valvarel.kotlin.activities.CategoryActivity;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.AuthorityGroupListActivity;
import com.valvarel.ui.main.BuyShareDetailActivity;
import com.valvarel.ui.main.CategorySelectActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.main.TopicActivity;
import com.valvarel.ui.mine.DiscountActivity;
import com.valvarel.ui.mine.InviteActivity;
import com.valvarel.ui.mine.PointActivity;
import com.valvarel.ui.mine.PointDetailActivity;
import com.valvarel.ui.mine.WantBuyActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GroupActivity;
import com.valvarel.ui.product.GroupBuyActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.ui.product.PinDetailActivity;
import com.valvarel.ui.purchase.CartActivity;
import com.valvarel.ui.purchase.DeliveryInfoActivity;
import com.valvarel.ui.purchase.FollowsActivity;
import com.valvarel.ui.purchase.OrderDetailActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.base.EasyLog;

import java.net.URLDecoder;
import java.util.ArrayList;

public class JumpActivity extends BaseActivity {

    /**
     * Extra key for a URI string, used by callers that set no intent data and by the nested
     * relaunch in the sms branch.
     */
    public static String TARGET_KEY = "target";

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        Uri uri = getIntent().getData();
        // Intent data wins when both are present.
        if (uri == null && getIntent().getStringExtra(TARGET_KEY) != null){
            uri = Uri.parse(getIntent().getStringExtra(TARGET_KEY));
        }
        if (uri != null){
            try {
                EasyLog.logInfo("jump uri is " + uri.toString());
                String url = uri.toString();
                String path = uri.getPath();
                String host = uri.getHost();
                String schema = uri.getScheme();
                EasyLog.logInfo(schema + "-" + host + "-" + path);
                // A URI without a scheme leaves schema null, so this equals call throws and
                // control falls to the outer catch.
                if (schema.equals("http") || schema.equals("https")) {
                    Intent intent = new Intent(this, WebActivity.class);
                            intent.putExtra("url", url);
                            go(intent);
                }else if (schema.equals("firstlinkapp")){
                    if(host.equals("person.fine3q.com")){ //个人专区
                        if (path.equals("/order")) {
                            // Without an order_id parameter the order list opens; with one, the
                            // value is trimmed and parsed to an Integer for OrderDetailActivity.
                            if (!uri.getQueryParameterNames().contains("order_id")){
                                go(FollowsActivity.class);
                            }else{
                                Intent intent = new Intent(this, OrderDetailActivity.class)
                                        .putExtra("extra_order_id", Integer.valueOf(uri.getQueryParameter("order_id").trim()));
                                go(intent);
                            }
                        }else if (path.equals("/cash_coupon")) {
                            go(DiscountActivity.class);
                        }else if (path.equals("/point")){
                            go(PointActivity.class);
                        }else if (path.equals("/invite_code")){
                            go(InviteActivity.class);
                        }
                    }else if (host.equals("logistics.fine3q.com")){
                        if (path.equals("/detail")) {
                            // waybill_id is parsed without trim, so surrounding spaces make
                            // Integer.valueOf throw and nothing opens.
                            Intent intent = new Intent(this, DeliveryInfoActivity.class)
                                    .putExtra("req_id",Integer.valueOf(uri.getQueryParameter("waybill_id")));
                            go(intent);
                        }
                    }else if (host.equals("post.fine3q.com")) {
                        if (path.equals("/detail")) {
                            // user_id and post_id are both required: if either is missing, trim
                            // throws on null and nothing opens.
                            Intent intent = new Intent(this, GrouponDetailNewActivity.class)
                                    .putExtra("user_id", Integer.valueOf(uri.getQueryParameter("user_id").trim()))
                                    .putExtra("post_id", Integer.valueOf(uri.getQueryParameter("post_id").trim()));
                            go(intent);
                        } else if (path.equals("/list")) {
                            // Without authority_attribute the list path opens nothing.
                            if (uri.getQueryParameterNames().contains("authority_attribute")){
                                Intent intent = new Intent(this, AuthorityGroupListActivity.class)
                                        .putExtra("authority_attribute",uri.getQueryParameter("authority_attribute").trim());
                                go(intent);
                            }

                        }else if (path.equals("/tag_post_list")) {
                            Intent intent = new Intent(this, CategorySelectActivity.class)
                                    .putExtra("tag_id", Integer.valueOf(uri.getQueryParameter("tag_id").trim()));

                            go(intent);
                        }else if (path.equals("/topic_post_list")) {
                            Intent intent = new Intent(this, TopicActivity.class)
                                    .putExtra("topic_id", Integer.valueOf(uri.getQueryParameter("topic_id").trim()));

                            go(intent);
                        }
                    }else if (host.equals("index.fine3q.com")) {
                        go(MainActivity.class);
                    }else if (host.equals("login.fine3q.com")) { //login
                        // A logged-in user only gets a toast, and the activity still finishes
                        // afterwards.
                        if (getCurrentUser() != null){
                            showTips("您已登录");
                        }else {
                            go(LoginActivity.class);
                        }
					}else if (host.equals("groupon.fine3q.com")){ // 拼团
                        if (path.equals("/index")) {
                            go(GroupBuyActivity.class);
                        }else if (path.equals("/detail")) {
                            // Same two required ids as the post detail branch, sent to
                            // PinDetailActivity instead.
                            Intent intent = new Intent(this, PinDetailActivity.class)
                                    .putExtra("user_id", Integer.valueOf(uri.getQueryParameter("user_id").trim()))
                                    .putExtra("post_id", Integer.valueOf(uri.getQueryParameter("post_id").trim()));
                            go(intent);
                        }
                    }else if (host.equals("product.fine3q.com")){ // 商品
                        if (path.equals("/detail")){
							Intent intent = new Intent(this, GoodsActivity.class)
									.putExtra("extra_goods_id", Integer.valueOf(uri.getQueryParameter("id").trim()));
							// p_r is forwarded only when it is non-empty, so the target can treat
							// a missing extra as no referrer.
							String refer = uri.getQueryParameter("p_r");
							if (!TextUtils.isEmpty(refer)) {
								intent.putExtra("extra_refer", refer);
							}
							String keys = uri.getQueryParameter("p_k");
							if (!TextUtils.isEmpty(keys)) {
								// getQueryParameter has already decoded p_k; it is decoded again
								// with URLDecoder as UTF-8, then split on "|", so "a|b" gives two
								// keywords.
								keys = URLDecoder.decode(keys, "utf-8");
								String[] keywords = keys.split("\\|");
								if (keywords != null) {
									ArrayList<String> keys2 = new ArrayList<String>();
									for (String key : keywords) {
										keys2.add(key);
									}
									// A value made only of separators, such as "|", splits into no
									// keywords, so neither extra is set.
									if (keys2.size() > 0) {
										// The same list goes under both keys.
										intent.putExtra("extra_key", keys2);
										intent.putExtra("extra_source_tag", keys2);
									}
								}
							}
							go(intent);
                        }else if (path.equals("/pintuan")){
                            // Unlike the detail path, id is not trimmed and the referrer is read
                            // from "refer" rather than "p_r".
                            String goodsId = uri.getQueryParameter("id");
							String refer = uri.getQueryParameter("refer");
                            Intent intent = new Intent(this, GroupActivity.class)
                                    .putExtra("extra_goods_id", Integer.valueOf(goodsId));
							if (!TextUtils.isEmpty(refer)) {
								intent.putExtra("extra_refer", refer);
							}
                            go(intent);
                        }
                    } else if("faq.fine3q.com".equals(host)) { // 问答
                        if (path.equals("/list")) {
                            // Opens the same GoodsActivity as product detail, with the same id
                            // parameter, and sets extra_is_jump_to_ask.
                            Intent intent = new Intent(this, GoodsActivity.class)
                                    .putExtra("extra_goods_id", Integer.valueOf(uri.getQueryParameter("id").trim()))
                                    .putExtra("extra_is_jump_to_ask", true);
                            go(intent);
                        }
                    } else if("search.fine3q.com".equals(host)) { // 搜索
                        if (path.equals("/list")) {
                            // The query becomes the value of a single SearchFilter of type -1
                            // inside a new SearchParamVO, which is passed whole under "key".
                            String queryKey = URLDecoder.decode(uri.getQueryParameter("query").trim(), "utf-8");
                            SearchParamVO param = new SearchParamVO();
                            SearchFilter filter = new SearchFilter();
							param.filter = new ArrayList<>();
							filter.type = -1;
                            filter.value = queryKey;
							param.filter.add(filter);
                            Intent intent = new Intent(this, SearchActivity.class)
                                    .putExtra("key", param);
                            go(intent);
                        }
                    } else if ("shoppingcart.fine3q.com".equals(host)) { // 购物车
                        go(CartActivity.class);
                    } else if ("share.fine3q.com".equals(host)) { // 炫购
                        if (path.equals("/detail")) {
                            Intent intent = new Intent(this, BuyShareDetailActivity.class)
                                    .putExtra("extra_id", Integer.valueOf(uri.getQueryParameter("id").trim()));
                            go(intent);
                        }
                    } else if ("score.fine3q.com".equals(host)) { // 积分
                        if (path.equals("/score_detail")) {
                            Intent intent = new Intent(this, PointDetailActivity.class);
                            go(intent);
                        }
                    } else if("sms.fine3q.com".equals(host))  {
						// Drops the first five characters of the path and relaunches this activity
						// with the rest as a nested URI: "/abcdXYZ" gives "XYZ". A path shorter
						// than five characters throws and lands in the outer catch.
						String path2 = path.substring(5, path.length());
						if (!TextUtils.isEmpty(path2)) {
							Intent intent = new Intent(this, JumpActivity.class)
									.putExtra(TARGET_KEY, path2);
							go(intent);
						}
					} else if("buy.fine3q.com".equals(host)) {
                        go(WantBuyActivity.class);
                    } else if("category.fine3q.com".equals(host)) {
                        String index = uri.getQueryParameter("segmentIndex");
                        if (!TextUtils.isEmpty(index)){
							// A non-numeric segmentIndex is ignored and falls through to opening
							// CategoryActivity without an index.
							try {
								int selectedIndex = (Integer.valueOf(index));
								Intent intent = new Intent(this, CategoryActivity.class);
								intent.putExtra("index", selectedIndex);
								go(intent);
								// finish is called here because the return skips the finish at the
								// end of mainCode.
								finish();
								return;
							} catch (Exception e) {
							}
						}
						go(CategoryActivity.class);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Reached on every other path, including a null URI and a caught exception, so the
        // activity finishes after routing in every case.
        finish();
    }

    /**
     * Required by ResponseHandler.UiCallback through BaseActivity; routing sends no requests, and
     * a logout response from BaseActivity's handler would arrive here and be ignored.
     */
    @Override
    public void updateUI(Object requestResult, int method, int flag) {

    }
}
