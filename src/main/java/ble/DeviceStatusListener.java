package ble;

/**
 * 扫描仪状态监听接口
 * <p>
 * 用于派发蓝牙设备连接状态、广告状态、错误状态等事件给外层。
 * </p>
 */
public interface DeviceStatusListener {

    /**
     * 蓝牙设备连接状态变化时回调。
     *
     * @param connect true 表示已连接，false 表示未连接
     */
    void onConnectStatusChange(boolean connect);

    /**
     * 蓝牙广告状态变化时回调。
     *
     * @param advertise true 表示处于广告状态，false 表示停止广告
     */
    void onAdvertiseStatusChange(boolean advertise);

    /**
     * 蓝牙设备出错时回调。
     *
     * @param err 错误码。
     */
    void onDeviceError(int err);
}
