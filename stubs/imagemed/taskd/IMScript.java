// Stand-in for the archive server that hosts the tasks: the base of a task the daemon runs.
package imagemed.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class IMScript {

    /** Fills prpArgs from the command line; false refuses the task. */
    protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

    protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext context);

    protected abstract String getDisplayName(Properties args);

    /** Called after every run; a task that holds nothing between runs has nothing to release. */
    protected void cleanup(Properties args) {
    }

    protected String toPrintString(Properties args) {
        return getDisplayName(args);
    }

    protected String getProperty(String property, Properties args) {
        return args.getProperty(property);
    }

    protected List<String> getResources(Properties args) {
        return new ArrayList<>();
    }

    protected String getTaskdSession() {
        return "taskd/" + getClass().getSimpleName();
    }
}
