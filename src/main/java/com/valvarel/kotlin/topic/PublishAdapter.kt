/*
 * Drives a RecyclerView for composing a post, where each ShareContent in data becomes a head row
 * (type 0), a picture row (type 1) or a goods row (any other type), chosen by its type field.
 * Edits in the EditTexts are written straight back into the ShareContent objects, so the list
 * itself holds the current draft text. Rows remove their own item through removeItem, and addItem
 * appends new ones; both keep the RecyclerView in step with data through notify calls. Crop
 * requests go to the PublishFragment with the row's current position and an image path.
 */
package com.valvarel.kotlin.topic

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.valvarel.R
import com.valvarel.adapter.ImageLoadCallback
import com.valvarel.kotlin.fragment.PublishFragment
import com.valvarel.model.ShareContent
import com.valvarel.util.BitmapUtils
import com.valvarel.util.CommonUtils
import com.valvarel.util.ViewUtils
import com.valvarel.view.CircleImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.download.ImageDownloader
import java.io.File

class PublishAdapter(val fragment: PublishFragment, val data: MutableList<ShareContent>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, which runs before any bind, so the crop click
     * handler can reach cacheDir.
     */
    lateinit var context : Context
    // Writes the head description back into the first item
    val descWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // One watcher is shared by every head holder and always writes to index 0, so the head
            // item must stay first; the size check keeps an emptied list from throwing.
            if (data.size > 0) {
                data[0].desc = editable.toString()
            }
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, after: Int) {

        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, after: Int) {

        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The item's own type field picks the layout, so it must hold one of the companion values.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        context = parent.context
        // Any type other than HEAD_TYPE or PIC_TYPE falls through to the goods layout.
        if (viewType == HEAD_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_publish_head, parent, false)
            holder = UserViewHolder(view)
        } else if (viewType == PIC_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_publish_pic, parent, false)
            holder = PicViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_publish_goods, parent, false)
            holder = GoodsViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        if (holder is UserViewHolder) {
            holder.desc.setText(item.desc)
            // An id above zero shows a name and avatar taken from item.data; otherwise both views
            // are hidden.
            if (item.id > 0) {
                holder.name.visibility = View.VISIBLE
                holder.avatar.visibility = View.VISIBLE
                holder.name.text = item.data.content
                ImageLoader.getInstance().displayImage(item.data.picUrl, holder.avatar, ViewUtils.defaultOptions)
            } else {
                holder.name.visibility = View.GONE
                holder.avatar.visibility = View.GONE
            }
        } else if (holder is PicViewHolder) {
            // Keeps the loaded bitmap so it can be saved for cropping when there is no local file
            var bitmap: Bitmap? = null
            val imageUrl = item.data.picUrl ?: ImageDownloader.Scheme.FILE.wrap(item.data.localUrl)
            ImageLoader.getInstance().displayImage(imageUrl, holder.picture, ViewUtils.defaultOptions, object : ImageLoadCallback() {
                override fun onBitmapLoaded(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    bitmap = loadedImage
                }
            })
            holder.desc.visibility = if (TextUtils.isEmpty(item.data.content)) View.GONE else View.VISIBLE
            // A recycled holder's watcher still points at the item it showed before, so it is
            // detached before setText; otherwise filling in this item's text would overwrite the
            // earlier item's content.
            holder.desc.removeTextChangedListener(holder.watcher)
            holder.desc.setText(item.data.content)
            // A fresh watcher is built on each bind so it closes over this item rather than a
            // position.
            holder.watcher = object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    item.data.content = editable.toString()
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, after: Int) {

                }

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, after: Int) {

                }
            }
            holder.desc.addTextChangedListener(holder.watcher)
            // The caption stays hidden while empty until this button reveals it.
            holder.addDesc.setOnClickListener {
                holder.desc.visibility = View.VISIBLE
            }
            holder.delete.setOnClickListener {
                // Removal goes by the item itself rather than its position, so the listener still
                // removes the right row after earlier rows have shifted.
                removeItem(item)
            }
            holder.scaleImage.setOnClickListener {
                // Without a local file the image came from a URL, so the bitmap caught by the load
                // callback is written to a cache file named cropped and that path is handed over;
                // every such crop reuses the same file.
                if (TextUtils.isEmpty(item.data.localUrl)) {
                    val file = File(context.cacheDir, "cropped")
                    BitmapUtils.saveBitmap(bitmap, file)
                    val path = file.absolutePath
                    // The position passed is the holder's current adapter position.
                    fragment.cropPickedImage(holder.adapterPosition, path)
                } else {
                    val path = item.data.localUrl
                    fragment.cropPickedImage(holder.adapterPosition, path)
                }
            }
        } else if (holder is GoodsViewHolder) {
            ImageLoader.getInstance().displayImage(item.data.product.firstPic, holder.pic, ViewUtils.defaultOptions)
            holder.title.text = item.data.product.name
            holder.price.text = CommonUtils.formatPriceYuan(item.data.product.price)
            holder.delete.setOnClickListener { removeItem(item) }
        }
    }

    fun removeItem(content: ShareContent?) {
        // indexOf finds the first equal item; an item that is already gone gives -1 and the call
        // does nothing.
        val index = data.indexOf(content)
        if (index > -1) {
            data.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun addItem(item: ShareContent) {
        data.add(item)
        // After the add, itemCount equals the new size, so the last index is passed: with 3 items,
        // the new one lands at position 3.
        notifyItemInserted(itemCount - 1)
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: CircleImageView = itemView.findViewById<View>(R.id.user_pic) as CircleImageView
        val name: TextView = itemView.findViewById<View>(R.id.user_name) as TextView
        val desc: EditText = itemView.findViewById<View>(R.id.desc) as EditText

        init {
            desc.addTextChangedListener(descWatcher)
        }
    }

    inner class PicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val picture: ImageView = itemView.findViewById<View>(R.id.picture) as ImageView
        val desc: EditText = itemView.findViewById<View>(R.id.desc) as EditText
        val delete: ImageView = itemView.findViewById<View>(R.id.delete) as ImageView
        val addDesc: ImageView = itemView.findViewById<View>(R.id.add_desc) as ImageView
        val scaleImage : ImageView = itemView.findViewById<View>(R.id.scale_image) as ImageView
        var watcher: TextWatcher? = null

        init {
            // Square picture as wide as the screen
            val params = picture.layoutParams as RelativeLayout.LayoutParams
            // The layout params are cast to RelativeLayout.LayoutParams, so the picture must sit
            // in a RelativeLayout; a 1080-pixel-wide screen gives a 1080 by 1080 picture.
            params.width = picture.resources.displayMetrics.widthPixels
            params.height = params.width
            picture.layoutParams = params
        }
    }

    inner class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pic: ImageView = itemView.findViewById<View>(R.id.goods_pic) as ImageView
        val title: TextView = itemView.findViewById<View>(R.id.goods_title) as TextView
        val price: TextView = itemView.findViewById<View>(R.id.goods_price) as TextView
        val delete: ImageView = itemView.findViewById<View>(R.id.goods_delete) as ImageView
    }

    companion object {
        /**
         * These values must match the type field of the ShareContent items, since getItemViewType
         * returns that field unchanged.
         */
        private val HEAD_TYPE = 0
        private var PIC_TYPE = 1
        private val GOODS_TYPE = 2
    }
}
