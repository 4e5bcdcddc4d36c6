/*
 * Exercises the want-to-buy link list. openWantBuy signs in a phone, opens the mine tab and
 * follows its want-buy entry, and links reads one user's stored URLs back from mine_want_urls. The
 * tests compare the screen with those rows after each add or delete, searching the view tree with
 * find and the adapter data with listed. The empty-page case reaches its page through fragment.
 */
package com.valvarel.ui.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class WantBuyTest extends AppTest {

    /**
     * Keeps backend order and takes only rows whose user_id matches, so one user's adds and
     * deletes are counted apart from other users' rows.
     */
    private static List<String> links(int userId) {
        List<String> links = new ArrayList<>();
        for (JsonElement link : backend.data.getAsJsonArray("mine_want_urls")) {
            if (link.getAsJsonObject().get("user_id").getAsInt() == userId) {
                links.add(link.getAsJsonObject().get("url").getAsString());
            }
        }
        return links;
    }

    private static WantBuyActivity openWantBuy(String phone) {
        login(phone);
        MainActivity main = MineFragmentTest.openMine();
        main.findViewById(R.id.mine_buy).performClick();
        return next(main, WantBuyActivity.class);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string; the root is
     * tested before its children, and null means no match in the subtree.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The links with their state; a link sent from the keyboard is added, a swiped row deleted. */
    @Test
    public void addAndDeleteLinks() {
        WantBuyActivity buy = openWantBuy("13800000001");
        waitFor("links", () -> texts(buy).contains("商品抓取成功"));
        // the next page that the list's scroll asks for is answered before the new link's refresh:
        // an answer that comes after the refresh clears the list (startRow is read on arrival)
        quiet();
        String shown = texts(buy);
        assertTrue(shown, shown.contains("玻尿酸保湿面膜10片") && shown.contains("商品同步失败：无效链接"));

        EditText url = (EditText) buy.findViewById(R.id.edit_url);
        // A single space checks that blank input is refused with a toast.
        url.setText(" ");
        url.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入海外网站商品链接", ShadowToast.getTextOfLatestToast());
        url.setText("https://shop.overseas.example/item/new");
        url.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The stored row is awaited first; the list is checked separately below, because it shows
        // the link only after its own refresh.
        waitFor("new link", () -> links(1001).contains("https://shop.overseas.example/item/new"));
        ListView list = (ListView) buy.findViewById(R.id.listView);
        // The row at position 0 must exist and hold a delete button, since the next step taps it
        // there.
        waitFor("new link listed", () -> listed(list, "item/new") && list.getChildCount() > 0 && find(list.getChildAt(0), "删除") != null);

        find(list.getChildAt(0), "删除").performClick();
        // The delete is confirmed once user 1001 has two links left in the backend.
        waitFor("deleted", () -> links(1001).size() == 2);
    }

    /**
     * Serialises each adapter item with Gson and looks for the fragment anywhere in the JSON, so
     * it matches whichever field of the item holds the link.
     */
    private static boolean listed(ListView list, String url) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (new com.google.gson.Gson().toJson(list.getAdapter().getItem(i)).contains(url)) {
                return true;
            }
        }
        return false;
    }

    /** No links: the empty page takes a typed link; a link on the clipboard is offered and sent. */
    @Test
    public void emptyPageAndClipboard() {
        // The clipboard must hold a link before the screen opens: the dialog asserted right after
        // opening is later confirmed to send that link.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://shop.overseas.example/item/305"));
        WantBuyActivity buy = openWantBuy("13800000002");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The empty page is a WantBuyFragment that user 1002's screen shows once loaded.
        waitFor("empty page", () -> fragment(buy, WantBuyFragment.class) != null);
        View empty = fragment(buy, WantBuyFragment.class).getView();
        ((EditText) empty.findViewById(R.id.edit_url)).setText("https://shop.overseas.example/item/307");
        empty.findViewById(R.id.txt_submit).performClick();
        // the list shows it, and its scroll load is answered, before the clipboard's link is taken
        // (the app lets a late scroll page clear a newer refresh)
        waitFor("typed link", () -> links(1002).size() == 1 && texts(buy).contains("item/307"));
        quiet();

        // Confirming the dialog, still open from the start, sends the clipboard link as user
        // 1002's second link.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        waitFor("clipboard link", () -> links(1002).size() == 2);
        waitFor("list", () -> texts(buy).contains("item/305") && texts(buy).contains("item/307"));
        // Once links exist the empty-page fragment is hidden rather than removed, so fragment
        // still finds it.
        assertTrue(fragment(buy, WantBuyFragment.class).isHidden());
    }

    /**
     * Returns the first fragment of the given type from the support fragment manager, or null when
     * none has been added yet.
     */
    private static Fragment fragment(WantBuyActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }
}
