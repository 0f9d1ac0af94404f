/*
 * Reads a logic program from a file named on the command line, or from standard input, and prints
 * syntactic features of it, either as one tab-separated row or, with -human, as labelled lines.
 * This object is the parser's product handler: add runs for each parsed expression and fills the
 * counters, maps and dependency graph kept in its fields. After parsing,
 * buildDependencyGraphStatistics turns the graph's strongly connected components into
 * distributions, buildEstimationStatistics optionally evaluates the Catalog, and printStatistics
 * reads all of that state. This call order matters, because printing reads the SCC fields that the
 * graph step fills.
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

public class NonGroundFeaturizerCheap extends Program {

	private static final long serialVersionUID = 1L;
	private boolean humanReadableOutput = false;
	protected boolean noDG = false; //dependency graph computation
	protected String instanceName = "";
	/**
	 * Only printFeature(double) and the labels from setPrintFeature are written through this
	 * wrapper around System.out; the other overloads call System.out directly.
	 */
	protected PrintStream printStream = new PrintStream(System.out);
	/**
	 * No code in this class assigns this flag, so it stays false. As a result, single-head facts
	 * leave add early and are not counted among the rules.
	 */
	private boolean factsAsRulesOption=false;
	private boolean groundEstimation=false;


	/**
	 * Gets every rule only while groundEstimation is set, and is evaluated and printed only in
	 * that case.
	 */
	private Catalog catalog = new Catalog();



	public static void main(String[] args) {

		// Kept as a double, so the elapsed time printed at the end looks like "123.0".
		double t = System.currentTimeMillis();

		InputStream is = System.in;
		NonGroundFeaturizerCheap f = new NonGroundFeaturizerCheap();
		String name = null;
		// Options are handled in argument order, and -h exits at once, even after other options.
		// Each non-option argument replaces the previous one, so only the last file name is used.
		for(String a:args){
			if(a.startsWith("-")){
				if(a.equals("-human")){
					f.setHumanReadableOutput(true);
				}
				if(a.equals("-noDG")){
					f.setNoDG(true);
				}
				if(a.equals("-estimateGround")){
					f.setEstimateGround(true);
				}
				if(a.startsWith("-recursiveCalls=")) {
					// 16 is the length of "-recursiveCalls=". A value that is not a number throws
					// NumberFormatException, which is not caught here.
					f.catalog.setNumberOfRecursiveCalls(Integer.parseInt(a.substring(16)));
				}
				if(a.equals("-h")){
					System.out.println("Reads from stdin a logic program and prints features in stdout.");
					System.out.println(" Options: -noDG disables dependency graph comptation, corresponding features become meaningless");
					System.out.println("          -human prints output in human readable format");
					System.out.println("          -estimateGround estimats ground features");
					System.out.println("          -recursiveCalls=<N> set the number of estimeted recursive calls to N, default is 4");
					System.exit(0);
				}
			}else{
				name = a;
					
			}
		}
		
		
		if(name!=null){
			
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
		builder.configureProductHandler(f);
		d.configureBuilder(builder);
		
		// add has already counted every parsed expression by the time these steps run. Printing
		// must come last because it reads the SCC distributions and, when enabled, the catalog
		// estimates.
		try {
			d.parse();
			f.buildDependencyGraphStatistics();
			f.buildEstimationStatistics();
			f.printStatistics();
		} catch (ParseException e) {
			e.printStackTrace();
		} finally{
			if(f.isHumanReadable()){
				System.out.println("");
				System.out.print("TIME: ");
				System.out.println(System.currentTimeMillis()-t);
			}
		}
		
	}

	private void buildEstimationStatistics() {
		if(groundEstimation)
			catalog.evaluateProgram();
	}

	private void setEstimateGround(boolean b) {
		groundEstimation = b;
	}

	public void setHumanReadableOutput(boolean humanReadableOutput) {
		this.humanReadableOutput = humanReadableOutput;
	}

	protected boolean isHumanReadable(){
		return humanReadableOutput;
	}
	
	protected void setNoDG(boolean noDG) {
		this.noDG = noDG;
	}

	protected void setInstanceName(String name) {
		this.instanceName = name;
	}

	/**
	 * Booleans are printed as 1 or 0, so every feature in machine mode is a number apart from the
	 * leading instance name.
	 */
	private void printFeature(boolean fb) {
		if(fb){
			System.out.print(1);
		}else{
			System.out.print(0);
		}
		System.out.print('\t');
	}

	protected void printFeature(long f) {
		System.out.print(f);
		System.out.print('\t');
	}
	
	protected void printFeature(double f) {
		printStream.printf("%.4f", f);
		System.out.print('\t');
	}
	
	protected void printFeature(String f) {
		System.out.print(f);
		System.out.print('\t');
	}
	
	/**
	 * In machine mode labels are skipped and the values run on a single tab-separated line. In
	 * human mode each value gets its own line, after a label right-aligned in 20 characters.
	 */
	protected void setPrintFeature(String string) {
		if(!humanReadableOutput){
			return;
		}
		System.out.println("");
		printStream.printf("%20s: ", string);
	}

	/**
	 * Prints five columns: minimum, 25th percentile, median, 75th percentile and maximum. A
	 * DescriptiveStatistics with no values, as with -noDG, gives NaN for each.
	 */
	protected void printStatisticFeature(DescriptiveStatistics d){
		printFeature(d.getMin());
		printFeature(d.getPercentile(25));
		printFeature(d.getPercentile(50));
		printFeature(d.getPercentile(75));
		printFeature(d.getMax());
	}
	
	
	protected void printStatistics(){

		// The first column is the file name without its directory, or empty when reading stdin. No
		// label is printed for it.
		printFeature(instanceName);
		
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
		// This is the number of distinct hash codes among the body atoms of rules, not the number
		// of distinct atom objects.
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

		setPrintFeature("Conj Builtin");
		printFeature(numberOfConjunctsWithBuiltins);
		
		setPrintFeature("Conj True Neg");
		printFeature(numberOfConjunctsWithTrueNeg);
		
		setPrintFeature("Disj True Neg");
		printFeature(numberOfDisjunctsWithTrueNeg);
		
		setPrintFeature("Herbrand Universe");
		// Counts the distinct constant terms collected by updateTermStatsForAtom. Variables and
		// complex terms are not included.
		printFeature(termsOccurrences.size());
		
		setPrintFeature("Functions");
		printFeature(functionSymbols);
		
		setPrintFeature("Predicates");
		long predicateOccurrences = predicateOccurrences();
		printFeature(predicateOccurrences);
		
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
		printStatisticFeature(sizeOfSCCs);

		setPrintFeature("SCC Size/SCC Number");
		printStatisticFeature(atomiInSCCSuNumeroSCC);

		setPrintFeature("SCC Number/SCC Size");
		printStatisticFeature(numeroSCCSuatomiInSCC);
		
		setPrintFeature("HCF/nSCC");
		printFeature(ratioOfHCF);
		
		setPrintFeature("nonHCF/nSCCnHCF");
		printFeature(ratioOfNonHCF);
		
		// With -noDG the graph receives no rules, so these three flags describe an empty graph.
		setPrintFeature("recursive");
		printFeature(dg.isRecursive());
		
		setPrintFeature("tight");
		printFeature(dg.isTight());
		
		setPrintFeature("stratified");
		printFeature(dg.isStratified());
		
		setPrintFeature("pos/neg body lit");
		// Example: 6 positive and 2 negative body literals print 3.0000. With no negative literals
		// the value is Infinity.
		printFeature( numberOfNegativeOccurrence>0 ? (double)numberOfPositiveOccurrence/numberOfNegativeOccurrence  : Double.POSITIVE_INFINITY );

		setPrintFeature("neg/pos body lit");
		printFeature( numberOfPositiveOccurrence>0 ? (double)numberOfNegativeOccurrence/numberOfPositiveOccurrence  : Double.POSITIVE_INFINITY );

		setPrintFeature("true facts");
		printFeature(numberOfFacts);
		
		setPrintFeature("disj facts/R");
		// Every "/R" ratio divides by the counted rules. With zero rules the double division
		// yields NaN (0/0) or Infinity, so the row keeps its column count.
		printFeature(((double)numberOfDisjFacts)/getNumberOfRules());

		setPrintFeature("unary/R");
		printFeature(((double)unary)/getNumberOfRules());
		
		setPrintFeature("binary/R");
		printFeature(((double)binary)/getNumberOfRules());
		
		setPrintFeature("ternary/R");
		printFeature(((double)ternary)/getNumberOfRules());

		setPrintFeature("horn-facts/R");
		// Always takes the else branch, because factsAsRulesOption stays false. The facts it would
		// subtract were never counted as Horn rules.
		if(factsAsRulesOption)
			printFeature(((double)(numberOfHornRules-numberOfFacts))/getNumberOfRules());
		else
			printFeature(((double)numberOfHornRules)/getNumberOfRules());
			
		setPrintFeature("horn/R");
		printFeature(((double)numberOfHornRules)/getNumberOfRules());

		setPrintFeature("groundR/R");
		printFeature(((double)numberOfGroundRules)/getNumberOfRules());

		setPrintFeature("disg/R");
		printFeature(((double)numberOfDisjunctiveRules)/getNumberOfRules());

		setPrintFeature("norm/R");
		printFeature(((double)numberOfNormalRules)/getNumberOfRules());

		setPrintFeature("norm-facts/R");
		if(factsAsRulesOption)
			printFeature(((double)(numberOfNormalRules-numberOfFacts))/getNumberOfRules());
		else
			printFeature(((double)(numberOfNormalRules))/getNumberOfRules());
			
		setPrintFeature("costr/R");
		printFeature(((double)numberOfConstraints)/getNumberOfRules());

		if(factsAsRulesOption){			
			setPrintFeature("ignored facts");
			printFeature(numberOfDisjFacts);
		}
		
		// The estimated columns are printed only with -estimateGround, so rows made with and
		// without that option have different widths.
		if(groundEstimation){
			printEstimationStats();
		}

		setPrintFeature("Max Body Size");
		printFeature(maxBodySize);

		setPrintFeature("Max Full Body Size");
		printFeature(maxFullBodySize);
	}
	

	private void printEstimationStats() {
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
		// These ratios divide by the catalog's estimated rule count. A count of zero gives NaN or
		// Infinity, as with the plain ratios.
		printFeature(((double)catalog.getNumberOfDisjFacts())/catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. unary/R");
		printFeature(((double)catalog.getUnary())/catalog.getNumberOfRules());
		
		setPrintFeature("Est.Gr. binary/R");
		printFeature(((double)catalog.getBinary())/catalog.getNumberOfRules());
		
		setPrintFeature("Est.Gr. ternary/R");
		printFeature(((double)catalog.getTernary())/catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. horn-facts/R");
		if(factsAsRulesOption)
			printFeature(((double)(catalog.getNumberOfHornRules()-catalog.getNumberOfDisjFacts()-catalog.getNumberOfFacts()))/catalog.getNumberOfRules());
		else
			printFeature(((double)(catalog.getNumberOfHornRules()-catalog.getNumberOfDisjFacts()))/catalog.getNumberOfRules());
			
		setPrintFeature("Est.Gr. horn/R");
		printFeature(((double)catalog.getNumberOfHornRules())/catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. disg/R");
		printFeature(((double)(catalog.getNumberOfDisjunctiveRules()))/catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. norm/R");
		printFeature(((double)catalog.getNumberOfNormalRules())/catalog.getNumberOfRules());

		setPrintFeature("Est.Gr. norm-facts/R");
		if(factsAsRulesOption)
			printFeature(((double)(catalog.getNumberOfNormalRules()-catalog.getNumberOfDisjFacts()-catalog.getNumberOfFacts()))/catalog.getNumberOfRules());
		else
			printFeature(((double)(catalog.getNumberOfNormalRules()-catalog.getNumberOfDisjFacts()))/catalog.getNumberOfRules());
			
		setPrintFeature("Est.Gr. costr/R");
		printFeature(((double)catalog.getNumberOfConstraints())/catalog.getNumberOfRules());
		
	}

	/**
	 * These counters are filled only by add and are read after parsing by printStatistics.
	 */
	private long numberOfFacts = 0; //rules with empty body and at most one head atom
	private long numberOfOriginalRules = 0;
	private long numberOfGroundRules = 0;
	private long numberOfHornRules = 0;
	private long numberOfNormalRules = 0;
	
	private long unary = 0;
	private long binary = 0;
	private long ternary = 0;
	
	private long numberOfAggregates =0;
	private long numberOfMax = 0;
	private long numberOfMin = 0;
	private long numberOfCount =0;
	private long numberOfSum =0;
	
	private long numberOfNegativeOccurrence = 0;
	private long numberOfPositiveOccurrence = 0;
	private long numberOfDisjunctsWithTrueNeg = 0;
	private long numberOfConjunctsWithTrueNeg = 0;
	private long numberOfConjunctsWithBuiltins = 0;

	private long numberOfPredicates = 0;
	private long numberOfDisjFacts = 0;
	private long numberOfDisjunctiveRules = 0;

	private long numberOfConstraints=0;

	private boolean query = false;
	private boolean queryGround = false;
	private boolean queryPartiallyGround = false;
	private boolean functionSymbols = false;
	
	/**
	 * Only the key sets of these maps are read, by predicateOccurrences, so the stored counts do
	 * not reach the output.
	 */
	private HashMap<String,Long> predicateOccursInRuleHead = new HashMap<String,Long>();
	private HashMap<String,Long> predicateOccursInRuleBody = new HashMap<String,Long>();
	private HashMap<String,Long> predicateOccursInNegativeRuleBody = new HashMap<String,Long>();
	private HashSet<String> predInFact = new HashSet<String>();
	/**
	 * Holds hash codes rather than atoms, so two body atoms with equal hashCode count once.
	 */
	private HashSet<Integer> normalAtoms = new HashSet<>();
	private HashMap<Term,Long> termsOccurrences = new HashMap<Term,Long>();
	private int maxBodySize = 0;
	private int maxFullBodySize = 0;

	/**
	 * Receives only non-constraint rules, and only when noDG is false.
	 */
	private NonGroundDependencyGraphCheap dg = new NonGroundDependencyGraphCheap();
	
	DescriptiveStatistics sizeOfSCCs = new DescriptiveStatistics();
	DescriptiveStatistics atomiInSCCSuNumeroSCC = new DescriptiveStatistics();
	DescriptiveStatistics numeroSCCSuatomiInSCC = new DescriptiveStatistics();
	long numberOfSCCs = 0;
	double ratioOfHCF= 0;
	double ratioOfNonHCF= 0;



	/**
	 * The first occurrence stores 0 and each later one adds 1, so a stored value is one less than
	 * the number of occurrences.
	 */
	private void incrementPredicateOccurrenceInMap(String pred, HashMap<String,Long> map){
		Long occ = map.get(pred);
		if(occ==null){
			map.put(pred, 0L);
		}else{
			occ = occ.longValue()+1;
			map.put(pred, occ);
		}
	}

	/**
	 * Uses the same 0-on-first-occurrence scheme as incrementPredicateOccurrenceInMap. Terms are
	 * matched by equals and hashCode, so equal constants share one key.
	 */
	private void incrementTermOccurrence(Term t){
		Long occ = termsOccurrences.get(t);
		if(occ==null){
			termsOccurrences.put(t, 0L);
		}else{
			occ = occ.longValue()+1;
			termsOccurrences.put(t, occ);
		}
	}

	@Override
	public boolean add(Expression expression) {

		// A query sets the query flags and updates the body-size maxima. It never changes the rule
		// counters.
		if(expression instanceof Query){
			Query q = (Query)expression;
			query = true;
			if(q.isGround())
				queryGround =true;
			Conjunction queryB = q.body();
			updateMaxBodySize(queryB);
			for(Literal l:queryB){
				// Aggregate literals are skipped, so they can neither mark the query as partially
				// ground nor add term statistics.
				if(l.isAggregate()){
					continue;
				}
				// A literal counts as partially ground when it has variables but their distinct
				// count does not match its arity. The break also skips term statistics for the
				// remaining query literals.
				if(!l.getVariables().isEmpty() && l.getVariables().size() != l.arity()){
					queryPartiallyGround = true;
					break; // at least an atom is non ground
				}

				updateTermStatsForAtom(l.getAtom());
				
			}
		}
		
		if(expression instanceof Rule){
			Rule rule = (Rule)expression;
			
			// if groundEstimation add rule into catalog
			if (groundEstimation)
				catalog.addRule(rule);

			if(rule.body().size() ==0){ // fatti
				if(rule.HeadSize()> 1){
					numberOfDisjFacts++;
				}else{
					numberOfFacts++;
				}
				// A single-head fact only records its predicate name and constants, then returns.
				// It adds nothing to the rule counts, ratios, body maxima or dependency graph. A
				// fact with two or more head atoms falls through and is counted as an ordinary
				// disjunctive rule.
				if(!factsAsRulesOption&& rule.HeadSize()==1){
					for(Atom a:rule.head()){
						predInFact.add(a.getName());
						updateTermStatsForAtom(a);
					}
					return true;
				}
			}
			
			updateMaxBodySize(rule.body());
			
			if(rule.isConstraint()){
				numberOfConstraints++;
			}else if(!noDG){
				dg.addRule(rule);
			}
			
			if(rule.isGround())
				numberOfGroundRules++;
			numberOfOriginalRules++;
			if(rule.isHorn())
				numberOfHornRules++;
			
			// Counts rules whose size() is 1, 2 or 3. Any other size adds to none of these
			// counters.
			switch (rule.size()) {
			case 1: unary++; break;
			case 2: binary++; break;
			case 3: ternary++; break;
			default: break;
			}
			// Normal (head size 1) and disjunctive (head size above 1) never overlap. A
			// constraint's empty head belongs to neither.
			if(rule.HeadSize()==1)
				numberOfNormalRules++;
			
			int headSize = rule.HeadSize();
			if(headSize>1)
				numberOfDisjunctiveRules++;
			
			// for each atom predicate in head
			for(Atom a: rule.head()){
				// Every head atom must be a NormalAtom; otherwise this cast throws
				// ClassCastException. Builtin head atoms still add term statistics but stay out of
				// the head predicate map.
				NormalAtom na = (NormalAtom)a;
				String pName = na.getName();
				if(na.isTrueNegated()){
					numberOfDisjunctsWithTrueNeg++;
				}
				
				updateTermStatsForAtom(a);
				
				if(!na.isBuiltin()){
					incrementPredicateOccurrenceInMap(pName, predicateOccursInRuleHead);
				}

			}

			// for each atom predicate in body
			for(Literal l: rule.body()){
				
				if(l.isAggregate()){
					numberOfAggregates++;
					AggregateAtom agg = (AggregateAtom)l.getAtom();
					String aggName = agg.getName();
					
					// Names are tested by substring in this order and the first match wins. An
					// aggregate matching none of the four is counted only in numberOfAggregates.
					if(aggName.contains("#max")){
						numberOfMax++;
					}else if(aggName.contains("#min")){
						numberOfMin++;
					}else if(aggName.contains("#sum")){
						numberOfSum++;
					}else if(aggName.contains("#count")){
						numberOfCount++;
					}
				}

				
				boolean negativeLiteral = false;
				// Every body literal, aggregates included, counts as positive or negative. Both
				// ratio features are built from these two totals.
				if (l.isPositive()){
					numberOfPositiveOccurrence++;
				} 
				else{
					negativeLiteral = true;
					numberOfNegativeOccurrence++;
				}
				Atom atom = l.getAtom();
				// For an aggregate this also walks its guards and inner body, through
				// updateTermStatsForAtom.
				updateTermStatsForAtom(atom);
				if(atom instanceof NormalAtom){
					NormalAtom na = (NormalAtom)atom;
					normalAtoms.add(na.hashCode());
					if(na.isTrueNegated()){
						numberOfConjunctsWithTrueNeg++;
					}
					if(na.isBuiltin()){
						numberOfConjunctsWithBuiltins++;
					}
					String pName = na.getName();
					// Builtins are counted above but left out of the predicate maps, so they never
					// count as predicates.
					if(!na.isBuiltin()){
					incrementPredicateOccurrenceInMap(pName, predicateOccursInRuleBody);
					if(negativeLiteral)
						incrementPredicateOccurrenceInMap(pName, predicateOccursInNegativeRuleBody);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Example: with body p(X), q(X), X<Y, where X<Y is a builtin, maxBodySize can rise to 2 and
	 * maxFullBodySize to 3.
	 */
	private void updateMaxBodySize(Conjunction body) {
		int lits=0;
		for(Literal l: body){
			Atom atom = l.getAtom();
			if(atom instanceof NormalAtom && ((NormalAtom) atom).isBuiltin())
				continue;
			lits++;
		}
		
		maxBodySize = Math.max(maxBodySize,lits);
		maxFullBodySize = Math.max(maxFullBodySize,body.size());
		
	}

	public void buildDependencyGraphStatistics(){
		if(noDG){
			return;
		}

		// Fresh objects are created here, so calling this method again replaces the earlier values
		// instead of adding to them.
		sizeOfSCCs =  new DescriptiveStatistics();
		atomiInSCCSuNumeroSCC = new DescriptiveStatistics();
		numeroSCCSuatomiInSCC = new DescriptiveStatistics();
		
		List<Set<Integer>> stronglyConnectedComponents = dg.getStronglyConnectedComponents();
		this.numberOfSCCs = stronglyConnectedComponents.size();
		int nSCC_HCF = 0;
		for(Set<Integer> scc : stronglyConnectedComponents){
			this.sizeOfSCCs.addValue(scc.size());
			// Example: SCC sizes 1, 1 and 2 give numberOfSCCs 3. The first distribution then gets
			// 1/3, 1/3 and 2/3, and the second gets 3, 3 and 1.5.
			atomiInSCCSuNumeroSCC.addValue((double) scc.size() /  this.numberOfSCCs);
			numeroSCCSuatomiInSCC.addValue((double)  this.numberOfSCCs / scc.size());
			
			if(dg.isHCF(scc))
				nSCC_HCF++;
		}
		// Example: 3 SCCs with 2 HCF give ratioOfHCF 1.5, and the single non-HCF one gives
		// ratioOfNonHCF 3. With no SCCs both ratios become Infinity.
		if(nSCC_HCF != 0)
			this.ratioOfHCF = (double)this.numberOfSCCs/nSCC_HCF;
		else
			this.ratioOfHCF = Double.POSITIVE_INFINITY;
		
		long nSCCNonHCF = this.numberOfSCCs - nSCC_HCF;
		if(nSCCNonHCF != 0)
			this.ratioOfNonHCF = (double)this.numberOfSCCs/nSCCNonHCF;
		else
			this.ratioOfNonHCF = Double.POSITIVE_INFINITY;
	}

	/**
	 * Constants are recorded in termsOccurrences. A complex term only sets functionSymbols, and
	 * its arguments are not visited. Atoms that are neither aggregate nor normal are ignored.
	 */
	private void updateTermStatsForAtom(Atom a) {
		if(a instanceof AggregateAtom){
			AggregateAtom agg = (AggregateAtom)a;
			Term guard = agg.getLowerGuard();
			if(guard!= null && guard.isComplex())
				functionSymbols=true;
			else if(guard!= null && !guard.isVariable())
				incrementTermOccurrence(guard);
			guard = agg.getUpperGuard();
			if(guard!= null && guard.isComplex())
				functionSymbols=true;
			else if(guard!= null && !guard.isVariable())
				incrementTermOccurrence(guard);
			// The aggregate's inner literals are processed recursively, so constants in nested
			// aggregates are counted too.
			for(Literal aa:agg.getBody())
				updateTermStatsForAtom(aa.getAtom());
			return;
		}
		if(a instanceof NormalAtom){
			NormalAtom na = (NormalAtom)a;
			for(Term t:na.attributes()){
				if(t.isComplex()) {
					functionSymbols=true;
				}else if(!t.isVariable()){
					incrementTermOccurrence(t);
				}
			}
			return;
		}
	}

	/**
	 * Takes the union of predicate names from rule bodies, rule heads and single-head facts. The
	 * result is cached the first time it is nonzero, so it must not be read before parsing ends.
	 */
	private long predicateOccurrences(){
		
		if(numberOfPredicates == 0){
			HashSet<String> predicates = new HashSet<String> ();
			predicates.addAll(predicateOccursInRuleBody.keySet());
			predicates.addAll(predicateOccursInRuleHead.keySet());
			predicates.addAll(predInFact);
			
			numberOfPredicates =  predicates.size();
		}
		
		return numberOfPredicates;
	}

	public double ratioPR(){
		return ratioPR(1);
	}
	
	/**
	 * Example: 4 predicates and 8 rules give 0.5, which squared is 0.25 and cubed is 0.125.
	 * ratioRP on the same program gives 2, 4 and 8.
	 */
	public double ratioPR(int exp){
		double ratio = ((double)predicateOccurrences())/getNumberOfRules();
		return Math.pow(ratio,exp);
	}
	
	public double ratioRP(){
		return ratioRP(1);
	}
	
	public double ratioRP(int exp){
		double ratio = ((double)getNumberOfRules())/predicateOccurrences();
		return Math.pow(ratio,exp);
	}
	
	/**
	 * Counts only the rules that passed the fact filter in add, so single-head facts are excluded.
	 */
	private long getNumberOfRules() {
		return numberOfOriginalRules;
	}


}
