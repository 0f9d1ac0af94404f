import it.cynotro.mat.dlv.program.Program;

import java.util.HashSet;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Base of the ground featurizers. The builder hands every parsed expression to add(), which fills
 * the counters below; the statistics are then built and printed, tab-separated on one line, or
 * labelled one a line in human-readable mode.
 */
public abstract class Featurizer extends Program {

	private static final long serialVersionUID = 1L;
	protected boolean humanReadableOutput = false;
	protected String instanceName = "";
	protected boolean factsAsRulesOption = false;

	protected int numberOfRules = 0;
	protected int numberOfFacts = 0;
	protected int numberOfConstraints = 0;
	protected int numberOfNormalRules = 0;
	protected int numberOfDisjunctiveRules = 0;
	protected int numberOfDisjFacts = 0;
	protected int numberOfHornRules = 0;
	protected int unary = 0;
	protected int binary = 0;
	protected int ternary = 0;
	protected int numberOfSCCs = 0;

	/**
	 * Hash codes of the distinct atoms.
	 */
	protected HashSet<Integer> atomsSet = new HashSet<Integer>();

	protected DescriptiveStatistics sizeOfSCCs;
	protected DescriptiveStatistics atomiInSCCSuNumeroSCC;
	protected DescriptiveStatistics numeroSCCSuatomiInSCC;
	protected double ratioOfHCF = 0;
	protected double ratioOfNonHCF = 0;

	public int getNumberOfRules() {
		return numberOfRules;
	}

	public int getNumberOfAtomsHash() {
		return atomsSet.size();
	}

	public double ratioAR() {
		return ratioAR(1);
	}

	public double ratioRA() {
		return ratioRA(1);
	}

	public abstract double ratioAR(int exp);

	public abstract double ratioRA(int exp);

	public abstract void buildAtomStatistics();

	public abstract void buildDependencyGraphStatistics();

	protected abstract void printStatistics();

	protected void printFeature(long f) {
		System.out.print(f);
		System.out.print('\t');
	}

	/**
	 * Four decimals. NaN and Infinity print as text.
	 */
	protected void printFeature(double f) {
		System.out.printf("%.4f", f);
		System.out.print('\t');
	}

	protected void printFeature(String f) {
		System.out.print(f);
		System.out.print('\t');
	}

	/**
	 * Labels are printed only in human-readable mode.
	 */
	protected void setPrintFeature(String string) {
		if (!humanReadableOutput)
			return;
		System.out.println("");
		System.out.printf("%20s: ", string);
	}

	/**
	 * Prints five columns: min, first quartile, median, third quartile, max.
	 */
	protected void printStatisticFeature(DescriptiveStatistics d) {
		printFeature(d.getMin());
		printFeature(d.getPercentile(25));
		printFeature(d.getPercentile(50));
		printFeature(d.getPercentile(75));
		printFeature(d.getMax());
	}
}
