/*
 * Reads a logic program from a file or standard input, collects syntactic features of its rules,
 * queries, predicates, terms and dependency graph as the parser hands each expression to add, and
 * then prints them. main connects a parser director and builder so that every parsed expression
 * reaches add. add updates counters, DescriptiveStatistics and occurrence maps that are kept as
 * fields. After parsing, buildPredicateStatistics, buildDependencyGraphStatistics and
 * buildEstimationStatistics turn the maps and graph into summary statistics, and printStatistics
 * must run last because it only reads them. Output is one tab-separated row, or labelled lines
 * with -human, and ground-size estimates from catalog are appended with -estimateGround.
 */
import it.cynotro.mat.dlv.parser.Director;
import it.cynotro.mat.dlv.parser.ParseException;
import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.Expression;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Program;
import it.cynotro.mat.dlv.program.Query;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.SimpleProgramBuilder;
import it.cynotro.mat.dlv.program.Term;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Extending Program lets an instance be passed to configureProductHandler, so the parser delivers
 * each expression to add.
 */
public class NonGroundFeaturizer extends Program {

	private static final long serialVersionUID = 1L;
	private boolean humanReadableOutput = false;
	protected boolean noDG = false; // dependency graph is computed by default. use -noDG to disable it
	protected String instanceName = "";
	protected PrintStream printStream = new PrintStream(System.out);
	private boolean factsAsRulesOption = false; // by default facts are ignored
	private boolean groundEstimation = false; // are ground features estimated?
	/**
	 * Receives rules only when groundEstimation is set, and its counts are read only by
	 * printEstimationStats.
	 */
	private Catalog catalog = new Catalog();

    public static void main(String[] args) {
		// Start time in milliseconds; the elapsed time is printed only in human-readable mode.
		double t = System.currentTimeMillis();
		InputStream is = System.in;
		NonGroundFeaturizer f = new NonGroundFeaturizer();
		String name = null;
		// Options are matched by independent ifs. Any argument without a leading dash is taken as
		// the input file name, so the last such argument wins.
		for (String arg : args) {
			if (arg.startsWith("-")) {
				if (arg.equals("-human")) {
					f.setHumanReadableOutput(true);
				}
				if (arg.equals("-noDG")) {
					f.setNoDG(true);
				}
				if (arg.equals("-estimateGround")) {
					f.setEstimateGround(true);
				}
				if (arg.startsWith("-recursiveCalls=")) {
					// 16 is the length of "-recursiveCalls=".
					f.catalog.setNumberOfRecursiveCalls(Integer.parseInt(arg.substring(16)));
				}
				if (arg.equals("-h")) {
					System.out.println("Reads from stdin a logic program and prints features in stdout.");
					System.out.println(" Options: -noDG disables dependency graph comptation, corresponding features become meaningless");
					System.out.println("          -human prints output in human readable format");
					System.out.println("          -estimateGround estimats ground features");
					System.out.println("          -recursiveCalls=<N> set the number of estimeted recursive calls to N, default is 4");
					System.exit(0);
				}
			} else {
				name = arg;
			}
		}

		if (name != null) {
			// If the file cannot be opened, the stack trace is printed and input stays on standard
			// input with an empty instance name, because setInstanceName runs only after the
			// stream opens.
			try {
				is = new FileInputStream(name);
				File file = new File(name);
				f.setInstanceName(file.getName());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		Director d = new Director(is);
		SimpleProgramBuilder builder = new SimpleProgramBuilder();
		// this featurizer receives the parsed expressions
		builder.configureProductHandler(f);
		// attach the builder to the director
		d.configureBuilder(builder);
		try {
			// Parsing calls add for every expression. The three build steps must run after it and
			// before printing, because printStatistics only reads the fields they fill. On a
			// ParseException none of the features are printed.
			d.parse();
			f.buildPredicateStatistics();
			f.buildDependencyGraphStatistics();

			f.buildEstimationStatistics();
			f.printStatistics();
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			// Runs even after a parse error, so human mode always ends with the elapsed time.
			if (f.isHumanReadable()) {
				System.out.println("");
				System.out.print("TIME: ");
				System.out.println(System.currentTimeMillis() - t);

			}
		}
	}

	private void buildEstimationStatistics() {
		// Estimation runs only after every rule has been passed to catalog.addRule during parsing.
		if (groundEstimation)
			catalog.evaluateProgram();
	}

	private void setEstimateGround(boolean b) {
		this.groundEstimation = b;
	}

	public void setHumanReadableOutput(boolean humanReadableOutput) {
		this.humanReadableOutput = humanReadableOutput;
	}

	protected boolean isHumanReadable() {
		return humanReadableOutput;
	}

	protected void setNoDG(boolean b) {
		this.noDG = b;
	}

	protected void setInstanceName(String name) {
		this.instanceName = name;
	}

	/**
	 * Booleans print as 1 or 0, so every column stays numeric.
	 */
	private void printFeature(boolean value) {
		if (value)
			System.out.print(1);
		else
			System.out.print(0);
		System.out.print('\t');
	}

	protected void printFeature(long f) {
		System.out.print(f);
		System.out.print('\t');
	}

	protected void printFeature(double f) {
		// Four decimals; infinite ratios print as Infinity and empty statistics as NaN.
		printStream.printf("%.4f", f);
		System.out.print('\t');
	}

	protected void printFeature(String f) {
		System.out.print(f);
		System.out.print('\t');
	}

	/**
	 * Expands one statistic into five tab-separated columns: minimum, first quartile, median,
	 * third quartile and maximum. With no values added, each of them prints NaN.
	 */
	protected void printStatisticFeature(DescriptiveStatistics d) {
		printFeature(d.getMin());
		printFeature(d.getPercentile(25));
		printFeature(d.getPercentile(50));
		printFeature(d.getPercentile(75));
		printFeature(d.getMax());
	}

	/**
	 * In machine mode labels are dropped, so the row holds only values. In human mode each value
	 * starts a new line after its label, right-aligned in 20 characters.
	 */
	protected void setPrintFeature(String string) {
		if (!humanReadableOutput)
			return;
		System.out.println("");
		printStream.printf("%20s: ", string);
	}

	protected void printStatistics() {

		// First column; it is empty when reading from standard input.
		printFeature(this.instanceName);

		setPrintFeature("Rules");
		printFeature(getNumberOfRules());

		setPrintFeature("Ground Rules");
		printFeature(numberOfGroundRules);

		setPrintFeature("Horn Rules");
		printFeature(numberOfHornRules);

		setPrintFeature("Normal Rules");
		printFeature(numberOfNormalRules);

		setPrintFeature("Disjunctive Rules");
		printFeature(numberOfDisjunctiveRules);

		setPrintFeature("Constraints");
		printFeature(numberOfConstraints);

		setPrintFeature("Query");
		printFeature(query);

		setPrintFeature("Query Ground");
		printFeature(queryGround);

		setPrintFeature("Q. Partially Ground");
		printFeature(queryPartiallyGround);

		setPrintFeature("Atoms");
		// Counts distinct hash codes of normal atoms seen in rule bodies, so atoms with equal hash
		// codes count once.
		printFeature(normalAtoms.size());

		setPrintFeature("Aggregates");
		printFeature(numberOfAggregates);

		setPrintFeature("Min");
		printFeature(numberOfMin);

		setPrintFeature("Max");
		printFeature(numberOfMax);

		setPrintFeature("Sum");
		printFeature(numberOfSum);

		setPrintFeature("Count");
		printFeature(numberOfCount);

		setPrintFeature("Conj Builtin Neg");
		printFeature(numberOfConjunctsWithBuiltins);

		setPrintFeature("Conj True Neg");
		printFeature(numberOfConjunctsWithTrueNeg);

		setPrintFeature("Disj True Neg");
		printFeature(numberOfDisjunctsWithTrueNeg);

		setPrintFeature("Herbrand Universe");
		// Number of distinct non-variable, non-complex terms met in heads, bodies, queries and
		// skipped facts.
		printFeature(termsOccurrences.size());

		setPrintFeature("Functions");
		printFeature(functionSymbols);

		setPrintFeature("Predicates");
		// Computed once and reused by the ratios below. When it is zero, these ratios print
		// infinity instead of dividing.
		long predicateOccurrences = predicateOccurrences();
		printFeature(predicateOccurrences);

		setPrintFeature("IDB");
		printFeature(idbs);

		setPrintFeature("IDB/PRED");
		printFeature(predicateOccurrences > 0 ? (double) idbs / predicateOccurrences
				: Double.POSITIVE_INFINITY);

		setPrintFeature("EDB");
		printFeature(edbs);

		setPrintFeature("EDB/PRED");
		printFeature(predicateOccurrences > 0 ? (double) edbs / predicateOccurrences
				: Double.POSITIVE_INFINITY);

		setPrintFeature("P/R");
		printFeature(ratioPR());

		setPrintFeature("(P/R)^2");
		printFeature(ratioPR(2));

		setPrintFeature("(P/R)^3");
		printFeature(ratioPR(3));

		setPrintFeature("R/P");
		printFeature(ratioRP());

		setPrintFeature("(R/P)^2");
		printFeature(ratioRP(2));

		setPrintFeature("(R/P)^3");
		printFeature(ratioRP(3));

		setPrintFeature("SCC Size");
		// With -noDG these three statistics stay empty and print NaN, and the two HCF ratios keep
		// their initial 0.
		printStatisticFeature(sizeOfSCCs);

		setPrintFeature("SCC Size/SCC Number");
		printStatisticFeature(atomiInSCCSuNumeroSCC);

		setPrintFeature("SCC Number/SCC Size");
		printStatisticFeature(numeroSCCSuatomiInSCC);

		setPrintFeature("HCF/nSCC");
		printFeature(ratioOfHCF);

		setPrintFeature("nonHCF/nSCCnHCF");
		printFeature(ratioOfNonHCF);

		setPrintFeature("recursive");
		// With -noDG the graph still answers these questions, but it holds no rules.
		printFeature(dg.isRecursive());

		setPrintFeature("tight");
		printFeature(dg.isTight());

		setPrintFeature("stratified");
		printFeature(dg.isStratified());

		setPrintFeature("pos/neg body lit");
		// For example, 6 positive and 2 negative body literals give 3.0000 here and 0.3333 below.
		printFeature(numberOfNegativeOccurrence>0?((double)numberOfPositiveOccurrence/numberOfNegativeOccurrence):Double.POSITIVE_INFINITY);

		setPrintFeature("neg/pos body lit");
		printFeature(numberOfPositiveOccurrence>0?((double)numberOfNegativeOccurrence/numberOfPositiveOccurrence):Double.POSITIVE_INFINITY);

		setPrintFeature("true facts");
		printFeature(numberOfFacts);

		setPrintFeature("disj facts/R");
		// These ratios divide by getNumberOfRules, which excludes single-head facts. When no rule
		// is counted, the double division yields infinity or NaN rather than throwing.
		printFeature((double) numberOfDisjFacts / getNumberOfRules());

		setPrintFeature("unary/R");
		printFeature((double) this.unary / this.getNumberOfRules());

		setPrintFeature("binary/R");
		printFeature((double) this.binary / this.getNumberOfRules());

		setPrintFeature("ternary/R");
		printFeature((double) this.ternary / this.getNumberOfRules());

		setPrintFeature("horn-facts/R");
		// When facts are treated as rules they reach the rule counters in add, so they are
		// subtracted here.
		if (this.factsAsRulesOption)
			printFeature((double) (numberOfHornRules - numberOfFacts) / this.getNumberOfRules());
		else
			printFeature((double) numberOfHornRules / this.getNumberOfRules());

		setPrintFeature("horn/R");
		printFeature((double) numberOfHornRules / this.getNumberOfRules());

		setPrintFeature("groundR/R");
		printFeature((double) numberOfGroundRules / this.getNumberOfRules());

		setPrintFeature("disg/R");
		printFeature((double) numberOfDisjunctiveRules / this.getNumberOfRules());

		setPrintFeature("norm/R");
		printFeature((double) numberOfNormalRules / this.getNumberOfRules());

		setPrintFeature("norm-facts/R");
		if (this.factsAsRulesOption)
			printFeature((double) (numberOfNormalRules - numberOfFacts) / this.getNumberOfRules());
		else
			printFeature((double) numberOfNormalRules / this.getNumberOfRules());

		setPrintFeature("costr/R");
		printFeature((double) numberOfConstraints / this.getNumberOfRules());

		setPrintFeature("rule size");
		printStatisticFeature(ruleSizeStats);

		setPrintFeature("head size");
		printStatisticFeature(headSizeStats);

		setPrintFeature("body size");
		printStatisticFeature(this.bodySizeStats);

		setPrintFeature("arity");
		printStatisticFeature(this.arityStats);

		setPrintFeature("vars in rules");
		printStatisticFeature(varsInRuleStats);

		setPrintFeature("joins in rules");
		printStatisticFeature(joinsInRuleStats);

		setPrintFeature("term occurrences");
		printStatisticFeature(this.termsOccurrenceStats);

		setPrintFeature("occ in head");
		printStatisticFeature(this.predicateHeadOccurrenceStats);

		setPrintFeature("occ in body");
		printStatisticFeature(this.predicateBodyOccurrenceStats);

		setPrintFeature("occ in rule");
		printStatisticFeature(this.predicateOccurrenceStats);

		// Printed only when facts are treated as rules, which adds one column.
		if (this.factsAsRulesOption) {
			setPrintFeature("ignored facts");
			printFeature(this.numberOfDisjFacts);
		}

		// Estimation columns come last, so the positions of earlier columns do not depend on
		// -estimateGround.
		if (this.groundEstimation) {
			printEstimationStats();
		}
	}

	/**
	 * The same Est.Gr. columns as NonGroundFeaturizerCheap prints.
	 */
	private void printEstimationStats() {
		// Reads catalog counts that evaluateProgram filled in buildEstimationStatistics. A zero
		// estimated rule count makes the ratios below infinity or NaN.
		setPrintFeature("Est.Gr. Rules");
		printFeature(catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. Atoms");
		printFeature(catalog.getNumberOfAtoms());

		setPrintFeature("Est.Gr. A/R");
		printFeature(catalog.ratioAR());

		setPrintFeature("Est.Gr. (A/R)^2");
		printFeature(catalog.ratioAR(2));

		setPrintFeature("Est.Gr. (A/R)^3");
		printFeature(catalog.ratioAR(3));

		setPrintFeature("Est.Gr. R/A");
		printFeature(catalog.ratioRA());

		setPrintFeature("Est.Gr. (R/A)^2");
		printFeature(catalog.ratioRA(2));

		setPrintFeature("Est.Gr. (R/A)^3");
		printFeature(catalog.ratioRA(3));

		setPrintFeature("Est.Gr. true facts");
		printFeature(catalog.getNumberOfFacts());

		setPrintFeature("Est.Gr. disj facts/R");
		printFeature((double) catalog.getNumberOfDisjFacts() / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. unary/R");
		printFeature((double) catalog.getUnary() / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. binary/R");
		printFeature((double) catalog.getBinary() / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. ternary/R");
		printFeature((double) catalog.getTernary() / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. horn-facts/R");
		// Disjunctive facts, and also plain facts when facts count as rules, are taken out of the
		// Horn count.
		if (this.factsAsRulesOption)
			printFeature((double) (catalog.getNumberOfHornRules() - catalog.getNumberOfDisjFacts() - catalog.getNumberOfFacts()) / catalog.getNumberOfRules());
		else
			printFeature((double) (catalog.getNumberOfHornRules() - catalog.getNumberOfDisjFacts()) / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. horn/R");
		printFeature((double) catalog.getNumberOfHornRules() / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. disg/R");
		printFeature((double) catalog.getNumberOfDisjunctiveRules() / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. norm/R");
		printFeature((double) catalog.getNumberOfNormalRules() / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. norm-facts/R");
		if (this.factsAsRulesOption)
			printFeature((double) (catalog.getNumberOfNormalRules() - catalog.getNumberOfDisjFacts() - catalog.getNumberOfFacts()) / catalog.getNumberOfRules());
		else
			printFeature((double) (catalog.getNumberOfNormalRules() - catalog.getNumberOfDisjFacts()) / catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. costr/R");
		printFeature((double) catalog.getNumberOfConstraints() / catalog.getNumberOfRules());
	}

	/**
	 * Rules with an empty body and one head atom. Unless facts are treated as rules, these never
	 * reach the other rule counters.
	 */
	private long numberOfFacts = 0;
	/**
	 * Counts rules that pass the fact filter in add, including constraints and disjunctive facts.
	 * getNumberOfRules returns it, and every /R ratio divides by it.
	 */
	private long numberOfOriginalRules = 0;
	private long numberOfGroundRules = 0;
	private long numberOfHornRules = 0;
	private long numberOfNormalRules = 0;
	private long unary = 0;
	private long binary = 0;
	private long ternary = 0;
	private long numberOfAggregates = 0;
	private long numberOfMax = 0;
	private long numberOfMin = 0;
	private long numberOfCount = 0;
	private long numberOfSum = 0;
	/**
	 * Count body literals by polarity; aggregate literals are included.
	 */
	private long numberOfNegativeOccurrence = 0;
	private long numberOfPositiveOccurrence = 0;

	private long numberOfDisjunctsWithTrueNeg = 0;

	private long numberOfConjunctsWithTrueNeg = 0;
	private long numberOfConjunctsWithBuiltins = 0;
	/**
	 * Cache for predicateOccurrences; zero means it has not been computed yet.
	 */
	private long numberOfPredicates = 0;

	DescriptiveStatistics headSizeStats = new DescriptiveStatistics();

	DescriptiveStatistics bodySizeStats = new DescriptiveStatistics();

	DescriptiveStatistics ruleSizeStats = new DescriptiveStatistics();

	DescriptiveStatistics varsInRuleStats = new DescriptiveStatistics();

	DescriptiveStatistics joinsInRuleStats = new DescriptiveStatistics();

	DescriptiveStatistics predicateOccurrenceStats = new DescriptiveStatistics();

	DescriptiveStatistics predicateHeadOccurrenceStats = new DescriptiveStatistics();

	DescriptiveStatistics predicateBodyOccurrenceStats = new DescriptiveStatistics();

	DescriptiveStatistics predicateNegativeBodyOccurrenceStats = new DescriptiveStatistics();

	DescriptiveStatistics termsOccurrenceStats = new DescriptiveStatistics();

	/**
	 * idbs counts predicates that appear in some head. edbs counts body predicates that appear in
	 * no head. Both are set in buildPredicateStatistics.
	 */
	private long idbs = 0;
	private long edbs = 0;

	DescriptiveStatistics arityStats = new DescriptiveStatistics();
	private long numberOfDisjFacts = 0;
	private long numberOfDisjunctiveRules = 0;
	private long numberOfConstraints = 0;
	private boolean query = false;
	private boolean queryGround = false;
	private boolean queryPartiallyGround = false;
	private boolean functionSymbols = false;

	/**
	 * Per-predicate occurrence counts filled in add. buildPredicateStatistics removes entries from
	 * the head map while summarising.
	 */
	private HashMap<String, Long> predicateOccursInRuleHead = new HashMap<String, Long>();
	private HashMap<String, Long> predicateOccursInRuleBody = new HashMap<String, Long>();
	private HashMap<String, Long> predicateOccursInNegativeRuleBody = new HashMap<String, Long>();
	/**
	 * Names of predicates seen in skipped single-head facts; used only when counting distinct
	 * predicates.
	 */
	private HashSet<String> predInFact = new HashSet<String>();
	/**
	 * Holds hashCode values rather than the atoms themselves.
	 */
	private HashSet<Integer> normalAtoms = new HashSet<Integer>();

	/**
	 * Keyed by Term, so which terms count as distinct follows Term's own equality. Variables and
	 * complex terms are never added.
	 */
	private HashMap<Term, Long> termsOccurrences = new HashMap<Term, Long>();

	/**
	 * Receives every non-constraint rule that passes the fact filter, unless -noDG is given.
	 */
	private NonGroundDependencyGraphCheap dg = new NonGroundDependencyGraphCheap();

	DescriptiveStatistics sizeOfSCCs = new DescriptiveStatistics();
	DescriptiveStatistics atomiInSCCSuNumeroSCC = new DescriptiveStatistics();
	DescriptiveStatistics numeroSCCSuatomiInSCC = new DescriptiveStatistics();
	/**
	 * Set by buildDependencyGraphStatistics and used as the numerator of both HCF ratios.
	 */
	long numberOfSCCs = 0;
	double ratioOfHCF = 0;
	double ratioOfNonHCF = 0;

	/**
	 * Increments the occurrence of a predicate into maps to compute some statistics.
	 * 
	 * If pred is not present in the map, then the map is updated and (pred, 1) is inserted. Otherwise, the previous
	 * occurrence is increased by one.
	 * 
	 * 
	 * @param pred
	 * @param map
	 */
	private void incrementPredicateOccurrenceInMap(String pred, HashMap<String, Long> map) {
		Long occ = map.get(pred);
		if (occ == null) {
			map.put(pred, 1L);
		} else {
			// Long is immutable, so the incremented value must be put back into the map.
			occ++;
			map.put(pred, occ);
		}

	}

	private void incrementTermOccurrence(Term t) {
		Long occ = this.termsOccurrences.get(t);
		if (occ == null) {
			this.termsOccurrences.put(t, 1L);
		} else {
			occ++;
			this.termsOccurrences.put(t, occ);
		}

	}

	/**
	 * Collects statistics for each parsed query or rule. Every expression is accepted; any other
	 * expression is ignored.
	 */
	@Override
	public boolean add(Expression expression) {
		if (expression instanceof Query) {
			Query q = (Query) expression;
			// Any query sets this, even when its body holds only aggregates.
			this.query = true;
			if (q.isGround())
				queryGround = true;
			Conjunction queryB = q.body();
			for (Literal l : queryB) {
				if (l.isAggregate())
					continue; // aggregates in query do not count.

				// l is normal

				arityStats.addValue(l.arity());
				// A literal that has variables but fewer than its arity is partially ground. For
				// example, p(X,a) has 1 variable and arity 2, while p(X,Y) and p(a,b) are not
				// partially ground.
				if (!l.getVariables().isEmpty() && l.getVariables().size() != l.arity()) {
					queryPartiallyGround = true;
					// Stops at the first partially ground literal, so later literals of the query
					// add neither arity nor term statistics.
					break;
				}
				this.updateTermStatsForAtom(l.getAtom());
			}

		}
		if (expression instanceof Rule) {
			Rule rule = (Rule) expression;

			// Both this call and the variable statistics below run before the fact filter, so
			// facts reach catalog and the vars and joins statistics.
			if (groundEstimation)
				catalog.addRule(rule);

			// add vars stats
			this.updateVarOccurrenceInRule(rule);

			// count facts; unless facts are treated as rules, single-head facts are not added
			// to the dependency graph or to any other feature
			if (rule.body().size() == 0) {
				// For example, "a | b." counts as a disjunctive fact and then continues as a rule,
				// while "a." is counted here and returns below.
				if (rule.HeadSize() > 1) {
					numberOfDisjFacts++;
				} else {
					numberOfFacts++;
				}

				if (!this.factsAsRulesOption && rule.HeadSize() == 1) {
					// do not consider facts
					for (Atom a : rule.head()) {
						predInFact.add(a.getName());
						this.updateTermStatsForAtom(a);
					}
					// Returning true keeps the expression accepted. The fact stays out of the
					// graph and of all rule counters.
					return true;
				}
			}
			// Constraints are counted and kept out of the dependency graph, but every counter
			// below still applies to them.
			if (rule.isConstraint())
				numberOfConstraints++;
			else {
				if (!this.noDG) {
					dg.addRule(rule);
				}
			}
			if (rule.isGround())
				numberOfGroundRules++;
			numberOfOriginalRules++;

			if (rule.isHorn())
				numberOfHornRules++;

			// Rules with more than three elements are counted in none of these.
			switch (rule.size()) {
			case 1:
				unary++;
				break;
			case 2:
				binary++;
				break;
			case 3:
				ternary++;
				break;
			}

			// A head size of 1 is normal and more than 1 is disjunctive. A head size of 0, as in a
			// constraint, counts as neither and adds no head-size value.
			if (rule.HeadSize() == 1) {
				numberOfNormalRules++;
			}
			int headSize = rule.HeadSize();
			if (headSize > 1) {
				numberOfDisjunctiveRules++;
			}

			if (headSize != 0) {
				headSizeStats.addValue(headSize);
			}
			for (Atom a : rule.head()) {
				// Assumes every head atom is a NormalAtom; any other type would throw
				// ClassCastException.
				NormalAtom na = (NormalAtom) a;
				if (na.isTrueNegated()) {
					numberOfDisjunctsWithTrueNeg++;
				}
				String pName = na.getName();
				incrementPredicateOccurrenceInMap(pName, predicateOccursInRuleHead);

				this.updateTermStatsForAtom(a);
			}

			// body iteration
			for (Literal l : rule.body()) {
				if (l.isAggregate()) {
					numberOfAggregates++;
					AggregateAtom agg = (AggregateAtom) l.getAtom();
					String aggName = agg.getName();
					// Matches by substring in the order max, min, sum, count, and only the first
					// match is counted. Other aggregate names increase only numberOfAggregates.
					if (aggName.contains("#max")) {
						numberOfMax++;
					} else if (aggName.contains("#min")) {
						numberOfMin++;
					} else if (aggName.contains("#sum")) {
						numberOfSum++;
					} else if (aggName.contains("#count")) {
						numberOfCount++;
					}
				}
				boolean negativeLiteral = false;
				// Aggregate literals are counted by polarity too.
				if (l.isPositive()) {
					numberOfPositiveOccurrence++;
				} else {
					negativeLiteral = true;
					numberOfNegativeOccurrence++;
				}
				Atom atom = l.getAtom();

				this.updateTermStatsForAtom(atom);

				if (atom instanceof NormalAtom) {
					NormalAtom na = (NormalAtom) atom;
					this.normalAtoms.add(na.hashCode());

					if (na.isTrueNegated()) {
						numberOfConjunctsWithTrueNeg++;
					}
					// Builtins are also recorded in the body predicate maps under their own name.
					if (na.isBuiltin()) {
						numberOfConjunctsWithBuiltins++;
					}

					String pName = na.getName();
					incrementPredicateOccurrenceInMap(pName, this.predicateOccursInRuleBody);
					if (negativeLiteral)
						incrementPredicateOccurrenceInMap(pName, this.predicateOccursInNegativeRuleBody);
				}

			}

			// For example, "a :- b, not c." adds body size 2 and rule size 3.
			bodySizeStats.addValue(rule.bodySize());
			ruleSizeStats.addValue(rule.bodySize() + rule.HeadSize());

		}
		return true;
	}

	/**
	 * idbs is read before the loop below removes keys. occInHead is a view of the map's keys, so
	 * removing from it deletes the entry from predicateOccursInRuleHead itself.
	 */
	private void buildPredicateStatistics() {
		Set<String> occInHead = predicateOccursInRuleHead.keySet();
		this.idbs = occInHead.size();

		for (String pred : occInHead) {
			predicateHeadOccurrenceStats.addValue(predicateOccursInRuleHead.get(pred));
		}

		for (String pred : predicateOccursInNegativeRuleBody.keySet()) {
			predicateNegativeBodyOccurrenceStats.addValue(predicateOccursInNegativeRuleBody.get(pred));
		}

		// A predicate that is in both maps gets its head and body counts summed and its head key
		// removed, so predicateOccurrenceStats gets one value per predicate. For example, 2 head
		// and 3 body occurrences give 5. A body-only predicate counts as an EDB.
		for (String pred : predicateOccursInRuleBody.keySet()) {
			Long predOcc = predicateOccursInRuleBody.get(pred);
			predicateBodyOccurrenceStats.addValue(predOcc);
			if (occInHead.contains(pred)) {
				predOcc += predicateOccursInRuleHead.get(pred);
				occInHead.remove(pred); // already counted, skipped below
			} else
				edbs++;
			predicateOccurrenceStats.addValue(predOcc);
		}

		// now iterate on what remains on occInHead
		for (String pred : occInHead) {
			predicateOccurrenceStats.addValue(predicateOccursInRuleHead.get(pred));
		}

		// Must run after all expressions are added, because skipped facts also contribute term
		// counts.
		for (Long l : termsOccurrences.values()) {
			termsOccurrenceStats.addValue(l);
		}

	}

	public void buildDependencyGraphStatistics() {
		if (this.noDG) {
			return;
		}

		// Fresh instances, so a repeated call does not add to earlier values.
		sizeOfSCCs = new DescriptiveStatistics();
		atomiInSCCSuNumeroSCC = new DescriptiveStatistics();
		numeroSCCSuatomiInSCC = new DescriptiveStatistics();

		List<Set<Integer>> stronglyConnectedComponents = this.dg.getStronglyConnectedComponents();
		numberOfSCCs = stronglyConnectedComponents.size();
		int nSCC_HCF = 0;

		for (Set<Integer> c : stronglyConnectedComponents) {
			sizeOfSCCs.addValue(c.size());
			// For example, three components of sizes 1, 2 and 3 add 0.333, 0.667 and 1.0 here and
			// 3.0, 1.5 and 1.0 below.
			atomiInSCCSuNumeroSCC.addValue(c.size() / (double) numberOfSCCs);
			numeroSCCSuatomiInSCC.addValue(numberOfSCCs / (double) c.size());
			if (dg.isHCF(c))
				nSCC_HCF++;
		}
		// For example, 4 components of which 3 are HCF give 1.333 here, and the one non-HCF
		// component gives 4.0 below. Zero of either kind yields infinity.
		if (nSCC_HCF != 0)
			ratioOfHCF = numberOfSCCs / (double) nSCC_HCF;
		else
			ratioOfHCF = Double.POSITIVE_INFINITY;

		long nSCCNonHCF = numberOfSCCs - nSCC_HCF;

		if (nSCCNonHCF != 0L)
			ratioOfNonHCF = numberOfSCCs / (double) nSCCNonHCF;
		else
			ratioOfNonHCF = Double.POSITIVE_INFINITY;

	}

	/**
	 * Aggregates recurse into their body literals, while atoms that are neither aggregate nor
	 * normal add nothing. A complex term or guard only sets functionSymbols and is not counted as
	 * a term.
	 */
	private void updateTermStatsForAtom(Atom a) {
		if (a instanceof AggregateAtom) {
			AggregateAtom agg = (AggregateAtom) a;
			Term guard = agg.getLowerGuard();
			if (guard != null && guard.isComplex())
				functionSymbols = true;
			else if (guard != null && !guard.isVariable())
				this.incrementTermOccurrence(guard);
			guard = agg.getUpperGuard();
			if (guard != null && guard.isComplex())
				functionSymbols = true;
			else if (guard != null && !guard.isVariable())
				this.incrementTermOccurrence(guard);
			for (Literal aa : agg.getBody())
				updateTermStatsForAtom(aa.getAtom());
			return;
		}
		if (a instanceof NormalAtom) {
			NormalAtom na = (NormalAtom) a;
			for (Term t : na.attributes()) {
				if (t.isComplex())// TODO is complex not equal to function symbol
					functionSymbols = true;
				else if (!t.isVariable())
					this.incrementTermOccurrence(t);
			}

			// Recorded for every normal atom, including those inside aggregate bodies.
			arityStats.addValue(na.arity());
			return;
		}
	}

	/**
	 * Counts distinct body variables and joins, where a join is a later occurrence of a variable
	 * already seen. Each rule, facts included, adds one value to each statistic.
	 */
	private void updateVarOccurrenceInRule(Rule r) {
		// head vars are counted but not added to the statistics
		long headVars = 0;
		for (Atom a : r.head()) {
			if (a instanceof NormalAtom) {
				NormalAtom na = (NormalAtom) a;
				for (Term t : na.attributes()) {
					if (t.isVariable())
						headVars++;
				}
			}
		}

		// body vars
		HashSet<Term> vars = new HashSet<Term>();
		// For example, p(X,Y), q(Y,Z), r(X) gives 3 variables and 2 joins, Y in q and X in r.
		// p(X,X) alone gives 1 join.
		int joins = 0;
		for (Literal l : r.body()) {
			Atom a = l.getAtom();
			if (a instanceof AggregateAtom) {
				AggregateAtom agg = (AggregateAtom) a;
				Term guard = agg.getLowerGuard();
				if (guard != null && guard.isVariable()) {
					if (vars.contains(guard))
						joins++;
					else
						vars.add(guard);
				}

				guard = agg.getUpperGuard();
				if (guard != null && guard.isVariable()) {
					if (vars.contains(guard))
						joins++;
					else
						vars.add(guard);
				}

				// iterate inside aggregates
				for (Literal la : agg.getBody()) {
					if (la.getAtom() instanceof NormalAtom) {
						NormalAtom na = (NormalAtom) la.getAtom();
						for (Term t : na.attributes()) {
							if (t.isVariable()) {
								// Inside an aggregate, a repeat of one of the aggregate's own
								// variables is not a join. The variable is added to vars either
								// way.
								if (vars.contains(t) && !agg.getVars().contains(t))
									joins++;
								vars.add(t);
							}
						}
					}

				}
			} else if (a instanceof NormalAtom) {
				NormalAtom na = (NormalAtom) a;
				for (Term t : na.attributes()) {
					if (t.isVariable()) {
						if (vars.contains(t))
							joins++;
						vars.add(t);
					}
				}
			}
		}
		joinsInRuleStats.addValue(joins);
		varsInRuleStats.addValue(vars.size());
	}

	/**
	 * The result is cached, so this must be called only after parsing ends. Removing head keys in
	 * buildPredicateStatistics leaves the union unchanged, because every removed key is also a
	 * body key.
	 */
	private long predicateOccurrences() {
		if (this.numberOfPredicates == 0) {
			HashSet<String> predicates = new HashSet<String>();
			predicates.addAll(this.predicateOccursInRuleBody.keySet());
			predicates.addAll(this.predicateOccursInRuleHead.keySet());
			predicates.addAll(predInFact);
			this.numberOfPredicates = predicates.size();

		}
		return numberOfPredicates;

	}

	public double ratioPR() {
		return ratioPR(1);
	}

	/**
	 * For example, 6 predicates and 3 rules give 2, 4 and 8 for exponents 1, 2 and 3. Zero rules
	 * yield infinity.
	 */
	public double ratioPR(int exp) {
		double ratio = (double) this.predicateOccurrences() / this.getNumberOfRules();
		return Math.pow(ratio, exp);
	}

	public double ratioRP() {
		return ratioRP(1);
	}

	/**
	 * Inverse of ratioPR; zero predicates yield infinity.
	 */
	public double ratioRP(int exp) {
		double ratio = (double) this.getNumberOfRules() / this.predicateOccurrences();
		return Math.pow(ratio, exp);
	}

	/**
	 * Excludes single-head facts unless facts are treated as rules, but includes constraints.
	 */
	private long getNumberOfRules() {
		return this.numberOfOriginalRules;
	}

}
