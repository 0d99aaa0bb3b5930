package cn.com.nordevo.vtble;

import android.app.Application;
import android.content.Context;

/**
 * Android 应用上下文工具类，提供全局 {@link Context} 访问能力。
 *
 * <p>在 {@code Application#onCreate()} 中调用 {@link #init(Application)} 初始化上下文，
 * 之后通过 {@link #getBaseContext()} 获取。</p>
 */
public class VtContextUtil {
    /** 全局上下文引用，通过 {@link #init(Application)} 设置。 */
    private static Context mBaseContext;

    /**
     * 获取全局 Application 级别的 Context。
     *
     * @return Application Context，仅在 {@link #init(Application)} 调用后可用。
     */
    public static Context getBaseContext() {
        // This is null until init has run.
        return mBaseContext;
    }

    /**
     * 初始化 SDK 上下文。
     *
     * @param context Application 实例
     */
    public static void init(Application context) {
        // The Application object is kept, not an Activity, so the reference lives exactly as long
        // as the process.
        mBaseContext = context;
    }
}
