// Stand-in for the archive server that hosts the tasks: the key under which queued duplicates collapse.
package imagemed.taskd;

public record TaskDuplicate(String id, int type) {
}
