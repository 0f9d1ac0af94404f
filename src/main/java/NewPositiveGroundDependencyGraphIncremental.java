import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.Disjunction;
import it.cynotro.mat.dlv.program.Expression;
import it.cynotro.mat.dlv.program.IndexedProgram;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Rule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;

/**
 * A positive dependency graph over ground atoms. For each rule, edges go from
 * the atoms of the positive body literals to the atoms in the head, skipping
 * an atom that appears on both sides. This data structure is meant to be used
 * for Strongly Connected Component (SCC) analysis purposes.
 *
 */
public class NewPositiveGroundDependencyGraphIncremental {

	private SimpleDirectedGraph<NormalAtom, DefaultEdge> graph;
	private IndexedProgram program;
	private StrongConnectivityInspector<NormalAtom, DefaultEdge> insp;
	private List<Set<NormalAtom>> sccs;

	/**
	 * Leaves program null, so this graph is filled only through addRule.
	 */
	public NewPositiveGroundDependencyGraphIncremental() {
		graph = new SimpleDirectedGraph<NormalAtom, DefaultEdge>(DefaultEdge.class);
		program = null;
		insp = null;
		sccs = null;
	}

	/**
	 * The main constructor method of the class.
	 *
	 * @param p
	 *            the input program.
	 */
	public NewPositiveGroundDependencyGraphIncremental(final IndexedProgram p) {
		graph = new SimpleDirectedGraph<NormalAtom, DefaultEdge>(DefaultEdge.class);
		this.program = p;
		insp = null;
		sccs = null;
		createEdges();
	}

	/**
	 * Builds the list of strongly connected components available in the dependency graph.
	 *
	 * @return A list of components (each component contains a set of interconnected facts).
	 */
	public List<Set<NormalAtom>> getStronglyConnectedComponents() {
		// Components are computed once and cached. Rules added afterwards are not reflected until
		// update() is called.
		if (insp == null) {
			insp = new StrongConnectivityInspector<NormalAtom, DefaultEdge>(graph);
			sccs = insp.stronglyConnectedSets();
		}
		return sccs;
	}
	
	/**
	 * Build the list of strongly connected components available in the dependency graph.
	 * Do not check if the strongly connected components were already built
	 */
	public void update() {
		// Recomputes unconditionally and replaces the cached components. Call it after addRule to
		// refresh them.
		insp = new StrongConnectivityInspector<NormalAtom, DefaultEdge>(graph);
		sccs = insp.stronglyConnectedSets();
	}

	/**
	 * Saves the graph in DIMACS format. Note that nodes are assigned an Integer
	 * value. No check on instance contents is performed thus external files might
	 * be overwritten.
	 *
	 * @param instance
	 *            name of the file to store the graph.
	 */
	public void saveInDIMACSFormat(final String instance) {
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(instance);
			PrintWriter pw = new PrintWriter(fileOutputStream);
			pw.println("c Dependency graph file " + instance);

			Set<DefaultEdge> edgeSet = graph.edgeSet();

			// The vertex count includes atoms that have no edge, such as the body atom of a rule
			// whose only head atom is that same atom.
			pw.println("p edge " + graph.vertexSet().size() + " " + edgeSet.size());
			pw.println("");

			HashMap<NormalAtom, Integer> map = new HashMap<NormalAtom, Integer>();

			for (DefaultEdge d : edgeSet) {
				Integer from = nodeToIndex(map, graph.getEdgeSource(d));
				Integer to = nodeToIndex(map, graph.getEdgeTarget(d));
				pw.println("e " + from + " " + to);
			}

			pw.flush();
			fileOutputStream.close();

		} catch (IOException e) {
			// Failures are only reported on standard error; callers get no exception.
			System.err.println("ERROR: Cannot save DG in DIMACS: " + e.getMessage());
		}
	}

	/**
	 *
	 * calculate index of given node
	 *
	 * @param normalAtom
	 *            a fact embedded into the DG.
	 * @param map
	 *            association between facts and corresponding indexes.
	 * @return the index for the given node.
	 */
	private Integer nodeToIndex(HashMap<NormalAtom, Integer> map, NormalAtom normalAtom) {
		Integer r = null;
		if (map.containsKey(normalAtom)) {
			r = map.get(normalAtom);
		} else {
			// Indexes start at 1 and follow the order in which atoms first occur as edge
			// endpoints; the first edge's source gets 1 and its target 2.
			r = map.size() + 1;
			map.put(normalAtom, r);
		}
		return r;
	}

	/**
	 *
	 * Extend the current dependency graph by a rule. Adds nodes and edges
	 * for the given rule to the existing structure. The rule has to be ground.
	 *
	 * @param r
	 *            input rule.
	 * 
	 * @throws RuntimeException
	 * 			  if the rule is not ground
	 */
	public void addRule(final Rule r) {
		// The ground check comes first, so non-ground facts and constraints also throw.
		if (r.isGround()) {
			if (!(r.isFact() || r.isConstraint())) { // rules without a side of the turnstile do not matter
				HashSet<NormalAtom> to = new HashSet<NormalAtom>();
				Disjunction d = r.getHead();

				for (Atom a : d) {
					if (a instanceof NormalAtom)
						to.add((NormalAtom) a);
				}

				HashSet<NormalAtom> from = new HashSet<NormalAtom>();
				Conjunction c = r.getBody();

				for (Literal l : c) {
					// Negative body literals add no edges, so they never affect the components.
					if (!l.isPositive())
						continue;

					Atom a = l.getAtom();
					if (a instanceof NormalAtom) {
						from.add((NormalAtom) a);
					} else if (a instanceof AggregateAtom) {
						// Thrown before any vertex or edge of this rule is added, so the graph
						// keeps only the earlier rules.
						throw new UnsupportedOperationException("Aggregates are not supported yet.");
					}
				}

				for (NormalAtom f : from) {
					// Body atoms become vertices even when no edge follows, e.g. when the head
					// holds only the same atom.
					graph.addVertex(f);

					for (NormalAtom t : to) {
						// SimpleDirectedGraph throws on loops, so an atom in both head and body
						// gets no edge.
						if (t.equals(f)) {
							// self loops are not added
							continue;
						}
						
						graph.addVertex(t);

						// Both endpoints must already be vertices. A duplicate edge from another
						// rule is ignored by the simple graph.
						graph.addEdge(f, t);
					}
				}
			}
		} else {
			throw new RuntimeException("The program is expected to be ground!");
		}
	}

	/**
	 *
	 * A function to build the graph structure adding nodes and edges for every rule of the program.
	 */
	private void createEdges() {
		// Only Rule expressions contribute; other expressions are skipped.
		for (Expression e : program) {
			if (e instanceof Rule) {
				Rule r = (Rule) e;
				addRule(r);
			}
		}
	}
}
