/*
 * Builds the upload URL once from the server URL. Each report call then picks a body by bean type;
 * beans that are not PostBeans are encoded by reflection over their @Column fields, plus device
 * fields taken from StatisticsManager statics. The outcome is recorded only in the bean's state,
 * which the caller must check afterwards.
 */
package com.galtenor.staticslio.report;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.util.HttpUtil;
import com.galtenor.staticslio.util.LogUtil;

import java.lang.reflect.Field;

/**
 * Uploads one record to the statistics server (POST &lt;server&gt;/upload, form body). A regular
 * record sends its stored content; an advert/statistic bean sends its columns. On success the
 * bean's state becomes 3; otherwise it is left as it was.
 */
public class Reporter {
    private final String uploadUrl;

    public Reporter(String serverUrl) {
        uploadUrl = serverUrl + "/upload";
    }

    public void report(BaseBean bean) {
        // A PostBean already holds its encoded body in mData and is sent as is; other beans are
        // encoded field by field.
        String body = bean instanceof PostBean ? ((PostBean) bean).mData : toForm(bean);
        // A null return from HttpUtil.post is the only failure signal; any non-null response
        // counts as success.
        if (HttpUtil.post(uploadUrl, body) != null) {
            bean.setmState(BaseBean.STATE_SUCCESS);
        } else {
            LogUtil.log("report failed, funId " + bean.getmFunId());
        }
    }

    private static String toForm(BaseBean bean) {
        StringBuilder sb = new StringBuilder();
        HttpUtil.form(sb, "fun_id", bean.getmFunId());
        HttpUtil.form(sb, "app_id", bean.getAppId());
        HttpUtil.form(sb, "pkg", bean.getPackageName());
        HttpUtil.form(sb, "channel", StatisticsManager.sChannel);
        HttpUtil.form(sb, "android_id", StatisticsManager.sAndroidId);
        HttpUtil.form(sb, "version_code", StatisticsManager.sVersionCode);
        // Sends the simple class name, which matches AdvDataImpl's table name, so the server knows
        // which bean table the fields came from.
        HttpUtil.form(sb, "table", bean.getClass().getSimpleName());
        for (Field f : bean.getClass().getDeclaredFields()) {
            Column column = f.getAnnotation(Column.class);
            // The @ID field is skipped because the local row id stays on the device. An exception
            // while reading one field drops only that field from the body.
            if (column == null || f.getAnnotation(ID.class) != null) {
                continue;
            }
            try {
                f.setAccessible(true);
                HttpUtil.form(sb, column.value(), f.get(bean));
            } catch (Exception e) {
                LogUtil.printException(e);
            }
        }
        return sb.toString();
    }
}
