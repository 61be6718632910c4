// Stand-in for the archive server that hosts the tasks: orders are the rows with a negative MAINST.
package imagemed.jsputil;

import com.erad.pacs.store.EPDBConnector;
import imagemed.exception.IMException;
import imagemed.util.Helper;

public class StudyToolbox {

    public static boolean isOrder(String study) throws IMException {
        String status = EPDBConnector.cached().value(
                "select MAINST from " + EPDBConnector.studyTable() + " where STYIUID=?", study);
        return status != null && Integer.parseInt(status) < 0;
    }

    /** Sets the order's deleted flag. */
    public static void deleteOrder(String study, String user) throws IMException {
        String table = EPDBConnector.studyTable();
        EPDBConnector.cached().update("update " + table + " set " + table + "_D='yes' where STYIUID=?", study);
        Helper.INFOLOG("StudyToolbox", "order " + study + " deleted by " + user);
    }
}
