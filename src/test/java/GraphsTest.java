/*
 * Tests the dependency graphs built from parsed programs. Each test parses program text with the
 * shared parse helper, feeds the rules to a graph, and compares what the graph reports with
 * expected values: tight, recursive, stratified, head-cycle-free, strongly connected components
 * and DIMACS output. The helpers texts and sets turn components and space-separated strings into
 * sets of string sets, so the comparisons ignore order. Ground graphs are expected to throw when
 * given a rule with variables.
 */
import static it.cynotro.mat.dlv.parser.DirectorTest.parse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import it.cynotro.mat.dlv.program.Expression;
import it.cynotro.mat.dlv.program.IndexedProgram;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.dg.NewPositiveGroundDependencyGraph;
import it.cynotro.mat.wrapper.util.DependencyGraph;
import it.cynotro.mat.wrapper.util.GraphFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphsTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so the DIMACS file
	 * written by the incremental test does not outlive that test.
	 */
	@org.junit.Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The components, each as the texts of its atoms.
	 */
	private static Set<Set<String>> texts(List<? extends Set<?>> components) {
		// Atoms are compared through toString, so results depend on each atom's text form, for
		// example p(_0) for a non-ground vertex.
		return components.stream().map(c -> c.stream().map(Object::toString).collect(Collectors.toSet()))
				.collect(Collectors.toSet());
	}

	private static Set<Set<String>> sets(String... components) {
		// Each argument is one component split on single spaces: sets("a b", "c") gives
		// {{a,b},{c}}, and duplicates collapse because both levels are sets.
		return Arrays.stream(components).map(c -> new HashSet<String>(Arrays.asList(c.split(" "))))
				.collect(Collectors.toSet());
	}

	/**
	 * Both non-ground graphs answer tight, recursive, stratified alike on these programs.
	 */
	private static void assertTightRecursiveStratified(String program, boolean... expected) throws Exception {
		// Both graphs receive the same rules in the same order; every parsed expression is cast to
		// Rule, so these programs must contain no queries.
		FullNonGroundDependencyGraph full = new FullNonGroundDependencyGraph();
		NonGroundDependencyGraphCheap cheap = new NonGroundDependencyGraphCheap();
		for (Expression e : parse(program)) {
			full.addRule((Rule) e);
			cheap.addRule((Rule) e);
		}
		// The program text is the assertion message, so a failure names the program; the flags are
		// ordered tight, recursive, stratified.
		assertArrayEquals(program, expected, new boolean[] { full.isTight(), full.isRecursive(), full.isStratified() });
		assertArrayEquals(program, expected, new boolean[] { cheap.isTight(), cheap.isRecursive(), cheap.isStratified() });
	}

	@Test
	public void nonGroundGraphsTellTightRecursiveAndStratified() throws Exception {
		assertTightRecursiveStratified("a(X) :- b(X), not c(X). c(X) :- d(X).", true, false, true);
		assertTightRecursiveStratified("p(X) :- q(X). q(X) :- p(X), r(X).", false, true, true);
		assertTightRecursiveStratified("p(X) :- p(Y), e(X,Y).", false, true, true);
		// Cycles through negation only: the graphs are expected to report tight and recursive but
		// not stratified.
		assertTightRecursiveStratified("p :- not q. q :- not p.", true, true, false);
		assertTightRecursiveStratified("p :- not p.", true, true, false);
		// The aggregate over p inside p's own body is expected to count as a positive dependency,
		// so the program is recursive but not tight.
		assertTightRecursiveStratified("p(X) :- #count{Y : p(Y)} > 1, q(X).", false, true, true);
	}

	@Test
	public void cheapNonGroundGraphFindsComponentsThatAreNotHeadCycleFree() throws Exception {
		NonGroundDependencyGraphCheap g = new NonGroundDependencyGraphCheap();
		for (Expression e : parse("a(X) | b(X) :- c(X). c(X) :- a(X). c(X) :- b(X). d(X) :- c(X). p(a) :- p(b)."))
			g.addRule((Rule) e);
		// {a,b,c} holds both heads of the disjunction; p(a) and p(b) are apart
		List<Set<Integer>> sccs = g.getStronglyConnectedComponents();
		assertEquals(4, sccs.size());
		// Of the four components, only singletons are expected to be head-cycle-free; the
		// component holding both disjunctive heads is not.
		for (Set<Integer> scc : sccs)
			assertEquals(scc.size() == 1, g.isHCF(scc));
	}

	@Test
	public void groundGraphPutsPositiveCyclesInOneComponent() throws Exception {
		// Expected components are only {a,b} and {c}; d, which appears only under not, and the
		// body-less fact e are not expected among them.
		IndexedProgram program = new IndexedProgram(parse("a :- b. b :- a. c :- a, not d. e. :- c."));
		assertEquals(sets("a b", "c"), texts(new NewPositiveGroundDependencyGraph(program).getStronglyConnectedComponents()));
		assertThrows(RuntimeException.class, () -> new NewPositiveGroundDependencyGraph(new IndexedProgram(parse("p(X) :- q(X)."))));
	}

	@Test
	public void incrementalGroundGraphGrowsByRuleAndSavesDimacs() throws Exception {
		// The edges from a to b and from c to a form no cycle, so each atom starts in its own
		// component.
		NewPositiveGroundDependencyGraphIncremental g = new NewPositiveGroundDependencyGraphIncremental(new IndexedProgram(parse("a :- b. c :- a.")));
		assertEquals(sets("a", "b", "c"), texts(g.getStronglyConnectedComponents()));
		g.addRule((Rule) parse("b :- c, not d.").get(0));
		// update runs after addRule and before components are read; the new positive edge from b
		// to c closes the cycle through a, b and c.
		g.update();
		assertEquals(sets("a b c"), texts(g.getStronglyConnectedComponents()));
		File file = temp.newFile();
		g.saveInDIMACSFormat(file.getPath());
		// The header declares 3 vertices and 3 edges, numbered from 1, and the edges 1-2, 2-3, 3-1
		// form the single cycle.
		assertEquals(Arrays.asList("c Dependency graph file " + file.getPath(), "p edge 3 3", "", "e 1 2", "e 2 3", "e 3 1"),
				Files.readAllLines(file.toPath()));
		// The graph still rejects a rule with variables after it holds ground rules.
		assertThrows(RuntimeException.class, () -> g.addRule((Rule) parse("p(X) :- q(X).").get(0)));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void graphFactoryGivesTheGraphAndItsComponents() throws Exception {
		// Non-ground: a vertex a predicate, the heads of a disjunction linked both ways.
		DependencyGraph g = GraphFactory.getDependencyGraph(parse("p(X) :- q(X). q(X) :- p(X). r(X) | s(X) :- q(X). t(1)."));
		// p and q form a positive cycle, r and s share a component only through the two-way
		// disjunction link, and t stands alone.
		assertEquals(sets("p(_0) q(_0)", "r(_0) s(_0)", "t(_0)"), texts(g.getStronglyConnectedComponents()));
		// Five vertices, one for each of the predicates p, q, r, s and t.
		assertEquals(5, g.getGraph().vertexSet().size());
		// Ground: a vertex an atom.
		g = GraphFactory.getDependencyGraph(parse("a :- b. b :- a. c :- a. d | e."));
		// d | e has no body, yet its two-way head link puts d and e in one component.
		assertEquals(sets("a b", "c", "d e"), texts(g.getStronglyConnectedComponents()));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void graphFactoryMainReadsTheProjectsTestFile() {
		// System.err is swapped for a buffer and restored in finally, so the stream comes back
		// even if main throws; the test passes only if main writes nothing to it.
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			GraphFactory.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("", buffer.toString());
	}
}
