/*
 * Builds a positive dependency graph for a ground program, with atoms identified by their hashCode
 * and an edge from each positive body atom to each head atom. When hcfcheck is on, it also keeps
 * the head hashes of every non-fact, non-constraint rule so isHCF can test an SCC. SCCs are cached
 * until update recomputes them. saveInDIMACSFormat writes the edges with renumbered vertices.
 */
import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.Rule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;

public class NewPositiveDependencyGraphCheap {

	protected SimpleDirectedGraph<Integer, DefaultEdge> graph = 
			new SimpleDirectedGraph<Integer, DefaultEdge>(DefaultEdge.class);
	/**
	 * Holds one hash array per rule head, filled only when hcfcheck is true.
	 */
	protected ArrayList<Integer[]> heads = new ArrayList<Integer[]>();
	protected StrongConnectivityInspector<Integer, DefaultEdge> insp = null;
	protected List<Set<Integer>> sccs = null;
	
	protected boolean hcfcheck = false;
	
	public NewPositiveDependencyGraphCheap(boolean hcfcheck) {
		this.hcfcheck = hcfcheck;
	}
	
	/**
	 * Writes a "p edge V E" header, then one "e from to" line per edge with vertices renumbered by
	 * nodeToIndex. For example, edges 17→42 and 42→17 become "e 1 2" and "e 2 1". An I/O error is
	 * reported on stderr and not rethrown.
	 */
	public void saveInDIMACSFormat(final String instance) {
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(instance);
			PrintWriter pw = new PrintWriter(fileOutputStream);

			pw.println("c Dependency graph file " + instance);
			Set<DefaultEdge> edgeSet = graph.edgeSet();
			pw.println("p edge " + graph.vertexSet().size() + " " + edgeSet.size());
			pw.println("");
			
			HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
			Integer from;
			Integer to;
			
			for (DefaultEdge d : edgeSet) {
				from = nodeToIndex(map, graph.getEdgeSource(d));
				to = nodeToIndex(map, graph.getEdgeTarget(d));
				
				pw.println("e " + from + " " + to);
			}
			pw.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			System.err.println("ERROR: Cannot save DG in DIMACS: " + e.getMessage());
		}
	}

	// Maps each node to a 1-based index in order of first appearance.
	private Integer nodeToIndex(HashMap<Integer, Integer> map, Integer node) {
		Integer idx;
		if (map.containsKey(node)) {
			idx = map.get(node);
		} else {
			idx = map.size()+1;
			map.put(node, idx);
		}
		return idx;
	}
	
	/**
	 * Computed once; later addRule calls are not reflected unless update is called.
	 */
	public List<Set<Integer>> getStronglyConnectedComponents() {
		if (insp == null) {
			insp = new StrongConnectivityInspector<Integer, DefaultEdge>(graph);
			sccs = insp.stronglyConnectedSets();
		}
		return sccs;
	}
	
	public void update() {
		insp = new StrongConnectivityInspector<Integer, DefaultEdge>(graph);
		sccs = insp.stronglyConnectedSets();
	}

	/**
	 * False when any disjunctive head has atoms at two different positions inside scc. For
	 * example, head {a,b} with scc {a,b,c} gives false. Throws unless built with hcfcheck.
	 */
	public boolean isHCF(Set<Integer>scc) {
		if(!hcfcheck)
			throw new RuntimeException("Available only if HCFcheck is enabled!");
		for(final Integer[] head : heads) {
			if(head.length > 1)
				for(int i=0; i<head.length; i++) {
					if(scc.contains(head[i]))
						for(int j=0; j<head.length; j++)
							if(i != j && scc.contains(head[j]))
								return false;
				}
		}
		return true;
	}

	public void addRule(Rule rule) {

		// Throws for any non-ground rule, including facts and constraints, since this check runs
		// first.
		if (!rule.isGround()) {
			throw new RuntimeException("The program is expected to be ground!");
		}

		
		if (rule.isFact() || rule.isConstraint()) {
			return;
		}

		if (hcfcheck) {
			Integer[] headHashes = new Integer[rule.getHead().size()];
			for (int i=0; i<rule.getHead().size(); i++) {
				headHashes[i] = rule.getHead().get(i).hashCode();
			}
			heads.add(headHashes);
		}
		
		for(Literal literal : rule.getBody()) {

			// Negative literals are skipped before the aggregate check, so only positive
			// aggregates throw.
			if (!literal.isPositive())
				continue;

			Atom atom = literal.getAtom();
			if (atom instanceof AggregateAtom) {
				throw new UnsupportedOperationException("Aggregates are not supported yet.");
			}

			int fromHash = atom.hashCode();

			graph.addVertex(fromHash);

			for (Atom head : rule.getHead()) {
				int toHash = head.hashCode();

				// Self-edges are skipped; SimpleDirectedGraph does not accept loops.
				if (toHash == fromHash)
					continue;

				graph.addVertex(toHash);
				graph.addEdge(fromHash, toHash);
			}
		}	
	}

}
