/*
 * Describes an expected view node as a tree, with class name, expected child count, index, text,
 * description, view id, matching and visibility flags, a scroll flag, a timeout and an optional
 * CmdIfThen rule. The constructors chain into one another, and the varargs constructors also fill
 * the children list. containsScrollNode and scrollNode search depth-first for a node whose
 * childCount is Integer.MAX_VALUE. keyNode follows first children down to a leaf. The children
 * list stays null until something is added, and each method that reads it checks for null first.
 */
package com.elvator.accessibility;

import java.util.ArrayList;
import java.util.List;

public class CmdNode {
    private String className;

    /**
     * -1 is the default; Integer.MAX_VALUE marks the node that the scroll searches look for.
     */
    private int childCount = -1;
    /**
     * This stays null until the first child is added, so getChildren may return null.
     */
    private List<CmdNode> children;

    private String viewId;
    private int index = -1;

    private boolean matcheWithEquals = false;

    private String text;
    private String desc;

    private boolean visibleToUser = false;

    // 前件
    // 用于判断是否满足执行当前动作的条件
    // 以及满足或不满足条件后应该执行的动作
    private CmdIfThen cmdIfThen;


    // 如果是滚动控件
    private boolean needTryScroll;

    /**
     * Only stored and returned here; it defaults to 0.
     */
    private long msTimeout;
    public CmdNode()
    {
        index = -1;
    }
    public CmdNode(String className, int childCount)
    {
        this();
        this.className = className;
        this.childCount = childCount;
    }
    public CmdNode(String className, int childCount, int index)
    {
        this(className, childCount);
        this.index = index;
    }
    public CmdNode(String className, int childCount, int index,
                   String text)
    {
        this(className, childCount, index);
        this.text = text;
    }
    public CmdNode(String className, int childCount, int index,
                   String text,
                   String desc)
    {
        this(className, childCount, index, text);
        this.desc = desc;
    }
    /**
     * With an empty children array the loop never runs, so children stays null instead of becoming
     * an empty list.
     */
    public CmdNode(String className, int childCount,
                   CmdNode... children)
    {
        this();
        this.className = className;
        this.childCount = childCount;
        for (CmdNode cmdNode : children) {
            if (this.children == null) {
                this.children = new ArrayList<CmdNode>();
            }
            this.children.add(cmdNode);
        }
    }
    public CmdNode(String className, int childCount, int index,
                   CmdNode... children)
    {
        this(className, childCount);
        this.index = index;
        for (CmdNode cmdNode : children) {
            if (this.children == null) {
                this.children = new ArrayList<CmdNode>();
            }
            this.children.add(cmdNode);
        }
    }
    public CmdNode(String className, int childCount, int index,
                   String text,
                   String desc,
                   CmdNode... children)
    {
        this(className, childCount, index);
        this.text = text;
        this.desc = desc;
        for (CmdNode cmdNode : children) {
            if (this.children == null) {
                this.children = new ArrayList<CmdNode>();
            }
            this.children.add(cmdNode);
        }
    }

    /**
     * A node with no children list returns false, even when it carries the Integer.MAX_VALUE
     * marker. For example, root(childCount 2) → A(childCount MAX_VALUE, one child) returns true
     * through A.
     */
    public boolean containsScrollNode()
    {
        if (children == null) {
            return false;
        }
        if (childCount == Integer.MAX_VALUE) {
            return true;
        } else {
            for (CmdNode child : children) {
                if (child.containsScrollNode()) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * This is the same pre-order search as containsScrollNode, but it returns the node. An earlier
     * child's subtree wins over later siblings: with root → [B(marker, children), C(marker,
     * children)], the result is B.
     */
    public CmdNode scrollNode()
    {
        if (children == null) {
            return null;
        }
        if (childCount == Integer.MAX_VALUE) {
            return this;
        } else {
            for (CmdNode child : children) {
                CmdNode sNode = child.scrollNode();
                if (sNode != null) {
                    return sNode;
                }
            }
        }
        return null;
    }

    /**
     * At each level this follows the first child until it reaches a node whose children are null
     * or empty. For root → [a → [b], c], it returns b.
     */
    public CmdNode keyNode()
    {
        if (this.children != null && this.children.size() > 0) {
            return this.children.get(0).keyNode();
        } else {
            return this;
        }
    }
    /**
     * Any existing rule is replaced by one with no conditions and a single click action for the
     * given path.
     */
    public CmdNode click(String indexPath)
    {
        setCmdIfThen(new CmdIfThen().AddThenAction(new CmdAction(ActionType.clickAction, indexPath)));
        return this;
    }
    /**
     * A null array throws NullPointerException in the for-each loop, after the list has been
     * created.
     */
    public CmdNode addChildren(CmdNode[] nodeArr) {
        if (this.children == null) {
            this.children = new ArrayList<CmdNode>();
        }
        for (CmdNode node : nodeArr) {
            this.children.add(node);
        }
        return this;
    }

    public CmdNode children(CmdNode... childNodes) {
        if (this.children == null) {
            this.children = new ArrayList<CmdNode>();
        }
        for (CmdNode node : childNodes) {
            this.children.add(node);
        }
        return this;
    }

    public CmdNode AddChild(CmdNode child) {
        if (children == null) {
            children = new ArrayList<CmdNode>();
        }
        children.add(child);
        return this;
    }

    /**
     * Returns null when there are no children or i is at or past the end.
     */
    public CmdNode getChild(int i)
    {
        if (children == null || i >= children.size()) {
            return null;
        } else {
            return children.get(i);
        }
    }
    public String getClassName() {
        return className;
    }

    public CmdNode setClassName(String className) {
        this.className = className;
        return this;
    }

    public int getChildCount() {
        return childCount;
    }

    public CmdNode setChildCount(int childCount) {
        this.childCount = childCount;
        return this;
    }

    public List<CmdNode> getChildren() {
        return children;
    }

    public CmdNode setChildren(List<CmdNode> children) {
        this.children = children;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public CmdNode setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getText() {
        return text;
    }

    public CmdNode setText(String text) {
        this.text = text;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public CmdNode setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public CmdIfThen getCmdIfThen() {
        return cmdIfThen;
    }

    public CmdNode setCmdIfThen(CmdIfThen cmdIfThen) {
        this.cmdIfThen = cmdIfThen;
        return this;
    }

    public boolean isNeedTryScroll() {
        return needTryScroll;
    }

    public CmdNode setNeedTryScroll(boolean needTryScroll) {
        this.needTryScroll = needTryScroll;
        return this;
    }

    public long getMsTimeout() {
        return msTimeout;
    }

    public void setMsTimeout(long msTimeout) {
        this.msTimeout = msTimeout;
    }

    public boolean isMatcheWithEquals() {
        return matcheWithEquals;
    }

    public void setMatcheWithEquals(boolean matcheWithEquals) {
        this.matcheWithEquals = matcheWithEquals;
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    public void setVisibleToUser(boolean visibleToUser) {
        this.visibleToUser = visibleToUser;
    }
}
