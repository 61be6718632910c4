// Stand-in for the archive server that hosts the tasks: what the task queue asks of a task that can collapse with its duplicates.
package imagemed.taskd;

import java.util.Properties;

public interface Collapsible {

    TaskDuplicate getDuplicateID(Properties args);

    String[] getCollapsedArguments(String[] argRemains, String[] argDies);

    /** Seconds the queue waits before it starts the task; 0 starts it now. */
    int delayRunnig(String[] argv, int retry);
}
