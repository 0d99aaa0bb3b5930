/*
 * RecyclerView adapter that shows each FileItem's file name in an item_oid_file row and reports
 * taps to an optional listener by adapter position. setData only swaps the list reference, so the
 * caller has to call a notify method afterwards for the rows to refresh.
 */
package com.dravoro.translationpen.base;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.nordevo.vtble.FileItem;

import com.dravoro.translationpen.R;

import java.util.ArrayList;
import java.util.List;

public class FilelistAdpter extends RecyclerView.Adapter {
    private static final String TAG = "FilelistAdpter";
    /**
     * Starts empty; after setData it is the caller's own list, so later edits to that list appear
     * once the adapter is notified.
     */
    private List<FileItem> mDatas;
    private OnItemClickListener onItemClickListener = null;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


    /**
     * 设置监听
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 取消监听
     */
    public void unsetOnItemClickListener() {
        this.onItemClickListener = null;
    }

    public FilelistAdpter() {
        mDatas = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_oid_file, parent, false);
        return new OidFileItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileItem fileItem = mDatas.get(position);
        // The cast holds because onCreateViewHolder creates only OidFileItemHolder.
        OidFileItemHolder oidFileItemHolder = (OidFileItemHolder) holder;
        oidFileItemHolder.mTvFileName.setText(fileItem.getFileName());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class OidFileItemHolder extends RecyclerView.ViewHolder {
        TextView mTvFileName;

        public OidFileItemHolder(View itemView) {
            super(itemView);

            mTvFileName = itemView.findViewById(R.id.item_oid_tv_bookname);
            // The listener field is read at click time, so setting or unsetting it also affects
            // rows already bound; a row being removed can report position -1 (NO_POSITION).
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onitem: " + getAdapterPosition());
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public void setData(List<FileItem> fileItems) {
        this.mDatas = fileItems;
    }
}
