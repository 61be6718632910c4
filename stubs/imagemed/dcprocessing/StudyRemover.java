// Stand-in for the archive server that hosts the tasks: removes a study's row from the study table.
package imagemed.dcprocessing;

import com.erad.pacs.store.EPDBConnector;
import imagemed.exception.IMException;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;

public class StudyRemover {

    public static void removeStudy(Object session, IMScriptContext context, String study, String reason, String user,
                                   boolean notify, QuickDeleteMode quickDelete) throws IMException {
        EPDBConnector.cached().update("delete from " + EPDBConnector.studyTable() + " where STYIUID=?", study);
        Helper.INFOLOG("StudyRemover", "removed study " + study);
    }
}
