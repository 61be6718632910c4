// Stand-in for the archive server that hosts the tasks: how a scheduled task collapses with its duplicates.
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskCollapseType {
    Normal, Post
}
