// Stand-in for the archive server that hosts the tasks: the kind of a scheduled task.
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskType {
    JavaClass
}
