/*
 * Shows a list of FileItemSelect wrappers as rows, each with the file's name, its modification
 * time, an icon chosen by storage location and a checkbox. Ticking a checkbox writes the new state
 * back into its wrapper. It then posts a MSG_FILE_LIST_CHANGE message to the handler given at
 * construction, so the handler's owner can read the updated selections.
 */
package com.dravoro.translationpen.fileitem;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.nordevo.vtble.FileItem;

import com.dravoro.translationpen.MainActivity;
import com.dravoro.translationpen.R;

import java.util.List;

public class FileItemAdapter extends ArrayAdapter<FileItemSelect> {
    private Handler mHandle;
    private int layoutId;

    public FileItemAdapter(Context context, Handler handler, int textViewResourceId, List<FileItemSelect> objects) {
        super(context, textViewResourceId, objects);
        // The same resource id goes to ArrayAdapter and is kept here because getView inflates it
        // itself.
        layoutId = textViewResourceId;
        mHandle = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final FileItemSelect fileItemSelect = getItem(position);
        final FileItem fileItem = fileItemSelect.getFileItem();
        // Each call inflates a fresh row, so every row gets its own checkbox listener bound to
        // this position's wrapper.
        View view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        CheckBox cb_file_item = view.findViewById(R.id.cb_file_item);
        TextView tv_file_name = view.findViewById(R.id.tv_file_name);
        TextView tv_file_time = view.findViewById(R.id.tv_file_time);
        ImageView iv_file_img = view.findViewById(R.id.iv_file_img);

        tv_file_name.setText(fileItem.getFileName());
        tv_file_time.setText(fileItem.getLastModified());
        // The saved state is restored before the listener below is attached, so drawing a row does
        // not post a change message.
        cb_file_item.setChecked(fileItemSelect.getSelect());
        // Files on the SD card get a different icon from other files.
        if (fileItem.isSdcardFile()) {
            iv_file_img.setImageResource(R.mipmap.extract_sdfile_imag);
        } else {
            iv_file_img.setImageResource(R.mipmap.extract_file_image);
        }

        cb_file_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Storing the state in the wrapper lets it survive when the row is rebuilt while
                // scrolling.
                fileItemSelect.setSelect(isChecked);

                // 通知选择状态已改变
                Message msg = new Message();
                msg.what = MainActivity.MSG_FILE_LIST_CHANGE;
                // The message carries only its what code, so the receiver must check the wrappers
                // to learn which items are selected.
                mHandle.sendMessage(msg);
            }
        });

        return view;
    }
}
