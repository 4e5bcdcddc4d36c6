package com.valvarel.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.easemob.chat.EMChatManager;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.User;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class CommonUtils {

    public static float getRatioPercent(int num, int total) {
        if (num <= 0 || total <= 0 || num >= total) {
            return 0f;
        }
        BigDecimal n2 = new BigDecimal(num);
        BigDecimal t2 = new BigDecimal(total);
        BigDecimal divide = n2.divide(t2, 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal multiply = divide.multiply(new BigDecimal(10));
        float result = multiply.floatValue();
        return result;
    }

    public static int getSdkVersion() {
        int sdkVersion = Build.VERSION.SDK_INT & 0xFF;
        return sdkVersion;
    }

    public static int hasPermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        String packageName;
        try {
            packageName = packageManager.getPackageInfo(context.getPackageName(), 0).packageName;
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                if (permission.equalsIgnoreCase(info.requestedPermissions[i])) {
                    return 1;
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
        }

        return 0;
    }

    public static Intent createChooserIntent(Intent... intents) {
        Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intents);
        return chooserIntent;
    }

    private static long toSeconds(long date) {
        return date / 1000L;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date) {
        return toHours(date) / 24L;
    }

    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }

    private static long toYears(long date) {
        return toMonths(date) / 12L;
    }

    public static String getRelativeTimeDescription(String timeStr) {
        long now = new Date().getTime();
        long publishTime = parseTimestamp(timeStr);
        long period = now - publishTime;
        if (period < 60000) {
            long seconds = toSeconds(period);
            return (seconds > 0 ? seconds : 1) + "秒前";
        } else if (period < 3600000) {
            long minutes = toMinutes(period);
            return (minutes > 0 ? minutes : 1) + "分钟前";
        } else if (period < 86400000) {
            long hours = toHours(period);
            return (hours > 0 ? hours : 1) + "小时前";
        } else if (period < 172800000) {
            return "昨天";
        } else if (period < 2592000000L) {
            long days = toDays(period);
            return (days > 0 ? days : 1) + "天前";
        } else if (period < 29030400000L) {
            long months = toMonths(period);
            return (months > 0 ? months : 1) + "月前";
        } else {
            long years = toYears(period);
            return (years > 0 ? years : 1) + "年前";
        }
    }

    public static String getTimeAgo(String timeStr) {
        long now = new Date().getTime();
        long publishTime = parseTimestamp(timeStr);
        long period = now - publishTime;
        if (period < 60000) {
            long seconds = toSeconds(period);
            return (seconds > 0 ? seconds : 1) + "秒前";
        } else if (period < 3600000) {
            long minutes = toMinutes(period);
            return (minutes > 0 ? minutes : 1) + "分钟前";
        } else if (period < 86400000) {
            long hours = toHours(period);
            return (hours > 0 ? hours : 1) + "小时前";
        } else {
            return formatDate(timeStr, null);
        }
    }

    public static String formatCountWan(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        } else {
            return (count / 10000) + "万";
        }
    }

    public static String formatCountApprox(int count) {
        if (count <= 10) {
            return "";
        } else if (count >= 10000) {
            return (count / 10000) + "w+";
        }
        return String.valueOf(count);
    }

    public static String formatRatio(int numerator, int denominator) {
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(numerator / (float) denominator * 10f);
    }

    public static String formatPrice(Integer cent) {
        if (cent == null) {
            return "";
        }
        float price = cent / 100f;
        return String.format("%.2f", price);
    }

    public static String formatPriceYuan(Integer cent) {
        if (cent == null) {
            return "";
        }
        float price = cent / 100f;
        return String.format(Locale.CHINA, "%s%.2f", "¥", price);
    }

    public static String formatPriceYuanInt(Integer cent) {
        if (cent == null) {
            return "";
        }
        int price = cent / 100;
        return String.format(Locale.CHINA, "%s%d", "¥", price);
    }

    public static EasyMap buildPagingParams(int startRow, int pageSize) {
        return new EasyMap().chainPut("start_row", startRow).chainPut("page_size", pageSize);
    }

    public static long parseTimestamp(String timeStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long t = 0;
        try {
            Date time = format.parse(timeStr);
            t = time.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return t;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(String timeStr, String pattern) {
        if (pattern == null) {
            pattern = "yyyy-MM-dd";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = format.parse(timeStr);
            format.applyPattern(pattern);
            timeStr = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeStr;
    }

    public static String formatCountdownHtml(long target, long current) {
        long diff = target - current;
        String s = "";
        if (diff >= 0) {
            long day = diff / 86400000;
            long hour = diff / (60 * 60 * 1000) - day * 24;
            long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long sec = diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
            s = "<font color='#666666'>" + day + "天" + hour + "小时" + min + "分" + sec + "秒后开启" + "</font>";
        }
        return s;
    }

    public static String formatSpellOrderRemaining(String endAt, long nowAt) {
        if (!TextUtils.isEmpty(endAt)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date time = format.parse(endAt);
                long target = time.getTime();
                long diff = target - nowAt;
                if (diff < 0) {
                    return "拼单已结束";
                } else {
                    long day = diff / 86400000;
                    long hour = diff / (60 * 60 * 1000) - day * 24;
                    long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
                    long sec = diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
                    String s = "<font color='#666666'>剩余" + day + "天" + hour + "小时" + min + "分" + sec + "秒" + "</font>";
                    return s;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


    public static String formatRemainingTime(String timeStr, long current) {
        if (!TextUtils.isEmpty(timeStr)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date date = format.parse(timeStr);
                long target = date.getTime() - current;
                if (target < 0) {
                    return "已结束";
                } else {
                    long day = target / 86400000;
                    long hour = target / (60 * 60 * 1000) - day * 24;
                    long min = ((target / (60 * 1000)) - day * 24 * 60 - hour * 60);
                    long sec = target / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
                    return "仅剩 " + ((day * 24 + hour) > 9 ? (day * 24 + hour) : ("0" + (day * 24 + hour))) + ":" + (min > 9 ? min : "0" + min) + ":" + (sec > 9 ? sec : "0" + sec);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String md5String(String string) {
        return md5Hex(string.getBytes());
    }

    public static String md5Hex(byte[] bytes) {
        char hexDigits[] = {'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            char str[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = digest[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            md5 = new String(str);
        } catch (Exception ignored) {
        }
        return md5;
    }

    public static void startSearchActivity(Context context, SearchParamVO paramVO, String refer, String... searchKey) {
        ArrayList<String> textList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String element : searchKey) {
            sb.append(element);
            sb.append(" ");
        }
        if (!TextUtils.isEmpty(sb)) {
            textList.add(sb.toString().trim());
        }
        Intent intent = new Intent(context, SearchActivity.class)
                .putExtra("extra_refer", refer)
                .putStringArrayListExtra("extra_key", textList)
                .putExtra("key", paramVO);
        context.startActivity(intent);
    }

    public static void addCommonParams(Context context, Map map) {
        map.put("d_id", getDeviceId(context));
        map.put("ts", String.valueOf(System.currentTimeMillis() + 0L));
        map.put("p", "a");
        map.put("ver", "3.1.1");
        map.put("c_id", "1");
        String p_id = "";
        if (!TextUtils.isEmpty(p_id))
            map.put("p_id", p_id);
        User user = SharedPrefs.getUser(context);
        if (user != null) {
            map.put("u_id", user.getId() + "");
            map.put("tk", user.getToken());
        }
    }

    public static boolean isListEmpty(List l) {
        return (l == null || l.size() <= 0);
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        return Pattern.compile("^1[0-9]{10}$").matcher(phoneNumber).matches();
    }

    public static boolean isValidNickname(String nickname) {
        return Pattern.compile("^(?!_)(?!.*?_$)[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{2,12}$").matcher(nickname).matches();
    }

    public static boolean isValidIdCard(String idCard) {
        if (TextUtils.isEmpty(idCard)) {
            return false;
        } else {
            return Pattern.compile("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])").matcher(idCard).matches();
        }
    }

    /**
     * 密码验证规则：由字母与数字组成，6到16位，不能全为数字，也不能全为字母
     */
    public static boolean isValidPassword(String password) {
        return Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$").matcher(password).matches();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isNotificationEnabled(Context context) {
        boolean isOpened = false;
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            int value = (Integer) opPostNotificationValue.get(Integer.class);

            isOpened = ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return isOpened;
    }

    public static String getDeviceId(Context context) {
        String s = SharedPrefs.getDevice(context);
        if (TextUtils.isEmpty(s)) {
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    s = manager.getDeviceId();
                    if (!TextUtils.isEmpty(s)) {
                        SharedPrefs.setDevice(context, s);
                        return s;
                    }
                }
            } catch (Exception e) {
            }
            UUID uuid = UUID.randomUUID();
            s = uuid.toString();
            SharedPrefs.setDevice(context, s);

        }
        return s;
    }

    public static String getNullDeviceId(Context context) {
        String s = "null";
        return s;
    }

    public static String getModel() {
        String model = android.os.Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            model = model.trim().replace(" ", "");
        }
        return model;
    }


    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }


    public static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }


    public static int getDensityDpi(Context context) {
        int densityDpi = -1;
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            densityDpi = outMetrics.densityDpi;
        }
        return densityDpi;
    }

    public static String getCurrentDateString() {
        Date d = new Date();
        return d.getYear() + "/" + d.getMonth() + "/" + d.getDate();
    }

    public static String getScreenResolution(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    public static String getNetworkType(Context context) {
        String netType = "";
        if (context == null)
            return netType;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo == null)
            return netType;

        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = "wifi";
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            if (TextUtils.isEmpty(proxyHost)) {
                netType = is3GNetwork(context) ? "3g" : "2g";
            } else {
                netType = "wap";
            }
        }

        return netType;
    }

    private static boolean is3GNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case 13: // NETWORK_TYPE_LTE
            case 14: // NETWORK_TYPE_EHRPD
            case 15: // NETWORK_TYPE_HSPAP
                return true;
            default: // 未知的网络类型默认为2G
                return false;
        }
    }


    public static String encryptRsaBase64(String text) {
        String b64 = null;
        try {
            b64 = encryptRsa(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b64;
    }

    private static String encryptRsa(String text) {
        byte[] bytes = rsaEncrypt(parsePublicKey(
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCt6yhTPh3ddf+hF0" +
                        "Eua2FRUlvmYqUUiUkdjPqL8Ia1pYUE1Onka5m4DczGp83YKsQE7XMd" +
                        "xEstKyuvwHTlBrn0TXH/n2LqwcJlYoOjYLIBV6V3zoH+5Vgdi4l5QT" +
                        "da9uodvYy0x9HLQEIl60uzk671QyBU5hovYhC4cwCsuV00YQIDAQAB"),
                text.getBytes());
        return new String(Base64.encode(bytes, Base64.DEFAULT));
    }

    private static byte[] rsaEncrypt(RSAPublicKey key, byte[] data) {
        if (key == null) {
            return new byte[0];
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytes = cipher.doFinal(data);
            return bytes;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static RSAPublicKey parsePublicKey(String encodedKey) {
        RSAPublicKey rsaPublicKey = null;
        try {
            byte[] decoded = Base64.decode(encodedKey, 0);
            rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
        } catch (Exception e) {
        }
        return rsaPublicKey;
    }

    public static String buildImageUrl(String url, int w, int h, int quality) {
        return url + String.format("@%dw_%dh_1e_1c_%dx_1o", w, h, quality);
    }

    public static void logout(Context context) {
        EMChatManager.getInstance().logout();
        SharedPrefs.savePreUser(context, SharedPrefs.getUser(context));
        SharedPrefs.removeKey(context, "assistant");
        SharedPrefs.removeKey(context, "user");
        File file = new File(context.getFilesDir() + "/.com.first/address.cache");
        FileUtils.deleteFileOrThrow(file);
        File file2 = new File(context.getFilesDir() + "/.com.first/id.cache");
        FileUtils.deleteFileOrThrow(file2);

        AppConfig.currentMessage = null;
        AppConfig.unreadCount = 0;
        AppConfig.pendingCount = 0;
        AppConfig.retryCount = 0;

        EventBus.getDefault().post(new EventUpdateMainActivityUI());
        SharedPrefs.setCouponMessage(context, "");
    }


}
