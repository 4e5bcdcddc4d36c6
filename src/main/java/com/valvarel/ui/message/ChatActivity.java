package com.valvarel.ui.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.PathUtil;
import com.valvarel.R;
import com.valvarel.adapter.ChatMessageAdapter;
import com.valvarel.model.User;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ChatManager;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.view.StarRatingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one Easemob conversation, keyed by chatName. It sends text, image and rating
 * ("enquiry") messages and redraws the list when a message from chatName arrives.
 */
public class ChatActivity extends BaseActivity implements EMEventListener, StarRatingDialog.RatingListener {
    private String queueName;
    private String goodsNo;
    private int goodsId;
    private String itemUrl;
    private String orderTitle;
    private String orderPic;
    private String orderPrice;
    private int orderId;
    private int orderUid;
    private String messageType;
    private String orderNum;

    private String chatName;
    private String chatHead;
    private String myHeadUrl;
    private EMConversation conversation;
    private List<EMMessage> messages;
    private RecyclerView recyclerView;
    private ChatMessageAdapter adapter;
    private EditText editText;
    private File cameraFile;
    private View moreLayout;
    private ImageButton sendMoreButton;
    private Button sendTextButton;
    private ImageView photoButton;
    private ImageView cameraButton;

    /**
     * Runs on the main thread, so what=0 is the one safe way for SDK callbacks and worker threads
     * to redraw the list.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshMessages();
                    break;
            }
        }
    };


    /**
     * The gallery can return a content Uri, which has a MediaStore DATA column, or a file Uri, for
     * which query returns null and getPath is the file path. Both branches must give a path before
     * sendImage.
     */
    private void sendImageFromUri(Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        String picturePath;
        if (cursor != null) {
            // An empty cursor or a missing DATA column leaves picturePath null.
            picturePath = null;
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && columnIndex != -1) {
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();

            // The literal "null" is checked too, because some providers store that text in the
            // DATA column in place of a real null.
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(this, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            picturePath = file.getAbsolutePath();
        }
        sendImage(picturePath);
    }

    /**
     * The message is added to the local conversation before sending, so it shows in the list at
     * once. onSuccess only redraws the list.
     */
    private void sendImage(String path) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        // These attributes go on image, text and enquiry messages. sender_info is a JSON string,
        // while weichat is a JSONObject.
        message.setAttribute("sender_info", buildSenderInfo());
        message.setAttribute("weichat", buildWeichatInfo());
        message.setReceipt(chatName);
        ImageMessageBody body = new ImageMessageBody(new File(path));
        message.addBody(body);
        conversation.addMessage(message);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Posting from a new thread still reaches the main-thread handler, so the
                        // redraw always happens on the UI thread.
                        new Thread() {
                            public void run() {
                                handler.sendEmptyMessage(0);
                            }
                        }.start();
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                runOnUiThread(new Runnable() {

                    @SuppressLint("ShowToast")
                    @Override
                    public void run() {
                        // The toast says "send failed". The duration 0 equals Toast.LENGTH_SHORT.
                        Toast.makeText(ChatActivity.this, "发送失败", 0).show();
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send_text:
                sendTextMessage(editText.getText().toString(), null);
                break;
            case R.id.chat_send_more:
                // Toggles the photo/camera panel. onTextChanged hides it again once text is typed.
                moreLayout.setVisibility(moreLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.chat_photo:
                openGallery();
                break;
            case R.id.chat_camera:
                openCamera();
                break;
            case R.id.chat_evaluate:
                // The view's tag is passed through the dialog and comes back in onRatingSubmitted.
                // It must be a JSONObject with inviteId and serviceSessionId.
                StarRatingDialog.create(this, chatHead, v.getTag(), this).show();
                break;
        }
    }

    /**
     * Sends a rating back to the service queue. Unlike buildWeichatInfo, the weichat payload here
     * has ctrlType "enquiry" and ctrlArgs, and never any vip tags. Empty content sends nothing.
     */
    private void sendEnquiryMessage(String content, EasyMap ctrlArgs) {
        if (!TextUtils.isEmpty(content)) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.setAttribute("sender_info", buildSenderInfo());

            EasyMap user = new EasyMap();
            user.chainPut("userNickname", getCurrentUser().getNickName() + "(" + getCurrentUser().getId() + ")");

            EasyMap map = EasyMap.call().chainPut("visitor", user)
                    .chainPut("queueName", queueName)
                    .chainPut("ctrlType", "enquiry")
                    .chainPut("ctrlArgs", ctrlArgs);
            JSONObject weichatInfo = new JSONObject(map);

            message.setAttribute("weichat", weichatInfo);
            TextMessageBody body = new TextMessageBody(content);
            message.addBody(body);
            message.setReceipt(chatName);
            conversation.addMessage(message);
            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            new Thread() {
                                public void run() {
                                    handler.sendEmptyMessage(0);
                                }
                            }.start();
                        }
                    });
                }

                @Override
                public void onProgress(int arg0, String arg1) {

                }

                @Override
                public void onError(int arg0, String arg1) {
                    runOnUiThread(new Runnable() {
                        @SuppressLint("ShowToast")
                        @Override
                        public void run() {
                            Toast.makeText(ChatActivity.this, "发送失败", 0).show();
                        }
                    });
                }
            });
            // The input box is cleared right after the send is queued, without waiting for
            // success. A failed message keeps its place in the conversation.
            editText.setText("");
        }
    }

    /**
     * Empty or null content sends nothing. msgYype, when non-null, is attached as a JSON "msgtype"
     * attribute, as used for the goods or order card.
     */
    private void sendTextMessage(String content, EasyMap msgYype) {
        if (!TextUtils.isEmpty(content)) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.setAttribute("sender_info", buildSenderInfo());
            message.setAttribute("weichat", buildWeichatInfo());
            // goods_id is -1 when the intent did not carry one (see mainCode).
            message.setAttribute("goods_id", goodsId);
            TextMessageBody body = new TextMessageBody(content);
            message.addBody(body);
            if (msgYype != null) {
                message.setAttribute("msgtype", new JSONObject(msgYype));
            }
            message.setReceipt(chatName);
            conversation.addMessage(message);
            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            new Thread() {
                                public void run() {
                                    handler.sendEmptyMessage(0);
                                }
                            }.start();
                        }
                    });
                }

                @Override
                public void onProgress(int arg0, String arg1) {

                }

                @Override
                public void onError(int arg0, String arg1) {
                    runOnUiThread(new Runnable() {
                        @SuppressLint("ShowToast")
                        @Override
                        public void run() {
                            Toast.makeText(ChatActivity.this, "发送失败", 0).show();
                        }
                    });
                }
            });
            editText.setText("");
        }
    }

    /**
     * Example output: {"user_id":12,"nickname":"Ann","head_url":"..."}, built from the current
     * user.
     */
    private String buildSenderInfo() {
        User user = getCurrentUser();
        EasyMap senderInfo = new EasyMap();
        senderInfo.chainPut("user_id", user.getId())
                .chainPut("nickname", user.getNickName())
                .chainPut("head_url", user.getHeadUrl());
        return JsonUtils.mapToJson(senderInfo);
    }

    private JSONObject buildWeichatInfo() {
        EasyMap user = new EasyMap();
        // The nickname is written as "name(id)", e.g. "Ann(12)".
        user.chainPut("userNickname", getCurrentUser().getNickName() + "(" + getCurrentUser().getId() + ")");
        // The "tags" key is only present for VIP users.
        if (getCurrentUser().isVip()) {
            ArrayList<Object> tagObjects = new ArrayList<>();
            tagObjects.add("vip1");
            user.chainPut("tags", tagObjects);
        }

        EasyMap map = EasyMap.call().chainPut("visitor", user)
                .chainPut("queueName", queueName);
        return new JSONObject(map);
    }

    /**
     * Must run before any send, because the send methods and refreshMessages use conversation and
     * adapter.
     */
    private void loadConversation() {
        conversation = EMChatManager.getInstance().getConversation(chatName);
        conversation.resetUnreadMsgCount();
        messages = conversation.getAllMessages();
        adapter = new ChatMessageAdapter(messages, chatName, chatHead, myHeadUrl, getIntent().getStringExtra("nickName"));
        recyclerView.setAdapter(adapter);
        // For an empty conversation this passes -1.
        recyclerView.getLayoutManager().scrollToPosition(messages.size() - 1);
    }

    private void refreshMessages() {
        // The list is fetched again each time. The adapter keeps the list it was built with in
        // loadConversation, so the two stay in step only if getAllMessages returns that same list.
        messages = conversation.getAllMessages();
        // fetch every message of the conversation once
        for (int i = 0; i < messages.size(); i++) {
            conversation.getMessage(i);
        }

        adapter.notifyDataSetChanged();
        recyclerView.getLayoutManager().scrollToPosition(messages.size() - 1);
    }

    /**
     * Reads the chat and order extras, wires the input bar and loads history. If message_type or
     * goods_no is given, one text message is sent automatically each time this runs.
     */
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat);
        // The camera may outlive this instance; the file it writes to is kept across recreation.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }
        setTitle(getIntent().getStringExtra("nickName"));

        queueName = getIntent().getStringExtra("queueName");
        chatName = getIntent().getStringExtra("chatName");
        chatHead = getIntent().getStringExtra("head");
        orderTitle = getIntent().getStringExtra("order_title");
        orderPic = getIntent().getStringExtra("order_pic");
        orderPrice = getIntent().getStringExtra("order_price");
        orderId = getIntent().getIntExtra("order_id", 0);
        orderUid = getIntent().getIntExtra("order_uid", 0);
        messageType = getIntent().getStringExtra("message_type");
        goodsId = getIntent().getIntExtra("goods_id", -1);
        goodsNo = getIntent().getStringExtra("goods_no");
        itemUrl = getIntent().getStringExtra("item_url");
        orderNum = getIntent().getStringExtra("order_num");

        myHeadUrl = SharedPrefs.getUser(this).getHeadUrl();

        moreLayout = findViewById(R.id.chat_more);
        photoButton = (ImageView) findViewById(R.id.chat_photo);
        photoButton.setOnClickListener(this);
        cameraButton = (ImageView) findViewById(R.id.chat_camera);
        cameraButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.chat_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        sendMoreButton = (ImageButton) findViewById(R.id.chat_send_more);
        sendMoreButton.setOnClickListener(this);
        sendTextButton = (Button) findViewById(R.id.chat_send_text);
        sendTextButton.setOnClickListener(this);
        editText = (EditText) findViewById(R.id.chat_edit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    sendMoreButton.setVisibility(View.GONE);
                    sendTextButton.setVisibility(View.VISIBLE);
                    moreLayout.setVisibility(View.GONE);
                } else {
                    sendMoreButton.setVisibility(View.VISIBLE);
                    sendTextButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loadConversation();

        // A non-empty message_type takes priority over goods_no. "track" means "viewing goods" and
        // "weight" means "question about weight". Any other value builds an order card with key
        // order_title set to "Order no.: " plus orderNum.
        if (!TextUtils.isEmpty(messageType)) {
            EasyMap track = new EasyMap();
            track.put("img_url", orderPic);
            track.put("price", orderPrice);
            track.put("desc", orderTitle);

            String titleKey = "title";
            String titleValue = "";
            if (messageType.equals("track")) {
                titleValue = "我正在看商品:";
            } else if (messageType.equals("weight")) {
                titleValue = "重量有疑问:";
            } else {
                track.put("title", "我正在看订单:");
                titleKey = "order_title";
                titleValue = "订单号:" + orderNum;
            }
            track.put(titleKey, titleValue);

            track.put("item_url", itemUrl);
            track.put("order_id", orderId);
            track.put("order_uid", orderUid);

            // The body text is the order title followed by a period. The card data goes in
            // msgtype.track.
            sendTextMessage(orderTitle + ".", EasyMap.call().chainPut("track", track));
        } else if (!TextUtils.isEmpty(goodsNo)) {
            sendTextMessage(goodsNo, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        moreLayout.setVisibility(View.GONE);
        // 17 is the gallery request and 18 the camera request; they must match openGallery and
        // openCamera. The panel is hidden whatever the result.
        if (requestCode == 17) {
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    sendImageFromUri(selectedImage);
                }
            }
        } else if (requestCode == 18) {
            // Checking the file, not data, works because with EXTRA_OUTPUT the camera writes to
            // cameraFile and may return null data. A cancelled capture leaves no file behind.
            if (cameraFile != null && cameraFile.exists())
                sendImage(cameraFile.getAbsolutePath());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    public void openGallery() {
        Intent intent;
        // Below API 19, GET_CONTENT is used for images. From API 19, PICK on MediaStore is used,
        // which returns a content Uri that sendImageFromUri can resolve.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, 17);
    }

    /*
      * 从相机获取
      */
    public void openCamera() {
        if (!CommonUtils.isExternalStorageMounted()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
            return;
        }

        // The file name is the user id followed by the current millis, e.g. "12" + "1700000000000"
        // + ".jpg".
        cameraFile = new File(PathUtil.getInstance().getImagePath(), SharedPrefs.getUser(this).getId()
                + System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(cameraFile)), 18);
    }

    @Override
    public void updateUI(Object data, int whichApi, int offset) {

    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage:
                EasyLog.logDebug("chat  new message");
                EMMessage emMessage = (EMMessage) event.getData();
                // Only messages from this chat redraw the list. Others raise a normal
                // notification.
                if (emMessage.getFrom().equals(chatName)) {
                    new Thread() {
                        public void run() {
                            handler.sendEmptyMessage(0);
                        }
                    }.start();
                    ChatManager.getInstance(this).getNotificationProvider().notifyCurrentChatMessage(emMessage);
                } else {
                    ChatManager.getInstance(this).getNotificationProvider().notifyNewMessage(emMessage);
                }
                break;
            case EventOfflineMessage:
                EasyLog.logDebug("offline");

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onStop. Between onPause and onStop, events
        // still arrive.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onStop();
    }

    @Override
    public void onRatingSubmitted(StarRatingDialog d, int rating, String feedback, Object tag) {
        // The tag is cast to JSONObject without a check. A missing inviteId or serviceSessionId
        // throws JSONException, which is only logged, and no message is sent.
        d.dismiss();
        JSONObject data = (JSONObject) tag;
        try {
            sendEnquiryMessage("用户已评分", EasyMap.call().chainPut("inviteId", data.getString("inviteId"))
                    .chainPut("serviceSessionId", data.getString("serviceSessionId"))
                    .chainPut("detail", feedback)
                    .chainPut("summary", String.valueOf(rating)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
