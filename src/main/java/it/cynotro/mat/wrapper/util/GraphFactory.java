package it.cynotro.mat.wrapper.util;

import it.cynotro.mat.dlv.parser.Builder;
import it.cynotro.mat.dlv.parser.Director;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.IndexedProgram;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Program;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.SimpleProgramBuilder;
import it.cynotro.mat.dlv.program.SimpleTerm;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.StrongConnectivityInspector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 *
 *         This class provides some static methods to build graph
 *         representations for a given program (AST of a logic program)
 */
@Deprecated
public abstract class GraphFactory {

	/**
	 * Builds the dependency graph for the given program. If the program is not an
	 * instance of the class IndexedProgram, then a new one has to be built.
	 * 
	 * All the strongly connected components of the given graph are provided as well. 
	 * 
	 * @param program
	 * @return dependency graph of the given program
	 */
	public static DependencyGraph getDependencyGraph(Program program) {
		return buildDependencyGraph(program);
	}

	/**
	 * Builds the dependency graph for the given program. If the program is not an
	 * instance of the class IndexedProgram, then a new one has to be built.
	 * 
	 * Strongly connected components of the given graph are provided as well. 
	 * 
	 * 
	 * @param program
	 *            can be ground or not
	 * @return dependency graph of the program
	 */
	private static DependencyGraph buildDependencyGraph(Program program) {
		// A ground program keys vertices by the atom's string. A non-ground program keys them by
		// predicate name, so all atoms of one predicate share a vertex.
		boolean isProgramGround = program.isGround();
		
		// This holds one Atom per id, so body and head occurrences map to the same vertex object.
		HashMap<String, Atom> atomMap = new HashMap<>();

		// DefaultDirectedGraph allows self-loops, so a rule with the same id in head and body
		// produces a loop. The containsEdge checks prevent duplicate edges.
		DirectedGraph<Atom, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);

		IndexedProgram indProgram;
		if (!(program instanceof IndexedProgram)) {
			indProgram = new IndexedProgram(program);
		} else {
			indProgram = (IndexedProgram) program;
		}
		
		
		List<String> nodesNamesBody = new ArrayList<>();
		if (isProgramGround) {
			nodesNamesBody.addAll(indProgram.getBodyRulesAtomMap().keySet());
		}
		else {
			nodesNamesBody.addAll(indProgram.getBodyRulesPredicateMap().keySet());
		}
		
		for (String atomId : nodesNamesBody) {
			if (!atomMap.containsKey(atomId)) {
				Atom atom;
				if (isProgramGround) {
					atom = indProgram.getAtomMap().get(atomId);
				}
				else {
					// The arity comes from the predicate map's entry, and the terms are replaced
					// by fresh variables.
					atom = generateAtom(atomId, indProgram.getPredicateMap().get(atomId).arity());
				}
				atomMap.put(atomId, atom);
			}
			
			Atom bodyAtom = atomMap.get(atomId);
			if (!graph.containsVertex(bodyAtom)) {
				graph.addVertex(bodyAtom);
			}
			
			List<Rule> rulesWithAtomInBody;
			if (isProgramGround) {
				rulesWithAtomInBody = indProgram.getBodyRulesAtomMap().get(atomId);
			}
			else {
				rulesWithAtomInBody = indProgram.getBodyRulesPredicateMap().get(atomId);
			}
			
			// A body atom with only facts or constraints still stays as a vertex, without
			// out-edges.
			for (Rule rule : rulesWithAtomInBody) {
				
				//Facts and constraints are skipped
				if (rule.isFact() || rule.isConstraint())
					continue;

				// In case multiple atoms are in the head of the rule we assume their relation to be bidirectional
				List<Atom> visitedHeadAtom = new LinkedList<>();
				for (Atom headAtom : rule.head()) {
					String headAtomId;
					
					Atom atom = headAtom;
					if (isProgramGround) {
						 // A head atom joins an existing body vertex only when its toString equals
						 // that body map key.
						 headAtomId = atom.toString();
					}
					else { //program is not ground: create atoms replacing terms with fresh variables
						// For example, p(X,a) becomes p(_0,_1) keyed by "p". The first generated
						// atom stored for a name is reused.
						atom = generateAtom(headAtom.getName(), ((NormalAtom)headAtom).arity());
						headAtomId = headAtom.getName();
					}
					
					if (!atomMap.containsKey(headAtomId))
						atomMap.put(headAtomId, atom);
					
					atom = atomMap.get(headAtomId);
					
					if (!graph.containsVertex(atom))
						graph.addVertex(atom);
					
					if (!graph.containsEdge(bodyAtom, atom)) {
						graph.addEdge(bodyAtom, atom);
					}
					
					// Each head atom is linked both ways to every earlier one. For a|b|c this
					// gives a↔b, a↔c, b↔c, so they all fall in one SCC.
					for (Atom previousHeadAtom : visitedHeadAtom) {
						if (!graph.containsEdge(previousHeadAtom, atom)) {
							graph.addEdge(previousHeadAtom, atom);
						}
						if (!graph.containsEdge(atom, previousHeadAtom)) {
							graph.addEdge(atom, previousHeadAtom);
						}
					}
					visitedHeadAtom.add(atom);
				}
			}
		}
		
		// Add atoms that appears in the head of facts (whose body is empty)
		for (Rule fact : indProgram.getFacts(true)) {
			List<Atom> visitedHeadAtom = new LinkedList<>();
			for (Atom headAtom : fact.head()) {
				Atom atom = headAtom;
				String atomId;
				if (isProgramGround) {
					atomId = headAtom.toString();
				}
				else {
					atom = generateAtom(headAtom.getName(), ((NormalAtom)headAtom).arity());
					atomId = atom.getName();
				}
				
				if (!atomMap.containsKey(atomId))
					atomMap.put(atomId, atom);
				
				atom = atomMap.get(atomId);
				
				if (!graph.containsVertex(atom))
					graph.addVertex(atom);
				
				for (Atom previousHeadAtom : visitedHeadAtom) {
					if (!graph.containsEdge(previousHeadAtom, atom)) {
						graph.addEdge(previousHeadAtom, atom);
					}
					if (!graph.containsEdge(atom, previousHeadAtom)) {
						graph.addEdge(atom, previousHeadAtom);
					}
				}
				visitedHeadAtom.add(atom);
			}			
		}
		
		StrongConnectivityInspector<Atom, DefaultEdge> sci = new StrongConnectivityInspector<>(
				graph);
		
		// The SCCs are computed once here, so later graph changes are not reflected in them.
		DependencyGraph depGraph = new DependencyGraph(indProgram, graph, sci.stronglyConnectedSets());
		return depGraph;
	}
	
	/**
	 * Generates an open atom of the given arity: each term is a variable 
	 * @param name
	 * @param arity
	 * @return the generated atom
	 */
	private static Atom generateAtom(String name, int arity) {
		ArrayList<SimpleTerm> terms = new ArrayList<SimpleTerm>();
		for (int i = 0; i < arity; i++) {
			// Arity 3 gives terms _0, _1, _2. Arity 0 gives an atom with no terms.
			terms.add(new SimpleTerm("_" + i));
		}
		Atom atom = new NormalAtom(name, terms);
		return atom;
	}
	

	public static void main(String[] args) {
		try {
			// The path is resolved against the working directory.
			File inputFile = new File("./files/test.dl");
			FileInputStream inputFileStream = new FileInputStream(inputFile);
			
			Director director = new Director(inputFileStream);
			
			Builder builder = new SimpleProgramBuilder();
			director.configureBuilder(builder);
			director.start();
			
			Program program = (Program) builder.getProductHandler();
			IndexedProgram indexedProgram = new IndexedProgram(program);
			
			getDependencyGraph(indexedProgram);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
