// Stand-in for the archive server that hosts the tasks: the preparing status of a study.
package imagemed.types.enumeration;

public class IMTypeps {

    public enum PsValue {
        FINALIZING, DONE
    }
}
