import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.Term;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;

/**
 * A dependency graph over nodes identified by the hash codes of atoms.
 * 
 * This data structure is meant to be used for Strongly Connected Component (SCC)
 * analysis, it provides analysis for Tightness and Recursion over negative literals
 * 
 * Warning:
 * compare the hashcodes could cause that two different atoms have the same hash and they are overlapped
 */

public class NonGroundDependencyGraphCheap extends NewPositiveDependencyGraphCheap {

	/**
	 * Holds positive and negative dependencies, while the inherited graph gets only positive ones.
	 * Both use node keys from buildHash.
	 */
	SimpleDirectedGraph<Integer, DefaultEdge> fullGraph;
	private List<Set<Integer>> fullSccs;
	private StrongConnectivityInspector<Integer, DefaultEdge> fullInsp;

	/**
	 * Get the list of strongly connected components available in the dependency graph.
	 * Here all the edges are taken into account.
	 *
	 * @return A list of components (each component contains a set of interconnected facts).
	 */

	public List<Set<Integer>> getFullStronglyConnectedComponents() {
		// Cached after the first call; rules added later are not reflected here.
		if (fullInsp == null) {
			fullInsp = new StrongConnectivityInspector<Integer, DefaultEdge>(fullGraph);
			fullSccs = fullInsp.stronglyConnectedSets();
		}
		return fullSccs;
	}

	protected boolean positiveAutoLoop;
	protected boolean negativeAutoLoop;
	private HashMap<Integer, HashSet<Integer>> negativeArcsMap;

	/**
	 * A negative dependency puts the vertex only into fullGraph.
	 */
	private void addVertex(final int v, final boolean negativeEdge) {
		fullGraph.addVertex(v);

		if (!negativeEdge)
			graph.addVertex(v);
	}

	private void addEdge(final int f, final int t, final boolean negativeEdge) {
		// Both graphs are simple and reject loops, so callers never pass equal f and t. Equal keys
		// set the autoloop flags instead.
		fullGraph.addEdge(f, t);

		if (!negativeEdge)
			graph.addEdge(f, t);
	}

	/**
	 * Returns the live map, so changes by the caller affect isStratified.
	 */
	public HashMap<Integer, HashSet<Integer>> getNegativeArcsMap() {
		return negativeArcsMap;
	}

	/**
	 * The main constructor method of the class. Build an empty graph and set the
	 * cheap version of the HCF check true
	 *
	 */
	public NonGroundDependencyGraphCheap() {
		super(true);

		fullGraph = new SimpleDirectedGraph<Integer, DefaultEdge>(DefaultEdge.class);
		fullSccs = null;
		fullInsp = null;
		positiveAutoLoop = false;
		negativeAutoLoop = false;
		negativeArcsMap = new HashMap<Integer, HashSet<Integer>>();
	}

	/**
	 * Function to check the tightness of a given program.
	 *
	 * @return true iff the program described in terms of dependency graph is
	 *         tight.
	 */
	public boolean isTight() {
		// if there is a positive autoloop then there is > 0 degree cycle
		// so the program is not tight
		if (positiveAutoLoop)
			return false;

		// Only positive edges count here. A one-node component holds no cycle, because
		// self-dependencies never become edges and are covered by positiveAutoLoop.
		List<Set<Integer>> stronglyConnectedComponents = getStronglyConnectedComponents();
		for (Set<Integer> comp : stronglyConnectedComponents) {
			if (comp.size() > 1)
				return false;
		}

		return true;
	}

	/**
	 * Function to check if the program is recursive
	 *
	 * @return true iff the program described in terms of dependency graph is
	 *         recursive
	 */
	public boolean isRecursive() {
		// if there is an autoloop the program is recursive, positive or negative
		if (positiveAutoLoop || negativeAutoLoop)
			return true;

		// Uses fullGraph, so cycles through negative literals count as well.
		List<Set<Integer>> stronglyConnectedComponents = getFullStronglyConnectedComponents();
		for (Set<Integer> comp : stronglyConnectedComponents) {
			if (comp.size() > 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Function to investigate program stratification
	 * 
	 * @return true iff the program described in terms of dependency graph is
	 *         Stratified
	 */
	public boolean isStratified() {
		// if there is a negative autoloop the program is not stratified
		if (negativeAutoLoop)
			return false;

		// build strongly connected components table
		List<Set<Integer>> stronglyConnectedComponents = getFullStronglyConnectedComponents();

		// for each component of the table
		for (Set<Integer> comp : stronglyConnectedComponents) {
			// component size should be more than one (trivial cycles have been analyzed before)
			if (comp.size() > 1) {
				// for each node in the component
				for (Integer node : comp) {
					// take the nodes connected to input node with negative arcs
					HashSet<Integer> nodeConnections = negativeArcsMap.get(node);

					// if there is a node connected with negative arcs
					if (nodeConnections != null) {
						// A negative arc with both ends in one component lies on a cycle, which
						// means recursion through negation.
						for (Integer reached : nodeConnections) {
							// check if the node belongs to same component
							if (comp.contains(reached))
								return false;
						}
					}
				}
			}
		}

		return true;
	}

	// hash of the atom name (or full text if ground), true negation marker and ground terms
	Integer buildHash(final Atom atom) {
		// Non-ground atoms keep only the name plus their ground arguments, so p(X,a) and p(Y,a)
		// share one node.
		String name = atom.getName();
		if (atom.isGround())
			name = atom.toString();

		if (atom instanceof NormalAtom) {
			NormalAtom na = (NormalAtom) atom;

			// The marker keeps a true-negated atom apart from its positive form.
			if (na.isTrueNegated())
				name += "-";

			for (Term t: na.getAttrs())
				if (t.isGround())
					name += t.toString();
		}

		// Distinct strings with equal hash codes collapse into one node and can be taken for an
		// autoloop.
		return name.hashCode();
	}

	/**
	 * Extend the current dependency graph by a rule.
	 *
	 * @param r
	 *            input rule.
	 */
	@Override
	public void addRule(final Rule r) {
		if( !(r.isFact() || r.isConstraint()) ) { // rules

			if (hcfcheck) {
				// cheap HCF method: store the hashes of the head atoms
				Integer[] v = new Integer[r.getHead().size()];
				// One array per rule, holding the keys of the head atoms in head order.
				for (int i = 0; i < r.getHead().size(); i++) {
					v[i] = buildHash(r.getHead().get(i));
				}

				heads.add(v);
			}

			// build the lists of nodes utilized for connector detection
			for (Literal f : r.getBody()) {
				Atom fa = f.getAtom();

				// Every literal of the aggregate set, negated or not, gets a positive edge to each
				// head atom. The aggregate atom itself then falls through and is linked like any
				// other body literal.
				if(fa instanceof AggregateAtom) {
					// the atoms of the aggregate set are treated as positive dependencies

					AggregateAtom agg = (AggregateAtom) fa;
					Conjunction aggConj = agg.getBody();

					for( Literal fa_l_agg : aggConj ) {

						int h_fa_agg = this.buildHash(fa_l_agg.getAtom());

						addVertex(h_fa_agg, false);

						for (Atom t : r.getHead()) {
							int h_t = this.buildHash(t);
							// check if we have an autoloop
							if (h_t == h_fa_agg) {
								positiveAutoLoop = true;
							} else {

								// add to the positive graph
								addVertex(h_t, false);
								addEdge(h_fa_agg, h_t, false);
							}
						}
					}
				}

				// skip builtins, they are never considered
				if (fa instanceof NormalAtom && ((NormalAtom) fa).isBuiltin())
					continue;
				
				int h_fa = this.buildHash(fa);

				// now we build the graph
				// if we have a negated atom
				// we only want to add it to the full graph
				addVertex(h_fa, !f.isPositive());

				for (Atom t : r.getHead()) {

					int h_t = this.buildHash(t);

					// check if we have an autoloop
					if (h_t == h_fa) {
						if (f.isPositive())
							positiveAutoLoop = true;
						else
							negativeAutoLoop = true;

					} else {

						// add to the positive graph if the literal isn't
						// negative
						addVertex(h_t, !f.isPositive());
						addEdge(h_fa, h_t, !f.isPositive());

						// Each negative arc is stored under its source key for isStratified. The
						// put is repeated so that a newly created set gets stored.
						if (!f.isPositive()) {
							// update negative arcs map
							HashSet<Integer> connectionSet = negativeArcsMap.get(h_fa);

							if (connectionSet == null)
								connectionSet = new HashSet<Integer>();

							connectionSet.add(h_t);

							negativeArcsMap.put(h_fa, connectionSet);
						}
					}
				}
			}
		}
	}
}
