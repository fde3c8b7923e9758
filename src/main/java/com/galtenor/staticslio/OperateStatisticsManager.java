/*
 * Collects statistic posts and ad data and sends them through a single background loop, driven by
 * control rules fetched from a server. CtrlTask and AdvCtrlTask results replace ctrlMap and
 * advCtrlMap under dataLock, save the rules, and call scheduleCtrlUpload or scheduleAdvUpload.
 * Those methods group ids by upload interval into UploadTask and AdvUploadTask jobs. The jobs'
 * callbacks, postIds and postIdsAsync, load pending beans into the shared postQueue and start
 * postLoop or advPostLoop on the statistic HandlerThread. Each loop reports beans, retries
 * failures up to three times, and falls back to PostStore or the ad DAO. syncLock serialises the
 * store reads that refill the queue.
 */
package com.galtenor.staticslio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.CtrlBean;
import com.galtenor.staticslio.beans.MainNewsBean;
import com.galtenor.staticslio.beans.OperationPointBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.beans.StayTimeBean;
import com.galtenor.staticslio.beans.StreamBean;
import com.galtenor.staticslio.beans.StreamStayTimeBean;
import com.galtenor.staticslio.daoimpl.AdvCtrolImpl;
import com.galtenor.staticslio.daoimpl.AdvDataImpl;
import com.galtenor.staticslio.report.Reporter;
import com.galtenor.staticslio.report.ReporterFactory;
import com.galtenor.staticslio.store.PostStore;
import com.galtenor.staticslio.task.AdvCtrlTask;
import com.galtenor.staticslio.task.AdvUploadTask;
import com.galtenor.staticslio.task.CtrlTask;
import com.galtenor.staticslio.task.TaskScheduler;
import com.galtenor.staticslio.task.UploadTask;
import com.galtenor.staticslio.util.DeviceUtil;
import com.galtenor.staticslio.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A process-wide singleton. Its work is split between one HandlerThread, which runs the posting
 * loops, and one single-thread executor, which rebuilds schedules and reloads the maps.
 */
public class OperateStatisticsManager {
    /**
     * Holds the context passed by the first getInstance call for the life of the singleton.
     */
    Context context;
    protected TaskScheduler scheduler;
    protected SharedPreferences ctrlPrefs;
    protected SharedPreferences.Editor ctrlPrefsEditor;
    /**
     * Set and persisted only when a control fetch succeeds.
     */
    protected long lastCtrlGetTime = 0;
    protected long lastAdvGetTime = 0;
    /**
     * Shared by both loops. It holds regular PostBeans and ad beans together; each loop keeps only
     * its own kind by funId and diverts or drops the rest.
     */
    PostQueue postQueue;
    protected PostStore store;
    protected HandlerThread statThread;
    /**
     * Every BackgroundTask is posted here and so runs in order on one thread. A running postLoop
     * or advPostLoop occupies that thread until it exits, and later tasks wait behind it.
     */
    private Handler statHandler;
    private static OperateStatisticsManager instance;
    /**
     * Used only through execute(), so upload rescheduling and asynchronous map reloads run one at
     * a time.
     */
    protected ExecutorService executor;
    /**
     * 数据库操作锁
     */
    protected Lock dataLock = new ReentrantLock();
    /**
     * 上传锁
     */
    protected Object syncLock;
    /**
     * Read by scheduleCtrlUpload through a copy. refreshCtrlMap may reassign it to the map
     * store.queryCtrlMap returns, replacing this Hashtable.
     */
    protected Map<String, CtrlBean> ctrlMap;
    /**
     * shouldPostImmediately looks rules up here with keys built as funId + "," + appId.
     */
    protected Map<String, AdvCtrlBean> advCtrlMap;
    AdvCtrolImpl advCtrlDao;
    AdvDataImpl advDataDao;
    /*标记是否服务器控制请求失败*/
    protected boolean ctrlFailed = false;
    /**
     * 是否正在获取服务器控制指令.请注意对各线程的影响
     */
    protected boolean ctrlRequesting = false;
    /**
     * Refreshed from StatisticsManager.sIsNew at the start of every control request.
     */
    protected boolean isNewUser = false;
    /*标记是否广告控制请求失败*/
    protected boolean advCtrlFailed = false;
    /**
     * 是否正在获取广告控制指令
     */
    protected boolean advCtrlRequesting = false;
    /**
     * 普通数据上传循环是否已停止
     */
    protected volatile boolean loopStopped = true;
    /**
     * 广告数据是否正在上传
     */
    protected volatile boolean advPosting = false;

    /**
     * Runs once per process through getInstance and builds every shared resource before any task
     * can use them.
     */
    private OperateStatisticsManager(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
        postQueue = new PostQueue();
        store = new PostStore(this.context);
        // The preferences file name adds the package name, so each host package gets its own file.
        ctrlPrefs = this.context.getSharedPreferences(StatisticsManager.CTRL_SP_NAME + this.context.getPackageName(),
                Context.MODE_PRIVATE);
        ctrlPrefsEditor = ctrlPrefs.edit();
        scheduler = TaskScheduler.getInstance(this.context);

        // The thread must be started before getLooper is called, because HandlerThread only has a
        // looper once it is running; statHandler depends on that order.
        statThread = new HandlerThread("statistic-thread");
        statThread.start();
        statHandler = new Handler(statThread.getLooper());

        // syncLock and dataLock guard different things: syncLock covers store reads that refill
        // the queue, and dataLock covers replacing the control maps.
        syncLock = new Object();
        ctrlMap = new Hashtable<String, CtrlBean>();
        advCtrlMap = new Hashtable<String, AdvCtrlBean>();
        advCtrlDao = new AdvCtrolImpl(this.context);
        advDataDao = new AdvDataImpl(context);
    }

    /**
     * Double-checked creation. Only the first caller's context is used; contexts passed on later
     * calls are ignored.
     */
    public static OperateStatisticsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OperateStatisticsManager.class) {
                if (instance == null) {
                    instance = new OperateStatisticsManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * An inner class bound to the singleton, so subclasses can reach its queue and store. Every
     * task posted to statHandler is one of these.
     */
    public abstract class BackgroundTask implements Runnable {
        @Override
        public void run() {
            // Sets a Linux nice value of 11 (higher is lower priority) on the running thread. It
            // is never reset, so it stays in force for later work on the statistic thread.
            android.os.Process.setThreadPriority(11);
            doWork();
        }

        /**
         * 做具体工作
         */
        protected abstract void doWork();

    }

    /**
     * Wires the fetch lifecycle and then schedules the task. onStart runs before the request and
     * onResult after it; ctrlRequesting is set in onStart and cleared only in onResult.
     */
    protected void initStatListener(final CtrlTask task) {
        task.setListener(new CtrlTask.Listener() {
            @Override
            public void onStart() {
                if (StatisticsManager.sIsNew) {
                    long firstRunTime = ctrlPrefs.getLong(StatisticsManager.USER_FIRST_RUN_TIME, 0L);
                    // NEW_USER_VALID_TIME is 32 hours. A missing first_run_time reads as 0, so
                    // the difference equals the current time and the new-user flag is cleared at
                    // once.
                    if (System.currentTimeMillis() - firstRunTime > StatisticsManager.NEW_USER_VALID_TIME) {
                        StatisticsManager.sIsNew = false;
                    }
                }
                isNewUser = StatisticsManager.sIsNew;
                ctrlRequesting = true;
                // Without a network the request is disabled and marked failed up front. The actual
                // outcome still arrives through onResult.
                if (DeviceUtil.getNetworkType(context) != DeviceUtil.NETWORK_NONE) {
                    task.requestEnabled = true;
                } else {
                    task.requestEnabled = false;
                    ctrlFailed = true;
                }
            }

            @Override
            public void onResult(Map<String, CtrlBean> map, boolean success) {
                // The success path persists the fetch time, clears the stored rules, and swaps
                // ctrlMap under dataLock. It then lets insertMapAsync save the new rules and
                // reschedule uploads on the statistic thread.
                if (success) {
                    lastCtrlGetTime = System.currentTimeMillis();
                    // The stored rules are cleared even when the new map is empty. In that case
                    // ctrlMap stays empty and nothing is saved, so the next scheduleCtrlUpload
                    // returns without scheduling.
                    store.clearCtrl();
                    ctrlPrefsEditor.putLong(StatisticsManager.CTRLINFO_LAST_GET_TIME, lastCtrlGetTime);
                    ctrlPrefsEditor.commit();
                    dataLock.lock();
                    try {
                        ctrlMap.clear();
                        if (map != null && map.size() != 0) {
                            ctrlMap.putAll(map);
                            insertMapAsync(map);
                        }
                    } finally {
                        dataLock.unlock();
                    }
                    store.notifyChanged();
                    // A non-empty map produces a second BROADCAST_GETCTRLINFO from insertMapAsync,
                    // which also carries the classType extra.
                    Intent intent = new Intent(StatisticsManager.BROADCAST_GETCTRLINFO);
                    intent.putExtra(StatisticsManager.BROADCAST_INTENT_PKGNAME, context.getPackageName());
                    context.sendBroadcast(intent);
                    ctrlFailed = false;
                    ctrlRequesting = false;
                } else {
                    // On failure the uploads are rebuilt from whatever rules ctrlMap still holds,
                    // so periodic uploads continue with the old rules.
                    scheduleCtrlUpload();
                    store.notifyChanged();
                    ctrlFailed = true;
                    ctrlRequesting = false;
                }
            }
        });
        scheduler.schedule(task);
    }

    /**
     * Mirrors initStatListener for ad rules. It persists to the ADV_SP_NAME preferences file,
     * clears rows through advCtrlDao, and skips store.notifyChanged on failure.
     */
    protected void initCtrlListener(final AdvCtrlTask task) {
        task.setListener(new AdvCtrlTask.Listener() {
            @Override
            public void onStart() {
                advCtrlRequesting = true;
                if (DeviceUtil.getNetworkType(context) != DeviceUtil.NETWORK_NONE) {
                    task.requestEnabled = true;
                } else {
                    task.requestEnabled = false;
                    advCtrlFailed = true;
                }
            }

            @Override
            public void onResult(Map<String, AdvCtrlBean> map, boolean success) {
                if (success) {
                    lastAdvGetTime = System.currentTimeMillis();
                    advCtrlDao.deleteAll();
                    // commit() writes synchronously on the callback's thread before the map is
                    // swapped.
                    context.getSharedPreferences(StatisticsManager.ADV_SP_NAME + context.getPackageName(), Context.MODE_PRIVATE).edit()
                            .putLong(StatisticsManager.CTRLINFO_LAST_ADV_TIME, lastAdvGetTime).commit();
                    dataLock.lock();
                    try {
                        advCtrlMap.clear();
                        if (map != null && map.size() != 0) {
                            advCtrlMap.putAll(map);
                            insertMapAsync(map);
                        }
                    } finally {
                        dataLock.unlock();
                    }
                    store.notifyChanged();
                    Intent intent = new Intent(StatisticsManager.BROADCAST_GETCTRLINFO);
                    intent.putExtra(StatisticsManager.BROADCAST_INTENT_PKGNAME, context.getPackageName());
                    context.sendBroadcast(intent);
                    advCtrlFailed = false;
                    advCtrlRequesting = false;
                } else {
                    scheduleAdvUpload();
                    advCtrlFailed = true;
                    advCtrlRequesting = false;
                }
            }
        });
        scheduler.schedule(task);
    }

    /**
     * Rebuilds the periodic upload jobs on the executor. Ids are grouped by interval so that one
     * UploadTask covers all rules sharing an interval. Example: rules funID 5 and funID 7 at
     * interval 60000 and funID 9 at interval 0 give one task with interval 60000 and ids "5,7";
     * funID 9 gets none.
     */
    protected void scheduleCtrlUpload() {
        execute(new Runnable() {

            @Override
            public void run() {
                // With no network or no rules, it returns before cancelling, so previously
                // scheduled tasks keep running.
                if (DeviceUtil.getNetworkType(context) == DeviceUtil.NETWORK_NONE || ctrlMap.size() <= 0) {
                    return;
                }
                // Existing ctrl upload tasks are cancelled first so that rescheduling does not add
                // duplicate timers.
                scheduler.cancelCtrlTasks();
                Map<Long, ArrayList<String>> map = new HashMap<Long, ArrayList<String>>();
                /**
                 * 遍历副本，避免遍历时ctrlMap被并发修改
                 */
                Map<String, CtrlBean> tempMap = new HashMap<String, CtrlBean>();
                // The copy is read without dataLock, so a swap that is in progress can be seen
                // partly applied or not at all.
                tempMap.putAll(ctrlMap);
                Set<String> set = tempMap.keySet();
                for (String key : set) {
                    CtrlBean bean = tempMap.get(key);
                    if (bean != null) {
                        Long intervalTime = bean.getIntervalTime();
                        if (intervalTime != 0) {
                            if (map.containsKey(intervalTime)) {
                                map.get(intervalTime).add(
                                        "" + bean.getFunID());
                            } else {
                                ArrayList<String> arrayList = new ArrayList<String>();
                                arrayList.add("" + bean.getFunID());
                                map.put(intervalTime, arrayList);
                            }
                        }
                    }
                }
                if (!map.isEmpty()) {
                    Set<Long> keys = map.keySet();
                    int count = 0;
                    // Keys come from a HashMap, so the index given to each task follows hash
                    // order, not interval order.
                    for (Long key : keys) {
                        if (map.get(key).size() > 0) {
                            StringBuffer sb = new StringBuffer();
                            for (String e : map.get(key)) {
                                sb.append(e + ",");
                            }
                            // Removes the trailing comma. The list is known to be non-empty here,
                            // so there is always one to remove.
                            sb.deleteCharAt(sb.length() - 1);
                            UploadTask task = new UploadTask(
                                    context, key, sb.toString(), count);
                            task.setListener(new UploadTask.Listener() {
                                @Override
                                public void onUpload(String postStatIds) {
                                    // When a task fires, its comma-joined funIDs go to postIds.
                                    postIds(postStatIds);
                                }
                            });
                            count++;
                            scheduler.schedule(task);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same grouping as scheduleCtrlUpload, but it keys on getUploadCycle, collects getStatId
     * values, and routes fired tasks to postIdsAsync.
     */
    protected void scheduleAdvUpload() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (DeviceUtil.getNetworkType(context) == DeviceUtil.NETWORK_NONE || advCtrlMap.size() <= 0) {
                    return;
                }
                scheduler.cancelAdvTasks();
                Map<Long, ArrayList<String>> map = new HashMap<Long, ArrayList<String>>();
                /**
                 * 遍历副本，避免遍历时advCtrlMap被并发修改
                 */
                Map<String, AdvCtrlBean> tempMap = new HashMap<String, AdvCtrlBean>();
                tempMap.putAll(advCtrlMap);
                Set<String> set = tempMap.keySet();
                for (String key : set) {
                    AdvCtrlBean bean = tempMap.get(key);
                    if (bean != null) {
                        Long intervalTime = bean.getUploadCycle();
                        LogUtil.debug("OperateStaticsMannager","addAdvDataSchedule  intervalTime>>>"+intervalTime);
                        if (intervalTime != 0) {
                            if (map.containsKey(intervalTime)) {
                                map.get(intervalTime).add(
                                        "" + bean.getStatId());
                            } else {
                                ArrayList<String> arrayList = new ArrayList<String>();
                                arrayList.add("" + bean.getStatId());
                                map.put(intervalTime, arrayList);
                            }
                        }
                    }
                }
                if (!map.isEmpty()) {
                    Set<Long> keys = map.keySet();
                    int count = 0;
                    for (Long key : keys) {
                        if (map.get(key).size() > 0) {
                            StringBuffer sb = new StringBuffer();
                            for (String e : map.get(key)) {
                                sb.append(e + ",");
                            }
                            sb.deleteCharAt(sb.length() - 1);
                            AdvUploadTask task = new AdvUploadTask(
                                    context, key, sb.toString(), count);
                            task.setListener(new AdvUploadTask.Listener() {
                                @Override
                                public void onUpload(String postStatIds) {
                                    postIdsAsync(postStatIds);
                                }
                            });
                            count++;
                            scheduler.schedule(task);
                        }
                    }
                }
            }
        });
    }

    /**
     * 发送指定funID的遗留请求
     *
     * @param funIds funID之间用，隔开
     */
    protected void postIds(final String funIds) {
        // The store is queried on the caller's thread. Only dispatching and the loop start move to
        // the statistic thread. When no pending post matches, nothing is posted and the loop is
        // not started.
        final LinkedList<PostBean> funPosts = store.queryByFunIds(funIds);
        if (funPosts != null && funPosts.size() > 0) {
            statHandler.post(new BackgroundTask() {
                @Override
                protected void doWork() {
                    for (PostBean p : funPosts) {
                        dispatchPost(p);
                    }
                    startLoop(false);
                }
            });
        }
    }

    /**
     * External tasks share the statistic thread, so they run only after any active posting loop
     * has exited.
     */
    public void postTask(BackgroundTask task) {
        statHandler.post(task);
    }

    protected void postData(final PostBean bean, boolean immediately, PostCallback callback) {
        if (callback != null) {
            // The callback runs synchronously on the caller's thread, before the post is even
            // queued.
            callback.onPost();
        }
        statHandler.post(new BackgroundTask() {
            @Override
            protected void doWork() {
                dispatchPost(bean);
                startLoop(false);
            }
        });
    }

    /**
     * Uses the throttled store read. It passes true to startLoop, so that a no-network result does
     * not drain the queue into the store.
     */
    protected void postFromDbAsync() {
        statHandler.post(new BackgroundTask() {
            @Override
            protected void doWork() {
                if (pushFromDbNow()) {
                    startLoop(true);
                }
            }
        });
    }

    /**
     * With a network, it runs postLoop inline on the calling thread when the loop is stopped, so
     * the call blocks until the loop ends. Without a network, and only when the call does not come
     * from a loop, it drains queued regular posts back into the store. The drain stops at the
     * first poll that yields no PostBean.
     */
    protected void startLoop(boolean fromLoop) {
        try {
            if (context == null) {
                return;
            }
            if (DeviceUtil.getNetworkType(context) != DeviceUtil.NETWORK_NONE) {
                if (loopStopped) {
                    loopStopped = false;
                    postLoop();
                    LogUtil.debug("OperateStaticsMannager", "start loop task");
                } else {
                    LogUtil.debug("OperateStaticsMannager", "task already running");
                }
            } else {
                if (!fromLoop) {
                    while (true) {
                        PostBean bean = this.toPostBean(postQueue.poll());
                        if (bean != null) {
                            store.save(bean);
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * funIds below 1000 are regular posts and are cast; 999 yields the bean, and 1000 or more
     * yields null.
     */
    private PostBean toPostBean(BaseBean bean) {
        if (bean != null && bean.getmFunId() < 1000) {
            return (PostBean) bean;
        }
        return null;
    }

    /**
     * Sends regular posts until both the queue and the store run dry. A bean that fails three
     * times ends the whole loop, and anything still queued stays in postQueue until the next
     * start.
     */
    protected void postLoop() {
        /**
         * 记录已推送的funID，从数据库提取时去重
         */
        HashSet<String> hasPushedSet = new HashSet<String>();
        while (true) {
            try {
                if (!loopStopped) {
                    Thread.yield();
                    PostBean bean = this.toPostBean(postQueue.poll());
                    if (bean == null) {
                        // An empty queue triggers a store read. When that read finds rows, the
                        // loop polls again instead of stopping.
                        if (pushFromDb(hasPushedSet)) {
                            LogUtil.debug("OperateStaticsMannager", "now push data from DB!");
                            continue;
                        }
                        //当无数据时退出Post
                        loopStopped = true;
                        LogUtil.debug("OperateStaticsMannager", "no data quit!");
                        continue;
                    }
                    hasPushedSet.add(bean.getmFunId() + "");
                    // Beans already at three retries, such as ones read back from the store, are
                    // not reported. Their existing state alone decides between delete and save.
                    if (bean.getmReTryCount() < 3) {
                        recordBean(bean);
                    }
                    if (bean.getmState() == BaseBean.STATE_SUCCESS) {
                        //请求成功时
                        store.delete(bean);
                    } else {
                        // Trace of a bean that keeps failing from zero retries: it is reported and
                        // requeued at counts 1 and 2. On the third failure the count reaches 3, so
                        // it is marked old and saved, and the loop stops.
                        bean.setmReTryCount(bean.getmReTryCount() + 1);
                        if (bean.getmReTryCount() < 3) {
                            postQueue.add(bean);
                        } else {
                            markOld(bean);
                            store.save(bean);
                            loopStopped = true;
                            LogUtil.debug("OperateStaticsMannager", "quit loop");
                            break;
                        }
                    }
                } else {
                    LogUtil.debug("OperateStaticsMannager", "quit post!");
                    break;
                }
            } catch (Exception e) {
                // Setting the flag does not break out directly. The next iteration sees
                // loopStopped and leaves through the else branch.
                loopStopped = true;
                LogUtil.printException(e);
            }
        }
    }

    /**
     * Ad counterpart of postLoop, started only from postIdsAsync with advPosting already true. Ad
     * rows move through the DAO's normal, posting and failed states instead of being saved and
     * deleted whole.
     */
    protected void advPostLoop() {
        while (true) {
            try {
                if (advPosting) {
                    Thread.yield();
                    BaseBean bean = postQueue.poll();
                    // Regular posts (funId 1000 or lower) polled here are saved to the store for the
                    // regular loop. An empty poll reads the store for beans due now.
                    if (bean == null || bean.getmFunId() <= 1000) {
                        if (bean instanceof PostBean) {
                            store.save((PostBean) bean);
                        }
                        bean = null;
                    }
                    LogUtil.debug("OperateStaticsMannager", "postAdvData bean:" + bean);
                    if (bean == null) {
                        if (pushAdvFromDb()) {
                            LogUtil.debug("OperateStaticsMannager", "adv now push data from DB!");
                            continue;
                        }
                        LogUtil.debug("OperateStaticsMannager", "adv no data quit!");
                        advPosting = false;
                        continue;
                    }
                    // Runs before reporting, with STATE_POSTFAILED and STATE_POSTING as the state
                    // arguments, for every ad bean taken from the queue.
                    advDataDao.mergeDataToDB(bean, BaseBean.STATE_POSTFAILED, BaseBean.STATE_POSTING);
                    if (bean.getmReTryCount() < 3) {
                        recordBean(bean);
                    }
                    if (bean.getmState() == BaseBean.STATE_SUCCESS) {
                        // A successful bean's row is deleted where it is in STATE_POSTING. When no
                        // row is deleted, advPosting is cleared, and the next iteration leaves the
                        // loop.
                        int count = advDataDao.deleteDataState(bean, BaseBean.STATE_POSTING);
                        LogUtil.debug("OperateStaticsMannager", "postAdvData success count:" + count);
                        if (count == 0) {
                            LogUtil.debug("OperateStaticsMannager", "delete data failed:" + count);
                            advPosting = false;
                        }
                        continue;
                    } else {
                        bean.setmReTryCount(bean.getmReTryCount() + 1);
                        if (bean.getmReTryCount() < 3) {
                            postQueue.add(bean);
                        } else {
                            advPosting = false;
                            // After three failures the row is updated to STATE_POSTFAILED where it
                            // was STATE_POSTING, and the loop ends with any remaining queue items
                            // left in place.
                            bean.setmState(BaseBean.STATE_POSTFAILED);
                            advDataDao.updataDBState(bean, BaseBean.STATE_POSTING);
                            LogUtil.debug("OperateStaticsMannager", "adv quit loop");
                            break;
                        }
                    }
                } else {
                    LogUtil.debug("OperateStaticsMannager", "adv quit post!");
                    break;
                }
            } catch (Exception e) {
                // As in postLoop, the next iteration sees the cleared flag and exits.
                advPosting = false;
                LogUtil.printException(e);
            }
        }
    }


    protected void dispatchPost(final PostBean bean) {
        // The bean is queued when the current network type number is at least its mNetwork, and
        // stored otherwise. This relies on larger DeviceUtil type numbers meaning networks the
        // bean accepts.
        if (bean.mNetwork <= DeviceUtil.getNetworkType(context)) {
            postQueue.add(bean);
        } else {
            store.save(bean);
        }
    }

    /**
     * 从数据库提取数据
     */
    protected boolean pushFromDb(HashSet<String> hasPushedSet) {
        // syncLock is shared with pushAdvFromDb, pushFromDbNow and flushThrottled, so store reads
        // and lastDbReadTime updates never interleave.
        synchronized (syncLock) {
            LinkedList<PostBean> list = store.queryExcluding(hasPushedSet);
            if (list.isEmpty()) {
                // The fallback read takes all posts, is limited to once per 10 seconds, and
                // ignores hasPushedSet, so funIds already sent can return through it. It may also
                // return null, which the check below handles.
                list = loadThrottledPosts();
            }
            if (list != null && !list.isEmpty()) {
                for (PostBean bean : list) {
                    // A bean is sent only when the current network type is at least its mNetwork;
                    // the rest stay in the store and their funIds are left out of this loop's
                    // later reads. With no network (-1), any bean with an mNetwork of 0 or more is
                    // held back.
                    if (bean.mNetwork <= DeviceUtil.getNetworkType(context)) {
                        postQueue.add(bean);
                    } else {
                        hasPushedSet.add(bean.getmFunId() + "");
                    }
                }
                // True means rows were found, even if the network filter queued none of them. The
                // loop then polls an empty queue and reads the store again, without the held-back
                // funIds.
                return true;
            }
            return false;
        }
    }

    /**
     * 从数据库提取需要即时上传的广告数据
     */
    protected boolean pushAdvFromDb() {
        // Reads every ad table, moves beans due for immediate upload to STATE_POSTING, and queues
        // them. Returns true only when at least one bean was queued.
        boolean pushed = false;
        synchronized (syncLock) {
            List<BaseBean> list = loadBeansByType(0);
            if (list != null && list.size() != 0) {
                pushed = false;
                for (BaseBean bean : list) {
                    // After a bean in state 1 is merged, the list read above is stale, so the store
                    // is read again and this pass ends.
                    if (bean.getmState() == BaseBean.STATE_POSTING && advDataDao.mergeDataToDB(bean, BaseBean.STATE_POSTING, BaseBean.STATE_POSTFAILED)) {
                        return pushAdvFromDb() || pushed;
                    }
                    boolean immediate = shouldPostImmediately(bean);
                    LogUtil.debug("OperateStaticsMannager", "checkImmediate:" + immediate);
                    if (immediate) {
                        bean.setmState(BaseBean.STATE_POSTING);
                        // If the update keyed on STATE_NORMAL changes no rows, the same update is
                        // tried keyed on STATE_POSTFAILED. The bean is queued either way.
                        if (advDataDao.updataDBState(bean, BaseBean.STATE_NORMAL) == 0) {
                            advDataDao.updataDBState(bean, BaseBean.STATE_POSTFAILED);
                        }
                        postQueue.add(bean);
                        pushed = true;
                    }
                }
            }
            return pushed;
        }
    }

    /**
     * Only the throttled read is used. Beans that need a better network are skipped but stay in
     * the store. Returns true whenever rows were read, even if none were queued.
     */
    protected boolean pushFromDbNow() {
        synchronized (syncLock) {
            LinkedList<PostBean> list = loadThrottledPosts();
            if (list != null && !list.isEmpty()) {
                for (PostBean bean : list) {
                    if (bean.mNetwork <= DeviceUtil.getNetworkType(context)) {
                        postQueue.add(bean);
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Minimum gap of 10 seconds between the full store reads made by loadThrottledPosts and
     * flushThrottled.
     */
    private static final long INTERVAL_DB_READ = 10000L;
    /**
     * Shared by both throttled readers, so a read by either one blocks the other. Example: a read
     * at t=0 makes a call at t=9000 return nothing, while a call at t=10001 reads again.
     */
    protected long lastDbReadTime = 0;

    /**
     * Returns null, not an empty list, while throttled. Callers must test for null.
     */
    protected LinkedList<PostBean> loadThrottledPosts() {
        long time = System.currentTimeMillis();
        LinkedList<PostBean> list = null;
        if (time - lastDbReadTime > INTERVAL_DB_READ) {
            lastDbReadTime = time;
            list = store.queryPosts();
        }
        return list;
    }

    /**
     * Public, throttled flush that reads all stored posts under syncLock. It hands them to the
     * statistic thread, which queues those allowed on the current network and starts the loop
     * without the no-network drain.
     */
    public void flushThrottled() {
        synchronized (syncLock) {
            long time = System.currentTimeMillis();
            if (time - lastDbReadTime > INTERVAL_DB_READ) {
                lastDbReadTime = time;
                final LinkedList<PostBean> list = store.queryAllPosts();
                if (list == null || list.isEmpty()) {
                    return;
                }
                statHandler.post(new BackgroundTask() {
                    @Override
                    protected void doWork() {
                        for (PostBean bean : list) {
                            if (bean.mNetwork <= DeviceUtil.getNetworkType(context)) {
                                postQueue.add(bean);
                            }
                        }
                        startLoop(true);
                    }
                });
            }
        }
    }

    /**
     * Delegates straight to the store.
     */
    public PostBean getPostBean(String url) {
        return store.getPostBean(url);
    }

    /**
     * Does nothing when the store is null.
     */
    public void flush() {
        if (store != null) {
            store.flush();
        }
    }

    /**
     * Each loop reads the bean's state only after this call returns. When ReporterFactory yields
     * no reporter, only the log line runs.
     */
    protected void recordBean(BaseBean bean) {
        if (bean == null || context == null) {
            return;
        }
        Reporter reporter = ReporterFactory.getReporter(context);
        if (reporter != null) {
            reporter.report(bean);
        }
        if (bean.getmState() == BaseBean.STATE_SUCCESS) {
            LogUtil.debug("OperateStaticsMannager", "a request has been posted");
        } else {
            LogUtil.debug("OperateStaticsMannager", "post fundid:" + bean.getmFunId() + " failed!");
        }
    }

    /**
     * Only sets the flag; postLoop saves the bean right after.
     */
    protected void markOld(PostBean bean) {
        bean.mIsOld = true;
    }

    /**
     * Runs on the statistic thread. Each comma-separated id selects ad tables through
     * loadBeansByType, and every loaded bean is set to STATE_POSTING and queued before the ad loop
     * starts. Example: "3000,4001" loads the OperationPointBean and StreamBean rows, plus
     * StatisticBean rows for an id equal to productId.
     */
    private void postIdsAsync(final String funIds) {
        statHandler.post(new BackgroundTask() {
            @Override
            protected void doWork() {
                // Each id must be a decimal integer; Integer.parseInt throws on anything else.
                String id[] = funIds.split(",");
                ArrayList<BaseBean> beans = new ArrayList<BaseBean>();
                for (String str : id) {
                    beans.addAll(loadBeansByType(Integer.parseInt(str)));
                }
                if (beans == null || beans.size() <= 0) {
                    return;
                }
                for (BaseBean b : beans) {
                    // When a merge for a bean in a posting or failed state returns true, the list
                    // is stale. A fresh run is posted and this one returns, leaving beans queued
                    // so far in postQueue.
                    if (b.getmState() == BaseBean.STATE_POSTING && advDataDao.mergeDataToDB(b, BaseBean.STATE_POSTING, BaseBean.STATE_NORMAL)) {
                        postIdsAsync(funIds);
                        LogUtil.debug("OperateStaticsMannager", "STATE_POSTING>>>STATE_NORMAL");
                        return;
                    }
                    if (b.getmState() == BaseBean.STATE_POSTFAILED && advDataDao.mergeDataToDB(b, BaseBean.STATE_POSTFAILED, BaseBean.STATE_NORMAL)) {
                        postIdsAsync(funIds);
                        LogUtil.debug("OperateStaticsMannager", "STATE_POSTFAILED>>>STATE_NORMAL");
                        return;
                    }
                    b.setmState(BaseBean.STATE_POSTING);
                    advDataDao.updataDBState(b, BaseBean.STATE_NORMAL);
                    postQueue.add(b);
                }
                // The loop runs inline here and blocks the statistic thread until it stops. If it
                // is already running, the new beans are just left in the queue for it.
                if (!advPosting) {
                    advPosting = true;
                    advPostLoop();
                }
            }
        });
    }

    /**
     * The fallthrough is guarded by funId != 0: 0 collects all five ad tables in order, and a
     * listed id collects only its own table. An unlisted id collects only the StatisticBean rows,
     * and only when it equals productId.
     */
    private List<BaseBean> loadBeansByType(int funId) {
        List<BaseBean> beans = new ArrayList<BaseBean>();
        switch (funId) {
            case 0:
            case 3000:
                beans = appendList(advDataDao.findAll(new OperationPointBean()), beans);
                if (funId != 0)
                    break;
            case 3001:
                beans = appendList(advDataDao.findAll(new StayTimeBean()), beans);
                if (funId != 0)
                    break;
            case 4000:
                beans = appendList(advDataDao.findAll(new MainNewsBean()), beans);
                if (funId != 0)
                    break;
            case 4001:
                beans = appendList(advDataDao.findAll(new StreamBean()), beans);
                if (funId != 0)
                    break;
            case 4002:
                beans = appendList(advDataDao.findAll(new StreamStayTimeBean()), beans);
                if (funId != 0)
                    break;
        }
        // StatisticBean rows are added for id 0 as well as for the product id.
        if (funId == AdvStatisticsManager.productId || funId == 0) {
            beans = appendList(advDataDao.findAll(new StatisticBean()), beans);
        }

        return beans;
    }

    /**
     * Adds src into dest in place and returns dest. A null or empty src leaves dest unchanged.
     */
    private List appendList(List<BaseBean> src, List<BaseBean> dest) {
        if (src != null && src.size() > 0) {
            dest.addAll(src);
        }
        return dest;
    }

    /**
     * Maps one bit of a behaviour flag to a count column and tests that column. Example: 4 checks
     * clickCnt. Any value that is not one of the ten listed bits yields false.
     */
    private boolean isBehaveFlagSet(BaseBean bean, int flag) {
        boolean hasValue;

        switch (flag) {
            case 2:
                hasValue = checkBeanValue(bean, "showCnt");
                break;
            case 4:
                hasValue = checkBeanValue(bean, "clickCnt");
                break;
            case 8:
                hasValue = checkBeanValue(bean, "askCnt");
                break;
            case 16:
                hasValue = checkBeanValue(bean, "askSuccCnt");
                break;
            case 32:
                hasValue = checkBeanValue(bean, "downCnt");
                break;
            case 64:
                hasValue = checkBeanValue(bean, "downSuccCnt");
                break;
            case 128:
                hasValue = checkBeanValue(bean, "installCnt");
                break;
            case 256:
                hasValue = checkBeanValue(bean, "installSuccCnt");
                break;
            case 512:
                hasValue = checkBeanValue(bean, "launchCnt");
                break;
            case 1024:
                hasValue = checkBeanValue(bean, "deleteCnt");
                break;
            default:
                hasValue = false;
                break;
        }
        return hasValue;
    }

    /**
     * 将控制指令写入数据库，重新安排上传任务并发送广播
     */
    protected void insertMapAsync(final Map<String, ?> tableBean) {
        // Runs on the statistic thread and decides the rule type from the class of the first value
        // found. An empty map gives no class, so nothing is saved, rescheduled or broadcast. The
        // match is exact class equality, so another value class saves and reschedules nothing but
        // still sends the broadcast.
        statHandler.post(new BackgroundTask() {
            @Override
            protected void doWork() {
                Set<String> key = tableBean.keySet();
                Class c = null;
                for (Iterator it = key.iterator(); it.hasNext(); ) {
                    String s = (String) it.next();
                    c = tableBean.get(s).getClass();
                    break;
                }
                if (c != null) {
                    if (c.equals(AdvCtrlBean.class)) {
                        advCtrlDao.insertMapToDB((Map<String, AdvCtrlBean>) tableBean);
                        // Rescheduling is queued to the executor after the rows are written, so
                        // the new schedule follows the saved rules.
                        scheduleAdvUpload();
                    } else if (c.equals(CtrlBean.class)) {
                        store.saveCtrlMap((Map<String, CtrlBean>) tableBean);
                        scheduleCtrlUpload();
                    }
                    final String pkgName = context.getPackageName();
                    final String clazz = c.getSimpleName();
                    Intent ctrlInfoIntent = new Intent(StatisticsManager.BROADCAST_GETCTRLINFO);
                    /**
                     * intent附带包名和指令类型
                     */
                    ctrlInfoIntent.putExtra(StatisticsManager.BROADCAST_INTENT_PKGNAME, pkgName);
                    // The extra carries the simple class name, "AdvCtrlBean" or "CtrlBean" for the
                    // two saved types.
                    ctrlInfoIntent.putExtra("classType", clazz);
                    context.sendBroadcast(ctrlInfoIntent);
                }
            }
        });
    }

    /**
     * 从数据库重新加载控制指令Map
     *
     * @param isOnline 为true时在任务队列中异步执行
     */
    protected void refreshCtrlMap(boolean isOnline) {
        // If store is null the map is only cleared. Otherwise ctrlMap is reassigned to the map the
        // store returns.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                dataLock.lock();
                try {
                    ctrlMap.clear();
                    if (store != null) {
                        ctrlMap = store.queryCtrlMap();
                    }
                } finally {
                    dataLock.unlock();
                }
            }
        };
        // The asynchronous path runs on the executor; both paths hold dataLock.
        if (isOnline) {
            execute(task);
        } else {
            // dataLock is a ReentrantLock, so this outer hold and the task's own lock/unlock on
            // the same thread nest without blocking.
            dataLock.lock();
            try {
                task.run();
            } finally {
                dataLock.unlock();
            }
        }
    }

    /**
     * Same shape as refreshCtrlMap for ad rules. When the DAO returns null, advCtrlMap is left
     * cleared rather than reassigned.
     */
    protected void refreshAdvMap(boolean isOnline) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                dataLock.lock();
                try {
                    advCtrlMap.clear();
                    // queryDBToMap is called twice: the first result is only tested for null, and
                    // the second becomes the map.
                    if (advCtrlDao != null && advCtrlDao.queryDBToMap() != null) {
                        advCtrlMap = advCtrlDao.queryDBToMap();
                    }
                } finally {
                    dataLock.unlock();
                }
            }
        };
        if (isOnline) {
            execute(task);
        } else {
            dataLock.lock();
            try {
                task.run();
            } finally {
                dataLock.unlock();
            }
        }
    }

    /**
     * 是否需要即时上传
     */
    protected boolean shouldPostImmediately(BaseBean bean) {
        // The first rule covers StatisticBeans whose id has the immediate strategy and whose
        // first-run time lies within NEW_USER_VALID_TIME_OUTER. A bean that fails it still falls
        // through to the rule check.
        if (bean instanceof StatisticBean) {
            StatisticBean staBean = (StatisticBean) bean;
            if (LogUtil.getStrategy(staBean.getId()) == LogUtil.MODE_UPLOAD_IMMEDIATE) {
                long firstTime = LogUtil.getFirstRunTime(context);
                long currentTime = (System.currentTimeMillis());
                // A first-run time of 0 or one in the future, which gives a duration of 0 or less,
                // never qualifies.
                if (firstTime > 0) {
                    long duration = currentTime - firstTime;
                    if (duration > 0 && duration < StatisticsManager.NEW_USER_VALID_TIME_OUTER) {
                        return true;
                    }
                }
            }
        }
        boolean activeImmediate = false;
        // Only funIds strictly between 1000 and 2000 are checked against rules, and only while the
        // rule's validTime is still ahead of the current time.
        if (bean.getmFunId() > 1000 && bean.getmFunId() < 2000 && advCtrlMap != null) {
            int funId = bean.getmFunId();
            AdvCtrlBean advCtrlBean = advCtrlMap.get(String.valueOf(funId
                    + "," + bean.getAppId()));
            if (advCtrlBean != null && advCtrlBean.getValidTime() > System.currentTimeMillis()) {
                int flag = advCtrlBean.getBehaveFlag();
                if (flag > 0) {
                    // Only the lowest set bit from 2 upward decides the result. Example: a flag of
                    // 12 (bits 4 and 8) checks clickCnt only. A flag of 1 never enters the loop
                    // and yields false.
                    for (int i = 2; i <= flag; i <<= 1) {
                        if ((flag & i) != 0) {
                            activeImmediate = isBehaveFlagSet(bean, i);
                            break;
                        }
                        if (i >= Integer.MAX_VALUE) {
                            break;
                        }
                    }
                }
            }
        }
        return activeImmediate;
    }

    protected boolean checkBeanValue(BaseBean bean, String key) {
        boolean isLaunchCountSet = false;
        Field[] baseFieldArray = bean.getClass().getDeclaredFields();
        for (Field f : baseFieldArray) {
            // Needed so that private fields can be read through reflection.
            f.setAccessible(true);
            Column column = f.getAnnotation(Column.class);
            ID id = f.getAnnotation(ID.class);
            if (column != null && id == null) {
                try {
                    String columnValue = String.valueOf(f.get(bean));
                    String name = column.value();
                    LogUtil.debug("OperateStaticsMannager","checkBeanValue name:"+name + "   " + key);
                    if (key != null && name.equalsIgnoreCase(key)) {
                        isLaunchCountSet = true;
                    }
                    if (isLaunchCountSet) {
                        return columnValue != null && !columnValue.equals("null") && !columnValue.equals("0") && !columnValue.equals("false");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 任务队列的线程包装
     */
    protected void execute(Runnable command) {
        // Every executor job is wrapped in a TaskWrapper. Once the executor is shut down, tasks
        // are dropped silently, and any exception from submitting is logged instead of thrown.
        TaskWrapper task = new TaskWrapper();
        task.setTask(command);
        try {
            if (!executor.isShutdown()) {
                executor.execute(task);
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }
}
