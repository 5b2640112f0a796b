package com.selrenix.updater;

import com.selrenix.rest.manager.PreferenceStore;
import com.selrenix.tools.callback.BooleanCallback;
import com.selrenix.tools.callback.StringCallback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.http.concurrent.FutureCallback;

/**
 * Subclasses supply the name, product id, server URL and title (the running version), and all settings and the
 * last-check time are stored per product id under the Updater preference node, so two configs with
 * the same product id share them.
 */
abstract public class UpdateConfig {

    protected static final String PREF_NODE = "Updater";
    
    /**
     * Timer period. It is read only in the constructor, so changing it later does not affect
     * timers that already exist.
     */
    protected static int checkIntervalMillis = 30*60*1000; // 30 minutes
     /**
      * After a failed or cancelled fetch that may touch lastCheck, lastCheck is set to now minus
      * checkInterval plus this delay, which makes the next check due 10 minutes later instead of
      * after a full interval.
      */
     protected static final long RETRY_DELAY_MS = 10 * 60 * 1000; //10 minutes
    
    /**
     * Static, so calling setCheckInterval on any instance changes the interval for every instance.
     */
    protected static long checkInterval = 48*60*60*1000; // 48 hours
    public static final long EIGHT_HOURS_MILLIS = 8*60*60*1000;
 
    
    /**
     * When loadCertificate finds this non-null, it answers immediately without fetching.
     */
    protected AtomicReference<String> updaterCertRef = new AtomicReference<>();
    
    /**
     * Stays null until a check returns a non-empty list. An empty or null result leaves the
     * previous list in place.
     */
    protected ArrayList<UpdateInfo> updates = null;
    protected final Timer checkTimer;

    public UpdateConfig() {
        // Each tick passes checkRightNow false, so a fetch happens only when the interval has
        // elapsed and checks are enabled. It also passes a null callback, which is what allows the
        // automatic-download branch.
        checkTimer = new Timer(checkIntervalMillis, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkForUpdates(null, false, false);
            }
        });
        // The first tick comes 10 seconds after start, and later ticks follow every
        // checkIntervalMillis.
        checkTimer.setInitialDelay(10000);
        checkTimer.setRepeats(true);
        // isAutoCheck calls getProductId while the superclass constructor is still running, so
        // a subclass's getProductId must not depend on its own fields being initialised yet.
        if (isAutoCheck()) {
            checkTimer.start();
        }
    }

    /**
     * Must be set before a check finds updates, because the result handlers call it without a null
     * check.
     */
    protected UpdateListener listener;
    
    public UpdateConfig setListener(UpdateListener argList) {
        listener = argList;
        return this;
    }
    
    public boolean isForced() { return false;}

    public boolean isBetaEnabled() { return false;}
    
    public String getDisplayName() { return getName();}
    
    public void setCheckInterval(long millSecs) {checkInterval = millSecs;}
 
    
    /**
     * The major part is version / 1,000,000 and the minor part is the thousands within the
     * remainder, with the lowest three digits dropped. For example, 2,003,045 gives "2" and
     * 3045 / 1000 = 3, so the result is "2.3".
     */
    public static String formatVersion(long version) {
      String pv = "" + (version / 1000000);
      String mv = "" + (version - (version / 1000000 * 1000000)) / 1000;
      
      return pv + "." + mv; 
    }
    
    abstract public String getName();

    abstract public String getProductId();

    abstract public String getUpdatesUrl();

    abstract public String getTitle();
    
    public void loadCertificate(final StringCallback<String, Exception> futureRes) {
        String ce = updaterCertRef.get();
        // The count is shared across every callback invocation because the same anonymous instance
        // is passed back as this. That allows five fetches in total, the first one included.
        final AtomicInteger checkCount = new AtomicInteger(0);
        if (ce != null) {
            futureRes.response(ce, null);
        } else {
            // retries up to five times, one second apart, until a certificate is available
            checkForUpdates(new BooleanCallback() {

                public void handleResult(Boolean result, Exception ex) {
                    String ce = updaterCertRef.get();
                    if (ce != null) {
                        futureRes.response(ce, null);
                    } else {
                        if (checkCount.incrementAndGet() < 5) {
                            try {
                                // The sleep blocks whichever thread delivers the fetch callback
                                // for one second before the next attempt.
                                Thread.sleep(1000);
                                checkForUpdates(this, true, true);
                            } catch (InterruptedException e) {
                                futureRes.response(null, new IOException("Cant load Certificate"));
                            }

                        } else {
                            futureRes.response(null, new IOException("Cant load Certificate"));
                        }

                    }

                }

                @Override
                public void response(Boolean o, Exception e) {
                    handleResult(o, e);
                }
            }, true, true);
        }
    }

    /**
     * Forces an immediate fetch regardless of the interval or the checkUpdates setting, and
     * records the check time.
     */
    public void checkForUpdates(BooleanCallback futureRes) {
        checkForUpdates(futureRes, true, false);
    }

    /**
     * dontBother fetches without touching lastCheck, the stored updates or the listener, and only
     * reports FALSE to futureRes. The check runs if it is forced, or if it is due and enabled. A
     * lastCheck of -1 (never stored) makes it due at once.
     */
    protected void checkForUpdates(final BooleanCallback futureRes, final boolean checkRightNow, final boolean dontBother) {
        if (((getLastCheck() + checkInterval < new Date().getTime()) && isAutoCheck()) || checkRightNow) {
            // Recording the time before the fetch starts keeps later timer ticks from starting
            // another fetch while this one is pending.
            if (!dontBother) setLastCheck(new Date().getTime());
            UpdateManager.fetchUpdates(this, new FutureCallback<ArrayList<UpdateInfo>>() {

                public void handleUpdates(ArrayList<UpdateInfo> t) {

                    if (dontBother) {
                        futureRes.response(Boolean.FALSE, null);
                        return;
                    }
                    setLastCheck(new Date().getTime());

                    if (t != null && !t.isEmpty()) {
                        updates = t;
                        // Only timer-driven checks, which pass a null callback, download
                        // automatically, and only the first entry of the list is downloaded.
                        if (isAutoDownload() && futureRes == null) {

                            UpdateManager.downloadUpdate(UpdateConfig.this, t.get(0), null, new FutureCallback<File>() {
                                
                                public void handleDownload(File t) {
                                    // The listener receives the downloaded file together with the
                                    // full list.
                                    listener.onUpdateDownloaded(t, updates);
                                }

                                @Override
                                public void failed(Exception ex) {
                                    Logger.getLogger(UpdateConfig.class.getName()).log(Level.WARNING, "Cant download Update 2384957", ex);
                                    setLastCheck(new Date().getTime() - checkInterval + RETRY_DELAY_MS);
                                }

                                @Override
                                public void cancelled() {

                                }

                                @Override
                                public void completed(File o) {
                                    handleDownload(o);
                                }
                            });

                        } else {
                            // Manual checks, and timer checks without automatic download, report
                            // TRUE and then hand the list to the listener.
                            if (futureRes != null) {
                                futureRes.response(Boolean.TRUE, null);
                            }
                            listener.onUpdatesLoaded(updates);
                        }
                    } else {
                        // The listener is not notified when nothing is found.
                        if (futureRes != null) {

                            futureRes.response(Boolean.FALSE, null);
                        }
                    }
                }

                @Override
                public void failed(Exception ex) {
                    Logger.getLogger(UpdateConfig.class.getName()).log(Level.INFO, "Connection to UpdateServer failed", ex);
                    // For example, with the 48 h interval lastCheck becomes now minus 47 h 50 min,
                    // so the next timer tick at least 10 minutes later refetches.
                    if (!dontBother) setLastCheck(new Date().getTime() - checkInterval + RETRY_DELAY_MS);
                    if (futureRes != null) {
                        futureRes.response(Boolean.FALSE, ex);
                    }

                }

                @Override
                public void cancelled() {
                    Logger.getLogger(UpdateConfig.class.getName()).log(Level.INFO, "Connection to UpdateServer cancceled");
                    if (!dontBother) setLastCheck(new Date().getTime() - checkInterval + RETRY_DELAY_MS);
                    if (futureRes != null) {
                        futureRes.response(Boolean.FALSE, null);
                    }

                }

                @Override
                public void completed(ArrayList<UpdateInfo> o) {
                   handleUpdates(o);                   
                }
            });
        }
    }

    /**
     * Returns -1 when nothing is stored. A stored value that is not numeric makes Long.valueOf
     * throw NumberFormatException.
     */
    public long getLastCheck() {
        long ret = -1;

        String val = PreferenceStore.getNode(getProductId(), PREF_NODE).get("lastCheck");
        if (val != null) {
            return Long.valueOf(val);
        }
        return ret;
    }

    /**
     * Stored as a decimal string, which getLastCheck parses back.
     */
    public void setLastCheck(long time) {
        PreferenceStore.getNode(getProductId(), PREF_NODE).put("lastCheck", time + "");
    }

    /**
     * Off by default. Only a stored "true", in any letter case, enables it.
     */
    public boolean isAutoDownload() {
        String val = PreferenceStore.getNode(getProductId(), PREF_NODE).get("automaticDownload");
        if (val != null && val.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    public void setAutoDownload(boolean enabled) {
        if (enabled) {
            PreferenceStore.getNode(getProductId(), PREF_NODE).put("automaticDownload", "true");
        } else {
            PreferenceStore.getNode(getProductId(), PREF_NODE).put("automaticDownload", "false");
        }
    }

    /**
     * On by default. Only a stored "false", in any letter case, disables it.
     */
    public boolean isAutoCheck() {
        String val = PreferenceStore.getNode(getProductId(), PREF_NODE).get("checkUpdates");
        if (val == null || !val.equalsIgnoreCase("false")) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the timer in step with the setting. A restarted timer waits the 10-second initial
     * delay before its first tick.
     */
    public void setAutoCheck(boolean enabled) {
        if (enabled) {
            PreferenceStore.getNode(getProductId(), PREF_NODE).put("checkUpdates", "true");
            if (!checkTimer.isRunning()) {
                checkTimer.start();
            }
            
        } else {
            PreferenceStore.getNode(getProductId(), PREF_NODE).put("checkUpdates", "false");
            if (checkTimer.isRunning()) {
                checkTimer.stop();
            }
        }
    }

}
