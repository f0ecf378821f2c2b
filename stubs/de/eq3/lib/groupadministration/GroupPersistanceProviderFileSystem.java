/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.lib.groupadministration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the groups in the group storage file, a properties file (group id = service id).
 */
public class GroupPersistanceProviderFileSystem {

    private final File storageFile;

    public GroupPersistanceProviderFileSystem(String groupStorageFilePath) {
        this.storageFile = new File(groupStorageFilePath);
    }

    /**
     * @return the stored groups; none if the file does not exist yet
     */
    public Properties load() throws IOException {
        Properties groups = new Properties();
        if (storageFile.exists()) {
            try (InputStream in = new FileInputStream(storageFile)) {
                groups.load(in);
            }
        }
        return groups;
    }

    public void save(Properties groups) throws IOException {
        File parent = storageFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(storageFile)) {
            groups.store(out, "Groups");
        }
    }
}
