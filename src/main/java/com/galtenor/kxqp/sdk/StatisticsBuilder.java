package com.galtenor.kxqp.sdk;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.StatisticBean;

/**
 * 供外部数据上传使用
 */
public class StatisticsBuilder {

    /**
     * The current bean. builder() replaces it, and every setter writes into whichever bean is
     * current.
     */
    private StatisticBean statisticBean;

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes exactly one instance.
     */
    private static class StatisticsBuilderHolder {
        private static StatisticsBuilder instance = new StatisticsBuilder();
    }

    private StatisticsBuilder() {
    }

    public static StatisticsBuilder getInstance() {
        return StatisticsBuilderHolder.instance;
    }


    /**
     * 开始创建一个统计实体
     */
    public StatisticsBuilder builder() {
        statisticBean = new StatisticBean();
        return this;
    }

    /**
     * 设置ID
     */
    public StatisticsBuilder setId(int id) {
        // Every setter does nothing until builder() has been called.
        if (statisticBean != null) {
            statisticBean.setId(id);
        }
        return this;
    }

    /**
     * 设置立即上传的ID
     */
    public StatisticsBuilder setId(int id, boolean uploadByImmediate) {
        // Adds 0x40000000, e.g. id 5 becomes 1073741829. Ids of 0x40000000 or more carry into the
        // sign bit: 0x40000000 + 0x40000000 = Integer.MIN_VALUE. With the flag false the id is
        // left as it was.
        if (statisticBean != null && uploadByImmediate) {
            statisticBean.setId(id + StatisticConstants.MODE_UPLOAD_IMMEDIATE);
        }
        return this;
    }

    /**
     * The IntKey setters take no value and always write 1.
     */
    public StatisticsBuilder setIntKey0() {
        if (statisticBean != null) {
            statisticBean.setIntKey0(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey1() {
        if (statisticBean != null) {
            statisticBean.setIntKey1(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey2() {
        if (statisticBean != null) {
            statisticBean.setIntKey2(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey3() {
        if (statisticBean != null) {
            statisticBean.setIntKey3(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey4() {
        if (statisticBean != null) {
            statisticBean.setIntKey4(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey5() {
        if (statisticBean != null) {
            statisticBean.setIntKey5(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey6() {
        if (statisticBean != null) {
            statisticBean.setIntKey6(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey7() {
        if (statisticBean != null) {
            statisticBean.setIntKey7(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey8() {
        if (statisticBean != null) {
            statisticBean.setIntKey8(1);
        }
        return this;
    }

    public StatisticsBuilder setIntKey9() {
        if (statisticBean != null) {
            statisticBean.setIntKey9(1);
        }
        return this;
    }

    /**
     * The int argument is passed on as a long key.
     */
    public StatisticsBuilder setLongKey1(int value) {
        if (statisticBean != null) {
            statisticBean.setLongKey1(value);
        }
        return this;
    }

    public StatisticsBuilder setLongKey2(int value) {
        if (statisticBean != null) {
            statisticBean.setLongKey2(value);
        }
        return this;
    }

    public StatisticsBuilder setStringKey1(String value) {
        if (statisticBean != null) {
            statisticBean.setStringKey1(value);
        }
        return this;
    }

    public StatisticsBuilder setStringKey2(String value) {
        if (statisticBean != null) {
            statisticBean.setStringKey2(value);
        }
        return this;
    }

    public StatisticsBuilder setPriKey1(int value) {
        if (statisticBean != null) {
            statisticBean.setPriKey1(value);
        }
        return this;
    }

    public StatisticsBuilder setPriKey2(int value) {
        if (statisticBean != null) {
            statisticBean.setPriKey2(value);
        }
        return this;
    }

    public StatisticsBuilder setPriKey3(int value) {
        if (statisticBean != null) {
            statisticBean.setPriKey3(value);
        }
        return this;
    }

    public StatisticsBuilder setPriKey4(int value) {
        if (statisticBean != null) {
            statisticBean.setPriKey4(value);
        }
        return this;
    }

    /**
     * 真正完成数据上报的方法
     */
    public void build(Context context) {
        // Does nothing without a context or before builder().
        if (context == null || statisticBean == null) {
            return;
        }

        StatisticsManager statisticsManager = StatisticsManager.getInstance(context);

        if (statisticsManager == null) {
            return;
        }
        // The bean is not cleared afterwards, so calling build again uploads the same bean again.
        statisticsManager.uploadBean(statisticBean);
    }
}
