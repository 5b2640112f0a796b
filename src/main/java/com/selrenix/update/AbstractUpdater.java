/*
 * Runs background update checks for one application and keeps its settings and last-check time as
 * string preferences keyed by getAppName. Each instance builds a Swing timer whose ticks call
 * checkAsync. checkAsync decides whether a check is due, then on a new thread asks
 * UpdateManager.fetchUpdates for the newest-first list. It then either downloads the first entry
 * automatically or passes the list to the listener and any caller callback. Subclasses supply the
 * product id, app name, version and server URL.
 */
package com.selrenix.update;

import com.selrenix.rest.manager.PreferenceStore;
import com.selrenix.tools.callback.BooleanCallback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.http.concurrent.FutureCallback;

public abstract class AbstractUpdater {

    
    protected static final String nodeName = "Updater";
    /**
     * Milliseconds between timer ticks (1800000 ms is 30 minutes); it is read when the timer field
     * is built, so changing it later only affects instances created afterwards.
     */
    protected static int timerInterval = 1800000;
    /**
     * After a failed or cancelled check, lastCheck is back-dated so the next check falls due this
     * many milliseconds (10 minutes) later.
     */
    protected static final long retryDelay = 600000;
    protected static long checkPeriod = 172800000;// 48h
    protected ArrayList<UpdateInfo> latestUpdates = null;
    /**
     * Swing timers fire on the event dispatch thread, so a tick only calls checkAsync, which does
     * the network work on its own thread; a tick passes no callback and so checks only when one is
     * due and enabled.
     */
    protected final Timer timer = new Timer(timerInterval, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ae) {
            checkAsync(null);

        }
    });
    protected UpdateListener listener;

    /**
     * The field initialiser has already built the timer; the first tick comes 10 s after start.
     * isCheckUpdates calls the abstract getAppName before the subclass constructor runs, so
     * getAppName must not rely on subclass instance fields.
     */
    public AbstractUpdater() {
        timer.setInitialDelay(10000);
        timer.setRepeats(true);
        if (isCheckUpdates()) {
            timer.start();
        }
    }

    public AbstractUpdater setListener(UpdateListener argList) {
        listener = argList;
        return this;
    }

    public boolean isNeedsBeta() {
        return false;
    }
    
    public String getProductKey(){
        return getProductId();
    }
    
    /**
     * Keeps the millions and thousands groups and drops the last three digits, e.g. 4001002 gives
     * 4 and 1002/1000 = 1, so "4.1".
     */
    public static String formatVersion(long version) {

        String pv = "" + (version / 1000000);
        String mv = "" + (version - (version / 1000000) * 1000000) / 1000;
        return pv + "." + mv;
    }

    public abstract String getProductId();

    public abstract String getAppName();

    public abstract String getCurrentVersion();

    public abstract String getServerUrl();

    /**
     * The non-null callback makes the check run regardless of the last check time or the
     * checkUpdates setting, and it suppresses automatic download.
     */
    public void checkForUpdates(BooleanCallback futureRes) {
        checkAsync(futureRes);
        

    }

    protected void checkAsync(final BooleanCallback futureRes) {
        // A missing lastCheck reads as -1, so -1 + 48h is already past and the first check is
        // always due.
        if (futureRes != null || (getLastCheck() + checkPeriod < (new Date()).getTime() && isCheckUpdates())) {
            new Thread() {
                public void run() {
                    // Stamped before fetching so a due-time test made while this check runs sees a
                    // fresh time.
                    setLastCheck((new Date()).getTime());

                    UpdateManager.fetchUpdates(AbstractUpdater.this, new FutureCallback<ArrayList<UpdateInfo>>() {
                        @Override
                        public void completed(ArrayList<UpdateInfo> t) {
                            setLastCheck((new Date()).getTime());

                            if (t != null && !t.isEmpty()) {

                                 latestUpdates = t;
                                 // Entry 0 is the highest version because fetchUpdates sorts
                                 // newest first; the listener must be set before this, as it is
                                 // called without a null check.
                                 if (isAutomaticDownload() && futureRes == null) {

                                        UpdateManager.downloadUpdate(AbstractUpdater.this, t.get(0), null, new FutureCallback<File>() {

                                            @Override
                                            public void completed(File t) {
                                                listener.onUpdateDownloaded(t, latestUpdates);
                                            }

                                            @Override
                                            public void failed(Exception ex) {
                                                
                                                Logger.getLogger(AbstractUpdater.class.getName()).log(Level.WARNING, "Cant download Update 2384957", ex);
                                                // Stored = now - 48h + 10min, so stored + 48h = now
                                                // + 10min: the first timer tick after that retries.
                                                setLastCheck((new Date()).getTime() - checkPeriod + retryDelay);
                                            }

                                            @Override
                                            public void cancelled() {
                                               
                                            }
                                        });
                                 }else{
                                     if (futureRes != null) {
                                        futureRes.response(Boolean.TRUE, null);

                                    }
                                     listener.onUpdatesFound(latestUpdates);
                                 }
                            } else if (futureRes != null) {
                                futureRes.response(Boolean.FALSE, null);

                            }
                        }

                        @Override
                        public void failed(Exception ex) {
                           Logger.getLogger(AbstractUpdater.class.getName()).log(Level.INFO, "Connection to UpdateServer failed", ex);
                            setLastCheck((new Date()).getTime() - checkPeriod + retryDelay);
                            if (futureRes != null) {
                                futureRes.response(Boolean.FALSE, ex);

                            }
                        }

                        @Override
                        public void cancelled() {
                      Logger.getLogger(AbstractUpdater.class.getName()).log(Level.INFO, "Connection to UpdateServer cancceled");
                            setLastCheck((new Date()).getTime() - checkPeriod + retryDelay);
                            if (futureRes != null) {
                                futureRes.response(Boolean.FALSE, null);

                            }
                        }
                    });

                }
            }.start();
        }
    }
    
    /**
     * Returns the stored millisecond timestamp, or -1 when none has been stored yet.
     */
    public long getLastCheck(){
        long ret=-1;
        String val = PreferenceStore.getNode(getAppName(), nodeName).get("lastCheck");
        if (val!=null) {
            return Long.valueOf(val);
        }
        return ret;
    }
    
    public void setLastCheck(long time){
      PreferenceStore.getNode(getAppName(), nodeName).put("lastCheck", ""+time);

    }

    public boolean isAutomaticDownload() {
        String val = PreferenceStore.getNode(getAppName(), nodeName).get("automaticDownload");
        if (val!=null&&val.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }
    
    public void setAutomaticDownload(boolean enabled){
        if (enabled) {
            PreferenceStore.getNode(getAppName(), nodeName).put("automaticDownload", "true");
       
        }else{
             PreferenceStore.getNode(getAppName(), nodeName).put("automaticDownload", "false");

        }
    }
    
    /**
     * Defaults to true: only a stored "false" (any case) disables checks, whereas
     * isAutomaticDownload needs "true".
     */
    public boolean isCheckUpdates() {
        String val = PreferenceStore.getNode(getAppName(), nodeName).get("checkUpdates");
        if (val!=null&&val.equalsIgnoreCase("false")) {
            return false;
        }
        return true;
    }
    
    /**
     * Keeps the stored flag and the timer in step; disabling stops ticks, but checkForUpdates
     * calls still run.
     */
    public void setCheckUpdates(boolean enabled){
        if (enabled) {
            PreferenceStore.getNode(getAppName(), nodeName).put("checkUpdates", "true");
            if (!timer.isRunning()) {
                timer.start();
            }
        }else{
             PreferenceStore.getNode(getAppName(), nodeName).put("checkUpdates", "false");
            if (timer.isRunning()) {
                timer.stop();
            }
        }
    }


}
