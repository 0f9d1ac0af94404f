/*
 * Pairs a directed graph over atoms with a list of its strongly connected components, each a set
 * of atoms. Both come from the caller and are handed back unchanged by the two getters.
 */
package it.cynotro.mat.wrapper.util;

import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.IndexedProgram;

import java.util.List;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * A program's dependency graph, as GraphFactory builds it, with its strongly connected components.
 */
public class DependencyGraph {

	private final DirectedGraph<Atom, DefaultEdge> graph;
	private final List<Set<Atom>> stronglyConnectedComponents;

	/**
	 * The graph and the list are stored as given, not copied, so later changes made by the caller
	 * show through the getters.
	 */
	public DependencyGraph(IndexedProgram program, DirectedGraph<Atom, DefaultEdge> graph,
			List<Set<Atom>> stronglyConnectedComponents) {
		this.graph = graph;
		this.stronglyConnectedComponents = stronglyConnectedComponents;
	}

	public DirectedGraph<Atom, DefaultEdge> getGraph() {
		return graph;
	}

	public List<Set<Atom>> getStronglyConnectedComponents() {
		return stronglyConnectedComponents;
	}
}
