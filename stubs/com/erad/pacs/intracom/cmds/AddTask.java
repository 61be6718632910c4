// Stand-in for the archive server that hosts the tasks. Plain: no other server is reachable here,
// so starting the task on one never succeeds.
package com.erad.pacs.intracom.cmds;

import com.erad.pacs.serverrole.Role;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;

public class AddTask {

    private final String name;
    private final String command;

    public AddTask(IMScriptContext context, String name, String command) {
        this.name = name;
        this.command = command;
    }

    /** Boolean.TRUE when the server of that role took the task. */
    public Object runAt(Role role) {
        Helper.INFOLOG("AddTask", "no " + role + " server reachable for " + name + ": " + command);
        return Boolean.FALSE;
    }
}
