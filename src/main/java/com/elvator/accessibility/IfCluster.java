/*
 * Lists the condition kinds a rule can test; each enum constant is one shared instance, so a path
 * set on it is seen everywhere.
 */
package com.elvator.accessibility;

public enum IfCluster {

    textContains,
    textNotContains,
    descContains,
    descNotContains,

    isChecked,
    isChildCountEqual;

    private int[] indexPath = null;
    public IfCluster setIndexPath(int... path)
    {
        indexPath = path;
        return this;
    }
    public int[] getIndexPath()
    {
        return indexPath;
    }
}
