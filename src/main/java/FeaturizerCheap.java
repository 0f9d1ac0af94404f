/*
 * Reads a ground logic program from a named file or stdin, counts rules, facts and atoms as each
 * parsed expression reaches add, and prints ratio features. main reads the options first, then
 * registers the instance as the parser builder's product handler, and after parsing calls
 * buildAtomStatistics, buildDependencyGraphStatistics and printStatistics in that order. An
 * optional positive dependency graph (dg) and primal graph receive each non-fact rule during add.
 * The -dg level decides how much SCC analysis runs. Both graphs can be written as DIMACS files at
 * the end. The counters used here are inherited from Featurizer.
 */
import it.cynotro.mat.dlv.parser.Director;
import it.cynotro.mat.dlv.parser.ParseException;
import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Expression;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.SimpleProgramBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

public class FeaturizerCheap extends Featurizer{

	/**
	 * With the default NO, no dependency graph is built and dg stays null; setDGType always
	 * updates dg and dgType together.
	 */
	private DGTYPE dgType = DGTYPE.NO;
	private NewPositiveDependencyGraphCheap dg = null;
	/**
	 * The empty string means no DIMACS output for the dependency graph, as checked in
	 * printStatistics.
	 */
	private String dgDIMACSFile = "";
	
	/**
	 * Set together with primalGraph, and only for a non-empty name, so a non-null primalGraph
	 * always has a file name.
	 */
	private String primalDIMACSFile = null;
	private PrimalGraph primalGraph = null;
	
	
	/**
	 * Options must be applied before parsing because dg and primalGraph are created by their
	 * setters and fed during add.
	 */
	public static void main(String[] args) {

		double t = System.currentTimeMillis();

		InputStream is = System.in;
		FeaturizerCheap f = new FeaturizerCheap();
		String name = null;
		for(String a:args){
			if(a.startsWith("-")){
				if(a.equals("-human")){
					f.humanReadableOutput = true;
				}
				if(a.startsWith("-dg=")){
					// 4 is the length of "-dg="; the value indexes DGTYPE.values().
					f.setDGType(DGTYPE.values()[Integer.parseInt(a.substring(4))]);
				}
				// 10 is the length of "-dgDIMACS=".
				if(a.startsWith("-dgDIMACS=")){
					f.setDgDIMACSFile(a.substring(10));
				}
				// 14 is the length of "-primalDIMACS=".
				if(a.startsWith("-primalDIMACS=")){
					f.setPrimalDIMACSFile(a.substring(14));
				}
				// -h prints the usage and exits before any input is read.
				if(a.equals("-h")){
					System.out.println("Reads from stdin a ground logic program and prints features in stdout.");
					System.out.println(" Options: -human prints output in human readable format");
					System.out.println("          -dg=<N> sets the dependency graph type: 0 NO (default), 1 SIMPLE, 2 ACCURATE, 3 HCFCHECK");
					System.out.println("          -dgDIMACS=<FILE> saves the dependency graph in DIMACS format to FILE (with -dg=1 or more)");
					System.out.println("          -primalDIMACS=<FILE> saves the primal graph in DIMACS format to FILE");
					System.exit(0);
				}
			}else{
				// Each non-option argument overwrites name, so only the last one is read.
				name = a;
			}
		}

		if(name!=null){
			// If the file is missing, the stack trace is printed and input falls back to stdin.
			try {
				is = new FileInputStream(name);
				f.instanceName = new File(name).getName();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		Director d = new Director(is);
		SimpleProgramBuilder builder = new SimpleProgramBuilder();
		// f becomes the product handler, so the counters are filled while parse runs, before the
		// calls below read them.
		builder.configureProductHandler(f);
		d.configureBuilder(builder);

		// printStatistics reads the SCC fields that buildDependencyGraphStatistics sets, so this
		// order is required.
		try {
			d.parse();
			f.buildAtomStatistics();
			f.buildDependencyGraphStatistics();
			f.printStatistics();
		} catch (ParseException e) {
			e.printStackTrace();
		} finally{
			// Runs in finally, so the elapsed time is printed with -human even when parsing fails.
			if(f.humanReadableOutput){
				System.out.println("");
				System.out.print("TIME: ");
				System.out.println(System.currentTimeMillis()-t);
			}
		}
	}

	/**
	 * Left empty: atoms are recorded in atomsSet while add runs.
	 */
	@Override
	public void buildAtomStatistics() {
	}
	
	/**
	 * Levels build on each other: NO leaves the SCC fields untouched, SIMPLE only counts SCCs,
	 * ACCURATE adds per-SCC statistics and HCFCHECK also counts head-cycle-free SCCs. Example with
	 * four SCCs of sizes 1, 1, 2 and 4: size/number gives 0.25, 0.25, 0.5 and 1.0, and number/size
	 * gives 4, 4, 2 and 1.
	 */
	@Override
	public void buildDependencyGraphStatistics() {
		if (dgType == DGTYPE.NO)
			return;

		sizeOfSCCs = new DescriptiveStatistics();
		atomiInSCCSuNumeroSCC = new DescriptiveStatistics();
		numeroSCCSuatomiInSCC = new DescriptiveStatistics();	
		List<Set<Integer>> stronglyConnectedComponents = dg.getStronglyConnectedComponents();
		numberOfSCCs = stronglyConnectedComponents.size();
		if (dgType == DGTYPE.SIMPLE)
			return;
		
		int nSCC_HCF = 0;
		
		for (Set<Integer> scc : stronglyConnectedComponents) {
			sizeOfSCCs.addValue(scc.size());
			atomiInSCCSuNumeroSCC.addValue((double)scc.size() / numberOfSCCs);
			numeroSCCSuatomiInSCC.addValue((double)numberOfSCCs / scc.size());
			
			if(dgType == DGTYPE.HCFCHECK && dg.isHCF(scc))
				nSCC_HCF+=1;
			}
		
		// Divides the total SCC count by each part. With 4 SCCs of which 3 are HCF, ratioOfHCF is
		// 4/3 ≈ 1.33 and ratioOfNonHCF is 4/1 = 4.0. An empty part yields infinity.
		if (dgType == DGTYPE.HCFCHECK) {
			if(nSCC_HCF != 0)
				ratioOfHCF = (double) numberOfSCCs / nSCC_HCF;
			else
				ratioOfHCF = Double.POSITIVE_INFINITY;
			
			int nSCCNonHCF = numberOfSCCs - nSCC_HCF;
			if(nSCCNonHCF != 0)
				ratioOfNonHCF = (double) numberOfSCCs / nSCCNonHCF;
			else
				ratioOfNonHCF = Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * Always returns true. A fact is counted in numberOfFacts and, unless factsAsRulesOption is
	 * set, stops there. Otherwise it is also counted as a rule and its head atoms are recorded,
	 * but it stops before body and graph processing. Constraints are counted only as constraints.
	 * Other rules are classified by head size: 1 counts as normal, and more than 1 counts as
	 * disjunctive, or as a disjunctive fact with an empty body.
	 */
	@Override
	public boolean add(Expression expression) {
		if (expression instanceof Rule) {
			Rule rule = (Rule) expression;
			if (rule.isFact()) {
				numberOfFacts += 1;
				if (!factsAsRulesOption)
					return true;
			}

			numberOfRules += 1;

			if (rule.isConstraint()) {
				numberOfConstraints += 1;
			} else {
				if (rule.HeadSize() == 1) {
					numberOfNormalRules += 1;
				}
				if (rule.HeadSize() > 1) {
					numberOfDisjunctiveRules += 1;
					if (rule.bodySize() == 0) {
						numberOfDisjFacts += 1;
					}
				}
				if (rule.isHorn()) {
					numberOfHornRules += 1;
				}
			}
			
			// Rules of size 1, 2 or 3 are tallied; any other size adds to none of these counters.
			switch (rule.size()) {
				case 1:	unary += 1; break;
				case 2: binary += 1; break;
				case 3: ternary += 1; break;
			}
		
			for (Atom headAtom : rule.head()) {
				if (!(headAtom instanceof NormalAtom)) {
					System.err.println("Non normal atom in head... skip!");
					continue;
				}
				NormalAtom headAtomNormal = (NormalAtom) headAtom;
				NormalAtom normalizedHeadAtom = headAtomNormal;
				// A true-negated atom is cloned with negation cleared, so a and -a give one hash
				// in atomsSet while the rule's own atom stays unchanged.
				if (headAtomNormal.isTrueNegated()) {
					normalizedHeadAtom = headAtomNormal.clone();
					normalizedHeadAtom.setTrueNegated(false);
				}
				// Only hash codes are stored, so distinct atoms with equal hashes count once.
				atomsSet.add(normalizedHeadAtom.hashCode());
			}
			
			if (rule.isFact()) {
				return true;
			}
			
			
			int posBodyOcc = 0;
			int negBodyOcc = 0;

			for (Literal literal : rule.body()) {
				Atom bodyAtom = literal.getAtom();

				// This check must precede the cast below, which assumes every remaining atom is a
				// NormalAtom.
				if (bodyAtom instanceof AggregateAtom) {
					System.err.println("Aggregate atom found... skip!");
					continue;
				}

				NormalAtom bodyAtomNormal = (NormalAtom) bodyAtom;

				if (bodyAtomNormal.isBuiltin())
					continue;

				NormalAtom normalizedBodyAtom = bodyAtomNormal;
				if (bodyAtomNormal.isTrueNegated()) {
					normalizedBodyAtom = bodyAtomNormal.clone();
					normalizedBodyAtom.setTrueNegated(false);
				}
				atomsSet.add(normalizedBodyAtom.hashCode());
				if (literal.isPositive()) {
					posBodyOcc += 1;
				} else {
					negBodyOcc += 1;
				}
			}

			
			// NewPositiveDependencyGraphCheap.addRule throws on a non-ground rule, so -dg requires
			// ground input.
			if (dgType != DGTYPE.NO) {
				dg.addRule(rule);
			}
			
			if (primalGraph != null) {
				primalGraph.addRule(rule);
			}
			
		}
		return true;
	}
	
	/**
	 * Atoms per rule, raised to exp. For example, 6 atoms and 3 rules give 2, and exp 2 gives 4.
	 * Zero rules give infinity, or NaN when there are also no atoms.
	 */
	@Override
	public double ratioAR(int exp) {
		double ratio = (double) getNumberOfAtomsHash() / getNumberOfRules();
		return	Math.pow(ratio, exp);
	}

	@Override
	public double ratioRA(int exp) {
		double ratio = (double) getNumberOfRules() / getNumberOfAtomsHash();
		return	Math.pow(ratio, exp);
	}
	
	@Override
	protected void printStatistics() {
		printFeature(instanceName);
		
		setPrintFeature("Rules");
			printFeature(getNumberOfRules());
		setPrintFeature("Atoms");
			printFeature(getNumberOfAtomsHash());
		setPrintFeature("A/R");
			printFeature(ratioAR());
		setPrintFeature("(A/R)^2");
			printFeature(ratioAR(2));
		setPrintFeature("(A/R)^3");
			printFeature(ratioAR(3));
		setPrintFeature("R/A");
			printFeature(ratioRA());
		setPrintFeature("(R/A)^2");
			printFeature(ratioRA(2));
		setPrintFeature("(R/A)^3");
			printFeature(ratioRA(3));
		
		setPrintFeature("true facts");
			printFeature(numberOfFacts);
		setPrintFeature("disj facts/R");
			printFeature((double) numberOfDisjFacts / getNumberOfRules());
		setPrintFeature("unary/R");
			printFeature((double) unary / getNumberOfRules());
		setPrintFeature("binary/R");
			printFeature((double) binary / getNumberOfRules());
		setPrintFeature("ternary/R");
			printFeature((double) ternary / getNumberOfRules());
		// Subtracts disjunctive facts, and also plain facts when facts were counted as rules. For
		// example, 10 rules, 6 Horn, 1 disjunctive fact and 2 facts with the option set give
		// (6-1-2)/10 = 0.3.
		setPrintFeature("horn-facts/R");
			if (factsAsRulesOption)
				printFeature((double) (numberOfHornRules - numberOfDisjFacts - numberOfFacts) / getNumberOfRules());
			else
				printFeature((double) (numberOfHornRules - numberOfDisjFacts) / getNumberOfRules());
		setPrintFeature("horn/R");
			printFeature((double) numberOfHornRules / getNumberOfRules());
		setPrintFeature("disg/R");
			printFeature((double) numberOfDisjunctiveRules / getNumberOfRules());
		setPrintFeature("norm/R");
			printFeature((double) numberOfNormalRules / getNumberOfRules());
		setPrintFeature("norm-facts/R");
			if (factsAsRulesOption)
				printFeature((double) (numberOfNormalRules - numberOfDisjFacts - numberOfFacts) / getNumberOfRules());
			else
				printFeature((double) (numberOfNormalRules - numberOfDisjFacts) / getNumberOfRules());
		setPrintFeature("costr/R");
			printFeature((double) numberOfConstraints / getNumberOfRules());
		
		if (factsAsRulesOption) {
			setPrintFeature("ignored facts");
			printFeature(numberOfDisjFacts);
		}
		
		// The SCC features printed here mirror the levels computed in
		// buildDependencyGraphStatistics.
		if (dgType != DGTYPE.NO) {
			setPrintFeature("SCC Number");
			printFeature(numberOfSCCs);
			
			if (dgType != DGTYPE.SIMPLE) {
				setPrintFeature("SCC Size");
				printStatisticFeature(sizeOfSCCs);
				
				setPrintFeature("SCC Size/SCC Number");
				printStatisticFeature(atomiInSCCSuNumeroSCC);
				
				setPrintFeature("SCC Number/SCC Size");
				printStatisticFeature(numeroSCCSuatomiInSCC);
				
				if (dgType == DGTYPE.HCFCHECK) {
					setPrintFeature("HCF/nSCC");
					printFeature(ratioOfHCF);
					
					setPrintFeature("nonHCF/nSCC");
					printFeature(ratioOfNonHCF);
				}
			}
			
			if (!"".equals(dgDIMACSFile)) {
				dg.saveInDIMACSFormat(dgDIMACSFile);
			}
		}
		
		// primalGraph is non-null only after setPrimalDIMACSFile got a non-empty name, so
		// primalDIMACSFile is set here.
		if (primalGraph != null) {
			primalGraph.saveInDIMACSFormat(primalDIMACSFile);
		}
	}

	/**
	 * SIMPLE and ACCURATE build the same graph without head tracking; only HCFCHECK records heads,
	 * which isHCF requires.
	 */
	public void setDGType(DGTYPE type) {
		switch (type) {
			case NO:
				dg = null;
				break;
			case SIMPLE:
			case ACCURATE:
				dg = new NewPositiveDependencyGraphCheap(false);
				break;
			case HCFCHECK:
				dg = new NewPositiveDependencyGraphCheap(true);
				break;
		}
		dgType = type;
	}
	
	public String getDgDIMACSFile() {
		return dgDIMACSFile;
	}
	public void setDgDIMACSFile(String dgDIMACSFile) {
		this.dgDIMACSFile = dgDIMACSFile;
	}
	/**
	 * An empty name leaves the primal graph disabled.
	 */
	public void setPrimalDIMACSFile(String primalDIMACSFile) {
		if (!"".equals(primalDIMACSFile)) {
			this.primalDIMACSFile = primalDIMACSFile;
			primalGraph = new PrimalGraph();
		}
	}
}
