/*
 * Runs the featurizers' main methods in the same process, captures what they print and checks each
 * feature by its label. Each test writes a program to a temporary file and reads back the label:
 * value lines through features(). The cases cover the two non-ground featurizers on one shared
 * program, the ground-size estimates and their options, input from standard input, the DIMACS
 * files from the ground featurizer, and its refusal of a non-ground rule.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeaturizersTest {

	/**
	 * A fresh folder per test, removed afterwards, so the files of one test never reach another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Five facts and eight rules that between them use recursion, a disjunctive head, default and
	 * strong negation, a comparison, an aggregate, arithmetic, a function term and a constraint,
	 * followed by one ground query.
	 */
	private static final String PROGRAM = "node(1). node(2). node(3).\n"
			+ "edge(1,2). edge(2,3).\n"
			+ "reach(X,Y) :- edge(X,Y).\n"
			+ "reach(X,Y) :- reach(X,Z), edge(Z,Y).\n"
			+ "in(X) | out(X) :- node(X), not -node(X).\n"
			+ "-safe(X) :- node(X), X > 1.\n"
			+ "big :- #count{X : in(X)} >= 2.\n"
			+ "next(X,Z) :- node(X), Z = X + 1.\n"
			+ "wrap(f(X)) :- node(X).\n"
			+ ":- in(X), in(Y), edge(X,Y).\n"
			+ "reach(1,3)?\n";

	/**
	 * Runs a featurizer's main with -human, the options and the program written to a file, and
	 * gives each label the values printed after it.
	 */
	private Map<String, String> features(Consumer<String[]> main, String program, String... options) throws IOException {
		File file = temp.newFile();
		Files.write(file.toPath(), program.getBytes());
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.add("-human");
		args.add(file.getPath());
		Map<String, String> features = new HashMap<String, String>();
		for (String line : output(main, args.toArray(new String[0])).split("\n")) {
			// A label ends at the first ": ". Index 0 and -1 skip lines with no label, such as the
			// blank line setPrintFeature starts with. A multi-column value keeps its inner tabs.
			int colon = line.indexOf(": ");
			if (colon > 0)
				features.put(line.substring(0, colon).trim(), line.substring(colon + 2).trim());
		}
		return features;
	}

	private static String output(Consumer<String[]> main, String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush sends each print to the buffer. The finally block restores System.out even
		// when main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			main.accept(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private static void assertCommonFeatures(Map<String, String> f) {
		// Label and expected text come in pairs, and the label doubles as the assertion message;
		// disg/R is 1 disjunctive rule over 8 rules, printed as 0.1250.
		String[] expected = { "Rules", "8", "Horn Rules", "7", "Normal Rules", "6", "Disjunctive Rules", "1",
				"Constraints", "1", "Query", "1", "Query Ground", "1", "Q. Partially Ground", "0", "Aggregates", "1", "Count", "1",
				"Conj True Neg", "1", "Disj True Neg", "1", "Herbrand Universe", "3", "Functions", "1",
				"true facts", "5", "recursive", "1", "tight", "0", "stratified", "1", "disg/R", "0.1250" };
		for (int i = 0; i < expected.length; i += 2)
			assertEquals(expected[i], expected[i + 1], f.get(expected[i]));
	}

	@Test
	public void nonGroundFeaturizerPrintsTheFeaturesOfTheFile() throws IOException {
		Map<String, String> f = features(NonGroundFeaturizer::main, PROGRAM);
		assertCommonFeatures(f);
		// builtins count as body predicates here
		assertEquals("11", f.get("Predicates"));
		// The expected 7 are the head predicates reach, in, out, safe, big, next and wrap; -safe
		// counts under its name safe.
		assertEquals("7", f.get("IDB"));
		// edge, node (also as -node), > and +: the body predicates that head no rule
		assertEquals("4", f.get("EDB"));
		// reach heads 2 rules, node stands in 5 bodies; 1 occurs 5 times, the query's too
		assertEquals("1.0000\t1.0000\t1.0000\t1.0000\t2.0000", f.get("occ in head"));
		assertEquals("1.0000\t1.0000\t1.0000\t3.0000\t5.0000", f.get("occ in rule"));
		assertEquals("3.0000\t3.0000\t4.0000\t5.0000\t5.0000", f.get("term occurrences"));
	}

	@Test
	public void nonGroundFeaturizerCheapPrintsTheFeaturesOfTheFileOrStandardInput() throws IOException {
		Map<String, String> f = features(NonGroundFeaturizerCheap::main, PROGRAM);
		assertCommonFeatures(f);
		assertEquals("9", f.get("Predicates"));
		assertEquals("3", f.get("Max Body Size"));
		// With -noDG the SCC statistics are expected to print NaN, which DescriptiveStatistics
		// gives for an empty sample.
		assertTrue(features(NonGroundFeaturizerCheap::main, PROGRAM, "-noDG").get("SCC Size").startsWith("NaN"));

		InputStream in = System.in;
		// With no file argument, main reads standard input. Without -human the output is one
		// tab-separated line whose first column is empty.
		System.setIn(new ByteArrayInputStream(PROGRAM.getBytes()));
		try {
			assertTrue(output(NonGroundFeaturizerCheap::main).startsWith("\t8\t0\t7\t6\t1\t1\t1\t1\t0\t"));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void estimateOfATwoLiteralJoin() throws IOException {
		String join = "p(1,a). p(2,a). p(3,b). q(a,x). q(b,y). q(b,z).\nr(X,Y) :- p(X,Z), q(Z,Y).\n";
		// Both featurizers must give the same estimate. Here 4 also equals the real join: p(1,a)
		// and p(2,a) with q(a,x), and p(3,b) with q(b,y) and q(b,z).
		for (Consumer<String[]> main : Arrays.<Consumer<String[]>>asList(NonGroundFeaturizer::main, NonGroundFeaturizerCheap::main)) {
			Map<String, String> f = features(main, join, "-estimateGround");
			// 3 p tuples times 3 q tuples over the 2 values that Z takes in each
			assertEquals("4", f.get("Est.Gr. Rules"));
			assertEquals("6", f.get("Est.Gr. true facts"));
			// 10 matches the 6 facts plus the 4 distinct r atoms r(1,x), r(2,x), r(3,y) and
			// r(3,z).
			assertEquals("10", f.get("Est.Gr. Atoms"));
		}
	}

	@Test
	public void estimateGrowsWithTheRecursivePasses() throws IOException {
		String reach = "edge(1,2). edge(2,3). edge(3,4).\nreach(X,Y) :- edge(X,Y).\nreach(X,Y) :- reach(X,Z), edge(Z,Y).\n";
		assertEquals("6", features(NonGroundFeaturizerCheap::main, reach, "-estimateGround", "-recursiveCalls=1").get("Est.Gr. Rules"));
		assertEquals("10", features(NonGroundFeaturizer::main, reach, "-estimateGround", "-recursiveCalls=2").get("Est.Gr. Rules"));
	}

	@Test
	public void estimateReachesEveryRuleOnce() throws IOException {
		Map<String, String> f = features(NonGroundFeaturizerCheap::main,
				"n(1). n(2).\na :- not b.\nc | d.\ne(X) | f(X) :- n(X).\ng(X) :- e(X).\n", "-estimateGround");
		// a, c | d, e | f once for each of its 2 body tuples, then g for the 2 tuples e gained
		assertEquals("6", f.get("Est.Gr. Rules"));
		// 1 disjunctive fact, c | d, over 6 rules gives 0.1667. The 3 disjunctive rules, c | d and
		// the two e | f, give 0.5000.
		assertEquals("0.1667", f.get("Est.Gr. disj facts/R"));
		assertEquals("0.5000", f.get("Est.Gr. disg/R"));
	}

	@Test
	public void groundFeaturizerCountsRulesComponentsAndWritesDimacs() throws IOException {
		File dg = temp.newFile(), primal = temp.newFile();
		Map<String, String> f = features(FeaturizerCheap::main,
				"e(1). e(2).\na | b :- c.\nc :- a.\nc :- b.\nd :- c, not g.\ng :- not d.\nf :- d.\n:- f, g.\n",
				"-dg=3", "-dgDIMACS=" + dg, "-primalDIMACS=" + primal);
		// Counted without the two e facts, which are the 2 true facts.
		assertEquals("7", f.get("Rules"));
		assertEquals("6", f.get("Atoms"));
		assertEquals("2", f.get("true facts"));
		assertEquals("0.4286", f.get("horn/R"));
		// {a,b,c} holds both heads of a | b :- c; {d} and {f} are head-cycle-free
		assertEquals("3", f.get("SCC Number"));
		assertEquals("1.5000", f.get("HCF/nSCC"));
		assertEquals("3.0000", f.get("nonHCF/nSCC"));
		List<String> lines = Files.readAllLines(dg.toPath());
		// The header is expected on the second line, with 5 vertices and 6 edges. The six "e "
		// lines are those edges.
		assertEquals("p edge 5 6", lines.get(1));
		assertEquals(6, lines.stream().filter(l -> l.startsWith("e ")).count());
		assertEquals("p edge 6 11", Files.readAllLines(primal.toPath()).get(1));
	}

	@Test
	public void groundFeaturizerRefusesANonGroundRuleForItsGraph() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> features(FeaturizerCheap::main, "p(1).\nq(X) :- p(X).\n", "-dg=1"));
		assertEquals("The program is expected to be ground!", e.getMessage());
	}
}
