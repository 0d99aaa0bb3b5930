package ble;

import java.util.UUID;

/**
 * BLE GATT 服务与特征 UUID 定义。
 * <p>
 * 本类集中管理 BLE 广播和数据通道所用的 GATT 服务、读写特征和通知特征
 * <ul>
 *   <li>{@link #SERVICE_UUID}：GATT 服务 UUID。</li>
 *   <li>{@link #WRITE_CHAR_UUID}：写特征（手机→扫描仪）。</li>
 *   <li>{@link #NOTIFY_CHAR_UUID}：通知特征（扫描仪→手机）。</li>
 *   <li>{@link #CLIENT_CONFIG_UUID}：通知订阅描述符 UUID。</li>
 * </ul>
 * </p>
 * 提供通过{@link #CLIENT_CONFIG_UUID}开启通知能力。
 */
public final class GattUuids {

    /**
     * BLE 服务 UUID。
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * 写特征 UUID。
     */
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * 通知特征 UUID。
     */
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * 客户端特征配置 UUID，用于设置订阅特征变化。
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
