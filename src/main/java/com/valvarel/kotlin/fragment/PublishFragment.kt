/*
 * Builds a post from an ordered list of share items and uploads it as a new or updated share.
 * Index 0 of shareContents holds the description. Pictures (type 1) come from the camera or
 * gallery, and products (type 2) come from GoodsChooseActivity; all go into shareContents, which
 * PublishAdapter renders. After TagActivity returns, each local picture is uploaded, and updateUI
 * records each returned URL. Once no picture lacks a URL, submitShare sends the create or update
 * request. If the host intent carries an id above 0, the existing share is fetched first and
 * merged into the list.
 */
package com.valvarel.kotlin.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.easemob.util.PathUtil
import com.valvarel.R
import com.valvarel.kotlin.activities.GoodsChooseActivity
import com.valvarel.kotlin.activities.TagActivity
import com.valvarel.kotlin.topic.PublishAdapter
import com.valvarel.model.Product
import com.valvarel.model.ShareContent
import com.valvarel.model.ShareMark
import com.valvarel.model.Tag
import com.valvarel.model.result.GetShareResult
import com.valvarel.model.result.UploadResult
import com.valvarel.ui.base.BaseFragment
import com.valvarel.ui.mine.PointDetailActivity
import com.valvarel.util.BitmapUtils
import com.valvarel.util.CommonUtils
import com.valvarel.util.base.EasyMap
import com.valvarel.util.base.SharedPrefs
import com.valvarel.util.base.TextAlertDialog
import com.valvarel.util.crop.Crop
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.valvarel.view.PicChoicePopup

import java.io.File

class PublishFragment : BaseFragment() {
    lateinit var recycler: RecyclerView
    private var imageFile: File? = null
    /**
     * A value above 0 means an existing share is being edited; it picks UPDATE_SHARE over
     * CREATE_SHARE and is sent as "id".
     */
    private var shareId = 0
    /**
     * Request codes that onActivityResult uses to tell the results of the launched screens apart.
     */
    private val pickRequestCode = 17
    private val captureRequestCode = 18
    private val goodsRequestCode = 19
    private val tagRequestCode = 20
    /**
     * Seeded with one item whose CIData is set, so index 0 always exists; the description check,
     * submitShare and GET_SHARE all read or write that slot.
     */
    val shareContents = arrayListOf<ShareContent>(
            ShareContent().apply { data = this.CIData() }
    )
    /**
     * The adapter shares this exact list, so direct adds to shareContents must be followed by
     * notifyDataSetChanged.
     */
    val adapter by lazy { PublishAdapter(this, shareContents) }
    val pop by lazy { PicChoicePopup(activity, popListener) }
    /**
     * Row being cropped, set by cropPickedImage and read when the crop result arrives.
     */
    private var position = -1
    /**
     * One map per chosen tag id, with object_type 17, sent with the create or update request.
     */
    private val tagParams = arrayListOf<EasyMap>()
    /**
     * Tags loaded from an existing share, passed to TagActivity as "data".
     */
    private val tags = arrayListOf<Tag>()
    /**
     * Built once and reused for the result of every create or update.
     */
    val okDialog by lazy { TextAlertDialog(activity).build().apply { setTitle("") } }

    val popListener: PicChoicePopup.PicChoiceListener = object : PicChoicePopup.PicChoiceListener {
        override fun onTakePhoto() {
            captureFromCamera()
            pop.dismiss()
        }

        override fun onPickAlbum() {
            pickFromGallery()
            pop.dismiss()
        }
    }

    /**
     * Resolves a content Uri to a file path by reading its "_data" column, or by treating the Uri
     * path as a file when the query gives no cursor. On failure it shows a toast and returns an
     * empty string, which addLocalPicture ignores.
     */
    fun getPathFromUri(selectedImage: Uri): String {
        val filePathColumn = arrayOf("_data")
        val cursor = activity!!.contentResolver
                .query(selectedImage, filePathColumn, null, null, null)
        if (cursor != null) {
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            // Both conditions are checked so that a missing column or an empty cursor yields null
            // instead of throwing.
            val picturePath = if (cursor.moveToFirst() && columnIndex != -1) cursor.getString(columnIndex) else null
            cursor.close()
            // The literal text "null" is also treated as a missing path.
            if (picturePath == null || picturePath == "null") {
                val toast = Toast.makeText(activity,
                        R.string.cant_find_pictures, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                return ""
            }
            return picturePath
        } else {
            val file = File(selectedImage.path)
            if (!file.exists()) {
                val toast = Toast.makeText(activity, R.string.cant_find_pictures,
                        Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                return ""

            }
            return file.absolutePath
        }
    }

    /**
     * Sends the picture at path to the crop screen, writing into a new file under the image
     * directory. Its result comes back to this fragment as Crop.REQUEST_CROP and replaces that
     * row's local file.
     */
    fun cropPickedImage(index: Int, path: String) {
        if (!CommonUtils.isExternalStorageMounted()) {
            val st = resources.getString(R.string.sd_card_does_not_exist)
            Toast.makeText(activity, st, 0).show()
            return
        }
        // Must be stored before the crop starts, because onActivityResult uses it to find the row
        // to update.
        position = index
        val imagePath = PathUtil.getInstance().imagePath
        val user = SharedPrefs.getUser(activity)
        // The user id and the current millis are joined as text; user 42 at millis 1000 gives
        // "421000.jpg".
        val fileName = "" + user.id + System.currentTimeMillis() + ".jpg"
        imageFile = File(imagePath, fileName)
        imageFile?.parentFile?.mkdirs()
        Crop.of(Uri.fromFile(File(path)),
                Uri.fromFile(imageFile)).build().start(activity, this)
    }

    fun uploadImage(sc: ShareContent, index: Int) {
        val params = EasyMap()
        params.put("contenttype", "image/jpeg")
        params.put("type", "")
        // Decodes a copy bounded by 1024 by 1024 to limit memory, then re-encodes it as JPEG and
        // Base64 for the request body.
        val bitmap = BitmapUtils.decodeSampledBitmap(sc.data.localUrl, 1024f, 1024f)
        sc.data.size = bitmap.width.toString() + "" + bitmap.height
        val stream = BitmapUtils.toJpegBytes(bitmap)
        params.put("stream", Base64.encodeToString(stream, Base64.DEFAULT))
        // The row index goes with the upload, so updateUI can match the reply's idx back to this
        // item. The list must therefore not be reordered while uploads are pending.
        params.put("idx", index.toString())
        RequestManager.getInstance(activity).request(HostSet.UPLOAD_PLUS, UploadResult::class.java,
                this, params)
    }

    /**
     * Appends a picture row only for a non-empty path, then scrolls so the new last row is
     * visible.
     */
    fun addLocalPicture(localUrl: String?) {
        if (!TextUtils.isEmpty(localUrl)) {
            val sc = ShareContent()
            sc.type = 1
            sc.data = sc.CIData()
            sc.data.localUrl = localUrl
            adapter.addItem(sc)
            recycler.smoothScrollToPosition(shareContents.size - 1)
        }
    }

    override fun mainCode(inflater: LayoutInflater, container: ViewGroup,
                          savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_publish, container, false)
        recycler = root.findViewById<View>(R.id.publish_list) as RecyclerView
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
        // The picture button stops at 30 items in total or 9 pictures; with 9 pictures already,
        // list.size is 9 (> 8) and a tip is shown instead of the popup.
        root.findViewById<View>(R.id.add_pic)?.setOnClickListener {
            val list = shareContents.filter { it.type == 1 }
            if (shareContents.size > 29 || list.size > 8) {
                showTips("已达到发布内容上限")
            } else {
                pop.showAtBottom(root)
            }
        }
        root.findViewById<View>(R.id.add_goods)?.setOnClickListener {
            // Products only check the total; the per-pick overflow is checked again when the
            // chosen products return.
            if (shareContents.size > 29) {
                showTips("已达到发布内容上限")
            } else {
                startActivityForResult(Intent(activity, GoodsChooseActivity::class.java),
                        goodsRequestCode)
            }
        }
        // When an existing share id is given, its content is fetched and merged into the list in
        // updateUI.
        shareId = activity!!.intent.getIntExtra("id", 0)
        if (shareId > 0) {
            RequestManager.getInstance(activity).request(HostSet.GET_SHARE, GetShareResult::class.java,
                    this, EasyMap.call().chainPut("id", shareId))
        }
        return root
    }

    fun pickFromGallery() {
        val intent: Intent
        // Below API 19 a generic image GET_CONTENT is used; otherwise the picker targets external
        // MediaStore images directly.
        if (Build.VERSION.SDK_INT < 19) {
            intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
        } else {
            intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }
        startActivityForResult(intent, pickRequestCode)
    }

    /**
     * Asks the camera to write straight into a new file, and keeps that file in imageFile so the
     * result handler can find it.
     */
    fun captureFromCamera() {
        if (!CommonUtils.isExternalStorageMounted()) {
            val st = resources.getString(R.string.sd_card_does_not_exist)
            Toast.makeText(activity, st, 0).show()
            return
        }
        val imagePath = PathUtil.getInstance().imagePath
        val user = SharedPrefs.getUser(activity)
        val fileName = "" + user.id + System.currentTimeMillis() + ".jpg"
        imageFile = File(imagePath, fileName)
        imageFile?.parentFile?.mkdirs()
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile))
        startActivityForResult(takePictureIntent, captureRequestCode)
    }

    /**
     * Checks that a description exists and that at least one picture exists, then opens
     * TagActivity with the current tags and the ids of all product rows.
     */
    fun goToTagPicker() {
        val list = arrayListOf<Int>()
        val oArr = shareContents.filter { it.type == 1 }
        val cArr = shareContents.filter { it.type == 2 }
        if (TextUtils.isEmpty(shareContents[0].desc)) {
            showTips("晒单描述不能为空")
            return
        }
        if (oArr.isEmpty()) {
            showTips("")
            return
        }
        for (sc in cArr){
            list.add(sc.data.product.id)
        }
        startActivityForResult(Intent(activity, TagActivity::class.java).
                putExtra("data", tags).
                        putIntegerArrayListExtra("ids", list),
                tagRequestCode);

    }

    /**
     * Builds the request from the description, the shareId and one map per picture or product row.
     * Rows of other types, including the slot at index 0 unless its type is 1 or 2, are left out
     * of contentList.
     */
    fun submitShare() {
        val params = EasyMap().chainPut("type", 1).
                chainPut("description", shareContents[0].desc).
                chainPut("id", shareId)
        val contentList = arrayListOf<EasyMap>()
        for (sc in shareContents) {
            val map = EasyMap().chainPut("content_type", sc.type)
            if (sc.type == 1) {
                map.chainPut("content_data", EasyMap().chainPut("pic_url", sc.data.picUrl).chainPut("size", sc.data.size)
                        .chainPut("content", sc.data.content))
                contentList.add(map)
            } else if (sc.type == 2) {
                map.chainPut("content_data", EasyMap().chainPut("product_id", sc.data.product.id))
                contentList.add(map)
            }
        }
        // shareId chooses the endpoint, and the tag maps are passed as a separate list.
        RequestManager.getInstance(activity).request(if (shareId > 0) HostSet.UPDATE_SHARE else HostSet.CREATE_SHARE,
                EasyMap::class.java, this, params, contentList, tagParams)
    }

    /**
     * Handles the network replies, where status 1 means success. Upload replies drive the submit,
     * create or update replies show the result dialog, and a share fetch fills the list.
     */
    override fun updateUI(data: Any?, hostCode: Int, status: Int) {
        if (hostCode == HostSet.UPLOAD_PLUS.code) {
            if (status == 1 && data is UploadResult) {
                // idx is the row index sent by uploadImage, so the URL lands on the row that was
                // uploaded.
                shareContents[data.idx].data.picUrl = data.url
                val list = shareContents.filter {
                    it.type == 1 && TextUtils.isEmpty(it.data.picUrl)
                }
                // Only the reply that fills the last empty picture URL triggers the submit;
                // earlier replies leave at least one row in the list.
                if (list.isEmpty()) {
                    submitShare()
                }
            } else {
                // A failed upload ends the flow; nothing is submitted and the progress indicator
                // is removed.
                dismissProgress()
                showTips(data.toString())
            }
        } else if (hostCode == HostSet.CREATE_SHARE.code || hostCode == HostSet.UPDATE_SHARE.code) {
            dismissProgress()
            if (status == 1 && data is EasyMap) {
                val score = data.getInt("score", 0)
                val tv: TextView
                // With score above 0 the content and confirm button are shown, and confirm opens
                // PointDetailActivity before finishing. Otherwise the content is hidden and only
                // the cancel button remains.
                if (score > 0) {
                    okDialog.contentView.setText("" + score + "")
                    okDialog.sureView.visibility = View.VISIBLE
                    okDialog.sureView.setText("")
                    okDialog.sureView.setOnClickListener {
                        go(PointDetailActivity::class.java)
                        okDialog.dismiss()
                        activity!!.setResult(Activity.RESULT_OK)
                        activity!!.finish()
                    }
                    tv = okDialog.cancelView
                } else {
                    okDialog.contentView.visibility = View.GONE
                    tv = okDialog.cancelView
                }
                tv.setText("")
                // Cancel finishes the host with RESULT_OK in both cases, since the share has
                // already been saved.
                okDialog.cancelView.setOnClickListener {
                    okDialog.dismiss()
                    activity!!.setResult(Activity.RESULT_OK)
                    activity!!.finish()
                }
                // Touching outside is disabled so the dialog closes only through a button, which
                // finishes the host.
                okDialog.getDialog().setCanceledOnTouchOutside(false)
                okDialog.show()
            }
        } else if (hostCode == HostSet.GET_SHARE.code && status == 1 && data is GetShareResult) {
            // Only the first mark of type 3 supplies the existing tags.
            val marks: List<ShareMark> = data.tagList
            val tagMarks = marks.filter { it.type == 3 }
            if (tagMarks.isNotEmpty()) {
                tags.addAll(tagMarks[0].tagList)
            }
            // The fetched description and user data fill the slot at index 0, and the saved items
            // are appended after it.
            shareContents[0].id = data.buyShare.id
            shareContents[0].desc = data.buyShare.description
            shareContents[0].data.content = data.user.nickName
            shareContents[0].data.picUrl = data.user.headUrl
            shareContents.addAll(data.shareContentList)
            adapter.notifyDataSetChanged()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickRequestCode) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    addLocalPicture(getPathFromUri(uri))
                }
            }
        } else if (requestCode == captureRequestCode) {
            // The result code is not read here, so a picture is added only when the camera
            // actually wrote the file.
            if (imageFile != null && imageFile!!.exists()) {
                addLocalPicture(imageFile!!.absolutePath)
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // result of the crop screen
            if (resultCode == Activity.RESULT_OK) {
                val uri = Crop.getOutput(data)
                val url = getPathFromUri(uri)
                // Clearing picUrl marks the cropped row as not yet uploaded, so the upload step
                // sends it again.
                shareContents[position].data.picUrl = null
                shareContents[position].data.localUrl = url
                adapter.notifyDataSetChanged()
            }
        } else if (requestCode == goodsRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val obj = data?.getSerializableExtra("goods")
                // Products are added only if the whole selection fits; 25 items plus 6 products
                // gives 31 (> 30) and none are added, while 5 products would give exactly 30 and
                // be accepted.
                if (obj is ArrayList<*> && obj.size > 0) {
                    val list = obj as ArrayList<Product>
                    if (list.size + shareContents.size > 30) {
                        showTips("已达到发布内容上限")
                    } else {
                        for (p in list){
                            val sc = ShareContent()
                            sc.type = 2
                            sc.data = sc.CIData()
                            sc.data.product = p
                            shareContents.add(sc)
                        }
                        adapter.notifyDataSetChanged()
                        recycler.smoothScrollToPosition(shareContents.size - 1)

                    }
                }
            }
        } else if (requestCode == tagRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val obj = data?.getIntegerArrayListExtra("tags")
                // Cleared first, so choosing tags again replaces the earlier selection.
                tagParams.clear()
                if (obj != null) {
                    for (tagId in obj){
                        tagParams.add(EasyMap().chainPut("object_type", 17).
                                                chainPut("object_id", tagId))
                    }
                }
                // Starts the upload step. Every picture row with a local path is uploaded, and the
                // submit waits for the upload replies in updateUI.
                showProgress(-1)
                var flag = false
                for ((index, sc) in shareContents.withIndex()){
                    if (sc.type == 1 && !TextUtils.isEmpty(sc.data.localUrl)) {
                        uploadImage(sc, index)
                        flag = true
                    }
                }
                // With no local pictures to upload, no upload reply will trigger the submit, so it
                // is sent here directly.
                if (!flag) {
                    submitShare()
                }
            }
        }
    }
}
