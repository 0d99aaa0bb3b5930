package ble;

import android.util.Log;

/**
 * BLE SDK 日志工具。
 *
 * <p>只有在 {@link #enabled} 为 true 时才输出日志。</p>
 */
public final class DebugLog {

    /**
     * This is a single global switch that VtBle.setLogEnable writes. It takes effect on the next
     * call.
     */
    public static boolean enabled = false;

    /**
     * 输出 info 级别日志。
     *
     * @param str 日志内容
     * @return {@link Log#i(String, String)} 的返回值，或者在未启用时返回 0
     */
    public static int i(String str) {
        if (enabled) {
            return Log.i("TranslationPen BleSDK", str);
        }
        // Callers still build the message string when logging is off.
        return 0;
    }

    /**
     * 输出 warning 级别日志，启用时可见。
     *
     * @param str 日志内容。
     * @return {@link Log#w(String, String)} 的返回值，或者在未启用时返回 0
     */
    public static int w(String str) {
        if (enabled) {
            return Log.w("TranslationPen BleSDK", str);
        }
        return 0;
    }
}
