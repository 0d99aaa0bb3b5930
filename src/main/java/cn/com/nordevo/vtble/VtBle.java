/*
 * Wraps one shared BLE peripheral and the protocol state behind a single entry point for the app.
 * Constructing the object registers it as the callback of both the peripheral and ProtocolManager.
 * Incoming device and protocol events then arrive through the listener methods below and are
 * forwarded to the app's VtBleCallback when one is set. Outgoing requests are short byte frames
 * that start with the same four-byte prefix and a command byte, and they are sent with sendNotify.
 * Fetching one file or record needs the matching list already filled in ProtocolManager, because
 * the caller passes a list position that is turned into the firmware index.
 */
package cn.com.nordevo.vtble;

import ble.BlePeripheral;
import ble.DebugLog;
import ble.DeviceStatusListener;
import ble.ProtocolCallback;
import ble.ProtocolManager;

import android.util.Log;

import java.util.ArrayList;

/**
 * BLE SDK 统一入口与生命周期管理。
 * <p>
 * 本类作为 BLE SDK 的核心门面(Facade)，对外屏蔽Ble通信细节
 * <p>
 * 功能分组:
 * <ol>
 *       <li><b>生命周期与广播控制</b>：查询连接/广告状态，触发广播、断开、关闭与重启</li>
 *           <li><b>身份配置与标识</b>：查询 BLE 设备名称，设置/查询 UUID</li>
 *         <li><b>OCR/录音/文件通道</b>：向扫描仪请求录音列表、文件列表与OCR文本数据</li>
 *           <li><b>回调与日志</b>：统一协议事件回调入口，控制SDK调试日志输出</li>
 *       </ol>
 * <p>
 * 通过 {@link VtBleCallback} 实现事件通知，通过 {@link DeviceStatusListener}
 * 获取实时连接/广告状态，并通过 {@link ProtocolManager} 管理协议层的数据处理。
 *
 * <p>
 * 典型使用流程:
 * <pre>{@code
 * VtBle vtBle = VtBle.getInstance();
 * vtBle.setBleCallback(callback);          // 注册事件回调
 * vtBle.startAdvertising();                // 开始广播
 * // ... 连接成功后...
 * vtBle.requestRecordList();               // 请求录音列表
 * vtBle.requestExtractFilelist();          // 请求文件列表
 * vtBle.requestOcr();                      // 请求OCR内容
 * }</pre>
 */
public class VtBle implements DeviceStatusListener, ProtocolCallback {

    /**
     * Used only for the invalid-uuid error log in setDeviceUuid; that log goes through Log.e and
     * so ignores DebugLog.enabled.
     */
    private static final String TAG = "VTBLE";

    /** 底层 BLE peripheral 管理器（须先于单例初始化） */
    private static final BlePeripheral server = new BlePeripheral();

    /** SDK 单例实例 */
    private static final VtBle instance = new VtBle();

    /** 外部（上层）回调接口，用于向应用层转发事件 */
    private VtBleCallback callback = null;

    /**
     * This runs while the static field instance is being initialized. server is declared above it,
     * so it is already set here. In the other order, setCallback would throw NullPointerException.
     * Any further VtBle made with this public constructor takes ProtocolManager's callback away
     * from the singleton.
     */
    public VtBle() {
        // DebugLog.enabled starts false, so for the singleton this line is printed only if logging
        // was switched on before this class was loaded.
        DebugLog.i("*** VtBle ***");
        server.setCallback(this);
        ProtocolManager.getInstance().setCallback(this);
    }

    /**
     * 获取 SDK 单例实例。
     */
    public static VtBle getInstance() {
        return instance;
    }

    /**
     * 关闭 BLE SDK，释放底层资源。
     *
     * @see BlePeripheral#release()
     */
    public void close(){
        // server is static final, so after release every later call on this object still goes to
        // the same peripheral instance.
        server.release();
    }

    /**
     * 获取设备名称。
     *
     * @return 当前设备名称
     */
    public String getDeviceName() {
        return server.getAdapterName();
    }

    /**
     * 获取设备 UUID。未设置时自动生成。
     *
     * @return 设备 UUID 字符串
     */
    public String getDeviceUuid(){
        // Caches the value from loadOrCreateUuid on the first read; a value stored earlier by
        // setDeviceUuid is returned as it is.
        if(server.uuid == null)
            server.uuid =server.loadOrCreateUuid();
        return server.uuid;
    }


    /**
     * 获取自动生成的设备名称。
     *
     * @return 生成的名称
     */
    public String getGenerateDeviceName() {
        // Unlike getDeviceUuid, this neither reads nor fills server.uuid, so it ignores a uuid set
        // through setDeviceUuid.
        return server.loadOrCreateUuid();
    }

    /** 查询当前 BLE 广告状态 */
    public boolean isAdvertise() {
        // Reads the peripheral's field directly; it is not derived from the
        // onAdvertiseStatusChange events forwarded below.
        return server.advertising;
    }

    /** 查询是否有 BLE 客户端已连接 */
    public boolean isConnect() {
        return server.connected;
    }

    // ==================== 蓝牙控制指令 ====================

    public void startAdvertising() {
        server.restartAdvertising();
    }

    public void openBluetooth(){

    }
    // ==================== 蓝牙设备操作 ====================
    /** 关闭 BLE */
    public void closeBle() {server.stopAdvertisingAndCloseServer();}

    public void resetBle(){server.restart();}
    // ==================== 数据请求指令 ====================

    /**
     * 请求从扫描仪读取录音列表。
     */
    public void requestRecordList() {
        // The frame is the four-byte prefix shared by every request this class builds, then
        // command byte 9, with no payload.
        byte[] bs = {-1, -2, -3, -4, 9};
        server.sendNotify(bs);
    }
    public void startScanBle(){}
    public void  requestExtractFilelist(){
        byte[] bs = {-1, -2, -3, -4, 5};
        server.sendNotify(bs);
    }

    public void requestRecordFile(long index) {
        // 获取record文件
        ProtocolManager protocolManager = ProtocolManager.getInstance();
        // The index argument is a position in recordList, not a firmware index; if the list has
        // not been received yet, size is 0 and nothing is sent.
        int size = protocolManager.recordList.size();
        int position = (int) index;

        long offsetIndex = 0;
        if (size > 0 && size> position) {
            offsetIndex = protocolManager.recordList.get(position).getIndex();
        }
        // Covers both an out-of-range position and an item whose firmware index is 0 or negative;
        // in either case no frame is sent and the caller gets no signal.
        if (offsetIndex <= 0) {
            return;
        }
        byte[] bs = new byte[9];
        bs[0] = -1;
        bs[1] = -2;
        bs[2] = -3;
        bs[3] = -4;
        bs[4] = 10;
        // 索引低 4 字节按大端写入 bs[5..8]
        for (int i = 0; i < 4; i++) {
            // Example: firmware index 16909060 (0x01020304) gives bs[8]=4, bs[7]=3, bs[6]=2 and
            // bs[5]=1; bits above the low 32 are dropped.
            bs[9 - i - 1] = (byte) (offsetIndex >> i * 8 & 0xffL);
        }
        server.sendNotify(bs);
    }
    public void requestExtractFile(long index) {
        // 获取文件
        ProtocolManager protocolManager = ProtocolManager.getInstance();
        // Same position-to-firmware-index lookup as requestRecordFile, but against fileList; a
        // missing list or an index of 0 or less sends nothing.
        int size = protocolManager.fileList.size();
        int position = (int) index;

        long offsetIndex = 0;
        if (size > 0 && size> position) {
            offsetIndex = protocolManager.fileList.get(position).getIndex();
        }
        if (offsetIndex <= 0) {
            return;
        }
        byte[] bs = new byte[9];
        bs[0] = -1;
        bs[1] = -2;
        bs[2] = -3;
        bs[3] = -4;
        // Command byte 6 here versus 10 for record files; the payload layout in bs[5..8] is
        // identical.
        bs[4] = 6;
        // 索引低 4 字节按大端写入 bs[5..8]
        for (int i = 0; i < 4; i++) {
            bs[9 - i - 1] = (byte) (offsetIndex >> i * 8 & 0xffL);
        }
        server.sendNotify(bs);
    }
    public void requestDelFile(){}
    public void requestDelExtractFile(ArrayList<Integer> fileList_) {
        // The positions are passed on unchanged; no lookup in ProtocolManager happens here, unlike
        // requestExtractFile.
        server.requestFileList(fileList_);
    }
    /**
     * 请求删除指定索引集合的记录文件。
     *
     * @param fileList 要删除的文件索引列表
     */
    public void requestDelRecordFile(ArrayList<Integer> fileList) {
        // Same as requestDelExtractFile but goes through requestRecordList; the positions are not
        // checked against recordList here.
        server.requestRecordList(fileList);
    }

    /**
     * 请求断开当前连接。
     */
    public void requestDisconnect(){
        server.sendEndMarker();
    }
    /**
     * 请求扫描仪执行 OCR 并返回结果。
     */
    public void requestOcr() {
        // Only this method and requestProhibitReceivingOcr lock on server; the other senders in
        // this class call sendNotify without the lock.
        synchronized (server) {
            byte[] bs = {-1, -2, -3, -4, 7};
            server.sendNotify(bs);
        }
    }

    /**
     * 请求禁止接收 OCR 结果。
     */
    public void requestProhibitReceivingOcr() {
        synchronized (server) {
            // Command byte 22, with the same prefix and no payload.
            byte[] bs = {-1, -2, -3, -4, 22};
            server.sendNotify(bs);
        }
    }

    /**
     * 查询 SDK 库版本号。
     *
     * @return 库版本字符串
     */
    public static String getLibVersion() {
        return "vtble_v20220719_2";
    }

    /**
     * 启用或禁用蓝牙控制台日志输出。
     */
    public void setLogEnable(boolean enable) {
        DebugLog.enabled = enable;
    }

    /**
     * 获取项目前缀。
     *
     * @return 项目前缀
     */
    public String getProjectPrefix(){
        return "BESTA TS-01 ";
    }

    /**
     * 设置设备 UUID。
     *
     * @param uuid 长度为 8 的字符串
     * @return true 表示设置成功，false 为参数无效
     */
    public boolean setDeviceUuid(String uuid) {
        boolean ret = false;
        // length() counts UTF-16 chars: "ABCD1234" is stored and returns true, while null or "ABC"
        // logs an error and leaves the current uuid unchanged.
        if(uuid != null && uuid.length() == 8){
            server.uuid = uuid;
            ret = true;
        }
        else{
            Log.e(TAG,"Please input 8 bytes String uuid");
        }

        return ret;
    }

    /**
     * 设置设备名称。
     *
     * @param deviceName 设备名称
     * @deprecated 此方法不执行任何操作
     * @see #getGenerateDeviceName()
     */
    @Deprecated
    public void setDeviceName(String deviceName) {

    }

    /**
     * 设置是否在广播中附带设备名
     * @param isOpen true 表示在广播中附带设备名
     */
    public void setNeedAddBTDevieNameInAdvtise(boolean isOpen) {
        server.includeDeviceName = isOpen;
    }

    /**
     * 注册 SDK 事件回调。
     *
     * @param cb 回调实例，null 可取消注册
     * @see VtBleCallback
     */
    public void setBleCallback(VtBleCallback cb) {
        this.callback = cb;
    }

    /** 转发连接状态变化 */
    @Override
    public void onConnectStatusChange(boolean isConnect) {
        // Each forwarding method checks for a null callback, so events that arrive before
        // setBleCallback, or after the callback is cleared, are dropped rather than queued.
        if (callback != null) {
            callback.onConnectStatusChange(isConnect);
        }

    }

    @Override
    public void onAdvertiseStatusChange(boolean isAdvertise) {
        if (callback != null) {
            callback.onAdvertiseStatusChange(isAdvertise);
        }
    }

    @Override
    public void onDeviceError(int err) {
        if (callback != null) {
            callback.onDeviceError(err);
        }
    }

    @Override
    public void onTfcardStatusChange(boolean exist) {
        if (callback != null) {
            callback.onTfcardStatusChange(exist);
        }
    }

    @Override
    public void onHeartbeatResponse() {

        // The heartbeat is handled inside the SDK and never reaches VtBleCallback; the reply frame
        // is the prefix plus command byte 32.
        if (server != null) {

            DebugLog.i("heartbeatResponse");
            server.sendNotify(new byte[]{-1, -2, -3, -4, 32});
        }
    }

    @Override
    public void onDevIsReady() {
        if (callback != null) {
            callback.onDevIsReady();
        }
    }

    @Override
    public void onDevIsConnectToMobilePhoneModule() {
        if (callback != null) {
            callback.onDevIsConnectToMobilePhoneModule();
        }
    }

    @Override
    public void onReceiveErrorCodeCallback(int errCode) {
        if (callback != null) {
            callback.onReceiveErrorCodeCallback(errCode);
        }
    }

    @Override
    public void onStartReceiveRecordList() {
        if (callback != null) {
            callback.onStartReceiveRecordList();
        }
    }

    @Override
    public void onReceiveRecordFileFinish(String filepath) {
        if (callback != null) {
            callback.onReceiveRecordFileFinish(filepath);
        }
    }

    @Override
    public void onReceiveRecordFileList(ArrayList<FileItem> fileItems) {
        // Hands the same list object on without copying it, so the app and the protocol side see
        // one list.
        if (callback != null) {
            callback.onReceiveRecordFileList(fileItems);
        }
    }

    @Override
    public void onStartReceiveFileList() {
        if (callback != null) {
            callback.onStartReceiveFileList();
        }
    }

    @Override
    public void onReceiveFileList(ArrayList<FileItem> fileItems) {
        if (callback != null) {
            callback.onReceiveFileList(fileItems);
        }
    }

    @Override
    public void onReceiveFileFinish(String filepath) {
        if (callback != null) {
            callback.onReceiveFileFinish(filepath);
        }
    }

    @Override
    public void onStartReceiveFile() {
        if (callback != null) {
            callback.onStartReceiveFile();
        }
    }

    @Override
    public void onReceiveFileProgress(int percent) {
        // The percent value is passed through without any range check.
        if (callback != null) {
            callback.onReceiveFileProgress(percent);
        }
    }

    @Override
    public void onReviceOcrFinish(String result) {
        if (callback != null) {
            callback.onReviceOcrFinish(result);
        }
    }

    @Override
    public void onStartReceiveOcr() {
        if (callback != null) {
            callback.onStartReceiveOcr();
        }
    }

    @Override
    public void onStartReceiveRecordFile() {
        if (callback != null) {
            callback.onStartReceiveRecordFile();
        }
    }

    public void onStartReceiveDeleteListInfo() {
    }


}
