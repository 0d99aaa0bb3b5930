/*
 * Pairs a FileItem with a selection flag. The constructor copies the name, index, modification
 * time and SD flag into a new FileItem, so later changes to the caller's item do not show here.
 * setFileItem instead stores the given reference as is.
 */
package com.dravoro.translationpen.fileitem;

import cn.com.nordevo.vtble.FileItem;

public class FileItemSelect {
    private FileItem fileItem;
    private boolean isSelect;

    public FileItemSelect(FileItem fileItem, boolean isSelect) {
        this.fileItem = new FileItem();
        this.fileItem.setFileName(fileItem.getFileName());
        this.fileItem.setIndex(fileItem.getIndex());
        this.fileItem.setLastModified(fileItem.getLastModified());
        this.fileItem.setSdcard(fileItem.isSdcardFile());

        this.isSelect = isSelect;
    }

    public void setFileItem(FileItem fileItem) {
        this.fileItem = fileItem;
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public boolean getSelect() {
        return isSelect;
    }
}
