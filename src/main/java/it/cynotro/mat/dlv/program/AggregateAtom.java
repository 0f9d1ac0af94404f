package it.cynotro.mat.dlv.program;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An aggregate such as 1 < #count{X : p(X)} <= 3: a function, its terms before the colon, the
 * conjunction after it and up to two guards, each null when absent.
 */
public class AggregateAtom extends Atom {

	private final String function;
	private final List<Term> vars;
	private final Conjunction body;
	private final Term lowerGuard;
	private final String lowerOperator;
	private final String upperOperator;
	private final Term upperGuard;

	public AggregateAtom(String function, List<Term> vars, Conjunction body, Term lowerGuard,
			String lowerOperator, String upperOperator, Term upperGuard) {
		this.function = function;
		this.vars = vars;
		this.body = body;
		this.lowerGuard = lowerGuard;
		this.lowerOperator = lowerOperator;
		this.upperOperator = upperOperator;
		this.upperGuard = upperGuard;
	}

	/**
	 * The function: #count, #sum, #min, #max or #times.
	 */
	@Override
	public String getName() {
		return function;
	}

	public List<Term> getVars() {
		return vars;
	}

	public Conjunction getBody() {
		return body;
	}

	public Term getLowerGuard() {
		return lowerGuard;
	}

	public Term getUpperGuard() {
		return upperGuard;
	}

	/**
	 * Ground when no variable stands anywhere in it: guards, terms or conjunction.
	 */
	@Override
	public boolean isGround() {
		for (Term t : vars) {
			if (!t.isGround())
				return false;
		}
		return (lowerGuard == null || lowerGuard.isGround()) && (upperGuard == null || upperGuard.isGround())
				&& body.isGround();
	}

	@Override
	public String toString() {
		return (lowerGuard == null ? "" : lowerGuard + lowerOperator) + function + "{"
				+ vars.stream().map(Object::toString).collect(Collectors.joining(",")) + " : " + body + "}"
				+ (upperGuard == null ? "" : upperOperator + upperGuard);
	}
}
