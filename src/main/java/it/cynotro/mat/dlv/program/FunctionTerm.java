package it.cynotro.mat.dlv.program;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A function term f(t1, ..., tn); it reads, and compares, as its text.
 */
public class FunctionTerm extends SimpleTerm {

	private final List<Term> arguments;

	public FunctionTerm(String functor, List<Term> arguments) {
		super(functor + "(" + arguments.stream().map(Object::toString).collect(Collectors.joining(",")) + ")");
		this.arguments = arguments;
	}

	@Override
	public boolean isGround() {
		for (Term t : arguments) {
			if (!t.isGround())
				return false;
		}
		return true;
	}

	@Override
	public boolean isComplex() {
		return true;
	}
}
