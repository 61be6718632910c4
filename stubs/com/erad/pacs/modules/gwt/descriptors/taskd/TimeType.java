// Stand-in for the archive server that hosts the tasks: when a scheduled task runs (seconds ahead for future).
package com.erad.pacs.modules.gwt.descriptors.taskd;

public record TimeType(TimeMode mode, int seconds) {

    public enum TimeMode {
        normal, future
    }

    public TimeType(TimeMode mode) {
        this(mode, 0);
    }
}
