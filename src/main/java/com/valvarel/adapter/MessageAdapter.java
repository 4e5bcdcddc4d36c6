/*
 * Shows a RecyclerView list of messages in two layouts, system notices and comment replies, chosen
 * by each message's object_type. A null entry in the list stands for a loading footer. The list is
 * the caller's own, and showLoading and hideLoading add and remove that null directly in it, with
 * matching change notifications. Both layouts show the content, the time and an unread badge for
 * status 1, and open JumpActivity with the message's target URL when tapped.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.CustomMessage;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<CustomMessage> messages;
	private Context context;

	public class SystemViewHolder extends RecyclerView.ViewHolder{
		public TextView timeText;
		public TextView contentText;
		public TextView unreadBadge;
		public TextView jumpText;

		public SystemViewHolder(View itemView) {
			super(itemView);
			this.contentText = (TextView) itemView.findViewById(R.id.msg_system_content);
			this.timeText = (TextView) itemView.findViewById(R.id.msg_system_time);
			this.unreadBadge = (TextView) itemView.findViewById(R.id.msg_system_unread);
			this.jumpText = (TextView) itemView.findViewById(R.id.msg_system_jump);
		}
	}

	public class CommentViewHolder extends RecyclerView.ViewHolder{
		public TextView timeText;
		public TextView contentText;
		public TextView unreadBadge;
		public ImageView headImage;
		public ImageView picImage;
		public TextView titleText;

		public CommentViewHolder(View itemView) {
			super(itemView);
			this.contentText = (TextView) itemView.findViewById(R.id.msg_comment_content);
			this.timeText = (TextView) itemView.findViewById(R.id.msg_comment_time);
			this.unreadBadge = (TextView) itemView.findViewById(R.id.msg_comment_unread);
			this.titleText = (TextView) itemView.findViewById(R.id.msg_comment_title);
			this.headImage = (ImageView) itemView.findViewById(R.id.msg_comment_head);
			this.picImage = (ImageView) itemView.findViewById(R.id.msg_comment_pic);
		}
	}

	public MessageAdapter(Context context, List<CustomMessage> messageList) {
		this.messages = messageList;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return messages.size();
	}

	/**
	 * object_type 11 gives the comment layout. Every other value, such as 3, gives the system
	 * layout (0).
	 */
	@Override
	public int getItemViewType(int position) {
		CustomMessage message = messages.get(position);
		// a null entry is the loading footer
		if (message == null) return -1;
		int type = message.getObject_type();
		return type == 11 ? 11 : 0;
	}

	/**
	 * Type -1 and any other value fall to the last branch: an anonymous plain holder on the
	 * loading layout, with nothing to bind.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if(viewType == 0) return new SystemViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_msg_system, parent, false));
		else if(viewType == 11) return new CommentViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_msg_comment, parent, false));
		else return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_load_default, parent, false)) {
		};

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final CustomMessage message = messages.get(position);
		// A footer holder matches neither check, so its null message is never read.
		if(holder instanceof SystemViewHolder) {
			final SystemViewHolder mHolder = (SystemViewHolder) holder;
			mHolder.contentText.setText(message.content);
			// A null pattern is passed here, while the comment layout passes an explicit one. What
			// null produces is decided inside CommonUtils.
			mHolder.timeText.setText(CommonUtils.formatDate(message.create_time, null));
			if(message.status == 1) mHolder.unreadBadge.setVisibility(View.VISIBLE);
			else mHolder.unreadBadge.setVisibility(View.GONE);
			// The jump link appears only for a non-empty target_url. The listener captures this
			// message, so a recycled holder gets a new listener for its new message.
			if(TextUtils.isEmpty(message.target_url)) mHolder.jumpText.setVisibility(View.GONE);
			else {
				mHolder.jumpText.setVisibility(View.VISIBLE);
				mHolder.jumpText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context,
								JumpActivity.class).putExtra(JumpActivity.TARGET_KEY,
								message.getTarget_url()));
					}
				});
			}
		} else if(holder instanceof CommentViewHolder) {
			final CommentViewHolder mHolder = (CommentViewHolder) holder;
			ImageLoader.getInstance().displayImage(message.first_pic, mHolder.picImage, ViewUtils.defaultOptions);
			String head = "" + message.reply_user_id;
			TextUtils.isEmpty(head);
			// The title is a fixed text for every comment message and is not taken from the
			// message.
			String title = "乐乐小秘书回答了你";
			mHolder.titleText.setText(title);
			mHolder.timeText.setText(CommonUtils.formatDate(message.getCreate_time(), "yyyy-MM-dd HH:mm"));
			mHolder.contentText.setText(message.content);
			if(message.status == 1) mHolder.unreadBadge.setVisibility(View.VISIBLE);
			else mHolder.unreadBadge.setVisibility(View.GONE);

			// Here the whole row is the click target, unlike the system layout, where only the
			// jump link is.
			mHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context,
							JumpActivity.class).putExtra(JumpActivity.TARGET_KEY,
							message.getTarget_url()));
				}
			});
		}
	}

	/**
	 * Appends null at the end and notifies that index. Each call adds another null, and
	 * hideLoading removes one per call.
	 */
	public void showLoading() {
		messages.add(messages.size(), null);
		notifyItemInserted(getItemCount() - 1);
	}

	public void hideLoading() {
		// indexOf finds only the first null. With none present, nothing changes.
		int loadIndex = messages.indexOf(null);
		if (loadIndex > -1) {
			messages.remove(loadIndex);
			notifyItemRemoved(loadIndex);
		}
	}

	public boolean isLoading() {
		int loadIndex = messages.indexOf(null);
		return loadIndex > 0;
	}
}
