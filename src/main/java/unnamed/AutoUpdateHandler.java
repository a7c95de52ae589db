/*
 * Runs the agent's repeating update cycle and handles upgrade and downgrade requests, all through
 * one UpdateEngine built in the constructor. run first repairs any corrupted install state,
 * exiting the process if that fails. Each cycle then rolls the job log, reloads configuration and
 * user settings, syncs, refreshes and parses the index file, builds an update if one exists,
 * checks the agent itself for an update and sleeps for a schedule-adjusted interval. stop raises a
 * volatile flag that run checks between steps, and shutdown closes the engine and drops it. Most
 * failures are logged and skipped, but corruption-recovery, rollback and build failures end the
 * JVM through System.exit.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.tools.ant.BuildException;

/**
 * <p>
 * The class provides implementation of automatic update handling flows.
 * </p>
 * 
 */
public class AutoUpdateHandler implements Runnable {
    /**
     * Reloaded at the start of every cycle; supplies idle minutes, schedule, defer time, install
     * directory and server details.
     */
    private AgentConfig config = null;

    private AgentInfo agentInfo = null;

    /**
     * Created and initialized by the constructor; shutdown closes it and sets it to null, after
     * which getUpdateEngine returns null.
     */
    private UpdateEngine updateEngine = null;

    /**
     * Appender of the current job log; openJobLog replaces it, closing the old one and marking its
     * file read-only.
     */
    private FileAppender jobAppender = null;

    private Logger logger = null;

    /**
     * Text form of the time run began, repeated in each cycle's log header.
     */
    private String startTime = null;

    /**
     * Volatile so a stop call from another thread is seen by the loop in run, which checks it at
     * the loop head, after rolling the log and around each sleep.
     */
    private volatile boolean stopped = false;

    private boolean idle = false;

    /**
     * True only while the build step holds this handler's monitor; reset after the build unless
     * the process exited.
     */
    private boolean updating = false;

    /**
     * Set false at the start of each cycle and true once run leaves its loop.
     */
    private boolean finished = false;

    /**
     * <p>
     * Creates the handler and initializes its update engine.
     * </p>
     * 
     * @param config
     * @param agentInfo
     * @param logger
     * @throws Exception
     */
    public AutoUpdateHandler(AgentConfig config, AgentInfo agentInfo, Logger logger)
            throws Exception {
        this.config = config;
        this.agentInfo = agentInfo;
        this.logger = logger;

        // A failed engine initialization is logged as fatal and rethrown, so construction fails
        // instead of yielding a handler with an uninitialized engine.
        try {
            // initialize update Engine
            updateEngine = new UpdateEngine(config, logger);
            updateEngine.initialize();
        } catch (Exception e) {
            logger.fatal("Failed to setup AutoUpdateHandler: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Halts the engine before raising the flag; stop itself does not interrupt the run thread, so
     * a sleeping loop sees the flag only once its sleep ends or the thread is interrupted.
     */
    public final void stop() {
        if (updateEngine != null) {
            updateEngine.halt();
        }

        stopped = true;
    }

    /**
     * A second call finds the engine null and does nothing.
     */
    public final void shutdown() {
        // release the update engine
        if (updateEngine != null) {
            updateEngine.close();
            updateEngine = null;
        }
    }

    public final UpdateEngine getUpdateEngine() {
        return updateEngine;
    }

    // runs the autoupdate cycles until stopped
    public final void run() {
        logger.info("[AutoUpdateHandler] started");

        // Clearing stopped here means a stop call made before run starts is overwritten and the
        // loop still runs.
        stopped = false;
        idle = false;
        updating = false;

        // record start time
        startTime = Calendar.getInstance().getTime().toString();
        // Declared outside the loop but reassigned each cycle before use: userSettingsFound by
        // every branch of the settings load, the two index flags just before their steps.
        boolean indexSynced = false;
        boolean indexUpdated = false;
        boolean userSettingsFound = false;

        logger.debug("Check if last System State is corrupted");
        // Corruption recovery happens once per run, before the first cycle; if it fails the whole
        // process exits with status -1.
        if (recoverCorruption()) {
            logger.info("Check And Recover Corruption DONE! System is now clean for further update");
        } else {
            logger.error("Failed to recover last corruption");
            logger.error("AutoUpdateAgent Server will Exit Now");
            System.exit(-1);
        }

        // update defer time if needed
        int minuteInterval = 0;
        // Pre-incremented in the log header, so the first cycle is numbered 1.
        int currentCycle = 0;

        while (!stopped) {
            // open job log
            openJobLog();

            logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            logger.info("Update No. " + String.valueOf(++currentCycle));
            logger.info("Since started at " + startTime);

            finished = false;

            // Checked again after the log roll so a stop arriving meanwhile skips the whole cycle.
            if (stopped)
                break;

            // get the sleep time for next update check
            minuteInterval = config.getSettings().getIdleMinutes();

            // reload latest configuration from file
            try {
                // A successful reload rereads the idle minutes; any failure falls back to 15
                // minutes, replacing the value read before the reload.
                config.reload();
                minuteInterval = config.getSettings().getIdleMinutes();
                logger.debug("Configuration updated from " + config.getConfigFile().getAbsolutePath());
            } catch (Exception e) {
                minuteInterval = 15;
                logger.debug(e);
            }

            // try to get latest user and server settings
            // if it fails, user settings have not been collected yet
            try {
                logger.info("Check local machine for user settings");
                // The outcome decides whether the index is synced with the server, whether the
                // agent itself is checked for update, and which sleep ends the cycle.
                config.loadUserSettings();
                userSettingsFound = true;
                logger.debug("Local machine user settings is found");
            } catch (FileNotFoundException e) {
                userSettingsFound = false;
                logger.info("Cannot find user and server setting, message: " + e.getMessage());
            } catch (IOException e) {
                userSettingsFound = false;
                logger.info("Setting conflict: " + e.getMessage());
            } catch (Exception e) {
                userSettingsFound = false;
                logger.debug("Exception found during getting network setting");
                logger.debug(e);
                logger.debug("Please seek advice from administrator");
            }

            // update is disabled
            if (config.getSettings().isDisabled()) {
                logger.info("AutoUpdateAgent is DISALBED, Agent will be idle for "
                        + String.valueOf(minuteInterval) + " minute");

                // The product is computed in int before widening to long: 15 minutes gives 900,000
                // ms, and values above 35,791 minutes exceed the int range.
                long milliSecondsInterval = minuteInterval * 60 * 1000;
                try {
                    Thread.sleep(milliSecondsInterval);
                    idle = false;
                } catch (InterruptedException e) {
                    logger.error("AutoUpdateHandler interrutped during sleep for next cycle");
                    // An interrupt ends the loop only if stop was called; otherwise the next cycle
                    // starts at once.
                    if (stopped)
                        break;
                }
                // A disabled cycle skips index handling, the agent update check and the
                // schedule-based idle time.
                continue;
            } else {

                // if there is manual job is running, skip
                if (updateEngine.isManualJobRunning()) {
                    // With a manual job running the index steps are skipped, and the agent update
                    // check below is skipped too.
                    logger
                            .info("Manual job is running, skip this update");
                } else {
                    // get index file from server
                    indexSynced = false;
                    // Without user settings no sync is attempted, but the index content update
                    // below still runs on the local index file.
                    if (!userSettingsFound) {
                        logger
                                .info("Network Info is not ready, unable to collect server url and username from local machine.");
                    } else {
                        try {
                            logger.debug("Retrieve latest Index File from server: "
                                            + config.getServer().getUrl());
                            // Sync failures are logged at debug level only and leave indexSynced
                            // false; the cycle carries on with the local index.
                            updateEngine.syncIndexFile();
                            indexSynced = true;
                            logger.info("Index File is synchronized with server");
                        } catch (ServerSyncException e) {
                            logger.debug(e.getLocalizedMessage());
                        } catch (BuildException e) {
                            logger.debug(e.getLocalizedMessage());
                            logger
                                            .debug("Please seek advice from administrator about ANT setting");
                        } catch (Exception e) {
                            logger.debug("Exception found during getting index file from server");
                            logger.debug(e);
                            logger.debug("Please seek advice from administrator");
                        }
                    }

                    if (!indexSynced) {
                        logger.debug("Index File is NOT synchronized with server");
                    }

                    // update content of index file
                    indexUpdated = false;
                    try {
                        // Runs whether or not the sync succeeded; a missing index file leaves
                        // indexUpdated false and skips parse and build.
                        updateEngine.updateIndexContent();
                        indexUpdated = true;
                    } catch (FileNotFoundException e) {
                        // if no index file exist then this checking will be
                        // skipped
                        logger.error("Unable to find the update index file");
                    } catch (Exception e) {
                        logger.debug("Exception raised when try to update the index file content: "
                                        + e);
                    }

                    if (indexUpdated) {
                        // parse from index file
                        try {
                            // Parse failures are only logged; the build step below still consults
                            // hasUpdate.
                            updateEngine.parseIndexFile();
                        } catch (FileNotFoundException e) {
                            logger.debug("Index File is not found");
                        } catch (IndexParseException e) {
                            logger.debug("Error occurs when parsing Index File");
                        } catch (IOException e) {
                            logger.debug("Error occurs when reading in Index File");
                        }

                        // The build runs while holding this handler's monitor, so any code
                        // synchronizing on the handler waits for it.
                        synchronized (this) {
                            updating = true;
                            // build local project basing on loaded index file
                            try {
                                if (updateEngine.hasUpdate()) {
                                    updateEngine.buildUpdate();
                                } else {
                                    logger.info("No Update Found");
                                }
                            } catch (BuildException e) {
                                // A BuildException ends the process with status -1 without a
                                // message to the user.
                                logger.error(e.getMessage());
                                logger
                                                .error("Exception raised when building project. Exit Agent NOW");
                                System.exit(-1);
                            } catch (RetryLimitException e) {
                                // Hitting the retry limit skips only this update; the loop
                                // continues.
                                logger.debug("Reached Retry Limit");
                                logger.warn(e.getMessage());
                                logger.debug("This update is skipped");
                            } catch (RollbackException e) {
                                logger.debug("Failed to rollback");
                                logger.fatal(e.getMessage());

                                try {
                                    // The rollback failure message is passed to the user before
                                    // exiting with -1; a failure to pass it is only logged.
                                    updateEngine.dumpMessageToUser(e.getMessage());
                                } catch (IOException e1) {
                                    logger.debug("Unable to dump message to user, reason: "
                                                    + e1);
                                }

                                logger.debug("Exit Agent NOW");
                                System.exit(-1);
                            } catch (BuildFailureException e) {
                                logger.error(e.getMessage());

                                try {
                                    // A build failure also informs the user but exits with status
                                    // 1, unlike the -1 of the other fatal paths.
                                    updateEngine.dumpMessageToUser(e.getMessage());
                                } catch (IOException e1) {
                                    logger.debug("Unable to dump message to user, reason: "
                                                    + e1);
                                }

                                logger.error("Exit Agent NOW");
                                System.exit(1);
                            }

                            updating = false;
                        }
                    } else {
                        // Only explains a missing index when settings were absent or the sync
                        // failed; an index update failure after a good sync adds no message here.
                        if (!userSettingsFound) {
                            logger
                                            .error("Index File is not ready since user setting cannot be found");
                        }
                        if (userSettingsFound && !indexSynced) {
                            logger
                                            .error("Index File is not ready, connection may be NOT available during this update check");
                        }
                    }
                }
            }

            // check update for agent if user setting have been found and
            // there is no
            // manual job is running
            if (userSettingsFound && !updateEngine.isManualJobRunning()) {
                // The agent update check needs user settings and no manual job, and runs even when
                // the index steps failed; any exception only skips it.
                try {
                    logger.info("Check and process update for AutoUpdateAgent");
                    String latestVersion = agentInfo.getUpdateInfo().getLatestVersion();
                    updateEngine.updateAgent(latestVersion);
                } catch (Exception e) {
                    logger.debug("Exception occurs when check for update for AutoUpdateAgent: "
                                            + e);
                    logger
                                    .warn("Error Occurs when trying to update AutoUpdateAgent, skip this update");
                }
            }

            // recompute the idle time from the update schedule and wait
            // until the next update cycle.
            // without user settings the recomputed idle minutes make no
            // sense, so the local machine is probed again in 5 minutes.
            if (userSettingsFound) {
                // Only the settings-found path adjusts the interval to the schedule; the result is
                // turned into milliseconds with the same int arithmetic as above.
                minuteInterval = computeIdleMinutes(minuteInterval);
                long milliSecondsInterval = minuteInterval * 60 * 1000;

                // No sleep when stop arrived during the cycle, so the loop exits at its next
                // check.
                if (!stopped) {
                    logger.info("Agent will be idle for "
                                    + String.valueOf(minuteInterval) + " minute");

                    try {
                        Thread.sleep(milliSecondsInterval);
                        idle = false;
                    } catch (InterruptedException e) {
                        logger.debug("AutoUpdateHandler interrutped during sleep for next cycle");
                        if (stopped)
                            break;
                    }
                }
            } else {
                logger
                                .info("Agent will be idle for 5 minute to check again for network information");
                try {
                    // Fixed 5 minutes, 300,000 ms, regardless of the configured idle time.
                    long milliSecondsInterval = 1000 * 60 * 5;
                    Thread.sleep(milliSecondsInterval);
                    idle = false;
                } catch (InterruptedException e) {
                    logger.debug("AutoUpdateHandler interrutped during sleep for next cycle");
                    if (stopped)
                        break;
                }
            }
        }

        // Reached only after stopped is set; the System.exit paths never get here.
        finished = true;

        logger.debug("[AutoUpdateHandler] is halted");
    }

    /**
     * Returns true when the install directory shows no corruption or when repair and engine
     * recovery both succeed; the report's states are read only after repair.
     */
    private final boolean recoverCorruption() {
        File parent = config.getSettings().getInstallDir();
        CorruptionChecker checker = new CorruptionChecker(parent);
        SystemState lastState = null;
        SystemState currentState = null;

        logger.info("Checking Corruption in directory "
                + parent.getAbsolutePath());

        if (checker.isCorrupted()) {
            logger.debug("Corruption found");

            try {
                checker.repair();
                currentState = checker.getCorruptionReport().getCurrentState();
                lastState = checker.getCorruptionReport().getLastState();
                // Hands both states from the report to the engine; any exception in repair or here
                // makes the method return false.
                updateEngine.recoverFromCorruption(currentState, lastState);
            } catch (FileNotFoundException e) {
                logger.debug("Corruption Checking file in "
                        + parent.getAbsolutePath()
                        + " is deleted during rollback");
                return false;
            } catch (Exception e) {
                logger.error(e.getMessage());
                return false;
            }
        }

        return true;
    }

    private final void openJobLog() {
        // Requires the system property dir.log.agent; if it is unset, new File(null) throws
        // NullPointerException.
        File agentLogDir = new File(System.getProperty("dir.log.agent"));
        File jobLogDir = new File(agentLogDir, "job");
        String dateFolderName = LogNames.getDateFolder();
        File dateDir = new File(jobLogDir, dateFolderName);
        // The path becomes dir.log.agent/job/<date folder>/<log name>.log; the mkdirs result is
        // not checked.
        dateDir.mkdirs();
        String jobLogName = LogNames.getLogName();
        File logFile = new File(dateDir, jobLogName + ".log");
        FileAppender appender = null;

        try {
            PatternLayout layout = new PatternLayout("[%d{yyyy-MM-dd HH:mm:ss}][%m]%n");
            // Opened with append false, so an existing file with the same name is overwritten.
            appender = new FileAppender(layout, logFile.getAbsolutePath(), false);

            // The new appender is built before the old one is removed, so if opening fails the
            // current log stays attached.
            if (jobAppender != null) {
                File currentLog = new File(jobAppender.getFile());
                logger.removeAppender(jobAppender);
                jobAppender.close();
                currentLog.setReadOnly();
            }

            logger.addAppender(appender);

            jobAppender = appender;
        } catch (IOException e) {
            logger.error("Failed to roll job log file to ("
                            + logFile.getAbsolutePath() + ")");
        }
    }

    /**
     * Shortens the given interval so a cycle wakes at the configured defer time instead of passing
     * it; otherwise returns the interval unchanged. All times are minutes since midnight.
     */
    private final int computeIdleMinutes(int intervalMinutes) {
        int currentMinutes = 0;
        int newIdleMinutes = intervalMinutes;
        // 1439 is 23:59, used as the day's end when an interval crosses midnight.
        int lastAvailableMinutes = 23 * 60 + 59;

        Calendar current = Calendar.getInstance();

        // Calendar numbers days 1 for Sunday to 7 for Saturday; updateDay is compared directly
        // against this value.
        int currentDay = current.get(Calendar.DAY_OF_WEEK);
        int currentHour = current.get(Calendar.HOUR_OF_DAY);
        int currentMinute = current.get(Calendar.MINUTE);

        int updateDay = config.getSettings().getSchedule().getDay();
        int currentDeferHour = config.getSettings().getTime().getHour();
        int currentDeferMinute = config.getSettings().getTime().getMinute();

        currentMinutes = currentHour * 60 + currentMinute;

        int currentDeferMinutes = currentDeferHour * 60 + currentDeferMinute;

        // Wake time if the full interval is slept; can exceed 1439 when it crosses midnight.
        int nextMinutes = currentMinutes + intervalMinutes;

        if (!config.getSettings().getSchedule().isDaily()
                && (currentDay != updateDay)) {
            // only check if it is the day before the update day and time is up
            if ((updateDay - currentDay + 7) % 7 == 1) {
                // Reached on the day before the update day; e.g. Saturday is 7 and a Sunday update
                // is 1, and (1 - 7 + 7) % 7 = 1.
                if (nextMinutes > lastAvailableMinutes) {
                    // next update is on the update day
                    if ((nextMinutes - lastAvailableMinutes) >= currentDeferMinutes) {
                        // sleep until the defer time of the next day
                        newIdleMinutes = lastAvailableMinutes - currentMinutes
                                + currentDeferMinutes;
                    }
                }
            }
        } else {
            // it is on update day or it is in daily update mode
            // if the current time is before the defer time, sleep no longer
            // than until the defer time
            if (currentMinutes < currentDeferMinutes) {
                // Example: at 01:30 (90) with a 60 minute interval and a 02:00 defer (120), next
                // is 150, so the idle time becomes 30.
                if (nextMinutes >= currentDeferMinutes) {
                    // sleep until the time comes
                    newIdleMinutes = currentDeferMinutes - currentMinutes;
                }
            } else {
                // in idle but span to next day
                if (nextMinutes > lastAvailableMinutes) {
                    // Example: at 23:30 (1410) with a 60 minute interval, next is 1470, 31 past
                    // 1439; a 00:15 defer (15) gives 1439 - 1410 + 15 = 44, while a 02:00 defer
                    // keeps 60.
                    if ((nextMinutes - lastAvailableMinutes) >= currentDeferMinutes) {
                        newIdleMinutes = lastAvailableMinutes - currentMinutes
                                + currentDeferMinutes;
                    }
                }
            }
        }

        // When no branch applies, for example on a weekly schedule two or more days before the
        // update day, the interval is returned unchanged.
        return newIdleMinutes;
    }

    /**
     * Rolls the job log so the manual job's output starts a new file; it sets none of this
     * handler's flags.
     */
    public final void startManualJob(String message) {
        logger.info("Manual Job started, " + message);
        openJobLog();
    }

    /**
     * Runs on the caller's thread with the same corruption check as run, then asks the engine to
     * upgrade; a retry-limit error is only warned about, while rollback and upgrade failures exit
     * with -1.
     */
    public final void upgrade(String version) {
        logger.debug("Check if last System State is corrupted");
        if (recoverCorruption()) {
            logger.info("Check And Recover Corruption DONE! System is now clean for further upgrade");
        } else {
            logger.error("Failed to recover last corruption");
            logger.error("AutoUpdateAgent Server will Exit Now");
            System.exit(-1);
        }

        logger.info("AutoUpdateAgent tries to upgrade "
                        + config.getProductInfo().getName() + " from version "
                        + config.getVersion() + " to " + version);

        try {
            updateEngine.upgradeTo(version);
        } catch (RetryLimitException e) {
            logger.debug("Version is upgraded with error");
            logger.warn(e.getMessage());
        } catch (RollbackException e) {
            logger.debug("Failed to rollback");
            logger.fatal(e.getMessage());
            logger.debug("Exit System NOW");
            System.exit(-1);
        } catch (UpgradeException e) {
            logger.error("Unable to upgrade, reason: " + e.getMessage());
            logger.debug("Exit System NOW");
            System.exit(-1);
        }
    }

    /**
     * Mirrors upgrade with downgradeTo and DowngradeException, including the same exit codes.
     */
    public final void downgrade(String version) {
        logger.debug("Check if last System State is corrupted");
        if (recoverCorruption()) {
            logger.info("Check And Recover Corruption DONE! System is now clean for further downgrade");
        } else {
            logger.error("Failed to recover last corruption");
            logger.error("AutoUpdateAgent Server will Exit Now");
            System.exit(-1);
        }

        logger.info("AutoUpdateAgent tries to downgrade "
                        + config.getProductInfo().getName() + " from version "
                        + config.getVersion() + " to " + version);

        try {
            updateEngine.downgradeTo(version);
        } catch (RetryLimitException e) {
            logger.debug("Version is downgraded with error");
            logger.warn(e.getMessage());
        } catch (RollbackException e) {
            logger.debug("Failed to rollback");
            logger.fatal(e.getMessage());
            logger.debug("Exit System NOW");
            System.exit(-1);
        } catch (DowngradeException e) {
            logger.error("Unable to downgrade, reason: " + e.getMessage());
            logger.debug("Exit System NOW");
            System.exit(-1);
        }
    }
}
