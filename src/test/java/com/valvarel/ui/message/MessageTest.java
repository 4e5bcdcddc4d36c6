/*
 * Robolectric tests of messaging: the message home with its unread counts, the notice lists, the
 * customer-service chat and the assistant group chat. openTab logs the user in to the app, then to
 * the chat through ChatManager, then builds MainActivity, so each tab loads with both sessions in
 * place. serviceSays hands messages straight to the chat manager as received ones, and unread
 * counts unread entries in backend.data to check what the screens marked read. The row helper
 * forces a layout, because Robolectric does not lay out these lists by itself and
 * findViewByPosition needs laid-out children.
 */
package com.valvarel.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.google.gson.JsonElement;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.adapter.AudioPlayManager;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.common.ShowPhotosActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.ChatManager;
import com.valvarel.util.base.SharedPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MessageTest extends AppTest {

    /** Logs the user in (app and chat) and opens the mine tab. */
    private static MainActivity mine(String phone) {
        return openTab(phone, R.id.tab_mine);
    }

    /** Logs the user in (app and chat) and opens the assistant tab. */
    private static MainActivity assistantTab(String phone) {
        return openTab(phone, R.id.tab_assistant);
    }

    /**
     * Order matters: app login, chat login, then the activity, so the tab's first load already has
     * a user and a chat session; the idle lets the tab switch settle.
     */
    private static MainActivity openTab(String phone, int tab) {
        login(phone);
        ChatManager.getInstance(RuntimeEnvironment.getApplication()).login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        idle(100);
        return main;
    }

    /** A text from a customer-service user, as the chat service delivers it. */
    private static void serviceSays(String from, String text, JSONObject weichat) {
        // A receive-type message makes the app treat the text as incoming from the given sender;
        // the optional weichat attribute carries control data such as a rating invite.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.addBody(new TextMessageBody(text));
        if (weichat != null) {
            message.setAttribute("weichat", weichat);
        }
        EMChatManager.getInstance().receiveMessage(message);
    }

    private static View row(View recycler, int position) {
        RecyclerView list = (RecyclerView) recycler;
        // A measure with 0 specs, then a fixed 480 by 2000 layout, creates child views without a
        // window; a position beyond what fits in 2000 pixels returns null, so callers chaining on
        // the result would throw.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The emoji pictures in a text view. */
    private static int pictures(View view) {
        CharSequence text = ((TextView) view).getText();
        // Counts ImageSpan objects over the whole text; a text that is a plain String, not
        // Spanned, makes the cast throw ClassCastException.
        return ((android.text.Spanned) text).getSpans(0, text.length(), android.text.style.ImageSpan.class).length;
    }

    private static MessageActivity openRow(MyMessageActivity home, int position) {
        row(home.findViewById(R.id.message_recycler), position).performClick();
        return next(home, MessageActivity.class);
    }

    /** Job 1: the four rows with the counts of FIND_UNREAD_MSG (after a push) and the chat's unread, the service's name. */
    @Test
    public void messageHomeShowsUnreadCounts() {
        MainActivity main = mine("13800000001");
        serviceSays("9501", "您好,有什么可以帮您", null);
        main.findViewById(R.id.image_message).performClick();
        MyMessageActivity home = next(main, MyMessageActivity.class);
        // Delivering an empty custom push to the handler is what makes the screen refresh its
        // counts before the wait below.
        PushAgent.getInstance(home).getMessageHandler().dealWithCustomMessage(home, new UMessage());
        waitFor("counts and service name", () -> texts(home).contains("阿橙回复了你的评论") && texts(home).contains("来自售前客服的消息"));
        // The whole shown text is compared in order: four rows with label and count, the comment
        // row also showing its latest text, and the service row the service user's name.
        assertEquals("系统通知 | 2 | 订单消息 | 1 | 评论 | 阿橙回复了你的评论 | 1 | 客服 | 来自售前客服的消息 | 1 | 消息 |", texts(home));
        // Row 3 is the service row; it opens MessageActivity with type 3.
        assertEquals(3, openRow(home, 3).getIntent().getIntExtra("type", -1));
    }

    /** Job 2: system, order and comment lists by type; reading marks them read at the backend; a row's link opens JumpActivity. */
    @Test
    public void noticeListsMarkReadAndJump() {
        MainActivity main = mine("13800000001");
        main.findViewById(R.id.image_message).performClick();
        MyMessageActivity home = next(main, MyMessageActivity.class);

        MessageActivity system = openRow(home, 0);
        waitFor("system list", () -> texts(system).contains("双十二会员日"));
        assertFalse(texts(system).contains("订单已发货"));
        // unread(1001, 0) counts user 1001's unread type 0 messages in backend.data; zero means
        // opening the system list marked them read at the backend.
        waitFor("read at backend", () -> unread(1001, 0) == 0);
        row(system.findViewById(R.id.msg_recycler), 0).findViewById(R.id.msg_system_jump).performClick();
        assertEquals(JumpActivity.class.getName(), shadowOf(system).getNextStartedActivity().getComponent().getClassName());

        MessageActivity order = openRow(home, 1);
        waitFor("order list", () -> texts(order).contains("订单已发货 | 您的订单 20261213001 已从仓库发出"));
        waitFor("order read", () -> unread(1001, 1) == 0);
        row(order.findViewById(R.id.msg_recycler), 0).findViewById(R.id.msg_order_more).performClick();
        next(order, JumpActivity.class);

        MessageActivity comment = openRow(home, 2);
        waitFor("comment list", () -> texts(comment).contains("阿橙评论了你"));
        // Type 0 messages of user 1002 must stay unread, so opening lists for this user touches
        // only their own entries.
        assertEquals(1, unread(1002, 0));
    }

    /**
     * Counts messages entries whose user_id and type match and whose read flag is false; an entry
     * missing any of these fields makes the get call return null and throw.
     */
    private static int unread(int user, int type) {
        int count = 0;
        for (JsonElement element : backend.data.getAsJsonArray("messages")) {
            if (element.getAsJsonObject().get("user_id").getAsInt() == user && element.getAsJsonObject().get("type").getAsInt() == type
                    && !element.getAsJsonObject().get("read").getAsBoolean()) {
                count++;
            }
        }
        return count;
    }

    /** Jobs 3 and 4: the conversation list names the service user; the chat sends text, shows the answer, sends the rating and a picture. */
    @Test
    public void conversationOpensChatThatSendsAndRates() throws Exception {
        MainActivity main = mine("13800000001");
        serviceSays("9502", "您的包裹明天到", null);
        main.findViewById(R.id.image_message).performClick();
        MyMessageActivity home = next(main, MyMessageActivity.class);
        MessageActivity list = openRow(home, 3);
        waitFor("service name", () -> texts(list).contains("售后客服 | 您的包裹明天到"));
        row(list.findViewById(R.id.msg_recycler), 0).performClick();
        ChatActivity chat = next(list, ChatActivity.class);
        // Opening the chat from the list must clear that conversation's unread count.
        assertEquals(0, EMChatManager.getInstance().getConversation("9502").getUnreadMsgCount());

        TextView edit = chat.findViewById(R.id.chat_edit);
        edit.setText("什么时候发货[:D]");
        chat.findViewById(R.id.chat_send_text).performClick();
        EMConversation conversation = EMChatManager.getInstance().getConversation("9502");
        EMMessage sent = conversation.getLastMessage();
        assertEquals("什么时候发货[:D]", ((TextMessageBody) sent.getBody()).getMessage());
        // The send is checked right after the click, before any wait, so the last message must
        // already be the sent text with status SUCCESS.
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        waitFor("sent text shown", () -> texts(chat).contains("什么时候发货"));
        RecyclerView messages = chat.findViewById(R.id.chat_recycler);
        // The last message's row sits at size - 1; its content must render the [:D] code as one
        // picture.
        assertEquals(1, pictures(row(messages, conversation.getAllMessages().size() - 1).findViewById(R.id.chat_content)));

        JSONObject weichat = new JSONObject().put("ctrlType", "inviteEnquiry")
                .put("ctrlArgs", new JSONObject().put("inviteId", "7").put("serviceSessionId", "s1"));
        // ctrlType inviteEnquiry with an invite id and session id makes the chat show an evaluate
        // button on that message.
        serviceSays("9502", "请评价", weichat);
        waitFor("evaluate button", () -> texts(chat).contains("评价"));
        row(messages, conversation.getAllMessages().size() - 1).findViewById(R.id.chat_evaluate).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Submitting with no score only shows a toast and sends nothing; the fourth child of t2 is
        // then tapped, and the rating goes out with summary "4".
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("请评分，谢谢", ShadowToast.getTextOfLatestToast());
        ((android.view.ViewGroup) dialog.findViewById(R.id.t2)).getChildAt(3).performClick();
        dialog.findViewById(R.id.submit).performClick();
        // The rating is sent as a text message whose weichat attribute changes the control type
        // from the invite to enquiry.
        EMMessage rating = conversation.getLastMessage();
        assertEquals("用户已评分", ((TextMessageBody) rating.getBody()).getMessage());
        JSONObject sentWeichat = rating.getJSONObjectAttribute("weichat");
        assertEquals("enquiry", sentWeichat.getString("ctrlType"));
        assertEquals("4", sentWeichat.getJSONObject("ctrlArgs").getString("summary"));

        // a picture from the gallery is sent; tapping it opens the viewer
        chat.findViewById(R.id.chat_send_more).performClick();
        chat.findViewById(R.id.chat_photo).performClick();
        File picture = new File(chat.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo tap starts a picker; answering that Intent with RESULT_OK and a Uri for the
        // written PNG delivers the picture as a picker would.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertEquals(EMMessage.Type.IMAGE, conversation.getLastMessage().getType());
        // The idle lets the list bind the new image row before it is tapped.
        idle(100);
        row(messages, conversation.getAllMessages().size() - 1).performClick();
        assertEquals(ShowPhotosActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 5: a VIP user gets the assistant's group, sends text with an emoji and a voice message that plays; a plain user sees the open-VIP panel. */
    @Test
    public void assistantGroupChatForVip() throws Exception {
        MainActivity main = assistantTab("13800000002");
        // The assistant group id 20001 is stored once the VIP check passes; chat_open, the
        // open-VIP panel, must stay gone for this user.
        waitFor("assistant group", () -> "20001".equals(SharedPrefs.getAssistant(main)));
        assertEquals(View.GONE, main.findViewById(R.id.chat_open).getVisibility());

        main.findViewById(R.id.chat_emoticons).performClick();
        idle(100);
        GridView emoji = main.findViewById(R.id.chat_expression_pager).findViewById(R.id.gridview);
        // The first emoji cell shows one picture; clicking it inserts its code, so the typed text
        // must start with [ and end with the appended words.
        assertEquals(1, pictures(emoji.getAdapter().getView(0, null, emoji)));
        emoji.performItemClick(null, 0, 0);
        TextView edit = main.findViewById(R.id.chat_edit);
        edit.append("早上好");
        String typed = edit.getText().toString();
        assertTrue(typed, typed.startsWith("[") && typed.endsWith("早上好"));
        main.findViewById(R.id.chat_send_text).performClick();
        EMMessage sent = EMChatManager.getInstance().getConversation("20001").getLastMessage();
        assertEquals(typed, ((TextMessageBody) sent.getBody()).getMessage());
        // GroupChat type shows the text went to the assistant's group rather than to a single
        // user.
        assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());
        waitFor("sent text shown", () -> texts(main).contains("早上好"));
        RecyclerView messages = main.findViewById(R.id.chat_recycler);
        assertEquals(1, pictures(row(messages, messages.getAdapter().getItemCount() - 1).findViewById(R.id.chat_group_content)));

        // hold to talk: the recorder's file gets sound, the release sends it; a tap plays it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main.findViewById(R.id.chat_voice).performClick();
        View speak = main.findViewById(R.id.chat_speak);
        // A down touch on chat_speak starts the recording, which creates the voice file path read
        // below.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // the microphone's sound: the recorder stand-in writes none itself
        Field recorder = GroupChatFragment.class.getDeclaredField("voiceRecorder");
        // voiceRecorder is a private field of GroupChatFragment, so reflection reads it from each
        // such fragment to get the file path and write three bytes into it.
        recorder.setAccessible(true);
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GroupChatFragment) {
                String path = ((VoiceRecorder) recorder.get(fragment)).getVoiceFilePath();
                Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
            }
        }
        // two seconds of talk (the clock only: the recorder's level frames pile up till the release)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 2000);
        // The release comes after the clock moved two seconds, so the recording gets a two-second
        // length and is sent as a VOICE message.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        EMConversation group = EMChatManager.getInstance().getConversation("20001");
        EMMessage voice = group.getLastMessage();
        assertEquals(EMMessage.Type.VOICE, voice.getType());
        // ShadowMediaPlayer must know a data source before it can play it: here a 2000 ms duration
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((VoiceMessageBody) voice.getBody()).getLocalUrl()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        idle(100);
        row(main.findViewById(R.id.chat_recycler), group.getAllMessages().size() - 1).findViewById(R.id.chat_group_voice).performClick();
        assertTrue(AudioPlayManager.isPlaying);
        // AudioPlayManager's fields are static, so the player is stopped to keep its playing state
        // from carrying into other tests.
        AudioPlayManager.currentPlayer.stop();
    }

    /** The assistant's answer in the group shows on the open assistant tab at once, and on the tab shown again. */
    @Test
    public void assistantAnswerShowsOnTab() {
        MainActivity main = assistantTab("13800000002");
        waitFor("assistant group", () -> "20001".equals(SharedPrefs.getAssistant(main)));
        ((TextView) main.findViewById(R.id.chat_edit)).append("今天有什么推荐");
        main.findViewById(R.id.chat_send_text).performClick();
        waitFor("sent text shown", () -> texts(main).contains("今天有什么推荐"));
        // The answer arrives while the assistant tab is shown, so it must appear without a reload.
        assistantSays("推荐深海鱼油");
        waitFor("answer shown", () -> texts(main).contains("推荐深海鱼油"));

        // one that comes while another tab is shown shows when the tab is shown again
        main.findViewById(R.id.tab_home).performClick();
        // This answer arrives while the home tab is shown; switching back to the assistant tab
        // must show it.
        assistantSays("还有维生素");
        main.findViewById(R.id.tab_assistant).performClick();
        waitFor("later answer shown", () -> texts(main).contains("还有维生素"));
    }

    @Test
    public void assistantOffersVipToPlainUser() {
        MainActivity main = assistantTab("13800000001");
        // The log check ties the panel to the VIP info request, so it must show after that request
        // for a user without VIP.
        waitFor("open-VIP panel", () -> main.findViewById(R.id.chat_open).getVisibility() == View.VISIBLE
                && backend.log.toString().contains("get_my_vip_info.json"));
    }
}
