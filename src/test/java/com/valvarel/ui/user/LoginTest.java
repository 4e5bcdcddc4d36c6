package com.valvarel.ui.user;

import android.content.Intent;
import android.widget.EditText;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.mine.PortraitActivity;
import com.valvarel.util.base.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class LoginTest extends AppTest {

    /** The login screen as the mine tab opens it for a signed-out user (tap on the name). */
    private static LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        idle(100);
        main.findViewById(R.id.mine_name).performClick();
        return next(main, LoginActivity.class);
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The last code the backend "sent" to the number, from its log. */
    private static String sentCode(String phone) {
        for (int i = backend.log.size() - 1; i >= 0; i--) {
            String line = backend.log.get(i);
            if (line.contains("code to " + phone + ": ")) {
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    private static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Signs out, opens the login screen and sends the password; answers the screen. */
    private static LoginActivity passwordLogin(String phone, String password) {
        SharedPrefs.removeKey(RuntimeEnvironment.getApplication(), "user");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LoginActivity login = openLogin();
        type(login, R.id.login_account, phone);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_submit).performClick();
        return login;
    }

    private static void assertLogsIn(String phone, String password) {
        LoginActivity login = passwordLogin(phone, password);
        waitFor("login", () -> SharedPrefs.getUser(login) != null);
        assertEquals(phone, SharedPrefs.getUser(login).getMobile());
        assertTrue(login.isFinishing());
    }

    /**
     * A login sets off more calls (the mine tab's counts, brands, cart) than a test waits for:
     * they are answered here, not at the next test's start.
     */
    @After
    public void settle() {
        quiet();
    }

    /** Password login: the password goes out RSA-encrypted; a wrong one shows the backend's message, the right one logs in. */
    @Test
    public void passwordLogin() {
        LoginActivity login = passwordLogin("13800000001", "secret02");
        waitForToast("手机号或密码错误");
        assertNull(SharedPrefs.getUser(login));
        assertFalse(login.isFinishing());
        assertLogsIn("13800000001", "secret01");
    }

    /** Code login: a wrong code is refused, the code the backend sent logs in and the screen closes. */
    @Test
    public void codeLoginWithSentCode() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.txt_switch_login_type).performClick();
        type(login, R.id.login_account, "13800000002");
        login.findViewById(R.id.login_forget).performClick();
        waitForToast("验证码已发送，请注意查收");
        String code = sentCode("13800000002");
        assertNotNull(code);

        type(login, R.id.login_password, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_submit).performClick();
        waitForToast("验证码错误");
        assertNull(SharedPrefs.getUser(login));

        type(login, R.id.login_password, code);
        login.findViewById(R.id.login_submit).performClick();
        waitFor("login", () -> SharedPrefs.getUser(login) != null);
        assertEquals(1002, SharedPrefs.getUser(login).getId());
        assertTrue(SharedPrefs.getUser(login).isVip());
        assertTrue(login.isFinishing());
    }

    /** The sign-in stand-in fails: the screen reports it and nothing is sent. */
    @Test
    public void qqLoginReportsFailure() {
        LoginActivity login = openLogin();
        int calls = backend.log.size();
        login.findViewById(R.id.login_qq).performClick();
        waitForToast("授权失败");
        assertEquals(calls, backend.log.size());
    }

    /** Register: an empty field is refused; the letter head is uploaded and kept; the new account logs in by password. */
    @Test
    public void registerThenPasswordLogin() {
        LoginActivity login = openLogin();
        type(login, R.id.login_account, "13900000009");
        login.findViewById(R.id.txt_register).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        assertEquals("13900000009", ((EditText) register.findViewById(R.id.et_phoneNumber)).getText().toString());

        register.findViewById(R.id.register).performClick();
        assertEquals(register.getString(R.string.error_empty_input), ShadowToast.getTextOfLatestToast());

        register.findViewById(R.id.btn_verification).performClick();
        waitForToast("验证码已发送，请注意查收");
        type(register, R.id.et_verification, sentCode("13900000009"));
        type(register, R.id.et_reset_password, "abc12345");
        type(register, R.id.et_nickname, "新朋友");
        int files = backend.files.size();
        register.findViewById(R.id.register).performClick();
        waitFor("registered", register::isFinishing);
        assertEquals(files + 1, backend.files.size());
        assertEquals("新朋友", user("13900000009").get("nickname").getAsString());
        assertLogsIn("13900000009", "abc12345");
    }

    /** Forgot password: code checked, then the reset screen; the new password logs in and the old one is refused. */
    @Test
    public void forgetPasswordLeadsToReset() {
        LoginActivity login = openLogin();
        type(login, R.id.login_account, "13800000002");
        login.findViewById(R.id.login_forget).performClick();
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        assertEquals("13800000002", ((EditText) forget.findViewById(R.id.et_phoneNumber)).getText().toString());
        forget.findViewById(R.id.btn_verification).performClick();
        waitForToast("验证码已发送，请注意查收");
        String code = sentCode("13800000002");

        type(forget, R.id.et_verification, code.equals("000000") ? "111111" : "000000");
        forget.findViewById(R.id.next).performClick();
        waitForToast(forget.getString(R.string.ver_error));

        type(forget, R.id.et_verification, code);
        forget.findViewById(R.id.next).performClick();
        waitFor("reset screen", () -> org.robolectric.Shadows.shadowOf(forget).peekNextStartedActivity() != null);
        ResetPasswordActivity reset = next(forget, ResetPasswordActivity.class);
        type(reset, R.id.et_reset_password, "newpass88");
        reset.findViewById(R.id.btn_next).performClick();
        waitFor("reset", reset::isFinishing);
        passwordLogin("13800000002", "secret02");
        waitForToast("手机号或密码错误");
        assertLogsIn("13800000002", "newpass88");
    }

    /** Sign-up steps: nickname, then portrait; "next" uploads the letter head and sends REGIST, which makes the account. */
    @Test
    public void nicknameThenPortrait() {
        backend.data.getAsJsonObject("verification_codes").addProperty("13900000008", "123456");
        Intent intent = new Intent().putExtra("param_phone", "13900000008").putExtra("param_password", "abc12345")
                .putExtra("param_verify", "123456");
        InputNicknameActivity nickname = Robolectric.buildActivity(InputNicknameActivity.class, intent).setup().get();
        type(nickname, R.id.et_nickname, "小新");
        nickname.findViewById(R.id.btn_next).performClick();
        Intent started = org.robolectric.Shadows.shadowOf(nickname).getNextStartedActivity();
        assertEquals(PortraitActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("小新", started.getStringExtra("param_nickname"));
        PortraitActivity portrait = Robolectric.buildActivity(PortraitActivity.class, started).setup().get();
        int files = backend.files.size();
        portrait.findViewById(R.id.btn_next).performClick();
        waitFor("registered", portrait::isFinishing);
        assertEquals(files + 1, backend.files.size());
        assertEquals("abc12345", user("13900000008").get("password").getAsString());
    }

    /** The backend's record of the user with this phone number. */
    private static com.google.gson.JsonObject user(String phone) {
        for (com.google.gson.JsonElement element : backend.data.getAsJsonArray("users")) {
            if (phone.equals(element.getAsJsonObject().get("phone").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
