// Stand-in for the archive server that hosts the tasks: the roles of the servers in a cluster.
package com.erad.pacs.serverrole;

public enum Role {
    Registration
}
