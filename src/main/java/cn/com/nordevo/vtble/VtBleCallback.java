package cn.com.nordevo.vtble;

import java.util.ArrayList;

/**
 * 蓝牙 SDK 事件回调接口。
 *
 * <p>所有实现类接收扫描仪主动推送的事件通知。</p>
 *
 * <p>通过 {@link VtBle#setBleCallback(VtBleCallback)} 注册回调。</p>
 */
public interface VtBleCallback {

    /** 扫描仪 TF 卡状态变化。
     * @param exist true 表示 TF 卡存在
     */
    void onTfcardStatusChange(boolean exist);

    /** 设备错误回调。
     * @param err 错误码
     */
    void onDeviceError(int err);

    /** 设备已就绪 */
    void onDevIsReady();

    /**
     * 扫描仪已连接到手机模块
     *  */
    void onDevIsConnectToMobilePhoneModule();

    /** BLE 连接状态变化。
     * @param isConnect true 表示设备已连接
     */
    void onConnectStatusChange(boolean isConnect);

    /** BLE 广告状态变化 */
    void onAdvertiseStatusChange(boolean isAdvertise);

    /**
     * 收到扫描仪上报的错误码
     * */
    void onReceiveErrorCodeCallback(int err);

    /** 开始接收扫描仪上的 record 列表信息 */
    void onStartReceiveRecordList();

    /** record 文件接收完成。
     * @param filepath record 信息
     */
    void onReceiveRecordFileFinish(String filepath);

    /**
     * 完整的 decode record 列表已接收。
     * * @param fileItems   record 列表
     */
    void onReceiveRecordFileList(ArrayList<FileItem> fileItems);

    /** 开始接收文件列表信息 */
    void onStartReceiveFileList();

    /**
     * 完整的扩展文件列表已接收。
     * * @param fileItems   file列表
     */
    void onReceiveFileList(ArrayList<FileItem> fileItems);

    /** 文件接收完成。
     * @param filepath 已接收文件
     */
    void onReceiveFileFinish(String filepath);

    /** 开始下载文件 */
    void onStartReceiveFile();

    /** 开始下载 record 文件 */
    void onStartReceiveRecordFile();

    /**
     * 文件下载进度。
     *
     * @param percent 进度百分比
     */
    void onReceiveFileProgress(int percent);

    /**
     * OCR 结果接收完成。
     *
     * @param ocrString OCR 识别出的文本
     */
    void onReviceOcrFinish(String ocrString);

    /** 开始接收 OCR 结果。*/
    void onStartReceiveOcr();
}
