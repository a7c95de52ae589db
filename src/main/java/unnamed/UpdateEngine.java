/*
 * An automatic update runs in a fixed order. syncIndexFile fetches index.new, updateIndexContent
 * moves it over index.properties, and parseIndexFile loads it into the shared index field.
 * hasUpdate and buildUpdate then use the last listed version. Manual upgrade and downgrade jobs
 * use the same install step after checking which side of the installed version the target lies on.
 * install backs the install folder up to a .bak sibling, marks it with update.chk, runs the
 * version's Ant build and restores the backup on failure; failure counts per version persist in
 * retry.properties in the work folder.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Get;

/**
 * <p>
 * Keeps the product at the versions that the update server's index names:
 * syncs the index, installs a version with its Ant build, and rolls a failed
 * install back.
 * </p>
 */
public class UpdateEngine {
    /**
     * At this many recorded failures install refuses a version outright.
     */
    private static final int RETRY_LIMIT = 3;

    private AgentConfig config = null;

    private Logger logger = null;

    /**
     * Null until parseIndexFile succeeds, and again after close; hasUpdate returns false while it
     * is null.
     */
    private Properties index = null;

    /**
     * Volatile, so a halt set on one thread is seen by install running on another.
     */
    private volatile boolean halted = false;

    private volatile boolean manualJobRunning = false;

    public UpdateEngine(AgentConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    // https downloads trust what CertificateTrustManager trusts
    public final void initialize() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new CertificateTrustManager() }, null);
        // Replaces the process-wide default factory, so https connections opened later through
        // URLConnection, as Ant's Get opens them, use this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public final void syncIndexFile() throws ServerSyncException {
        String url = config.getServer().getUrl() + "/index.properties";
        try {
            // The download goes to index.new rather than index.properties, so a failed fetch
            // leaves the last good index untouched.
            download(url, new File(getWorkDir(), "index.new"));
        } catch (IOException | BuildException e) {
            throw new ServerSyncException("Failed to get " + url + ": " + e.getMessage());
        }
    }

    public final void updateIndexContent() throws IOException {
        File newIndex = new File(getWorkDir(), "index.new");
        File indexFile = new File(getWorkDir(), "index.properties");
        // A pending index.new replaces the old index. Without one the previous index is kept, and
        // the method fails only when neither file exists.
        if (newIndex.exists()) {
            Files.move(newIndex.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (!indexFile.exists()) {
            throw new FileNotFoundException(indexFile.getAbsolutePath());
        }
    }

    public final void parseIndexFile() throws IOException, IndexParseException {
        // Cleared first, so a failed load or a missing versions key leaves no stale index behind.
        index = null;
        File indexFile = new File(getWorkDir(), "index.properties");
        Properties content = AgentConfig.loadProperties(indexFile);
        if (content.getProperty("versions") == null) {
            throw new IndexParseException("No versions in " + indexFile.getAbsolutePath());
        }
        index = content;
    }

    public final boolean hasUpdate() {
        if (index == null) {
            return false;
        }
        List<String> versions = getVersions();
        // The last listed version counts as newest. With versions 1.0, 1.1, 2.0 and 1.1 installed,
        // the position is 1 and 2 > 1 gives true. With 2.0 installed, 2 > 2 gives false. No
        // version file or an unlisted version gives position -1, so any non-empty list reports an
        // update.
        return versions.size() - 1 > versions.indexOf(config.getVersion());
    }

    public final void buildUpdate() throws RetryLimitException, RollbackException, BuildFailureException {
        List<String> versions = getVersions();
        try {
            install(versions.get(versions.size() - 1));
        } catch (IOException e) {
            throw new BuildFailureException(e.getMessage());
        }
    }

    public final void upgradeTo(String version) throws RetryLimitException, RollbackException, UpgradeException {
        try {
            // BuildFailureException is rewrapped as UpgradeException; retry-limit and rollback
            // failures pass through unchanged.
            installManually(version, true);
        } catch (BuildFailureException e) {
            throw new UpgradeException(e.getMessage());
        }
    }

    public final void downgradeTo(String version) throws RetryLimitException, RollbackException,
            DowngradeException {
        try {
            installManually(version, false);
        } catch (BuildFailureException e) {
            throw new DowngradeException(e.getMessage());
        }
    }

    public final boolean isManualJobRunning() {
        return manualJobRunning;
    }

    public final void recoverFromCorruption(SystemState currentState, SystemState lastState) throws IOException {
        // The cut-off version counts as one failed attempt toward RETRY_LIMIT; a missing last
        // state is logged as "restored null".
        countFailure(currentState.getVersion());
        logger.info(AuaConstants.AUA_RES + " " + UpdateResults.serverCorrupted(currentState.getVersion(),
                "restored " + (lastState == null ? null : lastState.getVersion())));
    }

    // runs the agent's build of a new agent version once
    public final void updateAgent(String latestVersion) throws IOException {
        File versionFile = new File(getWorkDir(), "agent.version");
        // readFile gives null while agent.version is absent, so the first version seen always runs
        // a build; a matching version skips it.
        if (latestVersion == null || latestVersion.equals(AgentConfig.readFile(versionFile))) {
            return;
        }
        runBuild("agent-" + latestVersion + ".xml");
        // Written only after runBuild returns, so a failed build leaves the old version recorded
        // and the build is tried again on the next call.
        Files.writeString(versionFile.toPath(), latestVersion);
        logger.info("AutoUpdateAgent is updated to " + latestVersion);
    }

    public final void dumpMessageToUser(String message) throws IOException {
        File messageFile = new File(System.getProperty("dir.log.agent"), "message.txt");
        try (Writer out = new FileWriter(messageFile, true)) {
            out.write(new Date() + " " + message + System.lineSeparator());
        }
    }

    public final void halt() {
        halted = true;
    }

    public final void close() {
        halt();
        index = null;
    }

    private List<String> getVersions() {
        // Splits on commas with any surrounding spaces: "1.0 , 1.1,2.0" gives [1.0, 1.1, 2.0]. The
        // list is fixed-size.
        return Arrays.asList(index.getProperty("versions").trim().split("\\s*,\\s*"));
    }

    // a manual job installs a version after (upgrade) or before the installed one
    private void installManually(String version, boolean upgrade) throws RetryLimitException,
            RollbackException, BuildFailureException {
        manualJobRunning = true;
        try {
            if (index == null) {
                // The index is parsed lazily from the local index.properties, so
                // updateIndexContent must have run at least once before.
                parseIndexFile();
            }
            List<String> versions = getVersions();
            String installed = config.getVersion();
            // Distance in the index from the installed version to the target. With 1.0, 1.1, 2.0
            // and 1.1 installed, downgrade to 1.0 gives -1 and proceeds, upgrade to 1.0 gives -1
            // and is refused, and downgrade to 2.0 gives 1 and is refused. With no installed
            // version the base is -1, so every listed version counts as an upgrade.
            int steps = versions.indexOf(version) - versions.indexOf(installed);
            if (!versions.contains(version) || (upgrade ? steps <= 0 : steps >= 0)) {
                throw new BuildFailureException("version " + version + " does not stand "
                        + (upgrade ? "after" : "before") + " the installed version " + installed + " in the index");
            }
            install(version);
        } catch (IOException | IndexParseException e) {
            throw new BuildFailureException(e.getMessage());
        } finally {
            // Cleared in finally, so the flag does not stay set after a refused or failed job.
            manualJobRunning = false;
        }
    }

    private void install(String version) throws IOException, RetryLimitException, RollbackException,
            BuildFailureException {
        // A halted engine logs and returns, with no install and no exception.
        if (halted) {
            logger.info("Agent is halted, version " + version + " is not installed");
            return;
        }
        // If retry.properties holds 2.0=3, every later install of 2.0 stops here, before any
        // backup is taken.
        if (getFailureCount(getFailures(), version) >= RETRY_LIMIT) {
            throw new RetryLimitException("Version " + version + " has failed " + RETRY_LIMIT
                    + " times, it is skipped");
        }

        File installDir = config.getSettings().getInstallDir();
        String installed = config.getVersion();
        installDir.mkdirs();
        // The backup is taken before the checking file is written, so it never contains
        // update.chk, and restoring it removes the mark.
        CorruptionChecker.copyAfresh(installDir, CorruptionChecker.getBackupDir(installDir));
        File checkingFile = new File(installDir, CorruptionChecker.CHECKING_FILE);
        Files.writeString(checkingFile.toPath(), version);

        try {
            runBuild(version + ".xml");
        } catch (BuildException | IOException e) {
            // The failure is counted before the rollback, so an attempt is used up even when the
            // rollback itself fails.
            countFailure(version);
            try {
                new CorruptionChecker(installDir).repair();
            } catch (IOException | BuildException e1) {
                throw new RollbackException("Failed to roll back " + installDir.getAbsolutePath()
                        + " after the failed update to " + version + ": " + e1.getMessage());
            }
            throw new BuildFailureException("Failed to update to version " + version + ", rolled back to "
                    + installed + ": " + e.getMessage());
        }

        // The version file is written before the mark is deleted. A stop between the two leaves
        // the folder marked as cut off, and a later repair restores the backup.
        Files.writeString(new File(installDir, "version").toPath(), version);
        checkingFile.delete();
        logger.info(AuaConstants.AUA_RES + " " + UpdateResults.updateSuccess(version, "updated from " + installed));
    }

    private Properties getFailures() throws IOException {
        File retryFile = new File(getWorkDir(), "retry.properties");
        return retryFile.exists() ? AgentConfig.loadProperties(retryFile) : new Properties();
    }

    private int getFailureCount(Properties failures, String version) {
        // An absent version counts as 0 failures.
        return Integer.parseInt(failures.getProperty(version, "0"));
    }

    private void countFailure(String version) throws IOException {
        Properties failures = getFailures();
        // Read, increment, rewrite the whole file: with 2.0 absent this writes 2.0=1, then 2.0=2
        // on the next failure.
        failures.setProperty(version, String.valueOf(getFailureCount(failures, version) + 1));
        try (OutputStream out = new FileOutputStream(new File(getWorkDir(), "retry.properties"))) {
            failures.store(out, "failed updates of each version");
        }
    }

    // gets a build file from the server and runs its default target
    private void runBuild(String buildFileName) throws IOException {
        File buildFile = new File(getWorkDir(), buildFileName);
        download(config.getServer().getUrl() + "/" + buildFileName, buildFile);

        Project project = new Project();
        // User properties are set before init and parsing, so the build file sees ${install.dir},
        // ${agent.dir} and ${server.url} and cannot override them.
        project.setUserProperty("install.dir", config.getSettings().getInstallDir().getAbsolutePath());
        project.setUserProperty("agent.dir", getWorkDir().getAbsolutePath());
        project.setUserProperty("server.url", config.getServer().getUrl());
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        logger.info("Running " + buildFile.getAbsolutePath());
        project.executeTarget(project.getDefaultTarget());
    }

    private void download(String url, File destination) throws IOException {
        // The work folder is created first so Get can write the destination inside it; a failed
        // fetch surfaces as Ant's unchecked BuildException.
        getWorkDir().mkdirs();
        Project project = new Project();
        project.init();
        Get get = new Get();
        get.setProject(project);
        get.setSrc(new URL(url));
        get.setDest(destination);
        get.execute();
    }

    private File getWorkDir() {
        return config.getSettings().getWorkDir();
    }
}
