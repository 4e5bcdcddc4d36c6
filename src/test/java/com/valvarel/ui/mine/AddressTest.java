/*
 * Robolectric tests of address handling: the manage list, adding and editing through
 * AddressActivity, and the checkout choice in ChooseAddressActivity. Before each test address_list
 * is reset from a new LocalBackend, because the tests change the shared backend data. Screens are
 * then driven and their results checked both on screen and in backend.data. settings logs in the
 * first user and walks MainActivity's mine tab to SettingActivity; right taps the action bar's
 * custom right view, which these screens use to add or save.
 */
package com.valvarel.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.model.Address;
import com.valvarel.stubs.LocalBackend;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AddressTest extends AppTest {

    /** The mine tab's settings screen, for the first seeded user. */
    static SettingActivity settings() {
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        idle(100);
        main.findViewById(R.id.mine_setting).performClick();
        return next(main, SettingActivity.class);
    }

    /** The adapter row at this position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the action bar's right text. */
    static void right(AppCompatActivity screen) {
        // The action bar uses a custom view, so the right text is looked up inside it; a screen
        // without a support action bar or custom view makes this throw.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
    }

    /** Each test starts from the seeded addresses. */
    @Before
    public void seedAddresses() {
        // Replacing address_list with the copy from a new LocalBackend undoes changes an earlier
        // test made to the shared backend data.
        backend.data.add("address_list", new LocalBackend().data.get("address_list"));
    }

    private static JsonObject address(int index) {
        // Indexes address_list in stored order, so index 2 is the first address added after the
        // two seeded ones.
        return backend.data.getAsJsonArray("address_list").get(index).getAsJsonObject();
    }

    /** Settings → addresses: the list, a new default, an edit and a delete, each kept at the backend. */
    @Test
    public void manageAddresses() {
        SettingActivity setting = settings();
        setting.findViewById(R.id.mine_address).performClick();
        ManageAddressActivity manage = next(setting, ManageAddressActivity.class);
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.base_recycler);
        waitFor("addresses", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(texts(manage), texts(manage).contains("收货地址: 浙江省杭州市西湖区文三路 90 号 3 幢 201"));

        // Making row 1 the default must also clear the flag on row 0, so only one address is
        // default at a time.
        row(list, 1).findViewById(R.id.txt_default).performClick();
        waitFor("new default", () -> address(1).get("is_default").getAsInt() == 1);
        assertEquals(0, address(0).get("is_default").getAsInt());

        row(list, 1).findViewById(R.id.txt_edit).performClick();
        AddressActivity edit = next(manage, AddressActivity.class);
        ((TextView) edit.findViewById(R.id.et_add_detail)).setText("漕溪北路 20 号");
        right(edit);
        // isFinishing shows the save returned and closed the screen; the zip was not typed, so its
        // stored value must still be 200030.
        waitFor("edit saved", edit::isFinishing);
        assertEquals("漕溪北路 20 号", address(1).get("address").getAsString());
        assertEquals("200030", address(1).get("zip").getAsString());

        row(list, 0).findViewById(R.id.txt_delete).performClick();
        // Delete asks for confirmation first; alert_sure confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        waitFor("deleted", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, backend.data.getAsJsonArray("address_list").size());
    }

    /** A new address with the region from the picker; an empty name and a bad phone number are refused. */
    @Test
    public void addAddress() {
        SettingActivity setting = settings();
        setting.findViewById(R.id.mine_address).performClick();
        ManageAddressActivity manage = next(setting, ManageAddressActivity.class);
        right(manage);
        // peekNextStartedActivity reads the Intent without taking it, so next can still take it,
        // and it is kept to deliver the result later.
        Intent intent = shadowOf(manage).peekNextStartedActivity();
        AddressActivity add = next(manage, AddressActivity.class);
        // the backend's region data is kept for the next visit
        waitFor("region data", () -> String.valueOf(FileUtils.readObjectFromFile(add, "PCD")).contains("广东省"));

        add.findViewById(R.id.tv_add_aera).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Confirming without moving the picker takes its default region, shown as three names
        // separated by spaces.
        picker.getContentView().findViewById(R.id.address_sure).performClick();
        assertEquals("浙江省 杭州市 西湖区", ((TextView) add.findViewById(R.id.tv_add_aera)).getText().toString());
        ((TextView) add.findViewById(R.id.et_add_detail)).setText("学院路 1 号");
        right(add);
        // An empty name is refused first; a 7-digit phone is refused next, and neither attempt
        // adds to the backend, which still holds 2 addresses.
        waitFor("refused", () -> "请填写完整的收货信息".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) add.findViewById(R.id.et_add_name)).setText("小鹿");
        ((TextView) add.findViewById(R.id.et_add_phone)).setText("1380000");
        right(add);
        waitFor("refused", () -> "请输入正确的手机号码".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, backend.data.getAsJsonArray("address_list").size());

        ((TextView) add.findViewById(R.id.et_add_phone)).setText("13900000009");
        right(add);
        waitFor("created", add::isFinishing);
        JsonObject created = address(2);
        assertEquals("西湖区", created.get("district").getAsString());
        // The zip 310012 was never typed, so it comes with the region picked for the new address.
        assertEquals("310012", created.get("zip").getAsString());
        assertEquals(created.get("id").getAsInt(), ((Address) shadowOf(add).getResultIntent().getSerializableExtra("address")).getId());

        // ManageAddressActivity receives the add screen's result for the kept Intent, as on a real
        // return, and must reload to three rows.
        shadowOf(manage).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.base_recycler);
        waitFor("list reloaded", () -> list.getAdapter().getItemCount() == 3);
    }

    /** Checkout's address choice lists the user's addresses and the shop's pick-up point; a tap returns the address. */
    @Test
    public void chooseAddress() {
        login("13800000001");
        ChooseAddressActivity choose = Robolectric.buildActivity(ChooseAddressActivity.class).setup().get();
        RecyclerView list = (RecyclerView) choose.findViewById(R.id.base_recycler);
        // Three rows: the user's two addresses plus the shop's pick-up point.
        waitFor("addresses", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertTrue(texts(choose), texts(choose).contains("自取地址: 浙江省杭州市滨江区"));
        row(list, 1).findViewById(R.id.ll_choose_address).performClick();
        // Tapping row 1's choice area finishes with address 502 as the result.
        assertEquals(502, ((Address) shadowOf(choose).getResultIntent().getSerializableExtra("address")).getId());
    }
}
