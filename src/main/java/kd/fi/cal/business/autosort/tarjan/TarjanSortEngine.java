/*
 * Finds the strongly connected components of a directed graph whose nodes are numbered 1 to
 * nodeCount. The expected order is: add edges, call solve once, then read each node's component id
 * and discovery order and each component's members. forEachEdge replays the edges in insertion
 * order. Slot 0 of every per-node array and of sccNodes is a placeholder, so node numbers and
 * component ids index them directly.
 */
package kd.fi.cal.business.autosort.tarjan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Tarjan 强连通分量：节点 1..n，有向边按加入顺序遍历；分量按完成顺序编号（从 1 起），
 * 编号大的分量先于它能到达的分量（出账在前）
 */
public class TarjanSortEngine {

    /**
     * 边的访问者
     */
    public interface EdgeVisitor {
        void visit(int from, int to);
    }

    private final int nodeCount;

    private final List<List<Integer>> adjacency;

    /**
     * Kept apart from adjacency so that forEachEdge can replay edges in insertion order,
     * duplicates included.
     */
    private final List<int[]> edges;

    /**
     * Discovery order starting at 1; 0 means not yet visited, which is what solve and visit test.
     */
    private final int[] dfn;

    /**
     * Smallest discovery number reachable from the node through nodes still on the stack; a node
     * whose low equals its dfn is the root of a component.
     */
    private final int[] low;

    private final int[] sccOf;

    private final boolean[] onStack;

    /**
     * Holds the nodes whose component is not finished yet, in visiting order.
     */
    private final Deque<Integer> stack = new ArrayDeque<>();

    private final List<List<Integer>> sccNodes = new ArrayList<>();

    /**
     * Shared discovery counter starting at 0, so the first visited node gets dfn 1.
     */
    private int index;

    /**
     * @param nodeCount 节点数
     * @param edgeCount 边数（容量）
     */
    public TarjanSortEngine(int nodeCount, int edgeCount) {
        this.nodeCount = nodeCount;
        this.adjacency = new ArrayList<>(nodeCount + 1);
        for (int i = 0; i <= nodeCount; i++) {
            adjacency.add(new ArrayList<>(2));
        }
        this.edges = new ArrayList<>(edgeCount);
        this.dfn = new int[nodeCount + 1];
        this.low = new int[nodeCount + 1];
        this.sccOf = new int[nodeCount + 1];
        this.onStack = new boolean[nodeCount + 1];
        // The placeholder component 0 makes the first real component get id 1; getSccCount
        // subtracts it again.
        sccNodes.add(new ArrayList<>(0));
    }

    public void addEdge(int from, int to) {
        // from must be between 0 and nodeCount, or adjacency.get throws. to is not checked here,
        // but visit later indexes dfn with it.
        adjacency.get(from).add(to);
        edges.add(new int[]{from, to});
    }

    /**
     * 从每个未访问的节点（按编号）出发求强连通分量
     */
    public void solve() {
        // Nothing is reset, so a second call finds every node visited and changes nothing. Edges
        // added after solving are not reflected in the results.
        for (int v = 1; v <= nodeCount; v++) {
            if (dfn[v] == 0) {
                visit(v);
            }
        }
    }

    private void visit(int v) {
        // Pre-increment keeps dfn non-zero for every visited node.
        dfn[v] = ++index;
        low[v] = index;
        stack.push(v);
        onStack[v] = true;
        for (int w : adjacency.get(v)) {
            if (dfn[w] == 0) {
                visit(w);
                // A tree edge passes the child's low value up to its parent.
                low[v] = Math.min(low[v], low[w]);
            } else if (onStack[w]) {
                // Only nodes still on the stack lower low. Nodes already assigned to a finished
                // component are skipped, so edges into them never merge components.
                low[v] = Math.min(low[v], dfn[w]);
            }
        }
        // Example: edges 1→2, 2→1, 2→3. Visit 1 (dfn 1), then 2 (dfn 2); 2→1 sets low[2] to 1.
        // Visit 3 (dfn 3) closes component 1 = {3}. Back at node 1, low equals dfn, so popping 2
        // and 1 gives component 2 = {2, 1}.
        if (low[v] == dfn[v]) {
            List<Integer> nodes = new ArrayList<>(2);
            // The new id is the current size of sccNodes, so ids follow completion order without
            // gaps.
            int sccId = sccNodes.size();
            int w;
            // Pops down to and including v; every popped node belongs to v's component.
            do {
                w = stack.pop();
                onStack[w] = false;
                sccOf[w] = sccId;
                nodes.add(w);
            } while (w != v);
            sccNodes.add(nodes);
        }
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getSccCount() {
        // Excludes placeholder component 0.
        return sccNodes.size() - 1;
    }

    public void forEachEdge(EdgeVisitor visitor) {
        for (int[] edge : edges) {
            visitor.visit(edge[0], edge[1]);
        }
    }

    /**
     * 节点所在分量的编号，未求解时为 0
     */
    public int getSccOf(int node) {
        // Valid node numbers are 0 to nodeCount; index 0 always returns 0.
        return sccOf[node];
    }

    /**
     * 节点的发现次序
     */
    public int getDfn(int node) {
        return dfn[node];
    }

    /**
     * sccId 0 returns the empty placeholder list; ids above getSccCount throw.
     */
    public List<Integer> getSccNodes(int sccId) {
        return sccNodes.get(sccId);
    }
}
