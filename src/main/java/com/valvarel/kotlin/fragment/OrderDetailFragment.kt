/*
 * Shows one order's detail: it requests the order whose id comes from the host activity's intent,
 * then flattens the response into a typed row list for OrderDetailAdapter. updateUI handles the
 * replies to both requests this fragment makes and tells them apart by request code: the
 * order-detail load and the points claim started by requestPointReward. When newStatus is 1 it
 * also shows a pay bar that opens ConfirmOrderActivity and a countdown to the payment invalid
 * time. A successful points claim shows a panel inflated from a ViewStub and reloads the order 5
 * seconds later. mainCode must run first, because it sets root and recycler, which updateUI uses.
 */
package com.valvarel.kotlin.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import com.valvarel.R
import com.valvarel.duo.orderdetail.OrderDetailAdapter
import com.valvarel.model.Follow
import com.valvarel.model.result.OrderDetailResult
import com.valvarel.ui.base.BaseFragment
import com.valvarel.ui.purchase.ConfirmOrderActivity
import com.valvarel.util.CommonUtils
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.valvarel.view.DividerItemDecoration
import cn.iwgang.countdownview.CountdownView

/**
 * 订单详情页
 */
class OrderDetailFragment : BaseFragment() {

    /**
     * Set in mainCode; every view lookup in updateUI and showPaymentCountdown goes through it.
     */
    lateinit var root: View
    /**
     * Lazy means the stub is inflated only on the first access, and later accesses reuse the
     * inflated view. Until a points claim succeeds, the panel is never inflated.
     */
    val pointView: View by lazy {
        (root.findViewById<View>(R.id.view_stub_point) as ViewStub).inflate()
    }

    override fun mainCode(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_order_detail, container, false)
        recycler = root.findViewById<View>(R.id.order_detail_list) as RecyclerView
        recycler.layoutManager = LinearLayoutManager(activity)
        // Only the head, buttons, price and subclass row types get a divider, and subclass rows
        // use the white drawable. Tag and foot rows get no type divider.
        recycler.addItemDecoration(DividerItemDecoration.Builder(activity)
                .setTopDividerRes(R.drawable.div_order_detail)
                .setTypeDivider(OrderDetailAdapter.headType, R.drawable.div_order_detail)
                .setTypeDivider(OrderDetailAdapter.buttonsType, R.drawable.div_order_detail)
                .setTypeDivider(OrderDetailAdapter.priceType, R.drawable.div_order_detail)
                .setTypeDivider(OrderDetailAdapter.subclassType, R.drawable.div_order_detail_white)
                .build())
        // If the intent has no extra_order_id, the id sent is 0. The reply is handled in updateUI
        // under FIND_ORDER_DETAIL.code.
        RequestManager.getInstance(activity).request(HostSet.FIND_ORDER_DETAIL,
                OrderDetailResult::class.java, this,
                EasyMap.call().chainPut("id",
                        activity!!.intent.getIntExtra("extra_order_id", 0)))
        return root
    }

    lateinit var recycler: RecyclerView

    override fun updateUI(data: Any?, requestId: Int, status: Int) {
        // Runs for every reply, so it also dismisses the progress shown by requestPointReward.
        dismissProgress()
        when (requestId) {
            HostSet.FIND_ORDER_DETAIL.code -> {
                if (status == 1) {
                    var result = data as OrderDetailResult
                    // Row order is: head, then for each group a tag row, one subclass row per
                    // goods and a buttons row, then price and foot. For example, groups holding 2
                    // and 1 goods give 1 + 4 + 3 + 2 = 9 rows.
                    var dataList = arrayListOf<EasyMap>()
                    var payment = EasyMap.call().chainPut("type", OrderDetailAdapter.headType)
                            .chainPut("data", result.paymentInfo)
                    // Each goods overwrites this value, so after the loop it holds the objectType
                    // of the last goods in the last group. If there are no goods, it stays 0.
                    var itemType = 0
                    dataList.add(payment)
                    for (list in result.list) {
                        var map = EasyMap.call().chainPut("type", OrderDetailAdapter.tagType)
                                .chainPut("flag", list.country.picUrl)
                                .chainPut("source", list.supplier.name)
                                .chainPut("logistics", list.logistics)
                                .chainPut("data", list.order)
                                .chainPut("id", list.order.waybillId)
                        dataList.add(map)
                        for (goods in list.list) {
                            itemType = goods.objectType
                            var goodsMap = EasyMap.call().chainPut("type", OrderDetailAdapter.subclassType)
                                    .chainPut("data", goods)
                            dataList.add(goodsMap)
                        }
                        dataList.add(EasyMap.call().chainPut("type", OrderDetailAdapter.buttonsType)
                                .chainPut("data", list.order).chainPut("id", list.order.waybillId)
                                .chainPut("logistics", list.logistics))
                    }
                    dataList.add(EasyMap.call().chainPut("type", OrderDetailAdapter.priceType)
                            .chainPut("data", result.paymentInfo))
                    dataList.add(EasyMap.call().chainPut("type", OrderDetailAdapter.footType)
                            .chainPut("time1", result.paymentInfo.createTime)
                            .chainPut("time2", result.paymentInfo.paymentTime)
                            .chainPut("sid", result.paymentInfo.paymentNo)
                            .chainPut("pid", result.paymentInfo.id)
                            .chainPut("data", result.serviceUser)
                            .chainPut("refund", result.refund)
                    )
                    // A new adapter is built for each reply, so the reload after a points claim
                    // rebuilds the whole list.
                    var adapter = OrderDetailAdapter(this, dataList)
                    this.recycler.adapter = adapter
                    root.findViewById<View>(R.id.progressBar2)?.visibility = View.GONE
                    recycler.visibility = View.VISIBLE
                    if (result.paymentInfo.newStatus == 1) {
                        //显示支付详情
                        root.findViewById<View>(R.id.rl_bottom)?.visibility = View.VISIBLE
                        // The listener captures this reply's result and the final itemType, and a
                        // later reload replaces it.
                        root.findViewById<View>(R.id.btn_submit)?.setOnClickListener {
                            //跳转到确认订单
                            var intent = Intent(activity, ConfirmOrderActivity::class.java)
                            intent.putExtra("extra_id", result.paymentInfo.id)
                            intent.putExtra("extra_item_type", 1)
                            // An itemType of 10 sends extra_item_type 5. Any other value keeps 1.
                            if (itemType == 10){
                                intent.putExtra("extra_item_type", 5)
                            }
                            // True only when isIdPass is present and idNumber is missing.
                            var isNeedId : Boolean = result.paymentInfo.isIdPass != null && result.paymentInfo.idNumber == null
                            intent.putExtra("extra_is_need_id", isNeedId )
                            startActivityForResult(intent, 0)
                        }
                        // These values are copied into paymentInfo before it is passed on, because
                        // showPaymentCountdown reads serverTime from it.
                        result.paymentInfo.serverTime = result.serverTime
                        result.paymentInfo.objectType = itemType
                        showPaymentCountdown(result.paymentInfo)
                    }
                } else {
                    // On failure, data is shown as text whatever its type. A null data shows
                    // "null".
                    showTips(data.toString())
                }
            }
            /*领取积分*/
            HostSet.PACKAGE_ARRIVE.code -> {
                // The reward panel is shown only when the claim succeeded and the reply is an
                // EasyMap. Its score text comes from the "score" key.
                if (status == 1 && data is EasyMap) {
                    pointView.visibility = View.VISIBLE
                    (pointView.findViewById<View>(R.id.txt_today_score) as TextView).text = data.getString("score")
                    (pointView.findViewById<View>(R.id.txt_next_day_point) as TextView).text = "领取积分成功"
                    (pointView.findViewById<View>(R.id.txt_content) as TextView).visibility = View.GONE
                    // After 5 s the reward panel hides and the order is requested again so the
                    // page shows the state after the points were claimed. The lambda captures this
                    // fragment and does nothing if the fragment is no longer attached
                    // when it runs.
                    Handler().postDelayed({
                        if (!isAdded) return@postDelayed
                        pointView.visibility = View.GONE
                        RequestManager.getInstance(activity).request(HostSet.FIND_ORDER_DETAIL,
                                OrderDetailResult::class.java, this,
                                EasyMap.call().chainPut("id",
                                        activity!!.intent.getIntExtra("extra_order_id", 0)))
                    }, 5000)
                } else {
                    showTips(data.toString())
                }
            }
        }
    }

    /**
     * 显示支付失效倒计时
     */
    private fun showPaymentCountdown(follow: Follow) {
        // Assumes the layout contains a CountdownView with id time_down. The cast fails otherwise.
        var countdownView = root.findViewById<View>(R.id.time_down) as CountdownView
        countdownView.setOnCountdownEndListener(TimeDownEndHandler(countdownView))

        // Both times come from the reply, so the remaining time does not depend on the device
        // clock. CountdownView.start takes milliseconds: if parseTimestamp returns milliseconds,
        // an invalid time 30 minutes after server time gives 1,800,000.
        val serverTime = CommonUtils.parseTimestamp(follow.serverTime)
        val timeStamp = CommonUtils.parseTimestamp(follow.paymentInvalidTime)
        countdownView.start(timeStamp - serverTime)
    }

    /**
     * Holds the same view it is registered on, so onEnd hides that view.
     */
    private class TimeDownEndHandler(private val target: CountdownView) : CountdownView.OnCountdownEndListener {
        override fun onEnd(timeDownView: CountdownView) {
            // Hides the countdown when it reaches zero, so no stale time is left on screen.
            target.visibility = View.INVISIBLE
        }
    }

    /**
     * Sends the claim with the given id. The EasyMap reply returns through updateUI under
     * PACKAGE_ARRIVE.code, which clears the progress shown here.
     */
    fun requestPointReward(id: Int) {
        RequestManager.getInstance(activity).request(HostSet.PACKAGE_ARRIVE, EasyMap::class.java, this,
                EasyMap.call().chainPut("id", id))
        showProgress(-1)
    }

}
