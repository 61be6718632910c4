// Stand-in for the archive server that hosts the tasks: a .rec settings file (key=value lines).
package imagemed.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

public class IMProperties extends Properties {

    private String file;
    private long readStamp = -1;

    public IMProperties() {
    }

    public IMProperties(String file) {
        this.file = file;
    }

    /** Loads the file; a missing file leaves the properties empty. */
    public synchronized void recRead(String file) {
        this.file = file;
        clear();
        if (new File(file).exists()) {
            try (Reader reader = new FileReader(file)) {
                load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Re-reads the file only when it changed, so an unchanged value is the same String. */
    public synchronized String checkAndGetProperty(String key) {
        long stamp = new File(file).lastModified();
        if (stamp != readStamp) {
            readStamp = stamp;
            recRead(file);
        }
        return getProperty(key);
    }

    @Override
    public synchronized String toString() {
        return file;
    }
}
