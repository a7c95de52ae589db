package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;

/**
 * <p>
 * Finds an update that was cut off in the install folder, by its checking
 * file, and restores the folder from the backup taken before the update.
 * </p>
 */
public class CorruptionChecker {
    static final String CHECKING_FILE = "update.chk";

    private File installDir = null;

    private CorruptionReport corruptionReport = null;

    public CorruptionChecker(File installDir) {
        this.installDir = installDir;
    }

    public final boolean isCorrupted() {
        return new File(installDir, CHECKING_FILE).exists();
    }

    public final void repair() throws IOException {
        File checkingFile = new File(installDir, CHECKING_FILE);
        String currentVersion = AgentConfig.readFile(checkingFile);
        if (currentVersion == null) {
            throw new FileNotFoundException(checkingFile.getAbsolutePath());
        }

        File backup = getBackupDir(installDir);
        String lastVersion = AgentConfig.readFile(new File(backup, "version"));
        corruptionReport = new CorruptionReport(new SystemState(currentVersion),
                lastVersion == null ? null : new SystemState(lastVersion));

        // the checking file goes with the rest of the install folder
        copyAfresh(backup, installDir);
    }

    public final CorruptionReport getCorruptionReport() {
        return corruptionReport;
    }

    static final File getBackupDir(File installDir) {
        return new File(installDir.getPath() + ".bak");
    }

    // replaces the folder target by a copy of the folder source
    static final void copyAfresh(File source, File target) {
        Project project = new Project();
        project.init();

        Delete delete = new Delete();
        delete.setProject(project);
        delete.setDir(target);
        delete.execute();

        FileSet files = new FileSet();
        files.setDir(source);
        files.setDefaultexcludes(false);
        Copy copy = new Copy();
        copy.setProject(project);
        copy.setTodir(target);
        copy.addFileset(files);
        copy.execute();
    }
}
