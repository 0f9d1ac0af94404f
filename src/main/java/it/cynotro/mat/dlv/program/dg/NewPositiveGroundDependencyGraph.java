package it.cynotro.mat.dlv.program.dg;

import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.Disjunction;
import it.cynotro.mat.dlv.program.Expression;
import it.cynotro.mat.dlv.program.IndexedProgram;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Rule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;

public class NewPositiveGroundDependencyGraph {

	/**
	 * Edges run from positive body atoms to head atoms. Atoms are compared with equals.
	 */
	private SimpleDirectedGraph<NormalAtom, DefaultEdge> graph;
    private IndexedProgram program = null;
    private StrongConnectivityInspector<NormalAtom, DefaultEdge> insp = null;
    private List<Set<NormalAtom>> sccs = null;

    public NewPositiveGroundDependencyGraph(IndexedProgram program) {
        this.graph = new SimpleDirectedGraph<>(DefaultEdge.class);
        this.program = program;
        // The graph is complete before any SCC query, because edges are only added here.
        createEdges();
    }

    /**
     * Returns the strong-connected components of the ground dependency graph.
     * They are computed on the first call only; use update() to recompute them.
     * @return strong-connected components of the dependency graph
     */
    public List<Set<NormalAtom>> getStronglyConnectedComponents() {
        // The SCCs are computed lazily and cached. Later calls return the same list until update()
        // is called.
        if (insp == null) {
            insp = new StrongConnectivityInspector<>(graph);
            sccs = insp.stronglyConnectedSets();
        }

        return sccs;
    }

    public void update() {
        insp = new StrongConnectivityInspector<>(graph);
        sccs = insp.stronglyConnectedSets();
    }

    /**
     * The program is expected to be ground
     */
    private void createEdges() {
        for(Expression expr : program) {
            if (!(expr instanceof Rule))
                continue;
            Rule rule = (Rule) expr;

            if (!rule.isGround()) {
                throw new RuntimeException("The program is expected to be ground!");
            }

            // Facts have no body and constraints have no head, so neither can yield an edge.
            if (rule.isFact() || rule.isConstraint())
                continue;

            //Adding transitions in the graph from the positive atoms in the body to the the head atoms
            HashSet<NormalAtom> targets = new HashSet<>();
            Disjunction head = rule.getHead();
            for (Atom atom : head) {
                // Head atoms that are not NormalAtom are dropped.
                if (atom instanceof NormalAtom) {
                    targets.add((NormalAtom) atom);
                }
            }

            HashSet<NormalAtom> sources = new HashSet<>();
            Conjunction body = rule.getBody();
            for (Literal lit : body) {
                //Only positive literals in the body are considered!
                if (!lit.isPositive())
                    continue;
                Atom atom = lit.getAtom();
                if (atom instanceof NormalAtom) {
                    sources.add((NormalAtom) atom);
                } else if (atom instanceof AggregateAtom) {
                    // Aggregates in a positive body abort the build. Other non-normal atoms are
                    // silently ignored.
                    throw new UnsupportedOperationException("Aggregates are not supported yet.");
                }
            }

            for (NormalAtom src : sources) {
                // A body atom becomes a vertex even when it has no target. A head atom becomes a
                // vertex only once an edge reaches it.
                graph.addVertex(src);
                for (NormalAtom trg : targets) {
                    //We discard self loops in the dependency graph
                    if (trg.equals(src))
                        continue;
                    graph.addVertex(trg);
                    graph.addEdge( src, trg);
                }
            }
        }
    }

}
