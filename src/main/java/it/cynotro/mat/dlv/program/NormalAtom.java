package it.cynotro.mat.dlv.program;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A predicate applied to terms, p(t1, ..., tn), possibly strongly negated (-p). Builtins are normal
 * atoms too: a comparison is named by its operator (X < Y), an arithmetic X = A + B by its
 * operator with the terms X, A, B, and #int(X), #succ(X,Y), ... by their #name.
 */
public class NormalAtom extends Atom {

	private final String name;
	private final List<Term> terms;
	private boolean trueNegated = false;

	public NormalAtom(String name, List<? extends Term> terms) {
		this.name = name;
		this.terms = new ArrayList<Term>(terms);
	}

	/**
	 * The name without the strong negation.
	 */
	@Override
	public String getName() {
		return name;
	}

	public int arity() {
		return terms.size();
	}

	public List<Term> attributes() {
		return terms;
	}

	public List<Term> getAttrs() {
		return terms;
	}

	public Term getAttributeAt(int i) {
		return terms.get(i);
	}

	public boolean isTrueNegated() {
		return trueNegated;
	}

	public void setTrueNegated(boolean trueNegated) {
		this.trueNegated = trueNegated;
	}

	/**
	 * Predicate names start with a letter; operators and #names do not.
	 */
	public boolean isBuiltin() {
		return !Character.isLetter(name.charAt(0));
	}

	@Override
	public boolean isGround() {
		for (Term t : terms) {
			if (!t.isGround())
				return false;
		}
		return true;
	}

	@Override
	public NormalAtom clone() {
		NormalAtom copy = new NormalAtom(name, terms);
		copy.trueNegated = trueNegated;
		return copy;
	}

	@Override
	public String toString() {
		String text = name;
		if (isBuiltin() && !name.startsWith("#"))
			text = terms.size() == 3 ? terms.get(0) + "=" + terms.get(1) + name + terms.get(2)
					: terms.get(0) + name + terms.get(1);
		else if (!terms.isEmpty())
			text += "(" + terms.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
		return (trueNegated ? "-" : "") + text;
	}
}
