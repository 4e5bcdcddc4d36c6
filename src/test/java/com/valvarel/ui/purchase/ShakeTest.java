/*
 * Simulates a successful WeChat Pay answer, then a shake of the phone on the success screen. An
 * unpaid order is seeded and an accelerometer is registered with Robolectric's sensor manager. The
 * payment answer is handed straight to WXPayEntryActivity, which opens SubmitSuccessActivity. Two
 * readings, one still and one strong, are then sent to the listeners. The red envelope screen must
 * open for that order, while the backend record stays unpaid.
 */
package com.valvarel.ui.purchase;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.duo.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ShakeTest extends AppTest {

    /**
     * A WeChat answer "paid" (delivered by the test itself) leads to the success screen; shaking
     * the phone draws the order's red envelope. The order stays unpaid at the backend.
     */
    @Test
    public void paidAnswerThenShake() throws InterruptedException {
        login("13800000001");
        JsonObject order = new JsonObject();
        order.addProperty("id", 7001);
        order.addProperty("user_id", 1001);
        order.addProperty("status", "unpaid");
        backend.data.getAsJsonArray("payment_orders").add(order);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer the success screen has no sensor to listen to, so the
        // readings below would reach no listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        // total_fee is in cents: 11700 is 117.00.
        resp.extData = "{\"item_type\":5,\"order_id\":\"7001\",\"is_need_id\":false,\"total_fee\":11700}";
        entry.onResp(resp);
        SubmitSuccessActivity success = next(entry, SubmitSuccessActivity.class);
        waitFor("shake mode", () -> texts(success).contains("完成"));

        float[] still = {0, 0, 0};
        float[] shaken = {60, 60, 60};
        // The still reading gives the detector a baseline; the next reading jumps by 60 on each
        // axis.
        for (float[] values : new float[][]{still, shaken}) {
            // the detector reads the wall clock: readings closer than 70 ms apart are skipped
            Thread.sleep(100);
            idle(100);
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        // Time is advanced past the screen's delays before its next activity is looked for.
        idle(2100);
        waitFor("red envelope", () -> shadowOf(success).peekNextStartedActivity() != null);
        ShakeOverActivity over = next(success, ShakeOverActivity.class);
        assertTrue(texts(over), texts(over).contains("摇一摇"));
        assertEquals(7001, over.getIntent().getIntExtra("order_id", 0));
        // The seeded JSON object is read back directly and still says unpaid, since the paid
        // answer came from the test and not from the backend.
        assertEquals("unpaid", order.get("status").getAsString());
    }
}
