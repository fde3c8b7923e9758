/*
 * Funnels the app's statistics events into one upload call. The shorter overloads fill the missing
 * fields with null and delegate to the full one. The full one checks its input, resolves the SDK
 * manager and sends one record with seven named options.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.OptionBean;

/**
 * The app's event records: funId (460 UI, 483 install source, 490 guide pages, 524 purchase),
 * the sender (package or product the event is about), the option code (the event) and its
 * result, with optional entrance, tab, position, associated object and remark. Each becomes one
 * upload through the statistics SDK; nothing happens before the SDK is initialised.
 */
public class UploadstaticData {

    public static void uploadDataForBase(Context context, String funId, String optionCode, String optionResults) {
        uploadDataForBase(context, funId, null, optionCode, optionResults, null, null, null, null, null);
    }

    public static void uploadDataForBase(Context context, String funId, String sender, String optionCode,
                                         String optionResults) {
        uploadDataForBase(context, funId, sender, optionCode, optionResults, null, null, null, null, null);
    }

    public static void uploadDataForBase(Context context, String funId, String sender, String optionCode,
                                         String optionResults, String entrance) {
        uploadDataForBase(context, funId, sender, optionCode, optionResults, entrance, null, null, null, null);
    }

    public static void uploadDataForBase(Context context, String funId, String sender, String optionCode,
                                         String optionResults, String entrance, String tabCategory) {
        uploadDataForBase(context, funId, sender, optionCode, optionResults, entrance, tabCategory, null, null,
                null);
    }

    public static void uploadDataForBase(Context context, String funId, String sender, String optionCode,
                                         String optionResults, String entrance, String tabCategory,
                                         String position, String associatedObj, String remark) {
        // A missing context or funId drops the event silently, and nothing is queued for later.
        if (context == null || funId == null) {
            return;
        }
        int id;
        try {
            // funId is trimmed before parsing, so " 460 " gives 460, while a non-numeric id such
            // as "abc" drops the event.
            id = Integer.parseInt(funId.trim());
        } catch (NumberFormatException e) {
            return;
        }
        // A null manager also drops the event.
        StatisticsManager manager = StatisticsManager.getInstance(context);
        if (manager == null) {
            return;
        }
        // The second argument is always 0 and the fourth always null. Every option is sent even
        // when its value is null, so each record carries the same seven option names.
        manager.uploadStaticDataForOptions(id, 0, sender, null,
                new OptionBean("option_code", optionCode),
                new OptionBean("option_results", optionResults),
                new OptionBean("entrance", entrance),
                new OptionBean("tab_category", tabCategory),
                new OptionBean("position", position),
                new OptionBean("associated_obj", associatedObj),
                new OptionBean("remark", remark));
    }
}
