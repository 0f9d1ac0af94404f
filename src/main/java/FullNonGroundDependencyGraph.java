/*
 * Builds predicate-level dependency graphs for a possibly non-ground program, with an edge from
 * each body predicate to each head predicate. fullGraph holds every dependency, graph only the
 * positive ones, and negative arcs are also recorded in negativeArcsMap. A dependency of a
 * predicate on itself sets an autoloop flag instead of adding an edge. isTight, isRecursive and
 * isStratified combine those flags with SCCs. SCC lists are computed on first request and cached,
 * so rules added afterwards are not reflected.
 */
import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.Rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;

public class FullNonGroundDependencyGraph {
	
	SimpleDirectedGraph<String,DefaultEdge> fullGraph = new SimpleDirectedGraph<String,DefaultEdge>(DefaultEdge.class);
	SimpleDirectedGraph<String,DefaultEdge> graph = new SimpleDirectedGraph<String,DefaultEdge>(DefaultEdge.class);
	private List<Set<String>> sSccs = null;
	private StrongConnectivityInspector<String, DefaultEdge> sInsp = null;
	private List<Set<String>> fullSccs = null;
	private StrongConnectivityInspector<String, DefaultEdge> fullInsp = null;

	public List<Set<String>> getFullStronglyConnectedComponents() {
		if (fullInsp == null) {
			fullInsp = new StrongConnectivityInspector<String, DefaultEdge>(fullGraph);
			fullSccs = fullInsp.stronglyConnectedSets();
		}
		return fullSccs;
	}
	
	public List<Set<String>> getStronglyConnectedComponents() {
		if (sInsp == null) {
			sInsp = new StrongConnectivityInspector<String, DefaultEdge>(graph);
			sSccs = sInsp.stronglyConnectedSets();
		}
		return sSccs;
	}
	
	protected boolean positiveAutoLoop = false;
	protected boolean negativeAutoLoop = false;
	
	/**
	 * Maps each predicate to the head predicates that depend on it through a negative body
	 * literal.
	 */
	private HashMap<String, HashSet<String>> negativeArcsMap = new HashMap<String, HashSet<String>>();

	// Negative dependencies go only into the full graph; the positive graph omits them.
	private void addVertex(String v, boolean negativeEdge) {
		fullGraph.addVertex(v);
		if(!negativeEdge)
			graph.addVertex(v);
	}

	/**
	 * Callers add both endpoints with the same flag first, so a positive edge always finds its
	 * vertices in graph.
	 */
	private void addEdge(String f, String t, boolean negativeEdge) {
		fullGraph.addEdge(f, t);
		if(!negativeEdge)
			graph.addEdge(f, t);
	}
	
	
	public HashMap<String, HashSet<String>> getNegativeArcsMap() {
		return negativeArcsMap;
	}

	/**
	 * Tight means no positive self-dependency and only singleton positive SCCs. For example, p :-
	 * q. q :- p. gives the SCC {p,q} and so is not tight.
	 */
	public boolean isTight() {
		if(positiveAutoLoop)
			return false;
		
		List<Set<String>> stronglyConnectedComponents = getStronglyConnectedComponents();
		for(Set<String> comp : stronglyConnectedComponents) {
			if(comp.size() > 1)
				return false;
		}
		return true;
	}
	
	/**
	 * Uses the full graph, so negative cycles also make the program recursive.
	 */
	public boolean isRecursive() {
		if(positiveAutoLoop || negativeAutoLoop)
			return true;
		
		List<Set<String>> stronglyConnectedComponents = getFullStronglyConnectedComponents();
		for(Set<String> comp : stronglyConnectedComponents) {
			if(comp.size() > 1)
				return true;
		}
		return false;
	}
	
	/**
	 * Fails when a negative arc stays inside a cyclic full SCC. For example, p :- not q. q :- p.
	 * puts {p,q} in one SCC with the negative arc q→p, so the result is false.
	 */
	public boolean isStratified() {
		if(negativeAutoLoop)
			return false;
		
		List<Set<String>> stronglyConnectedComponents = getFullStronglyConnectedComponents();
		for(Set<String> comp : stronglyConnectedComponents) {
			if(comp.size() > 1) 
			{
				for(String node : comp)
				{
					HashSet<String> nodeConnections = negativeArcsMap.get(node);
					if(nodeConnections == null)
						continue;
					for(String reached : nodeConnections)
						if(comp.contains(reached))
							return false;
				} 
			}
		}
		return true;
	}
	

	/**
	 * Facts and constraints add nothing. After its body is handled, an aggregate atom also falls
	 * through to the general code below under its own name.
	 */
	public void addRule(Rule rule) {
	
		if(rule.isFact() || rule.isConstraint())
			return;

		Conjunction body = rule.getBody();	
		for(Literal literal : body) {

			Atom atom = literal.getAtom();
			
			if(atom instanceof AggregateAtom)
			{
				AggregateAtom agg = (AggregateAtom)atom;

				Conjunction aggBody = agg.getBody();
				for(Literal aggLiteral : aggBody)
				{
					// Literals inside an aggregate are all treated as positive dependencies,
					// whatever their sign.
					String aggFromName = aggLiteral.getAtom().getName();

					addVertex(aggFromName,false);
					for (Atom head : rule.getHead()) {
						String headName = head.getName();
						if(headName.equals(aggFromName)) {
							positiveAutoLoop = true;
						}
						else {

							addVertex(headName,false);
							addEdge(aggFromName, headName,false);
						}
					}
				}
			}

			String fromName = atom.getName();
			addVertex(fromName, !literal.isPositive());
			for (Atom head : rule.getHead()) {
				String toName = head.getName();
				// A head equal to the body predicate only sets a flag; no self-edge is added.
				if(toName.equals(fromName)) {
					if (literal.isPositive()) {
						positiveAutoLoop = true;

					} else {
						negativeAutoLoop = true;
					}
				}
				else {

					addVertex(toName, !literal.isPositive());
					addEdge(fromName, toName, !literal.isPositive());

					if(!literal.isPositive()) {
						// Gets or creates the target set, then stores it back under fromName.
						HashSet<String> connectionSet = negativeArcsMap.get(fromName);
						if (connectionSet == null)
							connectionSet = new HashSet<String>();
						connectionSet.add(toName);
						negativeArcsMap.put(fromName, connectionSet);
					}
				}

			}
		}
	}
}
