/*
 * Holds one conditional rule: a map from condition kind to expected value, plus ordered action
 * lists to run when the conditions hold (then) or fail (else), and an optional integer index path.
 * Each builder method adds to these and returns this for chaining. The paired methods
 * If/AddIfCluster, Then/AddThenAction and Else/AddElseAction behave identically. Nothing here
 * evaluates the rule; it only stores it.
 */
package com.elvator.accessibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdIfThen {

    // 条件簇
    // 如果有多个条件，是否存在先后顺序
    private Map<IfCluster, String> ifClusters = new HashMap<IfCluster, String>();

    // 满足条件后执行的动作序列
    // 应有先后顺序
    private List<CmdAction> thenActions = new ArrayList<CmdAction>();

    // 不满足条件后执行的动作序列
    // 应有先后顺序
    private List<CmdAction> elseActions = new ArrayList<CmdAction>();

    public void setIndexPath(int[] indexPath) {
        this.indexPath = indexPath;
    }

    /**
     * The no-argument constructor leaves this null, while the varargs constructor called with no
     * numbers stores an empty array.
     */
    private int[] indexPath;
    public CmdIfThen() {
    }

    public CmdIfThen(int... indexPath) {
        this.indexPath = indexPath;
    }


    public int[] getIndexPath() {
        return indexPath;
    }

    public CmdIfThen AddIfCluster(IfCluster ifCluster, String value) {
        ifClusters.put(ifCluster, value);
        return this;
    }
    public CmdIfThen If(IfCluster ifCluster, String value) {
        ifClusters.put(ifCluster, value);
        return this;
    }

    public CmdIfThen IfTextContains(String value) {
        ifClusters.put(IfCluster.textContains, value);
        return this;
    }

    public CmdIfThen AddThenAction(CmdAction action) {
        thenActions.add(action);
        return this;
    }

    public CmdIfThen Then(CmdAction action) {
        thenActions.add(action);
        return this;
    }

    /**
     * The string path is handed to CmdAction unchanged and is unrelated to the int[] indexPath
     * field.
     */
    public CmdIfThen ThenClick(String indexPath)
    {
        thenActions.add(new CmdAction(ActionType.clickAction, indexPath));
        return this;
    }

    public CmdIfThen AddElseAction(CmdAction action) {
        elseActions.add(action);
        return this;
    }
    public CmdIfThen Else(CmdAction action) {
        elseActions.add(action);
        return this;
    }

    /**
     * The getters return the live collections, so changes made through them alter this rule. The
     * setters replace the collections outright, dropping anything added before.
     */
    public Map<IfCluster, String> getIfClusters() {
        return ifClusters;
    }

    public CmdIfThen setIfClusters(Map<IfCluster, String> ifClusters) {
        this.ifClusters = ifClusters;
        return this;
    }

    public List<CmdAction> getThenActions() {
        return thenActions;
    }

    public CmdIfThen setThenActions(List<CmdAction> thenActions) {
        this.thenActions = thenActions;
        return this;
    }

    public List<CmdAction> getElseActions() {
        return elseActions;
    }

    public CmdIfThen setElseActions(List<CmdAction> elseActions) {
        this.elseActions = elseActions;
        return this;
    }

}
