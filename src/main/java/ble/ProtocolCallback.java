package ble;

import cn.com.nordevo.vtble.FileItem;

import java.util.ArrayList;

/**
 * 扫描仪通用回调
 * <p>
 * 该回调用于把手机与扫描仪通信过程中的结构化事件派发给外层
 */
public interface ProtocolCallback {

    /**
     * 扫描仪 TF 卡状态发生变化。
     * @param exist true 表示 TF 卡存在，false表示不存在
     */
    void onTfcardStatusChange(boolean exist);

    /** 收到心跳响应。 */
    void onHeartbeatResponse();

    /** 扫描仪已准备好进行后续操作。 */
    void onDevIsReady();

    /** 扫描仪已进入手机连接模块。 */
    void onDevIsConnectToMobilePhoneModule();

    /** 扫描仪上报内部错误码。
     * @param errCode 扫描仪错误码。
     */
    void onReceiveErrorCodeCallback(int errCode);

    /**开始传输decode record信息*/
    void onStartReceiveRecordList();

    /** 完成一条 decode record 数据传输。
     * @param result_text 一条recode 消息
     */
    void onReceiveRecordFileFinish(String  result_text);

    /**
     * 收到完整的 decode record 列表。
     *
     * @param fileItems decode record 条目
     */
    void onReceiveRecordFileList(ArrayList<FileItem> fileItems);

    /** 开始传输文件列表。 */
    void onStartReceiveFileList();

    /**
     * 收到完整的文件列表。
     *
     * @param fileItems 文件条目
     */
    void onReceiveFileList(ArrayList<FileItem> fileItems);

    /** 单个文件传输完成。
     * @param filepath 已传输文件
     */
    void onReceiveFileFinish(String  filepath);


    /** 开始接收文件。 */
    void onStartReceiveFile();

    /** 开始接收 record 文件。 */
    void onStartReceiveRecordFile();

    /**
     * 当前文件的传输进度。
     *
     * @param percent 进度百分比
     */
    void onReceiveFileProgress(int percent);

    /**
     * 完成一次 OCR 识别并接收完整内容。
     *
     * @param result OCR 识别结果
     */
    void onReviceOcrFinish(String result);

    /** 开始接收 OCR 识别结果。 */
    void onStartReceiveOcr();
}
