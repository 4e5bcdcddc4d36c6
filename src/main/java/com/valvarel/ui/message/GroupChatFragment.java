/*
 * Runs the assistant group chat screen. It checks for a stored user and a logged-in chat client,
 * then requests VIP and assistant info; updateUI uses the reply to choose the open, closed,
 * welcome or timeout panel and to store the group id. refreshMessages reloads that group's
 * conversation into the shared messages list shown by the adapter. Text, voice and image sends add
 * the message to the conversation first and, on success, post message 0 to messageHandler so the
 * list is rebuilt. Pull-to-refresh posts message 2, which pages older messages from the local
 * store. The conversation field is assigned only in refreshMessages, so every send depends on it
 * having run with a logged-in client and a non-empty group id.
 */
package com.valvarel.ui.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.valvarel.R;
import com.valvarel.adapter.AudioPlayManager;
import com.valvarel.adapter.ChatMessageAdapter2;
import com.valvarel.adapter.ExpressionAdapter;
import com.valvarel.adapter.ViewListPagerAdapter;
import com.valvarel.model.AssistantInfo;
import com.valvarel.model.ChatUser;
import com.valvarel.model.User;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.user.vip.VIPPayActivity;
import com.valvarel.ui.user.vip.VipHelpActivity;
import com.valvarel.util.ChatManager;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.SmileUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.ExpandGridView;
import com.valvarel.view.LoginPromptPopup;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GroupChatFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * This list is never reassigned. refreshMessages and history paging clear it and refill it in
     * place, then notify the adapter that received this same list object.
     */
    private List<EMMessage> messages = new ArrayList<>();
    private ChatMessageAdapter2 chatAdapter;
    /**
     * animating works as a gate: true means no panel animation is running. showPanel and hidePanel
     * do nothing while it is false, and onAnimationEnd sets it back to true. hasMoreHistory turns
     * false once a history page comes back short or empty; after that, pull-to-refresh only stops
     * the spinner.
     */
    private boolean animating = true, hasMoreHistory = true, pendingRefresh = false;
    private View rootView, editBody, timeoutView, closeView, welcomeView, timeoutBody, welcomeBody, footView, openView;
    private BaseActivity activity;
    private TextView titleText, timeoutTip, recordingHint, closeButton, openButton;
    private User user;
    private List<String> emojiNames;
    private ImageView photoButton, cameraButton, voiceButton, micImage;
    private ImageButton sendMoreButton;
    private Button sendTextButton;
    private TextView speakButton;
    private View moreView, recordingView, emoticonsButton, expressionView;
    private VoiceRecorder voiceRecorder;
    public String sessionTag;
    private String groupId;
    private RecyclerView chatRecycler;
    private SwipeRefreshLayout swipeRefresh;
    private ViewPager expressionPager;
    private Drawable[] micFrames;
    private EMConversation conversation;
    /**
     * This is the page size for older history. A page shorter than this ends paging. For example,
     * asking for 20 and getting 13 sets hasMoreHistory to false.
     */
    private int historyPageSize = 20;
    /**
     * This is the target file for a camera capture. takePhoto sets it, and onActivityResult reads
     * it for request code 18.
     */
    private File photoFile;

    public GroupChatFragment() {
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // checkLoginAndVip runs before inflation, so the panel views are still null here. It
        // guards them with null checks, and its server reply is handled later in updateUI.
        activity = (BaseActivity) getActivity();
        checkLoginAndVip(getActivity());
        rootView = inflater.inflate(R.layout.fragment_chat_group, container, false);
        rootView.findViewById(R.id.chat_back).setOnClickListener(this);
        rootView.findViewById(R.id.txt_help).setOnClickListener(this);
        openView = rootView.findViewById(R.id.chat_open);
        openView.setOnClickListener(this);
        closeView = rootView.findViewById(R.id.chat_close);
        closeView.setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.txt_guanjia)).setText(String.format("%s管家", getString(R.string.app_name)));
        openButton = (TextView) rootView.findViewById(R.id.chat_open_btn);
        openButton.setOnClickListener(this);
        closeButton = (TextView) rootView.findViewById(R.id.chat_close_btn);
        closeButton.setOnClickListener(this);
        welcomeView = rootView.findViewById(R.id.chat_welcome);
        welcomeBody = rootView.findViewById(R.id.chat_welcome_body);
        welcomeView.setOnClickListener(this);
        timeoutView = rootView.findViewById(R.id.chat_timeout);
        timeoutBody = rootView.findViewById(R.id.chat_timeout_body);
        timeoutTip = (TextView) rootView.findViewById(R.id.chat_timeout_tip);
        timeoutView.setOnClickListener(this);

        expressionView = rootView.findViewById(R.id.chat_expression);
        emoticonsButton = rootView.findViewById(R.id.chat_emoticons);
        emoticonsButton.setOnClickListener(this);
        chatRecycler = (RecyclerView) rootView.findViewById(R.id.chat_recycler);
        chatRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Touching the message list closes the more panel and the emoji panel and deselects the
        // emoji button. Returning false lets the RecyclerView still scroll.
        chatRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                moreView.setVisibility(View.GONE);
                expressionView.setVisibility(View.GONE);
                emoticonsButton.setSelected(false);
                return false;
            }
        });
        footView = rootView.findViewById(R.id.chat_foot);
        editBody = rootView.findViewById(R.id.chat_edit_body);
        expressionPager = (ViewPager) rootView.findViewById(R.id.chat_expression_pager);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.chat_swipe);
        swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        moreView = rootView.findViewById(R.id.chat_more);
        recordingView = rootView.findViewById(R.id.recording_container);
        micImage = (ImageView) rootView.findViewById(R.id.mic_image);
        recordingHint = (TextView) rootView.findViewById(R.id.recording_hint);
        titleText = (TextView) rootView.findViewById(R.id.chat_title);
        photoButton = (ImageView) rootView.findViewById(R.id.chat_photo);
        photoButton.setOnClickListener(this);
        cameraButton = (ImageView) rootView.findViewById(R.id.chat_camera);
        cameraButton.setOnClickListener(this);
        sendMoreButton = (ImageButton) rootView.findViewById(R.id.chat_send_more);
        sendMoreButton.setOnClickListener(this);
        sendTextButton = (Button) rootView.findViewById(R.id.chat_send_text);
        sendTextButton.setOnClickListener(this);
        voiceButton = (ImageView) rootView.findViewById(R.id.chat_voice);
        voiceButton.setOnClickListener(this);
        speakButton = (TextView) rootView.findViewById(R.id.chat_speak);
        speakButton.setOnTouchListener(new VoiceTouchListener());
        inputEdit = (EditText) rootView.findViewById(R.id.chat_edit);
        // Any text in the input swaps the more button for the send button and closes the more
        // panel. Clearing the input brings the more button back.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence)) {
                    sendMoreButton.setVisibility(View.GONE);
                    sendTextButton.setVisibility(View.VISIBLE);
                    moreView.setVisibility(View.GONE);
                } else {
                    sendMoreButton.setVisibility(View.VISIBLE);
                    sendTextButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // micHandler treats each message's what value as an index into micFrames, so with 14
        // frames that value must be 0 to 13.
        voiceRecorder = new VoiceRecorder(micHandler);
        user = SharedPrefs.getUser(getActivity());
        micFrames = new Drawable[]{
                activity.getResources().getDrawable(R.drawable.record_animate_01),
                activity.getResources().getDrawable(R.drawable.record_animate_02),
                activity.getResources().getDrawable(R.drawable.record_animate_03),
                activity.getResources().getDrawable(R.drawable.record_animate_04),
                activity.getResources().getDrawable(R.drawable.record_animate_05),
                activity.getResources().getDrawable(R.drawable.record_animate_06),
                activity.getResources().getDrawable(R.drawable.record_animate_07),
                activity.getResources().getDrawable(R.drawable.record_animate_08),
                activity.getResources().getDrawable(R.drawable.record_animate_09),
                activity.getResources().getDrawable(R.drawable.record_animate_10),
                activity.getResources().getDrawable(R.drawable.record_animate_11),
                activity.getResources().getDrawable(R.drawable.record_animate_12),
                activity.getResources().getDrawable(R.drawable.record_animate_13),
                activity.getResources().getDrawable(R.drawable.record_animate_14)
        };

        // createEmojiNames produces the 35 names ee_1 to ee_35. Page 1 gets the first 20 and page
        // 2 the remaining 15, and createExpressionPage adds a delete key to each page.
        emojiNames = createEmojiNames(35);
        List<View> views = new ArrayList<>();
        View view1 = createExpressionPage(1), view2 = createExpressionPage(2);
        views.add(view1);
        views.add(view2);
        expressionPager.setAdapter(new ViewListPagerAdapter(views));
        editBody.requestFocus();

        // Both VIP panels stay hidden until updateUI decides. With no stored user, the open panel
        // shows at once, since no VIP reply will arrive.
        openView.setVisibility(View.GONE);
        closeView.setVisibility(View.GONE);
        if (user == null) {
            openView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    private EditText inputEdit;

    @Override
    public void onClick(View view) {
        // Any click first logs the chat client in again when a user is stored but the client is
        // logged out. This lets later sends and refreshes find a session.
        if (SharedPrefs.hasUser(getActivity()) && !ChatManager.getInstance(getActivity()).isLoggedIn()) {
            ChatManager.getInstance(getActivity()).login();
        }
        switch (view.getId()) {
            // Both the closed-state button and the open button lead to the pay screen with vip_pay
            // set. The open button shows a login prompt instead when no user is stored.
            case R.id.chat_close_btn:
                go(new Intent(getActivity(), VIPPayActivity.class).putExtra("vip_pay", true));
                break;
            case R.id.chat_open_btn:
                if (getUser() != null) {
                    Intent intent = new Intent(getActivity(), VIPPayActivity.class);
                    intent.putExtra("vip_pay", true);
                    go(intent);
                } else {
                    LoginPromptPopup promptPopup = new LoginPromptPopup(getActivity());
                    promptPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                }

                break;
            case R.id.chat_back:
                getActivity().finish();
                break;
            case R.id.chat_photo:
                openImagePicker();
                break;
            case R.id.chat_send_text:
                sendTextMessage(inputEdit.getText().toString());
                break;
            case R.id.chat_send_more:
                if (moreView.getVisibility() == View.GONE) {
                    moreView.setVisibility(View.VISIBLE);
                    emoticonsButton.setSelected(false);
                    expressionView.setVisibility(View.GONE);
                } else {
                    moreView.setVisibility(View.GONE);
                }
                break;
            case R.id.chat_camera:
                takePhoto();
                break;
            case R.id.chat_voice:
                // This toggles between hold-to-talk mode, where the speak button replaces the text
                // box, and typing mode. Emoji input is ignored in hold-to-talk mode.
                voiceButton.setSelected(!voiceButton.isSelected());
                if (voiceButton.isSelected()) {
                    speakButton.setVisibility(View.VISIBLE);
                    editBody.setVisibility(View.GONE);
                } else {
                    speakButton.setVisibility(View.GONE);
                    editBody.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.chat_emoticons:
                // The emoji panel and the more panel are kept exclusive: opening one hides the
                // other, and opening the more panel also deselects this button.
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    expressionView.setVisibility(View.VISIBLE);
                    moreView.setVisibility(View.GONE);
                } else {
                    expressionView.setVisibility(View.GONE);
                }
                break;
            case R.id.chat_welcome:
                // A tap anywhere on the welcome or timeout overlay slides its body out and then
                // hides the overlay.
                hidePanel(welcomeBody, welcomeView);
                break;
            case R.id.chat_timeout:
                hidePanel(timeoutBody, timeoutView);
                break;
            case R.id.txt_help:
                go(VipHelpActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the welcome and timeout overlays once they exist. Returns true whenever a user is
     * stored, even if the chat client is not logged in; in that case no request is sent. The VIP
     * info request passes this fragment, and updateUI matches its GET_USER_VIP_INFO code. With no
     * stored user it shows the open panel when present and returns false.
     */
    public boolean checkLoginAndVip(Context context) {
        if (timeoutView != null && welcomeView != null) {
            timeoutView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.GONE);
        }

        if (SharedPrefs.hasUser(getActivity())) {
            if (ChatManager.getInstance(getActivity()).isLoggedIn()) {
                user = SharedPrefs.getUser(context);
                RequestManager.getInstance(getActivity()).request(HostSet.GET_USER_VIP_INFO, AssistantInfo.class, this, new EasyMap());
            }

            return true;
        } else {
            if (openView != null) {
                openView.setVisibility(View.VISIBLE);
            }
        }

        return false;
    }

    // 0：刷新消息列表；2：加载更多历史消息
    private Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 0:
                    refreshMessages();
                    break;
                case 2:
                    if (hasMoreHistory && chatAdapter != null && messages != null
                            && messages.size() > 0 && !TextUtils.isEmpty(groupId)) {
                        // The oldest shown message is the anchor for the next older page. Nothing
                        // loads when the list is empty, since there is no anchor, and the spinner
                        // just stops.
                        String firstMessageId = messages.get(0).getMsgId();
                        List<EMMessage> moreMessages = conversation
                                .loadMoreGroupMsgFromDB(firstMessageId, historyPageSize);
                        if (moreMessages.size() > 0) {
                            // The list is rebuilt from getAllMessages, which now holds the older
                            // page too. Scrolling to page size plus one keeps the view near the
                            // previous top. For example, 20 loaded messages scroll to position 21.
                            messages.clear();
                            messages.addAll(conversation.getAllMessages());
                            chatAdapter.notifyDataSetChanged();
                            chatRecycler.getLayoutManager().scrollToPosition(moreMessages.size() + 1);
                            if (moreMessages.size() != historyPageSize) {
                                hasMoreHistory = false;
                            }
                        } else {
                            hasMoreHistory = false;
                        }
                    }

                    // The spinner is stopped on every path, including when paging had already
                    // ended or nothing loaded.
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Blank input is ignored. The message is added to the local conversation before sending, so it
     * already exists when the success refresh rebuilds the list. The sender_info JSON attribute
     * carries the nickname that updateTitle reads on the other side.
     */
    private void sendTextMessage(String content) {
        if (!TextUtils.isEmpty(content)) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.setChatType(EMMessage.ChatType.GroupChat);
            message.setAttribute("sender_info", buildSenderInfo());
            TextMessageBody txtBody = new TextMessageBody(content);
            message.addBody(txtBody);
            // The recipient is the stored group id, which refreshMessages or updateUI last read or
            // saved.
            message.setReceipt(groupId);
            conversation.addMessage(message);

            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                @Override
                public void onSuccess() {
                    messageHandler.sendEmptyMessage(0);
                }

                @Override
                public void onError(int i, String s) {
                    // The callback can arrive after the fragment is detached, so the error toast
                    // is skipped when no activity is attached.
                    final Activity host = getActivity();
                    if (host == null) {
                        return;
                    }
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(host, "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });

            // The input is cleared right after the send call is issued, without waiting for its
            // result.
            inputEdit.setText("");
        }
    }

    private Handler micHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            micImage.setImageDrawable(micFrames[msg.what]);
        }
    };

    /**
     * Press starts recording after stopping any playing audio. Dragging above the button, where y
     * is below 0, switches the hint to release-to-cancel. Release above the button discards the
     * recording; release elsewhere stops it and sends when the length is positive. Returning true
     * on press claims the gesture so that move and release events reach this listener.
     */
    class VoiceTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (CommonUtils.isExternalStorageMounted()) {
                        try {
                            v.setPressed(true);
                            if (AudioPlayManager.isPlaying) {
                                AudioPlayManager.currentPlayer.stop();
                            }
                            recordingView.setVisibility(View.VISIBLE);
                            recordingHint.setText(getString(R.string.move_up_to_cancel));
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                            // When starting throws, the recording is discarded, the overlay hidden
                            // and a toast shown. Returning false then gives up the rest of the
                            // gesture.
                            voiceRecorder.startRecording(null, groupId, getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                            v.setPressed(false);
                            if (voiceRecorder != null) {
                                voiceRecorder.discardRecording();
                            }
                            recordingView.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), R.string.recoding_fail, Toast.LENGTH_SHORT).show();
                            return false;
                        }

                    } else {
                        Toast.makeText(activity, "需要SD卡", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (event.getY() < 0) {
                        recordingHint.setText(getString(R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordingView.setVisibility(View.INVISIBLE);
                    if (event.getY() < 0) {
                        voiceRecorder.discardRecording();
                    } else {
                        String recordingNoPer = getResources().getString(R.string.Recording_without_permission);
                        String recodingTimeShort = getResources().getString(R.string.The_recording_time_is_too_short);
                        String sendFailure = getResources().getString(R.string.send_failure_please);
                        try {
                            // A positive length sends the recorded file as a voice message. A
                            // length of -1011 shows the permission message, and any other
                            // non-positive value shows the too-short message.
                            int length = voiceRecorder.stopRecoding();
                            if (length > 0) {
                                sendVoiceMessage(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(groupId),
                                        Integer.toString(length), false);
                            } else if (length == -1011) {
                                Toast.makeText(getActivity(), recordingNoPer, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), recodingTimeShort, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, sendFailure, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                default:
                    // Any other action, such as a cancel, hides the overlay and discards the
                    // recording, so no partial clip is left behind.
                    recordingView.setVisibility(View.INVISIBLE);
                    if (voiceRecorder != null) {
                        voiceRecorder.discardRecording();
                    }
                    return false;
            }
        }
    }

    /**
     * Does nothing if the recorded file is missing. The length string is parsed back to an int for
     * the voice body; a non-numeric value falls into the catch and nothing is sent. The isResend
     * flag is not read here.
     */
    private void sendVoiceMessage(String filePath, String fileName, String length, boolean isResend) {
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            message.setChatType(EMMessage.ChatType.GroupChat);
            message.setAttribute("sender_info", buildSenderInfo());
            message.setReceipt(groupId);
            int len = Integer.parseInt(length);
            VoiceMessageBody body = new VoiceMessageBody(new File(
                    filePath),
                    len);
            message.addBody(body);

            conversation.addMessage(message);

            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // On success, a refresh is posted as message 0 so it runs through
                    // messageHandler rather than on the SDK callback thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new Thread() {
                                @Override
                                public void run() {
                                    messageHandler.sendEmptyMessage(0);
                                }
                            }.start();
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                    activity.runOnUiThread(new Runnable() {
                        @SuppressLint("ShowToast")
                        @Override
                        public void run() {
                            Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page 1 takes names 0 to 19 (ee_1 to ee_20) and page 2 takes index 20 to the end (ee_21 to
     * ee_35). Any other page number gets only the delete key, which is always appended last.
     */
    private View createExpressionPage(int page) {
        View view = View.inflate(getActivity(), R.layout.view_expression_gridview, null);
        ExpandGridView gridview = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<>();
        if (page == 1) {
            list.addAll(emojiNames.subList(0, 20));
        } else if (page == 2) {
            list.addAll(emojiNames.subList(20, emojiNames.size()));
        }
        list.add("delete_expression");
        final ExpressionAdapter adapter = new ExpressionAdapter(getActivity(), 1, list);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Emoji taps only act while the text input is shown. Any exception, such as a name
                // with no matching SmileUtils field, is swallowed, so the tap does nothing.
                String filename = (String) adapter.getItem(position);
                try {
                    // 文字输入框可见时，才可输入表情
                    // 按住说话可见，不让输入表情
                    if (speakButton.getVisibility() != View.VISIBLE) {

                        if (filename != "delete_expression") { // 不是删除键，显示表情
                            // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                            Class clz = Class.forName("com.valvarel.util.SmileUtils");
                            // The emoji name must match a public static field of SmileUtils. That
                            // field's string value goes to getSmiledText, and the result is
                            // appended at the end of the input.
                            Field field = clz.getField(filename);
                            inputEdit.append(SmileUtils.getSmiledText(getActivity(),
                                    (String) field.get(null)));
                        } else { // 删除文字或者表情
                            if (!TextUtils.isEmpty(inputEdit.getText())) {

                                int selectionStart = inputEdit.getSelectionStart();// 获取光标的位置
                                if (selectionStart > 0) {
                                    String body = inputEdit.getText().toString();
                                    String tempStr = body.substring(0, selectionStart);
                                    // For text "ok[abc]" with the cursor at 7, lastIndexOf finds
                                    // "[" at 2. If "[abc]" is a SmileUtils key, positions 2 to 7
                                    // are deleted; otherwise only the "]" at 6 is removed.
                                    int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                    if (i != -1) {
                                        CharSequence cs = tempStr.substring(i, selectionStart);
                                        if (SmileUtils.containsKey(cs.toString()))
                                            inputEdit.getEditableText().delete(i, selectionStart);
                                        else
                                            inputEdit.getEditableText().delete(selectionStart - 1,
                                                    selectionStart);
                                    } else {
                                        inputEdit.getEditableText().delete(selectionStart - 1,
                                                selectionStart);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        return view;
    }

    /**
     * Walks from the newest message back to the latest one not sent by the current user, comparing
     * getFrom with the user id as a string. The title uses that sender's nickname from sender_info
     * and falls back to getUserName when parsing fails. With no such message, the default title is
     * shown. The method needs user to be non-null.
     */
    private void updateTitle() {
        for (int i = messages.size() - 1; i > -1; i--) {
            if (!messages.get(i).getFrom().equals("" + this.user.getId())) {
                String senderInfoJson = "";
                try {
                    senderInfoJson = messages.get(i).getStringAttribute("sender_info");
                    ChatUser senderInfo = JsonUtils.fromJson(senderInfoJson, ChatUser.class);
                    titleText.setText(senderInfo.getNickName());
                } catch (Exception e) {
                    titleText.setText(messages.get(i).getUserName());
                }

                return;
            }
        }

        titleText.setText("管家服务");
    }

    /**
     * Serialises the current user's id, nickname and head URL into the JSON stored on every
     * outgoing message. user must be non-null.
     */
    private String buildSenderInfo() {
        EasyMap easyMap = new EasyMap();
        easyMap
                .chainPut("user_id", user.getId())
                .chainPut("nickname", user.getNickName())
                .chainPut("head_url", user.getHeadUrl());
        return JsonUtils.mapToJson(easyMap);
    }

    /**
     * Resolves a file path from the picked URI through the "_data" column. A missing row, a
     * missing column, a null value or the literal text "null" all show the not-found toast. A null
     * cursor treats the URI path as a file path and requires that file to exist.
     */
    private void loadImageFromUri(Uri uri) {
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        String st8 = getResources().getString(R.string.cant_find_pictures);
        String filePath;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex("_data");
            filePath = cursor.moveToFirst() && columnIndex != -1 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (filePath == null || filePath.equals("null")) {
                Toast toast = Toast.makeText(activity, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        } else {
            File file = new File(uri.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(activity, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            filePath = file.getAbsolutePath();
        }
        sendImageMessage(filePath);
    }

    /**
     * Follows the same pattern as the other sends: add to the conversation, send, then refresh
     * through message 0 or toast on error. Callers decide whether the path points to an existing
     * file.
     */
    private void sendImageMessage(String path) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setAttribute("sender_info", buildSenderInfo());
        message.setReceipt(groupId);
        ImageMessageBody body = new ImageMessageBody(new File(path));
        message.addBody(body);

        conversation.addMessage(message);

        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                messageHandler.sendEmptyMessage(0);
                            }
                        }.start();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {

                activity.runOnUiThread(new Runnable() {
                    @SuppressLint("ShowToast")
                    @Override
                    public void run() {
                        Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here and removal in onDestroy bound the period in which EventBus delivers
        // EventVipPaySuccess to onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * After a successful payment, rerunning the check reissues the VIP info request, so updateUI
     * can swap the closed or open panel for the chat.
     */
    public void onEventMainThread(EventVipPaySuccess event) {
        checkLoginAndVip(getActivity());
    }

    /**
     * Builds the names "ee_1" to "ee_" plus endIndex. An endIndex of 0 or less gives an empty
     * list.
     */
    public List<String> createEmojiNames(int endIndex) {
        List<String> emojiNames = new ArrayList<>();
        for (int i = 1; i <= endIndex; i++) {
            emojiNames.add("ee_" + i);
        }

        return emojiNames;
    }

    /**
     * Shows the overlay and its body, then plays the slide-in. Calls made while another panel
     * animation is running are dropped, because animating is false until the running animation
     * ends.
     */
    private void showPanel(final View panel, final View parentPanel) {

        if (animating) {
            animating = false;
            parentPanel.setVisibility(View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_top_in);
            panel.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * The body is hidden at once while the slide-out plays. The overlay is hidden only when the
     * animation ends, which also reopens the animating gate.
     */
    private void hidePanel(final View panel, final View parentPanel) {
        if (animating) {
            animating = false;
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_top_out);
            panel.startAnimation(animation);
            panel.setVisibility(View.GONE);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = true;
                    parentPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, for example after the image picker or camera
        // closes.
        refreshMessages();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh does not reload new messages; message 2 loads older history instead.
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * Reads the stored group id each time. Returns early when the chat client is logged out or no
     * group id is stored, leaving conversation as it was. The first successful run creates the
     * adapter; later runs only notify it. It then scrolls to the newest message, updates the title
     * and resets the group's unread count.
     */
    public void refreshMessages() {
        groupId = SharedPrefs.getAssistant(getActivity());
        boolean isLoggedIn = ChatManager.getInstance(getActivity()).isLoggedIn();
        if (!isLoggedIn || TextUtils.isEmpty(groupId)) {
            return;
        }

        user = SharedPrefs.getUser(getActivity());
        conversation = EMChatManager.getInstance().getConversation(groupId);
        messages.clear();
        messages.addAll(conversation.getAllMessages());
        if (chatAdapter == null) {
            chatAdapter = new ChatMessageAdapter2(this, messages);
            chatRecycler.setAdapter(chatAdapter);
        } else {
            chatAdapter.notifyDataSetChanged();
        }

        chatRecycler.getLayoutManager().scrollToPosition(messages.size() - 1);
        updateTitle();
        EMChatManager.getInstance().getConversationByType(groupId, EMConversation.EMConversationType.GroupChat)
                .resetUnreadMsgCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 17 is the gallery pick started by openImagePicker, and 18 is the capture
        // started by takePhoto. The capture is read from photoFile, which was passed as
        // EXTRA_OUTPUT, not from the returned intent, and is sent only when that file exists.
        moreView.setVisibility(View.GONE);
        if (requestCode == 17) {
            if (data != null) {
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    loadImageFromUri(selectedImageUri);
                }
            }

        } else if (requestCode == 18) {
            if (photoFile != null && photoFile.exists()) {
                sendImageMessage(photoFile.getAbsolutePath());
            }
        }
    }

    public void openImagePicker() {
        Intent intent;
        // Below API 19 a typed GET_CONTENT intent asks for any image. From API 19 on, ACTION_PICK
        // on the external images table is used. Both return under code 17.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(
                    Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        startActivityForResult(intent, 17);
    }

    public void takePhoto() {
        if (!CommonUtils.isExternalStorageMounted()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(getActivity(), st, Toast.LENGTH_SHORT).show();
        } else {
            // The file name is the user id followed by the current milliseconds and ".jpg". For
            // example, id 42 at 1000 ms gives "421000.jpg". Parent folders are created so the
            // camera can write there, and user must be non-null.
            photoFile = new File(PathUtil.getInstance().getImagePath(), user
                    .getId() + System.currentTimeMillis() + ".jpg");
            photoFile.getParentFile().mkdirs();
            startActivityForResult(
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)), 18);
        }
    }

    @Override
    public void updateUI(Object data, int method, int statusCode) {
        // Only successful replies (status 1) to the VIP info request are handled. The help label
        // shows the remaining days, and both VIP panels are reset before the status picks one.
        if (statusCode == 1 && method == HostSet.GET_USER_VIP_INFO.getCode()) {
            AssistantInfo assistantInfo = (AssistantInfo) data;
            ((TextView) rootView.findViewById(R.id.txt_help))
                    .setText("剩余"+ assistantInfo.getLastDays() +"天");
            openView.setVisibility(View.GONE);
            closeView.setVisibility(View.GONE);
            // Status 0 shows the open panel and status 4 the closed panel. Status 2 stores the
            // group id and loads messages. Any other status leaves both panels hidden.
            switch (assistantInfo.getStatus()) {
                case 0:
                    openView.setVisibility(View.VISIBLE);
                    break;
                case 2: {
                    groupId = assistantInfo.getGroupId();
                    SharedPrefs.setAssistant(getActivity(), groupId);
                    // The welcome panel shows only once, because the saved flag is set right away.
                    // On later visits the timeout panel shows instead, with the user's nickname
                    // and the server tip, whenever isWork is false.
                    if (!SharedPrefs.isAssistantWelcomeShown(getActivity())) {
                        showPanel(welcomeBody, welcomeView);
                        SharedPrefs.setAssistantWelcomeShown(getActivity(), true);
                    } else {
                        if (!assistantInfo.isWork()) {
                            String fullTimeoutText = String
                                    .format(getResources().getString(R.string.chat_timeout_text2),
                                            user.getNickName());
                            ((TextView) rootView.findViewById(R.id.chat_timeout_content)).setText(fullTimeoutText);
                            timeoutTip.setText(
                                    getResources().getString(R.string.chat_timeout_text3) + assistantInfo.getTip());
                            showPanel(timeoutBody, timeoutView);
                        }
                    }

                    refreshMessages();
                    break;
                }
                case 4:
                    closeView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
