import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.Rule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;

/**
 *
 *         Graph that resembles the Primal Graph adopted by some communities
 *         (e.g. SAT and CSP). This graph is a representation where the
 *         vertices are the atoms appearing in the program and the edges
 *         represent the binarization of all the rules in the program
 */
public class PrimalGraph {

	/**
	 * Vertices are the atoms' hashCode values rather than the atoms, so two atoms with equal
	 * hashCode share one vertex.
	 */
	private SimpleDirectedGraph<Integer, DefaultEdge> graph;

	public PrimalGraph() {
		graph = new SimpleDirectedGraph<>(DefaultEdge.class);
	}

	/**
	 * Save the graph in DIMACS edge format in the file with the given name.
	 *
	 * 'c' indicates comment line
	 * p edge #vertices #edges --> header line
	 * e u v --> edge between vertices u and v
	 *
	 * @param instance
	 */
	public void saveInDIMACSFormat(String instance) {
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(instance);
			PrintWriter printWriter = new PrintWriter(fileOutputStream);
			printWriter.println("c Primal graph file " + instance);
			
			Set<DefaultEdge> edges = graph.edgeSet();
			// The vertex count includes vertices that touch no edge, and those get no 'e' line
			// below.
			printWriter.println("p edge " + graph.vertexSet().size() + " "+ edges.size());
			printWriter.println("");
			// Indices are handed out in the order vertices first show up while iterating edges, so
			// they run 1..k with no gaps.
			HashMap<Integer, Integer> nodeToIndex = new HashMap<>();
			for (DefaultEdge edge: edges)
			{
				Integer nodeU = nodeToIndex(nodeToIndex, graph.getEdgeSource(edge));
				Integer nodeV= nodeToIndex(nodeToIndex, graph.getEdgeTarget(edge));
				printWriter.println("e " + nodeU + " "+ nodeV);
			}
			
			// Closing the FileOutputStream directly skips the PrintWriter buffer, so the flush
			// must come first or buffered lines are lost.
			printWriter.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			System.err.println("ERROR: Cannot save Primal Graph in DIMACS: "+e.getMessage());
		}
	}
	
	private Integer nodeToIndex(HashMap<Integer, Integer> nodeToIndex,  Integer node) {
		//Trick to make labels nice and short, and automatically extracted by parser;
		//otherwise we use the hashcode that may be ugly and very long
		Integer idx;
		if (nodeToIndex.containsKey(node))
			idx = nodeToIndex.get(node);
		else {
			// Indices start at 1. The first unseen node gets 1, and the third distinct node gets
			// 3.
			idx = nodeToIndex.size()+1;
			nodeToIndex.put(node, idx);
		}
		return idx;
	}

	public void addRule(Rule rule) {
		//If the rule is a Fact, then does not produce any edge but we do not add it
		if (!rule.isGround()) {
			throw new RuntimeException("The program is expected to be ground!");
		}
		// Facts return before any vertex is added, so a fact's atom becomes a vertex only if it
		// also occurs in a non-fact rule.
		if (rule.isFact())
			return;

		//We use the hashcode instead of the atom iself
		HashSet<Integer> connectedNodes= new HashSet<>();
		ArrayList<Integer> connectedNodesList = new ArrayList<>();
		for(Atom satom : rule.getHead()) {
			int satomhash = satom.hashCode();
			// The set drops atoms repeated in head and body. The list keeps first-seen order: head
			// atoms, then body atoms.
			if (connectedNodes.add(satomhash)) {
				graph.addVertex(satomhash);
				connectedNodesList.add(satomhash);
			}
		}
		// The literal sign is ignored, so atoms of negative body literals are connected too.
		for(Literal ltrl : rule.getBody()) {
			Atom satom = ltrl.getAtom();
			int satomhash = satom.hashCode();	
			if (connectedNodes.add(satomhash)) {
				graph.addVertex(satomhash);
				connectedNodesList.add(satomhash);
			}
		}
		//We now create a binarization of the rule
		int size = connectedNodesList.size();
		// Each pair i<j gets one edge from the earlier atom to the later. For a, b, c this gives
		// a→b, a→c, b→c, which is n(n-1)/2 edges.
		for(int i=0; i<size-1;i++) {
			Integer iAtom = connectedNodesList.get(i);
			for(int j=i+1; j<size;j++) {
				Integer jAtom = connectedNodesList.get(j);
				if (iAtom==jAtom) {
					//we do not allow self loops
				} else {
					graph.addEdge(iAtom, jAtom);
				}
			}
		}
	}

}
