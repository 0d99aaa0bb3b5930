/*
 * Holds the metadata for one entry of the scanner's file or record list, with a plain getter and
 * setter for each field. The firmware index and the TF-card flag are the values that delete
 * requests and single-file requests send to the device.
 */
package cn.com.nordevo.vtble;

/**
 * 表示扫描仪存储的录音/文件的元数据模型。
 * <p>
 * 通过 {@code getIndex()} 可以获得当前文件在固件端的索引。
 */
public class FileItem {

    /**
     * 文件名称。
     */
    private String fileName;

    /** 固件端分配的文件索引。 */
    private long index;

    /** 最后修改时间。 */
    private String lastModified;

    /** 是否来自 TF 卡。*/
    private boolean isSdcard;

    /**
     * 获取文件名称。
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * 获取固件端索引。
     */
    public long getIndex() {
        // VtBle treats an index of 0 or less as absent and sends no request for that item.
        return index;
    }

    /**
     * 获取时间戳。
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * 指示当前文件是否来自 TF 存储区。
     */
    public boolean isSdcardFile() {
        return isSdcard;
    }

    public void setFileName(String  fileName_) {
        this.fileName = fileName_;
    }

    public void setIndex(long index_) {
        this.index = index_ ;
    }

    public void setLastModified(String lastModified_) {
        this.lastModified = lastModified_;
    }

    public void setSdcard(boolean sdcard) {
        this.isSdcard = sdcard;
    }
}
