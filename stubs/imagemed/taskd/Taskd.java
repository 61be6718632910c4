// Stand-in for the archive server that hosts the tasks: runs one task as the daemon would.
package imagemed.taskd;

import com.erad.pacs.store.ActiveStudyMgr;

import java.util.Arrays;
import java.util.Properties;

public class Taskd {

    public static final ActiveStudyMgr activeStudies = new ActiveStudyMgr();

    /** Usage: Taskd TASK_CLASS [ARGUMENT...] */
    public static void main(String[] args) throws ReflectiveOperationException {
        IMScriptContext context = new IMScriptContext();
        Integer result = run(context, args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println(result == null ? "Arguments refused" : "Result: " + result);
        for (IMScriptContext.Task task : context.getTasks()) {
            System.out.println("Scheduled: " + task);
        }
    }

    /** The task's result code, null when it refused its arguments. */
    public static Integer run(IMScriptContext context, String taskClass, String... argv)
            throws ReflectiveOperationException {
        IMScript task = (IMScript) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        Properties args = new Properties();
        boolean accepted = task.parseArguments(argv, args);
        System.out.println("Task: " + task.toPrintString(args));
        if (!accepted) {
            return null;
        }
        try {
            return task.runCommand(args, 0, context);
        } finally {
            task.cleanup(args);
        }
    }
}
