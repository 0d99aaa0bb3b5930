package ble;

import cn.com.nordevo.vtble.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描仪数据协议模块。
 *
 * <p>负责：</p>
 * <ol>
 *   <li>缓存接收到的 BLE 数据</li>
 *   <li>保存文件列表与 record 列表</li>
 *   <li>构建删除文件或记录的 JSON 载荷</li>
 * </ol>
 *
 * <p>采用单例模式，以保证整个应用共享同一套缓冲区与索引状态</p>
 *
 * <p>使用前先通过 {@link #setCallback} 注册回调</p>
 */
public final class ProtocolManager {
    /**
     * Created eagerly, so every caller shares these buffers and lists. State left over from one
     * transfer stays until something clears it.
     */
    private static final ProtocolManager INSTANCE = new ProtocolManager();

    public ProtocolCallback callback = null;

    // Returns a single instance of this ProtocolManager
    public static ProtocolManager getInstance() {
        return INSTANCE;
    }

    // Byte buffer of received data
    public final ArrayList<Byte> receivedBytes = new ArrayList<>();
    /** Firmware index to name, for each entry of fileList. */
    public final HashMap<Long, String> fileNames = new HashMap<>();

    public final ArrayList<FileItem> fileList = new ArrayList<FileItem>();

    public final ArrayList<FileItem> recordList = new ArrayList<FileItem>();

    /** Firmware index to name, for each entry of recordList. */
    public final HashMap<Long, String> recordNames = new HashMap<>();
    public File file = null;
    public FileOutputStream fileOutputStream = null;
    /**
     * 127 is the end-of-transfer command: no transfer is running.
     */
    public byte lastCommand = 127;

    /**
     * 从累积缓冲区构建 UTF-8 字符串。
     *
     */
    public String bytesToString() {
        // Copies the whole buffer without consuming it. An empty buffer yields "". Invalid UTF-8
        // sequences become replacement characters instead of throwing.
        byte[] byteArray = new byte[receivedBytes.size()];
        for (int i = 0; i < receivedBytes.size(); i++)
            byteArray[i] = receivedBytes.get(i);

        return new String(byteArray, StandardCharsets.UTF_8);
    }

    public void setCallback(ProtocolCallback callback) {
        this.callback = callback;
    }

    /**
     * 构造删除文件或记录的 JSON 请求体。
     *
     * @param type 3 表示删除 file；8 表示删除 record
     * @param indices  需要删除记录在用户选定的 record/file list中的索引集合
     * @return 包含需要删除记录/文件在固件中使用的index的 JSON 字符串;如果出现异常，则回退为空字符串。
     */
    public String buildDeleteRequest(int type, ArrayList<Integer> indices) {

        try {
            JSONObject rootObj = new JSONObject();

            ArrayList<JSONObject> listObj = new ArrayList<JSONObject>();
            for (int i = 0; i < indices.size(); i++) {
                JSONObject indexObj = new JSONObject();
                // idx is a position in the list the user chose from, not the firmware index. Only
                // JSONException is caught, so a position outside the list throws out of this
                // method.
                int idx = indices.get(i);
                if (type == 3) {
                    indexObj.put("index", fileList.get(idx).getIndex());
                    indexObj.put("isSdcard", fileList.get(idx).isSdcardFile());

                } else if (type == 8) {
                    indexObj.put("index",recordList.get(idx).getIndex());
                    indexObj.put("isSdcard", recordList.get(idx).isSdcardFile());
                }
                // A type other than 3 or 8 still adds one empty object per position. No indices
                // gives {"delete":[]}. One file at firmware index 5 on the card gives
                // {"delete":[{"index":5,"isSdcard":true}]}.
                listObj.add(indexObj);
            }

            JSONArray array = new JSONArray(listObj);

            rootObj.put("delete", array);

            return rootObj.toString();

        } catch (JSONException e) {

            e.printStackTrace();
        }
        // Reached only when building the JSON threw.
        return "";
    }

}
