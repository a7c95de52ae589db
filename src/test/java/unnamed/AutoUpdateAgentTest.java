/*
 * Drives the agent end to end against a copy of the stubs/update-server folder, with a product
 * folder, a work folder, user settings and an agent config file beside it in a temporary folder.
 * Several tests run the handler on a thread through runCycle and read the job logs written under
 * dir.log.agent. Others call UpdateEngine directly through newEngine to check rollback, the retry
 * limit and the manual-job rules. One test serves the copy over a local HTTPS server to check how
 * syncIndexFile depends on the trust store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AutoUpdateAgentTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File server;

    private File product;

    private File work;

    private File userSettings;

    private File configFile;

    @Before
    public void setUp() throws IOException {
        // The update server is copied into a temp folder so a test can overwrite its files, as the
        // failing-build test does with 2.0.xml.
        server = temp.newFolder("server");
        for (File file : new File("stubs/update-server").listFiles()) {
            Files.copy(file.toPath(), new File(server, file.getName()).toPath());
        }
        // product and work are only named here, not created; install and download create them when
        // first needed.
        product = new File(temp.getRoot(), "product");
        work = new File(temp.getRoot(), "work");
        userSettings = new File(temp.getRoot(), "user.properties");
        // A file: URL turns every download into a local file read through Ant's Get.
        write(userSettings, "server.url=file:" + server.getAbsolutePath());
        configFile = new File(temp.getRoot(), "agent.properties");
        configure("");
        // Job logs and message.txt go to this fresh folder; runCycle points the property at a new
        // folder for each run.
        System.setProperty("dir.log.agent", temp.newFolder().getPath());
    }

    @Test
    public void startUpdatesThenTakesManualJobs() throws Exception {
        PipedOutputStream console = new PipedOutputStream();
        // Set before the thread starts, so main wraps this pipe and not the real console, and the
        // test can type commands later.
        System.setIn(new PipedInputStream(console));
        Thread agent = new Thread(() -> {
            try {
                AutoUpdateAgent.main(new String[] { configFile.getPath() });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        agent.start();
        // The first cycle is over once a log says it will idle, and by then 2.0 is expected
        // installed.
        awaitJobLogs("will be idle for");
        assertEquals("2.0", version());

        // Downgrade from 2.0 to 1.0, upgrade to 1.1, then stop. The 60-second bound on join makes
        // a hang fail the test rather than block it.
        console.write("downgrade 1.0\nupgrade 1.1\nstop\n".getBytes());
        agent.join(60000);
        assertFalse(agent.isAlive());
        assertEquals("1.1", version());
        String logs = jobLogs();
        assertTrue(logs.contains("AuaRes update-success 1.0: updated from 2.0"));
        assertTrue(logs.contains("AuaRes update-success 1.1: updated from 1.0"));
        assertEquals(3, jobLogFiles().size());
        assertTrue(openJobLogs() <= 1);
    }

    @Test
    public void cycleInstallsLatestVersionAndNewAgentOnce() throws Exception {
        // the day before the update day: the next check, tomorrow, comes before the defer time
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        // Calendar days run from 1 (Sunday) to 7 (Saturday); % 7 + 1 gives the next day, so
        // Saturday 7 wraps to Sunday 1. A 1440-minute idle is then expected in the log.
        configure("idle.minutes=1440\nschedule=" + tomorrow + "\ntime=23:59\n");
        String logs = runCycle();
        assertEquals("2.0", version());
        assertEquals("Sample Product 2.0", Files.readString(new File(product, "product.txt").toPath()));
        assertTrue(logs.contains("Agent will be idle for 1440 minute"));
        // The agent build of version 1.1 ran and recorded itself in agent.version.
        assertEquals("1.1", AgentConfig.readFile(new File(work, "agent.version")));
        assertTrue(new File(work, "agent.txt").delete());

        // The second cycle finds nothing new, and agent.txt staying gone shows the agent build did
        // not run again.
        assertTrue(runCycle().contains("No Update Found"));
        assertFalse(new File(work, "agent.txt").exists());
    }

    @Test
    public void disabledAgentChecksNothing() throws Exception {
        configure("disabled=true\nidle.minutes=0\n");
        // Runs until the logs read "Update No. 2", then checks that no cycle looked at the agent
        // or fetched an index.
        String logs = runCycle("Update No. 2");
        assertTrue(logs.contains("DISALBED, Agent will be idle for 0 minute"));
        assertFalse(logs.contains("Check and process update for AutoUpdateAgent"));
        assertFalse(new File(work, "index.properties").exists());
    }

    @Test
    public void withoutUserSettingsAgentLooksAgainIn5Minutes() throws Exception {
        // Without user settings there is no server URL; the cycle is expected to look again in 5
        // minutes without fetching an index.
        userSettings.delete();
        assertTrue(runCycle().contains("Agent will be idle for 5 minute"));
        assertFalse(new File(work, "index.properties").exists());
    }

    @Test
    public void startRestoresCutOffInstall() throws Exception {
        // Lays out a cut-off install by hand: a 1.0 backup beside the product folder, and in the
        // product folder an update.chk naming 2.0 plus a stray file.
        File backup = new File(product + ".bak");
        write(new File(backup, "version"), "1.0");
        write(new File(backup, "product.txt"), "Sample Product 1.0");
        write(new File(product, "update.chk"), "2.0");
        write(new File(product, "half.txt"), "cut off");
        work.mkdirs();
        // Deleting the user settings keeps the cycle away from any server, so only the repair
        // changes the folder.
        userSettings.delete();

        runCycle();
        // The product folder now matches the backup exactly, and 2.0 has one recorded failure.
        assertEquals(Set.of("version", "product.txt"), Set.of(product.list()));
        assertEquals("1.0", version());
        assertEquals("1", AgentConfig.loadProperties(new File(work, "retry.properties")).getProperty("2.0"));
    }

    @Test
    public void failedUpdateIsRolledBackAndSkippedAfterThreeFailures() throws Exception {
        // This build leaves half.txt behind and then fails, so each rollback has a real change to
        // remove.
        write(new File(server, "2.0.xml"), "<project default='install'><target name='install'>"
                + "<echo file='${install.dir}/half.txt'>cut</echo><fail message='broken'/></target></project>");
        write(new File(product, "version"), "1.1");
        UpdateEngine engine = newEngine();
        engine.syncIndexFile();
        engine.updateIndexContent();
        engine.parseIndexFile();
        assertTrue(engine.hasUpdate());

        // Three failing attempts, each rolled back to the single version file at 1.1. The fourth
        // has reached RETRY_LIMIT and is refused before any build.
        for (int i = 0; i < 3; i++) {
            assertTrue(assertThrows(BuildFailureException.class, engine::buildUpdate).getMessage().contains("broken"));
            assertEquals(List.of("version"), List.of(product.list()));
            assertEquals("1.1", version());
        }
        assertThrows(RetryLimitException.class, engine::buildUpdate);
    }

    @Test
    public void manualJobsRefuseVersionsOnTheWrongSide() throws Exception {
        write(new File(product, "version"), "1.1");
        UpdateEngine engine = newEngine();
        engine.syncIndexFile();
        // No parseIndexFile call here: the manual jobs load the index themselves.
        engine.updateIndexContent();

        assertThrows(UpgradeException.class, () -> engine.upgradeTo("1.0"));
        assertThrows(DowngradeException.class, () -> engine.downgradeTo("2.0"));
        assertThrows(DowngradeException.class, () -> engine.downgradeTo("0.9"));
        assertEquals("1.1", version());
        // The flag is cleared even though every job above threw.
        assertFalse(engine.isManualJobRunning());
    }

    @Test
    public void httpsServerIsTrustedOnlyThroughTheTrustStore() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("src/test/resources/localhost.jks")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes a free port; the handler serves the server folder's files by request path.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(new File(server, exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        write(userSettings, "server.url=https://localhost:" + https.getAddress().getPort());
        File index = new File(work, "index.new");
        try {
            // With none.jks as the trust store the sync must fail and leave no index.new; with
            // localhost.jks it must succeed.
            System.setProperty("javax.net.ssl.trustStore", "src/test/resources/none.jks");
            assertThrows(ServerSyncException.class, () -> newEngine().syncIndexFile());
            assertFalse(index.exists());

            System.setProperty("javax.net.ssl.trustStore", "src/test/resources/localhost.jks");
            newEngine().syncIndexFile();
            assertTrue(index.exists());

            // a self-signed certificate in the update CA's name, with a trusted one appended
            X509Certificate untrusted;
            try (InputStream in = new FileInputStream("src/test/resources/untrusted.cer")) {
                untrusted = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            // The self-signed certificate comes first and the key store's localhost certificate
            // second; isServerTrusted must return false for this chain.
            X509Certificate[] chain = { untrusted, (X509Certificate) keys.getCertificate("localhost") };
            assertFalse(new CertificateTrustManager().isServerTrusted(chain));
        } finally {
            // Cleared and stopped in finally, so later tests run without this trust store or this
            // server.
            System.clearProperty("javax.net.ssl.trustStore");
            https.stop(0);
        }
    }

    private void configure(String overrides) throws IOException {
        // In Properties.load a later line replaces an earlier one with the same key, so overrides
        // win: idle.minutes=60 followed by idle.minutes=1440 gives 1440.
        write(configFile, "product.name=Sample Product\ninstall.dir=" + product + "\nwork.dir=" + work
                + "\nuser.settings=" + userSettings + "\nidle.minutes=60\ndisabled=false\nschedule=daily\ntime=03:00\n"
                + overrides);
    }

    private UpdateEngine newEngine() throws Exception {
        AgentConfig config = new AgentConfig(configFile);
        config.loadUserSettings();
        // User settings are loaded first because the engine's downloads read the server URL from
        // them.
        return new AutoUpdateHandler(config, new AgentInfo(config), Logger.getLogger("engine")).getUpdateEngine();
    }

    private String runCycle() throws Exception {
        return runCycle("will be idle for");
    }

    // runs the handler's cycles until a job log says the text, then stops it and returns its job logs
    private String runCycle(String text) throws Exception {
        // A fresh log folder for each run keeps jobLogs from seeing an earlier run's logs.
        File logDir = temp.newFolder();
        System.setProperty("dir.log.agent", logDir.getPath());
        AgentConfig config = new AgentConfig(configFile);
        AutoUpdateHandler handler = new AutoUpdateHandler(config, new AgentInfo(config),
                Logger.getLogger("cycle." + logDir.getName()));
        Thread cycles = new Thread(handler);
        cycles.start();
        String logs = awaitJobLogs(text);
        // Same stop order as the agent's main: stop, interrupt, join, shutdown.
        handler.stop();
        cycles.interrupt();
        cycles.join();
        handler.shutdown();
        return logs;
    }

    private String awaitJobLogs(String text) throws Exception {
        // 300 polls 100 ms apart allow about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            String logs = jobLogs();
            if (logs.contains(text)) {
                return logs;
            }
            Thread.sleep(100);
        }
        fail("No job log says " + text);
        return null;
    }

    private String jobLogs() throws IOException {
        StringBuilder logs = new StringBuilder();
        for (Path file : jobLogFiles()) {
            logs.append(Files.readString(file));
        }
        return logs.toString();
    }

    private List<Path> jobLogFiles() throws IOException {
        // Job logs sit in a job folder inside dir.log.agent; the recursive walk also finds files
        // in its subfolders.
        File jobDir = new File(System.getProperty("dir.log.agent"), "job");
        if (!jobDir.exists()) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(jobDir.toPath())) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    // the job log files that this process holds open
    private long openJobLogs() throws IOException {
        String logDir = new File(System.getProperty("dir.log.agent")).getCanonicalPath();
        long open = 0;
        // Works only on Linux: each /proc/self/fd entry is a link to an open file, and its
        // canonical path is that file's path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().startsWith(logDir)) {
                open++;
            }
        }
        return open;
    }

    private String version() throws IOException {
        return AgentConfig.readFile(new File(product, "version"));
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders, such as the .bak folder in startRestoresCutOffInstall.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
