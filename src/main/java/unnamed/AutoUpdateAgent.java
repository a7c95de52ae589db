/*
 * Starts the agent from the command line. It loads the configuration named by the first argument,
 * starts the handler on its own thread, and then reads standard input on the main thread. Each
 * upgrade or downgrade line is first passed whole to startManualJob and only then run as a job.
 * Only a stop line ends both threads.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * <p>
 * Starts the agent: runs the update cycles of the AutoUpdateHandler in a
 * thread and takes manual jobs from standard input, one a line.
 * </p>
 * 
 * Usage: java -Ddir.log.agent=LOG_DIR unnamed.AutoUpdateAgent CONFIG_FILE
 */
public class AutoUpdateAgent {
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger logger = Logger.getLogger(AutoUpdateAgent.class);

        AgentConfig config = new AgentConfig(new File(args[0]));
        AutoUpdateHandler handler = new AutoUpdateHandler(config, new AgentInfo(config), logger);
        Thread cycles = new Thread(handler, "AutoUpdateHandler");
        cycles.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while ((line = in.readLine()) != null) {
            // Trimming before splitting on runs of whitespace turns "  upgrade   2.0 " into
            // ["upgrade", "2.0"]; an empty line yields one empty word and falls through to the
            // usage message.
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("upgrade")) {
                handler.startManualJob(line);
                handler.upgrade(words[1]);
            } else if (words.length == 2 && words[0].equals("downgrade")) {
                handler.startManualJob(line);
                handler.downgrade(words[1]);
            } else if (words.length == 1 && words[0].equals("stop")) {
                // Order matters: flag the handler, interrupt its thread, wait for it with join,
                // and only then call shutdown, so shutdown never overlaps a running cycle.
                handler.stop();
                cycles.interrupt();
                cycles.join();
                handler.shutdown();
                return;
            } else {
                logger.info("Commands: upgrade VERSION, downgrade VERSION, stop");
            }
        }
    }
}
