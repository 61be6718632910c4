// Stand-in for the archive server that hosts the tasks: one line of the operation log.
package imagemed.util;

import java.util.EnumMap;
import java.util.Map;

public class OperLogEntry {

    public enum LEVEL {
        STUDY
    }

    public enum FIELD {
        USER, STUDY, PNAME, MODALITY
    }

    private final LEVEL level;
    private final String operation;
    private final Map<FIELD, String> fields = new EnumMap<>(FIELD.class);

    public OperLogEntry(LEVEL level, String operation) {
        this.level = level;
        this.operation = operation;
    }

    public void setField(FIELD field, String value) {
        fields.put(field, value);
    }

    public void log(Object session, Syslog syslog, int priority) {
        syslog.syslog(priority, "OPERLOG " + level + " " + operation + " session=" + session + " " + fields);
    }
}
