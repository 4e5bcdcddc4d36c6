/*
 * Lets the user edit a Weibo post prefilled with the shared item's description and link, previews
 * its picture, and publishes it through ShareSDK's SinaWeibo platform with SSO enabled. The
 * activity listens for the SDK's outcome callbacks and forwards each one as a Message (0 done, 1
 * error, 2 cancel) to ShareHandler. The handler dismisses the progress shown at share time, shows
 * a toast and finishes on success. The "data" extra is required, since it is force-unwrapped at
 * startup.
 */
package com.valvarel.kotlin.activities

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import com.valvarel.R
import com.valvarel.model.ShareInfo
import com.valvarel.ui.base.BaseActivity
import com.valvarel.util.ViewUtils
import com.nostra13.universalimageloader.core.ImageLoader
import java.util.HashMap

class SinaShareActivity: BaseActivity(), PlatformActionListener {


    override fun mainCode(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_sina)

        setTitle("微博分享")

        // Initialises the SDK before getPlatform is used in the share click.
        ShareSDK.initSDK(this)

        val info = intent.getParcelableExtra<ShareInfo>("data")!!

        val editText = findViewById<View>(R.id.sina_text) as EditText
        val img = findViewById<View>(R.id.sina_img) as ImageView

        editText.setText("${info.description} ${info.getPlatformUrl(3)} ")
        // Cursor goes to the end of the prefilled text, after the trailing space, so the user can
        // append directly.
        editText.setSelection(editText.text.toString().length)

        ImageLoader.getInstance().displayImage(info.picUrl, img, ViewUtils.defaultOptions)

        setRightText("分享").setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                val shareParams = Platform.ShareParams()
                shareParams.text = editText.text.toString()

                shareParams.setImageUrl(info.picUrl )

                val weibo = ShareSDK.getPlatform(SinaWeibo.NAME)
                weibo.setPlatformActionListener(this@SinaShareActivity)
                weibo.SSOSetting(true)
                // The progress dialog stays up until one of the listener callbacks reaches
                // ShareHandler.
                weibo.share(shareParams)

                showProgress(-1)
            }
        })

    }

    override fun onCancel(platform: Platform, action: Int) {
        // Cancel maps to what 2, which the handler does not match, so it only dismisses progress
        // and shows no toast.
        shareHandler.sendEmptyMessage(2)
    }

    override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {
        shareHandler.sendEmptyMessage(0)
    }

    override fun onError(platform: Platform, action: Int, throwable: Throwable) {
        val msg = Message()
        msg.what = 1
        msg.obj = throwable
        shareHandler.sendMessage(msg)
    }

    override fun updateUI(what: Any?, arg1: Int, arg2: Int) {

    }

    /**
     * Handler() binds to the looper of the thread that builds the activity, so handleMessage runs
     * there whatever thread the SDK calls back on.
     */
    private val shareHandler = ShareHandler()

    inner class ShareHandler : Handler() {
        override fun handleMessage(msg: Message) {
            dismissProgress()

            var msgText: String = ""

            when (msg.what) {
                0 -> {
                    msgText = "分享成功"
                    finish()
                }
                1 -> {
                    // Errors are told apart by the exception's simple class name, and any
                    // unmatched name falls back to a generic failure message.
                    if (("WechatClientNotExistException" == msg.obj.javaClass.simpleName
                            || "WechatTimelineNotSupportedException" == msg.obj.javaClass.simpleName)) {
                        msgText = getString(R.string.wechat_client_inavailable)
                    } else if ("QQClientNotExistException" == msg.obj.javaClass.simpleName) {
                        msgText = "需要安装QQ才能分享"
                    } else {
                        msgText = "分享失败"
                    }
                }
            }
            // Empty text, as in the cancel case, means no toast.
            if (msgText.isNotEmpty()) {
                Toast.makeText(this@SinaShareActivity, msgText,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }
}
