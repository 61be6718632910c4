// Stand-in for the archive server that hosts the tasks: keeps the tasks a run schedules.
package imagemed.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import java.util.ArrayList;
import java.util.List;

public class IMScriptContext {

    public record Task(String kind, String name, String command, TaskType type, TimeType time,
                       TaskCollapseType collapse) {
    }

    private final List<Task> tasks = new ArrayList<>();

    /** Schedules the task again, as a clone of this one. */
    public void createCloneTask(String name, String command, TaskType type, TimeType time, TaskCollapseType collapse) {
        tasks.add(new Task("clone", name, command, type, time, collapse));
    }

    public void createChildTask(String name, String command, TaskType type, TimeType time, TaskCollapseType collapse) {
        tasks.add(new Task("child", name, command, type, time, collapse));
    }

    public List<Task> getTasks() {
        return tasks;
    }
}
