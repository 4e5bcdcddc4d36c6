/*
 * Runs a one-to-one chat screen on the chat SDK conversation named by the chatName intent extra.
 * mainCode reads the intent extras, wires up the input and attachment buttons, loads the
 * conversation into a ChatAdapter, and may send an opening product or order message. Text, image
 * and rating messages each attach a JSON sender_info string and a weichat object, are added to the
 * local conversation, and are then handed to EMChatManager together with a callback. While the
 * listener is registered between onResume and onStop, onEvent receives new messages. A message
 * from chatName starts a RefreshTask and any other message only raises a notification.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.PathUtil;
import com.valvarel.R;
import com.valvarel.a.ChatAdapter;
import com.valvarel.model.User;
import com.valvarel.util.ChatNotifier;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.AppLogger;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtil;
import com.valvarel.util.base.UserManager;
import com.valvarel.view.EvaluateDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements EMEventListener, EvaluateDialog.EvaluateListener {
    private RecyclerView messageList;
    private EMConversation conversation;
    private ChatAdapter adapter;
    private List<EMMessage> messages;
    private EditText inputEdit;
    private String chatName;
    private String avatarUrl;
    private String myAvatarUrl;
    private String orderTitle;
    private String orderPic;
    private String orderPrice;
    private ImageView photoButton;
    private ImageView cameraButton;
    /**
     * Sent inside the weichat attribute of every outgoing message.
     */
    private String queueName;
    /**
     * When set, "track" picks the product heading for the opening message and any other value
     * picks the order heading.
     */
    private String messageType;
    private int orderId;
    private int orderUserId;
    private String goodsNo;
    /**
     * Attached to every text message; it is -1 when the intent has no goods_id.
     */
    private int goodsId;
    private String itemUrl;
    private String orderNum;
    ImageButton moreButton;
    Button sendButton;
    View morePanel;
    /**
     * Target file for the camera shot. It is kept in the saved state because the activity can be
     * recreated while the camera app is in front.
     */
    private File imageFile;
    Handler handler = new ChatHandler(this);

    /**
     * Turns a picked image Uri into a file path. When the content resolver returns a cursor the
     * path comes from it; otherwise the Uri's own path is checked as a file. Either failure shows
     * a centred toast and sends nothing.
     */
    private void sendImageFromUri(Uri uri) {
        Cursor c = this.getContentResolver().query(uri, null, null,
                null, null);
        String notFountText = this.getResources().getString(R.string.cant_find_pictures);
        if (c != null) {
            // An empty cursor, a missing "_data" column, a path of null, or the literal string
            // "null" is treated as a missing picture.
            int columnIndex = c.getColumnIndex("_data");
            String picturePath = c.moveToFirst() && columnIndex != -1 ? c.getString(columnIndex) : null;
            // The cursor is closed before the path is checked, so it is released on both outcomes.
            c.close();
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(this, notFountText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            this.sendImage(picturePath);
        } else {
            // A null cursor is handled by reading the Uri path directly, which fits a file Uri.
            File file = new File(uri.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, notFountText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            this.sendImage(file.getAbsolutePath());
        }

    }

    private void sendImage(String picturePath) {
        EMMessage sendMsg = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        sendMsg.setAttribute("sender_info", this.buildSenderInfo());
        sendMsg.setAttribute("weichat",this.buildVisitorInfo());
        // The recipient is always chatName, the same name used to open the conversation.
        sendMsg.setReceipt(this.chatName);
        ImageMessageBody imgBody = new ImageMessageBody(new File(picturePath));
        sendMsg.addBody(imgBody);
        // The message enters the local conversation before the send starts; ImageSendCallback
        // receives the outcome.
        this.conversation.addMessage(sendMsg);
        EMChatManager.getInstance().sendMessage(sendMsg, new ImageSendCallback(this));
    }

    /**
     * Empty content sends nothing. Unlike text messages, the weichat object here carries ctrlType
     * "enquiry" and the rating as ctrlArgs, and has no tags and no goods_id.
     */
    private void sendRatingMessage(String content,EasyMap rating){
        if(!TextUtils.isEmpty(content)) {
            EMMessage sendMsg = EMMessage.createSendMessage(EMMessage.Type.TXT);
            sendMsg.setAttribute("sender_info", this.buildSenderInfo());
            EasyMap visitor = new EasyMap();
            // The visitor name is nickname followed by id in parentheses, so nickname "nick" with
            // id 42 becomes "nick(42)".
            visitor.chainPut("userNickname",this.getUser().getNickName()+"("+this.getUser().getId()+")");
            EasyMap weichat = EasyMap.call().chainPut("visitor",visitor).chainPut("queueName",queueName).chainPut("ctrlType","enquiry").chainPut("ctrlArgs",rating);
            sendMsg.setAttribute("weichat",new JSONObject(weichat));
            TextMessageBody txtBody = new TextMessageBody(content);
            sendMsg.addBody(txtBody);
            sendMsg.setReceipt(this.chatName);
            this.conversation.addMessage(sendMsg);
            EMChatManager.getInstance().sendMessage(sendMsg, new RatingSendCallback(this));
            // The input box is cleared even though the content came from the caller.
            inputEdit.setText("");
        }
    }

    /**
     * Empty content sends nothing. A non-null param becomes a JSON object under "msgtype", which
     * is how the opening product or order card is carried.
     */
    private void sendTextMessage(String content,EasyMap param) {
        if(!TextUtils.isEmpty(content)) {
            EMMessage sendMsg = EMMessage.createSendMessage(EMMessage.Type.TXT);
            sendMsg.setAttribute("sender_info", this.buildSenderInfo());
            sendMsg.setAttribute("weichat",this.buildVisitorInfo());
            sendMsg.setAttribute("goods_id",this.goodsId);
            TextMessageBody txtBody = new TextMessageBody(content);
            sendMsg.addBody(txtBody);
            if(param!=null) {
                JSONObject object = new JSONObject(param);
                sendMsg.setAttribute("msgtype",object);
            }
            sendMsg.setReceipt(this.chatName);
            this.conversation.addMessage(sendMsg);
            EMChatManager.getInstance().sendMessage(sendMsg, new TextSendCallback(this));
            // The input is cleared after every send from here, including the automatic opening
            // message.
            inputEdit.setText("");
        }
    }

    /**
     * Returns a JSON string, whereas buildVisitorInfo returns a JSONObject; both go in as message
     * attributes.
     */
    private String buildSenderInfo() {
        User user = this.getUser();
        EasyMap senderInfo = new EasyMap();
        senderInfo.chainPut("user_id", user.getId())
                  .chainPut("nickname", user.getNickName())
                  .chainPut("head_url", user.getHeadUrl());
        return JsonUtil.toJson(senderInfo);
    }

    private JSONObject buildVisitorInfo(){
        EasyMap visitor = new EasyMap();
        visitor.chainPut("userNickname",this.getUser().getNickName()+"("+this.getUser().getId()+")");
        // VIP users get a tags list holding "vip1"; other users get no tags key at all.
        if(this.getUser().isVip()){
            List<String> tags = new ArrayList<>();
            tags.add("vip1");
            visitor.chainPut("tags",tags);
        }
        EasyMap weichat = EasyMap.call().chainPut("visitor",visitor).chainPut("queueName",queueName);
        return new JSONObject(weichat);
    }

    private void initConversation() {
        // The unread count is reset as soon as the conversation opens, and the adapter is given
        // the list of all messages from the conversation.
        this.conversation = EMChatManager.getInstance().getConversation(this.chatName);
        this.conversation.resetUnreadMsgCount();
        this.messages = this.conversation.getAllMessages();
        this.adapter = new ChatAdapter(this.messages, this.chatName, this.avatarUrl, this.myAvatarUrl,this.getIntent().getStringExtra("nickName"));
        this.messageList.setAdapter(this.adapter);
        this.messageList.getLayoutManager().d(this.messages.size() - 1);
    }

    /**
     * Reloads the message list from the conversation, notifies the adapter and moves to the last
     * message; RefreshTask is started from onEvent when a new message arrives from chatName.
     */
    final void refreshMessages(){
        this.messages = this.conversation.getAllMessages();
        for(int i=0;i<this.messages.size();i++){
            this.conversation.getMessage(i);
        }
        this.adapter.c();
        this.messageList.getLayoutManager().d(this.messages.size() - 1);
    }

    public void openImagePicker(){
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }else {
            intent = new Intent(
                    Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, 17);
    }

    /**
     * The photo is named from the user id and the current time. Its parent folders are created
     * before the camera is asked to write there, and request code 18 is matched in
     * onActivityResult.
     */
    public void openCamera(){
        if (PriceFormatter.isSdCardAvailable()) {
            this.imageFile = new File(PathUtil.getInstance().getImagePath(),UserManager.getUser(this).getId() + System.currentTimeMillis()+ ".jpg");
            this.imageFile.getParentFile().mkdirs();
            startActivityForResult(
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.imageFile)),18);
        }else{
            // Without storage only a toast is shown and no camera intent is started.
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_chat);
        // Restores the camera target after recreation, so a result for request 18 can still find
        // the file.
        if (savedInstanceState != null && savedInstanceState.getString("imageFile") != null) {
            this.imageFile = new File(savedInstanceState.getString("imageFile"));
        }
        this.setTitle(this.getIntent().getStringExtra("nickName"));
        this.queueName = this.getIntent().getStringExtra("queueName");
        this.chatName = this.getIntent().getStringExtra("chatName");
        this.avatarUrl = this.getIntent().getStringExtra("head");
        this.orderTitle = this.getIntent().getStringExtra("order_title");
        this.orderPic = this.getIntent().getStringExtra("order_pic");
        this.orderPrice = this.getIntent().getStringExtra("order_price");
        this.orderId = this.getIntent().getIntExtra("order_id",0);
        this.orderUserId = this.getIntent().getIntExtra("order_uid",0);
        this.messageType = this.getIntent().getStringExtra("message_type");
        this.goodsId = this.getIntent().getIntExtra("goods_id",-1);
        this.goodsNo = this.getIntent().getStringExtra("goods_no");
        this.itemUrl = this.getIntent().getStringExtra("item_url");
        this.orderNum = this.getIntent().getStringExtra("order_num");
        this.myAvatarUrl = UserManager.getUser(this).getHeadUrl();
        this.morePanel = this.findViewById(R.id.chat_more);
        this.photoButton = (ImageView)this.findViewById(R.id.chat_photo);
        this.photoButton.setOnClickListener(this);
        this.cameraButton = (ImageView)this.findViewById(R.id.chat_camera);
        this.cameraButton.setOnClickListener(this);
        this.messageList = (RecyclerView)this.findViewById(R.id.chat_recycler);
        this.messageList.setLayoutManager(new LinearLayoutManager(this));
        this.moreButton = (ImageButton)this.findViewById(R.id.chat_send_more);
        this.moreButton.setOnClickListener(this);
        this.sendButton = (Button)this.findViewById(R.id.chat_send_text);
        this.sendButton.setOnClickListener(this);
        this.inputEdit = (EditText)this.findViewById(R.id.chat_edit);
        this.inputEdit.addTextChangedListener(new InputWatcher(this));
        // The conversation must be set up before the opening message below, because
        // sendTextMessage adds to it.
        this.initConversation();
        // A message_type sends a card whose fields sit under "track" in msgtype, with the order
        // title plus "." as the body; without one, a non-empty goods_no is sent as plain text.
        if(!TextUtils.isEmpty(this.messageType)){
            EasyMap params = new EasyMap();
            params.put("img_url",this.orderPic);
            params.put("price",this.orderPrice);
            params.put("desc",this.orderTitle);
            if(this.messageType.equals("track")) {
                params.put("title","我正在看商品:");
            }else{
                params.put("title","我正在看订单:");
                params.put("order_title","订单号:"+this.orderNum);
            }
            params.put("item_url",this.itemUrl);
            params.put("order_id",this.orderId);
            params.put("order_uid",this.orderUserId);
            // The card travels as {"track": params} in the msgtype attribute.
            sendTextMessage(this.orderTitle+".", EasyMap.call().chainPut("track",params));
        }else if(!TextUtils.isEmpty(this.goodsNo)){
            sendTextMessage(this.goodsNo,null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The more panel is closed whatever the result.
        this.morePanel.setVisibility(View.GONE);
        // Request 17 is the gallery picker and 18 is the camera. For the camera, success is judged
        // only by the target file existing, because no Uri comes back when EXTRA_OUTPUT is given.
        if (requestCode == 17) {
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null)
                    sendImageFromUri(selectedImage);
            }
        } else if (requestCode == 18) {
            if (this.imageFile != null && this.imageFile.exists()){
                this.sendImage(this.imageFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.chat_send_more:
                if(this.morePanel.getVisibility()== View.GONE){
                    this.morePanel.setVisibility(View.VISIBLE);
                }else{
                    this.morePanel.setVisibility(View.GONE);
                }
                break;
            case R.id.chat_send_text:
                this.sendTextMessage(this.inputEdit.getText().toString(),null);
                break;
            case R.id.chat_photo:
                this.openImagePicker();
                break;
            case R.id.chat_camera:
                this.openCamera();
                break;
            case R.id.chat_evaluate:
                // The tag of the evaluate view is passed on as data, and onEvaluated casts it to a
                // JSONObject.
                EvaluateDialog.create(this,this.avatarUrl,v.getTag(),this).show();
                break;
        }
    }

    /**
     * No network request is sent from this screen, so nothing is handled here.
     */
    @Override
    public void updateUI(Object data, int requestCode, int resultCode) {

    }

    @Override
    public void onEvent(EMNotifierEvent event) {

        // Messages from the open chat refresh the list and use the chat notifier. Messages from
        // anyone else only use the notifier for other chats.
        switch (event.getEvent()) {
            case EventNewMessage:
                AppLogger.log("chat  new message");
                EMMessage message = (EMMessage) event.getData();
                if(message.getFrom().equals(this.chatName)){
                    RefreshTask task = new RefreshTask(this);
                    task.start();
                    ChatNotifier.getInstance(this).getHelper().notifyChat(message);
                }else{
                    ChatNotifier.getInstance(this).getHelper().notifyOther(message);
                }
                break;
            case EventOfflineMessage:
                AppLogger.log("offline");
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onStop, so events arrive only while
        // the screen is shown.
        EMChatManager.getInstance().registerEventListener(this,new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.imageFile != null) {
            outState.putString("imageFile", this.imageFile.getAbsolutePath());
        }
    }

    @Override
    public void onEvaluated(EvaluateDialog alert, int stars, String content, Object data) {
        alert.dismiss();
        // data must be a JSONObject holding inviteId and serviceSessionId. If either is missing, a
        // JSONException is printed and no rating message is sent.
        JSONObject object = (JSONObject)data;
        try {
            // The star count is sent as text in summary, so 4 stars becomes "4", and the dialog
            // text is sent as detail.
            sendRatingMessage("用户已评分",EasyMap.call().chainPut("inviteId",object.getString("inviteId")).chainPut("serviceSessionId",object.getString("serviceSessionId")).chainPut("detail",content).chainPut("summary",String.valueOf(stars)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
