/*
 * Hosts the single screen of a pen-scanner companion app. It binds to VtBleService and receives
 * scanned text, device file lists and file contents through vtBleServiceCallback, which turns
 * nearly every event into a Message for msgHandler on the main thread. The screen switches between
 * home, translation, about and file views by setting uiMode and calling pageProcessing. Scan text,
 * the two language spinner positions and a first-run flag persist in the "user" SharedPreferences.
 * Translation sends text chunks one at a time, each reply triggering the next request, and device
 * file share or import fetches the selected files one after another before acting on the whole
 * batch.
 */
package com.dravoro.translationpen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.com.nordevo.vtble.FileItem;

import com.dravoro.translationpen.api.RequestUtil;
import com.dravoro.translationpen.api.ResponsesCallback;
import com.dravoro.translationpen.api.ResponsesInfo;
import com.dravoro.translationpen.fileitem.FileItemAdapter;
import com.dravoro.translationpen.fileitem.FileItemSelect;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * Implements View.OnClickListener so layout click handlers land in onClick. Service callbacks and
 * translation replies reach the views through msgHandler rather than touching them directly.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Message.what codes switched on in msgHandler. vtBleServiceCallback sends most of them, the
     * translation code sends the two translation codes, and the info dialog button sends
     * MSG_REFRESH_VIEW. The file list adapter is also given msgHandler.
     */
    public static final int MSG_SERVICE_BIND_CHANGE = 0xA000;
    public static final int MSG_SERVICE_STATUS_CHANGE = 0xA001;
    public static final int MSG_SERVICE_RECEIVE_DATA = 0xA002;
    public static final int MSG_TRANSLATION_RECEIVE_DATA = 0xA003;
    public static final int MSG_CTRL_OCR = 0xA004;
    public static final int MSG_FILE_LIST_CHANGE = 0xA005;
    public static final int MSG_ADVERTISE_STATUS_CHANGE = 0xA006;
    public static final int MSG_REFRESH_VIEW = 0xAF00;
    public static final int MSG_TRANSLATION_RECEIVE_ADD_DATA = 0xA0F0;

    private static final String TAG = "TranslationPen Main";

    /**
     * Values of uiMode. updateView and pageProcessing compare against them to decide which one of
     * the four layouts is visible and what device work runs.
     */
    public static final int UI_MODE_HOME            = 0x9000;
    public static final int UI_MODE_TRANSLATION     = 0xE001;
    public static final int UI_MODE_ABOUT           = 0xE002;
    public static final int UI_MODE_FILE            = 0xE003;


    private TabLayout tl_file_type;
    private View home_layout, translation_layout, about_layout, file_layout;
    private TextView tv_device, tv_translation, tv_original, tv_original_lang;
    private Spinner sp_home_lang;
    private Spinner sp_translation_lang;
    /**
     * Spinner positions used as indexes into the parallel arrays google_lang_string,
     * google_lang_translation and google_lang_tts. They are persisted as HomeLang and
     * TranslationLang and reloaded in onResume.
     */
    private int sp_home_lang_id = 0;
    private int sp_translation_lang_id = 0;

    private EditText ed_home_scan;
    private ImageView iv_is_connect, ib_file;
    private CheckBox cb_select_all;
    private ListView lv_file_list;
    private FileItemAdapter fileItemAdapter;
    private TextToSpeech mSpeech;
    /**
     * true while the file page shows extract files and false for record files. It is set by
     * initFileListView, the ib_file click and the tab listener. It is read when requesting lists,
     * single files and deletions, and when choosing no-data and error dialog content.
     */
    private Boolean isExtractFile;

    private int uiMode = UI_MODE_HOME;    //用于记录界面模式

    /**
     * Service object taken from the binder. It is null until onServiceConnected and again after
     * onUnbindVtBleService, which is why almost every caller tests it before use.
     */
    private VtBleService vtBleService = null;
    /**
     * Set as soon as bindService is called, not when the connection arrives. This lets
     * unbindVtBleService release the binding even if onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // The cast to the service's own binder type works only because the service runs in this
        // process. The callback and connect request are handled in onBindVtBleService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected: ");
            VtBleService.VtBleServiceBinder binder = (VtBleService.VtBleServiceBinder) service;
            vtBleService = binder.getService();
            onBindVtBleService();
        }

        // Android calls this only when the bound service is lost unexpectedly. serviceBound stays
        // true, so the unbind in onDestroy still releases the connection.
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");
            onUnbindVtBleService();
        }
    };

    /**
     * Replaced with a new instance on each registerBroadcast and unregistered in onDestroy.
     */
    private BluetoothReceiver bluetoothReceiver;

    /**
     * Starts the service as a started service only when isRunningTaskExist cannot find it by class
     * name, so a running instance is not started twice.
     */
    public void startVtBleService(){
        if ( !VtBleService.isRunningTaskExist(this, VtBleService.class.getName())){
            Intent startIntent = new Intent(getBaseContext(), VtBleService.class);
            startService(startIntent);
        }
    }

    public void stopVtBleService(){
        final Intent mServiceIntent = new Intent(this, VtBleService.class);
        stopService(mServiceIntent);
    }

    /**
     * BIND_AUTO_CREATE creates the service when needed. The connection arrives later through
     * serviceConnection, so vtBleService is still null when this method returns.
     */
    private void bindVtBleService() {
        Log.i(TAG, "bindVtBleService: ");
        Intent it = new Intent(this, VtBleService.class);
        bindService(it, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * The serviceBound guard keeps a second call from unbinding a connection that is no longer
     * registered, which Android rejects with an exception.
     */
    private void unbindVtBleService(){
        Log.i(TAG, "unbindVtBleService: ");
        if( serviceBound){
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Connects only when no device is enabled yet. The start and bind variants pass true to
     * requestConnect, while the disconnect and Bluetooth-on paths pass false.
     */
    private void requestConnectOnStart() {
        if ((vtBleService != null) && (!vtBleService.isDeviceEnabled())) {
            Log.i(TAG, "requestConnectOnStart: ");
            vtBleService.requestConnect( true);
        }
    }

    private void requestConnectOnBind() {
        if ((vtBleService != null) && (!vtBleService.isDeviceEnabled())) {
            Log.i(TAG, "requestConnectOnBind: ");
            vtBleService.requestConnect( true);
        }
    }

    /**
     * Called from msgHandler whenever a status change leaves the device disabled. Unlike the start
     * and bind variants, it does not check isDeviceEnabled first.
     */
    private void requestConnectOnDisconnect() {
        if (vtBleService != null) {
            Log.i(TAG, "requestConnectOnDisconect: ");
            vtBleService.requestConnect( false);
        }
    }

    /**
     * Called by BluetoothReceiver when the adapter reports STATE_ON, so the pen is reconnected
     * after Bluetooth is switched back on.
     */
    private void requestBtOnDisconnect() {
        if (vtBleService != null) {
            Log.i(TAG, "requestBtOnDisconnect: ");
            vtBleService.requestConnect( false);
        }
    }



    /**
     * Used in onDestroy before unbinding.
     */
    private void requestDisconnect() {
        if (vtBleService != null) {
            vtBleService.requestDisconnect();
        }
    }

    /**
     * The callback is installed before requestConnect, so status changes caused by the request
     * reach vtBleServiceCallback. backDeviceEnabled is seeded last, so the next
     * MSG_SERVICE_STATUS_CHANGE compares against the state at bind time.
     */
    private void onBindVtBleService(){
        if( vtBleService != null) {//设置回调监听
            vtBleService.setCallback( vtBleServiceCallback);
            requestConnectOnBind();
        }
        // arg1 is 1 for bound here and 0 in onUnbindVtBleService.
        Message msg = new Message();
        msg.what = MSG_SERVICE_BIND_CHANGE;
        msg.arg1 = 1;
        msgHandler.sendMessage( msg);

        if( vtBleService != null) {//获取设备名称
            tv_device.setText(vtBleService.getDeviceName());
        }
        if ( vtBleService != null) {
            backDeviceEnabled = vtBleService.isDeviceEnabled();
        }
    }

    private void onUnbindVtBleService(){
        if ( vtBleService != null) {
            vtBleService = null;
        }
        Message msg = new Message();
        msg.what = MSG_SERVICE_BIND_CHANGE;
        msg.arg1 = 0;
        msgHandler.sendMessage( msg);
    }

    /**
     * Last known device-enabled state. msgHandler compares it with the current state so that only
     * a true-to-false change shows the broken-connection dialog. onStart resets it to false, so a
     * disconnect reported before the service is bound again raises no such dialog.
     */
    private boolean backDeviceEnabled = false;

    /**
     * Non-empty OCR text is appended on a new line. For example, existing "abc" plus incoming
     * "def" becomes "abc\ndef", and an empty box takes "def" alone. Empty payloads leave the box
     * untouched.
     */
    private void onReceiveOcrData(Object data) {
        String str = data.toString();

        if(str.length()>0){
            String s = ed_home_scan.getText().toString();
            s = s.length() > 0 ? (s+"\n"+str) : str;
            changeEditContent(s);
        }
    }

    /**
     * 如果文字过长，TextView的 getHeight()方法 获取到的是TextView框体的高度
     * 而不是文字最终测量的高度
     */
    private int getTextViewHeight(TextView textView){
        // getLineTop(lineCount) is the y position below the last line, that is, the full laid-out
        // text height. Adding the compound paddings gives the height needed to show every line.
        // The view must already be laid out, because getLayout is used directly.
        Layout layout = textView.getLayout();
        int desired=layout.getLineTop(textView.getLineCount());
        int padding=textView.getCompoundPaddingTop()+textView.getCompoundPaddingBottom();
        return desired + padding;
    }

    /**
     * The cursor is moved to the end so appended text stays in view. setText also fires the
     * TextWatcher from initView, which updates the home icons and saves the text as well.
     */
    private void changeEditContent(String s) {
        ed_home_scan.setText(s);
        ed_home_scan.setSelection(ed_home_scan.getText().length());
        saveEditContent(s);
    }

    /**
     * commit writes synchronously on the main thread. It runs on every text change, through both
     * changeEditContent and the TextWatcher.
     */
    private void saveEditContent(String s) {
        SharedPreferences setPreferences = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = setPreferences.edit();
        editor.putString("EditContent", s);
        editor.commit();
    }

    /**
     * Returns the saved scan text, or an empty string before anything was saved. onCreate loads it
     * into ed_home_scan.
     */
    private String readEditContent() {
        SharedPreferences getPreferences = getSharedPreferences("user", MODE_PRIVATE);

        return getPreferences.getString("EditContent", "");
    }

    /**
     * Read-and-clear flag: it returns true only on the first call after install or data clear and
     * writes false straight away, so any later call returns false.
     */
    private boolean isFirstIn(){
        SharedPreferences getPreferences = getSharedPreferences("user", MODE_PRIVATE);
        boolean res = getPreferences.getBoolean("isFirstIn",true);
        if( res == true){
            SharedPreferences setPreferences = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor editor = setPreferences.edit();
            editor.putBoolean("isFirstIn",false);
            editor.commit();
        }
        return res;
    }

    /**
     * The first-run dialog takes priority over the disconnected dialog, which shows when the
     * service is unbound or reports no device. The first-run dialog passes isMsg true, so its
     * button posts MSG_REFRESH_VIEW. That calls this method again, and it then shows the
     * disconnected dialog if the pen is still not connected.
     */
    private void startupProcessing(){
        updateDeviceStatus();
        if( isFirstIn() == true){
            showFirstInDialog();        //首次运行界面
        }else if( vtBleService == null ? true : !vtBleService.isDeviceEnabled())
            showDisconnectedDialog();   //断开连接界面
    }

    /**
     * isEnable is captured now, but the decision runs 50 ms later against whatever uiMode holds
     * then. Home starts OCR, the file page reloads the list, and other pages stop OCR. Nothing is
     * sent while the device is not enabled.
     */
    private void deviceStatusProcessing() {
        boolean isEnable;
        updateDeviceStatus();
        isEnable = vtBleService == null ? false : vtBleService.isDeviceEnabled();

        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isEnable && (uiMode == UI_MODE_HOME)) {
                    vtBleService.requestStartOcr();
                } else if (isEnable && (uiMode == UI_MODE_FILE)) {
                    refreshFileList();
                } else if (isEnable) {
                    vtBleService.requestStopOcr();
                }
            }
        }, 50);
    }

    /**
     * When connected, the file button is enabled and any open info dialog is dismissed, so a
     * disconnected prompt closes by itself on reconnect. When disconnected, the file button is
     * disabled, so the file page can only be opened while a device is enabled.
     */
    public void updateDeviceStatus() {
        boolean isEnable = vtBleService == null ? false : vtBleService.isDeviceEnabled();
        if (isEnable) {
            iv_is_connect.setImageResource(R.mipmap.connect_image);

            ib_file.setEnabled( true);
            ib_file.setClickable( true);

            if( null != infoDialog) {
                if (infoDialog.isShowing()) {
                    infoDialog.dismiss();
                }
            }
        } else {
            iv_is_connect.setImageResource(R.mipmap.disconnect_image);

            ib_file.setEnabled( false);
            ib_file.setClickable( false);
        }
        if( vtBleService != null) {//获取设备名称
            tv_device.setText(vtBleService.getDeviceName());
        }
    }

    /**
     * Makes exactly one layout visible for the current uiMode; an unknown uiMode leaves visibility
     * unchanged. The soft keyboard is hidden unless isEditEvent is true. msgHandler passes true
     * for status changes, so a device event does not close the keyboard while the user types.
     */
    public void updateView(boolean isEditEvent) {
        if( uiMode == UI_MODE_HOME){
            home_layout.setVisibility(View.VISIBLE);
            translation_layout.setVisibility(View.GONE);
            about_layout.setVisibility(View.GONE);
            file_layout.setVisibility(View.GONE);
        }else if( uiMode == UI_MODE_TRANSLATION){
            home_layout.setVisibility(View.GONE);
            translation_layout.setVisibility(View.VISIBLE);
            about_layout.setVisibility(View.GONE);
            file_layout.setVisibility(View.GONE);
        }else if( uiMode == UI_MODE_ABOUT){
            home_layout.setVisibility(View.GONE);
            translation_layout.setVisibility(View.GONE);
            about_layout.setVisibility(View.VISIBLE);
            file_layout.setVisibility(View.GONE);
        }else if( uiMode == UI_MODE_FILE){
            home_layout.setVisibility(View.GONE);
            translation_layout.setVisibility(View.GONE);
            about_layout.setVisibility(View.GONE);
            file_layout.setVisibility(View.VISIBLE);
        }

        //关闭键盘（非编辑事件）
        if(!isEditEvent) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }

    }

    /**
     * Only the image views are toggled. The surrounding tab ids still reach onClick, which checks
     * the text length itself before acting.
     */
    public void changeHomeTabStatus(boolean onFlag) {
        findViewById(R.id.tab_share_image).setEnabled(onFlag);
        findViewById(R.id.tab_translate_image).setEnabled(onFlag);
        findViewById(R.id.tab_reading_image).setEnabled(onFlag);
        findViewById(R.id.tab_del_image).setEnabled(onFlag);
    }

    /**
     * Central page switch. Each case updates visibility and calls deviceStatusProcessing, whose
     * delayed task then starts or stops OCR or reloads files according to the new uiMode.
     */
    private void pageProcessing() {
        switch( uiMode){
            case UI_MODE_HOME:
                updateView(false);
                //处理相关应用
                deviceStatusProcessing();
                break;
            case UI_MODE_TRANSLATION:
                Log.i(TAG, "pageProcessing: UI_MODE_TRANSLATION");
                //处理相关应用
                deviceStatusProcessing();
                clearTranslationText();
                updateView(false);

                // Runs 100 ms after the page switch. The label uses sp_home_lang_id to index
                // google_lang_string, so that array needs at least as many entries as the home
                // spinner offers.
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String[] langNames = getResources().getStringArray(R.array.google_lang_string);
                        tv_original_lang.setText( langNames[sp_home_lang_id]);
                        tv_original.setText(ed_home_scan.getText());
                        translationPageProcessing();
                    }
                }, 100);
                break;
            case UI_MODE_ABOUT:
                //处理相关应用
                deviceStatusProcessing();
                updateView(false);
                break;
            case UI_MODE_FILE:
                //处理相关应用
                deviceStatusProcessing();
                clearFileListView();
                updateView(false);
                // Selecting a tab runs onTabSelected, which sets isExtractFile and reloads the
                // list. Selecting the tab that is already current fires onTabReselected instead,
                // which does nothing. In that case the reload comes from the delayed
                // refreshFileList in deviceStatusProcessing.
                if (isExtractFile) {
                    TabLayout.Tab tab = tl_file_type.getTabAt(0);
                    tab.select();
                } else {
                    TabLayout.Tab tab = tl_file_type.getTabAt(1);
                    tab.select();
                }
                break;
        }
    }

    /**
     * Must run after setContentView and before anything reads the view fields. It wires listeners,
     * restores spinner positions and hides every layout until pageProcessing picks one.
     */
    public void initView() {
        home_layout = findViewById(R.id.home_layout);
        translation_layout = findViewById(R.id.translation_layout);
        about_layout = findViewById(R.id.about_layout);
        file_layout = findViewById(R.id.file_layout);

        ib_file = findViewById(R.id.ib_file);
        tv_device = findViewById(R.id.tv_device);

        iv_is_connect = findViewById(R.id.iv_is_connect);

        sp_home_lang = findViewById(R.id.sp_home_lang);
        sp_home_lang.setOnItemSelectedListener(homeLangSpinnerListener);

        ed_home_scan = findViewById(R.id.ed_home_scan);
        // afterTextChanged runs on every change, including programmatic setText. It keeps the home
        // icons enabled exactly while text exists and persists the text each time.
        ed_home_scan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.i(TAG, "afterTextChanged: ");
                changeHomeTabStatus(editable.length() > 0);
                saveEditContent(editable.toString());
            }
        });

        tv_original_lang = findViewById(R.id.tv_original_lang);
        sp_translation_lang = findViewById(R.id.sp_translation_lang);
        sp_translation_lang.setOnItemSelectedListener(translationSpinnerListener);
        tv_original = findViewById(R.id.tv_original);
        tv_translation = findViewById(R.id.tv_translation);

        tv_original.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_translation.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Positions come from preferences, with defaults 0 for home and 1 for the target.
        sp_home_lang.setSelection(readHomeLang());
        sp_translation_lang.setSelection(readTranslationLang());
        home_layout.setVisibility(View.GONE);
        translation_layout.setVisibility(View.GONE);
        about_layout.setVisibility(View.GONE);
        file_layout.setVisibility(View.GONE);

        initFileTabLayout();//初始化FileTabLayout
        initFileListView();//初始化 lv_file_list

        // Icons start disabled. The changeEditContent call in onCreate re-enables them through the
        // TextWatcher when saved text exists.
        changeHomeTabStatus(false);//禁止功能图标

        ((TextView)findViewById(R.id.tv_about_version)).setText(APKVersionCodeUtils.getVerName(this));
    }

    /**
     * Built lazily in showPermissionDialog and reused afterwards.
     */
    AlertDialog mPermissionDialog;

    /**
     * Tabs are told apart by their displayed text: a label equal to str_extract_file means extract
     * files, and any other label means record files. Each selection calls refreshFileList, which
     * does nothing unless uiMode is UI_MODE_FILE.
     */
    private void initFileTabLayout() {
        tl_file_type = findViewById(R.id.tl_file_type);

        tl_file_type.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabSelected: " + tab.toString());
                if (tab.getText().toString().equals(getString(R.string.str_extract_file))) {
                    isExtractFile = true;
                } else {
                    isExtractFile = false;
                }
                refreshFileList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The adapter is created empty with msgHandler, so rows can send messages to this activity.
     * isExtractFile defaults to true here.
     */
    private void initFileListView() {
        isExtractFile = true;
        lv_file_list = findViewById(R.id.lv_file_list);
        cb_select_all = findViewById(R.id.cb_select_all);

        fileItemAdapter = new FileItemAdapter(this, msgHandler, R.layout.file_item_layout, new ArrayList<FileItemSelect>());

        lv_file_list.setAdapter( fileItemAdapter);

        // cb_select_all_auto separates user taps from programmatic changes. For
        // MSG_FILE_LIST_CHANGE it is set false before updateSelectAll calls setChecked, so the
        // resulting callback selects or clears nothing, and the flag is then set back to true.
        // When the flag is true, as in clearFileListView, a programmatic change does pass through;
        // on an empty adapter this only disables the file icons.
        cb_select_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (cb_select_all_auto) {
                    allSelectFileItemAdapter(b);
                }
                cb_select_all_auto = true;
            }
        });
        // The share, delete and add icons stay disabled until at least one row is selected.
        changeFileTabStatus(false);
    }

    /**
     * Empties the rows and resyncs the select-all box and icons, which leaves them unchecked and
     * disabled.
     */
    private void clearFileListView() {
        fileItemAdapter.clear();
        fileItemAdapter.notifyDataSetChanged();
        updateSelectAll();
        cb_select_all_auto = true;
    }

    private void updateFileItemAdapter(List<FileItemSelect> fileitems) {
        fileItemAdapter.clear();
        fileItemAdapter.addAll(fileitems);
        fileItemAdapter.notifyDataSetChanged();
    }

    /**
     * Applies one flag to every row. The file icons follow the same flag, so unchecking select-all
     * disables share, delete and add.
     */
    private void allSelectFileItemAdapter(boolean select) {
        for (int i = 0; i < fileItemAdapter.getCount(); i++) {
            fileItemAdapter.getItem(i).setSelect(select);
        }
        fileItemAdapter.notifyDataSetChanged();
        changeFileTabStatus(select);
    }


    /**
     * Returns the rows whose select flag equals the argument; updateSelectAll passes true to count
     * the checked rows.
     */
    private List<FileItemSelect> getSelectFileItemAdapter(boolean select) {
        List<FileItemSelect> selectFileItems = new ArrayList();

        for (int i = 0; i < fileItemAdapter.getCount(); i++) {
            FileItemSelect fileItemSelect = fileItemAdapter.getItem(i);
            if( fileItemSelect.getSelect() == select) {
                selectFileItems.add(fileItemSelect);
            }
        }
        return selectFileItems;
    }

    /**
     * Returns adapter positions, not values read from FileItem. These positions are what the
     * single-file and delete requests receive as ids.
     */
    private ArrayList<Integer> getSelectFileListIndex(boolean select) {
        ArrayList<Integer> indexes = new ArrayList();

        for (int i = 0; i < fileItemAdapter.getCount(); i++) {
            FileItemSelect fileItemSelect = fileItemAdapter.getItem(i);
            if( fileItemSelect.getSelect() == select) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * Like deviceStatusProcessing, it captures isEnable now and checks uiMode 50 ms later, so
     * leaving the file page within that window drops the request. The progress dialog shown here
     * closes when the next MSG_SERVICE_RECEIVE_DATA arrives, because that case closes it first.
     */
    private void runRequestFileList() {
        if (vtBleService == null) {
            return;
        }
        boolean isEnable = vtBleService == null ? false : vtBleService.isDeviceEnabled();

        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isEnable && (uiMode == UI_MODE_FILE)) {
                    showProgressDialog();
                    if (isExtractFile) {
                        vtBleService.requestExtractFilelist();
                    } else {
                        vtBleService.requestRecordList();
                    }
                }
            }
        }, 50);
    }

    /**
     * id is an adapter position widened to long. The content is expected back as a
     * MSG_SERVICE_RECEIVE_DATA message of either file type, which msgHandler routes to
     * nextProcessingRequest.
     */
    private void runRequestDeviceFile(long id) {
        if (vtBleService == null) {
            return;
        }
        showProgressDialog();
        if (isExtractFile) {
            vtBleService.requestExtractFile(id);
        } else {
            vtBleService.requestRecordFile(id);
        }
    }

    /**
     * Sequential fetch state. processingFileID is a copy of the selected positions, and
     * processingIndex is the next position to request, or -1 when idle.
     */
    private ArrayList<Integer> processingFileID;
    private int processingIndex = -1;
    /**
     * Collects the returned strings in request order; shareReceiveFiles and editReceiveFiles treat
     * them as local file paths.
     */
    private ArrayList processingReceiveFiles = new ArrayList();
    /**
     * true shares the batch and false imports its text into the home page.
     */
    private boolean processingIsShare;//TRUE 共享，FALSE:编辑

    /**
     * Requests the first file right away and leaves processingIndex at 1. For example, selections
     * [0, 3] request 0; its reply requests 3; the second reply then shares or imports both.
     * Callers pass only non-empty lists.
     */
    private void startProcessingRequest(ArrayList<Integer> processingFileID, boolean share) {
        this.processingFileID = new ArrayList<>(processingFileID);
        processingIndex = 0;
        processingReceiveFiles = new ArrayList();
        processingIsShare = share;

        if (processingIndex < processingFileID.size()) {
            runRequestDeviceFile(processingFileID.get(processingIndex));
        }
        processingIndex += 1;
    }

    /**
     * A reply that arrives while idle (index -1) is still added to the list but triggers nothing,
     * and that list is replaced when the next batch starts. Error codes other than 1 and 2 call
     * this with an empty string, so a failed file still advances the batch as an empty entry.
     */
    private void nextProcessingRequest(String fileData) {
        processingReceiveFiles.add(fileData);
        if (processingIndex != -1) {
            if (processingIndex < processingFileID.size()) {
                runRequestDeviceFile(processingFileID.get(processingIndex));
                processingIndex += 1;
            } else {    //最后
                if (processingIsShare) {
                    shareReceiveFiles(processingReceiveFiles);
                } else {
                    editReceiveFiles(processingReceiveFiles);
                    //切换首页
                    uiMode = UI_MODE_HOME;
                    // After importing, the screen returns to home so the appended text is visible.
                    pageProcessing();
                }
                processingIndex = -1;
                processingReceiveFiles = new ArrayList();
            }
        }
    }
    /**
     * 分享多个文件
     *
     * @param filelist
     */
    private void shareReceiveFiles(ArrayList<String> filelist) {
        ArrayList<Uri> fileUris = new ArrayList<Uri>();     //文件地址集合

        for( String file : filelist) {
            if ( file != null && file.length() > 0) {
                File shareFile = new File(file);
                Uri uri = getUri(this, "com.dravoro.translationpen.fileprovider", shareFile);
                fileUris.add(uri);     //文件URI集合
            }else {                     //空路径时用占位文件代替
                File nullFile = new File(getExternalCacheDir(), "null" + "_" + System.currentTimeMillis());
                Uri uri = getUri(this, "com.dravoro.translationpen.fileprovider", nullFile);
                fileUris.add(uri);     //文件URI集合
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);     //发送多个文件

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        intent.setType("text/*");                                    //分享文本文件
        startActivity(Intent.createChooser(intent, "分享"));              //指定标题
    }

    /**
     * Reads each path as UTF-8 and joins the contents with newlines. A file that fails to read,
     * such as an empty path, is logged and skipped without adding a separator. The result goes
     * below the existing scan text: "a" plus files "b" and "c" gives "a\nb\nc".
     */
    private void editReceiveFiles( ArrayList<String> filelist) {
        String fileContent = "";        //返回文本内容
        for (String file : filelist) {
            try {
                String data = readInternal(file);
                fileContent = fileContent.length() > 0 ? (fileContent + "\n" + data) : data;
            } catch (Exception e) {
                Log.i(TAG, "editReceiveFiles: " + e.toString());
            }
        }
        String s = ed_home_scan.getText().toString();       //增加新的内容到原有内容后回车换行
        s = s.length() > 0 ? (s + "\n" + fileContent) : fileContent;
        changeEditContent(s);
    }

    /**
     * Deletion waits for confirmation in showDelDialog. The request type, extract or record,
     * follows the current tab.
     */
    private void runRequestDelFile(ArrayList<Integer> processingFileID) {
        if (vtBleService == null) {
            return;
        }
        showProgressDialog();
        showDelDialog(R.mipmap.dl_question, R.string.str_filedel, isExtractFile ? DEL_EXTRACT_FILE : DEL_RECORD_FILE, processingFileID);
    }

    /**
     * Casts the service's FileItem list and wraps each item as unselected. When the list comes
     * back empty, the tab-specific no-data dialog replaces the progress dialog.
     */
    private void onReceiveFileList(Object data) {
        ArrayList<FileItem> fileItems = (ArrayList) data;
        List<FileItemSelect> items = new ArrayList();
        clearFileListView();

        for (FileItem item : fileItems) {
            items.add(new FileItemSelect(item, false));
        }
        updateFileItemAdapter(items);
        closeProgressDialog();
        if( fileItemAdapter.getCount() <= 0){
            showNoDataDialog();
        }
    }

    /**
     * Every file-content reply, and every error code other than 1 or 2, advances the fetch batch
     * through this method.
     */
    private void onReceiveDeviceFile( Object data){
        Log.i(TAG, "onReceiveFileContendData: ");
        nextProcessingRequest( (String) data);
    }

    /**
     * Any TF card status change reloads the list; refreshFileList ignores it unless the file page
     * is open.
     */
    private void onReceiveTfcardStatusChange( Object data){
        refreshFileList();
    }

    /**
     * Closes all three dialogs and empties the rows before requesting again, so old rows are gone
     * while the new request runs.
     */
    private void refreshFileList() {
        if (uiMode == UI_MODE_FILE) {
            closeInfoDialog();
            closeDelDialog();
            closeProgressDialog();
            clearFileListView();
            runRequestFileList();
        }
    }

    private boolean cb_select_all_auto = true;//程序控制CheckBox时为TRUE

    /**
     * Select-all is checked only for a non-empty list with every row selected. For example, 3 of 3
     * checks it, while 2 of 3 or 0 of 0 clears it. The file icons are enabled when at least one
     * row is selected.
     */
    private void updateSelectAll() {
        List<FileItemSelect> listsChecked = getSelectFileItemAdapter(true);
        //更新全选checkBox
        if ((fileItemAdapter.getCount() != 0) && (fileItemAdapter.getCount() == listsChecked.size())) {
            cb_select_all.setChecked(true);
        } else {
            cb_select_all.setChecked(false);
        }
        changeFileTabStatus(listsChecked.size() > 0);
        cb_select_all_auto = true;
    }

    public void changeFileTabStatus(boolean onFlag) {
        findViewById(R.id.tab_file_share_image).setEnabled(onFlag);
        findViewById(R.id.tab_file_del_image).setEnabled(onFlag);
        findViewById(R.id.tab_file_add_image).setEnabled(onFlag);
    }

    /**
     * Fallback for EXTRA_STATE when the broadcast lacks it. It matches none of the handled adapter
     * states, so such a broadcast reaches the default branch and logs an error.
     */
    public static int DEFAULT_VALUE_BLUETOOTH = 1000;

    /**
     * Returns an empty list outside the file page, so the three file actions do nothing there.
     */
    private ArrayList<Integer> getProcessingFileID(){
        ArrayList<Integer> processingFileID = new ArrayList<>();
        if (uiMode == UI_MODE_FILE) {
            processingFileID = getSelectFileListIndex(true);
        }
        return processingFileID;
    }

    /**
     * Shares the selected files once every one of them has been fetched.
     */
    public void onClickFileShare() {
        ArrayList<Integer> processingFileID = getProcessingFileID();
        if (processingFileID.size() > 0) {
            startProcessingRequest(processingFileID, true);
        }
    }

    /**
     * Opens the delete confirmation for the selected positions.
     */
    public void onClickFileDel() {
        ArrayList<Integer> processingFileID = getProcessingFileID();
        if (processingFileID.size() > 0) {
            runRequestDelFile(processingFileID);
        }
    }

    /**
     * Fetches the selected files and appends their text to the home page.
     */
    public void onClickFileAdd() {
        ArrayList<Integer> processingFileID  = getProcessingFileID();
        if (processingFileID.size() > 0) {
            startProcessingRequest(processingFileID, false);
        }
    }

    /**
     * One dialog reused for the first-run, disconnected, broken-connection, no-network, no-data
     * and error messages. updateDeviceStatus dismisses it when a device connects.
     */
    private AlertDialog infoDialog = null;

    /**
     * The first call builds the dialog. Later calls reuse it, replacing its text, image and
     * positive-button listener so that the current isMsg applies. The replacement is a
     * View.OnClickListener set on the button itself, which does not dismiss automatically, so it
     * calls dismiss. isMsg true makes the button post MSG_REFRESH_VIEW.
     */
    private void showInfoDialog(int res_image, int res_string, boolean isMsg) {
        closeInfoDialog();
        closeDelDialog();
        closeProgressDialog();
        if (null == infoDialog) {
            View view = getLayoutInflater().inflate(R.layout.dialog_view_layout, null, false);
            TextView tv_message = view.findViewById(R.id.dialog_view_text);
            tv_message.setText(res_string);
            ImageView imageView = view.findViewById(R.id.dialog_view_image);
            imageView.setImageResource(res_image);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setView(view);
            builder.setPositiveButton(R.string.str_iknow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (isMsg) {
                        Message msg = new Message();
                        msg.what = MSG_REFRESH_VIEW;
                        msgHandler.sendMessage(msg);
                    }
                }
            });
            infoDialog = builder.create();
        } else {
            if (infoDialog.isShowing()) {
                infoDialog.dismiss();
            }
            ((TextView) infoDialog.findViewById(R.id.dialog_view_text)).setText(res_string);
            ((ImageView) infoDialog.findViewById(R.id.dialog_view_image)).setImageResource(res_image);
            infoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isMsg) {
                        Message msg = new Message();
                        msg.what = MSG_REFRESH_VIEW;
                        msgHandler.sendMessage(msg);
                    }
                    infoDialog.dismiss();
                }
            });
        }
        infoDialog.show();
    }

    private void closeInfoDialog() {
        if ((null != infoDialog) && (infoDialog.isShowing())) {
            infoDialog.dismiss();
        }
    }

    /**
     * Passes isMsg true, so confirming runs refreshView and re-checks the connection.
     */
    private void showFirstInDialog() {
        closeInfoDialog();
        closeDelDialog();
        showInfoDialog(R.mipmap.firstin_image, R.string.str_firstin, true);
    }

    private void showDisconnectedDialog() {
        closeInfoDialog();
        closeDelDialog();
        showInfoDialog(R.mipmap.dl_disconnect, R.string.str_disconnected_title, false);
    }

    /**
     * Leaves the file page for home, since file requests need the device. pageProcessing does not
     * close dialogs, so the message stays visible.
     */
    private void showBreakConnectedDialog() {
        closeInfoDialog();
        closeDelDialog();
        showInfoDialog(R.mipmap.dl_exclamatory, R.string.str_break_connect_title, false);
        if(uiMode == UI_MODE_FILE ){
            uiMode = UI_MODE_HOME;
            pageProcessing();
        }
    }

    private void showNoNetDialog() {
        closeInfoDialog();
        closeDelDialog();
        showInfoDialog(R.mipmap.dl_exclamatory, R.string.str_no_net, false);
    }

    /**
     * Image and text depend on whether the extract or the record tab is showing.
     */
    private void showNoDataDialog() {
        closeInfoDialog();
        closeDelDialog();
        int image = isExtractFile ? R.mipmap.dl_extract : R.mipmap.dl_record;
        int res = isExtractFile ? R.string.str_no_extract_file : R.string.str_no_record_file;
        showInfoDialog(image, res, false);
    }

    /**
     * 0xF001 is the code onDeviceError passes, and it shows the Bluetooth-busy message. Codes 1
     * and 2 come from DATATYPE_ERROR_CODE messages and show a tab-dependent message. Any other
     * code shows nothing.
     */
    private void showErrorDialog(int errorCode) {
        if(errorCode == 0xF001){    //蓝牙忙
            closeInfoDialog();
            closeDelDialog();
            showInfoDialog( R.mipmap.dl_exclamatory, R.string.str_bluetooth_busy, false);
        }else if( errorCode == 1 || errorCode == 2){
            closeInfoDialog();
            closeDelDialog();
            int image = isExtractFile?R.mipmap.dl_exclamatory:R.mipmap.firstin_image;
            int res = isExtractFile?R.string.str_error_log:R.string.str_no_record_file;
            showInfoDialog(image, res, false);
        }
    }

    /**
     * The flag passed to showDelDialog picks the confirmed action: clear the home and translation
     * text, or delete the given positions as extract or record files.
     */
    private AlertDialog delDialog = null;
    private static final int DEL_SCAN_TEXT = 1;
    private static final int DEL_EXTRACT_FILE = 2;
    private static final int DEL_RECORD_FILE = 3;

    /**
     * Follows the same reuse pattern as showInfoDialog. The reused path replaces the positive
     * listener so the current callbackFlag and processingFileID are used, and it dismisses itself.
     * The negative button keeps its builder listener, which only closes the dialog.
     */
    private void showDelDialog(int image, int res_string, int callbackFlag, ArrayList<Integer> processingFileID) {
        closeInfoDialog();
        closeDelDialog();
        closeProgressDialog();
        if (null == delDialog) {
            View view = getLayoutInflater().inflate(R.layout.dialog_view_layout, null, false);
            ((ImageView) view.findViewById(R.id.dialog_view_image)).setImageResource(image);
            ((TextView) view.findViewById(R.id.dialog_view_text)).setText(res_string);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setView(view);
            builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(R.string.str_del, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (callbackFlag) {
                        case DEL_SCAN_TEXT:
                            clearOriginalText();
                            clearTranslationText();
                            break;
                        case DEL_EXTRACT_FILE:
                            vtBleService.requestDelExtractFile(processingFileID);
                            break;
                        case DEL_RECORD_FILE:
                            vtBleService.requestDelRecordFile(processingFileID);
                            break;
                        default:
                            break;
                    }
                }
            });
            delDialog = builder.create();
        } else {
            if (delDialog.isShowing()) {
                delDialog.dismiss();
            }
            ((TextView) delDialog.findViewById(R.id.dialog_view_text)).setText(res_string);
            ((ImageView) delDialog.findViewById(R.id.dialog_view_image)).setImageResource(image);
            delDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击确认需要进行的操作
                    switch (callbackFlag) {
                        case DEL_SCAN_TEXT:
                            clearOriginalText();
                            clearTranslationText();
                            break;
                        case DEL_EXTRACT_FILE:
                            vtBleService.requestDelExtractFile(processingFileID);
                            break;
                        case DEL_RECORD_FILE:
                            vtBleService.requestDelRecordFile(processingFileID);
                            break;
                        default:
                            break;
                    }
                    delDialog.dismiss();
                }
            });
        }
        delDialog.show();
    }

    private void closeDelDialog() {
        if ((null != delDialog) && (delDialog.isShowing())) {
            delDialog.dismiss();
        }
    }

    /**
     * Stores and persists the source position only; unlike the target spinner, it does not start a
     * new translation.
     */
    private  AdapterView.OnItemSelectedListener homeLangSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            sp_home_lang_id = position;
            saveHomeLang(sp_home_lang_id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            return;
        }
    };

    private void saveHomeLang(int sp_id) {
        SharedPreferences setPreferences = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = setPreferences.edit();
        editor.putInt("HomeLang", sp_id);
        editor.commit();
    }

    private int readHomeLang() {
        SharedPreferences getPreferences = getSharedPreferences("user", MODE_PRIVATE);

        // Defaults to position 0.
        return getPreferences.getInt("HomeLang", 0);
    }

    /**
     * Changing the target while the translation page is open restarts translation of tv_original
     * from its first chunk.
     */
    private AdapterView.OnItemSelectedListener translationSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            sp_translation_lang_id = position;
            saveTranslationLang(sp_translation_lang_id);

            if(uiMode == UI_MODE_TRANSLATION){
                Log.i(TAG, "onItemSelected: translationPageProcessing");
                translationPageProcessing();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            return;
        }
    };



    private void saveTranslationLang(int sp_id) {
        SharedPreferences setPreferences = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = setPreferences.edit();
        editor.putInt("TranslationLang", sp_id);
        editor.commit();
    }

    private int readTranslationLang() {
        SharedPreferences getPreferences = getSharedPreferences("user", MODE_PRIVATE);

        // Defaults to position 1, so on first run source (0) and target differ and translation
        // sends a request instead of copying the text.
        return getPreferences.getInt("TranslationLang", 1);
    }

    /**
     * Created in onCreate and used for each chunk request.
     */
    private RequestUtil mRequestUtil;
    /**
     * Limit handed to BreakUpSentence.limitNumber when grouping sentences into chunks.
     */
    private int maxTranslationLength = 10240;
    /**
     * Chunk queue of the running translation, with indexTranslation as the next chunk to send, or
     * -1 when idle.
     */
    private List<String> stringsTranslation = new ArrayList();
    private int indexTranslation = -1;
    /**
     * Codes taken from google_lang_translation at the two spinner positions for the running job.
     */
    private String srcLang;
    private String trgLang;

    /**
     * Each branch first posts MSG_TRANSLATION_RECEIVE_DATA to reset tv_translation. Empty text, no
     * network, or the start of a real translation clear it. Equal source and target positions copy
     * the original text instead of sending a request. A real translation splits the text, resets
     * the index to 0 and sends the first chunk.
     */
    private void translationPageProcessing() {
        String originalText = tv_original.getText().toString();
        if( originalText.length()> 0) {
            if( !isNetConnection(this)){
                Message msg = new Message();
                msg.what = MSG_TRANSLATION_RECEIVE_DATA;
                msg.arg1 = 0;
                msg.obj = "";
                msgHandler.sendMessage(msg);

                showNoNetDialog();
                return;
            }

            if( sp_translation_lang_id != sp_home_lang_id) {
                Message msg = new Message();
                msg.what = MSG_TRANSLATION_RECEIVE_DATA;
                msg.arg1 = 0;
                msg.obj = "";
                tv_translation.scrollTo(0,0);   //清空之后要回到顶部
                msgHandler.sendMessage(msg);

                srcLang = getResources().getStringArray(R.array.google_lang_translation)[sp_home_lang_id];
                trgLang = getResources().getStringArray(R.array.google_lang_translation)[sp_translation_lang_id];
                stringsTranslation = splitString(originalText);
                indexTranslation = 0;
                runGoogleTranslation();
            }else {
                Message msg = new Message();
                msg.what = MSG_TRANSLATION_RECEIVE_DATA;
                msg.arg1 = 0;
                msg.obj = originalText;
                msgHandler.sendMessage(msg);
            }
        }else{
            Message msg = new Message();
            msg.what = MSG_TRANSLATION_RECEIVE_DATA;
            msg.arg1 = 0;
            msg.obj = "";
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Sentences from splitSentence are grouped by limitNumber under maxTranslationLength, and the
     * resulting list drives runGoogleTranslation.
     */
    private List<String> splitString(String original) {
        String[] strings = BreakUpSentence.splitSentence(original);
        List<String> returnString = BreakUpSentence.limitNumber(strings, maxTranslationLength);
        return returnString;
    }

    /**
     * Sends one chunk per call. The callback advances the index and posts
     * MSG_TRANSLATION_RECEIVE_ADD_DATA, and the handler appends the reply and calls this method
     * again, so chunks go out one at a time and arrive in order. With 3 chunks, indexes 0, 1 and 2
     * are sent; after the third reply index 3 is past the end and the job ends.
     */
    private void runGoogleTranslation() {
        Log.i(TAG, "runGoogleTranslation: " + indexTranslation);
        String s = "";
        if (indexTranslation >= 0 && indexTranslation < stringsTranslation.size()) {
            s = stringsTranslation.get(indexTranslation);
        }
        // An empty chunk also ends the job and clears the queue, so chunks after it are not sent.
        if ((s != null) && (s.length() > 0)) {
            mRequestUtil.googleTranslation(s, srcLang, trgLang, new ResponsesCallback() {
                @Override
                public void onCallback(ResponsesInfo responsesInfo) {
                    indexTranslation++;     //递增

                    Log.i(TAG, "googleTranslation onCallback: " + responsesInfo.toString());
                    String data;
                    // Any other code appends the response message in place of a translation, and
                    // the chain still continues.
                    if (responsesInfo.getCode() == 200) {
                        data = responsesInfo.getData();
                    } else {
                        data = responsesInfo.getMessage();
                    }
                    Message msg = new Message();
                    msg.what = MSG_TRANSLATION_RECEIVE_ADD_DATA;
                    msg.arg1 = 0;
                    msg.obj = data;
                    msgHandler.sendMessage(msg);
                }
            });
        } else {
            indexTranslation = -1;      //完成翻译
            stringsTranslation.clear();
        }
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread creating the
     * activity, the main thread. Service callbacks and network replies reach the views through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj is not read here; the state comes from vtBleService directly. A
                // true-to-false change shows the broken-connection dialog. Any disabled state asks
                // the service to reconnect.
                case MSG_SERVICE_STATUS_CHANGE:
                    updateView(true);       //修改UI
                    deviceStatusProcessing();

                    boolean isEnable = vtBleService.isDeviceEnabled();
                    if(backDeviceEnabled == true && isEnable == false){
                        showBreakConnectedDialog();
                    }
                    if(isEnable == false){
                        requestConnectOnDisconnect();
                    }
                    backDeviceEnabled = vtBleService.isDeviceEnabled();
                    break;
                // arg1 carries the cmd from the callback. The progress dialog is closed before any
                // data type is handled.
                case MSG_SERVICE_RECEIVE_DATA:
                    closeProgressDialog();
                    switch (msg.arg1) {
                        case VtBleServiceCallback.DATATYPE_OCR:        //OCR数据
                            onReceiveOcrData(msg.obj);
                            break;
                        case VtBleServiceCallback.DATATYPE_EXTRACT_FILE:
                        case VtBleServiceCallback.DATATYPE_RECORD_FILE:        //设备文件
                            onReceiveDeviceFile(msg.obj);
                            break;
                        case VtBleServiceCallback.DATATYPE_EXTRACT_FILE_LIST:
                        case VtBleServiceCallback.DATATYPE_RECORD_FILE_LIST:        //文件列表
                            onReceiveFileList(msg.obj);
                            break;
                        case VtBleServiceCallback.DATATYPE_TFCARD_STATUS:        //TF卡状态
                            onReceiveTfcardStatusChange(msg.obj);
                            break;
                        case VtBleServiceCallback.DATATYPE_ERROR_CODE:        //错误码
                            // Codes 1 and 2 show a dialog. Any other code counts as a failed file
                            // and advances the fetch batch with an empty entry.
                            int errorCode = (Integer) msg.obj;
                            if (errorCode != 1 && errorCode != 2) {
                                onReceiveDeviceFile("");
                            } else {
                                showErrorDialog(errorCode);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Replaces the text and, when the laid-out text is taller than the view, scrolls
                // so the last line sits at the bottom. For example, 900 px of text in a 600 px
                // view scrolls to y=300.
                case MSG_TRANSLATION_RECEIVE_DATA:
                    String data = msg.obj.toString();
                    tv_translation.setText(data);

                    int textViewHeight = getTextViewHeight(tv_translation);
                    //如果文字过长，TextView的 getHeight()方法 获取到的是TextView框体的高度而不是文字最终测量的高度
                    int height = tv_translation.getHeight();
                    if(textViewHeight > height){
                        int scrollAmount = textViewHeight - height;
                        tv_translation.scrollTo(0,scrollAmount);
                    }
                    break;
                // Appends with no separator and scrolls the same way. The runGoogleTranslation
                // call at the end is what sends the next chunk.
                case MSG_TRANSLATION_RECEIVE_ADD_DATA:
                    String val = tv_translation.getText().toString();
                    String appended = val + msg.obj.toString();        //增加新的内容
                    tv_translation.setText(appended);

                    int textViewHeight1 = getTextViewHeight(tv_translation);
                    //如果文字过长，TextView的 getHeight()方法 获取到的是TextView框体的高度而不是文字最终测量的高度
                    int height1 = tv_translation.getHeight();
                    if(textViewHeight1 > height1){
                        int scrollAmount = textViewHeight1 - height1;
                        tv_translation.scrollTo(0,scrollAmount);
                    }
                    runGoogleTranslation();
                    break;
                // Clearing the flag keeps the select-all update from selecting or clearing every
                // row.
                case MSG_FILE_LIST_CHANGE:
                    cb_select_all_auto = false;
                    updateSelectAll();
                    break;
                // Sent by info dialogs built with isMsg true.
                case MSG_REFRESH_VIEW:
                    refreshView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Goes through changeEditContent so the cleared text is saved too.
     */
    private void clearOriginalText() {
        if(null != ed_home_scan){
            changeEditContent("");
        }
    }

    private void clearTranslationText() {
        if(null != tv_translation){
            tv_translation.setText("");
        }
    }

    /**
     * When mSpeech is null, this call only creates the engine and speaks nothing; a later tap
     * speaks. Otherwise the language comes from google_lang_tts at the relevant spinner position,
     * and the text from the view matching the tapped id.
     */
    private void readingProcessing(int id) {
        String lang = "";
        String data = "";
        Log.i(TAG, "readingProcessing: ");
        if (null == mSpeech) {
            mSpeech = new TextToSpeech(this, new TTSListener());
        } else {
            switch (id) {
                case R.id.iv_original_reading:
                    lang = getResources().getStringArray(R.array.google_lang_tts)[sp_home_lang_id];
                    data = tv_original.getText().toString();
                    break;
                case R.id.iv_translation_reading:
                    lang = getResources().getStringArray(R.array.google_lang_tts)[sp_translation_lang_id];
                    data = tv_translation.getText().toString();
                    break;
                case R.id.tab_reading:
                case R.id.tab_reading_image:
                    lang = getResources().getStringArray(R.array.google_lang_tts)[sp_home_lang_id];
                    data = ed_home_scan.getText().toString();
                    break;
            }

            if(data.length() > 0) {
                Log.i(TAG, "readingProcessing run: " + lang + " " + data);
                mSpeech.setSpeechRate(1.0f);    //设置语速
                mSpeech.setPitch(1.0f);    //设置音调

                //不同语言
                Locale locale = new Locale(lang);

                int result = mSpeech.setLanguage(locale);
                // Only LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE lead to speech; any other result
                // shows the not-supported toast.
                if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_AVAILABLE) {
                    Toast.makeText(this, R.string.str_no_support, Toast.LENGTH_LONG).show();
                } else {
                    // QUEUE_FLUSH drops anything still queued before speaking.
                    mSpeech.speak(data, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    /**
     * Asks for confirmation; DEL_SCAN_TEXT clears both the home and translation text, and no file
     * list is passed.
     */
    private void delProcessing() {
        String s = ed_home_scan.getText().toString();
        if(s.length() >0){
            showDelDialog(R.mipmap.dl_question, R.string.str_homedel, DEL_SCAN_TEXT, null);
        }
    }

    /**
     * One spinner dialog reused for list and file requests. Showing it closes the other two
     * dialogs, and show is skipped when it is already visible, so repeated requests do not stack.
     */
    private ProgressDialog progressDialog;
    private void showProgressDialog() {
        closeInfoDialog();
        closeDelDialog();
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("loading...");
            progressDialog.setCancelable(false);
        }
        if( !progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    private void closeProgressDialog() {
        if(null != progressDialog){
            progressDialog.dismiss();
        }
    }

    /**
     * Any click first stops speech in progress. The scan text is read once at the top, and most
     * home actions require it to be non-empty.
     */
    @Override
    public void onClick(View view) {
        String s = ed_home_scan.getText().toString();

        if( null != mSpeech) {
            if (mSpeech.isSpeaking()) {
                mSpeech.stop();
            }
        }
        switch (view.getId()) {
            case R.id.tab_reading:
            case R.id.tab_reading_image:
            case R.id.iv_original_reading:
            case R.id.iv_translation_reading:
                if (s.length() > 0) {
                    readingProcessing(view.getId());
                }
                break;
            case R.id.tab_share:
            case R.id.tab_share_image:
                if (s.length() > 0) {
                    // Shares the scan text as title, body and subject through runActionSend.
                    runActionSend( s, s, "", "", this, "");
                }
                break;
            // The file page opens on the extract tab.
            case R.id.ib_file:
                isExtractFile = true;
                uiMode = UI_MODE_FILE;
                pageProcessing();
                break;
            case R.id.tab_file_share:
            case R.id.tab_file_share_image:
                onClickFileShare();
                break;
            case R.id.tab_file_del:
            case R.id.tab_file_del_image:
                onClickFileDel();
                break;
            case R.id.tab_file_add:
            case R.id.tab_file_add_image:
                onClickFileAdd();
                break;
            case R.id.tab_del:
            case R.id.tab_del_image:
                if(s.length() >0){
                    delProcessing();
                }
                break;
            case R.id.tab_translate:
            case R.id.tab_translate_image:
                uiMode = UI_MODE_TRANSLATION;
                if( s.length() > 0){
                    pageProcessing();
                }
                break;
            case R.id.tab_about:
            case R.id.tab_about_image:
                uiMode = UI_MODE_ABOUT;
                pageProcessing();
                break;
            case R.id.iv_translation_back:
            case R.id.iv_about_back:
            case R.id.iv_file_back:
                uiMode = UI_MODE_HOME;
                pageProcessing();
                break;
            default:
                break;
        }
    }

    /**
     * After 200 ms it re-runs the first-run or disconnected check and the page's device work.
     */
    private void refreshView(){
        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startupProcessing();
                deviceStatusProcessing();
            }
        }, 200);
    }

    /**
     * Forces portrait, wires the views, restores the saved scan text, and creates the network
     * helper and TTS engine. Service binding is left to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    //竖屏锁定
        setContentView(R.layout.activity_main);

        initView();
        // Restoring through changeEditContent also triggers the TextWatcher, enabling the home
        // icons when the text is not empty.
        changeEditContent(readEditContent());
        mRequestUtil = new RequestUtil(this);
        mSpeech = new TextToSpeech(this, new TTSListener());

        uiMode = UI_MODE_HOME;
    }

    /**
     * Removes the receiver, shuts TTS down, clears the callback so late service events no longer
     * post here, then asks for disconnect and unbinds.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");

        unregisterBroadcast();
        if(null != mSpeech){
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }

        if (vtBleService != null) {
            vtBleService.setCallback( null);
        }
        requestDisconnect();
        unbindVtBleService();
        Log.i(TAG, "onDestroy: ok");
        super.onDestroy();
    }

    /**
     * Reloads both spinner positions from preferences; the spinner widgets keep their own
     * selection.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: ");
        sp_home_lang_id = readHomeLang();
        sp_translation_lang_id = readTranslationLang();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    /**
     * pageProcessing runs before any binding, so its delayed device work finds no service and does
     * nothing. With permissions granted, a missing service, or one whose process check fails, is
     * bound with the receiver after 50 ms; otherwise the callback is reinstalled and a connection
     * requested. refreshView follows 1 s later, adding its own 200 ms. Without permissions,
     * onRequestPermissionsResult continues the start-up.
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart: ");
        super.onStart();
        pageProcessing();
        // Reset so a disconnect reported before the service is bound again does not show the
        // broken-connection dialog.
        backDeviceEnabled = false;

        if( checkPermission()) {
            if (vtBleService == null) {
                Log.i(TAG, "onStart: vtBleService==null");
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindVtBleService();
                        registerBroadcast();
                    }
                }, 50);
            }else if(!VtBleService.isServiceRunning(this)) {
                Log.i(TAG, "onStart: !isServiceRunning");
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        bindVtBleService();
                        registerBroadcast();
                    }
                }, 50);
            }else {
                Log.i(TAG, "onStart: requestConnectOnStart");
                vtBleService.setCallback( vtBleServiceCallback);
                backDeviceEnabled = vtBleService.isDeviceEnabled();
                requestConnectOnStart();
            }
            msgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            }, 1000);
        }
    }



    /**
     * Stops speech and OCR when the activity leaves the foreground. The service stays bound until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop: ");

        if(null != mSpeech){
            if(mSpeech.isSpeaking()) {
                mSpeech.stop();
            }
        }
        if( vtBleService != null) {
            vtBleService.requestStopOcr();
        }
        super.onStop();
    }

    /**
     * Back from any other page returns to home; only home passes back to the system.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed: ");
        if( uiMode != UI_MODE_HOME){
            uiMode = UI_MODE_HOME;
            pageProcessing();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores whether infoDialog was null; on restore, a true value sets the field to null.
        outState.putBoolean("infoDialog", (infoDialog==null));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean isNull = savedInstanceState.getBoolean("infoDialog");
        if( isNull) infoDialog = null;
    }

    /**
     * 请求忽略电池优化
     */
    private void  requestIgnoringBatteryOptimizations() {
        // From API 23 on, an already exempt app opens the general battery optimization list, and
        // otherwise the per-app exemption request. Older versions do nothing.
        Intent intent = new Intent();
        String packageName = this.getPackageName();
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(packageName))
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                Uri uri = Uri.parse("package:" + packageName);
                intent.setData(uri);
            }
            startActivity(intent);
        }
    }

    //Android 6.0+权限适配
    private final int mRequestCode = 0xf100;
    /**
     * Rebuilt by each checkPermission call. onRequestPermissionsResult maps result positions back
     * onto it, so it must stay the same between the request and its result.
     */
    private List<String> permissionList = new ArrayList<>();

    /**
     * true re-runs the start-up dialogs through refreshView; false closes the activity.
     */
    private void onCheckPermission(boolean ret) {
        if(ret == true) {
            refreshView();
        }else{
            finish();
        }
    }

    /**
     * The list depends on the API level. From 23 it adds the battery optimization permission. From
     * 31 it uses the Bluetooth scan, advertise and connect permissions, and before that the legacy
     * Bluetooth pair. Returns true only when every listed permission is already granted; otherwise
     * the whole list is requested in one call.
     */
    private boolean checkPermission() {

        boolean hasPermission = true;
        //请求未获取的权限
        permissionList.clear();
        permissionList.add( Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add( Manifest.permission.INTERNET);
        permissionList.add( Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add( Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add( Manifest.permission.ACCESS_NETWORK_STATE);
        permissionList.add( Manifest.permission.WAKE_LOCK);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionList.add( Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            permissionList.add( Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add( Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionList.add( Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissionList.add( Manifest.permission.BLUETOOTH);
            permissionList.add( Manifest.permission.BLUETOOTH_ADMIN);
        }

        for(int i=0;i<permissionList.size();i++){
            if (ContextCompat.checkSelfPermission( this, permissionList.get(i)) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        if( !hasPermission){
            Log.i(TAG, "hasPermission: requestPermissions" );
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), mRequestCode);
        }
        return hasPermission;
    }

    /**
     * Single-result responses are ignored. For the rest, results are matched to permissionList by
     * position, which holds because the whole list was requested. Any denial opens the settings
     * dialog; otherwise the service is bound and the start-up dialogs follow.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult: ");
        List<String> failPermissions = new ArrayList<>();
        if( mRequestCode == requestCode){
            Log.i(TAG, "onRequestPermissionsResult: " + grantResults.length);
            // 仅有单个结果时不作处理
            if( !((grantResults.length == 1 && grantResults[0] ==PackageManager.PERMISSION_GRANTED) || (grantResults.length == 1 && grantResults[0]==PackageManager.PERMISSION_DENIED))){
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        failPermissions.add(permissionList.get(i));
                    }
                }
                if( failPermissions.size() > 0) {
                    showPermissionDialog(failPermissions);
                    Log.i(TAG, "onRequestPermissionsResult: fail");
                }else{
                    Log.i(TAG, "onRequestPermissionsResult: ok");
                    // Binding happens at once here, unlike the 50 ms delay in onStart.
                    bindVtBleService();
                    registerBroadcast();
                    onCheckPermission(true);
                }
            }
        }else{
            // Results for any other request code bind the service and register the receiver
            // without looking at the grants.
            Log.i(TAG, "onRequestPermissionsResult: ok");
            bindVtBleService();
            registerBroadcast();
        }
    }

    /**
     * 显示错误消息
     * @param failPermissions
     */
    private void showPermissionDialog(List<String> failPermissions) {

        // Built once with a fixed title and buttons, while the message is set on every show.
        // Confirming cancels the dialog and opens this app's system settings page; cancelling
        // finishes the activity.
        if( failPermissions.size() <= 0) return;
        closeDelDialog();
        closeInfoDialog();
        closeProgressDialog();
        //处理无权限问题，引导用户跳向设置页面
        String message = getString(R.string.str_permission_message);
        if( null == mPermissionDialog) {
            mPermissionDialog  = new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle(R.string.str_permission_title)
                    .setPositiveButton(R.string.str_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();

                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            // 需要跳转到这个页面，才能找到应用对应的页面。
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
        }
        mPermissionDialog.setMessage(message);
        mPermissionDialog.show();
    }


    private void cancelPermissionDialog(){
        mPermissionDialog.cancel();
    }

    /**
     * Wraps a text/plain ACTION_SEND intent in a chooser. It returns true when the chooser starts.
     * On any exception it logs, shows a toast with fileName and returns false.
     */
    public static boolean runActionSend(String title, String extraText, String packageName, String className, MainActivity activity, String fileName) {
        boolean rc = true;
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, extraText); //分享的内容
            intent.putExtra(Intent.EXTRA_SUBJECT, extraText); //分享的内容
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(Intent.createChooser(intent, "分享"));

        } catch (Exception e) {
            Log.e("shareContent Exception", e.getMessage());
            Toast.makeText(activity, fileName, Toast.LENGTH_LONG).show();
            rc = false;
        }
        return rc;
    }

    /**
     * Sizes the buffer from available(), fills it with one read and decodes the bytes as UTF-8. A
     * missing path throws, which editReceiveFiles catches and logs.
     */
    public static String readInternal( String path) throws IOException {
        String content;
        FileInputStream fis = new FileInputStream( path);
        int length = fis.available();

        byte [] buffer = new byte[length];
        fis.read(buffer);

        content = EncodingUtils.getString(buffer,"UTF-8");

        fis.close();
        return content;
    }

    /**
     * Returns an empty string when external storage is not mounted. Otherwise it reads 1024-byte
     * blocks and decodes each block with the platform default charset.
     */
    public static String readExternal( String path) throws IOException {
        StringBuffer buffer = new StringBuffer();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileInputStream fis = new FileInputStream( path);
            int readLength = -1;
            byte[] buf = new byte[1024];
            readLength = fis.read(buf);
            while (readLength > 0) {
                buffer.append(new String(buf, 0, readLength));
                readLength = fis.read(buf);
            }
            fis.close();
        }
        return buffer.toString();
    }

    // 获取 uri
    public static Uri getUri(Context context, String authority, File file) {
        Uri imageUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, authority, file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    /**
     * Only logs whether the engine started; readingProcessing does not wait for it.
     */
    private class TTSListener implements TextToSpeech.OnInitListener{
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                Log.i(TAG, "onInit: TTS引擎初始化成功");
            }else{
                Log.i(TAG, "onInit: TTS引擎初始化失败");
            }
        }
    }

    /**
     * Only two events act. STATE_ON asks the service to connect through requestBtOnDisconnect.
     * Screen off finishes the activity, which runs the disconnect and unbind in onDestroy.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive :action=" +action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {// 意味着蓝牙开关状态发生改变
                // 状态改变的广播
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        DEFAULT_VALUE_BLUETOOTH);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_TURNING_ON:// 正在打开
                        break;
                    case BluetoothAdapter.STATE_ON:// 打开
                        requestBtOnDisconnect();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:// 关闭中
                        break;
                    case BluetoothAdapter.STATE_OFF:// 关闭
                        break;
                    default:
                        Log.e("BlueToothError","蓝牙状态未知");
                        break;
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) { //屏幕亮
                Log.i(TAG, "onReceive: ACTION_SCREEN_ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {  //屏幕灭
                Log.i(TAG, "onReceive: ACTION_SCREEN_OFF");
                finish();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {  //屏幕解锁
                Log.i(TAG, "onReceive: ACTION_USER_PRESENT");
            }
        }
    }

    /**
     * Discovery and bond-state actions are registered too, but onReceive has no branch for them,
     * so they are only logged.
     */
    public IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        return filter;
    }

    /**
     * The previous receiver is unregistered and a new one created on each call, and the battery
     * prompt follows 10 ms later.
     */
    public void registerBroadcast() {
        Log.i(TAG, "registerBroadcast: ");
        unregisterBroadcast();
        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter filter = makeFilter();
        registerReceiver(bluetoothReceiver, filter);

        // addWhiteList starts the system exemption request only while the app is not exempt, so
        // the prompt can return on each registration until it is granted.
        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() { addWhiteList( MainActivity.this); }
        }, 10);
    }

    /**
     * IllegalArgumentException, which Android throws for a receiver that is not registered, is
     * caught and printed, so this can run more than once.
     */
    public void unregisterBroadcast() {
        Log.i(TAG, "unregisterBroadcast: ");
        try {
            if (null != bluetoothReceiver) {
                unregisterReceiver(bluetoothReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each event except onDeviceError is sent to msgHandler as a Message, moving it onto the main
     * thread. Data, progress, TF card and error events share MSG_SERVICE_RECEIVE_DATA and are told
     * apart by the cmd in arg1.
     */
    private VtBleServiceCallback vtBleServiceCallback = new VtBleServiceCallback() {
        @Override
        public void onDeviceStatusChange( boolean isConnected) {
            Message msg = new Message();
            msg.what = MSG_SERVICE_STATUS_CHANGE;
            msg.obj = isConnected;
            msgHandler.sendMessage( msg);
        }

        @Override
        public void onAdvertiseStatusChange(boolean isEnable) {
            Message msg = new Message();
            msg.what = MSG_ADVERTISE_STATUS_CHANGE;
            msg.obj = isEnable;
            msgHandler.sendMessage( msg);
        }

        @Override
        public void onReceiveData( int cmd, String data) {
            Message msg = new Message();
            msg.what = MSG_SERVICE_RECEIVE_DATA;
            msg.setData(new Bundle());
            msg.arg1 = cmd;
            msg.obj = data;
            msgHandler.sendMessage( msg);
        }

        @Override
        public void onReceiveData(int cmd, ArrayList<FileItem> fileItems) {
            Message msg = new Message();
            msg.what = MSG_SERVICE_RECEIVE_DATA;
            msg.setData(new Bundle());
            msg.arg1 = cmd;
            msg.obj = fileItems;
            msgHandler.sendMessage( msg);
        }

        @Override
        public void onFileProgress(int cmd, int progress ) {
            Message msg = new Message();
            msg.what = MSG_SERVICE_RECEIVE_DATA;
            msg.setData(new Bundle());
            msg.arg1 = cmd;
            msg.obj = progress;
            msgHandler.sendMessage( msg);
        }

        @Override
        public void onTfcardStatusChange(int cmd, boolean isInsertTfcard) {
            Message msg = new Message();
            msg.what = MSG_SERVICE_RECEIVE_DATA;
            msg.setData(new Bundle());
            msg.arg1 = cmd;
            msg.obj = isInsertTfcard;
            msgHandler.sendMessage( msg);
        }

        @Override
        public void onReceiveErrorCode(int cmd, int errorCode) {
            Message msg = new Message();
            msg.what = MSG_SERVICE_RECEIVE_DATA;
            msg.setData(new Bundle());
            msg.arg1 = cmd;
            msg.obj = errorCode;
            msgHandler.sendMessage( msg);
        }

        @Override
        public void onDeviceError(int errorCode) {  //设备异常回调函数
            // The service's errorCode is not passed on; the fixed code selects the Bluetooth-busy
            // dialog. Unlike the other callbacks, it calls showErrorDialog directly instead of
            // posting to msgHandler.
            showErrorDialog( 0xF001);
        }
    };

    /**
     * From API 23, when the app is not exempt from battery optimization, it starts the system
     * request to exempt this package. On older versions it does nothing.
     */
    public static void addWhiteList(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否已经加入电池优化白名单，如果没有，弹窗给用户添加

            boolean b = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            if (!b) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Returns true only for an active network that is both reported connected and in
     * State.CONNECTED. A null context or no active network gives false.
     */
    public static boolean isNetConnection(Context context) {
        boolean netStatus = false;
        if(null != context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();

            if (networkinfo == null) {

                netStatus = false;
                return netStatus;
            }

            netStatus = networkinfo.isConnected();

            if (networkinfo != null && netStatus && networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                // 当前网络是连接的
                netStatus = true;
            } else {
                // 当前所连接的网络不可用
                netStatus = false;
            }
        }
        return netStatus;
    }
}
