// Stand-in for the archive server that hosts the tasks: whether a study may be deleted the quick way.
package imagemed.dcprocessing;

public enum QuickDeleteMode {
    PROHIBITED
}
