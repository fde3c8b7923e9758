/*
 * Callback a host activity implements; MainActivity keeps the reported mode in its static
 * deleteOnBack flag.
 */
package com.galtenor.kxqp.ui;

/**
 * 宿主界面实现：应用网格进入或退出删除模式时通知宿主。
 */
public interface PrefsProvider {
    void setDeleteMode(boolean deleteMode);
}
