/*
 * Contract between VtBleService and its client: it defines the status codes and the data-type
 * tags, and the callbacks the service uses to forward VtBle events.
 */
package com.dravoro.translationpen;

import cn.com.nordevo.vtble.FileItem;

import java.util.ArrayList;

public interface VtBleServiceCallback {
    /**
     * Status codes use the 0xF0xx range, separate from the 0xE0xx data-type tags. getDeviceStatus
     * returns CONNECT, ADVERTISE or BIND.
     */
    int STATUS_NONE                    = 0xF000;
    int STATUS_ADVERTISE               = 0xF001;
    int STATUS_CONNECT                 = 0xF002;
    int STATUS_BIND                    = 0xF003;
    int STATUS_ADVERTISE_FAIL          = 0xF004;

    /**
     * Tags passed as the type argument so a client can tell which event the payload came from.
     */
    int DATATYPE_NONE                  = 0xE000;
    int DATATYPE_OCR                   = 0xE001;//OCR
    int DATATYPE_EXTRACT_FILE          = 0xE002;
    int DATATYPE_EXTRACT_FILE_LIST     = 0xE003;
    int DATATYPE_RECORD_FILE          = 0xE004;
    int DATATYPE_RECORD_FILE_LIST     = 0xE005;
    int DATATYPE_FILE_PROGRESS         = 0xE006;//文件传送进度
    int DATATYPE_TFCARD_STATUS         = 0xE007;//SD卡状态
    int DATATYPE_ERROR_CODE            = 0xE008;//错误代码

    void onAdvertiseStatusChange(boolean open);
    void onDeviceStatusChange(boolean enabled);
    void onReceiveData(int type, String data);//OCR/File
    void onReceiveData(int type, ArrayList<FileItem> fileList);//FileList
    void onFileProgress(int type, int progress);
    void onTfcardStatusChange(int type, boolean hasTfcard);
    /**
     * Unlike the other callbacks, this parameter receives VtBle's raw error value, not a DATATYPE
     * tag.
     */
    void onDeviceError(int type);
    void onReceiveErrorCode(int type, int errCode);
}
