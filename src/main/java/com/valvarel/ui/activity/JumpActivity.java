/*
 * Acts as a routing trampoline. It takes a URI from the launching intent's data or, failing that,
 * from the "target" string extra. It picks a destination screen from the scheme, host and path,
 * copies query parameters into that screen's extras, and then finishes itself. Besides the app's
 * custom scheme, the only scheme handled is plain "http", which opens WebActivity with the whole
 * URI. Numeric parameters are parsed with Integer.valueOf, so a missing or non-numeric value
 * throws, is caught and printed, and no screen opens.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.util.base.AppLogger;

import java.net.URLDecoder;
import java.util.ArrayList;

public class JumpActivity extends BaseActivity {

    /**
     * Extra key read only when the intent has no data URI; its string value is parsed as a URI.
     */
    public static String EXTRA_TARGET = "target";

    /**
     * Left empty because this activity sends no requests whose results would arrive here.
     */
    @Override
    public void updateUI(Object vo, int action, int state) {

    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // The data URI takes priority, and the extra is consulted only when it is absent.
        Uri uri = getIntent().getData();
        if ( uri == null ) {
            // Falls back to the "target" extra when the intent carries no data URI; a missing
            // extra leaves uri null, so nothing is opened.
            String target = getIntent().getStringExtra(JumpActivity.EXTRA_TARGET);
            if (target != null) {
                uri = Uri.parse(target);
            }
        }
        try {
            if (uri != null) {
                AppLogger.log("jump uri is " + uri.toString());
                String data = uri.toString();
                String path = uri.getPath();
                String host = uri.getHost();
                String scheme = uri.getScheme();
                AppLogger.log(scheme + "-" + host + "-" + path);
                // Scheme matching is exact and case-sensitive, so "https" or "HTTP" matches no
                // branch: nothing opens and the activity just finishes. A URI without a scheme
                // gives a null scheme, which ends in the catch block below with nothing opened.
                if (scheme.equals("http")) {
                    go(new Intent(this, WebActivity.class).putExtra("url", data));
                } else if (scheme.equals("firstlinkapp")) {
                    if (host.equals("person.shop.example")) {
                        if (path.equals("/order")) {
                            // With an order_id the single order opens, and without one
                            // FollowsActivity opens instead. For example, order_id=" 42" is
                            // trimmed to "42" and sent as int 42 under extra_order_id.
                            if ( uri.getQueryParameterNames().contains("order_id") ) {
                                int orderId = Integer.valueOf(uri.getQueryParameter("order_id").trim());
                                go(new Intent(this, OrderDetailActivity.class).putExtra("extra_order_id", orderId));
                            }
                            else {
                                go(FollowsActivity.class);
                            }
                        } else if (path.equals("/cash_coupon")) {
                            go(DiscountActivity.class);
                        } else if (path.equals("/point")) {
                            go(PointActivity.class);
                        } else if (path.equals("/invite_code")) {
                            go(InviteActivity.class);
                        }
                    } else if (host.equals("logistics.shop.example")) {
                        if (path.equals("/detail")) {
                            // Unlike the other numeric parameters, these two are not trimmed, so a
                            // value with surrounding spaces throws and is caught. A missing
                            // parameter throws as well.
                            int reqId = Integer.valueOf(uri.getQueryParameter("waybill_id"));
                            int lId = Integer.valueOf(uri.getQueryParameter("id"));
                            go(new Intent(this, DeliveryInfoActivity.class).putExtra("req_id", reqId).putExtra("l_id", lId));
                        }
                    } else if (host.equals("post.shop.example")) {
                        if (path.equals("/detail")) {
                            int userId = Integer.valueOf(uri.getQueryParameter("user_id").trim());
                            int postId = Integer.valueOf(uri.getQueryParameter("post_id").trim());
                            go(new Intent(this, GrouponDetailNewActivity.class).putExtra("user_id", userId).putExtra("post_id", postId));
                        } else if (path.equals("/list")) {
                            // Without authority_attribute nothing opens for this path, and the
                            // activity still finishes.
                            if ( uri.getQueryParameterNames().contains("authority_attribute")) {
                                String authority_attribute = uri.getQueryParameter("authority_attribute").trim();
                                go(new Intent(this, AuthorityGroupListActivity.class).putExtra("authority_attribute",authority_attribute));
                            }
                        } else if ( path.equals("/tag_post_list") ) {
                            int tagId = Integer.valueOf(uri.getQueryParameter("tag_id").trim());
                            go(new Intent(this, CategorySelectActivity.class).putExtra("tag_id", tagId));
                        }
                        else if( path.equals("/topic_post_list") ) {
                            int topicId = Integer.valueOf(uri.getQueryParameter("topic_id").trim());
                            go(new Intent(this, TopicActivity.class).putExtra("topic_id",topicId));
                        }
                    } else if (host.equals("index.shop.example")) {
                        go(MainActivity.class);
                    } else if (host.equals("login.shop.example")) {
                        // Only a signed-out user is sent to login. A signed-in user just sees a
                        // tip, and this screen still finishes.
                        if (getUser() == null) {
                            go(LoginActivity.class);
                        }else{
                            showTips("您已登录");
                        }
                    } else if (host.equals("groupon.shop.example")) {
                        if (path.equals("/index")) {
                            go(GroupBuyActivity.class);
                        } else if (path.equals("/detail")) {
                            int userId = Integer.valueOf(uri.getQueryParameter("user_id").trim());
                            int postId = Integer.valueOf(uri.getQueryParameter("post_id").trim());
                            go(new Intent(this, PinDetailActivity.class).putExtra("user_id", userId).putExtra("post_id", postId));
                        }
                    } else if (host.equals("product.shop.example")) {
                        if (path.equals("/detail")) {
                            int id = Integer.valueOf(uri.getQueryParameter("id").trim());
                            Intent intent = new Intent(this, GoodsActivity.class).putExtra("extra_goods_id", id);
                            // p_r is optional; when it is absent or empty, extra_refer is left
                            // unset.
                            String p_r = uri.getQueryParameter("p_r");
                            if(!TextUtils.isEmpty(p_r)) {
                                intent.putExtra("extra_refer", p_r);
                            }
                            String p_k = uri.getQueryParameter("p_k");
                            if(!TextUtils.isEmpty(p_k)) {
                                // getQueryParameter has already decoded the value once, so this is
                                // a second decode: a raw %257C becomes %7C and then "|". Splitting
                                // "a|b" gives ["a","b"]. A lone "|" gives an empty array because
                                // trailing empty strings are dropped, so extra_key is then not
                                // added.
                                String[] keysStrings = URLDecoder.decode(p_k, "utf-8").split("\\|");
                                if(keysStrings!=null){
                                    ArrayList<String> keys = new ArrayList<String>();
                                    for (String string : keysStrings) {
                                        keys.add(string);
                                    }
                                    if (keys.size() > 0) {
                                        intent.putExtra("extra_key",keys);
                                    }
                                }
                            }
                            go(intent);
                        }

                    } else if ("faq.shop.example".equals(host)) {
                        if (path.equals("/list")) {
                            // Opens the same goods screen as product detail with the same id
                            // extra, adding extra_is_jump_to_ask set to true.
                            int id = Integer.valueOf(uri.getQueryParameter("id").trim());
                            go(new Intent(this, GoodsActivity.class).putExtra("extra_goods_id", id).putExtra("extra_is_jump_to_ask",true));
                        }

                    } else if ("search.shop.example".equals(host)) {
                        if (path.equals("/list")) {
                            // The query is trimmed and decoded a second time. It then becomes the
                            // only filter, with type -1, of a fresh SearchParamVO passed under
                            // "key". A missing query throws on trim and is caught.
                            String query = uri.getQueryParameter("query").trim();
                            query = URLDecoder.decode(query,"utf-8");
                            SearchParamVO p = new SearchParamVO();
                            SearchFilter f = new SearchFilter();
                            p.filter = new ArrayList<SearchFilter>();
                            f.type = -1;
                            f.value = query;
                            p.filter.add(f);
                            go(new Intent(this, SearchActivity.class).putExtra("key", p));
                        }

                    } else if ("shoppingcart.shop.example".equals(host)) {
                        go(CartActivity.class);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from parsing or routing is only printed; control then falls through to
            // finish().
            ex.printStackTrace();
        }

        // Runs after every route, including the caught-exception path, so this screen is removed
        // once it has dispatched.
        finish();
    }

}
